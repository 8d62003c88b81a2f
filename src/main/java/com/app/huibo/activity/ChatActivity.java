/*
 * Runs a one-to-one chat with a single peer. The peer's id, name, avatar and optional card JSON
 * come from the launch intent or, when the intent yields nothing, from data held by ChatNotifier.
 * Local history is pulled through the IM SDK in pages of twenty and inserted at the head of the
 * shared messages list. Text, image and voice messages are appended to its tail before they are
 * sent, each with a custom element describing both users and the card. The messages list and the
 * timeLabels map are shared by reference with ChatMessageAdapter, and SDK callbacks, delayed
 * recording starts and keyboard height changes all pass through one Handler on the main thread.
 */
package com.app.huibo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.ChatMessageAdapter;
import com.app.huibo.model.ResultInfo;
import com.app.huibo.model.StringCallback;
import com.app.huibo.service.NetworkBroadcastReceiver;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.ChatConversationManager;
import com.app.huibo.utils.ChatNotifier;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.LogUtils;
import com.app.huibo.utils.PermissionManager;
import com.app.huibo.utils.PhotoSelectAndUploadUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.utils.VoiceRecorderPlayer;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.EmojiManager;
import com.app.huibo.activity.HackyViewPager;
import com.app.huibo.widget.InputEditText;
import com.app.huibo.widget.XListView;
import com.example.librarydemo.GetPhotoAlbumPath;
import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMImageElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.message.TIMConversationExt;
import com.tencent.imsdk.ext.message.TIMManagerExt;
import com.tencent.imsdk.ext.sns.TIMFriendResult;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the message adapter, network receiver, permission manager, voice
 * recorder, chat notifier and input box, so the shared instances set up in initData keep a
 * reference to this activity until onPause clears them on finish.
 */
public class ChatActivity extends BaseActivity implements View.OnTouchListener, ChatMessageAdapter.MessageActionListener,
        NetworkBroadcastReceiver.NetworkListener, PermissionManager.PermissionCallback,
        VoiceRecorderPlayer.OnTimeLimitListener, VoiceRecorderPlayer.OnRecordErrorListener,
        ChatNotifier.MessageCallback, InputEditText.HeightChangeListener {
    private RelativeLayout editLayout;
    private InputEditText inputEdit;
    private ImageView moreButton;
    private ImageView emojiButton;
    private HackyViewPager emojiPager;
    private RelativeLayout choosePanelLayout;
    private LinearLayout imageContainer;
    private TextView cameraText;
    private TextView albumText;
    private NetworkBroadcastReceiver networkReceiver;
    private InputMethodManager inputMethodManager;
    /**
     * Request code for the example-phrase screen; onActivityResult sends the returned "message"
     * extra straight away as a text message.
     */
    private final int exampleWordRequestCode = 257;
    private RelativeLayout deliverLayout;
    /**
     * Emoji pages built in initData; ViewPagerAdapter reads this field directly on every call
     * rather than keeping its own copy.
     */
    private List<View> pageViews = new ArrayList<>();
    private ViewPagerAdapter pagerAdapter = null;
    private XListView listView;
    private ChatMessageAdapter messageAdapter;
    /**
     * Chronological list with the oldest message at index 0, handed by reference to
     * ChatMessageAdapter. History pages go in at the front, and new or received messages go at the
     * end; setTimeLabel relies on that order.
     */
    private List<TIMMessage> messages = new ArrayList<>();
    private RelativeLayout recordLayout;
    private TextView cancelHintText;
    private ImageView recordAnimImage;
    private ImageView recordHintImage;
    private ImageView cancelRecordImage;
    private ImageView voiceSwitchButton;
    private Button holdToSayButton;
    private TextView sendText;
    private Vibrator vibrator = null;
    /**
     * Launch parameters; besides the peer fields read in initData, buildUserInfoElem reads
     * "cardInfo" from this map on every send.
     */
    private HashMap<String, String> paramMap = new HashMap<>();
    /**
     * Maps a message id to the time text computed by setTimeLabel; the value is an empty string
     * when no label is due. The same map instance is given to the adapter.
     */
    private HashMap<String, String> timeLabels = new HashMap<>();
    private ImageView backButton;
    private TextView titleText;
    private TextView callJobText;
    private TextView chatDeliverText;
    private boolean voiceTooLong = false;    //记录语音录音动作是否超过最大时长,如果是,那么手指触屏抬起时不在发送语音
    /**
     * Becomes true only when the delayed start message runs, so a release inside the 500 ms hold
     * window finds it false and sends nothing.
     */
    private boolean recording = false;
    private boolean hasPendingFlag = false;

    private TextView topLeftText;          //房源标题
    private TextView topRightText;         //房源类型
    private TextView middleLeftText;
    private TextView middleRightText;
    private TextView bottomLeftText;       //房源租金
    private TextView bottomRightText01;    //招聘类型
    private TextView bottomRightText02;

    private TextView deliverText;
    private String jobPhone = "";
    /**
     * Taken from the card JSON's job_id for every card type and appended to the
     * first-send-of-the-day request; stays null when no card JSON was given.
     */
    private String cardJobId;
    private String jobId = "";
    /**
     * Local favourite state, toggled by handleJobAction before the server replies; it starts false
     * on each screen instance.
     */
    private boolean favourited = false;
    private String jobFlag = "";
    private View jobDetailView = null;
    private View houseInfoView = null;
    private ImageView topLeftImage;
    private RelativeLayout topLeftImageLayout;
    /**
     * Both blacklist flags are strings compared with equals("1"); any other value, including the
     * initial "-1", counts as not blocked.
     */
    public String blockedByMe = "0";    //是否将对方设置为黑名单
    public String blockedByPeer = "-1"; //是否被对方设置为黑名单
    private String targetUserId = "";    //对方id
    private String targetUserName = "";    //对方名称
    private String targetUserHead = "";     //对方头像
    private TIMMessage oldestMessage = null;   //已载入最老的一条消息
    private TIMConversation conversation = null;  //当前会话
    private boolean loadingHistory = false;  //是否正在载入历史数据
    int keyboardState = 0;  //是否已计算编辑区域偏移量(0:未计算,-1:已计算)

    private int keyboardOffset = 0;       //编辑区域需要调整的偏移量
    private int lastKeyboardHeight = 0;   //最后一次键盘高度
    private float touchY = -1;            //记录触屏时的位置
    private String myAvatarUrl = "";      //当前用户头像
    private String myName = "";           //当前用户名字
    private boolean blockWarningShown = false;  //是否显示过警告消息

    /**
     * Runs at object creation, before onCreate and before any view exists; a login is requested
     * only when the SDK reports an empty login user.
     */
    public ChatActivity() {
        //未登录腾讯云时先登录
        if (TextUtils.isEmpty(TIMManager.getInstance().getLoginUser())) {
            ChatConversationManager.getInstance().login(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        // initViews must come first because initData uses messageAdapter and the emoji pager
        // created there; checkBlacklistStatus then needs the targetUserId that initData sets.
        initViews();
        initData();
        checkBlacklistStatus();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        editLayout = (RelativeLayout) findViewById(R.id.rl_edit);
        inputEdit = (InputEditText) findView(R.id.et_inputTextToChat);
        choosePanelLayout = (RelativeLayout) findView(R.id.rl_choose_biaoqian_tupian);
        emojiPager = (HackyViewPager) findView(R.id.viewpager);
        imageContainer = (LinearLayout) findView(R.id.ll_tupian);
        recordLayout = (RelativeLayout) findView(R.id.center_talkrecord);
        // Alpha 180 out of 255 makes the recording overlay background partly see-through.
        recordLayout.getBackground().setAlpha(180);
        cancelHintText = (TextView) findView(R.id.tv_move_up_to_cancle_text);
        recordAnimImage = (ImageView) findView(R.id.iv_record_anima);
        recordHintImage = (ImageView) findView(R.id.iv_record_huatong);
        cancelRecordImage = (ImageView) findView(R.id.iv_cancale_record);
        titleText = (TextView) findView(R.id.title_name);
        moreButton = (ImageView) findViewWithClick(R.id.iv_more, true);
        emojiButton = (ImageView) findViewWithClick(R.id.iv_biaoqin, true);
        voiceSwitchButton = (ImageView) findViewWithClick(R.id.iv_text_voice_change, true);
        holdToSayButton = (Button) findView(R.id.btn_hold_say);
        sendText = (TextView) findViewWithClick(R.id.tv_send, true);

        cameraText = (TextView) findViewWithClick(R.id.tv_chat_xiangji, true);
        albumText = (TextView) findViewWithClick(R.id.tv_chat_tupian, true);
        backButton = (ImageView) findViewWithClick(R.id.back_btn, true);
        callJobText = (TextView) findViewWithClick(R.id.tv_chat_job_call, true);
        chatDeliverText = (TextView) findViewWithClick(R.id.tv_chat_job_deliver, true);
        findViewWithClick(R.id.tv_exampleWord, true);

        // Height changes of the input box are reported to onHeightChanged, which resizes the edit
        // area; touches on holdToSayButton go to onTouch, which drives voice recording.
        inputEdit.setInputEditTextListener(this);
        inputEdit.setOnClickListener(this);
        holdToSayButton.setOnTouchListener(this);
        // save_btn opens the blacklist settings screen through onClick.
        findViewById(R.id.save_btn).setOnClickListener(this);
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the send button instead of the plus button whenever the box holds any
                // text, including only spaces; clearing the box after a send switches back.
                if (s.length() > 0) {
                    moreButton.setVisibility(View.GONE);
                    sendText.setVisibility(View.VISIBLE);
                } else {
                    moreButton.setVisibility(View.VISIBLE);
                    sendText.setVisibility(View.GONE);
                }
            }
        });

        inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On gaining focus the soft keyboard is toggled and the picker panel is closed, so
                // keyboard and panel are not left open together.
                if (hasFocus) {
                    inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                    choosePanelLayout.setVisibility(View.GONE);
                    ((EditText) view).setCursorVisible(true);
                }
            }
        });

        initListView();
    }

    private void initData() {
        // The shared recorder, permission manager and notifier keep these listeners until onPause
        // clears them when the screen finishes.
        VoiceRecorderPlayer.getInstance().setTimeoutListener(this);
        VoiceRecorderPlayer.getInstance().setErrorListener(this);
        PermissionManager.getInstance().setCallback(this);
        ChatNotifier.getInstance().setListener(this);

        //判断值来源
        boolean isFromNotify = false;
        paramMap = CommonUtils.getParamMap(this);
        // When the intent carries no parameters and a notification is pending, the data is taken
        // from the notifier instead; only in that case is the unread badge recomputed below.
        if (paramMap == null && ChatNotifier.notified) {
            paramMap = ChatNotifier.getInstance().takeMessageData();
            isFromNotify = true;
        }
        targetUserId = CommonUtils.getMapValue(paramMap, "im_targetUserId");
        targetUserHead = CommonUtils.getMapValue(paramMap, "im_targetUserHead");
        targetUserName = CommonUtils.getMapValue(paramMap, "im_targetUserName");
        loadJobCard(CommonUtils.getMapValue(paramMap, "cardInfo"));

        // C2C conversation with the peer; every send, history load and read mark goes through this
        // object.
        conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, targetUserId);
        // Registered once per instance and unregistered in onDestroy; the receiver calls back
        // onNetworkChanged.
        if (networkReceiver == null) {
            networkReceiver = new NetworkBroadcastReceiver();
            networkReceiver.setListener(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(networkReceiver, intentFilter);
        }

        if (isFromNotify) {
            updateUnreadCount();
        }

        pageViews.clear();
        // The list is replaced by the pages EmojiManager builds, each wired to this activity for
        // clicks; the pager gets an adapter only when at least one page exists.
        pageViews = EmojiManager.getInstance().createEmojiPages(this, this);
        if (!pageViews.isEmpty()) {
            pagerAdapter = new ViewPagerAdapter();
            emojiPager.setAdapter(pagerAdapter);
        }
        // Must run before setAvatarUrls below, because it fills myAvatarUrl.
        loadSelfInfo();
        titleText.setText(targetUserName);
        messageAdapter.setAvatarUrls(targetUserHead, myAvatarUrl);
        // The first history load runs with oldestMessage null, which fetches the newest page.
        loadHistoryMessages();
    }

    private void initListView() {
        listView = (XListView) findViewById(R.id.listView);
        // The adapter receives the same messages list and timeLabels map instances, so later edits
        // here appear after notifyDataSetChanged without passing new data.
        messageAdapter = new ChatMessageAdapter(this, messages, timeLabels);
        messageAdapter.setActionListener(this);
        listView.setAdapter(messageAdapter);
        listView.showHeadLoading();
        listView.setOnRefreshListener(new XListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Older history is requested only once at least 20 messages are held; with 12 in
                // the list, pulling down does nothing. Messages sent on this screen also count
                // toward this size.
                if (messages != null && messages.size() >= 20) {
                    loadHistoryMessages();
                }
                // Runs right away, while loadHistoryMessages completes asynchronously.
                listView.showRefreshResult();
            }
        });

        listView.setScrollingListener(new XListView.OnScrollingListener() {
            @Override
            public void onScrolling() {
                // Any scroll of the list hides the soft keyboard.
                inputMethodManager.hideSoftInputFromWindow(listView.getWindowToken(), 0);
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Emoji cells from EmojiManager are tagged custom_enjoy and carry a ResultInfo under
        // chat_enjoy_id. The emoji is appended as an image span scaled to the input text size, and
        // this check runs before the switch on view ids.
        if (view.getTag() != null && view.getTag().toString().equals("custom_enjoy")) {
            ResultInfo resultInfo = (ResultInfo) view.getTag(R.id.chat_enjoy_id);
            SpannableString spannableString = EmojiManager.getInstance().
                    buildScaledImageText(this, resultInfo.getCode(), resultInfo.getMessage(), (int) inputEdit.getTextSize());
            inputEdit.append(spannableString);
        }

        switch (view.getId()) {
            case R.id.tv_exampleWord:
                CommonUtils.launchActivityForResult(this, ChatExampleWordActivity.class, exampleWordRequestCode);
                break;

            case R.id.iv_more:
                // Hides the keyboard and clears focus, then switchPanel(0) toggles the camera and
                // album panel.
                inputMethodManager.hideSoftInputFromWindow(moreButton.getWindowToken(), 0);
                inputEdit.clearFocus();
                switchPanel(0);
                break;

            case R.id.iv_text_voice_change:
                toggleInputMode();
                break;

            case R.id.iv_biaoqin:
                inputMethodManager.hideSoftInputFromWindow(emojiButton.getWindowToken(), 0);
                // The emoji panel is toggled 300 ms after the keyboard hide request rather than at
                // once; a second tap within that time queues a second toggle.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchPanel(1);
                    }
                }, 300);
                break;

            case R.id.tv_send:    //聊天发送文本
                // Only an empty string is skipped; text made of spaces is still sent.
                if (!TextUtils.isEmpty(inputEdit.getText().toString())) {
                    sendTextMessage(inputEdit.getText().toString());
                }
                break;

            case R.id.back_btn:
                finishWithResult();
                break;

            case R.id.et_inputTextToChat:
                // Tapping the box while a panel is open closes the panel and both of its children.
                if (choosePanelLayout.getVisibility() == View.VISIBLE) {
                    choosePanelLayout.setVisibility(View.GONE);
                    imageContainer.setVisibility(View.GONE);
                    emojiPager.setVisibility(View.GONE);
                }
                break;

            case R.id.tv_chat_job_call:
                if (!TextUtils.isEmpty(jobPhone)) {
                    // ACTION_DIAL only opens the dialer with the number filled in; the call itself
                    // is left to the user.
                    Uri uri = Uri.parse("tel:" + jobPhone);
                    startActivity(new Intent(Intent.ACTION_DIAL, uri));
                }
                break;

            case R.id.rl_extra_job_call:
                // Same action as the bottom-bar call button, for the call row inside the job card
                // header.
                if (!TextUtils.isEmpty(jobPhone)) {
                    Uri uri = Uri.parse("tel:" + jobPhone);
                    startActivity(new Intent(Intent.ACTION_DIAL, uri));
                }
                break;

            case R.id.tv_chat_job_deliver:
                // Both deliver buttons pass the deliver-resume action string, which
                // handleJobAction routes to deliverResume after a network check.
                handleJobAction("投递简历");
                break;

            case R.id.rl_extra_job_deliver:
                handleJobAction("投递简历");
                break;

            case R.id.tv_chat_xiangji:
                PhotoSelectAndUploadUtils.getInstance().clickCamera(ChatActivity.this);
                break;

            case R.id.tv_chat_tupian:
                PhotoSelectAndUploadUtils.getInstance().clickAlbum(ChatActivity.this);
                break;

            case R.id.save_btn:
                // Opens the blacklist settings screen for this peer under request code 1602.
                Intent intent = new Intent(this, ChatBlackSettingActivity.class);
                intent.putExtra("im_targetUserId", targetUserId);
                intent.putExtra("im_targetUserName", targetUserName);
                startActivityForResult(intent, 1602);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Album pick: the content URI is resolved to a file path, and if it is an image it is
        // handed to IMUploadImageActivity, whose result comes back under PHOTO_EDIT. resultCode is
        // not checked here; only null data or an empty path stops this branch.
        if (requestCode == PhotoSelectAndUploadUtils.PHOTO_ALBUM_SELECT) {
            if (data == null) {
                return;
            }
            try {
                String path = GetPhotoAlbumPath.getPath(ChatActivity.this, data.getData());
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                if (CommonUtils.isImageFile(path)) {
                    CommonUtils.launchActivityWithExtraForResult(this, IMUploadImageActivity.class,
                            "choosePhoto", path, PhotoSelectAndUploadUtils.PHOTO_EDIT);
                } else {
                    Toast.makeText(ChatActivity.this, "选择图片文件不正确", Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == PhotoSelectAndUploadUtils.PHOTO_CAMERA_SELECT && resultCode == RESULT_OK) {
            // The camera image path comes from the static field selectCameraImagePath of
            // PhotoSelectAndUploadUtils.
            CommonUtils.launchActivityWithExtraForResult(this, IMUploadImageActivity.class, "choosePhoto",
                    PhotoSelectAndUploadUtils.selectCameraImagePath, PhotoSelectAndUploadUtils.PHOTO_EDIT);
        } else if (requestCode == PhotoSelectAndUploadUtils.PHOTO_EDIT && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            // The edited image's path arrives in the imagePath extra and is sent as an image
            // message.
            String tempPath = data.getStringExtra("imagePath");
            if (TextUtils.isEmpty(tempPath)) {
                return;
            }
            sendImageMessage(tempPath);
        } else if (requestCode == exampleWordRequestCode) {
            // Both a RESULT_OK and a non-empty message extra are needed before anything is sent.
            if (resultCode == RESULT_OK && data != null) {
                String message = data.getStringExtra("message");
                if (!TextUtils.isEmpty(message)) {
                    sendTextMessage(message);
                }
            }
        }
    }

    /**
     * Created during field initialisation on the thread building the activity, so its messages run
     * on the main looper. Every code it handles is posted from this class: 263 from onTouch, 264
     * from onNewMessage, 265 from onHeightChanged and 342 from showRecordTooShort.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 342:                //录音过短的提示结束,恢复按钮并隐藏录音提示
                    holdToSayButton.setEnabled(true);
                    recordLayout.setVisibility(View.GONE);
                    break;

                case 263:                //长按开始录音
                    if (vibrator == null) {
                        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    }
                    // Pattern {0, 30} starts at once and vibrates for 30 ms; repeat index -1 plays
                    // it a single time.
                    long[] pattern = {0, 30};
                    vibrator.vibrate(pattern, -1);
                    recordLayout.setVisibility(View.VISIBLE);
                    VoiceRecorderPlayer.getInstance().startRecord(recordAnimImage, 3);
                    recording = true;
                    break;

                case 265:                   //处理软键盘高度变化消息,调整编辑区域高度
                    setInputAreaHeight(msg.arg1);
                    break;

                case 264:                   //聊天消息
                    TIMMessage message = (TIMMessage) msg.obj;
                    // Only messages whose sender is the current peer are shown; onNewMessage
                    // forwards every C2C message, so those from other peers are dropped here.
                    if (message != null && message.getSenderProfile().getIdentifier().equals(targetUserId)) {
                        messages.add(message);
                        setTimeLabel(false, message);
                        // setSelection is posted so it runs after the list has the new row;
                        // messages.size() is passed as the position so the list lands at its end.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.requestFocusFromTouch();
                                listView.setSelection(messages.size());
                            }
                        });
                        messageAdapter.notifyDataSetChanged();
                    }
                    break;
            }
            return true;
        }
    });

    /**
     * 按住说话按钮的触摸事件
     *
     * @param v     当前view
     * @param event 当前view的触摸事件
     * @return 始终消费该事件
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Event positions are relative to holdToSayButton, so a y below 0 means the finger is
        // above the button.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:     //手指抬起事件
                // Removing the queued start covers a release within 500 ms of the press: recording
                // never started, so the branch below is skipped.
                handler.removeMessages(263);
                holdToSayButton.setBackground(getResources().getDrawable(R.drawable.chat_send_voice_bgm));
                // If onTimeout already sent the clip, voiceTooLong is true and nothing more is
                // stopped or sent here.
                if (recording && !voiceTooLong) {
                    VoiceRecorderPlayer.getInstance().stopRecord();
                    // A release above the button gives a negative position and, like a clip
                    // under a second, takes the too-short branch instead of sending.
                    if (event.getY() > 0 && VoiceRecorderPlayer.getInstance().buildSoundElem() != null) {
                        recordLayout.setVisibility(View.GONE);
                        sendVoiceMessage();
                    } else {
                        recordLayout.setVisibility(View.GONE);
                        showRecordTooShort();
                    }
                }
                touchY = -1;
                voiceTooLong = false;     //语音未超长
                recording = false;        //录制结束
                break;
            case MotionEvent.ACTION_DOWN:
                // Without microphone permission the press only asks for it and queues no start, so
                // the following release finds recording false.
                if (!com.yanzhenjie.permission.AndPermission.hasPermission(this, com.yanzhenjie.permission.Permission.MICROPHONE)) {
                    PermissionManager.getInstance().requestPermission(this, PermissionManager.REQUEST_MICROPHONE);
                } else {
                    voiceTooLong = false;
                    holdToSayButton.setBackground(getResources().getDrawable(R.drawable.chat_send_voice_cancle_bgm));
                    Message message = new Message();
                    message.what = 263;
                    // Recording starts 500 ms after the press through handler code 263; a release
                    // before then cancels it in ACTION_UP.
                    handler.sendMessageDelayed(message, 500);  //启动延时发送消息
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel from the system stops a running recorder without sending and resets all
                // touch state.
                if (recording && !voiceTooLong) {
                    VoiceRecorderPlayer.getInstance().stopRecord();
                }
                resetVoiceTouch();
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move updates the overlay: above the button it shows the release-to-cancel
                // state, inside it the swipe-up hint.
                touchY = event.getY();
                updateRecordHint(touchY < 0); //手指移出按钮上方时提示松开取消
                break;
        }
        return true;
    }

    /**
     * 设置输入区域高度
     *
     * @param height 新的高度值
     */
    private void setInputAreaHeight(int height) {
        // The cast expects editLayout to sit in a LinearLayout; the new height replaces whatever
        // height was set before.
        if (editLayout != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) editLayout.getLayoutParams();
            params.height = height;
            editLayout.setLayoutParams(params);
        }
    }

    /**
     * 输入框高度变化监听事件
     *
     * @param height 当前变化的高度值
     */
    @Override
    public void onHeightChanged(int height) {
        //第一次,计算出输入区域需要调整的偏移量
        if (keyboardState == 0 && editLayout != null) {
            // On the first report the gap between the edit area and the box is fixed once: with
            // editLayout at 160 px and the box at 100 px, keyboardOffset is 60. keyboardState then
            // stays -1, so later growth of the box no longer changes the offset.
            keyboardOffset = editLayout.getHeight() - height;
            keyboardState = -1;
        }

        //产生新的滚动高度值
        if (lastKeyboardHeight != height) {
            // A box height of 140 px then gives 60 + 140 = 200 px for the edit area. The new
            // height is posted as code 265, and only when it differs from the last reported
            // height.
            int newHeight = keyboardOffset + height;
            Message message = new Message();
            message.what = 265;
            message.arg1 = newHeight;
            handler.sendMessage(message);
            lastKeyboardHeight = height;
        }
    }

    private void toggleInputMode() {
        // Every switch first hides the keyboard and the picker panel.
        inputMethodManager.hideSoftInputFromWindow(moreButton.getWindowToken(), 0);
        choosePanelLayout.setVisibility(View.GONE);
        // True when the text box is visible at this moment, that is when switching to voice input;
        // the views below flip to the opposite state.
        Boolean isVoiceMode = inputEdit.getVisibility() == View.VISIBLE;
        if (!isVoiceMode) {
            // On the way back to text mode, send or plus is chosen by whether the box still holds
            // text, the same rule the text watcher uses.
            if (!TextUtils.isEmpty(inputEdit.getText().toString())) {
                sendText.setVisibility(View.VISIBLE);
                moreButton.setVisibility(View.GONE);
            } else {
                sendText.setVisibility(View.GONE);
                moreButton.setVisibility(View.VISIBLE);
            }
        }
        emojiButton.setVisibility(isVoiceMode ? View.GONE : View.VISIBLE);
        inputEdit.setVisibility(isVoiceMode ? View.GONE : View.VISIBLE);
        holdToSayButton.setVisibility(isVoiceMode ? View.VISIBLE : View.GONE);
        voiceSwitchButton.setImageResource(isVoiceMode ? R.mipmap.jianpan : R.mipmap.xiaohuatong);
        if (isVoiceMode) {
            sendText.setVisibility(View.GONE);
            moreButton.setVisibility(View.VISIBLE);
        }
        if (isVoiceMode) {
            // Voice mode resets the edit area to 62 dp, undoing heights set through
            // onHeightChanged. keyboardState stays -1, so the old offset is reused when the box
            // grows again in text mode.
            setInputAreaHeight(CommonUtils.dpToPx(62.0F));
        }
    }

    private void updateRecordHint(boolean willCancel) {
        // willCancel comes from the finger being above the button; the same overlay shows either
        // the cancel warning or the recording animation.
        cancelHintText.setText(willCancel ? "松开手指,取消发送" : "手指上滑,取消发送");
        cancelHintText.setTextColor(willCancel ? Color.RED : Color.WHITE);
        cancelRecordImage.setVisibility(willCancel ? View.VISIBLE : View.GONE);
        recordAnimImage.setVisibility(willCancel ? View.GONE : View.VISIBLE);
        recordHintImage.setVisibility(willCancel ? View.GONE : View.VISIBLE);
        cancelRecordImage.setImageResource(R.mipmap.xiajiantou);
    }

    private void showRecordTooShort() {
        cancelHintText.setText("录制时间太短!");
        cancelHintText.setTextColor(Color.WHITE);
        recordHintImage.setVisibility(View.GONE);
        recordAnimImage.setVisibility(View.GONE);
        cancelRecordImage.setVisibility(View.VISIBLE);
        cancelRecordImage.setImageResource(R.mipmap.gantanhao);
        holdToSayButton.setEnabled(false);  //防止连续点击两次
        // The button stays disabled until code 342 runs one second later, which re-enables it and
        // hides the overlay.
        Message message = new Message();
        message.what = 342;
        handler.sendMessageDelayed(message, 1000);  //1秒提示时间
    }

    private void switchPanel(int type) { //type == 0 ? 切换图片选择面板 : 切换表情选择面板
        // Panel states: when closed, it opens with the requested child; when open on the same
        // child, it closes; when open on the other child, it swaps children and stays open. For
        // example, with images shown, type 1 hides images and shows the emoji pager.
        if (choosePanelLayout.getVisibility() == View.GONE) {
            choosePanelLayout.setVisibility(View.VISIBLE);
            imageContainer.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
            emojiPager.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        } else {
            if (type == 0) {
                if (imageContainer.getVisibility() == View.VISIBLE) {
                    choosePanelLayout.setVisibility(View.GONE);
                    imageContainer.setVisibility(View.GONE);
                } else {
                    imageContainer.setVisibility(View.VISIBLE);
                    emojiPager.setVisibility(View.GONE);
                }
            } else {
                if (emojiPager.getVisibility() == View.VISIBLE) {
                    choosePanelLayout.setVisibility(View.GONE);
                    emojiPager.setVisibility(View.GONE);
                } else {
                    emojiPager.setVisibility(View.VISIBLE);
                    imageContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void checkPermissionCallBack(Object context, List<String> permissions,
                                        boolean isAsked) {
        com.yanzhenjie.permission.AndPermission.hasPermission((Context) CommonUtils.getActivity(context), permissions);
    }

    @Override
    public void onNetworkChanged(boolean isConnected) {
        // Any connectivity broadcast that reports no network shows a toast.
        if (!isConnected) {
            ToastUtils.showToast("网络不给力,请检查后重试!");
        } else {   //重连,登录腾讯云
            if (conversation == null) {
                conversation = TIMManager.getInstance().getConversation(TIMConversationType.C2C, targetUserId);
            }
            // On reconnect, a conversation typed Invalid triggers a login, but only when
            // ChatConversationManager reports it is not logged in.
            if (conversation.getType().equals(TIMConversationType.Invalid)) {
                if (!ChatConversationManager.getInstance().getLoggedIn()) {
                    ToastUtils.showToastOnce("当前聊天会话失效,自动获取中....");
                    ChatConversationManager.getInstance().login(true);
                }
            }
        }
    }

    private void checkBlacklistStatus() {
        // Asks the server about the blacklist state between both users; the peer id is appended to
        // the request string as it is.
        ApiClient.request(this, "check_black_list&to_identifier=" + targetUserId, null, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jobj = new JSONObject(result);
                    if (jobj.optBoolean("success")) {
                        JSONObject jdata = jobj.optJSONObject("data");
                        // A missing data object makes this line throw inside the try, which
                        // swallows the exception and leaves both flags unchanged.
                        String checkType = jdata.optString("check_type");
                        if (checkType.equals("1")) {
                            blockedByMe = "1";        //设置黑名单(自己是否将对方设置为黑名单)
                        } else if (checkType.equals("2")) {
                            blockedByPeer = "1";      //自己被对方设置为黑名单
                        } else if (checkType.equals("3")) {
                            blockedByMe = "1";
                            blockedByPeer = "1";        //对方与自己互相设置为黑名单
                        }

                        //如果是我将对方设置为黑名单,提示是否解除
                        if (blockedByMe.equals("1")) {
                            CommonHintDialog dialog = new CommonHintDialog(ChatActivity.this, targetUserName + "已被你屏蔽", "解除", "取消");
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                            dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onConfirm() {
                                    updateBlacklist("delete");
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.getLocalizedMessage();
                }
            }
        });
    }

    private void sendTextMessage(String text) {
        // Warns once if the peer has blocked this user, but the message is still built and sent.
        showBlockedNotice();
        TIMMessage message = new TIMMessage();
        TIMTextElem textElem = new TIMTextElem();
        textElem.setText(text);
        message.addElement(textElem);
        // Every outgoing message carries the user-info custom element from buildUserInfoElem next
        // to its content.
        message.addElement(buildUserInfoElem());
        message.getMsgId();
        // The message is shown before the send completes; the adapter is refreshed again in both
        // callbacks so its new state can appear.
        messages.add(message);
        setTimeLabel(false, message);
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(messages.size());
            }
        });
        messageAdapter.notifyDataSetChanged();
        // Clearing the box fires the text watcher, which brings back the plus button.
        inputEdit.setText("");
        conversation.sendMessage(message, new TIMValueCallBack() {
            @Override
            public void onSuccess(Object o1) {
                onSent((TIMMessage) o1);
            }

            @Override
            public void onError(int code, String desc) {
                LogUtils.addLog("sendTextMessage ----失败", "" + code + "-----" + desc + "\n");
                messageAdapter.notifyDataSetChanged();
            }

            // Helper on the anonymous callback, not an override; onSuccess forwards to it.
            public void onSent(TIMMessage timMessage) {
                LogUtils.addLog("sendTextMessage ----成功", "\n");
                messageAdapter.notifyDataSetChanged();
                // Once per calendar day the server is told about the chat together with cardJobId,
                // and the time is stored so later sends that day skip the request.
                if (isFirstSendToday()) {      //首次发送
                    ApiClient.request(ChatActivity.this, "send_qcloud_msg&job_id=" + cardJobId, null, null);
                    AppPreferences.setChatNotice(System.currentTimeMillis());
                }
            }
        });
    }

    private void sendImageMessage(String imagePath) {
        showBlockedNotice();
        TIMMessage message = new TIMMessage();
        TIMImageElem imageElem = new TIMImageElem();
        // The path is the file returned by IMUploadImageActivity under PHOTO_EDIT.
        imageElem.setPath(imagePath);
        imageElem.setLevel(0);
        message.addElement(imageElem);
        message.addElement(buildUserInfoElem());
        messages.add(message);
        setTimeLabel(false, message);
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(messages.size());
            }
        });
        messageAdapter.notifyDataSetChanged();
        conversation.sendMessage(message, new TIMValueCallBack() {
            @Override
            public void onSuccess(Object o1) {
                onSent((TIMMessage) o1);
            }

            @Override
            public void onError(int code, String desc) {
                messageAdapter.notifyDataSetChanged();
            }

            public void onSent(TIMMessage timMessage) {
                messageAdapter.notifyDataSetChanged();
                if (isFirstSendToday()) {      //首次发送
                    ApiClient.request(ChatActivity.this, "send_qcloud_msg&job_id=" + cardJobId, null, null);
                    AppPreferences.setChatNotice(System.currentTimeMillis());
                }
            }
        });
    }

    /**
     * 创建一条语音消息,加入消息列表并发送
     */
    private void sendVoiceMessage() {
        showBlockedNotice();
        TIMMessage message = new TIMMessage();
        // The user-info element comes before the sound element here, the reverse of text and image
        // messages. Both callers check buildSoundElem for null before calling, and it is called
        // again here.
        message.addElement(buildUserInfoElem());
        message.addElement(VoiceRecorderPlayer.getInstance().buildSoundElem());
        messages.add(message);
        setTimeLabel(false, message);
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(messages.size());
            }
        });
        messageAdapter.notifyDataSetChanged();
        conversation.sendMessage(message, new TIMValueCallBack() {
            @Override
            public void onSuccess(Object o1) {
                onSent((TIMMessage) o1);
            }

            @Override
            public void onError(int code, String desc) {
                messageAdapter.notifyDataSetChanged();
            }

            public void onSent(TIMMessage timMessage) {
                messageAdapter.notifyDataSetChanged();
                if (isFirstSendToday()) {      //首次发送
                    ApiClient.request(ChatActivity.this, "send_qcloud_msg&job_id=" + cardJobId, null, null);
                    AppPreferences.setChatNotice(System.currentTimeMillis());
                }
            }
        });
    }

    private void loadHistoryMessages() {
        // The loadingHistory flag drops requests made while a page is still loading; both
        // callbacks clear it.
        if (!loadingHistory) {
            loadingHistory = true;
            TIMConversationExt conversationExt = new TIMConversationExt(conversation);
            // Up to 20 local messages older than oldestMessage are requested; a null anchor asks
            // for the newest ones.
            conversationExt.getLocalMessage(20, oldestMessage, new TIMValueCallBack() {
                @Override
                public void onSuccess(Object o) {
                    onMessagesLoaded((List<TIMMessage>) o);
                }

                @Override
                public void onError(int code, String desc) {
                    loadingHistory = false;
                }

                // Each result is inserted at index 0, so a page returned newest first, as [m9, m8,
                // m7], ends up as [m7, m8, m9] ahead of the messages already shown.
                // setTimeLabel(true) runs after each insert and compares with the element right
                // after it.
                public void onMessagesLoaded(List<TIMMessage> timMessages) {
                    if (timMessages != null && timMessages.size() > 0) {
                        // The first page jumps to the bottom. Later pages select position size -
                        // 1, the newest row of the page just inserted; with 20 loaded, that is
                        // position 19.
                        boolean needScroll = (oldestMessage == null);
                        int size = timMessages.size();
                        for (int i = 0; i < size; i++) {
                            TIMMessage message = timMessages.get(i);
                            messages.add(0, message);           //加入到队列头
                            setTimeLabel(true, message);
                        }
                        // The new head becomes the anchor for the next older page.
                        oldestMessage = messages.get(0);
                        if (needScroll) {
                            messageAdapter.notifyDataSetChanged();
                            listView.setSelection(messages.size());
                        } else {
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.requestFocusFromTouch();
                                    listView.setSelection(size - 1);
                                }
                            });
                            messageAdapter.notifyDataSetChanged();
                        }
                    }
                    loadingHistory = false;
                }
            });
        }
    }

    /**
     * Timestamps are in seconds and multiplied by 1000 for formatting. With newTime 0 the label is
     * the old time; otherwise a label appears only for a gap over 300 s. Old 1000 and new 1400
     * give the formatted new time, new 1200 gives an empty string, and both zero give an empty
     * string.
     */
    private String formatTimeLabel(long oldTime, long newTime) {
        String timeLabel = "";
        if (newTime == 0 && oldTime != 0) {
            timeLabel = CommonUtils.formatDate("yyyy-MM-dd HH:mm", oldTime * 1000);
        } else {
            if (newTime - oldTime > 300) {
                timeLabel = CommonUtils.formatDate("yyyy-MM-dd HH:mm", newTime * 1000);
            }
        }
        return timeLabel;
    }

    /**
     * 设置时间标签
     *
     * @param isHistory 是否历史消息
     * @param message   目标消息
     */
    private void setTimeLabel(boolean isHistory, TIMMessage message) {
        // History case: the message just put at index 0 is compared with index 1, and the text
        // formatted from the index 1 time is stored under the new message's id. Times 1000 and
        // 1400 store the 1400 text under the older message, and a lone message gets its own time.
        if (isHistory) {
            if (messages.size() >= 2) {
                timeLabels.put(message.getMsgId(), formatTimeLabel(message.timestamp(), messages.get(1).timestamp()));
            } else {
                timeLabels.put(message.getMsgId(), formatTimeLabel(messages.get(0).timestamp(), 0));
            }
        } else {
            // New message case: it is compared with the one before it at size - 2. Times 1000 then
            // 1500 give the 1500 text, and 1000 then 1100 give none; the very first message gets
            // its own time unless its timestamp is 0.
            if (messages.size() >= 2) {
                timeLabels.put(message.getMsgId(), formatTimeLabel(messages.get(messages.size() - 2).timestamp(), message.timestamp()));
            } else {
                timeLabels.put(message.getMsgId(), formatTimeLabel(messages.get(0).timestamp(), 0));
            }
        }
    }

    /**
     * 接收到新消息,单聊消息交给主线程处理
     *
     * @param message   对方发送的消息
     * @param isOffline 是否离线消息
     */
    @Override
    public void onNewMessage(TIMMessage message, boolean isOffline) {
        // Only the C2C check runs here; the message goes to the handler as code 264, where the
        // peer filter and list update run on the main thread.
        if (message.getConversation().getType().equals(TIMConversationType.C2C)) {
            android.os.Message osMessage = new android.os.Message();
            osMessage.what = 264;
            osMessage.obj = message;
            handler.sendMessage(osMessage);
        }
    }

    private void loadSelfInfo() {
        try {
            // Name fallback order is resume name, then phone, then email; with none of them,
            // myName stays empty.
            myName = AppPreferences.getResumeUserName();
            myAvatarUrl = AppPreferences.getUserHead();
            if (TextUtils.isEmpty(myName)) {
                String email = AppPreferences.getEmail();
                String tel = AppPreferences.getPhone();
                if (TextUtils.isEmpty(tel)) {
                    if (!TextUtils.isEmpty(email)) {
                        myName = email;       //无电话时使用邮箱
                    }
                } else {
                    myName = tel;               //优先使用电话
                }
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    private TIMCustomElem buildUserInfoElem() {
        TIMCustomElem customElem = null;
        try {
            // Resulting JSON: userInfoFirst holds this user and userInfoSecond the peer, each with
            // name, url and id, and cardInfo holds the parsed launch card.
            JSONObject jobj = new JSONObject();
            JSONObject jmine = new JSONObject();
            JSONObject jperson = new JSONObject();

            jmine.put("name", myName);
            jmine.put("url", myAvatarUrl);
            jmine.put("id", AppPreferences.getTencentIMUserId());

            jperson.put("name", targetUserName);
            jperson.put("url", targetUserHead);
            jperson.put("id", targetUserId);

            jobj.put("userInfoFirst", jmine);
            jobj.put("userInfoSecond", jperson);

            String jdata = CommonUtils.getMapValue(paramMap, "cardInfo");
            if (!TextUtils.isEmpty(jdata)) {
                jobj.put("cardInfo", new JSONObject(jdata));
            } else {
                // org.json removes a key when it is put with null, so messages without a card
                // carry no cardInfo key at all.
                jobj.put("cardInfo", null);
            }

            customElem = new TIMCustomElem();
            // getBytes uses the platform default charset. Any exception, such as invalid card
            // JSON, leaves customElem null, and that null is returned.
            customElem.setData(jobj.toString().getBytes());
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return customElem;
    }

    /**
     * Serves the emoji pages straight from pageViews; each page object is its own view, which
     * isViewFromObject checks by identity.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * System back takes the same path as the title bar back button, so the result intent and read
     * mark are set either way.
     */
    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    /**
     * Activity关闭时,回传对方userId及投递状态
     */
    private void finishWithResult() {
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }

        Intent intent = new Intent();
        intent.putExtra("im_targetUserId", targetUserId);
        // canDeliver carries the deliver text shown on the job card, or an empty string when no
        // job card was built.
        intent.putExtra("canDeliver", deliverText == null ? "" : deliverText.getText().toString());
        setResult(RESULT_OK, intent);
        // The conversation is marked read before finish; the read callback is not awaited.
        markConversationRead();
        finish();
    }

    /**
     * 消息重发
     *
     * @param message 将要重发的消息对象
     * @param index   消息对象在适配器列表中的索引
     */
    @Override
    public void onMessageAction(TIMMessage message, int index) {
        // The same message object is sent again; it keeps its place in the list, and only a
        // refresh follows either outcome.
        conversation.sendMessage(message, new TIMValueCallBack() {
            @Override
            public void onSuccess(Object o1) {
                onResent((TIMMessage) o1);
            }

            @Override
            public void onError(int code, String desc) {
                messageAdapter.notifyDataSetChanged();
            }

            public void onResent(TIMMessage timMessage) {
                messageAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * 录音权限被拒绝
     */
    @Override
    public void onRecordError() {
        showMessageDialog(getResources().getString(R.string.request_microphone_setting));
        // Same cleanup as a release: the recorder is stopped, the pending start is cancelled and
        // all touch state is reset.
        VoiceRecorderPlayer.getInstance().stopRecord();
        resetVoiceTouch();
    }

    // Cancels a pending start, hides the overlay and clears the hold state.
    private void resetVoiceTouch() {
        // Removing code 263 stops a start still waiting in its 500 ms window; called from
        // ACTION_CANCEL and onRecordError.
        handler.removeMessages(263);
        holdToSayButton.setBackground(getResources().getDrawable(R.drawable.chat_send_voice_bgm));
        recordLayout.setVisibility(View.GONE);
        touchY = -1;
        voiceTooLong = false;
        recording = false;
    }

    /**
     * Reported by the recorder at its time limit while the finger may still be down. voiceTooLong
     * makes the later ACTION_UP skip stopRecord and sending, since the clip is sent here.
     */
    @Override
    public void onTimeout() {
        voiceTooLong = true;
        holdToSayButton.setBackground(getResources().getDrawable(R.drawable.chat_send_voice_bgm));
        ToastUtils.showToast("最多输入60s语音,超过内容不保存");
        if (VoiceRecorderPlayer.getInstance().buildSoundElem() != null) {
            recordLayout.setVisibility(View.GONE);
            sendVoiceMessage();
        }
    }

    private void loadJobCard(String jsonStr) {
        try {
            if (TextUtils.isEmpty(jsonStr)) {
                return;
            }
            JSONObject jjob = new JSONObject(jsonStr);
            // job_id is read for every card type; optString returns an empty string when it is
            // absent.
            cardJobId = jjob.optString("job_id");
            String url = "";
            final String cardType = jjob.optString("chatCardType");
            // Only types 4, 3 and 1 lead to a request; any other type leaves url empty, and no
            // header is shown.
            if (cardType.equals("4")) {
                url = "get_rong_block&in_flag=" + jjob.optString("in_flag") + "&type=4";
            } else if (cardType.equals("3")) {
                url = "get_rong_block&out_flag=" + jjob.optString("out_flag") + "&type=3";
            } else if (cardType.equals("1")) {  //招聘
                url = "get_rong_block&job_id=" + cardJobId + "&type=1";
            }
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // The reply's data object and the card type are passed to showJobOrHouseCard.
            ApiClient.request(this, url, null, new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject jobj = new JSONObject(result);
                        if (jobj.optBoolean("success")) {
                            JSONObject jdata = jobj.optJSONObject("data");
                            showJobOrHouseCard(cardType, jdata);
                        }
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                    }
                }
            });
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    private void showJobOrHouseCard(String cardType, JSONObject jdata) {
        // Types 3 and 4 fill the housing header and type 1 the job header; other types change
        // nothing.
        if (TextUtils.isEmpty(cardType) || jdata == null) {
            return;
        }
        try {
            if (cardType.equals("3") || cardType.equals("4")) {   //将租房消息的数据进行填充
                // The header view is inflated once and reused, but addHeaderView runs on every
                // call.
                if (houseInfoView == null) {
                    LayoutInflater mInflater = LayoutInflater.from(this);
                    houseInfoView = mInflater.inflate(R.layout.chat_top_houseinfo_layout, null);
                    topLeftImageLayout = (RelativeLayout) houseInfoView.findViewById(R.id.rl_top_left_image);
                    topLeftImage = (ImageView) houseInfoView.findViewById(R.id.iv_top_left_image);
                    topLeftText = (TextView) houseInfoView.findViewById(R.id.tv_top_left);
                    topRightText = (TextView) houseInfoView.findViewById(R.id.tv_top_right);
                    middleLeftText = (TextView) houseInfoView.findViewById(R.id.tv_middle_left);
                    middleRightText = (TextView) houseInfoView.findViewById(R.id.tv_middle_right);
                    bottomLeftText = (TextView) houseInfoView.findViewById(R.id.tv_bottom_left);
                    bottomRightText01 = (TextView) houseInfoView.findViewById(R.id.tv_bottom_right01);
                    bottomRightText02 = (TextView) houseInfoView.findViewById(R.id.tv_bottom_right02);
                }
                listView.addHeaderView(houseInfoView);
                // The bottom-bar call and deliver buttons are hidden for housing cards.
                callJobText.setVisibility(View.GONE);
                chatDeliverText.setVisibility(View.GONE);
                String small_url = jdata.optString("small_url");
                if (!TextUtils.isEmpty(small_url)) {
                    ImageLoader.getInstance().display(ChatActivity.this, small_url, topLeftImage, com.app.huibo.R.mipmap.zufang_beijingzhaopiantu);
                }
                String recruitType;
                // recruit_type 2 selects one label, and every other value selects the other.
                if ("2".equals(jdata.optString("recruit_type"))) {
                    recruitType = "中介";
                } else {
                    recruitType = "个人";
                }
                topLeftText.setText(jdata.optString("title"));
                middleLeftText.setText(jdata.optString("area_name"));
                bottomLeftText.setText(jdata.optString("fee_name"));
                // is_top equal to 1 appends an orange tag after the area name.
                if (jdata.optString("is_top").equals("1")) {
                    middleLeftText.append(Html.fromHtml("<font color=#ff7e00>  置顶</font> "));
                }

                // Type 3 shows the picture, the type and area line and the listing type. Type 4
                // hides the picture, the listing type and the second date field, and shows the
                // issue time in the middle row.
                if (cardType.equals("3")) {
                    topLeftImageLayout.setVisibility(View.VISIBLE);
                    middleRightText.setText(jdata.optString("rentout_type_name") + jdata.optString("rentout_acreage") + "m2");
                    CommonUtils.decorateText(middleRightText);
                    topRightText.setText(jdata.optString("rentout_type_list_name"));
                    bottomRightText01.setText(recruitType);
                    bottomRightText02.setText("/" + jdata.optString("short_issue_time"));
                } else if (cardType.equals("4")) {
                    topLeftImageLayout.setVisibility(View.GONE);
                    bottomRightText01.setText(recruitType);
                    bottomRightText02.setVisibility(View.GONE);
                    middleRightText.setText(jdata.optString("short_issue_time"));
                    topRightText.setVisibility(View.GONE);
                }
            } else if (cardType.equals("1")) {   //招聘消息
                callJobText.setVisibility(View.GONE);
                chatDeliverText.setVisibility(View.GONE);
                // All job fields, including phone, job id and job flag, are read only when the
                // view is first inflated; later calls reuse them.
                if (jobDetailView == null) {
                    LayoutInflater mInflater = LayoutInflater.from(this);
                    jobDetailView = mInflater.inflate(R.layout.acitivt_chat_jobdetail_extra_item, null);
                    TextView tv_job_title = (TextView) jobDetailView.findViewById(R.id.tv_extra_job_name);
                    TextView tv_salary = (TextView) jobDetailView.findViewById(R.id.tv_extra_job_salary);
                    TextView tv_address = (TextView) jobDetailView.findViewById(R.id.tv_extra_job_address);
                    TextView tv_work_years = (TextView) jobDetailView.findViewById(R.id.tv_extra_job_workyears);
                    TextView tv_work_edu = (TextView) jobDetailView.findViewById(R.id.tv_extra_job_edu);
                    TextView tv_call = (TextView) jobDetailView.findViewById(R.id.tv_extra_job_call);
                    deliverText = (TextView) jobDetailView.findViewById(R.id.tv_extra_job_deliver);
                    RelativeLayout call_layout = (RelativeLayout) jobDetailView.findViewById(R.id.rl_extra_job_call);
                    deliverLayout = (RelativeLayout) jobDetailView.findViewById(R.id.rl_extra_job_deliver);

                    call_layout.setOnClickListener(this);
                    deliverLayout.setOnClickListener(this);

                    jobPhone = jdata.optString("phone");
                    jobId = jdata.optString("job_id");
                    jobFlag = jdata.optString("job_flag");

                    // The call row is hidden when no phone is given.
                    call_layout.setVisibility(TextUtils.isEmpty(jobPhone) ? View.GONE : View.VISIBLE);
                    tv_job_title.setText(jdata.optString("station"));
                    tv_salary.setText(jdata.optString("salary"));
                    tv_address.setText(jdata.optString("area_name"));
                    tv_work_years.setText(jdata.optString("work_year"));
                    tv_work_edu.setText(jdata.optString("degree"));
                    tv_call.setText(jobPhone);

                    String isApplyStr = jdata.optString("is_apply");
                    String isActiveStr = jdata.optString("effect_status");
                    // effect_status 0 takes precedence over is_apply, so a closed job shows the
                    // stopped state even if the user already applied.
                    if (isActiveStr.equals("0")) {
                        setDeliverStatus("停止招聘");
                    } else if (isApplyStr.equals("1")) {
                        setDeliverStatus("已投递");
                    }
                }
                listView.addHeaderView(jobDetailView);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback and the record animation stop on every pause, not only on finish.
        VoiceRecorderPlayer.getInstance().stopAnimation();
        VoiceRecorderPlayer.getInstance().stopPlaying();
        // A closing screen lets go of the shared listeners here, before the screen below resumes
        // and sets its own.
        if (isFinishing()) {
            VoiceRecorderPlayer.getInstance().setTimeoutListener(null);
            VoiceRecorderPlayer.getInstance().setErrorListener(null);
            PermissionManager.getInstance().setCallback(null);
            ChatNotifier.getInstance().setListener(null);
        }
    }

    private void handleJobAction(String action) {
        if (TextUtils.isEmpty(action)) {
            return;
        }

        // Offline, neither favouring nor delivering is attempted.
        if (!CommonUtils.isNetworkConnected()) {
            ToastUtils.showToast("网络不给力，请检查网络");
            return;
        }

        final String ringToast;
        // The favourite flag flips and the toast text is chosen before the request returns. The
        // server reply decides which toast appears, and a failed reply flips the flag back.
        if (action.equals("收藏")) {
            String method = "";
            if (!favourited) {
                favourited = true;
                method = "do_job_favour";
                ringToast = "收藏成功!";
            } else {
                favourited = false;
                method = "del_job_favourite";
                ringToast = "取消收藏成功!";
            }
            ApiClient.request(this, method + "&job_flag=" + jobFlag, null, new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        // getBoolean throws when success is missing, which lands in the catch and
                        // also reverts the flag.
                        if (json.getBoolean("success")) {
                            ToastUtils.showToast(ringToast);
                        } else {
                            favourited = !favourited;
                            ToastUtils.showToast(json.getString("msg"));
                        }
                    } catch (JSONException e) {
                        favourited = !favourited;
                        e.printStackTrace();
                    }
                }
            });
        }

        // Favouring and delivering are separate checks; a call passes one action string.
        if (action.equals("投递简历")) {
            deliverResume();
        }
    }

    public void deliverResume() {
        // The request sends job_flag and the job id under the key code. deliverLayout and the job
        // fields are set only in showJobOrHouseCard, so this path relies on the job card having
        // been shown.
        HashMap<String, String> param = new HashMap<>();
        param.put("job_flag", jobFlag);
        param.put("code", jobId);
        // The deliver row is disabled while the request runs and is re-enabled only on failure.
        deliverLayout.setEnabled(false);
        showLoading("");
        ApiClient.request(this, "deliver_resume", param, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    final String msg = json.optString("msg");
                    if (json.getBoolean("success")) {
                        deliverLayout.setEnabled(false);
                        JSONObject jobj = json.optJSONObject("data");
                        // The statistics dialog shows when the server marks this as the first
                        // application or the local first-apply flag is still set. The flag is then
                        // cleared, so later successes fall back to the server's message toast.
                        if (!jobj.optBoolean("first_apply") && !AppPreferences.getFirstApply()) {
                            ToastUtils.showToast(msg);
                        } else {
                            final CommonHintDialog hintDialog;
                            hintDialog = new CommonHintDialog(ChatActivity.this, "据统计,平均投递15次能获得一次面试邀请,继续投递简历吧", true);
                            hintDialog.show();
                            AppPreferences.setFirstApply(false);   //设置以后不再提示
                        }
                        setDeliverStatus("已投递");
                    } else {
                        deliverLayout.setEnabled(true);
                        int code = json.getInt("code");
                        // Code 3 opens a dialog offering to favourite the job or to create a
                        // resume; other failure codes only toast the server message.
                        if (code == 3) {
                            new AlertDialog.Builder(ChatActivity.this).setTitle("提示")
                                    .setMessage("没有可投递的简历，您可以：\n1、先将该职位收藏起来\n2、立即创建简历进行投递")
                                    .setPositiveButton("收藏职位", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            handleJobAction("收藏");
                                        }
                                    })
                                    .setNegativeButton("创建简历", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // With a stored token, the main screen opens with
                                            // CHANGE_FRAGMENT_VALUE 2 on a cleared stack and this
                                            // screen finishes; without one, the login screen opens
                                            // and this screen stays.
                                            String token = AppPreferences.getTokens();
                                            if (!TextUtils.isEmpty(token)) {
                                                Intent intent = new Intent();
                                                intent.setClass(ChatActivity.this, MainActivity.class);
                                                intent.putExtra("CHANGE_FRAGMENT_VALUE", 2);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(intent);
                                                finish();
                                            } else {
                                                Intent intent = new Intent();
                                                intent.setClass(ChatActivity.this, LoginActivity.class);
                                                startActivity(intent);
                                            }
                                        }
                                    }).show();
                        } else {
                            ToastUtils.showToast(msg);
                        }
                    }
                } catch (Exception e) {
                    deliverLayout.setEnabled(true);
                    e.printStackTrace();
                    ToastUtils.showToast("投递简历失败");
                } finally {
                    // The loading indicator is dismissed on every path, including parse errors.
                    dismissLoading();
                }
            }
        });
    }

    private void setDeliverStatus(String statusText) {
        // Greys out both the card's deliver row and the bottom-bar deliver button with the same
        // text; deliverText must already exist.
        deliverText.setTextColor(Color.parseColor("#C6C6C6"));
        deliverLayout.setEnabled(false);
        deliverText.setText(statusText);
        deliverText.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.huisetoudi, 0, 0, 0);
        chatDeliverText.setText(statusText);
        chatDeliverText.setEnabled(false);
    }

    /**
     * 更新黑名单状态
     *
     * @param type add:加入黑名单,delete:解除黑名单
     */
    public void updateBlacklist(String type) {
        try {
            showLoading("");
            List<String> users = new ArrayList<>();
            users.add(targetUserId);
            // type is compared exactly; values other than add and delete send nothing. The peer id
            // is the only list entry.
            if (type.equals("add")) {
                TIMFriendshipManagerExt.getInstance().addBlackList(users, new TIMValueCallBack() {
                    @Override
                    public void onSuccess(Object o1) {
                        onFriendResult((List<TIMFriendResult>) o1);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        ToastUtils.showToast(targetUserName + "加入黑名单失败");
                    }

                    public void onFriendResult(List<TIMFriendResult> results) {
                        ToastUtils.showToast(targetUserName + "加入黑名单成功");
                        // blockedByMe changes only in the success callbacks; errors only show a
                        // toast.
                        blockedByMe = "1";
                    }
                });
            } else if (type.equals("delete")) {
                TIMFriendshipManagerExt.getInstance().delBlackList(users, new TIMValueCallBack() {
                    @Override
                    public void onSuccess(Object o1) {
                        onFriendResult((List<TIMFriendResult>) o1);
                    }

                    @Override
                    public void onError(int code, String desc) {
                        ToastUtils.showToast(targetUserName + "解除黑名单失败");
                    }

                    public void onFriendResult(List<TIMFriendResult> results) {
                        ToastUtils.showToast(targetUserName + "解除黑名单成功");
                        blockedByMe = "0";
                    }
                });
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        } finally {
            dismissLoading();
        }
    }

    private void showBlockedNotice() {
        //被对方设置为黑名单时,只提示一次
        if (blockedByPeer.equals("1") && !blockWarningShown) {
            blockWarningShown = true;
            CommonHintDialog dialog = new CommonHintDialog(this, "你已被" + targetUserName + "屏蔽，对方将收不到你发的消息", true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard(Activity context) {
        if (context == null) {
            return;
        }
        // peekDecorView returns null before the window has a decor view, and a view that is not
        // attached has no token; either case skips the hide.
        View view = context.getWindow().peekDecorView();
        if (view != null && view.getWindowToken() != null) {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * 更新当前未读消息数量
     */
    private void updateUnreadCount() {
        //获取全部会话
        List<TIMConversation> conversationList = TIMManagerExt.getInstance().getConversationList();
        // Sums unread counts over all conversations, then subtracts this conversation's count,
        // read from the field because the loop variable is out of scope. A total of 7 with 3 here
        // gives 4.
        int totalUnread = 0;
        if (conversationList != null && conversationList.size() > 0) {
            for (TIMConversation conversation : conversationList) {
                TIMConversationExt conversationExt = new TIMConversationExt(conversation);
                totalUnread += (int) conversationExt.getUnreadMessageNum();
            }
            TIMConversationExt conversationExt = new TIMConversationExt(conversation);
            AppConfig.unreadCount = totalUnread - (int) conversationExt.getUnreadMessageNum();
            // MainActivity.instance is a static reference; the badge refresh runs only when the
            // conversation list is not empty.
            MainActivity.instance.refreshBadge(1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to this screen hides the keyboard.
        hideKeyboard(this);
    }


    /**
     * 标记当前会话消息已读
     */
    public void markConversationRead() {
        TIMConversationExt conversationExt = new TIMConversationExt(conversation);
        // null is passed as the message; both callbacks are empty, so the outcome is not reported.
        conversationExt.setReadMessage(null, new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
            }

            @Override
            public void onSuccess() {
            }
        });
    }

    /**
     * 今天是否第一次发送消息
     *
     * @return 是今天第一次则返回true，否则为false
     */
    private boolean isFirstSendToday() {
        long lastChatTime = AppPreferences.getChatNotice();
        // A stored time of 0 means no send was recorded yet. Days compare as yyyy-MM-dd strings in
        // the default time zone, so a last send at 23:59 and now at 00:01 the next day differ and
        // the result is true.
        if (lastChatTime != 0) {
            long currentTime = System.currentTimeMillis();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String lastChatTimePrintStr = sdf.format(lastChatTime);
            String currentTimePrintStr = sdf.format(currentTime);
            return !lastChatTimePrintStr.equals(currentTimePrintStr);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in initData; setting the field to null keeps a second call
        // from unregistering twice.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        super.onDestroy();
    }
}
