// Stand-in for the Xiaomi push SDK's MiPushClient: answers commands through the app's PushMessageReceiver
// subclasses (found in its manifest) on the main thread; clickNotification plays a tapped notification.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.UUID;

public class MiPushClient {
    public static final String COMMAND_REGISTER = "register";
    public static final String COMMAND_SET_ALIAS = "set-alias";
    public static final String COMMAND_UNSET_ALIAS = "unset-alias";
    static final String KEY_MESSAGE = "key_message";

    /** The regId is fixed per app id, key and package. */
    public static void registerPush(Context context, String appId, String appKey) {
        // The regId is a name-based UUID made here, not one issued by Xiaomi's push servers, and
        // registration never fails: the result code is always 0.
        String regId = UUID.nameUUIDFromBytes((appId + ":" + appKey + ":" + context.getPackageName()).getBytes()).toString();
        Logger.log("register: " + regId);
        deliver(context, new MiPushCommandMessage(COMMAND_REGISTER, regId, 0, null));
    }

    /**
     * The category argument is ignored.
     */
    public static void setAlias(Context context, String alias, String category) {
        Logger.log("set-alias: " + alias);
        deliver(context, new MiPushCommandMessage(COMMAND_SET_ALIAS, alias, 0, null));
    }

    public static void unsetAlias(Context context, String alias, String category) {
        Logger.log("unset-alias: " + alias);
        deliver(context, new MiPushCommandMessage(COMMAND_UNSET_ALIAS, alias, 0, null));
    }

    /**
     * A tap on a pushed notification: opens the message's "intent_uri" page (else the launcher page) with the
     * message's extras and the message under "key_message", and tells the receivers.
     */
    public static void clickNotification(Context context, MiPushMessage message) {
        Map<String, String> extra = message.getExtra();
        Intent intent;
        try {
            intent = extra.containsKey("intent_uri") ? Intent.parseUri(extra.get("intent_uri"), 0)
                    : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
        for (Map.Entry<String, String> entry : extra.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        intent.putExtra(KEY_MESSAGE, message).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        deliver(context, message);
    }

    private static void deliver(Context context, final Serializable message) {
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Each PushMessageReceiver subclass listed in the manifest gets onReceive called
                // on a fresh instance instead of a broadcast; an app whose receivers include no
                // such subclass gets no answer.
                Intent intent = new Intent().setPackage(app.getPackageName()).putExtra(KEY_MESSAGE, message);
                try {
                    ActivityInfo[] receivers = app.getPackageManager()
                            .getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
                    for (ActivityInfo receiver : receivers) {
                        Class<?> type = Class.forName(receiver.name, true, app.getClassLoader());
                        if (PushMessageReceiver.class.isAssignableFrom(type)) {
                            ((PushMessageReceiver) type.newInstance()).onReceive(app, intent);
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
