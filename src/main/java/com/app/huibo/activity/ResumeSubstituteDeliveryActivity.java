/*
 * Switches server-side automatic resume delivery on or off. initView draws the switch from the
 * stored preference, and a tap asks the server for the opposite state. Only a successful reply
 * flips the local flag, redraws the switch, stores the new value and shows a toast. Both back
 * paths return RESULT_OK.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ResumeSubstituteDeliveryActivity extends BaseActivity {
	private ImageView ivSwitch;
	private boolean is_allow_auto_apply = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resume_substitute_delivery);
		initTitleBar();
		setTitle2("代投递简历");
		ivSwitch = (ImageView) findView(R.id.iv_switch);
		initView();
	}

	@Override
	public void onBackClick() {
		super.onBackClick();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_switch:
			requestSubstitute();
			break;
		}
		super.onClick(v);
	}

	private void initView() {
		TextView textView = (TextView) findView(R.id.tv_prompt);
		textView.setText(Html.fromHtml("为了避免职位太多无暇处理，优聘每天最多会帮您投递<font color=#4e74d9>10个职位</font>。"));
		is_allow_auto_apply = AppPreferences.getResumeSubstituteDelivery();
		setImageState();
		ivSwitch.setOnClickListener(this);
	}

	/**
	 * 点击后请求代投递功能
	 */
	private void requestSubstitute() {
		showLoading("");
		String is_allow_auto_applyValue = "0";
		// The request asks for the opposite of the current state: false sends 1, true sends 0.
		if (is_allow_auto_apply == false) {
			is_allow_auto_applyValue = "1";
		}
		ApiClient.request(this, "set_auto_apply_job&is_allow_auto_apply=" + is_allow_auto_applyValue, null, new StringCallback() {
			@Override
			public void onResult(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.getBoolean("success")) {
						// The flag is flipped only after the server confirms, so a failed call
						// leaves the switch and the stored preference unchanged.
						is_allow_auto_apply = !is_allow_auto_apply;
						setImageState();
						AppPreferences.setResumeSubstituteDelivery(is_allow_auto_apply);
						String toast = is_allow_auto_apply ? "代投递简历开启" : "代投递简历关闭";
						ToastUtils.showToast(toast);
					} else {
						// On failure the server's msg text is shown instead.
						ToastUtils.showToast(jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					e.getLocalizedMessage();
				}
				// Runs in every path through this callback, including parse errors, so the loading
				// indicator is dismissed whenever a response arrives.
				dismissLoading();
			}
		});
	}

	/**
	 * 设定开关图片
	 */
	private void setImageState() {
		if (is_allow_auto_apply) {
			ivSwitch.setBackgroundResource(R.mipmap.kaix1);
		} else {
			ivSwitch.setBackgroundResource(R.mipmap.guanx1);
		}

	}

}
