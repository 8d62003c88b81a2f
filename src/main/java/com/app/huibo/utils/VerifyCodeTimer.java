/*
 * Requests an SMS verification code for a phone number through the getvcode API and, once the
 * server reports success, turns the given TextView into a 60-second countdown that keeps it
 * disabled until time runs out. The TextView's enabled state doubles as the guard: while it is
 * disabled, further sendCode calls return at once. One Timer posts each tick to the UI thread,
 * where the remaining seconds, the Timer reference and the TextView are updated; cancelCountdown
 * stops it early.
 */
package com.app.huibo.utils;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.codec.util.StringEncoder;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 验证码发送和倒计时
 */
public class VerifyCodeTimer {

    /**
     * 获取验证码结束回调
     */
    public interface ResultCallback {

        /**
         * 失败回调
         */
        void onFail(String res);
    }

    private Activity activity;
    private TextView textView;
    /**
     * Seconds left; reset to 60 whenever the countdown finishes or is cancelled.
     */
    private int countdownSeconds = 60;
    /**
     * Text color restored when the TextView becomes clickable again; base_color unless the
     * three-argument constructor sets another.
     */
    private int idleColorRes = R.color.base_color;
    private Timer timer;
    /**
     * Any non-empty value sends force_registered as 1, otherwise 0; the value itself is never
     * sent.
     */
    private String forceRegistered;

    public VerifyCodeTimer(Activity activity, TextView textView) {
        this.activity = activity;
        this.textView = textView;
    }

    public VerifyCodeTimer(Activity activity, TextView textView, int idleColorRes) {
        this.activity = activity;
        this.textView = textView;
        this.idleColorRes = idleColorRes;
    }

    /**
     * 得到验证码
     */
    public void sendCode(String phone) {
        sendCode(phone, null);
    }

    /**
     * 设置是否强制注册
     */
    public void setForceRegistered(String registered) {
        forceRegistered = registered;
    }

    /**
     * 得到验证码
     */
    public void sendCode(String phone, final ResultCallback callback) {
        if (!textView.isEnabled()) {
            return;
        }
        // Only emptiness and an 11-character length are checked; a failure shows a toast and sends
        // nothing.
        if (!isValidPhone(phone)) {
            return;
        }
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("mobile", phone);
        paramMap.put("sign_time", String.valueOf(System.currentTimeMillis()));
        // The signature input is the phone, then the same millisecond timestamp sent as sign_time,
        // then a fixed suffix; characters 8 through 23 of the encoder output, 16 in all, are sent
        // as sign.
        String sign = phone + paramMap.get("sign_time") + "YOUR_SIGN_SALT";
        StringEncoder encoder = new StringEncoder();
        paramMap.put("sign", encoder.encode(sign).substring(8, 24));
        paramMap.put("force_registered", TextUtils.isEmpty(forceRegistered) ? "0" : "1");
        ApiClient.apiRequest(activity, "getvcode", paramMap, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    boolean success = jsonObj.optBoolean("success");
                    if (success) {
                        ToastUtils.showToast("验证码发送成功");
                        // The countdown starts only after the server confirms success, so a failed
                        // request leaves the TextView clickable.
                        startCountdown();
                    } else {
                        // A supplied callback receives the raw response text and replaces the
                        // default toast of the server's msg field.
                        if (null != callback) {
                            callback.onFail(result);
                        } else {
                            ToastUtils.showToast(jsonObj.optString("msg"));
                        }
                    }
                } catch (Exception e) {
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * 验证码倒计时
     */
    private void startCountdown() {
        // A running timer is kept, so repeated successes do not start overlapping countdowns.
        if (timer != null) {
            return;
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Each tick shows the count and then lowers it; on the tick that goes from
                        // 1 to 0 the block below runs in the same pass, so 重新获取 replaces the
                        // 1-second text at once and the TextView is re-enabled about 60 seconds
                        // after the countdown starts.
                        if (countdownSeconds > 0) {
                            textView.setText(countdownSeconds + "秒后可重新获取");
                            textView.setEnabled(false);
                            textView.setTextColor(ContextCompat.getColor(activity, R.color.color_999999));
                            countdownSeconds--;
                        }
                        if (countdownSeconds <= 0) {
                            textView.setEnabled(true);
                            textView.setText("重新获取");
                            textView.setTextColor(ContextCompat.getColor(activity, idleColorRes));
                            countdownSeconds = 60;
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                        }
                    }
                });
            }
        };
        // The first tick fires one second after scheduling, then one every second.
        timer.schedule(task, 1000, 1000);
    }

    /**
     * 取消计时器
     */
    public void cancelCountdown() {
        if (timer != null) {
            // Cancelling only resets the count and stops the timer; the TextView keeps whatever
            // text, color and enabled state the last tick gave it.
            countdownSeconds = 60;
            timer.cancel();
            timer = null;
        }
    }

    /**
     * 校验手机号码
     */
    private boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            ToastUtils.showToast("请输入手机号码");
            return false;
        }
        if (phone.length() != 11) {
            ToastUtils.showToast("请输入正确手机号码");
            return false;
        }
        return true;
    }
}
