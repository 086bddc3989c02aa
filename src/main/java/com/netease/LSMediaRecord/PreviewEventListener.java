package com.netease.LSMediaRecord;

/**
 * The camera preview: its setup begins, the preview runs, it failed, the setup is over.
 */
public interface PreviewEventListener {
    void onPreviewStart();

    void onPreviewFinished();

    void onPreviewError();

    void onPreviewStop();
}
