/*
 * Collects one keyword the user wants hidden and hands it back to the calling screen as the
 * addKeyword result extra. The caller's simple class name, passed as comeFromThatActivity, sets
 * the mode in initData. Company mode posts the keyword to the server before returning, while the
 * other modes return it without a request. A TextWatcher on the input restyles the add button as
 * text appears or empties, and submitKeyword checks the input before either path runs.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.date.JobFastSearchPopup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describe: 屏蔽公司/职位 添加关键字
 */

public class AddShieldCompanyActivity extends BaseActivity implements TextWatcher {

    private EditText keywordEdit;
    private TextView remindText;
    private TextView addButton;
    /**
     * Set when the caller is one of the two job list screens or the shield company screen; only
     * this mode sends the keyword to the server.
     */
    private boolean isCompanyMode = false;
    /**
     * Set when opened from the fast search popup; only this mode lifts the eight character limit
     * in submitKeyword.
     */
    private boolean isPositionMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_shield_company);
        initViews();
        initData();
    }


    private void initViews() {
        initTitleBar();
        keywordEdit = (EditText) findView(R.id.et_companyKeyWord);
        remindText = (TextView) findView(R.id.tv_remind);
        addButton = (TextView) findViewWithClick(R.id.tv_addKeyWord, true);
        keywordEdit.addTextChangedListener(this);
        findViewWithClick(R.id.iv_clearKeyWord, true);
    }


    private void initData() {
        String comeFromThatActivity = getIntent().getStringExtra("comeFromThatActivity");
        String addKeyword = getIntent().getStringExtra("addKeyword");
        setTitle2("添加关键字");
        // Prefills the input with a keyword passed in by the caller, or leaves it empty when none
        // was sent.
        keywordEdit.setText(TextUtils.isEmpty(addKeyword) ? "" : addKeyword);
        if (comeFromThatActivity.equals(BlueJobListActivity.class.getSimpleName()) || comeFromThatActivity.equals(JobListActivity.class.getSimpleName()) || comeFromThatActivity.equals(ShieldCompanyActivity.class.getSimpleName()))
            isCompanyMode = true;

        isPositionMode = comeFromThatActivity.equals(JobFastSearchPopup.class.getSimpleName());
        // Position mode and the shield company screen each get their own notice text and hint;
        // other callers keep the layout defaults.
        if (isPositionMode) {
            remindText.setText(getResources().getString(R.string.add_shield_position_notice));
            keywordEdit.setHint("请填写不想看职位关键字");
        } else if (comeFromThatActivity.equals(ShieldCompanyActivity.class.getSimpleName())) {
            remindText.setText(getResources().getString(R.string.add_shield_company_notice));
            keywordEdit.setHint("请填写不想看公司关键字");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_clearKeyWord: //清除关键字
                keywordEdit.setText("");
                break;
            case R.id.tv_addKeyWord: //屏蔽关键字
                submitKeyword();
                break;
        }
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        hideKeyboard();
        finish();
    }

    private void submitKeyword() {
        String shieldKeyword = keywordEdit.getText().toString();
        if (TextUtils.isEmpty(shieldKeyword)) {
            ToastUtils.showToast("请输入屏蔽公司关键字");
            return;
        }
        // Outside position mode keywords are capped at eight characters, so a nine character entry
        // stops here with a toast; in position mode the same entry passes through.
        if (!isPositionMode && shieldKeyword.length() > 8) {
            ToastUtils.showToast("关键字长度不能超过8个字");
            return;
        }
        hideKeyboard();
        // The intent is final so the network callback can add the server's keyword_code to the
        // same result before finishing.
        final Intent intent = new Intent();
        intent.putExtra("addKeyword", shieldKeyword);

        if (isCompanyMode) {//添加屏蔽关键字
            showLoading("正在添加...");
            ApiClient.request(AddShieldCompanyActivity.this, "add_blench_keyword&keyword=" + Uri.encode(shieldKeyword), null, new StringCallback() {
                @Override
                public void onResult(String response) {
                    try {
                        JSONObject object = new JSONObject(response);
                        // On success the result carries both the typed keyword and the
                        // keyword_code from the response data; otherwise the server msg is shown
                        // and the screen stays open.
                        if (object.optBoolean("success")) {
                            JSONObject dataJson = object.optJSONObject("data");
                            intent.putExtra("keyword_code", dataJson.optString("keyword_code"));
                            setResult(RESULT_OK, intent);
                            ToastUtils.showToast("屏蔽公司关键字添加成功");
                            finish();
                        } else
                            ToastUtils.showToast(object.optString("msg"));
                    } catch (JSONException e) {
                        ToastUtils.showToast("添加失败,稍后重试!");
                        e.printStackTrace();
                    } finally {
                        // Runs on every outcome, including a JSON parse error, so the loading
                        // dialog opened before the request is always dismissed.
                        dismissLoading();
                    }
                }
            });
        } else {
            // No request is made here; the keyword reaches the caller only through the result
            // intent.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty field gets the grey style and is unselected, while any text switches to the
        // submit style. This runs on every edit, including a clear from the clear icon.
        if (s.length() == 0) {
            addButton.setBackground(getResources().getDrawable(R.drawable.shape_solid_f1f1f1_corners2));
            addButton.setTextColor(getResources().getColor(R.color.color_999999));
            addButton.setSelected(false);
        } else {
            addButton.setBackground(getResources().getDrawable(R.drawable.common_submit_btn_click_style));
            addButton.setTextColor(getResources().getColor(R.color.color_ffffff));
            addButton.setSelected(true);
        }
    }
}
