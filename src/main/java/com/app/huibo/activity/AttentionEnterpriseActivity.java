package com.app.huibo.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.AttentionEnterpriseAdapter;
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
 * Lists the companies the user follows. They load page by page from the get_attention_company
 * request into companyList, which goes to the adapter after every response. Pull down and the
 * retry on the failure view both reset pageIndex to 1 and clear defaultText, while pull up
 * advances pageIndex; all three then call loadCompanies. The time from a successful first page is
 * kept in defaultText and sent as updateflag on later requests. showLoadingState is overridden so
 * the list shows only in state 2.
 */
public class AttentionEnterpriseActivity extends BaseActivity {

    private AttentionEnterpriseAdapter adapter;
    private SListView listView;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Holds every page loaded so far; it is cleared only when a first page succeeds, so a failed
     * refresh keeps the items already shown.
     */
    private List<JSONObject> companyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attention_enterprise);
        initViews();
        // State 1 is shown before the first request; the response later switches to state 2 or 3.
        showLoadingState(1);
        loadCompanies();
    }

    private void initViews() {
        initTitleBar();
        initLoadingViews();
        initLoadingFailViews();
        setTitle2("关注的企业");
        initListViews();
    }

    private void initListViews() {
        listView = (SListView) findViewById(R.id.listView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        listView.setSwipeRefreshLayout(refreshLayout);
        adapter = new AttentionEnterpriseAdapter(this);
        listView.setAdapter(adapter); //添加适配器
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                pageIndex = 1;
                defaultText = "";
                loadCompanies();
            }
        });

        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                pageIndex++;
                loadCompanies();
            }
        });

    }

    private void loadCompanies() {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("page_pageno", pageIndex + "");
        paramsMap.put("page_pagesize", pageSize + "");
        paramsMap.put("updateflag", defaultText);
        ApiClient.request(AttentionEnterpriseActivity.this, "get_attention_company", paramsMap, new StringCallback() {
            @Override
            public void onResult(String response) {
                try {
                    JSONObject object = new JSONObject(response);
                    boolean success = object.optBoolean("success");
                    int realSize = 0;
                    if (success) {
                        // A successful first page replaces the list and stores the server time,
                        // while later pages append. Forcing pageIndex to 1 also normalises values
                        // below 1.
                        if (pageIndex <= 1) {
                            pageIndex = 1;
                            defaultText = object.optString("time");
                            companyList.clear();
                        }
                        JSONArray jsonArray = object.optJSONArray("data");
                        realSize = jsonArray.length();
                        for (int i = 0; i < realSize; i++)
                            companyList.add(jsonArray.optJSONObject(i));
                    } else if (pageIndex > 1) {
                        pageIndex--;
                    }
                    // Tells the list whether the load succeeded and whether this page returned any
                    // rows.
                    listView.onLoadDataOver(success, realSize > 0);
                    // When items are already shown a failure only raises a toast; with no items,
                    // state 3 shows the empty message on success or the server msg on failure.
                    if (companyList.size() > 0) { //有数据
                        showLoadingState(2);
                        if (!success)
                            ToastUtils.showToast("加载数据失败!");
                    } else {
                        String failMsg = success ? "您还没有关注的企业!" : object.optString("msg");
                        showLoadingState(3, failMsg);
                    }
                } catch (JSONException e) {
                    // An unparsable response rolls the page back the same way as a failed page.
                    if (pageIndex > 1)
                        pageIndex--;
                    showLoadingState(3, "对不起，没找到您要的信息！");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    // Runs after every response, so the adapter and the refresh spinner match
                    // companyList even after an error.
                    adapter.setData(companyList);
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
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        pageIndex = 1;
        defaultText = "";
        loadCompanies();
    }

    @Override
    public void showLoadingState(int loadingState, String remindText) {
        super.showLoadingState(loadingState, remindText);
        // The swipe layout is visible in state 2 and gone in every other state.
        refreshLayout.setVisibility(loadingState == 2 ? View.VISIBLE : View.GONE);
    }
}
