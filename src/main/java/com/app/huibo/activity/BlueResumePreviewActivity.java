/*
 * Shows the current user's resume read-only. On creation it binds the views, then loadResume tries
 * the repository's cached resume JSON for the stripped user id, and falls back to the get_resume
 * request only when that cache is missing or empty. Either path hands the "data" object to
 * showResume, which fills four sections in order from their own keys: basic info with contact, job
 * expectation, work history and life album. A successful network reply is given to the repository
 * for later visits. The title bar's right button leaves this preview for the create/edit screen.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.StringCallback;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简历预览
 */
public class BlueResumePreviewActivity extends BaseActivity {

    /**
     * Created in the constructor so it exists before onCreate calls loadResume; it both supplies
     * the cached resume and receives fresh network replies.
     */
    private InfoRepository resumeStore;
    private ScrollView resumeScrollView;
    /**
     * Each section container is shown or hidden per section; the two "add" layouts are emptied and
     * refilled with one inflated row per work entry or album photo.
     */
    private LinearLayout basicLayout, workIntentLayout, workExperienceLayout, addWorkContentLayout,
            lifePhotoLayout, addLifePhotoLayout;

    private TextView tvAllBasicInfo, tvPhoneNum, tvHopeWork, tvHopeSalary,
            tvHopeWorkAddress,tvNoImagePrompt;
    private RoundedImageView ivHeadPortrait;

    public BlueResumePreviewActivity() {
        // Obtained from the shared provider at construction time, before any lifecycle callback
        // runs.
        resumeStore = RepositoryProvider.getInstance().createRepository();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_resume_preview);
        // Must run before loadResume, because every rendering method writes into the view fields
        // assigned here.
        initViews();
        loadResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        initTitleBar();
        setTitle2("预览简历");
        setRightVisible(true);
        initLoadingFailViews();
        initLoadingViews();
        resumeScrollView = (ScrollView) findView(R.id.scrollView);
        basicLayout = (LinearLayout) findView(R.id.ll_basic);
        workIntentLayout = (LinearLayout) findView(R.id.ll_workIntent);
        workExperienceLayout = (LinearLayout) findView(R.id.ll_workExperience);
        addWorkContentLayout = (LinearLayout) findView(R.id.ll_addWorkContent);
        lifePhotoLayout = (LinearLayout) findView(R.id.ll_lifePhoto);
        addLifePhotoLayout = (LinearLayout) findView(R.id.ll_addLifePhoto);

        tvAllBasicInfo = (TextView) findView(R.id.tv_allBasicInfo);
        tvPhoneNum = (TextView) findView(R.id.tv_userPhone);
        tvHopeWork = (TextView) findView(R.id.tv_hopeWork);
        tvHopeSalary = (TextView) findView(R.id.tv_hopeSalary);
        tvHopeWorkAddress = (TextView) findView(R.id.tv_hopeWorkAddress);
        tvNoImagePrompt = (TextView) findView(R.id.tv_noImagePrompt);
        ivHeadPortrait = (RoundedImageView) findView(R.id.iv_userHead);

        TextView tvUpLoad = (TextView) findView(R.id.tv_uploadWorks);
        // Rendered as HTML so part of the hint appears in a highlight colour.
        tvUpLoad.setText(Html.fromHtml("请登录<font color='#0ddfce'>www.jobsite.example</font>进行添加"));

        // Places the edit icon on the left of the right-hand title text, which onRightClick turns
        // into the entry to editing.
        getRightTextView().setCompoundDrawablesWithIntrinsicBounds(R.mipmap.preview_edit_icon, 0, 0, 0);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    /**
     * 创建或编辑
     */
    @Override
    public void onRightClick() {
        super.onRightClick();
        // Finishing right after launching removes this preview from the back stack, so backing out
        // of the editor does not return to it.
        CommonUtils.launchActivity(this, BlueCreateAndEditResumeActivity.class);
        finish();
    }

    @Override
    public void showLoadingState(int state, String info) {
        super.showLoadingState(state, info);
        // The scroll view is visible only in state 2, the content state that showResume sets;
        // loading (1) and failure (3) hide it so the base class's loading or fail views show
        // instead.
        resumeScrollView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
    }

    private void loadResume() {
        // The stripped user id is the cache key; a null record, or one with empty JSON, goes to
        // requestResume instead.
        String blueId = CommonUtils.getStrippedUserId();
        UserCache resume = resumeStore.loadCache(blueId);
        if(resume != null && !TextUtils.isEmpty(resume.getJson())){
            try {
                // The whole cached string is parsed and its "data" object passed on; a parse error
                // or missing "data" shows the not-found failure state and does not fall back to
                // the network.
                JSONObject data = new JSONObject(resume.getJson());
                showResume(data.getJSONObject("data"));
            } catch (JSONException e) {
                showLoadingState(3, "对不起，没找到您要的信息");
                e.getLocalizedMessage();
            }
        }else {
            requestResume();
        }
    }

    /**
     * 显示简历各部分内容
     */
    private void showResume(JSONObject data) {
        // Sections are filled in sequence, so a missing key in a later section lands in the catch
        // after earlier sections were already filled; state 3 then hides the scroll view anyway.
        try{
            // 显示内容
            showLoadingState(2);
            // 基本资料和联系方式
            showBasicInfo(data.getJSONObject("basic"), data.getJSONObject("contact"));
            // 求职意向
            showExpect(data.getJSONObject("expect"));
            // 工作经验
            showWorkList(data.getJSONArray("work"));
            // 生活相册
            showAlbum(data.getJSONArray("album"));
        }catch (Exception e){
            showLoadingState(3, "对不起，没找到您要的信息");
            e.getLocalizedMessage();
        }
    }

    private void requestResume(){
        // The loading state is shown before the request; the callback replaces it with content or
        // failure.
        showLoadingState(1, "加载中...");
        ApiClient.request(this, "get_resume", null, new StringCallback() {
            @Override
            public void onResult(String json) {
                try {
                    JSONObject dataJson = new JSONObject(json);
                    // Only a reply with success true is rendered and stored; the full reply
                    // string, not just its data object, is handed to the repository.
                    if (dataJson.getBoolean("success")) {
                        showResume(dataJson.getJSONObject("data"));
                        resumeStore.saveBasicInfo(json);
                    } else {
                        showLoadingState(3, "对不起，没找到您要的信息");
                    }
                    // Runs after both the success and the unsuccessful branch, but is skipped when
                    // parsing throws.
                    dismissLoading();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showLoadingState(3, "对不起，没找到您要的信息");
                }
            }
        });
    }

    private void showBasicInfo(JSONObject jsonObject, JSONObject phoneObject) {
        // With either object null the method returns without touching any view.
        if (jsonObject == null || phoneObject == null) return;
        try {
            String pickHeadImgPath = jsonObject.getString("photo_display");
            String pickName = jsonObject.getString("user_name");
            // Only sex 1 maps to 男; any other integer, including 0, shows 女.
            String pickSex = jsonObject.getInt("sex")==1?"男":"女";
            String age = jsonObject.getString("age");
            String pickEdu = jsonObject.getString("degree_text");
            // An empty degree is shown as 未知.
            pickEdu = TextUtils.isEmpty(pickEdu)?"未知":pickEdu;
            String workAge = jsonObject.getString("work_year");
            String pickPhoneNum = phoneObject.getString("mobile_phone");

            tvPhoneNum.setText(TextUtils.isEmpty(pickPhoneNum)?"暂未填写联系方式":pickPhoneNum);
            // Produces the name in larger dark text followed directly by sex/age/degree/work
            // years, each joined by a slash.
            tvAllBasicInfo.setText(Html.fromHtml("<font color=#333333><big>" + pickName + "</big></font>" + pickSex + "/" +
                    age + "/" +
                    pickEdu + "/" +
                    workAge));
            // With no photo path the head image keeps its layout image; otherwise the loader uses
            // sign_logo_icon as its placeholder.
            if(!TextUtils.isEmpty(pickHeadImgPath)){
                ImageLoader.getInstance().display(this, pickHeadImgPath, ivHeadPortrait, R.mipmap.sign_logo_icon);
            }
            // Shown only after every field parsed; a JSONException leaves the section in its
            // layout's state.
            basicLayout.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showExpect(JSONObject jsonObject){
        try {
            if(jsonObject != null){
                workIntentLayout.setVisibility(View.VISIBLE);
                // An empty salary text is shown as 不限.
                tvHopeSalary.setText(jsonObject.getString("salary_text").equals("")?"不限":jsonObject.getString("salary_text"));
                JSONArray areas = jsonObject.getJSONArray("areas");
                // Area names are joined with "+", so areas named A, B and C become "A+B+C"; an
                // empty array leaves the address text unchanged.
                if (areas.length() > 0) {
                    //显示期望区域
                    String jobArea = "";
                    for (int i = 0; i < areas.length(); i++) {
                        JSONObject object = areas.getJSONObject(i);
                        if (i == areas.length() - 1) {
                            jobArea += object.getString("name");
                        } else {
                            jobArea += object.getString("name") + "+";
                        }
                    }
                    tvHopeWorkAddress.setText(jobArea);
                }
                JSONArray jobSorts = jsonObject.getJSONArray("jobsorts");
                // Job names are joined with commas the same way, so X and Y become "X,Y"; an empty
                // array leaves the text unchanged.
                if (jobSorts.length() > 0) {
                    //显示期望职位
                    String expectJobs = "";
                    for (int i = 0; i < jobSorts.length(); i++) {
                        JSONObject object = jobSorts.getJSONObject(i);
                        if (i == jobSorts.length() - 1) {
                            expectJobs += object.getString("name");
                        } else {
                            expectJobs += object.getString("name") + ",";
                        }
                    }
                    tvHopeWork.setText(expectJobs);
                }
            } else {
                workIntentLayout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            // A missing key hides the whole expectation section, even if some of its fields were
            // already set.
            workIntentLayout.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * 工作经历处理
     */
    private void showWorkList(JSONArray workArray) {
        try {
            // A null or empty array hides the work section.
            if (workArray != null && workArray.length() > 0) {
                workExperienceLayout.setVisibility(View.VISIBLE);
                // Cleared first so a repeated render does not append duplicate rows.
                addWorkContentLayout.removeAllViews();
                for (int i = 0; i < workArray.length(); i++) {
                    JSONObject object = workArray.getJSONObject(i);
                    View itemView = LayoutInflater.from(this).
                            inflate(R.layout.activity_blue_resume_work_text_item, null);
                    // The row's arrow is hidden in this read-only list.
                    itemView.findViewById(R.id.iv_arrow).setVisibility(View.GONE);
                    TextView time = (TextView) itemView.findViewById(R.id.tv_1);
                    TextView postAndCompany = (TextView) itemView.findViewById(R.id.tv_2);
                    TextView postIntro = (TextView) itemView.findViewById(R.id.tv_3);

                    String start_time = object.getString("start_time");
                    String timeStr = CommonUtils.getFirstSevenChars(start_time);
                    String end_time = object.getString("end_time");
                    String end_timeStr = CommonUtils.getFirstSevenChars(end_time);
                    String job_type = object.optString("job_type");
                    // If the shortened end time is empty the row reads the start followed by "
                    // 至今"; otherwise it reads the start, " 至 " and the end.
                    time.setText(timeStr + (TextUtils.isEmpty(end_timeStr) ? " 至今" : " 至 " + end_timeStr));
                    String is_voice = object.optString("is_voice");

                    // optString yields "" for a missing job_type, so only "3" (internship icon)
                    // and "2" (part-time icon) draw an icon at the end of the time text.
                    if (job_type.equals("3")) {
                        time.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_internship_icon, 0);
                    } else if(job_type.equals("2")){
                        time.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.resume_parttime_icon, 0);
                    }
                    // For a voice entry, a pending-transcription notice replaces the station and
                    // company line, and the intro is hidden.
                    if (is_voice.equals("1")) {
                        postAndCompany.setText(Html.fromHtml("<font color=#f75a53>(系统将在12小时内将你的语音转化为文字)</font>"));
                        postIntro.setVisibility(View.GONE);
                    } else {
                        final String wordExperience = object.getString("work_content");
                        // "station" and "company_name" are required; if either is absent, the
                        // catch hides the whole work section, including rows already added.
                        postAndCompany.setText(Html.fromHtml("<font color=#333333>" + object.getString("station") + "</font>" +
                                "  " + "<font color=#999999>" + " | " + "</font>" + object.getString("company_name")));
                        if (!TextUtils.isEmpty(wordExperience)) {
                            postIntro.setVisibility(View.VISIBLE);
                            postIntro.setText(wordExperience);
                            //默认收起只显示3行，点击后展开全文，再次点击收起
                            postIntro.setMaxLines(3);
                            // The false tag marks the intro as collapsed; the click listener reads
                            // it.
                            postIntro.setTag(false);
                        } else {
                            postIntro.setVisibility(View.GONE);
                        }
                        postIntro.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A false tag expands to 50 lines and sets true; a true or null
                                // tag collapses back to 3 lines, so each tap toggles.
                                if (v.getTag() != null && !(Boolean) v.getTag()) {
                                    postIntro.setMaxLines(50);
                                    postIntro.setTag(true);
                                } else {
                                    postIntro.setTag(false);
                                    postIntro.setMaxLines(3);
                                }
                            }
                        });
                    }
                    addWorkContentLayout.addView(itemView);
                }
            } else {
                workExperienceLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            workExperienceLayout.setVisibility(View.GONE);
            e.printStackTrace();
        }
    }

    /**
     * 生活相册处理
     */
    private void showAlbum(JSONArray pickAlbumList) {
        // The album section is shown even when the list is null or empty; in that case the photo
        // layout is left as it was.
        lifePhotoLayout.setVisibility(View.VISIBLE);
        if (pickAlbumList != null && pickAlbumList.length() > 0) {
            try {
                // Every row's listener captures this one list, so each tap opens the viewer over
                // the complete set of album URLs.
                final ArrayList<String> imageUrls = new ArrayList<>();
                imageUrls.clear();
                addLifePhotoLayout.removeAllViews();
                for (int i = 0; i < pickAlbumList.length(); i++) {
                    View itemView = LayoutInflater.from(this).
                            inflate(R.layout.common_item_horizontal_image, null);
                    ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_image);
                    String picUrl = pickAlbumList.getJSONObject(i).getString("url");
                    imageUrls.add(picUrl);
                    ImageLoader.getInstance().display(this, picUrl, imageView, R.mipmap.weijiazaizhaopianx1);

                    // The row index is stored as the tag; tapping the third photo passes 2 as the
                    // position where the viewer starts.
                    itemView.setTag(i);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LookAtTheBigPictureActivity.startWithImages(BlueResumePreviewActivity.this, (Integer) v.getTag(),imageUrls,null);
                        }
                    });
                    addLifePhotoLayout.addView(itemView);
                }
            } catch (JSONException e) {
                // A photo without "url" stops the loop; rows added before it stay displayed.
                e.getLocalizedMessage();
            }
        }
    }
}
