/*
 * Shows one campus talk's detail, loaded from get_school_xuanjiangdetail by the sid passed in the
 * launch parameters. The response fills the text views, badges, share fields, the SMS-reminder
 * button and the calendar section. Taps then use that state: sharing, opening the company detail
 * screen, adding an SMS reminder through xuanjiang_remind, or adding a calendar event through
 * CalendarEventHelper after a permission check. loadDetail and addRemind share the params map, and
 * each clears it before adding sid. The calendar button's state is also changed by
 * onActivityResult and the permission callback.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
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
import com.app.huibo.utils.CalendarEventHelper;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.DrawableUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.PermissionManager;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.CustomTextImageMix;
import com.app.huibo.widget.ShareDialog;
import com.yanzhenjie.permission.Permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CampusTalkDetailActivity extends BaseActivity implements PermissionManager.PermissionCallback {
    /**
     * Identifies the talk. It is read once from the launch parameters and sent by both the detail
     * and the reminder requests.
     */
    private String sid = "";
    private ScrollView scrollView;
    private TextView titleText;
    private TextView companyNameText;
    private TextView contentText;
    private TextView companyInfoText;
    private TextView schoolNameText;
    private TextView addressText;
    private TextView timeText;
    private CustomTextImageMix companyNameMix;
    private TextView natureText;
    private TextView sizeText;
    private TextView noticeText;
    private TextView calendarActionText;
    private RelativeLayout calendarLayout;
    private RelativeLayout noticeLayout;
    /**
     * The four share fields stay null until a detail response succeeds, and the share dialog is
     * built from whatever values they hold at tap time.
     */
    private String shareUrl;
    private String shareImg;
    private String shareTitle;
    private String shareContent;
    /**
     * Set from the detail response and passed on when the company section is tapped.
     */
    private String companyFlag;
    private ImageView logoView;
    /**
     * True when the response's hide_remind is "1", in which case the add-reminder section is
     * hidden.
     */
    private boolean remindHidden = false;
    private LinearLayout noticeAddLayout;
    private CalendarEventHelper calendarHelper;
    /**
     * Request map reused by loadDetail and addRemind; each clears it first so only sid is sent.
     */
    private HashMap<String, String> params = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_talk_detail);
        initViews();
        initData();
    }

    public void initViews() {
        initLoadingViews();
        initLoadingFailViews();
        noticeText = (TextView) findView(R.id.tv_notice);
        titleText = (TextView) findView(R.id.tv_titleName);
        companyNameText = (TextView) findView(R.id.tv_companyName);
        schoolNameText = (TextView) findView(R.id.tv_schoolName);
        addressText = (TextView) findView(R.id.tv_addressAndSize);
        timeText = (TextView) findView(R.id.tv_time);
        companyNameMix = (CustomTextImageMix) findView(R.id.customTextImageMix_companyName);
        natureText = (TextView) findView(R.id.tv_companyNature);
        sizeText = (TextView) findView(R.id.tv_companySize);
        contentText = (TextView) findView(R.id.tv_campusTalkContent);
        companyInfoText = (TextView) findView(R.id.tv_companyInfo);
        calendarActionText = (TextView) findView(R.id.tv_addCalendarAction);
        calendarLayout = (RelativeLayout) findViewWithClick(R.id.rl_addCalendarAction, true);
        logoView = (ImageView) findView(R.id.iv_companyLogo);
        scrollView = (ScrollView) findView(R.id.scrollview);
        noticeLayout = (RelativeLayout) findViewWithClick(R.id.rl_notice, true);
        findViewWithClick(R.id.rl_companyDetailInfo, true);
        findViewWithClick(R.id.iv_campusTalkShare, true);
        noticeAddLayout = (LinearLayout) findView(R.id.ll_addNotice);
        findViewWithClick(R.id.iv_back, true);
    }

    private void initData() {
        HashMap<String, String> paramMap = CommonUtils.getParamMap(this);
        sid = CommonUtils.getMapValue(paramMap, "sid");
        // The title from the launch parameters is shown at once. The detail response later
        // overwrites it with the server's title.
        titleText.setText(CommonUtils.getMapValue(paramMap, "title"));
        // The helper is created before loadDetail, because updateCalendarState hands it the
        // response's calendar object.
        calendarHelper = new CalendarEventHelper(this);
        showLoadingState(1);
        loadDetail();
    }

    @Override
    public void onClick(View view) {
        // The base class handles the click first, and the switch below then acts on the view ids
        // wired in initViews.
        super.onClick(view);
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_campusTalkShare:
                ShareDialog shareDialog = new ShareDialog(this, shareTitle, shareImg, shareContent, shareUrl);
                shareDialog.show();
                break;
            case R.id.rl_addCalendarAction:
                // With calendar permission already granted, the event is added directly. Otherwise
                // the permission is requested and this activity is registered to get the result in
                // checkPermissionCallBack.
                if (com.yanzhenjie.permission.AndPermission.hasPermission(this, Permission.CALENDAR)) {
                    calendarHelper.addEvent();
                } else {
                    PermissionManager.getInstance().requestPermission(this, PermissionManager.REQUEST_CALENDAR);
                    PermissionManager.getInstance().setCallback(this);
                }
                break;
            case R.id.rl_companyDetailInfo:
                // This local map shadows the params field, so opening the company screen leaves
                // the request map untouched.
                HashMap<String, String> params = new HashMap<>();
                params.put("company_flag", companyFlag);
                params.put("showWhichPage", "0");
                params.put("from_school", "1");
                CommonUtils.launchActivityWithParams(this, CompanyDetailActivity.class, params);
                break;
            case R.id.rl_notice:
                // An empty token sends the user to the login screen. The reminder request is made
                // only when a token exists.
                if (TextUtils.isEmpty(AppPreferences.getTokens())) {
                    CommonUtils.launchActivity(this, LoginActivity.class);
                } else{
                    addRemind();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for the calendar request code marks the button as added and disables it,
        // whatever resultCode holds.
        if(requestCode == AppConfig.CALENDAR_REQUEST_CODE){
            calendarActionText.setText("已添加到日历");
            calendarLayout.setEnabled(false);
            calendarLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.color_06d2c1));
        }
    }

    private void loadDetail() {
        params.clear();
        params.put("sid", sid);

        ApiClient.request(this, "get_school_xuanjiangdetail", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A successful response fills every view from the data object. Otherwise the
                    // server's msg is shown in the failure state; getString throws if msg is
                    // missing, which lands in the catch below.
                    if (jsonObject.optBoolean("success")) {
                        JSONObject data = jsonObject.optJSONObject("data");
                        companyFlag = data.optString("company_flag");
                        String title = data.optString("title");
                        String startTime = data.optString("start_time");
                        String address = data.optString("address");
                        String brightSpot = data.optString("company_bright_spot");
                        companyNameText.setText(title);
                        titleText.setText(title);
                        schoolNameText.setText(data.optString("school_name"));
                        addressText.setText(address);
                        timeText.setText(startTime);
                        // Time, address and highlight rows are hidden when their value is empty,
                        // so no blank line is left on screen.
                        timeText.setVisibility(TextUtils.isEmpty(startTime) ? View.GONE : View.VISIBLE);
                        addressText.setVisibility(TextUtils.isEmpty(address) ? View.GONE : View.VISIBLE);
                        contentText.setText(data.optString("content"));
                        companyInfoText.setText(data.optString("company_info"));
                        natureText.setText(brightSpot);
                        natureText.setVisibility(TextUtils.isEmpty(brightSpot) ? View.GONE : View.VISIBLE);
                        sizeText.setText(data.optString("size_property_calling"));

                        shareUrl = data.optString("share_url");
                        shareImg = data.optString("share_img");
                        shareTitle = data.optString("share_tile");
                        shareContent = data.optString("share_content");

                        ImageLoader.getInstance().display(CampusTalkDetailActivity.this, data.optString("logo_path"), logoView, R.mipmap.qiyelogo);

                        String is_famous = data.optString("is_famous");
                        List<Integer> mList = new ArrayList<>();
                        // Badges are built in order: at most one of the two is_famous badges, for
                        // "2" or "3", then a verified badge when is_audit is "1". For example, "3"
                        // with "1" gives two icons before the title.
                        if (is_famous.equals("2")) {
                            mList.add(R.mipmap.mingqiyuanx1);
                        } else if (is_famous.equals("3")) {
                            mList.add(R.mipmap.mingxing);
                        }
                        if (data.optString("is_audit").equals("1")) {
                            mList.add(R.mipmap.yirenzhengx1);
                        }
                        companyNameMix.updateContent(mList, title);

                        // has_remind "1" shows the button as already added and disabled. Any other
                        // value shows the active style, white text and an enabled button.
                        boolean hasRemind = data.optString("has_remind").equals("1");
                        remindHidden = data.optString("hide_remind").equals("1");
                        noticeAddLayout.setVisibility(remindHidden ? View.GONE : View.VISIBLE);
                        if (hasRemind) {
                            noticeLayout.setBackground(DrawableUtils.getRoundBackground(R.color.color_3c9ff2, R.dimen.dimen_2dp));
                            noticeText.setText("已添加提醒");
                            noticeLayout.setEnabled(false);
                        } else {
                            noticeLayout.setBackground(DrawableUtils.getRoundBackground(R.color.color_039be5, R.dimen.dimen_2dp));
                            noticeText.setText("添加短信提醒");
                            noticeText.setTextColor(getResources().getColor(R.color.color_ffffff));
                            noticeLayout.setEnabled(true);
                        }
                        JSONObject calendarObject = data.optJSONObject("calendar");
                        // Returns at once when the response has no calendar object, leaving the
                        // calendar section as laid out.
                        updateCalendarState(calendarObject);

                        // Content state is set only after every view is filled, so the scroll view
                        // appears complete.
                        showLoadingState(2);
                    } else {
                        showLoadingState(3, jsonObject.getString("msg"));
                    }
                } catch (JSONException e) {
                    // A parse error is logged, and the screen shows the failure state.
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                    showLoadingState(3);
                }
            }
        });
    }

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        showLoadingState(1);
        loadDetail();
    }

    @Override
    public void showLoadingState(int loadingState, String hintText) {
        super.showLoadingState(loadingState, hintText);
        // The scroll view and the reminder button show only in state 2, the content state, and are
        // hidden while loading or on failure.
        scrollView.setVisibility(loadingState == 2 ? View.VISIBLE : View.GONE);
        noticeLayout.setVisibility(loadingState == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * 短信提醒
     */
    private void addRemind() {
        // The progress dialog is closed in the finally block, whether the request succeeds,
        // reports failure or cannot be parsed.
        showLoading("添加中...");
        params.clear();
        params.put("sid", sid);
        ApiClient.request(this, "xuanjiang_remind", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optBoolean("success")) {
                        // On success the button gets the same style, text and disabled state as a
                        // detail response with has_remind "1".
                        new CommonHintDialog(CampusTalkDetailActivity.this, "添加提醒成功！星聘会在宣讲会开始前一天向你发送短信", true).show();
                        noticeLayout.setBackground(DrawableUtils.getRoundBackground(R.color.color_3c9ff2, R.dimen.dimen_2dp));
                        noticeText.setText("已添加提醒");
                        noticeLayout.setEnabled(false);
                    } else {
                        // A failure message from the server is only toasted; the button stays
                        // enabled so the user can try again.
                        ToastUtils.showToast(jsonObject.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    dismissLoading();
                }
            }
        });
    }

    private void updateCalendarState(JSONObject object) {
        if(object == null){
            return;
        }
        // The calendar section is shown only when the parsed start time is non-zero and still in
        // the future. A start one hour ahead shows it; one already past, or a result of 0, hides
        // it.
        long startTimeMillis = CommonUtils.parseDateToMillis("yyyy-MM-dd HH:mm:ss", object.optString("start_time"));
        calendarLayout.setVisibility(startTimeMillis == 0 || System.currentTimeMillis() >= startTimeMillis ?
                View.GONE : View.VISIBLE);
        // The calendar object is given to the helper even when the section is hidden, so a later
        // addEvent or hasEvent works from this data.
        calendarHelper.setEventFromJson(object, this);
    }

    @Override
    public void checkPermissionCallBack(Object obj, List<String> permissions, boolean isAllPermissionCallback) {
        // Permission is checked again here rather than trusting the callback arguments. If it is
        // granted, the button only reflects whether the event already exists; no event is added
        // here.
        if (com.yanzhenjie.permission.AndPermission.hasPermission(CommonUtils.getActivity(obj), Permission.CALENDAR)) {
            boolean hasEvent = calendarHelper.hasEvent();
            calendarActionText.setText(hasEvent ? "已添加到日历" : "添加到日历");
            calendarLayout.setSelected(hasEvent);
            calendarLayout.setEnabled(!hasEvent);
        }
    }
}
