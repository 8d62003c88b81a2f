/*
 * Shows a thumbnail of a recorded video and, when the title bar's right button is pressed, uploads
 * the thumbnail and then the video file through QiniuUpload before saving both URLs to the resume.
 * onRightClick starts the chain by fetching an upload token. uploadHandler receives each result
 * and starts the next step, so token, thumbnail, video and save run in that order. The cancelled
 * flag is set when the loading dialog is cancelled and is checked at every handler step, so the
 * chain stops quietly. The two uploaded flags let a retry go straight to the save once both files
 * are stored.
 */
package com.app.huibo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.StringCallback;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageUtils;
import com.app.huibo.utils.QiniuUpload;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.CustomProgressDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 视频上传
 *
 */
public class UploadResumeVideoActivity extends BaseActivity {

    private ImageView thumbnailView;
    /**
     * A frame taken from the video. It is shown in thumbnailView and later converted to bytes as
     * the thumbnail upload.
     */
    private Bitmap thumbnail;
    private RelativeLayout thumbnailLayout;

    /**
     * Filled from the token message and used for both the thumbnail and the video upload of the
     * same attempt.
     */
    private String uploadToken = "";
    private String videoUrl;
    /**
     * Derived once in initVideoInfo. The same names are used as upload keys and inside the saved
     * URLs, so they must stay in step.
     */
    private String remoteVideoName = "";
    private String remoteImageName = "";
    /**
     * The recording length in seconds, as a string taken from the "videoTime" extra.
     */
    private String videoLength = "";

    /**
     * Each flag is set only after its upload reports "200" and is never cleared, so a retry after
     * a failed save skips both uploads.
     */
    private boolean thumbnailUploaded = false;
    private boolean videoUploaded = false;

    /**
     * Set by the loading dialog's cancel listener and cleared at the start of each upload attempt.
     */
    private boolean cancelled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_video_upload);
        initViews();
        initVideoInfo();
    }

    private void initViews() {
        initTitleBar();
        setTitle2("上传视频");
        setRightTextWithVisibility(true, "上传");
        thumbnailView = (ImageView) findView(R.id.iv_resumeVideoThumbnail);
        thumbnailLayout = (RelativeLayout) findView(R.id.rl_videoThumbnail);
        thumbnailLayout.setOnClickListener(this);
    }

    private void initVideoInfo() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) thumbnailLayout.getLayoutParams();
        // Makes the thumbnail area a square a third of the screen width; on a 1080-pixel-wide
        // screen it becomes 360 by 360.
        params.height = params.width = CommonUtils.getDisplayMetrics(this).widthPixels / 3;
        thumbnailLayout.setLayoutParams(params);

        videoUrl = getIntent().getStringExtra("videoUrl");
        videoLength = getIntent().getStringExtra("videoTime");
        // An empty path closes the screen before the substring calls below could run on it.
        if (TextUtils.isEmpty(videoUrl)) {
            ToastUtils.showToast("视频地址错误，请重新录制！");
            finish();
            return;
        }
        // Keeps the leading slash and drops the extension: "/sdcard/v/abc.mp4" gives "/abc", so
        // the remote names become "/abc.mp4" and "/abc.png".
        String pureFileName = videoUrl.substring(videoUrl.lastIndexOf("/"), videoUrl.lastIndexOf("."));
        remoteVideoName = pureFileName + (videoUrl.endsWith(".3gp") ? ".3gp" : ".mp4");
        remoteImageName = pureFileName + ".png";

        thumbnail = ImageUtils.extractVideoFrame(videoUrl);
        thumbnailView.setImageBitmap(thumbnail);
    }

    /**
     * Use this method to make sure that the operation is cancelled(upload) when user cancels the loading dialog
     * (fetch token and other necessary information).
     * 监听是否点击了取消加载，以取消操作
     */
    private void setDialogCancelListener() {
        // Called from showLoading, so the cancel listener is attached each time the loading dialog
        // is shown; if there is no dialog nothing is attached.
        CustomProgressDialog loadingDialog = getLoadingDialog();
        if (loadingDialog != null) {
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    cancelled = true;
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.rl_videoThumbnail:
                // The thumbnail opens the player only when a video path was received.
                if (!TextUtils.isEmpty(videoUrl)) {
                    CommonUtils.launchActivityWithExtra(this, PLVideoTextureActivity.class, "videoUrl", videoUrl);
                }
                break;
        }
    }

    @Override
    public void showLoading(String msg) {
        super.showLoading(msg);
        setDialogCancelListener();
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        // Clears any earlier cancel so it cannot stop this new attempt.
        cancelled = false;
        showLoading("上传中...");
        // When both files are already stored, only the resume save is repeated.
        if (videoUploaded && thumbnailUploaded) {
            saveResume();
        } else {
            QiniuUpload.fetchUploadToken(this, uploadHandler);
        }
    }

    @Override
    public void onBackClick() {
        confirmGiveUp();
    }

    @Override
    public void onBackPressed() {
        confirmGiveUp();
    }

    private void saveResume() {
        Map<String, String> map = new HashMap<>();
        map.put("part", "video");
        // Both URLs are the fixed base plus the remote names used as upload keys.
        map.put("video_image_url", "http://video.example/" + remoteImageName);
        map.put("video_url", "http://video.example/" + remoteVideoName);
        map.put("video_len", videoLength);
        ApiClient.request(this, "save_resume", map, new StringCallback() {
            @Override
            public void onResult(String bodyString) {
                try {
                    JSONObject json = new JSONObject(bodyString);
                    // A response without success does nothing but dismiss the loading dialog in
                    // the finally block.
                    if (json.optBoolean("success")) {
                        JSONObject data = json.optJSONObject("data");
                        String videoId = data.optString("video_id");
                        saveVideoToCache(videoId);
                        Intent intent = new Intent(UploadResumeVideoActivity.this, ShortVideoActivity.class);
                        // Brings an existing ShortVideoActivity to the front instead of stacking a
                        // new one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        ToastUtils.showToast("上传成功");
                        finish();
                    }
                } catch (Exception e) {
                    e.getLocalizedMessage();
                } finally {
                    // Runs on success, on failure and on a parse error, so the loading dialog
                    // never stays up after the save.
                    dismissLoading();
                }
            }
        });
    }

    private void saveVideoToCache(String videoId) {
        try {
            // Appends the new video to the data.video array of the cached user JSON and writes the
            // whole JSON back. A missing cache entry does nothing; a missing key or a parse error
            // is caught before anything is written, leaving the cache as it was.
            InfoRepository repository = RepositoryProvider.getInstance().createRepository();
            UserCache userCache = repository.loadCache(CommonUtils.getStrippedUserId());
            if (userCache != null) {
                if (userCache.getJson() != null) {
                    JSONObject json = new JSONObject(userCache.getJson());
                    JSONObject data = json.getJSONObject("data");
                    JSONArray videos = data.getJSONArray("video");
                    if (videos == null) videos = new JSONArray();
                    JSONObject video = new JSONObject();
                    video.put("video_len", videoLength);
                    video.put("video_id", videoId);
                    video.put("video_image_url", "http://video.example/" + remoteImageName);
                    video.put("video_url", "http://video.example/" + remoteVideoName);
                    videos.put(video);
                    repository.saveToken(json.toString());
                }

            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    private void confirmGiveUp() {
        // Used by both the title back button and the system back key. Confirming finishes the
        // screen, and cancelling does nothing.
        CommonHintDialog dialog = new CommonHintDialog(this, "视频未上传，是否放弃上传！");
        dialog.show();
        dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uploadHandler = null;
    }

    /**
     * Drives the upload chain by message code: 3 carries the token, 513 the thumbnail result and
     * 514 the video result. Each success starts the next step, and any failure or cancellation
     * dismisses loading and shows a toast only if the user did not cancel.
     */
    private Handler uploadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    Bundle bundle = msg.getData();
                    uploadToken = bundle.getString("token");
                    // An empty token or a cancel ends the chain before any bytes are sent.
                    if (!TextUtils.isEmpty(uploadToken) && !cancelled)
                        QiniuUpload.uploadBytes(QiniuUpload.bitmapToBytes(thumbnail), remoteImageName, uploadToken, uploadHandler, 513);
                    else {
                        dismissLoading();
                        if (!cancelled) ToastUtils.showToast("上传失败，请稍后重试");
                    }
                    break;
                case 513:
                    String statusCode = msg.getData().getString("statusCode");
                    // A missing status, any status other than "200", or a cancel ends the chain,
                    // leaving thumbnailUploaded false.
                    if (TextUtils.isEmpty(statusCode) || !statusCode.equals("200") || cancelled) {
                        dismissLoading();
                        if (!cancelled) ToastUtils.showToast("上传失败，请稍后重试");
                    } else {
                        thumbnailUploaded = true;
                        // Reuses the token from step 3 for the video file.
                        QiniuUpload.uploadFile(videoUrl, remoteVideoName, uploadToken, uploadHandler, 514);
                    }
                    break;
                case 514:
                    String videoStatusCode = msg.getData().getString("statusCode");
                    if (TextUtils.isEmpty(videoStatusCode) || !videoStatusCode.equals("200") || cancelled) {
                        dismissLoading();
                        if (!cancelled) ToastUtils.showToast("上传失败，请稍后重试");
                    } else {
                        videoUploaded = true;
                        // Only after both files report "200" is the resume saved.
                        saveResume();
                    }
                    break;
            }
            return false;
        }
    });

}
