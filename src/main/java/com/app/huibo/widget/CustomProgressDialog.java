/*
 * Shows a loading dialog with a spinner and an optional message, over a half-transparent panel and
 * no window dimming. showResult later swaps the spinner for a success or failure icon, shows a
 * result text, and after one second dismisses the dialog and, if asked, finishes the owning
 * Activity. showResult uses the views bound in onCreate, so it must only be called after the
 * dialog has been shown.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;

/**
 * 功能：自定义加载弹框
 */
public class CustomProgressDialog extends BaseDialog {

    /**
     * 控件
     */
    private TextView messageView;
    private ImageView loadingIcon;
    private ProgressBar progressBar;


    private String message = "";
    /**
     * Kept so showResult can finish the Activity that opened the dialog.
     */
    private Activity activity;

    public CustomProgressDialog(Activity context, String message) {
        super(context, R.style.Alert_Dialog);
        this.message = message;
        this.activity = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom_progress);
        setDimAmount(0.0f);
        messageView = findViewById(R.id.tv_hintMessage);
        loadingIcon = findViewById(R.id.iv_loadingProgress);
        progressBar = findViewById(R.id.progressBar);

        RelativeLayout rl_bgm = findViewById(R.id.rl_bgm);
        // The alpha is on the 0–255 scale, so 110 leaves the background about 43% opaque.
        rl_bgm.getBackground().setAlpha(110);

        // An empty message keeps whatever text the layout defines.
        if (!TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
    }

    /**
     * 显示加载结果
     */
    public void showResult(String msg, boolean success, final boolean needToFinish) {
        progressBar.setVisibility(View.GONE);
        loadingIcon.setVisibility(View.VISIBLE);
        if (success) {
            loadingIcon.setBackgroundResource(R.mipmap.chenggonggoux1);
        } else {
            loadingIcon.setBackgroundResource(R.mipmap.jiazaishibaix1);
        }
        this.messageView.setText(msg);
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // with one, normally the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (needToFinish) {
                    // finish runs before dismiss, so both happen in the same delayed callback 1000
                    // ms after the result appears.
                    activity.finish();
                }
                dismiss();
            }
        }, 1000);
    }
}
