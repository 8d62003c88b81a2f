/*
 * Shows one campus recruitment position with no network call: the title comes from the "station"
 * extra and the duties text from the "content" extra of the launching intent. initViews must run
 * before loadPosition, which writes into the text view it binds.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.huibo.R;

/**
 * 校园招聘-宣讲会简介岗位详情
 */
public class CampusRecruitPositionDetailActivity extends BaseActivity {

    private TextView dutiesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_campus_recruit_position_detail);
        initViews();
        loadPosition();
    }

    private void initViews() {
        initTitleBar();
        dutiesText = (TextView) findViewById(R.id.tv_postDuties);
    }

    private void loadPosition() {
        Intent i = getIntent();
        String content = i.getStringExtra("content");
        setTitle2(i.getStringExtra("station"));
        // The content extra is shown as plain text.
        dutiesText.setText(content);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }
}
