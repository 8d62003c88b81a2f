/*
 * Lists campus recruitment talks page by page from the get_school_xuanjianglist API, with
 * pull-down refresh and pull-up paging. Both gestures change the inherited pageIndex and
 * defaultText and then call requestList. Its callback merges each page into dataList, switches
 * between list, loading and hint states, and always refreshes the adapter and stops the spinner. A
 * failed or unreadable later page gives its page number back, so paging stays on the last page
 * that loaded.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.CampusTalkAdapter;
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

public class CampusTalkActivity extends BaseActivity {

    private SListView listView;
    private CampusTalkAdapter adapter = null;
    /**
     * Collects the rows of all loaded pages. Only a successful first-page response empties it;
     * every response ends by giving it to the adapter.
     */
    private List<JSONObject> dataList = new ArrayList<>();
    private HashMap<String, String> requestParams = new HashMap<>();
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_talk);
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
        setTitle2("校园宣讲会");
        showLoadingState(1);
        requestList();
    }

    private void bindViews() {
        listView = (SListView) findViewById(R.id.listView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        listView.setSwipeRefreshLayout(refreshLayout);
        adapter = new CampusTalkAdapter(this);
        listView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned on here and turned off in the callback's finally block.
                // Page 1 with an empty update flag marks the request as a full reload.
                refreshLayout.setRefreshing(true);
                pageIndex = 1;
                defaultText = "";
                requestList();
            }
        });
        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                // Moves to the next page before the request. The callback takes the step back if
                // that page does not load.
                pageIndex++;
                requestList();
            }
        });
    }

    private void requestList() {
        // The params map is shared across calls and fully overwritten each time, so no stale
        // paging value is sent.
        requestParams.put("page_pageno", "" + pageIndex);
        requestParams.put("page_pagesize", "" + pageSize);
        requestParams.put("updateflag", defaultText);
        ApiClient.request(CampusTalkActivity.this, "get_school_xuanjianglist", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.optBoolean("success");
                    int size = 0;
                    if (success) {
                        // A successful first page replaces the list and saves the response's time
                        // value, which is sent as updateflag on the pages after it.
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
                    }
                    // A failed later page gives its index back so the next pull-up asks for it again.
                    if (!success && pageIndex > 1) pageIndex--;
                    listView.onLoadDataOver(success, size > 0);
                    // If earlier rows exist, they stay on screen and a failure only shows a toast.
                    // With no rows, the hint state shows either a no-data text or the server's
                    // msg.
                    if (dataList.size() > 0) {
                        showLoadingState(2);
                        if (!success) ToastUtils.showToast("加载数据失败!");
                    } else {
                        String hintText = success ? "暂无信息！" : jsonObject.optString("msg");
                        showLoadingState(3, hintText);
                    }
                } catch (JSONException e) {
                    // A response that cannot be parsed also rolls back a later page, so a retry
                    // asks for the same page again.
                    if (pageIndex > 1) pageIndex--;
                    showLoadingState(3, "对不起，没找到您要的信息！");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    // Runs whatever the outcome, so the adapter always shows dataList and the
                    // refresh indicator never stays on.
                    adapter.setData(dataList);
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        showLoadingState(1);
        requestList();
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    @Override
    public void showLoadingState(int loadingState, String hintText) {
        super.showLoadingState(loadingState, hintText);
        // The refresh container is visible only in state 2, the content state, and hidden while
        // loading or showing a hint.
        refreshLayout.setVisibility(loadingState == 2 ? View.VISIBLE : View.GONE);
    }
}
