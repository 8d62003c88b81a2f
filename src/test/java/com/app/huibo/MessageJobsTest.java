/*
 * Drives the logged-in app through the message tab, chat, notice channels, interview invitations,
 * push settings and the new-user guide, checking the current activity, the text on screen, the
 * latest toast and ApiServer's tables. Recruiter messages come in through
 * TIMManager.receiveMessage: a TIMMessage holds a text element and a custom element whose JSON
 * carries both users' info. The driver then settles. The @Before hook stops and restarts
 * ApiServer, so every test starts from the seeded data, and the @AfterClass hook stops the last
 * instance. Two helpers open a chat, either from an injected recruiter message or from the
 * online-chat button on a job's detail page.
 */
package com.app.huibo;

import static com.app.huibo.Journeys.closeGuide;
import static com.app.huibo.Journeys.shown;
import static com.app.huibo.Journeys.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.app.huibo.activity.BaiDuNavigationActivity;
import com.app.huibo.activity.ChatActivity;
import com.app.huibo.activity.InterviewNoteDetailActivity;
import com.app.huibo.activity.JobDetailSlideActivity;
import com.app.huibo.activity.NewUserGuideMessageActivity;
import com.app.huibo.activity.ResumeDeliveryRecordActivity;
import com.app.huibo.activity.SystemMessageDetailActivity;
import com.app.huibo.activity.WhoLookMyResumeActivity;
import com.app.huibo.utils.AppPreferences;
import com.tencent.imsdk.TIMCustomElem;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import stubserver.ApiServer;

/** M1 to M6: the message tab, chat, a notice list, interview invitations, push settings and the new-user guide. */
@RunWith(AppTestRunner.class)
public class MessageJobsTest {
    /** Each job starts from the seeded server: its notices are delivered once and its invitations answered once. */
    @Before
    public void server() {
        // Stopping before starting drops what an earlier test changed, such as a deleted notice or
        // an answered invitation, so the badge and invitation checks do not depend on the order
        // the tests run in.
        ApiServer.stop();
        AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    private static String toast() {
        // This reads the most recent toast shown through Robolectric's shadow, so it must be
        // called right after the tap that should raise it; if that tap raises none, the check sees
        // whatever toast came before.
        return ShadowToast.getTextOfLatestToast();
    }

    /** A chat that the recruiter started: their message on the message tab, opened. */
    private static AppDriver chatFrom(String peer, String text) throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabMessage");
        // The message is injected while the tab is already open, so the list has to pick it up
        // live; the test then taps the message text itself to enter the conversation.
        fromPeer(app, peer, text);
        app.tap(text);
        assertTrue(app.current() instanceof ChatActivity);
        return app;
    }

    /** A text from the recruiter's app: the text and the element with both users' info, the sender first. */
    private static void fromPeer(AppDriver app, String peer, String text) throws JSONException {
        TIMMessage message = new TIMMessage();
        TIMTextElem textElem = new TIMTextElem();
        textElem.setText(text);
        message.addElement(textElem);
        // userInfoFirst is the sender: the peer id and the first entry ApiServer.imUser gives for
        // that peer. userInfoSecond is the logged-in user's own IM id from AppPreferences. Names
        // and urls the checks don't use are left empty.
        JSONObject data = new JSONObject()
                .put("userInfoFirst", new JSONObject().put("id", peer).put("name", ApiServer.imUser(peer)[0]).put("url", ""))
                .put("userInfoSecond", new JSONObject().put("id", AppPreferences.getTencentIMUserId()).put("name", "").put("url", ""));
        TIMCustomElem custom = new TIMCustomElem();
        // The JSON travels as UTF-8 bytes so the Chinese names in it survive the round trip.
        custom.setData(data.toString().getBytes(StandardCharsets.UTF_8));
        message.addElement(custom);
        TIMManager.getInstance().receiveMessage(peer, message);
        // Settling lets the app handle the injected message before the caller looks at the screen.
        app.settle();
    }

    private static AppDriver chatWithJavaJob() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("首页");
        app.tap("Java开发工程师");
        // The job page's guide overlay is closed before tapping the chat button beneath it.
        closeGuide(app);
        app.tap("在线聊天");
        assertTrue(app.current() instanceof ChatActivity);
        return app;
    }

    @Test
    public void theMessageTabShowsNoticesAndAChatFromTheOtherSideWithItsUnreadCounts() throws Exception {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabMessage");
        app.find("系统通知");
        // The unread count is read from the badge, not hard-coded, and every later badge check is
        // relative to it: one more after the peer's message, back to the start after the chat is
        // read, one fewer after a notice is deleted.
        int unread = Integer.parseInt(text(app, "tv_tabMessageBadge"));
        fromPeer(app, "hr20003", "你好，方便来面试吗？");
        app.find("孙站长");
        assertEquals(String.valueOf(unread + 1), text(app, "tv_tabMessageBadge"));
        app.tap("孙站长");
        assertTrue(app.current() instanceof ChatActivity);
        app.find("你好，方便来面试吗？");
        app.back();
        // Opening the chat and coming back counts the peer's message as read, so the badge returns
        // exactly to its first value.
        assertEquals(String.valueOf(unread), text(app, "tv_tabMessageBadge"));
        app.tap("删除#2");
        assertFalse(shown(app, "系统通知"));
        // The badge drops by one, so the deleted notice row held exactly one unread item.
        assertEquals(String.valueOf(unread - 1), text(app, "tv_tabMessageBadge"));
        app.tap("谁看过我");
        assertTrue(app.current() instanceof WhoLookMyResumeActivity);
        app.find("山西汾河银行股份有限公司");
        app.back();
        app.tap("投递记录");
        assertTrue(app.current() instanceof ResumeDeliveryRecordActivity);
        app.find("职位: 柜员");
    }

    @Test
    public void aChatSendsTextWithAnEmojiASavedPhraseAndAPhotoAndDialsTheRecruiter() throws IOException {
        AppDriver app = chatWithJavaJob();
        // The send button stays hidden until the input has text.
        assertFalse(shown(app, "tv_send"));
        app.type("et_inputTextToChat", "你好，请问还招人吗");
        app.tap("iv_biaoqin");
        app.waitFor(0.5);
        app.tap("iv1");
        app.tap("tv_send");
        // The chosen emoji is appended to the typed text as the bracketed code [微笑], and the whole
        // line is sent as one message.
        app.find("你好，请问还招人吗[微笑]");
        // A successful send empties the input box.
        assertEquals("", text(app, "et_inputTextToChat"));
        app.tap("tv_exampleWord");
        app.tap("添加");
        app.type("et_addExampleWord", "面试时间&地点");
        app.tap("tv_sure");
        app.find("面试时间&地点");
        // The new phrase is checked in ApiServer's templates table as well as on screen, so it has
        // to reach the server and not only the local list.
        assertTrue(Journeys.table("templates").stream().anyMatch(t -> "面试时间&地点".equals(t.get("content"))));
        app.tap("请问这个职位还在招聘吗？");
        app.find("请问这个职位还在招聘吗？");
        app.tap("iv_more");
        app.tap("tv_chat_tupian");
        app.pick("stubs/stubserver/files/entry1.png");
        app.takeWentOutside();
        app.tap("send");
        assertTrue(app.current() instanceof ChatActivity);
        // The picked photo shows as an image bubble with no failure marker, so the upload and send
        // both went through.
        app.find("iv_chat_image_content");
        assertFalse(shown(app, "iv_send_fail"));
        app.tap("tv_extra_job_call");
        // The recruiter's number is reached through an ACTION_DIAL intent, which the driver
        // records as a launch outside the app.
        assertEquals("[outside: android.intent.action.DIAL tel:0351-7001001]", app.takeWentOutside().toString());
        app.tap("投递简历");
        assertEquals("已投递", text(app, "tv_extra_job_deliver"));
    }

    @Test
    public void aMessageThatFailedOfflineIsResentOnceTheNetworkIsBack() throws Exception {
        AppDriver app = chatFrom("hr20002", "明天能来面试吗？");
        // With the network off, the message still appears in the chat but carries the failure
        // marker. Tapping that marker once the network is back resends it and removes the marker.
        app.network(false);
        app.type("et_inputTextToChat", "明天下午可以");
        app.tap("tv_send");
        app.find("明天下午可以");
        app.find("iv_send_fail");
        app.network(true);
        app.tap("iv_send_fail");
        assertFalse(shown(app, "iv_send_fail"));
        app.back();
        app.find("刘店长");
        // Back on the message tab, the conversation row shows the resent text as its latest
        // message.
        app.find("明天下午可以");
    }

    @Test
    public void blockingTheRecruiterStopsTheirMessages() throws Exception {
        AppDriver app = chatFrom("hr20004", "你好，柜员岗位还在招");
        app.tap("save_btn");
        // The chat's settings button opens the blacklist switch, and flipping it raises a toast
        // that names the recruiter.
        app.tap("iv_black_switch");
        assertEquals("陈主管加入黑名单成功", toast());
        app.back();
        fromPeer(app, "hr20004", "在吗？");
        // A fresh message injected from the blocked peer must not show on the message tab.
        assertFalse(shown(app, "在吗？"));
    }

    @Test
    public void aNoticeChannelListsItsNoticesClearsItsDotAndOpensTheJob() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabMessage");
        // The channel's unread dot counts as one on the tab badge; after the channel is opened,
        // the badge must be one lower.
        int unread = Integer.parseInt(text(app, "tv_tabMessageBadge"));
        app.tap("求职小秘书");
        assertTrue(app.current() instanceof SystemMessageDetailActivity);
        app.find("有3个新职位符合你的求职意向。");
        app.find("公司: 太原云帆科技有限公司");
        app.tap("职位: Java开发工程师");
        assertTrue(app.current() instanceof JobDetailSlideActivity);
        app.back();
        // Two backs: first out of the job detail, then out of the notice list.
        app.back();
        assertEquals(String.valueOf(unread - 1), text(app, "tv_tabMessageBadge"));
    }

    @Test
    public void anInvitationIsAcceptedAddedToTheCalendarDialledAndShownOnTheMap() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabMessage");
        app.tap("面试邀请");
        app.tap("客户经理");
        assertTrue(app.current() instanceof InterviewNoteDetailActivity);
        app.tap("tv_addressAndSize");
        assertTrue(app.current() instanceof BaiDuNavigationActivity);
        // This only checks that the map screen raised no location-failure toast. If it raised none
        // at all, an earlier toast or null is compared instead.
        assertFalse("地图定位失败".equals(toast()));
        app.back();
        app.tap("btn_agree");
        assertEquals("已同意", text(app, "tv_currentState"));
        app.tap("rl_addCalendarAction");
        // The first tap on the calendar row asks for permission. The permission is granted and the
        // row tapped again to write the event.
        app.permission(true);
        app.tap("rl_addCalendarAction");
        String event = app.takeWentOutside().toString();
        // The driver's record of the calendar insert must name the events URI and carry the
        // invitation's location and title.
        assertTrue(event, event.contains("calendar/events") && event.contains("eventLocation=太原市万柏林区千峰南路66号 title=汾河银行面试"));
        app.tap("tv_auditionLinkPhone");
        // Dialling the interview contact goes through a confirmation dialog first.
        app.tap("tv_ok");
        assertEquals("[outside: android.intent.action.DIAL tel:0351-4004004]", app.takeWentOutside().toString());
        app.back();
        // The invitation list shows the new state after returning from the detail page.
        app.find("已同意");
    }

    @Test
    public void aRefusedInvitationIsDeletedFromTheList() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabMessage");
        app.tap("面试邀请");
        app.tap("Android开发工程师");
        app.tap("btn_refuse");
        // Refusing needs a confirmation before the state changes.
        app.tap("tv_ok");
        assertEquals("已拒绝", text(app, "tv_currentState"));
        app.back();
        app.find("已拒绝");
        // Only a refused invitation is deleted here, and its row leaves the list at once.
        app.tap("tv_interviewDelete");
        assertFalse(shown(app, "Android开发工程师"));
    }

    @Test
    public void pushSettingsAreKeptOnTheServer() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabMyCenter");
        app.tap("tv_systemSetting");
        app.tap("tv_pushSetting");
        app.tap("iv_interviewNotificationSwitch");
        // Turning interview notifications off asks for confirmation first.
        app.find("关闭后企业邀请面试将不会通知，确定要关闭？");
        app.tap("tv_ok");
        assertEquals("关闭成功", toast());
        app.back();
        // The settings page is reopened, and this time the same switch turns notifications on. So
        // the off state outlived leaving the page.
        app.tap("tv_pushSetting");
        app.tap("iv_interviewNotificationSwitch");
        assertEquals("开启成功", toast());
    }

    @Test
    public void aNewUserFindsTheGuideMessageAfterRegistering() throws IOException {
        // Starts from a first run with no account, registering from the message tab's prompt.
        AppDriver app = Journeys.firstRun();
        app.tap("tv_tabMessage");
        app.tap("btn_register");
        app.type("et_phoneNumber", "13900000009");
        app.tap("tv_getVerificationCode");
        // The driver fills in the code for that number.
        app.code("et_verificationCode", "13900000009");
        app.type("et_password", "abc123");
        app.tap("btn_register");
        // Declines the prompt that follows registration so the tabs are reachable.
        app.tap("不用了");
        app.tap("tv_tabMessage");
        app.tap("新用户指引");
        assertTrue(app.current() instanceof SystemMessageDetailActivity);
        // The guide shows first as a notice channel; tapping its entry inside the channel opens
        // the guide page itself.
        app.tap("新用户指引");
        assertTrue(app.current() instanceof NewUserGuideMessageActivity);
        app.find("小博给你的几点提醒：");
    }

    @Test
    public void aHeldVoiceMessageIsSent() throws Exception {
        AppDriver app = chatFrom("hr20005", "流水线岗位还招人，来看看吗？");
        app.tap("iv_text_voice_change");
        // The first hold only triggers the microphone permission prompt. After it is granted, a
        // two-second hold records a message whose length shows as 2.
        app.hold("btn_hold_say", 0.5);
        app.permission(true);
        app.hold("btn_hold_say", 2);
        assertEquals("2", text(app, "tv_chat_voice_content"));
        assertFalse(shown(app, "iv_send_fail"));
    }
}
