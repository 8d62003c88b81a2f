package com.app.huibo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.huibo.model.HttpClientHolder;
import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.ApiServer;

/**
 * The host's part under Robolectric: starts the app from its launcher, follows the activities it starts and
 * finishes (handing results back), and takes a user's steps: tap, type, back, pick a file for a pending
 * request, grant or refuse a permission, wait, print the screen.
 */
public class AppDriver {
    public static final int PORT = 8686;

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

    private final List<Entry> stack = new ArrayList<>();
    /** Requests for a result that went outside the app (gallery, camera, file), waiting for a "pick". */
    private final List<ShadowActivity.IntentForResult> outside = new ArrayList<>();
    private final AtomicInteger inFlight = new AtomicInteger();
    private RequestQueue watchedQueue;
    public final StringBuilder log = new StringBuilder();
    /** Permissions the user granted, kept as a device keeps them. */
    public final Set<String> granted = new TreeSet<>();

    public static void startServer() {
        ApiServer.start(PORT);
    }

    /** Starts the app from its launcher activity and lets it settle. */
    public AppDriver launch() {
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
            if (deliverResult && entry.requestCode >= 0 && entry.requester == below.controller.get()) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(below.controller.get()).receiveResult(entry.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (below.stopped) {
                below.controller.restart().start();
                below.stopped = false;
            }
            below.controller.resume();
        }
    }

    /** Follows started and finished activities once; true when something changed. */
    private boolean follow() {
        Activity top = current();
        if (top == null) {
            return false;
        }
        boolean changed = false;
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(top).getNextStartedActivityForResult()) != null) {
            changed = true;
            Intent intent = next.intent;
            if (intent.getComponent() == null) {
                intent.setComponent(intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager()));
            }
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(top.getPackageName())
                    && isOwn(intent.getComponent().getClassName())) {
                open(intent, next.requestCode, top);
                top = current();
            } else {
                log.append("outside ").append(intent).append('\n');
                if (next.requestCode >= 0) {
                    outside.add(next);
                }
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

    /** Runs the main looper, follows activities and waits for requests until nothing is left to do. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 15000;
        int quiet = 0;
        while (System.currentTimeMillis() < deadline && quiet < 3) {
            watchQueue();
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = follow();
            if (changed || inFlight.get() > 0) {
                quiet = 0;
            } else {
                quiet++;
            }
            try {
                Thread.sleep(inFlight.get() > 0 ? 20 : 5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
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

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                roots.add(0, dialog.getWindow().getDecorView());
            }
        }
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            roots.add(0, popup.getContentView());
        }
        if (current() != null) {
            roots.add(current().getWindow().getDecorView());
        }
        return roots;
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

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The shown views of dialogs and popups, then of the current activity, each tree in order. */
    private List<View> shownViews() {
        List<View> views = new ArrayList<>();
        for (View root : roots()) {
            collect(root, views);
        }
        views.removeIf(view -> !shown(view));
        return views;
    }

    /** The shown view whose id name or text is the given one; dialogs and popups first. */
    public View find(String target) {
        for (View view : shownViews()) {
            if (target.equals(idName(view))
                    || view instanceof TextView && target.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        throw new AssertionError("no view \"" + target + "\" on the screen:\n" + screen());
    }

    /** Taps a view: its own click listener, else the list row it stands in, else the nearest clickable parent. */
    public void tap(String target) {
        View view = find(target);
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.hasOnClickListeners()) {
                v.performClick();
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
        view.performClick();
        settle();
    }

    /** Swipes the first shown page view one page to the left (next) or right (back). */
    public void swipe(boolean left) {
        for (View view : shownViews()) {
            if (view instanceof ViewPager) {
                ViewPager pager = (ViewPager) view;
                pager.setCurrentItem(pager.getCurrentItem() + (left ? 1 : -1));
                settle();
                return;
            }
        }
        throw new AssertionError("nothing to swipe on the screen:\n" + screen());
    }

    public void type(String target, String text) {
        View view = find(target);
        ((EditText) view).setText(text);
        settle();
    }

    public void back() {
        current().onBackPressed();
        settle();
    }

    /** Answers the oldest pending outside request (gallery, camera, file) with the given file. */
    public void pick(String path) {
        if (outside.isEmpty()) {
            throw new AssertionError("no pending gallery, camera or file request");
        }
        ShadowActivity.IntentForResult request = outside.remove(0);
        Intent data = new Intent();
        data.setData(Uri.fromFile(new File(path)));
        shadowOf(current()).receiveResult(request.intent, Activity.RESULT_OK, data);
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
        decor.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.getWindow().getDecorView().draw(canvas);
            }
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return true;
    }

    /** The current activity, then the texts shown with their ids: dialogs and popups first. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(current() == null ? "(no activity)" : current().getClass().getSimpleName()).append('\n');
        for (View view : shownViews()) {
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                CharSequence hint = ((TextView) view).getHint();
                if (text.length() > 0 || hint != null && hint.length() > 0) {
                    out.append(idName(view)).append(": ").append(text.length() > 0 ? text : "(" + hint + ")").append('\n');
                }
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }
}
