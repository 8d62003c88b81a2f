/*
 * Shows a paged list of companies for one job fair date, fetched from the "companyList" endpoint,
 * with the date and day label taken from the launch parameters. A pull-down resets paging to page
 * 1. A pull-up advances pageIndex. loadCompanyList's callback then either replaces or appends to
 * the shared companies list, and rolls the page back on failure. A search keyword is handed to
 * JobFairSearchListActivity together with the day label and date. The response's calendar block
 * decides whether an add-to-calendar button is shown. That button adds the event when calendar
 * permission is held, or else requests the permission; the permission callback and the activity
 * result then update its label and state.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.JobFairCompanyAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.CalendarEventHelper;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.PermissionManager;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.SListView;
import com.yanzhenjie.permission.Permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * describe:招聘会-企业列表
 */
public class JobFairCompanyListActivity extends BaseActivity
        implements TextWatcher, PermissionManager.PermissionCallback {

    //公司列表
    private SListView listView;
    //下啦刷新控件
    private SwipeRefreshLayout refreshLayout;
    //公司适配器
    private JobFairCompanyAdapter companyAdapter;
    //所有公司信息
    private List<JSONObject> companies = new ArrayList<>();
    //传递参数集合
    private HashMap<String, String> params = new HashMap<>();

    //搜索框
    private EditText searchEditText;
    //搜索框清除按钮
    private ImageView clearSearchButton;
    //日历添加按钮
    private TextView addCalendarText;
    //搜索框
    private RelativeLayout searchBoxLayout;
    //日历添加容器
    private RelativeLayout addCalendarLayout;
    //日历管理
    private CalendarEventHelper calendarManager;

    /**
     * Read from the launch parameters; sent to the server as "date", given to the adapter and
     * passed on to the search screen as "date_url".
     */
    private String dateUrl;
    /**
     * Day label from the launch parameters, used as the screen title and forwarded to the search
     * screen.
     */
    private String dayWeek;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_fair_company_list);
        // initViews must run before initData, because initData calls companyAdapter.setDateUrl and
        // companyAdapter is only created inside initListView.
        initViews();
        initData();
    }

    public void initViews() {
        initTitleBar();
        initLoadingFailViews();
        initLoadingViews();
        initListView();

        searchEditText = (EditText) findView(R.id.et_search);
        findViewWithClick(R.id.btn_search, true);
        clearSearchButton = (ImageView) findViewWithClick(R.id.iv_searchInputDel, true);
        addCalendarText = (TextView) findView(R.id.tv_addCalendarAction);
        searchBoxLayout = (RelativeLayout) findView(R.id.rl_searchBox);
        addCalendarLayout = (RelativeLayout) findViewWithClick(R.id.rl_addCalendarAction, true);

        searchEditText.addTextChangedListener(this);
        // The screen stays in the loading state until the first companyList response arrives.
        showLoadingState(1);
    }

    private void initData() {
        HashMap<String, String> paramsMap = CommonUtils.getParamMap(this);
        dayWeek = paramsMap.get("day_week");
        dateUrl = paramsMap.get("date_url");
        setTitle2(dayWeek);

        // The adapter receives the date before the first page is requested.
        companyAdapter.setDateUrl(dateUrl);
        //获得添加日程管理
        calendarManager = new CalendarEventHelper(this);
        // calendarManager is created before the first request because the response callback passes
        // the calendar block to it through showCalendarInfo.
        loadCompanyList();
    }

    private void initListView() {
        listView = (SListView) findView(R.id.listView);
        refreshLayout = (SwipeRefreshLayout) findView(R.id.swipeRefreshLayout);
        listView.setSwipeRefreshLayout(refreshLayout);

        companyAdapter = new JobFairCompanyAdapter(this);
        listView.setAdapter(companyAdapter);
        //设置下拉刷新监听器
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // Resetting pageIndex to 1 and the update flag to empty makes the callback treat
                // the reply as a first page, clearing companies and storing a new "time" value.
                pageIndex = 1;
                defaultText = "";
                loadCompanyList();
            }
        });
        //设置上拉刷新监听器
        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                // The page number is advanced before the request; if the server reports failure,
                // the callback decrements it again, so the next pull-up retries the same page.
                pageIndex++;
                loadCompanyList();
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.rl_addCalendarAction://添加到日历
                // With calendar permission already granted the event is added directly; otherwise
                // the permission request is made, and its outcome comes back through
                // checkPermissionCallBack.
                if (com.yanzhenjie.permission.AndPermission.hasPermission(this, Permission.CALENDAR)) {
                    calendarManager.addEvent();
                } else {
                    //请求日历权限
                    PermissionManager.getInstance().requestPermission(this, PermissionManager.REQUEST_CALENDAR);
                }
                break;
            case R.id.btn_search: //搜索
                // Trimmed, so a keyword made only of spaces counts as empty and shows the toast
                // instead of opening the search screen.
                String keyword = searchEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(keyword)) {
                    // The shared params map is cleared so that paging keys left by loadCompanyList
                    // are not passed as launch parameters; loadCompanyList clears it again before
                    // its own use.
                    params.clear();
                    params.put("day_week", dayWeek);
                    params.put("date_url", dateUrl);
                    params.put("keyword", keyword);
                    //搜索
                    CommonUtils.launchActivityWithParams(this, JobFairSearchListActivity.class, params);
                } else {
                    ToastUtils.showToast("请输入职位名称!");
                }
                break;
            case R.id.iv_searchInputDel: //删除
                searchEditText.setText("");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On return with the calendar request code the button is marked as added and disabled;
        // resultCode is not checked.
        if (requestCode == AppConfig.CALENDAR_REQUEST_CODE) {
            addCalendarText.setText("已添加到日历");
            addCalendarLayout.setEnabled(false);
            addCalendarLayout.setSelected(true);
        }
    }

    /**
     * Sends dateUrl, the inherited pageIndex and pageSize, and defaultText as "updateflag". For
     * example, a pull-up from page 1 sends page_pageno "2" with the "time" value stored from the
     * first page, and a failed reply brings pageIndex back to 1.
     */
    private void loadCompanyList() {
        params.clear();
        params.put("date", dateUrl);
        params.put("page_pageno", pageIndex + "");
        params.put("page_pagesize", pageSize + "");
        params.put("updateflag", defaultText);

        ApiClient.request(this, "companyList", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean isSuccess = jsonObject.optBoolean("success");
                    //本页数据个数
                    int localLength = 0;
                    if (isSuccess) {
                        //初始化数据
                        if (pageIndex <= 1) {
                            // On a first-page reply the list is replaced rather than appended, and
                            // the server's "time" is kept for the "updateflag" of later pages.
                            pageIndex = 1;
                            defaultText = jsonObject.optString("time");
                            companies.clear();
                        }
                        JSONArray dataArray = jsonObject.optJSONArray("data");
                        localLength = dataArray.length();
                        for (int i = 0; i < localLength; i++) {
                            companies.add(dataArray.optJSONObject(i));
                        }
                        JSONObject pageObject = jsonObject.optJSONObject("page");
                        // Only a successful reply updates the calendar button, from the "calendar"
                        // object inside "page".
                        showCalendarInfo(pageObject.optJSONObject("calendar"));
                    } else if (pageIndex > 1) {
                        pageIndex--;
                    }
                    // Tells the list whether the request succeeded and whether this page returned
                    // any rows, for example success with zero rows on page 3.
                    listView.onLoadDataOver(isSuccess, localLength > 0);
                    // Companies already loaded stay visible after a failed request, with only a
                    // toast. An empty list shows the empty state, with the waiting message on
                    // success or the server's "msg" on failure.
                    if (companies.size() > 0) {
                        showLoadingState(2);
                        if (!isSuccess) ToastUtils.showToast("加载数据失败!");
                    } else {
                        String empTipText;
                        if (isSuccess) {
                            empTipText = "正在接受企业定展中,已参会企业、职位清单稍后开放...";
                        } else {
                            empTipText = jsonObject.optString("msg");
                        }
                        showLoadingState(3, empTipText);
                    }
                } catch (JSONException e) {
                    showLoadingState(3, "对不起，没找到您要的信息！");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    // Runs on success, on failure and after a parse error: the refresh spinner
                    // always stops and the adapter always receives the current companies list.
                    refreshLayout.setRefreshing(false);
                    companyAdapter.setData(companies);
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
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        showLoadingState(1);
        loadCompanyList();
    }

    @Override
    public void showLoadingState(int curState, String emptyText) {
        super.showLoadingState(curState, emptyText);
        // Only state 2 shows the list and the search box; every other state hides both.
        refreshLayout.setVisibility(curState == 2 ? View.VISIBLE : View.GONE);
        searchBoxLayout.setVisibility(curState == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear button is visible only while the search box holds text.
        clearSearchButton.setVisibility(TextUtils.isEmpty(searchEditText.getText().toString()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void showCalendarInfo(JSONObject calendarObject) {
        if (calendarObject != null) {
            // start_time is parsed with the given pattern. The button is shown only when the
            // result is non-zero and still in the future: a start one hour ahead shows it, a past
            // start or a zero result hides it.
            long bTime = CommonUtils.parseDateToMillis("yyyy-MM-dd HH:mm:ss", calendarObject.optString("start_time"));
            addCalendarLayout.setVisibility((bTime != 0 && System.currentTimeMillis() < bTime) ? View.VISIBLE : View.GONE);
            calendarManager.setEventFromJson(calendarObject, this);
        }
    }

    @Override
    public void checkPermissionCallBack(Object obj, List<String> denyList, boolean shouldRationale) {
        // Only when calendar permission is held is the button synced with the stored event. An
        // existing event gives the "added" label, selected and disabled; otherwise the "add"
        // label, enabled. Without permission nothing changes.
        if (com.yanzhenjie.permission.AndPermission.hasPermission(CommonUtils.getActivity(obj), Permission.CALENDAR)) {
            boolean addStatus = calendarManager.hasEvent();
            addCalendarText.setText(addStatus ? "已添加到日历" : "添加到日历");
            addCalendarLayout.setSelected(addStatus);
            addCalendarLayout.setEnabled(!addStatus);
        }
    }
}
