/*
 * Shows one job posting inside a swipeable detail screen whose host must be
 * JobDetailSlideActivity, because several methods cast getActivity() to it. newInstance stores a
 * parameter map, and onCreate reads it back. onCreateView caches the inflated view and calls
 * initData, which either shows a "more positions" placeholder (when job_flag is empty) or calls
 * loadJobInfo. On success, fillJobDetail fills the views and stores the ids, phone numbers, chat
 * parameters and favourite state that the click handlers in onClick, toggleCollection,
 * onDeliverResumeClick and deliverResume read later. Screenshot detection starts in onResume and
 * stops in onPause, and both screenshot posting and sharing pass the image through
 * PhotoSelectAndUploadUtils.HEAD_TEMP_PATH.
 */
package com.app.huibo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.ImageUtils;
import com.app.huibo.utils.LocationHelper;
import com.app.huibo.utils.PhotoSelectAndUploadUtils;
import com.app.huibo.utils.ScreenShotListenManager;
import com.app.huibo.utils.SearchHistoryUtils;
import com.app.huibo.utils.StatParams;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.CompletePhoneDialog;
import com.app.huibo.widget.CustomTextImageMix;
import com.app.huibo.widget.DeliverResumeDialog;
import com.app.huibo.widget.PhoneListDialog;
import com.app.huibo.widget.ResumeSuccessDialog;
import com.app.huibo.widget.ShareDialog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds on BaseFragment for view lookup, loading and failure states, and the loading dialog. The
 * ids handled in onClick are the ones looked up with findChildViewWithClick in initViews, so a new
 * clickable view needs both a lookup there and a case there.
 */
public class JobDetailFragment extends BaseFragment {
    private View rootView;
    private TextView tvStation;
    private TextView tvSalary;
    private TextView tvWorkYears;
    private TextView tvEducation;
    private TextView tvRecruitNumber;
    private TextView tvAgeRequirements;
    private TextView tvSex;
    private TextView tvLanguage;
    private TextView tvGraduatingStudents;
    private TextView tvSpecialty;
    private TextView tvWelfare;
    private TextView tvArea;
    private TextView tvDistance;
    private TextView tvAddressDetail;
    private TextView tvCompanyNature;
    private TextView tvCompanyContent;
    private TextView tvCompanyLoginDate;
    private TextView tvPostDuties;
    private TextView tvOtherDuty;
    private TextView tvDeliverResume;
    private TextView tvShowNextPosition;
    private TextView tvReversionRate;
    private TextView tvReversionTime;
    private TextView tvReportContent;
    private TextView tvPositionPrecise;
    private TextView tvSalaryPrecise;
    private TextView tvRecruitLabel;
    private TextView tvRecruitNotice;
    private TextView tvRecruitStateTitle;
    private TextView tvCollectionJob;
    private View companyDividingLine;
    private ImageView ivCompanyLogo;
    private ImageView iv_screenShot;
    private RelativeLayout rlRecruitStateTitle;
    private RelativeLayout rlChat;
    private RelativeLayout rlCallPhone;
    private RelativeLayout rlDeliverResume;
    private RelativeLayout rlCompany;
    private LinearLayout llBottomButton;
    private LinearLayout llMorePosition;
    private LinearLayout ll_screenShot;
    private LinearLayout ll_otherDuty;
    private LinearLayout ll_allLayout;

    private ScrollView scrollview;
    private CustomTextImageMix customTextImageMix_companyName;

    /**
     * Parameter map from the arguments. initData reads comeFromThatActivity, from_school, job_flag
     * and spread_id from it, and btn_morePosition forwards it unchanged to the more-positions
     * screens.
     */
    private HashMap<String, String> data = new HashMap<>();
    /**
     * Scratch map reused for the launches from onClick and for the deliver_resume request. Most
     * users clear it before filling it, so its contents last only until the next use.
     */
    private HashMap<String, String> mCardInfo = new HashMap<>();
    /**
     * Chat parameters for ChatActivity. They are filled only when the response has
     * allow_online_talk "1", and rl_chat does nothing while the map is empty.
     */
    private HashMap<String, String> params = new HashMap<>();
    /**
     * Mirrors is_jobfav from the response. toggleCollection uses it to choose between removing and
     * adding the favourite, and flips it only after the server reports success.
     */
    private boolean jobWasFavor = false;
    /**
     * True only when from_school is exactly "1". It is sent with query_job_info, hides the
     * recruit-state row, selects the internship icon and is passed on to the company screen.
     */
    private boolean isFromSchool = false;
    /**
     * Simple class name of the screen that opened this page. It is compared against class simple
     * names to pick the more-positions target and to hide the company row.
     */
    private String comeFromThatActivity = "";
    /**
     * Numeric job id from the response. It stays null until fillJobDetail succeeds and is used in
     * the chat card and the gossip post parameters.
     */
    private String job_id;
    /**
     * Key that identifies the job in every request this fragment makes. An empty value turns the
     * page into the placeholder.
     */
    private String job_flag;
    /**
     * Company key passed to CompanyDetailActivity; set from the response.
     */
    private String company_flag;
    /**
     * Company id passed to the report screen; set from the response.
     */
    private String company_id;

    /**
     * Only affects the placeholder text, which tells the user whether more companies follow.
     */
    private boolean lastPosition = false;
    /**
     * Logo path from the response. It is loaded into ivCompanyLogo and handed to the share dialog.
     */
    private String icon;
    private String share_url;
    /**
     * Raw recruit_type value. "3" makes onDeliverResumeClick show a warning before delivering, and
     * setRecruitTypeLabel maps it to a label or notice.
     */
    private String recruitTypeLabel;
    private String spreadId;//推广职位专用  职位点击量统计用到的

    /**
     * Created anew on each initData call; onResume starts it and onPause stops it.
     */
    private ScreenShotListenManager manager;

    /** The phone list. */
    private List<String> phoneList = new ArrayList<>();

    /**
     * Puts the map under "data" and the flag under "lastPosition". Fragment arguments are restored
     * with the fragment, so onCreate can read both back after the fragment is recreated.
     */
    public static JobDetailFragment newInstance(HashMap<String, String> data, boolean lastPosition) {

        JobDetailFragment fragment = new JobDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("data", data);
        args.putBoolean("lastPosition", lastPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without arguments, data stays the empty map created at the field, job_flag reads as
        // empty, and initData takes the placeholder path.
        if (getArguments() != null) {
            data = (HashMap<String, String>) getArguments().getSerializable("data");
            lastPosition = getArguments().getBoolean("lastPosition");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view tree is inflated and bound only once per fragment instance, so filled views and
        // the favourite icon survive when the pager destroys and recreates the view.
        if (rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(
                    R.layout.fragment_job_detail, null);
            initViews();
        }
        // 缓存rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // Runs on every onCreateView, not only the first. A recreated view therefore creates a new
        // screenshot manager and, for a real job, requests the job data again.
        initData();
        return rootView;
    }

    /**
     * Inits the views.
     */
    private void initViews() {
        // The base class's loading and failure views must be bound before showLoadingState is
        // first called from initData or loadJobInfo.
        initLoadingFailViews(rootView);
        initLoadingViews(rootView);
        tvStation = (TextView) findChildView(rootView, R.id.tv_station);
        tvSalary = (TextView) findChildView(rootView, R.id.tv_salary);
        tvRecruitLabel = (TextView) findChildView(rootView, R.id.tv_recruitTrainLabel);
        tvRecruitNotice = (TextView) findChildView(rootView, R.id.tv_recruitTrainNotice);
        tvWorkYears = (TextView) findChildView(rootView, R.id.tv_workYears);
        tvEducation = (TextView) findChildView(rootView, R.id.tv_education);
        tvRecruitNumber = (TextView) findChildView(rootView, R.id.tv_recruitNumber);
        tvAgeRequirements = (TextView) findChildView(rootView, R.id.tv_ageRequirements);
        tvSex = (TextView) findChildView(rootView, R.id.tv_sex);
        tvLanguage = (TextView) findChildView(rootView, R.id.tv_language);
        tvGraduatingStudents = (TextView) findChildView(rootView, R.id.tv_graduatingStudents);
        tvSpecialty = (TextView) findChildView(rootView, R.id.tv_specialty);
        tvWelfare = (TextView) findChildView(rootView, R.id.tv_welfare);
        tvArea = (TextView) findChildView(rootView, R.id.tv_area);
        tvDistance = (TextView) findChildView(rootView, R.id.tv_distance);
        tvAddressDetail = (TextView) findChildView(rootView, R.id.tv_addressDetail);
        tvCompanyNature = (TextView) findChildView(rootView, R.id.tv_companyNature);
        tvCompanyContent = (TextView) findChildView(rootView, R.id.tv_companyContent);
        tvCompanyLoginDate = (TextView) findChildView(rootView, R.id.tv_companyLoginDate);
        tvPostDuties = (TextView) findChildView(rootView, R.id.tv_postDuties);
        tvOtherDuty = (TextView) findChildView(rootView, R.id.tv_otherDuty);
        tvDeliverResume = (TextView) findChildView(rootView, R.id.tv_deliverResume);
        tvShowNextPosition = (TextView) findChildView(rootView, R.id.tv_showNextPosition);
        tvReversionRate = (TextView) findChildView(rootView, R.id.tv_reversionRate);
        tvReversionTime = (TextView) findChildView(rootView, R.id.tv_reversionTime);
        tvReportContent = (TextView) findChildView(rootView, R.id.tv_reportContent);
        tvSalaryPrecise = (TextView) findChildView(rootView, R.id.tv_salaryPrecise);
        tvPositionPrecise = (TextView) findChildView(rootView, R.id.tv_positionPrecise);
        tvRecruitStateTitle = (TextView) findChildView(rootView, R.id.tv_recruitStateTitle);
        tvCollectionJob = (TextView) findChildView(rootView, R.id.tv_collectionJob);
        companyDividingLine = findChildView(rootView, R.id.view_companyDividingLine);

        ivCompanyLogo = (ImageView) findChildView(rootView, R.id.iv_companyLogo);
        iv_screenShot = (ImageView) findChildView(rootView, R.id.iv_screenShot);

        rlRecruitStateTitle = (RelativeLayout) findChildView(rootView, R.id.rl_recruitStateTitle);
        // Passing true wires the view to this fragment's click handling, which is how these ids
        // reach the switch in onClick.
        rlChat = (RelativeLayout) findChildViewWithClick(rootView, R.id.rl_chat, true);
        rlCallPhone = (RelativeLayout) findChildViewWithClick(rootView, R.id.rl_callPhone, true);
        rlDeliverResume = (RelativeLayout) findChildViewWithClick(rootView, R.id.rl_deliverResume,
                true);
        rlCompany = (RelativeLayout) findChildViewWithClick(rootView, R.id.rl_company, true);

        llBottomButton = (LinearLayout) findChildView(rootView, R.id.ll_bottomButton);
        llMorePosition = (LinearLayout) findChildView(rootView, R.id.ll_morePosition);
        ll_screenShot = (LinearLayout) findChildViewWithClick(rootView, R.id.ll_screenShot, true);
        ll_otherDuty = (LinearLayout) findChildView(rootView, R.id.ll_otherDuty);
        ll_allLayout = (LinearLayout) findChildView(rootView, R.id.ll_allLayout);

        // The returned views are not kept, because these rows only need their clicks routed to
        // onClick.
        findChildViewWithClick(rootView, R.id.rl_address, true);
        findChildViewWithClick(rootView, R.id.rl_reportPosition, true);
        findChildViewWithClick(rootView, R.id.btn_morePosition, true);
        findChildViewWithClick(rootView, R.id.rl_collectionJob, true);

        scrollview = (ScrollView) findChildView(rootView, R.id.scrollview);
        customTextImageMix_companyName = (CustomTextImageMix) findChildView(rootView, R.id.customTextImageMix_companyName);

        // 职位举报提示中第5到第9个字符着色并加下划线
        SpannableString spannableString = new SpannableString(getActivity().getResources()
                .getString(R.string.position_report));
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
                ContextCompat.getColor(getActivity(), R.color.color_ff6b08));
        // The end index is exclusive, so both spans cover indices 5, 6, 7 and 8. The string
        // resource must be at least 9 characters long, or setSpan throws
        // IndexOutOfBoundsException.
        spannableString.setSpan(foregroundColorSpan, 5, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new UnderlineSpan(), 5, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvReportContent.setText(spannableString);
    }

    private void initData() {

        // Reads the launch parameters before any view decisions, because visibility below and the
        // later click handlers depend on them.
        comeFromThatActivity = CommonUtils.getMapValue(data, "comeFromThatActivity");

        String from_school = CommonUtils.getMapValue(data, "from_school");
        isFromSchool = from_school.equals("1");
        job_flag = CommonUtils.getMapValue(data, "job_flag");
        spreadId = CommonUtils.getMapValue(data, "spread_id");
        // Campus jobs hide the recruit-state row that otherwise shows reply rate and reply time.
        rlRecruitStateTitle.setVisibility(isFromSchool ? View.GONE : View.VISIBLE);

        // 截屏功能
        manager = new ScreenShotListenManager(getActivity());
        manager.setListener(new ScreenShotListenManager.ScreenShotListener() {

            @Override
            public void onScreenshotTaken(String path) {

                // The saved file is decoded 3000 ms after the screenshot event. The preview then
                // shows for another 3000 ms. It is written to HEAD_TEMP_PATH, the same path that
                // ll_screenShot's click and shareJob's capture use, so a tap posts whatever was
                // written there last.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The screenshot is re-encoded into HEAD_TEMP_PATH, and the preview is
                        // then decoded from that copy at the preview view's size, so the preview
                        // shows exactly the file a tap on ll_screenShot will post.
                        Bitmap bitmap = ImageUtils.decodeBitmap(getActivity(), path, 0, 0, true);
                        if (ImageUtils.saveJpegWithLimit(bitmap,
                                PhotoSelectAndUploadUtils.HEAD_TEMP_PATH, 150)) {
                            iv_screenShot.setImageBitmap(ImageUtils.decodeBitmap(getActivity(),
                                    PhotoSelectAndUploadUtils.HEAD_TEMP_PATH, iv_screenShot.getWidth(), iv_screenShot.getHeight(), true));
                            ll_screenShot.setVisibility(View.VISIBLE);

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ll_screenShot.setVisibility(View.GONE);
                                }
                            }, 3000);
                        }
                    }
                }, 3000);
            }
        });

        // When the page is opened from a company's position list, the user already came from that
        // company, so the company row and its divider are hidden.
        boolean source = comeFromThatActivity
                .equals("CompanyDetailPositionListFragment");
        rlCompany.setVisibility(source ? View.GONE : View.VISIBLE);
        companyDividingLine.setVisibility(source ? View.GONE : View.VISIBLE);

        // An empty job_flag marks a placeholder page. Details, bottom buttons and the screenshot
        // preview are hidden, only the more-positions block shows, and the host's share action is
        // turned off for this page.
        if (TextUtils.isEmpty(job_flag)) {
            llMorePosition.setVisibility(View.VISIBLE);
            scrollview.setVisibility(View.GONE);
            llBottomButton.setVisibility(View.GONE);
            ll_screenShot.setVisibility(View.GONE);
            tvShowNextPosition.setText(lastPosition ? "已经是最后一个公司了" : "继续滑动查看下一个公司职位");
            ((JobDetailSlideActivity) getActivity())
                    .setShareVisible(false, getUserVisibleHint());
        } else {
            // A real job always goes through the network path, and its views stay in the loading
            // state until the reply arrives.
            loadJobInfo();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Only the job-list, nearby-list and blue-collar-list origins lead anywhere. From any
            // other origin the button does nothing.
            case R.id.btn_morePosition:
                if (comeFromThatActivity.equals(JobListActivity.class.getSimpleName())
                        || comeFromThatActivity.equals(NearWorkListActivity.class.getSimpleName())) {
                    CommonUtils.launchActivityWithParams(getActivity(),
                            MorePositionsActivity.class,
                            data);
                } else if (comeFromThatActivity.equals(BlueJobListActivity.class.getSimpleName())) {
                    CommonUtils.launchActivityWithParams(getActivity(),
                            BlueMorePositionsActivity.class,
                            data);
                }
                break;
            // Posts the screenshot saved at HEAD_TEMP_PATH with this job's id and gossip_type "1".
            // The preview row only becomes visible after a screenshot has been saved there.
            case R.id.ll_screenShot:
                mCardInfo.clear();
                mCardInfo.put("whichPage", "JobDetailFragment");
                mCardInfo.put("imagePath", PhotoSelectAndUploadUtils.HEAD_TEMP_PATH);
                mCardInfo.put("param_ids", job_id);
                mCardInfo.put("gossip_type", "1");

                CommonUtils.launchActivityWithParams(getActivity(),
                        GossipReleaseActivity.class,
                        mCardInfo);
                break;
            // A logged-out user goes to login first. With exactly one number the phone dials
            // directly and the tap is counted; otherwise the list dialog opens. The button is
            // hidden when the list is empty, so the dialog path normally sees two or three
            // numbers.
            case R.id.rl_callPhone:
                if (TextUtils.isEmpty(AppPreferences.getTokens())) {
                    CommonUtils.launchActivity(getActivity(), LoginActivity.class);
                } else if (phoneList.size() == 1) {
                    MiStatInterface.recordCountEvent("汇博职位详情打电话", "huibo_job_detail_call");
                    CommonUtils.dialPhone(getActivity(), phoneList.get(0));
                } else {
                    new PhoneListDialog(getActivity(), phoneList).show();
                }
                break;

            case R.id.rl_collectionJob:
                toggleCollection();
                break;

            case R.id.rl_deliverResume:
                onDeliverResumeClick();
                break;

            // Chat requires login, then an existing resume; without a resume a dialog offers to
            // create one in the editor chosen by AppPreferences.getChange().
            case R.id.rl_chat:
                if (TextUtils.isEmpty(AppPreferences.getTokens())) {
                    CommonUtils.launchActivity(getActivity(), LoginActivity.class);
                } else {
                    if (!AppPreferences.getResumeFlag()) {
                        CommonHintDialog tipDialog = new CommonHintDialog(getActivity(),
                                "您还没有简历呢，立即创建一份自己的简历吧！", "立即创建", "取消");
                        tipDialog.show();
                        tipDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                            @Override
                            public void onConfirm() {
                                CommonUtils.launchActivity(getActivity(),
                                        AppPreferences.getChange() ? BlueCreateAndEditResumeActivity.class
                                                : ResumeBaseInfoActivity.class);
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    } else {
                        // Request code 257 is the one onActivityResult checks, so ChatActivity can
                        // update the deliver button when it returns.
                        if (params.size() > 0) {
                            Intent intent = new Intent(getActivity(), ChatActivity.class);
                            intent.putExtra("param_map", params);
                            startActivityForResult(intent, 257);
                        }
                    }
                }
                break;
            // Sends the displayed address and company name, not raw response fields, so the map
            // screen shows what the user sees here.
            case R.id.rl_address:
                mCardInfo.clear();
                mCardInfo.put("address", tvAddressDetail.getText().toString());
                mCardInfo.put("company_name", customTextImageMix_companyName.getText());
                mCardInfo.put("job_flag", job_flag);
                mCardInfo.put(BaiDuNavigationActivity.mapLayoutKey, "1");

                CommonUtils.launchActivityWithParams(getActivity(),
                        BaiDuNavigationActivity.class,
                        mCardInfo);
                break;
            // Reporting requires login. company_id and the texts come from the last successful
            // fillJobDetail.
            case R.id.rl_reportPosition:
                if (TextUtils.isEmpty(AppPreferences.getTokens())) {
                    CommonUtils.launchActivity(getActivity(), LoginActivity.class);
                } else {
                    mCardInfo.clear();
                    mCardInfo.put("company_id", company_id);
                    mCardInfo.put("company_name", customTextImageMix_companyName.getText());
                    mCardInfo.put("job_name", tvStation.getText().toString());
                    mCardInfo.put("job_flag", job_flag);

                    CommonUtils.launchActivityWithParams(getActivity(),
                            JobAndCompanyReportActivity.class,
                            mCardInfo);
                }
                break;

            // Only these two keys are set here; from_school is sent as "1" or "0" so the company
            // page can request the campus variant.
            case R.id.rl_company:
                mCardInfo.put("company_flag", company_flag);
                mCardInfo.put("from_school", isFromSchool ? "1" : "0");
                CommonUtils.launchActivityWithParams(getActivity(), CompanyDetailActivity.class, mCardInfo);
                break;

            default:
                break;
        }
    }

    /**
     * Handles only the chat return (257 with RESULT_OK). A non-empty canDeliver extra other than
     * "投递简历" disables the deliver button and shows that text. An empty extra or exactly "投递简历"
     * leaves the button as it was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 257 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String canDeliver = data.getStringExtra("canDeliver");
                if (!TextUtils.isEmpty(canDeliver) && !canDeliver.equals("投递简历")) {
                    rlDeliverResume.setBackgroundResource(R.drawable.btn_td_gary_shape);
                    rlDeliverResume.setEnabled(false);
                    tvDeliverResume.setText(canDeliver);
                }
            }
        }
    }

    /**
     * Puts the page into loading state 1 and requests query_job_info with the job flag and
     * from_school "1" or "0". A success reply passes its "data" object to fillJobDetail. A reply
     * with success false shows failure state 3 with the server's msg, and unparsable text shows
     * state 3 with a fixed message.
     */
    private void loadJobInfo() {
        showLoadingState(1);
        ApiClient.request(getActivity(),
                "query_job_info&job_flag=" + job_flag + "&from_school="
                        + (isFromSchool ? "1" : "0"), null, new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        // A reply that arrives after the fragment is detached is ignored, since
                        // getActivity() is null then.
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(result);

                            if (json.optBoolean("success")) {
                                fillJobDetail(json.optJSONObject("data"));
                            } else {
                                showLoadingState(3, json.optString("msg"));
                            }
                        } catch (JSONException e) {
                            showLoadingState(3, "对不起，没找到您要的信息！");
                            ExceptionLog.logMessage(e.getLocalizedMessage());
                        }
                    }
                });
    }

    /** {@inheritDoc} */
    @Override
    protected void onLoadingFailClick() {
        super.onLoadingFailClick();
        loadJobInfo();
    }

    @Override
    public void showLoadingState(int state) {
        int visibility = state == 2 ? View.VISIBLE : View.GONE;
        llBottomButton.setVisibility(visibility);
        ll_screenShot.setVisibility(View.GONE);
        llMorePosition.setVisibility(View.GONE);
        scrollview.setVisibility(visibility);
        ((JobDetailSlideActivity) getActivity())
                .setShareVisible(scrollview.getVisibility() == View.VISIBLE ? true : false, getUserVisibleHint());
        super.showLoadingState(state);
    }

    /**
     * Fill job detail.
     *
     * @param jobInfo the job info
     */
    @SuppressLint("SetTextI18n")
    public void fillJobDetail(JSONObject jobInfo) {
        try {
            if (!isAdded()) {
                return;
            }
            showLoadingState(2);
            showMobileBindDialog();
            company_flag = jobInfo.getString("company_flag");
            company_id = jobInfo.getString("company_id");
            job_id = jobInfo.getString("job_id");

            tvStation.setText(jobInfo.optString("station"));
            String isUrgent = jobInfo.optString("is_urgent");
            // At most one badge is appended: the internship icon for job_type "3" on a campus
            // page, otherwise the urgent icon when is_urgent is "1".
            if ("3".equals(jobInfo.optString("job_type")) && isFromSchool) {
                tvStation.append(CommonUtils.createDrawableSpan(getActivity(), R.mipmap.home_practice_img, 10));
            } else if (!TextUtils.isEmpty(isUrgent) && isUrgent.equals("1")) {
                tvStation.append(CommonUtils.createDrawableSpan(getActivity(), R.mipmap.jipinx1, 10));
            }

            // 职位薪酬
            String salary = CommonUtils.formatSalaryRange(jobInfo.optString("min_salary"),
                    jobInfo.optString("max_salary"));
            String baseSalary = jobInfo.optString("base_salary_text");
            if (!TextUtils.isEmpty(baseSalary)) {
                salary = salary + "<font color=#999999> (底薪" + baseSalary + ")</font>";
            }

            tvSalary.setText(TextUtils.isEmpty(baseSalary) ? salary : CommonUtils
                    .parseHtml(salary));

            // 招聘类型标签
            recruitTypeLabel = jobInfo.optString("recruit_type");
            // recruitTypeLabel is stored before the label is built so that onDeliverResumeClick
            // can later warn for type "3".
            setRecruitTypeLabel(recruitTypeLabel, jobInfo.optString("recruit_type_text"));
            tvWorkYears.setText(jobInfo.optString("workyear_detail"));
            tvEducation.setText(jobInfo.optString("degree_detail"));
            tvRecruitNumber.setText(jobInfo.optString("quantity_detail"));
            tvAgeRequirements.setText(jobInfo.optString("age_detail"));
            tvSex.setText(jobInfo.optString("sex_detail"));

            String language = jobInfo.optString("language");
            tvLanguage.setText(language);
            // INVISIBLE, not GONE, keeps the language slot's space in the layout when there is no
            // language requirement.
            tvLanguage.setVisibility(TextUtils.isEmpty(language) ? View.INVISIBLE : View.VISIBLE);
            // 没有语言要求时用应届生信息占用语言的位置
            String allowGraduateDetail = jobInfo.optString("allow_graduate_detail");
            tvGraduatingStudents.setVisibility(TextUtils.isEmpty(allowGraduateDetail) ? View.GONE
                    : View.VISIBLE);
            tvGraduatingStudents.setText(allowGraduateDetail);
            // When there is no language but there is a graduate note, the note moves into the
            // language slot with its own icon, and the separate graduate view is hidden. With
            // neither value, the language slot stays invisible and the graduate view is gone.
            if (TextUtils.isEmpty(language) && !TextUtils.isEmpty(allowGraduateDetail)) {
                tvLanguage.setText(allowGraduateDetail);
                tvLanguage.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.mipmap.yingjiesheng1, 0, 0, 0);
                tvGraduatingStudents.setVisibility(View.GONE);
                tvLanguage.setVisibility(View.VISIBLE);
            }

            // 福利
            String rewards = jobInfo.getString("rewards");
            // The prefix is always set, so visibility is decided from the raw rewards value, not
            // from the view's text.
            tvWelfare.setText("福利诱惑：" + rewards);
            tvWelfare.setVisibility(TextUtils.isEmpty(rewards) ? View.GONE : View.VISIBLE);

            // 专业要求
            String professionText = jobInfo.optString("profession_text");
            tvSpecialty.setText("专业要求：" + professionText);
            tvSpecialty.setVisibility(TextUtils.isEmpty(professionText) ? View.GONE : View.VISIBLE);

            tvArea.setText(jobInfo.optString("area_name"));
            String mAddress = jobInfo.optString("add_info");
            tvAddressDetail.setText(mAddress);
            tvAddressDetail.setVisibility(TextUtils.isEmpty(mAddress) ? View.GONE : View.VISIBLE);
            // Latitude-like map_y is passed before map_x. An empty formatted distance hides the
            // view instead of showing the prefix alone.
            String distance = LocationHelper.getInstance().formatDistance(
                    jobInfo.optString("map_y"), jobInfo.optString("map_x"));
            tvDistance.setText("离我" + distance);
            tvDistance.setVisibility(TextUtils.isEmpty(distance) ? View.GONE : View.VISIBLE);
            // 公司标记
            boolean audit = "1".equals(jobInfo.optString("is_audit"));
            icon = jobInfo.optString("logo_path");
            if (!TextUtils.isEmpty(icon)) {
                ImageLoader.getInstance().display(getActivity(), icon, ivCompanyLogo,
                        R.mipmap.qiyelogo);
            }
            //公司标记
            List<Integer> companyTags = new ArrayList<>();

            // Tags are collected in display order: the verified badge first, then at most one
            // badge for is_famous "1", "2" or "3". Any other is_famous value adds nothing.
            if (audit) {// 已认证
                companyTags.add(R.mipmap.yirenzhengx1);
            }
            String isFamous = jobInfo.optString("is_famous");
            if (!TextUtils.isEmpty(isFamous)) {
                if (isFamous.equals("1")) {// 优质
                    companyTags.add(R.mipmap.home_excellent_img);
                } else if (isFamous.equals("2")) {// 名企
                    companyTags.add(R.mipmap.mingqix1);
                } else if (isFamous.equals("3")) {// 明星
                    companyTags.add(R.mipmap.mingxing);
                }
            }
            // 公司名称
            customTextImageMix_companyName.updateContent(companyTags, jobInfo.optString("company_showname"));
            //公司亮点
            String brightSpot = jobInfo.optString("company_bright_spot");
            tvCompanyContent.setText(brightSpot);
            tvCompanyContent.setVisibility(TextUtils.isEmpty(brightSpot) ? View.GONE
                    : View.VISIBLE);
            // 公司性质
            String callingNames = jobInfo.optString("calling_names");
            tvCompanyNature.setText(callingNames);
            tvCompanyNature.setVisibility(TextUtils.isEmpty(callingNames) ? View.GONE
                    : View.VISIBLE);

            // 回复时效图标
            String reApplyType = jobInfo.optString("re_apply_type");
            // Values "2" and "5" add an end icon next to the title, and every other value resets
            // to the start icon only, which clears an end icon left from an earlier fill.
            if (reApplyType.equals("2")) {
                tvRecruitStateTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.mipmap.zhiweidongtai, 0, R.mipmap.liangrihuifu, 0);
            } else if (reApplyType.equals("5")) {
                tvRecruitStateTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.mipmap.zhiweidongtai, 0, R.mipmap.wurihuifu, 0);
            } else {
                tvRecruitStateTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.mipmap.zhiweidongtai, 0, 0, 0);
            }

            // 招聘状态
            tvReversionRate.setText("回复率: " + jobInfo.optString("reversion_rate"));
            tvReversionTime.setText("回复时长: " + jobInfo.optString("reply_time")
                    + jobInfo.optString("reply_time_unit"));

            // Without a login time the view is cleared rather than showing the prefix alone.
            String loginDate = jobInfo.optString("company_login_time");
            tvCompanyLoginDate.setText(TextUtils.isEmpty(loginDate) ? "" : "最近登录：" + loginDate
                    );

            // 岗位职责
            tvPostDuties.setText(CommonUtils.parseHtml(jobInfo.optString("content")
                    .replace("\r\n", "")));
            String otherDuty = jobInfo.optString("other_need").replace("\r\n", "");
            // Visibility is decided after stripping, so a value made only of "\r\n" pairs hides
            // the block.
            ll_otherDuty.setVisibility(TextUtils.isEmpty(otherDuty) ? View.GONE : View.VISIBLE);
            tvOtherDuty.setText(CommonUtils.parseHtml(otherDuty));

            // 职位评价
            JSONObject yqs = jobInfo.optJSONObject("appraise");
            // The extra keys are written into the appraise object itself. Visibility depends on
            // the *_avg_str fields, while the text is built from the start and end fields. For
            // example, start "4.5" and end "5" give "薪资相符度：4.5/5" with 4.5 in orange.
            if (yqs != null) {
                yqs.put("isFromRecruitSchool", isFromSchool);
                yqs.put("station", tvStation.getText());
                yqs.put("job_flag", job_flag);
                yqs.put("company_flag", company_flag);
                //  薪资相符率
                String salary_avg_str = yqs.optString("salary_avg_str");
                tvSalaryPrecise.setVisibility(TextUtils.isEmpty(salary_avg_str) ? View.GONE
                        : View.VISIBLE);
                tvSalaryPrecise.setText(CommonUtils.parseHtml("薪资相符度：<font color=#ff8b00>"
                        + yqs.optString("salary_avg_start_str") + "</font>" + "/"
                        + yqs.optString("salary_avg_end_str")));
                //  职责相符率
                String job_avg_str = yqs.optString("job_avg_str");
                tvPositionPrecise.setVisibility(TextUtils.isEmpty(job_avg_str) ? View.GONE
                        : View.VISIBLE);
                tvPositionPrecise.setText(CommonUtils.parseHtml("职责相符度：<font color=#ff8b00>"
                        + yqs.optString("job_avg_start_str") + "</font>" + "/"
                        + yqs.optString("job_avg_end_str")));
            }

            // 是否已收藏
            jobWasFavor = "1".equals(jobInfo.optString("is_jobfav"));
            share_url = jobInfo.optString("share_url");
            // The icon reflects the server's state on every fill; toggleCollection updates it
            // afterwards without reloading.
            tvCollectionJob.setCompoundDrawablesRelativeWithIntrinsicBounds(0, jobWasFavor ? R.mipmap.details_collection_on_icon : R.mipmap.details_collection_icon, 0, 0);

            // 最多三个号码，没有号码则隐藏拨打电话按钮
            String link_tel = jobInfo.optString("link_tel");
            String link_tel2 = jobInfo.optString("link_tel2");
            String link_tel3 = jobInfo.optString("link_tel3");
            // Empty numbers are skipped, so the list holds the non-empty ones in order: link_tel,
            // then link_tel2, then link_tel3.
            if (!TextUtils.isEmpty(link_tel)) {
                phoneList.add(link_tel);
            }

            if (!TextUtils.isEmpty(link_tel2)) {
                phoneList.add(link_tel2);
            }

            if (!TextUtils.isEmpty(link_tel3)) {
                phoneList.add(link_tel3);
            }

            if (phoneList.size() == 0)
                rlCallPhone.setVisibility(View.GONE);

            int effectStatus = jobInfo.optInt("effect_status");
            // effect_status 0 means the posting no longer recruits. Delivery is disabled with
            // "停止招聘", and chat and call are both hidden, even if numbers were found above.
            if (effectStatus == 0) {
                rlDeliverResume.setBackgroundResource(R.drawable.btn_td_gary_shape);
                rlDeliverResume.setEnabled(false);
                tvDeliverResume.setText("停止招聘");
                rlChat.setVisibility(View.GONE);
                rlCallPhone.setVisibility(View.GONE);
            } else {
                int status = jobInfo.optInt("can_apply");
                // can_apply 0 shows the button as already delivered. The chat check below still
                // runs for this case.
                if (status == 0) {
                    rlDeliverResume.setBackgroundResource(R.drawable.btn_td_gary_shape);
                    rlDeliverResume.setEnabled(false);
                    tvDeliverResume.setText("已投递");
                }

                boolean canChat = "1".equals(jobInfo.optString("allow_online_talk"));
                if (canChat) {
                    params.put("im_targetUserId", jobInfo.optString("job_qcloud_identifier"));
                    params.put("im_targetUserName", jobInfo.optString("rong_user_name"));
                    params.put("im_targetUserHead", jobInfo.optString("rong_photo"));

                    // The card travels as a JSON string inside params, so ChatActivity receives
                    // chatCardType "1" with the job and resume ids as text.
                    JSONObject cardInfoJson = new JSONObject();
                    cardInfoJson.put("chatCardType", "1");
                    cardInfoJson.put("job_id", job_id);
                    cardInfoJson.put("resume_id", jobInfo.optString("resume_id"));
                    params.put("cardInfo", cardInfoJson.toString());
                    rlChat.setVisibility(View.VISIBLE);
                } else {
                    rlChat.setVisibility(View.GONE);
                }
            }

            // Each area and job-sort pair is stored into StatParams under its own key only when
            // both code and name are non-empty, as a JSON object with "code" and "name".
            JSONObject spreadInfo = jobInfo.optJSONObject("other_data");
            String area_id = spreadInfo.optString("area_id");
            String area_name = spreadInfo.optString("area_name");

            String jobsort = spreadInfo.optString("jobsort");
            String jobsort_name = spreadInfo.optString("jobsort_name");

            if (!TextUtils.isEmpty(area_id) && !TextUtils.isEmpty(area_name)) {
                JSONObject areaJson = new JSONObject();
                areaJson.put("code", area_id);
                areaJson.put("name", area_name);
                StatParams.put("13", areaJson.toString());
            }

            if (!TextUtils.isEmpty(jobsort) && !TextUtils.isEmpty(jobsort_name)) {
                JSONObject jobSortJson = new JSONObject();
                jobSortJson.put("code", jobsort);
                jobSortJson.put("name", jobsort_name);
                StatParams.put("14", jobSortJson.toString());
            }

            // 推广职位点击统计
            reportSpreadClick();

        } catch (JSONException e1) {
            ExceptionLog.logMessage(e1.getLocalizedMessage());
        }
    }

    /**
     * Resets both views first, so each call starts from label shown and notice hidden. Types "2",
     * "-1", "6" and "5" keep the label with a type icon, and "3" and "4" swap the label for the
     * notice text. Any other value hides both.
     */
    private void setRecruitTypeLabel(String recruitTypeFlag, String recruitTypeText) {
        tvRecruitNotice.setVisibility(View.GONE);
        tvRecruitLabel.setVisibility(View.VISIBLE);
        tvRecruitLabel.setText(recruitTypeText);
        if ("2".equals(recruitTypeFlag)) {// 中介
            tvRecruitLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.home_intermediary_img, 0, 0, 0);
        } else if ("3".equals(recruitTypeFlag)) {
            tvRecruitLabel.setVisibility(View.GONE);
            tvRecruitNotice.setVisibility(View.VISIBLE);
            setupTrainingNotice(recruitTypeFlag);
        } else if ("-1".equals(recruitTypeFlag)) {//代招
            tvRecruitLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.home_generation_img, 0, 0, 0);
        } else if ("6".equals(recruitTypeFlag)) {//猎头
            tvRecruitLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.lietou, 0, 0, 0);
        } else if ("5".equals(recruitTypeFlag)) {
            tvRecruitLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.buzhaosheng, 0, 0, 0);
        } else if ("4".equals(recruitTypeFlag)) {
            tvRecruitLabel.setVisibility(View.GONE);
            tvRecruitNotice.setVisibility(View.VISIBLE);
            setupTrainingNotice(recruitTypeFlag);
        } else {
            tvRecruitLabel.setVisibility(View.GONE);
            tvRecruitNotice.setVisibility(View.GONE);
        }
    }

    /**
     * 培训或代招提示
     */
    private void setupTrainingNotice(String recruitTypeFlag) {
        // Characters from index 35 to the end open the job help page through X5WebView. The string
        // resource must be at least 35 characters long, or setSpan throws. LinkMovementMethod is
        // required for the ClickableSpan to receive taps.
        if ("3".equals(recruitTypeFlag)) {
            String text = getActivity().getResources().getString(R.string.position_peixun);
            SpannableString spanText = new SpannableString(text);
            spanText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    CommonUtils.launchActivityWithExtra(getActivity(), X5WebView.class, "url", AppConfig.buildMobileUrl() + "appjobhelp");
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(true);//下划线
                    ds.setColor(ContextCompat.getColor(getActivity(), R.color.color_ff0000));
                }
            }, 35, spanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvRecruitNotice.setText(spanText);
            tvRecruitNotice.setMovementMethod(LinkMovementMethod.getInstance());
        } else if ("4".equals(recruitTypeFlag)) {
            // Type "4" gets plain notice text with no clickable part.
            tvRecruitNotice.setText(getActivity().getResources().getString(R.string.position_daizhao));
        }
    }

    public void shareJob() {
        // The share title joins the current view texts. Company A, station B and salary C give
        // "A诚招B,月薪C", so it reflects whatever fillJobDetail last displayed.
        MiStatInterface.recordCountEvent("汇博分享职位", "hubo_job_detail_share");
        String title = customTextImageMix_companyName.getText() + "诚招" + tvStation.getText() + ",月薪"+ tvSalary.getText();
        ShareDialog shareDialog = new ShareDialog(this.getActivity(),
                customTextImageMix_companyName.getText(), icon, title, share_url, "1");
        shareDialog.show();
        shareDialog.setCallback(new ShareDialog.ShareCallback() {

            @Override
            public void onBaguaClick() {
                // Only the gossip option is handled here; the dialog handles the other share
                // targets itself.
                showLoading("分享中...");
                // ll_allLayout is captured 1000 ms after the loading dialog appears. The capture
                // overwrites HEAD_TEMP_PATH.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 生成截图并保存在本地缓存
                        Bitmap bitmap = ImageUtils.captureView(ll_allLayout);
                        if (ImageUtils.saveJpegWithLimit(bitmap,
                                PhotoSelectAndUploadUtils.HEAD_TEMP_PATH, 150)) {
                            // 成功后跳转到八卦页面
                            HashMap<String, String> data = new HashMap<>();
                            data.put("whichPage", "JobDetailFragment");
                            data.put("imagePath", PhotoSelectAndUploadUtils.HEAD_TEMP_PATH);
                            data.put("param_ids", job_id);
                            data.put("gossip_type", "1");

                            Intent intent = new Intent(getActivity(),
                                    GossipReleaseActivity.class);
                            intent.putExtra("param_map", data);
                            // Request code 258 is not handled in onActivityResult, so nothing on
                            // this page changes when the gossip screen returns.
                            startActivityForResult(intent, 258);
                        }

                        // Runs whether or not the save succeeded, so the loading dialog never
                        // outlives the attempt.
                        dismissLoading();
                    }
                }, 1000);
            }
        });

    }

    /**
     * Requires login. The endpoint follows jobWasFavor: del_job_favourite when it is true,
     * do_job_favour otherwise. The flag, toast and icon change only when success is true. A reply
     * without success or msg throws JSONException, which is only logged.
     */
    public void toggleCollection() {

        if (TextUtils.isEmpty(AppPreferences.getTokens())) {
            CommonUtils.launchActivity(getActivity(), LoginActivity.class);
        } else {
            MiStatInterface.recordCountEvent("汇博收藏职位", "hubo_job_detail_collection");
            String view = jobWasFavor ? "del_job_favourite" : "do_job_favour";
            ApiClient.request(getActivity(), view + "&job_flag=" + job_flag, null,
                    new StringCallback() {
                        @Override
                        public void onResult(String result) {
                            try {
                                JSONObject json = new JSONObject(result);
                                if (json.getBoolean("success")) {
                                    jobWasFavor = !jobWasFavor;
                                    ToastUtils.showToast(jobWasFavor ? "收藏成功!" : "取消收藏成功!");

                                    tvCollectionJob.setCompoundDrawablesRelativeWithIntrinsicBounds(0, jobWasFavor ? R.mipmap.details_collection_on_icon : R.mipmap.details_collection_icon, 0, 0);

                                } else {
                                    ToastUtils.showToast(json.getString("msg"));
                                }
                            } catch (JSONException e) {
                                ExceptionLog.logMessage(e.getLocalizedMessage());
                            }
                        }
                    });
        }
    }

    /**
     * Runs in order: login check, then resume check, then an optional warning for recruit type
     * "3", then deliverResume. The stored "no full prompt" preference becomes the force flag of
     * that first attempt.
     */
    public void onDeliverResumeClick() {

        // 如果没有登录去登录获取token
        if (TextUtils.isEmpty(AppPreferences.getTokens())) {
            CommonUtils.launchActivity(getActivity(), LoginActivity.class);
        } else if (!AppPreferences.getResumeFlag()) {
            CommonHintDialog tipDialog = new CommonHintDialog(getActivity(), "没有可投递的简历，您可以：\n1、先将该职位收藏起来\n2、立即创建简历进行投递",
                    "创建简历", "收藏职位");
            tipDialog.show();
            tipDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                @Override
                public void onConfirm() {
                    Intent intent = new Intent(getActivity(),
                            AppPreferences.getChange() ? BlueCreateAndEditResumeActivity.class
                                    : ResumeBaseInfoActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onCancel() {
                    // The "收藏职位" button only ever adds a favourite; if the job is already
                    // collected it does nothing rather than remove it.
                    if (!jobWasFavor) {
                        toggleCollection();
                    }
                }
            });
        } else {
            if ("3".equals(recruitTypeLabel)) {
                CommonHintDialog tipDialog = new CommonHintDialog(getActivity(),
                        "该企业为假招聘转招生机构，面试时可能会要求参与岗前付费培训，您确定要继续投递简历吗？", "继续投递", "取消");
                tipDialog.show();
                tipDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                    @Override
                    public void onConfirm() {
                        deliverResume(AppPreferences.getJobDetailResumeNoFullPrompt());
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            } else {
                deliverResume(AppPreferences.getJobDetailResumeNoFullPrompt());
            }
        }
    }

    /**
     * 服务端要求提示时，按设置决定是否先弹窗，再强制投递
     */
    private void deliverResumeIfNeeded() {
        if (!AppPreferences.getJobDetailResumeNoFullPrompt()) {
            DeliverResumeDialog deliverDialog = new DeliverResumeDialog(getActivity());
            deliverDialog.show();
            deliverDialog.setListener(new DeliverResumeDialog.ActionListener() {

                @Override
                public void onConfirm() {
                    // 直接投递简历
                    deliverResume(true);
                }

                @Override
                public void onCancel() {
                    CommonUtils.launchActivity(getActivity(), AppPreferences.getChange() ? BlueCreateAndEditResumeActivity.class :
                            ResumeEditActivity.class);
                }
            });
        } else {
            deliverResume(true);
        }
    }

    /**
     * Deliver resume.
     *
     * @param must_apply 是否强制投递,true：强制投递
     */
    public void deliverResume(boolean must_apply) {
        mCardInfo.clear();
        mCardInfo.put("job_flag", job_flag);
        mCardInfo.put("is_recommend", ((JobDetailSlideActivity) getActivity()).getIsRecommend());
        mCardInfo.put("code", job_flag);
        // 强制投递或 AppPreferences.getChange() 为真时 must_apply=1
        mCardInfo.put("must_apply", (must_apply || AppPreferences.getChange()) ? "1" : "0");
        showLoading("投递中...");
        ApiClient.request(getActivity(), "deliver_resume", mCardInfo, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // msg is read with getString before success is checked, so a reply without msg
                    // lands in the catch with the generic failure toast.
                    String msg = json.getString("msg");
                    if (json.getBoolean("success")) {
                        JSONObject obj = json.getJSONObject("data");
                        String needNotice = obj.optString("need_notice");
                        // need_notice "1" means the server wants confirmation first. The button is
                        // not marked delivered on this path, and the prompt chain in
                        // deliverResumeIfNeeded takes over.
                        if (needNotice.equals("1")) {
                            deliverResumeIfNeeded();
                        } else {
                            // 显示投递统计弹窗
                            if ("1".equals(obj.optString("is_show_job_apply_count"))) {
                                new ResumeSuccessDialog(getActivity(), obj).show();
                            }

                            // After a plain success the button is greyed, disabled and labelled
                            // "已投递", matching the state fillJobDetail shows for can_apply 0.
                            rlDeliverResume.setBackgroundResource(R.drawable.btn_td_gary_shape);
                            rlDeliverResume.setEnabled(false);
                            tvDeliverResume.setText("已投递");

                            ToastUtils.showToast(msg);
                        }
                    } else {
                        // Both failure paths re-enable the button, so the user can try again.
                        rlDeliverResume.setEnabled(true);
                        ToastUtils.showToast(msg);
                    }
                } catch (Exception e) {
                    rlDeliverResume.setEnabled(true);
                    e.printStackTrace();
                    ToastUtils.showToast("投递简历失败");
                } finally {
                    // The loading dialog opened before the request is closed on every path,
                    // including exceptions.
                    dismissLoading();
                }
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The pager calls this as pages swipe in and out, possibly before the view exists. The
        // share flag is pushed only while attached, and promotion reporting re-checks its own
        // conditions.
        super.setUserVisibleHint(isVisibleToUser);
        reportSpreadClick();
        if (getActivity() != null) {
            ((JobDetailSlideActivity) getActivity())
                    .setShareVisible(scrollview.getVisibility() == View.VISIBLE ? true : false, getUserVisibleHint());
        }

        // 记录当前可见的职位
        if (isVisibleToUser && !TextUtils.isEmpty(job_flag)) {
            StatParams.putFlag(job_flag);
            SearchHistoryUtils.saveKeyword(job_flag);
        }
    }

    /**
     * Reports a promotion click only when a spread_id exists, the page is visible and the content
     * is shown. The null callback ignores the reply. Both callers can run for one page, so the
     * report repeats each time the loaded page becomes visible again.
     */
    private void reportSpreadClick() {
        if (!TextUtils.isEmpty(spreadId) && getUserVisibleHint() && (scrollview.getVisibility() == View.VISIBLE)) {
            ApiClient.request(getActivity(), "spread_job_click&spread_id=" + spreadId, null, null);
        }
    }

    private void showMobileBindDialog() {
        // Asks for a phone number only from a logged-in user with no stored phone, and only on the
        // visible, loaded page. It is called from fillJobDetail and onResume, so it reappears on
        // each resume until a number is saved.
        if (getUserVisibleHint() && (scrollview.getVisibility() == View.VISIBLE) && TextUtils.isEmpty(AppPreferences.getPhone()) && !TextUtils.isEmpty(AppPreferences.getTokens())) {
            final CompletePhoneDialog completePhoneDialog = new CompletePhoneDialog(getActivity());
            completePhoneDialog.setListener(new CompletePhoneDialog.CompletePhoneDialogListener() {

                @Override
                public void onSubmit(final String mobile, String code) {
                    // Local map that hides the chat params field; it carries only the mobile
                    // number and the verification code.
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", mobile);
                    params.put("vcode", code);
                    showLoading("加载中");
                    ApiClient.request(getActivity(), "save_mobile", params, new StringCallback() {
                        @Override
                        public void onResult(String result) {
                            try {
                                JSONObject json = new JSONObject(result);

                                // Only success stores the number, which stops later checks from
                                // showing the dialog again, and closes it. On failure the dialog
                                // stays open with the server's message.
                                if (json.optBoolean("success")) {
                                    ToastUtils.showToast(json.optString("msg"));
                                    AppPreferences.setPhone(mobile);
                                    completePhoneDialog.dismiss();
                                } else {
                                    ToastUtils.showToast(json.optString("msg"));
                                }

                            } catch (Exception e) {
                                ExceptionLog.logMessage(e.getLocalizedMessage());
                            } finally {
                                dismissLoading();
                            }
                        }
                    });

                }

                @Override
                public void onCancel() {
                    // Cancelling finishes the whole host activity, so the job details cannot be
                    // viewed without binding a phone.
                    getActivity().finish();

                }
            });
            completePhoneDialog.show();

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MiStatInterface.recordPageStart(getActivity(), "职位详情");
        // The null check covers a resume before initData has created the manager; normally
        // onCreateView has already run.
        if (manager != null) {
            manager.startListening();
        }
        showMobileBindDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        MiStatInterface.recordPageEnd();
        // Stops detection while paused, so screenshots taken elsewhere do not trigger this page's
        // preview.
        if (manager != null) {
            manager.stopListening();
        }
    }

}
