/*
 * Builds a form for creating or editing a short resume: photo, name, sex, phone, birthday, height,
 * education, start of work, expected job, salary, work area and a list of work experiences.
 * onCreate wires the views, then loadPageData either fetches the resume from the server and fills
 * the views (edit mode) or pre-fills them from locally stored guide data (create mode). Each
 * picker is started with its own request code, and onActivityResult writes the returned selection
 * into the matching view and into the fields params, positionCategories, areas, salaryCode and
 * workArray. Saving runs validateInput, then buildSaveParams, then the save_resume_json request.
 * The reply is cached through InfoRepository, which the work-item refresh and the edit-mode
 * payload both read back.
 */
package com.app.huibo.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.app.huibo.utils.ClickSpan;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.OptionPicker;
import com.app.huibo.utils.PhotoSelectAndUploadUtils;
import com.app.huibo.utils.StatParams;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝领版创建或者编辑简历
 */
public class BlueCreateAndEditResumeActivity extends BaseActivity {

    private ScrollView scrollView;
    private RoundedImageView headImage;
    private TextView uploadHeadPrompt, sexManView, sexWomanView, phoneView, birthdayView, heightView, eduView;
    private TextView startWorkView, hopeWorkView, hopeSalaryView, hopeAddressView, showFullResumePrompt;
    private TextView noWorkPrompt;
    private LinearLayout addFullResumeLayout, blueWorkLayout, addWorkLayout, noResumeLayout;
    private EditText nameEdit;
    private Button nextButton;
    /**
     * Scratch map shared by every picker launch and by the save request; each user is expected to
     * clear it before filling it.
     */
    private HashMap<String, String> params = new HashMap<>();
    /**
     * positionCategories and areas hold arrays of {code, name} objects from the pickers or the
     * server; workArray mirrors the resume's data.work array and drives the work-item list.
     */
    private JSONArray positionCategories = null, areas = null, workArray = null;
    /**
     * photoPath is set only after an edited photo comes back, and is sent as basic.photo when
     * non-empty. resumeId is taken from the loaded work items and passed to the work editor.
     */
    private String jobSortCodes = "", areaCodes = "", salaryCode = "", photoPath = "", errorMessage = "", resumeId;
    /**
     * -1 means no choice yet, which validateInput rejects; 1 is male and 2 is female, as set by
     * the two sex views.
     */
    private int sex = -1;
    private BlueResumeBottomFragment bottomFragment = null;
    /**
     * Read from preferences once, when the activity is constructed. saveResume reads the
     * preference again rather than this field, so the two can differ after a successful create.
     */
    public boolean isEditMode = AppPreferences.getResumeFlag();
    /**
     * Repository holding the cached resume JSON; loadCache is keyed by
     * CommonUtils.getStrippedUserId().
     */
    private InfoRepository infoRepository = RepositoryProvider.getInstance().createRepository();
    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_create_and_edit_resume);
        // Views must exist before loadPageData, because that method writes into them and toggles
        // their visibility.
        initViews();
        loadPageData();
    }

    private void initViews() {
        initTitleBar();
        initLoadingViews();
        initLoadingFailViews();
        setTitle2(isEditMode ? "修改简历" : "简历");
        // The preview action only makes sense for an existing resume, so it is offered only in
        // edit mode; showLoadingState hides it again until loading succeeds.
        setRightTextWithVisibility(isEditMode, "预览");
        headImage = ((RoundedImageView) findView(R.id.iv_userHead));
        scrollView = ((ScrollView) findView(R.id.scrollView));
        uploadHeadPrompt = ((TextView) findView(R.id.tv_uploadHeadPrompt));
        sexManView = ((TextView) findView(R.id.tv_sexMan));
        sexWomanView = ((TextView) findView(R.id.tv_sexWoman));
        phoneView = ((TextView) findView(R.id.tv_phone));
        birthdayView = ((TextView) findView(R.id.tv_birthday));
        heightView = ((TextView) findView(R.id.tv_height));
        eduView = ((TextView) findView(R.id.tv_edu));
        startWorkView = ((TextView) findView(R.id.tv_startWorkTime));
        hopeWorkView = ((TextView) findView(R.id.tv_hopeWork));
        hopeSalaryView = ((TextView) findView(R.id.tv_hopeSalary));
        hopeAddressView = ((TextView) findView(R.id.tv_hopeWorkAddress));
        showFullResumePrompt = ((TextView) findView(R.id.tv_showFullResumePrompt));
        noWorkPrompt = ((TextView) findView(R.id.tv_noWorkPrompt));
        nameEdit = ((EditText) findView(R.id.et_userName));
        nextButton = ((Button) findView(R.id.btn_createResumeNext));
        addFullResumeLayout = (LinearLayout) findView(R.id.ll_addFullResumeFragment);
        blueWorkLayout = (LinearLayout) findView(R.id.ll_blueWork);
        addWorkLayout = ((LinearLayout) findView(R.id.ll_addWorkItem));
        noResumeLayout = (LinearLayout) findView(R.id.ll_noResume);
        findView(R.id.rl_phone).setOnClickListener(this);
        findView(R.id.rl_birthday).setOnClickListener(this);
        findView(R.id.rl_height).setOnClickListener(this);
        findView(R.id.rl_edu).setOnClickListener(this);
        findView(R.id.rl_startWorkTime).setOnClickListener(this);
        findView(R.id.rl_hopeWork).setOnClickListener(this);
        findView(R.id.rl_hopeSalary).setOnClickListener(this);
        findView(R.id.rl_hopeWorkAddress).setOnClickListener(this);
        findView(R.id.ll_addMoreWorkExperience).setOnClickListener(this);
        findView(R.id.btn_createResume).setOnClickListener(this);
        findView(R.id.btn_fullCreateResume).setOnClickListener(this);
        sexWomanView.setOnClickListener(this);
        sexManView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        headImage.setOnClickListener(this);
        // The save action goes through the same onClick switch as the form rows, where tv_save
        // triggers saveResume.
        findViewWithClick(R.id.tv_save, true);
        findView(R.id.tv_cancel).setVisibility(View.GONE);
        // Must run after showFullResumePrompt is found, since the clickable spans are built from
        // that view's current text.
        setupAgreementText();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Keeps the keyboard closed on entry even though nameEdit can take focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        addWorkLayout.removeAllViews();
        // showLoadingState later sets uploadHeadPrompt again (visible only outside edit mode), so
        // the last call decides that view.
        updateVisibility();
    }

    private void loadPageData(){
        // Edit mode keeps the form hidden behind loading state 1 until the server reply arrives.
        // Create mode shows the form at once, together with the choice between the short resume
        // and the full one.
        if (isEditMode) {
            showLoadingState(1, "获取简历中...");
            noResumeLayout.setVisibility(View.GONE);
            loadResumeFromServer();
        } else {
            // Pre-fills the phone from preferences; the user can still change it through the
            // phone-binding screen.
            String phone = AppPreferences.getPhone();
            if (!TextUtils.isEmpty(phone)) {
                phoneView.setText(phone);
            }
            loadDraftInfo();
            noResumeLayout.setVisibility(View.VISIBLE);
            showLoadingState(2);
        }
    }

    @Override
    public void onClick(View v) {
        // Hides the soft keyboard on any click, so picker dialogs do not open under it.
        hideKeyboard();
        switch (v.getId()) {
            case R.id.back_btn:
                confirmExit();
                break;
            case R.id.iv_userHead:
                PhotoSelectAndUploadUtils.getInstance().photoSelect(this);
                break;
            case R.id.tv_sexMan: //男
                sex = 1;
                setSex(1);
                break;
            case R.id.tv_sexWoman: //女
                sex = 2;
                setSex(2);
                break;
            case R.id.btn_createResumeNext://创建简历下一步
                saveResume();
                break;
            case R.id.rl_phone://手机号码
                // Sends the current number to the binding screen; the new number returns under
                // request code 520.
                CommonUtils.launchActivityWithExtraForResult(this, BlueEditBindTelephoneActivity.class, "phone_number", phoneView.getText().toString(), 520);
                break;
            case R.id.rl_birthday://生日
                // Each OptionPicker call gets the target view; the form later reads the chosen
                // value back from that view's text in validateInput and fillBasicPayload.
                OptionPicker.getInstance().showDatePicker(this, birthdayView, 1, "1", "");
                break;
            case R.id.rl_height://身高
                OptionPicker.getInstance().showDatePicker(this, heightView, 6, "3", "");
                break;
            case R.id.rl_edu:
                OptionPicker.getInstance().showListPicker(this, eduView, "12", "");
                break;
            case R.id.rl_startWorkTime: //参加工作
                // This picker also offers "尚未参加工作", which fillBasicPayload turns into an empty
                // start_work.
                OptionPicker.getInstance().showDatePicker(this, startWorkView, "", 2, "2", "尚未参加工作", "");
                break;
            case R.id.rl_hopeWork://期望的工作
                Intent intent = new Intent(this, BluePositionCategoryListActivity.class);
                // The current selection is passed as JSON text, or as an empty string before
                // anything has been chosen; the result returns under request code 260.
                intent.putExtra("getSelectPositionCategoryData", positionCategories == null ? "" : positionCategories.toString());
                startActivityForResult(intent, 260);
                break;
            case R.id.rl_hopeWorkAddress://期望工作地点
                // params is shared, so it is cleared first to drop keys left by an earlier launch.
                params.clear();
                params.put("titleName", "工作地点");
                params.put("parentcode", "");
                params.put("apiName", "get_expect_area");
                params.put("selectData", areas == null ? "" : areas.toString());
                params.put("widgetSelectedKey", "multiSelection");
                CommonUtils.launchActivityWithParamsForResult(this, CommonCodeMultiSelectActivity.class, params, 259);
                break;
            case R.id.rl_hopeSalary:
                params.clear();
                params.put("titleName", "期望薪资");
                params.put("parentcode", "");
                // A fixed list of salary options is handed to the generic selector in
                // single-selection mode; the chosen entry returns its name and code as extras
                // under request code 257.
                params.put("selectData", "[{'code':'03','name':'2000及以上'},{'code':'04','name':'2500及以上'},{'code':'05','name':'3000及以上'},{'code':'06','name':'4000及以上'},{'code':'07','name':'5000及以上'},{'code':'08','name':'6000及以上'},{'code':'09','name':'7000及以上'},{'code':10,'name':'8000及以上'},{'code':11,'name':'9000及以上'},{'code':12,'name':'10000及以上'},{'code':13,'name':'12000及以上'},{'code':14,'name':'15000及以上'},{'code':15,'name':'20000及以上'},{'code':16,'name':'30000及以上'}]");
                params.put("widgetSelectedKey", "singleSelected");
                CommonUtils.launchActivityWithParamsForResult(this, CommonCodeMultiSelectActivity.class, params, 257);
                break;
            case R.id.ll_addMoreWorkExperience://添加工作经历
                params.clear();
                params.put("work_id", "");
                params.put("workObject", "");
                params.put("whichPage", "BlueResumeEditActivity_EditWork");
                // resumeId may still be null in create mode, because only refreshWorkItems assigns
                // it.
                params.put("resume_id", resumeId);
                CommonUtils.launchActivityWithParamsForResult(this, BlueResumeEditWorkActivity.class, params, 258);
                break;
            case R.id.btn_createResume://创建简历页面显示填写简历
                // Hides the short-or-full choice panel and reveals the short form underneath.
                noResumeLayout.setVisibility(View.GONE);
                break;
            case R.id.btn_fullCreateResume://创建简历页面显示填写全文简历
                CommonUtils.launchActivity(this, ResumeBaseInfoActivity.class);
                // The full-resume flow replaces this screen rather than stacking on it.
                finish();
                break;
            case R.id.tv_save://保存
                saveResume();
                break;
            default:
                break;
        }
        // The base class handles its own shared views after the local cases.
        super.onClick(v);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        // Both the title-bar back action and the hardware back key end in confirmExit, so leaving
        // always passes the same unsaved-data check.
        confirmExit();
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        // In create mode there is no saved resume yet, so the right action does nothing.
        if (isEditMode) {
            CommonUtils.launchActivity(this, BlueResumePreviewActivity.class);
            finish();
        }
    }

    @Override
    public void showLoadingState(int state, String message) {
        super.showLoadingState(state, message);
        // Only state 2 shows the form; the loading state 1 and the failure state 3 both hide it,
        // and confirmExit relies on this.
        scrollView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        uploadHeadPrompt.setVisibility(!isEditMode ? View.VISIBLE : View.GONE);
        setRightTextWithVisibility(isEditMode && state == 2, "预览");
    }

    private void updateVisibility() {
        // Edit mode shows the full-resume prompt, its fragment container and the work section.
        // Create mode shows only the next button, which saves and moves on to adding work.
        showFullResumePrompt.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        addFullResumeLayout.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        blueWorkLayout.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        uploadHeadPrompt.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(!isEditMode ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The photo helper gets the chance to handle every result first; only an edited photo with
        // a non-empty path is kept, and it is shown at once in the head image.
        PhotoSelectAndUploadUtils.getInstance().selectPhotoReturn(data, requestCode, resultCode, this, EditPicturesActivity.class, new PhotoSelectAndUploadUtils.PhotoResultCallback() {
            @Override
            public void onPhotoResult(String path, int type) {
                if (type == PhotoSelectAndUploadUtils.PHOTO_EDIT && !TextUtils.isEmpty(path)) {
                    photoPath = path;
                    ImageLoader.getInstance().display(BlueCreateAndEditResumeActivity.this, photoPath, headImage, R.mipmap.morentouxiangx1);
                }
            }
        });
        if (requestCode == 260 && resultCode == RESULT_OK) {//期望的工作
            String categoryJson = data.getStringExtra("setSelectPositionCategoryData");
            try {
                if (!TextUtils.isEmpty(categoryJson)) {
                    positionCategories = new JSONArray(categoryJson);
                    // Codes are joined with commas and names likewise. For example, two categories
                    // A(01) and B(02) give "01,02" and "A,B".
                    jobSortCodes = joinJsonField(positionCategories, ",", "code");
                    hopeWorkView.setText(joinJsonField(positionCategories, ",", "name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 259 && resultCode == RESULT_OK) {//工作地点
            String areaStr = data.getStringExtra("selectData");
            try {
                if (!TextUtils.isEmpty(areaStr)) {
                    areas = new JSONArray(areaStr);
                    areaCodes = joinJsonField(areas, ",", "code");
                    // Area names are joined with "+" here, matching fillNames, while codes stay
                    // comma-joined.
                    hopeAddressView.setText(joinJsonField(areas, "+", "name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 257 && resultCode == RESULT_OK) {//期望薪资
            if (data != null) {
                hopeSalaryView.setText(data.getStringExtra("name"));
                salaryCode = data.getStringExtra("code");
            }
        } else if (requestCode == 520) {
            if (data != null) {
                phoneView.setText(data.getStringExtra("data"));
            }
        } else if (requestCode == 258 && resultCode == RESULT_OK) {//添加工作内容
            try {
                // The work editor returns no data, so the list is rebuilt from the data.work array
                // of the cached resume JSON.
                UserCache userCache = infoRepository.loadCache(CommonUtils.getStrippedUserId());
                if (userCache != null && !userCache.getJson().trim().equals("")) {
                    workArray = new JSONObject(userCache.getJson()).getJSONObject("data").getJSONArray("work");
                }
                refreshWorkItems();
            } catch (Exception e) {
                e.getLocalizedMessage();
            }
        }
    }

    //填充简历数据
    private void fillResume(String result) {
        // Uses getString and getJSONObject, so a missing key throws and stops filling at that
        // point. Views already set keep their values.
        try {
            JSONObject object = new JSONObject(result);
            JSONObject data = object.getJSONObject("data");
            JSONObject basic = data.getJSONObject("basic");
            JSONObject contact = data.getJSONObject("contact");
            JSONObject expect = data.getJSONObject("expect");
            workArray = data.getJSONArray("work");
            String img = basic.getString("photo_display");
            if (!TextUtils.isEmpty(img)) {
                // Falls back to the app logo when the server has no photo URL.
                ImageLoader.getInstance().display(this, img, headImage, R.mipmap.sign_logo_icon);
            } else {
                headImage.setImageResource(R.mipmap.sign_logo_icon);
            }
            phoneView.setText(contact.getString("mobile_phone"));
            nameEdit.setText(basic.getString("user_name"));
            // Stores the shown name so other screens can read it from preferences.
            AppPreferences.setResumeUserName(nameEdit.getText().toString());
            sex = basic.getInt("sex");
            setSex(sex);
            birthdayView.setText(basic.getString("birthday2"));
            String eduText = basic.getString("degree_text");
            eduView.setText(TextUtils.isEmpty(eduText) ? "未知" : eduText);
            // The education id is kept as the view's tag, defaulting to "1", and fillBasicPayload
            // sends it back as degree_id.
            eduView.setTag(basic.optString("degree_id", "1"));
            String startTime = basic.getString("start_work");
            // An empty start time is shown as "尚未参加工作", so validateInput sees a filled field for a
            // user who has not started work.
            startWorkView.setText(TextUtils.isEmpty(startTime.trim()) ? "尚未参加工作" : CommonUtils.getFirstSevenChars(startTime));
            String height = basic.getString("stature");
            if (!TextUtils.isEmpty(height)) {
                // Height is shown with a "cm" suffix; fillBasicPayload strips it back by taking
                // the first three characters, so "175" becomes "175cm" and then "175".
                heightView.setText(height + "cm");
            } else {
                heightView.setText("");
            }
            // Work items are built before the expectations are filled; refreshWorkItems also sets
            // resumeId from the loaded items.
            refreshWorkItems();
            fillExpect(expect);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //从服务端获取简历信息
    private void loadResumeFromServer() {
        // The query suffix is part of the API name string, asking for the short resume.
        ApiClient.request(this, "get_resume&is_simple=1", null, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    final JSONObject object = new JSONObject(result);
                    if (object.optBoolean("success")) {
                        // The raw reply is cached before the views are filled, so buildSaveParams
                        // and the work-result handler can read it later.
                        infoRepository.saveBasicInfo(result);
                        fillResume(result);
                        // The full-resume fragment is shown only when the server reports that the
                        // resume is not a short one.
                        showFullResume(!object.optJSONObject("data").optBoolean("simple_resume"));
                        showLoadingState(2);
                    } else {
                        showLoadingState(3, object.optString("msg"));
                    }
                } catch (JSONException e) {
                    showLoadingState(3, "对不起，没找到您要的信息");
                    e.getLocalizedMessage();
                }
            }
        });
    }

    //设置性别
    private void setSex(int position) {
        // Only value 1 marks the male view; any other value, including 2, marks the female view.
        sexManView.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(position == 1 ? R.mipmap.data_selected_icon : R.mipmap.weixuantubiao), null, null, null);
        sexWomanView.setCompoundDrawablesRelativeWithIntrinsicBounds(getResources().getDrawable(position != 1 ? R.mipmap.data_selected_icon : R.mipmap.weixuantubiao), null, null, null);
    }

    //获取选择的类OR地点的名称
    private String joinJsonField(JSONArray array, String separator, String key) {
        String result = "";
        try {
            // Builds the string by appending the separator after every element except the last. An
            // empty array returns "", and a JSONException returns whatever was joined before the
            // failing element.
            if (!TextUtils.isEmpty(array.toString()) && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    String string = array.getJSONObject(i).getString(key);
                    result = i == array.length() - 1 ? result + string : result + string + separator;
                }
            }
        } catch (JSONException e) {
            e.getLocalizedMessage();
        }
        return result;
    }

    //保存简历
    private void saveResume() {
        // Nothing is sent unless every required field passes; validateInput shows the first
        // failure itself.
        if (validateInput()) {
            showLoading("保存中...");
            buildSaveParams();
            // These keys are added after buildSaveParams because its edit branch clears params.
            params.put("return_resume", "1");
            params.put("is_simple", "1");
            ApiClient.request(this, "save_resume_json", params, new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject object = new JSONObject(result);
                        dismissLoading();
                        // On success the reply replaces the cached resume, so the next edit starts
                        // from the server's copy.
                        if (object.getBoolean("success")) {
                            AppPreferences.setResumeUserName(nameEdit.getText().toString());
                            if (!TextUtils.isEmpty(photoPath)) {
                                AppPreferences.setUserHead(photoPath);
                            }
                            infoRepository.saveBasicInfo(result);
                            // Chooses the branch from the stored flag. The first successful save
                            // sets the flag and moves straight on to adding work experience, while
                            // later saves return RESULT_OK to the caller.
                            if (AppPreferences.getResumeFlag()) {
                                ToastUtils.showToast("修改简历成功");
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                ToastUtils.showToast("创建简历成功");
                                AppPreferences.setResumeFlag(true);
                                CommonUtils.launchActivity(BlueCreateAndEditResumeActivity.this, BlueResumeCreateWorkActivity.class);
                                finish();
                            }
                        } else {
                            ToastUtils.showToast(object.optString("msg"));
                        }
                    } catch (Exception e) {
                        dismissLoading();
                        e.getLocalizedMessage();
                    }
                }
            });
        }
    }

    private void buildSaveParams() {
        try {
            // Edit mode starts from the cached resume JSON and overwrites only the fields this
            // form owns. Other parts of data, such as anything the full-resume flow added, are
            // sent back unchanged.
            if (AppPreferences.getResumeFlag()) { //修改简历
                UserCache userCache = infoRepository.loadCache(CommonUtils.getStrippedUserId());
                if (userCache != null && userCache.getJson() != null) {
                    JSONObject data = new JSONObject(userCache.getJson()).getJSONObject("data");
                    JSONObject basic = data.getJSONObject("basic");
                    JSONObject contact = data.getJSONObject("contact");
                    JSONObject expect = data.getJSONObject("expect");
                    // An empty array is sent rather than omitting the work key.
                    if (workArray == null) {
                        workArray = new JSONArray();
                    }
                    data.put("work", workArray);
                    // fillBasicPayload changes the basic, contact and expect objects in place, and
                    // these objects are still nested inside data, so the update shows up in
                    // data.toString().
                    fillBasicPayload(basic, contact, expect);
                    params.clear();
                    params.put("json", data.toString());
                }
            } else { //创建简历
                // Create mode builds the whole payload from the form, with the same four sections
                // the edit branch sends.
                JSONObject obj = new JSONObject();
                JSONObject basic = new JSONObject();
                JSONObject contact = new JSONObject();
                JSONObject expect = new JSONObject();
                if (workArray == null) {
                    workArray = new JSONArray();
                }
                fillBasicPayload(basic, contact, expect);
                obj.put("basic", basic);
                obj.put("contact", contact);
                obj.put("expect", expect);
                obj.put("work", workArray);
                params.put("json", obj.toString());
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    private void fillBasicPayload(JSONObject basic, JSONObject contact, JSONObject expect) throws JSONException {
        if (!TextUtils.isEmpty(photoPath)) {
            basic.put("photo", photoPath);
        }
        basic.put("user_name", nameEdit.getText().toString());
        basic.put("sex", sex);
        basic.put("birthday2", birthdayView.getText().toString());
        String height = heightView.getText().toString();
        if (!TextUtils.isEmpty(height)) {
            // Takes the first three characters of the view's text, for example "175cm" gives
            // "175".
            basic.put("stature", height.substring(0, 3));
        } else {
            basic.put("stature", "");
        }
        // The view shows year and month only, so a day is appended. For example, "2015-06" becomes
        // "2015-06-01". The "尚未参加工作" option is sent as an empty start_work.
        String startWork = startWorkView.getText().toString();
        basic.put("start_work", startWork.equals("尚未参加工作") ? "" : startWork + "-01");
        // Reads the education id stored as the view's tag by the picker path or by fillResume and
        // loadDraftInfo.
        basic.put("degree_id", CommonUtils.getViewTag(eduView));
        contact.put("mobile_phone", phoneView.getText().toString());
        contact.put("email", AppPreferences.getEmail());
        expect.put("salary", salaryCode);
        // The arrays themselves are sent, not the comma-joined code strings.
        expect.put("areas", areas);
        expect.put("jobsorts", positionCategories);
        // The expected-job names are sent as the station text, "+"-joined when filled by
        // fillNames.
        expect.put("station", hopeWorkView.getText());
    }

    //本地提示
    private boolean validateInput() {
        // Checks run in screen order, and the first failure records its message, shows a dialog
        // and stops.
        if (sex == -1) {
            errorMessage = "请选择你的性别";
            showMessageDialog(errorMessage);
            return false;
        }
        if (TextUtils.isEmpty(phoneView.getText().toString())) {
            errorMessage = "请输入你的手机号码";
            showMessageDialog(errorMessage);
            return false;
        }
        String nameStr = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(nameStr)) {
            errorMessage = "请输入你的姓名";
            showMessageDialog(errorMessage);
            return false;
        } else if ((nameStr.length() < 2) || (nameStr.length() > 6)) {
            errorMessage = "姓名为2-6个中文";
            showMessageDialog(errorMessage);
            return false;
        }
        if (TextUtils.isEmpty(birthdayView.getText().toString())) {
            errorMessage = "请选择你的出生年月日";
            showMessageDialog(errorMessage);
            return false;
        }
        if (TextUtils.isEmpty(heightView.getText().toString())) {
            errorMessage = "请选择身高";
            showMessageDialog(errorMessage);
            return false;
        }
        if (TextUtils.isEmpty(eduView.getText().toString())) {
            errorMessage = "请选择你的学历";
            showMessageDialog(errorMessage);
            return false;
        }
        // "尚未参加工作" counts as filled; only an empty view fails.
        if (TextUtils.isEmpty(startWorkView.getText().toString())) {
            errorMessage = "请选择参加工作时间";
            showMessageDialog(errorMessage);
            return false;
        }
        if (TextUtils.isEmpty(hopeWorkView.getText().toString())) {
            errorMessage = "请选择期望的工作";
            showMessageDialog(errorMessage);
            return false;
        }
        if (TextUtils.isEmpty(hopeSalaryView.getText().toString())) {
            errorMessage = "请选择期望薪资";
            showMessageDialog(errorMessage);
            return false;
        }
        if (TextUtils.isEmpty(hopeAddressView.getText().toString())) {
            errorMessage = "请选择期望工作地点";
            showMessageDialog(errorMessage);
            return false;
        }
        return true;
    }

    private void showFullResume(boolean show) {
        // Guarded because this runs from network callbacks that may arrive after the activity has
        // started finishing.
        if (!isFinishing()) {
            FragmentManager manager = getFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            if (show) {
                // One fragment instance is reused, so a later remove targets the same object that
                // was added.
                if (bottomFragment == null) {
                    bottomFragment = new BlueResumeBottomFragment();
                }
                showFullResumePrompt.setVisibility(View.VISIBLE);
                transaction.add(R.id.ll_addFullResumeFragment, bottomFragment);
            } else {
                if (bottomFragment != null) {
                    // Without a prior add there is nothing to remove, and the empty transaction is
                    // still committed.
                    transaction.remove(bottomFragment);
                }
                showFullResumePrompt.setVisibility(View.GONE);
            }
            transaction.commit();
        }
    }

    private void refreshWorkItems() {
        try {
            // The old items are dropped before the list is rebuilt from workArray.
            addWorkLayout.removeAllViews();
            if (workArray != null && workArray.length() > 0) {
                noWorkPrompt.setVisibility(View.GONE);
            }
            for (int i = 0; i < workArray.length(); i++) {
                JSONObject work = workArray.getJSONObject(i);
                String isVoice = work.optString("is_voice");
                // Every item overwrites resumeId, so the last item's value is the one later passed
                // to the work editor.
                resumeId = work.optString("resume_id");
                View itemView;
                // Items with is_voice "1" get the voice layout; all others get the text layout. A
                // null item from a failed build is skipped.
                if (isVoice.equals("1")) {
                    itemView = createVoiceItem(work);
                } else {
                    itemView = createTextItem(work);
                }
                if (itemView != null)
                    addWorkLayout.addView(itemView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //填写期望和地区
    private void fillExpect(JSONObject expect) {
        try {
            // Fills salary, areas and job categories from the expect object. Missing arrays clear
            // the matching view rather than keeping older text.
            salaryCode = expect.optString("salary");
            hopeSalaryView.setText(expect.optString("salary_text").equals("") ? "" : expect.optString("salary_text"));
            areas = expect.optJSONArray("areas");
            if (areas != null && areas.length() > 0) {
                fillNames(areas, hopeAddressView);
            } else {
                hopeAddressView.setText("");
            }
            positionCategories = expect.optJSONArray("jobsorts");
            if (positionCategories != null && positionCategories.length() > 0) {
                fillNames(positionCategories, hopeWorkView);
            } else {
                hopeWorkView.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillNames(JSONArray array, TextView textView) {
        // Names are "+"-joined, for example "A+B". An empty array leaves the view's text
        // unchanged.
        if (array.length() > 0) {
            try {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < array.length(); i++) {
                    String name = array.getJSONObject(i).getString("name");
                    if (i == 0) {
                        sb.append(name);
                    } else {
                        sb.append("+" + name);
                    }
                }
                textView.setText(sb.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //创建语音item
    private View createVoiceItem(final JSONObject work) {
        try {
            View itemView = LayoutInflater.from(this).inflate(R.layout.activity_blue_resume_work_voice_item, null);
            TextView timeView = (TextView) itemView.findViewById(R.id.tv_workTime);
            TextView lengthView = (TextView) itemView.findViewById(R.id.tv_voiceTime);
            RelativeLayout animationView = (RelativeLayout) itemView.findViewById(R.id.rl_voiceAnimation);
            // The delete control of the shared voice layout is hidden in this list.
            itemView.findViewById(R.id.tv_voiceDelete).setVisibility(View.GONE);
            JSONArray voiceArray = work.optJSONArray("content_voice");
            String voiceStr = voiceArray.optString(0);
            // The voice length in seconds is the text after the last "##" in the first
            // content_voice entry; a value that is not a number throws, so no item is shown.
            int length = Integer.valueOf(voiceStr.substring(voiceStr.lastIndexOf("##") + 2, voiceStr.length()));
            lengthView.setText(length + "\"");
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) animationView.getLayoutParams();
            int width = CommonUtils.getDisplayMetrics(this).widthPixels;
            // The bubble width grows with length. With a 1080-pixel screen, 5 s or less gives 270,
            // 10 s gives 18 * 5 + 270 = 360, and 20 s or more gives 540.
            if (length >= 20) {
                layoutParams.width = width / 2;
            } else if (length <= 5) {
                layoutParams.width = width / 4;
            } else {
                layoutParams.width = width / 60 * (length - 5) + width / 4;
            }
            animationView.setLayoutParams(layoutParams);
            final String workId = work.optString("work_id");
            String startField = work.optString("start_time");
            String endField = work.optString("end_time");
            final String startTime = CommonUtils.getFirstSevenChars(startField);
            final String endTime = CommonUtils.getFirstSevenChars(endField);
            // An empty end time is shown as "至今".
            timeView.setText(startTime + " - " + (endTime.equals("") ? "至今" : endTime));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both voice and text items open the same work editor under request code 258,
                    // passing the item's JSON and the is_voice flag.
                    params.clear();
                    params.put("is_voice", "1");
                    params.put("work_id", workId);
                    params.put("workObject", work.toString());
                    params.put("whichPage", "BlueResumeEditActivity_EditWork");
                    params.put("resume_id", resumeId);
                    CommonUtils.launchActivityWithParamsForResult(BlueCreateAndEditResumeActivity.this, BlueResumeEditWorkActivity.class, params, 258);
                }
            });
            return itemView;
        } catch (Exception e) {
            e.getLocalizedMessage();
            return null;
        }
    }

    //创建文字item
    private View createTextItem(final JSONObject work) {
        try {
            View itemView = LayoutInflater.from(this).inflate(R.layout.activity_blue_resume_work_text_item, null);
            TextView tv_1 = (TextView) itemView.findViewById(R.id.tv_1);
            TextView tv_2 = (TextView) itemView.findViewById(R.id.tv_2);
            TextView tv_3 = (TextView) itemView.findViewById(R.id.tv_3);
            final String workId = work.optString("work_id");
            String startField = work.optString("start_time");
            String endField = work.optString("end_time");
            String startTime = CommonUtils.getFirstSevenChars(startField);
            String endTime = CommonUtils.getFirstSevenChars(endField);
            String jobStation = work.optString("station");
            // company_name is required; if it is missing, getString throws and the item is
            // dropped.
            String company = work.getString("company_name");
            String jobType = work.optString("job_type");
            // Only job types "3" and "2" get a badge icon; other types show none.
            if (jobType.equals("3")) {//实习
                tv_1.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_internship_icon, 0);
            } else if (jobType.equals("2")) {//兼职
                tv_1.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_parttime_icon, 0);
            }
            // The time range is built with "至" between the dates, or " 至今" when there is no end
            // time.
            String time = startTime + (endTime.equals("") ? " 至今" : "至" + endTime);
            // The station and company text is coloured through Html.fromHtml; both come straight
            // from the work item JSON.
            Spanned spanned = Html.fromHtml("<font color=#2b3233>" + jobStation + "</font>" + "  <font color=#797e80>" + " | " + "</font>" + company);
            tv_1.setText(time);
            tv_2.setText(spanned);
            tv_3.setVisibility(View.GONE);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    params.clear();
                    params.put("is_voice", "0");
                    params.put("work_id", workId);
                    params.put("workObject", work.toString());
                    params.put("whichPage", "BlueResumeEditActivity_EditWork");
                    params.put("resume_id", resumeId);
                    CommonUtils.launchActivityWithParamsForResult(BlueCreateAndEditResumeActivity.this, BlueResumeEditWorkActivity.class, params, 258);
                }
            });
            return itemView;
        } catch (Exception e) {
            e.getLocalizedMessage();
            return null;
        }
    }

    private void setupAgreementText() {
        // Two clickable ranges are laid over the prompt's text from the layout: one returns to the
        // main screen, and the other deletes the full-resume parts after confirmation.
        String text = showFullResumePrompt.getText().toString();
        SpannableString ss = new SpannableString(text);
        ClickSpan span1 = new ClickSpan(Color.parseColor("#00aeb4"));
        span1.setListener(new ClickSpan.SpanClickListener() {
            @Override
            public void onSpanClick() {
                Intent intent = new Intent(BlueCreateAndEditResumeActivity.this, MainActivity.class);
                intent.putExtra("comeFromThatActivity", BlueCreateAndEditResumeActivity.class.getSimpleName());
                // Clears the activities above MainActivity and tells it which screen it came from.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                AppPreferences.setChange(false);
                startActivity(intent);
                finish();
            }
        });
        ClickSpan span2 = new ClickSpan(Color.parseColor("#ff605e"));
        span2.setListener(new ClickSpan.SpanClickListener() {
            @Override
            public void onSpanClick() {
                CommonHintDialog hintDialog = new CommonHintDialog(BlueCreateAndEditResumeActivity.this, "删除后你的简历将会删掉下面填写的项，确定要删除吗");
                hintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                    @Override
                    public void onConfirm() {
                        showLoading("删除中...");
                        // After a successful delete the reply replaces the cached resume, and the
                        // fragment follows the new simple_resume flag.
                        ApiClient.request(BlueCreateAndEditResumeActivity.this, "delete_exclude", null, new StringCallback() {
                            @Override
                            public void onResult(String result) {
                                try {
                                    JSONObject object = new JSONObject(result);
                                    if (object.getBoolean("success")) {
                                        infoRepository.saveBasicInfo(result);
                                        JSONObject data = object.getJSONObject("data");
                                        showFullResume(!data.getBoolean("simple_resume"));
                                        ToastUtils.showToast("删除成功");
                                    } else {
                                        ToastUtils.showToast("删除失败");
                                    }
                                    dismissLoading();
                                } catch (Exception e) {
                                    dismissLoading();
                                    ToastUtils.showToast("删除失败");
                                    e.getLocalizedMessage();
                                }
                            }
                        });
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                hintDialog.show();
            }
        });
        // The first span covers characters 16 to 20 of the prompt and the second covers its last
        // five characters, so these offsets must follow the layout text.
        ss.setSpan(span1, 16, 21, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ss.setSpan(span2, text.length() - 5, text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        showFullResumePrompt.setText(ss);
        showFullResumePrompt.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBackPressed() {
        // Routes the hardware back key through the same confirmation as the title-bar back action.
        confirmExit();
    }

    public void confirmExit() {
        // The form's visibility decides whether there may be unsaved input. While loading or after
        // a failed load the screen closes without asking.
        if (scrollView.getVisibility() == View.VISIBLE) {
            CommonHintDialog dialog = new CommonHintDialog(this, isEditMode ? "您还未保存修改内容，是否直接退出" : "您正在创建简历，是否直接退出");
            dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                @Override
                public void onConfirm() {
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onCancel() {
                }
            });
            dialog.show();
        } else {
            // RESULT_OK is returned on every exit path, whether or not anything was saved.
            setResult(RESULT_OK);
            finish();
        }
    }

    //从本地获取简历意向
    private void loadDraftInfo() {
        try {
            // Pre-fills create mode from the stored guide data; edit mode never uses it.
            if (!isEditMode) {
                String data = AppPreferences.getGuideRecommendData();
                if (!TextUtils.isEmpty(data)) {
                    JSONObject obj = new JSONObject(data);
                    salaryCode = obj.optString("exp_salary");
                    hopeSalaryView.setText(obj.optString("exp_salary_text").equals("") ? "" : obj.optString("exp_salary_text"));
                    String startTime = obj.getString("start_work");
                    // Unlike fillResume, an empty start time stays empty here, so the user has to
                    // choose it before saving.
                    startWorkView.setText(TextUtils.isEmpty(startTime.trim()) ? "" : CommonUtils.getFirstSevenChars(startTime));
                    String eduText = obj.getString("degree_text");
                    eduView.setText(TextUtils.isEmpty(eduText) ? "未知" : eduText);
                    eduView.setTag(obj.optString("degree_id", "1"));
                    // Job categories are taken from the guide data only when it is flagged with
                    // isBlue "1".
                    if (obj.optString("isBlue").equals("1")) {
                        positionCategories = obj.optJSONArray("jobsorts");
                        if (positionCategories != null && positionCategories.length() > 0) {
                            fillNames(positionCategories, hopeWorkView);
                        } else {
                            hopeWorkView.setText("");
                        }
                    }
                    // A stored {code, name} area entry, when present, becomes the single selected
                    // area.
                    String confident = StatParams.get("13");
                    if (!TextUtils.isEmpty(confident)) {
                        JSONObject job = new JSONObject(confident);
                        areaCodes = job.optString("code");
                        hopeAddressView.setText(job.optString("name"));
                        // Wrapped in an array so areas has the same shape as a picker result or a
                        // server reply.
                        areas = new JSONArray();
                        areas.put(job);
                    }
                }
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the entered birthday to ResumeBaseInfoActivity through its static field when this
        // screen is destroyed.
        if (birthdayView != null) {
            ResumeBaseInfoActivity.lastBirthday = birthdayView.getText().toString();
        }
    }
}
