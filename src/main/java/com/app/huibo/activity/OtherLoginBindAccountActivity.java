/*
 * Lets a user who signed in through a third party either attach that identity to an existing
 * account or create a new account bound to it. The third-party fields come from
 * CommonUtils.getParamMap and are kept in thirdPartyInfo, which later also carries the username,
 * password and code sent to the server. The screen opens on a chooser panel, and its two buttons
 * swap it for either the login panel or the registration panel. The title bar's right button then
 * submits whichever panel is visible, and Back steps from a form panel to the chooser before
 * leaving the screen.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.utils.VerifyCodeTimer;
import com.codec.util.StringEncoder;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherLoginBindAccountActivity extends BaseActivity {
	private TextView selectBindTitle, userNameView, bindAccountTitle, bindOldAccountHint;
	private EditText newAccountInput, newVerificationCodeInput, newPasswordInput,
			oldAccountInput, oldPasswordInput;
	private LinearLayout bindTypeLayout, oldAccountLayout, newAccountLayout;
	private Button createAccountButton, bindAccountButton;

	private VerifyCodeTimer verificationHelper;

	/**
	 * Holds the third-party parameters; submitBinding adds username, pwd and vcode to this same
	 * map and sends the whole map as the request parameters.
	 */
	private HashMap<String, String> thirdPartyInfo = new HashMap<>();

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_login_bind_account);
		initViews();
		setupTexts();
	}

	private void initViews() {
		thirdPartyInfo = CommonUtils.getParamMap(this);
		// Without third-party data there is nothing to bind, so the screen closes.
		if (thirdPartyInfo == null || thirdPartyInfo.size() == 0) {
			finish();
			return;
		}
		initTitleBar();
		selectBindTitle = (TextView) findView(R.id.tv_selectBindTitle);
		userNameView = (TextView) findView(R.id.tv_userName);
		bindAccountTitle = (TextView) findView(R.id.tv_bindAccountTitle);
		bindOldAccountHint = (TextView) findView(R.id.tv_bindOldAccountHint);
		newAccountInput = (EditText) findView(R.id.et_bindNewAccount);
		newVerificationCodeInput = (EditText) findView(R.id.et_bindNewAccountVerificationCode);
		newPasswordInput = (EditText) findView(R.id.et_bindNewAccountPassword);
		oldAccountInput = (EditText) findView(R.id.et_bindOldAccount);
		oldPasswordInput = (EditText) findView(R.id.et_bindOldAccountPassword);
		bindTypeLayout = (LinearLayout) findView(R.id.ll_selectBindType);
		oldAccountLayout = (LinearLayout) findView(R.id.ll_bindOldAccount);
		newAccountLayout = (LinearLayout) findView(R.id.ll_bindNewAccount);
		createAccountButton = (Button) findViewWithClick(R.id.btn_createAccountAndBind, true);
		bindAccountButton = (Button) findViewWithClick(R.id.btn_bindAccount, true);
		findViewWithClick(R.id.tv_getVerificationCode, true);

		// Only the chooser shows at first; onClick and onBackPressed toggle the three panels so
		// that at most one is visible.
		bindTypeLayout.setVisibility(View.VISIBLE);
		oldAccountLayout.setVisibility(View.GONE);
		newAccountLayout.setVisibility(View.GONE);
	}

	private void setupTexts() {
		// Any thirdtype other than "1" replaces the layout's default labels with the alternate
		// wording below.
		if (!CommonUtils.getMapValue(thirdPartyInfo, "thirdtype").equals("1")) {
			selectBindTitle.setText("亲爱的微信用户");
			bindAccountTitle.setText("如果你是星途老用户，请绑定微信号");
			createAccountButton.setText("微信号直接进入");
			bindAccountButton.setText("绑定微信号");
			bindOldAccountHint.setText("请输入你的星途账号，绑定后你可以使用微信登录你的星途账号。");
		}
		setTitle2("绑定账号");
		setRightVisible(false);
		userNameView.setText(thirdPartyInfo.get("nickname"));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_bindAccount:
			oldAccountLayout.setVisibility(View.VISIBLE);
			newAccountLayout.setVisibility(View.GONE);
			bindTypeLayout.setVisibility(View.GONE);
			setRightTextWithVisibility(true, "完成");
			break;
		case R.id.btn_createAccountAndBind:
			newAccountLayout.setVisibility(View.VISIBLE);
			oldAccountLayout.setVisibility(View.GONE);
			bindTypeLayout.setVisibility(View.GONE);
			setRightTextWithVisibility(true, "完成");
			break;
		// The timer is created on the first tap and bound to the tapped button, so later taps
		// reuse the same countdown; onDestroy cancels it.
		case R.id.tv_getVerificationCode:
			String phoneNumber = newAccountInput.getText().toString();
			if (verificationHelper == null) verificationHelper = new VerifyCodeTimer(this, (Button) v);
			verificationHelper.sendCode(phoneNumber);
			break;
		}
	}

	@Override public void onBackClick() {
		super.onBackClick();
		onBackPressed();
	}

	@Override
	public void onRightClick() {
		super.onRightClick();
		// The right button is shown only after a form panel opens, and this check ignores taps
		// while the chooser is showing.
		if (oldAccountLayout.getVisibility() == View.VISIBLE || newAccountLayout.getVisibility() == View.VISIBLE) {
			submitBinding();
		}
	}

	private void submitBinding() {
		// The visible panel decides the mode: the login panel calls the "loginnew" action with the
		// old-account fields, otherwise "reg" is called with the new-account fields and the
		// verification code.
		final boolean loginMode = oldAccountLayout.getVisibility() == View.VISIBLE;
		String loginNew = loginMode ? "loginnew" : "reg";
		String phoneNumber = (loginMode ? oldAccountInput : newAccountInput).getText().toString();
		String password = (loginMode ? oldPasswordInput : newPasswordInput).getText().toString();
		String vCode = newVerificationCodeInput.getText().toString();
		if (TextUtils.isEmpty(phoneNumber)) {
			showMessageDialog(loginMode ? "请输入用户名" : "请输入正确的手机号码");
			return;
		} else if (!loginMode && TextUtils.isEmpty(vCode)) {
			showMessageDialog("请输入验证码");
			return;
		} else if (TextUtils.isEmpty(password) || password.length() < 6 || password.length() > 18) {
			showMessageDialog("密码为6-18位的数字、字母、符号组合");
			return;
		} else {
			showLoading("绑定中...");
		}
		// Only login mode transforms the password, sending the 16 characters at positions 8 to 23
		// of the StringEncoder output; registration sends the password as typed.
		if (loginMode) password = new StringEncoder().encode(password).substring(8, 24);
		thirdPartyInfo.put("username", phoneNumber);
		thirdPartyInfo.put("pwd", password);
		// Login sends an empty vcode, so the shared map never carries a code from the registration
		// form.
		thirdPartyInfo.put("vcode", loginMode ? "" : vCode);
		ApiClient.request(this, loginNew, thirdPartyInfo, new StringCallback() {
			@Override public void onResult(String response) {
				try {
					JSONObject o = new JSONObject(response);
					// On success the returned data is stored as the login, a new account also
					// seeds the new-user guide, and MainActivity is started with CLEAR_TOP so
					// activities above an existing MainActivity are cleared.
					if (o.getBoolean("success")) {
						LoginActivity.saveLoginInfo(o.optJSONObject("data"));
						if (!loginMode) RegisterActivity.seedNewUserGuide();
						ToastUtils.showToast("绑定成功");
						Intent intent = new Intent(OtherLoginBindAccountActivity.this, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					} else {
						showMessageDialog(o.optString("msg"));
					}
				} catch (JSONException e) {
					ToastUtils.showToast("绑定失败");
					ExceptionLog.logMessage(e.getLocalizedMessage());
				} finally {
					dismissLoading();
				}
			}
		});
	}

	@Override public void onBackPressed() {
		// Back from a form panel returns to the chooser instead of leaving; only from the chooser
		// does the activity close.
		if (newAccountLayout.getVisibility() == View.VISIBLE
				|| oldAccountLayout.getVisibility() == View.VISIBLE) {
			newAccountLayout.setVisibility(View.GONE);
			oldAccountLayout.setVisibility(View.GONE);
			bindTypeLayout.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		if (verificationHelper != null) verificationHelper.cancelCountdown();
	}
}
