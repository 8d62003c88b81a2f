/*
 * Lets the user edit the job-intention part of a resume (target position, job categories,
 * industries, work areas and expected salary) and save it to the server through "save_resume".
 * Existing values come from one of three places: a local user cache loaded when the object is
 * constructed, a "get_resume" server fetch, or guide and stat defaults when no resume exists yet.
 * Each picker row opens CommonCodeMultiSelectActivity with a request code, and onActivityResult
 * stores the returned selection both as a JSONArray and as a joined code string. A successful save
 * either moves a first-time user to the next creation screen or writes the edited values back into
 * the cached resume JSON.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.StringCallback;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.StatParams;
import com.app.huibo.widget.CommonHintDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumeJobIntentionActivity extends BaseActivity {
    private EditText positionEdit;
    private TextView jobCategoryText;
    private TextView industryCategoryText;
    private TextView addressText;
    private TextView salaryText;
    private TextView saveButton;
    private TextView createResumePromptText;

    /**
     * Comma-joined codes of the current selections, sent as the *_ids request fields; they stay
     * empty until a picker result or a loader fills them.
     */
    private String callingIds = "";
    private String areaIds = "";
    private String salaryCode = "";
    private String jobsortIds = "";

    private ScrollView scrollView;
    /**
     * Full selected objects, each holding at least code and name. They are passed back to the
     * picker as selectData so it can preselect them, and they are written into the cached resume.
     */
    private JSONArray callings = null;
    private JSONArray areas = null;
    private JSONArray jobsorts = null;
    /**
     * Whole resume response JSON; its data.expect object is read when filling the form and is
     * mutated in place before being re-saved locally.
     */
    private JSONObject resumeData = null;

    /**
     * Shared by every picker launch and by the save request, so each use clears it first to keep
     * keys from an earlier use out of the next one.
     */
    private HashMap<String, String> params = new HashMap<>();
    private InfoRepository resumeStore = RepositoryProvider.getInstance().createRepository();

    /**
     * Runs before onCreate, so the cached resume is already parsed when loadData chooses its
     * branch. Nothing is loaded when not logged in, and a parse failure leaves resumeData null,
     * which fillFromResumeData then skips.
     */
    public ResumeJobIntentionActivity(){
        if(AppConfig.isLogin) {
            UserCache cache = resumeStore.loadCache(CommonUtils.getStrippedUserId());
            if(cache != null) {
                try {
                    if (!TextUtils.isEmpty(cache.getJson())){
                        resumeData = new JSONObject(cache.getJson());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_job_intention);
        initViews();
        loadData();
    }

    private void initViews() {
        initTitleBar();
        initLoadingViews();
        initLoadingFailViews();
        setTitle2("求职意向");
        setRightVisible(false);
        positionEdit = findView(R.id.et_position);
        jobCategoryText = findView(R.id.tv_jobCategory);
        industryCategoryText = findView(R.id.tv_industryCategory);
        addressText = findView(R.id.tv_address);
        salaryText = findView(R.id.tv_salary);
        createResumePromptText = findView(R.id.tv_createResumePrompt);
        saveButton = findViewWithClick(R.id.tv_save, true);
        findView(R.id.tv_cancel).setVisibility(View.GONE);
        findViewWithClick(R.id.rl_jobCategory, true);
        findViewWithClick(R.id.rl_industryCategory, true);
        findViewWithClick(R.id.rl_address, true);
        findViewWithClick(R.id.rl_salary, true);
        scrollView = findView(R.id.scrollView);
    }

    /**
     * Three branches: if a resume already exists and the user is not logged in, the form is
     * fetched from the server; if it exists and the user is logged in, it is filled from the
     * cached copy; if none exists, the creation prompt is shown and local defaults are used.
     */
    private void loadData(){
        if(AppPreferences.getResumeFlag()) {
            createResumePromptText.setVisibility(View.GONE);
            if(!AppConfig.isLogin) {
                saveButton.setVisibility(View.GONE);
                showLoadingState(1, "努力加载中...");
                fetchResume();
            } else {
                showLoadingState(2);
                saveButton.setVisibility(View.VISIBLE);
                fillFromResumeData();
            }
        } else {
            createResumePromptText.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            // During first-time creation the button reads "下一步" when onSaveSuccess will open a
            // further creation screen, because either flag leads to the education or the work
            // step.
            if (ResumeBaseInfoActivity.workStartNotFuture || ResumeBaseInfoActivity.hasCollegeEdu) {
                saveButton.setText("下一步");
            }
            showLoadingState(2);
            loadLocalDefaults();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        hideKeyboard();
        switch (v.getId()) {
            case R.id.tv_save:
                saveResume();
                break;
            case R.id.rl_address:
                // All three multi-select pickers send the same keys and differ only in title,
                // apiName, current selection and request code, which onActivityResult uses to
                // route the result.
                params.clear();
                params.put("titleName", "工作地点");
                params.put("parentcode", "");
                params.put("apiName", "get_expect_area");
                params.put("selectData", areas == null ? "" : areas.toString());
                params.put("widgetSelectedKey", "multiSelection");
                CommonUtils.launchActivityWithParamsForResult(this, CommonCodeMultiSelectActivity.class, params, 259);
                break;
            case R.id.rl_industryCategory:
                params.clear();
                params.put("titleName", "所属行业");
                params.put("parentcode", "");
                params.put("apiName", "get_callings");
                params.put("selectData", callings == null ? "" : callings.toString());
                params.put("widgetSelectedKey", "multiSelection");
                CommonUtils.launchActivityWithParamsForResult(this, CommonCodeMultiSelectActivity.class, params, 258);
                break;
            case R.id.rl_jobCategory:
                params.clear();
                params.put("titleName", "职位类别");
                params.put("parentcode", "");
                params.put("apiName", "get_jobsorts");
                params.put("selectData", jobsorts == null ? "" : jobsorts.toString());
                params.put("widgetSelectedKey", "multiSelection");
                CommonUtils.launchActivityWithParamsForResult(this, CommonCodeMultiSelectActivity.class, params, 260);
                break;
            case R.id.rl_salary:
                params.clear();
                params.put("titleName", "期望薪资");
                params.put("parentcode", "");
                // The salary options are sent inline rather than loaded through an apiName, and
                // singleSelected makes the picker return one code and name pair instead of a
                // selectData array.
                params.put("selectData", "[{'code':'03','name':'2000及以上'},{'code':'04','name':'2500及以上'},{'code':'05','name':'3000及以上'},{'code':'06','name':'4000及以上'},{'code':'07','name':'5000及以上'},{'code':'08','name':'6000及以上'},{'code':'09','name':'7000及以上'},{'code':10,'name':'8000及以上'},{'code':11,'name':'9000及以上'},{'code':12,'name':'10000及以上'},{'code':13,'name':'12000及以上'},{'code':14,'name':'15000及以上'},{'code':15,'name':'20000及以上'},{'code':16,'name':'30000及以上'}]");
                params.put("widgetSelectedKey", "singleSelected");
                CommonUtils.launchActivityWithParamsForResult(this, CommonCodeMultiSelectActivity.class, params, 257);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch returns once it has handled its code, so only one applies. A non-OK result,
        // or an empty selectData, leaves the previous selection and its text unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        // 期望薪资
        if (requestCode == 257 && resultCode == RESULT_OK) {
            if (data != null) {
                salaryText.setText(data.getStringExtra("name"));
                salaryCode = data.getStringExtra("code");
            }
            return;
        }
        // 行业
        if (requestCode == 258 && resultCode == RESULT_OK) {
            String json = data.getStringExtra("selectData");
            try {
                if (!TextUtils.isEmpty(json)) {
                    callings = new JSONArray(json);
                    // Example: selectData [{"code":"a","name":"X"},{"code":"b","name":"Y"}] gives
                    // callingIds "a,b" and the display text "X+Y".
                    callingIds = joinField(callings, ",", "code");
                    industryCategoryText.setText(joinField(callings, "+", "name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        // 地点
        if (requestCode == 259 && resultCode == RESULT_OK) {
            String json = data.getStringExtra("selectData");
            try {
                if (!TextUtils.isEmpty(json)){
                    areas = new JSONArray(json);
                    areaIds  = joinField(areas, ",", "code");
                    addressText.setText(joinField(areas, "+", "name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        // 职位
        if (requestCode == 260 && resultCode == RESULT_OK) {
            String json = data.getStringExtra("selectData");
            try {
                if (!TextUtils.isEmpty(json)) {
                    jobsorts = new JSONArray(json);
                    jobsortIds = joinField(jobsorts, ",", "code");
                    jobCategoryText.setText(joinField(jobsorts, "+", "name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs both a parsed resume and the resume flag. Any missing data, expect or array objects
     * raise an exception that the broad catch swallows, which leaves the fields set up to that
     * point.
     */
    private void fillFromResumeData() {
        try {
            if (resumeData != null && AppPreferences.getResumeFlag()) {
                JSONObject expect = resumeData.optJSONObject("data").optJSONObject("expect");
                positionEdit.setText(expect.optString("station"));
                salaryCode =  expect.optString("salary");
                salaryText.setText(expect.optString("salary_text"));
                callings = expect.optJSONArray("callings");
                areas = expect.optJSONArray("areas");
                jobsorts = expect.optJSONArray("jobsorts");
                areaIds  = joinField(areas, ",", "code");
                callingIds = joinField(callings, ",", "code");
                jobsortIds = joinField(jobsorts, ",", "code");
                industryCategoryText.setText(joinField(callings, "+", "name"));
                addressText.setText(joinField(areas, "+", "name"));
                jobCategoryText.setText(joinField(jobsorts, "+", "name"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void showLoadingState(int state, String text) {
        super.showLoadingState(state, text);
        // 状态 2 为加载成功，只在成功时显示内容和保存按钮
        scrollView.setVisibility(2 == state ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(2 == state ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadingFailClick() {
        // Retry after a failed load always goes back to the server fetch, not to the local cache.
        super.onLoadingFailClick();
        showLoadingState(1, "努力加载中...");
        fetchResume();
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        onBackPressed();
    }

    private void saveResume() {
        // Example: after trimming, "A" is rejected, "AB" passes, and a 21-character entry is
        // rejected. The checks stop at the first failure, so only one message is shown. Industry
        // is not checked here, so an empty callingIds may be sent.
        String intention = positionEdit.getText().toString().trim();
        if (TextUtils.isEmpty(intention) || intention.length() < 2 || intention.length() > 20) {
            showMessageDialog("意向职位长度为2-20个字符");
            return;
        }
        // These checks read the displayed texts rather than the code strings, so a field counts as
        // chosen when its label is set, for example by loadLocalDefaults.
        if(TextUtils.isEmpty(jobCategoryText.getText().toString())) {
            showMessageDialog("至少选择一个职位类别");
            return;
        }
        if(TextUtils.isEmpty(salaryText.getText().toString().trim())) {
            showMessageDialog("请选择期望薪资");
            return;
        }
        if(TextUtils.isEmpty(addressText.getText().toString())) {
            showMessageDialog("至少选择一个工作地点");
            return;
        }

        showLoading("保存中...");
        params.clear();
        params.put("part", "expect");
        params.put("area_ids", areaIds);
        params.put("calling_ids", callingIds);
        params.put("salary", salaryCode);
        // The station is sent untrimmed, although validation ran on the trimmed text.
        params.put("station", positionEdit.getText().toString());
        params.put("salary_text", salaryText.getText().toString());
        params.put("jobsort_ids", jobsortIds);
        ApiClient.request(this, "save_resume", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // The two AppConfig flags are set before onSaveSuccess so that other screens
                    // reload the changed resume. When success is false the loading view is
                    // dismissed and the server's msg is shown.
                    if (json.optBoolean("success")) {
                        AppConfig.needReload=true;
                        AppConfig.needRefresh=true;
                        onSaveSuccess();
                    } else {
                        dismissLoading();
                        showMessageDialog(json.optString("msg"));
                    }
                } catch (JSONException e) {
                    // A response that is not JSON ends the loading view with a failure message and
                    // does not call onSaveSuccess.
                    finishLoading("保存失败", false, false);
                    e.getLocalizedMessage();
                }
            }
        });
    }

    /**
     * Only runs for an existing resume. It writes the current selections into resumeData's
     * data.expect in place, clears job_type and job_type_text, and then persists the whole
     * document. salary_text is put twice, and the later untrimmed value is the one stored.
     */
    private void updateLocalResume(){
        try {
            if (AppPreferences.getResumeFlag()) {
                JSONObject expect = resumeData.optJSONObject("data").optJSONObject("expect");
                expect.put("areas", areas);
                expect.put("callings", callings);
                expect.put("jobsorts", jobsorts);
                expect.put("job_type", "");
                expect.put("salary", salaryCode);
                expect.put("job_type_text", "");
                expect.put("salary_text", salaryText.getText().toString().trim());
                expect.put("station", positionEdit.getText().toString().trim());
                expect.put("area_ids", areaIds);
                expect.put("calling_ids", callingIds);
                expect.put("jobsort_ids", jobsortIds);
                expect.put("salary", salaryCode);
                expect.put("salary_text",salaryText.getText().toString());
                resumeStore.saveBasicInfo(resumeData.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first save of a new resume sets the flag and picks the next screen in order of priority:
     * the education step if hasCollegeEdu is set, otherwise the work step if workStartNotFuture is
     * set, otherwise ResumeEditActivity with createResume=success unless
     * AppPreferences.getChange() is true. Later saves only refresh the local cache. Both paths
     * return RESULT_OK and close through finishLoading.
     */
    private void onSaveSuccess() {
        if (!AppPreferences.getResumeFlag()){
            AppPreferences.setResumeFlag(true);
            if (ResumeBaseInfoActivity.hasCollegeEdu) {
                CommonUtils.launchActivity(this, ResumeCreateEduActivity.class);
            } else {
                if (ResumeBaseInfoActivity.workStartNotFuture) {
                    CommonUtils.launchActivity(this, ResumeCreateWorkActivity.class);
                } else {
                    if (!ResumeBaseInfoActivity.workStartNotFuture && !ResumeBaseInfoActivity.hasCollegeEdu && !AppPreferences.getChange()) {
                        CommonUtils.launchActivityWithExtra(this, ResumeEditActivity.class, "createResume", "success");
                    }
                }
            }
            setResult(RESULT_OK);
            finishLoading("保存成功", true, true);
        } else {
            updateLocalResume();
            setResult(RESULT_OK);
            finishLoading("保存成功", true, true);
        }
    }

    /**
     * Builds a string by joining one field of each array element with sign, with no sign after the
     * last element. Example: names ["X","Y","Z"] with "+" give "X+Y+Z". An empty array returns "".
     * A non-object element stops the loop and returns what has been built so far.
     */
    private String joinField(JSONArray array, String sign, String fieldName) {
        String str = "";
        try {
            if (!TextUtils.isEmpty(array.toString()) && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    String value = array.getJSONObject(i).optString(fieldName);
                    str += i == (array.length() - 1) ? (value) : (value + sign);
                }
            }
        } catch (JSONException e) {
            e.getLocalizedMessage();
        }
        return str;
    }

    /**
     * Prefills a new resume from the stored guide recommendation data; it does nothing if a resume
     * exists or that data is empty.
     */
    private void loadLocalDefaults() {
        try{
            if (!AppPreferences.getResumeFlag()) {
                String data = AppPreferences.getGuideRecommendData();
                if (!TextUtils.isEmpty(data)) {
                    JSONObject object = new JSONObject(data);
                    salaryCode = object.optString("exp_salary");
                    salaryText.setText(object.optString("exp_salary_text").equals("") ? "" : object.optString("exp_salary_text"));
                    // isBlue decides the shape of jobsorts: "0" means a plain string copied into
                    // the position box, and "1" means an array whose names are joined, for example
                    // [{"name":"A"},{"name":"B"}] becomes "A+B". Any other value leaves the
                    // position empty.
                    if (object.optString("isBlue").equals("0")) {
                        positionEdit.setText(object.optString("jobsorts"));
                    } else if (object.optString("isBlue").equals("1")) {
                        JSONArray jobsortsArray = object.optJSONArray("jobsorts");
                        if (jobsortsArray != null && jobsortsArray.length() > 0) {
                            String names = joinField(jobsortsArray, "+", "name");
                            positionEdit.setText(names);
                        }
                    }
                    // The values under StatParams keys "13" and "14" are each parsed as a single
                    // code and name object. Each is wrapped in a one-element array so that the
                    // picker preselection and updateLocalResume see the same shape as a
                    // multi-select result.
                    String area = StatParams.get("13");
                    if (!TextUtils.isEmpty(area)){
                        JSONObject field = new JSONObject(area);
                        areaIds = field.optString("code");
                        addressText.setText(field.optString("name"));
                        areas = new JSONArray();
                        areas.put(field);
                    }
                    String jobsort = StatParams.get("14");
                    if (!TextUtils.isEmpty(jobsort)) {
                        JSONObject field = new JSONObject(jobsort);
                        jobsortIds = field.optString("code");
                        jobCategoryText.setText(field.optString("name"));
                        jobsorts = new JSONArray();
                        jobsorts.put(field);
                    }
                }
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    private void fetchResume() {
        // On success the raw response is both kept in memory and saved locally before the form is
        // filled, so later saves can update that cached copy. A false success or an unparsable
        // body shows the failure state, whose retry calls this method again.
        ApiClient.request(this, "get_resume", null, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.optBoolean("success")) {
                        resumeData = object;
                        resumeStore.saveBasicInfo(result);
                        fillFromResumeData();
                        showLoadingState(2);
                    } else {
                        showLoadingState(3, object.optString("msg"));
                    }
                } catch (JSONException e) {
                    showLoadingState(3, "对不起，没找到您要的信息");
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        CommonHintDialog hintDialog = new CommonHintDialog(this, "您正在修改，是否直接退出");
        hintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
        hintDialog.show();
    }
}
