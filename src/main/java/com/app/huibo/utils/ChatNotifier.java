/*
 * Receives incoming instant messages from the Tencent IM SDK as one shared listener. For the first
 * message of each batch it raises a status-bar notification when the user has a token, chat
 * notifications are on, the main screen is alive and the app is not in the foreground, and then it
 * forwards the message to a single registered callback. parseMessage fills messageData from the
 * message elements, and onNewMessages copies that map into notifiedData once a notification is
 * shown. showNotification sets the static notified flag, and takeMessageData later hands the copy
 * out once and clears the flag.
 */
package com.app.huibo.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.app.huibo.R;
import com.app.huibo.activity.ChatActivity;
import com.app.huibo.activity.MainActivity;
import com.app.huibo.model.AppContextHolder;
import com.app.huibo.widget.EmojiManager;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMTextElem;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ChatNotifier implements TIMMessageListener {

    private static ChatNotifier instance = new ChatNotifier();

    private ChatNotifier() {
    }

    public static ChatNotifier getInstance() {
        if (instance == null) {
            instance = new ChatNotifier();
        }
        return instance;
    }

    public interface MessageCallback {
        void onNewMessage(TIMMessage message, boolean notify);
    }

    /**
     * Counts every call with a non-empty batch, system-conversation ones included, and is only
     * written into the log lines.
     */
    private int messageCount = 0;
    /**
     * Scratch map rebuilt for each non-system message, with the keys content, im_targetUserId,
     * im_targetUserName, im_targetUserHead and cardInfo.
     */
    private HashMap<String, String> messageData = new HashMap<>();
    private HashMap<String, String> notifiedData = new HashMap<>();
    /**
     * Static and public, set true by showNotification and reset by takeMessageData.
     */
    public static boolean notified = false;

    @Override
    public boolean onNewMessages(List<TIMMessage> list) {
        // An empty batch returns at once; otherwise only list.get(0) is examined, so later
        // messages in the same batch neither notify nor reach the listener, and every path returns
        // false.
        if (list.size() < 1) {
            return false;
        }
        LogUtils.addLog("onNewMessages ----接收到消息", "----------" + list.size() + "---count--" + messageCount + "--type--" + list.get(0).getConversation().getType().toString() + "\n");
        boolean notify = false;
        messageCount++;
        Log.v("Dadsadasdadad", "----------" + list.size() + "---count--" + messageCount + "--type--" + list.get(0).getConversation().getType().toString());
        TIMMessage message = list.get(0);
        // 判断是不是系统消息
        if (message.getConversation().getType().equals(TIMConversationType.System)) {
            return false;
        }
        // Clearing first keeps fields of an earlier message from leaking into this one when its
        // elements lack them.
        messageData.clear();
        // 消息通知
        if (!TextUtils.isEmpty(AppPreferences.getTokens()) && AppPreferences.getChatNotify() && isChatVisible() && isAppInBackground()) {
            parseMessage(message);
            String chatuser = messageData.get("im_targetUserName");
            String content = messageData.get("content");
            LogUtils.addLog("onNewMessages ----接收到消息", chatuser + "--------" + content + "\n");
            // A sender name comes only from a custom element and content only from text, image or
            // sound elements, so a message with elements [Custom, Text "hi"] notifies, while a
            // lone Text or a lone Custom element does not.
            if (!TextUtils.isEmpty(chatuser) && !TextUtils.isEmpty(content)) {
                // 显示通知
                notifiedData = new HashMap<>(messageData);
                showNotification(chatuser, content);
                notify = true;
            } else {
                messageData.clear();
            }
        }
        // Runs whenever a token is present, even when no notification was shown; notify tells the
        // callback which case happened, and setListener replaces any earlier callback.
        if (listener != null && (!TextUtils.isEmpty(AppPreferences.getTokens()))) {
            listener.onNewMessage(message, notify);
        }
        return false;
    }

    private MessageCallback listener;

    public void setListener(MessageCallback listener) {
        this.listener = listener;
    }

    /**
     * 判断主界面是否存在且未结束
     */
    private boolean isChatVisible() {
        return (MainActivity.instance != null && !MainActivity.instance.isFinishing());
    }

    /**
     * 检查后台
     */
    private boolean isAppInBackground() {
        boolean foreground = true;
        ActivityManager am = (ActivityManager) AppContextHolder.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Above API 20 every process of foreground importance is scanned and the flag is cleared
        // if any lists this package; older releases look only at the top activity of the most
        // recent task.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String activeProcess : process.pkgList) {
                        if (activeProcess.equals(AppContextHolder.getContext().getPackageName())) foreground = false;
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
            ActivityManager.RunningTaskInfo info = taskList.get(0);
            ComponentName componentName = info.topActivity;
            if (componentName.getPackageName().equals(AppContextHolder.getContext().getPackageName())) {
                foreground = false;
            }
        }
        return foreground;
    }

    /**
     * 显示通知栏消息
     *
     * @param title   标题
     * @param content 内容
     */
    private void showNotification(String title, String content) {
        NotificationManager notifyManager = (NotificationManager) AppContextHolder.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(AppContextHolder.getContext());
        notiBuilder.setContentTitle(title);
        // Expression codes in the content are replaced by EmojiManager before display, while the
        // title is shown as given.
        notiBuilder.setContentText(EmojiManager.getInstance().replaceExpressionCodes(content));
        notiBuilder.setAutoCancel(true);
        notiBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notiBuilder.setLargeIcon(BitmapFactory.decodeResource(AppContextHolder.getContext().getResources(), R.mipmap.ic_launcher));
        // 设置通知栏点击跳转

        Intent intent = new Intent();
        // SINGLE_TOP reuses a ChatActivity already on top of its task instead of stacking another
        // one.
        intent.setClass(AppContextHolder.getContext(), ChatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Fixed request code 1 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent whose intent is updated in place.
        PendingIntent contentIntent = PendingIntent.getActivity(AppContextHolder.getContext(), 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notiBuilder.setContentIntent(contentIntent);
        notiBuilder.setDefaults(Notification.DEFAULT_ALL);
        Notification notify = notiBuilder.build();
        // A constant id, so each new chat notification replaces the previous one instead of adding
        // another.
        notifyManager.notify(ChatNotifier.class.hashCode(), notify);
        notified = true;
    }

    /**
     * 解析消息
     *
     * @param msg 收到的消息
     */
    private void parseMessage(TIMMessage msg) {
        // A null message leaves messageData empty, so no notification follows.
        if (msg == null) {
            return;
        }
        try {
            // Walks the elements in order and later ones overwrite content, so with [Text, Image]
            // the content ends up as the image label.
            for (long i = 0; i < msg.getElementCount(); i++) {
                TIMElem elem = msg.getElement((int) i);
                TIMElemType elemType = elem.getType();
                if (elemType == TIMElemType.Text) {
                    TIMTextElem textElem = (TIMTextElem) elem;
                    messageData.put("content", textElem.getText());
                } else if (elemType == TIMElemType.Image) {
                    // Images and voice get fixed labels instead of their payload.
                    messageData.put("content", "图片");
                } else if (elemType == TIMElemType.Sound) {
                    messageData.put("content", "语音");
                } else if (elemType == TIMElemType.Custom) {
                    TIMCustomElem customElem = (TIMCustomElem) elem;
                    byte[] data = customElem.getData();
                    // The payload is read as JSON describing two users; whichever of userInfoFirst
                    // and userInfoSecond is not the signed-in IM user becomes the target, so if
                    // userInfoFirst.id equals the own id, name, id and head come from
                    // userInfoSecond.
                    if (data != null && data.length > 0) {
                        String jsonString = new String(data);
                        JSONObject object = new JSONObject(jsonString);
                        JSONObject targetUser = object.optJSONObject("userInfoFirst");
                        String targetId = targetUser.optString("id");
                        if (targetId.equals(AppPreferences.getTencentIMUserId())) {
                            targetUser = object.optJSONObject("userInfoSecond");
                        }
                        messageData.put("im_targetUserId", targetUser.optString("id"));
                        messageData.put("im_targetUserName", targetUser.optString("name"));
                        messageData.put("im_targetUserHead", targetUser.optString("url"));
                        messageData.put("cardInfo", object.optString("cardInfo"));
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception, such as malformed JSON, ends the walk and keeps the fields stored so
            // far; the empty checks in onNewMessages then decide.
            ex.getLocalizedMessage();
        }
    }

    /**
     * 取出消息数据
     */
    public HashMap<String, String> takeMessageData() {
        // Returns the copy taken when the notification was shown, so later messages do not
        // clear or overwrite it.
        if (notified) {
            // Clearing the flag first makes the data one-shot: a second call returns null until
            // another notification is shown.
            notified = false;
            return notifiedData;
        } else {
            return null;
        }
    }
}
