/*
 * Shows and toggles whether the user's resume is public. The current state is read from
 * AppPreferences at start. A tap asks the server for the opposite mode, and only a successful
 * reply flips isPublic, swaps the switch image and stores the new value back in preferences.
 * Leaving the screen always returns RESULT_OK.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResumePrivacyOrAutoRefreshActivity extends BaseActivity {
    private ImageView switchView;
    /**
     * Mirrors the stored preference and changes only after the server accepts a toggle.
     */
    private boolean isPublic = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_privacy);

        initViews();
        loadState();
    }

    private void initViews() {
        initTitleBar();
        setRightTextWithVisibility(false, "");
        switchView = (ImageView) findViewWithClick(R.id.iv_switch, true);
        setTitle2("公开/隐藏简历");
    }

    private void loadState() {
        isPublic = AppPreferences.getResumeSwitch();
        if (isPublic) {
            switchView.setBackgroundResource(R.mipmap.kaix1);
        } else {
            switchView.setBackgroundResource(R.mipmap.guanx1);
        }
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        onBackPressed();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_switch:
                toggleOpenMode();
                break;
        }
    }

    private void toggleOpenMode() {
        showLoading("");
        // Sends the opposite of the current mode as a query parameter on the endpoint: a public
        // resume sends 0, a hidden one sends 1.
        String url = "set_open&open_mode=" + (isPublic ? "0" : "1");
        ApiClient.post(this, url, null, new StringCallback() {
            @Override
            public void onResult(String json) {
                try {
                    JSONObject root = new JSONObject(json);
                    if (root.getBoolean("success")) {
                        // Flipped here rather than before the request, so a failed or unparseable
                        // reply leaves the switch as it was.
                        isPublic = !isPublic;
                        if (isPublic) {
                            switchView.setBackgroundResource(R.mipmap.kaix1);
                        } else {
                            switchView.setBackgroundResource(R.mipmap.guanx1);
                        }
                        AppPreferences.setResumeSwitch(isPublic);
                        ToastUtils.showToast(isPublic ? "简历已公开" : "简历已隐藏");
                    } else {
                        ToastUtils.showToast(root.getString("msg"));
                    }
                } catch (JSONException e) {
                    ToastUtils.showToast("操作失败");
                }
                // Reached after success, a server refusal or a parse failure, so the loading
                // indicator is closed either way.
                dismissLoading();
            }
        });
    }

    @Override
    public void onBackPressed() {
        dismissLoading();
        // RESULT_OK is set on every exit, so the caller gets the same result whether or not the
        // state changed.
        setResult(RESULT_OK);
        finish();
    }
}
