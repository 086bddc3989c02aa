package com.netease.LSMediaRecord;

/**
 * The app's handler: it hears the session's events as numbers (14 preview ready, 15 recording
 * started, 16 session ended, 21 statistics, the others errors and state changes), with an object
 * that tells more, or null.
 */
public interface lsMessageHandler {
    void handleMessage(int msg, Object object);
}
