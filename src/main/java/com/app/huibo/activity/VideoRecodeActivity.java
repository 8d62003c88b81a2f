/*
 * Records a video of at most 20 seconds from the front or back camera into a file under
 * AppPaths.videoDir, then passes its path and length in seconds to UploadResumeVideoActivity.
 * onCreate opens the camera and registers for surface callbacks, and surfaceChanged then sizes and
 * starts the preview. The record button toggles startRecording and stopRecording; these share the
 * camera, the recorder and the recording flag, and a handler-driven timer counts seconds while
 * recording. Switching camera restarts the activity with the opposite facing. onPause always
 * releases the camera and finishes, so each instance uses its camera only once.
 */
package com.app.huibo.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.PermissionManager;
import com.app.huibo.utils.ToastUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoRecodeActivity extends BaseActivity implements MediaRecorder.OnInfoListener,
        SurfaceHolder.Callback, PermissionManager.PermissionCallback {

    private TextView timeText;
    private ImageView recordButton, switchCameraButton;
    private SurfaceView preview = null;
    private SurfaceHolder previewHolder = null;

    private MediaRecorder recorder = null;
    private Camera camera = null;
    private Camera.Parameters cameraParams = null;

    /**
     * Chooses which camera findCameraId opens and which formula getPreviewRotation and the
     * orientation hint use.
     */
    private boolean frontCamera = false;
    /**
     * True only between a successful recorder start and the next stop.
     */
    private boolean recording = false;
    /**
     * Tells surfaceChanged whether a running preview must be stopped before new parameters are
     * applied.
     */
    private boolean previewing = false;

    private String outputPath;
    /**
     * Counted by the timer and passed on as the video length.
     */
    private int seconds = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_recode);
        initPreviewViews();
        initRecordSettings();
    }

    private void initPreviewViews() {
        preview = (SurfaceView) findViewById(R.id.surfaceView);
        timeText = (TextView) findView(R.id.tv_recordTime);
        recordButton = (ImageView) findView(R.id.iv_record);
        recordButton.setOnClickListener(this);
        switchCameraButton = (ImageView) findView(R.id.iv_changeCamera);
        switchCameraButton.setOnClickListener(this);
    }

    private void initRecordSettings() {
        // Set by switchCamera when it restarts this activity.
        frontCamera = getIntent().getBooleanExtra("isFrontCameraSelect", false);
        openCamera();
        // The file name is the stripped user id followed by the current time in milliseconds, so
        // each recording gets a new file.
        outputPath = AppPaths.videoDir + CommonUtils.getStrippedUserId() + System.currentTimeMillis() + ".mp4";
        previewHolder = preview.getHolder();
        // Removing first keeps this activity from being registered twice on the same holder.
        previewHolder.removeCallback(this);
        previewHolder.addCallback(this);
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_record:
                if (recording) {
                    stopRecording();
                } else {
                    startRecording();
                }
                break;
            case R.id.iv_changeCamera:
                switchCamera();
                break;
        }
        super.onClick(v);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        try {
            // The preview is stopped before its size and format change and is restarted below.
            if (previewing) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
            }

            // Picks the supported size closest to the surface's aspect ratio and height.
            Map<String, Integer> previewSize = chooseBestPreviewSize(cameraParams.getSupportedPreviewSizes(), width, height);
            cameraParams.setPreviewSize(previewSize.get("width"), previewSize.get("height"));
            cameraParams.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(cameraParams);
            // Focus mode is applied separately, so if the camera rejects it the size and format
            // set above stay applied.
            try {
                cameraParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                camera.setParameters(cameraParams);
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
            // The angle combines the display rotation with the sensor orientation of the chosen
            // camera.
            camera.setDisplayOrientation(getPreviewRotation());
            camera.setPreviewDisplay(surfaceholder);
            camera.startPreview();
            camera.cancelAutoFocus();
            previewing = true;
        } catch (Exception e) {
            previewing = false;
            e.getLocalizedMessage();
            Log.i("hahaha", e.getLocalizedMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        switch (what) {
            // Reached when the 20000 ms limit set in prepareRecorder runs out; stopping then opens
            // the upload screen.
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                stopRecording();
                break;
        }
    }

    public void openCamera() {
        try {
            if (frontCamera) {
                // With no front camera, camera stays null and the method returns without a
                // message.
                if (!hasFrontCamera()) {
                    return;
                }
                camera = Camera.open(findCameraId());
                frontCamera = true;
            } else {
                camera = Camera.open(findCameraId());
            }

            // Parameters are read only once per opened camera; releaseCamera clears them so the
            // next open reads them again.
            if (camera != null && cameraParams == null) {
                cameraParams = camera.getParameters();
            }
        } catch (Exception e) {
            String msg = e.getLocalizedMessage();
            // A camera-service connection failure shows the settings dialog and keeps the screen
            // open; any other failure shows a toast and finishes.
            if (!TextUtils.isEmpty(msg) && msg.contains("Fail to connect to camera service")) {
                PermissionManager.getInstance().showSettingsDialog(this, getResources().
                        getString(R.string.request_camera_setting), PermissionManager.REQUEST_CAMERA);
            } else {
                ToastUtils.showToast("操作失败，请稍后重试");
                finish();
            }
        }
    }

    /**
     * 判断是否有前置摄像头
     */
    private boolean hasFrontCamera() {
        int i = 0;
        for (int count = Camera.getNumberOfCameras(); i < count; i++) {
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
                return true;
            }
        }
        return false;
    }

    /**
     * 切换摄像头
     */
    private void switchCamera() {
        Intent intent = new Intent(this, VideoRecodeActivity.class);
        intent.putExtra("isFrontCameraSelect", !frontCamera);
        startActivity(intent);
        finish();
    }

    /**
     * 获取预览角度
     */
    public int getPreviewRotation() {
        // getRotation returns 0 to 3, so multiplying by 90 gives degrees. For example, a back
        // camera with sensor orientation 90 on a display turned 90 degrees gives (90 - 90 + 360) %
        // 360 = 0.
        int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation() * 90;
        if (frontCamera) {
            // The front camera's preview is mirrored, so the sum is negated. For example, sensor
            // 270 with display rotation 0 gives (360 - 270) % 360 = 90.
            return (360 - (getCameraOrientation() + rotation) % 360) % 360;
        } else {
            return (getCameraOrientation() - rotation + 360) % 360;
        }
    }

    public int getCameraOrientation() {
        int id = findCameraId();
        Camera.CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(id, info);
        return info.orientation;
    }

    /**
     * Returns the first camera whose facing matches frontCamera, or -1 when none does.
     */
    private int findCameraId() {
        for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == getTargetFacing()) {
                return i;
            }
        }
        return -1;
    }

    private int getTargetFacing() {
        return frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT :
                Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * 选取最好的分辨率
     */
    public Map<String, Integer> chooseBestPreviewSize(List<Camera.Size> sizes, int surfaceWidth, int surfaceHeight) {
        // Sizes are first filtered to an aspect ratio within 0.1 of the surface's. For example,
        // with a 1280x720 target, both 1920x1080 and 1280x720 pass, and 1280x720 wins because its
        // height differs by 0.
        double surfaceRatio = (double) surfaceWidth / surfaceHeight;
        double minDiff = Double.MAX_VALUE;
        Camera.Size bestSize = null;

        // A null list returns null instead of a map.
        if (sizes == null) {
            return null;
        }

        for (Camera.Size size : sizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - surfaceRatio) > 0.1) {
                continue;
            }
            if (Math.abs(size.height - surfaceHeight) < minDiff) {
                bestSize = size;
                minDiff = Math.abs(size.height - surfaceHeight);
            }
        }

        if (bestSize == null) {
            // When no size is close in ratio, the nearest height is taken regardless of ratio.
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                if (Math.abs(size.height - surfaceHeight) < minDiff) {
                    bestSize = size;
                    minDiff = Math.abs(size.height - surfaceHeight);
                }
            }
        }

        Map<String, Integer> result = new HashMap<String, Integer>();
        result.put("width", bestSize.width);
        result.put("height", bestSize.height);
        return result;
    }

    protected void startRecording() {
        try {
            // recording becomes true only after start succeeds, so a failure leaves it false.
            seconds = 0;
            recording = false;
            // The camera must be unlocked before MediaRecorder can use it; resetRecorder locks it
            // again after a failure.
            camera.unlock();
            switchCameraButton.setVisibility(View.GONE);

            // A recorder left by resetRecorder is reused after its reset.
            if (recorder == null) {
                recorder = new MediaRecorder();
            }

            prepareRecorder();
            recorder.prepare();
            recorder.start();
            recording = true;
            recordButton.setImageDrawable(getResources().getDrawable(R.mipmap.shot_end_icon));
            // The first tick comes after 1.5 seconds and later ticks every second, so the count is
            // approximate.
            timerHandler.postDelayed(timerTask, 1500);
        } catch (Exception e) {
            e.getLocalizedMessage();
            resetRecorder();
            switchCameraButton.setVisibility(View.VISIBLE);
            String msg = e.getLocalizedMessage();
            if (!TextUtils.isEmpty(msg)) {
                // Only these message texts close the screen. Any other failure leaves the activity
                // open with the switch button shown.
                if (msg.contains("setAudioSource") || msg.contains("failed") || msg.contains("Permission")) {
                    releaseCamera();
                    ToastUtils.showToast(getResources().getString(R.string.stop_recode_video_permission_msg));
                    finish();
                }
            }

        }
    }

    public void stopRecording() {
        try {
            recordButton.setImageDrawable(getResources().getDrawable(R.mipmap.shot_start_icon));
            timerHandler.removeCallbacks(timerTask);
            switchCameraButton.setVisibility(View.VISIBLE);
            // The button, the timer and the switch button are reset even when nothing was
            // recording.
            if (!recording) return;
            recording = false;
            // stop throws a RuntimeException when no valid data was recorded; the catch then
            // resets the recorder and relocks the camera.
            recorder.stop();
            releaseCamera();
            Intent intent = new Intent(this, UploadResumeVideoActivity.class);
            intent.putExtra("videoUrl", outputPath);
            // The length is passed as a string of whole seconds counted by the timer.
            intent.putExtra("videoTime", String.valueOf(seconds));
            startActivity(intent);
            finish();
        } catch (RuntimeException e) {
            e.getLocalizedMessage();
            resetRecorder();
        }
    }

    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            updateTimer();
        }
    };

    /**
     * Only runnables are posted here, so the callback handles no messages.
     */
    private Handler timerHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    private void updateTimer() {
        seconds++;
        // Pads to two digits, so 5 shows as "00:05" and 12 as "00:12".
        if (seconds < 10) {
            timeText.setText("00:0" + seconds);
        } else {
            timeText.setText("00:" + seconds);
        }
        timerHandler.postDelayed(timerTask, 1000);
    }

    private void prepareRecorder() throws Exception {
        recorder.setCamera(camera);
        // MediaRecorder requires this order: camera and sources, then profile and output file, all
        // before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        CamcorderProfile profile = getCamcorderProfile();
        profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        // Aims for 1280x720 among the video sizes, falling back to preview sizes as
        // getSupportedSizes decides.
        Map<String, Integer> size = chooseBestPreviewSize(getSupportedSizes(Build.VERSION.SDK_INT), 1280, 720);
        profile.videoFrameWidth = size.get("width");
        profile.videoFrameHeight = size.get("height");
        // 1048576 bits per second, about 1 Mbit/s.
        profile.videoBitRate = 1048576;
        profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
        profile.videoCodec = MediaRecorder.VideoEncoder.H264;
        recorder.setProfile(profile);
        recorder.setMaxDuration(20000);
        recorder.setOutputFile(outputPath);
        int rotation = getPreviewRotation();
        // The front camera always gets a 270-degree hint; the back camera uses the current preview
        // rotation.
        if (frontCamera)
            recorder.setOrientationHint(270);
        else
            recorder.setOrientationHint(rotation);
        recorder.setOnInfoListener(this);
    }

    public CamcorderProfile getCamcorderProfile() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return getFallbackProfile();
        }
        // Prefers 720p, then 480p, and otherwise uses getFallbackProfile, which throws if neither
        // high nor low exists.
        return CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P)
                ? CamcorderProfile.get(CamcorderProfile.QUALITY_720P) : CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P)
                ? CamcorderProfile.get(CamcorderProfile.QUALITY_480P) : getFallbackProfile();
    }

    // Falls back to QUALITY_HIGH, then QUALITY_LOW.
    private CamcorderProfile getFallbackProfile() {
        CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        if (profile != null) {
            return profile;
        }
        profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        if (profile != null) {
            return profile;
        }
        throw new RuntimeException("No quality level found");
    }

    protected List<Camera.Size> getSupportedSizes(int currentAPIVersion) {
        if (currentAPIVersion < Build.VERSION_CODES.HONEYCOMB) { //Prior to HONEYCOMB use the preview sizes
            return cameraParams.getSupportedPreviewSizes();
        } else {
            // getSupportedVideoSizes returns null when video and preview share sizes, so preview
            // sizes are used then.
            return cameraParams.getSupportedVideoSizes() == null ? cameraParams.getSupportedPreviewSizes() :
                    cameraParams.getSupportedVideoSizes();
        }
    }

    private void resetRecorder() {
        if (recorder != null) {
            // reset returns the recorder to its idle state so it can be prepared again; a failed
            // lock is ignored.
            recorder.reset();
        }
        if (camera != null) {
            try {
                camera.lock();
            } catch (RuntimeException e) {
                e.getLocalizedMessage();
            }
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview is stopped before the camera is released, and both camera and recorder
            // are nulled so later calls skip them.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            previewing = false;
            camera.release();
            camera = null;
            cameraParams = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    @Override
    protected void onPause() {
        // When recording, stopRecording saves the file and opens the upload screen before the
        // camera is released.
        if (recorder != null) {
            stopRecording();
        }
        // Leaving the screen always releases the camera and ends this activity; switchCamera
        // relies on this to free the camera for the new instance.
        releaseCamera();
        finish();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void checkPermissionCallBack(Object object, List<String> permissions, boolean granted) {
        if (com.yanzhenjie.permission.AndPermission.hasPermission((Context) CommonUtils.getActivity(object), permissions)) {
            if (granted) {
                for (String permission : permissions) {
                    if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                    }
                }
            }

        }
    }

}
