/*
 * Shows the discovery tab, a set of entry rows that open in-app web pages or activities. These
 * cover gossip, part-time work, civil-service jobs, salary lookup and rental housing, plus
 * server-driven training, news, credit-card and advert slots. Each onResume clears login-dependent
 * labels when no token is stored, then sends two requests: check_new_msg fills the new-item count
 * labels, the gossip state and the advert, and find_other shows or hides the optional slots. Those
 * slots keep their target URL in a view tag, which onClick reads back before launching X5WebView.
 * Gossip counts live in static AppConfig fields that refreshGossipState reads and MainActivity's
 * badge refresh follows.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.makeramen.roundedimageview.RoundedImageView;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import org.json.JSONObject;

/**
 * The rows looked up with findChildViewWithClick in initViews are the ids onClick dispatches on;
 * the count labels and images are only looked up.
 */
public class FindFragment extends BaseFragment implements View.OnClickListener{
	private View rootView;

	private RelativeLayout rentalHouseLayout,itTrainLayout,newInformationLayout,advLayout;
	private TextView partTimeWorkCountView,civilServantCountView,gossipCountView,
		rentalHouseCountView,itTrainView,newInformationView,creditCardView;
	private ImageView advImageView;
	private View gossipNewMessageView;
	private RoundedImageView gossipHeadView;

	/**
	 * True while no check_new_msg call is in flight; requestNewMsg clears it before sending and
	 * the callback's finally block sets it back, so repeated onResume calls during a slow request
	 * send nothing extra.
	 */
	private boolean isRequestingNewMsg = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated once and kept in rootView, so the labels and visibility set earlier
		// survive when the fragment's view is recreated.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_find, null);
			initViews();
		}
		// A cached view may still be attached to its previous container, and a View can have only
		// one parent, so it is detached before being returned for re-adding.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	private void initViews() {
		initTitleBar(rootView);
		setTitle("发现");
		setBackVisible(false);
		setRightVisible(false);

		gossipNewMessageView = findChildView(rootView, R.id.view_gossipNewMessage);

		partTimeWorkCountView = (TextView) findChildView(rootView, R.id.tv_partTimeWorkNewCount);
		civilServantCountView = (TextView) findChildView(rootView, R.id.tv_civilServantNewCount);
		rentalHouseCountView = (TextView) findChildView(rootView, R.id.tv_rentalHouseNewCount);
		gossipCountView = (TextView) findChildView(rootView, R.id.tv_gossipCount);
		itTrainView = (TextView) findChildView(rootView, R.id.tv_ITTrain);
		newInformationView = (TextView) findChildView(rootView, R.id.tv_newInformation);
		creditCardView = (TextView) findChildViewWithClick(rootView, R.id.tv_creditCard,true);
		gossipHeadView = (RoundedImageView) findChildView(rootView,R.id.iv_gossipHead);
		advImageView = (ImageView) findChildView(rootView,R.id.iv_adv);
		advLayout = (RelativeLayout) findChildViewWithClick(rootView, R.id.rl_adv,true);
		itTrainLayout = (RelativeLayout) findChildViewWithClick(rootView, R.id.rl_ITTrain,true);
		newInformationLayout = (RelativeLayout) findChildViewWithClick(rootView, R.id.rl_newInformation,true);
		findChildViewWithClick(rootView, R.id.rl_gossip,true);
		findChildViewWithClick(rootView, R.id.rl_partTimeWork,true);
		findChildViewWithClick(rootView, R.id.rl_civilServant,true);
		findChildViewWithClick(rootView, R.id.rl_salarySearch,true);
		rentalHouseLayout = (RelativeLayout)findChildViewWithClick(rootView, R.id.rl_rentalHouse,true);
		// The optional rows start hidden and are shown only when find_other returns a usable URL;
		// the gossip count label stays hidden until refreshGossipState finds unwatched replies.
		itTrainLayout.setVisibility(View.GONE);
		newInformationLayout.setVisibility(View.GONE);
		gossipCountView.setVisibility(View.GONE);
		creditCardView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
			case R.id.rl_gossip:
				openSection(2);
				break;
			case R.id.rl_partTimeWork:
				MiStatInterface.recordCountEvent("汇博发现兼职事件", "huibo_click_part_time_work");
				openSection(1);
				break;
			case R.id.rl_civilServant:
				// Unlike the entries routed through openSection, this row opens its page with no
				// login check.
				CommonUtils.launchActivityWithExtra(getActivity(), X5WebView.class, "url", AppConfig.buildMobileUrl()+"publci_recruit");
				break;
			case R.id.rl_salarySearch:
				MiStatInterface.recordCountEvent("汇博发现薪酬查询事件", "huibo_click_salary_search");
				openSection(3);
				break;
			case R.id.rl_rentalHouse:
				MiStatInterface.recordCountEvent("汇博发现租房事件", "huibo_click_rental_house");
				// The new-rental count label is emptied as soon as the row is tapped, before the
				// activity opens.
				rentalHouseCountView.setText("");
				CommonUtils.launchActivity(getActivity(), RentalHouseActivity.class);
				break;
			case R.id.rl_ITTrain:
				// The tag is written by showItTrain; an empty tag means no target URL, so the tap
				// does nothing.
				String url = CommonUtils.getViewTag(itTrainView);
				if (!TextUtils.isEmpty(url)) {
					CommonUtils.launchActivityWithExtra(getActivity(), X5WebView.class, "url",url);
				}
				break;
			case R.id.rl_newInformation:
				String zixUrl = CommonUtils.getViewTag(newInformationView);
				if (!TextUtils.isEmpty(zixUrl)) {
					CommonUtils.launchActivityWithExtra(getActivity(), X5WebView.class, "url",zixUrl);
				}
				break;
			case R.id.tv_creditCard:
				String creditUrl = CommonUtils.getViewTag(creditCardView);
				if (!TextUtils.isEmpty(creditUrl)) {
					// An explicit Intent is built here, rather than launchActivityWithExtra, so
					// the page can also receive the hide_title extra of "1".
					Intent intent  = new Intent(getActivity(), X5WebView.class);
					intent.putExtra("url",creditUrl);
					intent.putExtra("hide_title","1");
					startActivity(intent);
				}
				break;

			case R.id.rl_adv:
				// The advert tag is set only after its bitmap has loaded, so tapping before then
				// opens nothing.
				Object tag = advImageView.getTag();
				if (tag != null && !TextUtils.isEmpty(tag.toString())) {
					CommonUtils.launchActivityWithExtra(getActivity(),X5WebView.class,"url",tag.toString());
				}
				break;
		}
	}

	/**
	 * Index 1 opens part-time work, 2 gossip and 3 salary lookup. With no stored token every index
	 * goes to LoginActivity, and when logged in any other index does nothing.
	 */
	private void openSection(int sectionIndex){
		if(TextUtils.isEmpty(AppPreferences.getTokens())){
			Intent intent = new Intent(getActivity(),LoginActivity.class);
			startActivity(intent);
		}else{
			if(sectionIndex==1){
				// The new-count label is emptied only when the network is connected; the page
				// opens either way.
				if(CommonUtils.isNetworkConnected()){
					partTimeWorkCountView.setText("");
				}
				CommonUtils.launchActivityWithExtra(getActivity(), X5WebView.class, "url", AppConfig.buildMobileUrl()+"part_list");
			}else if(sectionIndex==2){
				if(CommonUtils.isNetworkConnected()){
					// Zeroing newGossipCount before the refresh hides the new-post dot and avatar.
					// unwatchGossipCount is left untouched, so a reply count label can stay
					// visible.
					AppConfig.newGossipCount = 0;
					refreshGossipState();
				}
				CommonUtils.launchActivityWithExtra(getActivity(), GossipMyPostActivity.class, "whichPage", "FindFragmentGossip");
			}else if(sectionIndex==3){
				CommonUtils.launchActivityWithExtra(getActivity(), X5WebView.class, "url", AppConfig.buildMobileUrl()+"averagesalary");
			}
		}
	}


	private void requestNewMsg(){
		if(isRequestingNewMsg){
			isRequestingNewMsg = false;
			ApiClient.request(getActivity(), "check_new_msg", null, new StringCallback() {

				@Override
				public void onResult(String result) {
					try {
						JSONObject jobject = new JSONObject(result);
						if (jobject.optBoolean("success")) {
							JSONObject data = jobject.optJSONObject("data");
							// A missing or null advise object leaves the advert unchanged, because
							// showAdvise returns at once.
							showAdvise(data.optJSONObject("advise"));
							AppConfig.unwatchGossipCount = data.optInt("gossip_unwatchcount");
							AppConfig.newGossipCount = data.optInt("new_gossip_count");
							// The avatar URL is parked in the view's tag for refreshGossipState to
							// read; the "" default means no image is loaded.
							gossipHeadView.setTag(data.optString("new_gossip_photo",""));
							refreshGossipState();
							int newPartJobCount = data.optInt("new_part_job_count");
							int newPubJobCount =  data.optInt("new_pubjob_count");
							int newRentCount = data.optInt("new_rent_count");
							// Counts above 20 are capped in the label. For example, 7 shows
							// "新增7条", 35 shows "新增20+", and 0 or a missing key empties it. The two
							// rows below follow the same rule.
							if (newPartJobCount >0) {
								partTimeWorkCountView.setText(newPartJobCount<=20?"新增"+newPartJobCount+"条":"新增20+");
							} else {
								partTimeWorkCountView.setText("");
							}
							if (newPubJobCount >0) {
								civilServantCountView.setText(newPubJobCount<=20?"新增"+newPubJobCount+"条":"新增20+");
							} else {
								civilServantCountView.setText("");
							}
							if (newRentCount >0) {
								rentalHouseCountView.setText(newRentCount<=20?"新增"+newRentCount+"条":"新增20+");
							} else {
								rentalHouseCountView.setText("");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}finally {
						// This runs whether parsing succeeds or throws, including when data is
						// absent, so the in-flight flag is always restored and the badge always
						// refreshed.
						isRequestingNewMsg = true;
						MainActivity.instance.refreshBadge(2);
					}
				}
			});
		}
	}

	/**
	 * There is no in-flight guard here, so each onResume sends one find_other request.
	 */
	private void requestFindOther(){
		ApiClient.request(getActivity(), "find_other", null, new StringCallback() {
			@Override
			public void onResult(String result) {
				try{
					JSONObject jobject = new JSONObject(result);
					if (jobject.optBoolean("success")) {
						JSONObject data = jobject.optJSONObject("data");
						showItTrain(data.optJSONObject("train"));
						showNewInformation(data.optJSONObject("zixun"));
						showCredit(data.optJSONObject("credit"));
						// The agent_type value is stored in AppPreferences through
						// setPersonalOrIntermediary; this screen does not read it back.
						AppPreferences.setPersonalOrIntermediary(data.optString("agent_type"));
					}
				}catch(Exception e){
					// Parse failures are swallowed, so the training, news and credit slots keep
					// whatever state they had before.
					e.getLocalizedMessage();
				}
			}
		});

	}

	/**
	 * This only acts when no token is stored. It redraws the gossip row from the current static
	 * counts without zeroing them, and empties the part-time label.
	 */
	private void resetIfLoggedOut(){
		if(TextUtils.isEmpty(AppPreferences.getTokens())){
			refreshGossipState();
			partTimeWorkCountView.setText("");
		}
	}

	/**
	 * 顶部显示广告
	 * @param  jobject
	 */
	private void showAdvise(JSONObject jobject){
		if(jobject==null) return;
		try {
			// Only the exact value "1" starts a load; any other value leaves the advert's
			// visibility and tag as they were.
			if(jobject.optString("has_advise").equals("1")){
				String imageUrl = jobject.optString("image_url");

				ImageLoader.getInstance().display(getActivity(), imageUrl, new ImageLoader.BitmapCallback() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap) {
						// The layout is shown and the click URL stored only when a non-null bitmap
						// arrives, so a failed load leaves the advert unchanged.
						if (bitmap != null) {
							advImageView.setImageBitmap(bitmap);
							advLayout.setVisibility(View.VISIBLE);
							advImageView.setTag(jobject.optString("h5_url"));
						}
					}
				});

			}
		}catch (Exception e){
			e.getLocalizedMessage();
		}

	}

	private void showItTrain(JSONObject jobject){
		if(jobject==null) return;
		try {
			String url = jobject.optString("h5_url");
			String title = jobject.optString("title");
			// An empty title keeps the previous text. Visibility here depends on the URL alone,
			// whereas the credit and news slots need both a title and a URL.
			if(!TextUtils.isEmpty(title)){
				itTrainView.setText(title);
			}
			if(TextUtils.isEmpty(url)){
				itTrainLayout.setVisibility(View.GONE);
				itTrainView.setTag("");
			}else{
				itTrainLayout.setVisibility(View.VISIBLE);
				itTrainView.setTag(url);
			}
		}catch (Exception e){
			e.getLocalizedMessage();
		}
	}

	/**
	 * 显示信用卡
	 * @param jobject
	 */
	private void showCredit(JSONObject jobject){
		if(jobject==null) return;
		try {
			String url = jobject.optString("h5_url");
			String title = jobject.optString("title");
			// Both title and URL must be non-empty; otherwise the view is hidden and its tag
			// emptied so a stale URL cannot be opened.
			if(TextUtils.isEmpty(title)||TextUtils.isEmpty(url)){
				creditCardView.setVisibility(View.GONE);
				creditCardView.setTag("");
			}else{
				creditCardView.setVisibility(View.VISIBLE);
				creditCardView.setText(title);
				creditCardView.setTag(url);
			}
		}catch (Exception e){
			e.getLocalizedMessage();
		}
	}

	private void showNewInformation(JSONObject jobject){
		if(jobject==null) return;
		try {
			String url = jobject.optString("h5_url");
			String title = jobject.optString("title");
			// Same rule as the credit slot: a missing title or URL hides the row and clears the
			// tag that onClick reads.
			if(TextUtils.isEmpty(title)||TextUtils.isEmpty(url)){
				newInformationLayout.setVisibility(View.GONE);
				newInformationView.setTag("");
			}else{
				newInformationLayout.setVisibility(View.VISIBLE);
				newInformationView.setText(title);
				newInformationView.setTag(url);
			}
		}catch (Exception e){
			e.getLocalizedMessage();
		}
	}

	/**
	 * Everything is hidden first, then at most one state is shown, and unwatched replies take
	 * precedence over new posts. For example, unwatch 150 shows "100+条新回复", unwatch 4 shows
	 * "4条新回复", and unwatch 0 with new 3 shows the dot and avatar.
	 */
	private void refreshGossipState() {
		gossipNewMessageView.setVisibility(View.GONE);
		gossipHeadView.setVisibility(View.GONE);
		gossipCountView.setVisibility(View.GONE);
		if (AppConfig.unwatchGossipCount > 0) {
			gossipCountView.setVisibility(View.VISIBLE);
			gossipCountView.setText(AppConfig.unwatchGossipCount<=100?AppConfig.unwatchGossipCount+"条新回复":"100+条新回复");
		} else if (AppConfig.newGossipCount > 0) {
			gossipNewMessageView.setVisibility(View.VISIBLE);
			gossipHeadView.setVisibility(View.VISIBLE);
			// The tag is null until the first check_new_msg response has been handled, and that
			// case is treated as no image.
			String newGossipHeadImg = gossipHeadView.getTag()==null?"":gossipHeadView.getTag().toString();
			if(!TextUtils.isEmpty(newGossipHeadImg))
				ImageLoader.getInstance().display(getActivity(), newGossipHeadImg, gossipHeadView,R.mipmap.sign_logo_icon);
		}
		// The main activity badge is refreshed with argument 2 after every redraw of the gossip
		// row.
		MainActivity.instance.refreshBadge(2);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page timing starts here and is paired with recordPageEnd in onPause under the same page
		// name.
		MiStatInterface.recordPageStart(getActivity(), "发现页面");
		resetIfLoggedOut();
		requestNewMsg();
		requestFindOther();
		// 仅在城市编码以03开头或为1501时显示租房入口
		String historyLocationCity = AppPreferences.getHistoryLocationCityCode();
		// Examples: "0312" and "1501" show the row, while "15010", "0403x" without a leading "03",
		// an empty string and null hide it.
		boolean isShow = !TextUtils.isEmpty(historyLocationCity)&&(historyLocationCity.startsWith("03")||historyLocationCity.equals("1501"));
		rentalHouseLayout.setVisibility(isShow?View.VISIBLE:View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd(getActivity(),"发现页面");
	}
}
