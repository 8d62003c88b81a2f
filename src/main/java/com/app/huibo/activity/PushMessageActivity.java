/*
 * Handles a tap on a push notification: it reads the url and whichPage extras, routes to the
 * matching screen and then always finishes itself, even if reading or routing throws. Routing
 * stores the url under the page name in StatParams. It then brings up MainActivity or opens
 * X5WebView, or starts WelcomeActivity when no live MainActivity exists.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.StatParams;

public class PushMessageActivity extends BaseActivity {
	private String url = "";

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Bundle bundle = getIntent().getExtras();
			String whichPage = "";
			if (bundle != null) {
				for (String key : bundle.keySet()) {
					if (!"key_message".equals(key)) {
						if ("url".equals(key)) url = bundle.getString(key);
						else if ("whichPage".equals(key)) whichPage = bundle.getString(key);
					}
				}
			}
			// Without a whichPage extra nothing is routed and the screen just closes.
			if (!TextUtils.isEmpty(whichPage)) routePage(whichPage);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			finish();
		}
	}

	private boolean isMainActivityAlive() {
		// MainActivity.instance is a static reference, and an instance that is finishing counts as
		// not alive.
		return MainActivity.instance != null && !MainActivity.instance.isFinishing();
	}

	// 消息类型：X5WebView、MessageFragment
	private void routePage(String whichPage) {
		StatParams.putExtra(whichPage, url);
		if (isMainActivityAlive()) {
			if (whichPage.equals("MessageFragment")) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else if (whichPage.equals("X5WebView") && !TextUtils.isEmpty(url)) {
				// Before the web view opens, the stored StatParams entry is overwritten with an
				// empty pair, and the url travels only as the "url" intent extra; an X5WebView
				// message with an empty url does nothing here.
				StatParams.putExtra("", "");
				CommonUtils.launchActivityWithExtra(this, X5WebView.class, "url", url);
			}
		} else {
			CommonUtils.launchActivity(this, WelcomeActivity.class);
		}
	}
}
