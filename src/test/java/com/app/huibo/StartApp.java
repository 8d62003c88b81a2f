package com.app.huibo;

import static org.robolectric.Shadows.shadowOf;

import com.app.huibo.activity.MainActivity;
import com.app.huibo.activity.WelcomeActivity;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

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
 * Steps: tap TEXT_OR_ID | type ID TEXT | swipe [left|right] | back | pick FILE | grant | refuse | chat PEER TEXT | push WHICH_PAGE [URL] | wait [SECONDS] | print | picture FILE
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
        if (data != null && new File(data).isDirectory()) {
            copy(new File(data).toPath(), dataDir.toPath());
            if (permissions.isFile()) {
                app.granted.addAll(Files.readAllLines(permissions.toPath()));
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(app.granted.toArray(new String[0]));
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
                walk(app, firstRunSteps());
            } else {
                System.out.println(app.screen());
            }
        } else {
            walk(app, Files.readAllLines(new File(steps).toPath(), StandardCharsets.UTF_8));
        }
        if (data != null) {
            copy(dataDir.toPath(), new File(data).toPath());
            Files.write(permissions.toPath(), app.granted);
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
            case "swipe":
                app.swipe(words.length < 2 || words[1].equals("left"));
                break;
            case "back":
                app.back();
                break;
            case "pick":
                app.pick(words[1]);
                break;
            case "grant":
            case "refuse":
                app.permission(words[0].equals("grant"));
                break;
            case "chat":
                TIMMessage message = new TIMMessage();
                TIMTextElem text = new TIMTextElem();
                text.setText(words.length > 2 ? words[2] : "");
                message.addElement(text);
                TIMManager.getInstance().receiveMessage(words[1], message);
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
            case "wait":
                app.waitFor(words.length > 1 ? Double.parseDouble(words[1]) : 0);
                break;
            case "picture":
                if (!app.picture(words[1])) {
                    System.out.println("no picture: this machine draws only with -Drobolectric.graphicsMode=NATIVE (x86_64)");
                }
                break;
            case "print":
                System.out.println(app.screen());
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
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
