/*
 * Prepares a video picked from the gallery for upload as a resume video. In LONG_MODE the user
 * drags a seek bar to pick a 20-second window; in SHORT_MODE the whole video is used. The Next
 * button hands the work to VideoCompressor on a new thread. Its callback returns to the UI thread
 * and either opens UploadResumeVideoActivity with the output path and length or shows a toast on
 * failure.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.utils.VideoCompressor;
import com.esay.ffmtool.FfmpegTool;

import java.io.File;

/**
 * 相册选取的简历视频：长视频选取一段 20 秒截取，短视频整段压缩，之后进入上传页
 */
public class EditVideoActivity extends BaseActivity {
    /**
     * Values of the EXTRA_MODE_KEY extra; a missing extra means SHORT_MODE.
     */
    public static final int LONG_MODE = 1;
    public static final int SHORT_MODE = 2;
    public static final String EXTRA_MODE_KEY = "edit_video_mode";

    // same limit as a video recorded in VideoRecodeActivity
    private static final int MAX_SECONDS = 20;

    private String videoPath;
    private int mode;
    private int videoSeconds;
    private SeekBar clipStartBar;
    private TextView clipRangeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video);
        initTitleBar();
        setTitle2("编辑视频");
        setRightTextWithVisibility(true, "下一步");

        videoPath = getIntent().getStringExtra("path");
        mode = getIntent().getIntExtra(EXTRA_MODE_KEY, SHORT_MODE);
        // Counts whole seconds, truncated, so a 20 999 ms video counts as 20.
        videoSeconds = (int) (CommonUtils.getVideoDuration(videoPath) / 1000);
        clipRangeText = findView(R.id.tv_clipRange);
        clipStartBar = findView(R.id.sb_clipStart);
        if (mode == LONG_MODE) {
            // The bar's progress is the clip start in seconds, capped so the window ends at the
            // video's end. A 75 s video gets max 55, which gives 55–75 s at the far right; a video
            // of 20 s or less gets max 0.
            clipStartBar.setMax(Math.max(0, videoSeconds - MAX_SECONDS));
            clipStartBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    showClipRange();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } else {
            // Hidden, so its progress stays 0; only long mode reads it as a start.
            clipStartBar.setVisibility(View.GONE);
        }
        // Fills the label once for the initial state; in long mode, later updates come from the
        // bar's listener.
        showClipRange();
    }

    private void showClipRange() {
        if (mode == LONG_MODE) {
            int start = clipStartBar.getProgress();
            clipRangeText.setText("视频最长" + MAX_SECONDS + "秒，拖动选择截取的片段：" + start + "秒 - " + (start + MAX_SECONDS) + "秒");
        } else {
            clipRangeText.setText("视频时长" + videoSeconds + "秒");
        }
    }

    /**
     * 截取/压缩在后台线程进行，完成后进入上传页
     */
    @Override
    public void onRightClick() {
        super.onRightClick();
        showLoading("视频处理中...");
        final int start = clipStartBar.getProgress();
        // Length reported to the upload page: always 20 for a clip, otherwise the truncated full
        // length.
        final int seconds = mode == LONG_MODE ? MAX_SECONDS : videoSeconds;
        // Clipping and compressing run off the UI thread. The callback posts back with
        // runOnUiThread because it dismisses the dialog and starts an activity, which belong on
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                VideoCompressor compressor = new VideoCompressor(new FfmpegTool());
                VideoCompressor.ClipResultCallback callback = new VideoCompressor.ClipResultCallback() {
                    @Override
                    public void onClipResult(final boolean isSuccess, final String clippedVideoPath) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                if (isSuccess) {
                                    Intent intent = new Intent(EditVideoActivity.this, UploadResumeVideoActivity.class);
                                    intent.putExtra("videoUrl", clippedVideoPath);
                                    intent.putExtra("videoTime", String.valueOf(seconds));
                                    startActivity(intent);
                                    // Finished so that going back from the upload page skips this
                                    // editor.
                                    finish();
                                } else {
                                    ToastUtils.showToast("视频处理失败，请重新选择");
                                }
                            }
                        });
                    }
                };
                if (mode == LONG_MODE) {
                    // The clip ends at start + 20, matching the window shown in the label.
                    compressor.clipAndCompress(videoPath, start, start + MAX_SECONDS, callback);
                } else {
                    compressor.compressVideo(videoPath, AppPaths.videoDir + File.separator, callback);
                }
            }
        }).start();
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }
}
