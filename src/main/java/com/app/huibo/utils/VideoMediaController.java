/*
 * Builds a horizontal bar holding a play/pause button, a seek bar scaled to 0–1000 and a
 * position/duration label. The bar is laid over the bottom of the anchor view and drives the
 * MediaPlayerControl given to setMediaPlayer. show() makes the bar visible, starts a one-second
 * refresh loop and schedules hideRunnable, while hide() cancels both. Touching the seek bar
 * cancels the pending hide, and letting go calls show() again, so the bar stays up while it is
 * dragged. The button, the seek handler and the refresh all return early while no player is set.
 */
package com.app.huibo.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pili.pldroid.player.IMediaController;

import java.util.Locale;

/**
 * 视频播放控制条：播放/暂停、进度条和时间，贴在视频控件底部，点视频显示，3 秒无操作隐藏
 */
public class VideoMediaController extends LinearLayout implements IMediaController {

    /**
     * Delay in ms before show() hides the bar again.
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    private MediaPlayerControl player;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView timeText;

    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Refreshes at once and then every second, ending by itself once the bar is hidden. show() and
     * hide() remove it first, so only one copy runs.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (isShowing()) {
                postDelayed(this, 1000);
            }
        }
    };

    /**
     * @param useFastForward     the player SDK sample's rewind/fast-forward buttons; this bar has none
     * @param disableProgressBar true hides the seek bar
     */
    public VideoMediaController(Context context, boolean useFastForward, boolean disableProgressBar) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Half-transparent black: alpha 0x80 over black.
        setBackgroundColor(0x80000000);
        // Starts hidden; show() reveals it.
        setVisibility(GONE);

        playButton = new ImageButton(context);
        playButton.setBackgroundColor(Color.TRANSPARENT);
        playButton.setImageResource(android.R.drawable.ic_media_play);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player == null) {
                    return;
                }
                if (player.isPlaying()) {
                    player.pause();
                } else {
                    player.start();
                }
                // Restarts the 3 s hide countdown and, through progressRunnable, refreshes the
                // button icon to match the new state.
                show();
            }
        });
        addView(playButton);

        seekBar = new SeekBar(context);
        seekBar.setMax(1000);
        seekBar.setVisibility(disableProgressBar ? GONE : VISIBLE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    // Maps the 0–1000 bar back to ms: duration 120000 with progress 250 gives
                    // seekTo(30000). Only user drags seek, so updateProgress moving the bar does
                    // not feed back into the player.
                    player.seekTo(player.getDuration() * progress / 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // Keeps the bar up while a finger is on it; onStopTrackingTouch restarts the
                // countdown.
                removeCallbacks(hideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                show();
            }
        });
        // Zero width with weight 1 lets the seek bar take all the width the button and label
        // leave.
        addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        timeText = new TextView(context);
        timeText.setTextColor(Color.WHITE);
        timeText.setPadding(0, 0, 16, 0);
        addView(timeText);
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
    }

    @Override
    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * @param timeout ms until the bar hides again; 0 keeps it shown
     */
    @Override
    public void show(int timeout) {
        setVisibility(VISIBLE);
        // Removing before posting keeps a single refresh loop, however often show() is called.
        removeCallbacks(progressRunnable);
        post(progressRunnable);
        removeCallbacks(hideRunnable);
        // With timeout 0 no hide is scheduled, so the bar stays until hide() is called.
        if (timeout > 0) {
            postDelayed(hideRunnable, timeout);
        }
    }

    @Override
    public void hide() {
        setVisibility(GONE);
        removeCallbacks(hideRunnable);
        removeCallbacks(progressRunnable);
    }

    @Override
    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        playButton.setEnabled(enabled);
        seekBar.setEnabled(enabled);
    }

    /**
     * The bar is laid over the bottom of the anchor, which must be a FrameLayout such as the video
     * view.
     */
    @Override
    public void setAnchorView(View view) {
        ((ViewGroup) view).addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    private void updateProgress() {
        if (player == null) {
            return;
        }
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        if (duration > 0) {
            // Scales the position to the 0–1000 bar: 30000 of 120000 ms gives 250. It is skipped
            // while the duration is not positive, which avoids dividing by zero.
            seekBar.setProgress((int) (position * 1000 / duration));
        }
        timeText.setText(formatTime(position) + "/" + formatTime(duration));
        // The icon follows the player's own state, so it also catches playback changes made
        // elsewhere.
        playButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private static String formatTime(long millis) {
        // Whole seconds as mm:ss: 75000 ms gives "01:15". Minutes are not capped, so 6000 s shows
        // as "100:00".
        long seconds = millis / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
