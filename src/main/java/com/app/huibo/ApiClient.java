package com.app.huibo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.app.huibo.activity.LoginActivity;
import com.app.huibo.model.AppContextHolder;
import com.app.huibo.model.HttpClientHolder;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls an action of the app's server. The action may carry its own "&k=v" pairs; params, when
 * given, are posted form-encoded, else the request is a GET. The reply body reaches the callback
 * on the UI thread, "" on any failure.
 */
public class ApiClient {

    public static void request(final Activity ctx, String action, Map<String, String> params, final StringCallback cb) {
        // Callers append raw text to the action: characters a URL can't carry are escaped, its "&k=v" form stays.
        String url = AppConfig.buildAppUrl() + Uri.encode(action, "&=%,:;/+@?");
        final Map<String, String> body = params == null ? null : new HashMap<>(params);
        if (body != null) {
            // Callers put null for an unset condition: it is sent empty.
            for (Map.Entry<String, String> e : body.entrySet()) {
                if (e.getValue() == null) {
                    e.setValue("");
                }
            }
        }
        StringRequest req = new StringRequest(body == null ? Request.Method.GET : Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        checkSession(ctx, response);
                        if (cb != null) {
                            cb.onResult(response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (cb != null) {
                            cb.onResult("");
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                return body;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
                return Response.success(new String(response.data, Charset.forName(charset)),
                        HttpHeaderParser.parseCacheHeaders(response));
            }
        };
        req.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        req.setShouldCache(false);
        HttpClientHolder.getClient().add(req);
    }

    /** The server's -3 ("请先登录") while a token was sent: the session is gone, so log out and open the login screen. */
    private static void checkSession(Activity ctx, String response) {
        try {
            if (TextUtils.isEmpty(AppPreferences.getTokens()) || new JSONObject(response).optInt("code") != -3) {
                return;
            }
        } catch (JSONException e) {
            return;
        }
        CommonUtils.logout();
        Context from = ctx != null ? ctx : AppContextHolder.getContext();
        Intent intent = new Intent(from, LoginActivity.class);
        intent.putExtra("comeFromThatActivity", ApiClient.class.getSimpleName());
        if (ctx == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    public static void post(Activity ctx, String action, Map<String, String> params, StringCallback cb) {
        request(ctx, action, params, cb);
    }

    public static void get(Activity ctx, String action, Map<String, String> params, StringCallback cb) {
        request(ctx, action, params, cb);
    }

    public static void postRequest(Activity ctx, String action, Map<String, String> params, StringCallback cb) {
        request(ctx, action, params, cb);
    }

    public static void sendStat(Activity ctx, String action, Map<String, String> params, StringCallback cb) {
        request(ctx, action, params, cb);
    }

    public static void apiRequest(Activity ctx, String action, Map<String, String> params, StringCallback cb) {
        request(ctx, action, params, cb);
    }
}
