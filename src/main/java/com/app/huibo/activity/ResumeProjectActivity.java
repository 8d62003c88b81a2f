/*
 * Edits or adds one project-experience entry of the user's cached resume. When a project_id extra
 * is given, the form is filled from the locally cached resume JSON; otherwise it starts empty as a
 * new entry. Example texts read from a raw resource can be shown and cycled below the form. Saving
 * checks the fields, posts them to save_resume and, on success, copies the change into the cached
 * resume through updateLocalCache. Deleting posts to delete_resume and removes the entry from the
 * cache the same way, with resumeJson loaded once in the constructor and shared by filling, saving
 * and deleting.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.StringCallback;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.OptionPicker;
import com.app.huibo.widget.CommonHintDialog;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简历编辑--项目经验
 */
public class ResumeProjectActivity extends BaseActivity implements View.OnTouchListener, TextWatcher {

    private EditText projectNameEdit, positionNameEdit, contentEdit;
    private TextView startTimeView, endTimeView, itemNameView, contentSizeView, exampleJobNameView, exampleContentView, resumeProjectTitleView;
    private TextView cancelView;
    private RelativeLayout exampleArea;
    private ScrollView scrollView;

    /**
     * Stays empty (or null when the intent has no extra) for a new entry; after the first
     * successful save it takes the id returned by the server before the cache entry is written.
     */
    private String projectId = "";//project_id  为""就是新增
    /**
     * Filled only from the matching cached entry in fillFormFromJson, so a new entry is sent and
     * cached with an empty resume id.
     */
    private String resumeId = "";

    /**
     * Index of the next example to show; showNextExample wraps it back to 0 after the last
     * element.
     */
    private int exampleIndex = 0; //示例索引

    /**
     * Shared by saveProject and deleteProject; each clears it before putting in its own
     * parameters.
     */
    private HashMap<String, String> requestParams = new HashMap<>();
    /**
     * Whole cached resume, parsed once in the constructor; updateLocalCache edits it in place and
     * writes it back, so the local cache changes only while it is non-null.
     */
    private JSONObject resumeJson = null;
    private JSONArray exampleArray = null;

    private InfoRepository dataRepository;

    /**
     * Loads the current user's cached resume; if there is no cache, its JSON is null or it does
     * not parse, resumeJson stays null and the form starts empty even for an existing project.
     */
    public ResumeProjectActivity() {
        dataRepository = RepositoryProvider.getInstance().createRepository();
        UserCache userCache = dataRepository.loadCache(CommonUtils.getStrippedUserId());
        if (userCache != null) {
            try {
                if (userCache.getJson() != null) {
                    resumeJson = new JSONObject(userCache.getJson());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_project);
        // initViews must run before loadData, which writes into the views it looks up.
        initViews();
        loadData();
    }

    private void initViews() {
        initTitleBar();
        setTitle2("项目经验");
        setRightVisible(false);
        scrollView = (ScrollView) findView(R.id.scrollView);
        projectNameEdit = findViewById(R.id.et_projectName);
        positionNameEdit = findViewById(R.id.et_projectPositionName);
        contentEdit = findViewById(R.id.et_workJobContent);

        startTimeView = (TextView) findView(R.id.tv_projectStartTime);
        endTimeView = (TextView) findView(R.id.tv_projectEndTime);
        itemNameView = findViewById(R.id.tv_itemName);
        contentSizeView = findViewById(R.id.tv_contentSize);
        exampleJobNameView = findViewById(R.id.tv_exampleJobName);
        exampleContentView = findViewById(R.id.tv_exampleContent);
        resumeProjectTitleView = (TextView) findView(R.id.tv_resumeProject);
        cancelView = (TextView) findViewWithClick(R.id.tv_cancel, true);

        exampleArea = findViewById(R.id.rl_exampleArea);
        findViewById(R.id.tv_showExample).setOnClickListener(this);
        findViewById(R.id.tv_cleanEdit).setOnClickListener(this);
        findViewById(R.id.tv_changeExample).setOnClickListener(this);
        findViewWithClick(R.id.tv_save, true);
        findViewWithClick(R.id.rl_projectStartTime, true);
        findViewWithClick(R.id.rl_projectEndTime, true);
        // The watcher keeps the x/500 counter current and the touch listener lets the text scroll
        // inside the ScrollView.
        contentEdit.addTextChangedListener(this);
        contentEdit.setOnTouchListener(this);

        contentEdit.setHint("你在项目中承担了哪些工作，创造了什么业绩(10-500字)");
        contentSizeView.setText("0/500");
        itemNameView.setText("项目内容");

        cancelView.setText("删  除");
        exampleArea.setVisibility(View.GONE);

        // Hard cap of 500 characters; saveProject checks only the lower bound of 10 and relies on
        // this filter for the upper one.
        InputFilter[] filters = {new InputFilter.LengthFilter(500)};
        contentEdit.setFilters(filters);
    }

    private void loadData() {
        // Null or empty means a new entry: the delete button stays hidden, the section title is
        // shown and fillFormFromJson does nothing.
        projectId = getIntent().getStringExtra("project_id");
        cancelView.setVisibility(TextUtils.isEmpty(projectId) ? View.GONE : View.VISIBLE);

        // If the raw resource is empty or does not parse, exampleArray stays null and
        // showNextExample leaves the example views blank.
        String jsonStr = FileUtils.readStream(getResources().openRawResource(R.raw.resume_project_content_exapmle));
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                exampleArray = new JSONArray(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        fillFormFromJson();
        // Shows the first example at once, so the example area already has content when it is
        // first opened.
        showNextExample();
        resumeProjectTitleView.setVisibility(TextUtils.isEmpty(projectId) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The keyboard is hidden before any action, so it does not cover a picker or dialog.
        hideKeyboard();
        switch (view.getId()) {
            case R.id.rl_projectEndTime:
                showDatePicker(endTimeView);
                break;
            case R.id.rl_projectStartTime:
                showDatePicker(startTimeView);
                break;
            case R.id.tv_cancel:
                // Deletion runs only after the user confirms; cancelling does nothing.
                final CommonHintDialog confirmDialog = new CommonHintDialog(this, "是否确定删除此信息", "确定", "取消");
                confirmDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                    @Override
                    public void onConfirm() {
                        deleteProject();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                confirmDialog.show();

                break;
            case R.id.tv_changeExample:
                showNextExample();
                break;
            case R.id.tv_cleanEdit:
                // Clearing also fires onTextChanged, which resets the counter to 0/500.
                if (contentEdit.getText() != null) contentEdit.setText("");
                break;
            case R.id.tv_save:
                saveProject();
                break;
            case R.id.tv_showExample:
                // Toggles the example area; the scroll to the bottom is posted 150 ms later so it
                // runs after the layout has made room for the area.
                exampleArea.setVisibility(exampleArea.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 150);
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final Bundle bundle;
        // Only request code 258 with RESULT_OK is handled; the returned projectContent replaces
        // the whole content field and, through the watcher, updates the counter.
        if (requestCode == 258 && resultCode == RESULT_OK) {
            bundle = data.getExtras();
            String projectContent = bundle.getString("projectContent");

            contentEdit.setText(projectContent);
        }
    }

    private void fillFormFromJson() {
        try {
            // Copies the fields of the data.project entry whose project_id equals the intent's id
            // into the form; a missing key throws and leaves the remaining fields unfilled.
            if (resumeJson != null && !TextUtils.isEmpty(projectId)) {
                JSONArray projectArray = resumeJson.getJSONObject("data").getJSONArray("project");

                for (int i = 0; i < projectArray.length(); i++) {
                    JSONObject obj = projectArray.getJSONObject(i);
                    if (obj.getString("project_id").equals(projectId)) {
                        String endTimeStr = obj.getString("end_time");
                        projectId = obj.getString("project_id");
                        resumeId = obj.getString("resume_id");
                        projectNameEdit.setText(obj.getString("project_name"));
                        positionNameEdit.setText(obj.getString("duty"));
                        startTimeView.setText(CommonUtils.getFirstSevenChars(obj.getString("start_time")));
                        Calendar c = Calendar.getInstance();
                        // Builds the current year and month as yyyy-MM; Calendar.MONTH is
                        // zero-based, so for March it is 2 and the text ends in -03, while
                        // November (10) gives -11.
                        String time = c.get(Calendar.YEAR) + (c.get(Calendar.MONTH) + 1 < 10 ? "-0" : "-") + (c.get(Calendar.MONTH) + 1);
                        // An empty end_time is shown as the current month rather than left blank,
                        // so the required end date check in saveProject passes without user input.
                        endTimeView.setText(endTimeStr.equals("") ? time : CommonUtils.getFirstSevenChars(obj.getString("end_time")));
                        contentEdit.setText(obj.getString("project_detail"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示下个示例
     */
    private void showNextExample() {
        // Cycles through the examples: with three entries the index goes 0, 1, 2 and then back to
        // 0.
        if (exampleArray != null && exampleArray.length() > 0) {
            JSONObject obj = exampleArray.optJSONObject(exampleIndex);
            exampleContentView.setText(obj.optString("job_content"));
            exampleJobNameView.setText(obj.optString("name"));
            exampleIndex++;
            if (exampleIndex == exampleArray.length()) exampleIndex = 0;
        }
    }

    /**
     * 保存项目经验
     */
    private void saveProject() {
        // Checks run in form order and stop at the first failure with a dialog, so only one
        // message is shown per save attempt.
        String content = contentEdit.getText().toString();
        String projectName = projectNameEdit.getText().toString();
        String position = positionNameEdit.getText().toString().trim();
        String startDate = startTimeView.getText().toString().trim();
        String endDate = endTimeView.getText().toString().trim();
        // The empty check uses the raw name but the 4-30 range uses the trimmed one, so a name of
        // only spaces gets the range message.
        if (projectName.equals("")) {
            showMessageDialog("请填写项目名称!");
            return;
        } else if (projectName.trim().length() < 4 || projectName.trim().length() > 30) {
            showMessageDialog("项目名称只能输入4-30个字符!");
            return;
        }
        if (TextUtils.isEmpty(position)) {
            showMessageDialog("请填写担任职位!");
            return;
        } else if (position.trim().length() < 2 || position.trim().length() > 12) {
            showMessageDialog("担任职位只能输入2-12个字符!");
            return;
        }
        if (TextUtils.isEmpty(startDate)) {
            showMessageDialog("请选择开始时间!");
            return;
        }
        if (TextUtils.isEmpty(endDate)) {
            showMessageDialog("请选择结束时间!");
            return;
        }
        // For yyyy-MM text the dash becomes 0, e.g. 2019-05 gives 2019005 and 2020-01 gives
        // 2020001, so integer order matches month order; equal months pass.
        String startDateIn = startDate.replaceAll("-", "0");
        String endDateIn = endDate.replaceAll("-", "0");
        int start = Integer.valueOf(startDateIn);
        int end = Integer.valueOf(endDateIn);
        if (start > end) {
            showMessageDialog("结束时间必须大于开始时间");
            return;
        }
        if (TextUtils.isEmpty(content)) {
            showMessageDialog("请输入项目内容");
            return;
        }
        // Length here counts untrimmed characters; the 500 limit comes from the input filter.
        if (!TextUtils.isEmpty(content) && content.length() < 10) {
            showMessageDialog("请输入10-500字的项目内容");
            return;
        }
        showLoading("保存中...");
        requestParams.clear();
        requestParams.put("part", "project");
        // The same id goes out as div_id and project_id; both are empty for a new entry.
        requestParams.put("div_id", projectId);
        requestParams.put("project_id", projectId);
        requestParams.put("resume_id", resumeId);
        // The server gets dates with day 01 appended, e.g. 2019-05 becomes 2019-05-01, while the
        // cache keeps the shown yyyy-MM text.
        requestParams.put("start_time", startDate + "-01");
        requestParams.put("end_time", endDate + "-01");
        requestParams.put("duty", position);
        requestParams.put("project_name", projectName);
        requestParams.put("project_detail", content);
        requestParams.put("main_duty", "");
        ApiClient.post(this, "save_resume", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getBoolean("success")) {//保存成功
                        // A new entry takes data.project_id from the response before the cache is
                        // updated, so the appended cache entry carries it; a missing field lands
                        // in the catch and is reported as a save failure.
                        if (TextUtils.isEmpty(projectId)) {
                            projectId = obj.getJSONObject("data").getString("project_id");
                            updateLocalCache(1);
                        } else {
                            updateLocalCache(2);
                        }
                        // RESULT_OK tells the calling screen that the resume changed.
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

    @Override
    public void onBackClick() {
        super.onBackClick();
        // The title-bar back button goes through the same confirm dialog as the system back key.
        onBackPressed();
    }

    //删除项目经验
    private void deleteProject() {
        // Reached only after confirmation from the delete button, which is hidden for new entries.
        showLoading("删除中...");
        requestParams.clear();
        requestParams.put("part", "project");
        requestParams.put("div_id", projectId);

        ApiClient.post(this, "delete_resume", requestParams, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getBoolean("success")) {//删除成功
                        updateLocalCache(3);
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
     * @param actionType 动作 1 添加  2 修改  3 删除
     */
    private void updateLocalCache(int actionType) {
        // Copies a successful server change into the cached resume and saves the whole JSON back;
        // with no cached resume nothing is written. Adding appends a new object, modifying
        // rewrites the first entry with the same project_id, and deleting rebuilds the array
        // without every entry of that id.
        try {
            if (resumeJson != null) {
                JSONArray projectArray = resumeJson.getJSONObject("data").getJSONArray("project");

                if (actionType == 1) {
                    JSONObject projectObj = new JSONObject();
                    fillJsonFromForm(projectObj);
                    projectArray.put(projectObj);
                } else if (actionType == 2) {
                    for (int i = 0; i < projectArray.length(); i++) {
                        JSONObject projectObj = projectArray.getJSONObject(i);
                        if (projectObj.getString("project_id").equals(projectId)) {
                            fillJsonFromForm(projectObj);
                            break;
                        }
                    }
                } else if (actionType == 3) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < projectArray.length(); i++) {
                        JSONObject projectObj = projectArray.getJSONObject(i);
                        if (!projectObj.getString("project_id").equals(projectId)) {
                            array.put(projectObj);
                        }
                    }
                    // The filtered array replaces data.project as a whole.
                    resumeJson.getJSONObject("data").put("project", array);
                }

                // Persists the entire resume JSON, not only the project list.
                dataRepository.saveBasicInfo(resumeJson.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same keys that saveProject sends, but with dates as shown (yyyy-MM) and the
     * content untrimmed.
     */
    private void fillJsonFromForm(JSONObject jsonObject) throws JSONException {
        jsonObject.put("project_id", projectId);
        jsonObject.put("resume_id", resumeId);
        jsonObject.put("start_time", startTimeView.getText().toString());
        jsonObject.put("end_time", endTimeView.getText().toString());
        jsonObject.put("duty", positionNameEdit.getText().toString());
        jsonObject.put("project_name", projectNameEdit.getText().toString());
        jsonObject.put("project_detail", contentEdit.getText().toString());
        jsonObject.put("main_duty", "");
    }

    private void showDatePicker(TextView textView) {
        int type = 2;
        String time = textView.getText().toString().trim();
        // A 至今 value cannot seed the picker, so it is replaced by a year-month string built from
        // the current Calendar.
        if (textView.getText().toString().trim().equals("至今")) {
            Calendar c = Calendar.getInstance();
            time = c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH);
        }
        OptionPicker.getInstance().showDatePicker(this, textView, time, type, "2", "");
    }

    /**
     * 返回键弹框（编辑操作）
     */
    @Override
    public void onBackPressed() {
        // Does not call super: the screen closes only when the user confirms leaving.
        final CommonHintDialog dialog = new CommonHintDialog(this, "您正在修改，是否直接退出");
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

    /**
     * 当editText里面的文字超出edittext的显示范围时，滚动editText里面的内容时引起scrollview的滚动效果
     */
    private boolean isEditTextScrollable(EditText mEditText) {
        // With a layout height of 600 and a visible height of 400 the difference is 200 and any
        // scrollY gives true; when the text is shorter than the field the difference is negative,
        // scrollY is 0 and the result is false.
        int scrollY = mEditText.getScrollY();
        int scrollRange = mEditText.getLayout().getHeight();
        int scrollExtent = mEditText.getHeight() - mEditText.getCompoundPaddingTop() - mEditText.getCompoundPaddingBottom();
        int scrollDifference = scrollRange - scrollExtent;

        if (scrollDifference == 0) {
            return false;
        }

        return (scrollY > 0) || (scrollY < scrollDifference - 1);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Counts the current text, e.g. 37 characters show 37/500.
        contentSizeView.setText(s.length() + "/500");
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While the text can scroll, the parents are asked not to intercept touches so a drag
        // scrolls the field rather than the ScrollView; the request is released on ACTION_UP.
        if (isEditTextScrollable(contentEdit)) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        // Returning false keeps the normal EditText touch handling.
        return false;
    }
}
