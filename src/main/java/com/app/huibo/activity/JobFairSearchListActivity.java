/*
 * Shows paged job search results for one job fair date and keyword, fetched from the "jobSearch"
 * endpoint. The initial keyword, date and day label come from the launch parameters. The keyword
 * can be edited in place; onSearch resets paging and reloads only when the text differs from the
 * current keyword. Paging mirrors the company list: a pull-down resets to page 1, a pull-up
 * advances the page, and a failed reply rolls it back. The first successful page can add a
 * one-time header with company and job counts.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.JobFairSearchAdapter;
import com.app.huibo.model.StringCallback;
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
 * describe:招聘会-搜索列表
 */
public class JobFairSearchListActivity extends BaseActivity implements TextWatcher {

    //搜索结果列表
    private SListView listView;
    //下拉刷新
    private SwipeRefreshLayout refreshLayout;
    //搜索结果适配器
    private JobFairSearchAdapter searchAdapter;
    //搜索结果
    private List<JSONObject> results = new ArrayList<>();
    //传递参数集合
    private HashMap<String, String> params = new HashMap<>();

    //搜索框
    private EditText searchEditText;
    //清除按钮
    private ImageView clearButton;
    //搜索框
    private RelativeLayout searchBoxLayout;

    //列表头部
    private View headerView;

    /**
     * Launch parameter "date_url", sent to the server as "date" on every page.
     */
    private String dateUrl;
    /**
     * The keyword of the results currently shown; onSearch replaces it only when the box text
     * differs.
     */
    private String keyword;//搜索关键字

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_fair_search);
        initViews();
        initData();
    }

    private void initViews() {
        initTitleBar();
        initLoadingFailViews();
        initLoadingViews();
        initListView();

        searchEditText = (EditText) findView(R.id.et_search);
        findViewWithClick(R.id.btn_search, true);
        clearButton = (ImageView) findViewWithClick(R.id.iv_searchInputDel, true);
        searchBoxLayout = (RelativeLayout) findView(R.id.rl_searchBox);

        searchEditText.addTextChangedListener(this);
        showLoadingState(1);
    }

    private void initListView() {
        listView = (SListView) findViewById(R.id.listView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        listView.setSwipeRefreshLayout(refreshLayout);

        searchAdapter = new JobFairSearchAdapter(this);
        listView.setAdapter(searchAdapter);
        //设置下拉刷新监听器
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // Resetting the page and update flag makes the reply count as a first page,
                // clearing results and storing a new "time".
                pageIndex = 1;
                defaultText = "";
                loadSearchResults();
            }
        });
        //设置上拉刷新监听器
        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                // Advanced before the request; a failed reply decrements it again.
                pageIndex++;
                loadSearchResults();
            }
        });
    }

    private void initData() {
        HashMap<String, String> paramsMap = CommonUtils.getParamMap(this);
        String dayWeek = paramsMap.get("day_week");
        dateUrl = paramsMap.get("date_url");
        keyword = paramsMap.get("keyword");

        // Prefilling the box triggers onTextChanged, which shows the clear button whenever the
        // keyword is non-empty.
        searchEditText.setText(keyword);
        setTitle2(dayWeek);
        loadSearchResults();
    }

    /**
     * 显示搜索概览数量
     *
     * @param compNum 参会单位数量
     * @param jobNum  招聘职位数量
     */
    private void showHeader(String compNum, String jobNum) {
        // The header is added at most once, because headerView stays set afterwards, and only when
        // jobNum parses to a number above 0. For example, "0" adds nothing, while a non-numeric
        // value throws, is caught and is logged. Counts from later searches do not change an
        // existing header.
        try {
            if (headerView == null && Integer.valueOf(jobNum) > 0) {
                headerView = LayoutInflater.from(this).inflate(R.layout.item_job_fair_search_list_header, null);
                TextView compNumText = (TextView) headerView.findViewById(R.id.tv_companyNumber);
                TextView jobNumText = (TextView) headerView.findViewById(R.id.tv_jobNumber);

                // The counts are wrapped in colour font tags and rendered through Html.fromHtml.
                String compStr = "本次招聘会参会企业 <font color='#ff6563'>" + compNum + "</font> 家(持续增加中)";
                String jobStr = "招聘岗位 <font color='#ff6563'>" + jobNum + "</font>";
                compNumText.setText(Html.fromHtml(compStr));
                jobNumText.setText(Html.fromHtml(jobStr));

                listView.addHeaderView(headerView);
            }
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_search: //搜索
                onSearch();
                break;
            case R.id.iv_searchInputDel: //删除
                searchEditText.setText("");
                break;
        }
    }

    private void loadSearchResults() {
        params.clear();
        // Every page request carries the current keyword, so after onSearch the paging follows the
        // new search.
        params.put("keyword", keyword);
        params.put("date", dateUrl);
        params.put("page_pageno", pageIndex + "");
        params.put("page_pagesize", pageSize + "");
        params.put("updateflag", defaultText);

        ApiClient.request(this, "jobSearch", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean isSuccess = jsonObject.optBoolean("success");
                    int localLength = 0;
                    if (isSuccess) {
                        if (pageIndex <= 1) {
                            // On a first page the results are replaced, and the server's "time" is
                            // kept as the update flag for later pages.
                            pageIndex = 1;
                            defaultText = jsonObject.optString("time");
                            results.clear();
                        }

                        JSONArray dataArray = jsonObject.optJSONArray("data");
                        localLength = dataArray.length();

                        JSONObject pageObject = jsonObject.optJSONObject("page");
                        // The count header is only considered on page 1 and only when the reply
                        // has a "page" object.
                        if (pageIndex == 1 && pageObject != null) {
                            String compCount = pageObject.optString("page_companynum");
                            String jobCount = pageObject.optString("page_alljobnum");
                            showHeader(compCount, jobCount);
                        }

                        for (int i = 0; i < localLength; i++) {
                            results.add(dataArray.optJSONObject(i));
                        }
                    }

                    // A failed later page rolls pageIndex back so the next pull-up asks for the
                    // same page again.
                    if (!isSuccess && pageIndex > 1) pageIndex--;
                    listView.onLoadDataOver(isSuccess, localLength > 0);
                    // Results already loaded stay visible after a failure, with a toast. An empty
                    // list shows a "change keyword" hint on success, or the server's "msg" on
                    // failure.
                    if (results.size() > 0) {
                        showLoadingState(2);
                        if (!isSuccess) ToastUtils.showToast("加载数据失败!");
                    } else {
                        String empTipText;
                        if (isSuccess) {
                            empTipText = "未找到相关岗位，\n您可以更换关键字试试看!";
                        } else {
                            empTipText = jsonObject.optString("msg");
                        }
                        showLoadingState(3, empTipText);
                    }
                } catch (JSONException e) {
                    showLoadingState(3, "对不起，没找到您要的信息！");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    // Runs in every case, so the adapter is refreshed and the spinner stopped even
                    // after a parse error.
                    searchAdapter.setData(results);
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * The keyboard is hidden first, even when the search is rejected. The text is not trimmed, so
     * spaces alone pass the empty check. Text equal to the current keyword returns without a
     * reload, for example pressing search again on the unchanged prefilled keyword.
     */
    private void onSearch() {
        hideKeyboard();

        String str = searchEditText.getText().toString();
        if (TextUtils.isEmpty(str)) {
            ToastUtils.showToast("请输入职位名称!");
            return;
        }

        if (str.equals(keyword)) {
            return;
        }

        keyword = str;
        // Resetting the page and flag before loading makes the callback clear the old results and
        // treat the reply as page 1.
        pageIndex = 1;
        defaultText = "";
        showLoadingState(1);
        loadSearchResults();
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
        loadSearchResults();
    }

    @Override
    public void showLoadingState(int curState, String emptyText) {
        super.showLoadingState(curState, emptyText);
        // Only state 2 shows the list; states 2 and 3 show the search box.
        refreshLayout.setVisibility(curState == 2 ? View.VISIBLE : View.GONE);
        searchBoxLayout.setVisibility(curState == 2 || curState == 3 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The clear button is shown only while the search box holds text.
        clearButton.setVisibility(TextUtils.isEmpty(searchEditText.getText().toString()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
