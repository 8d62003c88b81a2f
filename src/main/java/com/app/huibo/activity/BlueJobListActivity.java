/*
 * Lists job search results grouped by company, fetched page by page from the "query_position" API
 * using the conditions passed in by the caller. onCreate builds the views and loads the conditions
 * into searchParams, then requests a location; the first page loads when that callback returns,
 * whatever its result. requestJobs flattens each company's jobs into jobList for the adapter and
 * fills jobSlideList alongside it for the detail slider. Swipe-down reloads page 1 and pull-up
 * appends the next page. FilterBar and the category popup both edit searchParams and trigger
 * reloads, and BatchDeliveryHelper calls back through DeliveryCallback to redraw after a batch
 * delivery.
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
import com.app.huibo.activity.adapter.BlueJobListAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.BatchDeliveryHelper;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.FilterBar;
import com.app.huibo.utils.LocationHelper;
import com.app.huibo.utils.SearchHistoryUtils;
import com.app.huibo.utils.StatParams;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.AreaPickerPopup;
import com.app.huibo.widget.GuideDialog;
import com.app.huibo.widget.SListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 职位搜索的列表
 */
public class BlueJobListActivity extends BaseActivity implements BatchDeliveryHelper.DeliveryCallback {

    /**
     * Shared request parameters: filled from the intent, edited by the filters and the category
     * popup, given fresh paging fields before every request, and exposed through getSearchParams.
     */
    private HashMap<String, String> searchParams = new HashMap<>();
    private SListView listView;
    private BlueJobListAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private FilterBar searchHelper;
    /**
     * Batch-delivery selection for the list; its selection is cleared when page 1 reloads or the
     * list leaves the loaded state.
     */
    private BatchDeliveryHelper dataLoader;
    /**
     * One JSONObject per job with its company's fields copied in; cleared only when page 1 loads
     * successfully.
     */
    private List<JSONObject> jobList = new ArrayList<>();
    private AreaPickerPopup categoryPopup = null;
    private List<String> categories = new ArrayList<>();
    /**
     * Category code preselected when the popup is created; taken from the intent's "code" and
     * cleared after the first popup call, so later openings rely on categories.
     */
    private String selectedCategory = "";
    private TextView keywordText;
    private RelativeLayout titleBar;
    private final int JOB_DETAIL_CODE = 260;
    /**
     * Detail slider entries: one per job, but two for a more-jobs row, so indexes here can run
     * ahead of jobList's.
     */
    private ArrayList<HashMap<String, String>> jobSlideList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_job_list);
        initViews();
        loadSearchParams();
        registerAccountObserver();
    }

    private void initViews() {
        initTitleBar();
        initLoadingViews();
        initLoadingFailViews();
        initList();
        findViewWithClick(R.id.iv_selectJobSort, true);
        keywordText = (TextView) findViewWithClick(R.id.tv_searchKeyword, true);
        titleBar = (RelativeLayout) findView(R.id.rl_title);
        findViewWithClick(R.id.iv_back, true);
        searchHelper = new FilterBar(this, this);
        showLoadingState(1);
    }

    private void initList() {
        listView = (SListView) findViewById(R.id.listView);
        refreshLayout = (SwipeRefreshLayout) findView(R.id.swipeRefreshLayout);
        dataLoader = new BatchDeliveryHelper();
        dataLoader.init(this, null, listView, this);
        adapter = new BlueJobListAdapter(this, dataLoader);
        listView.setSwipeRefreshLayout(refreshLayout);
        listView.setAdapter(adapter);
        listView.setHeaderDividersEnabled(false);
        // Swipe-down restarts at page 1 with an empty updateflag, and the server's new "time"
        // value is stored on success.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
                pageIndex = 1;
                defaultText = "";
                requestJobs();
            }
        });
        listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-up asks for the next page; requestJobs steps pageIndex back if that page
                // fails.
                pageIndex++;
                requestJobs();
            }
        });
    }

    /**
     * 装载过来的搜索条件
     */
    private void loadSearchParams() {
        // Conditions come from the launching intent; "keyword" fills the title search box.
        searchParams = CommonUtils.getParamMap(this);
        keywordText.setText(CommonUtils.getMapValue(searchParams, "keyword"));
        searchParams.put("comeFromThatActivity", getClass().getSimpleName());
        String code = CommonUtils.getMapValue(searchParams, "code");
        // A code of "s5" is treated as an area filter; any other non-empty code is a job category.
        if (!TextUtils.isEmpty(code)) {
            if ("s5".equals(code)) {
                searchParams.put("area", code);
            } else {
                selectedCategory = code;
                searchParams.put("jobsort", selectedCategory);
            }
        }
        String comRewards = CommonUtils.getMapValue(searchParams, "com_rewards");
        if (!TextUtils.isEmpty(comRewards)) {
            searchParams.put("com_rewards", comRewards);
        }
        searchHelper.applyFilters(searchParams.get("area"),
                "",
                searchParams.get("salary_max"),
                searchParams.get("salary_min"),
                searchParams.get("issuetime"),
                "",
                searchParams.get("com_rewards"));
        // The guide dialog shows unless the hide preference is set.
        if (!AppPreferences.getJobListHideGuide()) {
            new GuideDialog(this, "1").show();
        }
        // Without a keyword, the request carries fast_reply "05,06" and FilterBar's fast select is
        // enabled; with a keyword, neither applies.
        if (TextUtils.isEmpty(keywordText.getText().toString())) {
            searchParams.put("fast_reply", "05,06");
        }
        searchHelper.setFastSelectEnabled(TextUtils.isEmpty(keywordText.getText().toString()));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Every click reaches FilterBar first, then this switch handles the title bar buttons.
        searchHelper.onTabClick(id);
        switch (id) {
            case R.id.iv_back:
                // Back closes an open category popup first; only when none is showing does
                // FilterBar handle it.
                if (categoryPopup != null && categoryPopup.isShowing()) {
                    categoryPopup.dismiss();
                } else {
                    searchHelper.onBackPressed();
                }
                break;
            case R.id.tv_searchKeyword:
                CommonUtils.launchActivity(this, HomePageSearchActivity.class);
                // This screen is finished, so the search screen replaces it instead of stacking on
                // top.
                finish();
                break;
            case R.id.iv_selectJobSort:
                showCategoryPopup();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 258 redraws the rows whatever the result; 259 and JOB_DETAIL_CODE act only
        // on RESULT_OK.
        if (requestCode == 258) {
            adapter.notifyDataSetChanged();
        } else if (requestCode == 259) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    searchHelper.addFastReply(data.getStringExtra("addKeyword"));
                }
            }
        } else if (requestCode == JOB_DETAIL_CODE) {
            if (resultCode == RESULT_OK) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 加载职位列表
     */
    public void requestJobs() {
        // These fields are written into the shared map on every call, so the same map is saved as
        // search history on page 1 and handed to buildJobParams for more-jobs rows.
        searchParams.put("page_pageno", "" + pageIndex);
        searchParams.put("page_pagesize", "" + pageSize);
        searchParams.put("updateflag", defaultText);
        searchParams.put("map_x", StatParams.get("2"));
        searchParams.put("map_y", StatParams.get("1"));
        searchParams.put("is_simple", "1");

        ApiClient.request(this, "query_position", searchParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject responseJob = new JSONObject(result);
                    boolean success = responseJob.optBoolean("success");
                    int jobAmount = 0;
                    if (success) {
                        // On the first page, the search is saved, the server "time" is kept as the
                        // updateflag for later pages, and both lists and the selection are cleared
                        // before appending.
                        if (pageIndex <= 1) {
                            SearchHistoryUtils.saveJobSearchHistory(searchParams);
                            pageIndex = 1;
                            defaultText = responseJob.optString("time");
                            jobSlideList.clear();
                            jobList.clear();
                            dataLoader.clearSelection();
                        }
                        JSONObject pageJob = responseJob.optJSONObject("page");
                        JSONArray dataJob = responseJob.optJSONArray("data");
                        // Counts companies, not jobs; this count decides whether the list reports
                        // more data.
                        int pageAll = dataJob.length();
                        // Filter keyword data is refreshed only when the server reports page 1.
                        if ("1".equals(pageJob.optString("page_pageno"))
                                && searchHelper != null) {
                            searchHelper.setPopupData(pageJob.optJSONArray("filter_keywords_list"),
                                    pageJob.optString("blench_keywords"),
                                    pageJob.optString("blench_total"));
                        }
                        for (int i = 0, len = dataJob.length(); i < len; i++) {
                            JSONObject compObj = dataJob.optJSONObject(i);
                            JSONArray jobArray = compObj.optJSONArray("data");
                            int count = compObj.optInt("total_count");
                            String company_id = compObj.optString("company_id");
                            for (int j = 0, size = jobArray.length(); j < size; j++) {
                                JSONObject jobInfo = jobArray.optJSONObject(j);
                                String job_flag = jobInfo.optString("job_flag");
                                String spread_id = jobInfo.optString("spread_id");
                                String searchType = CommonUtils.getMapValue(searchParams, "searchtype");
                                boolean isMoreJob = false;
                                if (j == 2 && count > 3) { // 第3个职位且总数大于3时为更多职位
                                    isMoreJob = true;
                                }
                                // Company fields are copied into each job, so every row of the
                                // flat jobList carries its company's name, logo and flags.
                                jobInfo.put("normal_show", "1");
                                jobInfo.put("searchtype", searchType);
                                jobInfo.put("skip_more_job_flag", "");
                                jobInfo.put("jobsort", CommonUtils.getMapValue(searchParams, "jobsort"));
                                jobInfo.put("totalJob", count);
                                // rowNumber 4 marks the more-jobs row. For a company with
                                // total_count 5 and three jobs returned, the rows get 1, 2 and 4;
                                // with total_count 3 they get 1, 2 and 3.
                                jobInfo.put("rowNumber", isMoreJob ? 4 : j + 1);
                                jobInfo.put("recruit_type", compObj.optString("recruit_type"));
                                jobInfo.put("company_name", compObj.optString("company_name"));
                                jobInfo.put("is_famous", compObj.optString("is_famous"));
                                jobInfo.put("is_top", compObj.optString("is_top"));
                                jobInfo.put("issue_time", compObj.optString("issue_time"));
                                jobInfo.put("company_id", company_id);
                                jobInfo.put("company_bright_spot", compObj.optString("company_bright_spot"));
                                jobInfo.put("logo_path", compObj.optString("logo_path"));
                                // Each job gets a slider entry built from its job_flag; search
                                // parameters are attached only for the more-jobs row.
                                jobSlideList.add(JobDetailSlideActivity.buildJobParams(
                                        JobListActivity.class.getSimpleName(),
                                        job_flag, spread_id, "",
                                        isMoreJob ? searchParams : null));
                                if (isMoreJob) {
                                    // The more-jobs row adds a second entry with an empty job flag
                                    // plus the search parameters.
                                    jobSlideList.add(JobDetailSlideActivity.buildJobParams(
                                            JobListActivity.class.getSimpleName(),
                                            "", spread_id,
                                            "", searchParams));
                                }
                                jobList.add(jobInfo);
                            }
                        }
                        jobAmount = pageAll;// 显示公司数
                    } else {
                        jobAmount = 0;
                    }
                    // A failed later page rolls pageIndex back, so the next pull-up asks for the
                    // same page again.
                    if (!success && pageIndex > 1) pageIndex--;
                    // More data is signalled only when this page held at least one company.
                    listView.onLoadDataOver(success, jobAmount > 0);
                    // Rows already loaded stay visible when a later page fails, with a toast. With
                    // no rows, the failure view shows either the no-result text or the server's
                    // "msg".
                    if (jobList.size() > 0) {
                        showLoadingState(2);
                        if (!success) {
                            ToastUtils.showToast("加载数据失败!");
                        }
                    } else {
                        String errorMessage;
                        if (success) {
                            errorMessage = "哎呀，没有搜到职位，修改关键字或筛选条件重新试试！";
                        } else {
                            errorMessage = responseJob.optString("msg");
                        }
                        showLoadingState(3, errorMessage);
                    }
                } catch (Exception e) {
                    // Any exception lands here, including a missing "page" or "data" in a
                    // successful response, and shows the failure view.
                    showLoadingState(3, "对不起，没找到您要的信息");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    // Runs on every outcome, so the spinner always stops and the adapter always
                    // gets the current jobList, even after an error.
                    refreshLayout.setRefreshing(false);
                    if (adapter != null) {
                        adapter.setData(jobList);
                    }
                }
            }
        });
    }

    /**
     * 跳转到详情页
     *
     * @param jobflag  职位的flag
     * @param compJobs 公司旗下的职位
     */
    public void openJobDetail(String jobflag, String compJobs) {
        // Passes the whole jobSlideList along with the flag; the detail result comes back through
        // onActivityResult under JOB_DETAIL_CODE.
        JobDetailSlideActivity.startJobDetailList(this, jobflag, compJobs, "", JOB_DETAIL_CODE, jobSlideList);
        StatParams.putFlag(jobflag);
    }

    /**
     * 重新加载页面
     */
    public void reloadList() {
        showLoadingState(1);
        pageIndex = 1;
        defaultText = "";
        // jobList and jobSlideList are only cleared once page 1 comes back successfully.
        requestJobs();
    }

    /**
     * Toggles the category popup: it is created and shown on first use, then dismissed, or reshown
     * with the last chosen categories. Every call resets FilterBar's tabs and clears
     * selectedCategory.
     */
    private void showCategoryPopup() {
        if (categoryPopup == null) {
            // New
            categoryPopup = new AreaPickerPopup(this, "blue_job_category", categories, selectedCategory);
            categoryPopup.showAsDropDown(titleBar);
            categoryPopup.setOnRegionSelectedListener(new AreaPickerPopup.OnRegionSelectedListener() {
                @Override
                public void onSelected(List<String> area) {
                    if (area != null) {
                        categories = area;
                        // The fourth element of the selection is sent as jobsort; the whole
                        // selection is kept in categories to restore the popup next time.
                        searchParams.put("jobsort", area.get(3));
                        reloadList();
                    }
                    // Dismissed after any selection, including a null one that leaves the search
                    // unchanged.
                    categoryPopup.dismiss();
                }
            });
        } else if (categoryPopup.isShowing()) {
            categoryPopup.dismiss();
        } else {
            categoryPopup.showAsDropDown(titleBar);
            categoryPopup.updateSelection(categories);
        }
        searchHelper.updateTabs(0);
        selectedCategory = "";
    }

    /**
     * 注册回调，回调时加载职位列表
     */
    private void registerAccountObserver() {
        // The first page load waits for this callback, which runs whether or not a location was
        // obtained; map_x and map_y are then read from StatParams.
        LocationHelper.getInstance().requestLocation(this, new LocationHelper.LocationCallback() {
            @Override
            public void onLocationResult(boolean success) {
                requestJobs();
            }
        });
    }

    public HashMap<String, String> getSearchParams() {
        return searchParams;
    }

    /**
     * Does not call super, so the back key does not finish the activity here; FilterBar handles it
     * and any open popup is closed.
     */
    @Override
    public void onBackPressed() {
        searchHelper.onBackPressed();
        if (categoryPopup != null && categoryPopup.isShowing()) {
            categoryPopup.dismiss();
        }
    }

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        reloadList();
    }

    @Override
    public void showLoadingState(int loadingStatus, String loadFailReason) {
        super.showLoadingState(loadingStatus, loadFailReason);
        // The list is visible only in state 2; any other state hides it and clears the batch
        // selection.
        refreshLayout.setVisibility(loadingStatus == 2 ? View.VISIBLE : View.GONE);
        if (2 != loadingStatus) {
            dataLoader.clearSelection();
        }
    }

    @Override
    public void onSuccess() {
        // Called after a batch delivery; the helper is given jobList, then the rows are redrawn.
        dataLoader.handleDeliveryResult(jobList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showMessage(String message) {
        super.showLoading(message);
    }

    @Override
    public void onFinished() {
        super.dismissLoading();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen resets FilterBar's tabs and closes the category popup.
        searchHelper.updateTabs(0);
        if (categoryPopup != null && categoryPopup.isShowing()) {
            categoryPopup.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the filter bar and slider data and releases the helper; searchHelper and
        // dataLoader are null from here on.
        searchHelper = null;
        jobSlideList.clear();
        dataLoader.release();
        dataLoader = null;
    }
}
