/*
 * Lets the user build a list of work-experience entries, each added or edited in a separate edit
 * screen and returned here, where it replaces, removes or appends an entry in the in-memory JSON
 * array workList before the list views are rebuilt. Entries are shown as text rows or voice rows
 * depending on is_voice. Saving first gathers the voice paths of voice entries; if there are any,
 * an upload token is requested, each file is uploaded and the handler counts the replies. Only
 * when every upload succeeds are local paths rewritten to remote addresses and the array posted as
 * save_resume_json. Back and skip both go through a confirm dialog.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.QiniuUpload;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 创建工作经历 activity
 */
public class BlueResumeCreateWorkActivity extends BaseActivity {

    private RelativeLayout noDataLayout;    // 显示无数据
    private LinearLayout workAddLayout;     // 工作经历条目的容器
    private LinearLayout workHaveDataLayout;
    private TextView saveNextButton;        // 保存并继续

    private JSONArray workList = new JSONArray();           // 工作经历集合
    /**
     * Shared request map, cleared and refilled both for launching the edit screen and for the save
     * request, so its contents are only meaningful right after being filled.
     */
    private HashMap<String, String> params = new HashMap<>();
    /**
     * Filled by collectVoiceFiles; each path is removed when its upload reports status 200, and
     * saving continues only once the list is empty.
     */
    private List<String> pendingFiles = new ArrayList<>();  // 用来存放临时要上传的语音的路径
    private String token;               // 获取到的token
    /**
     * Set to the number of pending files before uploads start and decremented once per reply
     * whatever the result, so reaching zero means every upload has answered.
     */
    private int pendingUploadCount = 0; // 等待上传的数量

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_blue_resume_create_work);

        initViews();
        // Must run after initViews, because updateViewState works on the views found there.
        initData();

    }

    /**
     * 初始化控件
     */
    private void initViews() {
        initTitleBar();
        setTitle2("工作经历");
        noDataLayout = (RelativeLayout) findView(R.id.rl_workNoData);
        workAddLayout = (LinearLayout) findView(R.id.ll_addWokeDate);
        workHaveDataLayout = (LinearLayout) findView(R.id.ll_workHaveData);
        saveNextButton = (TextView) findView(R.id.tv_saveWorkAndNext);
        saveNextButton.setOnClickListener(this);
        findView(R.id.rl_addWork).setOnClickListener(this);
        findView(R.id.ll_addMoreWorkExperience).setOnClickListener(this);
        findView(R.id.tv_skip).setOnClickListener(this);

    }

    /**
     * 初始化数据
     */
    private void initData() {
        updateViewState();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.rl_addWork:   // 添加工作经历 无数据时候点击
                // The add and edit paths share request code 0x101; onActivityResult tells them
                // apart by whether the returned workId matches an existing entry.
                CommonUtils.launchActivityForResult(this, BlueResumeEditWorkActivity.class, 0x101);
                break;
            case R.id.ll_addMoreWorkExperience: // 添加工作经历 有数据时候点击
                CommonUtils.launchActivityForResult(this, BlueResumeEditWorkActivity.class, 0x101);
                break;
            case R.id.tv_saveWorkAndNext: // 保存并继续
                // Saving only acts when the data layout is visible, which updateViewState sets
                // only when workList holds at least one entry.
                if (workHaveDataLayout.getVisibility() == View.VISIBLE) {
                    showLoading("上传中...");
                    collectVoiceFiles();
                    // With no voice files there is nothing to upload, so the list is posted at
                    // once; otherwise the token reply arrives in the handler as message 3.
                    if (pendingFiles != null && pendingFiles.size() == 0) {// 没有语音
                        saveResume();
                    } else {
                        // 如果有语音，先获取token
                        QiniuUpload.fetchUploadToken(this, handler);
                    }
                }
                break;
            case R.id.tv_skip:  // 点击 跳过
                showExitConfirm(true);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both extras must be non-empty or the list is left as it is, though the views are still
        // rebuilt below.
        if (requestCode == 0x101 && resultCode == RESULT_OK) {// 工作经历 返回
            try {
                String workObject = data.getStringExtra("workObject");
                String workId = data.getStringExtra("workId");
                if (!TextUtils.isEmpty(workObject) && !TextUtils.isEmpty(workId)) {
                    JSONArray workNewArray = new JSONArray();
                    JSONObject currentWorkJsonObject = null;
                    boolean hasAddNew = true;
                    // When workObject is "666" no object is parsed, so the loop drops the entry
                    // whose work_id matches and nothing is appended. Example with ids A, B, C:
                    // returning B with "666" gives A, C; returning B with an object gives A, B', C
                    // in the same position; returning D with an object gives A, B, C, D.
                    if (!workObject.equals("666")) {
                        currentWorkJsonObject = new JSONObject(workObject);
                    }
                    int workListLength = workList.length();
                    for (int i = 0; i < workListLength; i++) {
                        JSONObject jsonObject = workList.optJSONObject(i);
                        // getString throws if an entry lacks work_id; the catch below then skips
                        // the refresh as well.
                        String WorkId = jsonObject.getString("work_id");
                        if (WorkId.equals(workId)) {
                            if (!workObject.equals("666")) {
                                workNewArray.put(currentWorkJsonObject);
                            }
                            hasAddNew = false;
                        } else {
                            workNewArray.put(jsonObject);
                        }
                    }
                    if (hasAddNew && !workObject.equals("666")) {
                        workNewArray.put(currentWorkJsonObject);
                    }
                    workList = null;
                    // A new array is built instead of editing workList in place, so order is kept
                    // and a replaced entry stays where it was.
                    workList = workNewArray;
                }

                refreshWorkList();
            } catch (Exception e) {
                e.getLocalizedMessage();
            }

        }
    }

    /**
     * 处理跟新view状态
     */
    private void updateViewState() {
        // 判断处理显示哪个view
        noDataLayout.setVisibility(workList.length() > 0 ? View.GONE : View.VISIBLE);
        // The two layouts are always opposite: one shows for an empty list and the other for a
        // non-empty one.
        workHaveDataLayout.setVisibility(workList.length() > 0 ? View.VISIBLE : View.GONE);
        // The button only looks enabled when there is data, matching the visibility check in
        // onClick.
        saveNextButton.setBackgroundDrawable(getResources().getDrawable(workList.length() > 0 ? R.drawable.common_submit_btn_click_style : R.drawable.shape_solid_f1f1f1_corners2));
        saveNextButton.setTextColor(Color.parseColor(workList.length() > 0 ? "#ffffff" : "#cccccc"));

    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        // Going back from the title bar asks for confirmation the same way as the hardware back
        // key.
        showExitConfirm(false);
    }

    /**
     * 刷新Work列表
     */
    private void refreshWorkList() {
        try {
            // All rows are cleared and rebuilt from workList each time, so the views never hold
            // state of their own.
            workAddLayout.removeAllViews();
            updateViewState();
            for (int i = 0; i < workList.length(); i++) {
                JSONObject jsonObject = workList.optJSONObject(i);
                // Only the string "1" marks a voice entry; any other value or a missing key is
                // shown as a text row.
                boolean is_voice = jsonObject.optString("is_voice").equals("1");
                View workItemView = null;
                if (is_voice) {
                    workItemView = createVoiceItemView(jsonObject);
                } else {
                    workItemView = createTextItemView(jsonObject);
                }
                // A builder returns null when the entry's data could not be read, and that entry
                // is simply not shown.
                if (workItemView != null) {
                    workAddLayout.addView(workItemView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 生成一个语音条目
     *
     * @param jsonObject 条目
     */
    private View createVoiceItemView(final JSONObject jsonObject) {
        View workItemView = null;
        try {
            workItemView = LayoutInflater.from(this).inflate(R.layout.activity_blue_resume_work_voice_item, null);
            TextView workTimeText = (TextView) workItemView.findViewById(R.id.tv_workTime);
            TextView voiceTimeText = (TextView) workItemView.findViewById(R.id.tv_voiceTime);
            RelativeLayout voiceAnimationLayout = (RelativeLayout) workItemView.findViewById(R.id.rl_voiceAnimation);
            // The delete control is hidden here; deleting is reached through the edit screen
            // instead.
            workItemView.findViewById(R.id.tv_voiceDelete).setVisibility(View.GONE);

            // 计算语音长度
            String voiceUrlOriginal = jsonObject.optJSONArray("content_voice").optString(0);
            // Voice strings have the form path##seconds, so the duration is the text after the
            // last "##"; for example "a.amr##12" shows 12". A value that is not a number throws
            // and the row is dropped.
            String voiceTimeStr = voiceUrlOriginal.substring(voiceUrlOriginal.lastIndexOf("##") + 2, voiceUrlOriginal.length());
            int voiceTime = Integer.valueOf(voiceTimeStr);
            voiceTimeText.setText(voiceTime + "\"");
            // 计算显示语音长条的长度
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) voiceAnimationLayout.getLayoutParams();
            DisplayMetrics displayMetrics = CommonUtils.getDisplayMetrics(this);
            int appWidth = displayMetrics.widthPixels;
            // Bar width grows with duration between a quarter and a half of the screen width. With
            // a 1080 px screen: 5 s or less gives 270, 10 s gives 1080/60*5 + 270 = 360, and 20 s
            // or more gives 540.
            if (voiceTime >= 20) {
                layoutParams.width = appWidth / 2;
            } else if (voiceTime <= 5) {
                layoutParams.width = appWidth / 4;
            } else {
                layoutParams.width = appWidth / 60 * (voiceTime - 5) + appWidth / 4;
            }
            voiceAnimationLayout.setLayoutParams(layoutParams);


            final String workId = jsonObject.optString("work_id");
            String start_time = jsonObject.optString("start_time");
            // Dates are cut to their first seven characters, and an empty end date is shown as
            // "至今".
            String end_time = jsonObject.optString("end_time");
            // 设置数据
            workTimeText.setText(CommonUtils.getFirstSevenChars(start_time) + " - " + (CommonUtils.getFirstSevenChars(end_time).equals("") ? "至今" : CommonUtils.getFirstSevenChars(end_time)));

            workItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {   // 跳转至 工作经历编辑页面
                    // The entry's id and its full JSON are passed to the edit screen, which
                    // returns the same workId so onActivityResult can replace this entry.
                    params.clear();
                    params.put("is_voice", "1");
                    params.put("work_id", workId);
                    params.put("workObject", jsonObject.toString());
                    CommonUtils.launchActivityWithParamsForResult(BlueResumeCreateWorkActivity.this, BlueResumeEditWorkActivity.class, params, 0x101);
                }
            });
        } catch (Exception e) {
            e.getLocalizedMessage();
            return null;
        }
        return workItemView;
    }

    /**
     * 生成一个文字条目
     *
     * @param jsonObject 条目
     */
    private View createTextItemView(final JSONObject jsonObject) {
        View workItemView = null;
        try {
            workItemView = LayoutInflater.from(this).inflate(R.layout.activity_blue_resume_work_text_item, null);
            TextView tv1 = (TextView) workItemView.findViewById(R.id.tv_1);
            TextView tv2 = (TextView) workItemView.findViewById(R.id.tv_2);
            TextView tv3 = (TextView) workItemView.findViewById(R.id.tv_3);

            final String workId = jsonObject.optString("work_id");
            String start_time = jsonObject.optString("start_time");
            String end_time = jsonObject.optString("end_time");
            String station = jsonObject.optString("station");
            // Unlike the opt calls above, getString throws when company_name is missing, so such
            // an entry gets no row.
            String companyName = (jsonObject.getString("company_name"));
            // 设置数据
            String tv1Text = CommonUtils.getFirstSevenChars(start_time) + " - " + (CommonUtils.getFirstSevenChars(end_time).equals("") ? "至今" : CommonUtils.getFirstSevenChars(end_time));
            // Position and company are joined as HTML so the two parts can be shown in different
            // colours in a single TextView.
            Spanned tv2Text = Html.fromHtml("<font color=#2b3233>" + station + "</font>" + "  " + "<font color=#797e80> | </font>" + companyName);
            tv1.setText(tv1Text);
            tv2.setText(tv2Text);
            tv3.setVisibility(View.GONE);

            workItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {   // 跳转至 工作经历编辑页面
                    params.clear();
                    params.put("is_voice", "0");
                    params.put("work_id", workId);
                    params.put("workObject", jsonObject.toString());
                    CommonUtils.launchActivityWithParamsForResult(BlueResumeCreateWorkActivity.this, BlueResumeEditWorkActivity.class, params, 0x101);
                }
            });
        } catch (Exception e) {
            e.getLocalizedMessage();
            return null;
        }
        return workItemView;
    }

    /**
     * super is not called, so the screen only closes through the confirm dialog's finish().
     */
    @Override
    public void onBackPressed() {
        // 拦截返回，弹出确认对话框
        showExitConfirm(false);
    }

    /**
     * 保存简历
     */
    private void saveResume() {
        // By this point any uploads have succeeded; encodeVoiceUrls rewrites the voice paths
        // inside workList in place before the array is serialized.
        if (workList != null && workList.length() > 0) {    // 有数据的时候，才会走保存逻辑
            // 上传成功，组装数据
            encodeVoiceUrls();
            // 保存
            try {
                JSONObject mJsonObject = new JSONObject();
                mJsonObject.put("work", workList);
                params.clear();
                params.put("json", mJsonObject.toString());
            } catch (JSONException e) {
                finishLoading("保存失败", false, false);
                e.printStackTrace();
            }
            ApiClient.request(this, "save_resume_json", params, new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        // The flow continues to the album screen only on success; otherwise the
                        // loading state is dismissed and the server's msg is shown, leaving the
                        // user here to retry.
                        if (jsonObj.getBoolean("success")) {
                            dismissLoading();
                            ToastUtils.showToast("保存成功...");
                            // The album screen is told which screen opened it through the
                            // comeFromThatActivity extra.
                            CommonUtils.launchActivityWithExtra(BlueResumeCreateWorkActivity.this, UploadAlbumActivity.class, "comeFromThatActivity", BlueResumeCreateWorkActivity.class.getSimpleName());
                            finish();
                        } else {
                            dismissLoading();
                            ToastUtils.showToast(jsonObj.optString("msg"));
                        }
                    } catch (JSONException e) {
                        finishLoading("保存失败", false, false);
                        e.getLocalizedMessage();
                    }
                }
            });
        }
    }

    /**
     * 退出确认
     * @param goNext true 去下一页   false 当前页面关闭
     */
    private void showExitConfirm(final boolean goNext) {
        // With unsaved entries the message warns that they will be lost, worded for skip or for
        // exit according to goNext.
        if (workList != null && workList.length() > 0) { // 弹出对话框
            String showMessage = goNext ? "工作经历未保存，是否直接跳过" : "工作经历未保存，是否直接退出";
            CommonHintDialog commonHintDialog = new CommonHintDialog(this, showMessage);
            commonHintDialog.show();
            commonHintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                @Override
                public void onConfirm() {   // 确认 直接退出 或者 跳过
                    if (goNext) {
                        CommonUtils.launchActivityWithExtra(BlueResumeCreateWorkActivity.this, UploadAlbumActivity.class, "comeFromThatActivity", BlueResumeCreateWorkActivity.class.getSimpleName());
                    }
                    finish();
                }

                @Override
                public void onCancel() {

                }
            });
        } else {    // 直接退出或者 下一步
            // With an empty list the message mentions only exiting, but confirming still opens the
            // album screen when goNext is true.
            CommonHintDialog commonHintDialog = new CommonHintDialog(this, "您尚未创建工作经历，是否直接退出");
            commonHintDialog.show();
            commonHintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                @Override
                public void onConfirm() {   // 确认 直接退出 或者 跳过
                    if (goNext) {
                        CommonUtils.launchActivityWithExtra(BlueResumeCreateWorkActivity.this, UploadAlbumActivity.class, "comeFromThatActivity", BlueResumeCreateWorkActivity.class.getSimpleName());
                    }
                    finish();
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }


    /**
     * =====================================上传语音部分====================================================
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle data;
            switch (msg.what) {
                // Message 3 carries the upload token; an empty token ends the save attempt with an
                // error toast.
                case 3: // 获取到token
                    data = msg.getData();
                    token = data.getString("token");

                    if (!TextUtils.isEmpty(token)) {
                        uploadVoiceFiles();
                    } else {
                        dismissLoading();
                        ToastUtils.showToast("保存失败，请稍后重试!");
                    }
                    break;
                case 1: // 单个语音上传结束
                    // Message 1 is one finished upload; the counter is reduced before checking the
                    // status so failed uploads also count as answered.
                    pendingUploadCount--;
                    data = msg.getData();
                    String statusCode = data.getString("statusCode");
                    String videoUrl = data.getString("url");
                    if (!TextUtils.isEmpty(statusCode)) {
                        if (statusCode.equals("200")) {// 上传成功
                            // The returned url is matched by value against pendingFiles, so only a
                            // successful upload removes its path.
                            pendingFiles.remove(videoUrl);
                        }
                    }
                    // The decision is made once, after the last reply: an empty list means every
                    // file succeeded and saving continues, anything left means at least one
                    // failed.
                    if (pendingUploadCount == 0) {
                        if (pendingFiles.size() == 0) {// 全部上传
                            // 进行下一步
                            saveResume();
                        } else {
                            dismissLoading();
                            ToastUtils.showToast("保存失败，请稍后重试!");
                        }
                    }
                    break;
            }
            return true;
        }
    });


    /**
     * 上传语音文件
     */
    private void uploadVoiceFiles() {
        // The counter is set before any upload starts so no early reply can bring it to zero too
        // soon.
        pendingUploadCount = pendingFiles.size();
        for (int i = 0; i < pendingFiles.size(); i++) {
            // Every upload reports back to the same handler with message code 1.
            QiniuUpload.fetchUrl(pendingFiles.get(i), token, handler, 1);
        }
    }

    /**
     * 收集语音文件
     */
    private void collectVoiceFiles() {

        for (int i = 0; i < workList.length(); i++) {
            JSONObject workItem = workList.optJSONObject(i);
            if (workItem.optString("is_voice").equals("1")) {
                // 公司语音
                JSONArray company_voice = workItem.optJSONArray("company_voice");
                // Only the first company voice of an entry is collected, while every content voice
                // is.
                pendingFiles.add(company_voice.optString(0));
                // 内容语音
                JSONArray content_voice = workItem.optJSONArray("content_voice");
                for (int j = 0; j < content_voice.length(); j++) {
                    pendingFiles.add(content_voice.optString(j));
                }
            }
        }
    }

    /**
     * 把条目中的本地语音路径替换为上传后的地址
     */
    private void encodeVoiceUrls() {
        try {
            for (int i = 0; i < workList.length(); i++) {
                JSONObject workItem = workList.optJSONObject(i);
                if (workItem.optString("is_voice").equals("1")) {
                    // 公司语音
                    JSONArray company_voice = new JSONArray();
                    // Mirrors collectVoiceFiles: the first company voice and all content voices
                    // are converted, and each array is replaced by a new one holding the results.
                    String unEncodeVoice = workItem.optJSONArray("company_voice").optString(0);
                    String oneCompanyVoice = buildVoiceUrl(unEncodeVoice);
                    company_voice.put(oneCompanyVoice);
                    // 内容语音
                    JSONArray json = new JSONArray();
                    JSONArray content_voice = workItem.optJSONArray("content_voice");
                    for (int j = 0; j < content_voice.length(); j++) {
                        String oneVoice = buildVoiceUrl(content_voice.optString(j));
                        json.put(oneVoice);
                    }
                    // put overwrites the old arrays on the same JSONObject held by workList, so
                    // the change is seen by saveResume without reassigning anything.
                    workItem.put("company_voice", company_voice);
                    workItem.put("content_voice", json);
                }
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * 本地语音路径转换为上传后的地址，保留 ##时长 后缀
     *
     * @param localVoice 语音路径（带 ##时长）
     */
    private String buildVoiceUrl(String localVoice) {
        String voiceUrl = localVoice;
        // Only paths under the local voice directory are rewritten; voices that already hold a
        // remote address pass through unchanged.
        if (voiceUrl.contains(AppPaths.voiceDir)) {
            String voiceTime = voiceUrl.substring(voiceUrl.lastIndexOf("##") + 2, voiceUrl.length());
            // Keeps only the file name between the last "/" and the last "##"; for example
            // ".../voice/a.amr##12" becomes "a.amr", and the base address and "##12" are then
            // added around it.
            voiceUrl = voiceUrl.substring(voiceUrl.lastIndexOf("/") + 1, voiceUrl.lastIndexOf("##"));
            voiceUrl = "http://video.jobsite.example/" + voiceUrl + "##" + voiceTime;
        }
        return voiceUrl;
    }

}
