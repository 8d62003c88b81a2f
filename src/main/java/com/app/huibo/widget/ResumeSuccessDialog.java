/*
 * Shows a dimmed dialog after a résumé is delivered, built from one JSON object given to the
 * constructor. onCreate binds the views, then writes a headline with the planned hire count and
 * the recent applicant count. After the first layout pass it sizes twelve horizontal bars with
 * their count labels: five for work experience and seven for education. The close text dismisses
 * the dialog.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 简历投递成功弹窗
 * 展示该职位的预计招聘人数、近两周投递人数，以及工作经验和学历分布图
 */
public class ResumeSuccessDialog extends BaseDialog {

    private RelativeLayout distributionContainer;
    private TextView titleView;
    private TextView closeView;
    /**
     * Paired by index with rightIds: entry i is a bar and its count label, indices 0 to 4 for
     * experience and 5 to 11 for degree. bindViews reads both through middleIds.length, so the two
     * arrays must keep the same length.
     */
    private int[] middleIds = {R.id.tv_middle_01, R.id.tv_middle_02, R.id.tv_middle_03, R.id.tv_middle_04, R.id.tv_middle_05,
            R.id.tv_middle_06, R.id.tv_middle_07, R.id.tv_middle_08, R.id.tv_middle_09, R.id.tv_middle_10,
                               R.id.tv_middle_11, R.id.tv_middle_12};
    private int[] rightIds  = {R.id.tv_right_01, R.id.tv_right_02, R.id.tv_right_03, R.id.tv_right_04, R.id.tv_right_05,
            R.id.tv_right_06, R.id.tv_right_07, R.id.tv_right_08, R.id.tv_right_09, R.id.tv_right_10, R.id.tv_right_11,
            R.id.tv_right_12};
    private TextView[] middleViews = new TextView[middleIds.length];
    private TextView[] rightViews = new TextView[rightIds.length];
    /**
     * When null, showHireInfo returns early and neither the headline nor the chart is filled in.
     */
    private JSONObject data = null;

    public ResumeSuccessDialog(Context context, JSONObject data) {
        super(context, R.style.Alert_Dialog);
        this.data = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_delivery_resume_success_layout);

        setDimAmount(0.7f);
        bindViews();
        showHireInfo();
    }

    /** 绑定控件 */
    private void bindViews() {
        distributionContainer = (RelativeLayout) findViewById(R.id.rl_middle_01);
        titleView = (TextView) findViewById(R.id.tv_title);
        closeView = (TextView) findViewById(R.id.tv_close);

        for (int i = 0; i < middleIds.length; i++) {
            middleViews[i] = (TextView) findViewById(middleIds[i]);
            rightViews[i] = (TextView) findViewById(rightIds[i]);
        }

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /** 展示招聘与投递信息 */
    private void showHireInfo() {
        try {
            if (data == null) return;
            // hire_num and apply_num are shown in orange through font spans; a missing key shows
            // as an empty string.
            Spanned spanned = Html.fromHtml("该职位预计招聘<font color=#fc932b>" + data.optString("hire_num") + "</font>人,近两周已有<font color=#fc932b>" + data.optString("apply_num") + "</font>人投递");
            titleView.setText(spanned);
            setupDistributionChart();
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    /** 计算并渲染各项条形分布图 */
    private void setupDistributionChart() {
        // The container's measured width is 0 before layout, so the bar widths are computed in the
        // first global layout callback.
        distributionContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // Removed first so the bars are sized only once, not on every later layout
                    // pass.
                    distributionContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int distributionWidth = distributionContainer.getMeasuredWidth();
                    // Pixels per person equal the container width divided by the largest count, so
                    // the largest bar spans the container. Example: width 300 and a maximum of 10
                    // give 30 px per person, so a count of 4 gives 120 px, stored as 121.
                    double expUnit = (double) distributionWidth / data.optInt("experience_max_num");
                    double degreeUnit = (double) distributionWidth / data.optInt("degree_max_num");
                    JSONArray expJson = data.optJSONArray("experience_distribution");
                    JSONArray degreeJson = data.optJSONArray("degree_distribution");
                    for (int i = 0; i < middleIds.length; i++) {
                        int value;
                        int width;
                        if (i <= 4) {
                            // Experience values must hold at least five entries and degree values
                            // at least seven; a missing array or a short one throws here.
                            value = expJson.getInt(i);
                            width = (int) (expUnit * value);
                        } else {
                            value = degreeJson.getInt(i - 5);
                            width = (int) (degreeUnit * value);
                        }
                        rightViews[i].setText(value + "人");
                        middleViews[i].setVisibility(value == 0 ? View.INVISIBLE : View.VISIBLE);
                        // Zero stays 0 and every other width gets one extra pixel, so a small
                        // nonzero count still shows a sliver.
                        middleViews[i].getLayoutParams().width = width == 0 ? 0 : width + 1;
                    }
                } catch (Exception e) {
                    // Bars after the failing index keep their layout widths and labels.
                    Log.w("ResumeSuccessDialog", "distribution chart incomplete", e);
                }
            }
        });
    }
}
