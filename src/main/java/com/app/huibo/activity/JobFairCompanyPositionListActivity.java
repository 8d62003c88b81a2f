/*
 * Shows one job fair company's industry, introduction and open positions, loaded in a single
 * "companyJobs" request keyed by the date and service_scene_id from the launch parameters. The
 * company name from the same parameters becomes the title. The industry and introduction sit in a
 * list header that scrolls with the positions. The introduction can be toggled between a 10-line
 * limit and full length, and the toggle appears only when the text lays out to more than 10 lines.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.JobFairPositionAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * describe:招聘会-单位详情-职位列表
 */
public class JobFairCompanyPositionListActivity extends BaseActivity {

    //职位列表
    private ListView listView;
    //职位适配器
    private JobFairPositionAdapter positionAdapter;
    //所有职位信息
    private List<JSONObject> positions = new ArrayList<>();
    //头部View
    private TextView showAllButton;//展开按钮
    private TextView callingText;//所属行业
    private TextView introText;//公司简介

    /**
     * Empty until initData overwrites it with the launch parameter "date_url".
     */
    private String dateUrl = "";
    /**
     * Empty until initData overwrites it with the launch parameter "service_scene_id".
     */
    private String serviceSceneId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_fair_company_position_list);
        // initViews must come first, because the request started by initData writes into the
        // header views and the adapter created there.
        initViews();
        initData();
    }

    private void initViews() {
        initTitleBar();
        initLoadingFailViews();
        initLoadingViews();

        listView = (ListView) findView(R.id.listView);
        positionAdapter = new JobFairPositionAdapter(this);
        listView.setAdapter(positionAdapter);

        //添加头部信息
        View headerView = LayoutInflater.from(this).inflate(R.layout.layout_job_fair_company_position_list_header, null);
        callingText = (TextView) headerView.findViewById(R.id.tv_companyCalling);
        introText = (TextView) headerView.findViewById(R.id.tv_companyIntroduce);
        showAllButton = (TextView) headerView.findViewById(R.id.tv_showAllCompanyInfo);
        // The toggle's clicks are routed to this activity's onClick.
        showAllButton.setOnClickListener(this);
        listView.addHeaderView(headerView);
    }

    private void initData() {
        HashMap<String, String> paramsMap = CommonUtils.getParamMap(this);
        setTitle2(paramsMap.get("company_name"));

        serviceSceneId = paramsMap.get("service_scene_id");
        dateUrl = paramsMap.get("date_url");
        loadPositions();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.tv_showAllCompanyInfo://展开公司描述
                // A max-lines limit of 10 or less counts as collapsed, so the tap expands the text
                // to unlimited lines; otherwise it collapses back to 10. The label and arrow icon
                // switch to match.
                boolean exp = introText.getMaxLines() <= 10;//展开
                introText.setMaxLines(exp ? Integer.MAX_VALUE : 10);
                showAllButton.setText(exp ? "点击收起" : "点击查看更多");
                showAllButton.setCompoundDrawablesRelativeWithIntrinsicBounds(exp ? R.mipmap.arrow_up_icon : R.mipmap.xialax1, 0, 0, 0);
                break;
        }
    }

    private void loadPositions() {
        // The loading state is set on every call, including retries started from
        // onLoadingFailClick.
        showLoadingState(1);

        HashMap<String, String> params = new HashMap<>();
        params.put("date", dateUrl);
        params.put("service_scene_id", serviceSceneId);

        ApiClient.request(this, "companyJobs", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optBoolean("success")) {
                        JSONObject dataObject = jsonObject.optJSONObject("data");
                        JSONArray dataArrays = dataObject.optJSONArray("data");

                        // The header text is filled from the same "data" object that holds the
                        // position array.
                        showCompanyInfo(dataObject);
                        //解析值
                        for (int i = 0; i < dataArrays.length(); i++) {
                            positions.add(dataArrays.optJSONObject(i));
                        }

                        if (positions.size() > 0) {
                            showLoadingState(2);
                        } else {
                            // A successful reply with no positions shows the "no information"
                            // empty state instead of an empty list.
                            showLoadingState(3, "暂无信息！");
                        }
                    } else {
                        showLoadingState(3, jsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    showLoadingState(3, "网络不给力，请检查后再试！");
                    e.printStackTrace();
                } finally {
                    // The adapter receives the positions list whatever the outcome, including
                    // after a parse error.
                    positionAdapter.setData(positions);
                }
            }
        });
    }

    private void showCompanyInfo(JSONObject jsonObject) {
        String calling = jsonObject.optString("calling");
        String info = jsonObject.optString("info");
        callingText.setText("所属行业：" + calling);
        introText.setText("一：公司介绍\n" + info);

        //获取公司介绍Textview，添加布局监听，当布局加载完成后回调
        introText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int lineCount = introText.getLineCount();
                showAllButton.setVisibility(lineCount > 10 ? View.VISIBLE : View.GONE);
                //移除布局监听器
                introText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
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
        showLoadingState(1);
        loadPositions();
    }

    @Override
    public void showLoadingState(int curState, String emptyText) {
        super.showLoadingState(curState, emptyText);
        // The position list, with its header, is visible only in state 2.
        listView.setVisibility(curState == 2 ? View.VISIBLE : View.GONE);
    }
}
