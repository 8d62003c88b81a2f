/*
 * Lists the user's saved jobs with pull-down refresh, paging on upward pull and batch delivery
 * through BatchDeliveryHelper. Both refresh paths call loadJobs, which posts the page number, page
 * size and an "updateflag" held in defaultText. On the first page it clears the lists and stores
 * the server's "time" as that flag for later pages, and the adapter is handed both lists after
 * every response. showLoadingState switches between list, empty and failure views, and the
 * helper's callbacks drive the loading dialog and redraws after a delivery.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.CollectionJobAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.BatchDeliveryHelper;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.SListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCollectionJobActivity extends BaseActivity implements
        BatchDeliveryHelper.DeliveryCallback {

    private SListView listView;
    private SwipeRefreshLayout refreshLayout;
    private Button noDataButton;
    private CollectionJobAdapter adapter = null;
    /**
     * Row data and per-row slide parameters are appended in the same loop, so both lists stay
     * index-aligned and the same length.
     */
    private List<JSONObject> jobJsonList = new ArrayList<>();
    private ArrayList<HashMap<String, String>> jobSlideList = new ArrayList<>();
    private HashMap<String, String> params = new HashMap<>();
    private BatchDeliveryHelper listHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_collection_job);
        initViews();
        // State 1 is loading, 2 shows the list and 3 is the empty/failure view with the search
        // button.
        showLoadingState(1);
        loadJobs();
    }

    private void initViews() {
        initTitleBar();
        initLoadingFailViews();
        initLoadingViews();
        initListView();
        noDataButton = (Button) findViewWithClick(R.id.btn_noDataSearch, true);
        setTitle2("职位收藏");
    }

    private void initListView() {
        listView = (SListView) findViewById(R.id.listView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        listView.setSwipeRefreshLayout(refreshLayout);
        listHelper = new BatchDeliveryHelper();
        listHelper.init(this, null, listView, this);
        adapter = new CollectionJobAdapter(this, listHelper);
        listView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-down restarts at page 1 with an empty update flag, so loadJobs rebuilds
                // both lists from scratch.
                refreshLayout.setRefreshing(true);
                pageIndex = 1;
                defaultText = "";
                loadJobs();
            }
        });
        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                // Load-more advances the page first; loadJobs steps it back if the request fails.
                pageIndex++;
                loadJobs();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_noDataSearch:
                CommonUtils.launchActivity(this, HomePageSearchActivity.class);
                finish();
                break;
        }
    }

    /**
     * 加载数据
     */
    private void loadJobs() {
        params.clear();
        params.put("page_pageno", pageIndex + "");
        params.put("page_pagesize", pageSize + "");
        params.put("updateflag", defaultText);
        ApiClient.request(this, "job_favourite", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int dataCount = 0;
                    boolean success = json.optBoolean("success");
                    if (success) {
                        // Any page at or below 1 is treated as the first page, which resets both
                        // lists and the selection.
                        if (pageIndex <= 1) {
                            pageIndex = 1;
                            defaultText = json.optString("time");
                            jobSlideList.clear();
                            jobJsonList.clear();
                            listHelper.clearSelection();
                        }
                        JSONArray dataArray = json.getJSONArray("data");
                        dataCount = dataArray.length();
                        for (int i = 0; i < dataCount; i++) {
                            JSONObject jobJson = dataArray.getJSONObject(i);
                            jobSlideList.add(JobDetailSlideActivity.buildJobParams("", jobJson.optString("job_flag"),
                                    "", "", null));
                            jobJsonList.add(jobJson);
                        }
                    }
                    // A failed later page rolls pageIndex back so the next pull retries the same
                    // page.
                    if (!success && pageIndex > 1) pageIndex--;
                    listView.onLoadDataOver(success, dataCount > 0);
                    // When rows already exist, a failure only toasts and the list stays. With no
                    // rows, state 3 shows "暂无信息！" on success or the server's msg on failure.
                    if (jobJsonList.size() > 0) {
                        showLoadingState(2);
                        if (!success) {
                            ToastUtils.showToast("加载数据失败!");
                        }
                    } else {
                        String msg = success ? "暂无信息！" : json.optString("msg");
                        showLoadingState(3, msg);
                    }
                } catch (Exception e) {
                    showLoadingState(3);
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    refreshLayout.setRefreshing(false);
                    // The adapter receives the lists even after an exception, so it matches
                    // whatever was loaded.
                    adapter.setData(jobJsonList, jobSlideList);
                }
            }
        });
    }

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        showLoadingState(1);
        pageIndex = 1;
        defaultText = "";
        loadJobs();
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    @Override
    public void showLoadingState(int state, String msg) {
        super.showLoadingState(state, msg);
        // The search button shows only in state 3 and the list only in state 2. Leaving the list
        // state also clears the batch selection.
        noDataButton.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
        listView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        if (2 != state) {
            listHelper.clearSelection();
        }
    }

    @Override
    public void onSuccess() {
        // After a successful batch delivery the helper updates the rows and the list is redrawn.
        listHelper.handleDeliveryResult(jobJsonList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showMessage(String message) {
        // The helper's messages are shown through the loading dialog, and onFinished dismisses it.
        super.showLoading(message);
    }

    @Override
    public void onFinished() {
        super.dismissLoading();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The helper is released and dropped when the activity is destroyed.
        listHelper.release();
        listHelper = null;
    }
}
