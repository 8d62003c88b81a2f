/*
 * Lets the user add, edit or delete one education or training entry of a resume. The eduTypeView
 * tag decides the kind ("1" for education, "2" for training), and the form's labels and fields
 * change to match. The constructor reads a cached resume JSON. onCreate looks up the views, and
 * initData with fillEduData prefills the form, either from a local cache file (when opened from
 * ResumeCreateEduActivity) or from that cached resume. saveEdu validates the form and then writes
 * the entry locally or posts it to "save_resume"; deleteEdu removes it locally or through
 * "delete_resume". After each success, updateLocalEdu applies the change to the same JSON the form
 * was read from.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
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
import com.app.huibo.widget.AlignTextView;
import com.app.huibo.widget.CommonHintDialog;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TextWatcher to keep the character counter under dutyEdit current; onClick receives
 * clicks from every view registered through findViewWithClick.
 */
public class ResumeEduActivity extends BaseActivity implements TextWatcher {
    private TextView wordCountView;
    private TextView eduTypeView;
    private TextView startTimeView;
    private TextView endTimeView;
    /**
     * Parsed copy of the cached user JSON, read in the constructor. It stays null when no cache
     * exists or parsing fails, and fillEduData and updateLocalEdu check for that before reading
     * "data"."edu".
     */
    private JSONObject resumeJson = null;
    /**
     * Request parameters for both save and delete; deleteEdu clears it before building its own
     * request.
     */
    private HashMap<String, String> params = new HashMap<>();
    /**
     * Empty when adding a new entry and set from the "edu_id" extra when editing. After a first
     * save it is filled from the server reply or, in the create flow, with a generated UUID.
     */
    private String eduId = "";
    /**
     * Code of the chosen education level, taken from the picker's tag or the stored "degree";
     * training entries are written with "-1" instead.
     */
    private String degree = "";
    /**
     * Name of the calling screen; only "ResumeCreateEduActivity" changes behaviour (see
     * isFromCreate).
     */
    private String whichPage = "";
    /**
     * pickDate compares its tag argument with these labels to pick the default month for an empty
     * field.
     */
    private final String startTimeLabel = "入学时间";
    private final String endTimeLabel = "毕业时间";
    private TextView educationView;                //学历
    private AlignTextView schoolNameView;             //学校
    private AlignTextView majorView;                  //专业
    private EditText schoolEdit;
    private EditText majorEdit;
    private EditText scoreEdit;                     //得分点
    private EditText fullScoreEdit;                 //满分绩点
    private EditText dutyEdit;
    private TextView createPromptView;                   //创建简历提示
    private TextView deleteView;
    private RelativeLayout graduateLayout;
    private RelativeLayout eduTypeLayout;
    private RelativeLayout educationAreaLayout;
    private View endTimeLine;
    /**
     * Repository used to load the cached user in the constructor and to persist resumeJson after
     * local changes.
     */
    private InfoRepository store;

    /**
     * Runs before onCreate, so resumeJson is ready when initData calls fillEduData; the cache is
     * keyed by the stripped user id from CommonUtils.
     */
    public ResumeEduActivity() {
        store = RepositoryProvider.getInstance().createRepository();
        UserCache userCache = store.loadCache(CommonUtils.getStrippedUserId());
        if (userCache != null) {
            try {
                if (userCache.getJson() != null) {
                    resumeJson = new JSONObject(userCache.getJson());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_edu);
        // initViews must run before initData, because initData writes to the views looked up here.
        initViews();
        initData();
    }

    private void initViews() {
        initTitleBar();
        setRightVisible(false);
        setTitle2("教育/培训经历");
        educationView = (TextView) findView(R.id.tv_eduEducation);
        schoolNameView = findViewById(R.id.tv_schoolName);
        majorView = findViewById(R.id.tv_eduMajor);
        createPromptView = (TextView) findView(R.id.tv_createResumePrompt);
        startTimeView = (TextView) findView(R.id.tv_eduStartTime);
        endTimeView = (TextView) findView(R.id.tv_eduEndTime);
        scoreEdit = findViewById(R.id.et_getPoint);
        fullScoreEdit = findViewById(R.id.et_fullPoint);
        schoolEdit = findViewById(R.id.et_eduSchool);
        majorEdit = findViewById(R.id.et_eduMajor);
        dutyEdit = findViewById(R.id.et_workJobContent);
        // The layout's cancel button serves as the delete button and is relabelled.
        deleteView = (TextView) findViewWithClick(R.id.tv_cancel, true);
        deleteView.setText("删  除");
        findViewWithClick(R.id.tv_save, true);
        graduateLayout = findViewById(R.id.rl_graduateState);
        eduTypeLayout = (RelativeLayout) findViewWithClick(R.id.rl_eduType, true);
        educationAreaLayout = (RelativeLayout) findViewWithClick(R.id.rl_educationArea, true);
        eduTypeView = findViewById(R.id.tv_eduType);
        wordCountView = findViewById(R.id.tv_schoolJobSize);
        endTimeLine = findViewById(R.id.view_eduEndTimeLine);
        // Feeds every edit of the duty text into onTextChanged for the counter.
        dutyEdit.addTextChangedListener(this);
        findViewWithClick(R.id.rl_eduStartTime, true);
        findViewWithClick(R.id.rl_eduEndTime, true);
        // Defaults to education; initData overwrites both the tag and the text from the intent.
        eduTypeView.setTag("1");
        eduTypeView.setText("学历教育");

        // Both grade-point fields accept decimals such as 3.75 without a sign, so saveEdu can
        // parse them with Double.valueOf.
        fullScoreEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        scoreEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

        // Caps duty text at 100 characters, matching the "/100" counter in onTextChanged.
        InputFilter[] filters = {new InputFilter.LengthFilter(100)};
        dutyEdit.setFilters(filters);
    }

    private void initData() {
        eduId = getIntent().getStringExtra("edu_id");
        whichPage = getIntent().getStringExtra("whichPage");
        String type = getIntent().getStringExtra("edu_type");
        // An "edu_type" extra of "-1" opens the form as training (tag "2"); any other value, or no
        // extra, means education (tag "1").
        eduTypeView.setTag("-1".equals(type) ? "2" : "1");
        eduTypeView.setText("-1".equals(type) ? "职业技能培训" : "学历教育");
        // Delete shows only when editing an existing entry, and the type row only when adding one,
        // so an existing entry's kind cannot be changed here.
        deleteView.setVisibility(TextUtils.isEmpty(eduId) ? View.GONE : View.VISIBLE);
        eduTypeLayout.setVisibility(TextUtils.isEmpty(eduId) ? View.VISIBLE : View.GONE);
        // The create prompt is hidden only when the resume flag is set and an entry is being
        // edited; every other case shows it.
        if (AppPreferences.getResumeFlag() && !TextUtils.isEmpty(eduId)) {
            createPromptView.setVisibility(View.GONE);
        } else {
            createPromptView.setVisibility(View.VISIBLE);
        }
        // Applies the education layout first; fillEduData switches it again if the stored entry is
        // training.
        updateLayoutByType(false);
        fillEduData();
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);

        hideKeyboard();

        switch (view.getId()) {
            case R.id.tv_save:
                saveEdu();
                break;
            case R.id.tv_cancel:
                // Deletion runs only after the user confirms; cancel just closes the dialog.
                CommonHintDialog commonHintDialog = new CommonHintDialog(this, "是否确定删除此信息", "确定", "取消");
                commonHintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {

                    @Override
                    public void onConfirm() {
                        deleteEdu();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                commonHintDialog.show();
                break;
            case R.id.rl_educationArea:
                // After a level is picked, the level code is read from the view's tag. If the end
                // time is empty but a start exists, a July end is derived: 大专 adds three years to
                // the start year and 本科 adds four. So a start of YYYY-09 with 本科 becomes
                // (YYYY+4)-07, and other levels leave the end empty.
                OptionPicker.getInstance().showListPicker(this, educationView, "12", "", new OptionPicker.OnPickedListener() {
                    @Override
                    public void onPicked() {
                        degree = CommonUtils.getViewTag(educationView);
                        if (TextUtils.isEmpty(endTimeView.getText().toString()) && !TextUtils.isEmpty(startTimeView.getText().toString())) {
                            if (educationView.getText().toString().equals("大专")) {
                                // The Integer and 3 are added as numbers before "-07" is appended,
                                // because + evaluates left to right.
                                endTimeView.setText(Integer.valueOf(CommonUtils.getFirstFourChars(startTimeView.getText().toString())) + 3 + "-07");
                            } else if (educationView.getText().toString().equals("本科")) {
                                endTimeView.setText(Integer.valueOf(CommonUtils.getFirstFourChars(startTimeView.getText().toString())) + 4 + "-07");
                            }
                        }
                    }
                });
                break;
            case R.id.rl_eduType:
                // Any tag other than "1" counts as training; updateLayoutByType also clears the
                // school and major fields on every change of type.
                OptionPicker.getInstance().showListPicker(this, eduTypeView, "17", "", new OptionPicker.OnPickedListener() {
                    @Override
                    public void onPicked() {
                        updateLayoutByType(!CommonUtils.getViewTag(eduTypeView).equals("1"));
                    }
                });
                break;
            case R.id.rl_eduStartTime:
                // These literals equal startTimeLabel and endTimeLabel, which pickDate compares
                // against to choose its default month.
                pickDate(startTimeView, "入学时间");
                break;
            case R.id.rl_eduEndTime:
                pickDate(endTimeView, "毕业时间");
                break;

            default:
                break;
        }
    }

    /**
     * Sends the title-bar back button through onBackPressed, so it gets the same exit
     * confirmation.
     */
    @Override
    public void onBackClick() {
        super.onBackClick();
        onBackPressed();
    }

    /**
     * True only when whichPage is exactly "ResumeCreateEduActivity"; the empty check also covers a
     * missing extra. In that flow entries are kept in the file read by FileUtils.loadUserCache
     * rather than on the server.
     */
    private boolean isFromCreate() {
        boolean isCreate = false;
        if (!TextUtils.isEmpty(whichPage) && whichPage.equals("ResumeCreateEduActivity")) {
            isCreate = true;
        }
        return isCreate;
    }

    private void fillEduData() {
        try {
            // Only an existing entry is looked up; a new entry goes straight to the defaults
            // below.
            if (!TextUtils.isEmpty(eduId)) {
                JSONArray eduArray = null;
                // The create flow reads the local cache file; otherwise resumeJson is used only
                // when the resume flag is set. getJSONObject throws when "data" or "edu" is
                // missing, and the catch below then also skips the date defaults.
                if (isFromCreate()) {
                    String json = FileUtils.loadUserCache();
                    if (!TextUtils.isEmpty(json)) {
                        JSONObject data = new JSONObject(json);
                        eduArray = data.getJSONObject("data").getJSONArray("edu");
                    }
                } else if (AppPreferences.getResumeFlag()) {
                    if (resumeJson != null) {
                        eduArray = resumeJson.getJSONObject("data").getJSONArray("edu");
                    }
                }
                if (eduArray != null && eduArray.length() > 0) {
                    for (int i = 0; i < eduArray.length(); i++) {
                        JSONObject tempObj = eduArray.getJSONObject(i);
                        if (tempObj.optString("edu_id").equals(eduId)) {
                            eduId = tempObj.optString("edu_id");
                            degree = tempObj.optString("degree");
                            // updateLayoutByType clears school and major, so it must run before
                            // those fields are filled here or it would wipe them.
                            if (degree.equals("-1")) {
                                eduTypeView.setTag("2");
                                updateLayoutByType(true);
                            } else {
                                eduTypeView.setTag("1");
                                updateLayoutByType(false);
                            }
                            // Training entries keep their type label as degree_text, so that label
                            // is blanked instead of being shown as an education level.
                            educationView.setText(tempObj.optString("degree_text").equals("职业技能培训") ? "" : tempObj.optString("degree_text"));
                            majorEdit.setText(tempObj.optString("major_desc"));
                            schoolEdit.setText(tempObj.optString("school"));
                            startTimeView.setText(CommonUtils.getFirstSevenChars(tempObj.optString("start_time")));
                            String eduEndTime = tempObj.optString("end_time");
                            Calendar cal = Calendar.getInstance();// 获得当前时间
                            int month = cal.get(Calendar.MONTH) + 1;
                            // Calendar.MONTH is zero-based, so March gives 2+1=3, padded to "-03";
                            // November gives "-11".
                            String currentTime = cal.get(Calendar.YEAR) + (month < 10 ? "-0" : "-") + month;
                            endTimeView.setText(TextUtils.isEmpty(eduEndTime) ? currentTime : CommonUtils.getFirstSevenChars(eduEndTime));
                            dutyEdit.setText(tempObj.optString("duty"));
                            scoreEdit.setText(tempObj.optString("score1"));
                            fullScoreEdit.setText(tempObj.optString("score2"));
                        }
                    }
                }
            }
            // With no start time, defaults to September of the year the user turns 18, taken from
            // the first four characters of ResumeBaseInfoActivity.lastBirthday: birth year B gives
            // (B+18)-09.
            if (TextUtils.isEmpty(startTimeView.getText().toString()) && !TextUtils.isEmpty(ResumeBaseInfoActivity.lastBirthday)) {
                startTimeView.setText(Integer.valueOf(CommonUtils.getFirstFourChars(ResumeBaseInfoActivity.lastBirthday)) + 18 + "-09");
            }
            // Applies the same July rule as the level picker in onClick, but only when a level is
            // already shown.
            if (TextUtils.isEmpty(endTimeView.getText().toString()) && !TextUtils.isEmpty(educationView.getText().toString()) && !TextUtils.isEmpty(startTimeView.getText().toString())) {
                if (educationView.getText().toString().equals("大专")) {
                    endTimeView.setText(Integer.valueOf(CommonUtils.getFirstFourChars(startTimeView.getText().toString())) + 3 + "-07");
                } else if (educationView.getText().toString().equals("本科")) {
                    endTimeView.setText(Integer.valueOf(CommonUtils.getFirstFourChars(startTimeView.getText().toString())) + 4 + "-07");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void saveEdu() {
        // The tag, not the label text, decides whether the entry is training; checks below run in
        // order and the first failure shows a dialog and returns.
        boolean isTraining = eduTypeView.getTag().toString().equals("2");
        boolean showGraduate = false;
        // Grade points and duty are checked and sent only when the graduate section is visible and
        // the entry is education.
        if (graduateLayout.getVisibility() == View.VISIBLE && !isTraining) {
            showGraduate = true;
        }
        String duty = dutyEdit.getText().toString();
        String score = scoreEdit.getText().toString();
        String fullPoint = fullScoreEdit.getText().toString();

        //学校名称
        if (schoolEdit.getText().toString().trim().equals("")) {
            showMessageDialog(isTraining ? "请填写培训机构名称" : "请填写学校名称");
            return;
        }
        // Trimmed length must be 2–30 for a training institution and 4–30 for a school, so a
        // three-character name passes only as training.
        if (schoolEdit.getText().toString().trim().length() < (isTraining ? 2 : 4) || schoolEdit.getText().toString().trim().length() > 30) {
            showMessageDialog(isTraining ? "请输入2-30个字符的培训机构名称" : "请输入4-30个字符的学校名称");
            return;
        }
        //学历
        if (!isTraining && educationView.getText().toString().trim().equals("")) {
            showMessageDialog("请选择学历");
            return;
        }
        //专业
        if (majorEdit.getText().toString().trim().equals("")) {
            showMessageDialog(isTraining ? "请填写培训项目" : "请填写专业");
            return;
        }
        // The major or training project must be 2–20 trimmed characters.
        if (majorEdit.getText().toString().trim().length() < 2 || majorEdit.getText().toString().trim().length() > 20) {
            showMessageDialog(isTraining ? "请输入2-20个字符的培训项目名称" : "请输入2-20个字符的专业名称");
            return;
        }
        //时间
        String startTime = startTimeView.getText().toString();
        String endTime = endTimeView.getText().toString();
        if (startTime.trim().equals("")) {
            showMessageDialog("请选择入学时间");
            return;
        }
        if (endTime.trim().equals("")) {
            showMessageDialog("请选择毕业时间");
            return;
        }
        // School Time
        if (Integer.valueOf(startTime.trim().replaceAll("-", "0")) >= Integer.valueOf(endTime.trim().replaceAll("-", "0"))) {
            // Reached when the start is not earlier than the end. Each "-" becomes "0" so the text
            // compares as a number: "YYYY-09" becomes YYYY009, and equal months are rejected too.
            showMessageDialog("结束时间必须大于开始时间");
            return;
        }
        // 判断在校所得成绩
        if (showGraduate && (!TextUtils.isEmpty(score) || !TextUtils.isEmpty(fullPoint))) {
            // Grade points are checked only if at least one of the two was entered; after that,
            // both are required.
            if (!TextUtils.isEmpty(fullPoint) && TextUtils.isEmpty(score)) {
                showMessageDialog("请输入在校所得绩点");
                return;
            }
            if (TextUtils.isEmpty(fullPoint) && !TextUtils.isEmpty(score)) {
                showMessageDialog("请输入在校满分绩点");
                return;
            }
            // The full score must be at most 5 and the earned score at most the full score: 3.6 of
            // 4 passes, 4.5 of 4 fails, and a full score of 5.5 fails whatever was earned.
            double getScore = Double.valueOf(score);
            double rule = Double.valueOf(fullPoint);
            if (rule > 5) {
                showMessageDialog("在校满分绩点不能大于5");
                return;
            }
            if (getScore > rule) {
                showMessageDialog("在校所得绩点不能大于满分绩点");
                return;
            }
        }
        // Duty may be left empty; if entered, it needs at least two characters, and the input
        // filter caps it at 100.
        if (showGraduate && !TextUtils.isEmpty(duty)&&duty.length()<2) {
            showMessageDialog("请输入2-100字的校内职位");
            return;
        }
        // The create flow sends nothing. It adds the entry (1) when it has no id yet, or updates
        // it (2) otherwise, in the local file, then reports RESULT_OK.
        if (isFromCreate()) {
            updateLocalEdu(TextUtils.isEmpty(eduId) ? 1 : 2);
            setResult(RESULT_OK);
            finish();
        } else {
            showLoading("保存中...");
            params.put("part", "edu");
            // For a new entry both ids are empty strings, and the server reply supplies the new
            // id.
            params.put("div_id", eduId);
            params.put("edu_id", eduId);
            // Dates are sent as year-month-day with day 01, the same form fillEduJson stores.
            params.put("start_time", startTime + "-01");
            params.put("end_time", endTime + "-01");
            params.put("school", schoolEdit.getText().toString());
            params.put("major_desc", majorEdit.getText().toString());
            // Training is sent with degree "-1" and its type label as degree_text, the pair
            // fillEduData recognises when reading it back.
            params.put("degree", isTraining ? "-1" : degree);
            params.put("degree_text", isTraining ? eduTypeView.getText().toString() : educationView.getText().toString());
            if (showGraduate) {
                params.put("duty", duty);
                params.put("score1", score);
                params.put("score2", fullPoint);
            }
            ApiClient.post(this, "save_resume", params, new StringCallback() {

                @Override
                public void onResult(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.getBoolean("success")) {
                            // A new entry first takes edu_id from the reply's data, so the local
                            // copy added by updateLocalEdu(1) carries the server id.
                            if (TextUtils.isEmpty(eduId)) {
                                eduId = object.getJSONObject("data").optString("edu_id");
                                updateLocalEdu(1);
                            } else {
                                updateLocalEdu(2);
                            }
                            setResult(RESULT_OK);
                            dismissLoading();
                            ToastUtils.showToast("保存成功");
                            ResumeEduActivity.this.finish();
                        } else {
                            dismissLoading();
                            ToastUtils.showToast(object.optString("msg"));
                        }
                    } catch (JSONException e) {
                        dismissLoading();
                        ToastUtils.showToast("保存失败");
                        e.getLocalizedMessage();
                    }
                }
            });
        }
    }

    private void deleteEdu() {
        // The create flow deletes only from the local file.
        if (isFromCreate()) {
            updateLocalEdu(3);
            setResult(RESULT_OK);
            this.finish();
        } else if (AppPreferences.getResumeFlag()) {
            showLoading("删除中...");
            params.clear();
            params.put("part", "edu");
            params.put("div_id", eduId);
            ApiClient.post(this, "delete_resume", params, new StringCallback() {

                @Override
                public void onResult(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        if (object.getBoolean("success")) {
                            // The local copy is changed only after the server reports success.
                            updateLocalEdu(3);
                            setResult(RESULT_OK);
                            dismissLoading();
                            ToastUtils.showToast("删除成功");
                            ResumeEduActivity.this.finish();
                        } else {
                            dismissLoading();
                            ToastUtils.showToast("删除失败");
                        }
                    } catch (JSONException e) {
                        dismissLoading();
                        ToastUtils.showToast("删除失败");
                        e.getLocalizedMessage();
                    }
                }
            });
        }
    }

    /**
     * Type 1 appends the form as a new entry, 2 overwrites the entry whose edu_id equals eduId,
     * and 3 drops that entry. The create flow edits the local file and writes it back with
     * FileUtils.saveUserCache; otherwise resumeJson is edited and written through store.saveToken.
     * With no edu array found, nothing is changed or saved.
     */
    public void updateLocalEdu(int type) {
        try {
            JSONArray eduArray = null;
            JSONObject jsonObject = null;
            if (isFromCreate()) {
                String json = FileUtils.loadUserCache();
                if (!TextUtils.isEmpty(json)) {
                    jsonObject = new JSONObject(json);
                    eduArray = jsonObject.optJSONObject("data").optJSONArray("edu");
                }
            } else {
                if (AppPreferences.getResumeFlag()) {
                    if (resumeJson != null) {
                        eduArray = resumeJson.optJSONObject("data").optJSONArray("edu");
                    }
                }
            }
            if (eduArray != null) {
                switch (type) {
                    case 1://1,add
                        JSONObject eduObject = new JSONObject();
                        // Only the create flow generates an id here; on the server path eduId was
                        // already set from the reply.
                        if (isFromCreate()) {
                            if (TextUtils.isEmpty(eduId)) {
                                eduId = CommonUtils.generateUuid();
                            }
                        }
                        fillEduJson(eduObject);
                        // org.json's optJSONArray returns the array held by its parent, so adding
                        // to eduArray changes jsonObject or resumeJson directly.
                        eduArray.put(eduObject);
                        break;
                    case 2://2,update
                        // Stops at the first matching id; with no match nothing changes, but the
                        // JSON is still saved below.
                        for (int i = 0; i < eduArray.length(); i++) {
                            JSONObject obj = eduArray.getJSONObject(i);
                            String id = obj.optString("edu_id");
                            if (id.equals(eduId)) {
                                fillEduJson(obj);
                                break;
                            }
                        }
                        break;
                    case 3://3,delete
                        // Collects every entry whose id differs from eduId into a new array, then
                        // puts that array in place of "edu" in the parent's data.
                        JSONArray deleteArray = new JSONArray();
                        for (int i = 0; i < eduArray.length(); i++) {
                            JSONObject work = eduArray.optJSONObject(i);
                            if (!work.optString("edu_id").equals(eduId)) {
                                deleteArray.put(work);
                            }
                        }
                        if (isFromCreate() && jsonObject != null) {
                            jsonObject.optJSONObject("data").put("edu", deleteArray);
                        } else {
                            if (AppPreferences.getResumeFlag()) {
                                resumeJson.optJSONObject("data").put("edu", deleteArray);
                            }
                        }
                        break;
                }
                // Saves whichever JSON was edited.
                if (isFromCreate() && jsonObject != null) {
                    FileUtils.saveUserCache(jsonObject.toString());
                } else {
                    if (AppPreferences.getResumeFlag()) {
                        store.saveToken(resumeJson.toString());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the form into eduObject under the same keys saveEdu sends, with trimmed text and
     * "-01" added to both dates. Used for both add and update, so the keys of an existing entry
     * are overwritten. Duty and both scores are always written here.
     */
    private void fillEduJson(JSONObject eduObject) throws JSONException {
        boolean isTraining = eduTypeView.getTag().toString().equals("2");
        eduObject.put("edu_id", eduId);
        eduObject.put("start_time", startTimeView.getText().toString().trim() + "-01");
        eduObject.put("end_time", endTimeView.getText().toString().trim() + "-01");
        eduObject.put("school", schoolEdit.getText().toString().trim());
        eduObject.put("major_desc", majorEdit.getText().toString().trim());
        eduObject.put("degree", isTraining ? "-1" : degree);
        eduObject.put("degree_text", isTraining ? eduTypeView.getText().toString() : educationView.getText().toString().trim());
        eduObject.put("duty", dutyEdit.getText().toString());
        eduObject.put("score1", scoreEdit.getText().toString());
        eduObject.put("score2", fullScoreEdit.getText().toString());
    }

    /**
     * Seeds the date picker from the field's text. "至今" becomes the current year followed by
     * Calendar.MONTH; an empty start field becomes September and an empty end field June of the
     * current year. Any other text is passed on unchanged.
     */
    private void pickDate(TextView timeView, String tag) {
        String tempTime = timeView.getText().toString().trim();
        Calendar cal = Calendar.getInstance();// 获得当前时间
        if (timeView.getText().toString().trim().equals("至今")) {
            tempTime = cal.get(Calendar.YEAR) + "-" + cal.get(Calendar.MONTH);
        } else {
            if (tag.equals(startTimeLabel) && TextUtils.isEmpty(tempTime)) {
                tempTime = cal.get(Calendar.YEAR) + "-09";
            } else if (tag.equals(endTimeLabel) && TextUtils.isEmpty(tempTime)) {
                tempTime = cal.get(Calendar.YEAR) + "-06";
            }
        }
        OptionPicker.getInstance().showDatePicker(this, timeView, tempTime, 2, "5", "");
    }

    private void updateLayoutByType(boolean isTraining) {
        educationAreaLayout.setVisibility(isTraining ? View.GONE : View.VISIBLE);
        schoolNameView.setText(isTraining ? "培训机构" : "学校");
        majorView.setText(isTraining ? "培训项目" : "专业");
        // Clearing both fields here is why fillEduData calls this before it fills them.
        schoolEdit.setText("");
        majorEdit.setText("");
        // The graduate section and the end-time divider are mutually exclusive; the section shows
        // only when ResumeBaseInfoActivity.workStartRecent is true and the entry is not training.
        if (ResumeBaseInfoActivity.workStartRecent && !isTraining) {
            graduateLayout.setVisibility(View.VISIBLE);
            endTimeLine.setVisibility(View.GONE);
        } else {
            graduateLayout.setVisibility(View.GONE);
            endTimeLine.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Updates the counter, so 37 characters show "37/100"; past 100 a toast appears and the
     * counter keeps its last value.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.length() <= 100)
            wordCountView.setText(s.length() + "/100");
        else
            ToastUtils.showToast("最多输入100个字");
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Replaces the default back action without calling super: the screen closes only when the user
     * confirms leaving, and cancel keeps it open with edits intact.
     */
    @Override
    public void onBackPressed() {
        CommonHintDialog commonHintDialog = new CommonHintDialog(this, "您正在修改，是否直接退出");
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
}
