package com.app.huibo;

import android.widget.TextView;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import stubserver.ApiServer;

/** The steps that job tests start from: a new user's first run, then the app's own password login. */
final class Journeys {
    private Journeys() {
    }

    /** Runs the new user's bundled first-run steps: permission, advert, guide, city, quick profile. */
    static AppDriver firstRun() throws IOException {
        AppDriver app = new AppDriver().launch();
        StartApp.walk(app, StartApp.firstRunSteps());
        return app;
    }

    /** After the first run, logs in with a password from the message tab's login button. */
    static AppDriver loggedIn(String phone, String password) throws IOException {
        AppDriver app = firstRun();
        app.tap("tv_tabMessage");
        app.tap("btn_login");
        app.tap("tv_loginType");
        app.type("et_username", phone);
        app.type("et_password", password);
        app.tap("btn_login");
        app.waitFor(1);
        // The home page's daily offer to refresh the resume, over the page, is closed as a finger would.
        if (shown(app, "iv_close")) {
            app.tap("iv_close");
        }
        return app;
    }

    /** The text a view shows. */
    static String text(AppDriver app, String target) {
        return ((TextView) app.find(target)).getText().toString();
    }

    /** Whether the target is on the screen. */
    static boolean shown(AppDriver app, String target) {
        try {
            app.find(target);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Taps through a screen's first-visit guide, which keeps the back key until its iv_ok is tapped. */
    static void closeGuide(AppDriver app) {
        for (int i = 0; i < 3 && shown(app, "iv_ok"); i++) {
            app.tap("iv_ok");
        }
    }

    /** A table of the server stand-in's data. */
    static List<Map<String, Object>> table(String kind) {
        Object engine = ReflectionHelpers.getStaticField(ApiServer.class, "engine");
        return ReflectionHelpers.callInstanceMethod(engine, "table", ClassParameter.from(String.class, kind));
    }

    /** The parameters of each call of a server action from now on, as the server stand-in receives them. */
    static List<Map<String, String>> sentTo(String action) {
        Object act = act(action);
        Function<Object, Object> handler = ReflectionHelpers.getField(act, "special");
        List<Map<String, String>> sent = new ArrayList<>();
        ReflectionHelpers.setField(act, "special", (Function<Object, Object>) c -> {
            sent.add(ReflectionHelpers.getField(c, "params"));
            return handler.apply(c);
        });
        return sent;
    }

    /** The server stand-in's handler of an action. */
    static Object act(String action) {
        return ReflectionHelpers.<Map<String, Object>>getField(ReflectionHelpers.getStaticField(ApiServer.class, "engine"), "acts").get(action);
    }

    /** Another applicant, with a résumé of the degree and no work years, who applied to the job a minute ago. */
    static void applicant(String personId, String degreeId, String jobFlag) {
        Map<String, Object> basic = new LinkedHashMap<>();
        basic.put("degree_id", degreeId);
        Map<String, Object> resume = new LinkedHashMap<>();
        resume.put("person_id", personId);
        resume.put("basic", basic);
        table("resumes").add(resume);
        Map<String, Object> apply = new LinkedHashMap<>();
        apply.put("person_id", personId);
        apply.put("job_flag", jobFlag);
        apply.put("ts", String.valueOf(System.currentTimeMillis() / 1000 - 60));
        table("applies").add(apply);
    }
}
