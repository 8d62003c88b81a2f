/*
 * Detects screenshots by watching the internal and external image collections of the media store.
 * On each change an observer queries the newest image. handleMediaChange reports the image's path
 * to the listener when it was added in the last 10 s and the path contains a screenshot keyword.
 * Call startListening and stopListening in pairs; both observers share lastPath.
 */
package com.app.huibo.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

/**
 * 截屏监听：媒体库新增的图片路径像截图且刚刚生成时，在主线程通知
 */
public class ScreenShotListenManager {

    /**
     * Matched against the lower-cased path; lower-casing does not affect the Chinese words.
     */
    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screencap", "截屏", "截图"};

    private Context context;
    private ScreenShotListener listener;
    private String lastPath = "";
    private ContentObserver internalObserver;
    private ContentObserver externalObserver;

    public ScreenShotListenManager(Context context) {
        this.context = context;
    }

    public void setListener(ScreenShotListener listener) {
        this.listener = listener;
    }

    public void startListening() {
        // Observers get onChange on the main looper, so both the query and the listener call run
        // on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        internalObserver = new MediaObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
        externalObserver = new MediaObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);
        ContentResolver resolver = context.getContentResolver();
        // Passing true also delivers changes to single-image URIs under the collection.
        resolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, internalObserver);
        resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, externalObserver);
    }

    /**
     * The fields are cleared, so a second call does nothing.
     */
    public void stopListening() {
        ContentResolver resolver = context.getContentResolver();
        if (internalObserver != null) {
            resolver.unregisterContentObserver(internalObserver);
            internalObserver = null;
        }
        if (externalObserver != null) {
            resolver.unregisterContentObserver(externalObserver);
            externalObserver = null;
        }
    }

    /**
     * Looks at the newest image of the store; one added within the last 10 s whose path names a
     * screenshot is reported once.
     */
    private void handleMediaChange(Uri contentUri) {
        Cursor cursor = null;
        try {
            // Sorted newest first, so the first row is the latest image.
            cursor = context.getContentResolver().query(contentUri,
                    new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED},
                    null, null, MediaStore.Images.ImageColumns.DATE_ADDED + " desc");
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            String path = cursor.getString(0);
            // DATE_ADDED is in seconds, hence the division. With now at 1000 s, an image added at
            // 995 passes and one added at 985 is skipped.
            long dateAdded = cursor.getLong(1);
            // lastPath stops repeat reports when several change events point at the same image.
            if (path == null || path.equals(lastPath)
                    || Math.abs(System.currentTimeMillis() / 1000 - dateAdded) > 10) {
                return;
            }
            String lower = path.toLowerCase();
            for (String keyword : KEYWORDS) {
                if (lower.contains(keyword)) {
                    lastPath = path;
                    if (listener != null) {
                        listener.onScreenshotTaken(path);
                    }
                    return;
                }
            }
        } catch (Exception e) {
            // Any failure of the query or the read is logged and the change is ignored.
            ExceptionLog.logMessage(e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private class MediaObserver extends ContentObserver {
        private Uri contentUri;

        MediaObserver(Uri contentUri, Handler handler) {
            super(handler);
            this.contentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            handleMediaChange(contentUri);
        }
    }

    public interface ScreenShotListener {
        void onScreenshotTaken(String path);
    }
}
