/*
 * Shows job application records as a paged list. loadRecords posts the page number, page size and
 * an update flag to apply_list. Its callback appends each returned record to deliveryRecords and a
 * matching job-parameter map to recordItems, then hands the records to the adapter. Pull-up
 * fetches the next page, while swipe-down and the retry action restart from page 1 with an empty
 * flag. The two lists stay index-aligned so openJobDetail can give recordItems to the detail
 * screen.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.ResumeDeliveryAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.StatParams;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.GuideDialog;
import com.app.huibo.widget.SListView;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 投递记录
 */
public class ResumeDeliveryRecordActivity extends BaseActivity {

  private SListView recordListView;
  private SwipeRefreshLayout refreshLayout;
  private Button noDataButton;
  private TextView postDeleteReminder;

  /**
   * Raw record objects from every loaded page, in load order; this is the list the adapter
   * displays.
   */
  private List<JSONObject> deliveryRecords = new ArrayList<>();
  /**
   * One job-parameter map per record, in the same order as deliveryRecords, so the detail screen
   * can page through the same records.
   */
  private ArrayList<HashMap<String, String>> recordItems = new ArrayList<>();
  private ResumeDeliveryAdapter adapter = null;
  /**
   * Request code used when opening job details; onActivityResult only reacts to results that carry
   * it.
   */
  private final int requestCode = 0x102;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_resume_delivery_record);
    initViews();
    loadRecords();
    showLoadingState(1);
  }

  private void initViews() {
    initTitleBar();
    initLoadingFailViews();
    initLoadingViews();
    setTitle2("投递记录");
    /*首次进入投递记录列表*/
    if (!AppPreferences.getResumeRecordGuideFlag()) {
      GuideDialog guideDialog = new GuideDialog(this, "10");
      guideDialog.show();
    }
    noDataButton = (Button) findView(R.id.btn_noDataSearch);
    postDeleteReminder = (TextView) findView(R.id.tv_postDeleteReminder);
    noDataButton.setOnClickListener(this);

    initListView();
  }

  private void initListView() {
    recordListView = (SListView) findView(R.id.listView);
    refreshLayout = (SwipeRefreshLayout) findView(R.id.swipeRefreshLayout);
    recordListView.setSwipeRefreshLayout(refreshLayout);

    adapter = new ResumeDeliveryAdapter(this);
    recordListView.setAdapter(adapter);

    recordListView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
      @Override public void onRefresh() {
        // Pull-up asks for the next page; if that load fails, the callback steps pageIndex back so
        // the same page is requested again.
        pageIndex++;
        loadRecords();
      }
    });

    refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override public void onRefresh() {
        refreshLayout.setRefreshing(true);
        // Swipe-down restarts from page 1 with an empty flag, so the next successful response
        // replaces both lists and stores a fresh flag.
        pageIndex = 1;
        defaultText = "";
        loadRecords();
      }
    });
  }

  @Override public void onClick(View v) {
    super.onClick(v);
    int id = v.getId();
    if (id == R.id.btn_noDataSearch) {
      CommonUtils.launchActivity(this, HomePageSearchActivity.class);
      finish();
    }
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A matching OK result only redraws the rows already loaded; nothing is fetched again.
    if (requestCode == this.requestCode && resultCode == RESULT_OK) {
      adapter.notifyDataSetChanged();
    }
  }

  private void loadRecords() {
    HashMap<String, String> paramMap = new HashMap<>();
    paramMap.put("page_pageno", pageIndex + "");
    paramMap.put("page_pagesize", pageSize + "");
    // The flag is empty on a fresh first-page load; afterwards it holds the time value from that
    // response, so every later page sends the same value.
    paramMap.put("updateflag", defaultText);

    ApiClient.request(this, "apply_list", paramMap, new StringCallback() {
      @Override public void onResult(String result) {
        try {
          JSONObject jsonObject = new JSONObject(result);
          boolean success = jsonObject.optBoolean("success");
          int size = 0;

          if (success) {
            // A first-page result replaces the lists instead of appending to them, and this is the
            // only place the update flag is refreshed.
            if (pageIndex <= 1) {
              deliveryRecords.clear();
              defaultText = jsonObject.optString("time");
              recordItems.clear();
            }
            JSONArray dataArray = jsonObject.optJSONArray("data");
            // If the response has no data array this call throws, and the catch block shows state
            // 3 with a generic message.
            size = dataArray.length();

            JSONObject record;
            for (int i = 0; i < dataArray.length(); i++) {
              record = dataArray.optJSONObject(i);
              recordItems.add(
                  JobDetailSlideActivity.buildJobParams("", record.optString("job_flag"), "", "",
                      null));
              deliveryRecords.add(record);
            }
          } else if (pageIndex > 1) {
            // For example, a failed page 3 leaves pageIndex at 2, so the next pull-up asks for
            // page 3 again; a failed first page stays at 1.
            pageIndex--;
          }

          recordListView.onLoadDataOver(success, size > 0);

          // Rows already shown are kept after a failed later page and only a toast appears; with
          // no rows, state 3 shows either the empty-list text or the server's msg.
          if (deliveryRecords.size() > 0) {
            showLoadingState(2);
            if (!success) {
              ToastUtils.showToast("加载数据失败!");
            }
          } else {
            String messageText =
                success ? "没有投递记录显示，去找找自己心仪的职位投递吧！" : jsonObject.optString("msg");
            showLoadingState(3, messageText);
          }
        } catch (Exception e) {
          showLoadingState(3, "对不起，没找到您要的信息");
          ExceptionLog.logMessage(e.getLocalizedMessage());
        } finally {
          // Runs on success, failure and parse errors alike, so the spinner always stops and the
          // adapter always gets the current list.
          refreshLayout.setRefreshing(false);
          adapter.setData(deliveryRecords);
        }
      }
    });
  }

  @Override public void onLoadingFailClick() {
    super.onLoadingFailClick();
    pageIndex = 1;
    defaultText = "";
    showLoadingState(1);
    loadRecords();
  }

  @Override public void onBackClick() {
    super.onBackClick();
    finish();
  }

  @Override public void dismissLoading() {
    super.dismissLoading();
  }

  @Override public void finishLoading(String msg, boolean success, boolean hasMoreData) {
    super.finishLoading(msg, success, hasMoreData);
  }

  @Override public void showLoadingState(int state, String errMsg) {
    super.showLoadingState(state, errMsg);
    // State 2 shows the list and the delete reminder and every other state hides them; the search
    // button appears only in state 3 while a network connection exists.
    refreshLayout.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
    noDataButton.setVisibility(
        state == 3 && CommonUtils.isNetworkConnected() ? View.VISIBLE : View.GONE);
    postDeleteReminder.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
  }

  @Override protected void onResume() {
    super.onResume();
    MiStatInterface.recordPageStart(this, "投递记录");
  }

  @Override protected void onPause() {
    super.onPause();
    MiStatInterface.recordPageEnd();
  }

  public void openJobDetail(String jobFlag) {
    // Passes the whole recordItems list with requestCode, so the detail screen can move between
    // records and its result returns to onActivityResult.
    JobDetailSlideActivity.startJobDetailList(this, jobFlag, "", "", requestCode, recordItems);
    StatParams.putFlag(jobFlag);
  }
}
