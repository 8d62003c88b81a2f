/*
 * Dialog for typing a report reason. Cancel dismisses it. OK passes the raw text, which may be
 * empty, to the ReasonListener and leaves the dialog open, so closing it after submission is up to
 * the listener.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.app.huibo.R;

/**   举报原因
 */
public class ReportReasonDialog extends Dialog implements View.OnClickListener{
	/**宿主Activity*/
	private Activity activity;
	private EditText et_reason;//输入框

	private ReasonListener listener;

	public interface ReasonListener {
		void onReasonSubmitted(String reason);
	}

	public void setListener(ReasonListener listener) {
		this.listener = listener;
	}

	public ReportReasonDialog(Activity activity) {
		super(activity, R.style.Alert_Dialog);
		this.activity = activity;
	}

	/**
	 * onCreate must run before onClick can fire, since initViews is where et_reason is looked up.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_edit_report_address);

		initViews();
	}

	private void initViews(){
		et_reason = (EditText) findViewById(R.id.et_reason);
		Button btn_cancel        = (Button) findViewById(R.id.btn_cancel);
		Button btn_send        = (Button) findViewById(R.id.btn_ok);

		btn_cancel.setOnClickListener(this);
		btn_send.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_cancel: {
				dismiss();
				break;
			}
			case R.id.btn_ok: {

				if (listener != null) {
					listener.onReasonSubmitted(et_reason.getText().toString());
				}

				break;
			}
		}
	}
}
