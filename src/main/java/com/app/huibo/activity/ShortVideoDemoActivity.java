/*
 * Shows up to six example videos from the "video_examples" endpoint: the reply's data array fills
 * six fixed thumbnail slots and a parallel URL list, and tapping a slot plays the URL at the same
 * index. Loading, success and failure are switched through showLoadingState, with the content area
 * visible only on success and a retry when the failure view is tapped. A record button, shown on
 * the first visit only, returns to the short video screen.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShortVideoDemoActivity extends BaseActivity {

	private ImageView firstVideoView, secondVideoView, thirdVideoView, fourthVideoView, fifthVideoView, sixthVideoView;
	private Button recordButton;
	/**
	 * Filled in reply order by bindDemoVideos, so index i holds the URL for slot i + 1; empty
	 * until a load succeeds.
	 */
	private List<String> videoUrls = new ArrayList<>();
	private LinearLayout haveDataLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_short_video_demo);
		initViews();
		loadDemoVideos();
	}

	private void initViews() {
		initTitleBar();
		setTitle2("案例展示");
		initLoadingFailViews();
		initLoadingViews();
		firstVideoView = (ImageView) findView(R.id.iv_firstVideoDemo);
		secondVideoView = (ImageView) findView(R.id.iv_secondVideoDemo);
		thirdVideoView = (ImageView) findView(R.id.iv_thirdVideoDemo);
		fourthVideoView = (ImageView) findView(R.id.iv_fourthVideoDemo);
		fifthVideoView = (ImageView) findView(R.id.iv_fiveVideoDemo);
		sixthVideoView = (ImageView) findView(R.id.iv_sixVideoDemo);
		haveDataLayout = (LinearLayout) findView(R.id.ll_haveData);
		findView(R.id.rl_firstVideoDemo).setOnClickListener(this);
		findView(R.id.rl_secondVideoDemo).setOnClickListener(this);
		findView(R.id.rl_thirdVideoDemo).setOnClickListener(this);
		findView(R.id.rl_fourthVideoDemo).setOnClickListener(this);
		findView(R.id.rl_fiveVideoDemo).setOnClickListener(this);
		findView(R.id.rl_sixVideoDemo).setOnClickListener(this);
		recordButton = (Button) findView(R.id.btn_recordVideo);
		recordButton.setOnClickListener(this);
		// The stored flag is read before it is set to true, so the button appears on the first
		// visit and is hidden on every later one.
		recordButton.setVisibility(AppPreferences.getFirstEnterShotVideoFlag()?View.GONE:View.VISIBLE);
		AppPreferences.setFirstEnterShotVideoFlag(true);
	}

	private void loadDemoVideos() {
		// 1: loading, 2: success, 3: failed
		showLoadingState(1, "加载中...");
		ApiClient.post(this, "video_examples", null, new StringCallback() {
			@Override
			public void onResult(String json) {
				try {
					JSONObject object = new JSONObject(json);
					if (object.optBoolean("success")) {
						showLoadingState(2);
						bindDemoVideos(object.optJSONArray("data"));
					} else {
						showLoadingState(3, object.optString("msg"));
					}
				} catch (Exception e) {
					showLoadingState(3, "对不起，没找到您要的信息");
					e.getLocalizedMessage();
				}
			}
		});
	}

	@Override
	public void showLoadingState(int state, String message) {
		super.showLoadingState(state, message);
		// The example content is visible only for state 2 (success); loading and failed states
		// hide it.
		haveDataLayout.setVisibility(state == 2?View.VISIBLE:View.GONE);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btn_recordVideo:
				Intent intent = new Intent(this, ShortVideoActivity.class);
				// REORDER_TO_FRONT brings an existing ShortVideoActivity in this task forward
				// instead of stacking a new copy, and finishing removes the demo from the back
				// stack.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				finish();
				break;
			case R.id.rl_firstVideoDemo:
				// Each slot checks the list size first, so taps before loading finishes or on
				// empty slots do nothing; e.g. with four entries the fifth and sixth slots are
				// inert.
				if (videoUrls.size() > 0) CommonUtils.launchActivityWithExtra(this, PLVideoTextureActivity.class, "videoUrl", videoUrls.get(0));
				break;
			case R.id.rl_secondVideoDemo:
				if (videoUrls.size() > 1) CommonUtils.launchActivityWithExtra(this, PLVideoTextureActivity.class, "videoUrl", videoUrls.get(1));
				break;
			case R.id.rl_thirdVideoDemo:
				if (videoUrls.size() > 2) CommonUtils.launchActivityWithExtra(this, PLVideoTextureActivity.class, "videoUrl", videoUrls.get(2));
				break;
			case R.id.rl_fourthVideoDemo:
				if (videoUrls.size() > 3) CommonUtils.launchActivityWithExtra(this, PLVideoTextureActivity.class, "videoUrl", videoUrls.get(3));
				break;
			case R.id.rl_fiveVideoDemo:
				if (videoUrls.size() > 4) CommonUtils.launchActivityWithExtra(this, PLVideoTextureActivity.class, "videoUrl", videoUrls.get(4));
				break;
			case R.id.rl_sixVideoDemo:
				if (videoUrls.size() > 5) CommonUtils.launchActivityWithExtra(this, PLVideoTextureActivity.class, "videoUrl", videoUrls.get(5));
				break;
		}
	}

	@Override
	public void onBackClick() {
		super.onBackClick();
		finish();
	}

	@Override
	public void onLoadingFailClick() {
		super.onLoadingFailClick();
		// Repeats the same request after the failure view is tapped.
		loadDemoVideos();
	}

	/**
	 * Clearing first keeps a retry from appending to old URLs. Entries past the sixth still get
	 * their URL stored but no thumbnail, and a missing url or img becomes an empty string through
	 * optString.
	 */
	private void bindDemoVideos(JSONArray array) {
		videoUrls.clear();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			String videoUrl = object.optString("url");
			String imageUrl = object.optString("img");
			switch (i) {
				case 0:
					ImageLoader.getInstance().display(this, imageUrl, firstVideoView, R.mipmap.vdio_img);
					break;
				case 1:
					ImageLoader.getInstance().display(this, imageUrl, secondVideoView, R.mipmap.vdio_img);
					break;
				case 2:
					ImageLoader.getInstance().display(this, imageUrl, thirdVideoView, R.mipmap.vdio_img);
					break;
				case 3:
					ImageLoader.getInstance().display(this, imageUrl, fourthVideoView, R.mipmap.vdio_img);
					break;
				case 4:
					ImageLoader.getInstance().display(this, imageUrl, fifthVideoView, R.mipmap.vdio_img);
					break;
				case 5:
					ImageLoader.getInstance().display(this, imageUrl, sixthVideoView, R.mipmap.vdio_img);
					break;
			}
			videoUrls.add(videoUrl);
		}
	}
}
