/*
 * Lets the user change the password. The three fields are checked locally, then the old and new
 * values are sent to the change_password_new API, and the screen closes on success. One
 * TextWatcher instance serves all three fields and toggles each clear icon. The title-bar right
 * button saves, and both back paths share one unsaved-input check.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements TextWatcher {

    private EditText oldPasswordEdit, newPasswordEdit, confirmPasswordEdit;
    /**
     * One clear icon per field, shown only while that field holds non-blank text.
     */
    private ImageView oldPasswordDel, newPasswordDel, confirmPasswordDel;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
        initViews();
	}

    /**
     * 初始化控件
     */
    private void initViews() {
        initTitleBar();
        setTitle2("修改密码");
        // The right title-bar text is the save action; onRightClick calls submitChange.
        setRightTextWithVisibility(true, "保存");

        oldPasswordEdit = (EditText) findView(R.id.et_oldPassword);
        newPasswordEdit = (EditText) findView(R.id.et_newPassword);
        confirmPasswordEdit = (EditText) findView(R.id.et_newPasswordConfirm);

        oldPasswordDel = (ImageView) findViewWithClick(R.id.iv_oldPasswordDel, true);
        newPasswordDel = (ImageView) findViewWithClick(R.id.iv_newPasswordDel, true);
        confirmPasswordDel = (ImageView) findViewWithClick(R.id.iv_newPasswordConfirmDel, true);

        oldPasswordEdit.addTextChangedListener(this);
        newPasswordEdit.addTextChangedListener(this);
        confirmPasswordEdit.addTextChangedListener(this);

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_oldPasswordDel:
                oldPasswordEdit.setText("");
                break;
            case R.id.iv_newPasswordDel:
                newPasswordEdit.setText("");
                break;
            case R.id.iv_newPasswordConfirmDel:
                confirmPasswordEdit.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * 提交修改
     */
    private void submitChange() {
        // All three values are trimmed, so leading and trailing spaces are neither checked nor
        // sent.
        String oldPwd = oldPasswordEdit.getText().toString().trim();
        String newPwd = newPasswordEdit.getText().toString().trim();
        String confirmPwd = confirmPasswordEdit.getText().toString().trim();

        if (TextUtils.isEmpty(oldPwd)) {
            showMessageDialog("旧密码不能为空");
            return;
        }
        // Length is checked after trimming, and both limits are inclusive: 5 characters are
        // rejected, 6 and 18 are accepted, and 19 are rejected.
        if (TextUtils.isEmpty(newPwd) || newPwd.length() < 6 || newPwd.length() > 18) {
            showMessageDialog("请输入6-18的新密码");
            return;
        }
        // The confirmation must match the new password exactly. The checks stop at the first
        // failure, in field order.
        if (!newPwd.equals(confirmPwd)) {
            showMessageDialog("两次密码输入不一致");
            return;
        }

        // The loading indicator is dismissed in the callback's finally block for success, server
        // failure and unparsable responses alike.
        showLoading("");
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("oldpwd", oldPwd);
        params.put("newpwd", newPwd);
        ApiClient.request(this, "change_password_new", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    boolean success = json.optBoolean("success");
                    // On failure the server's msg is shown in a dialog, and the fields are kept
                    // for another try.
                    if (success) {
                        ToastUtils.showToast("修改密码成功");
                        finish();
                    } else {
                        showMessageDialog(json.optString("msg"));
                    }
                } catch (JSONException e) {
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                    showMessageDialog("网络不给力，请检查后重试");
                } finally {
                    dismissLoading();
                }
            }
        });
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        // Routes the title-bar back button through onBackPressed so it gets the same unsaved-input
        // check as the system back key.
        onBackPressed();
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        submitChange();
    }

    @Override
    public void onBackPressed() {
        // Whitespace-only fields count as empty. The screen exits at once only when all three
        // fields are empty; otherwise a dialog asks first.
        boolean oldEmpty = TextUtils.isEmpty(oldPasswordEdit.getText().toString().trim());
        boolean newEmpty = TextUtils.isEmpty(newPasswordEdit.getText().toString().trim());
        boolean confirmEmpty = TextUtils.isEmpty(confirmPasswordEdit.getText().toString().trim());
        if (oldEmpty && newEmpty && confirmEmpty) {
            finish();
        } else {
            CommonHintDialog dialog = new CommonHintDialog(this, "您正在修改，是否直接退出");
            // Touching outside cannot dismiss the dialog, so the user must either confirm leaving
            // or cancel to stay.
            dialog.setCanceledOnTouchOutside(false);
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
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each flag is true when its field holds non-blank text. All three are recomputed on every
        // change because the shared watcher is not told which field changed.
        boolean oldEmpty = !TextUtils.isEmpty(oldPasswordEdit.getText().toString().trim());
        boolean newEmpty = !TextUtils.isEmpty(newPasswordEdit.getText().toString().trim());
        boolean confirmEmpty = !TextUtils.isEmpty(confirmPasswordEdit.getText().toString().trim());
        oldPasswordDel.setVisibility(oldEmpty ? View.VISIBLE : View.GONE);
        newPasswordDel.setVisibility(newEmpty ? View.VISIBLE : View.GONE);
        confirmPasswordDel.setVisibility(confirmEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
