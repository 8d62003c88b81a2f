/*
 * Registers an account from a phone number, an SMS code and a password, then signs the user in and
 * routes them to the main screen. Sending the code goes through a lazily created VerifyCodeTimer.
 * A failure reply with code -2 opens RegisterDialog, and confirming it sets confirmedFlag, which
 * the next send passes on through setForceRegistered. submitRegister checks the inputs, posts the
 * reg action and, on success, hands the data to handleRegisterResult. That method saves login
 * info, seeds the new-user guide messages, and either opens the main screen or first offers to
 * create a resume. The text watcher only toggles the two clear icons.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.utils.VerifyCodeTimer;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.RegisterDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册界面
 */
public class RegisterActivity extends BaseActivity implements TextWatcher {
    private EditText phoneInput;
    private EditText codeInput;
    private EditText passwordInput;
    private TextView codeButton;  //发送验证码按钮
    private Button registerButton;
    private ImageView clearUsernameIcon;
    private ImageView clearPasswordIcon;

    /**
     * Created on the first send and kept afterwards, so its countdown on codeButton carries across
     * sends; onDestroy cancels it.
     */
    private VerifyCodeTimer verificationCodeHelper; //验证码类
    //手机号已注册的提示被确认后置为"1"，随下次发送验证码提交
    private String confirmedFlag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initViews();
    }

    private void initViews(){
        initTitleBar();
        setTitle2("注册");
        this.phoneInput = (EditText)findView(R.id.et_phoneNumber);
        this.codeInput = (EditText)findView(R.id.et_verificationCode);
        this.passwordInput = (EditText)findView(R.id.et_password);
        this.codeButton = (TextView)findViewWithClick(R.id.tv_getVerificationCode, true);
        this.registerButton = (Button)findViewWithClick(R.id.btn_register, true);
        this.clearUsernameIcon = (ImageView) findViewWithClick(R.id.iv_clearUsername, true);
        this.clearPasswordIcon = (ImageView) findViewWithClick(R.id.iv_clearPassword, true);
        // Only phone and password are watched, since only they have a clear icon; the code field
        // is not.
        this.phoneInput.addTextChangedListener(this);
        this.passwordInput.addTextChangedListener(this);

    }

    @Override
    public void onClick(View v){
        super.onClick(v);
        switch (v.getId()){
            case R.id.iv_clearUsername:
                phoneInput.setText("");
                break;
            case R.id.iv_clearPassword:
                passwordInput.setText("");
                break;
            case R.id.tv_getVerificationCode:
                // The number is passed on as typed; this activity does no format check before
                // sending.
                final String phone = this.phoneInput.getText().toString();
                if (this.verificationCodeHelper == null){
                    this.verificationCodeHelper = new VerifyCodeTimer(this, this.codeButton);
                }
                // Set before every send. Until the dialog is confirmed each send carries ""; after
                // that, each later send carries "1".
                this.verificationCodeHelper.setForceRegistered(this.confirmedFlag);
                this.verificationCodeHelper.sendCode(phone, new VerifyCodeTimer.ResultCallback() {
                    @Override
                    public void onFail(String errorCode) {
                        // Only the failure path is handled here; handleCodeResponse parses the
                        // error string as JSON.
                        handleCodeResponse(errorCode);
                    }
                });
                break;
            case R.id.btn_register:
                submitRegister();
                break;
        }
    }

    private void submitRegister(){
        String code = this.codeInput.getText().toString();
        final String phone = this.phoneInput.getText().toString();
        String password = this.passwordInput.getText().toString();
        // Checks run in a fixed order (phone, then password length, then code), and only the first
        // failure is reported. Example: a 5-character password with an empty code reports the
        // password rule, not the missing code.
        if (TextUtils.isEmpty(phone)) {
            showMessageDialog("请输入手机号码");
            return;
        }
        // The length bounds are inclusive, so passwords of 6 and 18 characters both pass.
        if (!TextUtils.isEmpty(password) && password.length() >= 6 && password.length() <= 18) {
            if (TextUtils.isEmpty(code)) {
                showMessageDialog("请输入验证码");
                return;
            }
        } else {
            showMessageDialog("请输入6-18位的密码");
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.clear();
        params.put("username", phone);
        params.put("pwd", password);
        params.put("vcode", code);
        // The button stays disabled until the reply arrives, which blocks a second reg request.
        // The finally block re-enables it and hides the loading view whether the reply succeeds,
        // is refused or fails to parse.
        this.registerButton.setEnabled(false);
        showLoading("注册中...");
        ApiClient.request(this, "reg", params, new StringCallback() {

            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.optBoolean("success")) {
                        // handleRegisterResult catches its own exceptions, so the username below
                        // is still saved if routing fails.
                        handleRegisterResult(obj.optJSONObject("data"));
                        //保存用户名
                        AppPreferences.setUsername(phone);
                    } else {
                        ToastUtils.showToast(obj.optString("msg"));
                    }
                } catch (JSONException e) {
                    ToastUtils.showToast("注册失败！");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    dismissLoading();
                    registerButton.setEnabled(true);
                }
            }
        });
    }
    /**
     * 处理注册成功之后的跳转
     */
    private void handleRegisterResult(JSONObject data){
        // Login info and the guide seed are both saved before either branch starts MainActivity.
        try {
            //保存用户的注册结果
            LoginActivity.saveLoginInfo(data);
            //保存一条新的数据
            RegisterActivity.seedNewUserGuide();
            // With a resume, the user goes straight to the main screen. Without one, a dialog
            // offers to create it, and both of its answers still open the main screen.
            if (data.optBoolean("has_resume")) {
                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                RegisterActivity.this.startActivity(intent);
            }else{
                CommonHintDialog dialog = new CommonHintDialog(RegisterActivity.this, "注册成功啦\n先写份简历吧,近1000家名企正在线看简历找人才！",
                        "立即创建", "不用了");
                dialog.show();
                dialog.setCanceledOnTouchOutside(false);
                dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                        // Only the create path adds the comeFromThatActivity extra, with this
                        // class's simple name, and clears the change preference. The other two
                        // routes send a bare intent with FLAG_ACTIVITY_CLEAR_TOP.
                        intent.putExtra("comeFromThatActivity", RegisterActivity.class.getSimpleName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        AppPreferences.setChange(false);
                        RegisterActivity.this.startActivity(intent);
                    }

                    @Override
                    public void onCancel() {
                        //不用了
                        Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        RegisterActivity.this.startActivity(intent);
                    }
                });
            }
        }catch (Exception e){
            // Any exception, including one from a null data object, is only logged, and no screen
            // is opened.
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    private void handleCodeResponse(String error) {
        try {
            // The failure string must be JSON with an int code. If either is missing, the parser
            // or getInt throws, and the only result is a log entry, with no toast.
            JSONObject obj = new JSONObject(error);
            // -2 is the one code that opens RegisterDialog, using the name from data; every other
            // code shows the server's msg.
            if (obj.getInt("code") == -2) {
                JSONObject data = obj.optJSONObject("data");
                String name = data.optString("name");
                RegisterDialog dialog = new RegisterDialog(RegisterActivity.this, name);
                dialog.setListener(new RegisterDialog.RegisterListener() {
                    @Override
                    public void onRegisterClick() {
                        // This is not sent now. It waits for the next tap on the send-code button,
                        // which passes it on through setForceRegistered.
                        confirmedFlag = "1";
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            } else {
                ToastUtils.showToast(obj.optString("msg"));
            }
        } catch (JSONException e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    /**
     * 首次注册新用户引导消息
     */
    static public void seedNewUserGuide() {
        // Writes two records: a one-entry conversation list through setUserScopedData, and the
        // matching message list into the assistant file at index 1.
        try {
            JSONArray array = new JSONArray();
            JSONObject item = new JSONObject();
            item.put("title", "");
            item.put("type", "1");
            item.put("content", "新用户指引");
            // The date is formatted once; the message below copies this string, so the list entry
            // and the message carry the same minute.
            item.put("date", CommonUtils.formatDate("yyyy-MM-dd HH:mm", System.currentTimeMillis()));
            item.put("unReadCount", 1);
            array.put(item);

            AppPreferences.setUserScopedData(array.toString());

            array = new JSONArray();
            JSONObject message = new JSONObject();
            message.put("date", item.optString("date"));
            message.put("msg_type", "text");
            message.put("url_type", "-1");
            message.put("image_url", "");
            message.put("url", "");
            message.put("title", "新用户指引");
            message.put("content", "你好，欢迎来到汇博网，成为万千博友中的一员。汇博是一个靠谱的求职平台，为你推荐最适合的职位，帮助你最快地找到满意的工作~点击可以查看小博给你的几点提醒，一定要看哦~");
            message.put("other_params", new JSONArray());
            message.put("top_items", new JSONArray());
            message.put("bottom_items", new JSONArray());
            array.put(message);

            FileUtils.writeFile(AppPaths.getAssistantFilePath(1), array.toString());
        } catch (Exception e) {
            // Failures are only logged, and handleRegisterResult carries on without the seeded
            // guide.
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Both icons are recomputed on any change to either watched field, so each is visible only
        // while its own field has text.
        clearUsernameIcon.setVisibility(TextUtils.isEmpty(phoneInput.getText().toString()) ? View.GONE : View.VISIBLE);
        clearPasswordIcon.setVisibility(TextUtils.isEmpty(passwordInput.getText().toString()) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown when the screen is destroyed; the helper is null if no code was ever
        // requested.
        if (verificationCodeHelper != null) verificationCodeHelper.cancelCountdown();
    }
}
