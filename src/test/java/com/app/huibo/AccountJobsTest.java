/*
 * Robolectric tests that drive the app's screens through AppDriver taps, typing and waits, with a
 * local ApiServer on AppDriver.PORT answering the app's requests. They cover a tapped push notice,
 * the forced update, and the account flows: registering, password, code and third-party login,
 * password and phone changes, logging out, employer sign-up and a session the server has dropped.
 * Results are checked on screen, in toasts and in the stored token. They are also checked against
 * the server, either through its token list or by sending it requests directly with server(...).
 * Each test restarts the server from its seed, so changes made by one test do not reach the next.
 */
package com.app.huibo;

import static com.app.huibo.Journeys.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import com.app.huibo.activity.CompanyRecruitmentDownActivity;
import com.app.huibo.activity.ForgetPwdHtmlActivity;
import com.app.huibo.activity.LoginActivity;
import com.app.huibo.activity.MainActivity;
import com.app.huibo.activity.OtherLoginBindAccountActivity;
import com.app.huibo.activity.ResumeBaseInfoActivity;
import com.app.huibo.activity.ResumeEditActivity;
import com.app.huibo.activity.X5WebView;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.AppPreferences;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import stubserver.ApiServer;

/** S5, S6 and A1 to A10: push notices, the update check and the account jobs, run from the launcher. */
@RunWith(AppTestRunner.class)
public class AccountJobsTest {
    /** Each test starts from the seeded server: accounts, passwords and tokens as shipped. */
    @Before
    public void server() {
        // Restarting reloads the default seed; tests that need another seed start the server again
        // themselves.
        AppDriver.startServer();
        // A static field, reset here so it does not carry over from the previous test.
        MainActivity.resumeNoticeState = 0;
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server once, after the whole class has run.
        ApiServer.stop();
    }

    /** What the server stand-in answers to an action, as the app's own request would ask it. */
    private static JSONObject server(String action, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        // pairs holds names and values alternately and must have even length. For example,
        // ("username", "13800000001", "pwd", "123456") gives username=13800000001&pwd=123456, with
        // the values URL-encoded.
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppDriver.PORT + "/api?action=" + action).openConnection();
        // Enabling output makes the request a POST carrying the body written below.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // "\\A" as the delimiter reads the whole response as one token, which is then parsed
            // as JSON.
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }

    /** A notice tapped in the phone's notification shade, as MiPush hands it to the app. */
    private static void push(AppDriver app, String page, String url) {
        Map<String, String> extra = new HashMap<>();
        // The notice names PushMessageActivity as its target; whichPage and url say which screen
        // it should open.
        extra.put("intent_uri", "intent:#Intent;component=com.app.huibo/.activity.PushMessageActivity;end");
        extra.put("whichPage", page);
        extra.put("url", url);
        MiPushClient.clickNotification(RuntimeEnvironment.getApplication(), new MiPushMessage("", "", "", extra));
        // Lets posted work run, so the opened screen is current before the caller checks it.
        app.settle();
    }

    private static AppDriver loginScreenInPasswordMode() throws IOException {
        AppDriver app = Journeys.firstRun();
        app.tap("tv_tabMessage");
        app.tap("btn_login");
        // Switches the login screen to password entry. Without this tap the same fields take a
        // phone number and an SMS code, as aNewPhoneLogsInWithAnSmsCodeAndIsAskedForAResume uses
        // them.
        app.tap("tv_loginType");
        return app;
    }

    // ---- S5, S6 ----

    @Test
    public void aNoticeTappedAfterTheAppWasLeftOpensTheMessageTab() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        // Backs out of every screen, at most 20 times, until no activity is current.
        for (int i = 0; i < 20 && app.current() != null; i++) {
            app.back();
        }
        assertNull(app.current());
        push(app, "MessageFragment", "");
        // Polls up to 60 times at 0.1 s, 6 s in all, since starting the app from a notice takes
        // several steps.
        for (int i = 0; i < 60 && !(app.current() instanceof MainActivity); i++) {
            app.waitFor(0.1);
        }
        assertTrue(app.current() instanceof MainActivity);
        assertEquals("消息", text(app, "tv_titleBarName"));
    }

    @Test
    public void aNoticeWithAPageOpensItOverTheRunningApp() throws IOException {
        AppDriver app = Journeys.firstRun();
        push(app, "X5WebView", "http://127.0.0.1:8686/m?page=notice");
        assertTrue(app.current() instanceof X5WebView);
        // The web screen shows the address of the page it loaded.
        assertTrue(app.screen(), app.screen().contains("web page: http://127.0.0.1:8686/m?page=notice"));
        // The page is not opened a second time when the main screen starts again (after a login).
        app.back();
        app.tap("tv_tabMessage");
        app.tap("btn_login");
        app.tap("tv_loginType");
        app.type("et_username", "13800000001");
        app.type("et_password", "123456");
        app.tap("btn_login");
        // Landing on the main screen rather than the web page shows the notice was not opened
        // again.
        assertTrue(app.current() instanceof MainActivity);
    }

    @Test
    public void anUpdateIsOfferedDownloadedAndHandedToTheInstaller() throws IOException {
        // A seed whose update answer is forced, as the text checked below reads.
        ApiServer.start(AppDriver.PORT, "stubs/stubserver/seed-update.json");
        AppDriver app = Journeys.firstRun();
        assertEquals("新版本2.0：必须更新后才能继续使用", text(app, "tv_updateContent"));
        // Its result is dropped, so the later call holds only what the update tap sent.
        app.takeWentOutside();
        app.tap("btn_updateApp");
        app.waitFor(1);
        // The download is complete when its size equals that of the file the server serves.
        assertEquals(new File("stubs/stubserver/files/app.apk").length(), new File(AppPaths.apkFile).length());
        String installer = app.takeWentOutside().toString();
        // The installer gets a VIEW intent with a FileProvider content address and the package
        // archive type.
        assertTrue(installer, installer.contains("android.intent.action.VIEW content://com.app.huibo.fileProvider/")
                && installer.contains("type=application/vnd.android.package-archive"));
    }

    @Test
    public void refusingAForcedUpdateLeavesTheApp() throws IOException {
        ApiServer.start(AppDriver.PORT, "stubs/stubserver/seed-update.json");
        AppDriver app = Journeys.firstRun();
        try {
            // The app leaving surfaces as AppExited; if tap returns normally, the app stayed.
            app.tap("iv_cancelUpdateApp");
            fail("the app stayed");
        } catch (AppDriver.AppExited e) {
            assertTrue(MainActivity.instance == null || MainActivity.instance.isFinishing());
        }
    }

    // ---- A1 to A4 ----

    @Test
    public void aNewUserRegistersWithAnSmsCodeAndIsAskedForAResume() throws Exception {
        AppDriver app = Journeys.firstRun();
        app.tap("tv_tabMessage");
        app.tap("btn_register");
        app.type("et_phoneNumber", "13900000009");
        // The clear button appears once the field has text.
        assertEquals(View.VISIBLE, app.find("iv_clearUsername").getVisibility());
        app.tap("tv_getVerificationCode");
        app.code("et_verificationCode", "13900000009");
        app.type("et_password", "abc123");
        app.tap("btn_register");
        app.tap("立即创建");
        // Accepting the 立即创建 prompt opens the resume editor.
        assertTrue(app.current() instanceof ResumeEditActivity);
        assertFalse(AppPreferences.getTokens().isEmpty());
        // Logging in on the server with the new number and password shows the account was created.
        assertTrue(server("loginnew", "username", "13900000009", "pwd", "abc123", "thirdtype", "0").getBoolean("success"));
    }

    @Test
    public void aRegisteredNumberIsNamedAndLeadsToTheServersForgottenPasswordPage() throws IOException {
        AppDriver app = Journeys.firstRun();
        app.tap("tv_tabMessage");
        app.tap("btn_register");
        // The first tap opens the sign-up screen, and the second submits it empty, which brings up
        // the request for a phone number.
        app.tap("btn_register");
        app.find("请输入手机号码");
        app.tap("确定");
        app.type("et_phoneNumber", "13800000001");
        app.tap("tv_getVerificationCode");
        // A number that is already registered shows its owner's masked name.
        assertEquals("\"李**\"", text(app, "tv_tishi"));
        app.tap("找回密码");
        assertTrue(app.current() instanceof ForgetPwdHtmlActivity);
        // The forgotten-password page comes from the server and is reached with an empty token,
        // since no one is logged in.
        assertTrue(app.screen(), app.screen().contains("web page: http://127.0.0.1:8686/api?token=&action=forgetpassword&ver="));
    }

    @Test
    public void passwordLoginReachesTheMainScreen() throws IOException {
        // Taken before the login, so the login request is in it when it is read below.
        List<Map<String, String>> sent = Journeys.sentTo("loginnew");
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        assertTrue(app.current() instanceof MainActivity);
        assertEquals("登录成功!", ShadowToast.getTextOfLatestToast());
        // The server lists live sessions as a token followed by 10001, and the stored token must
        // be one of them.
        assertTrue(ApiServer.tokens().contains(AppPreferences.getTokens() + " 10001"));
        // Only the encoded password leaves the phone, not the password itself.
        assertEquals("", sent.get(0).get("vcode"));
    }

    @Test
    public void loginRefusesAnEmptyUserNameAndAWrongPassword() throws IOException {
        AppDriver app = loginScreenInPasswordMode();
        // The empty user name is reported before anything else is checked.
        app.tap("btn_login");
        app.find("请输入用户名");
        app.tap("确定");
        app.type("et_username", "13800000001");
        app.type("et_password", "654321");
        app.tap("btn_login");
        app.find("用户名或密码错误");
        assertTrue(app.current() instanceof LoginActivity);
        // No token is stored after the refused login.
        assertEquals("", AppPreferences.getTokens());
    }

    @Test
    public void aNewPhoneLogsInWithAnSmsCodeAndIsAskedForAResume() throws IOException {
        AppDriver app = Journeys.firstRun();
        app.tap("tv_tabMessage");
        app.tap("btn_login");
        app.type("et_username", "13900000010");
        app.tap("tv_getVerificationCode");
        // In the default mode the password field takes the SMS code.
        app.code("et_password", "13900000010");
        app.tap("btn_login");
        app.find("注册成功啦\n先写份简历吧,近1000家名企正在线看简历找人才！");
        app.tap("立即创建");
        assertTrue(app.current() instanceof ResumeEditActivity);
        assertFalse(AppPreferences.getTokens().isEmpty());
    }

    @Test
    public void theForgottenPasswordLinkOpensTheServersPage() throws IOException {
        AppDriver app = loginScreenInPasswordMode();
        app.tap("tv_forgetPassword");
        assertTrue(app.current() instanceof X5WebView);
        assertTrue(app.screen(), app.screen().contains("web page: http://127.0.0.1:8686/api?token=&action=forgetpassword"));
    }

    // ---- A5, A6 ----

    @Test
    public void weChatLoginBindsAnAccountThenGoesStraightToMain() throws IOException {
        AppDriver app = loginScreenInPasswordMode();
        app.tap("tv_loginForWeiXin");
        // Gives the WeChat login a second to finish before the screen is checked.
        app.waitFor(1);
        assertTrue(app.current() instanceof OtherLoginBindAccountActivity);
        assertEquals("微信用户小李", text(app, "tv_userName"));
        app.tap("btn_bindAccount");
        app.type("et_bindOldAccount", "13800000001");
        app.type("et_bindOldAccountPassword", "123456");
        app.tap("完成");
        assertTrue(app.current() instanceof MainActivity);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        app.tap("iv_close");
        app.tap("我的");
        app.tap("tv_systemSetting");
        app.tap("btn_exitLogin");
        app.tap("tv_loginType");
        // Once the account is bound, the same WeChat login skips binding and goes straight to the
        // main screen.
        app.tap("tv_loginForWeiXin");
        app.waitFor(1);
        assertTrue(app.current() instanceof MainActivity);
        assertEquals("微信登录成功!", ShadowToast.getTextOfLatestToast());
        assertTrue(ApiServer.tokens().contains(AppPreferences.getTokens() + " 10001"));
    }

    @Test
    public void qqLoginCreatesAnAccountThenGoesStraightToMain() throws Exception {
        AppDriver app = loginScreenInPasswordMode();
        app.tap("tv_loginForQQ");
        // Unlike the WeChat login, no wait is needed before the QQ binding screen shows.
        assertEquals("QQ用户10001", text(app, "tv_userName"));
        app.tap("btn_createAccountAndBind");
        app.type("et_bindNewAccount", "13900000011");
        app.tap("tv_getVerificationCode");
        app.code("et_bindNewAccountVerificationCode", "13900000011");
        app.type("et_bindNewAccountPassword", "abc123");
        app.tap("完成");
        assertTrue(app.current() instanceof MainActivity);
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        app.tap("我的");
        app.tap("tv_systemSetting");
        app.tap("btn_exitLogin");
        app.tap("tv_loginType");
        // Logs in again, now with a bound account.
        app.tap("tv_loginForQQ");
        assertTrue(app.current() instanceof MainActivity);
        assertEquals("QQ登录成功!", ShadowToast.getTextOfLatestToast());
        // The created account logs in on the server with its own number and password.
        assertTrue(server("loginnew", "username", "13900000011", "pwd", "abc123", "thirdtype", "0").getBoolean("success"));
    }

    // ---- A7 to A10, session ----

    private static AppDriver settings() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("我的");
        app.tap("tv_systemSetting");
        return app;
    }

    @Test
    public void thePasswordIsChanged() throws Exception {
        AppDriver app = settings();
        app.tap("tv_modifyPassword");
        app.type("et_oldPassword", "123456");
        app.type("et_newPassword", "654321");
        app.type("et_newPasswordConfirm", "654321");
        app.tap("保存");
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        // After saving, the settings screen is current again.
        app.find("btn_exitLogin");
        // The server now accepts the new password.
        assertTrue(server("loginnew", "username", "13800000001", "pwd", "654321", "thirdtype", "0").getBoolean("success"));
    }

    @Test
    public void changingThePasswordRefusesAnEmptyOldOneMismatchedNewOnesAndAWrongOldOne() throws Exception {
        AppDriver app = settings();
        app.tap("tv_modifyPassword");
        // The checks come in this order: an empty old password, mismatched new ones, then a wrong
        // old one.
        app.tap("保存");
        app.find("旧密码不能为空");
        app.tap("确定");
        app.type("et_oldPassword", "111111");
        app.type("et_newPassword", "654321");
        app.type("et_newPasswordConfirm", "654320");
        app.tap("保存");
        app.find("两次密码输入不一致");
        app.tap("确定");
        app.type("et_newPasswordConfirm", "654321");
        app.tap("保存");
        app.find("原密码不正确");
        // The refused changes leave the old password working.
        assertTrue(server("loginnew", "username", "13800000001", "pwd", "123456", "thirdtype", "0").getBoolean("success"));
    }

    @Test
    public void thePhoneIsChangedWithAnSmsCode() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("我的");
        app.tap("tv_userName");
        app.tap("baseinfo_div");
        app.tap("rl_phoneNumber");
        assertEquals("修改绑定手机号", text(app, "tv_titleBarName"));
        app.type("phone_number", "1390000");
        // phone_delete clears the typed number, while tv_phone keeps showing the current one.
        app.tap("phone_delete");
        assertEquals("", text(app, "phone_number"));
        assertEquals("13800000001", text(app, "tv_phone"));
        app.type("pwd_text", "123456");
        app.type("phone_number", "13900000077");
        app.tap("code_btn");
        app.code("code_text", "13900000077");
        app.tap("保存");
        assertTrue(app.current() instanceof ResumeBaseInfoActivity);
        assertEquals("13900000077", text(app, "tv_phoneNumber"));
        // The number changed on the server too, and the password stays the same.
        assertTrue(server("loginnew", "username", "13900000077", "pwd", "123456", "thirdtype", "0").getBoolean("success"));
    }

    @Test
    public void loggingOutEndsTheSessionAndBackGoesToMain() throws IOException {
        AppDriver app = settings();
        String token = AppPreferences.getTokens();
        app.tap("btn_exitLogin");
        assertTrue(app.current() instanceof LoginActivity);
        assertEquals("", AppPreferences.getTokens());
        // Logging out also removes the session from the server's list.
        assertFalse(ApiServer.tokens().contains(token + " 10001"));
        app.back();
        // Back from the login screen returns to the main screen, now logged out.
        assertTrue(app.current() instanceof MainActivity);
        app.tap("我的");
        app.find("创建简历");
    }

    @Test
    public void anEmployerSignsUp() throws Exception {
        AppDriver app = Journeys.firstRun();
        app.tap("我的");
        app.tap("tv_recruit");
        app.tap("btn_submit");
        // Submitting the empty form first asks for an account name of 3 to 30 characters.
        app.find("请输入3~30位的企业账号");
        app.tap("确定");
        app.type("et_companyAccountName", "yunfan01");
        app.type("et_companyAccountPassword", "abc123");
        app.type("et_companyName", "太原云帆网络科技有限公司");
        app.type("et_companyContact", "张经理");
        app.tap("btn_submit");
        assertTrue(app.current() instanceof CompanyRecruitmentDownActivity);
        // Registering the same account again is refused, which shows the sign-up reached the
        // server.
        assertEquals("该账号已被注册", server("register_company", "user_id", "yunfan01", "password", "x", "company_name", "y", "link_man", "z").getString("msg"));
    }

    @Test
    public void aSessionTheServerNoLongerKnowsOpensTheLoginScreen() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        // Restarting from the seed drops the session created by the login above.
        AppDriver.startServer();
        app.tap("我的");
        assertTrue(app.current() instanceof LoginActivity);
        // The stored token is cleared when the login screen opens.
        assertEquals("", AppPreferences.getTokens());
        app.back();
        assertTrue(app.current() instanceof MainActivity);
    }
}
