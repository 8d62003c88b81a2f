package com.app.huibo;

import static org.robolectric.Shadows.shadowOf;

import com.app.huibo.activity.MainActivity;
import com.app.huibo.activity.WelcomeActivity;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CrashHandler;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import stubserver.ApiServer;

/**
 * The start command: runs the app from its launcher with the server stand-in, taking a user's steps from the
 * file named by -Dsteps (one a line), or running to the main screen and printing it. -Ddata=DIR keeps the app's
 * data folder in DIR across runs.
 *
 * Steps: tap TARGET | type ID TEXT | code ID PHONE | turn ID N [M] | swipe [left|right] | back | pick FILE | grant |
 * refuse | chat PEER TEXT | push WHICH_PAGE [URL] | pull [TARGET] | more [TARGET] | maptap LAT LNG | hold TARGET SECONDS |
 * js METHOD [ARGS...] | request URL | offline | online | screenshot | wait [SECONDS] | print | picture FILE (the README
 * tells each). A TARGET is an id name or a shown text (trimmed; a link's text too), and TARGET#N the N-th such view. When
 * the app ends its process the run says so and stops.
 */
@RunWith(AppTestRunner.class)
public class StartApp {
    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    @Test
    public void run() throws IOException {
        String data = System.getProperty("data");
        File dataDir = RuntimeEnvironment.getApplication().getDataDir();
        AppDriver app = new AppDriver();
        File permissions = new File(data == null ? "." : data, "granted-permissions");
        File tokens = new File(data == null ? "." : data, "server-tokens");
        if (data != null && new File(data).isDirectory()) {
            copy(new File(data).toPath(), dataDir.toPath());
            if (permissions.isFile()) {
                app.granted.addAll(Files.readAllLines(permissions.toPath()));
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.granted.toArray(new String[0]));
            }
            if (tokens.isFile()) {
                ApiServer.restoreTokens(Files.readAllLines(tokens.toPath()));
            }
        }
        app.launch();
        String steps = System.getProperty("steps");
        if (steps == null) {
            // A first run walks the new user's steps bundled with the tests; a later one goes straight to the main screen.
            for (int i = 0; i < 60 && app.current() instanceof WelcomeActivity; i++) {
                app.waitFor(0.1);
            }
            if (!(app.current() instanceof MainActivity)) {
                run(app, firstRunSteps());
            } else {
                System.out.println(app.screen());
            }
        } else {
            run(app, Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8));
        }
        if (data != null) {
            copy(dataDir.toPath(), new File(data).toPath());
            Files.write(permissions.toPath(), app.granted);
            Files.write(tokens.toPath(), ApiServer.tokens());
        }
    }

    /** The new user's first-run steps bundled with the tests. */
    static List<String> firstRunSteps() throws IOException {
        List<String> lines = new ArrayList<>();
        InputStream in = StartApp.class.getResourceAsStream("/first-run.steps");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line);
            }
        }
        return lines;
    }

    static void walk(AppDriver app, List<String> steps) throws IOException {
        for (String line : steps) {
            step(app, line.trim());
        }
    }

    /** Walks the steps of the start command: where the app ends its process (itself, or its crash handler), the run says so and stops. */
    static void run(AppDriver app, List<String> steps) throws IOException {
        try {
            for (String line : steps) {
                try {
                    step(app, line.trim());
                } catch (RuntimeException e) {
                    // An exception the app leaves uncaught on its main thread goes to its handler, as on a phone.
                    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                    if (!(handler instanceof CrashHandler)) {
                        throw e;
                    }
                    e.printStackTrace(System.out);
                    handler.uncaughtException(Thread.currentThread(), e);
                }
            }
        } catch (AppDriver.AppExited e) {
            System.out.println(e.getMessage() + ": the run stops here");
        }
    }

    private static void step(AppDriver app, String line) throws IOException {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] words = line.split("\\s+", 3);
        System.out.println("> " + line);
        switch (words[0]) {
            case "tap":
                app.tap(line.substring(4).trim());
                break;
            case "type":
                app.type(words[1], words.length > 2 ? words[2] : "");
                break;
            case "code":
                app.code(words[1], words[2]);
                break;
            case "turn":
                String[] values = words[2].split("\\s+");
                app.turn(words[1], values[0], values.length > 1 ? values[1] : null);
                break;
            case "swipe":
                app.swipe(words.length < 2 || words[1].equals("left"));
                break;
            case "back":
                app.back();
                break;
            case "pick":
                app.pick(line.substring(5).trim());
                break;
            case "grant":
            case "refuse":
                app.permission(words[0].equals("grant"));
                break;
            case "chat":
                chat(words[1], words.length > 2 ? words[2] : "");
                app.settle();
                break;
            case "push":
                Map<String, String> extra = new HashMap<>();
                extra.put("intent_uri", "intent:#Intent;component=com.app.huibo/.activity.PushMessageActivity;end");
                extra.put("whichPage", words[1]);
                extra.put("url", words.length > 2 ? words[2] : "");
                MiPushClient.clickNotification(RuntimeEnvironment.getApplication(), new MiPushMessage("", "", "", extra));
                app.settle();
                break;
            case "pull":
                app.pull(words.length > 1 ? words[1] : null);
                break;
            case "more":
                app.more(words.length > 1 ? words[1] : null);
                break;
            case "maptap":
                app.mapTap(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                break;
            case "hold":
                app.hold(words[1], Double.parseDouble(words[2]));
                break;
            case "request":
                app.request(words[1]);
                break;
            case "offline":
            case "online":
                app.network(words[0].equals("online"));
                break;
            case "js":
                String[] args = line.trim().split("\\s+");
                try {
                    app.js(args[1], Arrays.copyOfRange(args, 2, args.length));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                break;
            case "screenshot":
                app.screenshot();
                break;
            case "wait":
                app.waitFor(words.length > 1 ? Double.parseDouble(words[1]) : 0);
                break;
            case "picture":
                if (!app.picture(words[1])) {
                    System.out.println("no picture: this machine draws only with -Drobolectric.graphicsMode=NATIVE (x86_64)");
                }
                break;
            case "print":
                for (String went : app.takeWentOutside()) {
                    System.out.println(went);
                }
                System.out.println(app.screen());
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** What the other side's app sends: the text, and the custom element with both users' info (the sender first). */
    private static void chat(String peer, String text) {
        TIMMessage message = new TIMMessage();
        TIMTextElem textElem = new TIMTextElem();
        textElem.setText(text);
        message.addElement(textElem);
        String[] sender = ApiServer.imUser(peer);
        try {
            JSONObject data = new JSONObject()
                    .put("userInfoFirst", new JSONObject().put("id", peer).put("name", sender == null ? peer : sender[0])
                            .put("url", sender == null ? "" : sender[1]))
                    .put("userInfoSecond", new JSONObject().put("id", AppPreferences.getTencentIMUserId())
                            .put("name", AppPreferences.getUsername()).put("url", ""));
            TIMCustomElem custom = new TIMCustomElem();
            custom.setData(data.toString().getBytes(StandardCharsets.UTF_8));
            message.addElement(custom);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        TIMManager.getInstance().receiveMessage(peer, message);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
