// Stand-in for the PLDroid player's PLVideoTextureView: a plain view that drives a PLMediaPlayer stand-in.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.IMediaController;
import com.pili.pldroid.player.PLMediaPlayer;

public class PLVideoTextureView extends FrameLayout implements IMediaController.MediaPlayerControl {
    private AVOptions options = new AVOptions();
    private PLMediaPlayer player;
    private IMediaController mediaController;
    private View bufferingIndicator;
    private PLMediaPlayer.OnInfoListener infoListener;
    private PLMediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
    private PLMediaPlayer.OnErrorListener errorListener;
    private PLMediaPlayer.OnCompletionListener completionListener;

    public PLVideoTextureView(Context context) {
        super(context);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAVOptions(AVOptions options) {
        this.options = options;
    }

    public void setBufferingIndicator(View view) {
        bufferingIndicator = view;
    }

    public void setMediaController(IMediaController controller) {
        mediaController = controller;
        controller.setMediaPlayer(this);
        controller.setAnchorView(this);
    }

    public void setOnInfoListener(PLMediaPlayer.OnInfoListener listener) {
        infoListener = listener;
        if (player != null) player.setOnInfoListener(listener);
    }

    public void setOnVideoSizeChangedListener(PLMediaPlayer.OnVideoSizeChangedListener listener) {
        videoSizeChangedListener = listener;
        if (player != null) player.setOnVideoSizeChangedListener(listener);
    }

    public void setOnErrorListener(PLMediaPlayer.OnErrorListener listener) {
        errorListener = listener;
        if (player != null) player.setOnErrorListener(listener);
    }

    public void setOnCompletionListener(PLMediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
        if (player != null) player.setOnCompletionListener(listener);
    }

    public void setVideoPath(String path) {
        if (player != null) player.release();
        player = new PLMediaPlayer(options);
        player.setOnInfoListener(infoListener);
        player.setOnVideoSizeChangedListener(videoSizeChangedListener);
        player.setOnErrorListener(errorListener);
        player.setOnCompletionListener(completionListener);
        player.setOnPreparedListener(new PLMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(PLMediaPlayer mp, int preparedTime) {
                if (bufferingIndicator != null) bufferingIndicator.setVisibility(View.GONE);
            }
        });
        // The indicator shows only from here until prepared. With no stream, nothing shows it
        // again during play, as buffering would in the real view.
        if (bufferingIndicator != null) bufferingIndicator.setVisibility(View.VISIBLE);
        player.setDataSource(path);
        player.prepareAsync();
    }

    /** No picture is drawn, so the view itself turns. */
    public void setDisplayOrientation(int degree) {
        setRotation(degree);
    }

    public void stopPlayback() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void start() {
        if (player != null) player.start();
    }

    @Override
    public void pause() {
        if (player != null) player.pause();
    }

    @Override
    public long getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    @Override
    public long getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    @Override
    public void seekTo(long pos) {
        if (player != null) player.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    /** A tap shows or hides the controller. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mediaController == null) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                mediaController.show();
            }
        }
        return true;
    }
}
