/*
 * Lets the user fill in and save the basic part of a resume, either editing an existing resume or
 * as the first step of creating one, with AppPreferences.getResumeFlag() choosing the flow. On
 * start the form is filled from the repository cache when a resume exists, or else from a
 * per-account file cache plus the stored phone, email and guide draft. Pickers and two
 * result-returning screens fill the fields, keeping display text on each view and a code in its
 * tag. Saving validates the form and posts it as "save_resume". On success the same data is
 * written back to whichever cache was read, and the screen either closes with RESULT_OK or moves
 * on to the job-intention screen.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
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
import com.app.huibo.widget.CommonHintDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简历-基本信息界面
 */
public class ResumeBaseInfoActivity extends BaseActivity {
    /**
     * Each picker-backed TextView holds display text, while the code sent to the server is kept in
     * the view's tag and read back through CommonUtils.getViewTag when saving.
     */
    private TextView saveView, sexManView, sexWomanView, birthdayView, marriageView, heightView, startWorkView, maxEduView,
            addressView, jobStateView, arrivalTimeView, phoneView;
    private EditText emailEdit, nameEdit;
    private RelativeLayout arrivalTimeLayout; // 到岗时间

    /**
     * Parsed repository copy of the whole resume, read only in the edit flow; it stays null when
     * nothing is cached or the JSON fails to parse, and then no form data is loaded from it and
     * cacheBasicInfo writes nothing back.
     */
    private JSONObject cachedResume = null;
    /**
     * File-cached draft resume for the create flow; it is set only when loadLocalData finds
     * non-empty file data, and cacheBasicInfo skips the file write while it is null.
     */
    private JSONObject localResume = null;
    /**
     * One map serves both the address-picker launch and the save request; each use clears it first
     * so keys from one do not leak into the other.
     */
    private HashMap<String, String> requestParams = new HashMap<>();
    /**
     * sex is "1" or "2" once chosen and empty until then, which validateInput rejects; photoUrl is
     * only read from cached data and sent back unchanged.
     */
    private String sex = "", photoUrl = "";
    /**
     * Public static, so the last birthday text outlives this activity; it is written in onDestroy.
     */
    public static String lastBirthday = "";

    /**
     * These flags are public static and so outlive any one instance; initData resets them to these
     * defaults when starting a new resume, and updateWorkFlags sets them after the first
     * successful save.
     */
    public static boolean workStartNotFuture = false; // 参加工作时间不晚于当前时间
    public static boolean workStartRecent = false; // 参加工作时间在三年以内
    public static boolean hasCollegeEdu = false; // 学历高于高中
    public static boolean notCollegeDegree = true;// 没有大专及大专以上学历
    public static boolean notWorkedYet = false; // 暂未参加工作

    /**
     * The instance initializer runs before onCreate, so cachedResume is ready when initData reads
     * it; the cache is keyed by CommonUtils.getStrippedUserId().
     */
    private InfoRepository storage;
    {
        storage = RepositoryProvider.getInstance().createRepository();
        UserCache userCache = storage.loadCache(CommonUtils.getStrippedUserId());
        if (userCache != null) {
            try {
                if (userCache.getJson() != null) {
                    cachedResume = new JSONObject(userCache.getJson());
                }
            } catch (JSONException e) {
                // A malformed cache only leaves cachedResume null, so in the edit flow the form
                // opens empty.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must be bound before initData, since loading writes straight into them.
        setContentView(R.layout.activity_resume_base);

        initViews();
        initData();
    }

    // 初始化View
    private void initViews() {
        initTitleBar();
        setTitle2("基本信息");
        setRightVisible(false);

        marriageView = (TextView) findViewById(R.id.tv_marriage);
        birthdayView = (TextView) findView(R.id.tv_birthday);
        startWorkView = (TextView) findViewById(R.id.tv_startWorkTime);
        maxEduView = (TextView) findViewById(R.id.tv_maxEdu);
        addressView = (TextView) findView(R.id.tv_address);
        jobStateView = (TextView) findView(R.id.tv_jobState);
        arrivalTimeView = (TextView) findView(R.id.tv_arrivalTime);
        heightView = (TextView) findView(R.id.tv_height);
        phoneView = (TextView) findView(R.id.tv_phoneNumber);
        // Only the sex options and the save view get click handling on the TextViews themselves;
        // every other field is opened through its enclosing row, registered below.
        sexManView = (TextView) findViewWithClick(R.id.tv_sexMan, true);
        sexWomanView = (TextView) findViewWithClick(R.id.tv_sexWoman, true);
        saveView = (TextView) findViewWithClick(R.id.tv_save, true); // 保存或下一步

        findView(R.id.tv_cancel).setVisibility(View.GONE);

        emailEdit = (EditText) findViewById(R.id.et_baseMail);
        nameEdit = (EditText) findViewById(R.id.et_baseName);
        arrivalTimeLayout = (RelativeLayout) findViewById(R.id.rl_arrivalTime);

        // Keeps the keyboard closed on entry even though the name field takes focus at the end of
        // this method.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        findViewWithClick(R.id.rl_birthday, true);
        findViewWithClick(R.id.rl_marriage, true);
        findViewWithClick(R.id.rl_height, true);
        findViewWithClick(R.id.rl_startWorkTime, true);
        findViewWithClick(R.id.rl_maxEdu, true);
        findViewWithClick(R.id.rl_address, true);
        findViewWithClick(R.id.rl_jobState, true);
        findViewWithClick(R.id.rl_arrivalTime, true);
        findViewWithClick(R.id.rl_phoneNumber, true);

        nameEdit.requestFocus();
    }

    // 初始化data
    public void initData() {
        // true edits an existing resume and the button saves; false is the first step of creation
        // and the button advances to the next screen.
        if (AppPreferences.getResumeFlag()) {
            saveView.setText("保存");
        } else {
            // 从未完善信息，开始完善则需要设置如下标志
            workStartNotFuture = false;
            hasCollegeEdu = false;
            workStartRecent = false;
            notCollegeDegree = true;
            notWorkedYet = false;
            saveView.setText("下一步");
            // Draft values are set before loadLocalData, so whenever a cached basic section for
            // this account fills the form, fillBasicInfo clears the work start text and overwrites
            // the education text and tag; the draft stays visible only when no such section is
            // applied.
            loadDraftWorkInfo(); // 加载工作信息草稿
        }
        loadLocalData();
    }

    // 视图的点击事件
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Hiding the keyboard first keeps it from covering any picker this click opens.
        hideKeyboard();

        switch (v.getId()) {
            case R.id.tv_sexMan:
                // "1" and "2" are the only codes setSex highlights; the height default and
                // sex_text also key off "1".
                setSex("1");
                break;
            case R.id.tv_sexWoman:
                setSex("2");
                break;
            case R.id.rl_jobState:
                // 求职状态
                OptionPicker.getInstance().showListPicker(this, jobStateView, "15", "", new OptionPicker.OnPickedListener() {
                    @Override
                    public void onPicked() {
                        // After a pick, tag "4" hides the arrival-time row and any other tag shows
                        // it; validateInput requires an arrival time only while the row is
                        // visible, so with "4" the arrival time goes unchecked.
                        if (CommonUtils.getViewTag(jobStateView).equals("4")) {
                            arrivalTimeLayout.setVisibility(View.GONE);
                        } else {
                            arrivalTimeLayout.setVisibility(View.VISIBLE);
                        }
                    }
                });
                break;
            // For this and the other chained fields, showInitialPickers opens the whole chain from
            // birthday when all five fields are empty and returns true, so the single picker below
            // is skipped.
            case R.id.rl_marriage:
                // 婚姻状况
                if (showInitialPickers()) break;
                OptionPicker.getInstance().showListPicker(this, marriageView, "13", "");
                break;
            case R.id.rl_address:
                // 现居住地
                requestParams.clear();
                // Launches the multilevel area selector; its answer comes back in onActivityResult
                // under request code 0x101.
                requestParams.put("apiName", "get_resume_area");
                requestParams.put("parentcode", "");
                requestParams.put("titleName", "现居住地");
                requestParams.put("widgetSelectedKey", "singleSelectedMultilevel");
                CommonUtils.launchActivityWithParamsForResult(this, CommonCodeMultiSelectActivity.class, requestParams, 0x101);
                break;
            case R.id.rl_startWorkTime:
                // 参加工作时间
                if (showInitialPickers()) break;
                // The extra "尚未参加工作" label is the text that validateInput, saveBasicInfo and
                // updateWorkFlags compare against to treat the user as not yet working.
                OptionPicker.getInstance().showDatePicker(this, startWorkView, "", 2, "2", "尚未参加工作", "");
                break;
            case R.id.rl_birthday:
                // 出生年月日
                if (showInitialPickers()) break;
                OptionPicker.getInstance().showDatePicker(this, birthdayView,
                        "", 1, "1", "", "", new OptionPicker.OnPickedListener() {
                            @Override
                            public void onPicked() {
                                // 年龄小于28岁时默认设为未婚
                                if (TextUtils.isEmpty(marriageView.getText().toString())) {
                                    // Only fills an empty marriage field; the year difference uses
                                    // the first four characters of the birthday, so a birth year
                                    // 25 below the current year sets 未婚, while a gap of 28 or more
                                    // leaves the field blank.
                                    if (Calendar.getInstance().get(Calendar.YEAR) - Integer.valueOf(CommonUtils.getFirstFourChars(birthdayView.getText().toString().trim())) < 28) {
                                        marriageView.setText("未婚");
                                    }
                                }
                            }
                        });
                break;
            case R.id.rl_height:
                // 身高
                if (showInitialPickers()) break;
                // The height default depends on sex: "1" starts at 170, and anything else,
                // including no choice yet, starts at 160.
                OptionPicker.getInstance().showDatePicker(this, heightView, sex.equals("1") ? "170" : "160", 6, "3", "", "");
                break;
            case R.id.rl_maxEdu:
                // 最高学历
                if (showInitialPickers()) break;
                OptionPicker.getInstance().showListPicker(this, maxEduView, "12", "");
                break;
            case R.id.rl_arrivalTime:
                // 到岗时间
                OptionPicker.getInstance().showListPicker(this, arrivalTimeView, "14", "");
                break;
            // Passes the current number under "phone_number"; the edited number comes back under
            // request code 0x208.
            case R.id.rl_phoneNumber:
                // 编辑手机号码
                CommonUtils.launchActivityWithExtraForResult(this, BlueEditBindTelephoneActivity.class, "phone_number",
                        phoneView.getText().toString(), 0x208);
                break;
            // Both ids save; the label that tv_save shows was chosen in initData.
            case R.id.save_btn: // 保存
            case R.id.tv_save:  // 下一步
                saveBasicInfo();
                break;
        }
    }

    // 加载Local数据
    private void loadLocalData() {
        try {
            // The edit flow reads basic data from the repository copy; the create flow reads the
            // file cache and uses it only when its account_name matches the logged-in username.
            if (AppPreferences.getResumeFlag()) {
                if (cachedResume != null) {
                    JSONObject basicInfo = cachedResume.optJSONObject("data").optJSONObject("basic");
                    fillBasicInfo(basicInfo);
                }
            } else {
                String cachedData = FileUtils.loadUserCache();
                if (!TextUtils.isEmpty(cachedData)) {
                    localResume = new JSONObject(cachedData);
                    JSONObject config = localResume.optJSONObject("data");
                    JSONObject basicInfo = config.optJSONObject("basic");
                    // A cache from another account, or none at all, is replaced by an empty
                    // skeleton so another account's draft is not shown.
                    if (AppPreferences.getUsername().equals(basicInfo.optString("account_name"))) {
                        fillBasicInfo(basicInfo);
                    } else {
                        clearLocalResume();
                    }
                } else {
                    clearLocalResume();
                }
                // Stored phone and email then override whatever the file cache held, and apply
                // even when the cache was reset.
                String phone = AppPreferences.getPhone();
                if (!TextUtils.isEmpty(phone)) {
                    phoneView.setText(phone);
                }
                String email = AppPreferences.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    emailEdit.setText(email);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 清空简历Cache
    private void clearLocalResume() {
        // The skeleton keeps the data object with empty basic, expect, edu and work parts, so
        // later lookups of those keys find them.
        String data="{'data':{'basic':{},'expect':{},'edu':[],'work':[]}}";
        FileUtils.saveUserCache(data);
    }

    /**
     * 填充基本信息
     */
    private void fillBasicInfo(JSONObject basicInfo) {
        // Invalid or missing basic info leaves every field as it was.
        if (!CommonUtils.isJsonValid(basicInfo)) return;
        photoUrl = basicInfo.optString("photo_display");

        String height = basicInfo.optString("stature");
        if (!TextUtils.isEmpty(height)) {
            // Height is shown with a "cm" suffix, so "170" becomes "170cm"; saving takes the first
            // three characters back out.
            heightView.setText(height + "cm");
        } else {
            heightView.setText("");
        }
        nameEdit.setText(basicInfo.optString("user_name"));
        sex = basicInfo.optString("sex");
        setSex(sex);

        String marriage = basicInfo.optString("marriage");
        // Codes "1", "2" and "3" map to display text; any other code leaves the text unchanged,
        // but the raw code is still stored as the tag.
        if (marriage.equals("2")) {
            marriageView.setText("已婚已育");
        } else if (marriage.equals("3")) {
            marriageView.setText("已婚未育");
        } else if (marriage.equals("1")) {
            marriageView.setText("未婚");
        }
        marriageView.setTag(marriage);

        birthdayView.setText(basicInfo.optString("birthday2"));

        String startWorkTime = basicInfo.optString("start_work");
        // Work start is shown only in the edit flow: a blank value becomes "尚未参加工作", otherwise
        // only the first seven characters are kept.
        if (AppPreferences.getResumeFlag()) { // 已创建简历
            startWorkView.setText(TextUtils.isEmpty(startWorkTime.trim()) ? "尚未参加工作" : CommonUtils.getFirstSevenChars(startWorkTime));
        } else { // 未创建简历
            startWorkView.setText("");
        }

        // The education tag falls back to "1" when the cache has no degree_id.
        maxEduView.setTag(basicInfo.optString("degree_id", "1"));
        maxEduView.setText(basicInfo.optString("degree_text"));
        addressView.setText(basicInfo.optString("cur_area_text"));
        String curAreaID = basicInfo.optString("cur_area_id");
        addressView.setTag(curAreaID);

        String jobStateId = basicInfo.optString("job_state_id");
        String arrivalTimeTag = basicInfo.optString("accession_time");
        jobStateView.setTag(jobStateId);
        arrivalTimeView.setTag(arrivalTimeTag);

        String jobStateText = basicInfo.optString("job_state_text");
        String arrivalTimeText = basicInfo.optString("accession_time_text");
        // Here the row's visibility follows the job-state text, whereas the picker callback in
        // onClick goes by the tag.
        if (jobStateText.trim().equals("不考虑换工作")) {
            arrivalTimeLayout.setVisibility(View.GONE);
        } else {
            arrivalTimeLayout.setVisibility(View.VISIBLE);
        }
        jobStateView.setText(jobStateText);
        arrivalTimeView.setText(arrivalTimeText);
        phoneView.setText(basicInfo.optString("mobile_phone"));
        emailEdit.setText(basicInfo.optString("email"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The address result is applied only with RESULT_OK, while the phone result is applied for
        // any result code as long as data is returned.
        if (requestCode == 0x101 && resultCode == RESULT_OK) {
            if (data != null) {
                addressView.setText(data.getStringExtra("name"));
                addressView.setTag(data.getStringExtra("code"));
            }
        } else if (requestCode == 0x208) {
            if (data != null) {
                phoneView.setText(data.getStringExtra("data"));
            }
        }
    }

    /**
     * 保存基本信息
     */
    private void saveBasicInfo() {
        // Nothing is sent unless every check passes; validateInput has already shown the reason.
        if (!validateInput()) {
            return;
        }
        //保存
        showLoading("保存中...");
        requestParams.clear();
        requestParams.put("part", "basic");
        requestParams.put("mobile_phone", phoneView.getText().toString().trim());
        requestParams.put("email", emailEdit.getText().toString().trim());
        String strHeight = heightView.getText().toString();
        if (!TextUtils.isEmpty(strHeight)) {
            // Takes the first three characters of the height text, so "170cm" is sent as "170";
            // this relies on a three-digit height.
            requestParams.put("stature", strHeight.substring(0, 3));
        } else {
            requestParams.put("stature", "");
        }
        requestParams.put("user_name", nameEdit.getText().toString().trim());
        requestParams.put("sex", sex);
        requestParams.put("birthday2", birthdayView.getText().toString().trim());

        String strStartWorkTime = startWorkView.getText().toString();
        // The not-working label is sent as an empty start_work; any other value gets "-01"
        // appended as the day.
        if (!TextUtils.isEmpty(strStartWorkTime)
                && strStartWorkTime.equals("尚未参加工作")) {
            requestParams.put("start_work", "");
        } else {
            requestParams.put("start_work", startWorkView.getText().toString().trim()
                    + "-01");
        }

        requestParams.put("cur_area_id", CommonUtils.getViewTag(addressView));
        // sex_text is derived from the code: "1" gives 男, any other non-empty code gives 女, and
        // empty stays empty.
        requestParams.put("sex_text", TextUtils.isEmpty(sex) ? "" : sex.equals("1") ? "男" : "女");
        requestParams.put("cur_area_text", addressView.getText().toString().trim());
        requestParams.put("photo", photoUrl);
        requestParams.put("degree_id", CommonUtils.getViewTag(maxEduView));
        requestParams.put("marriage", CommonUtils.getViewTag(marriageView));
        requestParams.put("job_state_id", CommonUtils.getViewTag(jobStateView));
        requestParams.put("accession_time", CommonUtils.getViewTag(arrivalTimeView));
        requestParams.put("accession_time_text", arrivalTimeView.getText().toString());
        ApiClient.post(this, "save_resume", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // getInt and getBoolean throw when code or success is missing, which lands in
                    // the catch and reports a failed save.
                    int code = json.getInt("code");
                    boolean status = json.getBoolean("success");
                    if (status) {
                        AppPreferences.setResumeUserName(nameEdit.getText().toString());
                        JSONObject reBasic = json.optJSONObject("data");
                        // 返回的work_year(工作年限)
                        String work_year = reBasic.optString("work_year");

                        // Edit flow: refresh the cache, report RESULT_OK to the caller and close.
                        // Create flow: updateWorkFlags runs before caching, then the job-intention
                        // screen is started.
                        if (AppPreferences.getResumeFlag()) {
                            cacheBasicInfo(work_year);
                            setResult(RESULT_OK);
                            finishLoading("保存成功", true, true);
                        } else {
                            updateWorkFlags();
                            cacheBasicInfo(work_year);
                            Intent intent = new Intent(ResumeBaseInfoActivity.this, ResumeJobIntentionActivity.class);
                            startActivity(intent);
                            finishLoading("保存成功", true, true);
                        }
                        AppPreferences.setResumeUserName(nameEdit.getText().toString());
                    } else {
                        dismissLoading();
                        // Codes -4 and -9 get fixed messages for a phone number or email already
                        // in use; any other failure shows the server's msg.
                        if (code == -4) {
                            showMessageDialog("该号码已被使用，需重新验证");
                        } else if (code == -9) {
                            showMessageDialog("该邮箱已经被使用");
                        } else {
                            showMessageDialog(json.optString("msg"));
                        }
                    }
                } catch (JSONException e) {
                    finishLoading("保存失败", false, false);
                    e.getLocalizedMessage();
                }
            }
        });
    }

    // 检测基本信息输入的格式是否正确
    private boolean validateInput() {
        // Checks run in form order and stop at the first failure, showing one message dialog and
        // returning false.
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        String userName = nameEdit.getText().toString().trim();

        if (TextUtils.isEmpty(userName)) {
            showMessageDialog("请输入姓名");
            return false;
        } else if (userName.length() < 2 || userName.length() > 6) {
            showMessageDialog("姓名为2-6个中文");
            return false;
        }

        if (TextUtils.isEmpty(sex)) {
            showMessageDialog("请选择性别");
            return false;
        }

        String birth = birthdayView.getText().toString().trim();
        if (TextUtils.isEmpty(birth)) {
            showMessageDialog("请选择出生年月日");
            return false;
        } else {
            // Age uses years only: the current year minus the first four characters of the
            // birthday must fall within 16 to 75, so a difference of 15 or 76 is rejected.
            int age = currentYear - Integer.valueOf(CommonUtils.getFirstFourChars(birth));
            if (age < 16 || age > 75) {
                showMessageDialog("请选择正确的出生年月日");
                return false;
            }
        }

        if (marriageView.getText().toString().trim().equals("")) {
            showMessageDialog("请选择婚姻状况");
            return false;
        }

        if (TextUtils.isEmpty(heightView.getText().toString())) {
            showMessageDialog("请选择身高");
            return false;
        }

        String startWork = startWorkView.getText().toString().trim();
        if (TextUtils.isEmpty(startWork)) {
            showMessageDialog("请选择参加工作年月");
            return false;
        } else {
            if (!"尚未参加工作".equals(startWork)) {
                // A real start date must come at least 16 years after the birth year, so 16 years
                // later passes and 15 fails; the start year must also lie between 1949 and four
                // years past the current year.
                if (Integer.valueOf(CommonUtils.getFirstFourChars(startWork)) - Integer.valueOf(CommonUtils.getFirstFourChars(birth)) < 16) {
                    showMessageDialog("请选择正确的工作时间");
                    return false;
                }
            }

            if (!startWork.equals("尚未参加工作")) {
                int startYear = Integer.valueOf(CommonUtils.getFirstFourChars(startWork));
                if (startYear < 1949) {
                    showMessageDialog("请选择正确的参加工作年月");
                    return false;
                } else if (startYear > (currentYear + 4)) {
                    showMessageDialog("请选择正确的参加工作年月");
                    return false;
                }
            }
        }

        if (maxEduView.getText().toString().trim().equals("")) {
            showMessageDialog("请选择最高学历");
            return false;
        }

        if (addressView.getText().toString().trim().equals("")) {
            showMessageDialog("请选择现居住地");
            return false;
        }

        if (jobStateView.getText().toString().trim().equals("")) {
            showMessageDialog("请选择求职状态");
            return false;
        }

        // Arrival time is required only while its row is visible, which the job-state choice
        // controls.
        if (arrivalTimeLayout.getVisibility() == View.VISIBLE) {
            if (arrivalTimeView.getText().toString().trim().equals("")) {
                showMessageDialog("请选择到岗时间");
                return false;
            }
        }

        if (phoneView.getText().toString().trim().equals("")) {
            showMessageDialog("请输入手机号码");
            return false;
        } else if (phoneView.getText().toString().trim().length() != 11) {
            showMessageDialog("手机号码不正确");
            return false;
        }

        // Email is optional, but a non-empty value must pass CommonUtils.isValidEmail.
        if (!TextUtils.isEmpty(emailEdit.getText().toString())
                && !CommonUtils.isValidEmail(emailEdit.getText().toString())) {
            showMessageDialog("请填写合法的邮箱格式");
            return false;
        }

        return true;
    }

    /**
     * 基本信息保存缓存文件
     */
    private void cacheBasicInfo(String work_year) {
        // Builds the same basic fields as the request, plus work_year from the server and a
        // derived age, and writes them to the cache that loadLocalData read for this flow.
        try {
            JSONObject basicObject = new JSONObject();
            // 重新设置固定收集的用户本地数据
            AppPreferences.setEmail(emailEdit.getText().toString());
            AppPreferences.setPhone(phoneView.getText().toString());

            String strHeight = heightView.getText().toString();
            if (!TextUtils.isEmpty(strHeight)) {
                basicObject.put("stature", strHeight.substring(0, 3));
            } else {
                basicObject.put("stature", "");
            }
            basicObject.put("user_name", nameEdit.getText().toString().trim());
            basicObject.put("sex", sex);
            // Unlike the request, start_work is cached as the field text, without the "-01"
            // suffix.
            basicObject.put("start_work", startWorkView.getText().toString().trim());
            basicObject.put("birthday2", birthdayView.getText().toString().trim());
            basicObject.put("cur_area_id", CommonUtils.getViewTag(addressView));
            basicObject.put("sex_text", TextUtils.isEmpty(sex) ? "" : sex.equals("1") ? "男" : "女");
            basicObject.put("work_year", work_year);

            // 同步本地数据
            basicObject.put("degree_id", CommonUtils.getViewTag(maxEduView));
            // Age is the current year minus the birth year, so a difference of 30 is stored as the
            // string "30".
            basicObject.put("age", ((Calendar.getInstance().get(Calendar.YEAR)) - Integer.valueOf(CommonUtils.getFirstFourChars(birthdayView.getText().toString().trim())))
                    + "");
            basicObject.put("cur_area_text", addressView.getText().toString().trim());
            basicObject.put("degree_text", maxEduView.getText().toString());
            basicObject.put("marriage", CommonUtils.getViewTag(marriageView));
            basicObject.put("job_state_id", CommonUtils.getViewTag(jobStateView));
            basicObject.put("job_state_text", jobStateView.getText().toString().trim());
            basicObject.put("accession_time", CommonUtils.getViewTag(arrivalTimeView));
            basicObject.put("accession_time_text", arrivalTimeView.getText().toString().trim());
            basicObject.put("mobile_phone", phoneView.getText().toString().trim());
            basicObject.put("email", emailEdit.getText().toString().trim());
            basicObject.put("photo_display", photoUrl);

            // The edit flow replaces basic inside the repository copy; the create flow tags it
            // with account_name so loadLocalData can tell whose draft it is, then rewrites the
            // file.
            if (AppPreferences.getResumeFlag()) {
                if (cachedResume != null) {
                    cachedResume.optJSONObject("data").put("basic", basicObject);
                    storage.saveToken(cachedResume.toString());
                }
            } else {
                if (localResume != null) {
                    JSONObject config = localResume.optJSONObject("data");
                    basicObject.put("account_name", AppPreferences.getUsername());
                    config.put("basic", basicObject);
                    FileUtils.saveUserCache(localResume.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives the shared static flags from the saved work start and education; it is called only
     * in the create flow, before caching.
     */
    private void updateWorkFlags() {
        String strStartWorkTime = startWorkView.getText().toString().trim();
        String strDegree = maxEduView.getText().toString().trim();

        if (!TextUtils.isEmpty(strStartWorkTime)
                && strStartWorkTime.equals("尚未参加工作")) {
            notWorkedYet = true;
            workStartNotFuture = true;
            workStartRecent = true;
        } else {
            // Builds a yyyyMM integer from the year and month parts of the field text, which needs
            // at least seven characters with the month at indexes 5 and 6.
            int startTime = Integer.valueOf(strStartWorkTime.substring(0, 4)
                    + strStartWorkTime.substring(5, 7));
            String strNowTime = new SimpleDateFormat("yyyyMM")
                    .format(new Date());
            int nowTime = Integer.valueOf(strNowTime);
            if (startTime > nowTime) {
                workStartNotFuture = false;
            } else {
                workStartNotFuture = true;
            }
            // Subtracting 300 from a yyyyMM number lowers the year by three and keeps the month,
            // so any start after that point counts as within the last three years.
            int checkRecentYears = nowTime - 300;
            if (startTime > checkRecentYears) {
                workStartRecent = true;
            } else {
                workStartRecent = false;
            }
        }

        // Any education text other than 初中 or 高中, including an empty one, counts as above high
        // school.
        if (strDegree.equals("初中") || strDegree.equals("高中")) {
            hasCollegeEdu = false;
        } else {
            hasCollegeEdu = true;
        }

        // Only 大专, 本科, 硕士 and 博士 clear notCollegeDegree; every other value sets it.
        if (strDegree.equals("大专") || strDegree.equals("本科")
                || strDegree.equals("硕士") || strDegree.equals("博士")) {
            notCollegeDegree = false;
        } else {
            notCollegeDegree = true;
        }
    }

    // 加载工作信息草稿
    private void loadDraftWorkInfo() {
        // Pre-fills work start and education from the guide recommendation data in AppPreferences;
        // any parse error is swallowed and leaves the fields as they are.
        try {
            if (!AppPreferences.getResumeFlag()) {
                String guideData = AppPreferences.getGuideRecommendData();
                if (!TextUtils.isEmpty(guideData)) {
                    JSONObject guideInfo = new JSONObject(guideData);
                    String strStartWorkTime = guideInfo.optString("start_work");
                    startWorkView.setText(TextUtils.isEmpty(strStartWorkTime.trim()) ? "" : CommonUtils.getFirstSevenChars(strStartWorkTime));

                    String strDegree = guideInfo.optString("degree_text");
                    maxEduView.setText(TextUtils.isEmpty(strDegree) ? "" : strDegree);
                    // degree_id falls back to "1", as in fillBasicInfo.
                    maxEduView.setTag(guideInfo.optString("degree_id", "1"));
                }
            }
        }catch (Exception e){
            e.getLocalizedMessage();
        }
    }

    /**
     * Stores the code and updates both icons; any value other than "1" or "2", such as an empty
     * one, shows both unselected.
     */
    private void setSex(String sex) {
        this.sex = sex;
        sexManView.setCompoundDrawablesRelativeWithIntrinsicBounds(sex.equals("1") ? R.mipmap.data_selected_icon
                : R.mipmap.data_unselected_icon, 0, 0, 0);
        sexWomanView.setCompoundDrawablesRelativeWithIntrinsicBounds(sex
                .equals("2") ? R.mipmap.data_selected_icon
                : R.mipmap.data_unselected_icon, 0, 0, 0);
    }

    @Override
    public void onBackClick() {
        // The title-bar back button goes through the same confirmation as the system back key.
        super.onBackClick();
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not close the screen by itself; only confirming the
        // dialog finishes it, and cancelling leaves the form as it is.
        hideKeyboard();
        String chartContent = AppPreferences.getResumeFlag() ? "您正在修改，是否直接退出" : "你正在创建简历，是否直接退出";
        CommonHintDialog commonHintDialog = new CommonHintDialog(
                this, chartContent);
        commonHintDialog
                .setListener(new CommonHintDialog.CommonHintDialogListener() {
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

    // 如果一项都没有选择的时候，依次弹出出生年月日/婚姻状况/身高/工作时间/最高学历的选择
    private boolean showInitialPickers() {
        // All five fields must be empty for the chain to run; each next picker opens from the
        // previous picker's onPicked callback, in the order birthday, marriage, height, work
        // start, education.
        if (TextUtils.isEmpty(birthdayView.getText().toString())
                && TextUtils.isEmpty(marriageView.getText().toString())
                && TextUtils.isEmpty(heightView.getText().toString())
                && TextUtils.isEmpty(startWorkView.getText().toString())
                && TextUtils.isEmpty(maxEduView.getText().toString())) {
            // 出生年月日
            OptionPicker.getInstance().showDatePicker(this, birthdayView, "", 1, "1", "",
                    "", new OptionPicker.OnPickedListener() {
                        @Override
                        public void onPicked() {
                            // 年龄小于28岁时默认设为未婚
                            if (TextUtils.isEmpty(marriageView.getText().toString())) {
                                if (Calendar.getInstance().get(Calendar.YEAR) - Integer.valueOf(CommonUtils.getFirstFourChars(birthdayView.getText().toString().trim())) < 28) {
                                    marriageView.setText("未婚");
                                }
                            }
                            // 婚姻状态
                            OptionPicker.getInstance().showListPicker(ResumeBaseInfoActivity.this, marriageView, "13", "", new OptionPicker.OnPickedListener() {
                                // Once marriage is picked, height opens with its default read from
                                // sex at that moment: 170 for "1", otherwise 160.
                                @Override
                                public void onPicked() {
                                    // 身高
                                    OptionPicker.getInstance().showDatePicker(ResumeBaseInfoActivity.this, heightView,
                                            sex.equals("1") ? "170" : "160", 6, "3", "", "", new OptionPicker.OnPickedListener() {
                                                @Override
                                                public void onPicked() {
                                                    // 参加工作时间
                                                    OptionPicker.getInstance().showDatePicker(ResumeBaseInfoActivity.this, startWorkView, "", 2, "2",
                                                            "尚未参加工作", "", new OptionPicker.OnPickedListener() {
                                                                @Override
                                                                public void onPicked() {
                                                                    // 最高学历
                                                                    OptionPicker.getInstance().showListPicker(ResumeBaseInfoActivity.this, maxEduView, "12", "", new OptionPicker.OnPickedListener() {
                                                                        @Override
                                                                        public void onPicked() {

                                                                        }
                                                                    });
                                                                }
                                                            });
                                                }
                                            });
                                }
                            });
                        }
                    });
            // true tells onClick that the chain has taken over, so it skips its own picker.
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        // Read before super.onDestroy; the null check covers a view that was never bound.
        if (birthdayView != null) {
            lastBirthday = birthdayView.getText().toString();
        }
        super.onDestroy();
    }
}
