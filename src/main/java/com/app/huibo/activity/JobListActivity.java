/*
 * Shows a paged list of job search results, grouped by company, with filters, a job fair banner
 * and batch delivery. onCreate builds the views, then loadData fills queryParams from the incoming
 * parameters, pushes them into FilterBar and calls requestJobList. Swipe-down and reloadJobList
 * restart at page 1, and pull-up asks for the next page. requestJobList posts the shared
 * queryParams map to "query_position" and flattens each company's jobs into jobObjects for the
 * adapter. It builds jobItems in parallel for the detail pager. BatchDeliveryHelper owns the row
 * selection and reports back through onSuccess, showMessage and onFinished.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.JobListAdapter2;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.BatchDeliveryHelper;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.FilterBar;
import com.app.huibo.utils.LocationHelper;
import com.app.huibo.utils.SearchHistoryUtils;
import com.app.huibo.utils.StatParams;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.widget.GuideDialog;
import com.app.huibo.widget.SListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @名称: JobListActivity
 * @描述: 职位列表页面
 */

public class JobListActivity extends BaseActivity implements BatchDeliveryHelper.DeliveryCallback {

    /**
     * Parameter maps handed to the detail pager; it can hold more entries than jobObjects, because
     * a "more jobs" row adds an extra entry.
     */
    private ArrayList<HashMap<String, String>> jobItems;
    private SListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private JobListAdapter2 adapter;
    private FilterBar controller;
    private TextView searchKeywordView, adTitleView, adContentView, adTimeView, adSiteView;
    private RelativeLayout fairLayout;
    /**
     * Shared request state, sent whole on every call; keys written by loadData, onActivityResult
     * or requestJobList stay in it for every later page and refresh.
     */
    private HashMap<String, String> queryParams = new HashMap<>();
    private BatchDeliveryHelper dataManager;
    private List<JSONObject> jobObjects = new ArrayList<>();//列表数据
    /**
     * JSON text of the chosen job category; it is sent to TreeListActivity as the current
     * selection and replaced by what that activity returns.
     */
    private String jobSortObject = "";
    private final int jobSortRequestCode;
    private final int refreshRequestCode;

    public JobListActivity() {
        this.jobItems = new ArrayList<>();
        // Request codes for the category picker and the detail pager; onActivityResult also
        // handles the literal codes 258 and 259.
        jobSortRequestCode = 257;
        refreshRequestCode = 260;
    }

    /**
     * 创建页面
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_list);
        initViews();
        // Must run after initViews, because loadData uses controller and searchKeywordView.
        loadData();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        initTitleBar();
        initLoadingFailViews();
        initLoadingViews();
        listView = (SListView) findViewById(R.id.listView);
        searchKeywordView = (TextView) findViewWithClick(R.id.tv_searchKeyword, true);
        findViewWithClick(R.id.iv_back, true);
        findViewWithClick(R.id.iv_selectJobSort, true);
        View headView = LayoutInflater.from(this).inflate(R.layout.item_job_list_advertisement, null);
        adTitleView = (TextView) headView.findViewById(R.id.tv_advertisementName);
        adContentView = (TextView) headView.findViewById(R.id.tv_advertisementContent);
        adTimeView = (TextView) headView.findViewById(R.id.tv_advertisementTime);
        adSiteView = (TextView) headView.findViewById(R.id.tv_advertisementSite);
        fairLayout = (RelativeLayout) headView.findViewById(R.id.rl_fairLayout);
        listView.addHeaderView(headView);
        initListeners();
        controller = new FilterBar(this, this);
        // This override also touches swipeRefreshLayout and dataManager, so it can only run after
        // initListeners has assigned them.
        showLoadingState(1);
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // The location result is not awaited here; requestJobList reads the coordinates from
        // StatParams at the moment it builds each request.
        LocationHelper.getInstance().requestLocation(this, null);
        //设置筛选数据
        HashMap<String, String> tempMap = CommonUtils.getParamMap(this);
        if (tempMap != null) {
            this.queryParams = tempMap;
        }
        // Stored in queryParams, so this origin marker is sent with every request and every saved
        // search history entry.
        this.queryParams.put("comeFromThatActivity", JobListActivity.class.getSimpleName());
        controller.applyFilters(
                this.queryParams.get("area"),
                this.queryParams.get("areatext"),
                this.queryParams.get("salary_max"),
                this.queryParams.get("salary_min"),
                this.queryParams.get("issuetime"),
                this.queryParams.get("issuetimetext"),
                ""
        );

        //设置搜索关键词
        searchKeywordView.setText(CommonUtils.getMapValue(queryParams, "keyword"));
        jobSortObject = CommonUtils.getMapValue(queryParams, "jobSortObject");
        //加载列表数据
        requestJobList();

        //显示引导页
        if (!AppPreferences.getJobListHideGuide()) {
            new GuideDialog(this, "1").show();
        }

        // Without a search keyword, fast_reply is added to the shared map and stays in it for
        // later page loads and refreshes.
        if (TextUtils.isEmpty(searchKeywordView.getText().toString())) {
            queryParams.put("fast_reply", "05,06");
        }

        // Fast filter selection is enabled only when the page was opened without a keyword.
        controller.setFastSelectEnabled(TextUtils.isEmpty(searchKeywordView.getText().toString()));
    }

    /**
     * 初始化监听
     */
    private void initListeners() {
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        listView.setSwipeRefreshLayout(swipeRefreshLayout);
        dataManager = new BatchDeliveryHelper();
        dataManager.init(this, null, listView, this);
        adapter = new JobListAdapter2(this, dataManager);
        listView.setAdapter(adapter);
        // Pull-to-refresh restarts at page 1 and clears the update stamp, so the server answers as
        // for a new search; the success handler then stores the new "time".
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                JobListActivity.this.pageIndex = 1;
                JobListActivity.this.defaultText = "";
                JobListActivity.this.requestJobList();
            }
        });
        // The page number is raised before the call; both failure paths in the response handler
        // lower it again, so the next pull-up retries the same page.
        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                JobListActivity.this.pageIndex++;
                JobListActivity.this.requestJobList();
            }
        });
    }

    /**
     * 点击监听
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int viewId = v.getId();
        // FilterBar sees every click id first, then the cases below handle the views that belong
        // to this page.
        controller.onTabClick(viewId);
        switch (viewId) {
            case R.id.iv_back:
                controller.onBackPressed();
                break;
            case R.id.tv_searchKeyword:
                // This page finishes after opening search, so a new search opens a fresh list.
                CommonUtils.launchActivity(this, HomePageSearchActivity.class);
                finish();
                break;
            case R.id.iv_selectJobSort://选择职业类别
                Intent intent = new Intent(this, TreeListActivity.class);
                intent.putExtra("comeFromThatActivity", JobListActivity.class.getSimpleName());
                intent.putExtra("selectedJobCategoryData", jobSortObject);
                startActivityForResult(intent, jobSortRequestCode);
                break;
        }
    }

    /**
     * 回调处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked category sets jobsort from its "code", clears the keyword in both the map and
        // the view, and reloads from page 1; a parse failure is only logged.
        if (requestCode == jobSortRequestCode && resultCode == RESULT_OK) {//返回职位类别
            if (null != data) {
                try {
                    String selectedJobSort = data.getStringExtra("jobSortObject");
                    if (!TextUtils.isEmpty(selectedJobSort)) {
                        jobSortObject = selectedJobSort;
                        JSONObject jobSortModel = new JSONObject(selectedJobSort);
                        queryParams.put("jobsort", jobSortModel.optString("code"));
                        queryParams.put("keyword", "");
                        searchKeywordView.setText("");
                        reloadJobList();
                    }
                } catch (Exception e) {
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                }
            }
        }
        // Codes 259 and 258 pass the returned keyword to the fast-reply filter or to the adapter's
        // shield dialog. Code 260 (back from the detail pager) only redraws the rows.
        if (requestCode == 259 && resultCode == RESULT_OK) {
            if (null != data) {
                String feedBackSuccessText = data.getStringExtra("addKeyword");
                controller.addFastReply(feedBackSuccessText);
            }
        } else if (requestCode == 258 && resultCode == RESULT_OK) {
            if (null != data) {
                String feedBackSuccessText = data.getStringExtra("addKeyword");
                adapter.showShieldDialog(feedBackSuccessText);
            }
        } else if (requestCode == refreshRequestCode && resultCode == RESULT_OK) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取职位数据
     */
    public void requestJobList() {
        // Paging and the update stamp are written into the shared map before each call. For pages
        // after the first, updateflag holds the "time" that the first page returned.
        queryParams.put("page_pageno", pageIndex + "");
        queryParams.put("page_pagesize", pageSize + "");
        queryParams.put("updateflag", defaultText);
        queryParams.put("map_x", StatParams.get("2") + "");
        queryParams.put("map_y", StatParams.get("1") + "");
        ApiClient.request(this, "query_position", queryParams, new StringCallback() {
            @Override
            public void onResult(String response) {
                boolean isLoadSuccess = false;
                int loadedListSize = 0;
                try {
                    JSONObject object = new JSONObject(response);
                    isLoadSuccess = object.optBoolean("success");
                    if (isLoadSuccess) {
                        JSONObject pageObject = object.optJSONObject("page");
                        JSONArray dataObjects = object.optJSONArray("data");
                        loadedListSize = dataObjects.length();
                        // A first page, or a pageIndex below 1, saves the search history,
                        // normalises the page to 1 and keeps the server time for later pages. It
                        // also drops the old rows, pager params and batch selection.
                        if (pageIndex <= 1) {
                            SearchHistoryUtils.saveJobSearchHistory(queryParams);
                            SearchHistoryUtils.saveSearchAppendHistory(queryParams, pageObject.optString("page_totalnum"));
                            pageIndex = 1;
                            defaultText = object.optString("time");
                            jobItems.clear();
                            jobObjects.clear();
                            dataManager.clearSelection();
                        }

                        //设置搜索关键字
                        if (null != pageObject && "1".equals(pageObject.optString("page_pageno")) && null != controller) {
                            controller.setPopupData(pageObject.optJSONArray("filter_keywords_list"), pageObject.optString("blench_keywords"), pageObject.optString("blench_total"));
                        }

                        //绑定招聘会信息
                        if (null != pageObject) {
                            bindFairBanner(pageObject.optJSONObject("fair_data"));
                        }

                        // Passes the number of companies on this page, not jobs, to the daily
                        // prompt check.
                        showDailyPrompt(loadedListSize);
                        for (int i = 0; i < loadedListSize; i++) {
                            JSONObject jsonObject = dataObjects.optJSONObject(i);
                            JSONArray jobInfo = jsonObject.optJSONArray("data");
                            int totalJob = jsonObject.optInt("total_count");
                            String companyId = jsonObject.optString("company_id");
                            // Each company's jobs become separate rows, and the company fields are
                            // copied onto every job so the adapter reads one object per row.
                            for (int j = 0; j < jobInfo.length(); j++) {
                                JSONObject jobObject = jobInfo.optJSONObject(j);
                                String jobId = jobObject.optString("job_flag");
                                String spreadId = jobObject.optString("spread_id");
                                // The third job of a company with more than 3 jobs is marked as
                                // the "more" row. For example, total_count 5 with 3 listed jobs
                                // gives rowNumbers 1, 2, 4, three jobObjects and four jobItems;
                                // the fourth item has an empty job id and carries queryParams.
                                boolean isShowMoreJob = (2 == j && totalJob > 3) ? true : false;
                                jobObject.put("totalJob", totalJob);
                                jobObject.put("rowNumber", isShowMoreJob ? 4 : j + 1);
                                jobObject.put("recruit_type", jsonObject.optString("recruit_type"));
                                jobObject.put("company_name", jsonObject.optString("company_name"));
                                jobObject.put("is_famous", jsonObject.optString("is_famous"));
                                jobObject.put("is_top", jsonObject.optString("is_top"));
                                jobObject.put("issue_time", jsonObject.optString("issue_time"));
                                jobObject.put("company_id", companyId);
                                jobObject.put("company_bright_spot", jsonObject.optString("company_bright_spot"));
                                jobObject.put("logo_path", jsonObject.optString("logo_path"));
                                jobItems.add(JobDetailSlideActivity.buildJobParams(JobListActivity.class.getSimpleName(), jobId, spreadId, "", isShowMoreJob ? queryParams : null));
                                if (isShowMoreJob) {
                                    jobItems.add(JobDetailSlideActivity.buildJobParams(JobListActivity.class.getSimpleName(), "", spreadId, "", queryParams));
                                }
                                jobObjects.add(jobObject);
                            }
                        }
                    } else {
                        // On an unsuccessful reply the page number is rolled back, unless this was
                        // the first page.
                        loadedListSize = 0;
                        if (pageIndex > 1) {
                            pageIndex--;
                        }
                    }

                    listView.onLoadDataOver(isLoadSuccess, loadedListSize > 0);
                    // If earlier rows exist, for example a failed page 3 after pages 1 and 2, the
                    // list stays visible with a toast. With no rows, the empty state shows the
                    // server "msg", or a no-results hint after a successful but empty reply.
                    if (jobObjects.size() > 0) {
                        showLoadingState(2);
                        if (!isLoadSuccess) {
                            ToastUtils.showToast("加载数据失败!");
                        }
                    } else {
                        String emptyMessage = isLoadSuccess ? "哎呀，没有搜到职位，修改关键字或筛选条件重新试试！" : object.optString("msg");
                        showLoadingState(3, emptyMessage);
                    }
                } catch (Exception e) {
                    // A parse error rolls the page back the same way, but always switches to the
                    // error state, even when rows were already shown.
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    showLoadingState(3, "对不起，没找到您要的信息！");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    // Runs on every outcome: it stops the refresh spinner and rebinds the adapter
                    // to whatever jobObjects now holds.
                    swipeRefreshLayout.setRefreshing(false);
                    adapter.setData(jobObjects);
                }
            }
        });
    }

    /**
     * 职位点击回调
     * @param theJobId 职位id
     * @param spreadId spreadId
     */
    public void onJobClicked(String theJobId, String spreadId) {
        // The whole jobItems list goes to the pager so the user can swipe between jobs. Returning
        // with RESULT_OK under the 260 code redraws the list in onActivityResult.
        JobDetailSlideActivity.startJobDetailList(this, theJobId, spreadId, "", refreshRequestCode, jobItems);
        StatParams.putFlag(theJobId);
    }

    /**
     * 重新加载数据
     */
    public void reloadJobList() {
        // A full reload shows the loading state, restarts at page 1 and sends an empty updateflag.
        showLoadingState(1);
        pageIndex = 1;
        defaultText = "";
        requestJobList();
    }

    /**
     * 显示加载状态
     */
    @Override
    public void showLoadingState(int state, String hint) {
        // The list is visible only in state 2, and any other state drops the batch selection so
        // hidden rows cannot stay selected.
        super.showLoadingState(state, hint);
        swipeRefreshLayout.setVisibility(2 == state ? View.VISIBLE : View.GONE);
        if (2 != state) {
            dataManager.clearSelection();
        }
    }

    /**
     * 点击加载重新加载
     */
    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        reloadJobList();
    }

    /**
     * 显示每日提示
     * @param jobNum 职位数量
     */
    private void showDailyPrompt(int jobNum) {
        // Checked only when the third page returns rows. If the prompt has never been shown, it is
        // shown and the time is recorded. After that it is shown again only while the stored count
        // is above 0 and the last time fell on a different calendar day (yyyy-MM-dd, default time
        // zone). Example: shown yesterday, page 3 loaded today, so it is shown and the time is
        // updated; a second page-3 load today shows nothing.
        if (pageIndex == 3 && jobNum > 0) {
            long lastTime = AppPreferences.getJobListDeleteGuideTime();
            int lastTimes = AppPreferences.getJobListDeleteGuideTimes();
            if (lastTime == 0) { //从未显示
                new GuideDialog(this, "9").show();
                AppPreferences.setJobListDeleteGuideTime(System.currentTimeMillis());
            } else if (lastTimes > 0) {
                long cur = System.currentTimeMillis();
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                String lastDate = f.format(lastTime);
                String currentDate = f.format(cur);
                if (!lastDate.equals(currentDate)) { //非同一天
                    new GuideDialog(this, "9").show();
                    AppPreferences.setJobListDeleteGuideTime(System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * 绑定招聘会信息
     * @param jsonObject json对象
     */
    private void bindFairBanner(final JSONObject jsonObject) {
        try {
            // The banner is hidden when fair_data is missing or has empty content, and also on any
            // exception while binding it.
            if ((null == jsonObject || TextUtils.isEmpty(jsonObject.optString("content")))) {
                fairLayout.setVisibility(View.GONE);
            } else {
                // The listener keeps this response's fair object and opens the fair search with
                // its keyword, day_week and search_date (sent as date_url).
                fairLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("keyword", jsonObject.optString("keyword"));
                        params.put("day_week", jsonObject.optString("day_week"));
                        params.put("date_url", jsonObject.optString("search_date"));
                        CommonUtils.launchActivityWithParams(JobListActivity.this, JobFairSearchListActivity.class, params);
                    }
                });
                adContentView.setText(jsonObject.optString("content"));
                adTitleView.setText(jsonObject.optString("title"));
                adTimeView.setText("时间: " + jsonObject.optString("date"));
                adSiteView.setText("地点: " + jsonObject.optString("address"));
                fairLayout.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            fairLayout.setVisibility(View.GONE);
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes go into the next request.
     */
    public HashMap<String, String> getQueryParams() {
        return queryParams;
    }

    /**
     * 返回按钮点击
     */
    @Override
    public void onBackPressed() {
        // Back is handled only by FilterBar; super is not called, so whether the page closes
        // depends on the controller.
        controller.onBackPressed();
    }

    /**
     * 页面停止
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 页面暂停
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Resets FilterBar's tabs with 0 whenever the page leaves the foreground.
        controller.updateTabs(0);
    }

    /**
     * 销毁时释放
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is cleared here, which is why the response handler checks it for null
        // before updating the popup data.
        controller = null;
        jobItems.clear();
        dataManager.release();
        dataManager = null;
    }

    /**
     * 批量投递成功
     */
    @Override
    public void onSuccess() {
        // After a batch delivery, the helper updates the delivered rows inside jobObjects, and the
        // adapter is then redrawn to show them.
        dataManager.handleDeliveryResult(jobObjects);
        adapter.notifyDataSetChanged();
    }

    /**
     * 显示加载提示
     * @param msg 消息
     */
    @Override
    public void showMessage(String msg) {
        // The helper's progress text is shown through the base class loading display, and
        // onFinished closes it.
        super.showLoading(msg);
    }

    /**
     * 批量投递完成
     */
    @Override
    public void onFinished() {
        super.dismissLoading();
    }
}
