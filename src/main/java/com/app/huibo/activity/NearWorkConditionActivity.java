/*
 * Edits the nearby-job search filters (keyword, minimum salary, distance, refresh time and
 * industries) and saves them as one JSON object in the file at AppPaths.nearbyJobSearchFile. The
 * caller passes the last saved JSON as the "nearWorkCondition" extra. initData parses it, and
 * fillFromJson copies it into the fields, keeping each picker's label as the view text and its
 * code as the view tag. Industries come back from CommonCodeMultiSelectActivity under request code
 * 257 and are held in callingsArray. Submit writes the file before returning RESULT_OK, so the
 * list screen can reload its filters from that file.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.JsonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.OptionPicker;
import com.app.huibo.widget.CommonHintDialog;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近的工作筛选条件
 */
public class NearWorkConditionActivity extends BaseActivity {

    /**
     * The text views hold the shown labels, and their tags hold the matching codes that
     * saveCondition writes under the *Code keys.
     */
    private TextView industryText, refreshTimeText, distanceText;
    private EditText jobEdit, salaryEdit;
    /**
     * Selected industries as a JSON array of objects with name and code. It is sent back as the
     * preselection when the industry picker reopens, and is saved whole under "callingsArray".
     */
    private JSONArray callingsArray = null;
    /**
     * The parsed filter object. It stays null when no extra was passed, and saveCondition then
     * creates it.
     */
    private JSONObject conditionJson = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_near_work_condition);
        initViews();
        initData();
    }

    private void initViews() {
        initTitleBar();
        industryText = findView(R.id.tv_industry);
        refreshTimeText = findView(R.id.tv_refreshTime);
        distanceText = findView(R.id.tv_distance);
        jobEdit = findView(R.id.et_job);
        salaryEdit = findView(R.id.et_salary);
        findViewWithClick(R.id.btn_submit, true);
        findViewWithClick(R.id.rl_distance, true);
        findViewWithClick(R.id.rl_refreshTime, true);
        findViewWithClick(R.id.rl_industry, true);
    }

    private void initData() {
        setTitle2("附近的工作");
        setRightTextWithVisibility(true, "清空条件");
        try {
            // A missing or empty extra leaves every field at its layout default, and a malformed
            // one is only logged.
            String conditionStr = getIntent().getStringExtra("nearWorkCondition");
            if (!TextUtils.isEmpty(conditionStr)) {
                conditionJson = new JSONObject(conditionStr);
                fillFromJson();
            }
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_submit:
                // Saving must come first, because the caller rereads its request parameters from
                // the file as soon as it sees RESULT_OK.
                saveCondition();
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.rl_distance:
                hideKeyboard();
                // Passing the text view lets the picker write both the label and its code tag onto
                // it.
                OptionPicker.getInstance().showListPicker(this, distanceText, "23", "");
                break;
            case R.id.rl_refreshTime:
                hideKeyboard();
                OptionPicker.getInstance().showListPicker(this, refreshTimeText, "22", "");
                break;
            case R.id.rl_industry:
                HashMap<String, String> paramsCallings = new HashMap<>();
                paramsCallings.clear();
                paramsCallings.put("titleName", "所属行业");
                paramsCallings.put("parentcode", "");
                paramsCallings.put("apiName", "get_callings");
                // The current selection is passed so the picker can show it preselected; an empty
                // string means nothing has been chosen yet.
                paramsCallings.put("selectData", callingsArray == null ? "" : callingsArray.toString());
                paramsCallings.put("widgetSelectedKey", "multiSelection");
                CommonUtils.launchActivityWithParamsForResult(
                        NearWorkConditionActivity.this,
                        CommonCodeMultiSelectActivity.class,
                        paramsCallings, 257);
                break;
        }
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        CommonHintDialog dialog = new CommonHintDialog(this, "确定清空所有条件?");
        dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
            @Override
            public void onConfirm() {
                // Clearing deletes the saved file, then refills the form from an empty object.
                // That blanks the text fields and the industry and resets the distance tag to "4".
                File file = new File(AppPaths.nearbyJobSearchFile);
                if (file.exists()) {
                    file.delete();
                    conditionJson = new JSONObject();
                    fillFromJson();
                }
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 257 && resultCode == RESULT_OK) {//选择行业类别
            String selectData = data.getStringExtra("selectData");
            try {
                if (!TextUtils.isEmpty(selectData)) {
                    callingsArray = new JSONArray(selectData);
                    // joinFields yields two strings: index 0 is shown as the label and index 1 is
                    // kept as the tag, which is later saved as callingsCode.
                    String[] callings =
                            JsonUtils.joinFields(callingsArray, "+", "name", ",", "code");
                    if (callings != null) {
                        industryText.setText(callings[0]);
                        industryText.setTag(callings[1]);
                    }
                }
            } catch (JSONException e) {
                ExceptionLog.logMessage(e.getLocalizedMessage());
            }
        }

    }

    /**
     * Copies conditionJson into the form. optString gives "" for absent keys, so a partial object
     * blanks the missing fields. It does nothing while conditionJson is null.
     */
    private void fillFromJson() {
        try {
            if (conditionJson == null) {
                return;
            }
            String distanceCode = conditionJson.optString("distanceCode");
            jobEdit.setText(conditionJson.optString("job"));
            salaryEdit.setText(conditionJson.optString("salary"));
            distanceText.setText(conditionJson.optString("distance"));
            refreshTimeText.setText(conditionJson.optString("refreshTime"));
            // optJSONArray returns null when the key is absent or holds a non-array value, such as
            // the empty string saveCondition writes when no industry was picked.
            callingsArray = conditionJson.optJSONArray("callingsArray");
            String[] callings =
                    JsonUtils.joinFields(callingsArray, "+", "name", ",", "code");
            if (callings != null && callings.length > 0) {
                industryText.setText(callings[0]);
                industryText.setTag(callings[1]);
            } else {
                industryText.setText("");
                industryText.setTag("");
            }

            refreshTimeText.setTag(conditionJson.optString("refreshTimeCode"));
            // Without a saved distance code the tag defaults to "4", the same default that
            // NearWorkListActivity sends as distance.
            distanceText.setTag(TextUtils.isEmpty(distanceCode) ? "4" : distanceCode);
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Merges the current field values into conditionJson, keeping any other keys it already holds,
     * and then overwrites the file with the whole object. Codes are read from the view tags
     * through CommonUtils.getViewTag. A failure is only logged, and the caller still returns
     * RESULT_OK.
     */
    private void saveCondition() {
        try {
            if (conditionJson == null) {
                conditionJson = new JSONObject();
            }
            conditionJson.put("job", jobEdit.getText().toString());
            conditionJson.put("salary", salaryEdit.getText().toString());
            conditionJson.put("distance", distanceText.getText().toString());
            conditionJson.put("refreshTime", refreshTimeText.getText().toString());
            conditionJson.put("callingsArray", callingsArray == null ? "" : callingsArray);

            conditionJson.put("callingsCode", CommonUtils.getViewTag(industryText));
            conditionJson.put("refreshTimeCode", CommonUtils.getViewTag(refreshTimeText));
            conditionJson.put("distanceCode", CommonUtils.getViewTag(distanceText));
            FileUtils.writeFile(AppPaths.nearbyJobSearchFile, conditionJson.toString());
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }
}
