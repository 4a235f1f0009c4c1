/*
 * Stand-in for the OpenPlayer library's Player (not served by any registry), written from its
 * callers in ChatHeadService: it plays a voice note by handing decoding and output on to
 * android.media.MediaPlayer, and tells its handler how it goes with the codes the caller logs.
 */
package com.audionowdigital.android.openplayer;

import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;

public class Player {

    public enum DecoderType { OPUS }

    // The codes the caller's handler logs.
    public static final int FINISHED = 1001;
    public static final int FAILED = 1002;
    public static final int READING = 1003;
    public static final int READY = 1004;

    private final Handler handler;
    private MediaPlayer mediaPlayer;
    private boolean ready;

    public Player(Handler handler, DecoderType type) {
        this.handler = handler;
    }

    /** Opens the file at path; length is the file's size in bytes, not needed by MediaPlayer. */
    public void setDataSource(String path, long length) {
        release();
        handler.sendEmptyMessage(READING);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.sendEmptyMessage(FINISHED);
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            ready = true;
            handler.sendEmptyMessage(READY);
        } catch (IOException | RuntimeException e) {
            release();
            handler.sendEmptyMessage(FAILED);
        }
    }

    public boolean isReadyToPlay() {
        return ready;
    }

    public void play() {
        mediaPlayer.start();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        release();
    }

    private void release() {
        ready = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
