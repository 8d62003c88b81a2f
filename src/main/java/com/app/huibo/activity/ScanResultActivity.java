/*
 * Shows the text of the "scan_result" extra unchanged under a fixed title; the back button closes
 * the screen.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.app.huibo.R;

/**
 * 二维码扫描结果（非准考证类的结果原样显示）
 */
public class ScanResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);
        initTitleBar();
        setTitle2("扫描结果");
        TextView resultText = findView(R.id.tv_scanResult);
        // A missing extra gives null, which the TextView shows as empty text.
        resultText.setText(getIntent().getStringExtra("scan_result"));
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }
}
