/*
 * Maps a promotion item's "url_type" to a screen and starts it from the given activity. The router
 * keeps no state, so the single shared instance can serve any caller.
 */
package com.app.huibo.utils;

import android.app.Activity;
import android.content.Intent;

import com.app.huibo.activity.CampusRecruitmentActivity;
import com.app.huibo.activity.CampusTalkActivity;
import com.app.huibo.activity.CompanyDetailActivity;
import com.app.huibo.activity.JobDetailSlideActivity;
import com.app.huibo.activity.X5WebView;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 广告、推广位点击后的页面跳转
 */
public class JumpRouter {

    private static JumpRouter instance = new JumpRouter();

    private JumpRouter() {
    }

    public static JumpRouter getInstance() {
        return instance;
    }

    /**
     * Opens the screen the item points at by its "url_type": "0" web page (url, show_top),
     * "3" company page and "4" its positions (company_flag), "9" job detail (job_flag, spread_id),
     * "11" campus recruitment fairs, "12" campus talks. Any other type opens nothing.
     */
    public void handleJump(Activity activity, JSONObject item) {
        // A null item opens nothing.
        if (item == null) {
            return;
        }
        // optString gives "" for a missing key, so an item without url_type matches no branch and
        // nothing opens.
        String urlType = item.optString("url_type");
        if (urlType.equals("0")) {
            Intent intent = new Intent(activity, X5WebView.class);
            intent.putExtra("url", item.optString("url"));
            intent.putExtra("show_top", item.optString("show_top"));
            activity.startActivity(intent);
        } else if (urlType.equals("3") || urlType.equals("4")) {
            HashMap<String, String> params = new HashMap<>();
            params.put("company_flag", item.optString("company_flag"));
            // Both types use the same company screen; "4" passes showWhichPage "1" and "3" passes
            // "0".
            params.put("showWhichPage", urlType.equals("4") ? "1" : "0");
            CommonUtils.launchActivityWithParams(activity, CompanyDetailActivity.class, params);
        } else if (urlType.equals("9")) {
            // Only job_flag and spread_id come from the item; the other arguments are passed empty
            // or 0.
            JobDetailSlideActivity.startJobDetail(activity, "", item.optString("job_flag"), item.optString("spread_id"), "", "", 0);
        } else if (urlType.equals("11")) {
            // These two types read no item fields; the lists open as they are.
            CommonUtils.launchActivity(activity, CampusRecruitmentActivity.class);
        } else if (urlType.equals("12")) {
            CommonUtils.launchActivity(activity, CampusTalkActivity.class);
        }
    }
}
