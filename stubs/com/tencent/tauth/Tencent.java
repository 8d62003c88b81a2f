// Stand-in for the QQ open SDK's Tencent: signs in the QQ user named by the system property tencent.qq.account
// (default 10001) with no QQ app, and hands a share to the QQ app (com.tencent.mobileqq), answering on the main thread.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Tencent {
    private static final int EXPIRES_IN = 7776000;
    private static int loginCount;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** The openid is fixed per app and account; the access token is new on each sign-in. */
    public void login(Activity activity, String scope, IUiListener listener) {
        String account = System.getProperty("tencent.qq.account", "10001");
        token.setOpenId(md5(token.getAppId() + ":" + account));
        token.setAccessToken(md5(token.getAppId() + ":" + account + ":" + (++loginCount)));
        try {
            JSONObject answer = new JSONObject();
            answer.put("ret", 0);
            answer.put("openid", token.getOpenId());
            answer.put("access_token", token.getAccessToken());
            answer.put("expires_in", EXPIRES_IN);
            // The answer comes on the main thread with no screen shown; with the SDK it comes only
            // after the app passes onActivityResult on to Tencent.onActivityResultData.
            complete(listener, answer);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public QQToken getQQToken() {
        return token;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        activity.startActivity(new Intent(Intent.ACTION_SEND).setPackage("com.tencent.mobileqq").putExtras(params));
        try {
            // Success is reported as soon as the intent starts, without waiting for QQ; the SDK
            // can also report onCancel or onError for a share.
            complete(listener, new JSONObject().put("ret", 0));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void complete(final IUiListener listener, final JSONObject answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(answer);
            }
        });
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
