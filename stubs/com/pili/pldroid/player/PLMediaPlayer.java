// Stand-in for the PLDroid player's PLMediaPlayer: a clock-driven player that decodes nothing.
package com.pili.pldroid.player;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;

public class PLMediaPlayer {
    private static final int IDLE = 0, PREPARING = 1, PREPARED = 2, PLAYING = 3, PAUSED = 4, COMPLETED = 5, ERROR = 6;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AVOptions options;
    private String path;
    private int state = IDLE;
    private boolean startWhenPrepared;
    private long duration, position, playStart;
    private OnPreparedListener preparedListener;
    private OnInfoListener infoListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private OnErrorListener errorListener;
    private OnCompletionListener completionListener;

    public PLMediaPlayer(AVOptions options) {
        this.options = options;
    }

    public void setDataSource(String path) {
        this.path = path;
    }

    public void prepareAsync() {
        state = PREPARING;
        handler.post(prepare);
    }

    public void start() {
        if (state == PREPARING) {
            startWhenPrepared = true;
            return;
        }
        if (state != PREPARED && state != PAUSED && state != COMPLETED) {
            return;
        }
        if (state == COMPLETED) {
            position = 0;
        }
        state = PLAYING;
        playStart = SystemClock.uptimeMillis();
        // Completion comes from a main-thread timer set for the time left, not from reaching the
        // end of a decoded stream as in the real player: with duration 5000 and position 1200 it
        // fires after 3800 ms.
        handler.postDelayed(complete, duration - position);
    }

    public void pause() {
        startWhenPrepared = false;
        if (state == PLAYING) {
            position = getCurrentPosition();
            state = PAUSED;
            handler.removeCallbacks(complete);
        }
    }

    public void seekTo(long msec) {
        position = Math.max(0, Math.min(msec, duration));
        if (state == PLAYING) {
            playStart = SystemClock.uptimeMillis();
            handler.removeCallbacks(complete);
            handler.postDelayed(complete, duration - position);
        }
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        if (state == PLAYING) {
            // The position is the stored offset plus the uptime elapsed since the last start or
            // seek, capped at the duration, rather than the time of a decoded frame as in the real
            // player.
            return Math.min(duration, position + SystemClock.uptimeMillis() - playStart);
        }
        return position;
    }

    public boolean isPlaying() {
        return state == PLAYING;
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        state = IDLE;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    private final Runnable prepare = new Runnable() {
        @Override
        public void run() {
            if (TextUtils.isEmpty(path)) {
                state = ERROR;
                // -2: invalid URL
                if (errorListener != null) errorListener.onError(PLMediaPlayer.this, -2);
                return;
            }
            // Length, size and rotation come from the file's metadata; without it the video lasts 0 ms.
            int width = 0, height = 0, rotation = 0;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                if (path.startsWith("http")) {
                    retriever.setDataSource(path, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(path);
                }
                duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                width = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                height = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                rotation = (int) parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (RuntimeException e) {
                // With a zero duration, start posts completion with no delay, so playback ends as
                // soon as it begins.
                duration = 0;
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
            state = PREPARED;
            if (preparedListener != null) preparedListener.onPrepared(PLMediaPlayer.this, 0);
            // 10001: video rotation
            if (infoListener != null) infoListener.onInfo(PLMediaPlayer.this, 10001, rotation);
            if (videoSizeChangedListener != null && width > 0 && height > 0) {
                videoSizeChangedListener.onVideoSizeChanged(PLMediaPlayer.this, width, height, 1, 1);
            }
            if (startWhenPrepared || options.getInteger("start-on-prepared", 1) != 0) {
                start();
            }
        }
    };

    private final Runnable complete = new Runnable() {
        @Override
        public void run() {
            position = duration;
            state = COMPLETED;
            if (completionListener != null) completionListener.onCompletion(PLMediaPlayer.this);
        }
    };

    private static long parse(String value) {
        return TextUtils.isEmpty(value) ? 0 : Long.parseLong(value);
    }

    public interface OnPreparedListener {
        void onPrepared(PLMediaPlayer mp, int preparedTime);
    }

    public interface OnInfoListener {
        boolean onInfo(PLMediaPlayer mp, int what, int extra);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(PLMediaPlayer mp, int width, int height, int videoSar, int videoDen);
    }

    public interface OnErrorListener {
        boolean onError(PLMediaPlayer mp, int errorCode);
    }

    public interface OnCompletionListener {
        void onCompletion(PLMediaPlayer mp);
    }
}
