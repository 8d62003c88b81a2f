/*
 * Shows the job seeker's personal center: a header with the resume summary, red-dot hints, and
 * entries to related screens. onCreateView reuses one inflated layout, rebinds its views, fills
 * the header from the cached resume through updateResumeView(null), then calls loadUserInfo, whose
 * "getuser" response updates the header again. The resume-changing actions (refresh, public/hidden
 * toggle, job state) send a request and, on success, patch the cached resume JSON through
 * saveResumeCache so later cache fallbacks match the screen. onResume fetches and stores the full
 * resume with loadResume. refreshDotVisibility pushes the combined state of both dots to
 * MainActivity's badge.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.OptionPicker;
import com.app.huibo.utils.PhotoSelectAndUploadUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的
 */
public class MyCenterFragment extends BaseFragment {

    /**
     * Inflated once and kept across onCreateView calls; it is detached from any previous parent
     * before being returned again.
     */
    private View rootView;
    private TextView otherUserInfoView;
    private TextView userNameView;
    private TextView workStateView;
    private TextView perfectionDegreeView;
    private TextView refreshResumeView;
    private TextView hideResumeView;
    private TextView resumeRankView;
    private TextView uploadImageCountView;
    private TextView editResumeView;
    private ImageView headImageView;
    private LinearLayout resumeInfoLayout;
    private View interviewEvaluateDot;
    private View updateAppDot;

    /**
     * Mirrors the server's "is_open" == "1"; it flips only after a successful set_open response
     * and is written back into the cache by saveResumeCache.
     */
    private boolean resumeOpen = false;
    /**
     * Taken from "video_count"; a non-zero value sends the short-video entry straight to
     * ShortVideoActivity instead of the demo screen.
     */
    private int videoCount = 0;
    /**
     * Set true only after a successful "get_resume" response, and reset whenever the layout is
     * inflated anew.
     */
    private boolean resumeLoaded = false;
    private InfoRepository resumeStore;
    /**
     * Request codes route onActivityResult: 257 is the album screen, 258 covers the resume editor
     * and substitute delivery, and any other code goes to the photo-selection handler.
     */
    private static int albumRequestCode = 257; // 上传图片Activity Requestcode
    private static int userInfoRequestCode = 258; // 个人信息Activity Requestcode

    /**
     * Each fragment instance gets its own repository, used to read and write the cached resume
     * JSON.
     */
    public MyCenterFragment() {
        resumeStore = RepositoryProvider.getInstance().createRepository();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only on the first call; resumeLoaded is cleared at that point so
        // the next loadResume fetches again.
        if (rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_my_center, null);
            resumeLoaded = false;
        }
        // Runs on every call, re-finding the views and repainting the header from cached data
        // before the network result arrives.
        initViews();
        // A reused rootView can still be attached to the previous container, and Android refuses
        // to add a view that already has a parent, so it is removed first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView); // 将当前布局从其父布局移除
        }
        loadUserInfo();
        return rootView;
    }

    private void initViews() {
        otherUserInfoView = (TextView) findChildView(rootView, R.id.tv_otherUserInfo);
        userNameView = (TextView) findChildView(rootView, R.id.tv_userName);
        // The views registered here with findChildViewWithClick(..., true) are the ids that
        // onClick switches on.
        workStateView = (TextView) findChildViewWithClick(rootView, R.id.tv_workState, true);
        perfectionDegreeView = (TextView) findChildView(rootView, R.id.tv_resumePerfectionDegree);
        refreshResumeView = (TextView) findChildViewWithClick(rootView, R.id.tv_refreshResume, true);
        hideResumeView = (TextView) findChildViewWithClick(rootView, R.id.tv_hideResume, true);
        resumeRankView = (TextView) findChildViewWithClick(rootView, R.id.tv_resumeRank, true);
        findChildViewWithClick(rootView, R.id.tv_resumeSubstituteDelivery, true);
        uploadImageCountView = (TextView) findChildView(rootView, R.id.tv_uploadImageCount);
        editResumeView = (TextView) findChildView(rootView, R.id.tv_editResume);
        headImageView = (ImageView) findChildViewWithClick(rootView, R.id.iv_userHead, true);
        resumeInfoLayout = (LinearLayout) findChildView(rootView, R.id.ll_resumeInfo);
        findChildViewWithClick(rootView, R.id.tv_collectionPosition, true);
        findChildViewWithClick(rootView, R.id.tv_followCompany, true);
        findChildViewWithClick(rootView, R.id.tv_hideCompany, true);
        findChildViewWithClick(rootView, R.id.tv_interviewEvaluate, true);
        findChildViewWithClick(rootView, R.id.tv_systemSetting, true);
        findChildViewWithClick(rootView, R.id.tv_helpAndFeedBack, true);
        findChildViewWithClick(rootView, R.id.tv_recruit, true);
        findChildViewWithClick(rootView, R.id.tv_previewResume, true);
        findChildViewWithClick(rootView, R.id.rl_uploadLifePhotos, true);
        findChildViewWithClick(rootView, R.id.rl_shortVideo, true);
        findChildViewWithClick(rootView, R.id.rl_userInfo, true);
        interviewEvaluateDot = findChildView(rootView, R.id.view_interviewEvaluateDot);
        updateAppDot = findChildView(rootView, R.id.view_updateAppDot);
        // Passing null makes updateResumeView fall back to the cached resume, or show the
        // create-resume state when the resume flag is false.
        updateResumeView((JSONObject) null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_collectionPosition:
                CommonUtils.launchActivity(getActivity(), MyCollectionJobActivity.class);
                break;
            case R.id.tv_followCompany:
                CommonUtils.launchActivity(getActivity(), AttentionEnterpriseActivity.class);
                break;
            case R.id.tv_hideCompany:
                CommonUtils.launchActivity(getActivity(), ShieldCompanyActivity.class);
                break;
            case R.id.tv_interviewEvaluate:
                // The dot is hidden before refreshDotVisibility so the badge is recomputed without
                // the evaluation hint.
                interviewEvaluateDot.setVisibility(View.INVISIBLE);
                refreshDotVisibility();
                CommonUtils.launchActivityWithExtra(getActivity(), X5WebView.class,
                        "url", AppConfig.buildMobileUrl() + "appraise_list");
                break;
            case R.id.tv_systemSetting:
                CommonUtils.launchActivity(getActivity(), SystemSettingActivity.class);
                break;
            case R.id.tv_helpAndFeedBack:
                CommonUtils.launchActivityWithExtra(getActivity(), X5WebView.class,
                        "url", AppConfig.buildMobileUrl() + "apphelp");
                break;
            case R.id.tv_recruit:
                CommonUtils.launchActivity(getActivity(), CompanyRecruitmentRegisterActivity.class);
                break;
            case R.id.tv_previewResume:
                // getChange() picks between the Blue* screens and the standard ones here and in
                // the other resume branches.
                CommonUtils.launchActivity(getActivity(),
                        AppPreferences.getChange() ? BlueResumePreviewActivity.class
                                : ResumePreviewActivity.class);
                break;
            case R.id.iv_userHead:
                // With a resume, tapping the head starts photo selection, and its result comes
                // back through the last branch of onActivityResult. Without one, it opens the
                // resume editor under userInfoRequestCode so that returning reloads the user info.
                if (AppPreferences.getResumeFlag()) {
                    PhotoSelectAndUploadUtils.getInstance().photoSelect(this);
                } else {
                    CommonUtils.launchActivityForResult(this,
                            AppPreferences.getChange() ? BlueCreateAndEditResumeActivity.class
                                    : ResumeEditActivity.class, userInfoRequestCode);
                }
                break;
            case R.id.rl_uploadLifePhotos:
                startActivityForResult(new Intent(getActivity(), UploadAlbumActivity.class), albumRequestCode);
                break;
            case R.id.rl_shortVideo:
                // The demo screen opens only while the first-enter flag is false and videoCount is
                // 0. The flag is set only on the real-screen path, so the demo keeps showing on
                // each tap until the user has a video.
                if (AppPreferences.getFirstEnterShotVideoFlag() || videoCount != 0) {
                    AppPreferences.setFirstEnterShotVideoFlag(true);
                    CommonUtils.launchActivity(getActivity(), ShortVideoActivity.class);
                } else {
                    CommonUtils.launchActivity(getActivity(), ShortVideoDemoActivity.class);
                }
                break;
            case R.id.rl_userInfo:
                CommonUtils.launchActivityForResult(this,
                        AppPreferences.getChange() ? BlueCreateAndEditResumeActivity.class : ResumeEditActivity.class,
                        userInfoRequestCode);
                break;
            case R.id.tv_workState:
                // The current label is passed along so saveJobState can put it back if saving
                // fails.
                saveJobState(workStateView.getText().toString());
                break;
            case R.id.tv_resumeRank:
                CommonUtils.launchActivity(getActivity(), ResumeRankActivity.class);
                break;
            case R.id.tv_refreshResume:
                refreshResume();
                break;
            case R.id.tv_resumeSubstituteDelivery:
                // Shares userInfoRequestCode, so coming back from substitute delivery also reloads
                // the user info.
                CommonUtils.launchActivityForResult(this, ResumeSubstituteDeliveryActivity.class, userInfoRequestCode);
                break;
            case R.id.tv_hideResume:
                // Disabled to block repeat taps; it is re-enabled by the dialog's cancel or in the
                // finally block of toggleResumeOpen.
                hideResumeView.setEnabled(false);
                // Hiding asks for confirmation first, while making the resume public sends the
                // request directly.
                if (resumeOpen) {
                    CommonHintDialog commonHintDialog = new CommonHintDialog(getActivity(), "简历隐藏后，企业将不能搜索到您的简历");
                    commonHintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                        @Override
                        public void onConfirm() {
                            toggleResumeOpen();
                        }

                        @Override
                        public void onCancel() {
                            hideResumeView.setEnabled(true);
                        }
                    });
                    commonHintDialog.show();
                } else {
                    toggleResumeOpen();
                }
                break;
            default:
                break;
        }
        super.onClick(v);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The album count counts only on RESULT_OK; the "data" int extra is shown as the image
        // count, and 0 is used when it is absent.
        if (requestCode == albumRequestCode && resultCode == BaseActivity.RESULT_OK) {
            int imageCount = data.getIntExtra("data", 0);
            uploadImageCountView.setText(imageCount + "张");
        } else if (requestCode == userInfoRequestCode) {
            loadUserInfo();
        } else {
            // Every other request code is handed to the photo helper. The callback redraws the
            // head only for PHOTO_EDIT results with a non-empty URL.
            PhotoSelectAndUploadUtils.getInstance().selectPhotoReturn(data, requestCode, resultCode,
                    this, EditPicturesActivity.class, MyCenterFragment.class.getSimpleName(),
                    new PhotoSelectAndUploadUtils.PhotoResultCallback() {
                        @Override
                        public void onPhotoResult(String imageUrl, int photoType) {
                            if (photoType == PhotoSelectAndUploadUtils.PHOTO_EDIT &&
                                    !TextUtils.isEmpty(imageUrl)) {
                                ImageLoader.getInstance().display(getActivity(), imageUrl,
                                        headImageView, R.mipmap.my_default_head_icon);
                            }
                        }
                    });
        }
    }

    /**
     * 加载用户信息
     */
    public void loadUserInfo() {
        // Fetches "getuser". On success it stores the agent type, shows the evaluation dot when
        // appraise_count > 0, copies the download URL and phone into
        // CompanyRecruitmentRegisterActivity's static fields, and may update the resume header.
        ApiClient.request(getActivity(), "getuser", null, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject responseJson = new JSONObject(result);
                    if (responseJson.optBoolean("success")) {
                        JSONObject dataJson = responseJson.optJSONObject("data");
                        AppPreferences.setPersonalOrIntermediary(dataJson.optString("agent_type"));
                        interviewEvaluateDot.setVisibility(dataJson.optInt("appraise_count") > 0 ?
                                View.VISIBLE : View.INVISIBLE);
                        CompanyRecruitmentRegisterActivity.DOWNLOAD_URL = dataJson.optString("comapp_download_url");
                        CompanyRecruitmentRegisterActivity.PHONE_NUMBER = dataJson.optString("huibo_tel_phone");
                        JSONObject resumeJson = dataJson.optJSONObject("resume_data");
                        // The header is updated when resume data is present, or when the user has
                        // no resume so the create-resume state shows. When the flag is set but
                        // resume_data is absent, the cache-based header from initViews stays.
                        if (resumeJson != null || !AppPreferences.getResumeFlag()) {
                            updateResumeView(resumeJson);
                        }
                    }
                } catch (JSONException e) {
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    // Runs after a parse failure or an unsuccessful response too, so the badge
                    // always reflects the current dot visibility.
                    refreshDotVisibility();
                }
            }
        });
    }

    /**
     * 更新简历信息
     */
    private void updateResumeView(JSONObject resume) {
        // Without a resume, the stored resume is cleared with an empty string and the header
        // switches to the "创建简历" prompt with no stats, icon or edit label.
        try {
            if (!AppPreferences.getResumeFlag()) {
                resumeStore.saveBasicInfo("");
                resumeInfoLayout.setVisibility(View.GONE);
                perfectionDegreeView.setVisibility(View.GONE);
                otherUserInfoView.setVisibility(View.GONE);
                userNameView.setText("创建简历");
                workStateView.setText("获取更多名企推荐职位");
                workStateView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                editResumeView.setText("");
                return;
            }
            editResumeView.setText("编辑简历");
            // A null argument falls back to the "data" object of the cached "get_resume" JSON
            // stored under the stripped user id. A missing or blank cache leaves resume null.
            if (resume == null) {
                UserCache userCache = resumeStore.loadCache(CommonUtils.getStrippedUserId());
                if (userCache != null && !userCache.getJson().trim().equals("")) {
                    resume = new JSONObject(userCache.getJson()).optJSONObject("data");
                }
            }
            resumeInfoLayout.setVisibility(View.VISIBLE);
            resumeRankView.setVisibility(AppPreferences.getChange() ? View.INVISIBLE : View.VISIBLE);
            // With no data the method stops here, so the text fields keep whatever they showed
            // before.
            if (resume == null) {
                return;
            }
            JSONObject basicJson = resume.optJSONObject("basic"); // 基本信息
            JSONObject otherJson = resume.optJSONObject("other"); // 其他信息
            resumeRankView.setVisibility(AppPreferences.getChange() ? View.INVISIBLE : View.VISIBLE);
            resumeInfoLayout.setVisibility(View.VISIBLE);
            // A missing "other" or "basic" object, or a key absent for getString, throws into the
            // catch below, so the fields after that point are left unchanged.
            int resumePerfectDegree = otherJson.optInt("complete_percent");
            uploadImageCountView.setText(otherJson.optString("album_count") + "张");
            videoCount = otherJson.optInt("video_count", 0);
            // Stored in the static AppConfig.canRefresh, where refreshResume and saveResumeCache
            // also read it; "0" is shown as already refreshed.
            AppConfig.canRefresh = otherJson.optString("can_refresh");
            resumeOpen = otherJson.optString("is_open").equals("1");
            // Persisted so that refreshResume can check the public state through
            // AppPreferences.getResumeSwitch.
            AppPreferences.setResumeSwitch(resumeOpen);
            hideResumeView.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                    resumeOpen ? R.mipmap.my_open_icon : R.mipmap.my_conceal_icon, 0, 0);
            hideResumeView.setText(resumeOpen ? "已公开" : "已隐藏");
            refreshResumeView.setText(AppConfig.canRefresh.equals("0") ? "已刷新" : "刷新简历");
            String url = basicJson.getString("photo_display");
            if (!TextUtils.isEmpty(url)) {
                ImageLoader.getInstance().display(getActivity(), url, headImageView, R.mipmap.my_default_head_icon);
            } else {
                headImageView.setImageResource(R.mipmap.my_default_head_icon);
            }
            userNameView.setText(basicJson.getString("user_name"));
            // "1" maps to 男, "2" to 女, and anything else to empty. For example, sex "2", age "25"
            // and degree "本科" give "女/25/本科"; an unknown sex gives "/25/本科".
            String sex = basicJson.getString("sex").equals("1") ? "男" :
                    basicJson.getString("sex").equals("2") ? "女" : "";
            String age = basicJson.getString("age");
            String educationText = basicJson.getString("degree_text");
            boolean isBlue = AppPreferences.getChange();
            String otherUserInfoStr = sex + "/" + age + "/" + educationText;
            // The Blue layout puts the sex/age/degree summary into workStateView without an icon
            // and hides the percent. The standard layout shows the job state with an edit icon and
            // keeps job_state_id in the view's tag, which saveJobState and saveResumeCache read.
            if (isBlue) {
                otherUserInfoView.setVisibility(View.INVISIBLE);
                perfectionDegreeView.setVisibility(View.GONE);
                workStateView.setText(otherUserInfoStr);
                workStateView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                workStateView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0, 0, R.mipmap.my_modification_icon, 0);
                otherUserInfoView.setVisibility(View.VISIBLE);
                // The completeness percent is shown only when it is above 0.
                perfectionDegreeView.setVisibility(resumePerfectDegree > 0 ? View.VISIBLE : View.GONE);
                perfectionDegreeView.setText(resumePerfectDegree + "%");
                otherUserInfoView.setText(otherUserInfoStr);
                String workState = basicJson.optString("job_state_text");
                workStateView.setText(TextUtils.isEmpty(workState) ? "请完善求职状态" : workState);
                workStateView.setTag(basicJson.optString("job_state_id"));
            }
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * 刷新面试评价和app最新版本提示
     */
    private void refreshDotVisibility() {
        // The badge shows when either the evaluation dot or the update dot is visible, for example
        // when only the update dot is visible.
        MainActivity.instance.setMyCenterBadgeVisible(interviewEvaluateDot.getVisibility()
                == View.VISIBLE || updateAppDot.getVisibility() == View.VISIBLE);
    }

    /**
     * 刷新简历
     */
    private void refreshResume() {
        // The checks run in order: a hidden resume gets a message, canRefresh "0" gets the
        // once-a-day message, and only an empty or "1" value sends the request. Any other value
        // does nothing.
        if (!AppPreferences.getResumeSwitch()) {
            showMessageDialog("您的简历当前状态为隐藏，需要公开后才能刷新");
            return;
        }
        if (AppConfig.canRefresh.equals("0")) {
            showMessageDialog("对不起，您每天只能刷新一次");
            return;
        }
        if (TextUtils.isEmpty(AppConfig.canRefresh) || AppConfig.canRefresh.equals("1")) {
            ApiClient.request(getActivity(), "refresh_resume", null, new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.getBoolean("success")) {
                            showMessageDialog("刷新简历成功，你现在可以去搜索职位，主动投递，获得更多的面试机会");
                            // Marked as refreshed locally and written to the cache so a later
                            // cache fallback also shows "已刷新".
                            AppConfig.canRefresh = "0";
                            refreshResumeView.setText("已刷新");
                            saveResumeCache();
                        }
                    } catch (Exception e) {
                        ExceptionLog.logMessage(e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    private void toggleResumeOpen() {
        // open_mode is the target state, "0" when the resume is currently open and "1" when it is
        // hidden. resumeOpen flips only when the server reports success.
        showLoading(resumeOpen ? "隐藏中..." : "公开中...");
        ApiClient.request(getActivity(), "set_open&open_mode=" + (resumeOpen ? "0" : "1"),
                null, new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject json = new JSONObject(result);
                            if (json.getBoolean("success")) {
                                resumeOpen = !resumeOpen;
                                hideResumeView.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                                        resumeOpen ? R.mipmap.my_open_icon : R.mipmap.my_conceal_icon, 0, 0);
                                hideResumeView.setText(resumeOpen ? "已公开" : "已隐藏");
                                AppPreferences.setResumeSwitch(resumeOpen);
                                saveResumeCache();
                                ToastUtils.showToast(resumeOpen ? "简历已公开" : "简历已隐藏");
                            } else {
                                // On failure the server's "msg" is shown and the state is left as
                                // it was.
                                ToastUtils.showToast(json.getString("msg"));
                            }
                        } catch (JSONException e) {
                            ToastUtils.showToast("操作失败");
                            ExceptionLog.logMessage(e.getLocalizedMessage());
                        } finally {
                            // Runs after success, failure and JSON errors alike, so the button and
                            // loading dialog are always released once a response is parsed.
                            hideResumeView.setEnabled(true);
                            dismissLoading();
                        }
                    }
                });
    }

    /**
     * 选择并保存求职状态
     */
    private void saveJobState(final String oldJobState) {
        // Does nothing when the user has no resume.
        if (!AppPreferences.getResumeFlag()) {
            return;
        }
        // The tag is captured before the picker runs, because the request below sends whatever id
        // the tag holds after picking.
        final Object oldJobStateId = workStateView.getTag();
        OptionPicker.getInstance().showListPicker(getActivity(), workStateView,
                "15", "", new OptionPicker.OnPickedListener() {
                    @Override
                    public void onPicked() {
                        String url = "save_job_state&job_state_id=" + CommonUtils.getViewTag(workStateView);
                        ApiClient.request(getActivity(), url, null, new StringCallback() {
                            @Override
                            public void onResult(String result) {
                                boolean success = false;
                                try {
                                    JSONObject json = new JSONObject(result);
                                    success = json.optBoolean("success");
                                    if (success) {
                                        saveResumeCache();
                                        ToastUtils.showToast("修改成功");
                                    } else {
                                        ToastUtils.showToast(json.optString("msg"));
                                    }
                                } catch (JSONException e) {
                                    ToastUtils.showToast("修改失败");
                                    ExceptionLog.logMessage(e.getLocalizedMessage());
                                } finally {
                                    // On an unsuccessful or unparseable response the previous text
                                    // and tag are restored, so the screen and any later
                                    // saveResumeCache keep the saved state.
                                    if (!success) {
                                        workStateView.setText(oldJobState);
                                        workStateView.setTag(oldJobStateId);
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * 获取简历并缓存
     */
    private void loadResume() {
        // Requests when the resume has not been loaded yet or when a token is present, so with a
        // token it re-fetches on every resume.
        if (!resumeLoaded || !TextUtils.isEmpty(AppPreferences.getTokens())) {
            ApiClient.request(getActivity(), "get_resume", null, new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.optBoolean("success")) {
                            // The whole response string is cached. updateResumeView and
                            // saveResumeCache later parse it as {"data":{"basic":…,"other":…}}.
                            resumeStore.saveBasicInfo(result);
                            resumeLoaded = true;
                        }
                    } catch (JSONException e) {
                        ExceptionLog.logMessage(e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loadResume();
        // The update dot is visible only when MainActivity.resumeNoticeState is 1 and is GONE
        // otherwise.
        updateAppDot.setVisibility(MainActivity.resumeNoticeState == 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * 保存简历缓存
     */
    private void saveResumeCache() {
        // Patches the cached resume in place with the current can_refresh, is_open ("1"/"0"),
        // job_state_id from the tag and job_state_text from the label, then saves it. With no
        // cache or empty JSON nothing is written, and a missing data/other/basic object throws and
        // is logged with the cache unchanged.
        try {
            UserCache userCache = resumeStore.loadCache(CommonUtils.getStrippedUserId());
            if (userCache != null && !TextUtils.isEmpty(userCache.getJson())) {
                JSONObject json = new JSONObject(userCache.getJson());
                JSONObject other = json.optJSONObject("data").optJSONObject("other");
                other.put("can_refresh", AppConfig.canRefresh);
                other.put("is_open", resumeOpen ? "1" : "0");
                JSONObject basic = json.optJSONObject("data").optJSONObject("basic");
                basic.put("job_state_id", CommonUtils.getViewTag(workStateView));
                basic.put("job_state_text", workStateView.getText().toString().trim());
                resumeStore.saveBasicInfo(json.toString());
            }
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }
}
