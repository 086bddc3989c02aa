package com.netease.LSMediaRecord;

/**
 * The video stream's callback that the controller hands to VideoCameraManager, which holds it
 * while the stream runs.
 */
public interface StreamListener {
}
