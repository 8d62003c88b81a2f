/*
 * Shows the rental-report form and sends it to the "report_company" API with a rent-report marker.
 * A tag grid offers the report categories, and onTagSelected stores the chosen value in
 * reportType. Pressing submit runs validateAndSubmit, which checks the type and the phone number
 * before submitReport adds the form fields to reportParams and posts them. The server's JSON reply
 * decides between a success finish, a server message or a failure notice. initViews runs before
 * initData, so the tag adapter is already attached when the base parameter map replaces
 * reportParams.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.FilterTagAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 租房举报界面
 */

public class ZuFangJuBaoActivity extends BaseActivity implements View.OnClickListener, FilterTagAdapter.OnTagSelectedListener {

    private EditText contentEdit, phoneEdit;
    /**
     * Replaced in initData by CommonUtils.getParamMap, then filled with the form fields at submit
     * time.
     */
    private HashMap<String, String> reportParams = new HashMap<>();
    /**
     * Empty until a tag is picked, which is the condition validateAndSubmit blocks on.
     */
    private String reportType = "";
    /**
     * Labels and values line up by index and are given to the tag adapter together, so label 4
     * ("虚假信息") pairs with value "4".
     */
    private String[] reportTypes = {"广告", "描述与实际不相符", "经纪人冒充个人", "虚假信息", "其他"};
    private String[] reportTypeValues = {"1", "2", "3", "4", "5"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zu_fang_report);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        initViews();
        initData();
    }

    public void initViews() {
        initTitleBar();
        contentEdit = (EditText) findView(R.id.et_content);
        phoneEdit = (EditText) findView(R.id.et_phone);
        findViewWithClick(R.id.submit, true);
        // Pre-fills the stored phone number so the user usually only has to pick a type.
        phoneEdit.setText(AppPreferences.getPhone());
        GridView gridView = (GridView) findView(R.id.gridView);
        FilterTagAdapter adapter = new FilterTagAdapter(this, this);
        gridView.setAdapter(adapter);
        adapter.setData(reportTypes, reportTypeValues);
    }

    private void initData() {
        reportParams = CommonUtils.getParamMap(this);
        setTitle2("举报");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.submit:
                validateAndSubmit();
                break;
        }
    }

    /**
     * 验证并提交数据
     */
    private void validateAndSubmit() {
        // Checks run in order: a missing type shows a dialog, while an empty or short phone number
        // shows a toast, and the first failure stops submission.
        if (TextUtils.isEmpty(reportType)) {
            new CommonHintDialog(this, "请选择举报的类型", true).show();
            return;
        }
        if ("".equals(phoneEdit.getText().toString().trim())) {
            ToastUtils.showToast("请留下你的联系电话");
            return;
        }
        // Only the trimmed length is checked: 11 or more characters pass, so "1380013800" with 10
        // digits is rejected.
        if (phoneEdit.getText().toString().trim().length() < 11) {
            ToastUtils.showToast("电话号码格式有误");
            return;
        }
        submitReport();
    }

    public void submitReport() {
        showLoading("举报中....");
        // is_report_rent set to "1" marks the request as a rental report on the shared
        // report_company endpoint.
        reportParams.put("is_report_rent", "1");
        reportParams.put("content", contentEdit.getText().toString().trim());
        reportParams.put("mobile", phoneEdit.getText().toString().trim());
        reportParams.put("report_type", reportType);
        ApiClient.request(this, "report_company", reportParams, new StringCallback() {
            @Override
            public void onResult(String rb_info) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(rb_info);
                    // A false success shows the server's msg text, and a reply that is not JSON or
                    // lacks these keys falls through to the failure notice in the catch.
                    if (jsonObject.getBoolean("success")) {
                        finishLoading("举报成功", true, true);
                    } else {
                        dismissLoading();
                        ToastUtils.showToast(jsonObject.getString("msg"));
                    }
                } catch (Exception e) {
                    finishLoading("举报失败", false, false);
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onTagSelected(String tagId) {
        reportType = tagId;
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }
}
