/*
 * Loads one job fair from the getFair endpoint. Its time, address and route go in a list header,
 * and the fair's entries go as JSONObjects in the list below. loadFairInfo fills fairJobs and
 * hands it to JobFairAdapter, while the showLoadingState override hides the list unless the state
 * is 2. Tapping the loading-failure view calls loadFairInfo again.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.JobFairAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.ExceptionLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @描述: 招聘会
 */
public class JobFairActivity extends BaseActivity {

    private ListView listView;
    private JobFairAdapter jobFairAdapter;
    private TextView recruitTimeView;
    private TextView recruitAddressView;
    private TextView recruitBusLineView;

    /**
     * Rows for the adapter, appended by loadFairInfo.
     */
    private List<JSONObject> fairJobs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_fair);
        initViews();
        loadFairInfo();
    }

    private void initViews() {
        initTitleBar();
        initLoadingFailViews();
        initLoadingViews();
        setTitle2("招聘会");
        listView = (ListView) findView(R.id.listView);
        //添加头布局
        View headerView = LayoutInflater.from(this).inflate(R.layout.item_job_fair_header, null);
        recruitTimeView = (TextView) findChildView(headerView, R.id.tv_recruitTime);
        recruitAddressView = (TextView) findChildView(headerView, R.id.tv_recruitAddress);
        recruitBusLineView = (TextView) findChildView(headerView, R.id.tv_recruitBusLine);
        // The header is added before setAdapter, which older ListView releases require.
        listView.addHeaderView(headerView);
        jobFairAdapter = new JobFairAdapter(this);
        listView.setAdapter(jobFairAdapter);
    }

    private void loadFairInfo() {
        showLoadingState(1);
        ApiClient.request(this, "getFair", null, new StringCallback() {
            @Override
            public void onResult(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject jsonObject1 = jsonObject.optJSONObject("data");
                        // getString throws JSONException when time is missing, sending the whole
                        // response to the catch branch. optString instead leaves address and way
                        // empty.
                        recruitTimeView.setText(jsonObject1.getString("time"));
                        recruitAddressView.setText(jsonObject1.optString("address"));
                        recruitBusLineView.setText(jsonObject1.optString("way"));
                        // The rows sit in an array also named data, inside the outer data object.
                        JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.optJSONObject(i);
                            fairJobs.add(object);
                        }
                        // An empty array counts as a result with nothing to show, giving state 3
                        // with a no-fair message.
                        if (jsonArray.length() > 0) {
                            showLoadingState(2);
                        } else {
                            showLoadingState(3, "暂时没有新的招聘会");
                        }
                    } else {
                        showLoadingState(3, jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                    showLoadingState(3, "对不起，没找到您要的信息！");
                } finally {
                    // Runs after success, server failure and JSON errors alike, so the adapter
                    // receives fairJobs in each of those cases.
                    jobFairAdapter.setData(fairJobs);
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
        // The state change and request repeat what the first load in onCreate did.
        showLoadingState(1);
        loadFairInfo();
    }

    @Override
    public void showLoadingState(int state, String message) {
        super.showLoadingState(state, message);
        // Only state 2 shows the list; any other state hides it along with its header.
        listView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
    }
}
