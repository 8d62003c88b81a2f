package com.app.huibo;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;

/**
 * Robolectric runner of every test class: the Apache HTTP client that WXEntryActivity uses is loaded from
 * httpclient, not from the old copies of some of its classes inside android-all; the app's java.util.Timer is the
 * phone's (AppDriver.PhoneTimer); and the device's external storage is mounted before the app starts, as on a phone.
 */
public class AppTestRunner extends RobolectricTestRunner {
    /**
     * The classes whose statics a new process of the app starts without (the user, location, paths, screens and
     * SDK state they cache): Robolectric keeps one copy of each class for all tests, so AppDriver.launch() runs their
     * static initializers again, in this order, as a phone's new process would.
     */
    static final String[] FRESH = {"com.app.huibo.utils.StatParams", "com.app.huibo.utils.AppPaths",
            "com.app.huibo.utils.PhotoSelectAndUploadUtils", "com.app.huibo.db.DatabaseHelper",
            "com.app.huibo.utils.LocationHelper$SingletonHolder", "com.app.huibo.utils.LocationHelper",
            "com.app.huibo.utils.PermissionManager", "com.app.huibo.utils.ChatConversationManager",
            "com.app.huibo.utils.ChatNotifier", "com.app.huibo.utils.VoiceRecorderPlayer", "com.app.huibo.utils.ToastUtils",
            "com.app.huibo.activity.MainActivity", "com.app.huibo.activity.LoginActivity", "com.app.huibo.activity.X5WebView",
            "com.app.huibo.activity.NoCacheResumeBasicOrLoginInfoActivity", "com.app.huibo.activity.ResumeBaseInfoActivity",
            "com.app.huibo.activity.CommonCodeMultiSelectActivity", "com.app.huibo.activity.CompanyRecruitmentRegisterActivity",
            "com.app.huibo.activity.RentalHouseActivity", "com.app.huibo.activity.HomePageFragment",
            "com.app.huibo.activity.BlueHomePageFragment", "com.app.huibo.activity.CompanyDetailFragment",
            "com.app.huibo.widget.date.TimePopup", "com.tencent.imsdk.TIMManager", "com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt",
            "com.yanzhenjie.permission.PermissionActivity", "com.mcxtzhang.swipemenulib.SwipeMenuLayout"};

    /** The other classes that use a java.util.Timer: instrumented, they get the phone's (AppDriver.PhoneTimer). */
    static final String[] TIMED = {"com.app.huibo.activity.WelcomeActivity", "com.app.huibo.activity.SchoolRecruitActivity",
            "com.app.huibo.activity.FaBuFangYuanActivity", "com.app.huibo.activity.BlueEditBindTelephoneActivity"};

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder builder = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .addClassNameTranslation("java.util.Timer", "com.app.huibo.AppDriver$PhoneTimer");
        for (String name : TIMED) {
            builder.addInstrumentedClass(name);
        }
        for (String name : FRESH) {
            builder.addInstrumentedClass(name);
        }
        return builder.build();
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        sandbox.bootstrappedClass(ShadowEnvironment.class).getMethod("setExternalStorageState", String.class)
                .invoke(null, "mounted");
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
