/*
 * Lets the user bind a phone number, or change one already bound, by requesting an SMS
 * verification code and then submitting the number and code, plus an encoded login password when
 * changing. The "phone_number" extra picks the mode: empty means a first binding with no password,
 * otherwise the current number is shown and a password is required. A one-second Timer started in
 * initData drives the resend countdown through the shared counting and countdown fields, which
 * requestCode arms once the server accepts the send. On a successful change, the new number is
 * written into the cached user JSON and returned as the "data" result extra.
 */
package com.app.huibo.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.StringCallback;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CustomProgressDialog;
import com.codec.util.StringEncoder;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BlueEditBindTelephoneActivity extends BaseActivity implements View.OnClickListener {

	private ImageView pwdDelete, phoneDelete;
	
	private EditText pwdText, phoneEdit, codeEdit;

	private Button codeButton;

	private Activity activity;

	/**
	 * Only the timer tick reads this flag, so setting it to true is what starts the visible
	 * countdown.
	 */
	private boolean counting = false;

	/**
	 * Seconds left before a code can be requested again; reset to 60 on each accepted send and
	 * decremented once per timer tick.
	 */
	private int countdown = 60;

	private LinearLayout phoneArea;
	
	private TextView phoneText;
	
	private String phone = "";
	
	/**
	 * Created in the constructor, so it exists before onCreate and before any callback that saves
	 * the user cache.
	 */
	private InfoRepository userStore = null;

	private UserCache userRecord = null;
	
	private Timer timer = null;
	
	
	/**
	 * 绑定手机号
	 * 
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_bind_telephone);
		activity = this;
		initView();
		initData();
	}
	
	public BlueEditBindTelephoneActivity(){
		  
		this.userStore = RepositoryProvider.getInstance().createRepository();
	}

	private void initView() {
		initTitleBar();
		setRightTextWithVisibility(true, "保存");
		// One watcher serves both the password and phone fields and rechecks both on every change,
		// so each clear icon follows its own field whichever one changed.
		ClearIconWatcher watcher = new ClearIconWatcher();
		pwdDelete = (ImageView) findViewById(R.id.pwd_delete);
		phoneText = (TextView) findViewById(R.id.tv_phone);
		pwdText = (EditText) findViewById(R.id.pwd_text);
		pwdText.addTextChangedListener(watcher);
		phoneDelete = (ImageView) findViewById(R.id.phone_delete);
		phoneEdit = (EditText) findViewById(R.id.phone_number);
		codeEdit = (EditText) findViewById(R.id.code_text);
		codeButton = (Button) findViewById(R.id.code_btn);
		phoneArea = (LinearLayout) findViewById(R.id.phone_area);
		pwdDelete.setOnClickListener(this);
		phoneDelete.setOnClickListener(this);
		codeButton.setOnClickListener(this);
		phoneEdit.addTextChangedListener(watcher);
	}
	
	private void initData(){
		// The currently bound number; null or empty selects first-binding mode, both here and in
		// submitChange.
		phone = getIntent().getStringExtra("phone_number");
		phoneText.setText(phone);
		if(TextUtils.isEmpty(phone)){
			phoneArea.setVisibility(View.GONE);
			setTitle2("绑定手机号");
		}else{
			phoneArea.setVisibility(View.VISIBLE);
			setTitle2("修改绑定手机号");
		}

		//计时时间执行器
		if (timer == null) {
			timer = new Timer();
		}
		// Ticks every 1000 ms after a 1000 ms delay on the Timer thread, so view changes are
		// posted to the UI thread. Starting from 60, the ticks show 60 down to 1. On the tick that
		// shows 1, countdown drops to 0 and the same tick re-enables the button as "重新获取", so the
		// wait lasts 60 ticks.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (counting) {
							if (countdown > 0) {
								codeButton.setText((countdown--) + "秒后重新获取");
								codeButton.setTextColor(Color.parseColor("#BFD0D7"));
								codeButton.setBackgroundResource(R.drawable.shape_checkcode_02);
							}
							if (countdown == 0) {
								counting = false;
								codeButton.setEnabled(true);
								codeButton.setText("重新获取");
								codeButton.setTextColor(ContextCompat.getColor(BlueEditBindTelephoneActivity.this, R.color.base_color));
								codeButton.setBackgroundResource(R.drawable.common_label_selected_style);
							}
						}
					}
				});
			}
		}, 1000, 1000);
		
	}

	@Override
	public void onBackClick() {
		super.onBackClick();
		hideKeyboard();
		// The timer is also cancelled in onDestroy.
		timer.cancel();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
	}

	@Override
	public void onRightClick() {
		super.onRightClick();
		submitChange();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.phone_delete:
			phoneEdit.setText("");
			break;
		case R.id.pwd_delete:
			pwdText.setText("");
			break;
		case R.id.code_btn:
			requestCode();
			break;
		}
	}

	/**
	 * Requires non-empty text with a trimmed length of 11, but sends the untrimmed text as
	 * "mobile". The button is disabled before the request and re-enabled on an empty response or a
	 * server refusal.
	 */
	private void requestCode() {
		String mobile = phoneEdit.getText().toString();
		if (TextUtils.isEmpty(mobile)) {
			showMessageDialog("请输入手机号码");
			return;
		} else if (mobile.trim().length() != 11) {
			showMessageDialog("手机号码不正确");
			return;
		}
		codeButton.setEnabled(false);
		Map<String, String> params = new HashMap<>();
		params.put("mobile", mobile);
		ApiClient.request(activity, "person_sendmobilecode", params, new StringCallback() {
			@Override
			public void onResult(String result) {
				if (TextUtils.isEmpty(result)) {
					ToastUtils.showToast("网络不给力，请检查后重试");
					codeButton.setEnabled(true);
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(result);
					// getInt throws JSONException when "code" is missing or not numeric, so such a
					// response goes to the catch block and skips the button and countdown updates.
					jsonObject.getInt("code");
					boolean success = jsonObject.getBoolean("success");
					if (success) {
						codeButton.setEnabled(false);
						countdown = 60;
						counting = true;
						ToastUtils.showToast("发送验证码成功！");
					} else {
						codeButton.setEnabled(true);
						ToastUtils.showToast(jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void setClearVisible(boolean visible, ImageView image) {
		if (visible) {
			image.setVisibility(View.VISIBLE);
		} else {
			image.setVisibility(View.GONE);
		}
	}

	class ClearIconWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!pwdText.getText().toString().trim().equals("")) {
				setClearVisible(true, pwdDelete);
			} else {
				setClearVisible(false, pwdDelete);
			}
			setClearVisible(!phoneEdit.getText().toString().trim().equals(""), phoneDelete);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Runs from the title bar's "保存" action. Checks go in order: password (change mode only), then
	 * phone, then code; the first failure shows a dialog and sends nothing.
	 */
	private void submitChange() { 
		String password = pwdText.getText().toString().trim();
		String mobile = phoneEdit.getText().toString().trim();
		String code = codeEdit.getText().toString().trim();
		if(TextUtils.isEmpty(phone)){
			// In first-binding mode the password field is ignored and an empty string is sent.
			password = "";
		}else{
			if(TextUtils.isEmpty(password)){
				showMessageDialog("请输入您的登录密码");
				return;
			}else{
				password = new StringEncoder().encode(password);
				// Only characters 8 through 23 of the encoded value are sent, 16 characters in
				// all; the encoded string must be at least 24 characters long or substring throws.
				password = password.substring(8, 24);
			} 
		}
		 
		if (mobile.equals("")) {
			showMessageDialog("请输入手机号码");
			return;
		} else if (mobile.trim().length() != 11) {
			showMessageDialog("手机号码不正确");
			return;
		} else if (code.equals("")) {
			showMessageDialog("请输入验证码");
			return;
		}
		Map<String, String> params = new HashMap<>();
		params.put("mobile", mobile);
		params.put("vcode", code);
		params.put("password", password);
		// Touching outside cannot dismiss the dialog; it is dismissed after both the success and
		// failure branches and after a JSON error.
		final CustomProgressDialog dialog = new CustomProgressDialog(this, "加载中...");
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		ApiClient.request(this, "person_changemobile", params, new StringCallback() {
			@Override
			public void onResult(String result) {
				try {
					// An empty or non-JSON result throws here and is reported as a network
					// problem.
					JSONObject jsonObject = new JSONObject(result);
					jsonObject.getInt("code");
					boolean success = jsonObject.getBoolean("success");
					if (success) {
						// The cache is updated before finishing, so screens that later read the
						// cached user see the new number.
						updateLocalUser();
						ToastUtils.showToast("绑定成功");
						//修改成功后
						Intent intent=new Intent();
						// Returns the raw field text, while the request sent the trimmed mobile.
						intent.putExtra("data",phoneEdit.getText().toString());
						setResult(RESULT_OK, intent);
						activity.finish();
					} else {
						ToastUtils.showToast(jsonObject.getString("msg"));
					}
					dialog.dismiss();
				} catch (JSONException e) {
					dialog.dismiss();
					ToastUtils.showToast("网络不给力，请检查后重试");
					e.printStackTrace();
				}
			}
		});
	}
	
	private void updateLocalUser() {
		userRecord = userStore.loadCache(CommonUtils.getStrippedUserId());
		// Does nothing when there is no cache entry for the user id or its JSON is empty;
		// otherwise only "mobile_phone" is replaced and the other keys are kept.
		if (userRecord != null && !TextUtils.isEmpty(userRecord.getJson())) {
			try {
				JSONObject jsonObject = new JSONObject(userRecord.getJson());
				jsonObject.put("mobile_phone", phoneEdit.getText().toString());
				userRecord.setJson(jsonObject.toString());
				userStore.saveCache(userRecord);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
