/*
 * Shows short toasts from the application context through one shared Toast whose text is replaced,
 * so a new message takes over the one on screen instead of queuing behind it.
 */
package com.app.huibo.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.app.huibo.model.AppContextHolder;

public class ToastUtils {
    private static Toast toast;
    private static String lastMessage = "";

    public static void showToast(String msg) {
        Context context = AppContextHolder.getContext();
        // Does nothing without a context or with an empty message.
        if (context != null && !TextUtils.isEmpty(msg)) {
            if (toast == null) {
                toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            }

            toast.setText(msg);
            toast.show();
            lastMessage = "";
        }

    }

    public static void showToastOnce(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            if (!lastMessage.equals(msg)) {
                lastMessage = msg;
                showToast(msg);
            }
        }
    }
}
