/*
 * Edits the resume self-appraisal text, limited to 300 characters with a live length counter, and
 * offers rotating samples read from a raw JSON resource. On open, the editor is filled from the
 * launch parameters and the first sample is shown. Saving returns the text to the caller when
 * AppPreferences.getChange() is true. Otherwise it posts the text to save_resume and, on success,
 * rewrites the appraise entry in the locally cached resume JSON. content must be taken from the
 * editor before saveToCache runs, because that is the value it writes.
 */
package com.app.huibo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.StringCallback;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 编辑简历的自我评价部分
 *
 * */

public class ResumeEditAppraiseActivity extends BaseActivity implements TextWatcher {

  private TextView itemNameView, exampleJobNameView, exampleContentView, contentSizeView;
  private EditText contentEdit;
  private RelativeLayout exampleArea;

  /**
   * Parsed sample entries, each read for job_content and name; it stays null if the resource is
   * empty or fails to parse, and then sample switching does nothing.
   */
  private JSONArray exampleArray;
  private String content = "";
  /**
   * Incremented before each lookup, so the first sample shown is index 1 modulo the array length.
   */
  private int exampleIndex = 0;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_resume_edit_appraise);
    initViews();
    loadContent();
  }

  private void initViews() {
    initTitleBar();
    setTitle2("自我评价");
    setRightVisible(false);

    findViewWithClick(R.id.tv_cancel, true).setVisibility(View.GONE);
    findViewWithClick(R.id.tv_save, true);
    itemNameView = (TextView) findViewById(R.id.tv_itemName);
    contentSizeView = (TextView) findViewById(R.id.tv_contentSize);
    exampleJobNameView = (TextView) findViewById(R.id.tv_exampleJobName);
    exampleContentView = (TextView) findViewById(R.id.tv_exampleContent);
    contentEdit = (EditText) findViewById(R.id.et_workJobContent);
    contentEdit.addTextChangedListener(this);
    exampleArea = (RelativeLayout) findViewById(R.id.rl_exampleArea);
    findViewById(R.id.tv_showExample).setOnClickListener(this);
    findViewById(R.id.tv_cleanEdit).setOnClickListener(this);
    findViewById(R.id.tv_changeExample).setOnClickListener(this);
    itemNameView.setVisibility(View.GONE);
    exampleArea.setVisibility(View.GONE);

    // Caps input at 300 characters, matching the counter and the upper bound checked in the
    // change-mode save path.
    InputFilter[] filters = { new InputFilter.LengthFilter(300) };
    contentEdit.setFilters(filters);

    LinearLayout.LayoutParams params =
        (LinearLayout.LayoutParams) contentEdit.getLayoutParams();
    params.height = (int) getResources().getDimension(R.dimen.dimen_180dp);
    contentEdit.setLayoutParams(params);
    contentEdit.setHint("建议求职者挑选自己的2-3个能力，配合事例，加上自己的职业目标，分别用一两句话分点描述。");
  }

  private void loadContent() {
    HashMap<String, String> paramMap = CommonUtils.getParamMap(this);
    String example =
        FileUtils.readStream(getResources().openRawResource(R.raw.resume_appraise_content_exapmle));

    // The initial text comes from the launch parameters under the key content; when it is absent
    // the editor stays empty.
    content = paramMap.get("content");
    if (!TextUtils.isEmpty(content)) {
      contentEdit.setText(content);
      contentSizeView.setText(content.length() + "/300");
    }

    try {
      if (!TextUtils.isEmpty(example)) {
        exampleArray = new JSONArray(example);
      }
    } catch (Exception e) {
      e.getLocalizedMessage();
    }

    // Shows one sample right away, so the sample area already has text when it is first opened.
    showNextExample();
  }

  @Override public void onClick(View v) {
    super.onClick(v);
    int id = v.getId();
    if (id == R.id.tv_save) {
      saveContent();
    } else if (id == R.id.tv_showExample) {
      hideKeyboard();
      exampleArea.setVisibility(exampleArea.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    } else if (id == R.id.tv_cleanEdit) {
      // Clearing fires onTextChanged, which resets the counter to 0/300.
      if (contentEdit.getText() != null) {
        contentEdit.setText("");
      }
    } else if (id == R.id.tv_changeExample) {
      showNextExample();
    }
  }

  private void saveContent() {
    // In change mode nothing goes to the server: text of 10 to 300 characters is returned in the
    // blue_resume_appraise extra, and the screen closes after hiding the keyboard.
    if (AppPreferences.getChange()) {
      content = contentEdit.getText().toString();
      if (content.length() >= 10 && content.length() <= 300) {
        Intent intent = new Intent();
        intent.putExtra("blue_resume_appraise", content);
        setResult(RESULT_OK, intent);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
            InputMethodManager.HIDE_NOT_ALWAYS);
        finish();
      } else {
        showMessageDialog("请输入10-300个字");
      }
    } else {
      HashMap<String, String> paramMap = new HashMap<>();

      content = contentEdit.getText().toString();
      // Only the minimum length is checked here, because the 300-character input filter already
      // enforces the upper bound.
      if (content.length() >= 10) {
        showLoading("保存中...");
        paramMap.put("part", "appraise");
        paramMap.put("content", content);

        ApiClient.request(this, "save_resume", paramMap, new StringCallback() {
          @Override public void onResult(String result) {
            try {
              JSONObject jsonObject = new JSONObject(result);
              // getBoolean and getString throw if their keys are missing, which reaches the
              // JSONException branch and reports failure; the cache is updated before RESULT_OK is
              // set.
              if (jsonObject.getBoolean("success")) {
                saveToCache();
                setResult(RESULT_OK);
                finishLoading("保存成功", true, true);
              } else {
                ToastUtils.showToast(jsonObject.getString("msg"));
                finishLoading("保存失败", false, false);
              }
            } catch (JSONException e) {
              e.getLocalizedMessage();
              finishLoading("保存失败", false, false);
            }
          }
        });
      } else {
        showMessageDialog("请输入10-300个字");
      }
    }
  }

  @Override public void onBackClick() {
    super.onBackClick();
    onBackPressed();
  }

  /**
   * Back never closes the screen directly: only confirming the dialog calls finish, and cancelling
   * keeps the editor open.
   */
  @Override public void onBackPressed() {
    CommonHintDialog hintDialog = new CommonHintDialog(this, "您正在修改，是否直接退出");
    hintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
      @Override public void onConfirm() {
        finish();
      }

      @Override public void onCancel() {
      }
    });
    hintDialog.show();
  }

  //修改缓存中的数据
  public void saveToCache() {
    // Loads the cached resume for the current user id, replaces its appraise text with content and
    // writes the whole JSON back. If there is no cache or no JSON, or the data or appraise keys
    // are missing, the cache stays unchanged.
    try {
      JSONObject cacheJson = null;
      InfoRepository repository = RepositoryProvider.getInstance().createRepository();
      UserCache cache = repository.loadCache(CommonUtils.getStrippedUserId());
      if (cache != null) {
        try {
          if (!TextUtils.isEmpty(cache.getJson())) {
            cacheJson = new JSONObject(cache.getJson());
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      if (cacheJson != null) {
        JSONObject dataJsonObject = cacheJson.getJSONObject("data");
        JSONArray jsonArray = dataJsonObject.getJSONArray("appraise");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("content", content);
        // This replaces the first entry of the cached "appraise" array, or adds it when the array is
        // empty.
        jsonArray.put(0, jsonObject);
        //重新写入缓存
        repository.saveToken(cacheJson.toString());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Cycles with wraparound: with three samples, successive calls show indices 1, 2, 0, 1 and so
   * on; with one sample it always shows index 0.
   */
  private void showNextExample() {
    if (exampleArray != null && exampleArray.length() > 0) {
      exampleIndex++;
      JSONObject exampleObj = exampleArray.optJSONObject(exampleIndex % exampleArray.length());
      exampleContentView.setText(exampleObj.optString("job_content"));
      exampleJobNameView.setText(exampleObj.optString("name"));
    }
  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
    // Runs on every edit, including setText from loadContent and the clear button, so the counter
    // always matches the current length.
    contentSizeView.setText(s.length() + "/300");
  }

  @Override public void afterTextChanged(Editable s) {
  }
}
