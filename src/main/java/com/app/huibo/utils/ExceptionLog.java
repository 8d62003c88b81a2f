/*
 * Writes a non-empty exception message to the Android verbose log under a fixed tag.
 */
package com.app.huibo.utils;

import android.text.TextUtils;
import android.util.Log;

public class ExceptionLog {

    public static void logMessage(String exceptionMsg){
        if (!TextUtils.isEmpty(exceptionMsg)) {
            Log.v("HUIBOEXPECTION:",exceptionMsg);
        }
    }


}
