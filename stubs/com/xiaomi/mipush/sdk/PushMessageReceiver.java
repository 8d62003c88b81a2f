// Stand-in for the Xiaomi push SDK's PushMessageReceiver: turns the stand-in's broadcasts into callbacks.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only register results, command results and notification clicks arrive here; the SDK's
        // pass-through and notification-arrived callbacks are never called.
        Serializable message = intent.getSerializableExtra(MiPushClient.KEY_MESSAGE);
        if (message instanceof MiPushCommandMessage) {
            MiPushCommandMessage command = (MiPushCommandMessage) message;
            if (MiPushClient.COMMAND_REGISTER.equals(command.getCommand())) {
                onReceiveRegisterResult(context, command);
            }
            onCommandResult(context, command);
        } else if (message instanceof MiPushMessage) {
            onNotificationMessageClicked(context, (MiPushMessage) message);
        }
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }
}
