/*
 * Lists the positions a company offers at a campus recruitment session. loadCompanyInfo takes
 * company_name for the title and sc_id from the launch parameters, then loadPositions requests
 * get_school_zhaopinjobsdetail and copies data.scjobs.jobsdata into positionList. Each response
 * ends by handing that list to the adapter, and a failed load can be retried from the fail view.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.PositionListAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 校园招聘-宣讲会简介--招聘岗位
 */
public class CampusRecruitPositionListActivity extends BaseActivity {

    private ListView listView;
    private PositionListAdapter adapter;
    /**
     * Filled from jobsdata and passed to the adapter after every response.
     */
    private List<JSONObject> positionList = new ArrayList<>();
    /**
     * Set from "sc_id" before loadPositions runs.
     */
    private String scId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_recruit_position_list);
        initViews();
        loadCompanyInfo();
    }

    private void initViews() {
        initTitleBar();
        initLoadingFailViews();
        initLoadingViews();
        listView = (ListView) findView(R.id.listView);
        adapter = new PositionListAdapter(this);
        listView.setAdapter(adapter);
    }

    private void loadCompanyInfo() {
        HashMap<String, String> json = CommonUtils.getParamMap(this);
        setTitle2(json.get("company_name"));
        scId = json.get("sc_id");
        loadPositions();
    }

    private void loadPositions() {
        showLoadingState(1);
        // The sc_id is appended to the action string, not sent as a parameter, so the params map
        // is null.
        ApiClient.request(this, "get_school_zhaopinjobsdetail&scid=" + scId, null, new StringCallback() {
            @Override
            public void onResult(String json) {
                try {
                    JSONObject obj = new JSONObject(json);
                    boolean isOk = obj.optBoolean("success");
                    if (isOk) {
                        JSONObject data = obj.getJSONObject("data");
                        JSONObject scjobs = data.optJSONObject("scjobs");
                        JSONArray jobsdata = scjobs.optJSONArray("jobsdata");
                        for (int i = 0; i < jobsdata.length(); i++) {
                            positionList.add(jobsdata.getJSONObject(i));
                        }
                        // A successful reply with no jobs shows 暂无信息 instead of an empty list.
                        if (positionList.size() > 0) {
                            showLoadingState(2);
                        } else {
                            showLoadingState(3, "暂无信息！");
                        }
                    } else {
                        // An unsuccessful reply shows the server's msg.
                        showLoadingState(3, obj.optString("msg"));
                    }
                } catch (JSONException e) {
                    // A JSON parse error is reported with the network failure message.
                    showLoadingState(3, "网络不给力，请检查后再试！");
                    e.printStackTrace();
                } finally {
                    // Runs on every outcome, so the adapter always receives the current list.
                    adapter.setData(positionList);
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
        // Retries by issuing the same request again.
        showLoadingState(1);
        loadPositions();
    }

    @Override
    public void showLoadingState(int state, String info) {
        super.showLoadingState(state, info);
        // The list is visible only in the content state 2.
        listView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
    }
}
