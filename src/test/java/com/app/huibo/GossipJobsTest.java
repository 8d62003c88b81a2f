/*
 * Checks the gossip board from the find tab: paging and refreshing the feed, likes, comments and
 * replies, posts with photos, posts made from a job screenshot, the replies-to-me notice and
 * reports. The server is stopped and started again before every test, so each one sees only the
 * seeded posts and nothing written by an earlier test. Most tests begin with feed(), which logs
 * in, opens the board and closes its guide; the checks read list counts, view text, toasts and the
 * current activity.
 */
package com.app.huibo;

import static com.app.huibo.Journeys.closeGuide;
import static com.app.huibo.Journeys.shown;
import static com.app.huibo.Journeys.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.app.huibo.activity.CompanyDetailActivity;
import com.app.huibo.activity.GossipDetailActivity;
import com.app.huibo.activity.GossipMyPostActivity;
import com.app.huibo.activity.GossipReleaseActivity;
import com.app.huibo.activity.JobDetailSlideActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import stubserver.ApiServer;

/** G1 to G6: the gossip feed, a post's detail, writing a post, my posts, replies to me and reports. */
@RunWith(AppTestRunner.class)
public class GossipJobsTest {
    /** Each job starts from the seeded posts. */
    @Before
    public void server() {
        // The server is stopped before it is started again, and a fresh start puts back the seeded
        // posts.
        ApiServer.stop();
        AppDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server that the last test started.
        ApiServer.stop();
    }

    private static AppDriver feed() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("发现");
        app.tap("rl_gossip");
        assertTrue(app.current() instanceof GossipMyPostActivity);
        // The board's guide overlay is closed here so every caller can tap posts straight away.
        closeGuide(app);
        return app;
    }

    @Test
    public void theFeedLikesOpensAndPagesPosts() throws IOException {
        AppDriver app = feed();
        ListView list = (ListView) app.find("listView");
        // The adapter holds two rows that are not posts, so taking them away gives the 15 posts of
        // the first page.
        assertEquals(15, list.getAdapter().getCount() - 2);
        // The user reads a while first; a drag to the end then loads the next page, and keeps to it.
        app.waitFor(3);
        // The second page adds one post, giving 16.
        app.more("listView");
        assertEquals(16, list.getAdapter().getCount() - 2);
        app.tap("今天终于拿到录用通知了，开心！");
        assertTrue(app.current() instanceof GossipDetailActivity);
        app.back();
        app.pull("listView");
        // A pull to refresh goes back to the first page, with 15 posts again.
        assertEquals(15, list.getAdapter().getCount() - 2);
        app.tap("tv_baguaDianZan#3");
        // The like counter of the post at this position reads 1 after one tap, and the post's
        // detail shows the same count.
        assertEquals("1", text(app, "tv_baguaDianZan#3"));
        app.tap("云帆科技的面试体验怎么样？");
        assertTrue(app.current() instanceof GossipDetailActivity);
        assertEquals("1", text(app, "tv_dianZan"));
    }

    @Test
    public void aPostIsLikedCommentedRepliedToAndItsOwnCommentDeleted() throws IOException {
        AppDriver app = feed();
        app.tap("有没有在小店区上班的，中午吃什么好？");
        app.tap("dianzan_div");
        // One tap raises the seeded like count of this post to 4.
        assertEquals("4", text(app, "tv_dianZan"));
        app.tap("长风街那家刀削面不错");
        // Tapping the user's own comment offers to delete it, and this confirms the delete.
        app.tap("tv_ok");
        assertFalse(shown(app, "长风街那家刀削面不错"));
        app.tap("tv_input");
        app.tap("send_btn");
        // Sending with nothing typed does not post; it only brings up the input box.
        assertTrue(app.find("bagua_edit").isShown());
        app.type("bagua_edit", "我也想知道");
        app.tap("send_btn");
        app.find("我也想知道");
        app.tap("谢谢推荐，明天去试试");
        app.type("bagua_edit", "不客气");
        app.tap("send_btn");
        // A reply to another user's comment is shown as that user's name, a colon and the comment.
        app.find("汾河边的风:谢谢推荐，明天去试试");
        assertEquals("3", text(app, "tv_comment"));
        // Opening the post again shows that the like, the deleted comment and both new comments
        // were kept on the server.
        app.back();
        app.tap("有没有在小店区上班的，中午吃什么好？");
        app.find("不客气");
        app.find("我也想知道");
        assertFalse(shown(app, "长风街那家刀削面不错"));
        assertEquals("4", text(app, "tv_dianZan"));
    }

    @Test
    public void aPostOpensTheJobOrCompanyItNames() throws IOException {
        AppDriver app = feed();
        app.tap("云帆科技的面试体验怎么样？");
        app.tap("查看该公司");
        assertTrue(app.current() instanceof CompanyDetailActivity);
        app.find("太原云帆科技有限公司");
        closeGuide(app);
        app.back();
        assertTrue(app.current() instanceof GossipDetailActivity);
        app.back();
        app.tap("Java开发工程师这个职位加班多吗？");
        app.tap("查看该职位");
        assertTrue(app.current() instanceof JobDetailSlideActivity);
        app.find("Java开发工程师");
    }

    @Test
    public void aPostWrittenWithAPhotoShowsInMyPosts() throws IOException {
        AppDriver app = feed();
        app.tap("iv_fabu");
        assertTrue(app.current() instanceof GossipReleaseActivity);
        app.type("et_content", "太短");
        app.tap("save_btn");
        // Content shorter than 10 characters is refused, with a toast that gives the 10 to 500
        // character range.
        assertEquals("请输入10-500字的内容", ShadowToast.getTextOfLatestToast());
        app.type("et_content", "今天去汾河银行面试了，感觉还不错，大家加油！");
        app.tap("tv_gossipRelease");
        app.tap("从相册选择");
        app.pick("stubs/stubserver/files/entry1.png");
        app.tap("btn_send");
        assertTrue(app.find("fabu_img").isShown());
        app.tap("save_btn");
        // Gives the post with its photo time to be saved, and the app then shows the feed with the
        // new post and its photo.
        app.waitFor(1);
        app.find("今天去汾河银行面试了，感觉还不错，大家加油！");
        assertTrue(app.find("iv_gossipPhoto").isShown());
        app.tap("iv_gossipMoreEntrance");
        app.tap("tv_myReleaseGossip");
        app.find("我发布的帖子");
        app.find("今天去汾河银行面试了，感觉还不错，大家加油！");
        // My posts lists only what this user wrote, not the seeded posts of others.
        assertFalse(shown(app, "有没有在小店区上班的，中午吃什么好？"));
        app.back();
        app.tap("iv_gossipMoreEntrance");
        app.tap("tv_myJoinGossip");
        // The list of posts the user took part in comes from the seeded data and does not include
        // the post just written.
        app.find("有没有在小店区上班的，中午吃什么好？");
        assertFalse(shown(app, "今天去汾河银行面试了，感觉还不错，大家加油！"));
    }

    @Test
    public void aScreenshotOfAJobOffersAPostLinkedToTheJobThatItsWriterDeletes() throws IOException {
        AppDriver app = Journeys.loggedIn("13800000001", "123456");
        app.tap("首页");
        app.tap("Java开发工程师");
        closeGuide(app);
        app.screenshot();
        // The screenshot entry is tapped only after a 3.2 second wait.
        app.waitFor(3.2);
        app.tap("ll_screenShot");
        assertTrue(app.current() instanceof GossipReleaseActivity);
        app.type("et_content", "这个职位的面试官很专业，推荐大家投递。");
        app.tap("save_btn");
        app.waitFor(1);
        // The screenshot is saved with the post as its photo, and the post links to the job.
        assertTrue(app.find("iv_gossipPhoto").isShown());
        closeGuide(app);
        app.tap("这个职位的面试官很专业，推荐大家投递。");
        app.tap("查看该职位");
        assertTrue(app.current() instanceof JobDetailSlideActivity);
        app.find("Java开发工程师");
        app.back();
        app.tap("删除");
        app.tap("tv_ok");
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // Deleting the post from the feed removes it from the list straight away.
        assertFalse(shown(app, "这个职位的面试官很专业，推荐大家投递。"));
    }

    @Test
    public void repliesToMeListTheReplyAndOpenItsPost() throws IOException {
        AppDriver app = feed();
        // The feed shows a notice for the one seeded reply to this user.
        app.tap("你有1条新消息");
        app.find("汾河边的风 : 谢谢推荐，明天去试试");
        app.tap("长风街那家刀削面不错");
        assertTrue(app.current() instanceof GossipDetailActivity);
        app.find("有没有在小店区上班的，中午吃什么好？");
        app.back();
        app.back();
        app.back();
        app.tap("rl_gossip");
        // Once the reply has been read, the notice is gone when the board is opened again.
        assertFalse(shown(app, "你有1条新消息"));
    }

    @Test
    public void aPostAndACommentAreReported() throws IOException {
        AppDriver app = feed();
        app.tap("有没有在小店区上班的，中午吃什么好？");
        app.tap("举报");
        app.tap("submit");
        // The reason text is checked first and must be 1 to 200 characters.
        assertEquals("请输入1-200字的举报原因", ShadowToast.getTextOfLatestToast());
        app.type("et_reportContent", "广告，留了微信号");
        app.tap("submit");
        // The report type is checked next; a text without a chosen type is refused with a notice.
        app.find("请选择举报的类型");
        app.tap("确定");
        app.tap("广告骚扰");
        app.tap("submit");
        app.find("举报成功");
        app.waitFor(2);
        // After the success notice the app returns to the post's detail.
        assertTrue(app.current() instanceof GossipDetailActivity);
        // The second report is made on a comment; this time the type is chosen before the text.
        app.tap("tv_report");
        app.tap("人身攻击");
        app.type("et_reportContent", "辱骂他人");
        app.tap("submit");
        app.find("举报成功");
        app.waitFor(2);
        assertTrue(app.current() instanceof GossipDetailActivity);
    }
}
