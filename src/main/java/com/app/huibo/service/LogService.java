/*
 * Started service whose one background thread drains LogUtils.logQueue and appends each message to
 * AppPaths.logFile; onBind returns null, so it cannot be bound.
 */
package com.app.huibo.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.LogUtils;

public class LogService extends Service {

    private Thread logThread = null;

    @Override
    public void onCreate() {
        this.logThread = new Thread() {
            @Override
            public void run() {
                super.run();
                while (true) {
                    try {
                        // take blocks until a message arrives, so the loop idles rather than
                        // spinning; the whole file is then read and rewritten with the new line
                        // appended, so each write costs the current file size.
                        String logMsg = LogUtils.logQueue.take();
                        String log = FileUtils.readFile(AppPaths.logFile);
                        if (!TextUtils.isEmpty(log)) {
                            FileUtils.writeFile(AppPaths.logFile, log + "\n" + logMsg);
                        } else {
                            FileUtils.writeFile(AppPaths.logFile, logMsg);
                        }
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                    }
                }
            }
        };
        this.logThread.start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
