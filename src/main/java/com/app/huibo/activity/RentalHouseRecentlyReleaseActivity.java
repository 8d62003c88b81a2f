/*
 * Lists the rental houses published by one person, whose id comes from the "getPersonId" extra
 * that the detail screen sets. fetchHouses requests "get_myrent_list" with the id appended to the
 * request name, and is called from the first load, from pull-to-refresh and from the failure
 * retry. Each successful response replaces the shared objects list, and the finally step always
 * hands that list to the adapter and stops the refresh spinner.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.RentalHouseAdapter2;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.widget.SListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RentalHouseRecentlyReleaseActivity extends BaseActivity{

    private SwipeRefreshLayout refreshLayout;
    private RentalHouseAdapter2 adapter;                             //Adapter
    /**
     * Shared between fetchHouses and the adapter; it is cleared and refilled on each successful
     * response.
     */
    private List<JSONObject> objects = new ArrayList<>();
    private String personId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rental_house_recently_release);
        initViews();
        loadPersonData();
    }

    private void initViews(){
        initTitleBar();
        initLoadingFailViews();
        initLoadingViews();
        setupList();
    }

    /**
     * A missing or empty person id shows the error state, and no request is sent.
     */
    private void loadPersonData(){
        Intent intent = getIntent();
        personId = intent.getStringExtra("getPersonId");
        if(TextUtils.isEmpty(personId)){
            showLoadingState(3,"对不起，没找到您要的信息！");
            return;
        }
        setTitle2("在招房源");
        showLoadingState(1);
        fetchHouses();
    }

    @Override
    public void onBackClick(){
        super.onBackClick();
        finish();
    }

    @Override
    public void onLoadingFailClick(){
        super.onLoadingFailClick();
        // A retry is only sent when a person id exists; otherwise the same error state is shown
        // again.
        if(TextUtils.isEmpty(personId)){
            showLoadingState(3,"对不起，没找到您要的信息！");
            return;
        }
        showLoadingState(1);
        fetchHouses();
    }

    private void setupList() {
        SListView listView = (SListView) findViewById(R.id.listView);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        adapter = new RentalHouseAdapter2(this);
        listView.setAdapter(adapter);
        listView.setSwipeRefreshLayout(refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                fetchHouses();
            }
        });
    }

    private void fetchHouses() {
        // The person id is appended to the request name itself, so no parameter map is passed.
        String url = "get_myrent_list" + "&person_id="+personId;
        ApiClient.request(this, url, null, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {//请求成功
                        JSONObject data = jsonObject.optJSONObject("data");
                        JSONArray jsonArray = data.optJSONArray("list");
                        // 刷新时替换旧数据
                        objects.clear();
                        for(int i =0;i<jsonArray.length();i++){
                            objects.add(jsonArray.optJSONObject(i));
                        }
                        showLoadingState(2);
                    } else {
                        showLoadingState(3, jsonObject.optString("msg"));
                    }
                } catch (Exception e) {
                    showLoadingState(3,"对不起，没找到您要的信息");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    // This runs on both success and failure; after an unsuccessful response the
                    // list keeps its previous rows.
                    adapter.setData(objects);
                    refreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }


    @Override
    public void showLoadingState(int state, String errorMsg) {
        super.showLoadingState(state, errorMsg);
        // The list area is shown only in state 2, so the loading and error states hide it.
        refreshLayout.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
    }
}
