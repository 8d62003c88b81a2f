/*
 * Runs the résumé features through the app's screens: the quick profile, creating and editing each
 * part, preview and email, refresh and hiding, scoring, photos, videos, the blue-collar résumé,
 * application records and the me tab. Before each test ApiServer is stopped and started again, so
 * every test begins from the seeded accounts and résumés, and the class-level start is replaced at
 * once by that restart. Checks read the server's own data: server(action) fetches
 * AppConfig.buildAppUrl() plus the action over HTTP and parses the JSON reply, and resume() takes
 * its data object. date sets the year and month wheels and confirms them, and blueResume builds
 * the blue-collar résumé that two tests share.
 */
package com.app.huibo;

import static com.app.huibo.Journeys.closeGuide;
import static com.app.huibo.Journeys.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.app.huibo.activity.BlueResumeEditWorkActivity;
import com.app.huibo.activity.BlueResumePreviewActivity;
import com.app.huibo.activity.JobDetailSlideActivity;
import com.app.huibo.activity.LookAtTheBigPictureActivity;
import com.app.huibo.activity.MainActivity;
import com.app.huibo.activity.MyCollectionJobActivity;
import com.app.huibo.activity.PLVideoTextureActivity;
import com.app.huibo.activity.ResumeEditActivity;
import com.app.huibo.activity.ResumeEduActivity;
import com.app.huibo.activity.ResumeProjectActivity;
import com.app.huibo.activity.ResumeRankBadResumeActivity;
import com.app.huibo.activity.ResumeRankGoodResume;
import com.app.huibo.activity.ShortVideoActivity;
import com.app.huibo.activity.ShortVideoDemoActivity;
import com.app.huibo.activity.UploadAlbumActivity;
import com.app.huibo.activity.WhoLookMyResumeActivity;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.ApiServer;

/** R1 to R12: the resume from the quick profile to the "me" tab, run as a user through the app's screens. */
@RunWith(AppTestRunner.class)
public class ResumeJobsTest {
    /**
     * Used for both the head photo and the first album photo.
     */
    private static final String PHOTO = "stubs/stubserver/files/example1.jpg";

    @BeforeClass
    public static void server() {
        // Also stopped and restarted before each test below, so this start only matters until the
        // first @Before runs.
        AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    /** Each job starts from the seeded accounts and resumes. */
    @Before
    public void freshServer() {
        ApiServer.stop();
        AppDriver.startServer();
    }

    /** The logged-in user's data as the server stand-in answers an action. */
    private static JSONObject server(String action) throws Exception {
        // The request carries no headers, so the user whose data comes back is decided only by the
        // URL that buildAppUrl returns and the server's state. The stream is closed by
        // try-with-resources and read whole as UTF-8.
        try (InputStream in = new URL(AppConfig.buildAppUrl() + action).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static JSONObject resume() throws Exception {
        // Throws JSONException if the reply has no data object, failing the test at that point.
        return server("get_resume").getJSONObject("data");
    }

    /** Picks a date on the shown date wheels and confirms it. */
    private static void date(AppDriver app, String picker, String year, String month) {
        app.tap(picker);
        app.turn("wv_year", year, null);
        // A null month leaves the month wheel untouched; blueResume passes null for each of its
        // dates.
        if (month != null) {
            app.turn("wv_month", month, null);
        }
        app.tap("btn_submit");
    }

    @Test
    public void r1QuickProfileAndCategoryAreKeptForTheRecommendations() throws Exception {
        AppDriver app = Journeys.firstRun();
        assertTrue(app.current() instanceof MainActivity);
        // The first run leaves the quick-profile answers in preferences as a JSON string, which is
        // parsed here.
        JSONObject profile = new JSONObject(AppPreferences.getGuideRecommendData());
        assertEquals("5000及以上", profile.getString("exp_salary_text"));
        assertEquals("销售代表", profile.getString("jobsorts"));
    }

    @Test
    public void r2ANewResumeIsCreatedFromBasicInfoIntentionEducationAndWork() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000002", "123456");
        app.tap("我的");
        app.tap("创建简历");
        app.tap("btn_createResume");
        // Saving before anything is filled in brings up the name prompt, which is dismissed.
        app.tap("tv_save");
        app.find("请输入姓名");
        app.tap("确定");
        app.type("et_baseName", "王芳");
        app.tap("tv_sexWoman");
        date(app, "rl_birthday", "1998", "5");
        app.tap("rl_marriage");
        // The marriage wheel, like the height, job-state and arrival wheels below, is confirmed at
        // its default value.
        app.tap("btn_submit");
        app.tap("rl_height");
        app.tap("btn_submit");
        date(app, "rl_startWorkTime", "2020", "7");
        app.tap("rl_address");
        app.tap("山西");
        app.tap("太原");
        app.tap("小店区");
        app.tap("rl_jobState");
        app.tap("btn_submit");
        app.tap("rl_arrivalTime");
        app.tap("btn_submit");
        // Each tv_save here moves the wizard on to its next form: basic info, then intention, then
        // education, then work.
        app.tap("tv_save");
        app.tap("rl_jobCategory");
        app.tap("销售");
        app.tap("销售业务");
        app.tap("销售代表");
        app.tap("保存");
        app.tap("rl_industryCategory");
        app.tap("计算机软件");
        app.tap("保存");
        app.tap("rl_address");
        app.tap("山西");
        app.tap("太原");
        app.tap("小店区");
        app.tap("保存");
        app.tap("tv_save");
        app.type("et_eduSchool", "山西大学");
        app.type("et_eduMajor", "市场营销");
        app.tap("rl_educationArea");
        app.turn("wheelView1", "本科", null);
        app.tap("btn_submit");
        date(app, "rl_eduStartTime", "2016", "9");
        date(app, "rl_eduEndTime", "2020", "7");
        app.tap("tv_save");
        app.tap("tv_save");
        app.type("et_companyName", "太原恒通商贸有限公司");
        app.type("et_positionName", "销售代表");
        date(app, "rl_startTime", "2020", "7");
        app.tap("rl_endTime");
        app.tap("至今");
        app.type("et_averageSalary", "6000");
        app.type("et_workJobContent", "负责太原地区商超客户的开发与维护，完成月度销售目标。");
        app.tap("tv_save");
        app.tap("tv_save");
        // The last save lands on the résumé editor with the creation message.
        assertTrue(app.current() instanceof ResumeEditActivity);
        app.find("简历创建成功，接下来你可以继续完善你的简历或去查找职位");
        // The server's résumé must hold one value from each of the four forms.
        JSONObject r = resume();
        assertEquals("王芳", r.getJSONObject("basic").getString("user_name"));
        assertEquals("销售代表", r.getJSONObject("expect").getString("station"));
        assertEquals("山西大学", r.getJSONArray("edu").getJSONObject(0).getString("school"));
        assertEquals("太原恒通商贸有限公司", r.getJSONArray("work").getJSONObject(0).getString("company_name"));
    }

    @Test
    public void r3EachPartOfTheResumeIsAddedEditedAndDeleted() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("我的");
        app.tap("rl_userInfo");
        app.tap("添加项目经历");
        app.type("et_projectName", "订单系统重构项目");
        app.type("et_projectPositionName", "后端开发");
        app.type("et_workJobContent", "负责订单模块的接口设计与实现，上线后响应时间缩短一半。");
        date(app, "rl_projectStartTime", "2019", "3");
        date(app, "rl_projectEndTime", "2020", "6");
        app.tap("tv_save");
        // Each two-second wait lets the save finish before the next part's add button is tapped.
        app.waitFor(2);
        app.tap("添加技能专长");
        app.type("et_skillName", "MySQL");
        app.tap("rl_skillLevel");
        app.tap("btn_submit");
        app.tap("tv_save");
        app.waitFor(2);
        app.tap("添加语言能力");
        app.tap("rl_languageName");
        app.tap("英语");
        app.tap("rl_languageLevel");
        app.tap("btn_submit");
        app.tap("tv_save");
        app.waitFor(2);
        app.tap("添加证书");
        app.type("et_certificateName", "软件设计师");
        app.tap("rl_certificateGetTime");
        app.tap("btn_submit");
        app.tap("tv_save");
        app.waitFor(2);
        app.tap("添加获奖经历");
        app.type("et_winName", "优秀员工");
        app.type("et_winContent", "公司年度优秀员工");
        app.tap("rl_winTime");
        app.tap("btn_submit");
        app.tap("tv_save");
        app.waitFor(2);
        // The project row is labelled name/position, and tapping it reopens the project editor.
        app.tap("订单系统重构项目/后端开发");
        assertTrue(app.current() instanceof ResumeProjectActivity);
        app.type("et_projectName", "订单系统性能优化项目");
        app.tap("tv_save");
        app.waitFor(2);
        app.tap("本科/太原理工大学/软件工程");
        // The education entry is deleted from its editor's cancel button, after a confirmation.
        app.tap("tv_cancel");
        app.tap("确定");
        app.waitFor(2);
        app.tap("apprisetext");
        app.type("et_workJobContent", "踏实肯干，三年订单系统开发经验。");
        app.tap("tv_save");
        app.waitFor(2);
        app.find("订单系统性能优化项目/后端开发");
        app.find("还没有填写教育经历");
        JSONObject r = resume();
        assertEquals("订单系统性能优化项目", r.getJSONArray("project").getJSONObject(0).getString("project_name"));
        // The project array has exactly one entry, so saving an edit replaced the project rather
        // than adding a second.
        assertEquals(1, r.getJSONArray("project").length());
        // The new skill sits at index 1, after a skill the seeded résumé already has.
        assertEquals("MySQL", r.getJSONArray("skill").getJSONObject(1).getString("skill_name"));
        assertEquals(1, r.getJSONArray("language").length());
        assertEquals("软件设计师", r.getJSONArray("certificate").getJSONObject(0).getString("certificate_name"));
        JSONObject award = r.getJSONArray("winning").getJSONObject(0);
        assertEquals("优秀员工", award.getString("winning_name"));
        // short_time must be the first seven characters of winning_time.
        assertEquals(award.getString("winning_time").substring(0, 7), award.getString("short_time"));
        assertEquals(0, r.getJSONArray("edu").length());
        assertEquals("踏实肯干，三年订单系统开发经验。", r.getJSONArray("appraise").getJSONObject(0).getString("content"));
    }

    @Test
    public void aPartLeftUnsavedAsksBeforeLeavingAndAnEmptyOneIsRefused() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("我的");
        app.tap("rl_userInfo");
        app.tap("添加项目经历");
        app.tap("tv_save");
        app.find("请填写项目名称!");
        app.tap("确定");
        // Leaving the empty form brings up the unsaved-changes dialog; confirming it leaves
        // without saving.
        app.back();
        app.find("您正在修改，是否直接退出");
        app.tap("确定");
        assertTrue(app.current() instanceof ResumeEditActivity);
        assertEquals(0, resume().getJSONArray("project").length());
    }

    @Test
    public void r4ThePreviewShowsTheResumeAndSendsItToAnEmailAddress() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("我的");
        app.tap("tv_previewResume");
        assertEquals("李明", text(app, "username_tv"));
        app.find("本科/太原理工大学/软件工程");
        closeGuide(app);
        app.tap("tv_resumeSendEmail");
        app.type("et_email", "");
        // An empty address is refused with a toast before any send.
        app.tap("ok");
        assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast());
        app.type("et_email", "liming@qq.com");
        app.tap("ok");
        app.find("简历已作为邮箱附件发送至你的邮箱liming@qq.com,请注意查收~");
    }

    @Test
    public void r5TheResumeIsRefreshedOnceADayHiddenAndMadePublicAgain() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("我的");
        app.tap("tv_refreshResume");
        app.tap("确定");
        assertEquals("已刷新", text(app, "tv_refreshResume"));
        // After one refresh the server reports can_refresh "0", and a second refresh is refused
        // with the once-a-day message.
        assertEquals("0", resume().getJSONObject("other").getString("can_refresh"));
        app.tap("tv_refreshResume");
        app.find("对不起，您每天只能刷新一次");
        app.tap("确定");
        app.tap("tv_hideResume");
        app.tap("确定");
        assertEquals("已隐藏", text(app, "tv_hideResume"));
        assertEquals("0", resume().getJSONObject("other").getString("is_open"));
        app.tap("tv_refreshResume");
        // While the résumé is hidden, refreshing is refused for that reason rather than the daily
        // limit.
        app.find("您的简历当前状态为隐藏，需要公开后才能刷新");
        app.tap("确定");
        app.tap("首页");
        app.tap("公开简历");
        // The résumé is made public again from a switch reached from the home page, and the
        // server's is_open goes back to "1".
        app.tap("iv_switch");
        assertEquals("简历已公开", ShadowToast.getTextOfLatestToast());
        app.back();
        assertEquals("1", resume().getJSONObject("other").getString("is_open"));
    }

    @Test
    public void r5AutoApplyIsTurnedOnAndOffFromTheMeTab() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("我的");
        app.tap("代投递简历");
        app.tap("iv_switch");
        assertEquals("代投递简历开启", ShadowToast.getTextOfLatestToast());
        // Turning on auto-apply sets is_allow_auto_apply to "1" on the first résumé row.
        assertEquals("1", Journeys.table("resumes").get(0).get("is_allow_auto_apply"));
        app.tap("iv_switch");
        assertEquals("代投递简历关闭", ShadowToast.getTextOfLatestToast());
        app.back();
        app.find("tv_resumeSubstituteDelivery");
    }

    @Test
    public void r6AFullResumeScoresWell() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("我的");
        app.tap("tv_resumeRank");
        assertEquals("更新时间:2026-12-10", text(app, "refreshtime"));
        // The four-second wait comes before checking which result page the ranking leads to.
        app.waitFor(4);
        assertTrue(app.current() instanceof ResumeRankGoodResume);
        // The seeded full résumé scores 65 and lands on the good-résumé page.
        assertEquals("简历得分65分", text(app, "tv_showScore"));
    }

    @Test
    public void theVideoExamplesOpenOnlyTheOnesTheServerHas() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("我的");
        app.tap("rl_shortVideo");
        // The second example opens the demo page, and the first opens the video player.
        app.tap("rl_secondVideoDemo");
        assertTrue(app.current() instanceof ShortVideoDemoActivity);
        app.tap("rl_firstVideoDemo");
        assertTrue(app.current() instanceof PLVideoTextureActivity);
    }

    @Test
    public void aResumeWithoutEducationScoresAsPoor() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("我的");
        app.tap("rl_userInfo");
        app.tap("本科/太原理工大学/软件工程");
        assertTrue(app.current() instanceof ResumeEduActivity);
        app.tap("tv_cancel");
        app.tap("确定");
        app.waitFor(2);
        // With the only education entry deleted, the ranking leads to the poor-résumé page
        // instead.
        app.back();
        app.tap("tv_resumeRank");
        app.waitFor(4);
        assertTrue(app.current() instanceof ResumeRankBadResumeActivity);
    }

    @Test
    public void r7TheHeadPhotoIsCroppedAndUploadedAndAlbumPhotosAddedViewedAndDeleted() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("我的");
        app.tap("iv_userHead");
        app.tap("从相册选择");
        app.pick(PHOTO);
        app.tap("btn_send");
        app.waitFor(2);
        assertTrue(app.current() instanceof MainActivity);
        String photo = resume().getJSONObject("basic").getString("photo");
        // The stored photo URL points at the local server, and the same URL is saved in
        // preferences as the user's head photo.
        assertTrue(photo, photo.startsWith("http://127.0.0.1"));
        assertEquals(photo, AppPreferences.getUserHead());
        app.tap("rl_uploadLifePhotos");
        app.tap("tv_addImage");
        app.tap("从相册选择");
        app.pick(PHOTO);
        app.tap("btn_send");
        app.waitFor(2);
        // The second album slot takes the second photo.
        app.tap("iv_album#2");
        app.tap("从相册选择");
        app.pick("stubs/stubserver/files/home1.jpg");
        app.tap("btn_send");
        app.waitFor(2);
        // Two photos are counted against a limit of six, both on screen and in the server's album.
        assertEquals("已上传：2/6张", text(app, "tv_uploadImageCount"));
        assertEquals(2, resume().getJSONArray("album").length());
        app.tap("iv_album#1");
        assertTrue(app.current() instanceof LookAtTheBigPictureActivity);
        // Tapping the first photo opens the viewer at position 1 of 2.
        assertEquals("1/2", text(app, "tv_indicator"));
        app.back();
        app.tap("编辑");
        // In edit mode, tapping a photo removes it: the album on the server drops to one entry and
        // the count label reads 1张.
        app.tap("iv_album#1");
        app.waitFor(1);
        assertTrue(app.current() instanceof UploadAlbumActivity);
        assertEquals(1, resume().getJSONArray("album").length());
        app.back();
        assertEquals("1张", text(app, "tv_uploadImageCount"));
    }

    @Test
    public void r8AVideoIsPickedTrimmedUploadedPlayedAndDeleted() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        File video = File.createTempFile("resume", ".mp4");
        // A 20000-byte temporary .mp4 file is what the picker hands back.
        Files.write(video.toPath(), new byte[20000]);
        app.tap("我的");
        app.tap("rl_shortVideo");
        app.tap("btn_recordVideo");
        app.tap("录制视频");
        app.tap("tv_localVideo");
        app.pick(video.getPath());
        // The trim page reports a length of 10 seconds for the picked file.
        assertEquals("视频时长10秒", text(app, "tv_clipRange"));
        app.tap("下一步");
        app.tap("上传");
        app.waitFor(3);
        assertTrue(app.current() instanceof ShortVideoActivity);
        JSONArray videos = resume().getJSONArray("video");
        assertEquals(1, videos.length());
        // The uploaded video is stored with a URL ending in .mp4.
        assertTrue(videos.getJSONObject(0).getString("video_url").endsWith(".mp4"));
        app.tap("rl_videoThumbnail");
        assertTrue(app.current() instanceof PLVideoTextureActivity);
        app.back();
        app.waitFor(1);
        // The one-second waits let the return from the player finish and the delete reach the
        // server before the count is read.
        app.tap("iv_deleteVideo");
        app.waitFor(1);
        assertEquals(0, resume().getJSONArray("video").length());
    }

    @Test
    public void r8AVideoIsRecordedStoppedAndUploaded() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("我的");
        app.tap("rl_shortVideo");
        app.tap("btn_recordVideo");
        app.tap("录制视频");
        app.tap("tv_takeVideo");
        app.permission(true);
        // Two permission prompts come up in turn, and both are granted.
        app.permission(true);
        app.tap("iv_record");
        app.waitFor(3);
        // After three seconds of recording, the timer must read somewhere from 00:01 to 00:09.
        assertTrue(text(app, "tv_recordTime").matches("00:0[1-9]"));
        app.tap("iv_record");
        app.tap("上传");
        app.waitFor(3);
        assertTrue(app.current() instanceof ShortVideoActivity);
        assertEquals(1, resume().getJSONArray("video").length());
    }

    /** 13800000002, with no résumé, makes a blue-collar one on the blue home: a voice work entry, then skips the rest. */
    private static AppDriver blueResume() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000002", "123456");
        app.tap("首页");
        app.tap("iv_switchToBlue");
        app.tap("iv_notice");
        app.tap("我的");
        app.tap("创建简历");
        app.tap("btn_createResume");
        app.tap("btn_createResumeNext");
        // Going on without a gender is refused with a prompt.
        app.find("请选择你的性别");
        app.tap("确定");
        app.type("et_userName", "王芳");
        app.tap("tv_sexWoman");
        date(app, "rl_birthday", "1998", null);
        app.tap("rl_height");
        app.tap("btn_submit");
        date(app, "rl_startWorkTime", "2020", null);
        app.tap("rl_hopeWork");
        app.tap("服务员");
        app.tap("确定");
        app.tap("rl_hopeWorkAddress");
        app.tap("山西");
        app.tap("太原");
        app.tap("小店区");
        app.tap("保存");
        app.tap("btn_createResumeNext");
        app.tap("添加工作经历");
        date(app, "rl_blueWorkStartTime", "2021", null);
        app.tap("rl_blueWorkEndTime");
        app.tap("至今");
        // The first hold only brings up the microphone permission prompt. The second hold records
        // three seconds for the company name, and the next records four seconds for the work
        // content.
        app.hold("tv_voiceCompanyRecord", 3);
        app.permission(true);
        app.hold("tv_voiceCompanyRecord", 3);
        app.hold("tv_voiceRecordWorkContent", 4);
        app.tap("tv_saveWorkAndNext");
        app.waitFor(2);
        // The work entry is saved and the wizard moves on twice, with a wait after each save,
        // before the remaining steps are skipped.
        app.tap("tv_saveWorkAndNext");
        app.waitFor(2);
        app.tap("tv_skip");
        return app;
    }

    @Test
    public void r9ABlueCollarResumeIsCreatedWithAVoiceWorkItemAndPreviewed() throws Exception {
        AppDriver app = blueResume();
        app.tap("tv_previewResume");
        assertTrue(app.current() instanceof BlueResumePreviewActivity);
        assertEquals("服务员", text(app, "tv_hopeWork"));
        JSONObject r = resume();
        assertEquals("王芳", r.getJSONObject("basic").getString("user_name"));
        JSONObject work = r.getJSONArray("work").getJSONObject(0);
        assertEquals("1", work.getString("is_voice"));
        // The voice entry's text ends in the clip file's .amr extension plus ##3, matching the
        // three-second hold.
        assertTrue(work.getJSONArray("company_voice").getString(0).endsWith(".amr##3"));
        assertEquals(1, work.getJSONArray("content_voice").length());
        app.tap("tv_titleBarRight");
        // Tapping the voice clip in the editor opens the blue-collar work editor.
        app.tap("rl_voiceAnimation");
        assertTrue(app.current() instanceof BlueResumeEditWorkActivity);
    }

    /** The blue-collar form sends no address, marriage, job state or arrival time: the full editor hides their rows. */
    @Test
    public void r9BTheBlueCollarResumeOpensInTheFullEditor() throws Exception {
        AppDriver app = blueResume();
        app.tap("首页");
        app.tap("切换完整版");
        app.tap("tv_tabMyCenter");
        app.tap("rl_userInfo");
        assertTrue(app.current() instanceof ResumeEditActivity);
        // The contact row shows the account's own phone number.
        assertEquals("13800000002", text(app, "contactWay_tv"));
        assertFalse(Journeys.shown(app, "ll_marryAndAddress"));
        assertFalse(Journeys.shown(app, "ll_jobStateArea"));
    }

    @Test
    public void r10CompaniesThatViewedTheResumeAreListed() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        // The viewers list is reached straight from the main screen's shortcut.
        app.tap("tv_whoLook");
        assertTrue(app.current() instanceof WhoLookMyResumeActivity);
        app.find("太原云帆科技有限公司");
        app.find("下载了你的简历");
    }

    @Test
    public void r11AnApplicationIsOpenedRemindedAndWithdrawn() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_deliverRecord");
        // The record page's overlay is dismissed before the company is tapped.
        app.tap("iv_ok");
        app.tap("company_name_tv");
        app.waitFor(1);
        assertTrue(app.current() instanceof JobDetailSlideActivity);
        assertEquals("柜员", text(app, "tv_station"));
        app.back();
        app.tap("提醒HR处理");
        assertEquals("已提醒HR处理", text(app, "tv_can_remind"));
        // After the reminder, the server's first application reports can_remind "1", and the row
        // shows the reminded label.
        assertEquals("1", server("apply_list").getJSONArray("data").getJSONObject(0).getString("can_remind"));
        app.waitFor(1);
        // Withdrawing needs confirmation and empties both the list and the server's applications.
        app.tap("撤销投递");
        app.tap("确定");
        app.waitFor(1);
        app.find("没有投递记录显示,去找找自己心仪的职位投递吧！");
        assertEquals(0, server("apply_list").getJSONArray("data").length());
    }

    /** The seeded application, made this minute, and another one with a 博士 résumé: two of the last two weeks. */
    @Test
    public void r12AnApplicationsCompetitionOpensFromItsRecord() throws Exception {
        // The seeded application's ts is set to the current time in seconds, so it counts within
        // the last two weeks.
        Journeys.table("applies").get(0).put("ts", String.valueOf(System.currentTimeMillis() / 1000));
        Journeys.applicant("10101", "08", "jf30008");
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_deliverRecord");
        app.tap("iv_ok");
        app.tap("tv_analyze");
        // The seeded application and the one added above make the two counted in the title.
        assertEquals("该职位预计招聘若干人,近两周已有2人投递", text(app, "tv_title"));
        // Each of these two rows shows one applicant.
        assertEquals("1人", text(app, "tv_right_10"));
        assertEquals("1人", text(app, "tv_right_12"));
        app.tap("tv_close");
        // Closing the analysis returns to the record, where the job still shows.
        assertTrue(app.screen().contains("柜员"));
    }

    @Test
    public void r12TheMeTabShowsTheResumeHeaderChangesTheJobStateAndOpensItsShortcuts() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("我的");
        assertEquals("李明", text(app, "tv_userName"));
        assertEquals("男/31/本科", text(app, "tv_otherUserInfo"));
        assertEquals("100%", text(app, "tv_resumePerfectionDegree"));
        app.tap("tv_workState");
        // Changing the job state on the me tab saves it to the server's basic info as its text
        // label.
        app.turn("wheelView1", "不在职，正在找工作", null);
        app.tap("btn_submit");
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("不在职，正在找工作", resume().getJSONObject("basic").getString("job_state_text"));
        // The saved-jobs shortcut opens the saved-jobs list.
        app.tap("tv_collectionPosition");
        assertTrue(app.current() instanceof MyCollectionJobActivity);
    }
}
