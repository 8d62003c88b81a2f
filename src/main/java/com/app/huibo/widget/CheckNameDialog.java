/*
 * Shows a centered dialog that asks for a name when a phone number is already registered. The
 * phone is highlighted in an HTML hint, and the trimmed name goes to a CheckNameListener. Cancel
 * notifies the listener and dismisses the dialog. Confirm only notifies, so closing the dialog
 * after confirm is the listener's job.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ToastUtils;

/**
 * 输入姓名弹窗
 */
public class CheckNameDialog extends BaseDialog implements View.OnClickListener {

    private EditText nameInput;
    private CheckNameListener listener;

    /**
     * Inserted into the hint text inside a font tag.
     */
    private String phone;

    /**
     * 输入姓名回调
     */
    public interface CheckNameListener {
        void onConfirm(String userName);
        void onCancel();
    }

    /**
     * 构造函数
     */
    public CheckNameDialog(Activity activity, String phone) {
        super(activity, R.style.Alert_Dialog);
        this.phone = phone;
    }

    /**
     * 设置输入监听
     */
    public void setListener(CheckNameListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_check_name);
        // Must follow setContentView, because initViews looks up views from that layout.
        initViews();
    }

    /**
     * 初始化UI
     */
    private void initViews() {
        setDimAmountAndGravity(0.7f, Gravity.CENTER);
        TextView hintView = (TextView) findViewById(R.id.tv_name);
        nameInput = (EditText) findViewById(R.id.et_name);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_sure).setOnClickListener(this);

        // The phone is placed inside a font tag, and CommonUtils.parseHtml turns the string into
        // styled text.
        String txtHint = "该手机号之前由<font color=#0ddfce>" + phone+"</font>注册，如确认是本人请输入姓名验证后登陆";
        hintView.setText(CommonUtils.parseHtml(txtHint));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                if(listener != null) listener.onCancel();
                dismiss();
                break;
            case R.id.tv_sure:
                // 检查字段
                String userName = nameInput.getText().toString().trim();
                if(TextUtils.isEmpty(userName)) {
                    ToastUtils.showToast("请输入姓名");
                    return;
                }
                // The dialog is not dismissed here. It stays open until the listener or other code
                // closes it.
                if(listener != null) listener.onConfirm(userName);
                break;
        }
    }

}
