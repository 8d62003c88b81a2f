package com.app.huibo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.InterviewNoteAdapter;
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

public class InterviewNoteActivity extends BaseActivity{

    private SwipeRefreshLayout refreshLayout;
    private SListView listView = null;
    private InterviewNoteAdapter adapter = null;
    private List<JSONObject> invites = new ArrayList<>();
    private HashMap<String, String> requestParams = new HashMap<>();

    private TextView remindText;                    //提示文本
    private Button searchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interview_note);
        initViews();
        loadInterviews();
        showLoadingState(1);
    }

    private void initViews(){
        initTitleBar();
        initLoadingFailViews();
        initLoadingViews();

        setupListView();

        remindText = (TextView) findView(R.id.tv_remind);
        searchButton = (Button) findViewWithClick(R.id.btn_noDataSearch, true);
        setTitle2("面试通知");
    }

    private void setupListView(){
        listView = (SListView) findView(R.id.listView);
        refreshLayout = (SwipeRefreshLayout) findView(R.id.swipeRefreshLayout);
        listView.setSwipeRefreshLayout(refreshLayout);
        adapter = new InterviewNoteAdapter(this);
        listView.setAdapter(adapter);

        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                // Next page: rows are appended, and "updateflag" from the last first-page response
                // is sent unchanged.
                pageIndex = pageIndex + 1;
                loadInterviews();
            }
        });


        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                // Reset to page 1 and clear "updateflag". The list itself is cleared only when
                // this response succeeds.
                pageIndex = 1;
                defaultText = "";
                loadInterviews();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.btn_noDataSearch:
                CommonUtils.launchActivity(this, HomePageSearchActivity.class);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 17 results carry a reply status under "data" and the invite id under "invite_id",
        // matching what the detail screen returns. The matching row is updated in place instead of
        // reloading the list.
        if (requestCode == 17 && resultCode == Activity.RESULT_OK && data != null){
            String status = data.getStringExtra("data");
            String inviteId = data.getStringExtra("invite_id");

            // An empty status means no reply was made on the detail screen, so nothing changes.
            if (!TextUtils.isEmpty(status)) {
                for (int i = 0; i < invites.size(); i++) {
                    JSONObject jsonObjectTemp =  invites.get(i);
                    if (inviteId.equals(jsonObjectTemp.optString("invite_id"))) {
                        try {
                            //局部更新invites指定位置的item的回复状态
                            jsonObjectTemp.put("re_status", Integer.valueOf(status));
                        } catch (JSONException e) {
                            ExceptionLog.logMessage(e.getLocalizedMessage());
                        }
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void loadInterviews(){
        // requestParams is reused by every request and must be cleared first.
        requestParams.clear();
        requestParams.put("page_pageno", pageIndex+"");
        requestParams.put("page_pagesize", pageSize + "");
        requestParams.put("updateflag", defaultText);

        ApiClient.request(InterviewNoteActivity.this, "invite_list", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                int dataSize = 0;
                boolean pageLoaded = false;
                try {
                    JSONObject json = new JSONObject(result);
                    boolean success = json.getBoolean("success");
                    if (success){
                        // Only a successful first page replaces the list. It also stores the
                        // server's "time", which later page requests send as "updateflag". A
                        // failed refresh keeps the old rows.
                        if (pageIndex <= 1){
                            pageIndex = 1;
                            defaultText = json.optString("time");
                            invites.clear();
                        }
                        JSONArray jsonArray = json.getJSONArray("data");
                        dataSize = jsonArray.length();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            invites.add(jsonObject);
                        }
                        pageLoaded = true;
                    }
                    // The second argument is false when this page brought no rows.
                    listView.onLoadDataOver(success, dataSize > 0);

                    // An empty list shows state 3 with either the no-data hint or the server's
                    // message. A non-empty list stays visible even when this page failed, and only
                    // a toast reports it.
                    if (invites.size() == 0){
                        String message = "";
                        if (success){
                            message = "没有面试通知显示,去找找自己心仪的职位投递吧！";
                        }else {
                            message = json.optString("msg");
                        }
                        showLoadingState(3, message);
                    }else {
                        showLoadingState(2);
                        if (!success){
                            ToastUtils.showToast("加载数据失败!");
                        }
                    }
                } catch (Exception e) {
                    showLoadingState(3, "对不起，没找到您要的信息");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    if (!pageLoaded && pageIndex > 1){
                        pageIndex = pageIndex - 1;
                    }
                    refreshLayout.setRefreshing(false);
                    adapter.setData(invites);
                }
            }
        });
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        // RESULT_OK tells the caller only that at least one invitation was loaded.
        if (invites.size()>0){
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        if (invites.size()>0){
            setResult(Activity.RESULT_OK);
        }
        finish();
        super.onBackPressed();
    }

    @Override
    public void showLoadingState(int state, String message) {
        super.showLoadingState(state,message);
        // State 2 shows the list and hint. State 3 shows the search button only while the network
        // is connected.
        refreshLayout.setVisibility(state==2?View.VISIBLE:View.GONE);
        remindText.setVisibility(state==2?View.VISIBLE:View.GONE);
        searchButton.setVisibility(state==3 && CommonUtils.isNetworkConnected()?View.VISIBLE:View.GONE);
    }

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        // Same reset as swipe-down, but shows the full loading state.
        pageIndex = 1;
        defaultText = "";
        showLoadingState(1);
        loadInterviews();
    }
}
