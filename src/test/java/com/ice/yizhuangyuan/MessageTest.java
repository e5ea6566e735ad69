/*
 * Covers the 我 tab and the settings screens against the test backend: the message centre, system
 * notices, help and feedback, cache clearing, the update check, about us, the hotline, role-only
 * entries and the push receiver's manifest entry. Each test clicks an entry, follows the activity
 * it starts and waits for backend data before asserting. The test that edits backend.state.texts
 * restores it in a finally block.
 */
package com.ice.yizhuangyuan;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ice.yizhuangyuan.utils.MyJpushReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageTest extends AppTest {

    @Test
    public void messageCentreOpensTheOrderMessages() {
        View me = meTab("1");
        me.findViewById(R.id.rl_msg).performClick();
        Activity centre = follow((Activity) me.getContext(), MsgCenterActivity.class);
        centre.findViewById(R.id.tv_order_msg).performClick();
        Activity list = follow(centre, MsgListActivity.class);
        waitFor(() -> ((RecyclerView) list.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        // The first order message of user 1 must read 已取消, found among the first row's texts.
        assertTrue(texts(row(list.findViewById(R.id.recyclerView), 0)).toString().contains("已取消"));
    }

    @Test
    public void systemNoticeOpensItsArticle() {
        login("1");
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        setting.findViewById(R.id.ll_msg).performClick();
        Activity notices = follow(setting, SystemMsgActivity.class);
        RecyclerView list = notices.findViewById(R.id.xrv);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // The title is read from the list row before the click, so the article screen's title can
        // be compared with it.
        String title = texts(row(list, 1)).get(0);
        row(list, 1).performClick();
        Activity article = follow(notices, SystemMsgContentActivity.class);
        waitFor(() -> ((TextView) article.findViewById(R.id.tv_content)).getText().length() > 0);
        assertEquals(title, ((TextView) article.findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void helpShowsItsTextAndFeedbackIsStored() {
        login("1");
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        setting.findViewById(R.id.ll_feed_back).performClick();
        Activity help = follow(setting, HelpActivity.class);
        waitFor(() -> shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("帮助"));

        help.findViewById(R.id.tv_feed_back).performClick();
        Activity feedback = follow(help, FeedBackActivity.class);
        // Submitting empty is refused with a toast, and the text sent next must appear in the
        // backend's feedback table.
        feedback.findViewById(R.id.btn_submit).performClick();
        assertEquals("请输入内容", lastToast());
        ((EditText) feedback.findViewById(R.id.et_content)).setText("希望增加更多课程");
        feedback.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> "提交成功".equals(lastToast()));
        assertTrue(backend.state.table("feedback").toString().contains("希望增加更多课程"));
    }

    @Test
    public void clearingTheCacheEmptiesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A 4096-byte file is written before the settings screen opens, so the shown cache size
        // has to change when cleared. Afterwards the cache directory must have no entries left.
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "page.tmp"))) {
            out.write(new byte[4096]);
        }
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        TextView size = setting.findViewById(R.id.tv_cache);
        String before = size.getText().toString();
        setting.findViewById(R.id.ll_clear_cache).performClick();
        // Clearing happens only after tv_ok in the confirm dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        assertNotEquals(before, size.getText().toString());
        assertEquals(0, app.getCacheDir().list().length);
    }

    @Test
    public void updateCheckComparesTheVersions() {
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        setting.findViewById(R.id.ll_version_info).performClick();
        waitFor(() -> "已是最新版本".equals(lastToast()));

        // The backend's android_version first matches the app, which gives 已是最新版本. Setting 2.0.29
        // makes the check show an AlertDialog, and the finally block restores
        // BuildConfig.VERSION_NAME.
        JsonObject texts = backend.state.texts;
        texts.addProperty("android_version", "2.0.29");
        try {
            setting.findViewById(R.id.ll_version_info).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        } finally {
            texts.addProperty("android_version", BuildConfig.VERSION_NAME);
        }
    }

    @Test
    public void aboutUsShowsTheBackEndsText() {
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        setting.findViewById(R.id.ll_about_us).performClick();
        Activity about = follow(setting, AboutUsActivity.class);
        waitFor(() -> shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((WebView) about.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("关于我们"));
    }

    @Test
    public void hotlineDialsTheShownNumber() {
        // CALL_PHONE is granted first so the positive button can start ACTION_CALL. Clearing the
        // activities started earlier makes the next one the call intent, whose tel: number must
        // match the hotline shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        View me = meTab("1");
        shadowOf((Activity) me.getContext()).clearNextStartedActivities();
        me.findViewById(R.id.ll_hot_line).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Intent call = shadowOf((Activity) me.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + ((TextView) me.findViewById(R.id.tv_hot_line)).getText(), call.getDataString());
    }

    @Test
    public void roleEntriesOpenTheirPagesForTheUser() {
        // Student 1 has no visible ll_dynamics entry. Teacher 3 has one, and it opens
        // WebViewActivity at the #/MyDynamics route with user_id=3.
        View student = meTab("1");
        assertEquals(View.GONE, student.findViewById(R.id.ll_dynamics).getVisibility());
        View teacher = meTab("3");
        assertEquals(View.VISIBLE, teacher.findViewById(R.id.ll_dynamics).getVisibility());
        teacher.findViewById(R.id.ll_dynamics).performClick();
        Activity page = follow((Activity) teacher.getContext(), WebViewActivity.class);
        waitFor(() -> true);
        assertTrue(shadowOf(webViewIn(page.findViewById(R.id.webView))).getLastLoadedUrl().endsWith("#/MyDynamics?user_id=3"));
    }

    @Test
    public void pushReceiverIsRegistered() {
        // The broadcast query matches on the push action, category and package, and the first
        // receiver the package manager returns must be MyJpushReceiver.
        Intent push = new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").addCategory("com.ice.yizhuangyuan").setPackage("com.ice.yizhuangyuan");
        assertEquals(MyJpushReceiver.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(push, 0).get(0).activityInfo.name);
    }
}
