package com.app.huibo.utils;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.tencent.imsdk.TIMSoundElem;

import java.io.File;

/**
 * 语音录制（AMR 文件，存于 AppPaths.voiceDir，最长 60 秒）与播放
 */
public class VoiceRecorderPlayer {

    private static final int MAX_RECORD_MILLIS = 60 * 1000;
    // shorter recordings are dropped as too short
    private static final int MIN_RECORD_MILLIS = 1000;

    private static VoiceRecorderPlayer instance = new VoiceRecorderPlayer();

    private Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder recorder;
    private MediaPlayer player;
    private ImageView animView;
    private String recordPath;
    private long recordStartTime;
    // length of the last finished recording, 0 when it failed
    private long recordMillis;
    private OnTimeLimitListener timeoutListener;
    private OnRecordErrorListener errorListener;

    private Runnable timeLimitRunnable = new Runnable() {
        @Override
        public void run() {
            stopRecord();
            if (timeoutListener != null) {
                timeoutListener.onTimeout();
            }
        }
    };

    private VoiceRecorderPlayer() {
    }

    public static VoiceRecorderPlayer getInstance() {
        return instance;
    }

    public void setTimeoutListener(OnTimeLimitListener listener) {
        timeoutListener = listener;
    }

    public void setErrorListener(OnRecordErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Starts a new recording and blinks animView while it runs. At 60 s the recording stops itself
     * and the time-limit listener is called. If the microphone cannot be opened the error listener
     * is called after the caller's current step.
     *
     * @param animType which image animates: 1 own chat voice, 2 received one, 3 recording, 4 resume
     *                 voice; all blink alike
     */
    public void startRecord(ImageView animView, int animType) {
        stopPlaying();
        stopRecord();
        recordMillis = 0;
        new File(AppPaths.voiceDir).mkdirs();
        recordPath = AppPaths.voiceDir + File.separator + System.currentTimeMillis() + ".amr";
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(recordPath);
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
            recorder.release();
            recorder = null;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) {
                        errorListener.onRecordError();
                    }
                }
            });
            return;
        }
        recordStartTime = SystemClock.elapsedRealtime();
        startAnimation(animView);
        handler.postDelayed(timeLimitRunnable, MAX_RECORD_MILLIS);
    }

    public void stopRecord() {
        handler.removeCallbacks(timeLimitRunnable);
        if (recorder == null) {
            return;
        }
        stopAnimation();
        try {
            recorder.stop();
            recordMillis = SystemClock.elapsedRealtime() - recordStartTime;
        } catch (RuntimeException e) {
            // stop fails when nothing was recorded
            recordMillis = 0;
        }
        recorder.release();
        recorder = null;
    }

    /**
     * The last finished recording as a sound element (duration in seconds), or null when there is
     * none or it was too short.
     */
    public TIMSoundElem buildSoundElem() {
        if (recorder != null || recordMillis < MIN_RECORD_MILLIS) {
            return null;
        }
        TIMSoundElem elem = new TIMSoundElem();
        elem.setPath(recordPath);
        elem.setDuration((recordMillis + 500) / 1000);
        return elem;
    }

    /**
     * Plays a local file or an http address, blinking animView until it ends. Any earlier
     * playback stops.
     *
     * @param animType see startRecord
     */
    public void play(Activity activity, String path, ImageView animView, int animType) {
        stopPlaying();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stopPlaying();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stopPlaying();
                return true;
            }
        });
        try {
            player.setDataSource(path);
            player.prepareAsync();
            startAnimation(animView);
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
            stopPlaying();
        }
    }

    public void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
            stopAnimation();
        }
    }

    private void startAnimation(ImageView view) {
        stopAnimation();
        animView = view;
        Animation animation = new AlphaAnimation(1f, 0.3f);
        animation.setDuration(500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    public void stopAnimation() {
        if (animView != null) {
            animView.clearAnimation();
            animView = null;
        }
    }

    public interface OnTimeLimitListener {
        void onTimeout();
    }

    public interface OnRecordErrorListener {
        void onRecordError();
    }
}
