/*
 * Displays one category of assistant messages, picked by the int "type" extra (1 to 4), from a
 * file stored per type, and marks that category read in the user-scoped preference list. Unknown
 * types or an empty file close the screen; leaving by either back route hands the type back with
 * RESULT_OK.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.app.huibo.R;
import com.app.huibo.activity.adapter.AssistantMessageAdapter;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.widget.XListView;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemMessageDetailActivity extends BaseActivity {

	private XListView listView;
	private int messageType;
	private AssistantMessageAdapter messageAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_job_want_assistant);
		initData();
		loadUnreadMessages();
	}

	private void initData() {
		messageType = getIntent().getIntExtra("type", 0);
		initTitleBar();
		setTitle2(getTitleByType());
		initListView();
	}

	private void initListView() {
		listView = (XListView) findViewById(R.id.listView);
		messageAdapter = new AssistantMessageAdapter(this);
		listView.setAdapter(messageAdapter);
	}

	private String getTitleByType() {
		// Any type outside 1 to 4 finishes the activity and leaves the title empty.
		if (messageType == 4) {
			return "汇博客服消息";
		} else if (messageType == 3) {
			return "系统通知";
		} else if (messageType == 1) {
			return "求职小秘书";
		} else if (messageType == 2) {
			return "兼职小秘书";
		} else {
			finish();
			return "";
		}
	}

	private void loadUnreadMessages() {
		if (messageType == 0) {
			finish();
			return;
		}
		// A missing or empty file leaves nothing to show, so the screen closes.
		String json = FileUtils.readFile(AppPaths.getAssistantFilePath(messageType));
		if (TextUtils.isEmpty(json)) {
			finish();
		} else {
			try {
				JSONArray array = new JSONArray(json);
				messageAdapter.setItems(array, messageType);

				String scopedData = AppPreferences.getUserScopedData();
				if (!TextUtils.isEmpty(scopedData)) {
					JSONArray jsonArray = new JSONArray(scopedData);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.optJSONObject(i);
						// Preference entries keep type as a string, so the int is converted before
						// matching; only the first match has unReadCount reset to 0, and the whole
						// list is written back.
						String type = String.valueOf(messageType);
						if (type.equals(object.optString("type"))) {
							object.put("unReadCount", 0);
							break;
						}
					}
					String data = jsonArray.toString();
					AppPreferences.setUserScopedData(data);
				}

			} catch (Exception e) {
				e.getLocalizedMessage();
			}
		}
	}

	@Override
	public void onBackClick() {
		super.onBackClick();
		finishWithResult();
	}

	@Override
	public void onBackPressed() {
		finishWithResult();
	}

	/**
	 * Both back routes end here, so the caller always learns which category was opened.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		intent.putExtra("type", messageType);//系统消息类型
		setResult(RESULT_OK, intent);
		finish();
	}
}
