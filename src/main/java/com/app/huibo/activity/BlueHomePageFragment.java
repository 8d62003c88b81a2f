/*
 * Runs the simplified home page: a location picker, an advert gallery, a rotating list of
 * recruitment notices, a resume-refresh button with a resume-visibility prompt, and two tabs that
 * switch between recommended positions and hot job categories. Each view creation calls
 * refreshData, which shows cached JSON where it is still valid and collects the missing parts into
 * one home_data request whose callback fills the matching views. The recommended-positions tab
 * first asks LocationHelper for coordinates and then loads positions from simple_job_recommend. A
 * Timer sends a message every five seconds to messageHandler, which rotates the notice text;
 * onPause cancels that timer. Clicks open search, list, web and login screens, and
 * onActivityResult reacts to the login, city-picker and web-page results those screens return.
 */
package com.app.huibo.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.ClickSpan;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.JumpRouter;
import com.app.huibo.utils.LocationHelper;
import com.app.huibo.utils.PermissionManager;
import com.app.huibo.utils.StatParams;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.AdvertGallery;
import com.app.huibo.widget.HomeNoticeDialog;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.JobItemRenderer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.yanzhenjie.permission.AndPermission;

/**
 * 蓝版首页
 */
public class BlueHomePageFragment extends BaseFragment implements PermissionManager.PermissionCallback {
    /**
     * Static, so it holds across fragment instances for the whole process; once the close icon
     * sets it false, refreshData stops showing the resume prompt and stops requesting its data
     * (type 4).
     */
    public static boolean showResumePrompt = true;

    private View rootView;
    private AdvertGallery advertGallery;
    private View refreshDivider;
    private ImageView loadingProgressView;
    private LinearLayout advertDotLayout, hotJobLayout, recruitLayout, recommendTitleLayout, hotJobTitleLayout,
            allHotJobLayout, recommendPositionLayout, recommendPositionContainer, addRecommendItemLayout;
    private RelativeLayout hideResumePromptLayout, advertGalleryLayout, refreshResumeLayout, loadingRecommendLayout,
            moreRecommendLayout;
    private TextView refreshPromptText, refreshResumeText, selectLocationText, hideResumeText, recruitTimeText,
            recruitContentText, switchFullVersionText, recommendTitleText, hotJobTitleText, loadingText;
    private Button civilServantButton, rentalHouseButton, partTimeButton;

    /**
     * Parallel lists: index i of advertPictures is the picture of advertItems[i], so a gallery
     * click position can be mapped back to its full JSON item.
     */
    private List<String> advertPictures = new ArrayList<>();
    private List<JSONObject> advertItems = new ArrayList<>();
    /**
     * Scratch map for building list-screen parameters; onClick clears it at the start of every
     * click, and openResume sends it as its request parameters.
     */
    private HashMap<String, String> queryParams = new HashMap<>();
    /**
     * Query for simple_job_recommend, filled by initSearchParams; the more-positions click and the
     * first-page response add keys to it, and those keys go out with later requests too.
     */
    private HashMap<String, String> recommendParams = new HashMap<>();

    /**
     * Non-null only while the recruit carousel is running; onPause cancels it and sets it to null
     * so startRecruitCarousel can schedule a fresh one.
     */
    private Timer refreshTimer = null;
    /**
     * Despite its name, this indexes recruitTexts: the timer sends it and the handler advances it
     * through 0, 1, 2 and back to 0.
     */
    private int advertIndex = 0;
    /**
     * mapY holds the latitude and mapX the longitude from the last successful location; both stay
     * 0.0 until one arrives.
     */
    private double mapX, mapY;
    /**
     * Always three slots, filled by cycling over however many recruit notices the server returned.
     */
    private String[] recruitTexts = new String[3];
    /**
     * isRequesting stops a second home_data request while one is in flight; isOpeningResume stops
     * repeated open-resume requests until the current one ends.
     */
    private boolean isRequesting = false, isOpeningResume = false;
    /**
     * Set by updateCivilServantVisibility from the city code; it decides whether recruit notices
     * are shown and requested.
     */
    private boolean isPublicServiceMode = false;
    /**
     * The city code the cached adverts were loaded for; refreshData compares it with the current
     * preference to tell whether those adverts are stale.
     */
    private String cityCode = "";
    /**
     * Cached response parts for types 2 and 4; null means the part must be requested again.
     * spreadBrand is kept from the first recommendation page and passed to the job renderer.
     */
    private JSONObject advertJson = null, promptJson = null, spreadBrand;
    private JSONArray recruitJson = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view tree is inflated and set up only once and then reused on later onCreateView
        // calls, so fields and cached data survive while the fragment is kept.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_blue_home_page, null);
            initViews();
            showFullVersionGuide();
            initSearchParams();
            // Starts on the recommended-positions tab; the later loadPositionsByTab call in
            // refreshData relies on this visibility to pick what to load.
            switchTab(true);
            // Both job containers are emptied so the child-count checks in switchTab,
            // loadPositionsByTab and requestLocationAndPositions see no content yet.
            hotJobLayout.removeAllViews();
            addRecommendItemLayout.removeAllViews();
        }
        // A reused view may still be attached to the previous container, and a view can have only
        // one parent, so it is detached before it is returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // Runs on every view creation, not only the first, so coming back to the fragment
        // re-checks the city and re-requests whatever is missing.
        refreshData();
        return rootView;
    }

    private void initViews() {
        // Initial snapshot of the city; refreshData updates it only after it has compared it
        // against the current preference.
        cityCode = AppPreferences.getHistoryLocationCityCode();
        advertGallery = (AdvertGallery) findChildView(rootView, R.id.advertGallery);
        refreshDivider = findChildView(rootView, R.id.view_refreshResumeDivision);
        loadingProgressView = (ImageView) findChildView(rootView, R.id.iv_loadingRecommendPositionProgress);
        recruitLayout = (LinearLayout) findChildView(rootView, R.id.ll_recruit);
        advertDotLayout = (LinearLayout) findChildView(rootView, R.id.ll_advertGalleryOvalPoint);
        hotJobLayout = (LinearLayout) findChildView(rootView, R.id.ll_hotJob);
        recommendTitleLayout = (LinearLayout) findChildView(rootView, R.id.ll_recommendPositionTitle);
        hotJobTitleLayout = (LinearLayout) findChildView(rootView, R.id.ll_hotJobTitle);
        allHotJobLayout = (LinearLayout) findChildView(rootView, R.id.ll_allHotJobLayout);
        recommendPositionLayout = (LinearLayout) findChildView(rootView, R.id.ll_recommendPositionLayout);
        recommendPositionContainer = (LinearLayout) findChildView(rootView, R.id.ll_recommendPosition);
        addRecommendItemLayout = (LinearLayout) findChildView(rootView, R.id.ll_addRecommendPositionItemLayout);
        hideResumePromptLayout = (RelativeLayout) findChildView(rootView, R.id.rl_hideResumePrompt);
        advertGalleryLayout = (RelativeLayout) findChildView(rootView, R.id.rl_advertGallery);
        refreshResumeLayout = (RelativeLayout) findChildView(rootView, R.id.rl_refreshResume);
        loadingRecommendLayout = (RelativeLayout) findChildView(rootView, R.id.rl_loadingRecommendPosition);
        refreshPromptText = (TextView) findChildView(rootView, R.id.tv_refreshResumePrompt);
        refreshResumeText = (TextView) findChildView(rootView, R.id.tv_refreshResume);
        selectLocationText = (TextView) findChildView(rootView, R.id.tv_selectLocation);
        hideResumeText = (TextView) findChildView(rootView, R.id.tv_hideResumePrompt);
        recruitTimeText = (TextView) findChildView(rootView, R.id.tv_recruitTime);
        recruitContentText = (TextView) findChildView(rootView, R.id.tv_recruitContent);
        switchFullVersionText = (TextView) findChildView(rootView, R.id.tv_switchToFullVersion);
        recommendTitleText = (TextView) findChildView(rootView, R.id.tv_recommendPositionTitle);
        hotJobTitleText = (TextView) findChildView(rootView, R.id.tv_hotJobTitle);
        loadingText = (TextView) findChildView(rootView, R.id.tv_loadingRecommendPosition);
        civilServantButton = (Button) findChildView(rootView, R.id.btn_civilServant);
        rentalHouseButton = (Button) findChildView(rootView, R.id.btn_rentalHouse);
        partTimeButton = (Button) findChildView(rootView, R.id.btn_partTimeWork);
        // All listed views share the fragment's onClick, which dispatches on view id.
        recruitLayout.setOnClickListener(this);
        civilServantButton.setOnClickListener(this);
        rentalHouseButton.setOnClickListener(this);
        refreshResumeLayout.setOnClickListener(this);
        switchFullVersionText.setOnClickListener(this);
        selectLocationText.setOnClickListener(this);
        findChildView(rootView, R.id.btn_nearWork).setOnClickListener(this);
        findChildView(rootView, R.id.btn_jiaowuxian).setOnClickListener(this);
        findChildView(rootView, R.id.btn_zhoumoshuangxiu).setOnClickListener(this);
        findChildView(rootView, R.id.btn_roomAndBoard).setOnClickListener(this);
        findChildView(rootView, R.id.btn_gossip).setOnClickListener(this);
        findChildView(rootView, R.id.iv_scan).setOnClickListener(this);
        findChildView(rootView, R.id.iv_goneHideResume).setOnClickListener(this);
        findChildView(rootView, R.id.iv_search).setOnClickListener(this);
        moreRecommendLayout = (RelativeLayout) findChildView(rootView, R.id.rl_moreRecommendPosition);
        moreRecommendLayout.setOnClickListener(this);
        partTimeButton.setOnClickListener(this);
        recommendTitleLayout.setOnClickListener(this);
        hotJobTitleLayout.setOnClickListener(this);
        loadingRecommendLayout.setOnClickListener(this);
    }

    private void refreshData() {
        // Must run first: it sets isPublicServiceMode, which the recruit-notice branch below
        // reads.
        updateCivilServantVisibility();
        // Builds a comma list of home_data types: 1 is always requested, and 2, 3 and 4 are added
        // only when their cached data is missing or stale. For example, a first open in
        // public-service mode with nothing cached and the prompt enabled gives "1,2,3,4".
        String types = "1";
        if (advertJson == null) {
            advertGalleryLayout.setVisibility(View.GONE);
            types = types + ",2";
        } else {
            // Cached adverts are reused only if the city has not changed since they were loaded;
            // after a city change they are dropped and requested again.
            if (cityCode.equals(AppPreferences.getHistoryLocationCityCode())) {
                loadAdverts();
            } else {
                advertGalleryLayout.setVisibility(View.GONE);
                advertJson = null;
                types = types + ",2";
            }
        }
        if (isPublicServiceMode) {
            if (recruitJson != null && recruitJson.length() != 0) {
                startRecruitCarousel();
            } else {
                recruitLayout.setVisibility(View.GONE);
                types = types + ",3";
            }
        }
        // The prompt is drawn from cache only when the resume is public; otherwise the layout is
        // hidden and type 4 is fetched again so the callback can redraw it.
        if (showResumePrompt) {
            if (promptJson != null && AppPreferences.getResumeSwitch()) {
                showResumePromptText();
            } else {
                hideResumePromptLayout.setVisibility(View.GONE);
                types = types + ",4";
            }
        }
        selectLocationText.setText(AppPreferences.getHistoryLocationCityName());
        // Loads content for whichever tab is visible; this is independent of the home_data request
        // below.
        loadPositionsByTab();
        updateRefreshState();
        // If a home_data request is already running, this call is dropped by the isRequesting
        // guard.
        requestHomeData(types);
        // Updated after the city comparison above so the next refreshData compares against the
        // city this pass used.
        cityCode = AppPreferences.getHistoryLocationCityCode();
    }

    @Override
    public void onClick(View v) {
        // Cleared first so no keys from an earlier click reach the next launched screen.
        queryParams.clear();
        // Hot job entries built by JobItemRenderer carry the "blue_hot" tag and their job code
        // under a second tag key; they are handled before the id switch because their ids are not
        // listed there.
        if (v.getTag() != null && v.getTag().toString().equals("blue_hot")) {
            queryParams.put("keyword", "");
            queryParams.put("searchtype", "job");
            queryParams.put("code", (String) v.getTag(R.id.blue_hot_job_code));
            CommonUtils.launchActivityWithParams(getActivity(), BlueJobListActivity.class, queryParams);
            return;
        }
        switch (v.getId()) {
            case R.id.ll_recruit:
                CommonUtils.launchActivity(getActivity(), JobFairActivity.class);
                break;
            case R.id.iv_scan:
                // The scanner opens only from checkPermissionCallBack, after the camera permission
                // result comes back to this fragment.
                PermissionManager.getInstance().setCallback(this);
                PermissionManager.getInstance().requestPermission(getActivity(), PermissionManager.REQUEST_CAMERA);
                break;
            case R.id.btn_nearWork:
                queryParams.put("keyword", "");
                queryParams.put("searchtype", "job");
                queryParams.put("code", "s5");
                CommonUtils.launchActivityWithParams(getActivity(), BlueJobListActivity.class, queryParams);
                break;
            case R.id.btn_jiaowuxian:
                queryParams.put("keyword", "");
                queryParams.put("com_rewards", "01");
                CommonUtils.launchActivityWithParams(getActivity(), BlueJobListActivity.class, queryParams);
                break;
            case R.id.btn_zhoumoshuangxiu:
                queryParams.put("keyword", "");
                queryParams.put("com_rewards", "05");
                CommonUtils.launchActivityWithParams(getActivity(), BlueJobListActivity.class, queryParams);
                break;
            case R.id.btn_roomAndBoard:
                queryParams.put("keyword", "");
                queryParams.put("com_rewards", "03,04");
                CommonUtils.launchActivityWithParams(getActivity(), BlueJobListActivity.class, queryParams);
                break;
            case R.id.btn_gossip:
                CommonUtils.launchActivityWithExtra(getActivity(), GossipMyPostActivity.class, "whichPage",
                        "FindFragmentGossip");
                break;
            case R.id.iv_search:
                CommonUtils.launchActivity(getActivity(), HomePageSearchActivity.class);
                break;
            case R.id.btn_rentalHouse:
                CommonUtils.launchActivity(getActivity(), RentalHouseActivity.class);
                break;
            case R.id.btn_civilServant:
                Intent intentServant = new Intent(getActivity(), X5WebView.class);
                intentServant.putExtra("url", "http://m.recruit.example/index/publicRecruitList/?from=app");
                // Request code 1110 makes onActivityResult restart the recruit carousel, because
                // onPause cancelled the timer while the web page was in front.
                startActivityForResult(intentServant, 1110);
                break;
            case R.id.btn_partTimeWork:
                // Part-time jobs need a login token; without one a dialog offers login, and login
                // returns with code 1313.
                if (TextUtils.isEmpty(AppPreferences.getTokens())) {
                    CommonHintDialog partTimeDialog = new CommonHintDialog(getActivity(), "对不起,登录之后才能查看", "去登录", "取消");
                    partTimeDialog.show();
                    partTimeDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                        @Override
                        public void onConfirm() {
                            Intent intent = new Intent(getActivity(), LoginActivity.class);
                            // If a token exists when this result comes back, onActivityResult goes
                            // straight on to the part-time web page.
                            startActivityForResult(intent, 1313);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                } else {
                    CommonUtils.launchActivityWithExtra(getActivity(), X5WebView.class, "url", AppConfig.buildMobileUrl() +
                            "part_list");
                }
                break;
            case R.id.rl_refreshResume:
                refreshResume();
                break;
            case R.id.tv_selectLocation:
                Intent intentLocation = new Intent(getActivity(), CityLocationActivity.class);
                intentLocation.putExtra("page", "HomePageFragment");
                // Code 273 with RESULT_OK makes onActivityResult call refreshData, which then
                // finds the city changed and reloads the adverts.
                startActivityForResult(intentLocation, 273);
                break;
            case R.id.iv_goneHideResume:
                // Sets the static flag as well as hiding the view, so the prompt stays hidden
                // across refreshes and new fragment instances.
                showResumePrompt = false;
                hideResumePromptLayout.setVisibility(View.GONE);
                break;
            case R.id.tv_switchToFullVersion:
                // Does nothing unless the main activity has published its static instance.
                if (MainActivity.instance != null) {
                    AppPreferences.setChange(false);
                    MainActivity.instance.selectTab(0, false);
                }
                break;
            case R.id.rl_moreRecommendPosition:
                // These keys are put into the shared recommendParams map, so they also go out with
                // later recommendation requests.
                recommendParams.put("comeFromThatActivity", BlueHomePageFragment.class.getSimpleName());
                recommendParams.put("map_x", mapX + "");
                recommendParams.put("map_y", mapY + "");
                CommonUtils.launchActivityWithParams(getActivity(), BlueMorePositionsActivity.class, recommendParams);
                break;
            case R.id.ll_hotJobTitle:
                switchTab(false);
                break;
            case R.id.ll_recommendPositionTitle:
                switchTab(true);
                break;
        }
    }

    /**
     * Reads the bundled raw category JSON and lets JobItemRenderer build the hot job views from
     * its "data" array, passing this fragment as their click listener; if the JSON is empty or
     * malformed, nothing is rendered.
     */
    private void loadJobCategories() {
        String json = FileUtils.readStream(getActivity().getResources().openRawResource(R.raw.blue_job_category));
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONObject(json).getJSONArray("data");
                JobItemRenderer.renderHotJobs(hotJobLayout, getActivity(), jsonArray,this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * types: 1 resume state, 2 adverts, 3 recruit notices, 4 resume prompt
     */
    private void requestHomeData(String types) {
        // Only one request at a time: the flag is set here and cleared in the callback's finally
        // block, and an empty types string sends nothing.
        if (!isRequesting && !TextUtils.isEmpty(types)) {
            isRequesting = true;
            // The route carries the type list as a query string, for example
            // "home_data&type=1,2&is_simple=1".
            String route = "home_data" + "&type=" + types + "&is_simple=1";
            ApiClient.request(getActivity(), route, null, new StringCallback() {
                @Override
                public void onResult(String content) {
                    try {
                        JSONObject obj = new JSONObject(content);
                        // The response data is an array of items, each tagged with the type it
                        // answers, so a single response can fill any mix of sections in any order.
                        if (obj.optBoolean("success")) {
                            JSONArray array = obj.optJSONArray("data");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject item = array.optJSONObject(i);
                                switch (item.optInt("type")) {
                                    case 1:
                                        JSONObject data = item.optJSONObject("data");
                                        // Resume state is applied only while a login token exists,
                                        // so a logged-out response never overwrites the stored
                                        // resume flags.
                                        if (!TextUtils.isEmpty(AppPreferences.getTokens())) {
                                            AppPreferences.setResumeFlag(data.optBoolean("has_resume"));
                                            // Any is_open value other than "0", including a
                                            // missing one, counts as a public resume.
                                            AppPreferences.setResumeSwitch(!data.optString("is_open").equals("0"));
                                            AppConfig.canRefresh = data.optString("can_refresh");
                                            updateRefreshState();
                                        }
                                        break;
                                    case 2:
                                        advertJson = item.optJSONObject("data");
                                        loadAdverts();
                                        break;
                                    case 3:
                                        recruitJson = item.optJSONArray("data");
                                        startRecruitCarousel();
                                        break;
                                    case 4:
                                        promptJson = item.optJSONObject("data");
                                        showResumePromptText();
                                        break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any parse or null error, for example a missing data array, is swallowed,
                        // and items after the failing one are not processed.
                        e.getLocalizedMessage();
                    } finally {
                        // Cleared in finally so a failed response does not block later home_data
                        // requests.
                        isRequesting = false;
                    }
                }
            });
        }
    }

    private void refreshResume() {
        // Checks run in order, and the first failing one shows its dialog: login, an existing
        // resume, a public resume, then the daily allowance. A canRefresh of "0" means already
        // refreshed today; empty or "1" sends the request; any other value does nothing.
        if (TextUtils.isEmpty(AppPreferences.getTokens())) {
            showPromptDialog(LoginActivity.class, "对不起，登录之后才能刷新！", "去登录");
        } else if (!AppPreferences.getResumeFlag()) {
            showPromptDialog(BlueCreateAndEditResumeActivity.class, "您还没有简历，请去创建简历", "去创建");
        } else if (!AppPreferences.getResumeSwitch()) {
            showMessageDialog("您的简历当前状态为隐藏，需要公开后才能刷新");
        } else if (AppConfig.canRefresh.equals("0")) {
            showMessageDialog("对不起，您每天只能刷新一次");
        } else if (TextUtils.isEmpty(AppConfig.canRefresh) || AppConfig.canRefresh.equals("1")) {
            requestRefreshResume();
        }
    }

    private void requestRefreshResume() {
        ApiClient.request(getActivity(), "refresh_resume", null, new StringCallback() {
            @Override
            public void onResult(String content) {
                try {
                    JSONObject obj = new JSONObject(content);
                    // On success the allowance is marked used locally, so the button changes to
                    // the refreshed state without another home_data call.
                    if (obj.getBoolean("success")) {
                        showMessageDialog("刷新简历成功，你现在可以去搜索职位，主动投递，获得更多的面试机会");
                        AppConfig.canRefresh = "0";
                        updateRefreshState();
                    }
                } catch (Exception e) {
                    e.getLocalizedMessage();
                }
            }
        });
    }

    public void loadAdverts() {
        try {
            // Uses the cached advert JSON if present, and otherwise asks home_data for type 2
            // alone.
            if (advertJson != null) {
                parseAdverts(advertJson);
            } else {
                requestHomeData("2");
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    private void startRecruitCarousel() {
        try {
            // With no notices, nothing changes here, and the layout keeps whatever visibility it
            // already had.
            if (recruitJson != null && recruitJson.length() > 0) {
                recruitLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < recruitTexts.length; i++) {
                    // The three slots cycle over the notices: with two notices they hold notice 0,
                    // notice 1, notice 0; with one, all three hold the same notice.
                    recruitTexts[i] = recruitJson.optJSONObject(i % recruitJson.length()).toString();
                }
                // The timer task runs on a background thread, so it only sends advertIndex in a
                // message and leaves all view work to messageHandler. It fires at once and then
                // every 5000 ms.
                if (refreshTimer == null) {
                    refreshTimer = new Timer();
                    refreshTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Message msg = new Message();
                            msg.what = 0x0101;
                            msg.obj = advertIndex;
                            messageHandler.sendMessage(msg);
                        }
                    }, 0, 5000);
                } else {
                    // When the carousel is already running, this branch requests fresh notices
                    // instead of scheduling a second timer; the callback then re-enters this
                    // method and refills the texts.
                    requestHomeData("3");
                }
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    private void showResumePromptText() {
        try {
            // Hidden first, so it stays hidden unless one of the branches below turns it back on.
            hideResumePromptLayout.setVisibility(View.GONE);
            if (showResumePrompt && promptJson != null) {
                String promptText = promptJson.optString("text");
                int promptType = promptJson.optInt("type");
                if (!TextUtils.isEmpty(promptText)) {
                    // Type 1 means the prompt is about the hidden resume: it shows only while the
                    // resume switch is off, and it uses a fixed sentence rather than the server
                    // text.
                    if (promptType == 1) {
                        if (!AppPreferences.getResumeSwitch()) {
                            hideResumePromptLayout.setVisibility(View.VISIBLE);
                            String text = "你的简历已经隐藏, HR不能搜索到你的简历哦! 公开简历";
                            SpannableString ss = new SpannableString(text);
                            ClickSpan clickSpan = new ClickSpan(Color.parseColor("#ff5339"));
                            clickSpan.setListener(new ClickSpan.SpanClickListener() {
                                @Override
                                public void onSpanClick() {
                                    openResume();
                                }
                            });
                            // The clickable span covers the last four characters, the trailing
                            // link label, and clicking it calls openResume; LinkMovementMethod is
                            // needed for the span to receive clicks.
                            ss.setSpan(clickSpan, text.length() - 4, text.length(), Spannable
                                    .SPAN_EXCLUSIVE_INCLUSIVE);
                            hideResumeText.setText(ss);
                            hideResumeText.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                    } else {
                        // Any other type shows the server's text as it is.
                        hideResumePromptLayout.setVisibility(View.VISIBLE);
                        hideResumeText.setText(promptText);
                    }
                } else {
                    hideResumePromptLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    private void parseAdverts(JSONObject obj) throws Exception {
        // getJSONArray throws if "data" is missing; the exception reaches loadAdverts, which
        // swallows it and leaves the gallery as it was.
        JSONArray array = obj.getJSONArray("data");
        if (array != null && array.length() > 0) {
            advertPictures.clear();
            advertItems.clear();
            boolean hasNormalData = false;
            // Items and pictures are appended together so the two lists stay index-aligned; an
            // item without "picture" throws partway through the loop.
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                advertItems.add(json);
                String type = json.getString("picture");
                advertPictures.add(type);
            }
            // An empty array never reaches here, so the gallery is only ever shown from this
            // method, never hidden.
            if (advertPictures.size() > 0) hasNormalData = true;
            showAdvertGallery(hasNormalData);
        }
    }

    private void showAdvertGallery(boolean isNormal) {
        // The divider and the gallery are exclusive: the divider is visible only while the gallery
        // is hidden.
        advertGalleryLayout.setVisibility(isNormal ? View.VISIBLE : View.GONE);
        refreshDivider.setVisibility(isNormal ? View.GONE : View.VISIBLE);
        if (isNormal) startAdvertGallery();
    }

    private void startAdvertGallery() {
        advertGallery.init(getActivity(), advertPictures, 3000, advertDotLayout, R.drawable.dot_focused, R
                .drawable.dot_normal);
        advertGallery.setMyOnItemClickListener(new AdvertGallery.OnAdvertItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position indexes advertItems, which stays aligned with the picture list
                // passed to init.
                JumpRouter.getInstance().handleJump(getActivity(), advertItems.get(position));
            }
        });
    }

    /**
     * Shared login or create-resume dialog: confirming launches the given activity class, and
     * cancelling just closes the dialog.
     */
    private void showPromptDialog(final Class clas, String title, String btnText) {
        CommonHintDialog dialog = new CommonHintDialog(getActivity(), title, btnText, "取消");
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
            @Override
            public void onConfirm() {
                CommonUtils.launchActivity(getActivity(), clas);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void openResume() {
        // Ignores repeated span clicks until the current request finishes or fails.
        if (!isOpeningResume) {
            isOpeningResume = true;
            ToastUtils.showToast("简历公开中");
            ApiClient.request(getActivity(), "set_open&open_mode=1", queryParams, new StringCallback() {
                @Override
                public void onResult(String content) {
                    try {
                        boolean isSuccess = new JSONObject(content).getBoolean("success");
                        if (isSuccess) {
                            AppPreferences.setResumeSwitch(true);
                            ToastUtils.showToast("公开简历成功");
                            Message msg = new Message();
                            msg.what = 0x0102;
                            // The flag stays set for two more seconds; message 0x0102 then hides
                            // the prompt and allows another attempt.
                            messageHandler.sendMessageDelayed(msg, 2000);
                        } else {
                            // Failure clears the flag immediately so the user can tap the link
                            // again.
                            isOpeningResume = false;
                            ToastUtils.showToast("公开简历失败");
                        }
                    } catch (JSONException e) {
                        isOpeningResume = false;
                        e.getLocalizedMessage();
                    }
                }
            });
        }
    }

    /**
     * Created as a field, so it is bound to the thread that constructs the fragment; every view
     * change that comes from the timer or a delayed action goes through it.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0x0101) {
                try {
                    // msg.obj is the advertIndex value when the timer fired; each slot is a JSON
                    // string holding the notice's date and description.
                    JSONObject item = new JSONObject(recruitTexts[(int) msg.obj]);
                    recruitTimeText.setText(item.optString("date"));
                    recruitContentText.setText(item.optString("describe"));
                    // Wraps after the last slot, so with three slots the order is 0, 1, 2, 0 and
                    // so on.
                    if (advertIndex == recruitTexts.length - 1) {
                        advertIndex = 0;
                    } else {
                        advertIndex = advertIndex + 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Sent two seconds after a successful openResume; it hides the prompt and unlocks
            // openResume.
            if (msg.what == 0x0102) {
                AppPreferences.setResumeSwitch(true);
                hideResumePromptLayout.setVisibility(View.GONE);
                isOpeningResume = false;
            }
            return false;
        }
    });

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the carousel while the page is hidden; the timer is set to null so
        // startRecruitCarousel, called from refreshData or from the 1110 result, can create a new
        // one.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
            refreshTimer = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void showFullVersionGuide() {
        // The guide dialog is tied to the full-version switch text and cannot be dismissed by
        // touching outside it.
        if (AppPreferences.getFirstInBlueFlag()) {
            HomeNoticeDialog dialog = new HomeNoticeDialog(getActivity(), switchFullVersionText);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    private void updateRefreshState() {
        // Button states: 3 means refresh is unavailable (not logged in, no resume, or hidden
        // resume), 2 means already refreshed today, and 1 means a refresh is available. Any
        // canRefresh value other than "0", including empty, counts as available.
        if (TextUtils.isEmpty(AppPreferences.getTokens())) {
            updateRefreshButton(3, "登录后才能刷新哦!");
        } else if (!AppPreferences.getResumeFlag()) {
            updateRefreshButton(3, "你还没有创建简历,不能刷新哦!");
        } else if (!AppPreferences.getResumeSwitch()) {
            updateRefreshButton(3, "你还没有公开简历,不能刷新哦!");
        } else if (!AppConfig.canRefresh.equals("0")) {
            updateRefreshButton(1, "每天有一次刷新机会");
        } else {
            updateRefreshButton(2, " 今日已刷新,请明天再来哦!");
        }
    }

    private void updateRefreshButton(int refreshState, String text) {
        // State 1 uses white text and the active background; states 2 and 3 share the grey text
        // and icon and differ only in their background image.
        if (refreshState == 1) {
            refreshResumeText.setTextColor(Color.parseColor("#ffffff"));
            refreshResumeText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap
                    .shuaxinjianli), null, null, null);
            refreshResumeLayout.setBackground(getActivity().getResources().getDrawable(R.drawable
                    .blue_keshuaxinjianli_style));
        } else {
            refreshResumeLayout.setBackground(refreshState == 2 ? getResources().getDrawable(R.mipmap.shuaxinhouanniu)
                    : getResources().getDrawable(R.mipmap.weidenglushuaxinanniu));
            refreshResumeText.setTextColor(Color.parseColor("#999999"));
            refreshResumeText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap
                    .shuaxinhoutubiao), null, null, null);
        }
        refreshPromptText.setText(text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The login result opens the part-time page only if a token now exists; without a token it
        // falls through to the city check, which does not match code 1313.
        if (requestCode == 1313 && !TextUtils.isEmpty(AppPreferences.getTokens())) {
            CommonUtils.launchActivityWithExtra(getActivity(), X5WebView.class, "url", AppConfig.buildMobileUrl() +
                    "part_list");
            return;
        }else if(requestCode == 1110){
            startRecruitCarousel();
            return;
        }
        // Only a confirmed city choice refreshes; a cancelled picker leaves the page unchanged.
        if (requestCode == 273 && resultCode == Activity.RESULT_OK) {
            refreshData();
        }
    }

    private void updateCivilServantVisibility() {
        // Reads the current city preference, not the cached field, so it already reflects a city
        // just picked.
        String cityCode = AppPreferences.getHistoryLocationCityCode();
        // Public-service mode requires a non-empty city code that starts with "03".
        isPublicServiceMode = !TextUtils.isEmpty(cityCode) && cityCode.startsWith("03");
        recruitLayout.setVisibility(isPublicServiceMode ? View.VISIBLE : View.GONE);
        rentalHouseButton.setVisibility(isPublicServiceMode ? View.VISIBLE : View.INVISIBLE);
        civilServantButton.setVisibility(isPublicServiceMode ? View.VISIBLE : View.INVISIBLE);
        // All four views follow the mode: the buttons are INVISIBLE rather than GONE, so they keep
        // their space in the layout, and the notice layout is GONE.
        partTimeButton.setVisibility(!isPublicServiceMode ? View.INVISIBLE : View.VISIBLE);
    }

    private void switchTab(boolean isRecommendPosition) {
        // Selected tab title uses the base colour and the indicator background; the other tab uses
        // dark grey text on white.
        recommendTitleText.setTextColor(ContextCompat.getColor(getActivity(), isRecommendPosition ? R.color
                .base_color : R.color.color_333333));
        hotJobTitleText.setTextColor(ContextCompat.getColor(getActivity(), !isRecommendPosition ? R.color
                .base_color : R.color.color_333333));
        recommendTitleLayout.setBackgroundResource(isRecommendPosition ? R.drawable
                .my_released_house_title_indicator_selected : R.color.color_ffffff);
        hotJobTitleLayout.setBackgroundResource(!isRecommendPosition ? R.drawable
                .my_released_house_title_indicator_selected : R.color.color_ffffff);
        recommendPositionLayout.setVisibility(isRecommendPosition ? View.VISIBLE : View.GONE);
        allHotJobLayout.setVisibility(!isRecommendPosition ? View.VISIBLE : View.GONE);
        // Hot job categories are built only the first time that tab is shown, while its container
        // is still empty.
        if (!isRecommendPosition && hotJobLayout.getChildCount() < 1) {
            loadJobCategories();
        }
    }

    private void updateRecommendState(int flag) {
        // Flags: 1 shows the loading spinner, 2 shows the loaded positions, and 3 shows an empty
        // or no-network message.
        if (flag == 3) {
            // The empty or no-network message appears only while the positions container is
            // hidden, so a failed later request does not cover positions that are already shown.
            if (recommendPositionContainer.getVisibility() == View.GONE) {
                loadingRecommendLayout.setVisibility(View.VISIBLE);
                loadingProgressView.setVisibility(View.GONE);
                loadingText.setText(CommonUtils.isNetworkConnected() ? "暂无推荐职位" : "网络不给力，请稍后再试");
                loadingText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap
                        .wuwangluox1), null, null, null);
            }
        } else {
            if (flag == 1) {
                loadingText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                loadingProgressView.setVisibility(View.VISIBLE);
                loadingText.setText("努力加载中...");
            }
            // The animation runs only in the loading state, and flag 2 hides the loading row and
            // shows the container.
            setLoadingAnimation(flag == 1);
            loadingRecommendLayout.setVisibility(flag == 1 ? View.VISIBLE : View.GONE);
            recommendPositionContainer.setVisibility(flag == 2 ? View.VISIBLE : View.GONE);
        }
    }

    private void setLoadingAnimation(boolean isStart) {
        // Assumes the progress view's background is an AnimationDrawable; any other drawable makes
        // the cast throw.
        AnimationDrawable progress = (AnimationDrawable) loadingProgressView.getBackground();
        if (isStart) {
            progress.start();
            return;
        }
        progress.stop();
    }

    private void loadRecommendPositions() {
        ApiClient.request(getActivity(), "simple_job_recommend", recommendParams, new StringCallback() {
            @Override
            public void onResult(String content) {
                try {
                    JSONObject obj = new JSONObject(content);
                    if (obj.getBoolean("success")) {
                        JSONObject page = obj.optJSONObject("page");
                        String totalCount = page.optString("page_totalnum");
                        // The more-positions entry shows when there are more than 10 results (for
                        // example 25), hides for 1 to 10 (for example 7), and keeps its previous
                        // visibility when the total is 0.
                        if (Integer.valueOf(totalCount) > 10) {
                            moreRecommendLayout.setVisibility(View.VISIBLE);
                        } else if (Integer.valueOf(totalCount) != 0) {
                            moreRecommendLayout.setVisibility(View.GONE);
                        }
                        JSONArray array = obj.optJSONArray("data");
                        if (array != null && array.length() > 0) {
                            // Only the first page stores the server time as updateflag for later
                            // requests and keeps the spread brand block for rendering.
                            if (pageIndex == 1) {
                                recommendParams.put("updateflag", obj.optString("time"));
                                spreadBrand = page.optJSONObject("spread_brand");
                            }
                            // The renderer takes latitude (mapY) before longitude (mapX).
                            JobItemRenderer.renderRecommendJobs(array.toString(), spreadBrand, addRecommendItemLayout,
                                    getActivity(), mapY, mapX);
                            updateRecommendState(2);
                        } else {
                            // An empty data array or a failed response leads to the empty-state
                            // check in updateRecommendState.
                            updateRecommendState(3);
                        }
                    } else {
                        updateRecommendState(3);
                    }
                } catch (JSONException e) {
                    updateRecommendState(3);
                    e.printStackTrace();
                }
            }
        });
    }

    private void initSearchParams() {
        try {
            recommendParams.clear();
            // Defaults to page 1 with 10 items per page and offset 0; the threshold of 10 in
            // loadRecommendPositions matches this page size.
            recommendParams.put("page_pagesize", "10");
            recommendParams.put("page_pageno", "1");
            recommendParams.put("offset", "0");
            String guide = AppPreferences.getGuideRecommendData();
            if (!TextUtils.isEmpty(guide)) {
                JSONObject guideObj = new JSONObject(guide);
                recommendParams.put("degree_id", guideObj.optString("degree_id"));
                recommendParams.put("start_work", guideObj.optString("start_work"));
                // The request key exp_salary is filled from the guide's exp_salary_text field, not
                // from a field of the same name.
                recommendParams.put("exp_salary", guideObj.optString("exp_salary_text"));
                recommendParams.put("exp_jobsort", guideObj.optString("exp_jobsort"));
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    private void requestLocationAndPositions() {
        // The spinner appears only while no positions are rendered, so a reload keeps the old list
        // on screen instead.
        if (addRecommendItemLayout.getChildCount() < 1) {
            updateRecommendState(1);
        }
        LocationHelper.getInstance().requestLocation(getActivity(), new LocationHelper.LocationCallback() {
            @Override
            public void onLocationResult(boolean isLocateSuccess) {
                // Coordinates are updated only on success and only from non-empty values, so a
                // failed lookup keeps the previous (initially 0.0) coordinates.
                if (isLocateSuccess) {
                    String latitude = StatParams.get("1");
                    String longitude = StatParams.get("2");
                    if (!TextUtils.isEmpty(latitude)) {
                        mapY = Double.valueOf(latitude);
                    }
                    if (!TextUtils.isEmpty(longitude)) {
                        mapX = Double.valueOf(longitude);
                    }
                }
                // Positions are requested whether or not location succeeded.
                loadRecommendPositions();
            }
        });
    }

    private void loadPositionsByTab() {
        // Follows whichever tab switchTab made visible; the hot job tab loads only when its
        // container is still empty.
        if (recommendPositionLayout.getVisibility() == View.VISIBLE) {
            requestLocationAndPositions();
        } else if (allHotJobLayout.getVisibility() == View.VISIBLE && hotJobLayout.getChildCount() < 1) {
            loadJobCategories();
        }
    }

    @Override
    public void checkPermissionCallBack(Object object, List<String> requestList, boolean result) {
        // The scanner opens only when the callback reports success, the permissions are actually
        // granted, and the camera permission is among them.
        if (AndPermission.hasPermission((Context) getActivity(), requestList) && result) {
            for (String s : requestList) {
                if (s.equals(Manifest.permission.CAMERA)) {
                    CommonUtils.launchActivity(getActivity(), ErWeiMaScanActivity.class);
                }
            }
        }
    }
}
