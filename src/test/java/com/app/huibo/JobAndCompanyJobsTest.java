/*
 * Robolectric tests drive the app through AppDriver over the in-process ApiServer, with Journeys
 * supplying the first-run and password-login paths that most tests begin from. Each test taps
 * views by id or by shown text, then checks the screen dump, the current activity, the latest
 * toast, or server state read by reflection: its tables, its marks set and its per-action
 * handlers. Class setup fixes the located city in a system property before any launch, and each
 * test restarts the server so favourites, applies, reports and blocks from one test never reach
 * the next. The helpers marked and applied turn that server state into simple checks.
 */
package com.app.huibo;

import static com.app.huibo.Journeys.closeGuide;
import static com.app.huibo.Journeys.table;
import static com.app.huibo.Journeys.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.app.huibo.activity.BaiDuNavigationActivity;
import com.app.huibo.activity.BatchDeliveryFailActivity;
import com.app.huibo.activity.BluePositionCategoryListActivity;
import com.app.huibo.activity.ChatActivity;
import com.app.huibo.activity.JobAndCompanyReportActivity;
import com.app.huibo.activity.JobDetailSlideActivity;
import com.app.huibo.activity.JobFairActivity;
import com.app.huibo.activity.JobListActivity;
import com.app.huibo.activity.MorePositionsActivity;
import com.app.huibo.activity.NearWorkListActivity;
import com.app.huibo.activity.ResumePrivacyOrAutoRefreshActivity;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.AppPreferences;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

import stubserver.ApiServer;

/** H1 to H16: jobs and companies, from the home page of a user located in Taiyuan. */
@RunWith(AppTestRunner.class)
public class JobAndCompanyJobsTest {
    /**
     * Runs once before any test, so every launch in this class, first-run journeys included, reads
     * the same located city from the system property.
     */
    @BeforeClass
    public static void server() {
        System.setProperty("baidu.location.city", "太原");
    }

    /**
     * Stops the last test's server and clears the property, so test classes run later in the same
     * JVM do not inherit this city.
     */
    @AfterClass
    public static void stopServer() {
        ApiServer.stop();
        System.clearProperty("baidu.location.city");
    }

    /** Each test starts from the seed. */
    @Before
    public void freshServer() {
        // Stopping first means startServer always begins from seed data, even if a server is still
        // running from the previous test; without it, a test could see favourites, applies or
        // reports left by another.
        ApiServer.stop();
        AppDriver.startServer();
    }

    /**
     * The engine is looked up on every call rather than cached, so helpers always reach the engine
     * of the server started for the current test.
     */
    private static Object engine() {
        return ReflectionHelpers.getStaticField(ApiServer.class, "engine");
    }

    /**
     * True when the engine's private marks set holds the key; tests build keys from a kind, a flag
     * and a person id joined by colons, such as a favourite of job jf30004 by person 10001.
     */
    private static boolean marked(String mark) {
        Set<String> marks = ReflectionHelpers.getField(engine(), "marks");
        return marks.contains(mark);
    }

    /**
     * Joins the job flag of every applies row for the person, each followed by a comma, in table
     * order; no rows gives the empty string. Rows for jf30001 then jf30004 give
     * "jf30001,jf30004,", and checking for "jf30001," with its comma stops a longer flag that
     * starts the same way from matching.
     */
    private static String applied(String personId) {
        StringBuilder flags = new StringBuilder();
        for (Map<String, Object> a : table("applies")) {
            if (personId.equals(a.get("person_id"))) {
                flags.append(a.get("job_flag")).append(',');
            }
        }
        return flags.toString();
    }

    @Test
    public void advancedSearchByKeywordCategoryAreaAndTimeKeepsAHistoryThatClears() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("rl_search");
        closeGuide(app);
        app.tap("rl_groupSearch");
        app.type("et_station", "开发");
        // The two slider stops 6 and 8 are expected to return in the history row as a 7000-9000
        // salary range, after the keyword and before the street.
        app.turn("salary_seekBar", "6", "8");
        app.tap("rl_jobCategory");
        app.tap("互联网/IT");
        app.tap("软件开发");
        app.tap("Java开发工程师");
        app.tap("rl_address");
        app.tap("小店区");
        app.tap("长风街");
        app.tap("rl_releaseTime");
        app.tap("近七天");
        app.tap("btn_search");
        // The results screen can open with its guide, which holds the back key, so it is closed
        // before the later back press returns to the form.
        closeGuide(app);
        assertTrue(app.current() instanceof JobListActivity);
        app.find("Java开发工程师");
        assertFalse(app.screen().contains("Android开发工程师"));
        app.back();
        assertTrue(text(app, "tv_historySearch").startsWith("开发,薪资7000-9000,长风街,"));
        // The history row keeps the result count of its search, here the single job found above.
        assertEquals("约1个职位", text(app, "tv_jobCount"));
        app.tap("tv_clearHistorySearch");
        assertFalse(app.screen().contains("约1个职位"));
        // Clearing must remove the saved file at AppPaths as well as the row shown on screen.
        assertFalse(new File(AppPaths.combinedSearchHistoryFile).exists());
    }

    /** No category picked: its unset value goes out empty and the keyword alone finds the jobs; a second search goes first in the history. */
    @Test
    public void advancedSearchWithTheKeywordAloneFindsJobsAndKeepsEachSearch() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("rl_search");
        closeGuide(app);
        app.tap("rl_groupSearch");
        app.type("et_station", "厨师");
        app.tap("btn_search");
        closeGuide(app);
        app.find("山西晋味餐饮管理有限公司");
        assertFalse(app.screen().contains("没找到"));
        app.back();
        // After going back, the same form is reused; the newer search must head the history and
        // the earlier one must sit in the second row, addressed with #2.
        app.type("et_station", "开发");
        app.tap("btn_search");
        app.back();
        assertTrue(text(app, "tv_historySearch").startsWith("开发"));
        assertTrue(text(app, "tv_historySearch#2").startsWith("厨师"));
    }

    @Test
    public void jobListOpensMorePositionsAndNarrowsByAreaAndMoreConditions() throws IOException {
        // Runs without logging in, so the list, its area filter and its extra conditions must all
        // work for an anonymous user.
        AppDriver app = Journeys.firstRun();
        app.tap("全部职位");
        closeGuide(app);
        app.tap("查看更多职位");
        assertTrue(app.current() instanceof MorePositionsActivity);
        app.find("销售代表");
        app.back();
        app.tap("tv_addressAndSize");
        app.tap("迎泽区");
        app.tap("柳巷");
        // The 柳巷 area keeps the kitchen job but drops every job of the software company seen on
        // other screens.
        app.find("厨师");
        assertFalse(app.screen().contains("太原云帆科技有限公司"));
        app.tap("tv_addressAndSize");
        app.tap("小店区");
        app.tap("亲贤街");
        // The extra conditions, housing and a 501-1000 staff size, apply on top of the newly
        // picked area, keeping 普工 and dropping the part-time inspector job.
        app.tap("tv_moreCondition");
        app.tap("包住");
        app.tap("501-1000人");
        app.tap("btn_ok");
        app.find("普工");
        assertFalse(app.screen().contains("兼职质检员"));
    }

    @Test
    public void jobListTakesACategoryFromThePickerAndOpensItsFairBanner() throws IOException {
        AppDriver app = Journeys.firstRun();
        app.tap("全部职位");
        closeGuide(app);
        // The picker walks three levels, from top category to leaf, and the list then holds only
        // that leaf's jobs.
        app.tap("iv_selectJobSort");
        app.tap("销售");
        app.tap("销售业务");
        app.tap("销售代表");
        app.find("销售代表");
        assertFalse(app.screen().contains("Java开发工程师"));
        // The fair banner shown for the category opens the fair page, whose count of two companies
        // comes from the seed.
        app.tap("rl_fairLayout");
        app.find("本次招聘会参会企业 2 家(持续增加中)");
    }

    @Test
    public void jobDetailSwipesFavouritesAndShowsItsPlaceOnTheMap() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabHome");
        app.tap("Java开发工程师");
        closeGuide(app);
        assertTrue(app.current() instanceof JobDetailSlideActivity);
        assertTrue(app.screen().contains("customTextImageMix_companyName: 太原云帆科技有限公司"));
        // swipe(true) moves the detail to the next job of the list it was opened from, so the
        // favourite lands on that job and the mark names jf30004, not the first job's flag.
        app.swipe(true);
        app.find("销售代表");
        app.tap("tv_collectionJob");
        assertTrue(marked("fav:jf30004:10001"));
        app.tap("rl_callPhone");
        // takeWentOutside returns what the app sent outside itself; the call button is expected to
        // have dialled the company's number.
        assertTrue(String.valueOf(app.takeWentOutside()).contains("tel:0351-7001001"));
        app.tap("rl_chat");
        // Chat opens on the job now shown, so the swiped-to title is expected there.
        assertTrue(app.current() instanceof ChatActivity);
        app.find("销售代表");
        app.back();
        app.tap("rl_address");
        assertTrue(app.current() instanceof BaiDuNavigationActivity);
        assertEquals("太原市小店区长风街100号", text(app, "tv_titleBarName"));
        // The navigation button offers the external map apps that the route can be handed to.
        app.tap("btn_navigation");
        app.find("高德地图");
    }

    /** Two others with a 大专 résumé applied before: the dialog counts three, and the 本科 bar is half the 大专 one. */
    @Test
    public void applyingFromTheDetailMarksItDeliveredAndShowsTheCompetition() throws IOException {
        // These two rows, plus the user's own apply made by the dialog, give the three in its
        // title. The bars are expected to scale with their count plus one pixel: with a reference
        // width of 200, a count of 2 gives 201 and a count of 1 gives 200/2+1 = 101.
        Journeys.applicant("10101", "05", "jf30001");
        Journeys.applicant("10102", "05", "jf30001");
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabHome");
        app.tap("Java开发工程师");
        closeGuide(app);
        app.tap("tv_deliverResume");
        assertEquals("该职位预计招聘3人,近两周已有3人投递", text(app, "tv_title"));
        assertEquals("2人", text(app, "tv_right_01"));
        assertEquals("2人", text(app, "tv_right_09"));
        assertEquals("1人", text(app, "tv_right_10"));
        assertEquals("0人", text(app, "tv_right_11"));
        int width = app.find("rl_middle_01").getWidth();
        assertEquals(width + 1, app.find("tv_middle_09").getWidth());
        assertEquals(width / 2 + 1, app.find("tv_middle_10").getWidth());
        app.tap("tv_close");
        // After the dialog closes, the button reads delivered and the server holds the user's
        // apply row for the job.
        assertEquals("已投递", text(app, "tv_deliverResume"));
        assertTrue(applied("10001").contains("jf30001,"));
    }

    @Test
    public void savedJobsListRemoveAndBatchApplyWithTheFailuresListed() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabHome");
        app.tap("Java开发工程师");
        closeGuide(app);
        // Favourites two jobs, the first and the one reached by swiping, so the saved list has two
        // rows to select.
        app.tap("tv_collectionJob");
        app.swipe(true);
        app.tap("tv_collectionJob");
        app.back();
        app.tap("收藏职位");
        app.find("Java开发工程师");
        app.tap("iv_selectedPosition#1");
        app.tap("iv_selectedPosition#2");
        // Applying to the second job by itself now makes that job fail in the batch below, as
        // already applied.
        app.tap("销售代表");
        closeGuide(app);
        app.tap("tv_deliverResume");
        app.tap("tv_close");
        app.back();
        app.tap("ll_batchDelivery");
        // Of the two selected rows, one apply succeeds and the already-applied one fails, and the
        // failure page lists its reason.
        app.find("你已成功投递1个职位，有1个职位投递失败");
        app.tap("tv_ok");
        assertTrue(app.current() instanceof BatchDeliveryFailActivity);
        app.find("您已投递过该职位");
        app.back();
        // Deleting the first row must remove the favourite mark on the server as well as the row.
        app.tap("tv_delete#1");
        assertFalse(marked("fav:jf30001:10001"));
        assertFalse(app.screen().contains("Java开发工程师"));
    }

    /** A removed saved job leaves the pages that the remaining row's detail swipes through. */
    @Test
    public void theDetailOfASavedJobLeftAfterARemovalSwipesNoFurther() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabHome");
        app.tap("Java开发工程师");
        closeGuide(app);
        app.tap("tv_collectionJob");
        app.swipe(true);
        app.tap("tv_collectionJob");
        app.back();
        app.tap("收藏职位");
        // Deleting the first row before opening the remaining one is what limits the detail's
        // pages to that single job.
        app.tap("tv_delete#1");
        app.tap("销售代表");
        // Swiping back must stay on the same job, since no other saved job is left.
        app.swipe(false);
        app.find("销售代表");
        assertFalse(app.screen().contains("Java开发工程师"));
    }

    @Test
    public void jobsNearMeMeasureFromAPointChangedOnTheMap() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabHome");
        app.tap("附近工作");
        assertTrue(app.current() instanceof NearWorkListActivity);
        assertTrue(app.screen().contains("你的位置：中国山西省太原市迎泽区站前街1号"));
        app.find("4km");
        app.tap("btn_addressChange");
        // The tapped map point replaces the located address, and the first distance shown for jobs
        // changes from 4km to 6km.
        app.mapTap(37.853, 112.505);
        app.tap("确定");
        assertTrue(app.screen().contains("你的位置：山西省太原市万柏林区千峰南路66号"));
        app.find("6km");
    }

    @Test
    public void jobsNearMeNarrowByDistance() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabHome");
        app.tap("附近工作");
        app.tap("筛选");
        app.tap("rl_distance");
        // The distance wheel takes one value, so its second is null; two submits follow, the first
        // for the wheel pick and the second for the filter page.
        app.turn("wheelView1", "3公里以内", null);
        app.tap("btn_submit#1");
        app.tap("btn_submit");
        app.find("厨师");
        app.find("2km");
        assertFalse(app.screen().contains("太原云帆科技有限公司"));
    }

    @Test
    public void reportingAJobSendsItsTypeTextPhoneAndPhoto() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabHome");
        app.tap("Java开发工程师");
        closeGuide(app);
        app.tap("tv_reportContent");
        assertTrue(app.current() instanceof JobAndCompanyReportActivity);
        // Submitting before a type is chosen is refused with a prompt, whose single-button dialog
        // must be closed before a type can be picked.
        app.tap("submit");
        app.find("请选择举报的类型");
        app.tap("tv_singleOk");
        app.tap("冒用该公司名义招聘");
        app.type("et_content", "该公司冒用他人名义招聘");
        app.tap("iv_addReportImage");
        app.tap("tv_album");
        app.pick("stubs/stubserver/files/logo20001.png");
        app.tap("btn_send");
        // The waits give the photo send and then the report submit time to finish before the
        // activity and the report row are checked.
        app.waitFor(2);
        app.tap("submit");
        app.waitFor(2);
        assertTrue(app.current() instanceof JobDetailSlideActivity);
        // Taking row 0 relies on this being the only report filed, which the fresh server of each
        // test ensures.
        Map<String, Object> report = table("reports").get(0);
        assertEquals("jf30001", report.get("job_flag"));
        assertEquals("2", report.get("report_type"));
        assertEquals("该公司冒用他人名义招聘", report.get("content"));
        assertEquals("13800000001", report.get("mobile"));
        // The photo is stored as a URL under the server's files path rather than as raw data.
        assertTrue(String.valueOf(report.get("img_urls")).contains("/files/"));
    }

    @Test
    public void theAddressOfAJobIsReportedFromItsMap() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabHome");
        app.tap("Java开发工程师");
        closeGuide(app);
        app.tap("rl_address");
        app.tap("tv_reportAddressError");
        app.type("et_reason", "门牌号");
        app.tap("btn_ok");
        // The first reason has three characters, under the five-character minimum, so only a toast
        // appears; the second has twelve and goes through.
        assertEquals("请输入5-50字的举报原因", ShadowToast.getTextOfLatestToast());
        app.type("et_reason", "公司已搬到长风街200号");
        app.tap("btn_ok");
        Map<String, Object> report = table("reports").get(0);
        // Address reports use the keys jobflag and report_content, unlike the job report's
        // job_flag and content.
        assertEquals("jf30001", report.get("jobflag"));
        assertEquals("公司已搬到长风街200号", report.get("report_content"));
    }

    @Test
    public void homeRecommendationsRefreshAndLoadToTheEnd() throws IOException {
        AppDriver app = Journeys.firstRun();
        app.find("Java开发工程师");
        // The refresh must keep the first recommendation; loading more then runs to the last
        // seeded job and the end marker.
        app.pull("swipeRefreshLayout");
        app.find("Java开发工程师");
        app.more("listView");
        app.find("仓管员");
        app.find("没有更多了");
    }

    @Test
    public void aHiddenResumeIsPromptedOnTheHomePage() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("我的");
        // Hiding takes a confirmation; the home page then shows the prompt, whose link opens the
        // privacy screen.
        app.tap("tv_hideResume");
        app.tap("tv_ok");
        app.tap("tv_tabHome");
        assertTrue(text(app, "tv_hideResumePrompt").startsWith("你的简历已经隐藏"));
        app.tap("公开简历");
        assertTrue(app.current() instanceof ResumePrivacyOrAutoRefreshActivity);
    }

    @Test
    public void keywordSearchSuggestsShowsItsResultsAndKeepsAHistory() throws IOException {
        AppDriver app = Journeys.firstRun();
        app.tap("rl_search");
        closeGuide(app);
        app.type("et_searchKey", "开发");
        app.find("Android开发工程师");
        app.tap("tv_search");
        closeGuide(app);
        assertTrue(app.current() instanceof JobListActivity);
        app.find("前端开发工程师");
        assertFalse(app.screen().contains("服务员"));
        app.back();
        app.tap("rl_search");
        // Screen dump lines read as id, colon, text; the trailing newline matches only a row whose
        // value is exactly 开发, not a longer one.
        assertTrue(app.screen().contains("tv_searchValue: 开发\n"));
        app.tap("tv_clearHistoryData");
        assertFalse(app.screen().contains("tv_searchValue: 开发\n"));
    }

    @Test
    public void aBlockedKeywordHidesItsCompaniesUntilRemoved() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("我的");
        app.tap("tv_hideCompany");
        app.tap("添加");
        app.tap("tv_addKeyWord");
        // An empty keyword is refused with a toast before any keyword is added.
        assertEquals("请输入屏蔽公司关键字", ShadowToast.getTextOfLatestToast());
        app.type("et_companyKeyWord", "餐饮");
        app.tap("tv_addKeyWord");
        app.find("餐饮");
        app.back();
        app.tap("tv_tabHome");
        app.tap("全部职位");
        closeGuide(app);
        app.find("太原云帆科技有限公司");
        // The list drops every company whose name holds the blocked keyword, while others stay.
        assertFalse(app.screen().contains("山西晋味餐饮管理有限公司"));
        app.back();
        app.tap("我的");
        app.tap("tv_hideCompany");
        app.tap("tv_refuseCompany#1");
        app.tap("tv_ok");
        // After removal and confirmation, the blocks table printed as text no longer holds the
        // keyword.
        assertFalse(String.valueOf(table("blocks")).contains("餐饮"));
    }

    /** The company's full name is longer than a keyword may be: the user shortens it. */
    @Test
    public void aCompanyIsHiddenFromTheJobListThroughAShortKeyword() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabHome");
        app.tap("全部职位");
        closeGuide(app);
        app.tap("tv_hideCompany#1");
        // The field is prefilled with the company's ten-character full name, over the
        // eight-character limit, so the first add is refused.
        assertEquals("太原云帆科技有限公司", text(app, "et_companyKeyWord"));
        app.tap("tv_addKeyWord");
        assertEquals("关键字长度不能超过8个字", ShadowToast.getTextOfLatestToast());
        app.type("et_companyKeyWord", "云帆科技");
        app.tap("tv_addKeyWord");
        app.tap("tv_ok");
        assertTrue(app.current() instanceof JobListActivity);
        app.find("山西晋味餐饮管理有限公司");
        assertFalse(app.screen().contains("太原云帆科技有限公司"));
    }

    @Test
    public void aCompanyFollowedFromItsPageIsListedAndUnfollowed() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabHome");
        app.tap("Java开发工程师");
        closeGuide(app);
        app.tap("rl_company");
        closeGuide(app);
        // Following needs a confirmation, after which the server marks company cf20001 as followed
        // by person 10001.
        app.tap("tv_companyCollection");
        app.tap("tv_ok");
        assertTrue(marked("follow:cf20001:10001"));
        app.tap("tv_positionListTitle");
        app.find("销售代表");
        app.back();
        // Two backs return through the company page and the job detail before the user tab is
        // opened.
        app.back();
        app.tap("我的");
        app.tap("tv_followCompany");
        app.find("太原云帆科技有限公司");
        // Unfollowing from the followed list also asks for confirmation before the mark is
        // removed.
        app.tap("btn_attention");
        app.tap("tv_ok");
        assertFalse(marked("follow:cf20001:10001"));
    }

    @Test
    public void companiesNarrowBySizeAndNatureAndAreFoundByName() throws IOException {
        AppDriver app = Journeys.firstRun();
        app.tap("公司");
        app.tap("ll_companySize");
        app.tap("501-1000人");
        app.find("新华电子");
        assertTrue(app.screen().contains("晋味餐饮"));
        assertFalse(app.screen().contains("云帆科技"));
        app.tap("ll_companyNature");
        // The nature filter adds to the size filter, and together they leave nothing, so the empty
        // message shows.
        app.tap("国有企业");
        app.find("暂无信息！");
        // The key field opens a separate search screen with its own guide; typing suggests full
        // names, and the search results show the short name.
        app.tap("et_key");
        closeGuide(app);
        app.type("et_searchKey", "银行");
        app.find("山西汾河银行股份有限公司");
        app.tap("tv_search");
        app.find("汾河银行");
    }

    @Test
    public void blueCollarHomeShowsDistancesAndItsMoreRecommendations() throws IOException {
        AppDriver app = Journeys.firstRun();
        app.tap("iv_switchToBlue");
        app.find("快递员");
        app.find("6km");
        app.tap("iv_notice");
        app.tap("rl_moreRecommendPosition");
        app.find("仓管员");
    }

    /** A filter whose reload fails keeps the blue-collar jobs listed, and each still opens its own detail. */
    @Test
    public void blueCollarJobsLeftByAFailedReloadStillOpen() throws IOException {
        AppDriver app = Journeys.firstRun();
        app.tap("iv_switchToBlue");
        app.tap("iv_notice");
        app.tap("btn_jiaowuxian");
        closeGuide(app);
        // The server answers the reload with a failure.
        List<BiPredicate<Object, Object>> where = ReflectionHelpers.getField(Journeys.act("query_position"), "where");
        // Once added, this check makes the query_position handler throw on every call, which the
        // app must report as a load failure toast.
        BiPredicate<Object, Object> down = (c, job) -> {
            throw new IllegalStateException("服务器维护中");
        };
        where.add(down);
        app.tap("tv_releaseTime");
        app.tap("近三天");
        assertEquals("加载数据失败!", ShadowToast.getTextOfLatestToast());
        where.remove(down);
        // The rows from before the failed reload stay, and each must still open its own detail.
        app.tap("服务员");
        closeGuide(app);
        assertTrue(app.current() instanceof JobDetailSlideActivity);
        assertEquals("服务员", text(app, "tv_station").trim());
    }

    /** The blue-collar home's own controls stand above its job rows, on the screen: 切换完整版 brings back the full home. */
    @Test
    public void blueCollarHomeSwitchesBackToTheFullVersion() throws IOException {
        AppDriver app = Journeys.firstRun();
        app.tap("iv_switchToBlue");
        app.tap("iv_notice");
        app.tap("tv_switchToFullVersion");
        app.find("rl_search");
    }

    /** In a public-service city (Chongqing) the blue-collar home loads its recruit notices, which open the job fairs. */
    @Test
    public void blueCollarHomeInChongqingShowsTheRecruitNotices() throws IOException {
        AppDriver app = Journeys.firstRun();
        app.tap("tv_selectLocation");
        app.tap("btn_address01");
        app.tap("iv_switchToBlue");
        // The long wait lets this city's blue-collar home finish loading its notices before they
        // are tapped.
        app.waitFor(11);
        app.tap("iv_notice");
        app.tap("汾河湾人才市场周六综合招聘会");
        assertTrue(app.current() instanceof JobFairActivity);
    }

    @Test
    public void companyPageShowsItsPlaceAndReviewsAndIsReported() throws IOException {
        // A second manager: the team pager turns from one to the other and back.
        List<Map<String, Object>> managers = (List<Map<String, Object>>) table("companies").get(0).get("manager_list");
        // The copy is renamed so that the first manager's entry keeps its own name.
        Map<String, Object> manager = new HashMap<>(managers.get(0));
        manager.put("name", "钱敏");
        managers.add(manager);
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("tv_tabHome");
        app.tap("Java开发工程师");
        closeGuide(app);
        app.tap("rl_company");
        closeGuide(app);
        app.tap("tv_managerNext");
        assertEquals("高管团队 (2/2)", text(app, "tv_managerAreaTitle"));
        app.find("钱敏");
        // The pager wraps: next from 2/2 returns to 1/2.
        app.tap("tv_managerNext");
        assertEquals("高管团队 (1/2)", text(app, "tv_managerAreaTitle"));
        app.tap("太原市小店区长风街100号");
        assertTrue(app.current() instanceof BaiDuNavigationActivity);
        app.find("btn_navigation");
        app.back();
        app.tap("tv_interviewTitle");
        // The interview title opens a page whose address names the appraisal list and this
        // company's flag.
        assertTrue(app.screen().contains("company_appraise_list&company_flag=cf20001"));
        app.back();
        app.tap("举报");
        app.find("举报企业");
        app.tap("其他");
        // The phone is cleared first, so submitting shows the missing-phone toast.
        app.type("et_phone", "");
        app.tap("submit");
        assertEquals("请留下你的联系电话", ShadowToast.getTextOfLatestToast());
        app.type("et_phone", "13800000001");
        app.type("et_content", "公司地址与实际不符");
        app.tap("submit");
        Map<String, Object> report = table("reports").get(0);
        assertEquals("20001", report.get("company_id"));
        assertEquals("4", report.get("report_type"));
        // A company report carries the company id, type "4" for the reason picked, and an empty
        // job flag.
        assertEquals("", report.get("job_flag"));
    }

    @Test
    public void applyingWithoutAResumeOffersToCreateOne() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000002", "123456");
        app.tap("tv_tabHome");
        app.tap("Java开发工程师");
        closeGuide(app);
        app.tap("tv_deliverResume");
        assertTrue(app.screen().contains("2、立即创建简历进行投递"));
        // This account has no résumé, so the create offer shows and no apply row is written for
        // it.
        assertEquals("", applied("10002"));
    }

    /** A first run with a high-school education and a modest salary picks blue-collar categories. */
    @Test
    public void blueCollarCategoriesPickedOnTheFirstRunAreRecommendedFirst() throws IOException {
        AppDriver app = new AppDriver().launch();
        // The steps are spelt out instead of using the bundled first run, so that education and
        // salary can be chosen; StartApp.walk reads each string as a command and its target.
        StartApp.walk(app, Arrays.asList("grant", "wait 1", "tap tv_time", "swipe", "swipe", "tap btn_enter", "grant", "wait 1",
                "tap 太原", "tap rl_maxEdu", "turn wheelView1 高中", "tap btn_submit", "tap rl_workStartTime", "tap btn_submit",
                "tap rl_hopeSalary", "tap 5000及以上", "tap btn_next"));
        assertTrue(app.current() instanceof BluePositionCategoryListActivity);
        app.tap("快递员");
        app.tap("确定");
        // Picking a category sets the change flag in preferences, and the home page then shows the
        // picked category as its station.
        assertTrue(AppPreferences.getChange());
        assertEquals("快递员", text(app, "tv_stationName"));
    }
}
