/*
 * Drives the app from its launcher through the splash, the first-run guide, the city choice and
 * the main tabs, checking which activity is shown and what AppPreferences saved. Each test builds
 * its own AppDriver, and the stub server is started once before all tests and stopped after them.
 * toCityChoice replays the steps up to the city list, and Journeys.firstRun is the path to the
 * main screen that the later tests start from.
 */
package com.app.huibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import com.app.huibo.activity.CityLocationActivity;
import com.app.huibo.activity.GuideActivity;
import com.app.huibo.activity.MainActivity;
import com.app.huibo.activity.NoCacheResumeBasicOrLoginInfoActivity;
import com.app.huibo.activity.WelcomeActivity;
import com.app.huibo.utils.AppPreferences;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.IOException;
import java.util.Arrays;

import stubserver.ApiServer;

/** S1 to S4: the splash, the first-run guide, the city choice and the main screen, run from the launcher. */
@RunWith(AppTestRunner.class)
public class StartJobsTest {
    @BeforeClass
    public static void server() {
        AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    /** Grants storage, skips the advert, pages through the guide and enters, granting location. */
    private static AppDriver toCityChoice() {
        // The order follows the screens: storage permission on launch, a wait for the advert,
        // skip, two left swipes through the guide pages, enter, then the location permission and a
        // wait for the city list.
        AppDriver app = new AppDriver().launch();
        app.permission(true);
        app.waitFor(1);
        app.tap("tv_time");
        app.swipe(true);
        app.swipe(true);
        app.tap("btn_enter");
        app.permission(true);
        app.waitFor(1);
        return app;
    }

    @Test
    public void splashAsksForStorageShowsTheAdvertWithItsCountdownAndSkips() throws IOException {
        AppDriver app = new AppDriver().launch();
        assertTrue(app.current() instanceof PermissionActivity);
        assertTrue(Arrays.asList(shadowOf(app.current()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        app.permission(true);
        TextView skip = (TextView) app.find("tv_time");
        // Polls at most 30 times at 0.1 s, about 3 s, and stops as soon as the countdown text is
        // no longer empty.
        for (int i = 0; i < 30 && skip.getText().length() == 0; i++) {
            app.waitFor(0.1);
        }
        assertTrue(app.current() instanceof WelcomeActivity);
        String countdown = skip.getText().toString();
        // Exactly one digit, a space and the skip text, so a two-digit count would fail here.
        assertTrue(countdown, countdown.matches("\\d 跳过"));
        app.tap("tv_time");
        assertTrue(app.current() instanceof GuideActivity);
    }

    @Test
    public void refusedStorageAsksToOpenTheSettings() throws IOException {
        AppDriver app = new AppDriver().launch();
        // Refusing storage keeps the app on WelcomeActivity, where the two find calls look for the
        // prompt's text and its settings button.
        app.permission(false);
        app.waitFor(2);
        assertTrue(app.current() instanceof WelcomeActivity);
        app.find("需要存储权限，请在设置中开启");
        app.find("去设置");
    }

    @Test
    public void guidePagesLeadToTheCityChoice() throws IOException {
        AppDriver app = toCityChoice();
        assertTrue(app.current() instanceof CityLocationActivity);
        assertTrue(AppPreferences.getGuideFlag());
    }

    @Test
    public void aCityPickedFromTheListIsSavedAndShownOnTheHomePage() throws IOException {
        AppDriver app = Journeys.firstRun();
        assertTrue(app.current() instanceof MainActivity);
        assertEquals("太原", AppPreferences.getHistoryLocationCityName());
        assertEquals("2201", AppPreferences.getHistoryLocationCityCode());
        assertEquals("太原", ((TextView) app.find("tv_selectLocation")).getText().toString());
    }

    @Test
    public void theLocatedCityComesFromTheLocationService() throws IOException {
        // The property sets the city the location result carries, as the btn_reLocation assertion
        // shows. The finally block clears it so later tests in the same JVM do not see it.
        System.setProperty("baidu.location.city", "北京");
        try {
            AppDriver app = toCityChoice();
            assertEquals("北京", ((TextView) app.find("btn_reLocation")).getText().toString());
            app.tap("btn_reLocation");
            assertEquals("北京", AppPreferences.getHistoryLocationCityName());
            // Taking the located city saves it with code "0100" and, since nothing is cached yet,
            // opens NoCacheResumeBasicOrLoginInfoActivity.
            assertEquals("0100", AppPreferences.getHistoryLocationCityCode());
            assertTrue(app.current() instanceof NoCacheResumeBasicOrLoginInfoActivity);
        } finally {
            System.clearProperty("baidu.location.city");
        }
    }

    @Test
    public void mainTabsShowTheServersDataAndTheBlueCollarHomeSwitchesBack() throws IOException {
        AppDriver app = Journeys.firstRun();
        app.find("太原云帆科技有限公司");
        app.tap("公司");
        app.find("云帆科技");
        app.tap("消息");
        app.find("btn_login");
        app.tap("发现");
        app.find("职场资讯");
        app.tap("我的");
        app.find("创建简历");
        app.tap("首页");
        // The switch icon sets getChange to true, and the notice's full-version entry sets it back
        // to false, after which the switch icon is shown again.
        app.tap("iv_switchToBlue");
        assertTrue(AppPreferences.getChange());
        app.tap("iv_notice");
        app.tap("切换完整版");
        assertFalse(AppPreferences.getChange());
        app.find("iv_switchToBlue");
    }

    @Test
    public void aSecondStartGoesStraightToTheMainScreenWithTheCityKept() throws IOException {
        AppDriver first = Journeys.firstRun();
        // Two back presses leave the first run's screens, and the fresh launch must then reach
        // MainActivity within 60 polls of 0.1 s, showing the city the first run saved.
        first.back();
        first.back();
        AppDriver app = new AppDriver().launch();
        for (int i = 0; i < 60 && !(app.current() instanceof MainActivity); i++) {
            app.waitFor(0.1);
        }
        assertTrue(app.current() instanceof MainActivity);
        assertEquals("太原", ((TextView) app.find("tv_selectLocation")).getText().toString());
    }
}
