/*
 * Shows the about screen with the app version name read through CommonUtils, plus two tappable
 * rows: one opens the website in a browser and the other starts a phone dial. The base class
 * onClick runs first, then this class dispatches on the view id.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;

/**
 * Describe: 关于我们界面
 */

public class AboutOurActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_our);
        initViews();
    }

    private void initViews() {
        initTitleBar();
        setTitle2("关于我们");
        findViewWithClick(R.id.tv_website, true);
        findViewWithClick(R.id.tv_customerPhone, true);
        TextView versionText = (TextView) findView(R.id.tv_appVersion);
        // The label is the version name with a fixed prefix, so a version name of 5.2 shows as
        // 软件版本：5.2.
        String version = "软件版本：" + CommonUtils.getAppVersionName();
        versionText.setText(version);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_website: //官网
                String dashboardUrl = "http://www.jobsite.example/";
                CommonUtils.openUrlInBrowser(dashboardUrl, this);
                break;
            case R.id.tv_customerPhone:
                CommonUtils.dialPhone(this, "4000000000");
                break;
        }
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }
}
