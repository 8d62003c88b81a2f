/*
 * Asks the user to complete a phone number and a verification code in a dialog that ignores
 * outside touches and the first back press. The get-code button checks that the phone is 11
 * characters long, then lazily builds one VerifyCodeTimer that is reused to send codes. Confirm
 * requires a non-empty code and hands the trimmed phone and code to
 * CompletePhoneDialogListener.onSubmit without closing. Closing is left to the caller or to
 * cancel.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.utils.VerifyCodeTimer;

/**
 * 功能：完善手机号码弹框
 */
public class CompletePhoneDialog extends BaseDialog implements View.OnClickListener {


    /**
     * Created on the first successful code request and then reused, so repeat taps go through the
     * same timer and its countdown on getCodeButton.
     */
    private VerifyCodeTimer codeSender;
    private EditText phoneInput;
    private EditText codeInput;
    private TextView getCodeButton;

    private CompletePhoneDialogListener listener;
    private Activity activity;

    public CompletePhoneDialog(Activity context) {
        super(context, R.style.Alert_Dialog);
        this.activity = context;
    }


    public void setListener(CompletePhoneDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_complete_phone);
        initViews();
    }

    private void initViews() {
        setCanceledOnTouchOutside(false);
        phoneInput = findViewById(R.id.et_phone);
        codeInput = findViewById(R.id.et_verificationCode);
        getCodeButton = findViewById(R.id.tv_getVerificationCode);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        getCodeButton.setOnClickListener(this);

        setOnKeyListener(new OnKeyListener() {
            // Consuming the back key with repeat count 0 stops the dialog from closing on a normal
            // back press; held-key repeats return false and are not blocked here.
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //屏蔽返回键
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
                break;
            case R.id.tv_getVerificationCode:
                final String phone = phoneInput.getText().toString();
                // The validation toasts are shown inside isValidPhone, so this branch just returns
                // when it fails.
                if (!isValidPhone(phone)) {
                    return;
                }
                if (codeSender == null) {
                    codeSender = new VerifyCodeTimer(activity, getCodeButton, R.color.color_ffffff);
                }
                // The flag is set again before every send, so each request carries it even when
                // the timer was reused.
                codeSender.setForceRegistered("1");
                codeSender.sendCode(phone);
                break;
            case R.id.tv_ok:
                // Only the code is checked here; the phone field is not validated again, so a
                // changed or empty phone can still reach onSubmit.
                if (TextUtils.isEmpty(codeInput.getText().toString())) {
                    ToastUtils.showToast("请输入验证码");
                    return;
                }
                // The dialog stays open after submitting, so the listener is expected to dismiss
                // it once the result is known.
                if (listener != null)
                    listener.onSubmit(phoneInput.getText().toString().trim(), codeInput.getText().toString().trim());
                break;
            default:
                break;
        }
    }

    private boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast("请输入手机号码");
            return false;
        }
        // Only the length is checked: "1234567890a" passes with 11 characters, while a 10-digit
        // number shows the error toast. Surrounding spaces count toward the length because the
        // text is not trimmed here.
        if (phone.length() != 11) {
            ToastUtils.showToast("请输入正确手机号码");
            return false;
        }
        return true;
    }


    public interface CompletePhoneDialogListener {
        void onSubmit(String phone, String code);

        void onCancel();
    }

}
