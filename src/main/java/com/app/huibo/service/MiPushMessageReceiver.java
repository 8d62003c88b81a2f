/*
 * Receives Mi Push command results, turns each into a short status string, and uses it to decide
 * whether to set the push alias to the current stripped user id. A result code of 0 counts as
 * success for every listed command; any other command passes the SDK's reason text instead. The
 * alias is set again after every result other than a successful set-alias, so a successful
 * register leads to setting the alias, and that chain stops once a set-alias result succeeds.
 */
package com.app.huibo.service;

import android.content.Context;
import android.text.TextUtils;

import com.app.huibo.model.AppContextHolder;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.PushHelper;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

public class MiPushMessageReceiver extends PushMessageReceiver {

    @Override
    public void onCommandResult(Context paramContext, MiPushCommandMessage message) {
        String command = message.getCommand();
        message.getCommandArguments();
        String log;
        //注册回调
        if ("register".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "register:suceess";
            } else {
                log = "register:fail";
            }
        //alias回调
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "set-alias:success";
            } else {
                log = "set-alias:fail";
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "unset-alias:success";
            } else {
                log = "unset-alias:fail";
            }
            //账户名回调
        } else if ("set-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "set-account:success";
            } else {
                log = "set-account:fail";
            }
        } else if ("unset-account".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "unset-account:success";
            } else {
                log = "unset-account:fail";
            }
            //设置主题回调
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "subscribe-topic:success";
            } else {
                log = "subscribe-topic:fail";
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "unsubscibe-topic:success";
            } else {
                log = "unsubscibe-topic:fail";
            }
            //设置接受时间回调
        } else if ("accept-time".equals(command)) {
            if (message.getResultCode() == 0L) {
                log = "accept-time:success";
            } else {
                log = "accept-time:fail";
            }
        } else {
            // An empty or null reason is treated by setMiPushToken the same as not yet aliased.
            log = message.getReason();
        }
        this.setMiPushToken(log);
    }

    /**
     * Despite its parameter name, the argument is the status string from onCommandResult. Example:
     * "register:suceess" with a non-empty user id calls PushHelper.setAlias; "set-alias:success"
     * or an empty user id does nothing.
     */
    private void setMiPushToken(String miPushToken) {
        String alias = CommonUtils.getStrippedUserId();
        if (!TextUtils.isEmpty(alias) && (TextUtils.isEmpty(miPushToken) || !miPushToken.equals("set-alias:success"))) {
            /*设置别名*/
            PushHelper.setAlias(AppContextHolder.getContext(), alias);
        }
    }
}
