/*
 * Shows a paged, pull-to-refresh list of job positions fetched from the server, and opens a
 * swipeable detail view over them. The listeners set up in bindListeners drive loadPositions: a
 * pull-down resets pageIndex to 1 and clears defaultText, and a pull-up advances pageIndex. A
 * first-page response replaces two parallel lists and later pages extend them: positionList feeds
 * the adapter and jobItems feeds the detail screen, so index i means the same job in both.
 * showLoadingState hides the list in every state except content.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.BlueMorePositionsAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.StatParams;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.SListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BlueMorePositionsActivity extends BaseActivity {

    //跳转详请页面使用的code | Code for redirection to details page
    private final int requestCode = 0x102;

    private SListView listView;
    private BlueMorePositionsAdapter adapter = null;
    private List<JSONObject> positionList = new ArrayList<>();
    private HashMap<String, String> params = new HashMap<>();   //网络请求参数 | Network request parameters
    private SwipeRefreshLayout swipeRefreshLayout;      //刷新控件 | Refresh controls

    /**
     * Detail-screen parameters built from each job's job_flag and spread_id, handed whole to
     * JobDetailSlideActivity so it can page across everything loaded so far.
     */
    private ArrayList<HashMap<String, String>> jobItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_job_more_list);
        // initViews must run before initData because it assigns listView and swipeRefreshLayout,
        // which the showLoadingState override and the response callback dereference.
        initViews();
        initData();
    }

    public void initViews(){
        initTitleBar();
        initLoadingViews();
        initLoadingFailViews();
        bindListeners();
    }

    private void initData(){
        //首次进来时显示数据加载提示 | Display data loading prompts when entering for the first time
        showLoadingState(1);
        // The map is rebuilt from the launching context, and its comeFromThatActivity entry
        // decides which command loadPositions sends.
        params = CommonUtils.getParamMap(this);
        String title = "更多职位";
        this.setTitle2(title);
        loadPositions();
    }

    private void bindListeners(){
        listView = (SListView) findViewById(R.id.listView);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        listView.setSwipeRefreshLayout(swipeRefreshLayout);
        adapter = new BlueMorePositionsAdapter(this);
        listView.setAdapter(adapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                pageIndex = 1;
                defaultText = "";
                loadPositions();
            }
        });
        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                pageIndex++;
                loadPositions();
            }
        });
    }

    public void loadPositions(){
        String cmd;
        // Coming from BlueHomePageFragment sends simple_job_recommend_offset with offset 10; any
        // other source sends query_position_offset with offset 3.
        String comefromThatActivity = CommonUtils.getMapValue(params,"comeFromThatActivity");
        if (comefromThatActivity.equals(BlueHomePageFragment.class.getSimpleName())){
            cmd = "simple_job_recommend_offset";
            params.put("offset","10");
        }else {
            cmd = "query_position_offset";
            params.put("offset","3");
        }
        params.put("updateflag", defaultText);
        params.put("is_simple", "1");
        params.put("page_pagesize", pageSize + "");
        params.put("page_pageno", pageIndex + "");
        // The page is captured because pageIndex may change from another pull-down or pull-up
        // before this asynchronous response arrives.
        final int requestPage = pageIndex;
        ApiClient.request(this, cmd, params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject dataJson = new JSONObject(result);
                    boolean success = dataJson.optBoolean("success");
                    int dataLen = 0;
                    if(success) {
                        // A first-page response restarts the list: the server's "time" becomes the
                        // updateflag sent with later pages, and earlier items are dropped from
                        // both lists.
                        if (requestPage <= 1) {
                            //下拉置顶刷新时重新设置defaultText，加载更多时不需要 | Reset defaultText when scrolling to top refresh, no need for more loading
                            pageIndex = 1;
                            defaultText = dataJson.optString("time");
                            jobItems.clear();
                            positionList.clear();
                        }
                        JSONArray jobs = dataJson.getJSONArray("data");
                        dataLen = jobs.length();
                        for (int i = 0; i < dataLen; i++) {
                            JSONObject data = jobs.optJSONObject(i);
                            jobItems.add(JobDetailSlideActivity.buildJobParams("", data.optString("job_flag") ,data.optString("spread_id"), "", null));
                            positionList.add(data);
                        }
                    } else if (requestPage > 1 && pageIndex == requestPage) {
                        pageIndex--;
                    }
                    listView.onLoadDataOver(success, dataLen > 0);
                    // With items already shown, a failure only raises a toast. With none, the
                    // message state shows "no more data" on success or the server's msg on
                    // failure.
                    if (positionList.size() > 0) {
                        showLoadingState(2);
                        if (!success) ToastUtils.showToast("加载数据失败!");
                    }else {
                        String msg = success ? "没有更多数据!" : dataJson.optString("msg");
                        showLoadingState(3, msg);
                    }
                }catch (Exception e){
                    if (requestPage > 1 && pageIndex == requestPage) {
                        pageIndex--;
                    }
                    showLoadingState(3, "对不起，没找到您要的信息！");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                }finally {
                    // Runs on every outcome, including parse errors, so the spinner always stops
                    // and the adapter always receives the current list.
                    swipeRefreshLayout.setRefreshing(false);
                    adapter.setData(positionList);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rows are redrawn only when the detail screen started by openJobDetail returns RESULT_OK.
        if (requestCode == this.requestCode && resultCode == RESULT_OK){
            adapter.notifyDataSetChanged();
        }
    }

    public void openJobDetail(final String jobFlag, final String spreadId){
        JobDetailSlideActivity.startJobDetailList(this, jobFlag, spreadId, "", requestCode, jobItems);
        StatParams.putFlag(jobFlag);
    }

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        showLoadingState(1);
        // Retrying after a failure starts over like a pull-down: page 1 with an empty updateflag.
        pageIndex = 1;
        defaultText = "";
        loadPositions();
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    @Override
    public void showLoadingState(int loadingState, String noDataMsg){
        // Only state 2 shows the refresh layout and the list; every other state hides them.
        super.showLoadingState(loadingState, noDataMsg);
        //决定搜索结果列表的显示与否 | Decide on whether the search results list is displayed or not
        swipeRefreshLayout.setVisibility(loadingState == 2 ? View.VISIBLE : View.GONE);
    }
}
