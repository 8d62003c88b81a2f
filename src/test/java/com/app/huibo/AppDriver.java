package com.app.huibo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.AbsListView;

import com.app.huibo.utils.AppPaths;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import java.lang.reflect.Method;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.huibo.model.HttpClientHolder;
import com.tencent.imsdk.TIMManager;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;
import com.app.huibo.widget.CustomTextImageMix;
import com.app.huibo.widget.LeftAndRightSlideSeekBar;
import com.app.huibo.widget.date.WheelView;
import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.ApiServer;

/**
 * The host's part under Robolectric: starts the app from its launcher, follows the activities it starts and
 * finishes (handing results back), and takes a user's steps: tap, type, turn a wheel, back, pick a file for a
 * pending request, grant or refuse a permission, wait, print the screen.
 */
public class AppDriver {
    public static final int PORT = 8686;

    /** Thrown where the app ends its own process (System.exit): the app is gone, so the run stops there. */
    public static class AppExited extends Error {
        AppExited(int status) {
            super("the app exited (status " + status + ")");
        }
    }

    private static volatile AppExited exited;

    static {
        // The JVM is the phone: the app's System.exit ends the app, not the test run.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    if (frame.getClassName().startsWith("com.app.huibo.") && !frame.getClassName().startsWith(AppDriver.class.getName())) {
                        exited = new AppExited(status);
                        throw exited;
                    }
                }
            }
        });
    }

    /** An activity on the back stack, with the intent and request code it was started with. */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;
        final Activity requester;
        /** False while a translucent activity above only pauses this one. */
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode, Activity requester) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
            this.requester = requester;
        }
    }

    /** A request for a result that went outside the app (gallery, camera, file, calendar), waiting for a "pick". */
    private static class Outside {
        final Activity requester;
        final Intent intent;
        final int requestCode;

        Outside(Activity requester, Intent intent, int requestCode) {
            this.requester = requester;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private final List<Entry> stack = new ArrayList<>();
    private final List<Outside> outside = new ArrayList<>();
    /** What went outside the app since the last print. */
    private final List<String> wentOutside = new ArrayList<>();
    private final AtomicInteger inFlight = new AtomicInteger();
    private RequestQueue watchedQueue;
    public final StringBuilder log = new StringBuilder();
    /** Permissions the user granted, kept as a device keeps them. */
    public final Set<String> granted = new TreeSet<>();

    public static void startServer() {
        ApiServer.start(PORT, System.getProperty("seed"));
    }

    /** Other apps on the phone that the app looks for: WeChat, QQ and the map apps. */
    static final String[] INSTALLED = {"com.tencent.mm", "com.tencent.mobileqq", "com.baidu.BaiduMap", "com.autonavi.minimap"};

    /** Starts the app from its launcher activity and lets it settle. */
    public AppDriver launch() {
        // A new process: the last run's exit and the app's process-wide statics are gone.
        exited = null;
        for (String name : AppTestRunner.FRESH) {
            Class<?> cls = ReflectionHelpers.loadClass(getClass().getClassLoader(), name);
            if (ReflectionHelpers.hasMethod(cls, "__staticInitializer__")) {
                ReflectionHelpers.callStaticMethod(cls, "__staticInitializer__");
            } else {
                // No initializer: its statics start as false.
                for (java.lang.reflect.Field field : cls.getDeclaredFields()) {
                    if (field.getType() == boolean.class && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                        ReflectionHelpers.setStaticField(cls, field.getName(), false);
                    }
                }
            }
        }
        // The IM service was set up by this process's Application (its onCreate ran before the reset above).
        TIMManager.getInstance().init(RuntimeEnvironment.getApplication());
        for (String name : INSTALLED) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            if (name.equals(WECHAT)) {
                // WeChat as installed from its maker: signed with its certificate (the one the WeChat SDK checks),
                // and telling the SDK version it supports in its meta-data.
                String certificate = ReflectionHelpers.getStaticField(
                        ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.tencent.mm.opensdk.openapi.WXApiImplComm"), "WX_APP_SIGNATURE");
                info.signatures = new Signature[]{new Signature(certificate)};
                info.applicationInfo.metaData = new Bundle();
                info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
            }
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        // The phone's cameras: one at the back, one at the front, mounted as usual.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = facing;
            camera.orientation = facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
            ShadowCamera.addCameraInfo(facing, camera);
            // Each records at 720p and 480p: MPEG-4 with H.264 video and AAC sound.
            ShadowCamcorderProfile.addProfile(facing, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(30,
                    CamcorderProfile.QUALITY_720P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 12000000,
                    30, 1280, 720, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
            ShadowCamcorderProfile.addProfile(facing, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(30,
                    CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 2000000,
                    30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
        }
        // A phone used by a finger: its windows are in touch mode, so no list keeps a row selected.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(intent, -1, null);
        settle();
        return this;
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, int requestCode, Activity requester) {
        ComponentName component = intent.getComponent();
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.get(stack.size() - 1), false);
            }
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            int found = -1;
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).controller.get().getClass() == cls) {
                    found = i;
                }
            }
            while (found >= 0 && stack.size() > found) {
                close(stack.get(stack.size() - 1), false);
            }
        }
        Entry previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) {
            previous.controller.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(new Entry(controller, intent, requestCode, requester));
        log.append("start ").append(cls.getSimpleName()).append('\n');
        // A video the app wrote before starting this screen (a compressed copy) is known as it reads it in onCreate.
        describeMedia(new File(AppPaths.baseDir));
        controller.setup();
        if (previous != null && !translucent(controller.get())) {
            previous.controller.stop();
            previous.stopped = true;
        }
    }

    private static boolean translucent(Activity activity) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = a.getBoolean(0, false);
        a.recycle();
        return translucent;
    }

    private void close(Entry entry, boolean deliverResult) {
        boolean top = stack.indexOf(entry) == stack.size() - 1;
        Activity activity = entry.controller.get();
        if (top) {
            entry.controller.pause().stop();
        }
        entry.controller.destroy();
        stack.remove(entry);
        log.append("finish ").append(activity.getClass().getSimpleName()).append('\n');
        if (top && !stack.isEmpty()) {
            Entry below = stack.get(stack.size() - 1);
            if (below.stopped) {
                below.controller.restart().start();
                below.stopped = false;
            }
            if (deliverResult && entry.requestCode >= 0 && entry.requester == below.controller.get()) {
                ShadowActivity shadow = shadowOf(activity);
                deliver(below.controller.get(), entry.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            below.controller.resume();
        }
    }

    /** Hands a result to the activity under the request code it used, as the system does before its onResume. */
    private static void deliver(Activity to, int requestCode, int resultCode, Intent data) {
        ReflectionHelpers.callInstanceMethod(Activity.class, to, "dispatchActivityResult",
                ClassParameter.from(String.class, null), ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Intent.class, data),
                ClassParameter.from(String.class, "driver"));
    }

    /** Follows started and finished activities once; true when something changed. */
    private boolean follow() {
        boolean changed = false;
        for (List<ShadowActivity.IntentForResult> batch; !(batch = started()).isEmpty(); ) {
            changed = true;
            // The starter is the top activity that goes on (one that finished as it started, such as the
            // permission screen whose answer made its caller start something, starts nothing of its own).
            Activity top = null;
            for (Entry entry : stack) {
                if (!entry.controller.get().isFinishing()) {
                    top = entry.controller.get();
                }
            }
            for (ShadowActivity.IntentForResult next : batch) {
                start(next, top);
            }
        }
        for (Entry entry : new ArrayList<>(stack)) {
            if (entry.controller.get().isFinishing()) {
                close(entry, true);
                changed = true;
            }
        }
        return changed;
    }

    /** The activity of WeChat that takes the WeChat SDK's requests. */
    private static final String WECHAT_ENTRY = "com.tencent.mm.plugin.base.stub.WXEntryActivity";

    /**
     * WeChat's part on the phone: its user agrees to a sign-in request (answered with the sign-in code of the
     * WeChat user, -Dwechat.code, by default the seeded one) and sends a shared message; WeChat then starts the
     * app's WXEntryActivity with the answer, signed with the message checksum the SDK checks.
     */
    private void weChat(Intent request) {
        Bundle extras = request.getExtras();
        int type = extras.getInt("_wxapi_command_type");
        BaseResp resp;
        if (type == ConstantsAPI.COMMAND_SENDAUTH) {
            SendAuth.Req req = new SendAuth.Req(extras);
            SendAuth.Resp auth = new SendAuth.Resp();
            auth.code = System.getProperty("wechat.code", "wxcode-demo");
            auth.state = req.state;
            resp = auth;
            wentOutside.add("outside: WeChat sign-in (" + req.scope + "), agreed: code " + auth.code);
        } else if (type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            SendMessageToWX.Req req = new SendMessageToWX.Req(extras);
            resp = new SendMessageToWX.Resp();
            wentOutside.add("outside: WeChat share to " + (req.scene == SendMessageToWX.Req.WXSceneTimeline ? "moments" : "a chat")
                    + ": " + req.message.title + " " + (req.message.mediaObject instanceof WXWebpageObject
                    ? ((WXWebpageObject) req.message.mediaObject).webpageUrl : "") + ", sent");
        } else {
            wentOutside.add(describe(request));
            return;
        }
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.transaction = extras.getString("_wxapi_basereq_transaction");
        Bundle answer = new Bundle();
        resp.toBundle(answer);
        String app = extras.getString("_mmessage_appPackage");
        String content = extras.getString("_mmessage_content");
        Intent reply = new Intent().setClassName(app, app + ".wxapi.WXEntryActivity").putExtras(answer)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", WECHAT)
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, WECHAT))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        log.append("WeChat answers ").append(reply).append('\n');
        open(reply, -1, null);
    }

    private static final String WECHAT = "com.tencent.mm";

    /** Goes where a started intent leads: one of the app's screens, WeChat, or another app. */
    private void start(ShadowActivity.IntentForResult next, Activity top) {
        Intent intent = next.intent;
        if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            return; // the permission dialog: answered by grant or refuse
        }
        if (intent.getComponent() == null) {
            intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
        }
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())
                && isOwn(intent.getComponent().getClassName())) {
            open(intent, next.requestCode, top);
        } else if (intent.getComponent() != null && WECHAT_ENTRY.equals(intent.getComponent().getClassName())) {
            weChat(intent);
        } else if ("com.tencent.mobileqq".equals(intent.getPackage())) {
            // QQ takes the QQ SDK's share: to a friend, or (cflag 1) to QQ zone.
            wentOutside.add("outside: QQ share " + (intent.getIntExtra("cflag", 0) == 1 ? "to QQ zone" : "to a friend") + ": "
                    + intent.getStringExtra("title") + " " + intent.getStringExtra("targetUrl"));
        } else {
            log.append("outside ").append(intent).append('\n');
            wentOutside.add(describe(intent));
            if (next.requestCode >= 0 && top != null) {
                outside.add(new Outside(top, intent, next.requestCode));
            }
        }
    }

    /**
     * The activities the app started since the last look, in the order it started them: from an activity, or with
     * none on the stack (a tapped notice). All starts go through the one instrumentation.
     */
    private static List<ShadowActivity.IntentForResult> started() {
        Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        while ((next = ReflectionHelpers.callInstanceMethod(instrumentation, "getNextStartedActivityForResult")) != null) {
            started.add(0, next);
        }
        return started;
    }

    /** An intent that went to another app: its action, data, type and target, and the chooser's inner intent. */
    private static String describe(Intent intent) {
        StringBuilder out = new StringBuilder("outside: ").append(intent.getAction());
        if (intent.getData() != null) {
            out.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            out.append(" type=").append(intent.getType());
        }
        String target = intent.getComponent() != null ? intent.getComponent().flattenToShortString() : intent.getPackage();
        if (target != null) {
            out.append(" -> ").append(target);
        }
        if (intent.getExtras() != null) {
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                Object value = intent.getExtras().get(key);
                out.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                        .append(value instanceof Intent ? "[" + describe((Intent) value) + "]" : value);
            }
        }
        return out.toString();
    }

    private static boolean isOwn(String className) {
        try {
            return Activity.class.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private void watchQueue() {
        RequestQueue queue = HttpClientHolder.getClient();
        if (queue != null && queue != watchedQueue) {
            watchedQueue = queue;
            queue.addRequestEventListener((request, event) -> {
                if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                    inFlight.incrementAndGet();
                } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                    inFlight.decrementAndGet();
                }
            });
        }
    }

    /** Stops the run where the app ended its process, on this thread or another. */
    private static void checkExited() {
        AppExited e = exited;
        if (e != null) {
            exited = null;
            throw e;
        }
    }

    /**
     * Runs the main looper, follows activities and waits for requests until nothing is left to do; then draws the
     * screen, as a phone draws it once it settles.
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + 15000;
        int quiet = 0;
        boolean drawn = false;
        while (System.currentTimeMillis() < deadline && quiet < 3) {
            checkExited();
            watchQueue();
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                toastShownAt = SystemClock.uptimeMillis();
            }
            boolean changed = follow();
            if (changed || inFlight.get() > 0) {
                quiet = 0;
                drawn = false;
            } else {
                quiet++;
            }
            if (quiet == 3 && !drawn) {
                draw();
                drawn = true;
                quiet = 2;
            }
            try {
                Thread.sleep(inFlight.get() > 0 ? 20 : 5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        checkExited();
    }

    /** How many toasts were shown, and when the last one came up (a toast goes away after its duration). */
    private int toasts;
    private long toastShownAt;

    private Bitmap drawing;
    /** The whole text of each CustomTextImageMix: its draw keeps only the part that fits (an ellipsis ends it). */
    private final Map<View, String> wholeText = new WeakHashMap<>();

    /** Lays out and draws the shown windows of the current activity, so that state kept by onDraw exists. */
    private void draw() {
        for (View root : roots()) {
            if (root.getWidth() <= 0 || root.getHeight() <= 0) {
                continue;
            }
            if (drawing == null || drawing.getWidth() != root.getWidth() || drawing.getHeight() != root.getHeight()) {
                drawing = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            List<View> views = new ArrayList<>();
            collect(root, views);
            for (View view : views) {
                if (view instanceof CustomTextImageMix) {
                    String text = ((CustomTextImageMix) view).getText();
                    String whole = wholeText.get(view);
                    if (whole == null || !cutOf(whole, text)) {
                        wholeText.put(view, text);
                    }
                }
            }
            root.draw(new Canvas(drawing));
            for (View view : views) {
                if (view instanceof SurfaceView && view.isShown() && surfaces.add(view)) {
                    // The surface exists once its view is shown: its holder's callbacks hear so.
                    SurfaceHolder holder = ((SurfaceView) view).getHolder();
                    for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
                        callback.surfaceCreated(holder);
                        callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                    }
                }
            }
        }
        describeMedia(new File(AppPaths.baseDir));
    }

    private final Set<View> surfaces = java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /** The videos and sounds that the phone's media framework knows, as it reads each file. */
    private static final Set<String> media = new TreeSet<>();

    /**
     * Video files have a first frame and a duration for MediaMetadataRetriever, and the sounds the app keeps (a
     * recording, or its copy for a chat) a duration for MediaPlayer, as the phone's media framework reads them.
     */
    private void describeMedia(File dir) {
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (file.isDirectory()) {
                describeMedia(file);
            } else if (file.getName().matches("(?i).+\\.(mp4|3gp|mov)") && !media.contains(file.getPath())) {
                describeVideo(file.getPath(), 10000);
            } else if (file.getParent().equals(AppPaths.voiceDir) && !media.contains(file.getPath())) {
                describeSound(file.getPath(), (file.length() - 6) * 20); // AMR: a 6-byte header, then a frame each 20 ms
            }
        }
    }

    /** A sound file has a duration for MediaPlayer. */
    private static void describeSound(String path, long millis) {
        media.add(path);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) millis, 0));
    }

    private static void describeVideo(String path, long millis) {
        media.add(path);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "480");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        Bitmap frame = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        for (long time = 0; time <= millis * 1000; time += 1000000) {
            ShadowMediaMetadataRetriever.addFrame(path, time, frame);
        }
    }

    /**
     * The phone's media framework reading a video by its address (a shadow named in robolectric.properties): a video
     * that the server stand-in serves is known as a local one is.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String uri, Map<String, String> headers) {
            if (uri.matches("http://127\\.0\\.0\\.1:" + PORT + "/files/.+\\.(mp4|3gp|mov)")) {
                describeVideo(uri, 10000);
            }
            super.setDataSource(uri, headers);
        }
    }

    /**
     * The phone's recorder (a shadow named in robolectric.properties): what it records goes to its output file, as
     * long as it ran (a sound: AMR frames of silence; a video: an MP4 file; each known to the media framework), and it
     * tells its listener when the longest duration set is reached.
     */
    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        @RealObject
        private MediaRecorder real;
        private long startedAt;
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Implementation
        @Override
        protected void start() {
            super.start();
            startedAt = SystemClock.elapsedRealtime();
            if (getMaxDuration() > 0) {
                handler.postDelayed(() -> {
                    if (getInfoListener() != null) {
                        getInfoListener().onInfo(real, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
                    }
                }, getMaxDuration());
            }
        }

        @Implementation
        @Override
        protected void stop() {
            handler.removeCallbacksAndMessages(null);
            super.stop();
            long millis = SystemClock.elapsedRealtime() - startedAt;
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                if (getOutputFormat() == MediaRecorder.OutputFormat.AMR_NB) {
                    out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
                    for (long t = 0; t < millis; t += 20) {
                        out.write(0x7C); // a frame of silence each 20 ms
                    }
                    describeSound(getOutputPath(), millis);
                } else {
                    out.write(new byte[]{0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                            'i', 's', 'o', 'm', 'm', 'p', '4', '1'});
                    describeVideo(getOutputPath(), millis);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        @Override
        protected void release() {
            handler.removeCallbacksAndMessages(null);
            super.release();
        }
    }

    /**
     * A java.util.Timer of the app (AppTestRunner puts this class in its place): its repeated tasks run on the phone's
     * clock, the main looper's, as the app's handlers do, so they tick only as time passes (wait), not while the driver
     * itself works.
     */
    public static class PhoneTimer extends java.util.Timer {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void schedule(java.util.TimerTask task, long delay, long period) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.postDelayed(this, period);
                    task.run();
                }
            }, delay);
        }

        @Override
        public void cancel() {
            handler.removeCallbacksAndMessages(null);
            super.cancel();
        }
    }

    /** Lets the given time pass, on the main looper's clock and for the app's timer threads, then settles. */
    public void waitFor(double seconds) {
        long step = 100;
        for (long t = 0; t < seconds * 1000; t += step) {
            long start = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            settle();
            long left = step - (System.currentTimeMillis() - start);
            if (left > 0) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        settle();
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The shown windows of the current activity, topmost first: its popups and dialogs, then its own window. */
    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Activity current = current();
        if (current == null) {
            return roots;
        }
        View decor = current.getWindow().getDecorView();
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window != decor && window.isShown() && activityOf(window.getContext()) == current) {
                roots.add(0, window);
            }
        }
        roots.add(decor);
        return roots;
    }

    /** The class of a dialog or popup whose window this is. */
    private static String windowName(View window) {
        Object owner;
        try {
            owner = window.getClass().getName().endsWith("DecorView")
                    ? ((android.view.Window) ReflectionHelpers.getField(window, "mWindow")).getCallback()
                    : ReflectionHelpers.getField(window, "this$0");
        } catch (RuntimeException e) {
            owner = window;
        }
        Class<?> cls = owner.getClass();
        return cls.getSimpleName().isEmpty() ? cls.getSuperclass().getSimpleName() : cls.getSimpleName();
    }

    private static String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static boolean shown(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** A view and what it holds; of a page view only the page shown. */
    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewPager) {
            View page = shownPage((ViewPager) view);
            if (page != null) {
                collect(page, out);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The page of a page view that is its current item. */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            Object info = ReflectionHelpers.callInstanceMethod(ViewPager.class, pager, "infoForChild",
                    ClassParameter.from(View.class, child));
            if (info != null && (int) ReflectionHelpers.getField(info, "position") == pager.getCurrentItem()) {
                return child;
            }
        }
        return null;
    }

    /** The shown views of the current activity's popups and dialogs, then of its own window, each tree in order. */
    private List<View> shownViews() {
        return shownViews(roots());
    }

    private List<View> shownViews(List<View> roots) {
        List<View> views = new ArrayList<>();
        for (View root : roots) {
            collect(root, views);
        }
        views.removeIf(view -> !shown(view));
        return views;
    }

    /** The text a view shows: a text view's, a wheel's chosen item, or the one CustomTextImageMix draws (whole, as a reader takes it in). */
    private String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof WheelView) {
            Object adapter = ReflectionHelpers.getField(view, "adapter");
            return adapter == null ? null : ReflectionHelpers.callInstanceMethod(adapter, "getItem",
                    ClassParameter.from(int.class, ((WheelView) view).getCurrentItem()));
        }
        if (!(view instanceof CustomTextImageMix)) {
            return null;
        }
        String text = ((CustomTextImageMix) view).getText();
        String whole = wholeText.get(view);
        return whole != null && cutOf(whole, text) ? whole : text;
    }

    /** Whether text is whole cut short, ending in one or more ellipses. */
    private static boolean cutOf(String whole, String text) {
        String kept = text.replaceAll("(\\.\\.\\.)+$", "");
        return !kept.equals(text) && whole.startsWith(kept) && !whole.equals(text);
    }

    /** The link (ClickableSpan) of a text view whose text is the given one, or its first link when text is null. */
    private static ClickableSpan link(View view, String text) {
        if (!(view instanceof TextView) || !(((TextView) view).getText() instanceof Spanned)) {
            return null;
        }
        Spanned spanned = (Spanned) ((TextView) view).getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            String linked = spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString();
            if (text == null || linked.trim().equals(text.trim())) {
                return span;
            }
        }
        return null;
    }

    private static final Pattern NTH = Pattern.compile("(.+)#(\\d+)");

    /**
     * The shown view whose id name or text (trimmed) is the given one, or whose link has that text; dialogs and
     * popups first. "ID#2" or "TEXT#2" names the second such view.
     */
    public View find(String target) {
        return find(target, shownViews());
    }

    /**
     * The shown view that a finger reaches: while a dialog or popup is shown, only one in the topmost; one below or
     * beside the screen is first scrolled into it by the parents that scroll, and one that stays beyond it is not on it.
     */
    private View reach(String target) {
        List<View> roots = roots();
        View view = find(target, shownViews(roots.subList(0, Math.min(1, roots.size()))));
        // A menu beside a row (a swipe menu) is shown by a finger's swipe across the row, towards the content; a second
        // swipe where the first only closed another row's menu.
        View child = view;
        for (View row : ancestors(view)) {
            if (row instanceof SwipeMenuLayout && child != ((ViewGroup) row).getChildAt(0)) {
                float dx = (child.getLeft() >= 0 ? -0.6f : 0.6f) * row.getWidth();
                for (int i = 0; i < 2 && row.getScrollX() == 0; i++) {
                    drag(row, row.getWidth() / 2f - dx / 2, row.getHeight() / 2f, dx, 0, 6);
                }
            }
            child = row;
        }
        // A text's width is not measured in the default graphics mode; a view squeezed to no height is out of reach.
        int width = Math.max(view.getWidth(), 1);
        int height = view.getHeight();
        view.requestRectangleOnScreen(new Rect(0, 0, width, Math.max(height, 1)), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View window = view.getRootView();
        if (height == 0 || at[0] >= window.getWidth() || at[1] >= window.getHeight() || at[0] + width <= 0 || at[1] + height <= 0) {
            throw new AssertionError(target + " is not on the screen:\n" + screen());
        }
        return view;
    }

    private View find(String target, List<View> views) {
        Matcher nth = NTH.matcher(target);
        String name = nth.matches() ? nth.group(1) : target;
        int n = nth.matches() ? Integer.parseInt(nth.group(2)) : 1;
        for (View view : views) {
            String text = text(view);
            if ((name.equals(idName(view)) || text != null && text.trim().equals(name.trim()) || link(view, name) != null) && --n == 0) {
                return view;
            }
        }
        throw new AssertionError("no view \"" + target + "\" on the screen:\n" + screen());
    }

    /**
     * Taps a view as a finger does, in the topmost window: a link in its text when it has no click listener of its own;
     * else the first of it and its parents that takes a tap (clickable; nothing happens when it is not enabled), or the
     * list row it stands in.
     */
    public void tap(String target) {
        View view = reach(target);
        Matcher nth = NTH.matcher(target);
        ClickableSpan span = view.hasOnClickListeners() ? null : link(view, nth.matches() ? nth.group(1) : target);
        if (span == null && !view.hasOnClickListeners()) {
            span = link(view, null);
        }
        if (span != null) {
            span.onClick(view);
            settle();
            return;
        }
        for (View v : ancestors(view)) {
            if (v.isClickable() || v.isLongClickable()) {
                if (v.isEnabled()) {
                    v.performClick();
                } else {
                    System.out.println("  (" + target + " is not enabled: nothing happens)");
                }
                settle();
                return;
            }
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        System.out.println("  (" + target + " takes no tap: nothing happens)");
        settle();
    }

    /** Swipes the first shown page view one page to the left (next) or right (back). */
    public void swipe(boolean left) {
        for (View view : shownViews()) {
            if (view instanceof ViewPager) {
                ViewPager pager = (ViewPager) view;
                pager.setCurrentItem(pager.getCurrentItem() + (left ? 1 : -1), false);
                settle();
                return;
            }
        }
        throw new AssertionError("nothing to swipe on the screen:\n" + screen());
    }

    public void type(String target, String text) {
        View view = reach(target);
        ((EditText) view).setText(text);
        settle();
    }

    /** Types into the field the last verification code that the server stand-in sent to the phone (its SMS inbox). */
    public void code(String target, String phone) {
        String code = ApiServer.lastCode(phone);
        if (code == null) {
            throw new AssertionError("no verification code was sent to " + phone);
        }
        type(target, code);
    }

    /**
     * Turns a wheel to its item N (counted from 1) or the item with text N; moves a seek bar to N; moves a range bar's
     * thumbs to steps N and M (M: the right thumb, "" leaves it), as a finger would.
     */
    public void turn(String target, String n, String m) {
        View view = find(target);
        if (view instanceof WheelView) {
            WheelView wheel = (WheelView) view;
            Object adapter = ReflectionHelpers.getField(wheel, "adapter");
            int count = adapter == null ? 0 : ReflectionHelpers.<Integer>callInstanceMethod(adapter, "getItemsCount");
            int item = -1;
            for (int i = 0; i < count && item < 0; i++) {
                if (n.equals(ReflectionHelpers.callInstanceMethod(adapter, "getItem", ClassParameter.from(int.class, i)))) {
                    item = i;
                }
            }
            item = item >= 0 ? item : Integer.parseInt(n) - 1;
            if (item < 0 || item >= count) {
                throw new AssertionError(target + " has no item " + n + " (it has " + count + ")");
            }
            // A drag of whole rows: the wheel moves through each item between, as under a finger.
            float row = wheel.textSize * 2;
            int steps = Math.abs(item - wheel.getCurrentItem());
            float dy = item > wheel.getCurrentItem() ? -row : row;
            drag(wheel, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0, dy * steps, steps + 1);
        } else if (view instanceof LeftAndRightSlideSeekBar) {
            LeftAndRightSlideSeekBar bar = (LeftAndRightSlideSeekBar) view;
            double step = ReflectionHelpers.getField(bar, "mStep");
            int thumb = ReflectionHelpers.getField(bar, "mThumbWidth");
            float y = (int) ReflectionHelpers.getField(bar, "mThumbHeight") * 5 / 6f + (int) ReflectionHelpers.getField(bar, "mViewTopHeight");
            if (!n.isEmpty()) {
                double from = ReflectionHelpers.getField(bar, "mLeftThumbX");
                drag(bar, (float) from, y, (float) (Integer.parseInt(n) * step + thumb / 2 - from), 0, 4);
            }
            if (m != null && !m.isEmpty()) {
                double from = ReflectionHelpers.getField(bar, "mRightThumbX");
                drag(bar, (float) from, y, (float) (Integer.parseInt(m) * step + thumb / 2 - from), 0, 4);
            }
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
            if (listener != null) {
                listener.onStartTrackingTouch(bar);
            }
            ReflectionHelpers.callInstanceMethod(android.widget.ProgressBar.class, bar, "setProgressInternal",
                    ClassParameter.from(int.class, Integer.parseInt(n)), ClassParameter.from(boolean.class, true),
                    ClassParameter.from(boolean.class, false));
            if (listener != null) {
                listener.onStopTrackingTouch(bar);
            }
        } else {
            throw new AssertionError(target + " is no wheel or seek bar");
        }
        settle();
    }

    /** A finger put down at (x, y) of the view, moved by (dx, dy) in the given moves, and lifted, slowly. */
    private void drag(View view, float x, float y, float dx, float dy, int moves) {
        long down = SystemClock.uptimeMillis();
        long time = down;
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= moves; i++) {
            time += 100;
            view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, x + dx * i / moves, y + dy * i / moves, 0));
            draw();
        }
        // A rest before lifting: no fling.
        time += 300;
        view.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, time + 10, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        settle();
    }

    /** The shown view named by target (null: the first shown one) that is of the given kind, or holds the target. */
    private <T> T shownOf(Class<T> kind, String target) {
        T view = ofKind(kind, target);
        if (view == null) {
            throw new AssertionError(target != null ? target + " is no " + kind.getSimpleName()
                    : "no " + kind.getSimpleName() + " on the screen:\n" + screen());
        }
        return view;
    }

    /** The same, or null where there is none. */
    private <T> T ofKind(Class<T> kind, String target) {
        for (View v : target != null ? ancestors(find(target)) : shownViews()) {
            if (kind.isInstance(v)) {
                return kind.cast(v);
            }
        }
        return null;
    }

    /** A view and its parents. */
    private static List<View> ancestors(View view) {
        List<View> out = new ArrayList<>();
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            out.add(v);
        }
        return out;
    }

    /**
     * Pulls a list down until it refreshes: a refresh layout shows the spinner and tells its listener; a list of its
     * own (a pull header) is dragged down by the finger, from its top.
     */
    public void pull(String target) {
        SwipeRefreshLayout layout = ofKind(SwipeRefreshLayout.class, target);
        if (layout == null) {
            AbsListView list = shownOf(AbsListView.class, target);
            boolean top = false;
            for (int i = 0; i < 30 && !top && list.getHeight() > 0; i++) {
                top = !list.canScrollVertically(-1);
                drag(list, list.getWidth() / 2f, list.getHeight() * 0.2f, 0, list.getHeight() * 0.6f, 6);
            }
            return;
        }
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(layout, "mListener");
        if (!layout.isEnabled() || listener == null) {
            System.out.println("  (the list does not refresh)");
        } else {
            layout.setRefreshing(true);
            listener.onRefresh();
        }
        settle();
    }

    /** Scrolls a list up with the finger until it goes no further and no more rows come (a list that loads more does so). */
    public void more(String target) {
        AbsListView list = shownOf(AbsListView.class, target);
        for (int i = 0; i < 30 && list.getHeight() > 0; i++) {
            int count = list.getCount();
            drag(list, list.getWidth() / 2f, list.getHeight() * 0.8f, 0, -list.getHeight() * 0.6f, 6);
            if (!list.canScrollVertically(1) && list.getCount() == count) {
                return;
            }
        }
    }

    /** A tap on the shown map at a point. */
    public void mapTap(double lat, double lng) {
        shownOf(MapView.class, null).getMap().performMapClick(new LatLng(lat, lng));
        settle();
    }

    /** Presses a view down, holds it the given seconds and lets go. */
    public void hold(String target, double seconds) {
        View view = find(target);
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        waitFor(seconds);
        // A finger held on the screen still reports moves where it rests.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The shown web view (a web view of the X5 kit holds the platform's). */
    WebView webView() {
        for (View view : shownViews()) {
            if (view instanceof WebView) {
                return (WebView) view;
            }
        }
        return null;
    }

    /** Calls a method of a JavaScript interface that the shown web view registered, as its page would. */
    public void js(String method, String... args) throws ReflectiveOperationException {
        WebView web = webView();
        if (web == null) {
            throw new AssertionError("no web page on the screen:\n" + screen());
        }
        Map<String, Object> interfaces = ReflectionHelpers.getField(shadowOf(web), "javascriptInterfaces");
        for (Object bridge : interfaces.values()) {
            for (Method m : bridge.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length
                        && m.isAnnotationPresent(JavascriptInterface.class)) {
                    m.invoke(bridge, (Object[]) args);
                    settle();
                    return;
                }
            }
        }
        throw new AssertionError("the page's interfaces have no " + method + " of " + args.length + " arguments");
    }

    /**
     * What the web engine does when the shown page requests an address: it hands the request (GET, of the main frame) to
     * the web view's client, which may answer it itself; nothing is fetched.
     */
    public void request(String url) {
        WebView web = shownOf(WebView.class, null);
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new java.util.HashMap<>();
            }
        });
        settle();
    }

    /** The device's network goes down or comes back, and the app hears of it. */
    public void network(boolean up) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setDefaultNetworkActive(up);
        shadowOf(manager.getActiveNetworkInfo()).setConnectionStatus(up ? NetworkInfo.State.CONNECTED
                : NetworkInfo.State.DISCONNECTED);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
    }

    /** Takes a screenshot as the system does: a picture file, added to the media store (whose watchers hear of it). */
    public void screenshot() throws IOException {
        if (!mediaStore) {
            Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
            mediaStore = true;
        }
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Pictures/Screenshots");
        dir.mkdirs();
        File file = new File(dir, "Screenshot_" + System.currentTimeMillis() + ".png");
        if (!picture(file.getPath())) {
            Files.copy(new File("stubs/stubserver/files/entry1.png").toPath(), file.toPath());
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        settle();
    }

    private boolean mediaStore;

    /** The phone's media store, as far as the app reads it: images added, newest first. */
    public static class MediaStoreStandIn extends ContentProvider {
        private static final String[] COLUMNS = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.DATE_ADDED};
        private final List<Object[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(COLUMNS);
            for (int i = rows.size() - 1; i >= 0; i--) {
                cursor.addRow(rows.get(i));
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new Object[]{values.getAsString(MediaStore.Images.ImageColumns.DATA),
                    values.getAsLong(MediaStore.Images.ImageColumns.DATE_ADDED)});
            Uri added = ContentUris.withAppendedId(uri, rows.size());
            getContext().getContentResolver().notifyChange(added, null);
            return added;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** The back key: it goes to the topmost window, a dialog or a focusable popup, before the activity. */
    public void back() {
        List<View> roots = roots();
        View target = roots.isEmpty() ? null : roots.get(0);
        if (target != null && target == current().getWindow().getDecorView()) {
            target = null;
        }
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        boolean toWindow = target != null && focusable(target);
        if (toWindow) {
            target.dispatchKeyEvent(down);
        } else {
            current().dispatchKeyEvent(down);
        }
        // The key's release is tracked when its press asked for that, as the window's key state does.
        int flags = (down.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0 ? KeyEvent.FLAG_TRACKING : 0;
        KeyEvent up = new KeyEvent(now, now + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, -1, 0, flags);
        if (toWindow) {
            target.dispatchKeyEvent(up);
        } else if (current() != null) {
            current().dispatchKeyEvent(up);
        }
        settle();
    }

    /** A window that takes keys: a dialog's, or a popup's made focusable. */
    private static boolean focusable(View window) {
        android.view.ViewGroup.LayoutParams params = window.getLayoutParams();
        return params instanceof android.view.WindowManager.LayoutParams
                && (((android.view.WindowManager.LayoutParams) params).flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0;
    }

    /**
     * Answers the newest pending outside request (gallery, camera, file, calendar) with the given file: a camera writes
     * it to the request's EXTRA_OUTPUT.
     */
    public void pick(String path) throws IOException {
        if (outside.isEmpty()) {
            throw new AssertionError("no pending gallery, camera or file request");
        }
        Outside request = outside.remove(outside.size() - 1);
        Intent data = new Intent();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            try (OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                    : RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
                Files.copy(new File(path).toPath(), out);
            }
            data.setData(output);
        } else {
            data.setData(Uri.fromFile(new File(path)));
        }
        if (path.matches("(?i).+\\.(mp4|3gp|mov)")) {
            describeVideo(new File(path).getAbsolutePath(), 10000);
        }
        deliver(request.requester, request.requestCode, Activity.RESULT_OK, data);
        settle();
    }

    /** Grants or refuses the last permission request of the current activity, if it made one. */
    public void permission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(current()).getLastRequestedPermission();
        if (request == null) {
            // Already granted earlier in this process: nothing is asked.
            log.append("no permission request\n");
            return;
        }
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            granted.addAll(Arrays.asList(request.requestedPermissions));
        }
        current().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** Saves a picture of the screen as PNG; only native graphics (x86_64, -Drobolectric.graphicsMode=NATIVE) draw. */
    public boolean picture(String path) throws IOException {
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
            return false;
        }
        View decor = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<View> roots = roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            roots.get(i).draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return true;
    }

    /** What went outside the app since the last call (browser, dialer, installer, calendar, share...). */
    public List<String> takeWentOutside() {
        List<String> out = new ArrayList<>(wentOutside);
        wentOutside.clear();
        return out;
    }

    /** The current activity, then the texts shown with their ids: dialogs and popups first. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(current() == null ? "(no activity)" : current().getClass().getSimpleName()).append('\n');
        List<View> roots = roots();
        for (View root : roots) {
            boolean window = root != roots.get(roots.size() - 1);
            if (window) {
                // A dialog or popup over the screen, named by its class; its buttons show even without text.
                out.append("[").append(windowName(root)).append("]\n");
            }
            List<View> views = new ArrayList<>();
            collect(root, views);
            for (View view : views) {
                if (!shown(view)) {
                    continue;
                }
                String text = text(view);
                CharSequence hint = view instanceof TextView ? ((TextView) view).getHint() : null;
                if (text != null && (text.length() > 0 || hint != null && hint.length() > 0)) {
                    out.append(idName(view)).append(": ").append(text.length() > 0 ? text : "(" + hint + ")").append('\n');
                } else if (window && view.isClickable() && !idName(view).isEmpty()) {
                    out.append(idName(view)).append(": (button)\n");
                }
            }
            if (window) {
                out.append("[/").append(windowName(root)).append("]\n");
            }
        }
        WebView web = webView();
        if (web != null) {
            out.append("web page: ").append(shadowOf(web).getLastLoadedUrl()).append('\n');
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && SystemClock.uptimeMillis() - toastShownAt <= (toast.getDuration() == Toast.LENGTH_LONG ? 3500 : 2000)) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }
}
