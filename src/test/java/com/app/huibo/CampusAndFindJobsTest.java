/*
 * Drives the app from screen to screen under AppTestRunner against the stub API server, across
 * campus recruitment, job fairs, code scanning, the find tab, the web page bridge, sharing and
 * settings. One server runs for the whole class, started before the first test and stopped after
 * the last, so what one test writes to it stays there for later tests. Each test gets an AppDriver
 * from Journeys or RentalAndCampusJobsTest, taps views by id or by shown text, and checks the
 * current activity, screen text, toasts and the outside intents that takeWentOutside returns.
 */
package com.app.huibo;

import static com.app.huibo.Journeys.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.huibo.activity.AboutOurActivity;
import com.app.huibo.activity.AdmissionTicketActivity;
import com.app.huibo.activity.CampusRecruitCompanyListActivity;
import com.app.huibo.activity.CampusRecruitPositionDetailActivity;
import com.app.huibo.activity.CampusTalkDetailActivity;
import com.app.huibo.activity.CompanyDetailActivity;
import com.app.huibo.activity.FeedBackActivity;
import com.app.huibo.activity.JobDetailSlideActivity;
import com.app.huibo.activity.JobFairActivity;
import com.app.huibo.activity.JobFairCompanyListActivity;
import com.app.huibo.activity.JobFairCompanyPositionListActivity;
import com.app.huibo.activity.JobFairSearchListActivity;
import com.app.huibo.activity.LoginActivity;
import com.app.huibo.activity.RentalHouseActivity;
import com.app.huibo.activity.ScanResultActivity;
import com.app.huibo.activity.SchoolRecruitActivity;
import com.app.huibo.activity.X5WebView;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.AppPreferences;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubserver.ApiServer;

/** C1 to C5 (campus, fairs, scan) and F1 to F4 (find tab, web page, share, settings). */
@RunWith(AppTestRunner.class)
public class CampusAndFindJobsTest {
    @BeforeClass
    public static void server() {
        // Runs once for the class; GossipJobsTest, by contrast, restarts the server before each
        // test.
        AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // Stopping it here frees the server for the next test class to start its own.
        ApiServer.stop();
    }

    /** Logged in, the home page's graduate area (the campus home). */
    private static AppDriver campus() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        // The home tab has to be showing before its graduate tab can be tapped.
        app.tap("tv_tabHome");
        app.tap("应届生");
        return app;
    }

    @Test
    public void campusHomeShowsItsEntriesFamousCompaniesAndJobs() throws IOException {
        AppDriver app = campus();
        assertTrue(app.current() instanceof SchoolRecruitActivity);
        app.find("宣讲会");
        app.find("汾河银行");
        // A job open to an online talk carries the chat icon after its title.
        assertEquals(Arrays.asList(R.mipmap.position_chat_icon), ReflectionHelpers.getField(app.find("前端开发工程师"), "imageResIds"));
        // A job's title on the campus home opens the sliding job detail.
        app.tap("柜员");
        assertTrue(app.current() instanceof JobDetailSlideActivity);
    }

    @Test
    public void aCampusFairGoesToTheCalendarAndItsCompaniesPositions() throws IOException {
        AppDriver app = campus();
        app.tap("双选会");
        app.tap("太原理工大学");
        assertTrue(app.current() instanceof CampusRecruitCompanyListActivity);
        // The first tap only asks for calendar permission; once it is granted, a second tap is
        // needed to send the insert intent.
        app.tap("rl_addCalendarAction");
        app.permission(true);
        app.tap("rl_addCalendarAction");
        // The begin and end times go out as epoch milliseconds, and millis() derives them in the
        // local zone, so the expected text holds in any time zone.
        assertEquals(Arrays.asList("outside: android.intent.action.INSERT content://com.android.calendar/events beginTime="
                + millis("2030-06-05 09:00") + " endTime=" + millis("2030-06-05 16:00")
                + " eventLocation=太原理工大学明向校区体育馆 title=太原理工大学春季双选会"), app.takeWentOutside());
        // Answering the calendar screen through pick brings the app back with a result; after that
        // the row reads as added and is turned off, so it cannot insert the event twice.
        app.pick("stubs/stubserver/files/entry1.png");
        assertEquals("已添加到日历", text(app, "tv_addCalendarAction"));
        assertFalse(app.find("rl_addCalendarAction").isEnabled());
        app.tap("太原云帆科技有限公司");
        app.find("Java开发工程师");
        // The chat icon also shows on the same job in the fair company's position list.
        assertEquals(Arrays.asList(R.mipmap.position_chat_icon), ReflectionHelpers.getField(app.find("前端开发工程师"), "imageResIds"));
        app.tap("前端开发工程师");
        assertTrue(app.current() instanceof CampusRecruitPositionDetailActivity);
        app.find("负责公司网站与小程序的页面开发。");
    }

    @Test
    public void aCampusTalkIsSharedRemindedByTextAddedToTheCalendarAndLeadsToItsCompany() throws IOException {
        AppDriver app = campus();
        app.tap("宣讲会");
        app.find("山西财经大学");
        app.tap("山西大学");
        assertTrue(app.current() instanceof CampusTalkDetailActivity);
        app.tap("iv_campusTalkShare");
        app.tap("iv_weChat");
        // The shared link is built from the stub server's address and the talk's id, 5201.
        assertEquals(Arrays.asList("outside: WeChat share to a chat: 云帆科技山西大学宣讲会 http://127.0.0.1:8686/m?page=talk&sid=5201, sent"),
                app.takeWentOutside());
        app.back();
        app.tap("rl_notice");
        app.find("添加提醒成功！星聘会在宣讲会开始前一天向你发送短信");
        // The server kept a remind mark keyed by talk 5201 and user 10001.
        assertTrue(RentalAndCampusJobsTest.marks().contains("remind:5201:10001"));
        // Leaving the success notice shows that the row's label now reads as added.
        app.back();
        assertEquals("已添加提醒", text(app, "tv_notice"));
        app.tap("rl_addCalendarAction");
        app.permission(true);
        app.tap("rl_addCalendarAction");
        assertEquals(Arrays.asList("outside: android.intent.action.INSERT content://com.android.calendar/events beginTime="
                + millis("2030-06-06 14:00") + " endTime=" + millis("2030-06-06 16:00")
                + " eventLocation=山西大学文科楼报告厅 title=云帆科技宣讲会"), app.takeWentOutside());
        app.pick("stubs/stubserver/files/entry1.png");
        assertEquals("已添加到日历", text(app, "tv_addCalendarAction"));
        app.tap("rl_companyDetailInfo");
        assertTrue(app.current() instanceof CompanyDetailActivity);
    }

    @Test
    public void aJobFairDayGoesToTheCalendarAndItsCompaniesAndPositionsAreSearched() throws IOException {
        AppDriver app = RentalAndCampusJobsTest.inChongqing("13800000001");
        app.tap("tv_jobFair");
        assertTrue(app.current() instanceof JobFairActivity);
        app.tap("综合类招聘会");
        assertTrue(app.current() instanceof JobFairCompanyListActivity);
        app.tap("rl_addCalendarAction");
        app.permission(true);
        app.tap("rl_addCalendarAction");
        // Only one insert intent is checked here; the fair day's times are not compared.
        assertEquals(1, app.takeWentOutside().size());
        app.pick("stubs/stubserver/files/entry1.png");
        assertEquals("已添加到日历", text(app, "tv_addCalendarAction"));
        app.tap("山西晋味餐饮管理有限公司");
        assertTrue(app.current() instanceof JobFairCompanyPositionListActivity);
        app.find("厨师");
        app.back();
        app.tap("btn_search");
        // An empty search is stopped with a toast and does not leave the company list.
        assertEquals("请输入职位名称!", ShadowToast.getTextOfLatestToast());
        app.type("et_search", "厨师");
        app.tap("btn_search");
        assertTrue(app.current() instanceof JobFairSearchListActivity);
        // The search results show only companies that have a matching position, so the other
        // position never shows.
        app.find("本次招聘会参会企业 1 家(持续增加中)");
        app.find("展位号：A01");
        assertFalse(app.screen().contains("服务员"));
    }

    /** Points the scanner stand-in's camera at a QR code of the text. */
    private static void cameraSees(String text) throws Exception {
        // Encodes the text as a 200 by 200 module matrix, one module per pixel.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                // A set module becomes a black pixel (0) and a clear one a white pixel (0xffffff),
                // which gives the scanner a plain two-tone image to decode.
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        File file = File.createTempFile("code", ".png");
        ImageIO.write(image, "png", file);
        // The scanner used in tests reads the image path from this system property on its next
        // scan.
        System.setProperty("scanner.image", file.getPath());
    }

    @Test
    public void aScannedFairCodeShowsTheAdmissionTicketAndAnotherCodeItsText() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabHome");
        // The property is cleared in finally, so a failed assertion cannot leave the image behind
        // for later scans or tests.
        try {
            cameraSees("FAIR-20300608");
            app.tap("iv_scan");
            app.permission(true);
            assertTrue(app.current() instanceof AdmissionTicketActivity);
            assertEquals("李明", text(app, "tv_userName"));
            app.back();
            // A code that is not a fair code opens the plain scan result, which shows the server's
            // JSON reply with the code string in it.
            cameraSees("HB-7788");
            app.tap("iv_scan");
            assertTrue(app.current() instanceof ScanResultActivity);
            assertTrue(text(app, "tv_scanResult").contains("\"code_string\":\"HB-7788\""));
        } finally {
            System.clearProperty("scanner.image");
        }
    }

    @Test
    public void aCodeScannedLoggedOutAsksToLogIn() throws Exception {
        AppDriver app = Journeys.firstRun();
        try {
            cameraSees("FAIR-20300608");
            app.tap("iv_scan");
            app.permission(true);
            // A fair code scanned while logged out is answered with a login prompt, not with the
            // ticket.
            app.find("对不起，请先登录！");
            app.tap("登录");
            assertTrue(app.current() instanceof LoginActivity);
        } finally {
            System.clearProperty("scanner.image");
        }
    }

    @Test
    public void theFindTabShowsItsServerEntriesAndTheCountOfNewListings() throws IOException {
        // Sets the listing's ts to the current time in seconds (milliseconds divided by 1000), so
        // it counts as new and the find tab reports one new listing.
        RentalAndCampusJobsTest.row("rents", "out_flag", "4801").put("ts", String.valueOf(System.currentTimeMillis() / 1000));
        AppDriver app = RentalAndCampusJobsTest.inChongqing("13800000001");
        app.tap("发现");
        app.find("个人信用");
        app.find("职场资讯");
        assertEquals("新增1条", text(app, "tv_rentalHouseNewCount"));
        app.tap("IT技能培训");
        assertTrue(app.current() instanceof X5WebView);
        assertTrue(app.screen().contains("web page: http://127.0.0.1:8686/m?page=train"));
        app.back();
        app.tap("rl_rentalHouse");
        assertTrue(app.current() instanceof RentalHouseActivity);
        app.tap("iv_ok");
        app.back();
        // Once the rental screen has been opened and confirmed, the new count clears to an empty
        // text.
        assertEquals("", text(app, "tv_rentalHouseNewCount"));
    }

    @Test
    public void aWebPageCallsTheAppToUploadAPhotoShareAndCall() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("发现");
        app.tap("兼职");
        assertTrue(app.current() instanceof X5WebView);
        // The web page is opened with the user's current token in its query string.
        assertEquals("http://127.0.0.1:8686/m?token=" + AppPreferences.getTokens() + "&page=part_list", lastUrl(app));
        // Calls the page's bridge the way the page's script would, here asking to upload a photo.
        app.js("uploadPictures", "2");
        app.tap("tv_album");
        app.pick("stubs/stubserver/files/entry1.png");
        app.tap("btn_send");
        // Waits 3 seconds so the upload can finish before the page's callback URL is read.
        app.waitFor(3);
        assertTrue(app.current() instanceof X5WebView);
        String photo = lastUrl(app);
        // The photo callback carries JSON in which the encoder wrote each slash of the uploaded
        // file URL as an escaped slash, and the server names the file f followed by digits .jpg.
        assertTrue(photo, photo.matches("javascript:photoSuccess\\(\\{\"url\":\"http:\\\\/\\\\/127.0.0.1:8686\\\\/files\\\\/f\\d+.jpg\"}\\)"));
        app.js("share", "http://127.0.0.1:8686/m?page=part&id=1", "周末兼职", "日结");
        app.tap("iv_weChat");
        app.tap("btn_cancel");
        app.js("callPhone", "03517000000");
        // The three outside steps are listed in the order they were taken: the gallery pick, the
        // share, then the dial.
        assertEquals(Arrays.asList("outside: android.intent.action.GET_CONTENT type=image/*",
                "outside: WeChat share to a chat: 周末兼职 http://127.0.0.1:8686/m?page=part&id=1, sent",
                "outside: android.intent.action.DIAL tel:03517000000"), app.takeWentOutside());
        // A link to another site opens in the browser, away from the bridge; a link on the site stays.
        WebView web = app.webView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Returning true means the web view does not load the link itself and the app hands it on
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/page"));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8686/m?page=part&id=1"));
        // The VIEW intent for the other site is sent only after the app settles.
        app.settle();
        assertEquals(Arrays.asList("outside: android.intent.action.VIEW http://other.example/page"), app.takeWentOutside());
    }

    @Test
    public void aJobIsSharedToQqQqZoneAndWeChatMoments() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabHome");
        app.tap("销售代表");
        // The guide overlay on the job detail has to be closed before the share button can be
        // tapped.
        Journeys.closeGuide(app);
        app.tap("iv_share");
        app.tap("iv_qq");
        app.tap("iv_qqZone");
        app.tap("iv_weChatMoments");
        List<String> outside = app.takeWentOutside();
        assertEquals(3, outside.size());
        assertTrue(outside.get(0), outside.get(0).matches("outside: QQ share to a friend: .* http://127.0.0.1:8686/m\\?page=job&job_flag=jf30004"));
        assertTrue(outside.get(1), outside.get(1).matches("outside: QQ share to QQ zone: .* http://127.0.0.1:8686/m\\?page=job&job_flag=jf30004"));
        // The moments share text has no space before the link, unlike the two QQ shares.
        assertTrue(outside.get(2), outside.get(2).matches("outside: WeChat share to moments: .*http://127.0.0.1:8686/m\\?page=job&job_flag=jf30004, sent"));
    }

    @Test
    public void aPageAsksForALoginAndIsShownAgainWithTheNewToken() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("发现");
        app.tap("兼职");
        // The old token is saved first so the test can show that a new login replaced it.
        String token = AppPreferences.getTokens();
        app.request("http://m.jobsite.example/login");
        assertTrue(app.current() instanceof LoginActivity);
        // Switches the login screen to the phone and password form.
        app.tap("tv_loginType");
        app.type("et_username", "13800000001");
        app.type("et_password", "123456");
        app.tap("btn_login");
        assertTrue(app.current() instanceof X5WebView);
        assertFalse(token.equals(AppPreferences.getTokens()));
        // After login the app returns to the same page and loads it again with the new token.
        assertEquals("http://127.0.0.1:8686/m?token=" + AppPreferences.getTokens() + "&page=part_list", lastUrl(app));
    }

    @Test
    public void settingsShowAboutClearTheImageCacheAndTheHelpPageLeadsToFeedback() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        // An image the app loaded earlier lies in its image cache.
        new File(AppPaths.imageDir).mkdirs();
        // Puts a file into the image cache so the cache size shown in settings is not zero.
        Files.copy(new File("stubs/stubserver/files/entry1.png").toPath(), new File(AppPaths.imageDir, "entry1.png").toPath());
        app.tap("我的");
        app.tap("tv_systemSetting");
        assertFalse("0B".equals(text(app, "tv_cacheNumber")));
        app.tap("tv_aboutOur");
        assertTrue(app.current() instanceof AboutOurActivity);
        app.find("软件版本：1.0");
        app.tap("tv_customerPhone");
        assertEquals(Arrays.asList("outside: android.intent.action.DIAL tel:4000000000"), app.takeWentOutside());
        app.back();
        app.tap("rl_clearCache");
        // Clearing runs in the background; a one-second wait lets it finish before the toast and
        // the size are read.
        app.waitFor(1);
        assertEquals("清除完成", ShadowToast.getTextOfLatestToast());
        assertEquals("0B", text(app, "tv_cacheNumber"));
        assertEquals(0, new File(AppPaths.imageDir).listFiles().length);
        app.back();
        app.tap("tv_helpAndFeedBack");
        // The help page's script opens the feedback screen through the bridge.
        app.js("goFeedBackActivity");
        assertTrue(app.current() instanceof FeedBackActivity);
        app.tap("保存");
        assertEquals("请输入内容!", ShadowToast.getTextOfLatestToast());
        app.type("et_feedBack", "希望增加更多兼职信息");
        app.tap("保存");
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // The server stored the feedback under the logged-in user's person id, 10001.
        assertEquals("10001", RentalAndCampusJobsTest.row("feedback", "content", "希望增加更多兼职信息").get("person_id"));
        // Feedback sent from the help page returns to that web page.
        assertTrue(app.current() instanceof X5WebView);
    }

    private static String lastUrl(AppDriver app) {
        // Takes the first "web page:" line of the screen; "." stops at a line break, so the group
        // is only the rest of that line.
        Matcher url = Pattern.compile("web page: (.*)").matcher(app.screen());
        // Returns null when no web page is shown.
        return url.find() ? url.group(1) : null;
    }

    /** A local time as the calendar gets it. */
    private static long millis(String time) {
        // Replacing the space gives an ISO local date and time; for example "2030-06-05 09:00"
        // becomes 2030-06-05T09:00 in the system zone, then milliseconds since the epoch.
        return LocalDateTime.parse(time.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }
}
