/*
 * Shows jobs near the user's location, grouped by company, from the "map_search" API, with
 * pull-down refresh, pull-up paging and batch delivery through BatchDeliveryHelper. At startup the
 * saved filters are loaded into params, then locate() gets the position and triggers the first
 * loadJobs. Changing the address (request 257) or the filters (request 258) resets paging and
 * reloads. Each response is flattened into two lists: jobs, the JSON rows given to the adapter,
 * and jobList, parameter maps for job detail pages. params is shared by the filter loader, the
 * page request and the folded detail entries.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.NearWorkJobAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.BatchDeliveryHelper;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.LocationHelper;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.StatParams;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.SListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近的工作页面
 */
public class NearWorkListActivity extends BaseActivity implements BatchDeliveryHelper.DeliveryCallback {

    private NearWorkJobAdapter adapter;
    private SListView listView;
    private TextView addressText;
    private BatchDeliveryHelper loadMoreHelper;
    private RelativeLayout addressLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * address, mapX and mapY hold the current location text and coordinates, from locate() or the
     * address picker. conditionJson is the raw saved filter text handed to the filter screen.
     */
    private String address, mapX, mapY, conditionJson;
    private final int addressRequestCode = 257, conditionRequestCode = 258;
    /**
     * Flattened job rows with company fields copied in; this is what the adapter renders.
     */
    private List<JSONObject> jobs = new ArrayList<>();
    /**
     * Built in step with jobs, but one extra load-more entry follows each folded company's third
     * job, so its length can exceed that of jobs.
     */
    public ArrayList<HashMap<String, String>> jobList = new ArrayList<>();
    /**
     * Parameters for map_search. The filter keys persist across pages, and the same map is
     * attached to the folded entries in jobList.
     */
    public HashMap<String, String> params = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_work_list);
        initViews();
        initData();
    }

    private void initViews() {
        initTitleBar();
        initLoadingFailViews();
        initLoadingViews();
        initListView();
        addressLayout = findView(R.id.rl_address);
        addressText = findView(R.id.tv_addressAndSize);
        findViewWithClick(R.id.btn_addressChange, true);
    }

    private void initData() {
        showLoadingState(1);
        setTitle2("附近的工作");
        setRightText("筛选");
        loadConditions();
        locate();
        // Tags the shared params map with this screen's name; the map travels with the folded
        // entries in jobList.
        params.put("comeFromThatActivity", NearWorkListActivity.class.getSimpleName());
    }

    private void initListView() {
        listView = findViewById(R.id.listView);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        listView.setSwipeRefreshLayout(swipeRefreshLayout);
        loadMoreHelper = new BatchDeliveryHelper();
        // The helper is created before the adapter because the adapter takes it in its
        // constructor.
        loadMoreHelper.init(this, null, listView, this);
        adapter = new NearWorkJobAdapter(this, loadMoreHelper);
        listView.setAdapter(adapter);
        //下拉刷新数据
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                // Pull-down restarts at page 1 and clears the update flag, so the response's
                // "time" becomes the new flag and the lists are replaced.
                pageIndex = 1;
                defaultText = "";
                loadJobs();
            }
        });

        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-up asks for the next page; loadJobs steps pageIndex back if that page
                // fails.
                pageIndex++;
                loadJobs();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_addressChange:
                HashMap<String, String> params = new HashMap<>();
                // The current location goes to the map screen, which returns a new address and
                // coordinates under request code 257.
                params.put("address", address);
                params.put("map_x", mapX);
                params.put("map_y", mapY);
                params.put(BaiDuNavigationActivity.mapLayoutKey, "2");
                CommonUtils.launchActivityWithParamsForResult(this,
                        BaiDuNavigationActivity.class, params, addressRequestCode);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == addressRequestCode && resultCode == RESULT_OK) {//地址
            address = data.getStringExtra("address");
            mapX = data.getStringExtra("mapX");
            mapY = data.getStringExtra("mapY");
            addressText.setText("你的位置：" + address);
            // A new location invalidates every loaded page, so paging, the flag and both lists are
            // reset before the loading view and the fresh request.
            pageIndex = 1;
            defaultText = "";
            jobs.clear();
            jobList.clear();
            showLoadingState(1);
            loadJobs();
        } else if (requestCode == conditionRequestCode && resultCode == RESULT_OK) {//搜索条件
            // Rereads the filters from the file the filter screen has just written, then reloads
            // from page 1.
            loadConditions();
            pageIndex = 1;
            defaultText = "";
            jobs.clear();
            jobList.clear();
            showLoadingState(1);
            loadJobs();
        } else if (requestCode == 260 && resultCode == RESULT_OK) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends the page request with the current page, flag, filters and coordinates. On success it
     * flattens each company's nested "data" array into job rows and copies company fields onto
     * every row.
     */
    private void loadJobs() {
        params.put("page_pageno", "" + pageIndex);
        params.put("page_pagesize", "" + pageSize);
        params.put("updateflag", defaultText);
        params.put("map_x", mapY);
        params.put("map_y", mapX);
        ApiClient.request(this, "map_search", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                boolean success = false;
                int dataLength = 0;
                try {
                    JSONObject json = new JSONObject(result);
                    success = json.optBoolean("success");
                    if (success) {
                        // On the first page, the server "time" is stored as the update flag for
                        // later pages, and old rows are dropped so this page replaces them.
                        if (pageIndex <= 1) {
                            pageIndex = 1;
                            defaultText = json.optString("time");
                            jobList.clear();
                            jobs.clear();
                        }
                        JSONArray dataArray = json.optJSONArray("data");
                        dataLength = dataArray.length();
                        for (int i = 0; i < dataLength; i++) {
                            JSONObject companyJson = dataArray.optJSONObject(i);
                            JSONArray jobsArray = companyJson.optJSONArray("data");
                            int totalRecruiting = companyJson.optInt("total_count");//公司总招聘数量
                            String companyId = companyJson.optString("company_id");
                            boolean isFold;
                            for (int j = 0; j < jobsArray.length(); j++) {
                                JSONObject jobJson = jobsArray.optJSONObject(j);
                                String jobId = jobJson.optString("job_flag");
                                // A company with more than three openings is folded at its third
                                // listed job, which gets rowNumber 4 and is followed by a
                                // load-more entry. Example: total_count 5 with three rows gives
                                // rowNumbers 1, 2 and 4, while total_count 3 gives 1, 2 and 3.
                                isFold = j == 2 && totalRecruiting > 3;
                                // Company fields are copied onto each row so every adapter row can
                                // render on its own.
                                jobJson.put("totalJob", totalRecruiting);
                                jobJson.put("rowNumber", isFold ? 4 : j + 1);
                                jobJson.put("recruit_type",
                                        companyJson.optString("recruit_type"));
                                jobJson.put("company_name",
                                        companyJson.optString("company_name"));
                                jobJson.put("is_famous", companyJson.optString("is_famous"));
                                jobJson.put("map_x", companyJson.optString("map_x"));
                                jobJson.put("map_y", companyJson.optString("map_y"));
                                jobJson.put("company_id", companyJson.optString("company_id"));
                                jobJson.put("company_bright_spot",
                                        companyJson.optString("company_bright_spot"));
                                jobJson.put("logo_path", companyJson.optString("logo_path"));
                                jobList.add(JobDetailSlideActivity.buildJobParams(
                                        NearWorkListActivity.class.getSimpleName(),
                                        jobId, "", "", isFold ? params : null));
                                if (isFold) {//加载更多按钮
                                    jobList.add(JobDetailSlideActivity.buildJobParams(
                                            JobListActivity.class.getSimpleName(),
                                            "", "", "", NearWorkListActivity.this.params));
                                }

                                jobs.add(jobJson);
                            }
                        }
                    }
                    // A failed later page steps pageIndex back, so the next pull-up asks for the
                    // same page again.
                    if (!success && pageIndex > 1) pageIndex--;
                    listView.onLoadDataOver(success, dataLength > 0);
                    // If rows exist they stay visible and a failure only shows a toast. With no
                    // rows, an empty or error state is shown, using the server "msg" on failure.
                    if (jobs.size() > 0) {
                        showLoadingState(2);
                        if (!success) {
                            ToastUtils.showToast("加载数据失败!");
                        }
                    } else {
                        String msg = success ? "暂无信息！" : json.optString("msg");
                        showLoadingState(3, msg);
                        addressLayout.setVisibility(success ? View.VISIBLE : View.GONE);
                        setRightVisible(success);
                    }
                } catch (JSONException e) {
                    showLoadingState(3, "对不起，没找到您要的信息！");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    swipeRefreshLayout.setRefreshing(false);
                    adapter.setData(jobs, mapX, mapY);
                }
            }
        });
    }

    @Override
    public void showLoadingState(int state, String msg) {
        super.showLoadingState(state, msg);
        swipeRefreshLayout.setVisibility(2 == state ? View.VISIBLE : View.GONE);
        addressLayout.setVisibility(2 == state ? View.VISIBLE : View.GONE);
        setRightVisible(2 == state);
        if (2 != state) {
            loadMoreHelper.clearSelection();
        }
    }

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        showLoadingState(1);
        if (TextUtils.isEmpty(mapX) || TextUtils.isEmpty(mapY)) {
            locate();
        } else {
            loadJobs();
        }
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        // The filter screen gets the last saved filter text and answers under request code 258.
        CommonUtils.launchActivityWithExtraForResult(this,
                NearWorkConditionActivity.class, "nearWorkCondition", conditionJson, conditionRequestCode);
    }

    private void locate() {
        LocationHelper.getInstance().requestLocation(this, new LocationHelper.LocationCallback() {
            @Override
            public void onLocationResult(boolean success) {
                // On success the address and coordinates are read from StatParams and the first
                // page is requested. On failure an error state asks the user to check location
                // permission.
                if (success) {
                    address = StatParams.get("3");
                    addressText.setText("你的位置：" + address);
                    mapX = StatParams.get("1");
                    mapY = StatParams.get("2");
                    loadJobs();
                } else {
                    showLoadingState(3,
                            "对不起，无法获取您的位置信息，\n请检查是否开启定位权限！");
                }
            }
        });
    }

    /**
     * Reads the saved filter file and maps its keys onto the request params: distanceCode (default
     * "4"), refreshTimeCode, callingsCode, salary and job. Missing keys become "". Unparseable
     * JSON throws before any put, so params keep their earlier values.
     */
    private void loadConditions() {
        try {
            conditionJson = FileUtils.readFile(AppPaths.nearbyJobSearchFile);
            JSONObject json = !TextUtils.isEmpty(conditionJson) ?
                    new JSONObject(conditionJson) : new JSONObject();
            String distance = json.optString("distanceCode");
            params.put("distance", TextUtils.isEmpty(distance) ? "4" : distance);
            params.put("issuetime", json.optString("refreshTimeCode"));
            params.put("calling_ids", json.optString("callingsCode"));
            params.put("min_salary", json.optString("salary"));
            params.put("keyword", json.optString("job"));

        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    @Override
    public void onSuccess() {
        loadMoreHelper.handleDeliveryResult(jobs);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showMessage(String msg) {
        super.showLoading(msg);
    }

    @Override
    public void onFinished() {
        super.dismissLoading();

    }

    @Override
    protected void onDestroy() {
        // Clears the shared job list and releases the delivery helper.
        super.onDestroy();
        jobList.clear();
        loadMoreHelper.release();
        loadMoreHelper = null;
    }
}
