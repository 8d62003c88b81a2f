/*
 * Builds the app's fixed file and directory paths as static strings when the class is first
 * loaded, split between the app's private files directory (appDir) and a folder under external
 * storage (baseDir). appDir calls getFilesDir() during that static initialization, so
 * AppContextHolder must already hold a context before any field here is first touched. Per-user
 * paths are built from the stripped user id at call time, and moveCacheFiles copies files from the
 * external cache folder AcmeCacheFiles into appDir.
 */
package com.app.huibo.utils;

import android.text.TextUtils;

import com.app.huibo.model.AppContextHolder;

import java.io.File;

/**
 * 程序用到的绝对路径
 */
public class AppPaths {

    /**
     * app信息目录
     */
    public static final String appDir = AppContextHolder.getContext().getFilesDir() + "/AcmeFiles";

    /**
     * 基本目录
     */
    public static final String baseDir = CommonUtils.getExternalStoragePath() + "/com.acme.quanzhi";

    /**
     * 日志文件
     */
    public static final String logFile = baseDir + "/log.log";

    /**
     * 启动广告页缓存文件
     */
    public static final String welcomeAdvCacheFile = appDir + "/welcomeAdvCache.txt";

    /**
     * 应用安装包的路径
     */
    public static String apkFile = baseDir + File.separator + "Acme全职" + CommonUtils.getAppVersionName() + ".apk";

    /**
     * 录音文件目录
     */
    public static final String voiceDir = baseDir + "/voice";

    /**
     * 视频目录
     */
    public static final String videoDir = baseDir + "/video";

    /**
     * 图片目录
     */
    public static final String imageDir = appDir + "/image";

    /**
     * 私助文件地址
     *
     * @param position 1=>求职小秘书
     *                 2=>兼职小秘书
     *                 3=>系统通知
     *                 4=>客服
     */
    public static String getAssistantFilePath(int position) {
        // Stays empty when no login token is stored or position is outside 1 to 4, so callers get
        // an empty string instead of a path in those cases.
        String filePath = "";
        if (!TextUtils.isEmpty(AppPreferences.getTokens())) {
            if (position == 1) {
                // Each name is the stripped user id followed by a fixed label, so each logged-in
                // user gets separate files, e.g. position 2 gives appDir/<id>兼职小秘书.txt.
                filePath = appDir + "/" + CommonUtils.getStrippedUserId() + "求职小秘书.txt";
            } else if (position == 2) {
                filePath = appDir + "/" + CommonUtils.getStrippedUserId() + "兼职小秘书.txt";
            } else if (position == 3) {
                filePath = appDir + "/" + CommonUtils.getStrippedUserId() + "系统通知.txt";
            } else if (position == 4) {
                filePath = appDir + "/" + CommonUtils.getStrippedUserId() + "Acme客服.txt";
            }
        }
        return filePath;
    }

    /**
     * 组合搜索历史文件路径
     */
    public static final String combinedSearchHistoryFile = appDir + "/组合搜索历史记录.txt";

    /**
     * 搜索历史文件路径
     */
    public static final String historySearchFile = appDir + "/historySearchData.txt";

    /**
     * 蓝领搜索历史文件路径
     */
    public static final String blueHistorySearchFile = appDir + "/blueHistorySearchData.txt";

    /**
     * 足迹文件路径
     */
    public static final String footprintFile = appDir + "/足迹.txt";

    /**
     * 崩溃日志文件路径
     */
    public static final String crashLogFile = appDir + "/AcmeQuanZhiCrash.log";

    /**
     * 移动Cache目录到新的文件目录
     */
    public static void moveCacheFiles() {
        try {
            String cacheDir = AppContextHolder.getContext().getExternalCacheDir() + "/AcmeCacheFiles";
            File cacheFile = new File(cacheDir);
            // Runs only when the cache folder exists; each listed entry is copied by name into
            // appDir, overwriting a file of the same name there.
            if (cacheFile.exists()) {
                String[] allFiles = cacheFile.list();
                for (String fileName : allFiles) {
                    FileUtils.copyFile(cacheDir + "/" + fileName, appDir + "/" + fileName);
                }
                // The folder delete comes after the loop; a failed copy is logged inside
                // FileUtils.copyFile and does not stop the remaining copies.
                new File(cacheDir).delete();
            }
        } catch (Exception e) {
            // Any exception ends the move quietly, and callers get no signal.
            e.getLocalizedMessage();
        }
    }

    /**
     * 附近工作搜索条件
     */
    public static final String nearbyJobSearchFile = appDir + "/附近工作搜索条件.txt";


}
