/*
 * Drives the live-class screens under Robolectric against the test backend and the chat SDK,
 * checking class lists, playback, chat, follows, downloads, evaluation and broadcasting. Most
 * tests start from classes(), open a tab with list(), and follow each activity a click starts.
 * as() plays a second chat member by briefly switching the chat login and switching back. The
 * TIMManager singleton is shared by every test in the JVM, so oneChatListener runs before each
 * test to trim its listeners. The one test that edits a backend lesson undoes the edit in a
 * finally block.
 */
package com.ice.yizhuangyuan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lzy.okserver.OkDownload;
import com.tencent.imsdk.*;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** My classes, live classes with chat, replays, evaluations and a teacher's broadcast. */
public class LiveTest extends AppTest {
    /** Both chat callbacks, doing nothing: the member a test plays needs no answer. */
    static class Quiet implements TIMCallBack, TIMValueCallBack<TIMMessage> {
        public void onSuccess() {}
        public void onSuccess(TIMMessage m) {}
        public void onError(int code, String desc) {}
    }

    /** Each test's App adds a chat listener to the one TIMManager of the JVM: keep one, or every message comes twice. */
    @Before
    public void oneChatListener() throws Exception {
        // The listener list is private, so it is reached by reflection on the field. Clearing
        // subList(0, size - 1) removes every entry but the final one; with three listeners it
        // clears indices 0 and 1. An empty list would make subList(0, -1) throw, so at least one
        // App must have added its listener first.
        Field field = TIMManager.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(TIMManager.getInstance());
        listeners.subList(0, listeners.size() - 1).clear();
    }

    /** Another member of the chat: signs in as them, joins or sends, and signs back in as the app's user. */
    static void as(String user, String group, String text) {
        TIMManager tim = TIMManager.getInstance();
        // The app's login is saved before switching, so it can be restored at the end.
        String me = tim.getLoginUser();
        tim.login(user, "", new Quiet());
        // A null text means join the group, and any other text is sent to the group as a single
        // text element. Tests call it once with null to join, which is what raises the online
        // count, and again to send.
        if (text == null) TIMGroupManager.getInstance().applyJoinGroup(group, "", new Quiet());
        else {
            TIMMessage message = new TIMMessage();
            TIMTextElem elem = new TIMTextElem();
            elem.setText(text);
            message.addElement(elem);
            tim.getConversation(TIMConversationType.Group, group).sendMessage(message, new Quiet());
        }
        // Logging back in as me makes the app's later sends and follows go out as its own user
        // again; without it they would come from the played member.
        tim.login(me, "", new Quiet());
    }

    /** 我的 → 课程·订单 as the user. */
    static ClassOrderActivity classes(String user) {
        // The click on ll_class_manage starts the class-and-order screen from the activity that
        // holds the me tab.
        View me = meTab(user);
        me.findViewById(R.id.ll_class_manage).performClick();
        return follow((Activity) me.getContext(), ClassOrderActivity.class);
    }

    /** A tab of 课程·订单 (0 待学, 1 已学) once its list has loaded. */
    static RecyclerView list(ClassOrderActivity classes, int tab) {
        // Tab 0 clicks tv_daixue and tab 1 clicks tv_yixue; the same index then picks the pager
        // page whose RecyclerView is returned.
        classes.findViewById(tab == 0 ? R.id.tv_daixue : R.id.tv_yixue).performClick();
        ViewPager pager = classes.findViewById(R.id.viewPager);
        RecyclerView list = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.recyclerView);
        // Waits until at least one row has loaded, so an empty tab never meets this condition.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        return list;
    }


    /**
     * Returns the source field of the screen's TXCloudVideoView. Tests cast it to TXLivePlayer on
     * watching screens and to TXLivePusher on the broadcast screens, to read url, isPlaying or
     * previewing.
     */
    static Object source(Activity activity) {
        return ((TXCloudVideoView) activity.findViewById(R.id.txCloudVideoView)).source;
    }

    /**
     * User 1 has two upcoming classes, and only the first is live. Its button starts
     * LivePlayActivity, while the second row shows the not-started toast and starts nothing, so
     * nextStarted gives null. On the attended tab the first row opens the replay screen instead.
     */
    @Test
    public void myClassesListUpcomingAndAttendedClassesAndOpenThem() {
        ClassOrderActivity classes = classes("1");
        RecyclerView upcoming = list(classes, 0);
        assertEquals(2, upcoming.getAdapter().getItemCount());
        assertTrue(texts(row(upcoming, 0)).containsAll(Arrays.asList("语", "第2讲 写好一段话", "直播中", "王芳", "去学习")));
        row(upcoming, 0).findViewById(R.id.tv_btn).performClick();
        assertEquals(LivePlayActivity.class.getName(), nextStarted(classes));
        assertFalse(texts(row(upcoming, 1)).contains("直播中"));
        row(upcoming, 1).findViewById(R.id.tv_btn).performClick();
        assertEquals("讲师还未开播，请稍作等待", lastToast());
        assertNull(nextStarted(classes));

        RecyclerView attended = list(classes, 1);
        assertTrue(texts(row(attended, 0)).containsAll(Arrays.asList("第1讲 读懂一段话", "评价", "去学习")));
        row(attended, 0).findViewById(R.id.tv_btn).performClick();
        assertEquals(StudyedCourseContentActivity.class.getName(), nextStarted(classes));
    }

    @Test
    public void aClassListWhoseViewIsRebuiltStillShowsItsClasses() {
        ClassOrderActivity classes = classes("1");
        list(classes, 0);
        android.support.v4.app.Fragment page = ((FragmentPagerAdapter) ((ViewPager) classes.findViewById(R.id.viewPager)).getAdapter()).getItem(0);
        // as a pager does with a page that leaves and comes back into its range
        classes.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        classes.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        assertEquals(2, ((RecyclerView) page.getView().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void aPhoneLiveClassPlaysItsStreamAndChatsInItsGroup() {
        ClassOrderActivity classes = classes("1");
        row(list(classes, 0), 0).findViewById(R.id.tv_btn).performClick();
        LivePlayActivity live = follow(classes, LivePlayActivity.class);
        assertEquals("rtmp://127.0.0.1/live/22", ((TXLivePlayer) source(live)).url);
        assertTrue(((TXLivePlayer) source(live)).isPlaying());
        waitFor(() -> text(live, R.id.tv_person_num).equals("在线人数：1") && text(live, R.id.tv_username).equals("小明")
                && text(live, R.id.tv_focus).equals("已关注"));

        as("5", "@TGS#lesson22", null);
        as("5", "@TGS#lesson22", "老师好");
        live.findViewById(R.id.iv_barrage).performClick();
        live.findViewById(R.id.iv_msg).performClick();
        // An empty send is refused with a toast before any message goes out, so the list still
        // ends with exactly two rows.
        live.findViewById(R.id.tv_send).performClick();
        assertEquals("请输入内容", lastToast());
        ((EditText) live.findViewById(R.id.et_content)).setText("大家好");
        live.findViewById(R.id.tv_send).performClick();
        RecyclerView messages = live.findViewById(R.id.recyclerView);
        waitFor(() -> messages.getAdapter().getItemCount() == 2 && text(live, R.id.tv_person_num).equals("在线人数：2"));
        assertEquals(Arrays.asList("5：", "老师好"), texts(row(messages, 0)));
        assertEquals(Arrays.asList("小明：", "大家好"), texts(row(messages, 1)));
        assertEquals("", text(live, R.id.et_content));

        TextView focus = live.findViewById(R.id.tv_focus);
        // User 1 starts out following teacher 3. The first click unfollows: the text turns red,
        // the follow row leaves the backend and the label reads 关注. The second click follows
        // again: the text turns grey and the row comes back. The two clicks must stay in this
        // order.
        focus.performClick();
        waitFor(() -> focus.getCurrentTextColor() == 0xffff4444 && !backend.state.has("follow", 1, 3) && focus.getText().toString().equals("关注"));
        focus.performClick();
        waitFor(() -> focus.getCurrentTextColor() == 0xff555555 && backend.state.has("follow", 1, 3));

        // Deleting the group from the SDK side ends the class, and the screen must finish in
        // response.
        TIMGroupManager.getInstance().deleteGroup("@TGS#lesson22", new Quiet());
        waitFor(live::isFinishing);
    }

    /**
     * User 5's first upcoming class is lesson 31, which opens PcLivePlayActivity. The test builds
     * that activity itself through a controller, so it can send the activity a configuration
     * change later.
     */
    @Test
    public void aPcLiveClassChatsShowsItsIntroTurnsFullscreenAndDownloadsItsFile() {
        ClassOrderActivity classes = classes("5");
        row(list(classes, 0), 0).findViewById(R.id.tv_btn).performClick();
        ActivityController<PcLivePlayActivity> controller = Robolectric.buildActivity(PcLivePlayActivity.class,
                shadowOf(classes).getNextStartedActivity()).setup();
        PcLivePlayActivity live = controller.get();
        assertEquals("rtmp://127.0.0.1/live/31", ((TXLivePlayer) source(live)).url);
        waitFor(() -> text(live, R.id.tv_title).equals("第1讲 浮力实验"));
        assertEquals("物", text(live, R.id.tv_cat));

        as("1", "@TGS#lesson31", "老师好");
        ((EditText) live.findViewById(R.id.et_content)).setText("我也在");
        live.findViewById(R.id.tv_send).performClick();
        RecyclerView messages = live.findViewById(R.id.recyclerView);
        waitFor(() -> messages.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("1：", "老师好"), texts(row(messages, 0)));
        // The user's own message is labelled with user 5's name, where the teacher's broadcast
        // screen uses 我 instead.
        assertEquals(Arrays.asList("小红：", "我也在"), texts(row(messages, 1)));

        // The second tab shows the WebView with the lesson intro HTML, loaded through
        // loadDataWithBaseURL.
        live.findViewById(R.id.tv_tab2).performClick();
        assertEquals(View.VISIBLE, live.findViewById(R.id.webView).getVisibility());
        assertTrue(shadowOf((WebView) live.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.endsWith("<p>浮力</p>"));

        // Full screen only requests sensor landscape, so the test delivers the landscape
        // configuration itself. assertSame proves the activity handles the change in place instead
        // of being recreated, and in landscape the send bar is hidden.
        live.findViewById(R.id.iv_full_screen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, live.getRequestedOrientation());
        Configuration landscape = new Configuration(live.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        assertSame(live, controller.get());
        assertEquals(View.GONE, live.findViewById(R.id.ll_send).getVisibility());
        // In full screen, back goes to sensor portrait and keeps the screen open rather than
        // finishing it.
        live.onBackPressed();
        assertFalse(live.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, live.getRequestedOrientation());

        String file = "http://127.0.0.1:" + backend.port() + "/files/notes.pdf";
        // Removing any task left from an earlier run makes getTask return the task this click
        // creates. The extra3 of its progress carries the subject badge text.
        OkDownload.getInstance().removeTask(file);
        live.findViewById(R.id.iv_download).performClick();
        assertEquals("正在下载", lastToast());
        assertEquals("物", OkDownload.getInstance().getTask(file).progress.extra3);
    }

    /**
     * Blanking lesson 31's kemu in the backend hides the subject badge and leaves extra3 of the
     * download empty. The finally block removes the property whether or not the assertions pass.
     */
    @Test
    public void aPcLiveClassWithNoSubjectHidesItsBadgeAndStillDownloadsItsFile() {
        login("5");
        JsonObject lesson = backend.state.find("lessons", "id", 31);
        lesson.addProperty("kemu", "");
        try {
            Activity from = Robolectric.setupActivity(Activity.class);
            // Companion.open starts the screen straight from a bare Activity, without going
            // through the class list.
            PcLivePlayActivity.Companion.open(from, "rtmp://127.0.0.1/live/31", 31);
            PcLivePlayActivity live = follow(from, PcLivePlayActivity.class);
            waitFor(() -> text(live, R.id.tv_title).equals("第1讲 浮力实验"));
            assertEquals(View.GONE, live.findViewById(R.id.tv_cat).getVisibility());
            String file = "http://127.0.0.1:" + backend.port() + "/files/notes.pdf";
            OkDownload.getInstance().removeTask(file);
            live.findViewById(R.id.iv_download).performClick();
            assertEquals("正在下载", lastToast());
            assertEquals("", OkDownload.getInstance().getTask(file).progress.extra3);
        } finally {
            lesson.remove("kemu");
        }
    }

    @Test
    public void liveClassesKeepTheirLessonWhenTheSystemRestoresThem() {
        login("1");
        Activity from = Robolectric.setupActivity(Activity.class);
        LivePlayActivity.Companion.open(from, "rtmp://127.0.0.1/live/22", 22);
        Intent phone = shadowOf(from).getNextStartedActivity();
        PcLivePlayActivity.Companion.open(from, "rtmp://127.0.0.1/live/31", 31);
        Intent pc = shadowOf(from).getNextStartedActivity();
        // a new process starts from the defaults
        LivePlayActivity.Companion.setUrl("");
        LivePlayActivity.Companion.setDgid(0);
        PcLivePlayActivity.Companion.setUrl("");
        PcLivePlayActivity.Companion.setDgid(0);
        ActivityController<LivePlayActivity> phoneLive = Robolectric.buildActivity(LivePlayActivity.class, phone).setup();
        ActivityController<PcLivePlayActivity> pcLive = Robolectric.buildActivity(PcLivePlayActivity.class, pc).setup();
        assertEquals("rtmp://127.0.0.1/live/22", ((TXLivePlayer) source(phoneLive.get())).url);
        assertEquals("rtmp://127.0.0.1/live/31", ((TXLivePlayer) source(pcLive.get())).url);
        waitFor(() -> phoneLive.get().getChatRoomId().equals("@TGS#lesson22") && text(pcLive.get(), R.id.tv_title).equals("第1讲 浮力实验"));
        // leave the chat groups joined here
        phoneLive.pause().stop().destroy();
        pcLive.pause().stop().destroy();
        waitFor(() -> true);
    }

    /**
     * The replay subtitle joins 回放, the duration and the teacher with '·'. The courseware title
     * gets the prefix [课件], and the size reads 1M.
     */
    @Test
    public void aFinishedClassPlaysItsReplayAndDownloadsReplayAndCoursewareOnce() {
        ClassOrderActivity classes = classes("1");
        row(list(classes, 1), 0).findViewById(R.id.tv_btn).performClick();
        StudyedCourseContentActivity replay = follow(classes, StudyedCourseContentActivity.class);
        waitFor(() -> text(replay, R.id.tv_video_second_title).length() > 0);
        assertEquals("回放·30:00·王芳", text(replay, R.id.tv_video_second_title));
        assertEquals("[课件]第1讲 读懂一段话", text(replay, R.id.tv_pdf_title));
        assertEquals("大小：1M", text(replay, R.id.tv_pdf_size));

        String video = "http://127.0.0.1:" + backend.port() + "/files/replay.mp4", pdf = "http://127.0.0.1:" + backend.port() + "/files/notes.pdf";
        // The replay plays in FullVideoPlayerActivity, which takes its URL from its companion
        // static and requests landscape.
        replay.findViewById(R.id.tv_start_study).performClick();
        FullVideoPlayerActivity player = follow(replay, FullVideoPlayerActivity.class);
        assertEquals(video, FullVideoPlayerActivity.Companion.getUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());

        // Both tasks are removed first, so the first click on each starts a fresh download. A
        // second click on the video finds its task and shows 已下载 instead of adding another one.
        // extra1 tells the two kinds apart: 0 for the replay video and 1 for the courseware PDF.
        OkDownload.getInstance().removeTask(video);
        OkDownload.getInstance().removeTask(pdf);
        replay.findViewById(R.id.iv_video_download).performClick();
        assertEquals("正在下载", lastToast());
        replay.findViewById(R.id.iv_video_download).performClick();
        assertEquals("已下载", lastToast());
        replay.findViewById(R.id.iv_pdf_download).performClick();
        assertEquals("正在下载", lastToast());
        assertEquals("0", OkDownload.getInstance().getTask(video).progress.extra1);
        assertEquals("1", OkDownload.getInstance().getTask(pdf).progress.extra1);
    }

    /**
     * A whitespace-only evaluation is refused as empty, so the text is trimmed before the check.
     * The stored row ties user 1 to dgid 21, and the attended list reloads until that row's
     * evaluate label turns 0xFF666666.
     */
    @Test
    public void evaluatingAnAttendedClassNeedsTextThenStoresItAndTheListReloads() {
        ClassOrderActivity classes = classes("1");
        RecyclerView attended = list(classes, 1);
        row(attended, 0).findViewById(R.id.tv_evaluate).performClick();
        ClassEvaluateActivity evaluate = follow(classes, ClassEvaluateActivity.class);
        ((EditText) evaluate.findViewById(R.id.et_content)).setText("  ");
        evaluate.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入内容", lastToast());
        ((EditText) evaluate.findViewById(R.id.et_content)).setText("讲得清楚");
        evaluate.findViewById(R.id.btn_save).performClick();
        waitFor(evaluate::isFinishing);
        assertEquals("评价成功", lastToast());
        assertTrue(backend.state.table("evaluations").stream().anyMatch(e -> e.get("user_id").getAsInt() == 1
                && e.get("dgid").getAsInt() == 21 && e.get("content").getAsString().equals("讲得清楚")));
        waitFor(() -> ((TextView) row(attended, 0).findViewById(R.id.tv_evaluate)).getCurrentTextColor() == 0xFF666666);
    }

    /**
     * Permissions are asked one at a time. Camera comes first with request code 0, and the
     * microphone is asked with code 1 only after the camera is granted. The pusher previews once
     * both are granted.
     */
    @Test
    public void aTeacherGrantsCameraAndMicrophoneChoosesALessonAndBroadcastsWithChat() {
        login("3");
        Robolectric.setupActivity(MainActivity.class);
        ActivityController<StartLiveActivity> controller = Robolectric.buildActivity(StartLiveActivity.class).setup();
        StartLiveActivity start = controller.get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(start.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        start.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PERMISSION_GRANTED});
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(start.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        start.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PERMISSION_GRANTED});
        assertTrue(((TXLivePusher) source(start)).previewing);

        // Starting before a lesson is chosen gives a toast and starts nothing.
        start.findViewById(R.id.tv_start_live).performClick();
        assertEquals("请选择要直播的课程", lastToast());
        start.findViewById(R.id.ll_choose_course).performClick();
        // pause and stop put the start screen in the background while the picker is on top.
        // restart and resume then bring it back, so the chosen lesson's name shows.
        controller.pause().stop();
        SelectLiveCourseActivity select = follow(start, SelectLiveCourseActivity.class);
        RecyclerView lessons = select.findViewById(R.id.recyclerView);
        waitFor(() -> lessons.getAdapter().getItemCount() > 0);
        // Row 3 of the teacher's lessons is lesson 22, the class user 1 watches, so the pushed
        // stream is its URL with ?push=1 added.
        assertEquals(Arrays.asList("第2讲 写好一段话"), texts(row(lessons, 3)));
        row(lessons, 3).performClick();
        assertTrue(select.isFinishing());
        controller.restart().resume();
        assertEquals("第2讲 写好一段话", text(start, R.id.tv_name));
        start.findViewById(R.id.tv_start_live).performClick();
        LiveActivity live = OrderTest.awaitStarted(start, LiveActivity.class);
        assertEquals("rtmp://127.0.0.1/live/22?push=1", ((TXLivePusher) source(live)).url);

        // After user 1 joins, the broadcast shows one viewer. The teacher's own message is
        // labelled 我 rather than with a name.
        as("1", "@TGS#lesson22", null);
        as("1", "@TGS#lesson22", "老师好");
        ((EditText) live.findViewById(R.id.et_content)).setText("开始上课");
        live.findViewById(R.id.tv_send).performClick();
        RecyclerView messages = live.findViewById(R.id.recyclerView);
        waitFor(() -> messages.getAdapter().getItemCount() == 2 && text(live, R.id.tv_person_num).equals("在线人数：1"));
        assertEquals(Arrays.asList("1：", "老师好"), texts(row(messages, 0)));
        assertEquals(Arrays.asList("我：", "开始上课"), texts(row(messages, 1)));
    }

    @Test
    public void aDeniedCameraClosesTheBroadcastScreen() {
        login("3");
        StartLiveActivity start = Robolectric.setupActivity(StartLiveActivity.class);
        // A camera denial arriving with request code 0 finishes the start screen.
        start.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PERMISSION_DENIED});
        assertTrue(start.isFinishing());
    }
}
