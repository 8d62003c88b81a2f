/*
 * Shows a full-screen guide image chosen by a string type code and records in AppPreferences that
 * the guide has been seen. showGuideImage picks the first image in onCreate, and each OK tap goes
 * to advanceGuide. For types 1, 2 and 7, advanceGuide steps through extra images with their own
 * counters; for the other listed types it sets a flag and closes. Back presses and outside taps
 * are blocked, so the OK button closes the dialog.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.app.huibo.R;
import com.app.huibo.utils.AppPreferences;

/**
 * 引导图弹窗
 * 1:职位搜索列表
 * 2:职位详情
 * 3:我的视频简历
 * 4:简历管理
 * 5:高级搜索
 * 6:简历预览
 * 7:吐槽大会
 * 8:租房卫士
 * 9:搜索列表隐藏岗位
 * 10:投递记录
 * 11:公司详情页
 */
public class GuideDialog extends Dialog implements View.OnClickListener {

    private ImageView guideImage;

    /**
     * Compared by string equality against "1" to "11", stored as given by the constructor.
     */
    private String guideType;

    // 各多步引导当前所在的步骤
    private int firstGuideStep = 1;
    /**
     * Each step counter starts at 1, the image set by showGuideImage, and advances only for its
     * own type.
     */
    private int gossipGuideStep = 1;
    private int jobDetailGuideStep = 1;

    public GuideDialog(Activity context, String type) {
        super(context, R.style.Them_huibo);
        this.guideType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_guide);
        // With outside taps off and the back key consumed below, the dialog cannot be cancelled,
        // only dismissed from advanceGuide.
        setCanceledOnTouchOutside(false);
        setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key so the dialog stays open.
                if (keyCode == KeyEvent.KEYCODE_BACK) { //监听返回键
                    return true;
                }
                return false;
            }
        });

        showGuideImage();
    }

    /**
     * Runs from onCreate after setContentView, so the views exist. Types 3 and 4 set no image,
     * leaving iv_guide with what the layout provides.
     */
    private void showGuideImage() {

        guideImage = findViewById(R.id.iv_guide);
        findViewById(R.id.iv_ok).setOnClickListener(this);

        if ("1".equals(guideType)) {

            guideImage.setImageResource(R.mipmap.guide_search_list_time);

        } else if ("2".equals(guideType)) {

            guideImage.setImageResource(R.mipmap.guide_job_detail_scroll);

        } else if ("3".equals(guideType) || "4".equals(guideType)) {

        } else if ("5".equals(guideType)) {

            guideImage.setImageResource(R.mipmap.guide_high_search);

        } else if ("6".equals(guideType)) {

            guideImage.setImageResource(R.mipmap.guide_resume_preview);

        } else if ("7".equals(guideType)) {

            guideImage.setImageResource(R.mipmap.guide_gossip);

        } else if ("8".equals(guideType)) {

            guideImage.setImageResource(R.mipmap.guide_rental_house);

        } else if ("9".equals(guideType)) {

            guideImage.setImageResource(R.mipmap.guide_search_list_hide);

        } else if ("10".equals(guideType)) {

            guideImage.setImageResource(R.mipmap.guide_resume_delivery_record);

        } else if ("11".equals(guideType)) {

            guideImage.setImageResource(R.mipmap.guide_company_detai);

        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_ok) {
            advanceGuide();
        }
    }

    /**
     * Type 1 trace: at step 1 the time image shows. The first tap sets step 2 and the sort image.
     * The second sets step 3, shows the send-resume image and saves the job list flag. The third
     * reaches 4 and dismisses. Type 2 follows the same three-image pattern, and type 7 has two
     * images. In each multi-step type the flag is written when the last image appears, one tap
     * before the dialog closes.
     */
    private void advanceGuide() {
        if ("1".equals(guideType)) {

            firstGuideStep++;
            if (firstGuideStep == 2) {
                guideImage.setImageResource(R.mipmap.guide_search_list_jobsort);
            } else if (firstGuideStep == 3) {
                guideImage.setImageResource(R.mipmap.guide_send_resume);
                AppPreferences.setJobListHideGuide(true);
            } else {
                dismiss();
            }

        } else if ("2".equals(guideType)) {

            jobDetailGuideStep++;
            if (jobDetailGuideStep == 2) {
                guideImage.setImageResource(R.mipmap.guide_job_detail_share);
            } else if (jobDetailGuideStep == 3) {
                guideImage.setImageResource(R.mipmap.guide_job_detail_score);
                AppPreferences.setJobDetailScroll(true);
            } else {
                dismiss();
            }

        } else if ("3".equals(guideType)) {

            AppPreferences.setShortVideoGuideFlag(true);
            dismiss();

        } else if ("4".equals(guideType)) {

            AppPreferences.setResumeManageGuideFlag(true);
            dismiss();

        } else if ("5".equals(guideType)) {

            AppPreferences.setHighSearchGuideFlag(true);
            dismiss();

        } else if ("6".equals(guideType)) {

            AppPreferences.setResumePreviewFlag(true);
            dismiss();

        } else if ("7".equals(guideType)) {

            gossipGuideStep++;
            if (gossipGuideStep == 2) {
                guideImage.setImageResource(R.mipmap.guide_gossip_release);
                AppPreferences.setGossipFlag(true);
            } else {
                dismiss();
            }

        } else if ("8".equals(guideType)) {

            AppPreferences.setRentalHouseFlag(true);
            dismiss();

        } else if ("9".equals(guideType)) {

            // Type 9 counts down remaining showings instead of setting a flag: 2 becomes 1, and a
            // stored 0 stays 0.
            int times = AppPreferences.getJobListDeleteGuideTimes();
            if (times > 0) {
                times--;
                AppPreferences.setJobListDeleteGuideTimes(times);
            }
            dismiss();

        } else if ("10".equals(guideType)) {

            AppPreferences.setResumeRecordGuideFlag(true);
            dismiss();

        } else if ("11".equals(guideType)) {

            AppPreferences.setCompanyDetailGuideFlag(true);
            dismiss();

        }
    }
}
