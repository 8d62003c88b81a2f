package com.app.huibo.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.CalendarEventHelper;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.PermissionManager;
import com.app.huibo.widget.CommonHintDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one invitation looked up by "invite_id", lets the user agree or refuse, and offers a
 * calendar entry once agreed. On back it always returns RESULT_OK with "data" (reply status) and
 * "invite_id".
 */
public class InterviewNoteDetailActivity extends BaseActivity implements PermissionManager.PermissionCallback{

    private TextView messageText;                    //消息
    private TextView stationText;                    //职位名称
    private TextView addressText;                    //面试地址
    private TextView companyNameText;                //公司名称
    private TextView auditionTimeText;               //面试时间
    private TextView linkPhoneText;                  //联系电话
    private TextView remarkText;                     //备注信息(面试时间相关的备注信息)
    private TextView salaryText;                      //薪资
    private TextView remindText;                      //温馨提示
    private TextView stateText;                        //当前状态
    private TextView addCalendarText;                   //添加日历
    private RelativeLayout currentStateLayout;          //当前状态
    private RelativeLayout addCalendarLayout;
    private LinearLayout agreeRefuseLayout;              //同意 / 拒绝 操作
    private ScrollView scrollView;

    /**
     * Shared by every request and screen launch here, so each use clears it first.
     */
    private HashMap<String, String> requestParams = new HashMap<>();

    private String inviteId = "";            //面试信息ID
    /**
     * Stays "" until a reply succeeds, then becomes "1" (agreed) or "2" (refused). The list screen
     * ignores the empty value.
     */
    private String resultStatus = "";       //面试回复状态
    private String companyFlag = "";         //公司标识
    private String address = "";             //面试地址
    private String linkPhone = "";           //联系电话

    private CalendarEventHelper calendarHelper;
    private long startTimeMillis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interview_note_detail);
        initViews();
        initData();
        showLoadingState(1);
    }

    public void initViews(){
        initTitleBar();
        initLoadingViews();
        initLoadingFailViews();

        stationText = (TextView)findView(R.id.tv_stationName);
        remarkText = (TextView)findView(R.id.tv_auditionRemark);
        auditionTimeText = (TextView)findView(R.id.tv_auditionTime);
        stateText = (TextView)findView(R.id.tv_currentState);
        agreeRefuseLayout = (LinearLayout)findView(R.id.ll_agree_refuse);
        currentStateLayout = (RelativeLayout)findView(R.id.rl_currentState);
        salaryText = (TextView)findView(R.id.tv_salary);
        companyNameText = (TextView)findView(R.id.tv_companyName);
        addCalendarText = (TextView) findView(R.id.tv_addCalendarAction);
        addCalendarLayout = (RelativeLayout) findViewWithClick(R.id.rl_addCalendarAction, true);
        remindText = (TextView)findView(R.id.tv_remind);
        messageText = (TextView)findView(R.id.tv_msg);
        scrollView = (ScrollView)findView(R.id.scrollview);

        linkPhoneText = (TextView)findViewWithClick(R.id.tv_auditionLinkPhone, true);
        addressText = (TextView)findViewWithClick(R.id.tv_addressAndSize, true);
        findViewWithClick(R.id.btn_agree, true);
        findViewWithClick(R.id.btn_refuse, true);
        findViewWithClick(R.id.rl_company, true);
    }

    private void initData(){
        inviteId = getIntent().getStringExtra("invite_id");
        setTitle2("面试详情");
        calendarHelper = new CalendarEventHelper(this);
        loadDetail();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.rl_company:
                requestParams.clear();
                requestParams.put("company_flag", companyFlag);
                CommonUtils.launchActivityWithParams(this, CompanyDetailActivity.class, requestParams);
                break;
            case R.id.rl_addCalendarAction:
                // When this check passes, the event is added at once. Otherwise request 2311 goes
                // through PermissionManager, and checkPermissionCallBack updates the row
                // afterwards.
                if (AndPermission.hasPermission(this, Permission.CALENDAR)) {
                    calendarHelper.addEvent();
                } else {
                    PermissionManager.getInstance().requestPermission(this, PermissionManager.REQUEST_CALENDAR);
                    PermissionManager.getInstance().setCallback(this);
                }
                break;
            case R.id.tv_auditionLinkPhone:
                dialPhone();
                break;
            case R.id.btn_agree:
                agreeInvite();
                break;
            case R.id.btn_refuse:
                // Refusing needs confirmation; agreeing is sent at once.
                CommonHintDialog commonHintDialog = new CommonHintDialog(this, "你确定要拒绝这次面试机会吗");
                commonHintDialog.setCanceledOnTouchOutside(false);
                commonHintDialog.show();
                commonHintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                    @Override
                    public void onConfirm() {
                        refuseInvite();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                break;
            case R.id.tv_addressAndSize:
                requestParams.clear();
                requestParams.put("address", address);
                requestParams.put("company_name", companyNameText.getText().toString());
                requestParams.put(BaiDuNavigationActivity.mapLayoutKey, "1");
                CommonUtils.launchActivityWithParams(this, BaiDuNavigationActivity.class, requestParams);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return with this request code marks the event as added and disables the row,
        // whatever the resultCode.
        if (requestCode == AppConfig.CALENDAR_REQUEST_CODE) {
            addCalendarText.setText("已添加到日历");
            addCalendarLayout.setEnabled(false);
            addCalendarLayout.setSelected(true);
        }
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        Intent intent = new Intent();
        intent.putExtra("data", resultStatus);
        intent.putExtra("invite_id", inviteId);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("data", resultStatus);
        intent.putExtra("invite_id", inviteId);
        setResult(Activity.RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    public void showLoadingState(int status, String msg) {
        super.showLoadingState(status, msg);
        // Detail content is visible only in state 2, after a successful load.
        scrollView.setVisibility(status==2?View.VISIBLE:View.GONE);
    }

    private void loadDetail(){
        requestParams.clear();
        requestParams.put("invite_id", inviteId);
        ApiClient.request(this, "invite_detail", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    int code = json.optInt("code");
                    boolean b = json.optBoolean("success");
                    if (b) {
                        JSONObject data = json.optJSONObject("data");
                        JSONObject calendarInfo = data.optJSONObject("calendar");
                        // Must run before bindDetail, which reads startTimeMillis to decide
                        // whether the calendar row is shown.
                        applyCalendar(calendarInfo);
                        bindDetail(data);
                        showLoadingState(2);
                    } else {
                        showLoadingState(3, json.optString("msg"));
                    }
                } catch (JSONException e) {
                    showLoadingState(3, "对不起，没找到您要的信息");
                }
            }
        });
    }

    private void bindDetail(JSONObject jsonObject) {
        try {
            // Default layout: reply buttons hidden, status row shown. If a getString below throws
            // for a missing key, binding stops and this layout stays.
            agreeRefuseLayout.setVisibility(View.GONE);
            currentStateLayout.setVisibility(View.VISIBLE);
            addCalendarLayout.setVisibility(View.GONE);

            address = jsonObject.optString("audition_address");
            linkPhone = jsonObject.optString("audition_link_tel");
            companyFlag = jsonObject.optString("company_flag");
            String auditionRemark = jsonObject.optString("audition_remark");     //面试时间相关备注信息
            messageText.setText(jsonObject.optString("user_name") + "你好，非常荣幸能够邀请你参加面试，以下是面试的详细信息，如果有问题，请及时和我们沟通");
            auditionTimeText.setText("面试时间：" + jsonObject.optString("auditiontime"));
            linkPhoneText.setText("联系电话：" + linkPhone);
            remarkText.setText("备注信息：" + (TextUtils.isEmpty(auditionRemark) ? "暂无备注信息" : auditionRemark));
            addressText.setText("面试地址：" + address);
            stationText.setText(jsonObject.getString("station"));
            salaryText.setText(jsonObject.optString("salary"));
            companyNameText.setText(jsonObject.optString("company_name"));
            remindText.setText(Html.fromHtml("<font color=#FF8A00>温馨提示：</font>请按时参加面试，如果有事不能到达，请及时和HR进行沟通"));

            //未填写联系电话时隐藏
            if (TextUtils.isEmpty(linkPhone)){
                linkPhoneText.setVisibility(View.GONE);
            } else {
                linkPhoneText.setVisibility(View.VISIBLE);
            }

            // Any re_status other than "1", "2" or "3" counts as unanswered, so the agree/refuse
            // buttons replace the status row.
            if (jsonObject.getString("re_status").equals("3")) {                  //过期状态
                stateText.setText("已经过期");
            } else if (jsonObject.getString("re_status").equals("1")) {         //已同意
                stateText.setText("已同意");
                // The calendar row appears only for agreed invitations whose start time is known
                // and still ahead.
                addCalendarLayout.setVisibility((startTimeMillis != 0 && System.currentTimeMillis() < startTimeMillis) ? View.VISIBLE : View.GONE);
            } else if (jsonObject.getString("re_status").equals("2")) {        //已拒绝
                stateText.setText("已拒绝");
            } else {
                agreeRefuseLayout.setVisibility(View.VISIBLE);
                currentStateLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dialPhone(){
        try{
            CommonHintDialog hintDialog = new CommonHintDialog(this, "是否要拨打该号码？");
            hintDialog.setCanceledOnTouchOutside(false);
            hintDialog.show();
            hintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                @Override
                public void onConfirm() {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in; the user still
                        // places the call.
                        Uri telUri = Uri.parse("tel:" + linkPhone);
                        Intent intent = new Intent(Intent.ACTION_DIAL, telUri);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {

                }
            });
        }catch (Exception e){
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * 同意面试邀请
     */
    private void agreeInvite(){
        requestParams.clear();
        requestParams.put("invite_id", inviteId);
        requestParams.put("result", "1");
        showLoading("");
        ApiClient.request(this, "reply_invite", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // On success the screen switches to the agreed state locally instead of
                    // reloading. resultStatus then lets the list update its row.
                    if (json.optBoolean("success")){
                        currentStateLayout.setVisibility(View.VISIBLE);
                        stateText.setText("已同意");
                        agreeRefuseLayout.setVisibility(View.GONE);
                        addCalendarLayout.setVisibility((startTimeMillis != 0 && System.currentTimeMillis() < startTimeMillis) ? View.VISIBLE : View.GONE);
                        resultStatus = "1";
                    }else{
                        showMessageDialog(json.optString("msg"));
                    }
                    // The loading dialog closes on success, on a server error and on a parse
                    // error.
                    dismissLoading();
                } catch (JSONException e) {
                    dismissLoading();
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * 拒绝面试邀请
     */
    private void refuseInvite() {
        requestParams.clear();
        requestParams.put("invite_id", inviteId);
        requestParams.put("result", "2");
        showLoading("");
        ApiClient.request(this, "reply_invite", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.optBoolean("success")) {
                        currentStateLayout.setVisibility(View.VISIBLE);
                        stateText.setText("已拒绝");
                        agreeRefuseLayout.setVisibility(View.GONE);
                        // Refused invitations never offer the calendar row.
                        addCalendarLayout.setVisibility(View.GONE);
                        resultStatus = "2";
                    } else {
                        showMessageDialog(json.optString("msg"));
                    }
                    dismissLoading();
                } catch (JSONException e) {
                    dismissLoading();
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void showLoading(String message) {
        super.showLoading(message);
    }

    private void applyCalendar(JSONObject calendarInfo) {
        if (calendarInfo != null) {
            // startTimeMillis stays 0 when no "calendar" object arrives, and that keeps the
            // calendar row hidden.
            startTimeMillis = CommonUtils.parseDateToMillis("yyyy-MM-dd HH:mm:ss", calendarInfo.optString("start_time"));
            calendarHelper.setEventFromJson(calendarInfo, this);
        }
    }

    @Override
    public void checkPermissionCallBack(Object object, List<String> permissions, boolean b) {
        // The row reflects whether the event already exists and is disabled if it does, so it
        // can't be added twice.
        if (AndPermission.hasPermission(CommonUtils.getActivity(object), Permission.CALENDAR)) {
            boolean hasEvent = calendarHelper.hasEvent();
            addCalendarText.setText(hasEvent ? "已添加到日历" : "添加到日历");
            addCalendarLayout.setSelected(hasEvent);
            addCalendarLayout.setEnabled(!hasEvent);
        }
    }
}
