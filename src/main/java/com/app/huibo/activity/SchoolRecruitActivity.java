/*
 * Builds the campus recruitment home screen: a list of recommended jobs under a header that holds
 * an advert carousel, quick-entry icons, a famous-company strip and two rotating recruitment
 * headlines. loadData works out which section type codes to fetch, and requestHomeData posts them
 * to school_home_data and routes each returned section to a show method by its type. Advert and
 * headline data are cached in StatParams under keys "11" and "12", so cached sections are drawn at
 * once and left out of the request. Job pages build up in jobList through showRecommendJobs,
 * updateStatusView drives the loading/empty panel in the header, and a Timer feeding a Handler
 * rotates the headlines every 3000 ms while the activity is resumed.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.SchoolRecruitAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.DrawableUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.JumpRouter;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.StatParams;
import com.app.huibo.widget.AdvertGallery;
import com.app.huibo.widget.SListView;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 校园招聘
 */
public class SchoolRecruitActivity extends BaseActivity {
	private SListView listView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private SchoolRecruitAdapter jobListAdapter;
	private View headerView;
	private TextView civilGraduateTextOne, civilGraduateTextTwo, recommendPositionText;
	private ImageView recommendPositionProgress;
	private RelativeLayout advertGalleryLayout, recommendPositionLayout, civilGraduateLayout;
	private LinearLayout advertGalleryPointLayout, addQuickEntryLayout, addFamousCompanyLayout, quickEntryLayout,
			famousCompanyLayout;
	private AdvertGallery advertGallery;

	/**
	 * Passed as the last argument to every CommonUtils.openX5WebView call in this class.
	 */
	private final String defaultFlag = "0";
	/**
	 * Message what value sent by the rolling timer to rollingHandler; the handler ignores any
	 * other value.
	 */
	private final int MSG_ROLLING = 257;
	/**
	 * Request code for ResumeJobIntentionActivity; onActivityResult reloads jobs from page 1 only
	 * when this code comes back with RESULT_OK.
	 */
	private final int REQUEST_JOB_INTENTION = 258;
	/**
	 * Accumulated recommended jobs across pages; cleared on page 1 and by updateStatusView(1), and
	 * handed whole to the adapter after every job response.
	 */
	private List<JSONObject> jobList = new ArrayList<>();
	/**
	 * Link opened when the headline block is tapped, read from the cached headline data's
	 * criut_url field, so taps do nothing until that data has been parsed.
	 */
	private String criteriaUrl;

	/**
	 * Headline entries shown two at a time by rollingHandler; rollingIndex is the index of the
	 * first entry of the next pair.
	 */
	private JSONArray rollingItems = null;
	private List<String> advertPictures = new ArrayList<>();
	/**
	 * Reused for every request, but only the page number, page size and update flag are ever put,
	 * so each call overwrites all three.
	 */
	private HashMap<String, String> requestParams = new HashMap<>();
	/**
	 * Non-null only while headline rotation is scheduled; onPause and onDestroy cancel and clear
	 * it, and onResume and showRollingNews start one only when it is null, so at most one timer
	 * runs.
	 */
	private Timer rollingTimer = null;
	private int rollingIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_school_recruit);
		// initViews must run before loadData, because loadData may call showAdvertGallery or
		// showRollingNews, which use header views.
		initViews();
		loadData();
	}

	public void initViews() {
		initLoadingViews();
		initLoadingFailViews();
		listView = (SListView) findView(R.id.listView);
		// The header is attached here, before initRefreshAndAdapter sets the adapter.
		initHeaderView();
		initRefreshAndAdapter();
		findViewWithClick(R.id.iv_back, true);
		TextView textView = (TextView) findViewWithClick(R.id.tv_search, true);
		textView.setBackground(DrawableUtils.getRoundBackground(R.color.color_0cccbc,R.dimen.dimen_30dp));
		// Starts in the full-page loading state; the override below hides the swipe layout for
		// every state except 2.
		showLoadingState(1);
	}

	private void initHeaderView() {
		// Header children are looked up only on the first call; later calls attach the existing
		// header again.
		if (headerView == null) {
			headerView = LayoutInflater.from(this).inflate(R.layout.actvity_school_recruit_header, null);
			civilGraduateTextOne = (TextView) findChildView(headerView, R.id.tv_civilGraduate01);	//	公招1
			civilGraduateTextTwo = (TextView) findChildView(headerView, R.id.tv_civilGraduate02);	//	公招2
			findChildViewWithClick(headerView, R.id.tv_moreFamousCompany, true);
			recommendPositionText = (TextView) findChildView(headerView, R.id.tv_loadingRecommendPosition);
			findChildViewWithClick(headerView, R.id.iv_editRecommendCondition, true);
			recommendPositionProgress = (ImageView) findChildView(headerView, R.id.iv_loadingRecommendPositionProgress);
			advertGalleryLayout = (RelativeLayout) findChildView(headerView, R.id.rl_advertGallery);
			recommendPositionLayout = (RelativeLayout) findChildViewWithClick(headerView, R.id.rl_loadingRecommendPosition,
					true);
			civilGraduateLayout = (RelativeLayout) findChildViewWithClick(headerView, R.id.rl_civilGraduate, true);
			advertGalleryPointLayout = (LinearLayout) findChildView(headerView, R.id.ll_advertGalleryOvalPoint);
			addQuickEntryLayout = (LinearLayout) findChildView(headerView, R.id.ll_addQuickEntry);
			addFamousCompanyLayout = (LinearLayout) findChildView(headerView, R.id.ll_addFamousCompany);
			quickEntryLayout = (LinearLayout) findChildView(headerView, R.id.ll_quickEntry);
			famousCompanyLayout = (LinearLayout) findChildView(headerView, R.id.ll_famousCompany);
			advertGallery = (AdvertGallery) findChildView(headerView, R.id.advertGallery);	//	轮播图
		}
		listView.addHeaderView(headerView);
	}

	private void initRefreshAndAdapter() {
		swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.swipeRefreshLayout);
		listView.setSwipeRefreshLayout(swipeRefreshLayout);

		jobListAdapter = new SchoolRecruitAdapter(this);
		listView.setAdapter(jobListAdapter);
		// Pull-down refresh clears defaultText so the server gets an empty updateflag and page 1
		// restarts the list; showRecommendJobs stores the new time when page 1 returns.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeRefreshLayout.setRefreshing(true);
				defaultText = "";
				pageIndex = 1;
				requestHomeData("5");
			}
		});

		// Pull-up paging asks only for type 5 with the next page; requestHomeData steps pageIndex
		// back if that request fails.
		listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener() {
			@Override
			public void onRefresh() {
				pageIndex += 1;
				requestHomeData("5");
			}
		});
	}

	private void loadData() {
		// Types 2 and 3 (quick entries and famous companies) are fetched on every call because
		// they are not cached.
		String types = "2,3";//	下面需要加载的板块的type
		// With an empty list, type 5 is added and the header panel switches to loading; e.g. a
		// first launch with no cached advert but cached headlines sends "2,3,5,1".
		if (jobList == null || jobList.size() <= 0) {		//	如果当前没有职位
			types += ",5";	//	重新请求
			updateStatusView(1);
		}
		// Cached advert or headline data is drawn straight away instead of fetched; an empty cache
		// adds the type so the response fills it.
		if (TextUtils.isEmpty(StatParams.get("11"))) {
			types+=",1";
		} else {
			showAdvertGallery();
		}
		if (TextUtils.isEmpty(StatParams.get("12"))) {
			types+=",4";
		} else {
			showRollingNews();
		}

		requestHomeData(types);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.iv_back:
				finish();
				break;
			// Tapping the empty/error panel retries page 1 of jobs; needRefresh is cleared so
			// onResume does not reload the same data again.
			case R.id.rl_loadingRecommendPosition:
				AppConfig.needRefresh = false;
				if (jobList == null || jobList.size() <= 0) {
					updateStatusView(1);
				}
				pageIndex = 1;
				requestHomeData("5");
				break;
			case R.id.rl_civilGraduate:
				if (!TextUtils.isEmpty(criteriaUrl)) {
					MiStatInterface.recordCountEvent("星途校园公招信息", "huibo_school_civil_event");
					CommonUtils.launchActivityWithExtra(this, X5WebView.class, "url", criteriaUrl);
				}
				break;
			case R.id.tv_moreFamousCompany:
				CommonUtils.openX5WebView(this, AppConfig.buildMobileUrl() + "school_famous_company&hddIsFamous=3",
						defaultFlag);
				break;
			// Editing the recommendation condition needs a login and then a resume; only with both
			// is job intention opened for a result.
			case R.id.iv_editRecommendCondition:
				if (TextUtils.isEmpty(AppPreferences.getTokens())) {
					CommonUtils.launchActivity(this, LoginActivity.class);
				} else if (!AppPreferences.getResumeFlag()) {
					CommonUtils.launchActivity(this, ResumeEditActivity.class);
				} else {
					startActivityForResult(new Intent(this, ResumeJobIntentionActivity.class), REQUEST_JOB_INTENTION);
				}
				break;
			case R.id.tv_search:
				CommonUtils.openX5WebView(this, AppConfig.buildMobileUrl() + "school_famous_company",defaultFlag);
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_JOB_INTENTION:
				if (resultCode == RESULT_OK) {
					AppConfig.needRefresh = false;
					if (jobList == null || jobList.size() <= 0) {
						updateStatusView(1);
					}
					defaultText = "";
					pageIndex = 1;
					requestHomeData("5");//	type= 5 是请求职位  也有下拉刷新
				}
				break;
		}
	}

	public void requestHomeData(final String type) {
		requestParams.put("page_pageno", "" + pageIndex);
		requestParams.put("page_pagesize", "" + pageSize);
		// Empty for a fresh page 1 load, otherwise the time value stored from the last page 1
		// response.
		requestParams.put("updateflag", defaultText);  //   defaultText职位更新标识
		ApiClient.request(this, "school_home_data&type=" + type, requestParams, new StringCallback() {
			@Override
			public void onResult(String result) {
				try {
					JSONObject root = new JSONObject(result);
					if (root.optBoolean("success")) {//	请求成功
						// Each element carries a numeric type and its own data and is routed on
						// its own, so several sections can be filled by one response.
						JSONArray results = root.optJSONArray("data");
						for (int i = 0; i < results.length(); i++) {
							JSONObject title = results.optJSONObject(i);  // 依次取下来进行判断
							switch (title.optInt("type")) {
								case 1:
									// Only the inner array is cached; an absent array stores an
									// empty string, which makes showAdvertGallery leave the
									// carousel hidden.
									JSONObject advert = title.optJSONObject("data");
									JSONArray array = advert.optJSONArray("data");
									StatParams.put("11",
											array == null ? "" : array.toString());		//	缓存广告位数据
									showAdvertGallery();
									break;
								case 2:
									array = title.optJSONArray("data");
									if (null != array) {
										showQuickEntries(array);
									}
									break;
								case 3:
									array = title.optJSONArray("data");
									if (null != array) {
										showFamousCompanies(array);
									}
									break;
								case 4:
									JSONObject civilService = title.optJSONObject("data");
									// An absent object caches an empty string, which makes
									// showRollingNews stop the rotation timer.
									StatParams.put("12",
											civilService == null ? "" : civilService.toString());
									showRollingNews();
									break;
								case 5:
									// The response's top-level time value goes with the jobs so
									// page 1 can store it as the next update flag.
									showRecommendJobs(title.optJSONArray("data"), root.optString("time"));
									break;
							}
						}
					} else {
						// A visible swipe layout means content is already on screen, so a failure
						// only undoes paging: e.g. a failed page 3 steps pageIndex back to 2 and
						// the next pull-up asks for page 3 again. With no content the full-page
						// error state is shown.
						if (swipeRefreshLayout.getVisibility() == View.VISIBLE) {
							if (type.equals("5")) {
								if (pageIndex > 1) pageIndex--;
								listView.onLoadDataOver(false, false);
							}
						} else {
							showLoadingState(3);
						}					}
				} catch (JSONException e) {
					// Malformed JSON falls back to the full-page error state even when content is
					// on screen.
					showLoadingState(3);
					ExceptionLog.logMessage(e.getLocalizedMessage());
				} finally {
					// Stops the pull-down spinner whatever the outcome.
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		});
	}

	private void showAdvertGallery() {
		try {
			// Hidden first, so an empty cache or an empty list leaves the carousel off.
			advertGalleryLayout.setVisibility(View.GONE);
			String cache = StatParams.get("11");
			if (!TextUtils.isEmpty(cache)) {
				final JSONArray array = new JSONArray(cache);
				advertPictures.clear();
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.optJSONObject(i);		//	广告位的图片路径
					advertPictures.add(object.optString("picture"));
				}
				if (advertPictures.size() > 0) {
					advertGalleryLayout.setVisibility(View.VISIBLE);
					advertGallery.init(this, advertPictures, 3000, advertGalleryPointLayout, R.drawable.dot_focused,
							R.drawable.dot_normal);

					advertGallery.setMyOnItemClickListener(new AdvertGallery.OnAdvertItemClickListener() {
						@Override
						public void onItemClick(int index) {
							// The clicked index maps back into the same parsed array the picture
							// list was built from, so pictures and jump targets stay aligned.
							JumpRouter.getInstance().handleJump(SchoolRecruitActivity.this, array.optJSONObject(index));
						}
					});
				}
			}
		} catch (Exception e) {
			ExceptionLog.logMessage(e.getLocalizedMessage());
		}
	}

	private void showRollingNews() {
		try {
			// Stays hidden until rollingHandler shows a pair of headlines on its next tick.
			civilGraduateLayout.setVisibility(View.GONE);
			String cache = StatParams.get("12");
			if (!TextUtils.isEmpty(cache)) {
				JSONObject object = new JSONObject(cache);
				rollingItems = object.optJSONArray("list");
				criteriaUrl = object.optString("criut_url");
				// When a timer is already running only the data is swapped in; its next tick picks
				// up the new list.
				if (rollingTimer == null) {
					startRollingTimer();
				}
			} else {
				// An empty cache stops rotation entirely.
				if (rollingTimer != null) {
					rollingTimer.cancel();
					rollingTimer = null;
				}
			}
		} catch (Exception e) {
			e.getLocalizedMessage();
			ExceptionLog.logMessage(e.getLocalizedMessage());
		}
	}

	private void showQuickEntries(final JSONArray array) {
		try {
			quickEntryLayout.setVisibility(View.GONE);
			addQuickEntryLayout.removeAllViews();
			// Each entry gets one fifth of the screen width, e.g. 216 px on a 1080 px wide
			// display.
			final int width = CommonUtils.getDisplayMetrics(this).widthPixels/5;			//	屏幕5等分
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					final JSONObject item = array.optJSONObject(i);
					View itemView = LayoutInflater.from(this).inflate(R.layout.item_graduate_quick_entry, null);
					TextView textView = (TextView) itemView.findViewById(R.id.tv_quickEntry);
					ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_quickEntryIcon);
					LinearLayout linearLayout=(LinearLayout)itemView.findViewById(R.id.ll_quickEntry);
					LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams)linearLayout.getLayoutParams();
					linearLayoutParams.width = width;
					linearLayout.setLayoutParams(linearLayoutParams);
					textView.setText(item.optString("title"));
					String iconUrl = item.optString("icon");
					ImageLoader.getInstance().display(this, iconUrl, imageView, R.mipmap.campus_default_icon);

					// On tap, face 0 opens the item's url in X5WebView with its show_top value, 11
					// opens CampusRecruitmentActivity and 12 CampusTalkActivity; empty or other
					// values do nothing.
					final String face = item.optString("face");  //	到底是哪一种类型的跳转
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (TextUtils.isEmpty(face)) {
							} else {
								if (face.equals("0")) {	//专业网申培训h5
									MiStatInterface.recordCountEvent("星途校园专业/网申/培训",
											"huibo_campus_quick_entry");
									Intent intent = new Intent(SchoolRecruitActivity.this, X5WebView.class);  //	浏览器
									intent.putExtra("url", item.optString("url"));
									intent.putExtra("show_top", item.optString("show_top"));
									startActivity(intent);
								} else if (face.equals("11")) {	//	进入到招聘会的列表
									MiStatInterface.recordCountEvent("星途校园招聘会事件",
											"huibo_campus_recruit_event");
									CommonUtils.launchActivity(SchoolRecruitActivity.this, CampusRecruitmentActivity.class);
								} else if (face.equals("12")) {//	宣讲会
									MiStatInterface.recordCountEvent("星途宣讲会事件",
											"huibo_campus_talk_event");
									CommonUtils.launchActivity(SchoolRecruitActivity.this, CampusTalkActivity.class);
								}
							}
						}
					});
					addQuickEntryLayout.addView(itemView);
				}
				quickEntryLayout.setVisibility(View.VISIBLE);
				// Any section that draws content switches the page from the loading state to
				// content.
				showLoadingState(2);
			}
		} catch (Exception e) {
			quickEntryLayout.setVisibility(View.GONE);
			ExceptionLog.logMessage(e.getLocalizedMessage());
		}
	}

	private void showFamousCompanies(final JSONArray companies) {
		try {
			famousCompanyLayout.setVisibility(View.GONE);
			addFamousCompanyLayout.removeAllViews();
			if (companies != null && companies.length() > 0) {
				// Fewer than two companies leaves the section hidden; exactly two shows them
				// without the more tile, and more than two appends it.
				if (companies.length() < 2) {
					return;
				}

				JSONObject company;
				for (int i = 0; i < companies.length(); i++) {
					company = companies.optJSONObject(i);
					final JSONObject item = company;
					View itemView = LayoutInflater.from(this).inflate(R.layout.item_graduate_famous_company, null);
					TextView nameText = (TextView) findChildView(itemView, R.id.tv_famousCompanyName);
					TextView countText = (TextView) findChildView(itemView, R.id.tv_famousCompanyRecruitJob);
					TextView dateText = (TextView) findChildView(itemView, R.id.tv_famousCompanyUpdateDate);
					ImageView logoImage = (ImageView) findChildView(itemView, R.id.iv_famousCompanyLog);

					nameText.setText(company.optString("company_shortname"));
					dateText.setText(company.optString("refresh_time_text") + "更新");
					countText.setText(company.optString("job_count") + "个职位");
					ImageLoader.getInstance().display(this, company.optString("logo_path"), logoImage,
							R.mipmap.company_list_enterprise_img);
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							MiStatInterface.recordCountEvent("星途校园名企热招",
									"huibo_famous_company_event");
							// Opens the company detail page with this company's company_flag, and
							// showWhichPage and from_school both set to 1.
							HashMap<String,String> params = new HashMap<String, String>();
							params.put("company_flag",item.optString("company_flag"));
							params.put("showWhichPage","1");
							params.put("from_school","1");
							CommonUtils.launchActivityWithParams(SchoolRecruitActivity.this, CompanyDetailActivity.class,params);
						}
					});
					addFamousCompanyLayout.addView(itemView);
				}

				if (companies.length() > 2) {
					View moreView = LayoutInflater.from(this).inflate(R.layout.item_gradurate_famous_company_more, null);
					moreView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CommonUtils.openX5WebView(SchoolRecruitActivity.this, AppConfig.buildMobileUrl()
									+ "school_famous_company&hddIsFamous=3", defaultFlag);
						}
					});
					addFamousCompanyLayout.addView(moreView);
				}
				famousCompanyLayout.setVisibility(View.VISIBLE);
				showLoadingState(2);
			}
		} catch (Exception e) {
			famousCompanyLayout.setVisibility(View.GONE);
			ExceptionLog.logMessage(e.getLocalizedMessage());
		}
	}

	private void showRecommendJobs(JSONArray jobs, String time) {
		try {
			if (jobs != null) {
				// Page 1 replaces the list and stores the response time as the next update flag;
				// later pages append.
				if (pageIndex == 1) {
					defaultText = time;
					jobList.clear();
				}
				for (int i = 0; i < jobs.length(); i++) {
					jobList.add(jobs.optJSONObject(i));
				}
				// Further paging stays enabled only while a page returns at least one job.
				listView.onLoadDataOver(true, jobs.length() > 0);
				if (jobList.size() > 0) {
					updateStatusView(2);
				} else {
					updateStatusView(3);
				}
			} else {
				// A missing array leaves the list as it is and only refreshes the status panel.
				if (jobList == null || jobList.size() == 0) {
					updateStatusView(3);
				} else {
					updateStatusView(2);
				}
			}
		} catch (Exception e) {
			updateStatusView(3);
			ExceptionLog.logMessage(e.getLocalizedMessage());
		} finally {
			// The adapter is refreshed in every outcome, even after an exception.
			jobListAdapter.setData(jobList);
		}
	}

	/**
	 * Type 1 clears jobList and shows the spinner; 3 shows an empty or offline message only when
	 * no jobs are held; 2 hides the panel when jobs are held and otherwise does what 3 does.
	 * Nothing happens while listView is gone.
	 */
	private void updateStatusView(int type) {
		if (listView.getVisibility() == View.GONE) {
			return;
		}
		if (1 == type) {
			jobList.clear();
			recommendPositionLayout.setVisibility(View.VISIBLE);
			recommendPositionText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			recommendPositionProgress.setVisibility(View.VISIBLE);
			recommendPositionText.setText("努力加载中...");
			toggleAnimation(recommendPositionProgress, true);
		} else if (3 == type) {
			if (jobList == null || jobList.size() <= 0) {
				toggleAnimation(recommendPositionProgress, false);
				recommendPositionLayout.setVisibility(View.VISIBLE);
				recommendPositionProgress.setVisibility(View.GONE);
				// The message depends on connectivity at the moment it is shown.
				recommendPositionText.setText(CommonUtils.isNetworkConnected() ? "暂无推荐职位" : "网络不给力，请稍后再试");
				recommendPositionText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
						R.mipmap.wuwangluox1), null, null, null);
			}
		} else if (2 == type) {
			if (jobList != null && jobList.size() > 0) {
				toggleAnimation(recommendPositionProgress, false);
				recommendPositionLayout.setVisibility(View.GONE);
			} else {
				updateStatusView(3);
			}
		}
	}

	/**
	 * Created with the activity on the main thread, so ticks sent from the timer thread are
	 * handled on the thread that may change views.
	 */
	private Handler rollingHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_ROLLING:
					if (rollingItems != null && rollingItems.length() > 0) {
						// Advances by a pair: with four items the ticks show 0 and 1, then 2 and
						// 3; on the third tick the index is 6, both lookups are null, the texts
						// stay and the index resets, so the fourth tick shows 0 and 1 again.
						rollingIndex += 2;
						JSONObject itemOne = rollingItems.optJSONObject(rollingIndex - 2);
						JSONObject itemTwo = rollingItems.optJSONObject(rollingIndex - 1);		// 公招的滚动信息
						civilGraduateLayout.setVisibility(View.VISIBLE);
						if (itemOne != null) {
							civilGraduateTextOne.setText(itemOne.optString("title"));
						} else {
							rollingIndex = 0;
						}

						if (itemTwo != null) {
							civilGraduateTextTwo.setText(itemTwo.optString("title"));
						} else {
							rollingIndex = 0;
						}
					}
					break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	private void startRollingTimer() {
		rollingTimer = new Timer();
		// The first tick fires immediately, then one follows every 3000 ms on the Timer's own
		// thread.
		rollingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				rollingHandler.sendEmptyMessage(MSG_ROLLING);   //	定时器3000毫秒  轮播
			}
		}, 0, 3000);
	}

	@Override
	public void onLoadingFailClick() {
		super.onLoadingFailClick();
		// Retrying after a full-page failure re-runs the same section selection as on creation.
		loadData();
	}

	@Override
	public void showLoadingState(int loadingType, String message) {
		super.showLoadingState(loadingType, message);
		// The list is visible only in the content state (2); requestHomeData checks this
		// visibility to choose between paging and full-page failure handling.
		swipeRefreshLayout.setVisibility(loadingType == 2 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Rotation stops while paused and restarts in onResume.
		if (rollingTimer != null) {
			rollingTimer.cancel();
			rollingTimer = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (rollingTimer == null) {
			startRollingTimer();
		}
		// needRefresh is a static flag on AppConfig; when set it is cleared here and jobs reload
		// from page 1.
		if (AppConfig.needRefresh) {
			AppConfig.needRefresh = false;
			if (jobList == null || jobList.size() <= 0) {
				updateStatusView(1);
			}
			pageIndex = 1;
			requestHomeData("5");
		}
	}

	@Override
	protected void onDestroy() {
		if (rollingTimer != null) {
			rollingTimer.cancel();
			rollingTimer = null;
		}
		super.onDestroy();
	}
}
