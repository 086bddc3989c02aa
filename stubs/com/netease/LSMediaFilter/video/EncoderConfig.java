package com.netease.LSMediaFilter.video;

/**
 * Stand-in for the vendor's GL filter library (outside code): the filter view's video encoder
 * settings, which report the frame rate and bit rate it encodes at.
 */
public class EncoderConfig {
    public int frameRate;
    public int bitRate;

    /** Writes the frame rate into para[0] and the bit rate into para[1]. */
    public void getVideoEncodePara(int[] para) {
        para[0] = frameRate;
        para[1] = bitRate;
    }
}
