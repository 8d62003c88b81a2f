/*
 * Shows the signed-in user's resume as an editable summary. It fetches the resume with the
 * "get_resume" request, saves the raw response in the repository, and draws each section (basic
 * info, job intention, work, education, project, language, skill, certificate, self-appraisal,
 * award) into this screen's views. Each section row opens an editor for a result. When the editor
 * returns RESULT_OK, the screen re-reads the cached JSON through parseResume(true, "") and
 * redraws; some request codes also show a completeness toast. isEdit decides the title, the
 * preview button, and whether the resume area or the no-resume panel is visible. initViews must
 * run before any fill method, because the fill methods write straight into the view fields.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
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
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.PhotoSelectAndUploadUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the fixed section rows and the create button can register
 * this activity and be dispatched by view id in onClick; rows built at runtime get their own
 * anonymous listeners instead.
 */
public class ResumeEditActivity extends BaseActivity implements View.OnClickListener {

    // 个人信息
    private RelativeLayout jobSortsArea;    //意向岗位
    private ImageView appraiseArrow, avatarImage;   //自我评价箭头，用户头像
    private TextView sexText, ageText, educationText,workExperienceText, jobStateText;    //性别，年龄，学历，工作经验，求职状态
    private TextView workAddressText, userNameText, contactWayText, emailText, salaryText;    //现居地,用户名称,联系电话，邮件,期望薪资
    private TextView arrivalTimeText, jobSortsText, jobStationText, marriageText,hopeAreaText,hopeIndustryText;  //到岗时间，意向岗位，意向职位，婚姻状况， 意向地区, 意向行业

    // 职业标签
    private TextView appraiseText; //自我评价内容
    /**
     * Hint headers for the optional sections. Each is visible only while its section has no
     * entries, and showScoreTip reads that visibility to decide whether a completeness bonus
     * applies.
     */
    private TextView workExperienceHeader, eduHeader, evaluateHeader, projectHeader, winHeader, languageHeader, skillHeader, certificateHeader;

    // 自我评价区域
    private LinearLayout appraiseDiv, addAppraiseArea,appraiseTextArea; //包含评价内容的布局，添加评价的布局，评价内容区域

    /**
     * Holds the URL of the avatar most recently returned by the photo edit flow; it is written and
     * displayed at once in onActivityResult.
     */
    private String photoPath = "";
    /**
     * Taken from the "createResume" intent extra and may be null when the extra is absent; only
     * the value "success" makes showCreateSuccessDialog open its dialog.
     */
    private String createResumeFlag = "";// 创建简历成功的标志
    /**
     * Shared parameter map for editors that take several extras; every use clears it first so keys
     * from an earlier launch are not passed again.
     */
    private HashMap<String, String> extras = new HashMap<String, String>();
    /**
     * Read once when the activity instance is created and never refreshed, whereas showScoreTip
     * reads the same preference again at call time.
     */
    private boolean isEdit = AppPreferences.getResumeFlag(); // 判断是创建简历还是修改简历
    /**
     * Repository that receives the raw server response on a successful fetch and serves it back
     * when parseResume runs with cache set to true.
     */
    private InfoRepository resumeStore = RepositoryProvider.getInstance().createRepository();

    private TextView heightText;
    private ScrollView scrollView;
    private LinearLayout jobStateArea;  //工作状态布局
    private LinearLayout marryAddressArea;
    private LinearLayout noResumeArea;  //无简历布局
    /**
     * Separator lines that are hidden or shown independently, each according to whether the text
     * beside it is empty.
     */
    private View userNameLine,ageLine,arrivalTimeLine,marryLine,addressLine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are bound before initData starts the request, so that the response callback can
        // fill them. showLoadingState(1) puts up the loading state, and the callback later
        // replaces it with state 2 (success) or 3 (failure).
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_edit);
        initViews();
        initData();
        showLoadingState(1);

    }

    /**
     * 初始化所有布局控件
     */
    public void initViews() {
        // Title bar and loading or failure views are set up by the base class before the content
        // views are looked up.
        initTitleBar();
        initLoadingViews();
        initLoadingFailViews();
        scrollView=findView(R.id.scrollview);
        //头像
        avatarImage = findView(R.id.iv_userPhoto);
        //评价模块
        appraiseArrow = findView(R.id.apprisejiantou);
        appraiseDiv = findView(R.id.appraise_div);
        jobStateArea=findView(R.id.ll_jobStateArea);
        addAppraiseArea = findView(R.id.singleaddappraise);
        appraiseTextArea=findView(R.id.apprisetextarea);
        marryAddressArea=findView(R.id.ll_marryAndAddress);
        noResumeArea=findView(R.id.ll_noResume);
        jobSortsArea = findView(R.id.gangweiarea);          //意向岗位
        sexText = findView(R.id.sex_tv);                    //性别
        ageText = findView(R.id.age_tv);                    //年龄
        workAddressText = findView(R.id.workAddress_tv);    //现居地
        emailText = findView(R.id.tv_email);                //邮箱
        educationText = findView(R.id.education_tv);        //学历
        marriageText=findView(R.id.ismarriage);             //婚姻状态
        appraiseText = findView(R.id.apprisetext);          //自我评价内容
        contactWayText = findView(R.id.contactWay_tv);      //联系方式
        userNameText = findView(R.id.username_tv);          //用户名称
        hopeAreaText = findView(R.id.hopeaddress);          //意向地区
        salaryText = findView(R.id.hopeSalary_tv);          //期望薪资
        hopeIndustryText = findView(R.id.hopehangye);       //意向行业
        workExperienceText = findView(R.id.workExperience_tv);    //工作经验
        jobStateText = findView(R.id.qiuzhizhuangtaitext);        //求职状态
        jobStationText = findView(R.id.hopejoin_tv);             //意向职位
        arrivalTimeText=findView(R.id.daogangshijiantext);
        winHeader = findView(R.id.tv_workWinText);
        jobSortsText = findView(R.id.jobsorts_tv);         //意向岗位
        heightText=findView(R.id.height_tv);                //身高

        //选填模块提示信息
        workExperienceHeader = findView(R.id.tv_workExperienceText); // 工作经历提示信息
        eduHeader = findView(R.id.tv_workEduText); // 教育经历提示信息
        evaluateHeader = findView(R.id.tv_workEvaluateText);//自我评价提示信息
        projectHeader = findView(R.id.tv_workProjectText);// 项目经历提示信息
        languageHeader = findView(R.id.tv_workLanguageText);//语言能力提示信息
        skillHeader = findView(R.id.tv_workSkillText); //技能专长提示信息
        certificateHeader = findView(R.id.tv_workCertificateText); //证书提示信息

        //分隔线单独控制
        userNameLine=findView(R.id.view_userNameLine);
        ageLine=findView(R.id.view_ageLine);
        arrivalTimeLine=findView(R.id.view_arrivalTimeLine);
        marryLine=findView(R.id.view_marryLine);
        addressLine=findView(R.id.view_addressLine);

        // The appraise area and the add-appraise area both use this activity as listener but
        // launch the appraise editor with different request codes (257 and 260), so only the add
        // path can reach the score tip.
        appraiseDiv.setOnClickListener(this); //自我评价
        addAppraiseArea.setOnClickListener(this);  // 如果用户自我评论为空，则显示添加自我评论，点击后可去添加
        // The remaining fixed rows are bound through findViewWithClick so that onClick receives
        // their ids.
        findViewWithClick(R.id.singleaddwinarea, true);  //获奖
        findViewWithClick(R.id.baseinfo_div, true);  //基本信息
        findViewWithClick(R.id.jobpurpose_div, true);  //求职意愿
        findViewWithClick(R.id.singleaddeduarea, true);  //教育经历
        findViewWithClick(R.id.singleaddwrokarea, true);  //工作经历
        findViewWithClick(R.id.singleaddskillarea, true); //技能专长
        findViewWithClick(R.id.singleaddprojectarea, true); //项目经历
        findViewWithClick(R.id.singleaddbookarea, true);  //证书
        findViewWithClick(R.id.singleaddlanguagearea, true);  //语言能力
        findViewWithClick(R.id.user_photo_area, true);
        // The create-resume button is shown on the no-resume panel; its click is handled in
        // onClick like the other rows.
        findView(R.id.btn_createResume).setOnClickListener(this);

    }

    /**
     * 初始化数据并请求简历
     * */
    private void initData() {
        //修改简历时显示预览按钮
        setTitle2(isEdit ? "修改简历" : "创建简历");
        setRightTextWithVisibility(isEdit, "预览");
        //用于展示是否创建简历成功提示，提示用户可以投递简历
        createResumeFlag = getIntent().getStringExtra("createResume");
        //请求服务器获取简历数据
        requestResume();
    }

    /**
     * 解析简历数据
     * <p>
     * 解析数据有两种方式:一种是获取服务器请求数据,另一种直接获取缓存中的数据.
     */
    private void parseResume(boolean cache, String jsonString) {
        // root stays null when the cache is missing or blank, and in that case no section is
        // redrawn and the views keep their current content.
        JSONObject root = null;
        try {
            if (cache) {
                // The cache is looked up by the stripped user id, so each user reads only their
                // own saved response.
                String userId = CommonUtils.getStrippedUserId();
                UserCache resumeData = resumeStore.loadCache(userId);//获取用户对应的缓存数据
                //在使用前判断是否为null 和 是否为空
                if (resumeData != null && !resumeData.getJson().trim().equals("")) {
                    JSONObject jsonData = new JSONObject(resumeData.getJson());
                    root = jsonData.optJSONObject("data");
                }
            } else {
                // In server mode the caller's response string is parsed again here, and only its
                // "data" object is used.
                root = new JSONObject(jsonString).optJSONObject("data");
            }

            // 填充数据
            if (root != null) {
                // Each fill method catches its own JSON exceptions, so a missing key in one
                // section stops only the rest of that section and the later sections are still
                // drawn. The basic section also receives the cache flag so it can skip writing the
                // phone number back from cached data.
                fillBasicInfo(root.optJSONObject("basic"), cache);  //填充basic数据
                fillExpect(root.optJSONObject("expect"));       //求职意愿数据填充
                fillWork(root.optJSONArray("work"));            //工作经历数据填充
                fillEdu(root.optJSONArray("edu"));              //教育经历数据填充
                fillProject(root.optJSONArray("project"));      //项目经历数据填充
                fillLanguage(root.optJSONArray("language"));    //语言能力数据填充
                fillSkill(root.optJSONArray("skill"));          //技能专长数据填充
                fillCertificate(root.optJSONArray("certificate"));  //证书数据填充
                fillAppraise(root.optJSONArray("appraise"));        //自我评价数据填充
                fillWin(root.optJSONArray("winning"));          //获奖数据填充
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求服务器获取简历数据
     */
    private void requestResume() {
        // Sends the "get_resume" request with no parameters; the callback handles both a
        // server-reported failure and an unparseable body.
        ApiClient.request(ResumeEditActivity.this, "get_resume", null, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject root = new JSONObject(result);
                    // On success the raw response is saved first, so that later cache reloads
                    // after an editor returns see the same data. The state is switched to 2 before
                    // parsing so the scroll view is visible, and the creation dialog is shown
                    // last.
                    if (root.optBoolean("success")) {
                        resumeStore.saveBasicInfo(result);  //保存数据
                        showLoadingState(2);
                        parseResume(false, result); //解析数据
                        showCreateSuccessDialog();  //显示创建简历成功弹窗
                    } else {
                        // A failure reported by the server shows its "msg" text through the
                        // failure state.
                        showLoadingState(3, root.optString("msg"));
                    }
                } catch (JSONException e) {
                    // A response that is not valid JSON shows a fixed not-found message instead.
                    showLoadingState(3, "对不起，没找到您要的信息");
                    e.getLocalizedMessage();
                }
            }
        });
    }

    @Override
    public void onBackClick() {
        // The back button in the title bar goes through onBackPressed, so it also sets RESULT_OK
        // for the caller.
        super.onBackClick();
        onBackPressed();
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        // Preview opens the preview screen and closes this one, so returning from preview does not
        // come back here.
        CommonUtils.launchActivity(ResumeEditActivity.this,ResumePreviewActivity.class);
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Editing an existing appraisal passes the current text as "content" and uses request
            // code 257, so on return the screen reloads from the cache without a score tip.
            case R.id.appraise_div:
                extras.clear();
                extras.put("content", appraiseText.getText().toString());
                extras.put("activity", "ResumeEditActivity_Appraise");
                CommonUtils.launchActivityWithParamsForResult(ResumeEditActivity.this, ResumeEditAppraiseActivity.class, extras, 257);
                break;
            case R.id.btn_createResume: //完善简历信息
                // Starting a new resume opens the base-info form and closes this screen rather
                // than waiting for a result.
                CommonUtils.launchActivity(ResumeEditActivity.this,ResumeBaseInfoActivity.class);
                finish();
                break;
            case R.id.baseinfo_div:     //基本信息，编辑基本信息
                // Base info and job intention both use 257: a successful return only reloads from
                // the cache and never produces a bonus toast.
                CommonUtils.launchActivityForResult(ResumeEditActivity.this, ResumeBaseInfoActivity.class, 257);
                break;
            case R.id.jobpurpose_div:       //求职意愿，编辑求职意愿
                CommonUtils.launchActivityForResult(ResumeEditActivity.this, ResumeJobIntentionActivity.class, 257);
                break;
            case R.id.singleaddeduarea: //添加教育经历
                // Each add row passes an empty id under the section's key and its own request code
                // (258 to 265). showScoreTip maps these codes back to sections to pick the bonus
                // score.
                CommonUtils.launchActivityWithExtraForResult(ResumeEditActivity.this, ResumeEduActivity.class, "edu_id", "", 259);
                break;
            case R.id.singleaddwrokarea: //添加工作经历
                CommonUtils.launchActivityWithExtraForResult(ResumeEditActivity.this, ResumeWorkActivity.class, "work_id", "", 258);
                break;
            case R.id.singleaddprojectarea: //添加项目经历
                CommonUtils.launchActivityWithExtraForResult(ResumeEditActivity.this, ResumeProjectActivity.class, "project_id", "", 261);
                break;
            case R.id.singleaddwinarea: //添加获奖
                CommonUtils.launchActivityWithExtraForResult(ResumeEditActivity.this, ResumeWinActivity.class, "winning_id", "", 262);
                 break;
            case R.id.singleaddbookarea: //添加证书
                CommonUtils.launchActivityWithExtraForResult(ResumeEditActivity.this, ResumeCertificateActivity.class, "certificate_id", "", 265);
                break;
            case R.id.singleaddskillarea: //添加技能
                CommonUtils.launchActivityWithExtraForResult(ResumeEditActivity.this, ResumeSkillActivity.class, "skill_id", "", 264);
                break;
            case R.id.singleaddlanguagearea: //添加语言能力
                CommonUtils.launchActivityWithExtraForResult(ResumeEditActivity.this, ResumeLanguageActivity.class, "language_id", "", 263);
                break;
            case R.id.singleaddappraise:        //添加自我评价，点击可编辑自我评价
                extras.clear();
                extras.put("content", appraiseText.getText().toString());
                extras.put("activity",  "ResumeEditActivity_Appraise");
                // The add-appraise path uses 260, which showScoreTip maps to the self-appraisal
                // bonus of 8 while the evaluate header is still visible.
                CommonUtils.launchActivityWithParamsForResult(ResumeEditActivity.this, ResumeEditAppraiseActivity.class, extras, 260);
                break;
            case R.id.user_photo_area: //头像的上传/修改
                //打开相册和拍照
                PhotoSelectAndUploadUtils.getInstance().photoSelect(this);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is offered to the photo helper first. Only a PHOTO_EDIT callback with a
        // non-empty URL changes the avatar, so an empty URL keeps the current image.
        PhotoSelectAndUploadUtils.getInstance().selectPhotoReturn(data, requestCode, resultCode, this, EditPicturesActivity.class, new PhotoSelectAndUploadUtils.PhotoResultCallback() {
            @Override
            public void onPhotoResult(String url, int requestCode) {
                if (requestCode == PhotoSelectAndUploadUtils.PHOTO_EDIT) {
                    if (!TextUtils.isEmpty(url)) {
                        photoPath = url;
                        ImageLoader.getInstance().display(ResumeEditActivity.this, photoPath, avatarImage, R.mipmap.morentouxiangx1);
                    }
                }
            }
        });
        // RESULT_OK is -1. For code 257 the screen reloads from the cache and returns early, so
        // editing an existing entry never reaches showScoreTip.
        if (requestCode == 257 && resultCode == -1) {
            parseResume(true, ""); //如果是编辑成功,重新获取本地保存的
            return;
        }
        // All other codes, including add-entry codes and canceled results, go on to showScoreTip,
        // which itself ignores results other than RESULT_OK.
        showScoreTip(requestCode, resultCode);
    }

    /**
     * 是否显示加分提示
     *
     * @param requestCode
     * @param resultCode
     */
    private void showScoreTip(int requestCode, int resultCode) {
        // Works only for a RESULT_OK return while the resume flag preference is currently true.
        // Any such result reloads from the cache, even one whose code is not listed in the switch.
        if (resultCode == -1 && AppPreferences.getResumeFlag()) {
            String score = "";
            // A score is chosen only if that section's header was still visible, meaning the
            // section had no entries before this edit. Example: adding the first work entry
            // returns 258 while workExperienceHeader is visible, so score is "20". After the
            // reload the header is hidden, so a second work entry gives no toast.
            switch (requestCode) {
                case 258: // 工作经历
                    if (workExperienceHeader.getVisibility() == View.VISIBLE) {
                        score = "20";
                    }
                    break;
                case 259: // 教育经历
                    if (eduHeader.getVisibility() == View.VISIBLE) {
                        score = "10";
                    }
                    break;
                case 260: // 自我评价
                    if (evaluateHeader.getVisibility() == View.VISIBLE) {
                        score = "8";
                    }
                    break;
                case 261: // 项目经历
                    if (projectHeader.getVisibility() == View.VISIBLE) {
                        score = "14";
                    }
                    break;
                case 262: // 获奖
                    if (winHeader.getVisibility() == View.VISIBLE) {
                        score = "4";
                    }
                    break;
                case 263: // 语言能力
                    if (languageHeader.getVisibility() == View.VISIBLE) {
                        score = "4";
                    }
                    break;
                case 264: // 技能专长
                    if (skillHeader.getVisibility() == View.VISIBLE) {
                        score = "4";
                    }
                    break;
                case 265: // 证书
                    if (certificateHeader.getVisibility() == View.VISIBLE) {
                        score = "4";
                    }
                    break;
            }

            // The reload must come after the visibility checks; redrawing first would hide the
            // header of the section just filled and the bonus would never be found.
            parseResume(true, ""); //如果是编辑成功,重新获取本地保存的

            // No toast is shown when the section already had entries or when the request code is
            // not mapped.
            if (!TextUtils.isEmpty(score)) {
                ToastUtils.showToast("简历完善度：+" + score + "竞争力又上升啦~");
            }
        }
    }

    /**
     * @param basicJson 填充 基本信息
     * @param isCache   true 是缓存中的数据, false 服务器上取的json数据
     */
    private void fillBasicInfo(final JSONObject basicJson, final boolean isCache) {
        // getString throws for a missing key, which jumps to the catch and leaves every later
        // basic field with its previous content; keys read with optString fall back to an empty
        // string instead.
        try {
            //加载头像
            String photoDisplay = basicJson.getString("photo_display");
            // Without a display photo, and as the placeholder while loading, the avatar shows the
            // sign logo icon.
            if (!TextUtils.isEmpty(photoDisplay)) {
                ImageLoader.getInstance().display(ResumeEditActivity.this, photoDisplay, avatarImage, R.mipmap.sign_logo_icon);
            } else {
                avatarImage.setImageResource(R.mipmap.sign_logo_icon);
            }

            //填充身高
            String height=basicJson.optString("stature");
            // Adds a "cm" unit to a non-empty height, for example "175" becomes "175cm"; an empty
            // height clears the text.
            heightText.setText(TextUtils.isEmpty(height)?"":height+"cm");

            //填充用户名称
            String userName=basicJson.getString("user_name");
            userNameLine.setVisibility(TextUtils.isEmpty(userName) ? View.GONE : View.VISIBLE);   //分隔线
            userNameText.setText(userName);
            // The user name is also saved to preferences so that other screens can use it.
            AppPreferences.setResumeUserName(userName);

            //填充性别
            sexText.setText(basicJson.getInt("sex")==1?"男":"女");
            //填充年龄
            String age=basicJson.getString("age");
            // Publishes the birthday to a static field of ResumeBaseInfoActivity, where that
            // screen can read the last known value.
            ResumeBaseInfoActivity.lastBirthday = basicJson.optString("birthday2"); //出生年月
            // Appends 岁 only when the server value does not already end with it: "25" becomes
            // "25岁", and "25岁" is kept as it is.
            ageText.setText(age.endsWith("岁")?age:(age+"岁"));
            ageLine.setVisibility(TextUtils.isEmpty(age)?View.GONE:View.VISIBLE);

            //填充学历
            educationText.setText(TextUtils.isEmpty(basicJson.getString("degree_text")) ? "未知" : basicJson.getString("degree_text"));
            //填充工作经验
            String workYear=basicJson.getString("work_year");
            // An empty work year is shown as 应届毕业生, and updateFreshGraduateFlag later relies on
            // exactly that displayed text.
            workExperienceText.setText(TextUtils.isEmpty(workYear)?"应届毕业生":workYear);

            // 填充现居地，为空时隐藏分隔线
            String cur_area_text = basicJson.getString("cur_area_text");
            workAddressText.setText(cur_area_text);
            addressLine.setVisibility(TextUtils.isEmpty(cur_area_text)?View.GONE:View.VISIBLE);

            // 填充婚姻状况
            String marriage = basicJson.getString("marriage");
            // A non-empty marriage value is parsed as an integer and mapped for 1, 2 and 3; any
            // other number shows the separator but leaves the previous text in place.
            if(!marriage.equals("")){
                marryLine.setVisibility(View.VISIBLE);
                if(Integer.parseInt(marriage)==2){
                    marriageText.setText("已婚已育");
                }else if(Integer.parseInt(marriage)==3){
                    marriageText.setText("已婚未育");
                }else if(Integer.parseInt(marriage)==1){
                    marriageText.setText("未婚");
                }
            }else{
                marriageText.setText("");
                marryLine.setVisibility(View.GONE);
            }


            // 现居地和婚姻状况都为空时，隐藏整行
            marryAddressArea.setVisibility(TextUtils.isEmpty(cur_area_text)&&TextUtils.isEmpty(marriage)?View.GONE:View.VISIBLE);

            //求职状态
            String jobState=basicJson.getString("job_state_text");  //求职状态
            String arrivalTime=basicJson.getString("accession_time_text"); //到岗时间
            arrivalTimeText.setText(arrivalTime);
            jobStateText.setText(jobState);

            //求职状态和到岗时间都为空时，隐藏整个布局
            jobStateArea.setVisibility((TextUtils.isEmpty(jobState)&(TextUtils.isEmpty(arrivalTime)))?View.GONE:View.VISIBLE);
            // The arrival time is hidden when the trimmed job state equals 不考虑换工作, even if an
            // arrival time value exists.
            arrivalTimeText.setVisibility(jobState.trim().equals("不考虑换工作")?View.GONE:View.VISIBLE); //不考虑换工作，到岗时间隐藏
            arrivalTimeLine.setVisibility(TextUtils.isEmpty(jobState)||TextUtils.isEmpty(arrivalTime)?View.GONE:View.VISIBLE); //求职状态或到岗时间为空，隐藏分隔线

            //填充联系电话
            String phone = basicJson.optString("mobile_phone");
            contactWayText.setText(phone);
            // The phone number is written to preferences only from server data, so a reload from
            // the cache does not overwrite it.
            if (!isCache) {
                AppPreferences.setPhone(phone);
            }

            // 填充邮箱
            emailText.setText(basicJson.optString("email"));
            emailText.setVisibility(TextUtils.isEmpty(basicJson.optString("email"))?View.GONE:View.VISIBLE);

            // 是否应届生
            updateFreshGraduateFlag();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据工作经验更新是否应届生的标记（应届毕业生或工作经验不足3年）
     */
    private void updateFreshGraduateFlag() {
        // Derives the flag from the displayed text. 应届毕业生 gives true. "5年工作经验" takes the part
        // before the last 年, which is 5, and because 5 is not below 3 it gives false. "2年工作经验"
        // gives true. Text that lacks 年工作经验 leaves the year at 0 and also gives true.
        String workType = workExperienceText.getText().toString().trim();
        if (!TextUtils.isEmpty(workType) && workType.equals("应届毕业生")) {
            ResumeBaseInfoActivity.workStartRecent = true;
        } else {
            int compareToYear = 0;
            if (workType.contains("年工作经验")) {
                compareToYear = Integer.valueOf(workType.substring(0, workType.lastIndexOf("年")));
            }
            if (compareToYear < 3) {
                ResumeBaseInfoActivity.workStartRecent = true;
            } else {
                ResumeBaseInfoActivity.workStartRecent = false;
            }
        }
    }

    /**
     * 填充求职意愿
     */
    private void fillExpect(final JSONObject expectJson) {
        try {
            // station, salary_text and the three arrays are read with getString or getJSONArray,
            // so a missing key skips everything after it in this section.
            jobStationText.setText(expectJson.getString("station"));
            //期望薪资
            salaryText.setText(expectJson.getString("salary_text").equals("") ? "不限" : expectJson.getString("salary_text"));
            // 意向地区
            JSONArray areas = expectJson.getJSONArray("areas");
            // Area text is built only when there are entries; otherwise the field is hidden.
            if(areas.length()>0){
                showAreas(areas);
                hopeAreaText.setVisibility(View.VISIBLE);
            }else{
                hopeAreaText.setVisibility(View.GONE);
            }

            // 意向行业
            JSONArray callings = expectJson.getJSONArray("callings");
            // With no industries the text becomes 不限 and its visibility is left unchanged, unlike
            // areas and job sorts, which are hidden.
            if(callings.length()>0){
                showCallings(callings);
                hopeIndustryText.setVisibility(View.VISIBLE);
            }else{
                hopeIndustryText.setText("不限");
            }

            //意向岗位
            JSONArray jobSorts=expectJson.getJSONArray("jobsorts");
            // The whole job-sort row is hidden when the array is empty.
            if(jobSorts.length()>0){
                showJobSorts(jobSorts);
                jobSortsArea.setVisibility(View.VISIBLE);
            }else{
                jobSortsArea.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * @param workJson 填充工作经历Html标签
     */
    private void fillWork(final JSONArray workJson) {
        try {
            // The header visibility is what showScoreTip later checks for the work bonus.
            workExperienceHeader.setVisibility(workJson.length() > 0 ? View.GONE : View.VISIBLE);
            LinearLayout workArea = findViewById(R.id.work_data_div);
            // Old rows are removed before adding new ones, so each reload from the server or the
            // cache replaces the list instead of appending to it.
            workArea.removeAllViews();
            for (int i = 0; i < workJson.length(); i++) {
                JSONObject jsonObject = workJson.getJSONObject(i);
                boolean lastItem = i == workJson.length() - 1;
                String workId = jsonObject.getString("work_id");
                String is_voice=jsonObject.optString("is_voice");
                final String jobType;
                String salaryMonth = jsonObject.optString("salary_month");
                String v2 = "";
                CharSequence v1=null;
                // Voice entries (is_voice "1") get no title line and an empty jobType, so no
                // internship or part-time icon; text entries show station/company in dark text.
                if(!is_voice.equals("1")){
                    jobType= jsonObject.optString("job_type");
                    v1 = Html.fromHtml("<font color=#333333>" + jsonObject.getString("station")
                            +  "/" + jsonObject.getString("company_name") + "</font> ");
                }else{
                    jobType="";
                }
                String v3, startTime = CommonUtils.getFirstSevenChars(jsonObject.getString("start_time")), endTime = CommonUtils.getFirstSevenChars(jsonObject.getString("end_time"));
                // Builds the time line. For example, if the shortened start is 2019-03, the end is
                // empty and salary_month is 8000, the result is "2019-03 至今  | 8000元/月". A
                // non-empty end gives " 至 " plus the end, and an empty salary adds nothing.
                v3 = startTime + (TextUtils.isEmpty(endTime) ? " 至今 " : " 至 " + endTime)+(TextUtils.isEmpty(salaryMonth)?"":" | "+salaryMonth+"元/月");
                final JSONObject workObject=jsonObject; //把jsonObject重复赋值，便于传入修改页面
                // The time line is passed as the first text and so appears on the top row, with
                // the title second; the third text is always empty.
                workArea.addView(createWorkItem(lastItem, v3, v1, v2, workId,workObject,is_voice,jobType));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param eduJson 填充教育经历Html标签
     */
    private void fillEdu(final JSONArray eduJson) {
        try {
            eduHeader.setVisibility(eduJson.length() > 0 ? View.GONE : View.VISIBLE);
            LinearLayout eduArea = findViewById(R.id.edu_data_div);
            eduArea.removeAllViews();
            for (int i = 0; i < eduJson.length(); i++) {
                JSONObject jsonObject = eduJson.getJSONObject(i);
                boolean lastItem = i == eduJson.length() - 1;
                String eduId = jsonObject.getString("edu_id");
                String degree=jsonObject.optString("degree");
                CharSequence v1, v2, v3;
                // A degree of "-1" leaves out the degree text and, through the last argument, adds
                // the training icon to the row.
                v1 =degree.equals("-1")?Html.fromHtml("<font color=#333333>" + jsonObject.getString("school") + "/" + jsonObject.getString("major_desc")+ " </font>")
                        :Html.fromHtml("<font color=#333333>" + jsonObject.getString("degree_text") + "/" + jsonObject.getString("school") + "/" + jsonObject.getString("major_desc")+ " </font>");
                v2 = "";
                // The grey date line takes the shortened start, followed by " 至今 " when the
                // shortened end is empty and by " 至 " plus the end otherwise.
                v3 = Html.fromHtml("<font color=#999999>" + CommonUtils.getFirstSevenChars(jsonObject.getString("start_time")) + (CommonUtils.getFirstSevenChars(jsonObject.getString("end_time")).equals("") ? " 至今 " : " 至 " + CommonUtils.getFirstSevenChars(jsonObject.getString("end_time"))) + " </font>");
                // The date line is placed first and the school line second; a row click opens the
                // education editor with "edu_id".
                eduArea.addView(createItemView(lastItem, v3, v1, v2, "edu_id", eduId, ResumeEduActivity.class,degree.equals("-1")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param projectJson 填充项目经历Html标签
     */
    private void fillProject(final JSONArray projectJson) {
        try {
            projectHeader.setVisibility(projectJson.length() > 0 ? View.GONE : View.VISIBLE);
            LinearLayout projectArea = findViewById(R.id.project_data_div);
            projectArea.removeAllViews();
            for (int i = 0; i < projectJson.length(); i++) {
                JSONObject jsonObject = projectJson.getJSONObject(i);
                boolean lastItem = i == projectJson.length() - 1;
                String edId = jsonObject.getString("project_id");
                CharSequence v1, v2, v3;
                // The date range goes on the top line; optString means missing times become empty
                // text instead of throwing.
                v1 = CommonUtils.getFirstSevenChars(jsonObject.optString("start_time")) + (CommonUtils.getFirstSevenChars(jsonObject.optString("end_time")).equals("") ? " 至今" : " 至 " + CommonUtils.getFirstSevenChars(jsonObject.optString("end_time")));
                // Project name and duty are joined with "/" on the second line.
                v2 = Html.fromHtml("<font color=#2b3233>" + jsonObject.optString("project_name") + "/" + jsonObject.optString("duty")+ " </font>");
                v3 = "";
                projectArea.addView(createItemView(lastItem, v1, v2, v3, "project_id", edId, ResumeProjectActivity.class,false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param languageJson 填充语言能力Html标签
     */
    private void fillLanguage(JSONArray languageJson) {
        try {
            languageHeader.setVisibility(languageJson.length() > 0 ? View.GONE : View.VISIBLE);
            LinearLayout languageArea = findViewById(R.id.language_data_div);
            languageArea.removeAllViews();
            for (int i = 0; i < languageJson.length(); i++) {
                // optJSONObject and optString are used here, but getString for the level is
                // reached only after its non-empty check has passed.
                JSONObject jsonObject = languageJson.optJSONObject(i);
                boolean lastItem = i == languageJson.length() - 1;
                String languageId = jsonObject.optString("language_id");
                CharSequence v1, v2, v3;
                // The level and the certificates are each appended after two non-breaking spaces,
                // and only when non-empty; for example a type and a level with no certificates
                // give "type  level".
                String language = "<font color=#666666>" + jsonObject.optString("language_type_text");
                if (!TextUtils.isEmpty(jsonObject.optString("skill_level_text"))) {
                    language += "&nbsp;&nbsp;" + jsonObject.getString("skill_level_text");
                }
                if (!TextUtils.isEmpty(jsonObject.optString("certificates"))) {
                    language += "&nbsp;&nbsp;" + jsonObject.optString("certificates");
                }
                v1 = "";
                v2 = Html.fromHtml(language + "</font>");
                v3 = "";
                languageArea.addView(createItemView(lastItem, v1, v2, v3, "language_id", languageId, ResumeLanguageActivity.class,false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param skillJson 填充技能专长Html标签
     */
    private void fillSkill(JSONArray skillJson) {
        try {
            skillHeader.setVisibility(skillJson.length() > 0 ? View.GONE : View.VISIBLE);
            LinearLayout skillArea = findViewById(R.id.skill_data_div);
            skillArea.removeAllViews();
            for (int i = 0; i < skillJson.length(); i++) {
                JSONObject jsonObject = skillJson.getJSONObject(i);
                boolean lastItem = i == skillJson.length() - 1;
                String skillId = jsonObject.getString("skill_id");
                CharSequence v1, v2, v3;
                v1 = "";
                // Skill name and level text are shown on one line, separated by two non-breaking
                // spaces.
                v2 = Html.fromHtml("<font color=#666666>" + jsonObject.getString("skill_name") + "&nbsp;&nbsp;" + jsonObject.getString("skill_level_text") + "</font>");
                v3 = "";
                skillArea.addView(createItemView(lastItem, v1, v2, v3, "skill_id", skillId, ResumeSkillActivity.class,false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param certificateJson 填充证书Html标签
     */
    private void fillCertificate(JSONArray certificateJson) {
        try {
            certificateHeader.setVisibility(certificateJson.length() > 0 ? View.GONE : View.VISIBLE);
            LinearLayout certificateArea = findViewById(R.id.certificate_data_div);
            certificateArea.removeAllViews();
            for (int i = 0; i < certificateJson.length(); i++) {
                JSONObject jsonObject = certificateJson.getJSONObject(i);
                boolean lastItem = i == certificateJson.length() - 1;
                String certificateId = jsonObject.getString("certificate_id");
                CharSequence v1, v2, v3;
                v1 = "";
                // Shows the first four characters of gain_time followed by 年, then the certificate
                // name.
                v2 = Html.fromHtml("<font color=#666666>" + CommonUtils.getFirstFourChars(jsonObject.getString("gain_time")) + "年&nbsp;&nbsp;" + jsonObject.getString("certificate_name") + "</font>");
                v3 = "";
                certificateArea.addView(createItemView(lastItem, v1, v2, v3, "certificate_id", certificateId, ResumeCertificateActivity.class,false));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param appraiseJson 填充自我评价
     */
    private void fillAppraise(final JSONArray appraiseJson) {
        try {
            // Every entry overwrites the same views, so the last entry decides the final state; an
            // empty array leaves the appraisal views as they were.
            for (int i = 0; i < appraiseJson.length(); i++) {
                JSONObject jsonObject = appraiseJson.getJSONObject(i);
                if (jsonObject.getString("content").equals("")) {
                    //如果为空，不显示自我评价内容，显示添加自我评价按钮
                    appraiseText.setVisibility(View.GONE);
                    // With empty content the appraise area is made unclickable, so only the add
                    // area, which uses code 260, opens the editor.
                    appraiseDiv.setClickable(false);
                    addAppraiseArea.setVisibility(View.VISIBLE);
                    evaluateHeader.setVisibility(View.VISIBLE); //显示提示文字
                    appraiseArrow.setVisibility(View.GONE);
                    appraiseTextArea.setVisibility(View.GONE);
                } else {
                    //如果不为空，显示自我评价内容，不显示添加自我评价按钮
                    appraiseText.setVisibility(View.VISIBLE);
                    appraiseArrow.setVisibility(View.VISIBLE);
                    appraiseDiv.setClickable(true);
                    appraiseTextArea.setVisibility(View.VISIBLE);
                    addAppraiseArea.setVisibility(View.GONE);
                    evaluateHeader.setVisibility(View.GONE);    //隐藏提示文字
                    appraiseText.setText(Html.fromHtml("<font color=#666666>" + jsonObject.getString("content") + "</font>  "));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param winJson 填充获奖经历
     */
    private void fillWin(JSONArray winJson) {
        try {
            // The header is first made visible and then hidden only when entries exist; this
            // covers both a null array and an empty one.
            winHeader.setVisibility(View.VISIBLE);
            LinearLayout winArea = findViewById(R.id.win_data_div);
            winArea.removeAllViews();
            if (winJson != null && winJson.length() > 0) {
                winHeader.setVisibility(View.GONE);
                for (int i = 0; i < winJson.length(); i++) {
                    JSONObject jsonObject = winJson.optJSONObject(i);
                    boolean lastItem = i == winJson.length() - 1;
                    CharSequence v1 = null, v2 = null, v3 = null;
                    String winDesc = jsonObject.optString("winning_desc");
                    if (!TextUtils.isEmpty(winDesc)) {
                        // A non-empty description is wrapped in parentheses before it is appended
                        // after the name.
                        winDesc = "(" + winDesc + ")";
                    }
                    String winningId = jsonObject.optString("winning_id");
                    v1 = "";
                    v2 = Html.fromHtml("<font color=#666666>" + jsonObject.optString("short_time") + "&nbsp;&nbsp;" + jsonObject.optString("winning_name") + "&nbsp;&nbsp;" + winDesc);
                    v3 = "";
                    winArea.addView(createItemView(lastItem, v1, v2, v3, "winning_id", winningId, ResumeWinActivity.class,false));
                }
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * @param isLastItem  是否为最后一条
     * @param v1  第一行文字
     * @param v2  第二行文字
     * @param v3  第三行文字
     * @param tagName 跳转时传递的参数名
     * @param id    跳转时传递的参数值
     * @param targetClass   点击跳转到具体哪个页面
     * @param showTrainIcon 是否显示培训图标
     * @return  返回创建完成的view
     */
    private View createItemView(boolean isLastItem, CharSequence v1, CharSequence v2, CharSequence v3,
                                 String tagName,  String id,final Class targetClass, boolean showTrainIcon) {
        // Inflated with no parent, so each call produces a new row that the caller adds to its
        // section container.
        View resumeItemView = LayoutInflater.from(this).inflate(R.layout.activity_resume_content_item, null);
        resumeItemView.setBackground(getResources().getDrawable(R.drawable.activity_resume_edit_item_background)); //设置简历单条内容背景
        View verticalHead = resumeItemView.findViewById(R.id.view1);
        View verticalBottom = resumeItemView.findViewById(R.id.view2);
        TextView t1 = (TextView) resumeItemView.findViewById(R.id.tv_1);
        TextView t2 = (TextView) resumeItemView.findViewById(R.id.tv_2);
        TextView t3 = (TextView) resumeItemView.findViewById(R.id.tv_3);
        // A line with empty text is hidden, so callers pass "" to use fewer than three lines.
        t1.setVisibility(TextUtils.isEmpty(v1) ? View.GONE : View.VISIBLE);
        t2.setVisibility(TextUtils.isEmpty(v2) ? View.GONE : View.VISIBLE);
        t3.setVisibility(TextUtils.isEmpty(v3) ? View.GONE : View.VISIBLE);
        t1.setText(v1);
        t2.setText(v2);
        t3.setText(v3);
        if (showTrainIcon) {
            t1.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_train_icon, 0);
        }
        // The last row shows the bottom vertical view and every other row shows the head view,
        // which lets the rows' connector lines end at the final entry.
        if (isLastItem) {
            verticalBottom.setVisibility(View.VISIBLE);
            verticalHead.setVisibility(View.GONE);
        } else {
            verticalBottom.setVisibility(View.GONE);
            verticalHead.setVisibility(View.VISIBLE);
        }

        resumeItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the section editor with the entry id under tagName and code 257, so saving
                // an existing entry reloads from the cache and gives no bonus.
                CommonUtils.launchActivityWithExtraForResult(ResumeEditActivity.this, targetClass, tagName, id, 257);
            }
        });
        return resumeItemView;
    }

    /**
     * 工作经历单条
     * @param isLastItem 是否为最后一条
     * @param v1  时间
     * @param v2  职位/公司名称
     * @param v3  第三行文字
     * @param workId 工作简历id
     * @param workJson 工作简历json数据
     * @param is_voice  是否是语音简历
     * @param jobType   工作简历类型  3，实习 2，兼职
     * @return
     */
    private View createWorkItem(boolean isLastItem, CharSequence v1, CharSequence v2, CharSequence v3,final String workId,final JSONObject workJson, String is_voice, String jobType) {
        // Same row layout and line hiding as createItemView, plus job-type icons and a voice
        // player for voice entries.
        View resumeItemView = LayoutInflater.from(this).inflate(R.layout.activity_resume_content_item, null);
        resumeItemView.setBackground(getResources().getDrawable(R.drawable.activity_resume_edit_item_background)); //设置简历单条内容背景
        View verticalHead = resumeItemView.findViewById(R.id.view1);
        View verticalBottom = resumeItemView.findViewById(R.id.view2);
        TextView t1 = (TextView) resumeItemView.findViewById(R.id.tv_1);
        TextView t2 = (TextView) resumeItemView.findViewById(R.id.tv_2);
        TextView t3 = (TextView) resumeItemView.findViewById(R.id.tv_3);
        t1.setVisibility(TextUtils.isEmpty(v1) ? View.GONE : View.VISIBLE);
        t2.setVisibility(TextUtils.isEmpty(v2) ? View.GONE : View.VISIBLE);
        t3.setVisibility(TextUtils.isEmpty(v3) ? View.GONE : View.VISIBLE);
        t1.setText(v1);
        t2.setText(v2);
        t3.setText(v3);

        if (isLastItem) {
            verticalBottom.setVisibility(View.VISIBLE);
            verticalHead.setVisibility(View.GONE);
        } else {
            verticalBottom.setVisibility(View.GONE);
            verticalHead.setVisibility(View.VISIBLE);
        }
        // A jobType of "3" adds the internship icon and "2" adds the part-time icon; any other
        // value, including the empty value used for voice entries, adds none.
        if(jobType.equals("3")){
            t1.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_internship_icon, 0);  //实习
        }else if(jobType.equals("2")){
            t1.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_parttime_icon, 0);  //兼职
        }


        if (is_voice.equals("1")) {
            LinearLayout voice = resumeItemView.findViewById(R.id.ll_voice);
            voice.setVisibility(View.VISIBLE);
            TextView voiceTime = resumeItemView.findViewById(R.id.tv_voiceTime);
            RelativeLayout animation = resumeItemView.findViewById(R.id.rl_voiceAnimation);
            TextView delete=resumeItemView.findViewById(R.id.tv_voiceDelete);
            delete.setVisibility(View.GONE);
            // The first element of content_voice is read, and the text after its last "##" is
            // taken as the duration, for example "...##12" gives 12.
            JSONArray content=workJson.optJSONArray("content_voice");
            String voiceData=content.optString(0);
            // 语音时长在最后一个"##"之后
            int time=Integer.valueOf(voiceData.substring(voiceData.lastIndexOf("##")+2,voiceData.length()));
            voiceTime.setText(time+"\"");
            LinearLayout.LayoutParams params=(LinearLayout.LayoutParams) animation.getLayoutParams();
            int screenWidth= CommonUtils.getDisplayMetrics(this).widthPixels;

            // 按语音时长计算语音条宽度
            if(time>=20){
                params.width=screenWidth/2;
            }else if(time<=5){
                params.width=screenWidth/4;
            }else {
                params.width=screenWidth/60*(time-5)+screenWidth/4;
            }
            animation.setLayoutParams(params);


            // Voice entries open the voice work editor with the whole entry JSON. resume_id is
            // added only if present; when it is missing the editor is opened without it.
            resumeItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String,String> params=new HashMap<String, String>();
                    params.put("whichPage","ResumeEditActivity_EditWork");
                    params.put("is_voice", "1");
                    params.put("work_id", workId);
                    params.put("workObject", workJson.toString());
                    try {
                        params.put("resume_id",workJson.getString("resume_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CommonUtils.launchActivityWithParamsForResult(ResumeEditActivity.this, BlueResumeEditWorkActivity.class,params, 257);
                }
            });
        } else {
            //文字简历点击事件处理
            resumeItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtils.launchActivityWithExtraForResult(ResumeEditActivity.this, ResumeWorkActivity.class, "work_id", workId, 257);
                }
            });
        }
        return resumeItemView;
    }

    /**
     * 重写loadingView
     * @param type      loading的type
     * @param message   错误提示信息
     */
    @Override
    public void showLoadingState(int type, String message) {
        // After the base class handles the state, the no-resume panel is shown only when not
        // editing, and the resume area only when editing and the state is 2 (loaded).
        super.showLoadingState(type, message);
        noResumeArea.setVisibility(isEdit?View.GONE:View.VISIBLE); //非编辑状态（无简历），显示无简历界面
        scrollView.setVisibility(isEdit?(type==2?View.VISIBLE:View.GONE):View.GONE);//编辑状态，且简历请求成功，显示简历编辑区域

    }

    @Override
    public void showLoading(String msg) {
        super.showLoading(msg);
    }

    /**
     * 画出求职意愿的意向城市文字
     */
    private void showAreas(JSONArray areas) {
        // Joins the area names with "+", for example ["A","B","C"] gives "A+B+C". The middle and
        // last branches append the same text. A JSON error leaves the previous text in place.
        if(areas.length()>0){
            try {
                String keyword = "";
                StringBuilder areaText=new StringBuilder();
                for(int i=0;i<areas.length();i++) {
                     keyword = areas.getJSONObject(i).getString("name");
                     if (i == 0) {
                         areaText.append(keyword);
                     }else if(i==areas.length()-1){
                         areaText.append("+");
                         areaText.append(keyword);
                     }
                     else {
                          areaText.append("+");
                          areaText.append(keyword);
                     }
                 }
                hopeAreaText.setText(areaText.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 画出求职意愿的意向行业文字
     */
    private void showCallings(JSONArray callings) {
        // Same "+" joining for industries; any exception is swallowed and the previous text is
        // kept.
        if(callings.length()>0){
            try {
                String  keyword ;
                StringBuffer callingText=new StringBuffer();
                for(int i=0;i<callings.length();i++) {
                    keyword = callings.getJSONObject(i).getString("name");
                    if (i == 0) {
                        callingText.append(keyword);
                    }else if(i==callings.length()-1){
                        callingText.append("+"+keyword);
                    } else {
                        callingText.append("+" + keyword);
                    }
                }
                hopeIndustryText.setText(callingText.toString());
            } catch (Exception e) {
            }
        }
    }
    /**
     * 画出求职意愿的意向岗位文字
     */
    private void showJobSorts(JSONArray jobsorts) {
        // Same "+" joining for job sorts, written into jobSortsText.
        if(jobsorts.length()>0){
            try {
                String keyword ;
                StringBuffer JobSortText=new StringBuffer();
                for(int i=0;i<jobsorts.length();i++) {
                    keyword = jobsorts.getJSONObject(i).getString("name");
                    if (i == 0) {
                        JobSortText.append(keyword);
                    }else if(i==jobsorts.length()-1){
                        JobSortText.append("+"+keyword);
                    }
                    else {
                        JobSortText.append("+" + keyword);
                    }
                }
                jobSortsText.setText(JobSortText.toString());
            } catch (Exception e) {
            }
        }
    }

    /**
     * 创建简历成功之后，用弹窗的形式给用户提示
     */
    private void showCreateSuccessDialog(){
        // The literal is the receiver of equals, so a null flag simply skips the dialog.
        if("success".equals(createResumeFlag)){
            CommonHintDialog commonHintDialog=new CommonHintDialog(this, "简历创建成功，接下来你可以继续完善你的简历或去查找职位", "去投递简历", "继续完善");
            commonHintDialog.setListener(new CommonHintDialog.CommonHintDialogListener(){
                @Override
                public void onConfirm() {
                    // Confirming reports RESULT_OK and closes this screen; cancel takes no action
                    // here.
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void onCancel() {
                }
            });

            commonHintDialog.show();
        }
    }


    @Override
    public void onBackPressed() {
        // RESULT_OK is set before the base class finishes the activity, so the caller receives it
        // from both the system back key and the title-bar back button.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
