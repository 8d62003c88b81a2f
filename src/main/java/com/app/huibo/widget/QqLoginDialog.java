/*
 * Runs QQ login as soon as the progress dialog is created. The steps are SDK authorization for an
 * openid, then a nickname fetch, then a server check by openid. The server result either opens
 * MainActivity for an account that is already bound, or opens the bind-account screen with the QQ
 * details. The openId field carries the id between steps. Every failure or cancel path shows a
 * toast and dismisses the dialog, except a missing SDK instance, which dismisses without a toast.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.app.huibo.ApiClient;
import com.app.huibo.QuanZhiApplication;
import com.app.huibo.activity.LoginActivity;
import com.app.huibo.activity.MainActivity;
import com.app.huibo.activity.OtherLoginBindAccountActivity;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ToastUtils;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ登录弹窗
 */
public class QqLoginDialog extends CustomProgressDialog {

    private Activity activity;
    /**
     * Starts empty and is set only when authorization returns ret 0. checkWithServer reads it
     * afterwards.
     */
    private String openId = "";

    /**
     * 构造
     */
    public QqLoginDialog(Activity activity) {
        super(activity, "QQ登录中...");
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Login starts in onCreate, so showing the dialog starts the whole chain.
        startLoginIfReady();
    }

    /**
     * QQ实例可用时开始登录，否则关闭
     */
    private void startLoginIfReady() {
        // Without the shared SDK instance the dialog closes with no toast.
        if(QuanZhiApplication.tencent == null) {
            dismiss();
            return;
        }
        requestQqLogin();
    }

    /**
     * 调起QQ授权登录
     */
    private void requestQqLogin() {
        QuanZhiApplication.tencent.login(activity,"all", new IUiListener() {
            @Override
            public void onComplete(Object arg0) {
                try{
                    JSONObject jsonObject = (JSONObject)arg0;
                    // ret 0 is the only success case. Any other value leaves openId empty, which
                    // leads to the failure toast. A missing key throws and ends in the same toast.
                    int isSuccess = jsonObject.getInt("ret");
                    if(isSuccess == 0) {
                        openId = jsonObject.getString("openid");
                    }
                    if(!TextUtils.isEmpty(openId)) {
                        fetchUserInfo();
                    }else {
                        showErrorAndDismiss("QQ登录失败！");
                    }
                }catch(JSONException ex){
                    ExceptionLog.logMessage(ex.getLocalizedMessage());
                    showErrorAndDismiss("QQ登录失败！");
                }
            }
            @Override
            public void onError(UiError arg0) {
                showErrorAndDismiss("QQ登录失败！");
            }
            @Override
            public void onCancel() {
                showErrorAndDismiss("取消QQ登录！");
            }
        });
    }

    /**
     * 拉取QQ昵称
     */
    private void fetchUserInfo() {
        // Uses the token that the SDK keeps after the login step succeeds.
        new UserInfo(activity, QuanZhiApplication.tencent.getQQToken()).getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object arg0) {
                JSONObject obj = (JSONObject) arg0;
                // A missing nickname gives an empty string, and the server check still runs.
                String fullname = obj.optString("nickname");
                checkWithServer(fullname);
            }
            @Override
            public void onError(UiError arg0) {
                showErrorAndDismiss("QQ登录失败！");
            }
            @Override
            public void onCancel() {
                showErrorAndDismiss("取消QQ登录！");
            }
        });
    }

    /**
     * 服务端检测
     */
    private void checkWithServer(final String nickName) {
        // The openid is added to the request path as a query parameter.
        String path = "check_qq_login&open_id=" + openId;
        ApiClient.request(activity, path, null, new StringCallback() {
            @Override
            public void onResult(String json) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    boolean isSuccess = jsonObject.getBoolean("success");
                    if(isSuccess) {
                        JSONObject jsonData = jsonObject.getJSONObject("data");
                        String token = jsonData.optString("token");
                        // 已绑定账户
                        if (!TextUtils.isEmpty(token)) {
                            LoginActivity.saveLoginInfo(jsonData);
                            ToastUtils.showToast("QQ登录成功!");
                            dismiss();
                            Intent intent = new Intent(activity, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            activity.startActivity(intent);
                            activity.finish();
                        }else{
                            // 未绑定账户
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("open_id", openId);
                            map.put("union_id", "");
                            map.put("nickname", nickName);
                            map.put("thirdtype", "1");
                            CommonUtils.launchActivityWithParams(activity, OtherLoginBindAccountActivity.class, map);
                            dismiss();
                        }
                    }else {
                        showErrorAndDismiss("QQ登录失败！");
                    }
                }catch(Exception ex) {
                    showErrorAndDismiss("QQ登录失败！");
                    ExceptionLog.logMessage(ex.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * 显示错误提示并关闭界面
     */
    private void showErrorAndDismiss(String msg) {
        ToastUtils.showToast(msg);
        dismiss();
    }

}
