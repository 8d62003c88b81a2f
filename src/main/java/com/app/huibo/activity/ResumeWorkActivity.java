/*
 * Lets the user add, edit or delete one work or internship entry of a resume. The constructor
 * reads cached resume JSON into resumeJson. onCreate builds the form, then initData reads the
 * work_id and whichPage extras and loadWorkDetail fills the form from the user cache file (when
 * opened from ResumeCreateWorkActivity) or from resumeJson (when the resume flag is set). saveWork
 * validates the form, snapshots it into fields, then either writes only the local copy or posts
 * save_resume and mirrors the result through updateLocalWork. deleteWork follows the same pattern
 * with delete_resume. Picker screens report back through onActivityResult with request codes 257
 * to 259.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.StringCallback;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.OptionPicker;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own TextWatcher, which drives the character counter of the job-content box,
 * and its own OnTouchListener, which lets that box scroll inside the outer ScrollView.
 */
public class ResumeWorkActivity extends BaseActivity implements TextWatcher, View.OnTouchListener {
    private EditText et_companyName, et_positionName, et_averageSalary, et_job_content;
    private TextView tv_contentSize,tv_exampleContent,tv_createPrompt,tv_exampleJobName;
    private TextView tv_workType, tv_startTime, tv_endTime, tv_industry, tv_cancel, tv_salarySecrecy,
            tv_companyProperty, tv_companySize;

    /**
     * Parsed in the constructor. It stays null when there is no cache or the JSON fails to parse.
     * updateLocalWork edits its data.work array in place and persists it through mInfo.saveToken.
     */
    private JSONObject resumeJson = null;
    /**
     * Filled once from a raw resource in loadWorkDetail. It stays null if the resource is empty,
     * and showNextExample then does nothing.
     */
    private JSONArray examplesArray = null;
    /**
     * One map shared by the industry picker, saveWork and deleteWork. Each of them clears it
     * before filling it, so leftover keys from one use never reach another request.
     */
    private HashMap<String, String> params = new HashMap<>();

    /**
     * An empty or null work_id means a new entry. After a server save it is taken from the
     * response; in the create flow updateLocalWork generates a UUID. calling_id holds the industry
     * code, which is shown as text in tv_industry. whichPage decides which local copy is read and
     * written.
     */
    private String work_id = "", resume_id = "", calling_id = "", whichPage = "";
    /**
     * Snapshot of the form taken at the start of saveWork. fillWorkJson reads these fields rather
     * than the views, so updateLocalWork(1) or (2) is only meaningful after saveWork has run.
     */
    private String mCompanyName = "", mPositionName = "", mStartTime = "", mEndTime = "";
    private RelativeLayout rl_exampleArea;
    private ScrollView scrollView;
    private InfoRepository mInfo = null;
    /**
     * Position of the next example to show. It wraps back to 0 after the last one.
     */
    private int exampleIndex = 0;

    /**
     * Runs before onCreate, so resumeJson is ready when loadWorkDetail needs it. The cache is
     * looked up by the stripped user id; a parse error is only printed.
     */
    public ResumeWorkActivity() {
        mInfo = RepositoryProvider.getInstance().createRepository();
        UserCache cache = mInfo.loadCache(CommonUtils.getStrippedUserId());
        if (cache != null) {
            try {
                if (cache.getJson() != null) {
                    resumeJson = new JSONObject(cache.getJson());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_work);
        initViews();
        // initData must follow initViews because it changes the visibility of views found there
        // and fills them through loadWorkDetail.
        initData();
    }

    private void initViews() {
        initTitleBar();
        setTitle2("工作/实习经历");
        setRightVisible(false);

        et_companyName = (EditText) findViewById(R.id.et_companyName);
        et_positionName = (EditText) findViewById(R.id.et_positionName);
        et_averageSalary = (EditText) findView(R.id.et_averageSalary);
        et_job_content = (EditText) findViewById(R.id.et_workJobContent);
        tv_contentSize = (TextView) findViewById(R.id.tv_contentSize);

        tv_workType = (TextView) findView(R.id.tv_workType);
        tv_startTime = (TextView) findView(R.id.tv_startTime);
        tv_endTime = (TextView) findView(R.id.tv_endTime);
        tv_industry = (TextView) findView(R.id.tv_industry);
        tv_salarySecrecy = (TextView) findViewWithClick(R.id.tv_salarySecrecy, true);
        tv_companyProperty = (TextView) findView(R.id.tv_companyProperty);
        tv_companySize = (TextView) findView(R.id.tv_companySize);

        tv_exampleContent = (TextView) findView(R.id.tv_exampleContent);
        tv_createPrompt = (TextView) findView(R.id.tv_createResumePrompt);
        tv_exampleJobName=(TextView) findView(R.id.tv_exampleJobName);

        tv_cancel = (TextView) findViewWithClick(R.id.tv_cancel, true);
        // The cancel button of the shared layout is relabelled and reused as the delete button.
        tv_cancel.setText("删  除");
        findViewWithClick(R.id.tv_save, true);

        rl_exampleArea = (RelativeLayout) findViewById(R.id.rl_exampleArea);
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

        // The 2000-character LengthFilter caps input, and the watcher keeps tv_contentSize in
        // step, e.g. 35 characters shows "35/2000".
        et_job_content.addTextChangedListener(this);
        et_job_content.setOnTouchListener(this);
        InputFilter[] filters = {new InputFilter.LengthFilter(2000)};
        et_job_content.setFilters(filters);

        // Default for a new entry is full-time with tag "1". loadWorkDetail uses the same
        // tag-to-label mapping: 1 full-time, 2 part-time, 3 internship.
        tv_workType.setText("全职");
        tv_workType.setTag("1");
    }

    private void initData() {
        work_id = getIntent().getStringExtra("work_id");
        whichPage = getIntent().getStringExtra("whichPage");

        rl_exampleArea.setVisibility(View.GONE);
        // The delete button appears only when an existing entry, identified by work_id, is being
        // edited.
        tv_cancel.setVisibility(TextUtils.isEmpty(work_id) ? View.GONE : View.VISIBLE);

        // The creation prompt is hidden only when both the resume flag is set and an existing
        // entry is open. Any other combination shows it.
        if (AppPreferences.getResumeFlag() && !TextUtils.isEmpty(work_id)) {
            tv_createPrompt.setVisibility(View.GONE);
        } else {
            tv_createPrompt.setVisibility(View.VISIBLE);
        }

        loadWorkDetail();
    }

    @Override
    public void onClick(View src) {
        super.onClick(src);
        // The keyboard is hidden first so that pickers and dialogs are not covered by it.
        hideKeyboard();
        // A fresh map per click, used by the company property and size pickers. The industry
        // picker uses the shared params map instead.
        HashMap<String, String> selectParam = new HashMap<>();
        switch (src.getId()) {
            case R.id.rl_workType:
                OptionPicker.getInstance().showListPicker(this, tv_workType, "16", "");
                break;
            case R.id.rl_startTime:
                OptionPicker.getInstance().showDatePicker(this, tv_startTime, 2, "2", "");
                break;
            case R.id.rl_endTime:
                OptionPicker.getInstance().showDatePicker(this, tv_endTime, "", 2, "2", "至今", "");
                break;
            case R.id.rl_industry:

                // The industry selection comes back in onActivityResult under request code 257,
                // which stores the code in calling_id and the name in tv_industry.
                params.clear();
                params.put("apiName", "get_work_callings");
                params.put("parentcode", "");
                params.put("titleName", "所属行业");
                params.put("widgetSelectedKey", "singleSelectedMultilevel");

                CommonUtils.launchActivityWithParamsForResult(ResumeWorkActivity.this,
                        CommonCodeMultiSelectActivity.class, params, 257);
                break;
            case R.id.tv_save:
                saveWork();
                break;
            case R.id.tv_cancel:
                CommonHintDialog deleteDialog = new CommonHintDialog(ResumeWorkActivity.this,
                        "是否确定删除此信息", "确定", "取消");
                deleteDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                    @Override
                    public void onConfirm() {
                        deleteWork();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                deleteDialog.show();
                break;
            case R.id.tv_showExample:
                // Toggles the example panel. The scroll is posted 150 ms later so that it runs
                // after the layout has been updated to include the panel, letting the bottom of
                // the panel come into view.
                rl_exampleArea.setVisibility(rl_exampleArea.getVisibility() == View.GONE ? View.VISIBLE :
                        View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 150);
                break;
            case R.id.tv_changeExample:
                showNextExample();
                break;
            case R.id.tv_cleanEdit:
                et_job_content.setText("");
                break;
            case R.id.rl_companyProperty:
                selectParam.clear();
                selectParam.put("titleName", "公司性质");
                selectParam.put("parentcode", "");
                selectParam.put("apiName", "");
                // The option list is passed as JSON-like text to the same multi-select screen. The
                // chosen name and code come back under request code 258.
                selectParam.put("selectData", "[" +
                        "{'code':'','name':'不限'}," +
                        "{'code':'01','name':'私营/民营'}," +
                        "{'code':'02','name':'国有企业'}," +
                        "{'code':'03','name':'合资'}," +
                        "{'code':'04','name':'外资'}," +
                        "{'code':'05','name':'政府机关'}," +
                        "{'code':'06','name':'事业单位'}," +
                        "{'code':'07','name':'非盈利机构'}," +
                        "{'code':99,'name':'其他'}" +
                        "]");
                selectParam.put("widgetSelectedKey", "singleSelected");
                CommonUtils.launchActivityWithParamsForResult(ResumeWorkActivity.this,
                        CommonCodeMultiSelectActivity.class, selectParam, 258);
                break;
            case R.id.rl_companySize:
                selectParam.clear();
                selectParam.put("titleName", "公司规模");
                selectParam.put("parentcode", "");
                selectParam.put("apiName", "");
                // Same pattern as company property, returning under request code 259.
                selectParam.put("selectData", "[" +
                        "{'code':'','name':'不限'}," +
                        "{'code':'01','name':'50人以下'}," +
                        "{'code':'02','name':'51-100人'}," +
                        "{'code':'03','name':'101-500人'}," +
                        "{'code':'04','name':'501-1000人'}," +
                        "{'code':'05','name':'1000人以上'}" +
                        "]");
                selectParam.put("widgetSelectedKey", "singleSelected");
                CommonUtils.launchActivityWithParamsForResult(ResumeWorkActivity.this,
                        CommonCodeMultiSelectActivity.class, selectParam, 259);
                break;
            case R.id.tv_salarySecrecy:
                // The tag flips between "1" and "0". Tag "1" means the salary is kept secret, so
                // it is sent as is_salary_show "0", and the icon follows the new tag.
                String salarySecrecy_tag = CommonUtils.getViewTag(tv_salarySecrecy);
                if (!TextUtils.isEmpty(salarySecrecy_tag) && salarySecrecy_tag.equals("1")) {
                    tv_salarySecrecy.setTag("0");
                } else {
                    tv_salarySecrecy.setTag("1");
                }
                tv_salarySecrecy.setCompoundDrawablesWithIntrinsicBounds(CommonUtils.getViewTag
                        (tv_salarySecrecy).equals("1") ? R.mipmap.dianjixiaoguo : R.mipmap.jubaomorenyuan, 0,
                        0, 0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each branch acts only on RESULT_OK. The industry code goes to the calling_id field,
        // while the property and size codes are kept as view tags for saveWork and fillWorkJson to
        // read.
        if (requestCode == 257 && resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    String name = data.getStringExtra("name");
                    calling_id = data.getStringExtra("code");
                    tv_industry.setText(name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 258 && resultCode == RESULT_OK) {
            tv_companyProperty.setText(data.getStringExtra("name"));
            tv_companyProperty.setTag(data.getStringExtra("code"));
        } else if (requestCode == 259 && resultCode == RESULT_OK) {
            tv_companySize.setText(data.getStringExtra("name"));
            tv_companySize.setTag(data.getStringExtra("code"));
        }
    }

    private void loadWorkDetail() {
        try {
            // Loading the examples comes first and does not depend on work_id, so new entries also
            // get examples.
            InputStream example = getResources().openRawResource(R.raw.resume_work_content_exapmle);
            String exampleStr = FileUtils.readStream(example);
            if (!TextUtils.isEmpty(exampleStr)) {
                examplesArray = new JSONArray(exampleStr);
            }
            // The first call shows example 0 and leaves exampleIndex at 1, so the first "change"
            // click shows example 1.
            showNextExample();

            // A new entry has nothing to load, so the form keeps its defaults.
            if (TextUtils.isEmpty(work_id)) {
                return;
            }
            JSONArray workArray = null;
            // Reads from the same source that updateLocalWork later writes to, so edits are made
            // against the copy they came from.
            if (isFromCreatePage()) {
                String userJson = FileUtils.loadUserCache();
                if (!TextUtils.isEmpty(userJson)) {
                    JSONObject jsonObject = new JSONObject(userJson);
                    workArray = jsonObject.getJSONObject("data").getJSONArray("work");
                }
            } else {
                if (AppPreferences.getResumeFlag()) {
                    if (null != resumeJson) {
                        workArray = resumeJson.getJSONObject("data").getJSONArray("work");
                    }
                }
            }

            if (null == workArray || workArray.length() <= 0) {
                return;
            }
            // There is no break, so if several entries share the id, the last one wins.
            for (int i = 0; i < workArray.length(); i++) {
                JSONObject mObject = workArray.getJSONObject(i);
                if (mObject.optString("work_id").equals(work_id)) {
                    this.resume_id = mObject.optString("resume_id");
                    this.work_id = mObject.optString("work_id");
                    String end_time = mObject.optString("end_time");
                    String work_content = mObject.optString("work_content");
                    this.calling_id = mObject.optString("calling_id");
                    tv_industry.setText(mObject.optString("calling_id_str"));//所属行业

                    et_job_content.setText(work_content);
                    et_companyName.setText(mObject.optString("company_name"));
                    et_positionName.setText(mObject.optString("station"));

                    // An empty end_time stands for an ongoing job and is shown as 至今, the same
                    // label saveWork turns back into an empty end_time.
                    tv_endTime.setText(end_time.equals("") ? "至今" : CommonUtils.getFirstSevenChars(end_time));
                    tv_startTime.setText(CommonUtils.getFirstSevenChars(mObject.optString("start_time")));
                    // job_type falls back to "1" when the key is missing. Any value other than 2
                    // or 3 is shown as full-time but keeps its own tag.
                    String jobType = mObject.optString("job_type", "1");
                    tv_workType.setTag(jobType);
                    if (jobType.equals("3")) {
                        tv_workType.setText("实习");
                    } else if (jobType.equals("2")) {
                        tv_workType.setText("兼职");
                    } else {
                        tv_workType.setText("全职");
                    }
                    tv_companySize.setText(mObject.optString("com_size_str"));
                    tv_companyProperty.setText(mObject.optString("com_property_str"));
                    et_averageSalary.setText(mObject.optString("salary_month"));
                    // The stored flag is inverted into the tag: is_salary_show "0" gives tag "1"
                    // (secret), anything else gives tag "0".
                    tv_salarySecrecy.setTag(mObject.optString("is_salary_show").equals("0") ? "1" : "0");
                    tv_companySize.setTag(mObject.optString("com_size"));
                    tv_companyProperty.setTag(mObject.optString("com_property"));
                    tv_salarySecrecy.setCompoundDrawablesWithIntrinsicBounds(CommonUtils.getViewTag
                            (tv_salarySecrecy).equals("1") ? R.mipmap.dianjixiaoguo : R.mipmap
                            .jubaomorenyuan, 0, 0, 0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        onBackPressed();
    }

    private void showNextExample() {
        if (null == examplesArray || examplesArray.length() <= 0) {
            return;
        }
        // exampleIndex is always kept below the array length by the wrap below, so the lookup
        // stays in range.
        JSONObject mJsonObject = examplesArray.optJSONObject(exampleIndex);
        tv_exampleContent.setText(mJsonObject.optString("job_content"));
        tv_exampleJobName.setText(mJsonObject.optString("name"));
        exampleIndex++;
        // With three examples the displayed order is 0, 1, 2, 0, and so on.
        if (exampleIndex == examplesArray.length()) {
            exampleIndex = 0;
        }
    }

    private void saveWork() {
        // Values are read once here into fields so that the server request and the local copy
        // written by fillWorkJson use the same snapshot.
        mCompanyName = et_companyName.getText().toString().trim();
        mPositionName = et_positionName.getText().toString().trim();
        mStartTime = tv_startTime.getText().toString().trim();
        mEndTime = tv_endTime.getText().toString().trim();
        String job_content = et_job_content.getText().toString();

        // The company name must be 4 to 30 characters after trimming. For example, a 3-character
        // name is rejected with the range message.
        if (TextUtils.isEmpty(mCompanyName)) {
            showMessageDialog("请输入公司名称!");
            return;
        } else if (mCompanyName.trim().length() < 4 || mCompanyName.trim()
                .length() > 30) {
            showMessageDialog("请输入4-30个字符的公司名称");
            return;
        }

        // The position name must be 2 to 12 characters after trimming.
        if (TextUtils.isEmpty(mPositionName)) {
            showMessageDialog("请输入职位名称!");
            return;
        } else if (mPositionName.trim().length() < 2 || mPositionName.trim().length() >
                12) {
            showMessageDialog("请输入2-12个字符的职位名称!");
            return;
        }

        if (TextUtils.isEmpty(tv_workType.getText().toString())) {
            showMessageDialog("请选择职位性质");
        }

        if (TextUtils.isEmpty(mStartTime)) {
            showMessageDialog("请选择入职时间!");
            return;
        }

        if (TextUtils.isEmpty(mEndTime)) {
            showMessageDialog("请选择离职时间!");
            return;
        }

        // The month strings are turned into comparable integers by replacing dashes with zeros.
        // For example, 2019-03 becomes 2019003 and 2020-11 becomes 2020011. 至今 uses the current
        // year-month.
        String start = mStartTime.trim().replaceAll("-", "0");
        String end = mEndTime.equals("至今") ? CommonUtils.getCurrentYearMonth().trim().replaceAll(
                "-", "0") : mEndTime.trim
                ().replaceAll("-", "0");

        // Equal months are rejected too, so the end must be at least one month after the start.
        if (Integer.valueOf(start) >= Integer.valueOf(end)) {
            showMessageDialog("离职时间必须大于入职时间");
            return;
        }

        // The content is checked untrimmed and must have at least 10 characters. The 2000 upper
        // bound is enforced by the input filter.
        if (TextUtils.isEmpty(job_content)) {
            showMessageDialog("请输入10-2000字的工作内容");
            return;
        } else if (!TextUtils.isEmpty(job_content) && job_content.length() < 10) {
            showMessageDialog("请输入10-2000字的工作内容");
            return;
        }
        if (TextUtils.isEmpty(et_averageSalary.getText().toString().trim())) {
            showMessageDialog("请输入平均月薪");
            return;
        }

        // The create flow never calls the server. It writes the entry locally as an add (1) when
        // work_id is empty, or as an edit (2) otherwise, and returns RESULT_OK.
        if (isFromCreatePage()) {
            updateLocalWork(TextUtils.isEmpty(work_id) ? 1 : 2);
            setResult(RESULT_OK);
            finish();
        } else {
            showLoading("保存中...");
            params.clear();
            params.put("part", "work");
            // The server receives the entry id both as div_id and as work_id. An empty id marks a
            // new entry.
            params.put("div_id", work_id);
            params.put("work_id", work_id);
            params.put("resume_id", resume_id);
            // Months are sent as the first day, e.g. 2019-03 becomes 2019-03-01. An ongoing job is
            // sent with an empty end_time.
            params.put("start_time", mStartTime + "-01");
            params.put("end_time", mEndTime.equals("至今") ? "" : mEndTime + "-01");
            params.put("company_name", mCompanyName);
            params.put("station", mPositionName);
            params.put("calling_id", calling_id);
            params.put("calling_id_str", tv_industry.getText().toString());
            params.put("work_content", job_content);
            params.put("job_type", tv_workType.getTag().toString());
            params.put("salary_month", et_averageSalary.getText().toString().trim());
            // The secrecy tag is inverted back into is_salary_show: tag "1" sends "0".
            params.put("is_salary_show", CommonUtils.getViewTag(tv_salarySecrecy).equals("1") ? "0" : "1");
            params.put("com_size_str", tv_companySize.getText().toString().trim());//人数
            params.put("com_property_str", tv_companyProperty.getText().toString().trim());
            params.put("com_size", CommonUtils.getViewTag(tv_companySize));//人数
            params.put("com_property", CommonUtils.getViewTag(tv_companyProperty));
            ApiClient.request(this, "save_resume", params, new StringCallback() {
                @Override
                public void onResult(String json) {
                    try {
                        JSONObject jobj = new JSONObject(json);
                        if (jobj.getBoolean("success")) {
                            // For a new entry the server-assigned work_id is stored before
                            // updateLocalWork(1), so the local copy carries the same id the server
                            // uses.
                            if (TextUtils.isEmpty(work_id)) {
                                JSONObject mData = jobj.getJSONObject("data");
                                work_id = mData.optString("work_id");
                                updateLocalWork(1);
                                setResult(RESULT_OK);
                            } else {
                                updateLocalWork(2);
                                setResult(RESULT_OK);
                            }
                            finishLoading("保存成功", true, true);
                        } else {
                            // On a server-side failure the server's msg is also shown as a toast,
                            // and the screen stays open.
                            finishLoading("保存失败", false, false);
                            ToastUtils.showToast(jobj.optString("msg"));
                        }
                    } catch (JSONException e) {
                        finishLoading("保存失败", false, false);
                        e.getLocalizedMessage();
                    }
                }
            });
        }
    }

    private boolean isFromCreatePage() {
        // The create flow is recognised only by the exact caller name passed in the whichPage
        // extra.
        return !TextUtils.isEmpty(whichPage) && whichPage.equals("ResumeCreateWorkActivity");
    }

    private void deleteWork() {
        // Without the resume flag, the entry is removed only from the local copy. Otherwise the
        // server is asked first, and the local copy is changed only after success.
        if (!AppPreferences.getResumeFlag()){
            updateLocalWork(3);
            setResult(RESULT_OK);
            finish();
        }else{
            showLoading("删除中...");
            params.clear();
            params.put("part", "work");
            params.put("div_id", work_id);
            ApiClient.request(this, "delete_resume", params, new StringCallback() {
                @Override
                public void onResult(String json) {
                    try {
                        JSONObject jobj = new JSONObject(json);
                        if (jobj.getBoolean("success")) {
                            updateLocalWork(3);
                            setResult(RESULT_OK);
                            finishLoading("删除成功", true, true);
                        } else {
                            finishLoading("删除失败", false, false);
                        }
                    } catch (JSONException e) {
                        finishLoading("删除失败", false, false);
                        e.getLocalizedMessage();
                    }
                }
            });
        }
    }

    /**
     * @param type 1添加;2修改;3删除;
     */
    public void updateLocalWork(int type) {
        // Loads the working JSON from the same source as loadWorkDetail, applies an add, edit or
        // delete keyed by work_id, and writes the whole document back to that source.
        try {
            boolean isFromCreate=isFromCreatePage();
            JSONArray workArray=null;
            JSONObject createData=null;
            if (isFromCreate){
                String userJson=FileUtils.loadUserCache();
                if (!TextUtils.isEmpty(userJson)){
                    createData=new JSONObject(userJson);
                    workArray=createData.getJSONObject("data").getJSONArray("work");
                }
            }else{
                if (AppPreferences.getResumeFlag() && null != resumeJson) {
                    workArray = resumeJson.getJSONObject("data").getJSONArray("work");
                }
            }

            // With no local source available, nothing is changed or saved.
            if (null==workArray) return;

            if (type==1){
                JSONObject jsonObject=new JSONObject();
                // Create-flow entries get a locally generated UUID. Server-created entries already
                // received their id in saveWork's callback.
                if (isFromCreatePage()&&TextUtils.isEmpty(work_id)) work_id= CommonUtils.generateUuid();
                fillWorkJson(jsonObject);
                // Because getJSONArray hands back the array held inside createData or resumeJson,
                // appending here changes the document that is saved below.
                workArray.put(jsonObject);
            }else if (type==2){
                // An edit updates only the first entry with a matching id, in place.
                for (int i = 0; i<workArray.length(); i++) {
                    JSONObject jsonObject = workArray.getJSONObject(i);
                    if (jsonObject.optString("work_id").equals(work_id)) {
                        fillWorkJson(jsonObject);
                        break;
                    }
                }
            }else if (type==3){
                // A delete keeps every entry whose id differs and replaces the work array with the
                // result, so all entries with a matching id are removed.
                JSONArray newJson=new JSONArray();
                for (int i = 0; i<workArray.length(); i++) {
                    JSONObject jsonObject=workArray.getJSONObject(i);
                    if (!jsonObject.optString("work_id").equals(work_id)){
                        newJson.put(jsonObject);
                    }
                }
                if (isFromCreatePage()) {
                    createData.getJSONObject("data").put("work",newJson);
                }else{
                    if (AppPreferences.getResumeFlag()) {
                        resumeJson.getJSONObject("data").put("work",newJson);
                    }
                }
            }

            // The create flow writes the full document back to the user cache file. Otherwise the
            // document is saved through mInfo only when the resume flag is set.
            if (isFromCreatePage()){
                FileUtils.saveUserCache(createData.toString());
            }else{
                if (AppPreferences.getResumeFlag()) {
                    mInfo.saveToken(resumeJson.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the fields of the save_resume request, including the 01 day suffix and the inverted
     * salary flag. The one difference is that work_content is trimmed here, while the server
     * receives it untrimmed.
     */
    private void fillWorkJson(JSONObject jsonObject) throws JSONException {
        jsonObject.put("work_id", work_id);
        jsonObject.put("start_time", mStartTime + "-01");
        jsonObject.put("end_time", mEndTime.equals("至今") ? "" : mEndTime + "-01");
        jsonObject.put("company_name", mCompanyName);
        jsonObject.put("station", mPositionName);
        jsonObject.put("resume_id", resume_id);
        jsonObject.put("calling_id", calling_id);
        jsonObject.put("calling_id_str", tv_industry.getText().toString());
        jsonObject.put("work_content", et_job_content.getText().toString().trim());
        jsonObject.put("job_type", tv_workType.getTag().toString());
        jsonObject.put("salary_month", et_averageSalary.getText().toString().trim());
        jsonObject.put("is_salary_show", CommonUtils.getViewTag(tv_salarySecrecy).equals("1") ? "0" : "1");
        jsonObject.put("com_size_str", tv_companySize.getText().toString().trim());//人数
        jsonObject.put("com_property_str", tv_companyProperty.getText().toString().trim());
        jsonObject.put("com_size", CommonUtils.getViewTag(tv_companySize));//人数
        jsonObject.put("com_property", CommonUtils.getViewTag(tv_companyProperty));
    }


    @Override
    public void onBackPressed() {
        hideKeyboard();
        CommonHintDialog dialog = new CommonHintDialog(ResumeWorkActivity.this, "您正在修改，是否直接退出");
        dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The counter updates only up to 2000 characters. Above that, a toast is shown instead.
        if (s.length() <= 2000) {
            tv_contentSize.setText(s.length() + "/2000");
        } else {
            ToastUtils.showToast("最多输入2000字");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * scrollRange is the text layout height minus the visible content height. For example, with a
     * layout of 900 px and a view of 400 px with 20 px padding top and bottom, the range is 540,
     * and offset 0 returns true because the text can still scroll down. If the text is shorter
     * than the view, the range is negative and the result is false.
     */
    private boolean canScrollText(EditText editText) {
        int offset = editText.getScrollY();
        int scrollRange = editText.getLayout().getHeight() -
                (editText.getHeight() - editText.getCompoundPaddingTop() -
                        editText.getCompoundPaddingBottom());
        return scrollRange == 0 ? false
                : (offset > 0 ? true : (offset < scrollRange - 1 ? true : false));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the content box can scroll, the parent is told not to intercept the gesture so the
        // box scrolls itself. The parent is released again on ACTION_UP.
        if (canScrollText(et_job_content)) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.getParent().requestDisallowInterceptTouchEvent(false);
            }
        }
        // Returning false leaves normal EditText touch handling, such as focus and cursor
        // placement, in place.
        return false;
    }
}
