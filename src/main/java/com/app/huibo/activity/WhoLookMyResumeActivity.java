/*
 * Shows a paged list of the visitors who viewed the user's resume, with pull-down refresh and
 * pull-up paging. Every load goes through loadVisitors, which sends the page number, the page size
 * and a marker taken from the first page's response. It then appends to or replaces the visitors
 * list and hands the whole list to the adapter. showLoadingState ties the inherited loading states
 * to this screen's widgets; without a resume the list is never requested, and the button leads to
 * resume creation instead.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.WhoLookMyResumeAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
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
 * 谁看过我
 */
public class WhoLookMyResumeActivity extends BaseActivity {

    private SwipeRefreshLayout refreshLayout;
    private SListView listView;
    private Button noDataButton;
    private WhoLookMyResumeAdapter adapter = null;
    /**
     * Read once when the activity is built, so a resume created elsewhere is seen only by a new
     * instance.
     */
    private boolean hasResume = AppPreferences.getResumeFlag();
    /**
     * All pages loaded so far, in order; cleared when page 1 arrives.
     */
    private List<JSONObject> visitors = new ArrayList<>();
    public HashMap<String, String> extraParams = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_who_look_my_resume);
        initViews();
        initData();
    }

    public void initViews() {
        initTitleBar();
        initLoadingViews();
        initLoadingFailViews();
        initListViews();

        // The same button serves both empty states: it opens search when a resume exists and
        // resume creation when none does.
        noDataButton = (Button) findViewWithClick(R.id.btn_noDataSearch, true);
    }

    private void initData() {
        setTitle2("谁看过我");

        if (hasResume) {
            showLoadingState(1);
            loadVisitors();
        } else {
            showLoadingState(3, "您还没有简历呢，企业无法主动发现您！");
            noDataButton.setText("立即创建");
        }
    }

    private void initListViews() {
        listView = (SListView) findViewById(R.id.listView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        listView.setSwipeRefreshLayout(refreshLayout);

        adapter = new WhoLookMyResumeAdapter(this);
        listView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-down restarts at page 1 and clears the marker so that the server sends a
                // fresh one.
                refreshLayout.setRefreshing(true);
                pageIndex = 1;
                defaultText = "";
                loadVisitors();
            }
        });

        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-up asks for the next page; a failed load steps the index back again.
                pageIndex++;
                loadVisitors();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_noDataSearch) {
            if (hasResume) {
                CommonUtils.launchActivity(this, HomePageSearchActivity.class);
            } else {
                // The stored change flag picks which resume editor opens; this screen closes in
                // either case.
                CommonUtils.launchActivity(this, AppPreferences.getChange() ? BlueCreateAndEditResumeActivity.class : ResumeBaseInfoActivity.class);
            }
            finish();
        }
    }

    private void loadVisitors() {
        HashMap<String, String> params = new HashMap<>();
        params.put("page_pageno", "" + pageIndex);
        params.put("page_pagesize", "" + pageSize);
        // Empty for page 1; later pages send back the time value from page 1's response.
        params.put("updateflag", defaultText);

        ApiClient.request(this, "resumevisit", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    boolean success = response.optBoolean("success");
                    int size = 0;

                    if (success) {
                        // Page 1 (or lower) replaces the list and stores the response's time value
                        // as the marker for the pages that follow.
                        if (pageIndex <= 1) {
                            pageIndex = 1;
                            defaultText = response.optString("time");
                            visitors.clear();
                        }

                        JSONArray visitorArray = response.optJSONArray("data");
                        size = visitorArray.length();
                        for (int i = 0; i < size; i++) {
                            visitors.add(visitorArray.optJSONObject(i));
                        }
                    } else if (pageIndex > 1) {
                        // A failure beyond page 1 steps the index back, so the next pull asks for
                        // the same page again; for example, a failed page 3 leaves pageIndex at 2.
                        pageIndex--;
                    }

                    // Tells the list whether the load worked and whether it returned rows, so it
                    // can end its pull-up state.
                    listView.onLoadDataOver(success, size > 0);

                    // Rows already shown stay visible after a failed later page, with a toast.
                    // Only an empty list switches to the message state, which uses the server's
                    // msg when the request failed.
                    if (visitors.size() > 0) {
                        showLoadingState(2);
                        if (!success) {
                            ToastUtils.showToast("加载数据失败!");
                        }
                    } else {
                        String message = success ? "还没有人看过您的简历，去找找心仪的职位，主动出击吧！" : response.optString("msg");
                        showLoadingState(3, message);
                    }
                } catch (JSONException e) {
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    showLoadingState(3, "对不起，没找到您要的信息！");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    // Runs after every response, so the adapter always holds the current list and
                    // the refresh spinner stops even after a parse error.
                    adapter.setCompanies(visitors);
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        defaultText = "";
        pageIndex = 1;
        showLoadingState(1);
        loadVisitors();
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    @Override
    public void showLoadingState(int loadingFlag, String s) {
        super.showLoadingState(loadingFlag, s);
        // State 3 shows the message together with its button, and state 2 shows the list; every
        // other state hides both.
        noDataButton.setVisibility(loadingFlag == 3 ? View.VISIBLE : View.GONE);
        refreshLayout.setVisibility(loadingFlag == 2 ? View.VISIBLE : View.GONE);
    }
}
