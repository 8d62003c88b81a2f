/*
 * Edits one language entry of the user's resume. It can add a new entry, or change or delete an
 * existing one chosen by the "language_id" intent extra. The cached resume JSON is parsed when the
 * activity is constructed and read by populateFromCache to fill the form. updateLocalCache
 * rewrites that cache only after the server confirms a save or delete. The chosen codes are held
 * in languageCode and levelCode next to the visible texts, and come from the cache, the language
 * picker result or the level picker. Each request reuses the shared params map and clears it
 * first.
 */
package com.app.huibo.activity;

import android.content.Intent;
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
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResumeLanguageActivity extends BaseActivity {
    /**
     * The codes default to "01", so a save without using the pickers still sends a language and
     * level code. languageId stays empty for a new entry and decides both whether the delete
     * button shows and whether a save adds or edits.
     */
    private String languageId = "", resumeId = "", languageCode = "01", levelCode = "01";

    //语种名称
    private TextView languageNameText;

    //水平
    private TextView levelText;

    //证书
    private EditText certificateEdit;

    private TextView deleteButton; //编辑时才显示

    /**
     * Shared by the language picker launch, save and delete; each one clears it before filling, so
     * keys from one request do not carry into the next.
     */
    private HashMap<String, String> params = new HashMap<>();

    //本地缓存的简历
    private JSONObject resumeData = null;

    private InfoRepository dataStore;

    public ResumeLanguageActivity() {

        //从本地缓存初始化简历
        dataStore = RepositoryProvider.getInstance().createRepository();
        // Runs in the constructor, before onCreate, so resumeData is ready by the time loadData
        // fills the form.
        UserCache cache = dataStore.loadCache(CommonUtils.getStrippedUserId());
        if (cache != null) {
            try {
                if (cache.getJson() != null) {
                    resumeData = new JSONObject(cache.getJson());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_language);
        initViews();
        loadData();
    }

    private void initViews() {
        initTitleBar();
        setTitle2("语言能力");
        setRightVisible(false);

        certificateEdit = (EditText) findViewById(R.id.et_languageCertificate);


        languageNameText = (TextView) findView(R.id.tv_languageName);
        levelText = (TextView) findView(R.id.tv_languageLevel);

        deleteButton = (TextView) findViewWithClick(R.id.tv_cancel, true);
        deleteButton.setText("删  除");

        findViewWithClick(R.id.tv_save, true);
        findViewWithClick(R.id.rl_languageName, true);
        findViewWithClick(R.id.rl_languageLevel, true);
    }


    private void loadData() {
        languageId = getIntent().getStringExtra("language_id");
        // An empty or absent id means a new entry, which has nothing to delete yet.
        deleteButton.setVisibility(TextUtils.isEmpty(languageId) ? View.GONE : View.VISIBLE); //根据id显示删除按钮
        populateFromCache();
    }

    @Override
    public void onClick(final View view) {
        super.onClick(view);
        hideKeyboard();

        switch (view.getId()) {
            case R.id.tv_cancel:
                CommonHintDialog dialog = new CommonHintDialog(this, "是否确定删除此信息", "确定", "取消");
                dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                    @Override
                    public void onConfirm() {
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
            case R.id.rl_languageName:
                params.clear();
                params.put("titleName", "语言能力");
                params.put("parentcode", "");
                params.put("selectData", "[{'code':'01','name':'英语'},{'code':'02','name':'日语'},{'code':'03','name':'韩语'},{'code':'04','name':'德语'},{'code':'05','name':'法语'},{'code':'06','name':'俄语'},{'code':'07','name':'西班牙语'},{'code':'08','name':'葡萄牙语'},{'code':'09','name':'意大利语'},{'code':10,'name':'阿拉伯语'},{'code':11,'name':'普通话'},{'code':12,'name':'其他语种'},{'code':13,'name':'粤语'}]");
                params.put("widgetSelectedKey", "singleSelected");
                // 0x0101 is the request code that onActivityResult checks before taking the chosen
                // name and code.
                CommonUtils.launchActivityWithParamsForResult(this, CommonCodeMultiSelectActivity.class, params, 0x0101);
                break;
            case R.id.rl_languageLevel:
                // The picker writes the chosen text into levelText and its code into that view's
                // tag; onPicked copies the tag into levelCode, falling back to "01" when the tag
                // is empty.
                OptionPicker.getInstance().showListPicker(this, levelText, "24", "", new OptionPicker.OnPickedListener() {
                    @Override
                    public void onPicked() {
                        levelCode = TextUtils.isEmpty(CommonUtils.getViewTag(levelText)) ? "01" : CommonUtils.getViewTag(levelText);
                    }
                });
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x0101 && resultCode == RESULT_OK && data != null) {
            try {
                // Only a successful result with data updates the name and code, so backing out of
                // the picker keeps the earlier choice.
                languageNameText.setText(data.getStringExtra("name"));
                languageCode = data.getStringExtra("code");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        // Sends the title bar back button through the same exit confirmation as the system back
        // key.
        onBackPressed();
    }

    private void populateFromCache() {
        try {
            // Nothing is filled for a new entry. The loop does not break, so if several entries
            // share the id the last one wins. A missing key throws JSONException and leaves the
            // fields after it unfilled.
            if (resumeData != null && !TextUtils.isEmpty(languageId)) {
                JSONArray array = resumeData.getJSONObject("data").getJSONArray("language");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.getString("language_id").equals(languageId)) {
                        languageNameText.setText(object.getString("language_type_text")); //语种名称
                        languageCode = object.getString("language_type");
                        // resumeId only ever comes from the cache, so for a new entry it is sent
                        // empty.
                        resumeId = object.getString("resume_id"); //id
                        levelCode = object.getString("skill_level"); //技能水平
                        levelText.setText(object.getString("skill_level_text")); //技能水平
                        certificateEdit.setText(object.getString("certificates")); //证书
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void save() {
        final String languageName = languageNameText.getText().toString();
        // Only the language is required; the level and certificate may stay at their defaults or
        // be empty.
        if (TextUtils.isEmpty(languageName)) {
            showMessageDialog("请选择语种!");

            return;
        }
        showLoading("保存中...");

        //保存
        params.clear();
        params.put("part", "language");
        // For a new entry both ids are sent empty, and the server reply carries the new
        // language_id.
        params.put("div_id", languageId);
        params.put("work_id", languageId); //work_id和div_id是一样的
        params.put("resume_id", resumeId);
        params.put("language_type", languageCode);
        params.put("skill_level", levelCode);
        params.put("certificates", certificateEdit.getText().toString());
        params.put("skill_level_text", levelText.getText().toString());
        params.put("language_type_text", languageName);
        // The certificate text goes out under both certificates and language_certs, but the local
        // cache keeps only certificates.
        params.put("language_certs", certificateEdit.getText().toString());
        ApiClient.post(this, "save_resume", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getBoolean("success")) {
                        // languageId must be set from the response before updateLocalCache(1),
                        // because fillLanguageJson copies it into the new cache entry.
                        if (TextUtils.isEmpty(languageId)) {
                            languageId = obj.getJSONObject("data").getString("language_id");
                            updateLocalCache(1);
                        } else {
                            updateLocalCache(2);
                        }
                        setResult(RESULT_OK); //刷新简历界面
                        finishLoading("保存成功", true, true);
                    } else {
                        finishLoading("保存失败", false, false);
                        ToastUtils.showToast(obj.getString("msg"));
                    }
                } catch (JSONException e) {
                    finishLoading("保存失败", false, false);
                    e.getLocalizedMessage();
                }
            }
        });

    }

    private void delete() {
        showLoading("删除中...");
        params.clear();
        params.put("part", "language");
        params.put("div_id", languageId);
        ApiClient.post(this, "delete_resume", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getBoolean("success")) {
                        // The local entry is removed only after the server confirms the delete.
                        updateLocalCache(3);
                        setResult(RESULT_OK); //刷新简历界面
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
     * 更新本地缓存
     *
     * @param type 1新增;2编辑;3删除;
     */
    public void updateLocalCache(int type) {
        // Changes the in-memory resume under data.language, then writes the whole resume back
        // through saveBasicInfo. Example: with cached ids A and B and languageId B, type 2
        // overwrites B in place, type 3 leaves an array holding only A, and type 1 appends another
        // object for B. Any other type rewrites the cache unchanged.
        try {
            if (resumeData != null) {
                JSONArray oldArray = resumeData.getJSONObject("data").getJSONArray("language");
                if (type == 1) { //新增
                    JSONObject newObject = new JSONObject();
                    fillLanguageJson(newObject);
                    oldArray.put(newObject);
                } else if (type == 2) { //编辑
                    // Only the first entry with a matching id is updated.
                    for (int i = 0; i < oldArray.length(); i++) {
                        JSONObject oldObject = oldArray.getJSONObject(i);
                        if (oldObject.getString("language_id").equals(languageId)) {
                            fillLanguageJson(oldObject);
                            break;
                        }
                    }
                } else if (type == 3) { //删除
                    // Builds a fresh array of every entry whose id differs and swaps it in, so all
                    // entries carrying this id are removed.
                    JSONArray newArray = new JSONArray();
                    for (int i = 0; i < oldArray.length(); i++) {
                        JSONObject oldObject = oldArray.getJSONObject(i);
                        if (!oldObject.getString("language_id").equals(languageId)) {
                            newArray.put(oldObject);
                        }
                    }
                    resumeData.getJSONObject("data").put("language", newArray);
                }

                //保存本地
                dataStore.saveBasicInfo(resumeData.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void fillLanguageJson(JSONObject languageObject) throws JSONException {
        // Writes the same keys that populateFromCache reads back. The two display texts are
        // trimmed, but certificates is stored as typed.
        languageObject.put("resume_id", resumeId);
        languageObject.put("language_id", languageId);
        languageObject.put("language_type", languageCode);
        languageObject.put("skill_level", levelCode);
        languageObject.put("certificates", certificateEdit.getText().toString());
        languageObject.put("skill_level_text", levelText.getText().toString().trim());
        languageObject.put("language_type_text", languageNameText.getText().toString().trim());
    }

    @Override
    public void onBackPressed() {
        // Asks every time, whether or not anything was changed; only confirming closes the screen.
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
