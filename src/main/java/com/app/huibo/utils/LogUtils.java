/*
 * Collects timestamped log lines in a shared in-memory queue for other code to drain.
 */
package com.app.huibo.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class LogUtils {

    /**
     * Capacity 10000; offer drops a new entry without blocking once the queue is full.
     */
    public static final BlockingQueue<String> logQueue = new LinkedBlockingQueue<>(10000);

    private static String timestamp() {
        // H:m:s is not zero-padded, so entries look like 9:5:3.
        return new SimpleDateFormat("yyyy-MM-dd H:m:s").format(new Date());
    }

    public static void addLog(String title, String message) {
        try {
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(message)) {
                logQueue.offer(timestamp() + ": " + title + "= " + message);
            }
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }
    }

}
