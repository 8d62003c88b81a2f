/*
 * Signs a user in with either an account and password (loginType "0") or a phone number and SMS
 * code (loginType "3"), and offers QQ and WeChat sign-in, registration and password reset.
 * onCreate wires the views before initData, which calls CommonUtils.logout and prefills the last
 * saved username. doLogin validates both fields and posts them to "loginnew"; on success it may
 * first ask the user to retype the account's user_name before saveLoginInfo stores the session.
 * showCreateResumeDialog and navigateAfterLogin then choose the next screen, and onBackPressed
 * routes back by the "comeFromThatActivity" extra. A static instance lets closeLoginPage finish
 * the page from elsewhere.
 */
package com.app.huibo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.QuanZhiApplication;
import com.app.huibo.R;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.AppContextHolder;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.ChatConversationManager;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.PushHelper;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.VerifyCodeTimer;
import com.app.huibo.widget.CheckNameDialog;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.QqLoginDialog;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页
 */
public class LoginActivity extends BaseActivity implements TextWatcher {

    /**
     * Holds the "comeFromThatActivity" extra and may become null after initData; every comparison
     * puts the constant first or checks isEmpty, so null falls through to the default branch.
     */
    private String fromActivity = "";
    /**
     * Page reopened in X5WebView when the caller was "X5WebView-Login", both after login and on
     * back.
     */
    private String url = "";
    /**
     * Set in onCreate and cleared in onDestroy or closeLoginPage, so it refers to the most
     * recently created page that is still alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static LoginActivity instance;

    /**
     * "4" is also used: it is set when the name check is cancelled and makes doLogin resubmit. It
     * is handled like a code login when building pwd and vcode, and like code mode in
     * updateLoginModeUi, which only tests for "0".
     */
    private String loginType = "3";//登录方式：0为账号密码登录，3为手机验证码登录
    private TextView loginTypeText;//登录方式
    private TextView verifyCodeButton;//验证码按钮
    private EditText usernameInput;//账号名
    private ImageView clearUsernameButton;//清除账号
    private EditText passwordInput;//密码
    private ImageView clearPasswordButton;//清除密码
    private Button loginButton;
    private LinearLayout otherLoginArea;//第三方登陆区域
    private TextView forgetPasswordText;//忘记密码
    private TextView registerButton;//注册

    /**
     * Created on the first code request and then reused, so its countdown state carries across
     * taps.
     */
    private VerifyCodeTimer verifyCodeHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        instance = this;
        // initViews must run first because initData writes into usernameInput and
        // clearUsernameButton.
        initViews();
        initData();
    }

    /**
     * Persists the session from a successful login response; a null response is ignored. When
     * has_resume is false the cached resume is emptied first. is_open is stored as true only for
     * the exact string "1", and rend_data is stored as its JSON text. Chat login and the push
     * alias come after the data is saved.
     */
    public static void saveLoginInfo(JSONObject data) {
        if (data == null) {
            return;
        }
        if (!data.optBoolean("has_resume")) {
            RepositoryProvider.getInstance().createRepository().setResumeCache("");//清空缓存简历
        }
        JSONObject rend_data = data.optJSONObject("rend_data");
        AppPreferences.saveLoginData(data.optString("token"),
                data.optBoolean("has_resume"),
                data.optString("is_open").equals("1"),
                data.optString("mobile_phone"),
                data.optString("email"),
                data.optString("qcloud_identifier"),
                data.optString("qcloud_usersig"),
                rend_data.toString()
        );
        ChatConversationManager.getInstance().login(true);
        PushHelper.setAlias(AppContextHolder.getContext(), CommonUtils.getStrippedUserId());
    }

    private void initData() {
        fromActivity = getIntent().getStringExtra("comeFromThatActivity");
        // Runs on every opening of the page, before the form is filled.
        CommonUtils.logout();
        // 缓存用户名
        String username = AppPreferences.getUsername();
        usernameInput.setText(username);
        // Puts the caret after the prefilled name so the user can keep typing.
        usernameInput.setSelection(usernameInput.length());
        clearUsernameButton.setVisibility(TextUtils.isEmpty(username) ? View.GONE : View.VISIBLE);
        url = getIntent().getStringExtra("url");
    }

    public void initViews() {
        // Views taken through findViewWithClick are the ones whose ids onClick handles.
        usernameInput = findView(R.id.et_username);
        passwordInput = findView(R.id.et_password);
        loginTypeText = findViewWithClick(R.id.tv_loginType, true);
        verifyCodeButton = findViewWithClick(R.id.tv_getVerificationCode, true);
        clearUsernameButton = findViewWithClick(R.id.iv_clearUsername, true);
        clearPasswordButton = findViewWithClick(R.id.iv_clearPassword, true);
        loginButton = findViewWithClick(R.id.btn_login, true);
        otherLoginArea = findView(R.id.ll_otherLoginArea);
        forgetPasswordText = findViewWithClick(R.id.tv_forgetPassword, true);
        registerButton = findViewWithClick(R.id.btn_register, true);
        // The QQ, WeChat and back views are only looked up for their clicks, so no field keeps
        // them.
        findViewWithClick(R.id.tv_loginForQQ, true);
        findViewWithClick(R.id.tv_loginForWeiXin, true);
        findViewWithClick(R.id.iv_back, true);
        // 监听输入变化，更新清除按钮的显示
        usernameInput.addTextChangedListener(this);
        passwordInput.addTextChangedListener(this);
        // These initial input types match loginType "3"; updateLoginModeUi sets them again on
        // every switch.
        passwordInput.setInputType(loginType.equals("3") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        usernameInput.setInputType(loginType.equals("3") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        updateLoginModeUi();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //登录
            case R.id.btn_login:
                doLogin();
                break;

            //注册
            case R.id.btn_register:
                CommonUtils.launchActivityWithExtra(this, RegisterActivity.class,
                        "comeFromThatActivity", LoginActivity.class.getSimpleName());
                break;
            case R.id.iv_back:
                onBackPressed();
                break;

            //清除密码
            case R.id.iv_clearPassword:
                passwordInput.setText("");
                break;

            //清除账号名
            case R.id.iv_clearUsername:
                usernameInput.setText("");
                break;

            //忘记密码
            case R.id.tv_forgetPassword:
                String prefix = AppConfig.buildAppUrl();
                CommonUtils.launchActivityWithExtra(this, X5WebView.class,
                        "url", prefix + "forgetpassword");
                break;

            //获取验证码
            case R.id.tv_getVerificationCode:
                // The phone number is trimmed but otherwise passed as typed; any format checks
                // happen inside VerifyCodeTimer.
                String phone = usernameInput.getText().toString().trim();
                if (verifyCodeHelper == null) {
                    verifyCodeHelper = new VerifyCodeTimer(this, verifyCodeButton);
                }
                verifyCodeHelper.setForceRegistered("1");
                verifyCodeHelper.sendCode(phone);
                break;

            //使用QQ登录
            case R.id.tv_loginForQQ:
                new QqLoginDialog(this).show();
                break;

            //使用微信登录
            case R.id.tv_loginForWeiXin:
                loginWithWeiXin();
                break;

            //切换登录模式
            case R.id.tv_loginType:
                hideKeyboard();//隐藏键盘
                // Emptying the field stops a code typed in one mode from being submitted as a
                // password in the other. The toggle maps "0" to "3" and every other value, "4"
                // included, to "0".
                passwordInput.setText("");//清除密码和验证码
                loginType = "0".equals(loginType) ? "3" : "0";//切换登录方式
                updateLoginModeUi();
                break;
        }
    }

    // 切换登录模式
    private void updateLoginModeUi() {
        // Password mode shows forgot-password, third-party sign-in and register and allows free
        // text. Code mode shows the code button and limits both fields to digits.
        if ("0".equals(loginType)) {
            passwordInput.setHint("输入密码");
            verifyCodeButton.setVisibility(View.GONE);
            loginTypeText.setText("手机验证码登录");
            forgetPasswordText.setVisibility(View.VISIBLE);
            passwordInput.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.sign_password_icon, 0, 0, 0);
            otherLoginArea.setVisibility(View.VISIBLE);
            usernameInput.setHint("手机号/邮箱/用户名");
            registerButton.setVisibility(View.VISIBLE);
            // 密码输入框
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // 账号输入框
            usernameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            passwordInput.setHint("请输入验证码");
            verifyCodeButton.setVisibility(View.VISIBLE);
            loginTypeText.setText("账号密码登录");
            forgetPasswordText.setVisibility(View.GONE);
            passwordInput.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.sign_verify_icon, 0, 0, 0);
            otherLoginArea.setVisibility(View.GONE);
            usernameInput.setHint("请输入手机号");
            registerButton.setVisibility(View.GONE);
            // 验证码输入框
            passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            // 账号输入框
            usernameInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }


    /**
     * 微信授权登录
     */
    private void loginWithWeiXin() {
        //先检查是否安装微信
        if (QuanZhiApplication.wxApi.isWXAppInstalled() && QuanZhiApplication.wxApi.getWXAppSupportAPI() >= com.tencent.mm.opensdk.constants.Build.MIN_SDK_INT) {
            // The request is sent only when the client is installed and supports at least the
            // SDK's minimum API; otherwise a dialog offers the download page. The state string is
            // echoed back unchanged in the authorization response.
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "carjob_wx_login";
            QuanZhiApplication.wxApi.sendReq(req);
        } else {
            CommonHintDialog dialog = new CommonHintDialog(this, "你尚未安装微信,是否现在下载安装");
            dialog.show();
            dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                @Override
                public void onConfirm() {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri uri = Uri.parse("http://weixin.qq.com/m");
                    intent.setData(uri);
                    startActivity(intent);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    private void doLogin() {
        // 输入合法性校验
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        // The empty-username message depends on the mode: the code mode asks for a phone number.
        if (TextUtils.isEmpty(username)) {
            this.showMessageDialog("3".equals(loginType) ? "请输入手机号" : "请输入用户名");
            return;
        } else if (TextUtils.isEmpty(password)) {
            this.showMessageDialog("0".equals(loginType) ? "输入密码" : "请输入验证码");
            return;
        }
        // 计算pwd参数：验证码登录时取账号，账号密码登录时取密码
        String key = "3".equals(loginType) || "4".equals(loginType) ? username : password;
        com.codec.util.StringEncoder se = new com.codec.util.StringEncoder();
        String pwd = se.encode(key);
        // Keeps the 16 characters at indexes 8 to 23, so the encoded string needs at least 24
        // characters.
        pwd = pwd.substring(8, 24);

        // 请求接口
        HashMap<String, String> params = new HashMap<>();
        params.clear();
        params.put("username", username);
        params.put("pwd", pwd);
        // The code is sent only for a code login; a password login sends no plain password.
        params.put("vcode", "3".equals(loginType) || "4".equals(loginType) ? password : "");
        params.put("thirdtype", loginType);
        // The button stays disabled until the callback's finally block runs, which blocks double
        // submission while the request is pending.
        loginButton.setEnabled(false);
        showLoading("登录中...");
        ApiClient.request(this, "loginnew", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.optBoolean("success")) {
                        //登录成功
                        JSONObject data = obj.optJSONObject("data");
                        final String userName = data.optString("user_name");
                        final boolean isRegistered = data.optString("is_register").equals("1");
                        // Only the resubmitted "4" login clears the user cache.
                        if ("4".equals(loginType)) {
                            FileUtils.saveUserCache("");//删除缓存
                        }
                        // 检查姓名
                        if ("4".equals(obj.optString("code"))) {
                            // 弹出姓名验证对话框，并且把账户名用*号拼接
                            String maskedName = "*" + userName.substring(1, userName.length());
                            final CheckNameDialog checkNameDialog = new CheckNameDialog(LoginActivity.this, maskedName);
                            checkNameDialog.setListener(new CheckNameDialog.CheckNameListener() {
                                @Override
                                public void onConfirm(String enteredName) {
                                    // Only an exact match completes the login. On a mismatch the
                                    // dialog stays open for another try.
                                    if (userName.equals(enteredName)) {
                                        saveLoginInfo(data);
                                        showCreateResumeDialog(isRegistered);
                                        AppPreferences.setUsername(usernameInput.getText().toString());
                                        ToastUtils.showToast("登录成功!");
                                        checkNameDialog.dismiss();
                                    } else {
                                        ToastUtils.showToast("姓名不一致，请重新输入");
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    // Cancelling resends the same fields as type "4". loginType
                                    // stays "4" afterwards and the UI is not switched.
                                    loginType = "4";
                                    doLogin();
                                }
                            });
                            checkNameDialog.show();
                        } else {
                            // 无需姓名校验
                            saveLoginInfo(data);
                            showCreateResumeDialog(isRegistered);
                            AppPreferences.setUsername(usernameInput.getText().toString());
                            ToastUtils.showToast("登录成功!");
                        }
                    } else {
                        // On failure the server's msg is shown and the user stays on the form.
                        LoginActivity.this.showMessageDialog(obj.optString("msg"));
                    }
                } catch (JSONException e) {
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                    ToastUtils.showToast("网络不给力，请检查后重试");
                } finally {
                    // Runs for success, failure and JSON errors alike, so the button and loading
                    // state are always restored.
                    loginButton.setEnabled(true);
                    dismissLoading();
                }
            }
        });
    }


    /**
     * 登陆成功后,新注册且简历标记未设置的用户(非账号密码登录)弹出创建简历Dialog
     */
    private void showCreateResumeDialog(boolean isRegistered) {
        // The dialog appears only for a newly registered account (is_register "1") whose resume
        // flag is unset and that did not use password login. Every other case goes straight to
        // navigateAfterLogin.
        if (!isRegistered
                || AppPreferences.getResumeFlag()
                || loginType.equals("0")) {
            navigateAfterLogin();
        } else {
            CommonHintDialog dialog = new CommonHintDialog(this,
                    "注册成功啦\n先写份简历吧,近1000家名企正在线看简历找人才！", "立即创建", "不用了");
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                @Override
                public void onConfirm() {
                    // Opens MainActivity flagged with the RegisterActivity name.
                    Intent inn = new Intent(LoginActivity.this, MainActivity.class);
                    inn.putExtra("comeFromThatActivity", RegisterActivity.class.getSimpleName());
                    inn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    AppPreferences.setChange(false);
                    startActivity(inn);
                }

                @Override
                public void onCancel() {
                    navigateAfterLogin();
                }
            });
        }
    }


    /**
     * Picks where to go after login and then finishes this page. A caller from the web view gets
     * its url reopened. If the saved username differs from the field, the account changed, so
     * MainActivity is brought to the top. Otherwise the caller receives RESULT_OK.
     */
    private void navigateAfterLogin() {
        if (!TextUtils.isEmpty(fromActivity)
                && fromActivity.equals("X5WebView-Login")) {

            CommonUtils.launchActivityWithExtra(this, X5WebView.class, "url", url);
        } else if (!AppPreferences.getUsername().equals(usernameInput.getText().toString())) {
            //账号不同
            Intent inn = new Intent(LoginActivity.this, MainActivity.class);
            inn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(inn);
        } else {
            setResult(Activity.RESULT_OK);
        }
        finish();
    }

    /**
     * Finishes the open page if there is one and always clears the reference.
     */
    public static void closeLoginPage() {
        if (instance != null) {
            instance.finish();
        }
        instance = null;
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only if it still points to this page, so destroying an older page
        // does not drop a newer one.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Routes back by where the page was opened from, and every branch ends with finish. Callers
     * not listed receive RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {

        //从无缓存简历页面跳转回来    只能回到无缓存简历页面
        if (NoCacheResumeBasicOrLoginInfoActivity.class.getSimpleName().equals(fromActivity)) {
            CommonUtils.launchActivity(this, NoCacheResumeBasicOrLoginInfoActivity.class);
        }
        //从ApiClient或者系统设置页面进入时 回到主页面
        else if (ApiClient.class.getSimpleName().equals(fromActivity)
                || SystemSettingActivity.class.getSimpleName().equals(fromActivity)) {
            Intent inn = new Intent(LoginActivity.this, MainActivity.class);
            inn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(inn);
        }
        //从X5WebView页面进入时 回到X5WebView
        else if ("X5WebView-Login".equals(fromActivity)) {
            CommonUtils.launchActivityWithExtra(this, X5WebView.class, "url", url);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Both fields share this watcher, so both clear buttons are recomputed on any change. The
     * password clear button shows only in password mode and only when the field has text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // 账号名输入框
        clearUsernameButton.setVisibility(TextUtils.isEmpty(usernameInput.getText().toString()) ? View.GONE : View.VISIBLE);
        // 密码输入框
        clearPasswordButton.setVisibility(TextUtils.isEmpty(passwordInput.getText().toString()) || !"0".equals(loginType) ? View.GONE : View.VISIBLE);

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
