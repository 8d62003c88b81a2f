/*
 * Shows a dialog for a phone number that is already registered. It offers to continue registering,
 * which goes to the RegisterListener, or to recover the password in a web page. The phone is
 * masked in the hint. The recovery path also finishes the host activity.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.ForgetPwdHtmlActivity;
import com.app.huibo.utils.AppConfig;

/**
 * 检测到注册弹窗
 */
public class RegisterDialog extends BaseDialog implements View.OnClickListener {

    private Activity activity;
    private String phone;

    private Button forgotPwdButton;
    private Button registerButton;
    private TextView hintText;

    /**
     * Optional. Without it, the continue button only dismisses the dialog.
     */
    private RegisterListener listener;

    /**
     * 注册监听
     */
    public interface RegisterListener {
        void onRegisterClick();
    }

    /**
     * 构造
     */
    public RegisterDialog(Activity activity, String phone) {
        super(activity, R.style.Alert_Dialog);
        this.activity = activity;
        this.phone = phone;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_register);
        setDimAmount(0.7f);
        bindViews();
    }

    /**
     * 绑定视图
     */
    private void bindViews() {
        forgotPwdButton = (Button) findViewById(R.id.btn_zhaohuimima);
        registerButton = (Button) findViewById(R.id.btn_jixuzhuce);
        // 事件
        forgotPwdButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);

        hintText = (TextView)findViewById(R.id.tv_tishi);
        // Shows only the first character followed by "**", in quotes. For example, "13800001111"
        // becomes "1**". With an empty phone, the text is left as the layout sets it.
        if (!TextUtils.isEmpty(phone)){
            hintText.setText("\"" + phone.substring(0, 1) + "**" + "\"");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_jixuzhuce:
                if (listener != null) {
                    listener.onRegisterClick();
                }
                dismiss();
                break;
            case R.id.btn_zhaohuimima:
                Intent intent = new Intent(activity, ForgetPwdHtmlActivity.class);
                // Builds the page URL from the base in AppConfig plus fixed query parameters. The
                // current time in milliseconds is appended, so each URL is different.
                String h5 = AppConfig.buildAppUrl() + "forgetpassword" + "&ver=v3.5.1" + "&mobilesys=android";
                h5 += "&time=" + System.currentTimeMillis();
                intent.putExtra("url", h5);
                activity.startActivity(intent);

                dismiss();
                // Unlike the register button, this path also finishes the host activity after
                // dismissing the dialog.
                activity.finish();
                break;
        }
    }

    /**
     * 设置注册监听
     */
    public void setListener(RegisterListener listener) {
        this.listener = listener;
    }

}
