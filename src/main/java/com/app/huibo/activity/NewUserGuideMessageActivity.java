/*
 * Shows the static new-user guide layout under a title bar, and the back button closes the screen.
 */
package com.app.huibo.activity;

import android.os.Bundle;

import com.app.huibo.R;

/**
 * 新用户指引
 */
public class NewUserGuideMessageActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user_guide);
        initViews();
    }

    private void initViews() {
        initTitleBar();
        setTitle2("新用户指引");
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }
}
