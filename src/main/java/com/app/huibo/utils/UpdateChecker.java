/*
 * Asks the server for the latest version and compares its code with the installed one. When the
 * server's code is newer, it reports this and shows an UpdateDialog, which is mandatory if the
 * installed code is below the forced minimum. When MainActivity.resumeNoticeState equals 2, it
 * only shows a toast and sends no request.
 */
package com.app.huibo.utils;

import android.app.Activity;

import com.app.huibo.ApiClient;
import com.app.huibo.activity.MainActivity;
import com.app.huibo.model.StringCallback;
import com.app.huibo.widget.UpdateDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {
    public UpdateChecker() {
    }

    public static void checkVersion(final Activity activity, final UpdateChecker.UpdateCallback callback) {
        if (MainActivity.resumeNoticeState == 2) {
            ToastUtils.showToast("app正在更新");
        } else {
            ApiClient.request(activity, "check_version", null, new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // A response without success set to true, or a JSON error, ends the check
                        // with no callback.
                        if (jsonObject.getBoolean("success")) {
                            jsonObject = jsonObject.getJSONObject("data");
                            String url = jsonObject.optString("downurl");
                            int currentVersionCode = CommonUtils.getAppVersionCode();
                            // Missing codes default to 0, so no update is offered. For example,
                            // installed 10, vercode 12 and forcever 11 gives a forced update
                            // showing forceinfo; with forcever 9 the update is optional and shows
                            // info.
                            int newVersionCode = Integer.valueOf(jsonObject.optString("vercode", "0"));
                            int forceVersionCode = Integer.valueOf(jsonObject.optString("forcever", "0"));
                            if (currentVersionCode < newVersionCode) {
                                if (callback != null) {
                                    // The callback hears true before the dialog is built and
                                    // shown.
                                    callback.onVersionChecked(true);
                                }

                                boolean mustUpDate = currentVersionCode < forceVersionCode;
                                String updateInfo = jsonObject.optString(mustUpDate ? "forceinfo" : "info");
                                UpdateDialog updateDialog = new UpdateDialog(activity, mustUpDate, url, updateInfo);
                                updateDialog.show();
                            } else if (callback != null) {
                                callback.onVersionChecked(false);
                            }
                        }
                    } catch (JSONException e) {
                        ExceptionLog.logMessage(e.getLocalizedMessage());
                    }

                }
            });
        }

    }

    public interface UpdateCallback {
        void onVersionChecked(boolean needUpdate);
    }
}
