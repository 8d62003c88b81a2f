/*
 * Shows one company's profile inside a CompanyDetailActivity host. The argument map given to
 * newInstance is sent as the query_company_info request, and the JSON reply is split across bind
 * methods that fill or hide the header, welfare tags, photos, products, manager pager and
 * interview ratings. Values from the reply (company id, coordinates, follow flag, attention
 * message) are kept in fields so later clicks on report, address, follow and the screenshot prompt
 * can use them. A follow change goes through a confirm dialog and then set_attention_company, and
 * the local flag flips only when the server reports success. Between onResume and onPause a
 * screenshot listener shows a short-lived prompt that opens the report screen.
 */
package com.app.huibo.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.MyViewPagerAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.ImageUtils;
import com.app.huibo.utils.PhotoSelectAndUploadUtils;
import com.app.huibo.utils.ScreenShotListenManager;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.widget.AutoLineFeedWidget;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.GuideDialog;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyDetailFragment extends BaseFragment implements ViewPager.OnPageChangeListener{

	/**
	 * Inflated once and kept for the life of the fragment, so a recreated view hierarchy reuses
	 * the same widgets and their bound data.
	 */
	private View rootView;
	/**
	 * Parameters of the query_company_info request. onCreate replaces this with the "data" map
	 * from the arguments, and it stays an empty map when newInstance was given null.
	 */
	private HashMap<String, String> extraParams = new HashMap<>();

	//控件
	private ScrollView scrollView;
	/**
	 * Shows a scaled preview of the latest screenshot inside screenShotLayout.
	 */
	private ImageView screenShotView;
	private LinearLayout screenShotLayout,interviewLayout,welfareLayout,photoLayout,productAreaLayout,productDetailLayout,managerTeamLayout;
	private LinearLayout jobScoreLayout,welfareScoreLayout;
	private TextView shortNameText,nameText,recruitNoticeText,sizeText,natureText,callingText,addressText,noEvaluateText,
					 infoText,showAllText,interviewTitleText;
	private RelativeLayout evaluationLayout;
	private RatingBar jobRatingBar,welfareRatingBar;
	private TextView jobScoreText,welfareScoreText;
	private AutoLineFeedWidget welfareWidget,evaluationWidget;
	private ViewPager pager;
	private TextView managerNextText,productAreaTitleText,managerAreaTitleText;
	private TextView collectText;

	//数据
	private JSONArray productIntroList;
	/**
	 * Read by bindProducts. False renders only the first product, with its text cut to three
	 * lines; true renders every product at full length.
	 */
	private boolean showAll = false;
	/**
	 * Number of managers in the last reply that had any. onPageSelected uses it to turn an
	 * unbounded pager position into a 1-based index.
	 */
	private int managerCount = 0;
	/**
	 * Both are set from the reply in bindCompanyInfo and stay null until a reply has been bound.
	 */
	private String companyId,logoPath;
	/**
	 * Holds the follow state of the company bound in this fragment instance.
	 */
	private boolean isAttention;//是否收藏过该公司
	/**
	 * When the server sends a non-empty message here, onCollectClick shows it as a toast instead
	 * of offering to follow.
	 */
	private String attentionMessage = "";//非法操作时提示用户
	/**
	 * Copied from extraParams in onCreateView and sent by setAttention as the company key.
	 */
	private String companyFlag = "";//收藏公司用到
	/**
	 * Raw coordinate strings from the reply, handed to the navigation screen with the two values
	 * swapped.
	 */
	private String mapX,mapY;

	/**
	 * Stores the map under "data" in the arguments so onCreate can read it back after the fragment
	 * is recreated. A null map leaves the fragment without arguments.
	 */
	public static CompanyDetailFragment newInstance(HashMap<String, String> map) {
		CompanyDetailFragment fragment = new CompanyDetailFragment();
		if (null != map) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", map);
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Unchecked cast: the "data" entry is assumed to be the HashMap put there by newInstance.
		if (null != getArguments()) {
			extraParams = (HashMap<String, String>) getArguments().getSerializable("data");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation, view lookup and screenshot setup run only on the first call; later calls
		// reuse rootView as it is.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_compamy_detail, null);
			initViews();
			initScreenShot();
		}
		// A view can have only one parent, so the cached root is detached from the container it
		// was last added to before it is returned for the new one.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		// These two steps run on every onCreateView, so returning to this fragment re-reads the
		// company key and fetches fresh data.
		companyFlag = CommonUtils.getMapValue(extraParams, "company_flag");
		loadCompanyInfo();
		return rootView;
	}


	/**
	 * Looks up every widget once. The views fetched through findChildViewWithClick are exactly the
	 * ids handled in onClick.
	 */
	private void initViews() {
		initLoadingFailViews(rootView);
		initLoadingViews(rootView);
		// The guide dialog appears only while the stored guide flag is false.
		if(!AppPreferences.getCompanyDetailGuideFlag()){
			final GuideDialog dialog = new GuideDialog(getActivity(),"11");
			dialog.show();
		}
		scrollView = (ScrollView) findChildView(rootView, R.id.scrollview);
		screenShotView = (ImageView) findChildView(rootView, R.id.iv_screenShot);
		shortNameText = (TextView) findChildView(rootView, R.id.tv_companyShortName);
		nameText = (TextView) findChildView(rootView, R.id.tv_companyName);
		recruitNoticeText = (TextView) findChildView(rootView, R.id.tv_recruitTrainNotice);
		sizeText = (TextView) findChildView(rootView, R.id.tv_companySize);
		natureText = (TextView) findChildView(rootView, R.id.tv_companyNature);
		callingText = (TextView) findChildView(rootView, R.id.tv_companyCalling);
		addressText = (TextView) findChildViewWithClick(rootView, R.id.tv_addressAndSize,true);
		noEvaluateText = (TextView) findChildView(rootView, R.id.tv_noEvaluate);
		infoText = (TextView) findChildView(rootView, R.id.tv_companyInfo);
		jobScoreText = (TextView) findChildView(rootView, R.id.tv_jobScore);
		welfareScoreText = (TextView) findChildView(rootView, R.id.tv_welfareScore);
		showAllText = (TextView) findChildViewWithClick(rootView, R.id.tv_showAllProduct,true);
		interviewTitleText = (TextView) findChildViewWithClick(rootView, R.id.tv_interviewTitle,true);
		managerNextText = (TextView) findChildViewWithClick(rootView, R.id.tv_managerNext,true);
		productAreaTitleText = (TextView) findChildView(rootView, R.id.tv_productAreaTitle);
		managerAreaTitleText = (TextView) findChildView(rootView, R.id.tv_managerAreaTitle);
		collectText = (TextView) findChildViewWithClick(rootView, R.id.tv_companyCollection,true);

		screenShotLayout = (LinearLayout) findChildViewWithClick(rootView, R.id.ll_screenShot,true);
		interviewLayout = (LinearLayout) findChildView(rootView, R.id.ll_companyInterview);
		welfareLayout = (LinearLayout) findChildView(rootView, R.id.ll_welfare);
		photoLayout = (LinearLayout) findChildView(rootView, R.id.ll_havePhoto);
		productAreaLayout = (LinearLayout) findChildView(rootView, R.id.ll_companyProductArea);
		productDetailLayout = (LinearLayout) findChildView(rootView, R.id.ll_companyProduceDetailArea);
		managerTeamLayout = (LinearLayout) findChildView(rootView, R.id.ll_managerTeamArea);
		welfareScoreLayout = (LinearLayout) findChildView(rootView, R.id.ll_welfareScore);
		jobScoreLayout = (LinearLayout) findChildView(rootView, R.id.ll_jobScore);

		evaluationLayout = (RelativeLayout) findChildView(rootView, R.id.rl_companyEvaluationArea);

		jobRatingBar = (RatingBar) findChildView(rootView, R.id.ratingBarJob);
		welfareRatingBar = (RatingBar) findChildView(rootView, R.id.ratingBarWelfare);
		pager = (ViewPager) findChildView(rootView, R.id.viewPager);

		welfareWidget = (AutoLineFeedWidget) findChildView(rootView, R.id.al_welfare);
		evaluationWidget = (AutoLineFeedWidget) findChildView(rootView, R.id.al_companyEvaluation);
		findChildViewWithClick(rootView, R.id.rl_companyReport,true);

		// Lets onPageSelected update the "x/y" manager title as the pager moves.
		pager.addOnPageChangeListener(this);
	}


	/**
	 * Routes clicks by view id; each case reads fields filled by bindCompanyInfo or extraParams.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()){
			//我要报道
			case R.id.ll_screenShot:
				// The screenshot prompt opens the post screen with the saved screenshot at
				// HEAD_TEMP_PATH, this company's id as param_ids and gossip_type "2".
				HashMap<String, String>map = new HashMap<>();
				map.put("whichPage", "CompanyDetailActivity");
				map.put("imagePath", PhotoSelectAndUploadUtils.HEAD_TEMP_PATH);
				map.put("param_ids", companyId);
				map.put("gossip_type", "2");
				CommonUtils.launchActivityWithParams(getActivity(), GossipReleaseActivity.class, map);
				break;
			//举报公司
			case R.id.rl_companyReport:
				// Reporting needs a stored token. Without one the user is sent to login and the
				// report screen is not opened.
				if (TextUtils.isEmpty(AppPreferences.getTokens())) {
					CommonUtils.launchActivity(getActivity(), LoginActivity.class);
				} else {
					HashMap<String, String> map1 = new HashMap<>();
					map1.put("company_id",companyId);
					CommonUtils.launchActivityWithParams(getActivity(), JobAndCompanyReportActivity.class, map1);
				}
				break;
			//地址
			case R.id.tv_addressAndSize:
				//百度地图的XY坐标互换传入
				HashMap<String, String>map1 = new HashMap<>();
				map1.put("map_x",mapY);
				map1.put("map_y",mapX);
				// Address and name are read back from the displayed text, so they match the last
				// bound reply.
				map1.put("address",addressText.getText().toString());
				map1.put("company_name",nameText.getText().toString());
				map1.put(BaiDuNavigationActivity.mapLayoutKey,"1");
				CommonUtils.launchActivityWithParams(getActivity(), BaiDuNavigationActivity.class, map1);
				break;
			//关注/取消
			case R.id.tv_companyCollection:
				onCollectClick();
				break;
			//面试评价
			case R.id.tv_interviewTitle:
				if (TextUtils.isEmpty(AppPreferences.getTokens())) {
					CommonUtils.launchActivity(getActivity(), LoginActivity.class);
				} else {
					// The local companyFlag shadows the field but reads the same extraParams key;
					// it is appended to the mobile base URL after the page name.
					String url = AppConfig.buildMobileUrl();
					String companyFlag = extraParams.get("company_flag");
					CommonUtils.launchActivityWithExtra(getActivity(), X5WebView.class, "url", url + "company_appraise_list" + "&" + "company_flag=" + companyFlag);
				}
				break;
			//切换点击高管团队
			case R.id.tv_managerNext:
				// Moves one page forward with no upper bound. The title is mapped back into range
				// by the modulo in onPageSelected.
				int currentItem = pager.getCurrentItem();
				currentItem = currentItem + 1;
				pager.setCurrentItem(currentItem, true);
				break;
			//show all
			case R.id.tv_showAllProduct:
				// Flips the mode, swaps the label and arrow icon, then rebuilds the product list
				// from the stored productIntroList.
				showAll = !showAll;
				showAllText.setText(showAll ? "收起全部" :
						"打开全部");
				showAllText.setCompoundDrawablesRelativeWithIntrinsicBounds(
						showAll ? R.mipmap.enterprise_upper_icon :
								R.mipmap.enterprise_lower_icon, 0, 0, 0);
				//重新适配产品详情
				bindProducts();
				break;
		}
	}

	/**
	 * 加载数据
	 */
	private void loadCompanyInfo() {
		// State 1 is shown before the request. A reply whose success is true is bound; false shows
		// state 3 with the server's msg. Any JSON error, including a missing "data" object, shows
		// state 3 with a fixed message.
		showLoadingState(1);
		ApiClient.request(getActivity(), "query_company_info", extraParams, new StringCallback() {
			@Override
			public void onResult(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.getBoolean("success")) {
						JSONObject data = jsonObject.getJSONObject("data");
						bindCompanyInfo(data);
					} else {
						showLoadingState(3,jsonObject.getString("msg"));
					}
				} catch (JSONException e) {
					showLoadingState(3,"对不起，没找到您要的信息");
					ExceptionLog.logMessage(e.getLocalizedMessage());
				}
			}
		});
	}

	/**
	 * 绑定数据
	 */
	private void bindCompanyInfo(JSONObject jsonObject) {
		// A null data object shows state 3; a non-null one switches to state 2, which makes the
		// scroll content visible.
		if(jsonObject == null){
			showLoadingState(3, "暂无信息！");
			return;
		}
		showLoadingState(2);
		try {
			// Passes the job count to the host activity. If the host is not a
			// CompanyDetailActivity, the cast throws and the catch below skips every later binding
			// step.
			String job_count = jsonObject.optString("job_count");
			((CompanyDetailActivity)getActivity()).setPositionCount(job_count);

			String name = jsonObject.optString("company_name");
			String shortName = jsonObject.optString("company_shortname");
			nameText.setText(name);
			// Falls back to the full name when the reply has no short name.
			shortNameText.setText(TextUtils.isEmpty(shortName) ? name : shortName);

			//校招标志
			String recruit_type = jsonObject.optString("recruit_type");
			// Only recruit_type "3" shows the clickable recruiting notice.
			showRecruitNotice("3".equals(recruit_type));

			// Each label is built as HTML so the value part is drawn in gray after two
			// non-breaking spaces.
			sizeText.setText(CommonUtils.parseHtml("规模&nbsp;&nbsp;<font color=#666666>"
					+ jsonObject.optString("size") + "</font>"));
			natureText.setText(CommonUtils.parseHtml("性质&nbsp;&nbsp;<font color=#666666>"
					+ jsonObject.optString("property") + "</font>"));
			callingText.setText(CommonUtils.parseHtml("行业&nbsp;&nbsp;<font color=#666666>"
					+ jsonObject.optString("calling") + "</font>"));

			//福利待遇
			bindWelfareLabels(jsonObject.optString("reward"));

			//公司地址
			addressText.setText(jsonObject.optString("address"));

			//公司介绍
			infoText.setText(jsonObject.optString("info"));
			JSONArray photoArray = jsonObject.optJSONArray("photo");
			bindPhotos(photoArray);
			//公司产品介绍
			productIntroList = jsonObject.optJSONArray("introducel_list");
			bindProducts();

			//公司管理团队
			JSONArray managerArray = jsonObject.optJSONArray("manager_list");
			bindManagers(managerArray);

			//评价
			JSONObject appraise = jsonObject.optJSONObject("appraise");
			bindAppraise(appraise);

			//企业荣誉标识
			String isFamous = jsonObject.optString("is_famous");
			// Badge rules: recruit_type "4" gets its own icon, "3" leaves the name's drawables
			// untouched, and any other type picks by is_famous "1", "2" or "3" and clears the icon
			// otherwise. For example, type "1" with is_famous "2" shows mingqix1.
			if("4".equals(recruit_type)){
				nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0,0,R.mipmap.home_generation_organization_img,0);
			}else if(!"3".equals(recruit_type)){
				if("1".equals(isFamous)){
					nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.home_excellent_img, 0);
				}else if("2".equals(isFamous)){
					nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.mingqix1, 0);
				}else if("3".equals(isFamous)){
					nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.mingxing, 0);
				}else{
					nameText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
				}
			}

			//公司ID
			companyId = jsonObject.optString("company_id");
			logoPath = jsonObject.optString("logo_path");

			// 是否关注过  收藏
			int attentionStatus = jsonObject.optInt("is_attention");
			isAttention = (attentionStatus == 1);
			collectText.setCompoundDrawablesRelativeWithIntrinsicBounds((isAttention ? R.mipmap.enterprise_follow_icon :
							R.mipmap.enterprise_add_icon), 0, 0, 0);
			attentionMessage = jsonObject.optString("attention_msg");

			mapX = jsonObject.optString("map_x");
			mapY = jsonObject.optString("map_y");

		} catch (Exception e) {
			ExceptionLog.logMessage(e.getLocalizedMessage());
		}
	}


	/**
	 * 评价
	 */
	private void bindAppraise(JSONObject appraiseObject) {
		// The whole interview section is hidden when the request came with from_school "1" or the
		// reply has no appraise object.
		String fromSchool = CommonUtils.getMapValue(extraParams, "from_school");
		if (fromSchool.equals("1") || appraiseObject == null) {
			interviewLayout.setVisibility(View.GONE);
			return;
		}
		interviewLayout.setVisibility(View.VISIBLE);
		//公司是否开通评价： 1是 0否
		boolean isAllowAppraise = appraiseObject.optString("is_allow_appraise").equals("1");

		String appraiseNum = appraiseObject.optString("job_appraise_num");
		interviewTitleText.setText("面试评价（" + appraiseNum + "）");

		String avgMatchLevel = appraiseObject.optString("avg_match_level");
		String avgSalaryLevel = appraiseObject.optString("avg_salary_level");
		jobRatingBar.setRating(Float.valueOf(avgMatchLevel));
		welfareRatingBar.setRating(Float.valueOf(avgSalaryLevel));
		jobScoreText.setText(avgMatchLevel + " 分");
		welfareScoreText.setText(avgSalaryLevel + " 分");
		// A score row is shown only for an average above zero; "3.5" gives a visible row labelled
		// "3.5 分", while "0" hides it.
		jobScoreLayout.setVisibility(Float.valueOf(avgMatchLevel) > 0 ? View.VISIBLE : View.GONE);
		welfareScoreLayout.setVisibility(Float.valueOf(avgSalaryLevel) > 0 ? View.VISIBLE : View.GONE);

		// Old tags are removed first because a reload binds into the same widget again.
		evaluationWidget.removeAllViews();
		evaluationWidget.setSpacing(10, 10);

		JSONArray tipArray = appraiseObject.optJSONArray("tip_list");
		if (tipArray != null && tipArray.length() > 0) {
			evaluationWidget.setVisibility(View.VISIBLE);
			for (int i = 0; i < tipArray.length(); i++) {
				View labelView = LayoutInflater.from(getActivity()).inflate(R.layout.item_search_company_label, null);
				TextView labelText = (TextView) labelView.findViewById(R.id.tv_companyLabel);
				JSONObject tip = tipArray.optJSONObject(i);
				// Each tag reads "name ( count )", for example a tip named A with num 4 shows "A (
				// 4 )".
				labelText.setText(tip.optString("tip_name") + " ( " + tip.optString("num") + " )");
				evaluationWidget.addView(labelView);
			}
		} else {
			evaluationWidget.setVisibility(View.GONE);
		}

		// A closed review feature takes priority over a zero count. The rating area is shown only
		// when reviews are allowed and the count is not "0".
		if (!isAllowAppraise) {
			noEvaluateText.setText("该公司的职位暂未开通或关闭了评价功能");
			noEvaluateText.setVisibility(View.VISIBLE);
			evaluationLayout.setVisibility(View.GONE);
		} else if ("0".equals(appraiseNum)) {
			noEvaluateText.setText("暂无面试评价");
			noEvaluateText.setVisibility(View.VISIBLE);
			evaluationLayout.setVisibility(View.GONE);
		} else {
			noEvaluateText.setVisibility(View.GONE);
			evaluationLayout.setVisibility(View.VISIBLE);
		}
	}

	//如果是校招企业在公司昵称后面显示一个校招提示
	private void showRecruitNotice(boolean isVisible) {
		// Hiding is explicit, but the visible branch does not set visibility, so the layout's
		// initial visibility applies.
		if (!isVisible) {
			recruitNoticeText.setVisibility(View.GONE);
		} else {
			// Reuses the text already in the layout. The span makes everything from offset 35 to
			// the end an underlined red link to the appjobhelp web page.
			String recruitTrainNotice = recruitNoticeText.getText().toString();
			SpannableString spanRecruitTrainNotice = new SpannableString(recruitTrainNotice);
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					String url = AppConfig.buildMobileUrl();
					CommonUtils.launchActivityWithExtra(getActivity(), X5WebView.class, "url",
							url + "appjobhelp");
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setUnderlineText(true);
					ds.setColor(ContextCompat.getColor(getActivity(), R.color.color_ff0000));
				}
			};
			spanRecruitTrainNotice.setSpan(clickableSpan, 35, spanRecruitTrainNotice.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			recruitNoticeText.setText(spanRecruitTrainNotice);
			// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
			recruitNoticeText.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}


	/**
	 * 绑定福利标签
	 */
	private void bindWelfareLabels(String welfareValue ) {
		// The value is a comma-separated list with one tag per entry, so "A,B" yields two tags. An
		// empty value hides the section. The length check also catches ",,", because split drops
		// trailing empty strings and returns an empty array.
		if (TextUtils.isEmpty(welfareValue)) {
			welfareLayout.setVisibility(View.GONE);
			return;
		}
		String[] welfareList = welfareValue.split(",");
		if(welfareList.length == 0){
			welfareLayout.setVisibility(View.GONE);
			return;
		}
		welfareLayout.setVisibility(View.VISIBLE);
		welfareWidget.removeAllViews();
		welfareWidget.setSpacing(10, 10);
		for (String welfare : welfareList) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_company_detail_welfare_label,
					null);
			TextView welfareText = (TextView) view.findViewById(R.id.tv_welfareLabel);
			welfareText.setText(welfare);
			welfareWidget.addView(view);
		}
	}

	/**
	 * 绑定公司照片
	 */
	private void bindPhotos(JSONArray photos) {
		// Builds two parallel lists, originals and thumbnails, in photo order. The grid itself
		// loads the original url, and each item's tag stores its index so a tap opens the viewer
		// at that photo.
		if (photos == null || photos.length() <= 0) {
			photoLayout.setVisibility(View.GONE);
		} else {
			//缩略图列表
			final ArrayList<String> thumbnailsUrls = new ArrayList<>();
			//大图列表
			final ArrayList<String> originalUrls = new ArrayList<>();
			try {
				originalUrls.clear();
				photoLayout.setVisibility(View.VISIBLE);
				photoLayout.removeAllViews();

				for (int i = 0; i < photos.length(); i++) {
					final View view = LayoutInflater.from(getActivity())
							.inflate(R.layout.common_item_horizontal_image, null);
					ImageView photoImage = (ImageView) view.findViewById(R.id.iv_image);
					String url = photos.optJSONObject(i).optString("url");
					String thumbnail_url = photos.optJSONObject(i).optString("thumbnail_url");
					originalUrls.add(url);
					thumbnailsUrls.add(thumbnail_url);
					ImageLoader.getInstance().display(getActivity(), url,
							photoImage, R.mipmap.weijiazaizhaopianx1);
					view.setTag(i);
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							LookAtTheBigPictureActivity.startWithImages(getActivity(), (int) view.getTag(), thumbnailsUrls, originalUrls);
						}
					});

					photoLayout.addView(view);
				}

			} catch (Exception e) {
				// An error here, such as a missing photo object, stops adding items, and the
				// photos added before it stay on screen.
				e.getLocalizedMessage();
			}
		}
	}

	/**
	 * 绑定产品介绍
	 */
	private void bindProducts() {
		// The title always shows the total count, but the loop renders one item unless showAll is
		// set. With 3 products collapsed, the title reads "(3)", one card is drawn and the toggle
		// is visible. The toggle is hidden when there is only one product.
		if (productIntroList == null || productIntroList.length() <= 0) {
			productAreaLayout.setVisibility(View.GONE);
			return;
		}
		productAreaLayout.setVisibility(View.VISIBLE);
		productDetailLayout.removeAllViews();
		showAllText.setVisibility(productIntroList.length() > 1 ? View.VISIBLE : View.GONE);
		productAreaTitleText.setText("产品/项目 (" + productIntroList.length() + ")");
		for (int i = 0; i < (showAll ? productIntroList.length() : 1); i++) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_company_detail_product_introduce, null);
			ImageView productImage = (ImageView) view.findViewById(R.id.iv_productIntroduce);
			TextView imageNumberText = (TextView) view.findViewById(R.id.tv_productImageNumber);
			TextView productIntroduceTitleText = (TextView) view.findViewById(R.id.tv_productTitle);
			TextView productIntroduceText = (TextView) view.findViewById(R.id.tv_productIntroduce);
			JSONObject item = productIntroList.optJSONObject(i);
			productIntroduceTitleText.setText(item.optString("name"));
			productIntroduceText.setText(item.optString("details"));
			final JSONArray photos = item.optJSONArray("imgs");
			productIntroduceText.setMaxLines(showAll ? Integer.MAX_VALUE : 3);
			// Only the first image is drawn, with a "1/n" counter. A tap opens the viewer at index
			// 0 with the full image list and no thumbnail list.
			if (photos != null && photos.length() > 0) {
				final ArrayList<String> originalUrls = new ArrayList<>();
				for (int j = 0; j < photos.length(); j++) {
					originalUrls.add(photos.optString(j));
				}
				imageNumberText.setText(1 + "/" + photos.length());
				imageNumberText.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().display(getActivity(), photos.optString(0), productImage, R.mipmap.weijiazaizhaopianx1);
				productImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LookAtTheBigPictureActivity.startWithImages(getActivity(), 0,originalUrls,null);
					}
				});
			} else {
				imageNumberText.setVisibility(View.GONE);
			}
			// The product card layout is reused here, and its position label is not needed, so it
			// is hidden.
			TextView positionNameText = (TextView) view.findViewById(R.id.tv_positionName);
			positionNameText.setVisibility(View.GONE);
			productDetailLayout.addView(view);
		}
	}

	/**
	 * 绑定公司团队
	 */
	private void bindManagers(JSONArray managers) {
		// An empty or missing list hides the area. managerCount is left at its previous value.
		if (managers == null || managers.length() <= 0) {
			managerTeamLayout.setVisibility(View.GONE);
			return;
		}
		managerCount = managers.length();
		List<View> views = new ArrayList<>();
		List<JSONObject> managerList = new ArrayList<>();
		managerTeamLayout.setVisibility(View.VISIBLE);
		// The endless pager keeps three pages attached, so two managers get two views each, in turn.
		for (int i = 0; i < (managerCount == 2 ? 4 : managerCount); i++) {
			views.add(LayoutInflater.from(getActivity()).inflate(R.layout.item_company_detail_product_introduce, null));
			managerList.add(managers.optJSONObject(i % managerCount));
		}

		MyViewPagerAdapter adapter = new MyViewPagerAdapter(getActivity(), views, managerList);
		pager.setAdapter(adapter);
		// The "next" control appears only when there is more than one manager to cycle through.
		managerNextText.setVisibility(managers.length() > 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void showLoadingState(int state, String msg) {
		super.showLoadingState(state,msg);
		boolean loaded = (state == 2);
		scrollView.setVisibility(loaded ? View.VISIBLE : View.GONE);
		screenShotLayout.setVisibility(View.GONE);
	}


	@Override
	protected void onLoadingFailClick() {
		super.onLoadingFailClick();
		loadCompanyInfo();
	}

	/**
	 * 截屏逻辑方法
	 */
	private void initScreenShot() {
		loadCompanyInfo();
		try {
			screenShotObserver = new ScreenShotListenManager(getActivity());
			screenShotObserver.setListener(new ScreenShotListenManager.ScreenShotListener() {
				@Override
				public void onScreenshotTaken(final String path) {
					// Waits 3 seconds after a screenshot is detected, then decodes it, saves a
					// compressed JPEG with a limit of 150, and, only if saving succeeds, shows a
					// preview scaled to screenShotView's current size.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							Bitmap bitmap = ImageUtils.decodeBitmap(getActivity(), path, 0, 0, true);
							// The screenshot is re-saved to HEAD_TEMP_PATH, the same path the
							// report screen receives as imagePath. Tapping the prompt therefore
							// reports the most recent screenshot.
							if (ImageUtils.saveJpegWithLimit(bitmap, PhotoSelectAndUploadUtils.HEAD_TEMP_PATH, 150)) {
								screenShotView.setImageBitmap(ImageUtils.decodeBitmap(getActivity(),
										PhotoSelectAndUploadUtils.HEAD_TEMP_PATH, screenShotView.getWidth(), screenShotView.getHeight(), true));
								screenShotLayout.setVisibility(View.VISIBLE);
								//3秒之后隐藏引导
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										// The prompt hides itself 3 seconds after it is shown,
										// unless a loading state change has hidden it already.
										screenShotLayout.setVisibility(View.GONE);
									}
								}, 3 * 1000);
							}
						}
					}, 3 * 1000);
				}
			});
		} catch (Exception e) {
			ExceptionLog.logMessage(e.getLocalizedMessage());
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		// Records the page start and begins listening, so screenshots are detected only while this
		// page is resumed.
		MiStatInterface.recordPageStart(getActivity(), "公司详情");
		// 开始监听截屏
		try {
			if (null != screenShotObserver) {
				screenShotObserver.startListening();
			}
		} catch (Exception e) {
			e.getLocalizedMessage();
			ExceptionLog.logMessage(e.getLocalizedMessage());
		}
	}

	/**
	 * 收藏事件响应
	 */
	private void onCollectClick() {
		// 未登录者先进行登录
		if (TextUtils.isEmpty(AppPreferences.getTokens())) {
			CommonUtils.launchActivity(getActivity(), LoginActivity.class);
		} else {
			// 非法关注要给予提示
			if (!TextUtils.isEmpty(attentionMessage)) {
				ToastUtils.showToast(attentionMessage);
			} else {
				// 用户选择取消关注
				if (isAttention) {
					// The unfollow confirmation cannot be dismissed by touching outside it; the
					// follow dialog keeps the default.
					final CommonHintDialog d = new CommonHintDialog(getActivity(), "确定要取消对公司的关注吗?");
					d.setCanceledOnTouchOutside(false);
					d.show();
					d.setListener(new CommonHintDialog.CommonHintDialogListener() {
						@Override
						public void onConfirm() {
							setAttention();
						}

						@Override
						public void onCancel() {
						}
					});
				}
				// 用户选择关注
				else {
					final CommonHintDialog dialog = new CommonHintDialog(getActivity(),
							"关注后,企业新发布职位会第一时间通知你");
					dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
						@Override
						public void onConfirm() {
							setAttention();
						}

						@Override
						public void onCancel() {
						}
					});
					dialog.show();
				}
			}
		}
	} // end of onCollectClick()


	/**
	 * 关注&取消关注
	 */
	private void setAttention() {
		// Sends status "0" to unfollow or "1" to follow, based on the state before the call. The
		// loading text follows the same rule.
		MiStatInterface.recordCountEvent("汇博公司收藏", "huibo_company_detail_call");

		HashMap<String, String> data = new HashMap<>();
		data.put("company_flag", companyFlag);
		data.put("status", isAttention ? "0" : "1");
		showLoading(isAttention ? "正在取消..." : "正在关注...");
		ApiClient.request(getActivity(), "set_attention_company", data, new StringCallback() {
			@Override
			public void onResult(String response) {
				try {
					JSONObject result = new JSONObject(response);
					// The flag and icon flip only on success; a failure leaves them unchanged and
					// shows the server's msg. The finally block dismisses the loading dialog for
					// every reply handled here.
					if (result.optBoolean("success")) {
						//重新取反值
						isAttention = !isAttention;
						collectText.setCompoundDrawablesRelativeWithIntrinsicBounds((isAttention ? R.mipmap.enterprise_follow_icon :
										R.mipmap.enterprise_add_icon), 0, 0, 0);
						ToastUtils.showToast(isAttention ? "关注成功" : "取消成功");
					} else {
						ToastUtils.showToast(result.optString("msg"));
					}
				} catch (Exception e) {
					ExceptionLog.logMessage(e.getLocalizedMessage());
				} finally {
					dismissLoading();
				}

			}
		});
	} // end of setAttention()

	@Override
	public void onPause() {
		super.onPause();
		// Ends the page record and stops screenshot detection while the page is not in front.
		MiStatInterface.recordPageEnd();
		try{
			if (null != screenShotObserver) {
				screenShotObserver.stopListening();
			}
		}catch (Exception e){
			e.getLocalizedMessage();
		}
	}


	/**
	 * Stays null if creating the listener throws, which is why onResume and onPause check it
	 * first.
	 */
	private ScreenShotListenManager screenShotObserver;


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Maps the pager position onto the manager count: position 5 with 2 managers gives 5 % 2 +
		// 1 = 2, so the title reads "高管团队 (2/2)". The template holds one "x" and one "y", which
		// are the only characters replaced.
		String title = "高管团队 (x/y)";
		int pageNumber = (position % managerCount) + 1;
		title = title.replace("x", pageNumber+"").replace("y",managerCount+"");
		managerAreaTitleText.setText(title);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
