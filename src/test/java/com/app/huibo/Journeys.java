package com.app.huibo;

import java.io.IOException;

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
        return app;
    }
}
