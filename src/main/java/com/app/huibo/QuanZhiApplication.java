/*
 * Runs once in each app process before any component starts and sets up process-wide state. The
 * app context and the shared Volley queue go into their holders first. Then the crash handler,
 * push, IM, map, WeChat and QQ clients start, and emojis are preloaded.
 */
package com.app.huibo;

import android.app.Application;

import com.android.volley.toolbox.Volley;
import com.app.huibo.model.AppContextHolder;
import com.app.huibo.model.HttpClientHolder;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.CrashHandler;
import com.app.huibo.utils.PushHelper;
import com.app.huibo.widget.EmojiManager;
import com.baidu.mapapi.SDKInitializer;
import com.tencent.imsdk.TIMManager;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.xiaomi.mipush.sdk.MiPushClient;

/**
 * Fills the app-wide holders and starts the SDKs before any screen opens.
 */
public class QuanZhiApplication extends Application {
    private static final String QQ_APP_ID = "1100000000";

    public static IWXAPI wxApi;
    /**
     * One QQ instance: tencent signs in, tencentApi shares.
     */
    public static Tencent tencent, tencentApi;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because later code that reads the holder needs it, such as ApiClient's
        // redirect to the login screen.
        AppContextHolder.setContext(this);
        // Every ApiClient request goes onto this one queue.
        HttpClientHolder.setClient(Volley.newRequestQueue(this));
        CrashHandler.getInstance().init(this);
        // onCreate runs in every process of the app, so push is registered only from the main one.
        if (PushHelper.isMainProcess()) {
            MiPushClient.registerPush(this, PushHelper.APP_ID, PushHelper.APP_KEY);
        }
        PushHelper.initPushLogger();
        PushHelper.initMiStat(this);
        TIMManager.getInstance().init(this);
        SDKInitializer.initialize(this);
        wxApi = WXAPIFactory.createWXAPI(this, AppConfig.wxAppId, true);
        wxApi.registerApp(AppConfig.wxAppId);
        tencent = tencentApi = Tencent.createInstance(QQ_APP_ID, this);
        EmojiManager.getInstance().preloadEmojis();
    }
}
