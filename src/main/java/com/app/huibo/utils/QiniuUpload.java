/*
 * Uploads resume videos and voice files with the Qiniu SDK to an upload host taken from the app's
 * server address. A caller first fetches a token with fetchUploadToken and then calls uploadBytes,
 * uploadFile or fetchUrl with it. Each reply goes through sendResult as a Message carrying a
 * Bundle, sent to the caller's Handler under the caller's what code.
 */
package com.app.huibo.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.AppContextHolder;
import com.app.huibo.model.StringCallback;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * 七牛云存储上传（简历视频、语音）。存储的上传地址与 app 服务器同主机同端口；结果以 Message 发给调用方的 Handler
 */
public class QiniuUpload {

    /**
     * Built on first use and reused by every upload; getUploadManager is synchronized so that
     * concurrent first calls build only one.
     */
    private static UploadManager uploadManager;

    private static synchronized UploadManager getUploadManager() {
        if (uploadManager == null) {
            // The encoded authority is the host plus any port and is used as the only upload host.
            // An https server address turns on HTTPS for uploads.
            Uri server = Uri.parse(AppContextHolder.getContext().getString(R.string.server_address));
            // Every file goes up as one form POST, whatever its size.
            Configuration config = new Configuration.Builder()
                    .zone(new FixedZone(new String[]{server.getEncodedAuthority()}))
                    .useHttps("https".equalsIgnoreCase(server.getScheme()))
                    .putThreshhold(Integer.MAX_VALUE)
                    .build();
            uploadManager = new UploadManager(config);
        }
        return uploadManager;
    }

    /**
     * 向服务器取上传凭证，以 what=3、"token" 回复（失败时为空串）
     */
    public static void fetchUploadToken(Activity activity, final Handler handler) {
        ApiClient.request(activity, "get_qiniu_token", null, new StringCallback() {
            @Override
            public void onResult(String result) {
                String token = "";
                try {
                    // The empty reply of a failed request fails to parse here; the exception is
                    // logged and the token stays "". A reply whose success is false also leaves it
                    // "", and a missing data object throws and ends the same way.
                    JSONObject json = new JSONObject(result);
                    if (json.optBoolean("success")) {
                        token = json.getJSONObject("data").optString("token");
                    }
                } catch (Exception e) {
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                }
                Bundle data = new Bundle();
                data.putString("token", token);
                sendResult(handler, 3, data);
            }
        });
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * 上传数据，以 what、"statusCode"（成功为 "200"）回复
     */
    public static void uploadBytes(byte[] data, String key, String token, Handler handler, int what) {
        getUploadManager().put(data, key, token, new ResultHandler(handler, what, null), null);
    }

    public static void uploadFile(String localPath, String key, String token, Handler handler, int what) {
        getUploadManager().put(localPath, key, token, new ResultHandler(handler, what, null), null);
    }

    /**
     * 上传 "本地路径##秒数" 中的文件，以文件名为 key；回复 "statusCode" 和原样的 entry 作 "url"
     */
    public static void fetchUrl(String entry, String token, Handler handler, int what) {
        // The entry must contain "##". For "dir/a.mp4##20" the path is "dir/a.mp4" and the key
        // "a.mp4"; without "##", lastIndexOf gives -1 and substring throws.
        String path = entry.substring(0, entry.lastIndexOf("##"));
        getUploadManager().put(path, new File(path).getName(), token, new ResultHandler(handler, what, entry), null);
    }

    private static void sendResult(Handler handler, int what, Bundle data) {
        // obtainMessage binds the message to this handler, so it is handled on the handler's
        // looper thread.
        Message message = handler.obtainMessage(what);
        message.setData(data);
        handler.sendMessage(message);
    }

    private static class ResultHandler implements UpCompletionHandler {
        private Handler handler;
        private int what;
        /**
         * The fetchUrl entry, echoed back as "url"; it is null for uploadBytes and uploadFile.
         */
        private String url;

        ResultHandler(Handler handler, int what, String url) {
            this.handler = handler;
            this.what = what;
            this.url = url;
        }

        @Override
        public void complete(String key, ResponseInfo info, JSONObject response) {
            Bundle data = new Bundle();
            // Only the HTTP status goes back, not the key or the response body.
            data.putString("statusCode", String.valueOf(info.statusCode));
            data.putString("url", url);
            sendResult(handler, what, data);
        }
    }
}
