// Stand-in for the QQ open SDK's UserInfo: the signed-in QQ user's nickname and avatar, answered on the main thread.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final Context context;
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.context = context;
        this.token = token;
    }

    /** The avatar URL points at the app's server stand-in (string resource server_address). */
    public void getUserInfo(final IUiListener listener) {
        final JSONObject answer = new JSONObject();
        try {
            answer.put("ret", 0);
            answer.put("nickname", "QQ用户" + System.getProperty("tencent.qq.account", "10001"));
            int serverAddress = context.getResources().getIdentifier("server_address", "string", context.getPackageName());
            answer.put("figureurl_qq_2", context.getString(serverAddress) + "files/qq_" + token.getOpenId() + ".png");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(answer);
            }
        });
    }
}
