/*
 * Edits or deletes one certificate entry in the user's cached resume. An instance initializer
 * loads the cached resume JSON before onCreate runs, and initData reads an optional certificate_id
 * extra, which fillForm uses to copy the matching data.certificate entry into the form. Save and
 * delete each send a request through ApiClient. When the reply's success flag is true, the same
 * cached JSON is patched through syncCache and stored again, so the caller that gets RESULT_OK can
 * reread the cache. When no id is given, the entry is new: the delete button is hidden and the id
 * comes from the save reply.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.StringCallback;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.OptionPicker;
import com.app.huibo.widget.CommonHintDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName ResumeCertificateActivity
 * @Description : “证书”编辑界面
 */
public class ResumeCertificateActivity extends BaseActivity {

    /**
     * 证书名称编辑框
     */
    private EditText nameEdit;

    /**
     * 证书获得时间
     */
    private TextView gainTimeView;
    /**
     * Delete button, visible only when an existing certificate id was passed in.
     */
    private TextView deleteView;

    /**
     * 证书主键id
     */
    private String certificateId = "";
    /**
     * 简历编号
     */
    private String resumeId = "";

    /**
     * 简历数据
     */
    private JSONObject resumeData = null;
    /**
     * Request parameters, shared by save and delete and cleared before each request.
     */
    private HashMap<String, String> params;
    /**
     * Repository that supplies the cached resume and receives the patched JSON after each
     * successful change.
     */
    private InfoRepository dataStore = RepositoryProvider.getInstance().createRepository();

    {
        // Runs at construction, before onCreate. If there is no cache or its JSON fails to parse,
        // resumeData stays null, and fillForm and syncCache then do nothing.
        params = new HashMap<>();

        UserCache userCache = dataStore.loadCache(CommonUtils.getStrippedUserId());
        if (userCache != null) {
            try {
                if (userCache.getJson() != null) {
                    resumeData = new JSONObject(userCache.getJson());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_certificate);
        // Views are bound before initData because it toggles deleteView and fills the edit fields.
        initViews();
        initData();
    }

    private void initViews() {
        initTitleBar();
        setRightVisible(false);
        nameEdit = findViewById(R.id.et_certificateName);
        gainTimeView = (TextView) findView(R.id.tv_certificateGetTime);
        deleteView = (TextView) findViewWithClick(R.id.tv_cancel, true);
        deleteView.setText("删  除");
        //保存按钮
        findViewWithClick(R.id.tv_save, true);
        //获得时间控件
        findViewWithClick(R.id.rl_certificateGetTime, true);
    }

    private void initData() {
        //接受传递过来的参数，证书id
        certificateId = getIntent().getStringExtra("certificate_id");
        // A missing or empty id means a new certificate is being added, so there is nothing to
        // delete.
        deleteView.setVisibility(TextUtils.isEmpty(certificateId) ? View.GONE : View.VISIBLE);
        setTitle2("证书");
        //填充编辑框中的内容
        fillForm();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        //键盘的收起
        hideKeyboard();
        switch (v.getId()) {
            case R.id.tv_cancel://删除
                CommonHintDialog dialog = new CommonHintDialog(this, "是否确定删除此信息", "确定",
                        "取消");
                dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                    @Override
                    public void onConfirm() {
                        // Deletion starts only after the user confirms.
                        delete();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();
                break;
            case R.id.tv_save:
                save();
                break;
            case R.id.rl_certificateGetTime:
                // The picker writes the chosen date into gainTimeView. Save later reads its first
                // four characters as the year.
                OptionPicker.getInstance().showDatePicker(this, gainTimeView, 3, "4", "");
                break;
        }
    }

    private void fillForm() {
        try {
            // Fills the form only when an id was given and the cache exists. A missing key throws
            // JSONException, which is logged and may leave the form partly empty.
            if (resumeData != null && !TextUtils.isEmpty(certificateId)) {
                JSONArray certificateArray = resumeData.getJSONObject("data")
                        .getJSONArray("certificate");
                for (int i = 0; i < certificateArray.length(); i++) {
                    JSONObject object = certificateArray.getJSONObject(i);
                    if (object.getString("certificate_id").equals(certificateId)) {
                        nameEdit.setText(object.getString("certificate_name"));
                        String getTime = object.getString("gain_time");
                        // Only the year is shown. For example, gain_time "2019-01-01" becomes
                        // "2019年", and an empty year gives an empty field.
                        gainTimeView.setText(CommonUtils.getFirstFourChars(getTime).equals("") ? "" : CommonUtils.getFirstFourChars(getTime) + "年");
                        // resumeId is set only here, so it stays empty when a new certificate is
                        // saved.
                        resumeId = object.getString("resume_id");
                        certificateId = object.getString("certificate_id");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存“证书”表单
     */
    private void save() {
        String certificateName = nameEdit.getText().toString();
        if (TextUtils.isEmpty(certificateName)) {
            showMessageDialog("请输入证书名称!");
            return;
        }
        // Length counts UTF-16 chars, so a 1-character name and a 21-character name are both
        // rejected.
        if (certificateName.length() < 2 || certificateName.length() > 20) {
            showMessageDialog("请输入2-20个字符的证书名称");
            return;
        }
        if (TextUtils.isEmpty(gainTimeView.getText().toString())) {
            showMessageDialog("请输入获得证书时间!");
            return;
        }
        showLoading("保存中...");
        params.clear();
        params.put("part", "certificate");
        // The same id is sent as both div_id and certificate_id. For a new entry neither holds an
        // id yet.
        params.put("div_id", certificateId);
        params.put("certificate_id", certificateId);
        params.put("resume_id", resumeId);
        params.put("certificate_name", certificateName);
        // The shown label is cut to its first four characters and made into a date, so "2019年" is
        // sent as "2019-01-01".
        params.put("gain_time", gainTimeView.getText().toString().substring(0, 4) + "-01-01");
        ApiClient.request(ResumeCertificateActivity.this, "save_resume", params, new StringCallback() {
            @Override
            public void onResult(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        // An empty id means the entry was new. The id the server assigns is read
                        // from data.certificate_id before the cache is patched as an add (1).
                        // Otherwise the cache is patched as an update (2).
                        if (TextUtils.isEmpty(certificateId)) {
                            certificateId = jsonObject.getJSONObject("data")
                                    .getString("certificate_id");
                            syncCache(1);
                        } else {
                            syncCache(2);
                        }
                        // RESULT_OK tells the calling screen that the cached resume changed.
                        setResult(RESULT_OK);
                        finishLoading("保存成功", true, true);
                    } else {
                        finishLoading("保存失败", false, false);
                    }
                } catch (JSONException e) {
                    finishLoading("保存失败", false, false);
                    e.getLocalizedMessage();
                }
            }
        });
    }

    /**
     * 删除一条“证书”信息
     */
    private void delete() {
        showLoading("删除中...");
        params.clear();
        params.put("part", "certificate");
        // Only part and div_id identify the entry to remove.
        params.put("div_id", certificateId);
        ApiClient.request(ResumeCertificateActivity.this, "delete_resume", params, new StringCallback() {
            @Override
            public void onResult(String result) {

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getBoolean("success")) {
                        // The cache is changed only after the server reports success, so a failed
                        // delete leaves the cached list as it was.
                        syncCache(3);
                        setResult(RESULT_OK);
                        finishLoading("删除成功", true, true);
                    } else {
                        finishLoading("删除失败", false, false);
                    }
                } catch (JSONException e) {
                    finishLoading("删除失败", false, false);
                    e.getLocalizedMessage();
                }
            }
        });
    }

    /**
     * 同步数据缓存。增、改、删
     */
    public void syncCache(int editType) {
        try {
            if (resumeData != null) {
                JSONArray certificateArray = resumeData.getJSONObject("data")
                        .getJSONArray("certificate");
                // editType 1 appends an entry built from the form, 2 overwrites the entry with the
                // matching id, and 3 rebuilds the list without it. Any other value changes nothing
                // but still saves the resume.
                if (editType == 1) {//新增
                    JSONObject object = new JSONObject();
                    putCertificateFields(object);
                    certificateArray.put(object);
                } else if (editType == 2) {//修改
                    for (int i = 0; i < certificateArray.length(); i++) {
                        JSONObject object = certificateArray.getJSONObject(i);
                        // Only the first matching entry is updated. If none matches, the resume is
                        // still saved unchanged.
                        if (object.getString("certificate_id").equals(certificateId)) {
                            putCertificateFields(object);
                            break;
                        }
                    }
                } else if (editType == 3) {//删除
                    // Every entry except those with the matching id is copied into a new array,
                    // which then replaces data.certificate.
                    JSONArray newCertificateArray = new JSONArray();
                    for (int i = 0; i < certificateArray.length(); i++) {
                        JSONObject object = certificateArray.getJSONObject(i);
                        if (!object.getString("certificate_id").equals(certificateId)) {
                            newCertificateArray.put(object);
                        }
                    }
                    resumeData.getJSONObject("data").put("certificate", newCertificateArray);
                }
                // The whole resume JSON is saved back, not only the certificate list.
                dataStore.saveBasicInfo(resumeData.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the current form into a cache entry, using the same keys and year-to-date format as
     * the save request.
     */
    private void putCertificateFields(JSONObject cObject) throws JSONException {
        cObject.put("certificate_id", certificateId);
        cObject.put("certificate_name", nameEdit.getText().toString());
        cObject.put("resume_id", resumeId);
        cObject.put("gain_time", gainTimeView.getText().toString().substring(0, 4) + "-01-01");
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        // Sends the title bar back button through the same exit confirmation as the system back
        // key.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();
        // Back always asks for confirmation, even if nothing was edited. finish runs only after a
        // confirm, and cancel keeps the screen open.
        CommonHintDialog dialog = new CommonHintDialog(this, "您正在修改，是否直接退出");
        dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }
}
