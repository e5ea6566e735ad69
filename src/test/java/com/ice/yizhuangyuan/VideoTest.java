/*
 * Robolectric tests of the video features against the local back-end: the video centre with
 * grades, subjects and pay-password purchase, the short-video feed with likes, follows, sharing
 * and play counts, comments, and a user's bought videos with download. Helpers create a fresh
 * buyer straight in the back-end's tables, open screens the way the app reaches them, and wait for
 * pages and lists to fill. Some tests hold the back-end's state lock to delay its answers, and
 * results are checked both on screen and in the back-end's tables.
 */
package com.ice.yizhuangyuan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ice.yizhuangyuan.utils.MyJzvdStd;
import com.lzy.okserver.OkDownload;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VideoTest extends AppTest {

    @Before
    public void noDownloads() {
        // OkDownload.getInstance() gives one shared instance, so its task map is emptied before
        // each test so that no download task carries over.
        OkDownload.getInstance().getTaskMap().clear();
    }

    /** A new student like user 1 (balance 500, pay password 123456) who bought the given videos. */
    static String buyer(int... videos) {
        // The back-end's request handler holds this same lock while it runs a route, so the new
        // rows and the nextId step never interleave with a request.
        synchronized (backend.state) {
            // A deep copy, so the balance and pay-password edits later tests make leave user 1 as
            // it was.
            JsonObject u = backend.state.user(1).deepCopy();
            int id = backend.state.nextId++;
            u.addProperty("user_id", id);
            // Mobile and nickname are built from the new id so they differ from user 1's; id 57,
            // for example, gives mobile 139000057.
            u.addProperty("mobile", "1390000" + id);
            u.addProperty("nickname", "买家" + id);
            backend.state.table("users").add(u);
            for (int v : videos) {
                JsonObject p = new JsonObject();
                p.addProperty("user_id", id);
                p.addProperty("spid", v);
                // A fixed expiry string instead of the one the gmsp route computes from today, so
                // the bought-videos test can assert the exact text shown.
                p.addProperty("sxtime", "2030-01-01");
                backend.state.table("purchases").add(p);
            }
            return String.valueOf(id);
        }
    }

    /** The view of a pager's page once it exists. */
    static View page(View pager, int index) {
        android.support.v4.app.Fragment f = ((FragmentPagerAdapter) ((ViewPager) pager).getAdapter()).getItem(index);
        waitFor(() -> f.getView() != null);
        return f.getView();
    }

    /** A list once it has rows. */
    static RecyclerView list(View parent, int id) {
        RecyclerView list = parent.findViewById(id);
        // Lists are filled from back-end answers after the screen is up, so both an adapter and at
        // least one row are awaited.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }


    static PopupWindow popup() {
        // The latest popup can be null before any popup has been shown, which is why the waits
        // that use it check for null first.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The video centre as the classroom tab opens it. */
    private static VideoCenterActivity centre(String user) {
        // Tab 1 holds an inner pager whose first page has the video-centre entry; that pager's
        // adapter is awaited before its page is fetched, and the centre is returned only once its
        // own subject pager has an adapter.
        MainActivity main = openTab(user, 1);
        View room = page(main.findViewById(R.id.view_pager), 1);
        waitFor(() -> ((ViewPager) room.findViewById(R.id.viewPager)).getAdapter() != null);
        page(room.findViewById(R.id.viewPager), 0).findViewById(R.id.ll_video_center).performClick();
        VideoCenterActivity centre = follow(main, VideoCenterActivity.class);
        waitFor(() -> ((ViewPager) centre.findViewById(R.id.viewPager)).getAdapter() != null);
        return centre;
    }

    /** The first video on the centre's current subject page. */
    private static View firstVideo(VideoCenterActivity centre) {
        ViewPager pager = centre.findViewById(R.id.viewPager);
        // Reads whichever subject page is current, so after a subject row is clicked this gives
        // that subject's first video.
        return row(list(page(pager, pager.getCurrentItem()), R.id.recyclerView), 0);
    }

    @Test
    public void theVideoCentreShowsGradesAndSubjectsAndBuysAVideoWithThePayPassword() {
        String user = buyer();
        VideoCenterActivity centre = centre(user);
        View screen = centre.getWindow().getDecorView();
        assertEquals("小学", text(screen, R.id.tv_grade));
        RecyclerView cats = list(screen, R.id.recyclerView_cat);
        assertEquals(List.of("语文", "数学", "英语"), List.of(text(row(cats, 0), R.id.tv), text(row(cats, 1), R.id.tv), text(row(cats, 2), R.id.tv)));
        View video = firstVideo(centre);
        assertEquals("看图写话", text(video, R.id.tv_title));
        assertEquals("￥15.00", text(video, R.id.tv_price));
        video.performClick();
        assertEquals("请先购买视频、在”我的“-”课程·订单“中查看", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg)).getText().toString());

        video.findViewById(R.id.tv_buy).performClick();
        waitFor(() -> popup() != null && popup().isShowing());
        assertEquals("￥15", text(popup().getContentView(), R.id.tv_num));
        ((EditText) popup().getContentView().findViewById(R.id.passwordView)).setText("123456");
        waitFor(() -> "购买成功".equals(lastToast()));
        // The buyer starts at 500 and the video costs 15; pay() rounds to cents with
        // Math.round((500 - 15) * 100) / 100.0, which is 485.0.
        assertEquals(485.0, backend.state.user(user).get("balance").getAsDouble(), 0.001);
        assertTrue(backend.state.table("purchases").stream().anyMatch(p -> p.get("user_id").getAsString().equals(user) && p.get("spid").getAsInt() == 13));

        centre.findViewById(R.id.ll_choose_grade).performClick();
        View grades = popup().getContentView();
        ((GridView) grades.findViewById(R.id.popup_gv_grade)).performItemClick(null, 1, 1);
        grades.findViewById(R.id.popup_btn_ok).performClick();
        waitFor(() -> cats.getAdapter().getItemCount() == 2);
        assertEquals("初中", text(screen, R.id.tv_grade));
        row(cats, 1).performClick();
        assertEquals("力学入门", text(firstVideo(centre), R.id.tv_title));
    }

    @Test
    public void theGradeChooserWaitsForTheGradesAndTwoQuickChoicesLeaveOneGradesPages() {
        login(buyer());
        VideoCenterActivity centre;
        synchronized (backend.state) { // the back-end answers once the block ends
            centre = Robolectric.setupActivity(VideoCenterActivity.class);
            // The grades have not arrived yet, so OK is pressed in a chooser that has none; the
            // screen is expected to keep 小学.
            centre.findViewById(R.id.ll_choose_grade).performClick();
            popup().getContentView().findViewById(R.id.popup_btn_ok).performClick();
        }
        View screen = centre.getWindow().getDecorView();
        ViewPager pager = centre.findViewById(R.id.viewPager);
        okhttp3.Dispatcher requests = com.lzy.okgo.OkGo.getInstance().client.dispatcher();
        waitFor(() -> pager.getAdapter() != null && requests.runningCallsCount() + requests.queuedCallsCount() == 0);
        assertEquals("小学", text(screen, R.id.tv_grade));

        synchronized (backend.state) {
            // Grades at positions 0 and 1 are confirmed while answers are held back, so both
            // grades' requests are pending together; afterwards the subject row count must equal
            // the page count, so both come from one grade.
            for (int grade = 0; grade < 2; grade++) {
                centre.findViewById(R.id.ll_choose_grade).performClick();
                ((GridView) popup().getContentView().findViewById(R.id.popup_gv_grade)).performItemClick(null, grade, grade);
                popup().getContentView().findViewById(R.id.popup_btn_ok).performClick();
            }
        }
        waitFor(() -> requests.runningCallsCount() + requests.queuedCallsCount() == 0);
        waitFor(() -> true);
        assertEquals(list(screen, R.id.recyclerView_cat).getAdapter().getItemCount(), pager.getAdapter().getCount());
    }

    @Test
    public void buyingAnswersAlreadyBoughtNoPayPasswordAndTooLittleMoney() {
        // The three taps below meet the refusals in the order the back-end's st route checks them:
        // the video is already owned (202), then on the second subject there is no pay password
        // (201), then with one set a balance of 0 is below the 19.9 price (203).
        String user = buyer(13);
        backend.state.user(user).addProperty("paypwd", "");
        backend.state.user(user).addProperty("balance", 0);
        VideoCenterActivity centre = centre(user);
        firstVideo(centre).findViewById(R.id.tv_buy).performClick();
        waitFor(() -> "您已购买".equals(lastToast()));

        row(list(centre.getWindow().getDecorView(), R.id.recyclerView_cat), 1).performClick();
        firstVideo(centre).findViewById(R.id.tv_buy).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_content) != null);
        assertEquals("请先设置支付密码", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_content));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals(SetPayPasswordActivity.class.getName(), nextStarted(centre));

        // Setting the password straight in the row is enough, since the st route reads paypwd on
        // each request.
        backend.state.user(user).addProperty("paypwd", "123456");
        firstVideo(centre).findViewById(R.id.tv_buy).performClick();
        waitFor(() -> popup() != null && popup().getContentView().findViewById(R.id.ll_to_recharge) != null);
        assertEquals("￥19.9", text(popup().getContentView(), R.id.tv_num));
        assertEquals(View.GONE, popup().getContentView().findViewById(R.id.ll_parent_pay).getVisibility());
        popup().getContentView().findViewById(R.id.ll_to_recharge).performClick();
        assertEquals(MyPurseActivity.class.getName(), nextStarted(centre));
    }

    /** The short-video tab's list once it has rows. */
    private static RecyclerView feed(MainActivity main) {
        return list(page(main.findViewById(R.id.view_pager), 3), R.id.recyclerView);
    }

    @Test
    public void theShortVideoFeedLikesFollowsSharesAndOpensTheVideo() {
        String user = buyer();
        MainActivity main = openTab(user, 3);
        RecyclerView feed = feed(main);
        View first = row(feed, 0);
        assertTrue(texts(first).containsAll(List.of("王老师", "关注", "一分钟学会通分", "00:58")));
        int likes = Integer.parseInt(text(first, R.id.tv_zan_count));
        // The count shown comes from the videoLike marks that the dspzan route toggles, so one tap
        // raises it by one and a second tap restores it, e.g. 7 to 8 and back to 7.
        first.findViewById(R.id.iv_zan).performClick();
        waitFor(() -> text(row(feed, 0), R.id.tv_zan_count).equals(String.valueOf(likes + 1)));
        assertTrue(backend.state.has("videoLike", user, 1));
        row(feed, 0).findViewById(R.id.iv_zan).performClick();
        waitFor(() -> text(row(feed, 0), R.id.tv_zan_count).equals(String.valueOf(likes)));

        row(feed, 0).findViewById(R.id.tv_focus).performClick();
        waitFor(() -> text(row(feed, 0), R.id.tv_focus).equals("已关注"));
        assertTrue(backend.state.has("follow", user, 3));

        row(feed, 0).findViewById(R.id.iv_share).performClick();
        // The share goes through a chooser, so the share intent itself is the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/yizhuangyuanvue/#/VideoContent?id=1"));

        row(feed, 0).performClick();
        assertEquals(VideoPlayActivity.class.getName(), nextStarted(main));
        assertEquals("http://127.0.0.1:" + backend.port() + "/files/video.mp4", VideoPlayActivity.Companion.getSrc());
    }

    /** The player of the feed's first video, as its row opens it. */
    private static VideoPlayActivity player() {
        MainActivity main = openTab(buyer(), 3);
        row(feed(main), 0).performClick();
        return follow(main, VideoPlayActivity.class);
    }

    @Test
    public void playingAVideoCountsThePlayAndCommentsAreListedAfterSending() {
        VideoPlayActivity player = player();
        // The cxpl route lists comments newest first, so the seeded 学会了 comment is in the last row
        // and the one sent below shows up in row 0.
        RecyclerView comments = list(player.getWindow().getDecorView(), R.id.recyclerView);
        assertTrue(texts(row(comments, comments.getAdapter().getItemCount() - 1)).contains("学会了"));
        int plays = backend.state.find("shortVideos", "id", 1).get("bfnum").getAsInt();
        ConnectivityManager network = (ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ((MyJzvdStd) player.findViewById(R.id.videoplayer)).startButton.performClick();
        // The bfcs route adds one to bfnum and returns it, so the value read before the tap is the
        // baseline.
        waitFor(() -> backend.state.find("shortVideos", "id", 1).get("bfnum").getAsInt() == plays + 1);

        EditText content = player.findViewById(R.id.et_content);
        shadowOf(player).setCurrentFocus(content);
        content.setText("讲得真清楚");
        player.findViewById(R.id.tv_send).performClick();
        waitFor(() -> "发送成功".equals(lastToast()));
        assertEquals("", content.getText().toString());
        waitFor(() -> texts(row(comments, 0)).contains("讲得真清楚"));
    }

    @Test
    public void anEmptyCommentIsNotSent() {
        VideoPlayActivity player = player();
        int count = backend.state.table("videoComments").size();
        player.findViewById(R.id.tv_send).performClick();
        // For empty content the back-end's pl route would answer 请输入评论内容, so this different toast
        // shows that the app itself turned the comment down.
        assertEquals("请输入内容", lastToast());
        waitFor(() -> true);
        assertEquals(count, backend.state.table("videoComments").size());
    }

    @Test
    public void myPurchasedVideosPlayAndDownload() throws Exception {
        // buyer(12) owns video 12 with the fixed expiry, which the video page (index 2) of the
        // order screen lists and the player gets as its id.
        View me = meTab(buyer(12));
        Activity main = (Activity) me.getContext();
        me.findViewById(R.id.ll_class_manage).performClick();
        ClassOrderActivity order = follow(main, ClassOrderActivity.class);
        order.findViewById(R.id.tv_video_class).performClick();
        View video = row(list(page(order.findViewById(R.id.viewPager), 2), R.id.recyclerView), 0);
        assertEquals("口算速成", text(video, R.id.tv_title));
        assertEquals("2030-01-01失效", text(video, R.id.tv_count_down));
        video.performClick();
        assertEquals(VideoPlayActivity.class.getName(), nextStarted(order));
        assertEquals(12, VideoPlayActivity.Companion.getMId());

        video.findViewById(R.id.iv_download).performClick();
        assertEquals("正在下载", lastToast());
        // The download counts as done once the saved file is as long as the file the back-end
        // serves from its files directory.
        byte[] served = Files.readAllBytes(Paths.get("stubs/backend/files/video.mp4"));
        File file = new File(Environment.getExternalStorageDirectory(), "yizhuangyuan/video.mp4");
        waitFor(() -> file.length() == served.length);
    }
}
