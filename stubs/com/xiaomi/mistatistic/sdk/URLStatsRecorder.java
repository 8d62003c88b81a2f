// Stand-in for the Xiaomi statistics SDK's URLStatsRecorder: each call only writes a log line.
package com.xiaomi.mistatistic.sdk;

import android.util.Log;

import com.xiaomi.mistatistic.sdk.controller.HttpEventFilter;

public class URLStatsRecorder {
    public static void enableAutoRecord() {
        Log.i(MiStatInterface.TAG, "url auto record on");
    }

    public static void setEventFilter(HttpEventFilter filter) {
        Log.i(MiStatInterface.TAG, "url event filter set");
    }
}
