/*
 * Shows the user's saved rental listings in a paged list with pull-down refresh and pull-up
 * load-more. Both gestures and the retry action go through requestCollections, which sends the
 * inherited pageIndex, pageSize and defaultText as request parameters. Its callback replaces or
 * extends houseList, steps pageIndex back after a failed page, tells SListView whether the page
 * brought items, and updates the adapter, the refresh spinner and the loading state.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.CollectionHouseAdapter;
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

/**
 * 租房收藏
 * api：get_rent_fav
 */
public class CollectionHouseActivity extends BaseActivity {

    /** 控件变量 */
    private SListView listView;
    private SwipeRefreshLayout refreshLayout;
    /** 数据变量 */
    private CollectionHouseAdapter adapter;
    private List<JSONObject> houseList = new ArrayList<>();
    /**
     * Reused for every request and cleared before each one.
     */
    private HashMap<String, String> params = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection_house);
        initViews();
        loadData();
    }

    /**
     * 初始化view
     */
    private void initViews() {
        initTitleBar();
        initLoadingFailViews();
        initLoadingViews();
        initListView();
    }

    /**
     * 初始化列表view
     */
    private void initListView() {
        listView = (SListView) findViewById(R.id.listView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        listView.setSwipeRefreshLayout(refreshLayout);
        adapter = new CollectionHouseAdapter(this);
        listView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // Pull-down restarts at page 1 and sends an empty time stamp.
                pageIndex = 1;
                defaultText = "";
                requestCollections();
            }
        });
        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                // The page number is advanced before the request and stepped back in the callback
                // if the request fails.
                pageIndex++;
                requestCollections();
            }
        });
    }

    /**
     * 加载数据
     */
    private void loadData() {
        setTitle2("租房收藏");
        showLoadingState(1);
        requestCollections();
    }

    /**
     * 请求收藏列表
     */
    private void requestCollections() {
        params.clear();
        params.put("page_pageno", "" + pageIndex);
        params.put("page_pagesize", "" + pageSize);
        // defaultText is the "time" value from the last first-page response, sent as updateflag; a
        // pull-down refresh sends it empty.
        params.put("updateflag", defaultText);
        ApiClient.request(this, "get_rent_fav", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.optBoolean("success");
                    int length = 0;
                    if (success) {
                        // A first-page result replaces the list and records the server time; later
                        // pages append. The <= test also resets any value below 1 to 1.
                        if (pageIndex <= 1) {
                            pageIndex = 1;
                            defaultText = jsonObject.optString("time");
                            houseList.clear();
                        }
                        JSONArray array = jsonObject.optJSONObject("data").optJSONArray("list");
                        // length stays 0 on failure, so SListView hears that no items arrived.
                        length = array.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject dataJson = array.optJSONObject(i);
                            houseList.add(dataJson);
                        }
                    }
                    // A failed load-more steps back so the next pull-up asks for the same page
                    // again; for example, a failed page 3 leaves pageIndex at 2.
                    if (!success && pageIndex > 1) {
                        pageIndex--;
                    }
                    listView.onLoadDataOver(success, length > 0);
                    if (houseList.size() > 0) {
                        showLoadingState(2);
                        if (!success) {
                            ToastUtils.showToast("加载数据失败!");
                        }
                    } else {
                        // An empty successful result shows "暂无信息！"; a failure with nothing loaded
                        // shows the server's msg.
                        String msg = success ? "暂无信息！" : jsonObject.optString("msg");
                        showLoadingState(3, msg);
                    }
                } catch (JSONException e) {
                    // A parse error is handled like a failed page: the page number steps back, and
                    // the list stays visible if it already holds items.
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    listView.onLoadDataOver(false, false);
                    if (houseList.size() > 0) {
                        showLoadingState(2);
                        ToastUtils.showToast("加载数据失败!");
                    } else {
                        showLoadingState(3, "对不起，没找到您要的信息！");
                    }
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    // Runs on every path, so the adapter is always refreshed and the pull-down
                    // spinner always stops.
                    adapter.setItems(houseList);
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * 返回键点击监听
     */
    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    /**
     * 加载失败后重试
     */
    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        // Retry keeps the current pageIndex and repeats the request for that page.
        showLoadingState(1);
        requestCollections();
    }

    /**
     * 显示内容
     *
     * @param state 1为加载中，2为显示内容，3为加载失败
     */
    @Override
    public void showLoadingState(int state, String msg) {
        super.showLoadingState(state, msg);
        // The refresh container, and with it the list, is visible only in state 2.
        refreshLayout.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
    }
}
