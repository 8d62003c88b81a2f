/*
 * Handles the WeChat SDK callback for login and share results. After a successful login it
 * exchanges the returned code for an access token and openid, then fetches the user's nickname.
 * Each request runs on a background thread that posts its JSON body to a main-thread handler with
 * what 0x101 or 0x102. The handler stores the parsed values in the activity's fields and starts
 * the next step, ending in checkThirdPartyLogin. That step either signs the user in and opens
 * MainActivity, or passes the ids and nickname to the account-binding screen.
 */
package com.app.huibo.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.app.huibo.ApiClient;
import com.app.huibo.QuanZhiApplication;
import com.app.huibo.R;
import com.app.huibo.activity.BaseActivity;
import com.app.huibo.activity.LoginActivity;
import com.app.huibo.activity.MainActivity;
import com.app.huibo.activity.OtherLoginBindAccountActivity;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.NetworkUtils;
import com.app.huibo.utils.SslUtils;
import com.app.huibo.utils.ToastUtils;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

//微信登录
public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    /**
     * Values gathered across the login steps: code from the auth response, openId, unionId and
     * accessToken from the token exchange, and nickname from the user-info call. Each step reads
     * what the earlier ones stored.
     */
    private String openId = "";
    private String unionId = "";
    private String accessToken = "";
    private String code = "";
    private String nickname = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wxentry);
        // Passes the launching intent to the SDK, which calls back onReq or onResp on this
        // activity.
        handleWxIntent();
    }

    //回调
    private void handleWxIntent() {
        try {
            // A false result means the SDK did not accept the intent, so the activity closes with
            // a failure toast. Exceptions are only logged, and the activity stays open.
            if (!QuanZhiApplication.wxApi.handleIntent(getIntent(), this)) {
                ToastUtils.showToast("微信登录失败!");
                finish();
            }
        } catch (Exception exc) {
            ExceptionLog.logMessage(exc.getLocalizedMessage());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest callback rather than the one the activity
        // was created with.
        setIntent(intent);
        QuanZhiApplication.wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Auth and share results are told apart by response type. Any other type is ignored, and
        // the activity stays open.
        if (baseResp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {//登录
            // The loading dialog is shown before the error code is checked, so the failure cases
            // depend on showErrorAndFinish to dismiss it.
            showLoading("微信登录中...");
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_AUTH_DENIED:// 用户拒绝授权
                    showErrorAndFinish("微信登录失败，用户拒绝授权");
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:// 用户取消授权
                    showErrorAndFinish("微信登录失败，用户取消授权");
                    break;
                case BaseResp.ErrCode.ERR_OK:
                    // The code is kept in a field because the token request on the background
                    // thread reads it from there.
                    code = ((SendAuth.Resp) baseResp).code;
                    if (!TextUtils.isEmpty(toString())) {
                        fetchWeChatData(true);
                    } else {
                        showErrorAndFinish("微信登录失败！");
                    }
                    break;
                default:
                    showErrorAndFinish("微信登录失败！");
                    break;
            }
        } else if (baseResp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {//分享
            // Share results only produce a toast and then close. Success maps to an empty message.
            String msg = "";
            switch (baseResp.errCode) {
                case BaseResp.ErrCode.ERR_OK:
                    msg = "";
                    break;
                case BaseResp.ErrCode.ERR_USER_CANCEL:
                    msg = "取消分享";
                    break;
                case BaseResp.ErrCode.ERR_AUTH_DENIED:
                    msg = "分享失败";
                    break;
                default:
                    msg = "未知错误";
                    break;
            }
            ToastUtils.showToast(msg);
            finish();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Responses that arrive as activity results are also handed to the SDK.
        QuanZhiApplication.wxApi.handleIntent(data, this);
    }

    //获取对应字段
    private void fetchWeChatData(final boolean isAccessToken) {
        // A plain thread keeps the blocking request off the main thread. Results come back through
        // handler, not by touching views here.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The app secret stays on the server, which adds it to exchange the code.
                    String accessTokenUrl = AppConfig.wxApiBase + "sns/oauth2/access_token?appid=" + AppConfig.wxAppId +
                            "&code=" + code + "&grant_type=authorization_code";
                    // Both URLs are built on every run, but the user-info URL is used only on the
                    // second call, after the handler has filled accessToken and openId.
                    String userInfoUrl = AppConfig.wxApiBase + "sns/userinfo?access_token=" + accessToken + "&openid=" + openId;
                    String url = isAccessToken ? accessTokenUrl : userInfoUrl;

                    String data = httpGet(url);
                    // An empty body posts no message, so no further step runs.
                    if (!TextUtils.isEmpty(data)) {
                        Message msg = new Message();
                        // 0x101 marks the token response and 0x102 the user-info response;
                        // handleMessage branches on these values.
                        msg.what = isAccessToken ? 0x101 : 0x102;
                        msg.obj = data;
                        handler.sendMessage(msg);
                    }
                } catch (Exception exc) {
                    ExceptionLog.logMessage(exc.getLocalizedMessage());
                    showErrorAndFinish("微信登录失败！");
                }
            }
        }.start();
    }

    /**
     * Performs a blocking GET with a fresh client. It sets 30-second connect and read timeouts,
     * uses port 80 for http and 443 for https through the socket factory from SslUtils, and reads
     * the body line by line, joined without line breaks. Network and I/O errors propagate to the
     * calling thread's catch.
     */
    private String httpGet(String url) throws Exception {
        NetworkUtils.prepareRequest();

        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);
        HttpConnectionParams.setTcpNoDelay(httpParams, true);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SslUtils.getSslSocketFactory(), 443));
        ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParams, registry);

        HttpClient client = new DefaultHttpClient(manager, httpParams);
        HttpGet get = new HttpGet(url);
        HttpResponse response = client.execute(get);
        HttpEntity entity = response.getEntity();
        InputStream inputStream = entity.getContent();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        StringBuilder result = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            result.append(line);
        }
        return result.toString();
    }

    /**
     * Created while the activity is constructed on the main thread, so callbacks run on the main
     * looper and may touch UI. Returning false also lets Handler.handleMessage run, which does
     * nothing because it is not overridden.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            try {
                if (msg.what == 0x101) {
                    String data = (String) msg.obj;
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject jsonObject = new JSONObject(data);
                        // optString yields an empty string for missing keys, so an error response
                        // leaves these fields empty and the check below fails the login.
                        openId = jsonObject.optString("openid");
                        unionId = jsonObject.optString("unionid");
                        accessToken = jsonObject.optString("access_token");
                    }
                    if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(openId)) {
                        showErrorAndFinish("微信登录失败！");
                    } else {
                        fetchWeChatData(false);
                    }
                }
                // The nickname is optional: an empty body or a missing key still goes on to the
                // server check, with an empty nickname.
                if (msg.what == 0x102) {
                    String data = (String) msg.obj;
                    if (!TextUtils.isEmpty(data)) {
                        JSONObject jsonObject = new JSONObject(data);
                        nickname = jsonObject.optString("nickname");
                    }
                    checkThirdPartyLogin();
                }
            } catch (Exception exc) {
                ExceptionLog.logMessage(exc.getLocalizedMessage());
                showErrorAndFinish("微信登录失败！");
            }

            return false;
        }
    });

    //微信登录（检查是否已经绑定了平台帐号，若未绑定则跳转到绑定帐号页面）
    private void checkThirdPartyLogin() {
        // Sends the WeChat ids to the server to find a linked account. The thirdtype value matches
        // the one later passed to the binding screen.
        Map<String, String> params = new HashMap<>();
        params.put("open_id", openId);
        params.put("union_id", unionId);
        params.put("thirdtype", "2"); //表示微信登录

        ApiClient.request(this, "check_qq_login", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A false success flag fails the login. A successful response with an empty
                    // token sends the user to the binding screen instead.
                    if (jsonObject.getBoolean("success")) {
                        JSONObject json = jsonObject.optJSONObject("data");
                        String token = json.optString("token");
                        if (!TextUtils.isEmpty(token)) {
                            // Saves the login and starts MainActivity with CLEAR_TOP. It then
                            // closes the login page, the existing MainActivity instance and this
                            // activity, in that order.
                            LoginActivity.saveLoginInfo(json);
                            ToastUtils.showToast("微信登录成功!");
                            Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            LoginActivity.closeLoginPage();
                            MainActivity.instance.finish();
                            finish();
                        } else {
                            // The binding screen receives both ids and the nickname. Loading is
                            // dismissed here because this path does not go through
                            // showErrorAndFinish.
                            HashMap<String, String> params = new HashMap<>();
                            params.put("open_id", openId);
                            params.put("union_id", unionId);
                            params.put("nickname", nickname);
                            params.put("thirdtype", "2"); //表示微信登录
                            CommonUtils.launchActivityWithParams(WXEntryActivity.this, OtherLoginBindAccountActivity.class, params);
                            dismissLoading();
                            finish();
                        }
                    } else {
                        showErrorAndFinish("微信登录失败！");
                    }
                } catch (Exception exc) {
                    ExceptionLog.logMessage(exc.getLocalizedMessage());
                    showErrorAndFinish("微信登录失败！");
                }
            }
        });
    }

    /**
     * Common failure exit: it dismisses the loading dialog first so it is not left showing, then
     * shows the toast and finishes the activity.
     */
    private void showErrorAndFinish(String msg) {
        dismissLoading();
        ToastUtils.showToast(msg);
        finish();
    }
}
