/*
 * Shows replies to the user's gossip as a paged list with pull-to-refresh and load-more. loadData
 * asks the gossip_history action for pageIndex and a page size of 20, plus an updateflag taken
 * from defaultText. Rows pile up in items, which the finally block always hands to the adapter.
 * pageIndex and defaultText are not declared here: refresh sets pageIndex to 1 and load-more
 * raises it by one, and a failed load rolls the raise back. A successful load also clears the
 * unread gossip count and refreshes the main badge.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.view.View;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.GossipReplyAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GossipReplyMessageListActivity extends BaseActivity {
    private XListView listView;
    private GossipReplyAdapter adapter;

    /**
     * Sent as page_pagesize and also used as the expected page length when checking for the end of
     * the list.
     */
    private int pageSize2 = 20;
    private HashMap<String, String> params = new HashMap<>();
    private List<JSONObject> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bagua_replay_list);
        initViews();

        showLoadingState(1);
        loadData();
    }

    private void initViews() {
        initTitleBar();
        setTitle2("回复消息列表");
        initLoadingFailViews();
        initLoadingViews();
        initListView();
    }

    private void initListView() {
        listView = (XListView) findView(R.id.listView);
        adapter = new GossipReplyAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pageIndex = 1;
                loadData();
                // loadData has already copied defaultText into the request, so this refresh still
                // sends the old time value. The new value is set when page 1 comes back.
                defaultText = "";
                listView.showRefreshResult();
            }
        });
        listView.setOnLoadListener(new XListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The page number is raised before the request. It is lowered again in both
                // failure paths, so a failed load-more can be retried on the same page.
                pageIndex++;
                loadData();
                listView.completeLoadMore();
            }
        });
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    @Override
    public void showLoading(String tip) {
        super.showLoading(tip);
    }

    @Override
    public void dismissLoading() {
        super.dismissLoading();
    }

    /**
     * 展示加载界面
     */
    @Override
    public void showLoadingState(int state, String text) {
        super.showLoadingState(state, text);
        // The list is visible only in state 2; the loading and failure states hide it.
        listView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
    }

    private void loadData() {
        params.clear();
        params.put("page_pageno", pageIndex + "");
        params.put("page_pagesize", pageSize2 + "");
        params.put("updateflag", defaultText);
        ApiClient.request(GossipReplyMessageListActivity.this, "gossip_history", params, new StringCallback() {
            @Override
            public void onResult(String resultData) {
                try {
                    JSONObject jsonObject = new JSONObject(resultData);
                    if (jsonObject.optBoolean("success")) {
                        // Page 1 replaces the list rather than adding to it. The server's "time"
                        // value is kept as updateflag for later requests.
                        if (pageIndex <= 1) {   // 下拉刷新
                            pageIndex = 1;
                            items.clear();
                            defaultText = jsonObject.optString("time");
                        }

                        // Viewing the replies counts as reading them, so the global unread count
                        // is zeroed and the main screen badge with index 2 is redrawn.
                        AppConfig.unwatchGossipCount = 0;
                        MainActivity.instance.refreshBadge(2);

                        JSONArray jsonArray = jsonObject.optJSONArray("data");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject1 = jsonArray.optJSONObject(i);
                                items.add(jsonObject1);
                            }
                        }

                        // On page 1 the count passed is always pageSize2 - 1 = 19, whatever number
                        // of rows arrived. Later pages pass the real count, or 0 when "data" is
                        // missing.
                        if (pageIndex == 1) {
                            listView.checkEndOfList(pageIndex, pageSize2, pageSize2 - 1); // 触发加载更多
                        } else {
                            listView.checkEndOfList(pageIndex, pageSize2, jsonArray == null ? 0 : jsonArray.length());  //触发加载更多
                        }

                        if (items.size() > 0) {
                            showLoadingState(2);
                        } else {
                            showLoadingState(3, "对不起，没找到您要的信息");
                        }

                    } else {
                        // If earlier pages are already loaded they stay on screen and a toast
                        // reports the failure. Only an empty list switches to the failure state
                        // with the server's message.
                        if(items != null && items.size() > 0){
                            showLoadingState(2);
                            ToastUtils.showToast("数据加载失败");
                        }else{
                            showLoadingState(3,jsonObject.getString("msg"));
                        }
                        if (pageIndex > 1) {
                            pageIndex--;
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    if (items.size() > 0) {
                        showLoadingState(2);
                        ToastUtils.showToast("数据加载失败");
                    } else {
                        showLoadingState(3, "数据加载失败");
                    }
                } finally {
                    // Runs on success and failure alike, so the adapter always matches items,
                    // including after a rollback.
                    adapter.setItems(items);
                }

            }
        });
    }
}
