/*
 * Bottom sheet that shares one web page, with its title, summary, target URL and preview image, to
 * QQ, QQ Zone, WeChat chat or WeChat Moments. It also offers an optional extra action reported
 * through ShareCallback. onClick checks that the needed app is installed and calls share with a
 * type code. share shows a progress spinner, hands the content to the matching SDK and closes the
 * spinner when that path finishes. Dismissing the sheet also closes the spinner.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.app.huibo.QuanZhiApplication;
import com.app.huibo.R;
import com.app.huibo.activity.LoginActivity;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.ToastUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/**
 * 自定义分享弹窗
 */

public class ShareDialog extends BaseDialog implements View.OnClickListener {

    private String title = "";
    private String imageUrl = "";
    private String summary = "";
    private String targetUrl = "";
    /**
     * Used for the preview image whenever imageUrl is empty or null.
     */
    private String defaultImageUrl = "http://assets.jobsite.example/img/app/share.png";
    public Activity activity;
    /**
     * Only the value "1" shows the extra button. It must not be null, because initViews calls
     * equals on it.
     */
    private String baguaFlag;

    private ShareCallback callback;

    public ShareDialog(Activity activity, String title, String imageUrl, String summary, String targetUrl, String baguaFlag) {
        super(activity, R.style.Alert_Dialog);
        this.activity = activity;
        this.title = title;
        this.imageUrl = imageUrl;
        this.summary = summary;
        this.targetUrl = targetUrl;
        this.baguaFlag = baguaFlag;
    }

    public void setCallback(ShareCallback callback) {
        this.callback = callback;
    }

    public ShareDialog(Activity activity, String title, String imageUrl, String summary, String targetUrl) {
        // Passes an empty flag, so the extra button stays hidden.
        this(activity, title, imageUrl, summary, targetUrl, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout_share);
        DisplayMetrics dm = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        Window window = this.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = dm.widthPixels;
        lp.dimAmount = 0.4f;
        window.setAttributes(lp);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.BOTTOM);

        initViews();
    }

    public void initViews() {
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        TextView iv_qq = (TextView) findViewById(R.id.iv_qq);
        TextView iv_weChat = (TextView) findViewById(R.id.iv_weChat);
        TextView iv_qqZone = (TextView) findViewById(R.id.iv_qqZone);
        TextView iv_weChatMoments = (TextView) findViewById(R.id.iv_weChatMoments);
        TextView iv_bangua = (TextView) findViewById(R.id.iv_bagua);

        iv_qq.setOnClickListener(this);
        iv_qqZone.setOnClickListener(this);
        iv_weChat.setOnClickListener(this);
        iv_weChatMoments.setOnClickListener(this);
        iv_bangua.setOnClickListener(this);
        iv_bangua.setVisibility(baguaFlag.equals("1") ? View.VISIBLE : View.GONE);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_weChat:
                if (CommonUtils.isPackageInstalled("com.tencent.mm")) {
                    share(3);
                } else {
                    ToastUtils.showToast("未检测到微信,请安装后分享");
                }
                break;
            case R.id.iv_weChatMoments:
                if (CommonUtils.isPackageInstalled("com.tencent.mm")) {
                    share(4);
                } else {
                    ToastUtils.showToast("未检测到微信,请安装后分享");
                }
                break;
            case R.id.iv_qq:
                if (CommonUtils.isPackageInstalled("com.tencent.mobileqq")) {
                    share(1);
                } else {
                    ToastUtils.showToast("未检测到QQ,请安装后分享");
                }
                break;
            case R.id.iv_qqZone:
                // QZone goes straight to share with no installed-app check, unlike the other three
                // targets.
                share(2);
                break;
            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.iv_bagua:
                // A non-empty token means the user is signed in, and the callback runs if one is
                // set; otherwise the login screen opens. The sheet closes in both cases.
                if (!TextUtils.isEmpty(AppPreferences.getTokens())) {
                    if (callback != null) {
                        callback.onBaguaClick();
                    }
                } else {
                    CommonUtils.launchActivity(activity, LoginActivity.class);
                }
                dismiss();
                break;

        }
    }


    private void share(final int shareType) {//1：QQ，2：QQ空间，3：微信，4：朋友圈
        showProgress();//准备分享，打开进度条
        // Type 2 differs from type 1 only by the extra cflag entry.
        if (shareType == 1 || shareType == 2) {
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            if (shareType == 2) {
                //分享信息到QQ空间
                params.putInt("cflag", 1);
            }

            params.putString("title", title);
            params.putString("summary", summary);
            params.putString("targetUrl", targetUrl);
            params.putString("imageUrl", TextUtils.isEmpty(imageUrl) ? defaultImageUrl : imageUrl);

            // Listener callbacks arrive after this call returns; only onError acts, by showing a
            // toast.
            QuanZhiApplication.tencentApi.shareToQQ(activity, params, new IUiListener() {
                @Override
                public void onComplete(Object o) {

                }

                @Override
                public void onError(UiError uiError) {
                    ToastUtils.showToast("分享失败,请稍后重试或向客服反馈!");
                }

                @Override
                public void onCancel() {

                }
            });

            // The spinner closes right after shareToQQ returns, not when the listener reports
            // back.
            dismissProgress();

        } else if (shareType == 3 || shareType == 4) {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = targetUrl;

            final WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = summary;
            // The preview image loads asynchronously, so the request is sent and the spinner
            // closed only inside the callback. A null bitmap just leaves the message without a
            // thumbnail.
            ImageLoader.getInstance().display(activity, TextUtils.isEmpty(imageUrl) ? defaultImageUrl : imageUrl, new ImageLoader.BitmapCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bmp) {
                    if (bmp != null) {
                        msg.setThumbImage(bmp);
                    }

                    final SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = "share";
                    req.message = msg;
                    // Type 3 goes to a chat session and type 4 to the timeline.
                    req.scene = shareType == 3 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                    QuanZhiApplication.wxApi.sendReq(req);
                    dismissProgress();
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Showing the spinner takes the focus, so a spinner that is showing is left for the share
        // paths to close; losing focus only clears one that is no longer showing.
        if (!hasFocus && (progressDialog == null || !progressDialog.isShowing())) {
            dismissProgress();
        }
    }

    /**
     * 展示转圈动画
     */
    public CustomProgressDialog progressDialog = null;

    /**
     * Creates and shows a spinner only when none exists, so repeated taps do not stack spinners.
     * Touching outside cancels it.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new CustomProgressDialog(activity, "分享中...");
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * Nulling the field lets the next showProgress create a fresh spinner.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void dismiss() {
        // Closing the sheet also closes any spinner still open.
        super.dismiss();
        dismissProgress();
    }

    /**
     * Implemented by callers to handle the extra button; it is called only when a token is
     * present.
     */
    public interface ShareCallback {
        void onBaguaClick();
    }
}
