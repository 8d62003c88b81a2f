/*
 * Shows a paged list of the user's rental listings in one of three categories, with currentType
 * choosing released, failed review or deleted. initData takes a starting category from the
 * "currentPage" extra, sets a notice from the stored verification status, styles the tabs and
 * starts loadHouseList. Tab clicks go through switchType, pull-down refresh restarts at page 1,
 * and pull-up asks for the next page. The loadHouseList callback keeps houseList: it clears it on
 * page 1, appends rows, rolls back pageIndex on failure and always hands the list to the adapter;
 * onActivityResult edits it in place for results 257 and 258.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.MyReleasedHouseAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.SListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的租房发布
 * 已发布/未通过审核/已删除
 */

public class MyAlreadyReleasedHouseActivity extends BaseActivity {

	private TextView alreadyReleasedTab, noThroughTab, alreadyDeleteTab, noThroughNumber;
	private RelativeLayout noThroughLayout;

	private SwipeRefreshLayout swipeRefreshLayout;
	private SListView listView;

	/**
	 * Sent to the server as get_type and passed to the adapter with every data update.
	 */
	private int currentType = 1;  //1：已发布 2：未通过审核 3：已删除
	/**
	 * Rows build up across pages, and the adapter is given this same list each time.
	 */
	private List<JSONObject> houseList = new ArrayList<>();
	private MyReleasedHouseAdapter adapter;
	/**
	 * The map is reused, but loadHouseList overwrites all four keys on every request.
	 */
	private HashMap<String, String> requestParams = new HashMap<>();
	private TextView noThroughNotice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_already_released_house);

		initViews();
		initData();
	}

	private void initViews() {
		initTitleBar();
		initLoadingFailViews();
		initLoadingViews();
		initListView();

		// This tab is not clickable on its own; clicks for the failed-review category come from
		// rl_noThrough.
		noThroughTab = (TextView) findView(R.id.tv_noThrough);
		alreadyReleasedTab = (TextView) findViewWithClick(R.id.tv_alreadyReleased, true);
		alreadyDeleteTab = (TextView) findViewWithClick(R.id.tv_alreadyDelete, true);

		noThroughNumber = (TextView) findView(R.id.tv_noThroughNumber);
		noThroughNotice = (TextView) findView(R.id.tv_noThroughNotice);

		noThroughLayout = (RelativeLayout) findViewWithClick(R.id.rl_noThrough, true);
	}

	private void initData() {
		setTitle2("我的租房发布");
		String currentPage = getIntent().getStringExtra("currentPage");
		// The notice is shown first and hidden only when the status is not "-1", "2" or "0".
		noThroughNotice.setVisibility(View.VISIBLE);
		if (!TextUtils.isEmpty(currentPage)) {
			currentType = Integer.valueOf(currentPage);
		}
		String rentalStatus = AppPreferences.getRentalSourceStatus();
		if ("-1".equals(rentalStatus)) {
			noThroughNotice.setText("未进行实名认证，发布房源将不会对外展示");
		} else if ("2".equals(rentalStatus)) {
			noThroughNotice.setText("实名认证已拒绝，发布房源将不会对外展示");
		} else if ("0".equals(rentalStatus)) {
			noThroughNotice.setText("实名认证中，发布房源将不会对外展示");
		} else {
			noThroughNotice.setVisibility(View.GONE);
		}

		showLoadingState(1);
		updateTabStyles();
		loadHouseList();
	}

	private void initListView() {
		listView = (SListView) findViewById(R.id.listView);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		listView.setSwipeRefreshLayout(swipeRefreshLayout);

		adapter = new MyReleasedHouseAdapter(this);
		listView.setAdapter(adapter);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeRefreshLayout.setRefreshing(true);
				// Clearing defaultText sends an empty updateflag, so the reply is treated as a
				// fresh first page and its "time" is stored again.
				pageIndex = 1;
				defaultText = "";
				loadHouseList();
			}
		});

		listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
			@Override
			public void onRefresh() {
				// The page is advanced before the request, and the callback steps it back if the
				// request fails.
				pageIndex++;
				loadHouseList();
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.tv_alreadyReleased:   //已发布
				switchType(1);
				break;
			case R.id.rl_noThrough:         //未通过
				switchType(2);
				break;
			case R.id.tv_alreadyDelete:     //已删除
				switchType(3);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 257 replaces an edited row: inserting at pos pushes the old row to pos+1, which is then
		// removed. For example, [a,b,c,d] with pos 2 becomes [a,b,x,c,d], then [a,b,x,d].
		if (requestCode == 257 && resultCode == RESULT_OK) {
			try {
				String position = data.getStringExtra("position");
				String object = data.getStringExtra("object");
				if (!TextUtils.isEmpty(position) && !TextUtils.isEmpty(object)) {
					int pos = Integer.valueOf(position);
					houseList.add(pos, new JSONObject(object));
					houseList.remove(pos + 1);
					adapter.setData(houseList, currentType);
					// Posted so the selection runs after the list has taken the new adapter data.
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.requestFocusFromTouch();
							listView.setSelection(pos);
						}
					});
				}
			} catch (Exception e) {
				ExceptionLog.logMessage(e.getLocalizedMessage());
			}

		} else if (requestCode == 258 && resultCode == RESULT_OK) {
			String position = data.getStringExtra("position");
			if (!TextUtils.isEmpty(position)) {
				int pos = Integer.valueOf(position);
				// A negative position leaves the list unchanged.
				if (pos >= 0) {
					houseList.remove(pos);
					// Removing the last row switches to the empty state instead of refreshing the
					// adapter.
					if (houseList.size() == 0) {
						showLoadingState(3, "暂无信息！");
					} else {
						adapter.setData(houseList, currentType);
					}
				}
			}
		}
	}

	/**
	 * 加载数据
	 */
	private void loadHouseList() {
		requestParams.put("page_pageno", pageIndex + "");
		requestParams.put("page_pagesize", pageSize + "");
		// Carries the "time" returned with the first page, so later pages are tied to that load;
		// it is empty on a fresh load.
		requestParams.put("updateflag", defaultText);
		requestParams.put("get_type", currentType + "");

		ApiClient.request(this, "get_myrent_list", requestParams, new StringCallback() {
			@Override
			public void onResult(String result) {
				try {
					JSONObject object = new JSONObject(result);
					boolean success = object.optBoolean("success");
					int length = 0;
					if (success) {
						// A first-page reply replaces the rows rather than adding to them, and it
						// records the server time for later pages.
						if (pageIndex <= 1) {
							pageIndex = 1;
							defaultText = object.optString("time");
							houseList.clear();
						}

						JSONObject obj = object.optJSONObject("data");
						int audit_not_pass_msg = obj.optInt("audit_not_pass_msg");
						noThroughNumber.setText(String.valueOf(audit_not_pass_msg));
						// optInt gives 0 when the field is missing, so the badge hides for both a
						// missing and a zero count.
						noThroughNumber.setVisibility((audit_not_pass_msg <= 0 ? View.GONE : View.VISIBLE));
						JSONArray array = obj.optJSONArray("list");
						length = array.length();
						for (int i = 0; i < length; i++) {
							JSONObject job = array.optJSONObject(i);
							houseList.add(job);
						}
					}
					// length > 0 tells the list whether more pages may exist.
					listView.onLoadDataOver(success, length > 0);
					// A failed next page undoes the earlier increment, so a retry asks for the
					// same page: failing on page 3 returns pageIndex to 2, and the next pull-up
					// requests 3 again.
					if (!success && pageIndex > 1) {
						pageIndex--;
					}
					// On failure, rows already loaded stay visible with a toast; an empty list
					// shows the server's msg on failure or the no-data text on success.
					if (houseList.size() > 0) {
						showLoadingState(2);
						if (!success) {
							ToastUtils.showToast("加载数据失败!");
						}
					} else {
						String msg = success ? "暂无信息！" : object.optString("msg");
						showLoadingState(3, msg);
					}
				} catch (JSONException e) {
					// A reply that is not valid JSON rolls back the page the same way as a
					// failure.
					if (pageIndex > 1) {
						pageIndex--;
					}
					showLoadingState(3, "对不起，没找到您要的信息！");
					ExceptionLog.logMessage(e.getLocalizedMessage());
				} finally {
					// Runs on every outcome, so the adapter stays in step with houseList and the
					// refresh spinner always stops.
					adapter.setData(houseList, currentType);
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		});
	}

	/**
	 * 切换已发布、未通过、已删除
	 *
	 * @param type 1：已发布 2：未通过 3：已删除
	 */
	private void switchType(int type) {
		// Tapping the tab that is already selected does nothing.
		if (type == currentType)
			return;

		currentType = type;
		updateTabStyles();
		// Cleared before loading so rows from the previous category never mix with the new ones.
		houseList.clear();
		pageIndex = 1;
		defaultText = "";
		showLoadingState(1);
		loadHouseList();
	}

	@Override
	public void onLoadingFailClick() {
		super.onLoadingFailClick();
		// Retries with the current pageIndex and defaultText, without resetting them.
		showLoadingState(1);
		loadHouseList();
	}

	@Override
	public void onBackClick() {
		super.onBackClick();
		finish();
	}

	@Override
	public void showLoadingState(int state, String text) {
		super.showLoadingState(state, text);
		// The list area is visible only in state 2.
		boolean isSuccess = state == 2;
		swipeRefreshLayout.setVisibility(isSuccess ? View.VISIBLE : View.GONE);
		// Entering the loading state hides the not-passed count badge.
		if (state == 1) {
			noThroughNumber.setVisibility(View.GONE);
		}
	}

	private void updateTabStyles() {
		Drawable unSelected = getResources().getDrawable(R.drawable.my_released_house_title_indicator_default);
		Drawable selected = getResources().getDrawable(R.drawable.my_released_house_title_indicator_selected);
		int selectedColor = ContextCompat.getColor(this, R.color.base_color);
		int defaultColor = ContextCompat.getColor(this, R.color.color_333333);

		// The failed-review background is set on its layout, while its text colour is set on the
		// TextView inside it.
		alreadyReleasedTab.setBackground(currentType == 1 ? selected : unSelected);
		noThroughLayout.setBackground(currentType == 2 ? selected : unSelected);
		alreadyDeleteTab.setBackground(currentType == 3 ? selected : unSelected);

		alreadyReleasedTab.setTextColor(currentType == 1 ? selectedColor : defaultColor);
		noThroughTab.setTextColor(currentType == 2 ? selectedColor : defaultColor);
		alreadyDeleteTab.setTextColor(currentType == 3 ? selectedColor : defaultColor);
	}
}
