/*
 * Collects account name, password, company name and contact, checks each length on the device and
 * posts them as "register_company". On success it opens CompanyRecruitmentDownActivity and closes
 * itself; otherwise it toasts the server's message. Leaving by the system back key or the
 * title-bar back always passes through a confirmation dialog.
 */
package com.app.huibo.activity;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 企业招聘－注册版
 */
public class CompanyRecruitmentRegisterActivity extends BaseActivity
{
    /**
     * Public and static, also read by CompanyRecruitmentDownActivity; since they are not final, an
     * assignment anywhere changes what both screens show and open.
     */
    public static  String PHONE_NUMBER = "400-000-0000";
    public static  String DOWNLOAD_URL = "http://app.example/index/download";

    private EditText accountNameEdit;
    private EditText accountPasswordEdit;
    private EditText companyNameEdit;
    private EditText contactEdit;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_recruitment_register);

        initViews();
    }

    private void initViews()
    {
        initTitleBar();

        accountNameEdit = (EditText) findView(R.id.et_companyAccountName);
        accountPasswordEdit = (EditText) findView(R.id.et_companyAccountPassword);
        companyNameEdit = (EditText) findView(R.id.et_companyName);
        contactEdit = (EditText) findView(R.id.et_companyContact);

        // Submit, phone and download views send their taps to onClick through findViewWithClick.
        findViewWithClick(R.id.btn_submit, true);

        TextView downApp_txt = (TextView) findViewWithClick(R.id.tv_downRecruitApp, true);
        TextView txt_phone = (TextView) findViewWithClick(R.id.tv_phoneNumber, true);
        //下划线
        downApp_txt.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        //设置电话显示
        txt_phone.setText(
                CommonUtils.parseHtml("<font color=#666666>联系电话：</font>" + PHONE_NUMBER));

        setTitle2("企业注册");//设置标题
    }

    @Override
    public void onClick(View view)
    {
        super.onClick(view);
        int id = view.getId();

        if(id == R.id.btn_submit)
            //提交注册
            submitRegistration();
        else if(id == R.id.tv_phoneNumber)
            //拨打电话
            CommonUtils.dialPhone(this, PHONE_NUMBER);
        else if(id == R.id.tv_downRecruitApp)
            CommonUtils.openUrlInBrowser(DOWNLOAD_URL, this);
    }

    @Override
    public void onBackClick()
    {
        // The title-bar back goes on to onBackPressed so it shows the same exit confirmation as
        // the system back key.
        super.onBackClick();
        onBackPressed();
    }


    private void submitRegistration()
    {
        // Values are trimmed first, so surrounding spaces neither count toward the lengths nor
        // reach the request.
        String accountName = accountNameEdit.getText().toString().trim();
        String accountPassword = accountPasswordEdit.getText().toString().trim();
        String companyName = companyNameEdit.getText().toString().trim();
        String contact = contactEdit.getText().toString().trim();

        // Checks run in field order and the first failure shows its message and stops; e.g.
        // account "ab" (2 chars) fails here and the password is never checked. Bounds are
        // inclusive: lengths 3 and 30 pass.
        if(TextUtils.isEmpty(accountName) || accountName.length() < 3 || accountName.length() > 30) {
            showMessageDialog("请输入3~30位的企业账号");
            return;
        }
        if(TextUtils.isEmpty(accountPassword) || accountPassword.length() < 6 || accountPassword.length() > 18) {
            showMessageDialog("请输入6~18位的登录密码");
            return;
        }
        if(TextUtils.isEmpty(companyName) || companyName.length() < 6 || companyName.length() > 20) {
            showMessageDialog("请输入6-20位的公司名称");
            return;
        }
        if(TextUtils.isEmpty(contact) || contact.length() < 1 || contact.length() > 10) {
            showMessageDialog("请输入1~10位的联系人");
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("user_id", accountName);
        params.put("password", accountPassword);
        params.put("company_name", companyName);
        params.put("link_man", contact);

        ApiClient.request(this, "register_company", params, new StringCallback() {
            @Override
            public void onResult(String json)
            {
                try
                {
                    JSONObject object = new JSONObject(json);
                    if(object.optBoolean("success"))
                    {
                        ToastUtils.showToast("企业账号注册成功");
                        // finish() after the launch removes the form from the back stack, so back
                        // from the download page does not return here.
                        CommonUtils.launchActivity(CompanyRecruitmentRegisterActivity.this, CompanyRecruitmentDownActivity.class);
                        finish();
                    }
                    else
                        ToastUtils.showToast(object.optString("msg"));
                }
                catch (Exception e)
                {
                    // Also reached when the reply is not valid JSON.
                    ToastUtils.showToast("企业账号注册失败");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Back never leaves directly: confirm finishes the activity, cancel leaves the form as it
        // is.
        hideKeyboard();
        CommonHintDialog dialog = new CommonHintDialog(this, "您正在注册企业账号，是否要退出？");
        dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
            @Override
            public void onConfirm()
            {
                finish();
            }
            @Override
            public void onCancel()
            {

            }
        });
        dialog.show();
    }
}
