// Stand-in for the Xiaomi statistics SDK's MiStatInterface: each call only writes a log line.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;
import android.util.Log;

public class MiStatInterface {
    static final String TAG = "MiStat";

    public static void initialize(Context context, String appId, String appKey, String channel) {
        Log.i(TAG, "initialize " + appId + " " + channel);
    }

    public static void setUploadPolicy(int policy, long interval) {
        Log.i(TAG, "upload policy " + policy + " " + interval);
    }

    public static void enableLog() {
        Log.i(TAG, "log on");
    }

    /**
     * No uncaught-exception handler is installed here, whatever enable says.
     */
    public static void enableExceptionCatcher(boolean enable) {
        Log.i(TAG, "exception catcher " + enable);
    }

    public static void recordCountEvent(String category, String key) {
        Log.i(TAG, "event " + category + " " + key);
    }

    public static void recordPageStart(Context context, String pageName) {
        Log.i(TAG, "page start " + pageName);
    }

    public static void recordPageEnd() {
        Log.i(TAG, "page end");
    }

    public static void recordPageEnd(Context context, String pageName) {
        Log.i(TAG, "page end " + pageName);
    }
}
