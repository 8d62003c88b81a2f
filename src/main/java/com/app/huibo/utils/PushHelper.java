/*
 * Sets up Xiaomi push and statistics. It binds or unbinds the push alias for a user id, tells
 * whether the code runs in the app's main process, sends push SDK logging to Logcat, and
 * initializes MiStat with logging, crash catching and automatic HTTP recording enabled. Where no
 * context is passed in, the methods read the application context from AppContextHolder.
 */
package com.app.huibo.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.app.huibo.model.AppContextHolder;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mistatistic.sdk.URLStatsRecorder;
import com.xiaomi.mistatistic.sdk.controller.HttpEventFilter;
import com.xiaomi.mistatistic.sdk.data.HttpEvent;

import java.util.List;

public class PushHelper {
    public static final String APP_ID = "YOUR_MI_APP_ID";
    public static final String APP_KEY = "YOUR_MI_APP_KEY";

    public PushHelper() {
    }

    /**
     * Registers userId as this device's push alias; unsetAlias with the same id removes it.
     */
    public static void setAlias(Context context, String userId) {
        MiPushClient.setAlias(context, userId, null);
    }

    public static void unsetAlias(Context context, String userId) {
        MiPushClient.unsetAlias(context, userId, null);
    }

    /**
     * True only when a running process has this pid and a name equal to the package name; an app
     * process with any other name returns false.
     */
    public static boolean isMainProcess() {
        ActivityManager am = (ActivityManager)AppContextHolder.getContext().getSystemService("activity");
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = AppContextHolder.getContext().getPackageName();
        int myPid = android.os.Process.myPid();
        for(ActivityManager.RunningAppProcessInfo info : processInfos) {
            if(info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }

        return false;
    }

    public static void initPushLogger() {
        // All three logger callbacks write at verbose level under this fixed tag; setTag logs the
        // given tag as a message and does not switch tags.
        final String TAG = "com.xiaomi.mipushdemo";
        LoggerInterface newLogger = new LoggerInterface() {
            @Override
            public void setTag(String tag) {
                Log.v(TAG, tag);
            }

            @Override
            public void log(String content, Throwable t) {
                Log.v(TAG, content, t);
            }

            @Override
            public void log(String content) {
                Log.v(TAG, content);
            }
        };
        Logger.setLogger(AppContextHolder.getContext(), newLogger);
    }

    public static void initMiStat(Context context) {
        try {
            MiStatInterface.initialize(context, APP_ID, APP_KEY, "default channel");
            MiStatInterface.setUploadPolicy(0, 0L);
            MiStatInterface.enableLog();
            MiStatInterface.enableExceptionCatcher(true);
            URLStatsRecorder.enableAutoRecord();
            // The filter returns each event unchanged, so every recorded HTTP event is kept.
            URLStatsRecorder.setEventFilter(new HttpEventFilter() {
                public HttpEvent onEvent(HttpEvent e) {
                    return e;
                }
            });
        } catch (Exception e) {
            // Initialization errors are logged and swallowed, so the caller carries on.
            Log.e("PushHelper", "MiStat initialization error", e);
        }
    }
}
