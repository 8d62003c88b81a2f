/*
 * Exercises the rental screens reached from the find tab after the home city is switched to
 * Chongqing: filtering, a listing's detail actions, publishing and editing listings, landlord
 * verification and saved listings. Results are checked on screen, in toasts, and in the rows and
 * favourite marks that ApiServer keeps. The server is started once for the class and not restarted
 * between tests. So a change one test makes to rents, accounts, reports or marks is still there
 * for later tests, and the refusal test restores the account status it sets in a finally block.
 * row finds a table entry by a field's text, and marks reads the server engine's private set of
 * marks by reflection.
 */
package com.app.huibo;

import static com.app.huibo.Journeys.closeGuide;
import static com.app.huibo.Journeys.shown;
import static com.app.huibo.Journeys.table;
import static com.app.huibo.Journeys.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.app.huibo.activity.BaiDuNavigationActivity;
import com.app.huibo.activity.ChatActivity;
import com.app.huibo.activity.CollectionHouseActivity;
import com.app.huibo.activity.FaBuFangYuanActivity;
import com.app.huibo.activity.MyAlreadyReleasedHouseActivity;
import com.app.huibo.activity.RentHouseBrokerActivity;
import com.app.huibo.activity.RentalHouseActivity;
import com.app.huibo.activity.RentalHouseRecentlyReleaseActivity;
import com.app.huibo.activity.RentalHouseDetailActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.ApiServer;

/** Z1 to Z6: rentals, from the find tab of a user in Chongqing (the cities that show the rental entry). */
@RunWith(AppTestRunner.class)
public class RentalAndCampusJobsTest {
    @BeforeClass
    public static void server() {
        // Started once for the whole class, with no restart between tests, unlike the per-test
        // restart used elsewhere.
        AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
    }

    /**
     * Returns the first row whose field, turned into text by String.valueOf, equals value. A
     * number stored as 4801 therefore matches "4801", and a missing field becomes "null". When
     * nothing matches it returns null, and callers that chain .get on the result then throw
     * NullPointerException.
     */
    static Map<String, Object> row(String kind, String field, String value) {
        for (Map<String, Object> row : table(kind)) {
            if (value.equals(String.valueOf(row.get(field)))) {
                return row;
            }
        }
        return null;
    }

    /** Logged in, the city changed to Chongqing (whose users the app shows rentals and job fairs) on the home page. */
    static AppDriver inChongqing(String phone) throws IOException {
        AppDriver app = Journeys.loggedIn(phone, "123456");
        app.tap("tv_tabHome");
        app.tap("tv_selectLocation");
        // The city is picked from the home page's location selector before any tab that shows the
        // rental entry is opened.
        app.tap("重庆");
        return app;
    }

    /** In Chongqing, the find tab's rental entry opened. */
    private static AppDriver rentals(String phone) throws IOException {
        AppDriver app = inChongqing(phone);
        // The find tab is reached by its label, then its rental row by id.
        app.tap("发现");
        app.tap("rl_rentalHouse");
        // What shows over the list is closed first, as a finger would: a verified landlord's notice, then the guide.
        if (shown(app, "tv_singleOk")) {
            app.tap("tv_singleOk");
        }
        closeGuide(app);
        return app;
    }

    @Test
    public void listingsNarrowByPriceTypeAreaAndOtherFilters() throws IOException {
        AppDriver app = rentals("13800000001");
        assertTrue(app.current() instanceof RentalHouseActivity);
        app.find("民族路公寓 主卧");
        app.find("观音桥花园 整租");
        app.tap("ll_price");
        // The 1500-2000 price band keeps only one of the two seeded listings.
        app.tap("1500-2000元");
        app.find("观音桥花园 整租");
        assertFalse(app.screen().contains("民族路公寓"));
        app.tap("ll_price");
        // Each filter is reset to 不限 before the next one is tried, so the price and type checks
        // each see one filter on its own.
        app.tap("不限");
        app.tap("ll_mode");
        app.tap("主卧");
        app.find("民族路公寓 主卧");
        assertFalse(app.screen().contains("观音桥花园"));
        app.tap("ll_mode");
        app.tap("不限");
        // The area filter takes a district and then a business area, and it stays set while the
        // source filters below are added on top of it.
        app.tap("ll_selectAddress");
        app.tap("沙坪坝区");
        app.tap("三峡广场");
        app.find("小龙坎新村 整租");
        assertFalse(app.screen().contains("民族路公寓"));
        app.tap("ll_source");
        app.tap("限女生");
        // The women-only and no-children options still leave the listing from that area.
        app.tap("不带小孩");
        app.tap("btn_ok");
        app.find("小龙坎新村 整租");
        app.tap("ll_source");
        // Adding the agency source to those filters leaves nothing, and the empty-list text shows.
        app.tap("中介");
        app.tap("btn_ok");
        app.find("暂无信息！");
    }

    @Test
    public void aListingsDetailIsSavedCalledChattedReportedMappedAndLeadsToTheLandlordsOthers() throws IOException {
        AppDriver app = rentals("13800000001");
        app.tap("民族路公寓 主卧");
        assertTrue(app.current() instanceof RentalHouseDetailActivity);
        assertEquals("王女士(中介)", text(app, "tv_contactsAndSource"));
        app.tap("iv_collectionHouse");
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // The favourite is recorded in the server's marks as a key that joins listing 4801 and
        // person 10001, the account logged in here.
        assertTrue(marks().contains("rentfav:4801:10001"));
        app.tap("rl_callPhone");
        // The outside launches are compared as a whole list, so the dial must be the only one
        // recorded.
        assertEquals(Arrays.asList("outside: android.intent.action.DIAL tel:13800000002"), app.takeWentOutside());
        app.tap("rl_chat");
        assertTrue(app.current() instanceof ChatActivity);
        // The chat opened from a listing is titled with that listing's name.
        assertEquals("民族路公寓 主卧", text(app, "tv_top_left"));
        app.back();
        app.tap("iv_report");
        // Submitting a report with no type selected brings up a dialog, which is dismissed before
        // the type and text are filled in.
        app.tap("submit");
        app.find("请选择举报的类型");
        app.tap("确定");
        app.tap("虚假信息");
        app.type("et_content", "房子已经租出去了");
        app.tap("submit");
        app.find("举报成功");
        // The two-second wait comes before the reports table is read and before checking that the
        // app is back on the detail page.
        app.waitFor(2);
        assertEquals("房子已经租出去了", row("reports", "out_flag", "4801").get("content"));
        assertTrue(app.current() instanceof RentalHouseDetailActivity);
        app.tap("rl_address");
        assertTrue(app.current() instanceof BaiDuNavigationActivity);
        assertFalse(app.screen().contains("地图定位失败"));
        app.back();
        // The landlord's listing count opens their recent listings, which include a different
        // listing from the one being viewed.
        app.tap("tv_rentHouseNumberInfo");
        assertTrue(app.current() instanceof RentalHouseRecentlyReleaseActivity);
        app.find("观音桥花园 整租");
    }

    @Test
    public void anAgencyPublishesAListingWithAPhotoAndAVerifiedPhoneOfAnEstateItSearched() throws IOException {
        AppDriver app = rentals("13800000002");
        app.tap("iv_releaseRental");
        // An empty form is refused first, with the price prompt.
        app.tap("btn_releaseHouse");
        app.find("请输入出租价格");
        app.tap("确定");
        app.tap("tv_estate");
        app.type("et_address", "解放碑");
        app.tap("tv_search");
        app.tap("解放碑步行街");
        app.tap("rl_rentStyle");
        // The wheel is turned to the given label; the third argument is left null everywhere in
        // these tests.
        app.turn("wheelView1", "整租", null);
        app.tap("btn_submit");
        app.tap("tv_rentRoom");
        app.turn("wheelView1", "2室", null);
        app.turn("wheelView2", "1厅", null);
        app.tap("btn_submit");
        app.tap("tv_rentFloor");
        app.turn("wheelView1", "5", null);
        app.turn("wheelView2", "20", null);
        app.tap("btn_submit");
        app.type("et_rentPrice", "1800");
        app.type("et_rentSizeTitle", "70");
        app.type("et_totalHouseSize", "70");
        app.tap("全选");
        app.tap("与房东直接签约");
        app.type("et_linkman", "王女士");
        app.type("et_linkPhone", "13900000009");
        app.tap("iv_uploadImage");
        app.tap("tv_album");
        app.pick("stubs/stubserver/files/rent4801.jpg");
        app.tap("btn_send");
        // Waits for the photo upload before submitting.
        app.waitFor(3);
        app.tap("btn_releaseHouse");
        // Every other field is now filled, so the missing verification code is the only thing left
        // to refuse.
        app.find("请填写验证码");
        app.tap("确定");
        app.tap("tv_getVerificationCode");
        app.code("et_verificationCode", "13900000009");
        app.tap("btn_releaseHouse");
        assertTrue(app.current() instanceof RentalHouseActivity);
        // The checks below require the new listing to be the first row of the rents table.
        Map<String, Object> rent = table("rents").get(0);
        assertEquals("解放碑步行街", rent.get("court"));
        assertEquals("03000101", rent.get("area_id"));
        assertEquals("10002", rent.get("person_id"));
        assertEquals("2", rent.get("recruit_type"));
        assertEquals("1800", rent.get("fee"));
        // The floor is stored as the two wheel values joined: 5 and 20 become 5/20层.
        assertEquals("5/20层", rent.get("floor"));
        assertEquals(1, ((List<?>) rent.get("imgs")).size());
        // Publishing with a verified phone adds that phone to the account's mobile_phones list.
        assertTrue(((List<?>) row("accounts", "person_id", "10002").get("mobile_phones")).contains("13900000009"));
    }

    @Test
    public void myListingsAreRefreshedEditedAndDeletedInTheirTabs() throws IOException {
        AppDriver app = rentals("13800000001");
        app.tap("iv_moreAboutRental");
        app.tap("我的发布");
        assertTrue(app.current() instanceof MyAlreadyReleasedHouseActivity);
        app.find("小龙坎新村 整租");
        // Refreshing a listing sets its short_issue_time on the server to 今天.
        app.tap("刷新");
        assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());
        assertEquals("今天", row("rents", "out_flag", "4803").get("short_issue_time"));
        app.tap("修改");
        // Clearing the price and submitting brings back the same price prompt that an empty new
        // listing gets.
        app.type("et_rentPrice", "");
        app.tap("btn_releaseHouse");
        app.find("请输入出租价格");
        app.tap("确定");
        app.type("et_rentPrice", "2300");
        app.tap("btn_releaseHouse");
        assertTrue(app.current() instanceof MyAlreadyReleasedHouseActivity);
        // The edited price is saved in the same rents row and shows in the list.
        assertEquals("2300", row("rents", "out_flag", "4803").get("fee"));
        app.find("2300");
        app.tap("未通过");
        // The not-approved tab shows the reason the listing was turned down.
        app.find("房源图片与描述不符");
        app.tap("南坪小区 次卧");
        app.tap("btn_deleteHouseInfo");
        assertTrue(app.current() instanceof MyAlreadyReleasedHouseActivity);
        // Deleting from the detail page sets that row's state to "3" and moves it to the deleted
        // tab.
        assertEquals("3", row("rents", "out_flag", "4804").get("state"));
        app.tap("已删除");
        app.find("南坪小区 次卧");
        app.tap("已发布");
        // Deleting from the published tab needs a confirmation and ends with the same state "3"
        // and an empty tab.
        app.tap("删除");
        app.tap("确定");
        assertEquals("3", row("rents", "out_flag", "4803").get("state"));
        app.find("暂无信息！");
    }

    @Test
    public void aLandlordSendsHisNameIdAndIdPhotoForVerification() throws IOException {
        AppDriver app = rentals("13800000001");
        app.tap("去认证");
        assertTrue(app.current() instanceof RentHouseBrokerActivity);
        app.tap("提交");
        // An empty submit brings up the name rule of 2 to 6 characters before anything is sent.
        app.find("请输入2-6个字真实姓名");
        app.tap("确定");
        app.type("et_baseName", "李明");
        app.type("et_identityNumber", "500101199001011234");
        app.tap("iv_identityCard");
        app.tap("tv_album");
        app.pick("stubs/stubserver/files/rent4801.jpg");
        app.tap("btn_send");
        // Waits for the ID photo upload before submitting.
        app.waitFor(3);
        app.tap("提交");
        assertTrue(app.current() instanceof RentalHouseActivity);
        Map<String, Object> me = row("accounts", "person_id", "10001");
        // After submission the account holds status "0", the name, and a stored photo path under
        // /files/, and the rental page shows the pending notice.
        assertEquals("0", me.get("idcard_status"));
        assertEquals("李明", me.get("idcard_user_name"));
        assertTrue(String.valueOf(me.get("idcard_src")).contains("/files/"));
        assertEquals("实名认证中，请耐心等候", text(app, "tv_identificationNotice"));
    }

    @Test
    public void savedListingsOpenAndAreRemoved() throws IOException {
        // The second seeded account saves a listing itself, so the saved list has exactly one
        // entry to open and remove.
        AppDriver app = rentals("13800000002");
        app.tap("观音桥花园 整租");
        app.tap("iv_collectionHouse");
        app.back();
        app.tap("iv_moreAboutRental");
        app.tap("我的收藏");
        assertTrue(app.current() instanceof CollectionHouseActivity);
        app.tap("观音桥花园 整租");
        assertTrue(app.current() instanceof RentalHouseDetailActivity);
        app.back();
        app.tap("tv_deleteItem");
        app.find("暂无信息");
        // Removing it from the saved list also removes its mark on the server.
        assertFalse(marks().contains("rentfav:4802:10002"));
    }

    @Test
    public void aPersonalLandlordsOtherPhoneIsRefusedUntilVerified() throws IOException {
        // The listing's state is changed in the server's table before the app loads it. This is
        // not undone afterwards, and the class shares one server.
        row("rents", "out_flag", "4803").put("state", "1");
        AppDriver app = rentals("13800000001");
        app.tap("iv_moreAboutRental");
        app.tap("我的发布");
        app.tap("修改");
        // The code button is absent until the phone number is changed.
        assertFalse(app.screen().contains("tv_getVerificationCode"));
        app.type("et_linkPhone", "13900000008");
        app.tap("btn_releaseHouse");
        // A new number without a code is refused, and the form stays open.
        assertEquals("请先验证联系电话", ShadowToast.getTextOfLatestToast());
        assertTrue(app.current() instanceof FaBuFangYuanActivity);
        app.tap("tv_getVerificationCode");
        app.type("et_verificationCode", "000000");
        app.tap("btn_releaseHouse");
        // The typed code is rejected, and the listing's stored phone stays the original one.
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("13800000001", row("rents", "out_flag", "4803").get("link_mobile"));
    }

    @Test
    public void aRefusedVerificationTellsWhyAndReopensTheSentForm() throws IOException {
        Map<String, Object> me = row("accounts", "person_id", "10001");
        // The refusal is set directly on the account so that the rental page loads it on entry.
        me.put("idcard_status", "2");
        me.put("idcard_fail_reason", "照片不清晰");
        me.put("idcard_user_name", "李明");
        me.put("id_card", "500101199001011234");
        try {
            AppDriver app = rentals("13800000001");
            assertEquals("实名认证已拒绝：照片不清晰", text(app, "tv_identificationNotice"));
            app.tap("重新认证");
            assertEquals("李明", text(app, "et_baseName"));
            assertEquals("500101199001011234", text(app, "et_identityNumber"));
        } finally {
            // Runs even if a check fails, because later tests in this class share the same account
            // row.
            me.put("idcard_status", "-1");
        }
    }

    static Set<String> marks() {
        // Reads ApiServer's private static engine field and then that object's marks field. The
        // Set type comes only from this method's return type.
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(ApiServer.class, "engine"), "marks");
    }
}
