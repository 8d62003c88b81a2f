/*
 * Edits one work-experience entry of a resume, either as typed text (company, position, content)
 * or as voice clips: one clip for the company and up to three for the job content. Clips are
 * recorded by press-and-hold on two record buttons, kept as "path##seconds" strings, and shown as
 * playable bars whose width grows with the clip's duration. Saving checks the dates and fields,
 * then either posts to the server when whichPage names one of the two edit pages, or hands the
 * entry back to the caller as JSON in the result intent. A server save first uploads newly
 * recorded files: it fetches a token, then collects per-file results on messageHandler before
 * sending the form. After a server save or delete, the cached resume JSON is patched to match.
 */
package com.app.huibo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.app.huibo.utils.OptionPicker;
import com.app.huibo.utils.PermissionManager;
import com.app.huibo.utils.QiniuUpload;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.utils.VoiceRecorderPlayer;
import com.app.huibo.widget.CommonHintDialog;
import com.tencent.imsdk.TIMSoundElem;
import com.yanzhenjie.permission.Permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, touch, recorder-timeout, recorder-error and permission listener, so all
 * user input and recorder events end up in the methods below.
 */
public class BlueResumeEditWorkActivity extends BaseActivity implements View.OnTouchListener, PermissionManager.PermissionCallback, VoiceRecorderPlayer.OnTimeLimitListener, VoiceRecorderPlayer.OnRecordErrorListener {

    private RelativeLayout recordSignLayout;
    private RelativeLayout voiceAnimationLayout;
    private RelativeLayout stationNameLayout;
    private RelativeLayout endTimeLayout;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView cancelHintText;
    private TextView voiceTimeText;
    private TextView deleteText;
    private TextView saveText;
    private LinearLayout textStyleLayout;
    private LinearLayout voiceStyleLayout;
    private LinearLayout voiceItemLayout;
    private LinearLayout companyRecordLayout;
    private LinearLayout contentVoiceContainer;
    private LinearLayout contentRecordLayout;
    private ImageView recordWaveImage;
    private ImageView recordAnimationImage;
    private ImageView cancelRecordImage;
    private ImageView voiceAnimationImage;
    private EditText companyEdit;
    private EditText contentEdit;
    private EditText stationNameEdit;
    /**
     * Fetched lazily on the first long press and reused for every later one.
     */
    private Vibrator vibrator = null;
    /**
     * Job-content clips as "path##seconds" entries, either local file paths or remote URLs; at
     * most three, since the record row is hidden once the list reaches three.
     */
    private List<String> contentVoices = new ArrayList<>();
    /**
     * The single company clip in the same "path##seconds" form, or "" when none is recorded.
     */
    private String companyVoice = "";
    private String workId = "";
    /**
     * "1" for voice mode and "0" for text mode, sent to the server as is_voice; setVoiceMode keeps
     * it in step with which layout is visible.
     */
    private String isVoice = "0";
    /**
     * Only the values ResumeEditActivity_EditWork and BlueResumeEditActivity_EditWork switch
     * saving, deleting and upload tracking to the server path; any other value returns the entry
     * through the result intent.
     */
    private String whichPage = "";
    private String resumeId = "";
    private String uploadToken;
    /**
     * Local clips recorded here that still need uploading; an entry is removed when its clip is
     * deleted or when its upload reports status "200".
     */
    private List<String> pendingUploadPaths = new ArrayList<>();
    /**
     * Countdown of uploads still running; set to the full list size before the first upload
     * starts.
     */
    private int pendingUploads = 0;

    /**
     * Set by onTimeout so that the finger release which follows neither stops nor stores the
     * over-long recording.
     */
    private boolean overLimit = false;
    /**
     * True only between the delayed long-press message starting the recorder and the finger
     * release or a recorder error.
     */
    private boolean recording = false;

    /**
     * Y position of ACTION_DOWN, used to measure how far the finger slid upward.
     */
    private float downY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blue_resume_edit_work);
        initViews();
        // Runs after initViews because loadData fills the views it looked up.
        loadData();
    }

    private void initViews() {
        initTitleBar();
        setTitle2("工作经历");
        setRightTextWithVisibility(false, "保存");

        startTimeText = (TextView) findView(R.id.tv_blueWorkStartTime);
        endTimeText = (TextView) findView(R.id.tv_blueWorkEndTime);
        textStyleLayout = (LinearLayout) findView(R.id.ll_resumeWorkTextStyle);
        voiceStyleLayout = (LinearLayout) findView(R.id.ll_resumeWorkVoiceStyle);
        recordSignLayout = (RelativeLayout) findView(R.id.rl_centerVoiceRecordSign);
        recordWaveImage = (ImageView) findView(R.id.iv_recordHuaTong);
        recordAnimationImage = (ImageView) findView(R.id.iv_recordAnimation);
        cancelRecordImage = (ImageView) findView(R.id.iv_cancelRecord);
        cancelHintText = (TextView) findView(R.id.tv_move_up_to_cancle_text);
        voiceItemLayout = (LinearLayout) findView(R.id.ll_voiceItem);
        companyRecordLayout = (LinearLayout) findView(R.id.ll_voiceCompanyRecord);
        contentVoiceContainer = (LinearLayout) findView(R.id.ll_addVoiceWorkContent);
        contentRecordLayout = (LinearLayout) findView(R.id.ll_voiceRecordWorkContent);
        voiceAnimationImage = (ImageView) findView(R.id.iv_voiceAnimation);
        voiceAnimationLayout = (RelativeLayout) findView(R.id.rl_voiceAnimation);
        voiceTimeText = (TextView) findView(R.id.tv_voiceTime);
        stationNameLayout = (RelativeLayout) findView(R.id.rl_blueWorkStationName);
        companyEdit = (EditText) findView(R.id.et_workTextCompany);
        contentEdit = (EditText) findView(R.id.et_workTextContent);
        stationNameEdit = (EditText) findView(R.id.et_blueWorkStationName);
        deleteText = (TextView) findView(R.id.tv_skip);
        saveText = (TextView) findView(R.id.tv_saveWorkAndNext);
        endTimeLayout = (RelativeLayout) findView(R.id.rl_blueWorkEndTime);

        // These views and the ones passed to findViewWithClick are handled by onClick below.
        voiceAnimationLayout.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        endTimeLayout.setOnClickListener(this);
        findView(R.id.tv_voiceDelete).setOnClickListener(this);
        saveText.setOnClickListener(this);

        findViewWithClick(R.id.rl_blueWorkStartTime, true);
        findViewWithClick(R.id.iv_changeCompanyVoice, true);
        findViewWithClick(R.id.iv_changeWorkContentVoice, true);
        findViewWithClick(R.id.iv_changeCompanyText, true);
        findViewWithClick(R.id.iv_changeWorkContentText, true);
        // Press-and-hold on either record button is handled in onTouch; the view id tells
        // onVoiceRecorded which field the clip belongs to.
        findView(R.id.tv_voiceCompanyRecord).setOnTouchListener(this);
        findViewWithClick(R.id.tv_voiceRecordWorkContent, true).setOnTouchListener(this);

        companyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        deleteText.setText("删除");
        saveText.setText("保存");
        saveText.setBackgroundDrawable(getResources().getDrawable(R.drawable.common_submit_btn_click_style));
        saveText.setTextColor(Color.parseColor("#ffffff"));
    }

    private void loadData() {
        // Clears clips left from an earlier fill, so loading again cannot duplicate the content
        // clips.
        contentVoiceContainer.removeAllViews();
        contentVoices.clear();
        HashMap<String, String> map = CommonUtils.getParamMap(this);

        whichPage = CommonUtils.getMapValue(map, "whichPage");
        workId = CommonUtils.getMapValue(map, "work_id");

        // A non-empty work id means an existing entry is being edited; it gets a delete button and
        // its fields are filled from the passed JSON.
        if (!TextUtils.isEmpty(workId)) {
            resumeId = CommonUtils.getMapValue(map, "resume_id");
            isVoice = CommonUtils.getMapValue(map, "is_voice");
            deleteText.setVisibility(View.VISIBLE);
            fillWorkData(CommonUtils.getMapValue(map, "workObject"));
        } else {
            // New entries start in the voice layout with the delete button hidden.
            setVoiceMode(true);
            deleteText.setVisibility(View.GONE);
        }

        // Registers this activity on the shared recorder and permission helpers so their timeout,
        // error and permission callbacks reach it.
        VoiceRecorderPlayer.getInstance().setTimeoutListener(this);
        VoiceRecorderPlayer.getInstance().setErrorListener(this);
        PermissionManager.getInstance().setCallback(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_blueWorkStartTime:
                // The picker writes the chosen date straight into the text view, which saveWork
                // later reads back.
                OptionPicker.getInstance().showDatePicker(this, startTimeText, 2, "2", "");
                break;

            case R.id.rl_blueWorkEndTime:
                // Unlike the start picker, the end picker also offers 至今, which saveWork treats as
                // the current month.
                OptionPicker.getInstance().showDatePicker(this, endTimeText, "", 2, "2", "至今", "");
                break;

            case R.id.iv_changeCompanyText:
            // Both text icons switch to the voice layout and both voice icons to the text layout,
            // in each case through setVoiceMode.
            case R.id.iv_changeWorkContentText:
                hideKeyboard();
                setVoiceMode(true);
                break;

            case R.id.iv_changeCompanyVoice:
            case R.id.iv_changeWorkContentVoice:
                setVoiceMode(false);
                break;

            case R.id.rl_voiceAnimation:
                if (!TextUtils.isEmpty(companyVoice)) {
                    // Strips the "##seconds" suffix: "/x/a.amr##12" plays "/x/a.amr".
                    String str = companyVoice.substring(0, companyVoice.lastIndexOf("##"));
                    VoiceRecorderPlayer.getInstance().play(this, str, voiceAnimationImage, 4);
                }
                break;

            case R.id.tv_skip:
                // The delete only runs after the user confirms in the dialog; cancel does nothing.
                CommonHintDialog dialog = new CommonHintDialog(this, "您确定删除整个工作经历吗");
                dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                    @Override
                    public void onConfirm() {
                        deleteWork();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();
                break;

            case R.id.tv_saveWorkAndNext:
                saveWork();
                break;

            case R.id.tv_voiceDelete:
                // The clip also leaves the pending-upload list, so a deleted recording is never
                // uploaded.
                updatePendingUpload(false, companyVoice);
                companyVoice = "";
                companyRecordLayout.setVisibility(View.VISIBLE);
                voiceItemLayout.setVisibility(View.GONE);
                break;
        }
    }

    private void fillWorkData(String workObject) {
        try {
            // Only entries with both an id and stored JSON are filled; otherwise the views keep
            // their defaults.
            if (TextUtils.isEmpty(workId) || TextUtils.isEmpty(workObject)) {
                return;
            }

            JSONObject jsonObject = new JSONObject(workObject);
            String endTime = jsonObject.optString("end_time");
            // An empty stored end_time means the job is ongoing, so 至今 is shown; saves write it
            // back as an empty end_time.
            endTimeText.setText(endTime.equals("") ? "至今" : CommonUtils.getFirstSevenChars(endTime));
            startTimeText.setText(CommonUtils.getFirstSevenChars(jsonObject.optString("start_time")));

            if (isVoice.equals("1")) {
                // Voice entries read the first company clip and every content clip; if either
                // array is missing, the null access throws and the catch below abandons the rest
                // of the fill, including the mode switch.
                companyVoice = jsonObject.optJSONArray("company_voice").optString(0);
                showCompanyVoice();

                JSONArray workVoice = jsonObject.optJSONArray("content_voice");
                for (int i = 0; i < workVoice.length(); i++) {
                    contentVoices.add(workVoice.optString(i));
                }
                // With three clips the record row is hidden, which caps recording at three content
                // clips.
                if (contentVoices.size() == 3) {
                    contentRecordLayout.setVisibility(View.GONE);
                } else {
                    contentRecordLayout.setVisibility(View.VISIBLE);
                }

                refreshContentVoices();

            } else {
                contentEdit.setText(jsonObject.optString("work_content"));
                companyEdit.setText(jsonObject.optString("company_name"));
                stationNameEdit.setText(jsonObject.optString("station"));
            }

            // Applied last, so the layout matches the stored mode once the fields are filled.
            setVoiceMode(isVoice.equals("1"));

        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    private void setVoiceMode(boolean isVoice) {
        // Turning voice on hides both the text fields and the position row, since voice entries
        // have no typed position.
        this.isVoice = isVoice ? "1" : "0";
        voiceStyleLayout.setVisibility(isVoice ? View.VISIBLE : View.GONE);
        textStyleLayout.setVisibility(isVoice ? View.GONE : View.VISIBLE);
        stationNameLayout.setVisibility(isVoice ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        confirmExit();
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
    }

    private void saveWork() {
        try {
            // Checks run in order and the first failure shows its hint and stops the save.
            String startTime = startTimeText.getText().toString();
            String endTime = endTimeText.getText().toString();
            String stationName = stationNameEdit.getText().toString();
            String company = companyEdit.getText().toString();

            if (TextUtils.isEmpty(startTime)) {
                showHintDialog("请选择入职时间");
                return;
            }
            if (TextUtils.isEmpty(endTime)) {
                showHintDialog("请选择离职时间");
                return;
            }

            // Dashes become zeros so the dates compare as numbers: "2019-03" becomes 2019003 and
            // "2020-01" becomes 2020001, which sorts correctly because years have four digits and
            // months two.
            startTime = startTime.trim().replaceAll("-", "0");
            // An ongoing job is compared against the current year and month, converted the same
            // way.
            endTime = endTime.equals("至今") ? CommonUtils.getCurrentYearMonth().trim().replaceAll("-", "0") : endTime.trim().replaceAll("-", "0");
            // Equal months fail too, so a job must end at least one month after it starts.
            if (Integer.valueOf(startTime) >= Integer.valueOf(endTime)) {
                showHintDialog("离职时间必须大于入职时间");
                return;
            }
            // Voice mode needs the company clip and at least one content clip; the text checks
            // below are skipped in voice mode.
            if (isVoice.equals("1") && TextUtils.isEmpty(companyVoice)) {
                showHintDialog("请录制在哪个公司工作");
                return;
            }
            if (isVoice.equals("1") && contentVoices.size() == 0) {
                showHintDialog("请录制在公司负责做什么");
                return;
            }
            if (!isVoice.equals("1") && TextUtils.isEmpty(stationName)) {
                showHintDialog("请输入职位名称!");
                return;
            }
            // Lengths are counted after trimming: the position must have 2 to 20 characters and
            // the company 4 to 20.
            if (!isVoice.equals("1") && (stationName.trim().length() < 2 || stationName.trim().length() > 20)) {
                showHintDialog("请输入2-20个字符的职位名称!");
                return;
            }
            if (!isVoice.equals("1") && TextUtils.isEmpty(company)) {
                showHintDialog("请输入公司名称!");
                return;
            }
            if (!isVoice.equals("1") && (company.trim().length() < 4 || company.trim().length() > 20)) {
                showHintDialog("请输入4-20个字符的公司名称");
                return;
            }

            // Server path. Text entries and voice entries with nothing to upload are sent at once;
            // otherwise the token fetch answers with message 3, which starts uploadPendingFiles.
            if (!TextUtils.isEmpty(whichPage) && (whichPage.equals("ResumeEditActivity_EditWork") || whichPage.equals("BlueResumeEditActivity_EditWork"))) {
                showLoading("保存中...");

                if (pendingUploadPaths.size() == 0 || !isVoice.equals("1")) {
                    saveWorkToServer();
                } else {
                    QiniuUpload.fetchUploadToken(this, messageHandler);
                }
            } else {
                // Caller path. The entry goes back as JSON with local file paths, and
                // buildWorkObject assigns a fresh UUID when the work id is empty, so the caller
                // always gets an id.
                Intent intent = new Intent();
                intent.putExtra("workObject", buildWorkObject(false).toString());
                intent.putExtra("workId", workId);
                setResult(RESULT_OK, intent);
                finish();
            }

        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true below consumes ACTION_DOWN, which is what keeps the MOVE and UP events of
        // the same press coming to this listener.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                // Recording starts only if the finger is still down after 500 ms: message 263
                // starts the recorder, and ACTION_UP removes it for shorter taps. Without
                // microphone permission the press only triggers a permission request.
                if (com.yanzhenjie.permission.AndPermission.hasPermission(this, Permission.MICROPHONE)) {
                    updateCancelHint(false);
                    overLimit = false;
                    Message message = new Message();
                    message.what = 263;
                    messageHandler.sendMessageDelayed(message, 500);
                } else {
                    PermissionManager.getInstance().requestPermission(this, PermissionManager.REQUEST_MICROPHONE);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // A slide of more than 60 pixels upward, for example from y=300 to y=230, switches
                // the hint to cancel mode; sliding back down restores it.
                updateCancelHint((event.getY() - downY < -60));
                break;

            case MotionEvent.ACTION_UP:
                float upY = event.getY();
                // Removing the pending message means a release before 500 ms never starts a
                // recording.
                messageHandler.removeMessages(263);
                // Recordings cut off by onTimeout are skipped here, so neither an over-long clip
                // nor a release without a started recording is saved.
                if (recording && !overLimit) {
                    VoiceRecorderPlayer.getInstance().stopRecord();

                    // A null sound element is treated as a recording that is too short; otherwise
                    // a release more than 60 pixels above the press point discards the clip, and
                    // any other release keeps it.
                    if (VoiceRecorderPlayer.getInstance().buildSoundElem() != null) {
                        if (upY - downY < -60) {
                            recordSignLayout.setVisibility(View.GONE);
                        } else {
                            recordSignLayout.setVisibility(View.GONE);
                            onVoiceRecorded(v.getId());
                        }
                    } else {
                        // The indicator stays visible to show the too-short message, which
                        // showRecordTooShort hides again after one second.
                        recordSignLayout.setVisibility(View.VISIBLE);
                        showRecordTooShort();
                    }
                }
                // Cleared on every release so the next press starts from a clean state.
                recording = false;
                overLimit = false;
                break;
        }
        return true;
    }

    private void onVoiceRecorded(int viewId) {
        TIMSoundElem soundElem = VoiceRecorderPlayer.getInstance().buildSoundElem();
        // The duration is cast to an int and appended after "##", giving entries such as
        // "/x/a.amr##12" that every later parser splits at the last "##".
        String filePath = soundElem.getPath() + "##" + (int) soundElem.getDuration();

        if (viewId == R.id.tv_voiceCompanyRecord) {
            companyVoice = filePath;
            showCompanyVoice();
        } else if (viewId == R.id.tv_voiceRecordWorkContent) {
            contentVoices.add(filePath);
            // Reaching three clips hides the record row; lower counts keep it visible.
            if (contentVoices.size() == 3) {
                contentRecordLayout.setVisibility(View.GONE);
            } else {
                contentRecordLayout.setVisibility(View.VISIBLE);
            }
            refreshContentVoices();
        }

        // Only the server path tracks uploads; on the caller path, local paths are returned as
        // they are.
        if (!TextUtils.isEmpty(whichPage) && (whichPage.equals("ResumeEditActivity_EditWork") || whichPage.equals("BlueResumeEditActivity_EditWork"))) {
            updatePendingUpload(true, filePath);
        }
    }

    /**
     * Created as a field, so it runs on the thread that builds the activity and its UI changes
     * happen there. Delayed messages must be removed by code, as ACTION_UP and onRecordError do.
     */
    public Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // hides the "too short" indicator
                case 342:
                    recordSignLayout.setVisibility(View.GONE);
                    break;
                // long press reached: start recording
                case 263:
                    // Holding a long press gives a short 30 ms vibration before recording starts,
                    // and the indicator stays up until release.
                    if (vibrator == null) {
                        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                    }
                    vibrator.vibrate(new long[]{0, 30}, -1);
                    recordSignLayout.setVisibility(View.VISIBLE);
                    VoiceRecorderPlayer.getInstance().startRecord(recordAnimationImage, 3);
                    recording = true;
                    break;
                // upload token received
                case 3:
                    Bundle bundle = msg.getData();
                    uploadToken = bundle.getString("token");
                    // An empty token ends the save as failed without uploading anything.
                    if (!TextUtils.isEmpty(uploadToken)) {
                        uploadPendingFiles();
                    } else {
                        finishLoading("保存失败", false, false);
                    }
                    break;
                // one file upload finished
                case 1:
                    pendingUploads--;
                    String statusCode = msg.getData().getString("statusCode");
                    String path = msg.getData().getString("url");
                    // A file counts as uploaded only when its status is "200" and the reported url
                    // equals the stored entry; any other result leaves the entry in the list.
                    if (!TextUtils.isEmpty(statusCode) && statusCode.equals("200")) {
                        pendingUploadPaths.remove(path);
                    }
                    // When the last result arrives, the form is sent only if every file was
                    // removed from the list; a single failure fails the whole save, and the failed
                    // entries stay for the next attempt.
                    if (pendingUploads == 0) {
                        if (pendingUploadPaths.size() == 0) {
                            saveWorkToServer();
                        } else {
                            finishLoading("保存失败", false, false);
                            ToastUtils.showToast("保存失败，请稍后重试!");
                        }
                    }
                    break;
            }
            return true;
        }
    });

    private void showCompanyVoice() {
        companyRecordLayout.setVisibility(View.GONE);
        voiceItemLayout.setVisibility(View.VISIBLE);

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) voiceAnimationLayout.getLayoutParams();
        int maxWidth = CommonUtils.getDisplayMetrics(this).widthPixels;

        // Reads the seconds after the last "##"; companyVoice must hold a "path##seconds" entry
        // before this runs.
        int duration = Integer.valueOf(companyVoice.substring(companyVoice.lastIndexOf("##")+2, companyVoice.length()));
        voiceTimeText.setText(duration + " \"");

        // Width grows linearly between 5 and 20 seconds. On a 1080-pixel screen, 5 seconds or less
        // gives 270, 12 seconds gives 18*7+270=396, and 20 seconds or more gives 540.
        if (duration >= 20) {
            layoutParams.width = maxWidth / 2;
        } else if (duration <= 5) {
            layoutParams.width = maxWidth / 4;
        } else {
            layoutParams.width = ((maxWidth / 60) * (duration - 5)) + maxWidth / 4;
        }
        voiceAnimationLayout.setLayoutParams(layoutParams);
    }

    private void refreshContentVoices() {
        try {
            // Rebuilds every row from contentVoices, so the rows always follow the list order.
            contentVoiceContainer.removeAllViews();

            for (int i = 0; i < contentVoices.size(); i++) {
                final String voicePath = contentVoices.get(i);
                final View view = LayoutInflater.from(this).inflate(R.layout.activity_blue_resume_work_voice_style, null);
                view.setPadding(0, (int) getResources().getDimension(R.dimen.dimen_15dp), 0, 0);

                TextView voiceTimeText = (TextView) view.findViewById(R.id.tv_voiceTime);
                TextView voiceDeleteText = (TextView) view.findViewById(R.id.tv_voiceDelete);
                final ImageView voiceAnimationImage = (ImageView) view.findViewById(R.id.iv_voiceAnimation);
                RelativeLayout voiceAnimationLayout = (RelativeLayout) view.findViewById(R.id.rl_voiceAnimation);

                int duration = Integer.valueOf(voicePath.substring(voicePath.lastIndexOf("##")+2, voicePath.length()));
                // Playback uses the path without its "##seconds" suffix, while deletion below
                // matches the full entry.
                final String filePath = voicePath.substring(0, voicePath.lastIndexOf("##"));

                voiceTimeText.setText(duration + " \"");

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) voiceAnimationLayout.getLayoutParams();
                int maxWidth = CommonUtils.getDisplayMetrics(this).widthPixels;
                if (duration >= 20) {
                    layoutParams.width = maxWidth / 2;
                } else if (duration <= 5) {
                    layoutParams.width = maxWidth / 4;
                } else {
                    layoutParams.width = ((maxWidth / 60) * (duration - 5)) + maxWidth / 4;
                }
                voiceAnimationLayout.setLayoutParams(layoutParams);

                voiceDeleteText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deleting drops the entry from the upload list, the clip list and the
                        // container, and shows the record row again, since fewer than three clips
                        // then remain.
                        updatePendingUpload(false, voicePath);
                        contentVoices.remove(voicePath);
                        contentVoiceContainer.removeView(view);
                        contentRecordLayout.setVisibility(View.VISIBLE);
                    }
                });

                voiceAnimationLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each row plays its own captured path, into that row's own animation
                        // view.
                        VoiceRecorderPlayer.getInstance().play(BlueResumeEditWorkActivity.this, filePath, voiceAnimationImage, 4);
                    }
                });

                contentVoiceContainer.addView(view);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * willCancel is true while the finger is past the cancel threshold. The hint turns red and the
     * cancel image replaces the recording animation.
     */
    private void updateCancelHint(boolean willCancel) {
        cancelHintText.setText(willCancel ? "松开手指,取消保存" : "手指上滑,取消保存");
        cancelHintText.setTextColor(willCancel ? 0xffff0000 : 0xffffffff);
        cancelRecordImage.setVisibility(willCancel ? View.VISIBLE : View.GONE);
        recordAnimationImage.setVisibility(willCancel ? View.GONE : View.VISIBLE);
        recordWaveImage.setVisibility(willCancel ? View.GONE : View.VISIBLE);
        cancelRecordImage.setImageResource(R.mipmap.xiajiantou);
        if (willCancel) {
            return;
        }
    }

    private void showRecordTooShort() {
        cancelHintText.setText("录制时间太短!");
        cancelHintText.setTextColor(0xffffffff);
        cancelRecordImage.setVisibility(View.GONE);
        recordAnimationImage.setVisibility(View.GONE);
        cancelRecordImage.setVisibility(View.VISIBLE);
        cancelRecordImage.setImageResource(R.mipmap.gantanhao);

        // Message 342 hides the indicator after one second unless it is removed first.
        Message message = new Message();
        message.what = 342;
        messageHandler.sendMessageDelayed(message, 1000);
    }

    private void deleteWork() {
        try {
            // Server path: deletes by work id with delete_resume and, on success, drops the entry
            // from the cached resume. Otherwise only the id is returned to the caller.
            if (!TextUtils.isEmpty(whichPage) && (whichPage.equals("ResumeEditActivity_EditWork") || whichPage.equals("BlueResumeEditActivity_EditWork"))) {
                showLoading("删除中...");
                HashMap<String, String> map = new HashMap<>();
                map.clear();
                map.put("part", "work");
                map.put("div_id", workId);
                ApiClient.request(this, "delete_resume", map, new StringCallback() {
                    @Override
                    public void onResult(String res) {
                        try {
                            JSONObject object = new JSONObject(res);
                            boolean success = object.getBoolean("success");
                            if (success) {
                                // The cache is updated before the result is set, so a caller that
                                // reloads from the cache after this screen closes sees the entry
                                // gone.
                                updateLocalCache(1);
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
            } else {
                Intent intent = new Intent();
                intent.putExtra("workObject", "666");
                intent.putExtra("workId", workId);
                setResult(RESULT_OK, intent);
                finish();
            }

        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    private void saveWorkToServer() {
        String startTime = startTimeText.getText().toString();
        String endTime = endTimeText.getText().toString();
        String stationName = stationNameEdit.getText().toString();
        String companyName = companyEdit.getText().toString();

        // Local clip paths are rewritten to their remote URLs; by this point every pending file
        // has been uploaded, or the entry was loaded already holding URLs.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < contentVoices.size(); i++) {
            String path = toVoiceUrl(contentVoices.get(i));
            jsonArray.put(path);
        }

        HashMap<String, String> map = new HashMap<>();
        map.clear();
        map.put("part", "work");
        map.put("is_voice", isVoice);
        // The same id is sent as both div_id and work_id; for a new entry both are empty and the
        // server returns the new id.
        map.put("div_id", workId);
        map.put("work_id", workId);
        map.put("resume_id", resumeId);
        // The pickers hold only year and month, so "-01" supplies the day: "2019-03" is sent as
        // "2019-03-01", and an ongoing job sends an empty end_time.
        map.put("start_time", startTime + "-01");
        map.put("end_time", endTime.equals("至今") ? "" : endTime + "-01");
        map.put("company_name", companyName);
        map.put("station", stationName);
        map.put("calling_id", "");
        map.put("calling_id_str", "");
        map.put("work_content", contentEdit.getText().toString());
        map.put("company_voice", toVoiceUrl(companyVoice));
        map.put("content_voice", jsonArray.toString());

        showLoading("保存中...");
        ApiClient.request(this, "save_resume", map, new StringCallback() {
            @Override
            public void onResult(String res) {
                try {
                    JSONObject object = new JSONObject(res);
                    boolean success = object.getBoolean("success");
                    if (success) {
                        // For a new entry, workId is taken from the response before the cache
                        // update, so the appended cache entry carries the server's id instead of a
                        // generated UUID.
                        if (TextUtils.isEmpty(workId)) {
                            JSONObject data = object.getJSONObject("data");
                            workId = data.getString("work_id");
                            updateLocalCache(3);
                        } else {
                            updateLocalCache(2);
                        }
                        setResult(RESULT_OK);
                        finishLoading("保存成功", true, true);
                    } else {
                        finishLoading("保存失败", false, false);
                        // On failure the server's own msg text is shown after the loading state
                        // ends.
                        ToastUtils.showToast(object.getString("msg"));
                    }
                } catch (JSONException e) {
                    finishLoading("保存失败", false, false);
                    e.getLocalizedMessage();
                }
            }
        });
    }

    private void updatePendingUpload(boolean add, String file) {
        if (add) {
            pendingUploadPaths.add(file);
        } else {
            // Removing by value drops only the first equal entry; a path that is not in the list
            // is ignored.
            if (pendingUploadPaths.size() > 0) {
                pendingUploadPaths.remove(file);
            }
        }
    }

    /**
     * Starts one upload per pending file. pendingUploads is set before any result can arrive so the
     * countdown in message 1 starts from the full count.
     */
    private void uploadPendingFiles() {
        pendingUploads = pendingUploadPaths.size();
        for (int i = 0; i < pendingUploadPaths.size(); i++) {
            QiniuUpload.fetchUrl(pendingUploadPaths.get(i), uploadToken, messageHandler, 1);
        }
    }

    // Turns a local "path##duration" entry into its remote "url##duration" form.
    private String toVoiceUrl(String url) {
        // Entries that are empty or already contain "http" come back unchanged; others keep only
        // the file name after the last "/" behind a fixed remote prefix, so "/data/x/abc.amr##12"
        // becomes that prefix plus "abc.amr##12".
        if (!TextUtils.isEmpty(url) && !url.contains("http")) {
            String duration = url.substring(url.lastIndexOf("##")+2, url.length());
            url = "http://video.example/" + url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("##")) + "##" + duration;
        }
        return url;
    }

    /**
     * isUpload chooses between remote URLs, used for the cache, and local paths, used for the
     * result intent.
     */
    private JSONObject buildWorkObject(boolean isUpload) {
        JSONObject workObject = new JSONObject();
        try {
            if (isVoice.equals("1")) {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < contentVoices.size(); i++) {
                    String path = contentVoices.get(i);
                    path = isUpload ? toVoiceUrl(path) : path;
                    jsonArray.put(path);
                }

                JSONArray array = new JSONArray();
                array.put(isUpload ? toVoiceUrl(companyVoice) : companyVoice);

                workObject.put("company_voice", array);
                workObject.put("content_voice", jsonArray);
            } else {
                workObject.put("work_content", contentEdit.getText().toString());
                workObject.put("company_name", companyEdit.getText().toString());
                workObject.put("station", stationNameEdit.getText().toString());
            }

            workObject.put("is_voice", isVoice);
            workObject.put("start_time", startTimeText.getText().toString() + "-01");
            String endTime = endTimeText.getText().toString();
            workObject.put("end_time", endTime.equals("至今") ? "" : endTime + "-01");
            // Assigns a UUID to workId itself when it is empty, so later reads of workId in this
            // activity see the same id.
            workObject.put("work_id", TextUtils.isEmpty(workId) ? (workId = CommonUtils.generateUuid()) : workId);
            workObject.put("resume_id", resumeId);

        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return workObject;
    }

    // action: 1 delete, 2 update, 3 add
    private void updateLocalCache(int action) {
        try {
            InfoRepository infoRepository = RepositoryProvider.getInstance().createRepository();
            // Without cached JSON for the current user the method does nothing; a cache lacking
            // data.work throws, and the catch skips the update.
            UserCache cache = infoRepository.loadCache(CommonUtils.getStrippedUserId());
            JSONObject jsonObject = null;
            if (cache != null && cache.getJson() != null) {
                jsonObject = new JSONObject(cache.getJson());
            }

            if (jsonObject != null) {
                JSONObject tempObject = jsonObject.getJSONObject("data");
                JSONArray jsonArray = tempObject.getJSONArray("work");

                // Delete rebuilds the array without every entry whose work_id matches; the other
                // entries keep their order.
                if (action == 1) {
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        if (!object.getString("work_id").equals(workId)) {
                            array.put(object);
                        }
                    }
                    tempObject.put("work", array);
                } else if (action == 2) {
                    // Update rewrites only the first entry with a matching work_id; if none
                    // matches, the cache stays as it was.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);
                        if (object.getString("work_id").equals(workId)) {
                            String endTime = endTimeText.getText().toString();
                            object.put("work_id", workId);
                            object.put("start_time", startTimeText.getText() + "-01");
                            object.put("end_time", endTime.equals("至今") ? "" : endTime + "-01");
                            object.put("company_name", companyEdit.getText());
                            object.put("station", stationNameEdit.getText().toString());
                            object.put("work_content", contentEdit.getText().toString().trim());

                            JSONArray companyVoiceUrls = new JSONArray();
                            companyVoiceUrls.put(toVoiceUrl(companyVoice));
                            object.put("company_voice", companyVoiceUrls);

                            JSONArray contentVoiceUrls = new JSONArray();
                            for (int index = 0; index < contentVoices.size(); index++) {
                                contentVoiceUrls.put(toVoiceUrl(contentVoices.get(index)));
                            }
                            object.put("content_voice", contentVoiceUrls);

                            object.put("is_voice", isVoice);

                            break;
                        }
                    }
                } else if (action == 3) {
                    // Add appends the full entry with remote clip URLs, so later reads of the
                    // cache can play them.
                    jsonArray.put(buildWorkObject(true));
                }

                // The edited JSON is written back only when the resume flag is set; otherwise the
                // changes stay in memory and are lost.
                if (AppPreferences.getResumeFlag()) {
                    infoRepository.saveToken(jsonObject.toString());
                }

            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    private void showHintDialog(String message) {
        CommonHintDialog dialog = new CommonHintDialog(this, message);
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    /**
     * Shared by the title-bar back button and the system back key; the screen closes only when the
     * user confirms, and no result is set.
     */
    public void confirmExit() {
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

    @Override
    public void onTimeout() {
        // The flag keeps the coming ACTION_UP from stopping or storing the recording, so audio
        // past the limit is dropped.
        overLimit = true;
        ToastUtils.showToast("最多输入60s语音,超过内容不保存");
        if (VoiceRecorderPlayer.getInstance().buildSoundElem() != null) {
            recordSignLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops playback and its animation whenever the screen leaves the foreground, so clips do
        // not keep playing behind another screen.
        VoiceRecorderPlayer.getInstance().stopAnimation();
        VoiceRecorderPlayer.getInstance().stopPlaying();
    }

    @Override
    public void onRecordError() {
        showMessageDialog(getResources().getString(R.string.request_microphone_setting));
        // Removes a pending long-press start and resets both flags, so an error cannot be followed
        // by a recording start or by a release that stores a clip.
        messageHandler.removeMessages(263);
        VoiceRecorderPlayer.getInstance().stopRecord();
        recordSignLayout.setVisibility(View.GONE);
        recording = false;
        overLimit = false;
    }

    @Override
    public void checkPermissionCallBack(Object listener, List<String> permissions, boolean isSuc) {
        com.yanzhenjie.permission.AndPermission.hasPermission((Context) CommonUtils.getActivity(listener), permissions);
    }
}
