/*
 * Shows a bottom-anchored input dialog with a send button. It prefills the box from the shared
 * in-memory cache AppConfig.cacheMapD under cacheKey, and writes every edit back to that cache.
 * onCreate calls initViews, which wires the watcher and click listener before restoring any text.
 * afterTextChanged then toggles the send button and stores the text. onClick hands the current
 * text to the SendListener without closing the dialog.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.app.huibo.R;

public class EditTextDialog extends BaseDialog implements TextWatcher, View.OnClickListener {

	private Activity activity;
	private EditText  editText;  //编辑框
	private Button    sendButton;

	public SendListener listener; //监听事件

	//缓存的key,每个地方用到请求来源不同用于区分
	private String    cacheKey;
	private String    replyName = ""; //回复的姓名

	public interface SendListener {

		void onSend(String edit); //回调
	}

	public void setListener(SendListener listener) {
		this.listener = listener;
	}

	public EditTextDialog(Activity activity, String replyName, String cacheKey) {
		super(activity, R.style.Alert_Dialog);
		this.activity = activity;
		this.replyName = replyName;
		this.cacheKey = cacheKey;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_edit_text);
		setDimAmount(0);

		initViews();

	}

	private void initViews() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);  //键盘状态
		getWindow().setGravity(Gravity.BOTTOM);//窗口置于底部

		sendButton = findViewById(R.id.send_btn);
		editText = findViewById(R.id.bagua_edit);

		sendButton.setOnClickListener(this);
		// Must come after setOnClickListener, which on Android marks the view clickable again; the
		// button starts disabled until text appears.
		sendButton.setClickable(false);//不可点击
		// Registered before any setText below, so restored cache text fires afterTextChanged,
		// which enables the send button.
		editText.addTextChangedListener(this);

		// Null and empty cache entries both become an empty string, so the checks below only need
		// isEmpty.
		String cacheText = TextUtils.isEmpty(com.app.huibo.utils.AppConfig.cacheMapD.get(cacheKey)) ? "" : com.app.huibo.utils.AppConfig.cacheMapD.get(cacheKey);

		// Cached draft text wins over the reply hint: the hint shows only when nothing is cached,
		// and with no cacheKey nothing is prefilled at all.
		if (!TextUtils.isEmpty(cacheKey) && !TextUtils.isEmpty(replyName) && TextUtils.isEmpty(cacheText)) { //显示回复的姓名

			editText.setHint("回复" + replyName + ":");

			return;
		}

		if (!TextUtils.isEmpty(cacheKey) && TextUtils.isEmpty(replyName) && !TextUtils.isEmpty(cacheText)) {  //显示缓存内容

			editText.setText(cacheText);

			return;
		}

		if (!TextUtils.isEmpty(cacheKey) && !TextUtils.isEmpty(replyName) && !TextUtils.isEmpty(cacheText)) { //显示缓存内容

			editText.setText(cacheText);

		}

	}

	//点击事件
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.send_btn) {
			if (listener != null) {
				// The dialog stays open after sending; closing it is up to the listener.
				listener.onSend(editText.getText().toString());
			}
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

		//判断发送按钮可不可以点击
		if (!TextUtils.isEmpty(editText.getText().toString())) {//不为空
			sendButton.setClickable(true);
			sendButton.setTextColor(Color.parseColor("#ffffff"));
			sendButton.setBackgroundResource(R.drawable.bagua_send_edittext_bg);
		}
		else {
			sendButton.setClickable(false);
			sendButton.setTextColor(Color.parseColor("#2b3133"));
			sendButton.setBackgroundResource(R.drawable.bagua_send_edittext_huise_bg);
		}

		//存项目缓存
		if (!TextUtils.isEmpty(cacheKey)) {
			// Stores the text even when it is empty, so clearing the box also clears the saved
			// draft for this key.
			com.app.huibo.utils.AppConfig.cacheMapD.put(cacheKey, s.toString()); //不为空存缓存
		}

	}
}
