/*
 * Collects free-text feedback and posts it to the server when the title bar's right button is
 * tapped. The keyboard opens with the screen, and the input field is kept for submitFeedback,
 * which sends the text under the content key. On a successful reply the screen closes. Otherwise
 * the server's msg or a generic failure toast is shown, and the screen stays open for another try.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.EditText;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedBackActivity extends BaseActivity {

    private EditText feedBackInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The soft keyboard opens as soon as the screen appears, so typing can start at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setContentView(R.layout.activity_feed_back);

        initView();
    }

    private void initView() {
        initTitleBar();
        setTitle2("意见反馈");
        setRightTextWithVisibility(true, "保存");
        feedBackInput = (EditText) findView(R.id.et_feedBack);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        submitFeedback();
    }

    /**
     * 提交反馈
     */
    private void submitFeedback() {
        String content = feedBackInput.getText().toString();
        // Only fully empty text is rejected, so whitespace-only content is still sent.
        if (TextUtils.isEmpty(content)) {
            ToastUtils.showToast("请输入内容!");
            return;
        }

        showLoading("");
        HashMap<String, String> params = new HashMap<>();
        params.put("content", content);
        ApiClient.request(this, "callback_advise", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.optBoolean("success")) {
                        ToastUtils.showToast("提交成功");
                        dismissLoading();
                        finish();
                    } else {
                        dismissLoading();
                        ToastUtils.showToast(object.optString("msg"));
                    }
                } catch (Exception e) {
                    // This covers replies that cannot be parsed, and since the loading indicator
                    // is closed in each branch, the screen is not left blocked.
                    dismissLoading();
                    ToastUtils.showToast("提交失败");
                }
            }
        });
    }
}
