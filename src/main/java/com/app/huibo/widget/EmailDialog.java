/*
 * Dialog for entering an email address, prefilled from the constructor value unless that value is
 * the placeholder text 邮箱. Cancel dismisses it. OK passes the text to the EmailListener and
 * dismisses only when the text is non-empty and passes CommonUtils.isValidEmail; otherwise a toast
 * asks for a correct address.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.app.huibo.R;

/**
 * 填写邮箱地址弹窗
 */
public class EmailDialog extends BaseDialog implements View.OnClickListener {

	/**操作逻辑用Context对象*/
	private Activity activity;
	private EditText et_email; //邮箱地址
	private String   email="";

	private EmailListener listener;

	public interface EmailListener {
		void onEmailConfirmed(String email);
	}

	public void setListener(EmailListener listener) {
		this.listener = listener;
	}

	public EmailDialog(Activity activity, String email) {
		super(activity, R.style.Alert_Dialog);
		this.activity = activity;
		this.email = email;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_resume_email);
		setDimAmount(0.7f);
		initViews();
	}

	private void initViews() {
		et_email = (EditText) findViewById(R.id.et_email);  //邮箱地址

		// The placeholder label is shown as an empty box rather than as an address.
		String   email_edit_text = email.equals("邮箱") ? "" : email; //初始化邮箱地址
		et_email.setText(email_edit_text);
		View     tv_cancel = findViewById(R.id.cancel);
		View     tv_ok     = findViewById(R.id.ok);

		tv_cancel.setOnClickListener(this);
		tv_ok.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.cancel: {
				EmailDialog.this.dismiss();
				break;
			}

			case R.id.ok: {
				//校验邮箱格式
				if (!TextUtils.isEmpty(et_email.getText().toString()) && listener != null && com.app.huibo.utils.CommonUtils.isValidEmail(et_email.getText().toString())) {
					listener.onEmailConfirmed(et_email.getText().toString());
					dismiss();
				} else {
					Toast.makeText(activity, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show();
				}

				break;
			}
		}
	}
}
