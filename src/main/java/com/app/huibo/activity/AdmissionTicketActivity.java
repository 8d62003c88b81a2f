package com.app.huibo.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;

import org.json.JSONObject;

/**
 * Describe:  入场凭证界面
 */

public class AdmissionTicketActivity extends BaseActivity {
    private TextView userNameView, dateView;
    private TextView resumeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admission_ticket);
        initViews();
        showAdmissionData();
    }

    private void initViews() {
        initTitleBar();
        setTitle2("入场凭证");
        userNameView = (TextView) findView(R.id.tv_userName);
        dateView = (TextView) findView(R.id.tv_currentDate);
        resumeButton = (TextView) findViewWithClick(R.id.tv_perfectResume, true);
        ImageView admissionView = (ImageView) findView(R.id.iv_admission);
        toggleAnimation(admissionView, true);
    }

    @SuppressLint("SetTextI18n")
    private void showAdmissionData() {
        try {
            String currentDate = CommonUtils.formatCurrentDate("yyyy-MM-dd");
            String currentYear = CommonUtils.formatCurrentDate("yyyy");
            String showDate = currentDate + " | " + "©" + currentYear + "示例招聘网";
            dateView.setText(showDate);
            String admissionContent = getIntent().getStringExtra("admissionData");
            if (!TextUtils.isEmpty(admissionContent)) {
                JSONObject admissionObj = new JSONObject(admissionContent);
                String resumeFlag = admissionObj.optString("need_save_resume");
                // The resume button appears only when need_save_resume is exactly the string 1; a
                // missing key gives an empty string and hides it.
                resumeButton.setVisibility(resumeFlag.equals("1") ? View.VISIBLE : View.GONE);
                String userName = admissionObj.optString("person_name");
                // An empty name makes the view INVISIBLE rather than GONE, so its space in the
                // layout is kept.
                userNameView.setVisibility(TextUtils.isEmpty(userName) ? View.INVISIBLE : View.VISIBLE);
                userNameView.setText(userName);
                // The button text depends on the stored resume flag: when it is set, an HTML hint
                // with black trailing text; otherwise a prompt to create a resume.
                if (AppPreferences.getResumeFlag()) {  //有简历
                    String hintContent = "完善简历<font color=#000000>增加您的工作机会哟！</font>";
                    resumeButton.setText(CommonUtils.parseHtml(hintContent));
                } else
                    resumeButton.setText("您还没有简历，立即创建简历！");
            }
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_perfectResume) {
            // The getChange preference routes to the blue resume editor; otherwise the resume flag
            // chooses between editing the resume and entering base info first. The ticket closes
            // in either case.
            if (AppPreferences.getChange())
                CommonUtils.launchActivity(this, BlueCreateAndEditResumeActivity.class);
            else
                CommonUtils.launchActivity(AdmissionTicketActivity.this, AppPreferences.getResumeFlag() ? ResumeEditActivity.class : ResumeBaseInfoActivity.class);

            finish();
        }
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }
}
