/*
 * Robolectric tests for the news screens. They cover category listing, per-row actions, publishing
 * and its checks, published lists by role, favourites, and the web screen's dynamics and
 * invitation buttons. The helpers seed users and marks straight into the shared backend.state.
 * They find a tab's page, lay out lists so their rows can be read, and read the intents an
 * activity queued. Each test clicks through the UI and polls with waitFor until the replies
 * arrive. It then checks both the screen text and the rows in backend.state.
 */
package com.ice.yizhuangyuan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class NewsTest extends AppTest {

    /** A new user like user 1 (grade 6) with the given role, logged in. */
    protected static String newUser(int role) {
        // Holding the backend.state lock makes the copy, the id bump and the insert one step for
        // anything else that locks it. With nextId at 100, the user gets id 100 and mobile
        // "139100", and the next call gets 101.
        synchronized (backend.state) {
            // Deep-copying means the properties set below change only the new row, never user 1's
            // object.
            JsonObject u = backend.state.user(1).deepCopy();
            int id = backend.state.nextId++;
            u.addProperty("user_id", id);
            u.addProperty("role", role);
            u.addProperty("mobile", "139" + id);
            backend.state.table("users").add(u);
            login("" + id);
            return "" + id;
        }
    }

    protected static void mark(String kind, String user, int id) {
        synchronized (backend.state) {
            // Stores the pair as one "user:id" string. For example, mark("newsCollect", "7", 3)
            // adds "7:3", so a screen sees it as already marked.
            backend.state.marks(kind).add(user + ":" + id);
        }
    }

    /** The page of a main tab once it has a view. */
    protected static Fragment page(MainActivity main, int i) {
        Fragment page = ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter()).getItem(i);
        // The page's view exists only after the pager builds the fragment, so callers get a page
        // they can search at once.
        waitFor(() -> page.getView() != null);
        return page;
    }

    /** The texts of a list after laying it out. */
    protected static List<String> shown(RecyclerView list) {
        // Without a measure and layout pass the RecyclerView binds no rows and texts() finds
        // nothing. The exact 4000-pixel height lets several rows be bound at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return texts(list);
    }

    /** The text and link given to the share sheet that the activity opened. */
    protected static String sharedText(Activity activity) {
        // The share sheet is a chooser whose EXTRA_INTENT holds the real send intent, and the text
        // sits on that inner intent. Reading the next started activity also takes it off the
        // queue.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The URL of the web page that the activity opened. */
    protected static String openedUrl(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Fails fast if the click started some other screen, before the "url" extra is read.
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("url");
    }

    /** Clicks the button that opens the picture picker and picks a picture. */
    protected static void pickPicture(Activity activity, int button) {
        activity.findViewById(button).performClick();
        // Answers the activity's pending for-result request with RESULT_OK and a file Uri to the
        // test picture, as a picker would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/backend/files/news.png"))));
    }

    /** Opens the web screen on the URL and finishes loading a page with the given title. */
    protected static WebViewActivity webPage(String url, String title) {
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url)).setup().get();
        // Takes the first WebView under the container and calls its client's onPageFinished
        // directly, with a WebView whose getTitle returns the given title. The screen then reacts
        // to that title without loading any page.
        shadowOf(all(web.findViewById(R.id.webView), WebView.class).get(0)).getWebViewClient().onPageFinished(new WebView(web) {
            @Override
            public String getTitle() {
                return title;
            }
        }, url);
        return web;
    }

    /**
     * Depth-first: the view itself comes before its descendants, and a plain View yields at most
     * itself.
     */
    protected static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return out;
    }

    private static String setText(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        // Returns the text so a test can later look up the row it created by that value.
        return text;
    }

    @Test
    public void newsTabListsByCategoryAndEachRowLikesFollowsFavouritesSharesAndOpens() {
        String user = newUser(1);
        MainActivity main = openTab(user, 2);
        View news = page(main, 2).getView();
        ViewPager pages = news.findViewById(R.id.viewPager);
        // Categories load asynchronously, so the inner pager has its two category pages only after
        // that reply.
        waitFor(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2);
        RecyclerView first = ((FragmentPagerAdapter) pages.getAdapter()).getItem(0).getView().findViewById(R.id.recyclerView);
        waitFor(() -> shown(first).contains("寒假阅读书单"));
        assertTrue(shown(first).contains("新学期学习计划怎么做"));
        // Clicking the second category in the strip must move the inner pager to page 1.
        row(news.findViewById(R.id.recyclerView_cat), 1).findViewById(R.id.tv).performClick();
        assertEquals(1, pages.getCurrentItem());
        RecyclerView second = ((FragmentPagerAdapter) pages.getAdapter()).getItem(1).getView().findViewById(R.id.recyclerView);
        waitFor(() -> shown(second).contains("小升初时间表"));

        // Records the current like count so the next wait can expect it plus one. For example, "5"
        // must become "6".
        String likes = texts(row(first, 0).findViewById(R.id.tv_zan_count)).get(0);
        row(first, 0).findViewById(R.id.iv_zan).performClick();
        waitFor(() -> texts(row(first, 0).findViewById(R.id.tv_zan_count)).get(0).equals("" + (Integer.parseInt(likes) + 1)));
        row(first, 0).findViewById(R.id.tv_focus).performClick();
        waitFor(() -> texts(row(first, 0).findViewById(R.id.tv_focus)).get(0).equals("已关注"));
        row(first, 0).findViewById(R.id.tv_favorite).performClick();
        waitFor(() -> texts(row(first, 0).findViewById(R.id.tv_favorite)).get(0).equals(main.getString(R.string.has_favorite)));
        // The first row is news 2, which the share link below also shows. Each action must leave
        // its mark in backend.state, not just change the label.
        assertTrue(backend.state.has("newsLike", user, 2) && backend.state.has("follow", user, 4) && backend.state.has("newsCollect", user, 2));
        row(first, 0).findViewById(R.id.tv_share).performClick();
        // The shared text is the title, a newline and the content page URL for id 2, without a
        // user_id.
        assertTrue(sharedText(main).matches("寒假阅读书单\nhttp://.*/web/InformationContent.html\\?id=2"));
        row(first, 0).performClick();
        // Opening the row adds the viewer's user_id ahead of the news id.
        assertTrue(openedUrl(main).endsWith("/web/InformationContent.html?user_id=" + user + "&id=2"));
    }

    @Test
    public void publishedNewsWithCategoryCoverAndRegionListsInMyPublished() {
        String user = newUser(1);
        MainActivity main = openTab(user, 2);
        page(main, 2).getView().findViewById(R.id.btn_upload).performClick();
        UploadInformationActivity upload = follow(main, UploadInformationActivity.class);
        // The category label starts on "教育资讯" once the categories have loaded. Picking earlier
        // would find no list.
        waitFor(() -> texts(upload.findViewById(R.id.tv_choose_cat)).contains("教育资讯"));
        String title = setText(upload, R.id.et_name, "期末复习建议");
        setText(upload, R.id.et_content, "先做错题。");
        upload.findViewById(R.id.ll_choose_cat).performClick();
        ListView cats = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.listview);
        // Picking position 1 in the popup list selects "升学指南". The saved row later holds that as
        // cat 2.
        cats.performItemClick(cats.getAdapter().getView(1, null, cats), 1, 1);
        assertEquals("升学指南", texts(upload.findViewById(R.id.tv_choose_cat)).get(0));
        pickPicture(upload, R.id.iv_addImage);
        // The picked picture is stored in the activity's private "image" field, and only a
        // non-null value lets publishing pass the cover check.
        waitFor(() -> ReflectionHelpers.getField(upload, "image") != null);

        upload.findViewById(R.id.tv_choose_address).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).isEmpty());
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Setting the first NumberPicker to 2 and confirming must fill in "江苏省 南京市", as the wait
        // below checks.
        all(picker.getWindow().getDecorView(), NumberPicker.class).get(0).setValue(2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(upload.findViewById(R.id.tv_choose_address)).contains("江苏省 南京市"));

        upload.findViewById(R.id.tv_upload).performClick();
        waitFor(upload::isFinishing);
        assertEquals("发布成功", lastToast());
        JsonObject row = backend.state.find("news", "title", title);
        // row.get("cat") is appended as a JsonElement, so it prints 2 only if cat is stored as a
        // number. A string would print with quotes.
        assertEquals(user + " 2 先做错题。 江苏省 南京市", row.get("user_id").getAsString() + " " + row.get("cat") + " " + row.get("content").getAsString()
                + " " + row.get("province").getAsString() + " " + row.get("city").getAsString());
        // The uploaded cover is saved under "files/", not as the local path picked.
        assertTrue(row.get("image").getAsString().startsWith("files/"));
        RecyclerView mine = Robolectric.setupActivity(MyPublishActivity.class).findViewById(R.id.recyclerView);
        waitFor(() -> shown(mine).contains(title));
        // Besides the title, the row must show the published status text.
        assertTrue(shown(mine).contains("已发布"));
    }

    @Test
    public void publishingAsksForTitleContentAndCoverInTurn() {
        newUser(1);
        UploadInformationActivity upload = Robolectric.setupActivity(UploadInformationActivity.class);
        waitFor(() -> texts(upload.findViewById(R.id.tv_choose_cat)).contains("教育资讯"));
        // The three clicks show the check order: title, then content, then cover, each only once
        // the earlier field is filled.
        upload.findViewById(R.id.tv_upload).performClick();
        assertEquals("请输入标题", lastToast());
        setText(upload, R.id.et_name, "标题");
        upload.findViewById(R.id.tv_upload).performClick();
        assertEquals("请输入发布的内容", lastToast());
        setText(upload, R.id.et_content, "内容");
        upload.findViewById(R.id.tv_upload).performClick();
        assertEquals("请上传封面图片", lastToast());
    }

    @Test
    public void publishingBeforeTheCategoriesHaveLoadedAsksForOne() {
        newUser(1);
        // Holding the backend.state lock for the whole test holds back any backend work that needs
        // the same lock. The category is still unset when publish is clicked, and that check fires
        // even though the content is also empty.
        synchronized (backend.state) {
            UploadInformationActivity upload = Robolectric.setupActivity(UploadInformationActivity.class);
            setText(upload, R.id.et_name, "标题");
            upload.findViewById(R.id.tv_upload).performClick();
            assertEquals("请选择分类", lastToast());
        }
    }

    /** Clicks the me tab's published items entry once the user's profile shows it. */
    private static MainActivity myPublished(String user) {
        // Tab 5 is the me tab.
        MainActivity main = openTab(user, 5);
        View me = page(main, 5).getView();
        // The entry is shown only after the profile loads, so clicking earlier could hit a hidden
        // view.
        waitFor(() -> me.findViewById(R.id.ll_my_information).getVisibility() == View.VISIBLE);
        me.findViewById(R.id.ll_my_information).performClick();
        return main;
    }

    @Test
    public void myPublishedOpensByRoleAndTeachersSeeNewsAndVideoTabs() {
        // User 1 gets the plain list screen, while user 3 gets the teacher screen with tabs.
        assertEquals(MyPublishActivity.class.getName(), nextStarted(myPublished("1")));
        MyPublishTeacherActivity mine = follow(myPublished("3"), MyPublishTeacherActivity.class);
        RecyclerView list = mine.findViewById(R.id.recyclerView);
        waitFor(() -> shown(list).contains("中考改革解读"));
        assertEquals("中考改革解读", texts(row(list, 0)).get(0));
        // Row 0 is the item still under review, and the list also holds a published one.
        assertTrue(texts(row(list, 0)).contains("审核中") && shown(list).contains("已发布"));
        row(list, 0).performClick();
        assertTrue(openedUrl(mine).endsWith("/web/InformationContent.html?user_id=3&id=4"));
        // Switching to the short video tab reloads the same RecyclerView with video items.
        mine.findViewById(R.id.tv_tab_short_video).performClick();
        waitFor(() -> shown(list).contains("一分钟学会通分"));
    }

    @Test
    public void favouriteNewsCardListsFavouritedNewsAndOpensThem() {
        String user = newUser(1);
        // Seeds the favourite directly so the favourites list has news 3 to show.
        mark("newsCollect", user, 3);
        FavoriteTypeActivity favorites = Robolectric.setupActivity(FavoriteTypeActivity.class);
        favorites.findViewById(R.id.cv_5).performClick();
        InformationFavoriteActivity list = follow(favorites, InformationFavoriteActivity.class);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor(() -> shown(rows).contains("小升初时间表"));
        row(rows, 0).performClick();
        assertTrue(openedUrl(list).endsWith("/web/InformationContent.html?user_id=" + user + "&id=3"));
    }

    @Test
    public void myDynamicsPagePostsADynamicWithAPicture() {
        // A role-3 user is logged in for the dynamics page.
        String user = newUser(3);
        WebViewActivity web = webPage("http://www.host.example/yizhuangyuanvue/#/MyDynamics", "我的动态");
        // The web screen picks its buttons from the page title: "我的动态" hides share, and the
        // invitation page hides send dynamics.
        assertEquals(View.GONE, web.findViewById(R.id.tv_share).getVisibility());
        web.findViewById(R.id.tv_send_dynamics).performClick();
        SendDynamicsActivity send = follow(web, SendDynamicsActivity.class);
        // Sending with no content is refused before any picture or text is given.
        send.findViewById(R.id.tv_send).performClick();
        assertEquals("请输入内容", lastToast());
        pickPicture(send, R.id.iv_choose_image);
        waitFor(() -> ReflectionHelpers.getField(send, "image") != null);
        String text = setText(send, R.id.et_content, "今天的课堂很精彩");
        send.findViewById(R.id.tv_send).performClick();
        waitFor(send::isFinishing);
        assertEquals("发布成功", lastToast());
        JsonObject row = backend.state.find("dynamics", "content", text);
        assertEquals(user, row.get("user_id").getAsString());
        // The saved img must be exactly the value the screen stored after the picture was handled.
        assertEquals(ReflectionHelpers.getField(send, "image"), row.get("img").getAsString());
    }

    @Test
    public void invitationPageSharesTheInvitationTextWithItsUrl() {
        login("3");
        WebViewActivity web = webPage("http://www.host.example/web/invitation.html", "我的邀请码");
        assertEquals(View.GONE, web.findViewById(R.id.tv_send_dynamics).getVisibility());
        web.findViewById(R.id.tv_share).performClick();
        // The share text is a fixed invitation line, a newline, then the page URL with the
        // logged-in user's id.
        assertEquals("下载知行课堂APP，随时随地学习。注册时填写我的邀请码哦～\nhttp://www.host.example/web/invitation.html?user_id=3", sharedText(web));
    }
}
