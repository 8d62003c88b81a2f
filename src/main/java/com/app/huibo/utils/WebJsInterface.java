/*
 * Exposes methods to JavaScript in the in-app web page. Every method acts on the static
 * X5WebView.instance, so that instance must be set whenever the page calls in. The calls close the
 * page, start photo picking, share, open the dialer, open a URL in the browser, or open job,
 * company, feedback, report or map screens with the page's values passed as string extras.
 */
package com.app.huibo.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.app.huibo.activity.BaiDuNavigationActivity;
import com.app.huibo.activity.CompanyDetailActivity;
import com.app.huibo.activity.FeedBackActivity;
import com.app.huibo.activity.JobAndCompanyReportActivity;
import com.app.huibo.activity.JobDetailSlideActivity;
import com.app.huibo.activity.X5WebView;
import com.app.huibo.widget.ShareDialog;

import java.util.HashMap;

public class WebJsInterface {
    public WebJsInterface() {
    }

    @JavascriptInterface
    public void commonReturn() {
        X5WebView.instance.finish();
    }

    @JavascriptInterface
    public void uploadPictures(String uploadType) {
        if (!TextUtils.isEmpty(uploadType)) {
            // The type must be numeric. It is stored in X5WebView.pickMode before selection
            // starts, and an empty value does nothing.
            X5WebView.pickMode = Integer.valueOf(uploadType);
            PhotoSelectAndUploadUtils.getInstance().photoSelect(X5WebView.instance);
        }

    }

    @JavascriptInterface
    public void share(String target_url, String title, String description) {
        ShareDialog shareDialog = new ShareDialog(X5WebView.instance, title, "", description, target_url);
        // target_url is passed as the last argument, with an empty string in third place.
        shareDialog.show();
    }

    @JavascriptInterface
    public void callPhone(String phoneNum) {
        if (!TextUtils.isEmpty(phoneNum)) {
            // ACTION_DIAL only fills the number into the dialer; the user still places the call.
            Uri uri = Uri.parse("tel:" + phoneNum);
            Intent intent = new Intent("android.intent.action.DIAL", uri);
            X5WebView.instance.startActivity(intent);
        }

    }

    /**
     * JavaScript picks the overload by argument count; this one passes an empty position state
     * where the three-argument version passes positionState.
     */
    @JavascriptInterface
    public void goJobDetailActivity(String jobFlag, String companyFlag) {
        JobDetailSlideActivity.startJobDetail(X5WebView.instance, "", jobFlag, "", "", companyFlag, 0);
    }

    @JavascriptInterface
    public void goJobDetailActivity(String jobFlag, String companyFlag, String positionState) {
        JobDetailSlideActivity.startJobDetail(X5WebView.instance, "", jobFlag, "", positionState, companyFlag, 0);
    }

    @JavascriptInterface
    public void goFeedBackActivity() {
        CommonUtils.launchActivity(X5WebView.instance, FeedBackActivity.class);
    }

    @JavascriptInterface
    public void goCompanyDetailActivity(String companyFlag, String whichPage) {
        // company_flag and showWhichPage go as extras; the three-argument overload adds
        // from_school.
        HashMap<String, String> params = new HashMap();
        params.put("company_flag", companyFlag);
        params.put("showWhichPage", whichPage);
        CommonUtils.launchActivityWithParams(X5WebView.instance, CompanyDetailActivity.class, params);
    }

    @JavascriptInterface
    public void goCompanyDetailActivity(String companyFlag, String showWhichPage, String from_school) {
        HashMap<String, String> params = new HashMap();
        params.put("company_flag", companyFlag);
        params.put("showWhichPage", showWhichPage);
        params.put("from_school", from_school);
        CommonUtils.launchActivityWithParams(X5WebView.instance, CompanyDetailActivity.class, params);
    }

    @JavascriptInterface
    public void downLoadAPP(String url) {
        CommonUtils.openUrlInBrowser(url, X5WebView.instance);
    }

    @JavascriptInterface
    public void jobAndCompanyReport(String companyId, String companyName, String jobName, String jobFlag) {
        HashMap<String, String> params = new HashMap();
        params.put("company_id", companyId);
        params.put("company_name", companyName);
        params.put("job_name", jobName);
        params.put("job_flag", jobFlag);
        CommonUtils.launchActivityWithParams(X5WebView.instance, JobAndCompanyReportActivity.class, params);
    }

    @JavascriptInterface
    public void jobAndCompanyMap(String companyName, String companyLocation) {
        HashMap<String, String> params = new HashMap();
        // The location string goes under address, and mapLayoutKey is set to 1 for the navigation
        // screen.
        params.put("address", companyLocation);
        params.put("company_name", companyName);
        params.put(BaiDuNavigationActivity.mapLayoutKey, "1");
        CommonUtils.launchActivityWithParams(X5WebView.instance, BaiDuNavigationActivity.class, params);
    }
}
