/*
 * Shows a paged, pull-to-refresh list of campus job-fair entries loaded from the
 * get_school_zhaopinlist API. onCreate builds the views and fires the first request. Pull-down
 * restarts paging and pull-up advances it, and both go through requestList, whose callback fills
 * the shared dataList and hands it to the adapter. Paging uses the inherited pageIndex, pageSize
 * and defaultText fields, so both listeners and the callback read and change the same state.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.CampusRecruitmentAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.SListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampusRecruitmentActivity extends BaseActivity {

    private SListView listView;
    private CampusRecruitmentAdapter adapter = null;
    /**
     * Holds rows from every loaded page. It is cleared only when a first page loads successfully,
     * and the same list is passed to the adapter after every response.
     */
    private List<JSONObject> dataList = new ArrayList<>();
    private HashMap<String, String> requestParams = new HashMap<>();
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_recruitment);
        initViews();
        initData();
    }

    public void initViews() {
        initTitleBar();
        initLoadingViews();
        initLoadingFailViews();
        bindViews();
    }

    private void initData() {
        setTitle2("校园双选会");
        showLoadingState(1);
        requestList();
    }

    private void bindViews() {
        listView = (SListView) findViewById(R.id.listView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        listView.setSwipeRefreshLayout(refreshLayout);
        adapter = new CampusRecruitmentAdapter(this);
        listView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // Resetting to page 1 with an empty update flag makes the callback treat the reply
                // as a fresh first page, so old rows are replaced rather than appended to.
                pageIndex = 1;
                defaultText = "";
                requestList();
            }
        });
        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                // The page number is raised before the request. The callback lowers it again if
                // that page fails: a pull-up from page 2 asks for page 3, fails, and drops back to
                // 2.
                pageIndex++;
                requestList();
            }
        });
    }

    private void requestList() {
        // The same map is reused for every call, and each call overwrites all three keys with the
        // current paging state.
        requestParams.put("page_pageno", "" + pageIndex);
        requestParams.put("page_pagesize", "" + pageSize);
        requestParams.put("updateflag", defaultText);
        ApiClient.request(CampusRecruitmentActivity.this, "get_school_zhaopinlist", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.optBoolean("success");
                    int size = 0;
                    if (success) {
                        // Only a successful first page clears old rows and stores the server's
                        // time value. Later pages send that value back as updateflag.
                        if (pageIndex <= 1) {
                            pageIndex = 1;
                            defaultText = jsonObject.optString("time");
                            dataList.clear();
                        }
                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        size = jsonArray.length();
                        for (int i = 0; i < size; i++) {
                            dataList.add(jsonArray.optJSONObject(i));
                        }
                    } else if (pageIndex > 1) {
                        pageIndex--;
                    }
                    listView.onLoadDataOver(success, size > 0);
                    // Rows already on screen stay visible after a failed page, with a toast. Only
                    // an empty list switches to the hint state, which shows the server's msg on
                    // failure or a no-data hint on success.
                    if (dataList.size() > 0) {
                        showLoadingState(2);
                        if (!success) ToastUtils.showToast("加载数据失败!");
                    } else {
                        String hintText = success ? "暂时没有新的双选" : jsonObject.optString("msg");
                        showLoadingState(3, hintText);
                    }
                } catch (JSONException e) {
                    showLoadingState(3, "对不起，没找到您要的信息！");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    // Runs on every outcome, parse errors included, so the adapter and the refresh
                    // spinner always end in step with dataList.
                    adapter.setData(dataList);
                    refreshLayout.setRefreshing(false);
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
    public void showLoadingState(int loadingState, String hintText) {
        super.showLoadingState(loadingState, hintText);
        // The list container is shown only in state 2, the state used once rows are available;
        // loading and hint states hide it.
        refreshLayout.setVisibility(loadingState == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        // Retry puts the screen back into the loading state and repeats the request with the
        // current paging values.
        showLoadingState(1);
        requestList();
    }
}
