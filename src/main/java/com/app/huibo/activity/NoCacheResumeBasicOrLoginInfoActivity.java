/*
 * First step of building a resume when none is saved: the user picks highest education, the
 * start-of-work time and expected salary, which go into the static resumeBasicInfo shared with the
 * following screens. validateAndNext checks the three fields in order. submitResume then opens
 * BluePositionCategoryListActivity for the listed school levels with salary under 8000, and
 * TreeListActivity otherwise. The login button goes to LoginActivity instead. currentActivity
 * points at the live instance from onCreate until onDestroy.
 */
package com.app.huibo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.OptionPicker;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 基本信息，用于生成简历和登录
 */
public class NoCacheResumeBasicOrLoginInfoActivity extends BaseActivity {

    private TextView maxEduText, hopeSalaryText, workStartText;
    /**
     * Code of the chosen salary, set only from the picker result; it is saved alongside the shown
     * text.
     */
    private String expSalaryCode;
    private Button loginButton;
    /**
     * Static, so it outlives this screen and is filled across the resume-building flow within one
     * process.
     */
    public static JSONObject resumeBasicInfo = new JSONObject();

    public static Activity currentActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentActivity = this;
        // The category screens set it to null once saved; a later pass in the same process starts anew.
        if (resumeBasicInfo == null) resumeBasicInfo = new JSONObject();
        setContentView(R.layout.activity_no_cache_basic_or_login_info);
        initViews();
        initData();
    }

    private void initViews() {
        maxEduText = findView(R.id.tv_maxEdu);
        hopeSalaryText = findView(R.id.tv_hopeSalary);
        workStartText = findView(R.id.tv_workStartTime);
        findViewWithClick(R.id.rl_maxEdu, true);
        findViewWithClick(R.id.rl_hopeSalary, true);
        findViewWithClick(R.id.rl_workStartTime, true);
        findViewWithClick(R.id.btn_next, true);
        findViewWithClick(R.id.iv_back, true);
        loginButton = findViewWithClick(R.id.btn_login, true);
    }

    private void initData() {
        //创建新简历时隐藏登录按钮
        final String comeFromThatActivity = getIntent().getStringExtra("comeFromThatActivity");
        loginButton.setVisibility("buildNewResume".equals(comeFromThatActivity) ?
                View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_next:
                validateAndNext();
                break;
            case R.id.btn_login:
                CommonUtils.launchActivityWithExtra(this, LoginActivity.class,
                        "comeFromThatActivity", NoCacheResumeBasicOrLoginInfoActivity.class.getSimpleName());
                finish();
                break;
            case R.id.rl_hopeSalary:
                HashMap<String, String> params = new HashMap<>();
                params.clear();
                params.put("titleName", "期望薪资");
                params.put("parentcode", "");
                // The salary options are a fixed list passed as selectData in single-select mode.
                // The pick comes back under request code 257 as "name" and "code" extras.
                params.put("selectData", "[{'code':'03','name':'2000及以上'},{'code':'04','name':'2500及以上'},{'code':'05','name':'3000及以上'},{'code':'06','name':'4000及以上'},{'code':'07','name':'5000及以上'},{'code':'08','name':'6000及以上'},{'code':'09','name':'7000及以上'},{'code':10,'name':'8000及以上'},{'code':11,'name':'9000及以上'},{'code':12,'name':'10000及以上'},{'code':13,'name':'12000及以上'},{'code':14,'name':'15000及以上'},{'code':15,'name':'20000及以上'},{'code':16,'name':'30000及以上'}]");
                params.put("widgetSelectedKey", "singleSelected");
                CommonUtils.launchActivityWithParamsForResult(NoCacheResumeBasicOrLoginInfoActivity.this,
                        CommonCodeMultiSelectActivity.class, params, 257);
                break;
            case R.id.rl_maxEdu:
                OptionPicker.getInstance().showListPicker(this, maxEduText, "12", "");
                break;
            case R.id.rl_workStartTime:
                OptionPicker.getInstance().showDatePicker(this, workStartText, 2, "2", "");
                break;

            case R.id.iv_back:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checking data keeps a result without extras from reaching getStringExtra.
        if (requestCode == 257 && resultCode == RESULT_OK && data != null) {//选择期望薪资
            hopeSalaryText.setText(data.getStringExtra("name"));
            expSalaryCode = data.getStringExtra("code");
        }
    }

    private void validateAndNext() {
        // The checks run in order and stop at the first empty field, so only one message shows at
        // a time.
        if (TextUtils.isEmpty(maxEduText.getText().toString())) {
            showMessageDialog("请选择最高学历");
        } else if (TextUtils.isEmpty(workStartText.getText().toString())) {
            showMessageDialog("请选择参加工作时间");
        } else if (TextUtils.isEmpty(hopeSalaryText.getText().toString())) {
            showMessageDialog("请选择期望薪资");
        } else {
            submitResume();
        }
    }

    private void submitResume() {
        try {
            String degreeText = maxEduText.getText().toString();
            String hopeSalaryStr = hopeSalaryText.getText().toString();
            // The education code is taken from the label's tag, which the picker sets together
            // with the text.
            resumeBasicInfo.put("degree_id", maxEduText.getTag().toString());
            resumeBasicInfo.put("degree_text", degreeText);
            // Appends "-01" as the day to the picked text.
            resumeBasicInfo.put("start_work",
                    workStartText.getText().toString() + "-01");
            resumeBasicInfo.put("exp_salary", expSalaryCode);
            resumeBasicInfo.put("exp_salary_text", hopeSalaryStr);

            // Salary labels end in "及以上", and the digits before "及" are parsed; for example,
            // "2500及以上" gives 2500.
            int hopeSalary = Integer.valueOf(
                    hopeSalaryStr.substring(0, hopeSalaryStr.lastIndexOf("及")));
            // contains on the fixed string matches each level named in it, such as "高中". With a
            // salary of 7000 this opens the blue-collar list, while 8000 or more, or a level not
            // in the string, goes to the tree list.
            final boolean shouldSelectBluePosition =
                    "初中高中中专/中技".contains(degreeText) && hopeSalary < 8000;

            if (shouldSelectBluePosition) {//往蓝领类别选择跳转
                Intent intent = new Intent(this,
                        BluePositionCategoryListActivity.class);
                intent.putExtra("whichPage",
                        "NoCacheResumeBasicOrLoginInfoActivity");
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, TreeListActivity.class);
                intent.putExtra("comeFromThatActivity",
                        NoCacheResumeBasicOrLoginInfoActivity.class.getSimpleName());
                startActivity(intent);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing currentActivity stops the static field from holding a destroyed screen.
        super.onDestroy();
        currentActivity = null;
    }
}
