/*
 * Tests the downloading of purchased videos through OkDownload, beginning at the purchased-videos
 * tab of ClassOrderActivity, which is reached from the me tab. Downloads then appear in
 * CacheDownloadActivity's downloading and complete lists and in DownloadManageActivity, which
 * deletes them. The saved files under external storage are compared byte for byte with the stub's
 * served files. OkDownload's task map is a singleton, so it is cleared before each test. Videos
 * added to the stub's state take fresh ids from backend.state.nextId. The buyer, list and page
 * helpers come from VideoTest.
 */
package com.ice.yizhuangyuan;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.ice.yizhuangyuan.utils.FullJzvdStd;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import static com.ice.yizhuangyuan.VideoTest.buyer;
import static com.ice.yizhuangyuan.VideoTest.list;
import static com.ice.yizhuangyuan.VideoTest.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends AppTest {

    @Before
    public void noDownloads() {
        // Tasks left by earlier tests would otherwise show up in the lists and make a new request
        // answer "已下载".
        OkDownload.getInstance().getTaskMap().clear();
    }

    /** 课程·订单 on its purchased-videos tab, as the me tab opens it, for a new buyer of the given videos. */
    private static ClassOrderActivity myVideos(int... videos) {
        View me = meTab(buyer(videos));
        me.findViewById(R.id.ll_class_manage).performClick();
        ClassOrderActivity order = follow((Activity) me.getContext(), ClassOrderActivity.class);
        // tv_video_class switches the order screen to its purchased-videos tab, page 2 of its
        // pager.
        order.findViewById(R.id.tv_video_class).performClick();
        return order;
    }

    private static View myVideo(ClassOrderActivity order, int position) {
        return row(list(page(order.findViewById(R.id.viewPager), 2), R.id.recyclerView), position);
    }

    /** A purchasable video (not listed in the centre) served from files/<name>. */
    private static int video(String title, String name) {
        // The lock on backend.state is held from reading nextId through adding the row, so that
        // the id taken and its row go together.
        synchronized (backend.state) {
            // Video 12 serves as the template; deepCopy keeps row 12 itself unchanged.
            JsonObject v = backend.state.find("paidVideos", "id", 12).deepCopy();
            int id = backend.state.nextId++;
            v.addProperty("id", id);
            v.addProperty("title", title);
            v.addProperty("src", "files/" + name);
            v.addProperty("status", 1);
            v.addProperty("kemuid", 0);
            v.addProperty("user_id", 0);
            backend.state.table("paidVideos").add(v);
            return id;
        }
    }

    private static File downloaded(String name) {
        // Downloads are saved under yizhuangyuan/ in external storage, keeping the served name.
        return new File(Environment.getExternalStorageDirectory(), "yizhuangyuan/" + name);
    }

    private static byte[] served(String name) throws Exception {
        // The expected bytes are read from stubs/backend/files, a path relative to the working
        // directory.
        return Files.readAllBytes(Paths.get("stubs/backend/files", name));
    }

    /** Runs the main looper one message at a time until the condition holds, so states in between can be seen. */
    private static void step(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // When the queue is empty the loop sleeps briefly so download threads can post;
            // otherwise it runs one message only, unlike waitFor, which drains the queue on every
            // round.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void aDownloadShowsItsProgressPausesResumesAndItsFilePlays() throws Exception {
        ClassOrderActivity order = myVideos(12);
        // The cache screen is opened before the download starts, because its video lists are
        // filtered when the tab shows; this catches the row while it still waits.
        order.findViewById(R.id.iv_cache).performClick();
        CacheDownloadActivity cache = follow(order, CacheDownloadActivity.class);
        View videos = page(cache.findViewById(R.id.viewPager), 2);
        // the video tab's lists are filtered when it shows: here while the download still waits
        myVideo(order, 0).findViewById(R.id.iv_download).performClick();
        assertEquals("正在下载", lastToast());
        cache.findViewById(R.id.tv_tab_video).performClick();
        RecyclerView downloading = videos.findViewById(R.id.recyclerView_downloading);
        assertEquals("等待", text(row(downloading, 0), R.id.tv_state));
        // step is used rather than waitFor so that the row is seen with its 暂停 label before later
        // messages change it.
        step(() -> text(row(downloading, 0), R.id.tv_state).equals("暂停"));
        View row = row(downloading, 0);
        // The size column shows downloaded bytes over total bytes; the whole served file is 24 B.
        assertEquals(List.of("数", "口算速成", "24 B/24 B", "暂停"), texts(row));
        // Tapping the label pauses the task and turns it to 继续; the second tap below resumes it,
        // and it finishes into the complete list.
        row.findViewById(R.id.tv_state).performClick();
        waitFor(() -> text(row(downloading, 0), R.id.tv_state).equals("继续"));
        row(downloading, 0).findViewById(R.id.tv_state).performClick();

        RecyclerView complete = list(videos, R.id.recyclerView_complete);
        assertEquals("播放", text(row(complete, 0), R.id.tv_state));
        assertArrayEquals(served("video.mp4"), Files.readAllBytes(downloaded("video.mp4").toPath()));
        row(complete, 0).findViewById(R.id.tv_state).performClick();
        FullVideoPlayerActivity player = follow(cache, FullVideoPlayerActivity.class);
        // The player gets the absolute path of the saved file, not a URL.
        assertEquals(downloaded("video.mp4").getAbsolutePath(), FullVideoPlayerActivity.Companion.getUrl());
        ((FullJzvdStd) player.findViewById(R.id.videoplayer)).backButton.performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void aFailedDownloadIsRetriedAndTheSameVideoAgainSaysDownloaded() throws Exception {
        // The name includes the next id, so no file of that name exists yet and the first download
        // fails.
        String name = "later" + backend.state.nextId + ".mp4";
        ClassOrderActivity order = myVideos(video("稍后上传", name));
        order.findViewById(R.id.iv_cache).performClick();
        CacheDownloadActivity cache = follow(order, CacheDownloadActivity.class);
        View videos = page(cache.findViewById(R.id.viewPager), 2);
        myVideo(order, 0).findViewById(R.id.iv_download).performClick();
        cache.findViewById(R.id.tv_tab_video).performClick();
        RecyclerView downloading = videos.findViewById(R.id.recyclerView_downloading);
        // With nothing served under that name, the task ends in 重试.
        waitFor(() -> text(row(downloading, 0), R.id.tv_state).equals("重试"));
        // Asking again for a video that already has a task starts nothing new and only toasts
        // "已下载".
        myVideo(order, 0).findViewById(R.id.iv_download).performClick();
        assertEquals("已下载", lastToast());

        // Putting the file into the stub's upload directory lets the retry started by the next tap
        // succeed.
        Files.write(backend.state.uploadDir.resolve(name), served("video.mp4"));
        row(downloading, 0).findViewById(R.id.tv_state).performClick();
        assertEquals("稍后上传", text(row(list(videos, R.id.recyclerView_complete), 0), R.id.tv_name));
        assertArrayEquals(served("video.mp4"), Files.readAllBytes(downloaded(name).toPath()));
    }

    @Test
    public void deletingSelectedDownloadsRemovesThemWithTheirFiles() {
        ClassOrderActivity order = myVideos(12, video("课堂回放", "replay.mp4"));
        myVideo(order, 0).findViewById(R.id.iv_download).performClick();
        myVideo(order, 1).findViewById(R.id.iv_download).performClick();
        // Waits until every task in the map has reached FINISH, so both videos land in the
        // complete list.
        waitFor(() -> OkDownload.getInstance().getTaskMap().values().stream().allMatch(t -> t.progress.status == Progress.FINISH));
        order.findViewById(R.id.iv_cache).performClick();
        CacheDownloadActivity cache = follow(order, CacheDownloadActivity.class);
        cache.findViewById(R.id.tv_tab_video).performClick();
        RecyclerView complete = list(page(cache.findViewById(R.id.viewPager), 2), R.id.recyclerView_complete);
        assertEquals(2, complete.getAdapter().getItemCount());

        cache.findViewById(R.id.tv_manage).performClick();
        DownloadManageActivity manage = follow(cache, DownloadManageActivity.class);
        manage.findViewById(R.id.tv_tab_video).performClick();
        View videos = page(manage.findViewById(R.id.viewPager), 2);
        RecyclerView files = list(videos, R.id.recyclerView);
        // In the manage list, the 课堂回放 video is row 0.
        assertEquals("课堂回放", text(row(files, 0), R.id.tv_name));
        // Tapping the row selects it; tv_delete then removes the selected downloads.
        row(files, 0).performClick();
        videos.findViewById(R.id.tv_delete).performClick();
        assertEquals(List.of("数", "口算速成"), texts(row(files, 0)).subList(0, 2));
        assertEquals(1, files.getAdapter().getItemCount());
        // Only the deleted video's file is gone; the other one's file remains.
        assertFalse(downloaded("replay.mp4").exists());
        assertTrue(downloaded("video.mp4").exists());
        // The cache screen's complete list updates as well, down to the remaining video.
        assertEquals("口算速成", text(row(complete, 0), R.id.tv_name));
        assertEquals(1, complete.getAdapter().getItemCount());
    }
}
