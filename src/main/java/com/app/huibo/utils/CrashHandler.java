/*
 * Installs itself as the process-wide default uncaught exception handler; on a crash it records
 * account and device details, rewrites the crash log with its earlier contents plus a new report,
 * starts WelcomeActivity and kills the process. init must run first, since it stores the context
 * used for the restart and installs the handler. The single shared instance keeps the context, the
 * previous handler and the device-info map that collectDeviceInfo fills and saveCrashLog reads.
 */
package com.app.huibo.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.app.huibo.activity.WelcomeActivity;
import com.app.huibo.model.AppContextHolder;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Des:异常捕获
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static CrashHandler instance = new CrashHandler();
    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Map<String, String> deviceInfo = new HashMap<>();
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // The previous default handler is saved before being replaced, so it can still receive a
        // throwable that this class declines.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // handleException returns false only for a null throwable, so nearly every crash takes the
        // else branch.
        if (!handleException(e) && defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            try {
                // The three-second pause gives the restart thread started in handleException time
                // to launch WelcomeActivity before the process is killed; an interrupt only
                // shortens the wait.
                Thread.sleep(3000);
            } catch (InterruptedException e1) {
                e1.getLocalizedMessage();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleException(Throwable e) {
        if (e == null) {
            return false;
        }
        collectDeviceInfo();
        saveCrashLog(e);
        // restartApp runs on a new thread given its own Looper; Looper.loop blocks, so that thread
        // stays alive until the process is killed.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                restartApp();
                Looper.loop();
            }
        }.start();
        return true;
    }

    public void collectDeviceInfo() {
        try {
            deviceInfo.put("账号名称", AppPreferences.getUsername());
            deviceInfo.put("手机号码", AppPreferences.getPhone());
            deviceInfo.put("App版本名称", CommonUtils.getAppVersionName());
            deviceInfo.put("App版本号", CommonUtils.getAppVersionCode() + "");
            String manufacturer = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            String version = android.os.Build.VERSION.RELEASE;
            deviceInfo.put("手机型号", manufacturer + " " + model);
            deviceInfo.put("手机系统版本号", version);
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    private void saveCrashLog(Throwable e) {
        StringBuffer sb = new StringBuffer();
        sb.append("----------------当前crash日志所属App：Acme人才网全职App\n---------------");
        // readFile returns an empty string when no log exists yet, so the first report has only
        // the header before it; each later report puts a new header in front of all earlier text.
        String oldText = FileUtils.readFile(AppPaths.crashLogFile);
        sb.append(oldText);
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + " :" + value + "\n");
        }
        sb.append("=========================\n");
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        e.printStackTrace(printWriter);
        printWriter.close();
        String result = writer.toString();
        // The timestamp is written directly in front of the stack trace, with no separator.
        sb.append(dateFormat.format(new Date()) + result + "=========================");
        try {
            // The accumulated text replaces the whole file; a failed write is ignored so the crash
            // path continues.
            FileUtils.writeFile(AppPaths.crashLogFile, sb.toString());
        } catch (Exception e2) {
        }
    }

    private boolean restartApp() {
        boolean isRestart = false;
        if (context != null) {
            // The intent is built from the holder's context but started through the context given
            // to init; NEW_TASK is needed to start an activity from a non-activity context, and
            // CLEAR_TASK with it clears the existing task.
            Intent intent = new Intent(AppContextHolder.getContext(), WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            isRestart = true;
        }
        return isRestart;
    }
}
