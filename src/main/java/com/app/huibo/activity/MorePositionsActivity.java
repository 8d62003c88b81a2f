/*
 * Shows up to 100 more positions from one request, using the parameter map that
 * CommonUtils.getParamMap builds for this screen. The method is map_search_offset when
 * comeFromThatActivity names NearWorkListActivity, and query_position_offset otherwise. For every
 * position a detail parameter map is stored alongside it, so a tapped job opens
 * JobDetailSlideActivity with the whole list to move through.
 */
package com.app.huibo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.JobListAdapter3;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.StatParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MorePositionsActivity extends BaseActivity {

	private JobListAdapter3 adapter = null;
	private ListView listView = null;
	private List<JSONObject> list = new ArrayList<JSONObject>();
	/**
	 * Replaced in initViews by the map from CommonUtils.getParamMap, then extended with paging
	 * fields in loadPositions.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();

    /**
     * Kept parallel to list: both get one entry per position in the same loop iteration, so index
     * i in each refers to the same job.
     */
    private ArrayList<HashMap<String, String>> detailParams = new ArrayList<HashMap<String, String>>();
    private final int requestDetail = 0x102;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_more_positions);
        initViews();
        loadPositions();
	}

	public void initViews() {
        initTitleBar();
        initLoadingViews();
        initLoadingFailViews();

        listView = (ListView) findView(R.id.listView);
		params = CommonUtils.getParamMap(this);
		setTitle2("更多职位");
		adapter = new JobListAdapter3(this);
		listView.setAdapter(adapter);
	}

	public void loadPositions() {
        showLoadingState(1);

        params.put("updateflag", CommonUtils.getMapValue(params, "updateflag"));
        // pageIndex is not declared in this class; it is inherited from the base activity.
        params.put("page_pageno", pageIndex+"");
        params.put("page_pagesize", "100");
        params.put("offset", "3");

        String methodName = "query_position_offset";

        String flag = CommonUtils.getMapValue(params, "comeFromThatActivity");
        if (flag.equals(NearWorkListActivity.class.getSimpleName())) {
        	methodName = "map_search_offset";
        }

        ApiClient.request(this, methodName, params, new StringCallback() {
			@Override
			public void onResult(String result) {
				try {
					JSONObject json = new JSONObject(result);
					boolean success = json.getBoolean("success");
					if (success) {
						JSONArray array = json.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
                            // 跳转列表的参数准备
                            HashMap<String, String> jobParams = JobDetailSlideActivity.buildJobParams("", object.optString("job_flag"), object.optString("spread_id"), "", null);
                            detailParams.add(jobParams);
							list.add(object);
						}

                        // An empty data array counts as no results and shows the message state.
                        if (list.size() > 0) {
                            showLoadingState(2);
                        } else {
                            showLoadingState(3, "没有更多的职位!");
                        }

						adapter.notifyDataSetChanged();
					} else {
                        showLoadingState(3, json.optString("msg"));
					}
				} catch (Exception e) {
					ExceptionLog.logMessage(e.getLocalizedMessage());
					showLoadingState(3, "对不起，没找到您要的信息！");
                } finally {
					// The adapter gets the list in every outcome. list and detailParams are only
					// ever appended to, and loadPositions runs once, from onCreate.
					adapter.setItems(list);
				}
			}
		});
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return from the job detail only redraws the rows; nothing is fetched again.
        if (requestCode == requestDetail && resultCode == Activity.RESULT_OK) {
            adapter.notifyDataSetChanged();
        }
    }

    public void openJobDetail(String flag, String spreadId) {
        // Passes all collected detail maps with requestDetail so the result lands in
        // onActivityResult, then records the job flag through StatParams.
        JobDetailSlideActivity.startJobDetailList(this, flag, spreadId, "", requestDetail, detailParams);
        StatParams.putFlag(flag);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        this.finish();
    }

    @Override
    public void showLoadingState(int uiState, String errMsg) {
        super.showLoadingState(uiState, errMsg);
        // The list is visible only in state 2.
        listView.setVisibility(uiState == 2 ? View.VISIBLE : View.GONE);
    }
}
