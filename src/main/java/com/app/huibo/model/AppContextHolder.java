/*
 * Static slot for an app-wide Context; getContext returns null until setContext runs.
 */
package com.app.huibo.model;

import android.content.Context;

/**
 * 保存android app的全局上下文
 */
public class AppContextHolder {
    private static Context context = null;

    public static Context getContext() {
        return AppContextHolder.context;
    }

    public static void setContext(Context context) {
        AppContextHolder.context = context;
    }
}
