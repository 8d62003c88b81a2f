/*
 * Hosts a QR code scanner and sends each decoded text to the server, letting the JSON reply pick
 * the next screen. setupScanner builds the capture fragment with a custom layout, attaches the
 * decode callback and swaps the fragment into the container view. A non-empty result is
 * URL-encoded and sent with a simple-mode flag. The reply leads to a login prompt for code -3, to
 * the admission ticket screen for sqr_type "1", or to the generic result screen otherwise. Each
 * path that opens another screen also finishes this activity, so the scanner does not stay on the
 * back stack.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.widget.CommonHintDialog;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 二维码扫描
 */
public class ErWeiMaScanActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_erweimascan);

        initView();
        initData();
    }

    private void initView() {
        setupScanner();
    }

    private void setupScanner() {
        CaptureFragment captureFragment = new CaptureFragment();
        // 为二维码扫描界面设置定制化界面
        CodeUtils.setFragmentArgs(captureFragment, R.layout.fragment_erweima);

        // Empty decode results are ignored, and a failed decode does nothing.
        captureFragment.setAnalyzeCallback(new CodeUtils.AnalyzeCallback() {
            @Override
            public void onAnalyzeSuccess(Bitmap bitmap, String result) {
                if (!TextUtils.isEmpty(result)) {
                    showLoading("加载中...");
                    // The is_simple parameter is "1" when getChange() is true and "0"
                    // otherwise.
                    String resCode = AppPreferences.getChange() ? "1" : "0";
                    // If encoding throws, this stays empty, so the request carries an empty
                    // code_string rather than the raw scanned text.
                    String codeString = "";
                    try {
                        codeString = URLEncoder.encode(result, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    // The params map is null, so every value travels in this query string, which
                    // is why the scanned text is encoded above.
                    ApiClient.request(ErWeiMaScanActivity.this, "scan_sqr_code&code_string=" + codeString + "&is_simple=" + resCode, null, new StringCallback() {
                        @Override
                        public void onResult(String result) {
                            try {
                                // Dismissing first means the indicator is closed on every branch
                                // below, including when parsing throws.
                                dismissLoading();
                                JSONObject resObj = new JSONObject(result);
                                // Only confirming the login dialog leaves the scanner, while
                                // cancelling keeps it open.
                                if (resObj.optInt("code") == -3) {
                                    CommonHintDialog hintDialog = new CommonHintDialog(ErWeiMaScanActivity.this, "对不起，请先登录！", "登录", "取消");
                                    hintDialog.show();
                                    hintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                                        @Override
                                        public void onConfirm() {
                                            CommonUtils.launchActivity(ErWeiMaScanActivity.this, LoginActivity.class);
                                            finish();
                                        }

                                        @Override
                                        public void onCancel() {

                                        }
                                    });
                                } else {
                                    // A reply that has neither code -3 nor success true does
                                    // nothing beyond closing the loading indicator.
                                    if (resObj.optBoolean("success")) {
                                        JSONObject data = resObj.optJSONObject("data");
                                        // If data is absent, the resulting NullPointerException
                                        // falls to the catch below, and the raw reply goes to the
                                        // result page.
                                        if (data.optString("sqr_type").equals("1")) {
                                            Intent intent = new Intent(ErWeiMaScanActivity.this, AdmissionTicketActivity.class);
                                            intent.putExtra("admissionData", data.toString());
                                            startActivity(intent);
                                            finish();
                                        } else {
                                            openResultPage(result);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any parse or handling failure still shows the user the raw reply
                                // text.
                                openResultPage(result);
                                e.getLocalizedMessage();
                            }
                        }
                    });
                }
            }

            @Override
            public void onAnalyzeFailed() {

            }
        });

        /**
         * 替换我们的扫描控件
         */
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
    }

    private void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:

                break;
        }
    }

    /**
     * This passes the raw server reply, not the scanned text, to the generic result screen, then
     * closes the scanner.
     */
    private void openResultPage(String result) {
        Intent intent = new Intent(ErWeiMaScanActivity.this, ScanResultActivity.class);
        intent.putExtra("scan_result", result);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
