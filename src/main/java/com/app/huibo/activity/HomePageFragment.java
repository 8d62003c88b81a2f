/*
 * Shows the home screen: a list of recommended jobs under a header that holds an advert carousel,
 * shortcut entries, a footprint line of saved keywords read from a file, and resume prompts.
 * onCreateView inflates and caches one root view. updatePageData then requests user info and
 * adverts through requestHomeData, and reloads recommendations when the stored city code differs
 * from currentCity or the list is empty. requestRecommendJobs pages through the job_recommend
 * endpoint by pageIndex: swipe-down resets it to 1 and up-pull advances it. It fills recommendJobs
 * and the parallel jobParamsList that handleLoadResult, the adapter and onJobClick read. Entries
 * that need login open LoginActivity with a request code, and onActivityResult opens the target
 * once a token exists.
 */
package com.app.huibo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.RecommendJobAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.BatchDeliveryHelper;
import com.app.huibo.utils.ClickSpan;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.JumpRouter;
import com.app.huibo.utils.PermissionManager;
import com.app.huibo.widget.AdvertGallery;
import com.app.huibo.widget.ClearZujiDialog;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.RefreshResumeDialog;
import com.app.huibo.widget.SListView;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click handler and as the adapter's job-click, permission and batch-delivery
 * listener, so each of those callbacks arrives in a method of this class.
 */
public class HomePageFragment extends BaseFragment implements RecommendJobAdapter.OnJobClickListener, PermissionManager.PermissionCallback, BatchDeliveryHelper.DeliveryCallback {
	/**
	 * Static, so once the close icon clears it, the hidden-resume banner stays off for every
	 * instance until the process restarts; showHideResumePrompt checks it before showing.
	 */
	public static boolean hideResumePromptEnabled = true;
	private BatchDeliveryHelper batchDeliveryHelper;
	private View rootView;
	private TextView loadingRecommendText, footPrintText, hideResumePromptText, selectLocationText, jobFairText;
	private RelativeLayout advertGalleryLayout, hideResumePromptLayout, loadingRecommendLayout;
	private LinearLayout advertPointLayout, footPrintLayout;
	private ImageView loadingProgressImage;
	private AdvertGallery advertGallery;
	private ClearZujiDialog clearFootPrintDialog = null;
	private SListView listView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private RecommendJobAdapter adapter = null;
	/**
	 * Holds one entry per job in recommendJobs, in the same order, with the parameters the detail
	 * screen needs; it is cleared and filled together with recommendJobs and passed whole in
	 * onJobClick.
	 */
	private ArrayList<HashMap<String, String>> jobParamsList = new ArrayList<HashMap<String, String>>();
	private List<JSONObject> recommendJobs = new ArrayList<JSONObject>();
	private List<String> advertPictures = new ArrayList<String>();// 存放广告轮播图图片路径的集合
	/**
	 * Raw advert objects kept in the same order as advertPictures, so a carousel click at position
	 * i looks up advertItems.get(i) for JumpRouter.
	 */
	private List<JSONObject> advertItems = new ArrayList<JSONObject>();
	/**
	 * Reused for every recommend request: initRequestParams fills the base keys once, and
	 * requestRecommendJobs overwrites the paging and flag keys before each call.
	 */
	private HashMap<String, String> requestParams = new HashMap<String, String>();// 设置存放请求参数的Map集合
	/**
	 * Holds the type 5 block from home_data; null means adverts must be fetched, and
	 * updatePageData resets it to null when the city changes.
	 */
	private JSONObject advertData = null;
	/**
	 * Taken from the page object of page 1 responses and handed to the adapter with each refresh.
	 */
	private JSONObject spreadBrand;
	/**
	 * City code the shown data was loaded for; updatePageData compares it with the stored
	 * preference to detect a city switch.
	 */
	private String currentCity = "";// 当前城市
	/**
	 * True while a home_data request is in flight; requestHomeData returns at once while it is
	 * set, and the callback's finally block clears it.
	 */
	private boolean isLoadingHomeData = false;
	// 请求码
	private final int jobDetailRequestCode;
	private final int selectLocationRequestCode;
	private final int editIntentionRequestCode;
	private final int resumePrivacyRequestCode;
	private final int partTimeLoginRequestCode;
	private final int whoLookLoginRequestCode;
	private final int deliverRecordLoginRequestCode;
	private final int collectionLoginRequestCode;
	private final int gossipLoginRequestCode;

	public HomePageFragment() {
		super();
		// Each request code is distinct, so onActivityResult can tell which launched screen or
		// login flow is returning.
		jobDetailRequestCode = 260;
		selectLocationRequestCode = 273;
		editIntentionRequestCode = 274;
		resumePrivacyRequestCode = 262;
		partTimeLoginRequestCode = 1313;
		whoLookLoginRequestCode = 1314;
		deliverRecordLoginRequestCode = 1315;
		collectionLoginRequestCode = 1316;
		gossipLoginRequestCode = 1317;
	}// HomePageFragment方法结束

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built and the first recommend request is sent only on the first call; later
		// calls reuse the cached view and its loaded data.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_home_page, null);
			initView();
			initRequestParams();
			requestRecommendJobs();
		}
		// A cached view can still be attached to its old container, and adding a view that already
		// has a parent throws, so it is detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		// Runs on every creation to pick up city, login or resume changes made while the view was
		// away.
		updatePageData();
		return rootView;
	}// onCreateView方法结束

	private void initView() {
		// Created first because initListView passes it to the adapter and the end of this method
		// wires it to the list.
		batchDeliveryHelper = new BatchDeliveryHelper();
		listView = (SListView) findChildView(rootView, R.id.listView);
		selectLocationText = (TextView) findChildView(rootView, R.id.tv_selectLocation);
		selectLocationText.setOnClickListener(this);
		findChildView(rootView, R.id.rl_search).setOnClickListener(this);
		findChildView(rootView, R.id.iv_switchToBlue).setOnClickListener(this);
		findChildView(rootView, R.id.iv_scan).setOnClickListener(this);
		initHeaderView();
		initListView();
		showLoadingState();
		// Records the city the first load is for, so updatePageData sees no city change on the
		// first show.
		currentCity = AppPreferences.getHistoryLocationCityCode();
		// Passes this fragment as the delivery callback, so onSuccess, showMessage and onFinished
		// receive the helper's progress and results.
		batchDeliveryHelper.init(getActivity(),rootView, listView, this);

	}// initView方法结束

	private void initHeaderView() {
		// The header is inflated separately and added to the list so it scrolls with the jobs; its
		// clickable children route to this fragment's onClick.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_home_page_header, null);
		advertGallery = (AdvertGallery) findChildView(view, R.id.advertGallery);// 获取轮播控件
		advertPointLayout = (LinearLayout) findChildView(view, R.id.ll_advertGalleryOvalPoint);// 获取圆点
		loadingProgressImage = (ImageView) findChildView(view, R.id.iv_loadingRecommendPositionProgress);
		footPrintText = (TextView) findChildView(view, R.id.tv_footPrint);
		loadingRecommendText = (TextView) findChildView(view, R.id.tv_loadingRecommendPosition);
		hideResumePromptText = (TextView) findChildView(view, R.id.tv_hideResumePrompt);
		findChildViewWithClick(view, R.id.tv_graduation, true);
		findChildViewWithClick(view, R.id.tv_allJob, true);
		jobFairText = (TextView) findChildViewWithClick(view, R.id.tv_jobFair, true);
		footPrintLayout = (LinearLayout) findChildView(view, R.id.ll_footPrint);
		advertGalleryLayout = (RelativeLayout) findChildView(view, R.id.rl_advertGallery);
		loadingRecommendLayout = (RelativeLayout) findChildViewWithClick(view, R.id.rl_loadingRecommendPosition, true);
		hideResumePromptLayout = (RelativeLayout) findChildView(view, R.id.rl_hideResumePrompt);
		findChildViewWithClick(view, R.id.iv_goneHideResume, true);
		findChildViewWithClick(view, R.id.tv_jobClassification, true);
		findChildViewWithClick(view, R.id.tv_nearWork, true);
		findChildViewWithClick(view, R.id.ll_clearFootPrint, true);
		findChildViewWithClick(view, R.id.iv_editRecommendCond, true);
		findChildViewWithClick(view, R.id.tv_whoLook, true);
		findChildViewWithClick(view, R.id.tv_deliverRecord, true);
		findChildViewWithClick(view, R.id.tv_collectionPosition, true);
		findChildViewWithClick(view, R.id.tv_gossip, true);
		findChildViewWithClick(view, R.id.tv_partTimeWork, true);
		listView.addHeaderView(view);
	}// initHeaderView方法结束

	private void initListView() {
		swipeRefreshLayout = (SwipeRefreshLayout) findChildView(rootView, R.id.swipeRefreshLayout);
		listView.setSwipeRefreshLayout(swipeRefreshLayout);
		// The adapter reports job taps back through onJobClick and shares the batch helper's
		// selection state.
		adapter = new RecommendJobAdapter(getActivity(), this, batchDeliveryHelper);
		listView.setAdapter(adapter);

		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeRefreshLayout.setRefreshing(true);
				// Swipe-down restarts from page 1 with an empty update flag, so the response's
				// time value becomes the new flag for the pages after it.
				defaultText = "";
				pageIndex = 1;
				requestRecommendJobs();
			}// onRefresh方法结束
		});

		listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {

			@Override
			public void onRefresh() {
				// Up-pull asks for the next page; requestRecommendJobs steps pageIndex back if
				// that page fails. Example: page 3 fails, pageIndex returns to 2, and the next
				// pull asks for 3 again.
				pageIndex++;
				requestRecommendJobs();
			}// onRefresh方法结束
		});
	}// initListView方法结束

	private void updatePageData() {
		// type is a comma list sent to home_data; user info is always asked for, and adverts are
		// added only when none are held or the city changed.
		String type = "1";// 1 请求用户信息
		if (advertData == null) {
			advertGalleryLayout.setVisibility(View.GONE);
			type = type + ",5";// 广告数据如果为空值，那么就再请求一次
		} else {// 如果广告数据不为空，那么就对比当前城市，看是否需要重新请求数据
			// With the same city, the stored adverts are still valid and are redrawn without a
			// request.
			if (currentCity.equals(AppPreferences.getHistoryLocationCityCode())) {
				showAdvertGallery();
			} else {
				advertGalleryLayout.setVisibility(View.GONE);
				// A new city invalidates the adverts, so they are dropped and type becomes "1,5"
				// to fetch them again.
				advertData = null;
				type = type + ",5";
			}// if条件判断结束
		}// if条件判断结束
		// type = 1 代表用户信息，type = 5 代表广告图片
		updateJobFairVisibility();
		updateResumePrompt();
		// showFootPrint only fills the line while its row is still visible, so a footprint row the
		// user closed stays closed.
		showFootPrint();

		// If a home_data call is already running, this call is dropped by the loading flag rather
		// than queued.
		requestHomeData(type);// 请求有关数据
		selectLocationText.setText(AppPreferences.getHistoryLocationCityName());
		// 当地址出现变换或者没有推荐职位时，就重新请求数据
		if (!currentCity.equals(AppPreferences.getHistoryLocationCityCode()) || (recommendJobs != null && recommendJobs.size() == 0)) {
			// The new code is adopted first, so later calls see no change unless the city moves
			// again; a page 1 reload follows with the loading view shown.
			currentCity = AppPreferences.getHistoryLocationCityCode();
			showLoadingState();
			pageIndex = 1;
			requestRecommendJobs();
		}// if条件判断结束
	}// updatePageData方法结束

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent = null;

		switch (v.getId()) {
		case R.id.iv_switchToBlue:// 切换到蓝领
			// Nothing happens when MainActivity has no instance.
			if (MainActivity.instance != null) {
				AppPreferences.setChange(true);// 切换蓝领
				MainActivity.instance.selectTab(5, false);
			} // if条件判断结束
			break;
		case R.id.ll_clearFootPrint:// 足迹模块
			// The dialog is created once and reused, while its listener is set again on every
			// click.
			if (clearFootPrintDialog == null) {// 清空足迹的Dialog，为空则创建
				clearFootPrintDialog = new ClearZujiDialog(getActivity());
				clearFootPrintDialog.show();
			} else {
				clearFootPrintDialog.show();
			} // if条件判断结束

			clearFootPrintDialog.setListener(new ClearZujiDialog.ClearZujiDialogListener() {

				@Override
				public void onClose() {
					// Closing hides the footprint row; showFootPrint then leaves it untouched
					// because it returns early when the row is not visible.
					footPrintLayout.setVisibility(View.GONE);
				}

				@Override
				public void onClear() {
					CommonHintDialog dialog = new CommonHintDialog(getActivity(), "确定清空足迹");
					dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {

						@Override
						public void onConfirm() {
							// Writing an empty string empties the footprint file, so
							// showFootPrint's empty check skips it later, and the shown text is
							// cleared now.
							FileUtils.writeFile(AppPaths.footprintFile, "");
							footPrintText.setText("");
						}

						@Override
						public void onCancel() {

						}
					});
					dialog.show();
				}
			});
			break;
		case R.id.tv_selectLocation:// 点击切换城市
			MiStatInterface.recordCountEvent("汇博首页地址切换事件", "huibo_click_select_location");
			intent = new Intent(getActivity(), CityLocationActivity.class);
			intent.putExtra("page", "HomePageFragment");
			// The result comes back to onActivityResult, which reruns updatePageData for the
			// chosen city.
			startActivityForResult(intent, selectLocationRequestCode);
			break;
		case R.id.tv_graduation:// 点击进入应届生专区
			// This entry and the intention editor open login without a request code, so nothing
			// resumes automatically after login.
			if (TextUtils.isEmpty(AppPreferences.getTokens())) {// 为空则代表当前没有登录
				CommonUtils.launchActivity(getActivity(), LoginActivity.class);
				break;
			}
			MiStatInterface.recordCountEvent("汇博应届生专区事件", "huibo_click_graduate_event");
			CommonUtils.launchActivity(getActivity(), SchoolRecruitActivity.class);
			break;
		case R.id.rl_loadingRecommendPosition:// 点击刷新按钮，重新加载数据
			// Clearing needReload stops onResume from repeating this reload; the loading view
			// appears only when no jobs are listed, so existing rows stay visible until page 1
			// replaces them.
			AppConfig.needReload = false;
			if ((recommendJobs == null || recommendJobs.size() <= 0)) {
				showLoadingState();
			}
			pageIndex = 1;
			requestRecommendJobs();
			break;
		case R.id.iv_editRecommendCond:// 修改求职意向
			if (TextUtils.isEmpty(AppPreferences.getTokens())) {// 为空的话就代表用户没有登录
				CommonUtils.launchActivity(getActivity(), LoginActivity.class);
				break;
			} // 判断结束

			// A user without a resume is sent to create one instead of editing the intention.
			if (!AppPreferences.getResumeFlag()) {
				CommonUtils.launchActivity(getActivity(), ResumeEditActivity.class);
				break;
			} // if条件判断结束
			MiStatInterface.recordCountEvent("汇博首页修改意向职位", "huibo_click_edit_want_position");
			intent = new Intent(getActivity(), ResumeJobIntentionActivity.class);
			startActivityForResult(intent, editIntentionRequestCode);
			break;
		case R.id.iv_goneHideResume:
			// Clearing the static flag keeps the banner off in later updateResumePrompt calls as
			// well.
			hideResumePromptEnabled = false;
			hideResumePromptLayout.setVisibility(View.GONE);
			break;
		case R.id.rl_search:// 搜索职位
			MiStatInterface.recordCountEvent("汇博首页搜索事件", "huibo_click_home_search");
			CommonUtils.launchActivity(getActivity(), HomePageSearchActivity.class);
			break;
		case R.id.tv_allJob:// 全部职位
			MiStatInterface.recordCountEvent("汇博全部工作事件", "huibo_click_all_job");
			HashMap<String, String> map1 = new HashMap<String, String>();
			map1.put("searchtype", "job");
			CommonUtils.launchActivityWithParams(getActivity(), JobListActivity.class, map1);
			break;
		case R.id.tv_nearWork:// 附近工作
			if (TextUtils.isEmpty(AppPreferences.getTokens())) {// 登录
				// This entry shows a prompt dialog that opens plain LoginActivity on confirm, with
				// no result handling afterwards.
				showLoginPrompt(LoginActivity.class, "对不起，登录之后才能查看", "去登录");
			} else {
				MiStatInterface.recordCountEvent("汇博附近工作点击事件", "huibo_nearwork_event");
				CommonUtils.launchActivity(getActivity(), NearWorkListActivity.class);
			} // if条件判断结束
			break;
		case R.id.tv_collectionPosition:// 收藏职位
			if (TextUtils.isEmpty(AppPreferences.getTokens())) {// 登录
				// Login is launched with its own request code, so onActivityResult can open the
				// collection screen after a successful login.
				CommonUtils.launchActivityForResult(this, LoginActivity.class, collectionLoginRequestCode);
				break;
			}

			CommonUtils.launchActivity(getActivity(), MyCollectionJobActivity.class);
			break;
		case R.id.tv_deliverRecord:// 投递记录
			if (TextUtils.isEmpty(AppPreferences.getTokens())) {// 如果是null或者""，那么就代表没有登录
				CommonUtils.launchActivityForResult(this, LoginActivity.class, deliverRecordLoginRequestCode);
				break;
			}
			MiStatInterface.recordCountEvent("汇博首页投递记录", "huibo_click_deliver_record");
			CommonUtils.launchActivity(getActivity(), ResumeDeliveryRecordActivity.class);
			break;
		case R.id.tv_whoLook:// 谁看过我
			if (TextUtils.isEmpty(AppPreferences.getTokens())) {// 如果是null或者""，那么就代表没有登录
				CommonUtils.launchActivityForResult(this, LoginActivity.class, whoLookLoginRequestCode);
				break;
			}
			MiStatInterface.recordCountEvent("汇博首页谁看过我", "huibo_click_who_look");
			CommonUtils.launchActivity(getActivity(), WhoLookMyResumeActivity.class);
			break;
		case R.id.tv_gossip:// 八卦
			if (TextUtils.isEmpty(AppPreferences.getTokens())) {
				CommonUtils.launchActivityForResult(this, LoginActivity.class, gossipLoginRequestCode);
				break;
			}

			MiStatInterface.recordCountEvent("汇博首页匿名八卦", "huibo_home_gossip");
			CommonUtils.launchActivity(getActivity(), GossipMyPostActivity.class);
			break;
		case R.id.tv_jobFair:// 招聘会入口
			MiStatInterface.recordCountEvent("汇博点击招聘会事件", "huibo_recruitment_event");
			CommonUtils.launchActivity(getActivity(), JobFairActivity.class);
			break;
		case R.id.tv_jobClassification:// 职位分类
			MiStatInterface.recordCountEvent("汇博首页职位分类事件", "huibo_click_job_Classification");
			intent = new Intent(getActivity(), TreeListActivity.class);
			intent.putExtra("comeFromThatActivity", HomePageFragment.class.getSimpleName());
			startActivity(intent);
			break;
		case R.id.iv_scan:// 二维码扫描
			// The callback must be set before the request, since checkPermissionCallBack decides
			// whether to open the scanner.
			PermissionManager.getInstance().setCallback(this);
			PermissionManager.getInstance().requestPermission(getActivity(), PermissionManager.REQUEST_CAMERA);
			break;
		case R.id.tv_partTimeWork:
			if (TextUtils.isEmpty(AppPreferences.getTokens())) {
				CommonUtils.launchActivityForResult(this, LoginActivity.class, partTimeLoginRequestCode);
				break;
			}
			MiStatInterface.recordCountEvent("汇博首页兼职", "huibo_home_part_time_job");
			// Opens the part-time list page in the web view, with the URL built from the mobile
			// base URL.
			CommonUtils.launchActivityWithExtra(getActivity(), X5WebView.class, "url", AppConfig.buildMobileUrl() + "part_list");
			break;
		default:
			break;
		}// switch结束
	}// onClick方法结束

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

		// Each branch handles one request code and returns, so at most one action follows a
		// result.
		if (requestCode == partTimeLoginRequestCode && resultCode == Activity.RESULT_OK) {
			// Login can return OK without a stored token, so the token is checked again before the
			// target opens.
			if (!TextUtils.isEmpty(AppPreferences.getTokens())) {
				CommonUtils.launchActivityWithExtra(getActivity(), X5WebView.class, "url", AppConfig.buildMobileUrl() + "part_list");
			}
			return;
		}// if条件判断结束

		if (requestCode == resumePrivacyRequestCode && resultCode == Activity.RESULT_OK) {// 编辑简历隐私设置回来更新简历提示
			// The prompt is redrawn only when the switch is now public, which makes
			// updateResumePrompt hide the banner.
			if (AppPreferences.getResumeSwitch()) {
				updateResumePrompt();
			}
			return;
		} // 判断结束

        if (requestCode == selectLocationRequestCode && resultCode == Activity.RESULT_OK) {// 切换地址
            updatePageData();
            return;
        }

        if (requestCode == editIntentionRequestCode && resultCode == Activity.RESULT_OK) {// 编辑意向职位需要刷新
            // Same steps as the reload entry in onClick: clear needReload, show loading only when
            // the list is empty, and restart at page 1.
            AppConfig.needReload = false;
            if ((recommendJobs == null || recommendJobs.size() <= 0)) {
                showLoadingState();
            }
            pageIndex = 1;
            requestRecommendJobs();
            return;
        }

        if (requestCode == jobDetailRequestCode && resultCode == Activity.RESULT_OK) {// 职位详情回来需要更新
            // Rows are redrawn from the current data; no new request is made.
            adapter.notifyDataSetChanged();
            return;
        }// if 条件判断结束

        // Login-gated entries reopen their target only when login returned OK and left a token.
        if (requestCode == whoLookLoginRequestCode && resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(AppPreferences.getTokens())) {
            CommonUtils.launchActivity(getActivity(), WhoLookMyResumeActivity.class);
            return;
        }// 谁看过我

        if (requestCode == deliverRecordLoginRequestCode && resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(AppPreferences.getTokens())) {
            CommonUtils.launchActivity(getActivity(), ResumeDeliveryRecordActivity.class);
            return;
        }// 投递记录

        if (requestCode == collectionLoginRequestCode && resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(AppPreferences.getTokens())) {
            CommonUtils.launchActivity(getActivity(), MyCollectionJobActivity.class);
            return;
        }// 收藏记录

        if (requestCode == gossipLoginRequestCode && resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(AppPreferences.getTokens())) {
            CommonUtils.launchActivity(getActivity(), GossipMyPostActivity.class);
            return;
        }// 八卦
    }// onActivityResult方法结束

	/**
	 * 获取广告数据以及获取用户信息等
	 */
	private void requestHomeData(String type) {

		// A call with an empty type, or one made while another home_data call is running, is
		// dropped.
		if (isLoadingHomeData || TextUtils.isEmpty(type)) {
			return;
		} // if条件判断结束
		isLoadingHomeData = true;
		// Example: type "1,5" builds the path home_data&type=1,5.
		String requestUrl = "home_data&type=" + type;
		ApiClient.request(getActivity(), requestUrl, null, new StringCallback() {
			@Override
			public void onResult(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.optBoolean("success")) {
						JSONArray jsonArray = jsonObject.optJSONArray("data");
						// Each array element carries its own type, so user info and advert blocks
						// are handled independently and either may be absent.
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject json = jsonArray.optJSONObject(i);
							int adType = json.optInt("type");
							switch (adType) {
							case 1:
								// Type 1 entries are ignored while logged out, so no resume state
								// is written for a user without a token.
								if (TextUtils.isEmpty(AppPreferences.getTokens())) {// 未登录则不处理用户信息
									break;
								} // 条件判断结束

								JSONObject data = json.optJSONObject("data");
								// An is_open of "1" marks the resume public; any other value,
								// including a missing one, stores false.
								AppPreferences.setResumeSwitch(data.optString("is_open").equals("1"));// 简历是否公开
								AppPreferences.setResumeFlag(data.optBoolean("has_resume"));// 是否拥有简历
								AppConfig.stateStatus = data.optString("state_status");//简历状态
								// stateStatus and canRefresh feed the refresh-dialog condition in
								// updateResumePrompt, which runs right after.
								AppConfig.canRefresh = data.optString("can_refresh");//是否可以刷新
								updateResumePrompt();// 更新简历提示
								break;
							case 5:
								// optJSONObject yields null when data is missing;
								// showAdvertGallery then calls requestHomeData("5"), which returns
								// at once because the loading flag is still set here.
								advertData = json.optJSONObject("data");
								showAdvertGallery();
								break;
							}// switch结束
						}// for条件判断结束
					}// if条件判断结束
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// Cleared in finally, so a parse error does not block later home_data
					// requests.
					isLoadingHomeData = false;
				}
			}
		});
	}// requestHomeData方法结束

	private void refreshResume() {
		ApiClient.request(getActivity(), "refresh_resume&autorefresh_type=0", null, new StringCallback() {

			@Override
			public void onResult(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// getBoolean and getJSONObject throw on missing keys; that lands in the catch,
					// which handles it like a failed refresh.
					if (jsonObject.getBoolean("success")) {
						MiStatInterface.recordCountEvent("汇博刷新简历事件", "hubo_refresh_resume_event");
						JSONObject jsonObject_data = jsonObject.getJSONObject("data");
						boolean complete = jsonObject_data.getBoolean("is_complete");
						if (!complete) {
							// An incomplete resume gets a dialog that can open the resume editor
							// instead of the plain success message.
							showLoginPrompt(ResumeEditActivity.class, "刷新简历成功，系统发现你的简历还不够完善，更完善的简历可以让你获得更多的面试机会哦", "去完善简历");
						} else {
							showMessageDialog("简历刷新成功");
						}
						// A canRefresh of "0" keeps updateResumePrompt from offering the dialog
						// again until a later home_data response sets it.
						AppConfig.canRefresh = "0";
						
					} else {
						// Resetting the stored time to 0 makes notRefreshedToday return true, so
						// the dialog can be offered again after a failed refresh.
						AppPreferences.setRefreshTime(0L);
					} // if条件判断结束
				} catch (Exception e) {
					AppPreferences.setRefreshTime(0L);
					e.getLocalizedMessage();
				}
			}
		});
	}// refreshResume方法结束

	/**
	 * 首页广告需要轮播图方式展示
	 **/
	public void showAdvertGallery() {
		try {
			if (advertData != null) {
				// getJSONArray throws when the inner data array is missing; the catch swallows it
				// and the carousel is left as it was.
				JSONArray json = advertData.getJSONArray("data");
				if (json != null && json.length() > 0) {
					// Both lists are rebuilt in one loop, item before picture, so carousel
					// position i maps to advertItems.get(i).
					advertPictures.clear();
					advertItems.clear();
					for (int i = 0; i < json.length(); i++) {
						JSONObject object = json.getJSONObject(i);
						advertItems.add(object);
						advertPictures.add(object.getString("picture"));
					}
					if (advertPictures.size() > 0) {
						advertGalleryLayout.setVisibility(View.VISIBLE);
						advertGallery.init(getActivity(), advertPictures, 3000, advertPointLayout, R.drawable.dot_focused, R.drawable.dot_normal);
						advertGallery.setMyOnItemClickListener(new AdvertGallery.OnAdvertItemClickListener() {

							@Override
							public void onItemClick(int i) {
								JumpRouter.getInstance().handleJump(getActivity(), advertItems.get(i));
							}
						});
					} else {
						advertGalleryLayout.setVisibility(View.GONE);
					}
				}
			} else {// 没有广告数据
				// With no advert data, an advert-only request is made; its response calls back
				// into this method.
				requestHomeData("5");// 重新去请求广告数据
			}
		} catch (Exception e) {
			e.getLocalizedMessage();
		}
	}// showAdvertGallery方法结束

	/**
	 * 刷新简历的对话框
	 */
	private void showRefreshResumeDialog() {
		// The dialog is shown only while the fragment is marked visible to the user.
		if (!getUserVisibleHint()) return;
		RefreshResumeDialog dialog = new RefreshResumeDialog(getActivity());
		// The time is stored before showing, so notRefreshedToday is false for the rest of the day
		// even if the user does not refresh; refreshResume resets it to 0 on failure.
		AppPreferences.setRefreshTime(System.currentTimeMillis());
		dialog.show();
		dialog.setListener(new RefreshResumeDialog.RefreshListener() {

			@Override
			public void onRefresh() {
				//执行刷新操作
				refreshResume();
			}
		});
	}// showRefreshResumeDialog方法结束

	/**
	 * 设置动画显示
	 */
	private void setLoadingAnim(boolean start) {
		// Assumes the progress image's background is an AnimationDrawable; any other drawable
		// makes this cast throw.
		AnimationDrawable animationDrawable = (AnimationDrawable) loadingProgressImage.getBackground();
		if (start) {
			animationDrawable.start();
		} else {
			animationDrawable.stop();
		}
	}// setLoadingAnim方法结束

	/**
	 * 请求之前的UI操作
	 */
	private void showLoadingState() {
		// The adapter is notified only when rows are actually removed.
		if (recommendJobs.size() > 0) {
			recommendJobs.clear();
			adapter.notifyDataSetChanged();
		} // if条件判断结束
		// Cleared along with recommendJobs so both lists stay the same length.
		jobParamsList.clear();
		loadingRecommendLayout.setVisibility(View.VISIBLE);
		// Removes the error icon that a previous failure put on the text.
		loadingRecommendText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		loadingProgressImage.setVisibility(View.VISIBLE);
		loadingRecommendText.setText("努力加载中...");
		setLoadingAnim(true);
	}// showLoadingState方法结束

	private void handleLoadResult(int load_status) {
		// A failure changes the screen only when no jobs are listed, so a failed later page leaves
		// the shown jobs in place.
		if (load_status == 3) {// 失败
			if ((recommendJobs == null || recommendJobs.size() <= 0)) {
				setLoadingAnim(false);
				loadingRecommendLayout.setVisibility(View.VISIBLE);
				loadingProgressImage.setVisibility(View.GONE);
				// The message depends on connectivity at this moment, not on the cause of the
				// failure.
				loadingRecommendText.setText(CommonUtils.isNetworkConnected() ? "暂无推荐职位" : "网络不给力，请稍后再试");
				// getResources needs the fragment attached, so the icon is set only then.
				if (isAdded())
					loadingRecommendText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.wuwangluox1), null, null, null);
				batchDeliveryHelper.clearSelection();
			}
		} else if (load_status == 2) {// 成功
			if (recommendJobs != null && recommendJobs.size() > 0) {
				setLoadingAnim(false);
				loadingRecommendLayout.setVisibility(View.GONE);
			} else {// 为空的时候要作提示
				// A successful but empty result is treated as a failure. Example: page 1 succeeds
				// with zero jobs while online, and the list shows the 暂无推荐职位 text.
				handleLoadResult(3);
			}
		}
	}// handleLoadResult方法结束

	/**
	 * 提示对话框，确认后跳转到指定界面
	 */
	private void showLoginPrompt(final Class targetClass, String message, String confirmButtonText) {
		// targetClass opens only on confirm; the cancel label is fixed and cancel does nothing.
		CommonHintDialog commonHintDialog = new CommonHintDialog(getActivity(), message, confirmButtonText, "不用了");
		commonHintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {

			@Override
			public void onConfirm() {
				CommonUtils.launchActivity(getActivity(), targetClass);
			}// onConfirm方法结束

			@Override
			public void onCancel() {

			}
		});
		commonHintDialog.show();
	}// showLoginPrompt方法结束

	/**
	 * 完成足迹的显示
	 */
	private void showFootPrint() {
		try {
			// Returns early once the row was closed, leaving its text as it was.
			if (footPrintLayout.getVisibility() != View.VISIBLE)
				return;
			String footprint = FileUtils.readFile(AppPaths.footprintFile);
			if (!TextUtils.isEmpty(footprint)) {
				// Each keyword is followed by four spaces, and the running length is stored as its
				// span end. Example: keywords "A" and "BC" after the 3-character prefix give ends
				// 8 and 14, so the spans are [0,8) and [8,14), and the first span also covers the
				// prefix.
				StringBuilder builder = new StringBuilder("足迹：");
				JSONArray array = new JSONArray(footprint);
				List<Integer> keywordEnds = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject footprintItem = array.optJSONObject(i);
					String keyword = footprintItem.optString("keyword");
					builder.append(keyword);
					builder.append("    ");
					keywordEnds.add(builder.length());
				}
				SpannableString spanString = new SpannableString(builder.toString());
				int start = 0;
				for (int j = 0; j < keywordEnds.size(); j++) {
					// Index j picks the same footprint item whose keyword produced span j, because
					// both loops walk the array in order; the click listener reads it.
					final JSONObject object = array.optJSONObject(j);
					ClickSpan clickSpan = new ClickSpan(Color.parseColor("#999999"));
					clickSpan.setListener(new ClickSpan.SpanClickListener() {
						@Override
						public void onSpanClick() {
							CommonUtils.launchActivityWithParams(getActivity(), JobListActivity.class, CommonUtils.parseSearchParams(object));
						}
					});
					spanString.setSpan(clickSpan, start, keywordEnds.get(j), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					start = keywordEnds.get(j);
				}
				footPrintText.setMovementMethod(LinkMovementMethod.getInstance());
				footPrintText.setText(spanString);
			}
		} catch (Exception e) {
			// Any read or parse error clears the text and deletes the file, so a corrupt footprint
			// file is not parsed again.
			footPrintText.setText("");
			File f = new File(AppPaths.footprintFile);
			if (f.exists()) {
				f.delete();
			}
			e.getLocalizedMessage();
		}
	}// showFootPrint方法结束

	/**
	 * 提示公开已隐藏的简历
	 */
	private void showHideResumePrompt() {
		try {

			// Shown only while the static flag is on and a token exists; otherwise the banner is
			// hidden.
			if (hideResumePromptEnabled && !TextUtils.isEmpty(AppPreferences.getTokens())) {
				hideResumePromptLayout.setVisibility(View.VISIBLE);
				SpannableString spanString = new SpannableString("你的简历已经隐藏, HR不能搜索到你的简历哦! 公开简历");
				ClickSpan clickSpan = new ClickSpan(Color.parseColor("#ff5339"));
				clickSpan.setListener(new ClickSpan.SpanClickListener() {
					@Override
					public void onSpanClick() {
						HashMap<String, String> map = new HashMap<String, String>();
						Intent intent = new Intent(getActivity(), ResumePrivacyOrAutoRefreshActivity.class);
						map.put("whichSwitch", "hideResume");
						map.put("auto_refresh_end_time_text", "");
						intent.putExtra("param_map", map);
						startActivityForResult(intent, resumePrivacyRequestCode);
					}
				});
				// Only the last four characters, the 公开简历 link text, are clickable; a click opens
				// the privacy settings, and the result returns through resumePrivacyRequestCode.
				spanString.setSpan(clickSpan, "你的简历已经隐藏, HR不能搜索到你的简历哦! 公开简历".length() - 4, "你的简历已经隐藏, HR不能搜索到你的简历哦! 公开简历".length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
				hideResumePromptText.setText(spanString);
				hideResumePromptText.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				hideResumePromptLayout.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			hideResumePromptLayout.setVisibility(View.GONE);
			e.getLocalizedMessage();
		}
	}// showHideResumePrompt方法结束

	/**
	 * 更新简历相关的提示
	 */
	private void updateResumePrompt() {
		// Without a token or a resume, the banner is hidden. With a public resume, the banner goes
		// and the refresh dialog is offered only when the resume was not refreshed today,
		// stateStatus is "1" and canRefresh is "1". A hidden resume shows the banner instead.
		if (!TextUtils.isEmpty(AppPreferences.getTokens()) && AppPreferences.getResumeFlag()) {
			if (AppPreferences.getResumeSwitch()) {
				hideResumePromptLayout.setVisibility(View.GONE);
				if (notRefreshedToday() && "1".equals(AppConfig.stateStatus) && "1".equals(AppConfig.canRefresh)) {
					showRefreshResumeDialog();
				}
			} else {
				showHideResumePrompt();
			}
		} else {
			hideResumePromptLayout.setVisibility(View.GONE);
		}
	}// updateResumePrompt方法结束

	/**
	 * 根据城市控制招聘会入口的显示
	 **/
	private void updateJobFairVisibility() {
		String code = AppPreferences.getHistoryLocationCityCode();
		// Only a non-empty city code starting with "03" shows the job fair entry; an empty code
		// hides it.
		boolean isPartTimeWork = (!TextUtils.isEmpty(code) && code.startsWith("03")) ? true : false;
		jobFairText.setVisibility(!isPartTimeWork ? View.GONE : View.VISIBLE);
	}// updateJobFairVisibility方法结束

	/**
	 * 设置请求数据的参数
	 **/
	private void initRequestParams() {
		try {
			// These puts run before any parsing, so a bad guide JSON still leaves the paging keys
			// and job_flags in place.
			requestParams.clear();
			requestParams.put("page_pagesize", "10");
			requestParams.put("page_pageno", "1");
			requestParams.put("offset", "0");
			requestParams.put("job_flags", AppPreferences.getLastJobId());
			String guideJson = AppPreferences.getGuideRecommendData();
			if (!TextUtils.isEmpty(guideJson)) {
				JSONObject object = new JSONObject(guideJson);
				requestParams.put("degree_id", object.optString("degree_id"));
				requestParams.put("start_work", object.optString("start_work"));
				// exp_salary is filled from the guide data's exp_salary_text field.
				requestParams.put("exp_salary", object.optString("exp_salary_text"));
				requestParams.put("exp_jobsort", object.optString("exp_jobsort"));
			}
		} catch (Exception e) {
			e.getLocalizedMessage();
		}
	}// initRequestParams方法结束

	/**
	 * 根据不同的情况完成数据加载以及显示
	 */
	private void requestRecommendJobs() {
		// Paging and flag keys are rewritten on every call, while the guide keys from
		// initRequestParams stay as they were set.
		requestParams.put("page_pageno", "" + pageIndex);
		requestParams.put("page_pagesize", "" + pageSize);
		// defaultText is empty after a swipe refresh and otherwise holds the time value from the
		// last page 1 response.
		requestParams.put("updateflag", defaultText);
		requestParams.put("job_flags", AppPreferences.getLastJobId());
		ApiClient.request(getActivity(), "job_recommend", requestParams, new StringCallback() {
			@Override
			public void onResult(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					boolean success = jsonObject.optBoolean("success");
					int dataSize = 0;
					if (success) {
						// A page 1 response replaces the list, its parameters and the batch
						// selection, and its time value becomes the update flag for later pages.
						if (pageIndex == 1) {// 刷新首页
							defaultText = jsonObject.optString("time");
							recommendJobs.clear();
							jobParamsList.clear();
							batchDeliveryHelper.clearSelection();
						} // if条件判断结束
						JSONArray jsonItems = jsonObject.optJSONArray("data");
						dataSize = jsonItems.length();
						JSONObject page = jsonObject.optJSONObject("page");
						if (pageIndex == 1 && page != null) {
							// getJSONObject throws when spread_brand is missing, which sends the
							// response down the catch path as a failure.
							spreadBrand = page.getJSONObject("spread_brand");
						}
						for (int i = 0; i < dataSize; i++) {
							JSONObject job = jsonItems.optJSONObject(i);
							recommendJobs.add(job);
							HashMap<String, String> myPostParams = new HashMap<>();
							myPostParams.put("company_id", "");
							myPostParams.put("surplus_position_count", "0");
							myPostParams.put("normal_show", "1");
							// getString throws when a job lacks job_flag, which also ends in the
							// catch path.
							myPostParams.put("job_flag", job.getString("job_flag"));
							myPostParams.put("searchtype", "");
							myPostParams.put("spread_id", job.optString("spread_id"));
							jobParamsList.add(myPostParams);
						}
					} // if条件判断结束
					// A failed next page steps pageIndex back so the same page is asked for again;
					// a failed page 1 keeps it at 1.
					if (!success && pageIndex > 1) {
						pageIndex--;
					}
					// Tells the list whether loading worked and whether any rows came back, then
					// updates the loading view.
					listView.onLoadDataOver(success, dataSize > 0);
					handleLoadResult(success ? 2 : 3);
				} catch (JSONException e) {
					if (pageIndex > 1) {
						pageIndex--;
					}
					listView.onLoadDataOver(false, false);
					handleLoadResult(3);
					ExceptionLog.logMessage(e.getLocalizedMessage());
				} finally {
					// Runs after success and failure alike: the swipe spinner stops and the
					// adapter gets the current list, brand and page.
					swipeRefreshLayout.setRefreshing(false);
					adapter.refresh(recommendJobs, spreadBrand, pageIndex);
				}
			}
		});
	}// requestRecommendJobs方法结束

	private boolean notRefreshedToday() {
		long lastRefreshTime = AppPreferences.getRefreshTime();
		// A stored 0 means no refresh was recorded or a failed refresh reset it, and either case
		// counts as not refreshed today.
		if (lastRefreshTime == 0) {
			return true;
		}
		long localTime = System.currentTimeMillis();
		// Compares calendar days in the default time zone, not 24-hour spans. Example: a refresh
		// at 23:50 and a check at 00:10 the next day give different strings, so this returns true.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String lastTime = simpleDateFormat.format(Long.valueOf(lastRefreshTime));
		String currentTime = simpleDateFormat.format(Long.valueOf(localTime));
		return !lastTime.equals(currentTime);
	}
	
	@Override
	public void onJobClick(String id,String spreadId) {
		// The whole parameter list goes along with the tapped job's flag, so the detail screen
		// gets every listed job; the result returns through jobDetailRequestCode.
		Intent intent = new Intent(getActivity(), JobDetailSlideActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", jobParamsList);
		bundle.putString("job_flag", id);
		bundle.putString("spread_id", spreadId);
		bundle.putString("is_recommend","1");
		intent.putExtras(bundle);
		startActivityForResult(intent, jobDetailRequestCode);
	}
	
	@Override
	public void checkPermissionCallBack(Object requester, List<String> deniedPermissions, boolean isAlwaysDenied) {
		// The scanner opens only when AndPermission.hasPermission is true for the list and
		// isAlwaysDenied is also true, once for each CAMERA entry in the list.
		if (com.yanzhenjie.permission.AndPermission.hasPermission((Context) getActivity(), deniedPermissions) && isAlwaysDenied) {
			for (String permission : deniedPermissions) {
				if(permission.equals(android.Manifest.permission.CAMERA)){
					CommonUtils.launchActivity(getActivity(), ErWeiMaScanActivity.class);
				}
			}
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		// 在页面结束代码中添加Mistatistics.recordPageEnd(页面名称);
		MiStatInterface.recordPageEnd();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSuccess() {
		// Called by the batch helper after a delivery; the helper is handed recommendJobs to apply
		// the result, then the rows are redrawn.
		batchDeliveryHelper.handleDeliveryResult(recommendJobs);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void showMessage(String msg) {
		// Shows the helper's message through the base loading display, which onFinished dismisses.
		super.showLoading(msg);
	}

	@Override
	public void onFinished() {
		super.dismissLoading();
	}

	@Override
	public void onResume() {
		super.onResume();
		// 在页面开始代码中添加Mistatistics.recordPageStart(页面名称);
		MiStatInterface.recordPageStart(getActivity(), "首页");
		// The flag is cleared before reloading, so each time it is set it triggers only one page 1
		// reload here.
		if (AppConfig.needReload) {
			AppConfig.needReload = false;
			if ((recommendJobs == null || recommendJobs.size() <= 0)) {
				showLoadingState();
			}
			pageIndex = 1;
			requestRecommendJobs();
		}
	}
}
