package com.netease.LSMediaRecord;

/**
 * Audio settings handed in from outside; the controller passes them to its AudioRecorder.
 */
public class AudioParams {
}
