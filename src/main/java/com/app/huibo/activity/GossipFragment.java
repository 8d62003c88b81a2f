/*
 * Shows a paged feed of anonymous posts in one of three modes, chosen by the "whichPage" argument:
 * the main feed, the user's own posts ("myPost") or posts the user joined ("myJoin"). The feed
 * loads with loadGossips and GossipAdapter binds each JSON item to a row. bindCounters and
 * bindItemActions wire each row's like, comment, delete, content and photo actions. Likes and
 * deletes go through likeGossip and deleteGossip, and results from the detail, release, login and
 * register screens come back through onActivityResult. The rows, the paging state and the shared
 * requestParams map are fields that all these paths read and change in turn.
 */
package com.app.huibo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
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
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.GossipEntrancePopup;
import com.app.huibo.widget.GuideDialog;
import com.app.huibo.widget.XListView;
import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one list of post JSON objects that the adapter reads directly, so every change to gossips
 * must be followed by adapter.notifyDataSetChanged().
 */
public class GossipFragment extends BaseFragment {

	private View rootView;
	private XListView listView;
	private GossipAdapter adapter;
	private RelativeLayout titleBar, myPostTitleBar;
	private LinearLayout dataLayout, noLoginLayout;
	private ImageView releaseButton;
	private Button messageButton;
	private Button registerButton, loginButton;
	private Animation likeAnimation;
	private RelativeLayout ruleLayout;
	private ImageView ruleIcon;

	/**
	 * Page to request next; 1 means the list is replaced rather than appended to.
	 */
	private int pageNo = 1;
	private List<JSONObject> gossips = new ArrayList<JSONObject>();
	/**
	 * Starts as the fragment arguments, but loadGossips, likeGossip and deleteGossip each clear
	 * and refill it as request parameters, so the arguments must be read from it before the first
	 * request.
	 */
	private HashMap<String, String> requestParams = new HashMap<String, String>();
	private String pageType = "";
	private int unreadCount = 0;

	/**
	 * Both maps key image URLs by row position as a string ("0", "1", ...), filled by getView and
	 * read by the handler below.
	 */
	private HashMap<String, String> photoUrls = new HashMap<String, String>();
	private HashMap<String, String> avatarUrls = new HashMap<String, String>();

	private boolean isLoading = false;
	private boolean useDefaultImages = true;
	/**
	 * Server "time" value from the first page, sent back as "updateflag" on later pages; empty
	 * means a fresh load.
	 */
	private String updateTime = "";

	/**
	 * With a null map no arguments are set, and requestParams stays an empty map, so pageType
	 * resolves to null and the main feed mode is used.
	 */
	public static GossipFragment newInstance(HashMap<String, String> extraParams) {
		GossipFragment fragment = new GossipFragment();
		if (extraParams != null) {
			Bundle args = new Bundle();
			args.putSerializable("data", extraParams);
			fragment.setArguments(args);
		}
		return fragment;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Arguments are read before super.onCreate so requestParams holds them by the time
		// onCreateView runs setupPage.
		if (getArguments() != null) {
			requestParams = (HashMap<String, String>) getArguments().getSerializable("data");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Counts one use of the feed in the analytics library each time the view is created.
		MiStatInterface.recordCountEvent("Acme使用匿名八卦的次数", "huibo_Use_BaGua_event");
		rootView = inflater.inflate(R.layout.fragment_bagua, null);
		initViews();
		setupPage();
		return rootView;
	}

	private void initViews() {
		initTitleBar(rootView);
		initLoadingViews(rootView);
		initLoadingFailViews(rootView);

		releaseButton = (ImageView) rootView.findViewById(R.id.iv_fabu);
		releaseButton.setOnClickListener(this);
		messageButton = (Button) rootView.findViewById(R.id.bagua_message_btn);

		messageButton.setOnClickListener(this);

		titleBar = (RelativeLayout) rootView.findViewById(R.id.bagua_title_bar);
		myPostTitleBar = (RelativeLayout) rootView.findViewById(R.id.mypost_title_bar);

		dataLayout = (LinearLayout) rootView.findViewById(R.id.data_div);
		noLoginLayout = (LinearLayout) rootView.findViewById(R.id.nologin_div);
		registerButton = (Button) rootView.findViewById(R.id.btn_register);
		loginButton = (Button) rootView.findViewById(R.id.btn_login);
		// Every id fetched through this helper is one that onClick handles below.
		findChildViewWithClick(rootView, R.id.iv_gossipMoreEntrance, true);
		ruleLayout = (RelativeLayout) findChildViewWithClick(rootView, R.id.rl_gossipRule, true);
		ruleIcon = (ImageView) findChildViewWithClick(rootView, R.id.iv_gossipRule, true);
		findChildViewWithClick(rootView, R.id.iv_backMain, true);

		registerButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);

		initListView();
	}

	private void setupPage() {
		if (!AppPreferences.getGossipFlag()) {
			new GuideDialog(getActivity(), "7").show();
		}
		// Must run before loadGossips, which clears requestParams and would drop the "whichPage"
		// entry.
		pageType = requestParams.get("whichPage");

		// Local like and comment overrides are dropped so counts shown on this page come from
		// fresh server data.
		AppConfig.likedGossipMap.clear();
		AppConfig.commentedGossips.clear();

		// The two personal modes swap in the second title bar and hide the unread-message button,
		// which only the main feed updates.
		if ("myPost".equals(pageType)) {
			myPostTitleBar.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.GONE);
			setTitle("我发布的帖子");
			messageButton.setVisibility(View.GONE);
		} else if ("myJoin".equals(pageType)) {
			myPostTitleBar.setVisibility(View.VISIBLE);
			titleBar.setVisibility(View.GONE);
			setTitle("我参与的帖子");
			messageButton.setVisibility(View.GONE);
		} else {
			myPostTitleBar.setVisibility(View.GONE);
			titleBar.setVisibility(View.VISIBLE);
			showRuleHint();
		}
		// Without a token, state 0 shows the login/register panel instead of requesting data.
		if (TextUtils.isEmpty(AppPreferences.getTokens())) {
			showLoadingState(0);
		} else {
			showLoadingState(1);
			loadGossips();
		}
	}

	@Override
	public void onBackClick() {
		super.onBackClick();

		// Only the personal-posts host is closed here; when hosted elsewhere only the base
		// behaviour runs.
		if (getActivity() instanceof GossipMyPostActivity) {
			requestParams = null;
			getActivity().finish();
		}
	}

	@Override
	public void onLoadingFailClick() {
		super.onLoadingFailClick();

		// A retry after failure restarts from page 1 with no update flag, as a fresh load.
		pageNo = 1;
		updateTime = "";
		showLoadingState(1);
		loadGossips();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_backMain:
			if (getActivity() instanceof GossipMyPostActivity) {
				requestParams = null;
				getActivity().finish();
			}
			break;
		case R.id.bagua_message_btn:
			CommonUtils.launchActivity(getActivity(), GossipReplyMessageListActivity.class);
			// The unread button is hidden once the message list is opened; the next main-feed load
			// shows it again if the count is still above zero.
			messageButton.setVisibility(View.GONE);
			break;
		case R.id.iv_gossipMoreEntrance:
			new GossipEntrancePopup(getActivity()).showAsDropDown(v);
			break;
		case R.id.iv_fabu:
			// Posting needs a token; without one the login screen opens and no result is awaited.
			if (TextUtils.isEmpty(AppPreferences.getTokens())) {
				CommonUtils.launchActivity(getActivity(), LoginActivity.class);
			} else {
				startActivityForResult(new Intent(getActivity(), GossipReleaseActivity.class), 546);
			}
			break;
		case R.id.btn_register:
			Intent registerIntent = new Intent();
			registerIntent.setClass(getActivity(), RegisterActivity.class);
			startActivityForResult(registerIntent, 17);
			break;

		case R.id.btn_login:
			Intent loginIntent = new Intent();
			loginIntent.setClass(getActivity(), LoginActivity.class);
			startActivityForResult(loginIntent, 18);
			break;
		case R.id.rl_gossipRule:
		case R.id.iv_gossipRule:
			// Both the wide rule banner and the small rule icon open the same help page in the web
			// view.
			CommonUtils.launchActivityWithExtra(getActivity(), X5WebView.class, "url", AppConfig.buildMobileUrl() + "appgossiphelp");
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 1025 comes from the detail screen opened by a row; a returned "gossip_id" removes
		// that post from the list.
		if (requestCode == 1025 && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				String id = data.getStringExtra("gossip_id");
				removeGossip(id);
			}
		} else if (requestCode == 546 && resultCode == Activity.RESULT_OK) {//发布帖子
			if (data != null) {
				String gossipData = data.getStringExtra("gossip_data");
				if (!TextUtils.isEmpty(gossipData)) {
					try {
						JSONObject obj = new JSONObject(gossipData);
						// The new post arrives as a JSON string in "gossip_data" and is inserted
						// locally, without reloading the list.
						if (gossips != null) {
							// 2表示置顶，新帖插在置顶帖之后
							if (gossips.get(0).optInt("is_top") == 2) {
								gossips.add(1, obj);
							} else {
								gossips.add(0, obj);
							}
						}
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.getLocalizedMessage();
					}
				}
			}
		} else if (requestCode == 17) {
			if (!TextUtils.isEmpty(AppPreferences.getTokens())) {
				loadGossips();
			} else {
				showLoadingState(0);
			}
		} else if (requestCode == 18) {
			if (!TextUtils.isEmpty(AppPreferences.getTokens())) {
				showLoadingState(1);
				loadGossips();
			} else {
				showLoadingState(0, "");
			}
		} else if (requestCode == 1929) {
			if (!TextUtils.isEmpty(AppPreferences.getTokens())) {
				showLoadingState(1);
				loadGossips();
			} else {
				showLoadingState(0);
			}
		}
	}

	/**
	 * Shows the full rule banner at most once per calendar day, and the small icon otherwise.
	 */
	private void showRuleHint() {
		ruleLayout.setVisibility(View.GONE);
		ruleIcon.setVisibility(View.VISIBLE);
		long showTime = AppPreferences.getGossipRuleShowTime();
		long currentTime = System.currentTimeMillis();
		// A stored time of 0 means the banner was never shown, so it is shown now.
		boolean isShowToday = showTime == 0;
		if (!isShowToday) {
			// Only the date is compared, so a banner shown yesterday at 23:59 is shown again at
			// 00:01 today, while one shown at 09:00 is not shown again at 18:00 the same day.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String showTimeStr = sdf.format(showTime);
			String currentTimeStr = sdf.format(currentTime);

			isShowToday = !showTimeStr.equals(currentTimeStr);
		}

		if (isShowToday) {
			ruleLayout.setVisibility(View.VISIBLE);
			ruleIcon.setVisibility(View.GONE);
			AppPreferences.setGossipRuleShowTime(currentTime);

			// After 3000 ms the banner collapses back to the icon.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					ruleLayout.setVisibility(View.GONE);
					ruleIcon.setVisibility(View.VISIBLE);
				}
			}, 3000);
		}
	}

	@Override
	public void showLoadingState(int state, String message) {
		super.showLoadingState(state, message);
		// State 2 shows the list and state 0 the login panel; every other state hides both.
		dataLayout.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
		noLoginLayout.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
		// The post button appears only on the main feed (its title bar visible) and only while
		// data is shown.
		releaseButton.setVisibility(titleBar.getVisibility() == View.VISIBLE && state == 2 ? View.VISIBLE : View.GONE);

	}

	/**
	 * Removes the first post whose "gossip_id" equals id; a null or empty id removes nothing,
	 * though the empty-list check and refresh still run.
	 */
	private void removeGossip(String id) {
		try {
			for (int i = 0; i < gossips.size(); i++) {
				JSONObject obj = gossips.get(i);
				String idStr = obj.optString("gossip_id");
				if (!TextUtils.isEmpty(id)) {
					if (id.equals(idStr)) {
						gossips.remove(i);
						break;
					}
				}
			}
			if (gossips == null || gossips.size() <= 0) {
				// The empty message depends on the mode: no posts of your own, no joined posts, or
				// no information.
				showLoadingState(3, "myPost".equals(pageType) ? "您还没有发布的帖子" : ("myJoin".equals(pageType) ? "您还没有参与的帖子" : "暂无信息"));
			}
			isLoading = false;
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initListView() {
		listView = (XListView) rootView.findViewById(R.id.listView);
		adapter = new GossipAdapter(getActivity());
		listView.setAdapter(adapter);

		// Pull to refresh resets paging and the update flag and clears the position-to-URL maps,
		// since positions are reassigned on reload.
		listView.setOnRefreshListener(new XListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				pageNo = 1;
				updateTime = "";
				photoUrls.clear();
				avatarUrls.clear();
				loadGossips();
				listView.showRefreshResult();
			}
		});
		listView.setOnLoadListener(new XListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Loading more only advances pageNo; the callback appends because pageNo is then
				// above 1.
				pageNo++;
				loadGossips();
				listView.completeLoadMore();
			}
		});
	}

	/**
	 * Picks the endpoint from pageType and asks for 15 items of page pageNo; for example, pageNo 3
	 * sends "3" as the page and the flag saved from page 1.
	 */
	private void loadGossips() {
		String action = "";
		if ("myPost".equals(pageType)) {
			action = "gossip_person";
		} else if ("myJoin".equals(pageType)) {
			action = "my_join_gossip";
		} else {
			action = "gossip_main";
		}
		requestParams.clear();
		requestParams.put("page_pageno", "" + pageNo);
		requestParams.put("page_pagesize", "15");
		requestParams.put("updateflag", updateTime);

		final String requestAction = action;
		ApiClient.request(getActivity(), action, requestParams, new StringCallback() {

			@Override
			public void onResult(String data) {
				try {
					JSONObject obj = new JSONObject(data);
					boolean success = obj.getBoolean("success");
					if (success) {
						// Only page 1 stores the server time, so later pages keep sending the same
						// flag.
						if (pageNo == 1) {
							updateTime = obj.optString("time");
						}
						// A first-page result replaces the whole list, which also drops any
						// locally inserted or removed posts.
						if (pageNo <= 1) {
							isLoading = false;
							gossips = null;
							gossips = new ArrayList<JSONObject>();
						}
						JSONObject page = obj.optJSONObject("data");
						unreadCount = page.optInt("unwatchcount");
						// Only the main feed updates the unread-message button, the global unread
						// count and the badge on the main screen.
						boolean isBagua = requestAction.equals("gossip_main");
						if (isBagua) {
							AppConfig.newGossipCount = 0;
							if (unreadCount > 0) {
								messageButton.setText("你有" + unreadCount + "条新消息");
								messageButton.setVisibility(View.VISIBLE);
								AppConfig.unwatchGossipCount = unreadCount;
							} else {
								messageButton.setVisibility(View.GONE);
								AppConfig.unwatchGossipCount = 0;
							}
							MainActivity.instance.refreshBadge(2);
						}

						JSONArray items = page.getJSONArray("data");
						JSONObject item = null;
						for (int i = 0; i < items.length(); i++) {
							item = items.getJSONObject(i);
							gossips.add(item);
						}
						// Passes the page number, page size and number of items received so the
						// list can decide whether more pages exist.
						listView.checkEndOfList(pageNo, 15, items.length());

						if (gossips != null && gossips.size() > 0) {
							showLoadingState(2);
						} else {
							String message = "myPost".equals(pageType) ? "您还没有发布的帖子" : ("myJoin".equals(pageType) ? "您还没有参与的帖子" : "暂无信息");
							showLoadingState(3, message);
						}
					} else {
						// When the request fails but posts are already shown, a count of 0 is
						// passed to the list and a not-found message is shown; with an empty list,
						// the server's "msg" is shown.
						if (gossips != null && gossips.size() > 0) {
							listView.checkEndOfList(pageNo, 15, 0);
							showLoadingState(3, "对不起，没找到您要的信息");
						} else {
							showLoadingState(3, obj.optString("msg"));
						}
					}

					adapter.notifyDataSetChanged();
				} catch (JSONException e1) {
					e1.printStackTrace();
					// Unparseable data, or a missing "success" or inner "data" array, ends in
					// state 3 with a not-found message.
					showLoadingState(3, "对不起，没找到您要的信息");
				}
			}
		});
	}

	/**
	 * Picks what the like and comment controls show, combining server data with local actions not
	 * yet reflected in it.
	 */
	private void bindCounters(RelativeLayout likeLayout, TextView likeText, TextView commentText, String gossipId, int likeCount, String commentCount, boolean isGooded) {
		if (isGooded) {
			styleLikeButton(likeLayout, likeText, likeCount, R.mipmap.gossip_fabulous_home_on_icon, false);
		} else {
			// A post liked in this session but loaded as not liked shows the server count plus
			// one, so "goods" of 4 displays 5, and the button stays disabled.
			if ("true".equals(AppConfig.likedGossipMap.get(gossipId))) {
				styleLikeButton(likeLayout, likeText, likeCount + 1, R.mipmap.gossip_fabulous_home_on_icon, false);
			} else {
				styleLikeButton(likeLayout, likeText, likeCount, R.mipmap.gossip_fabulous_home_off_icon, true);
			}
		}

		// For posts commented on in this session the count comes from AppConfig.commentCounts
		// instead of the row's data; a count of "0" shows the comment label instead of a number.
		if ("true".equals(AppConfig.commentedGossips.get(gossipId))) {
			String novelCommentCount = AppConfig.commentCounts.get(gossipId);
			commentText.setText(novelCommentCount.equals("0") ? "评" : novelCommentCount);
		} else {
			commentText.setText(commentCount.equals("0") ? "评" : commentCount);
		}
	}

	/**
	 * A clickable button means the post is not yet liked, so it gets the grey colour; a liked post
	 * uses the base colour.
	 */
	private void styleLikeButton(RelativeLayout likeLayout, TextView likeText, int likeCount, int iconRes, boolean clickable) {
		likeLayout.setClickable(clickable);
		// Zero likes shows the like label instead of "0".
		likeText.setText(likeCount == 0 ? "赞" : "" + likeCount);
		if (clickable) {
			likeText.setTextColor(getResources().getColor(R.color.color_9ca0a3));
		} else {
			likeText.setTextColor(getResources().getColor(R.color.base_color));
		}
		likeText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(iconRes), null, null, null);
	}

	private void bindItemActions(final TextView likeText, final RelativeLayout likeLayout, RelativeLayout commentLayout, RelativeLayout deleteLayout, LinearLayout contentLayout, final String gossipId, final int likeCount, ImageView photo, final String fullPhotoUrl, TextView timeText,
			final boolean isSelf, final String thumbnailUrl) {
		// The like listener is only attached when bindCounters left the button clickable, meaning
		// the post is not liked yet.
		if (likeLayout.isClickable()) {
			likeLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!CommonUtils.isNetworkConnected()) {
						ToastUtils.showToast("网络不给力，请检查后再试！");
						return;
					}
					// The button is disabled and the count bumped locally without waiting for the
					// server response.
					likeLayout.setClickable(false);
					likeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.bagua_dianzan_anim);

					likeGossip(gossipId);
					likeText.setText("" + (Integer.valueOf(likeCount) + 1));
					likeText.setTextColor(getResources().getColor(R.color.base_color));
					likeText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gossip_fabulous_home_on_icon), null, null, null);

					// Recording the like lets bindCounters show the bumped count when this row is
					// bound again.
					AppConfig.likedGossipMap.put(gossipId, "true");
				}
			});
		}

		// The comment area and the content area both open the detail screen with code 1025, so a
		// deletion there comes back to onActivityResult.
		commentLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GossipDetailActivity.class);
				intent.putExtra("gossip_id", gossipId);
				startActivityForResult(intent, 1025);
			}
		});

		deleteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				boolean isMyJoin = "myJoin".equals(pageType);
				// The prompt wording differs for joined posts versus own posts.
				final CommonHintDialog dialog = new CommonHintDialog(getActivity(), isMyJoin ? "是否要删除参与的帖子？" : "是否要删除该条帖子?");
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {

					@Override
					public void onConfirm() {
						deleteGossip(gossipId);
					}

					@Override
					public void onCancel() {

					}
				});
			}
		});
		contentLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GossipDetailActivity.class);
				intent.putExtra("gossip_id", gossipId);
				startActivityForResult(intent, 1025);
			}
		});

		photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The thumbnail URL from "album" and the full URL from "album_real" are both
				// passed to the viewer.
				LookAtTheBigPictureActivity.startWithUrls(getActivity(), thumbnailUrl, fullPhotoUrl);
			}
		});
	}

	/**
	 * Sends the like request; the response is parsed but not acted on, since the UI was already
	 * updated by the click handler.
	 */
	private void likeGossip(String gossipId) {
		if (!CommonUtils.isNetworkConnected()) {
			ToastUtils.showToast("网络不给力，请检查后重试");
			return;
		}
		requestParams.clear();
		requestParams.put("gossip_id", gossipId);
		ApiClient.request(getActivity(), "gossip_good", requestParams, new StringCallback() {

			@Override
			public void onResult(String data) {
				try {
					JSONObject obj = new JSONObject(data);
					obj.getBoolean("success");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	/**
	 * Deletes on the server first and removes the row only after a successful response; joined
	 * posts and own posts use different endpoints.
	 */
	private void deleteGossip(final String gossipId) {
		final boolean isMyJoin = "myJoin".equals(pageType);
		requestParams.clear();
		requestParams.put("gossip_id", gossipId);
		ApiClient.request(getActivity(), isMyJoin ? "delete_join_gossip" : "gossip_delete", requestParams, new StringCallback() {

			@Override
			public void onResult(String data) {
				try {
					JSONObject obj = new JSONObject(data);
					boolean success = obj.getBoolean("success");
					if (success) {
						ToastUtils.showToast("删除成功");
						removeGossip(gossipId);
						// After removal, the state and message are set again here, overriding the
						// mode-dependent message chosen in removeGossip.
						if (gossips.size() > 0) {
							showLoadingState(2);
						} else {
							showLoadingState(3, isMyJoin ? "您还没有参与的帖子" : "您还没有发布的帖子");
						}
						adapter.notifyDataSetChanged();
					} else {
						// On failure the server's "msg" is shown and the list is left unchanged.
						ToastUtils.showToast(obj.getString("msg"));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		photoUrls.clear();
		isLoading = false;
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rechecks the token on every resume so a logout made elsewhere shows the login panel.
		if (TextUtils.isEmpty(AppPreferences.getTokens())) {
			showLoadingState(0);
		}
		MiStatInterface.recordPageStart(getActivity(), "匿名八卦页面");
	}

	@Override
	public void onPause() {
		super.onPause();
		MiStatInterface.recordPageEnd();
	}

	// 按 arg1 到 arg2 的位置重新加载列表中的图片和头像
	Handler handler = new Handler(new Handler.Callback() {

		// Reloads images for rows from position arg1 - 1 through arg2; for arg1 3 and arg2 5 it
		// visits positions 2, 3, 4 and 5.
		@Override
		public boolean handleMessage(Message msg) {
			for (int i = msg.arg1 - 1; i < msg.arg2 + 1; i++) {
				// Rows are found by their tag, which getView sets to the image URL, so a row that
				// is off screen or tagged differently yields null and is skipped.
				ImageView captureImg = (ImageView) listView.findViewWithTag(photoUrls.get(String.valueOf(i)));
				ImageView icon = (ImageView) listView.findViewWithTag(avatarUrls.get(String.valueOf(i)));

				if (captureImg != null) {
					ImageLoader.getInstance().display(getActivity(), photoUrls.get(String.valueOf(i)), captureImg, R.mipmap.morentupianx1);
				}

				if (icon != null) {
					ImageLoader.getInstance().display(getActivity(), avatarUrls.get(String.valueOf(i)), icon, R.mipmap.morentouxiangx1);
				}
			}

			return false;
		}
	});

	/**
	 * Caches a row's views in its tag so recycled rows skip the findViewById calls.
	 */
	class ViewHolder {
		ImageView avatar, photo;
		TextView nameText, topTag, addressText, sexText, timeText, contentText, likeText, commentText, likeCountText, commentCountText;
		RelativeLayout likeRow, likeDiv, deleteDiv, commentDiv, commentRow;
		LinearLayout contentDiv;
		RelativeLayout bottomBar, myPostBottom;
	}

	class GossipAdapter extends BaseAdapter {
		private Context context;

		public GossipAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Row count follows the gossips list, so replacing that field takes effect at the next
			// notify.
			return gossips.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Any exception while binding, such as a missing required key read with getString or a
			// non-numeric "goods", is caught, and the row is returned as bound so far.
			View view = convertView;
			try {
				JSONObject gossip = gossips.get(position);
				ViewHolder holder = null;
				if (view != null) {
					holder = (ViewHolder) view.getTag();
				} else {
					view = LayoutInflater.from(context).inflate(R.layout.fragment_bagua_item, null);
					holder = new ViewHolder();
					holder.avatar = (ImageView) view.findViewById(R.id.bagua_user_photo);
					holder.photo = (ImageView) view.findViewById(R.id.iv_gossipPhoto);
					holder.nameText = (TextView) view.findViewById(R.id.bagua_user_name);
					holder.topTag = (TextView) view.findViewById(R.id.bagua_top);
					holder.addressText = (TextView) view.findViewById(R.id.tv_userAddress);
					holder.sexText = (TextView) view.findViewById(R.id.tv_userSex);
					holder.timeText = (TextView) view.findViewById(R.id.bagua_time);
					holder.contentText = (TextView) view.findViewById(R.id.bagua_content);
					holder.likeCountText = (TextView) view.findViewById(R.id.tv_baguaDianZan);
					holder.commentCountText = (TextView) view.findViewById(R.id.tv_baguaPingLun);
					holder.contentDiv = (LinearLayout) view.findViewById(R.id.content_div);

					holder.bottomBar = (RelativeLayout) view.findViewById(R.id.rl_baguaFragmentBottom);
					holder.myPostBottom = (RelativeLayout) view.findViewById(R.id.bagua_mypost_bottem);

					holder.deleteDiv = (RelativeLayout) view.findViewById(R.id.bagua_delete_div);
					holder.commentDiv = (RelativeLayout) view.findViewById(R.id.bagua_pinglun1_div);
					holder.likeDiv = (RelativeLayout) view.findViewById(R.id.bagua_dianzan1_div);
					holder.commentRow = (RelativeLayout) view.findViewById(R.id.rl_baguaPingLun);
					holder.likeRow = (RelativeLayout) view.findViewById(R.id.rl_bagua_dianzan_div);
					holder.likeText = (TextView) view.findViewById(R.id.bagua_dianzan1);
					holder.commentText = (TextView) view.findViewById(R.id.bagua_pinglun1);
					view.setTag(holder);
				}

				// "is_top" 1 marks a featured post and 2 a pinned post; any other value hides the
				// tag.
				int top = gossip.optInt("is_top");
				if (top == 1) {
					holder.topTag.setText("精华");
					holder.topTag.setTextColor(getResources().getColor(R.color.color_ff8a5c));
					holder.topTag.setBackgroundDrawable(getResources().getDrawable(R.drawable.bagua_jinghua_bg));
					holder.topTag.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.jinghuax1), null, null, null);
					holder.topTag.setVisibility(View.VISIBLE);
				} else if (top == 2) {
					holder.topTag.setText("置顶");
					holder.topTag.setTextColor(getResources().getColor(R.color.color_ff9600));
					holder.topTag.setBackgroundDrawable(getResources().getDrawable(R.drawable.bagua_zhiding_bg));
					holder.topTag.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.zhidingtubiaox1), null, null, null);
					holder.topTag.setVisibility(View.VISIBLE);
				} else {
					holder.topTag.setVisibility(View.GONE);
				}

				boolean isSelf = gossip.optBoolean("is_self");
				String iconUrl = gossip.optString("photo");

				String sex = gossip.optString("sex");
				// A missing "sex" counts as "1"; every other value is shown as female.
				sex = TextUtils.isEmpty(sex) ? "1" : sex;
				if (sex.equals("1")) {
					holder.sexText.setText("男");
					holder.sexText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gossip_male_icon), null, null, null);
				} else {
					holder.sexText.setText("女");
					holder.sexText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gossip_female_icon), null, null, null);
				}

				if ("myPost".equals(pageType) || "myJoin".equals(pageType)) {
					holder.bottomBar.setVisibility(View.GONE);
					holder.myPostBottom.setVisibility(View.VISIBLE);
				} else {
					holder.bottomBar.setVisibility(View.VISIBLE);
					holder.myPostBottom.setVisibility(View.GONE);
				}
				// Placeholders are set first so a recycled row does not show the previous item's
				// images while new ones load.
				if (useDefaultImages) {
					holder.photo.setImageResource(R.mipmap.morentupianx1);
					holder.avatar.setImageResource(R.mipmap.morentouxiangx1);
				}
				holder.avatar.setTag(iconUrl);
				avatarUrls.put(String.valueOf(position), iconUrl);

				final String photo = gossip.optString("album");
				String fullPhotoUrl = gossip.getString("album_real");
				// The photo URL is saved by position even when empty, so the handler can look it
				// up later.
				photoUrls.put(String.valueOf(position), photo);
				if (!TextUtils.isEmpty(photo)) {
					holder.photo.setTag(photo);
					holder.photo.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().display(getActivity(), photo, holder.photo, R.mipmap.morentupianx1, true);
				} else {
					// An empty tag keeps a hidden photo view from matching a real URL in the
					// handler's tag lookup.
					holder.photo.setTag("");
					holder.photo.setVisibility(View.GONE);
					holder.photo.setImageResource(R.mipmap.morentupianx1);
				}

				if (!TextUtils.isEmpty(iconUrl)) {
					holder.avatar.setTag(iconUrl);
					ImageLoader.getInstance().display(getActivity(), iconUrl, holder.avatar, R.mipmap.morentouxiangx1, true);
				} else {
					holder.avatar.setTag("");
					holder.avatar.setImageResource(R.mipmap.morentouxiangx1);
				}
				final String id = gossip.getString("gossip_id");
				String commentCount = gossip.getString("comments");
				holder.nameText.setText(gossip.getString("name"));

				String address = gossip.optString("area_name");
				holder.addressText.setText(TextUtils.isEmpty(address) ? "未知" : address);
				// Official posts hide the sex label and the address icon.
				if (gossip.optBoolean("is_official")) {
					holder.addressText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					holder.sexText.setVisibility(View.GONE);
				} else {
					holder.addressText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.gossip_address_icon), null, null, null);
					holder.sexText.setVisibility(View.VISIBLE);
				}
				holder.contentText.setText(gossip.getString("content"));
				holder.timeText.setText(gossip.getString("create_time"));
				boolean isGooded = gossip.getBoolean("is_gooded");
				int likeCount = Integer.valueOf(gossip.getString("goods"));

				// The personal modes use the second bottom bar, so their like and comment views
				// are bound instead of the main feed's views.
				boolean isMyPostType = "myPost".equals(pageType) || "myJoin".equals(pageType);
				if (isMyPostType) {
					bindCounters(holder.likeDiv, holder.likeText, holder.commentText, id, likeCount, commentCount, isGooded);
					bindItemActions(holder.likeText, holder.likeDiv, holder.commentDiv, holder.deleteDiv, holder.contentDiv, id, likeCount, holder.photo, fullPhotoUrl, holder.timeText, isSelf, photo);
				} else {
					bindCounters(holder.likeRow, holder.likeCountText, holder.commentCountText, id, likeCount, commentCount, isGooded);
					bindItemActions(holder.likeCountText, holder.likeRow, holder.commentRow, holder.deleteDiv, holder.contentDiv, id, likeCount, holder.photo, fullPhotoUrl, holder.timeText, isSelf, photo);
				}

				return view;
			} catch (Exception e) {
				e.printStackTrace();
				return view;
			}
		}
	}
}
