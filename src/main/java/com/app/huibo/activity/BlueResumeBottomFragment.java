/*
 * Renders a read-only preview of the current user's resume from a locally cached JSON document.
 * When the fragment builds its view, initViews binds the widgets of the preview layout into
 * fields, then loadResume reads the cache for the current user, parses its "data" object and hands
 * each part to one show method per section. Each show method either fills fixed text views or
 * inflates one row per array entry with createItemView, then switches its section container
 * between visible and gone, and several pass the filled text views through highlightText. The
 * bindings must exist before loadResume runs, so the call order in onCreateView matters.
 */
package com.app.huibo.activity;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that initViews can register the fragment itself as the back
 * button's listener.
 */
public class BlueResumeBottomFragment extends Fragment implements View.OnClickListener {

    /**
     * Root of the inflated preview layout. Every later findViewById searches under it, including
     * the per-section content containers looked up inside the show methods.
     */
    private View rootView;
    private ImageView photoView;
    private TextView titleNameView;
    /**
     * Single-value text views of the basic-info, contact, job-intent and appraisal blocks. They
     * are bound once in initViews and overwritten by the show methods.
     */
    private TextView usernameView, sexView, ageView, educationView, workExperienceView;
    private TextView addressView, jobStateView,jobArrivalTimeView, phoneView, emailView, marriageView, intentionPositionView;
    private TextView hopeSalaryView, hopeAddressView, hopeIndustryView, emptyMsgView, appraiseView;
    private TextView intentionJobSortView;
    private ScrollView scrollView;
    /**
     * Section containers whose visibility the show methods switch. A section hidden here stays
     * hidden until its data is shown again.
     */
    private LinearLayout winningArea, jobIntentArea, workArea, eduArea, noDataArea;
    private LinearLayout lifePhotosArea, projectArea, languageArea, skillArea, certificateArea, baseAreaBottom;
    private LinearLayout jobStateAreaBottom, appraiseArea, jobSortArea;
    private ImageView backButton;

    /**
     * Source of the cached resume JSON. It is created once per fragment instance in the
     * constructor and queried in loadResume.
     */
    private InfoRepository resumeDataSource;

    /**
     * The repository is obtained in the no-argument constructor, which the framework also uses
     * when it recreates the fragment, so the data source exists before onCreateView runs.
     */
    public BlueResumeBottomFragment() {
        resumeDataSource = RepositoryProvider.getInstance().createRepository();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent and returned for the framework to attach. A new view tree is
        // built on every call, so initViews rebinds all fields right after.
        rootView = inflater.inflate(R.layout.activity_resume_preview, null);
        initViews();
        // Must follow initViews, because every show method writes into the fields that initViews
        // assigns.
        loadResume();
        return rootView;
    }

    /**
     * Looks up each widget once and stores it in a field, then wires the back button to this
     * fragment. It also adapts the shared preview layout for embedding: it sets the title text,
     * hides the title bar and the video area, and gives the scroll view a background color from
     * resources.
     */
    private void initViews() {
        scrollView = rootView.findViewById(R.id.scrollView);
        emptyMsgView = rootView.findViewById(R.id.empty_msg_textView);
        noDataArea = rootView.findViewById(R.id.ll_nodata);
        baseAreaBottom = rootView.findViewById(R.id.baseArea_bottom);
        jobIntentArea = rootView.findViewById(R.id.jobIntentArea);
        workArea = rootView.findViewById(R.id.workArea);
        eduArea = rootView.findViewById(R.id.eduArea);
        appraiseArea = rootView.findViewById(R.id.appraiseArea);
        lifePhotosArea = rootView.findViewById(R.id.lifePhotosArea);
        projectArea = rootView.findViewById(R.id.projectArea);
        languageArea = rootView.findViewById(R.id.languageArea);
        skillArea = rootView.findViewById(R.id.skillArea);
        certificateArea = rootView.findViewById(R.id.certificateArea);
        jobStateAreaBottom = rootView.findViewById(R.id.jobStateArea_bottom);
        jobSortArea = rootView.findViewById(R.id.ll_jobsort);

        titleNameView = rootView.findViewById(R.id.title_name);
        winningArea = rootView.findViewById(R.id.ll_winning);
        photoView = rootView.findViewById(R.id.userphoto_iv_bottom);
        usernameView = rootView.findViewById(R.id.username_tv_bottom);
        sexView = rootView.findViewById(R.id.sex_tv_bottom);
        ageView = rootView.findViewById(R.id.age_tv_bottom);
        educationView = rootView.findViewById(R.id.education_tv_bottom);
        workExperienceView = rootView.findViewById(R.id.workExperience_tv_bottom);
        jobStateView = rootView.findViewById(R.id.tv_jobState_bottom);
        jobArrivalTimeView = rootView.findViewById(R.id.tv_jobArrivalTime_bottom);
        marriageView = rootView.findViewById(R.id.ismarriage_bottom);
        addressView = rootView.findViewById(R.id.address_bottom);
        backButton = rootView.findViewById(R.id.back_btn);

        phoneView = rootView.findViewById(R.id.tv_phoneBottom);
        emailView = rootView.findViewById(R.id.tv_emailBottom);

        intentionPositionView = rootView.findViewById(R.id.tv_intention_position);
        hopeSalaryView = rootView.findViewById(R.id.tv_hopeSalary);
        hopeAddressView = rootView.findViewById(R.id.tv_hopeAddress);
        hopeIndustryView = rootView.findViewById(R.id.tv_hopehangye);

        appraiseView = rootView.findViewById(R.id.tv_appreaise);
        intentionJobSortView = rootView.findViewById(R.id.tv_intention_jobsort);

        backButton.setOnClickListener(this);

        titleNameView.setText("预览简历");
        // The layout carries its own title bar and video block. Both are hidden so that only the
        // resume sections appear inside this fragment.
        rootView.findViewById(R.id.rl_titleBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_videoArea).setVisibility(View.GONE);

        scrollView.setBackgroundColor(getResources().getColor(R.color.color_f3f3f3));

    }

    /**
     * 加载简历详情
     */
    private void loadResume() {
        // Reads the cached resume for the id returned by CommonUtils.getStrippedUserId. This
        // method fetches nothing else.
        UserCache cache = resumeDataSource.loadCache(CommonUtils.getStrippedUserId());

        // A missing cache entry and an empty JSON string both show the no-data area with its
        // message, and leave every section as the layout defines it.
        if (cache == null || TextUtils.isEmpty(cache.getJson())){
            noDataArea.setVisibility(View.VISIBLE);
            emptyMsgView.setText("对不起，没找到您要的信息");
        } else {
            try {
                noDataArea.setVisibility(View.GONE);

                // Every section is read from the "data" object. A missing "data", "basic" or
                // "expect" object, or any missing array other than "winning", throws and jumps to
                // the catch below. Sections filled before that point stay on screen.
                JSONObject data = new JSONObject(cache.getJson()).getJSONObject("data");

                /**基本信息*/
                this.showBasicInfo(data.getJSONObject("basic"));
                /**求职意向信息*/
                this.showJobIntent(data.getJSONObject("expect"));
                /**工作经验*/
                this.showWorkExperience(data.getJSONArray("work"));
                /**评价自己*/
                this.showAppraise(data.getJSONArray("appraise"));
                /**教育经历*/
                this.showEducation(data.getJSONArray("edu"));
                /**项目经验*/
                this.showProjects(data.getJSONArray("project"));
                /**语言能力*/
                this.showLanguages(data.getJSONArray("language"));
                /**技能特长*/
                this.showSkills(data.getJSONArray("skill"));
                /**证书*/
                this.showCertificates(data.getJSONArray("certificate"));
                /**获奖经历*/
                this.showWinnings(data.optJSONArray("winning"));
            } catch (JSONException e) {
                // A parse failure at this level falls back to the same no-data message as an empty
                // cache. Sections rendered before the failure are not hidden again.
                noDataArea.setVisibility(View.VISIBLE);
                emptyMsgView.setText("对不起，没找到您要的信息");
                e.getLocalizedMessage();
            }
        }
    }

    /**
     * 显示基本信息
     */
    private void showBasicInfo(JSONObject jsonObject) {
        // Fills the basic block from the "basic" object. A missing required key throws
        // JSONException, which is only printed. Views set before that key keep their new values,
        // and the remaining views keep their earlier text.
        try {
            if (!TextUtils.isEmpty(jsonObject.toString())) {
                // A sex value of 1 shows 男, and every other integer shows 女.
                String userSex = jsonObject.getInt("sex") == 1 ? "男" : "女";
                String stature = jsonObject.optString("stature") + "cm";
                String userAge = jsonObject.getString("age");
                String userEducation = jsonObject.getString("degree_text");
                // An empty degree text is replaced by 未知, so the education field is never blank.
                if (TextUtils.isEmpty(userEducation)) {
                    userEducation = "未知";
                }
                String userExperience = jsonObject.getString("work_year");
                // 用户姓名
                String username = jsonObject.getString("user_name");
                // 用户头像
                String userphoto = jsonObject.getString("photo_display");
                // 显示基本信息那块
                baseAreaBottom.setVisibility(View.VISIBLE);
                // 手机号
                phoneView.setText(jsonObject.getString("mobile_phone"));
                emailView.setText(jsonObject.getString("email"));

                // In this block only the email line is highlighted; the phone line keeps its plain
                // text.
                highlightText(emailView);

                // 显示头像
                if (!TextUtils.isEmpty(userphoto)) {
                    // The photo is requested only when photo_display is non-empty. Otherwise the
                    // image view keeps whatever the layout gave it.
                    ImageLoader.getInstance().display(getActivity(), jsonObject.getString("photo_display"), photoView, R.mipmap.sign_logo_icon);
                }

                addressView.setText(jsonObject.getString("cur_area_text"));
                usernameView.setText(username);
                sexView.setText(userSex);
                ageView.setText(userAge);
                educationView.setText(userEducation);
                workExperienceView.setText(userExperience);

                // 已婚已育显示
                String marry = jsonObject.getString("marriage");
                // marriage arrives as a numeric string. 2 shows 已婚已育, 3 shows 已婚未育, and 1 or an
                // empty string shows 未婚. Any other number leaves the view's existing text
                // unchanged.
                if (!TextUtils.isEmpty(marry)) {

                    int userMarriage = Integer.parseInt(marry);
                    if (userMarriage == 2) {
                        marriageView.setText("已婚已育");
                    } else if (userMarriage == 3) {
                        marriageView.setText("已婚未育");
                    } else if (userMarriage == 1) {
                        marriageView.setText("未婚");
                    }
                } else {
                    marriageView.setText("未婚");
                }


                String jobState=jsonObject.getString("job_state_text");
                String jobArrivaltime=jsonObject.getString("accession_time_text");

                jobArrivalTimeView.setText(jobArrivaltime);
                jobStateView.setText(jobState);

                View view = rootView.findViewById(R.id.line1_bottom);

                // The single & evaluates both checks, and the row disappears only when the state
                // and the arrival time are both empty. For example, a non-empty state with an
                // empty arrival time keeps the row visible.
                if(TextUtils.isEmpty(jobState)&TextUtils.isEmpty(jobArrivaltime))
                {
                    jobStateAreaBottom.setVisibility(View.GONE);
                }else {
                    jobStateAreaBottom.setVisibility(View.VISIBLE);
                }

                // When the trimmed state equals 不考虑换工作, the arrival-time text and the view
                // line1_bottom are hidden. Any other state makes both visible again.
                if (jobState.trim().equals("不考虑换工作")) {
                    jobArrivalTimeView.setVisibility(View.GONE);
                    view.setVisibility(View.GONE);
                } else {
                    jobArrivalTimeView.setVisibility(View.VISIBLE);
                    view.setVisibility(View.VISIBLE);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 求职意向
     */
    private void showJobIntent(JSONObject jsonObject) {
        // Fills the job-intent block from the "expect" object. A missing key throws, is printed,
        // and stops the filling at that point, so later views keep their earlier text.
        try {
            if (!TextUtils.isEmpty(jsonObject.toString())) {

                jobIntentArea.setVisibility(View.VISIBLE);

                intentionPositionView.setText(jsonObject.getString("station"));

                // An empty salary_text displays 不限 instead of a blank.
                hopeSalaryView.setText(jsonObject.getString("salary_text").equals("") ? "不限" : jsonObject.getString("salary_text"));
                // 设置期望地区
                JSONArray hopeArea = jsonObject.getJSONArray("areas");
                // Names are joined with commas and no trailing comma: areas named A, B and C give
                // "A,B,C", and a single area gives just its name. An empty array leaves the view's
                // previous text in place.
                if (hopeArea.length() > 0) {
                    String hopeCity = "";
                    for (int i = 0; i < hopeArea.length(); i++) {
                        JSONObject tmp = hopeArea.getJSONObject(i);
                        if (i == hopeArea.length() - 1) {
                            hopeCity += tmp.getString("name");
                        } else {
                            hopeCity += tmp.getString("name") + ",";
                        }
                    }
                    hopeAddressView.setText(hopeCity);
                }
                // 设置期望行业
                JSONArray callings = jsonObject.getJSONArray("callings");
                // Joined the same way as the areas. With no callings, the industry view keeps
                // whatever text it had.
                if (callings.length() > 0) {
                    String callingNames = "";
                    for (int i = 0; i < callings.length(); i++) {
                        JSONObject tmp = callings.getJSONObject(i);
                        if (i == callings.length() - 1) {
                            callingNames += tmp.getString("name");
                        } else {
                            callingNames += tmp.getString("name") + ",";
                        }
                    }
                    hopeIndustryView.setText(callingNames);
                }

                // 设置期望职能
                JSONArray jobsorts = jsonObject.getJSONArray("jobsorts");
                // Unlike areas and callings, the job-sort row is hidden entirely when the array is
                // empty. It is shown only when there is at least one name.
                if (jobsorts.length() > 0) {
                    String jobSortNames = "";
                    for (int i = 0; i < jobsorts.length(); i++) {
                        JSONObject tmp = jobsorts.getJSONObject(i);
                        if (i == jobsorts.length() - 1) {
                            jobSortNames += tmp.getString("name");
                        } else {
                            jobSortNames += tmp.getString("name") + ",";
                        }
                    }
                    jobSortArea.setVisibility(View.VISIBLE);
                    intentionJobSortView.setText(jobSortNames);
                } else {
                    jobSortArea.setVisibility(View.GONE);
                }

                // Highlighting runs after all texts are set, because highlightText works on the
                // text currently in the view. Views with empty text are skipped.
                highlightText(intentionPositionView);
                highlightText(hopeIndustryView);
                highlightText(intentionJobSortView);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 工作经验
     */
    private void showWorkExperience(JSONArray jsonArray) {
        // Builds one row per work entry into work_content_area, and hides the whole section for a
        // null or empty array. A JSONException from any entry also hides the section, while rows
        // added before it remain in the container.
        try {
            if (jsonArray == null || jsonArray.length() <= 0) {
                workArea.setVisibility(View.GONE);
            } else {
                workArea.setVisibility(View.VISIBLE);
                LinearLayout content = rootView.findViewById(R.id.work_content_area);
                // Clears earlier rows, so running the method again on the same view does not
                // duplicate entries.
                content.removeAllViews();

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject work_obj = jsonArray.getJSONObject(i);

                    View view = createItemView();

                    TextView tv_1 = view.findViewById(R.id.tv_1);
                    TextView tv_2 = view.findViewById(R.id.tv_2);
                    TextView tv_3 = view.findViewById(R.id.tv_3);

                    // Both dates pass through CommonUtils.getFirstSevenChars before display. An
                    // end value that comes out empty is treated as an ongoing job.
                    String startTime = CommonUtils.getFirstSevenChars(work_obj.getString("start_time"));
                    String endTime = CommonUtils.getFirstSevenChars(work_obj.getString("end_time"));
                    String workContent = work_obj.getString("work_content");
                    String isVoice = work_obj.optString("is_voice");

                    // For start S and an empty end the line reads "S 至今 "; otherwise it reads "S 至
                    // E".
                    tv_1.setText(startTime + (TextUtils.isEmpty(endTime) ? " 至今 " : " 至 " + endTime));

                    // 添加兼职或者实习标签
                    String jobType = work_obj.optString("job_type");
                    // job_type 3 puts the internship icon at the end of the date line, and 2 puts
                    // the part-time icon there; other values add no icon. optString returns an
                    // empty string for a missing key, so equals is never called on null.
                    if (jobType.equals("3")) {
                        tv_1.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_internship_icon, 0);
                    } else if (jobType.equals("2")) {
                        tv_1.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_parttime_icon, 0);
                    }

                    // An entry recorded by voice (is_voice 1) shows only an orange notice instead
                    // of station and company. It hides the description and gets no expand
                    // listener.
                    if (isVoice.equals("1")) {
                        tv_3.setVisibility(View.GONE);
                        tv_2.setText(Html.fromHtml("<font color=#ff8767>(系统将在12小时内将你的语音转化为文字)</font>"));
                    } else {
                        // A non-empty description starts collapsed at three lines with tag false.
                        // The tag records the expanded state that the click listener reads.
                        if (!TextUtils.isEmpty(workContent)) {
                            tv_3.setVisibility(View.VISIBLE);
                            tv_3.setText(workContent);
                            tv_3.setMaxLines(3);
                            tv_3.setTag(false);
                        } else {
                            tv_3.setVisibility(View.GONE);
                        }
                        tv_2.setText(Html.fromHtml("<font color=#2b3233>" + work_obj.getString("station") + "</font>  <font color=#E0E1E3> | </font>" + work_obj.getString("company_name")));

                        // Each tap switches between 50 and 3 maximum lines and stores the new
                        // state in the tag. The listener is attached even when the description is
                        // gone, but a gone view receives no taps.
                        tv_3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean tag = (boolean) v.getTag();
                                if (!tag) {
                                    tv_3.setMaxLines(50);
                                    tv_3.setTag(true);
                                } else {
                                    tv_3.setTag(false);
                                    tv_3.setMaxLines(3);
                                }
                            }
                        });
                    }
                    content.addView(view);
                }
            }
        } catch (JSONException e) {
            workArea.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * 教育经历
     */
    private void showEducation(JSONArray jsonArray) {
        // Builds one row per education entry into edu_content_area. The section is hidden for a
        // null or empty array and on any JSONException.
        try {
            if (jsonArray == null || jsonArray.length() <= 0) {
                eduArea.setVisibility(View.GONE);
            } else {
                eduArea.setVisibility(View.VISIBLE);
                LinearLayout content = rootView.findViewById(R.id.edu_content_area);
                content.removeAllViews();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject edu_obj = jsonArray.getJSONObject(i);

                    View view = createItemView();

                    TextView tv_1 = view.findViewById(R.id.tv_1);
                    TextView tv_2 = view.findViewById(R.id.tv_2);
                    TextView tv_3 = view.findViewById(R.id.tv_3);

                    // The same helper cuts the end date in both the check and the display. An
                    // empty result shows "S 至今" with no trailing space, unlike the work rows;
                    // otherwise the line shows "S 至 E".
                    tv_1.setText(CommonUtils.getFirstSevenChars(edu_obj.getString("start_time")) + (CommonUtils.getFirstSevenChars(edu_obj.getString("end_time")).equals("") ? " 至今" : (" 至 " + CommonUtils.getFirstSevenChars(edu_obj.getString("end_time")))));
                    // The second line reads degree | school | major, with the degree in dark text
                    // and gray separators.
                    tv_2.setText(Html.fromHtml("<font color=#2b3233>" + edu_obj.getString("degree_text") + "</font>  <font color=#E0E1E3> | </font>" + edu_obj.getString("school") + " <font color=#E0E1E3> | </font>" + edu_obj.getString("major_desc")));

                    String score1 = edu_obj.optString("score1");
                    String score2 = edu_obj.optString("score2");
                    String duty = edu_obj.optString("duty");

                    // degree -1 marks a training entry. It gets the training icon on the date line
                    // and no remark line.
                    if (edu_obj.optString("degree").equals("-1")) {
                        tv_1.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_train_icon, 0);
                        tv_3.setVisibility(View.GONE);
                    } else {
                        String remarkText = "";
                        // Scores appear only when both are present; for example, 85 and 100 give
                        // "在校成绩：85/100". A duty such as 班长 then adds a second line, giving
                        // "在校成绩：85/100\n校内职位：班长". With only a duty, the remark starts with a line
                        // break, and when neither applies the remark line is hidden.
                        if (!TextUtils.isEmpty(score1) && !TextUtils.isEmpty(score2)) {
                            remarkText = "在校成绩：" + score1 + "/" + score2;
                        }
                        if (!TextUtils.isEmpty(duty)) {
                            remarkText += "\n校内职位：" + duty;
                        }

                        if (!TextUtils.isEmpty(remarkText)) {
                            tv_3.setText(remarkText);
                            tv_3.setVisibility(View.VISIBLE);
                        } else {
                            tv_3.setVisibility(View.GONE);
                        }
                    }

                    // highlightText rebuilds each text from its plain string. The colors from the
                    // HTML markup are therefore replaced by the highlight colors.
                    highlightText(tv_1);
                    highlightText(tv_2);
                    highlightText(tv_3);

                    content.addView(view);
                }
            }
        } catch (JSONException e) {
            eduArea.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * 项目经验
     */
    private void showProjects(JSONArray jsonArray) {
        // Builds one row per project into project_content_area, with the same hiding rules as the
        // other list sections.
        try {
            if (jsonArray == null || jsonArray.length() <= 0) {
                projectArea.setVisibility(View.GONE);
            } else {
                projectArea.setVisibility(View.VISIBLE);
                LinearLayout content = rootView.findViewById(R.id.project_content_area);
                content.removeAllViews();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject pr_obj = jsonArray.getJSONObject(i);

                    View view = createItemView();
                    TextView tv_1 = view.findViewById(R.id.tv_1);
                    TextView tv_2 = view.findViewById(R.id.tv_2);
                    TextView tv_3 = view.findViewById(R.id.tv_3);

                    // tv_3 is hidden first, and is shown again below only when project_detail has
                    // text.
                    tv_3.setVisibility(View.GONE);
                    tv_1.setText(CommonUtils.getFirstSevenChars(pr_obj.getString("start_time")) + (CommonUtils.getFirstSevenChars(pr_obj.getString("end_time")).equals("") ? " 至今" : (" 至 " + CommonUtils.getFirstSevenChars(pr_obj.getString("end_time")))));
                    tv_2.setText(Html.fromHtml("<font color=#2b3233>" + pr_obj.getString("project_name") + "</font>  <font color=#E0E1E3> | </font>" + pr_obj.getString("duty")));

                    // project_detail is required. If it is missing, the call throws and the whole
                    // section is hidden.
                    String projectDetail = pr_obj.getString("project_detail");

                    if (!TextUtils.isEmpty(projectDetail)) {
                        tv_3.setVisibility(View.VISIBLE);
                        tv_3.setText(projectDetail);
                        tv_3.setMaxLines(3);
                        tv_3.setTag(false);
                    } else {
                        tv_3.setVisibility(View.GONE);
                    }

                    // Unlike the work rows, this listener accepts a missing tag. A null or true
                    // tag collapses the text to three lines and sets false, and only a false tag
                    // expands it to 50 lines.
                    tv_3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (v.getTag() != null) {

                                boolean tag = (boolean) v.getTag();
                                if (!tag) {
                                    tv_3.setMaxLines(50);
                                    tv_3.setTag(true);
                                    return;
                                }
                            }

                            tv_3.setTag(false);
                            tv_3.setMaxLines(3);

                        }
                    });

                    highlightText(tv_1);
                    highlightText(tv_2);
                    highlightText(tv_3);

                    content.addView(view);

                }
            }
        } catch (JSONException e) {
            projectArea.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }


    /**
     * 获奖经历
     */
    private void showWinnings(JSONArray jsonArray) {
        // Winnings come from optJSONArray, so a missing key arrives here as null and hides the
        // section. The catch takes any Exception, so a non-object element, for which optJSONObject
        // returns null, also hides the section.
        try {
            if (jsonArray == null || jsonArray.length() <= 0) {
                winningArea.setVisibility(View.GONE);
            } else {
                LinearLayout content = rootView.findViewById(R.id.win_data_div);
                content.removeAllViews();
                winningArea.setVisibility(View.VISIBLE);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject winning_obj = jsonArray.optJSONObject(i);

                    View view = createItemView();
                    TextView tv_1 = view.findViewById(R.id.tv_1);
                    TextView tv_2 = view.findViewById(R.id.tv_2);
                    TextView tv_3 = view.findViewById(R.id.tv_3);

                    tv_1.setVisibility(View.GONE);
                    tv_3.setVisibility(View.GONE);

                    // A non-empty description is wrapped in parentheses; for example, 一等奖 becomes
                    // "(一等奖)".
                    String winning_desc = winning_obj.optString("winning_desc");
                    if (!TextUtils.isEmpty(winning_desc))
                        winning_desc = "(" + winning_desc + ")";

                    // The &nbsp; entities keep two visible spaces between fields, because ordinary
                    // spaces would collapse in HTML. An empty description adds nothing after them.
                    tv_2.setText(Html.fromHtml("<font color=#2b3133>"
                            + winning_obj.optString("short_time")
                            + "&nbsp;&nbsp;"
                            + winning_obj.optString("winning_name")
                            + "&nbsp;&nbsp;"
                            + winning_desc));
                    highlightText(tv_1);
                    highlightText(tv_2);
                    highlightText(tv_3);

                    content.addView(view);
                }
            }
        } catch (Exception e) {
            winningArea.setVisibility(View.GONE);
            e.getLocalizedMessage();
        }
    }

    /**
     * 评价自己
     */
    private void showAppraise(JSONArray jsonArray) {
        // Writes into the single appraiseView, so each entry overwrites the one before it and the
        // last entry's content remains. The section is made visible if any entry has non-empty
        // content. When every entry is empty, its visibility stays as the layout set it.
        try {
            if (jsonArray == null || jsonArray.length() <= 0) {
                appraiseArea.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    if (!TextUtils.isEmpty(jsonObject.getString("content"))) {
                        appraiseArea.setVisibility(View.VISIBLE);
                    }

                    appraiseView.setText(Html.fromHtml("<font color=#2b3233>" + jsonObject.getString("content") + "</font>  "));
                }
            }
        } catch (JSONException e) {
            appraiseArea.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * 语言能力
     */
    private void showLanguages(JSONArray jsonArray) {
        // One row per language, with only the middle line used; the date and detail lines are
        // hidden.
        try {
            if (jsonArray == null || jsonArray.length() <= 0) {
                languageArea.setVisibility(View.GONE);
            } else {
                languageArea.setVisibility(View.VISIBLE);
                LinearLayout content = rootView.findViewById(R.id.language_content_area);
                content.removeAllViews();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject language_obj = jsonArray.getJSONObject(i);

                    View view = createItemView();

                    TextView tv_1 = view.findViewById(R.id.tv_1);
                    TextView tv_2 = view.findViewById(R.id.tv_2);

                    tv_1.setVisibility(View.GONE);

                    TextView tv_3 = view.findViewById(R.id.tv_3);
                    tv_3.setVisibility(View.GONE);

                    // Level and certificates are appended only when non-empty, each after a gray
                    // separator. For example, type 英语, level 熟练 and no certificates give "英语 |
                    // 熟练". All three keys are required, so a missing key hides the section.
                    String tv2_text = "<font color=#2b3233>" + language_obj.getString("language_type_text") + "</font>";

                    if (!TextUtils.isEmpty(language_obj.getString("skill_level_text")))
                        tv2_text += " <font color=#E0E1E3> | </font>" + language_obj.getString("skill_level_text");

                    if (!TextUtils.isEmpty(language_obj.getString("certificates")))
                        tv2_text += " <font color=#E0E1E3> | </font>" + language_obj.getString("certificates");

                    tv_2.setText(Html.fromHtml(tv2_text));

                    highlightText(tv_1);
                    highlightText(tv_2);
                    highlightText(tv_3);

                    content.addView(view);
                }
            }
        } catch (JSONException e) {
            languageArea.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * 技能特长
     */
    private void showSkills(JSONArray jsonArray) {
        // Each row shows "skill name | level" in the middle line. Both keys are required, and a
        // missing one hides the whole section.
        try {
            if (jsonArray == null || jsonArray.length() <= 0) {
                skillArea.setVisibility(View.GONE);
            } else {
                skillArea.setVisibility(View.VISIBLE);
                LinearLayout content = rootView.findViewById(R.id.skill_content_area);
                content.removeAllViews();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject skill_obj = jsonArray.getJSONObject(i);

                    View view = createItemView();

                    TextView tv_1 = view.findViewById(R.id.tv_1);
                    TextView tv_2 = view.findViewById(R.id.tv_2);
                    TextView tv_3 = view.findViewById(R.id.tv_3);

                    tv_3.setVisibility(View.GONE);
                    tv_1.setVisibility(View.GONE);

                    tv_2.setText(Html.fromHtml("<font color=#2b3233>" + skill_obj.getString("skill_name") + "</font>  <font color=#E0E1E3> | </font>" + skill_obj.getString("skill_level_text")));

                    highlightText(tv_1);
                    highlightText(tv_2);
                    highlightText(tv_3);

                    content.addView(view);
                }
            }
        } catch (JSONException e) {
            skillArea.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * 证书
     */
    public void showCertificates(JSONArray jsonArray) {
        // Public, unlike the other section methods, but like them it writes into views bound by
        // initViews. It can therefore only run after onCreateView.
        try {
            if (jsonArray == null || jsonArray.length() <= 0) {
                certificateArea.setVisibility(View.GONE);
            } else {
                certificateArea.setVisibility(View.VISIBLE);
                LinearLayout content = rootView.findViewById(R.id.certificate_content_area);
                content.removeAllViews();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject certificate_obj = jsonArray.getJSONObject(i);

                    View view = createItemView();

                    TextView tv_1 = view.findViewById(R.id.tv_1);
                    TextView tv_2 = view.findViewById(R.id.tv_2);
                    TextView tv_3 = view.findViewById(R.id.tv_3);

                    tv_1.setVisibility(View.GONE);
                    tv_3.setVisibility(View.GONE);

                    // The gain time is shortened by CommonUtils.getFirstFourChars and followed by
                    // 年, giving "name | Y年", where Y is what that helper returns.
                    tv_2.setText(Html.fromHtml("<font color=#2b3233>" + certificate_obj.getString("certificate_name") + "</font>  <font color=#E0E1E3> | </font>" + CommonUtils.getFirstFourChars(certificate_obj.getString("gain_time")) + "年"));

                    highlightText(tv_1);
                    highlightText(tv_2);
                    highlightText(tv_3);

                    content.addView(view);
                }
            }
        } catch (JSONException e) {
            certificateArea.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * 列表组装
     */
    private View createItemView() {
        // Inflates one row of the item layout shared by every list section; each section fills or
        // hides the row's tv_1, tv_2 and tv_3. Before returning, it sets the row's content
        // background to #f3f3f3 and hides the view jintous.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.activity_resume_content_item, null);

        View content = view.findViewById(R.id.rl_content);
        View line = view.findViewById(R.id.jintous);

        content.setBackgroundColor(Color.parseColor("#f3f3f3"));
        line.setVisibility(View.GONE);

        return view;
    }

    /**
     * 文字加背景色和前景色高亮
     */
    private void highlightText(TextView textView) {
        // Converts the current text to a plain string, which drops existing spans such as HTML
        // font colors. It then covers the whole text with an orange background and a white
        // foreground. Empty text returns early and leaves the view untouched. The
        // EXCLUSIVE_INCLUSIVE flag extends both colors over text added at the end, but not over
        // text inserted at the start.
        String text = textView.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }

        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new BackgroundColorSpan(Color.parseColor("#ff8767")),
                0, text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ffffff")),
                0, text.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        textView.setText(spannableString);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onClick(View v) {

    }
}
