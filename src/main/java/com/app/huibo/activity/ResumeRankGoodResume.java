/*
 * Shows the final test result for a resume that needs no further sections. The score comes from
 * the code entry of the parameter map, and the beaten-percentage uses the same bucketing as
 * ResumeRankBadResumeActivity. Its one action button opens job search and closes this screen.
 */
package com.app.huibo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;

import java.util.HashMap;

public class ResumeRankGoodResume extends BaseActivity implements View.OnClickListener {
    private Activity activity;
    private Button searchJob;
    private String score;
    private TextView tvFail, tvScore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_rank_good_resume);
        activity = this;
        initViews();
        initData();
    }


    private void initViews() {
        initTitleBar();
        tvFail = (TextView) findViewById(R.id.tv_fail);
        tvScore = (TextView) findViewById(R.id.tv_showScore);
        searchJob = (Button) findViewWithClick(R.id.btn_searchJob, true);
    }

    private void initData() {
        HashMap<String, String> choseMap = CommonUtils.getParamMap(activity);
        setTitle2("测测竞争力");
        score = choseMap.get("code");
        // The code entry must hold an integer, or Integer.valueOf throws NumberFormatException.
        // Example: score 75 gives ((70/5)*4)+7 = 63 percent.
        int percent = ((Integer.valueOf(score) - 5) / 5) * 4 + 7;
        tvFail.setText(Html.fromHtml("恭喜你，击败了优聘<font color=#ff564e>" + percent + "%</font>的求职者"));
        tvScore.setText(Html.fromHtml("简历得分<font color='#ff564e'>" + score + "分" + "</font>"));
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_searchJob) {
            CommonUtils.launchActivity(activity, GroupSearchActivity.class);
            // Finishing here keeps this result screen out of the back stack once search is open.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
