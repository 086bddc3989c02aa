package com.netease.LSMediaRecord;

import android.media.MediaPlayer;

/**
 * The background music player: its MediaPlayer and the source it plays, released by the controller.
 */
public class MusicPlayer {
    MediaPlayer mediaPlayer;
    String currentSource;
}
