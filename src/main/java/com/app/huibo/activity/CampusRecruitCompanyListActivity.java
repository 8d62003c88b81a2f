/*
 * Shows a campus recruitment session. A header filled from the launch parameters (title, time,
 * address, school name, sid) sits above a paged list of participating companies loaded by
 * get_school_zhaopindetail. Pull-up refresh advances the inherited pageIndex and fetches the next
 * page into the shared itemList. Each successful reply also carries a calendar object under "page"
 * that decides whether the add-to-calendar button shows. Tapping that button adds the event when
 * calendar permission is held; otherwise it requests permission, and the permission callback
 * refreshes the button.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.CompanyListAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.CalendarEventHelper;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.PermissionManager;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.SListView;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 校园招聘-宣讲会简介详情
 */
public class CampusRecruitCompanyListActivity extends BaseActivity implements PermissionManager.PermissionCallback {

    /**
     * Accumulates rows across pages and is cleared only when a first page arrives.
     */
    private List<JSONObject> itemList = new ArrayList<>();
    /**
     * Reused for every request; each load overwrites the same four keys.
     */
    private HashMap<String, String> requestParams = new HashMap<String, String>();
    private CompanyListAdapter adapter;
    private SListView listView;
    /**
     * Stays empty until addHeader copies "sid" from the launch parameters.
     */
    private String schoolId = "";
    private RelativeLayout addCalendarLayout;
    private TextView addCalendarText;
    private CalendarEventHelper calendarHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_recruit_company_list);
        initViews();
        initCalendar();
    }

    private void initViews() {
        HashMap<String, String> json = CommonUtils.getParamMap(this);
        initTitleBar();
        initLoadingViews();
        initLoadingFailViews();
        // Registered for clicks so onClick receives taps on the calendar button.
        addCalendarLayout = (RelativeLayout) findViewWithClick(R.id.rl_addCalendarAction, true);
        addCalendarText = (TextView) findView(R.id.tv_addCalendarAction);
        listView = (SListView) findViewById(R.id.listView);
        addHeader(json);
        initAdapter();
        showLoadingState(1);
    }

    private void addHeader(HashMap<String, String> json) {
        View header = LayoutInflater.from(this).inflate(R.layout.item_campus_recruit_company_list_header, null);
        TextView recruitTitle = (TextView) findChildView(header, R.id.tv_recruitTitle);
        TextView recruitTime = (TextView) findChildView(header, R.id.tv_recruitTime);
        TextView recruitAddress = (TextView) findChildView(header, R.id.tv_recruitAddress);
        listView.addHeaderView(header);

        recruitTitle.setText(json.get("title"));
        String time = json.get("show_time");
        recruitTime.setText(time);
        // The time row is hidden when no show_time was passed.
        recruitTime.setVisibility(TextUtils.isEmpty(time) ? View.GONE : View.VISIBLE);
        recruitAddress.setText(json.get("address"));
        setTitle2(json.get("school_name"));
        schoolId = json.get("sid");
    }

    private void initCalendar() {
        calendarHelper = new CalendarEventHelper(this);
        // The first load starts only after calendarHelper exists, because the first reply calls
        // updateCalendarState.
        loadCompanies();
    }

    private void initAdapter() {
        adapter = new CompanyListAdapter(this);
        listView.setAdapter(adapter);
        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                // Moves to the next page before fetching; a failed reply steps the number back.
                pageIndex += 1;
                loadCompanies();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_addCalendarAction:
                if (AndPermission.hasPermission(this, Permission.CALENDAR)) {
                    calendarHelper.addEvent();
                } else {
                    PermissionManager.getInstance().requestPermission(this, PermissionManager.REQUEST_CALENDAR);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppConfig.CALENDAR_REQUEST_CODE) {
            addCalendarText.setText("已添加到日历");
            addCalendarLayout.setEnabled(false);
            addCalendarLayout.setSelected(true);
        }
    }

    private void loadCompanies() {
        requestParams.put("sid", schoolId);
        requestParams.put("page_pageno", "" + pageIndex);
        requestParams.put("page_pagesize", "" + pageSize);
        // Sends the "time" value saved from the latest first-page reply.
        requestParams.put("updateflag", defaultText);
        ApiClient.request(this, "get_school_zhaopindetail", requestParams, new StringCallback() {
            @Override
            public void onResult(String json) {
                try {
                    JSONObject obj = new JSONObject(json);
                    boolean isOk = obj.optBoolean("success");
                    int size = 0;
                    if (isOk) {
                        // A first page resets pageIndex to 1, records the reply's time for later
                        // updateflag values, and drops earlier rows.
                        if (pageIndex <= 1) {
                            pageIndex = 1;
                            defaultText = obj.optString("time");
                            itemList.clear();
                        }
                        JSONArray list = obj.optJSONArray("data");
                        // A missing "data" array throws here, and the catch shows the failure
                        // state.
                        size = list.length();
                        for (int i = 0; i < size; i++) {
                            itemList.add(list.optJSONObject(i));
                        }
                        JSONObject page = obj.optJSONObject("page");
                        // "page" must be present; updateCalendarState ignores a missing calendar
                        // object.
                        JSONObject calendar = page.optJSONObject("calendar");
                        updateCalendarState(calendar);
                    }
                    // A failed later page rolls pageIndex back, so a failed pull to page 3 leaves
                    // it at 2 and the next pull asks for 3 again.
                    if (!isOk && pageIndex > 1) pageIndex--;
                    // Tells the list whether the load succeeded and whether any new rows arrived.
                    listView.onLoadDataOver(isOk, size > 0);
                    // With rows already shown the list stays visible and a failure only toasts;
                    // with no rows the failure state shows 暂无信息 on success or the server's msg
                    // otherwise.
                    if (itemList.size() > 0) {
                        showLoadingState(2);
                        if (!isOk) {
                            ToastUtils.showToast("加载数据失败!");
                        }
                    } else {
                        String tip = isOk ? "暂无信息！" : obj.optString("msg");
                        showLoadingState(3, tip);
                    }
                } catch (Exception e) {
                    showLoadingState(3, "对不起，没找到您要的信息！");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    // Runs on every outcome, so the adapter always matches itemList.
                    adapter.setData(itemList);
                }
            }
        });
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    @Override
    public void showLoadingState(int state, String info) {
        super.showLoadingState(state, info);
        // The list is visible only in the content state 2.
        listView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        // Retries with the current pageIndex.
        showLoadingState(1);
        loadCompanies();
    }

    /**
     * 更新日历按钮显示状态
     */
    private void updateCalendarState(JSONObject data) {
        if (data != null) {
            String startTime = data.optString("start_time");
            long time = CommonUtils.parseDateToMillis("yyyy-MM-dd HH:mm:ss", startTime);
            // The button shows only when start_time parses to a non-zero time still in the future;
            // a session that has already started hides it.
            boolean isStart = time != 0 && System.currentTimeMillis() < time;
            addCalendarLayout.setVisibility(isStart ? View.VISIBLE : View.GONE);
            calendarHelper.setEventFromJson(data, this);
        }
    }

    @Override
    public void checkPermissionCallBack(Object object, List<String> permissions, boolean isSuccess) {
        // Checks the permission actually held rather than isSuccess; when granted it only syncs
        // the button to whether the event already exists (added: selected and disabled; otherwise
        // enabled). It does not add the event.
        if(AndPermission.hasPermission(CommonUtils.getActivity(object), Permission.CALENDAR)) {
            // 请求权限成功
            boolean has = calendarHelper.hasEvent();
            String msg = has ? "已添加到日历" : "添加到日历";
            addCalendarText.setText(msg);
            addCalendarLayout.setSelected(has);
            addCalendarLayout.setEnabled(!has);
        }
    }
}
