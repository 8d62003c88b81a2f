/*
 * Edits one award entry of the user's resume. If the screen is opened with a "winning_id" extra,
 * it fills the form from the cached resume JSON and offers delete; without that extra it creates a
 * new entry. The constructor parses the cached user JSON into resumeJson, and the fill, save and
 * delete paths all read or patch its data.winning array. Save checks the input, posts save_resume,
 * then patches the cached JSON and writes it back through the repository before finishing with
 * RESULT_OK. Delete asks for confirmation, calls delete_resume, then removes the entry from the
 * cache. All cache access depends on AppPreferences.getResumeFlag().
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.text.Html;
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
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.OptionPicker;
import com.app.huibo.widget.CommonHintDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 编辑我的简历-获奖经历
 * */
public class ResumeWinActivity extends BaseActivity {

    private EditText winNameEdit, winContentEdit;
    private TextView promptView, winTimeView, deleteButton;//删除按钮
    /**
     * Stays null when there is no cached user or parsing fails, and every cache read or write is
     * then skipped.
     */
    private JSONObject resumeJson = null;
    /**
     * loadData overwrites this with the intent extra, which may be null; TextUtils.isEmpty treats
     * null and "" alike as a new entry. After a successful add it holds the id returned by the
     * server.
     */
    private String winningId = "";//奖项id，与div_id相同，为空则新增，不为空则编辑
    private InfoRepository store;

    public ResumeWinActivity() {
        // Runs in the constructor, before onCreate, so resumeJson is ready when loadData calls
        // fillFields.
        store = RepositoryProvider.getInstance().createRepository();
        UserCache userCache = store.loadCache(CommonUtils.getStrippedUserId());
        try {
            //用户信息
            if (userCache != null && userCache.getJson() != null) {
                resumeJson = new JSONObject(userCache.getJson());
            }
        } catch (JSONException e) {
            // A parse failure leaves resumeJson null, which turns the screen into add-only
            // behaviour for cache purposes.
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_win);
        initViews();
        // Must follow initViews because loadData and fillFields write into the views it looks up.
        loadData();
    }

    private void initViews() {
        initTitleBar();
        setTitle2("获奖经历");
        setRightTextWithVisibility(false, "");
        TextView tipView = (TextView) findViewById(R.id.tv_tip);
        tipView.setText(Html.fromHtml("<font color='#f75a53'>提示: </font>" + "补充说明可填写奖项级别、获奖次数或获奖人数比例等，如“国际级赛事”、“5次”、“全校5%”"));

        winNameEdit = (EditText) findViewById(R.id.et_winName);
        winContentEdit = (EditText) findViewById(R.id.et_winContent);
        promptView = (TextView) findView(R.id.tv_createResumePrompt);
        winTimeView = (TextView) findView(R.id.tv_winTime);
        // tv_cancel, tv_save and rl_winTime are the ids onClick switches on.
        deleteButton = (TextView) findViewWithClick(R.id.tv_cancel, true);
        deleteButton.setText("删  除");

        findViewWithClick(R.id.tv_save, true);
        findViewWithClick(R.id.rl_winTime, true);
    }

    private void loadData() {
        winningId = getIntent().getStringExtra("winning_id");
        // An empty id shows the creation prompt and hides delete; an id does the reverse.
        promptView.setVisibility(TextUtils.isEmpty(winningId) ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(!TextUtils.isEmpty(winningId) ? View.VISIBLE : View.GONE);
        fillFields();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_save:
                //保存获奖经历
                saveWinning();
                break;
            case R.id.tv_cancel:
                //删除获奖经历
                CommonHintDialog dia = new CommonHintDialog(ResumeWinActivity.this, "是否确定删除此信息", "确定", "取消");
                dia.setListener(new CommonHintDialog.CommonHintDialogListener() {
                    @Override
                    public void onConfirm() {
                        deleteWinning();
                    }

                    @Override
                    public void onCancel() {
                    }
                });
                dia.show();
                break;
            case R.id.rl_winTime:
                // 选择获奖日期
                OptionPicker.getInstance().showDatePicker(ResumeWinActivity.this, winTimeView, 2,"2","");
                break;
        }
    }

    /*
    * 填充字段*/
    private void fillFields() {
        try {
            // If "data" or "winning" is missing, getJSONObject throws and the form stays empty.
            // The loop does not break, so with duplicate ids the last match fills the fields. No
            // match leaves the fields blank.
            if (!TextUtils.isEmpty(winningId) && resumeJson != null && AppPreferences.getResumeFlag()) {
                JSONObject jsonObject = resumeJson.getJSONObject("data");
                JSONArray jsonArray = jsonObject.getJSONArray("winning");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject winJSONObject = jsonArray.getJSONObject(i);
                    if (winJSONObject.optString("winning_id").equals(winningId)) {
                        winTimeView.setText(winJSONObject.optString("short_time"));
                        winNameEdit.setText(winJSONObject.optString("winning_name"));
                        winContentEdit.setText(winJSONObject.optString("winning_desc"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
    * 保存获奖经历*/
    private void saveWinning() {
        // Checks run in the order time, name, description; the first failure shows a dialog and
        // returns before any request is sent.
        String winTerm = winTimeView.getText().toString();//获奖时间
        if (TextUtils.isEmpty(winTerm)) {
            showMessageDialog("请选择获奖时间");
            return;
        }

        String winName = winNameEdit.getText().toString();
        if (TextUtils.isEmpty(winName)) {
            showMessageDialog("请输入奖项名称");
            return;
        } else if (winName.length() < 2 || winName.length() > 30) {
            showMessageDialog("请输入2-30字的奖项名称");
            return;
        }

        String winContent = winContentEdit.getText().toString();
        // The description is optional: empty passes; otherwise it must be 2 to 20 characters, so a
        // 21-character text is rejected.
        if (!TextUtils.isEmpty(winContent) && (winContent.length() < 2 || winContent.length() > 20)) {
            showMessageDialog("请输入2-20字的奖项补充说明");
            return;
        }

        showLoading("保存中...");
        HashMap<String, String> params = new HashMap<>();
        params.put("part", "winning");//类型winning获奖经历
        params.put("winning_name", winName);//奖项名称
        // fillJson stores the same "-01"-suffixed value as winning_time, so the cache matches what
        // was sent.
        params.put("winning_time", winTerm + "-01");//获奖时间
        params.put("winning_desc", winContent);//奖项描述
        // For a new entry, both id fields are sent empty.
        params.put("winning_id", winningId);//奖项id
        params.put("div_id", winningId);//与奖项id相同
        ApiClient.request(ResumeWinActivity.this, "save_resume", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject getObject = new JSONObject(result);
                    boolean isSuccess = getObject.getBoolean("success");
                    if (isSuccess) {
                        // An empty id marks a creation. The server's data.winning_id must be
                        // stored before updateCache(1) because fillJson copies winningId into the
                        // new cache entry. If that key is absent, getString throws and the catch
                        // reports a failed save.
                        if (TextUtils.isEmpty(winningId)) {
                            //新增成功，返回id，跟更新缓存
                            JSONObject jsonResult = getObject.getJSONObject("data");
                            winningId = jsonResult.getString("winning_id");
                            updateCache(1);
                        } else {
                            //保存成功，更新缓存
                            updateCache(2);
                        }
                        // Tells the calling screen that the resume changed.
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

    /*
    * 删除获奖经历*/
    private void deleteWinning() {
        // When the flag is false, confirming delete sends no request and shows nothing.
        if (AppPreferences.getResumeFlag()) {
            showLoading("删除中...");
            // part and div_id travel in the action string itself, so params is null.
            ApiClient.request(ResumeWinActivity.this, "delete_resume&part=winning&div_id=" + winningId, null, new StringCallback() {
                @Override
                public void onResult(String rep) {
                    try {
                        JSONObject getObject = new JSONObject(rep);
                        boolean isSuccess = getObject.getBoolean("success");
                        if (isSuccess) {
                            updateCache(3);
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
    }

    /*
    * 更新缓存
    * @type 1新增 2 保存  3删除
    * */
    public void updateCache(int type) {
        // Type codes follow the comment above. Any other value leaves the array unchanged but
        // still writes it back.
        try {
            JSONArray jsonArray = null;
            // jsonArray stays null when the flag is off or nothing is cached, so no branch runs
            // and nothing is saved.
            if (AppPreferences.getResumeFlag() && resumeJson != null) {
                jsonArray = resumeJson.getJSONObject("data").getJSONArray("winning");
            }
            if (jsonArray != null) {
                if (type == 1) {
                    //新增
                    JSONObject jsonObject = new JSONObject();
                    fillJson(jsonObject);
                    jsonArray.put(jsonObject);
                } else if (type == 2) {
                    //更新缓存中对应的获奖经历
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject winJSONObject = jsonArray.getJSONObject(i);
                        // An entry without winning_id makes getString throw, which aborts the
                        // whole update before the cache is saved.
                        if (winJSONObject.getString("winning_id").equals(winningId)) {
                            fillJson(winJSONObject);
                            break;
                        }
                    }
                } else if (type == 3) {
                    //删除缓存中对应的获奖经历
                    JSONArray newArray = new JSONArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject winJSONObject = jsonArray.getJSONObject(i);
                        if (!winJSONObject.getString("winning_id").equals(winningId)) {
                            newArray.put(winJSONObject);
                        }
                    }
                    if (AppPreferences.getResumeFlag()) {
                        resumeJson.getJSONObject("data").put("winning", newArray);
                    }
                }
                //写回缓存
                if (AppPreferences.getResumeFlag()) {
                    // Persists the whole resume JSON, not just the award array. This line is
                    // skipped when any step above threw.
                    store.saveToken(resumeJson.toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current form values, so it must run while the views still hold what was saved. It
     * writes winning_time with the suffix and short_time without it, and short_time is the field
     * fillFields reads back.
     */
    private void fillJson(JSONObject jsonObject) throws JSONException {
        jsonObject.put("part", "winning");
        jsonObject.put("winning_name", winNameEdit.getText().toString());
        jsonObject.put("winning_time", winTimeView.getText().toString() + "-01");
        jsonObject.put("winning_desc", winContentEdit.getText().toString());
        jsonObject.put("short_time", winTimeView.getText().toString());
        jsonObject.put("winning_id", winningId);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        // Sends the title-bar back action through the same confirmation as the hardware back
        // button.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        hideKeyboard();//隐藏键盘
        // Shown on every back press, even without edits. super.onBackPressed is never called, so
        // only onConfirm's finish closes the screen.
        CommonHintDialog dialog = new CommonHintDialog(ResumeWinActivity.this, "您正在修改，是否直接退出");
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
