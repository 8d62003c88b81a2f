/*
 * Collects work and internship entries as one step of resume creation, keeping every entry in the
 * cached user JSON under data.work rather than sending each one to the server. The page has two
 * states chosen by setPageState: a blank form, where "保存" runs validateAndSave, saveWorkLocally
 * and then loadWorkList; and a list of saved entries built from the cache, where "创建完成" runs
 * saveResume and uploads the whole work array. Picker and edit screens are opened for a result,
 * and onActivityResult routes them by request code: 257 industry, 259 entry edited or added, 260
 * company property, 261 company size.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.OptionPicker;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建简历-工作经历页面
 */
public class ResumeCreateWorkActivity extends BaseActivity implements TextWatcher, View.OnTouchListener {

    private EditText companyNameInput, positionNameInput, averageSalaryInput, workContentInput;
    private TextView workTypeView, startTimeView, endTimeView, industryView, companyPropertyView, companySizeView, cancelView, saveView, goOnAddView,
            createPromptView, exampleJobNameView, exampleContentView, contentSizeView, salarySecrecyView;
    private LinearLayout workItemArea, workOkArea;
    private RelativeLayout exampleArea;
    private ScrollView scrollView;
    /**
     * Industry code returned by the industry picker (request 257); written as calling_id and reset
     * by clearForm.
     */
    private String industryCode = "";
    /**
     * Shared by the industry picker launch and the save request, so each use clears it first.
     */
    private HashMap<String, String> requestParams = new HashMap<>();
    /**
     * Parsed from a raw resource in initData; stays null if parsing fails, and showNextExample
     * then does nothing.
     */
    private JSONArray exampleArray = null;
    /**
     * Position of the next example to show; showNextExample wraps it back to 0.
     */
    private int exampleIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_create_work);

        initViews();
        initData();
    }

    private void initViews() {
        initTitleBar();
        setTitle2("工作/实习经历");
        setRightVisible(false);

        companyNameInput = findViewById(R.id.et_companyName);
        positionNameInput = findViewById(R.id.et_positionName);
        averageSalaryInput = (EditText) findView(R.id.et_averageSalary);
        workContentInput = findViewById(R.id.et_workJobContent);

        workTypeView = (TextView) findView(R.id.tv_workType);
        startTimeView = (TextView) findView(R.id.tv_startTime);
        endTimeView = (TextView) findView(R.id.tv_endTime);
        // The secrecy tag is "1" for secret; saveWorkLocally turns it into is_salary_show.
        salarySecrecyView = (TextView) findViewWithClick(R.id.tv_salarySecrecy, true);
        industryView = (TextView) findView(R.id.tv_industry);
        companyPropertyView = (TextView) findView(R.id.tv_companyProperty);
        companySizeView = (TextView) findView(R.id.tv_companySize);
        contentSizeView = findViewById(R.id.tv_contentSize);
        exampleContentView = (TextView) findView(R.id.tv_exampleContent);
        createPromptView = (TextView) findView(R.id.tv_createResumePrompt);
        exampleJobNameView = (TextView) findView(R.id.tv_exampleJobName);
        goOnAddView = (TextView) findViewWithClick(R.id.tv_createWorkGoOnAdd, true);
        cancelView = (TextView) findViewWithClick(R.id.tv_cancel, true);
        saveView = (TextView) findViewWithClick(R.id.tv_save, true);
        cancelView.setText("跳  过");
        workItemArea = findViewById(R.id.ll_create_work_item_area);
        workOkArea = findViewById(R.id.ll_create_work_ok_area);
        findViewWithClick(R.id.tv_save, true);
        exampleArea = findViewById(R.id.rl_exampleArea);
        scrollView = (ScrollView) findView(R.id.scrollView);

        findViewWithClick(R.id.tv_showExample, true);
        findViewWithClick(R.id.tv_cleanEdit, true);
        findViewWithClick(R.id.tv_changeExample, true);
        findViewWithClick(R.id.rl_workType, true);
        findViewWithClick(R.id.rl_startTime, true);
        findViewWithClick(R.id.rl_endTime, true);
        findViewWithClick(R.id.rl_industry, true);
        findViewWithClick(R.id.rl_companyProperty, true);
        findViewWithClick(R.id.rl_companySize, true);

        // The watcher drives the character counter, and the touch listener lets the multi-line box
        // scroll inside the outer ScrollView.
        workContentInput.addTextChangedListener(this);
        workContentInput.setOnTouchListener(this);
        // Caps the work content at 2000 characters, the same limit the counter shows.
        InputFilter[] filters = {new InputFilter.LengthFilter(2000)};
        workContentInput.setFilters(filters);

        // Full-time is the default; the tag holds the code that saveWorkLocally writes as
        // job_type, and validation only checks the text.
        workTypeView.setText("全职");
        workTypeView.setTag("1");
    }

    private void initData() {
        setTitle2("工作/实习经历");
        // The skip button only appears when ResumeBaseInfoActivity.notWorkedYet is set.
        cancelView.setVisibility(ResumeBaseInfoActivity.notWorkedYet ? View.VISIBLE : View.GONE);
        // Picks the starting state: list if the cache already holds work entries, form otherwise.
        loadWorkList();
        String exampleJsonStr = FileUtils.readStream(getResources().openRawResource(R.raw.resume_work_content_exapmle));
        if (!TextUtils.isEmpty(exampleJsonStr)) {
            try {
                exampleArray = new JSONArray(exampleJsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Shows the first example (index 0) and moves the index on to the next one.
        showNextExample();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Every click hides the keyboard before it is handled.
        hideKeyboard();
        switch (v.getId()) {
            case R.id.tv_createWorkGoOnAdd:
                // Request code 259 makes onActivityResult reload the list from the cache after the
                // entry screen saves.
                CommonUtils.launchActivityWithExtraForResult(this, ResumeWorkActivity.class, "whichPage", "ResumeCreateWorkActivity", 259);
                break;
            case R.id.rl_workType:
                OptionPicker.getInstance().showListPicker(this, workTypeView, "16", "");
                break;
            case R.id.rl_startTime:
                OptionPicker.getInstance().showDatePicker(this, startTimeView, 2, "2", "");
                break;
            case R.id.rl_endTime:
                OptionPicker.getInstance().showDatePicker(this, endTimeView, "", 2, "2", "至今", "");
                break;
            case R.id.tv_changeExample: // 重新换一个例子
                showNextExample();
                break;
            case R.id.tv_cleanEdit: // 清空修改
                workContentInput.setText("");
                break;
            case R.id.tv_showExample: // 显示或隐藏例子
                exampleArea.setVisibility(exampleArea.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                // The 150 ms delay lets the layout pass for the newly shown example area finish
                // before scrolling to the bottom, so the area comes into view.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 150);
                break;
            case R.id.rl_industry:
                // Cleared so that a "json" value left by an earlier saveResume call is not passed
                // to the picker.
                requestParams.clear();
                requestParams.put("apiName", "get_work_callings");
                requestParams.put("parentcode", "");
                requestParams.put("titleName", "所属行业");
                requestParams.put("widgetSelectedKey", "singleSelectedMultilevel");  //多层单选
                CommonUtils.launchActivityWithParamsForResult(this, CommonCodeMultiSelectActivity.class, requestParams, 257);
                break;
            case R.id.rl_companyProperty: {
                HashMap<String, String> propertyParams = new HashMap<>();
                propertyParams.clear();
                propertyParams.put("titleName", "公司性质");
                propertyParams.put("parentcode", "");
                propertyParams.put("apiName", "");
                // A fixed option list is handed to the selection screen; the chosen name and code
                // come back under request 260 and are stored as the view's text and tag.
                propertyParams.put("selectData", "[{'code':'','name':'不限'},{'code':'01','name':'私营/民营'},{'code':'02','name':'国有企业'},{'code':'03','name':'合资'},{'code':'04','name':'外资'},{'code':'05','name':'政府机关'},{'code':'06','name':'事业单位'},{'code':'07','name':'非盈利机构'},{'code':99,'name':'其他'}]");
                propertyParams.put("widgetSelectedKey", "singleSelected");
                CommonUtils.launchActivityWithParamsForResult(this, CommonCodeMultiSelectActivity.class, propertyParams, 260);

                break;
            }
            case R.id.rl_companySize: {
                HashMap<String, String> sizeParams = new HashMap<>();
                sizeParams.put("titleName", "公司规模");
                sizeParams.put("parentcode", "");
                sizeParams.put("apiName", "");
                sizeParams.put("selectData", "[{'code':'','name':'不限'},{'code':'01','name':'50人以下'},{'code':'02','name':'51-100人'},{'code':'03','name':'101-500人'},{'code':'04','name':'501-1000人'},{'code':'05','name':'1000人以上'}]");
                sizeParams.put("widgetSelectedKey", "singleSelected");
                // Same pattern as company property; the result comes back under request 261.
                CommonUtils.launchActivityWithParamsForResult(this, CommonCodeMultiSelectActivity.class, sizeParams, 261);
                break;
            }
            case R.id.tv_cancel:
                // Skip opens the resume editor with createResume=success only when
                // AppPreferences.getChange() is false; in both cases it returns RESULT_OK and
                // closes.
                if (!AppPreferences.getChange()) {
                    CommonUtils.launchActivityWithExtra(this, ResumeEditActivity.class, "createResume", "success");
                }
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.tv_save:
                // The one button does two jobs: in the form state it validates and stores the
                // entry locally, and in the list state it uploads all entries.
                if (workItemArea.getVisibility() == View.VISIBLE) {
                    validateAndSave();
                } else if (workOkArea.getVisibility() == View.VISIBLE) {
                    saveResume();
                }
                break;
            case R.id.tv_salarySecrecy:
                // 切换薪资保密标记("1"为保密)
                String salaryTag = CommonUtils.getViewTag(salarySecrecyView);
                // Toggles between "1" (secret) and "0"; an empty or missing tag counts as not
                // secret, so the first tap makes the salary secret.
                if (!TextUtils.isEmpty(salaryTag) && salaryTag.equals("1")) {
                    salarySecrecyView.setTag("0");
                } else {
                    salarySecrecyView.setTag("1");
                }
                // The icon is chosen from the new tag, so the picture always follows the stored
                // state.
                salarySecrecyView.setCompoundDrawablesWithIntrinsicBounds(CommonUtils.getViewTag(salarySecrecyView).equals("1") ? R.mipmap.dianjixiaoguo : R.mipmap.jubaomorenyuan, 0, 0, 0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch below needs RESULT_OK, so a cancelled picker leaves the fields as they were.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 257 && resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    String strName = data.getStringExtra("name");
                    industryCode = data.getStringExtra("code");
                    industryView.setText(strName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 259 && resultCode == RESULT_OK) {
            loadWorkList();
        } else if (requestCode == 260 && resultCode == RESULT_OK) {
            companyPropertyView.setText(data.getStringExtra("name"));
            companyPropertyView.setTag(data.getStringExtra("code"));
        } else if (requestCode == 261 && resultCode == RESULT_OK) {
            companySizeView.setText(data.getStringExtra("name"));
            companySizeView.setTag(data.getStringExtra("code"));
        }
    }

    /**
     * Rebuilds the list from the cached data.work array: state 2 with rows if it has entries,
     * state 1 otherwise. With an empty cache the rows are cleared but the page state is not
     * changed. A JSONException, for example when "data" or "work" is absent, falls back to the
     * form state.
     */
    private void loadWorkList() {
        try {
            workOkArea.removeAllViews();
            String userJsonStr = FileUtils.loadUserCache();
            if (!TextUtils.isEmpty(userJsonStr)) {
                JSONObject dataObject = new JSONObject(userJsonStr).getJSONObject("data");
                JSONArray dataArray = dataObject.getJSONArray("work");
                if (dataArray != null && dataArray.length() > 0) {
                    setPageState(2);
                    addWorkItems(dataArray);
                } else {
                    setPageState(1);
                }
            }
        } catch (JSONException e) {
            setPageState(1);
            e.getLocalizedMessage();
        }
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        onBackPressed();
    }

    /**
     * Shows the example at exampleIndex and advances the index. With three examples, successive
     * calls show indexes 0, 1, 2, 0.
     */
    private void showNextExample() {
        if (exampleArray != null && exampleArray.length() > 0) {
            JSONObject object = exampleArray.optJSONObject(exampleIndex);
            exampleContentView.setText(object.optString("job_content"));
            exampleJobNameView.setText(object.optString("name"));
            // Moves the index forward by one; the next line wraps it to 0 at the end of the array.
            exampleIndex = ++exampleIndex;
            if (exampleIndex == exampleArray.length()) exampleIndex = 0;
        }
    }

    //保存简历到服务器
    private void saveResume() {
        showLoading("保存中...");
        try {
            String jsonstr = FileUtils.loadUserCache();
            JSONObject data = new JSONObject(jsonstr);
            JSONArray work = data.getJSONObject("data").getJSONArray("work");
            JSONObject object = new JSONObject();
            object.put("work", work);
            requestParams.clear();
            requestParams.put("json", object.toString());
        } catch (JSONException e) {
            finishLoading("保存失败", false, false);
            e.printStackTrace();
        }
        ApiClient.request(this, "save_resume_json", requestParams, new StringCallback() {
            @Override
            public void onResult(String json) {
                try {
                    JSONObject object = new JSONObject(json);
                    if (object.getBoolean("success")) {
                        if (!AppPreferences.getChange()) {
                            CommonUtils.launchActivityWithExtra(ResumeCreateWorkActivity.this, ResumeEditActivity.class, "createResume", "success");
                        }
                        setResult(RESULT_OK);
                        finishLoading("保存成功", true, true);
                    } else {
                        System.out.println(object.toString());
                        finishLoading("保存失败", false, false);
                    }
                } catch (JSONException e) {
                    finishLoading("保存失败", false, false);
                    e.getLocalizedMessage();
                }
            }
        });
    }

    /**
     * Builds one work object from the form and appends it to data.work inside the parsed cache
     * object. It then writes the whole object back, so the new entry is stored along with all
     * earlier ones. It adds nothing when the cache is empty.
     */
    public void saveWorkLocally() {
        try {
            String userJsonStr = FileUtils.loadUserCache();
            if (!TextUtils.isEmpty(userJsonStr)) {
                JSONObject topObject = new JSONObject(userJsonStr);
                JSONObject dataObject = topObject.optJSONObject("data");
                JSONArray dataArr = dataObject.optJSONArray("work");
                JSONObject paramsObject = new JSONObject();
                // A fresh id for each stored entry; addWorkItems passes it to the edit screen as
                // work_id.
                paramsObject.put("work_id", CommonUtils.generateUuid());
                // The picker gives a year-month, so "-01" is added to make a full date; for
                // example, 2019-05 becomes 2019-05-01.
                paramsObject.put("start_time", startTimeView.getText().toString().trim() + "-01");
                String strEndTime = endTimeView.getText().toString().trim();
                // "至今" (up to now) is stored as an empty end_time, which addWorkItems shows as
                // "今".
                paramsObject.put("end_time", strEndTime.equals("至今") ? "" : strEndTime + "-01");
                paramsObject.put("company_name", companyNameInput.getText().toString().trim());
                paramsObject.put("station", positionNameInput.getText().toString().trim());
                paramsObject.put("resume_id", "");
                paramsObject.put("calling_id", industryCode);
                paramsObject.put("calling_id_str", TextUtils.isEmpty(industryView.getText().toString()) ? "" : industryView.getText().toString());
                paramsObject.put("work_content", TextUtils.isEmpty(workContentInput.getText().toString()) ? "" : workContentInput.getText().toString());
                paramsObject.put("job_type", workTypeView.getTag().toString());
                paramsObject.put("salary_month", averageSalaryInput.getText().toString().trim());
                // Inverted: secret ("1") is stored as is_salary_show "0", and anything else as
                // "1".
                paramsObject.put("is_salary_show", CommonUtils.getViewTag(salarySecrecyView).equals("1") ? "0" : "1");
                paramsObject.put("com_size_str", companySizeView.getText().toString().trim());
                paramsObject.put("com_property_str", companyPropertyView.getText().toString().trim());
                paramsObject.put("com_size", CommonUtils.getViewTag(companySizeView));
                paramsObject.put("com_property", CommonUtils.getViewTag(companyPropertyView));
                dataArr.put(paramsObject);
                FileUtils.saveUserCache(topObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets only the main fields; the work type, salary, secrecy, company size and company
     * property keep their last values.
     */
    private void clearForm() {
        industryCode = "";
        startTimeView.setText("");
        endTimeView.setText("");
        companyNameInput.setText("");
        positionNameInput.setText("");
        workContentInput.setText("");
        industryView.setText("");
    }

    /**
     * Runs the checks in a fixed order and shows a dialog for the first one that fails. Only when
     * every check passes does it store the entry and reload, and that reload switches to the list
     * state.
     */
    private void validateAndSave() {
        String companyNameStr = companyNameInput.getText().toString().trim();
        String positionNameStr = positionNameInput.getText().toString().trim();
        String startTimeStr = startTimeView.getText().toString().trim();
        String endTimeStr = endTimeView.getText().toString().trim();
        String workContentStr = workContentInput.getText().toString();
        if (TextUtils.isEmpty(companyNameStr)) { // 公司名称
            showMessageDialog("请输入公司名称!");
            return;
        } else if (companyNameStr.trim().length() < 4 || companyNameStr.trim().length() > 30) {
            showMessageDialog("请输入4-30个字符的公司名称");
            return;
        } else if (TextUtils.isEmpty(positionNameStr)) { // 职位名称
            showMessageDialog("请输入职位名称!");
            return;
        } else if (positionNameStr.trim().length() < 2 || positionNameStr.trim().length() > 12) {
            showMessageDialog("请输入2-12个字符的职位名称!");
            return;
        } else if (TextUtils.isEmpty(workTypeView.getText().toString())) { // 职位性质
            showMessageDialog("请选择职位性质");
            return;
        } else if (TextUtils.isEmpty(startTimeStr)) {  // 入职时间
            showMessageDialog("请选择入职时间!");
            return;
        } else if (TextUtils.isEmpty(endTimeStr)) { // 离职时间
            showMessageDialog("请选择离职时间!");
            return;
        } else {  // 判断开始时间和结束时间
            // Turning each '-' into '0' makes the year-month a comparable integer: 2019-05 gives
            // 2019005 and 2020-01 gives 2020001, so the start is smaller. Both dates go through
            // the same mapping, so their order is kept.
            startTimeStr = startTimeStr.trim().replaceAll("-", "0");
            if (endTimeStr.equals("至今")) {
                // "至今" is compared as the current year-month, so a start date in the current month
                // fails the check below.
                endTimeStr = CommonUtils.getCurrentYearMonth().trim().replaceAll("-", "0");
            } else {
                endTimeStr = endTimeStr.trim().replaceAll("-", "0");
            }
            // Equal months are rejected as well, because the end must be strictly later.
            if (Integer.valueOf(startTimeStr) >= Integer.valueOf(endTimeStr)) {
                showMessageDialog("离职时间必须大于入职时间");
                return;
            }
        }

        // Empty content, a missing salary and content under 10 characters are each rejected; the
        // 2000 upper limit comes from the input filter.
        if (TextUtils.isEmpty(workContentStr)) {
            showMessageDialog("请输入10-2000字的工作内容");
            return;
        } else if (TextUtils.isEmpty(averageSalaryInput.getText().toString().trim())) {
            showMessageDialog("请输入平均月薪");
            return;
        } else if (!TextUtils.isEmpty(workContentStr) && workContentStr.length() < 10) {
            showMessageDialog("请输入10-2000字的工作内容");
            return;
        } else {
            saveWorkLocally();
            loadWorkList();
        }
    }

    /**
     * Adds one clickable row per cached entry. Only the last row gets mark=true, which switches
     * which divider view that row shows.
     */
    private void addWorkItems(JSONArray dataArr) {
        try {
            boolean mark;
            for (int i = 0; i < dataArr.length(); i++) {
                JSONObject object = dataArr.getJSONObject(i);
                mark = i == dataArr.length() - 1;
                String workId = object.getString("work_id");
                String type = object.optString("job_type");
                String salary = object.optString("salary_month");
                // The first line is the date range, with an empty end shown as "今" and " |
                // salary元/月" added only when salary_month is non-empty; the second line is
                // "station/company_name" in a dark colour. The entry's job_type decides the icon.
                final View view = createWorkItemView(mark, CommonUtils.getFirstSevenChars(object.getString("start_time")) + " 至 " + (CommonUtils.getFirstSevenChars(object.getString("end_time")).equals("") ? "今" : CommonUtils.getFirstSevenChars(object.getString("end_time"))) + (TextUtils.isEmpty(salary) ? "" : " | " + salary + "元/月"),
                        Html.fromHtml("<font color=#2b3233>" + object.getString("station") + "/" + object.getString("company_name") + "</font> "), "", "work_id", workId, ResumeWorkActivity.class, type);
                workOkArea.addView(view);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inflates one row and hides each text line whose text is empty. Tapping the row opens
     * targetActivity with paramsName=paramsValue and whichPage, under request 259, so returning
     * reloads the list.
     */
    private View createWorkItemView(boolean mark, CharSequence text1, CharSequence text2, CharSequence text3, final String paramsName, final String paramsValue, final Class<?> targetActivity, String typeNumber) {
        View convertView = LayoutInflater.from(this).inflate(R.layout.activity_resume_content_item, null);
        View view1 = convertView.findViewById(R.id.view1);
        View view2 = convertView.findViewById(R.id.view2);
        TextView tv1 = convertView.findViewById(R.id.tv_1);
        TextView tv2 = convertView.findViewById(R.id.tv_2);
        TextView tv3 = convertView.findViewById(R.id.tv_3);
        tv1.setVisibility(TextUtils.isEmpty(text1) ? View.GONE : View.VISIBLE);
        tv2.setVisibility(TextUtils.isEmpty(text2) ? View.GONE : View.VISIBLE);
        tv3.setVisibility(TextUtils.isEmpty(text3) ? View.GONE : View.VISIBLE);
        tv1.setText(text1);
        tv2.setText(text2);
        tv3.setText(text3);
        // job_type "3" gets the internship icon and "2" the part-time icon; any other value shows
        // no icon.
        if (typeNumber.equals("3")) {
            tv1.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_internship_icon, 0);
        } else if (typeNumber.equals("2")) {
            tv1.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_parttime_icon, 0);
        }
        if (mark) {
            view2.setVisibility(View.VISIBLE);
            view1.setVisibility(View.GONE);
        } else {
            view2.setVisibility(View.GONE);
            view1.setVisibility(View.VISIBLE);
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(ResumeCreateWorkActivity.this, targetActivity);
                i.putExtra(paramsName, paramsValue);
                i.putExtra("whichPage", "ResumeCreateWorkActivity");
                startActivityForResult(i, 259);
            }
        });
        return convertView;
    }

    /**
     * State 1 shows the form and state 2 the list of saved entries; any other value hides both
     * areas.
     */
    public void setPageState(int state) { //设置页面的状态
        workItemArea.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        workOkArea.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        // Entering the form state always starts from blank main fields, so the next entry does not
        // carry over the one just saved.
        if (state == 1) clearForm();

        createPromptView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        goOnAddView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);

        // The button text follows the state, which matches the two branches in onClick for
        // tv_save.
        saveView.setText(state == 2 ? "创建完成" : "保存");
    }

    /**
     * The title bar's back button also ends up here through onBackClick. Both ask for
     * confirmation, and only onConfirm closes the page; cancelling keeps it open.
     */
    @Override
    public void onBackPressed() {
        hideKeyboard();
        CommonHintDialog commonHintDialog = new CommonHintDialog(this, "您正在创建，是否直接退出");
        commonHintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
        commonHintDialog.show();
    }

    /**
     * The scroll range is the text layout height minus the visible content height. For example, a
     * 600 px layout in a 300 px box with 20 px padding top and bottom gives 600 - 260 = 340. When
     * the text is shorter than the box the range is negative, and at scrollY 0 the method returns
     * false.
     */
    private boolean isContentScrollable(EditText editText) {
        int scrollY = editText.getScrollY();
        int scrollRange = editText.getLayout().getHeight() - (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom());
        // The content fits the box exactly, so there is nothing to scroll.
        if (scrollRange == 0) return false;
        return scrollY > 0 || scrollY < scrollRange - 1;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Shows the count as, for example, "150/2000"; past the limit it shows a toast instead of
        // updating the counter.
        if (s.length() <= 2000) {
            contentSizeView.setText(s.length() + "/2000");
        } else {
            ToastUtils.showToast("最多输入2000字");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * While the work content can scroll, the parent is asked not to steal the gesture, and that
     * request is released on ACTION_UP. It returns false, so the EditText still handles the touch
     * itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (isContentScrollable(workContentInput)) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        return false;
    }
}
