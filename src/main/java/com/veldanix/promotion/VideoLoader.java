/*
 * Prepares a looping MediaPlayer for one URL and reports exactly how preparation ends, through its
 * Listener, as prepared, error or timeout. start runs load, which arms a countdown timer of the
 * given length and begins asynchronous preparation. onPrepared, onError or the timer's onFinish
 * then sets videoState. Only a state still 0 when the timer finishes becomes a timeout, so an
 * earlier outcome suppresses it. The latest constructed instance is kept in a static field until
 * some instance's release clears it.
 */
package com.veldanix.promotion;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

public class VideoLoader implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /*
     * Variables
     */
    static final String TAG = VideoLoader.class.getSimpleName();
    /**
     * The constructor overwrites this static field, and release clears it no matter which instance
     * calls.
     */
    private static VideoLoader currentInstance;

    public static VideoLoader getCurrentInstance() {
        return currentInstance;
    }

    private int videoState = 0; // 0=loading, 1=prepared, 2=error, 3=timeout
    private final long timeout;
    private String url;
    private long timeStamp;
    private MediaPlayer player;
    private CountDownTimer timer;
    private Listener listener;

    public interface Listener {
        public void onVideoPrepared(VideoLoader loader);

        public void onVideoError(VideoLoader loader, int what);

        public void onVideoTimedOut(VideoLoader loader);
    }

    public VideoLoader(long timeout, String url) {
        this.timeout = timeout;
        this.url = url;
        currentInstance = this;
    }

    public void start() {
        load(url);
    }

    private void load(String url) {
        videoState = 0;
        if (timer != null) {
            timer.cancel();
        }

        // onTick is empty, so the timer matters only for its onFinish; the interval of half the
        // timeout just sets how often ticks happen.
        timer = new CountDownTimer(timeout, timeout / 2) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (videoState == 0) {
                    videoState = 3;
                    Log.e(TAG, "Video prepare timed out");
                    releaseMediaPlayer();
                    if (listener != null) {
                        listener.onVideoTimedOut(VideoLoader.this);
                    }
                }
            }
        };
        timer.start();

        // The timer is started before an earlier player is released, so a replaced player is
        // covered by the new timeout.
        if (player != null) {
            Log.e(TAG, "Simultaneous load is not supported, will release last MediaPlayer");
            releaseMediaPlayer();
        }

        try {

            player = new MediaPlayer();
            // Looping makes a short promotion video repeat for as long as the square shows it.
            player.setLooping(true);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setDataSource(url);
            player.prepareAsync();
            timeStamp = SystemClock.elapsedRealtime();
        } catch (IOException e) {
            e.printStackTrace();
            // Setting state 2 without cancelling the timer is enough to stop a timeout report,
            // since onFinish acts only on state 0; the listener gets -1 as the error code.
            videoState = 2;
            if (listener != null) {
                listener.onVideoError(this, -1);
            }
        }
    }

    public void release() {
        releaseMediaPlayer();
        if (timer != null) {
            timer.cancel();
        }
        currentInstance = null;
        // Clearing the listener after releasing means no further callbacks can reach the owner.
        listener = null;
    }

    private void releaseMediaPlayer() {
        if (player != null) {
            // Detaching the listeners before release keeps a late callback from re-entering this
            // loader. Setting player to null makes getMediaPlayer return null afterwards.
            player.setOnPreparedListener(null);
            player.setOnErrorListener(null);
            player.setOnBufferingUpdateListener(null);
            player.release();
        }
        player = null;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }


    public MediaPlayer getMediaPlayer() {
        return player;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "MediaPlayer Error " + what + " " + extra);
        videoState = 2;
        if (timer != null) {
            timer.cancel();
        }

        if (listener != null) {
            // The listener is notified before the player is released, so during the callback
            // getMediaPlayer still returns the failed player.
            listener.onVideoError(this, what);
        }
        releaseMediaPlayer();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        videoState = 1;

        if (timer != null) {
            timer.cancel();
        }

        if (listener != null) {
            listener.onVideoPrepared(this);
        }

        // Detaching the listeners after a successful prepare means later playback errors no longer
        // reach onError or change videoState.
        player.setOnErrorListener(null);
        player.setOnPreparedListener(null);
    }


}
