/*
 * Drives the question-bank tab of MainActivity, the test and test-point pages and the favourites
 * lists through Robolectric against the fake backend. bank opens tab 0 and stores the activity in
 * main; choose switches the filter mode and stage; tree picks a subject and waits until no request
 * is left; chapter and openTest chain these to reach a chapter's tests. Views are found by their
 * visible text with click and find. Favourites are seeded with mark and checked with
 * backend.state.has, under kind collect0 for tests and collect1 for test points.
 */
package com.ice.yizhuangyuan;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ice.yizhuangyuan.fragment.MainChildFragment;
import com.ice.yizhuangyuan.fragment.MainFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuestionBankTest extends AppTest {
    /**
     * Set by bank; later steps follow the activities that main started, so bank must run first.
     */
    private MainActivity main;

    /** A new student like user 1 (copied): favourites and comments of its own. */
    private static String newUser() {
        // Copies user 1 with a new id and mobile but does not log in; callers pass the returned id
        // to bank or meTab.
        synchronized (backend.state) {
            JsonObject u = backend.state.user(1).deepCopy();
            int id = backend.state.nextId++;
            u.addProperty("user_id", id);
            u.addProperty("mobile", "1390000" + id);
            backend.state.table("users").add(u);
            return "" + id;
        }
    }

    /**
     * Each mark is stored as "user:id", for example "120:101".
     */
    private static void mark(String kind, String user, int id) {
        synchronized (backend.state) {
            backend.state.marks(kind).add(user + ":" + id);
        }
    }

    /** Clicks the view showing the text (or its nearest clickable parent), once it shows. */
    private static void click(View root, String text) {
        // An array lets the lambda hand back the view it found.
        View[] found = new View[1];
        waitFor(() -> (found[0] = find(root, text)) != null);
        View v = found[0];
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, String text) {
        // Hidden or gone subtrees are skipped, so a text that is not on screen never matches.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        // Searches depth first in child order and returns the first match.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }


    private static String shared(Activity a) {
        // Sharing starts a chooser; the share intent inside it holds the text. This reads and uses
        // up the next started activity.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The question bank: MainActivity's first tab, as the user sees it. */
    private MainFragment bank(String user) {
        main = openTab(user, 0);
        return (MainFragment) ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter()).getItem(0);
    }

    /** The chapter tree of the subject tab, once every request has answered: the page loads its chapters twice. */
    private static RecyclerView tree(MainFragment bank, String subject) {
        ViewPager pager = bank.getContentView().findViewById(R.id.viewPager);
        click(bank.getContentView().findViewById(R.id.recyclerView), subject);
        // The page loads its chapters twice, so waiting for some text could catch the first load;
        // instead this waits until OkGo's dispatcher has no running or queued calls.
        okhttp3.Dispatcher requests = com.lzy.okgo.OkGo.getInstance().client.dispatcher();
        waitFor(() -> requests.runningCallsCount() + requests.queuedCallsCount() == 0);
        // The chapter tree lives in the pager's current page.
        return ((MainChildFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem())).getContentView().findViewById(R.id.xrv_tree);
    }

    /** Picks a mode (0 题型, 1 考点) and a stage (0 小学, 1 初中, 2 高中) in the filter popup. */
    private static void choose(MainFragment bank, int type, int grade) {
        ViewPager pager = bank.getContentView().findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter() != null);
        // Confirming the filter replaces the pager's adapter; the old one is kept so the wait
        // below can see the change.
        PagerAdapter before = pager.getAdapter();
        bank.getContentView().findViewById(R.id.ll_choose_type).performClick();
        View popup = bank.getPopupWindow().getContentView();
        ((GridView) popup.findViewById(R.id.popup_gv_type)).performItemClick(null, type, type);
        ((GridView) popup.findViewById(R.id.popup_gv_grade)).performItemClick(null, grade, grade);
        popup.findViewById(R.id.popup_btn_ok).performClick();
        waitFor(() -> pager.getAdapter() != before);
    }

    /** Taps 数学 › 第一章 › 1.1 整数 in the question bank's current mode. */
    private static void chapter(MainFragment bank) {
        RecyclerView tree = tree(bank, "数学");
        click(tree, "第一章 数与代数");
        click(tree, "1.1 整数");
    }

    /** The first test of 数学 › 1.1 整数 (test 101), opened from its chapter's list. */
    private ActivityController<TestContentActivity> openTest(String user) {
        chapter(bank(user));
        TestListActivity list = follow(main, TestListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getChildCount() > 0);
        rows.getChildAt(0).performClick();
        // Builds the test page from the intent the first row started and returns its controller,
        // so callers can pause and resume it.
        return Robolectric.buildActivity(TestContentActivity.class, shadowOf(list).getNextStartedActivity()).setup();
    }

    /** MeFragment → 我的收藏 → the card's favourites. */
    private static <T extends Activity> T favourites(String user, int card, Class<T> type) {
        View me = meTab(user);
        me.findViewById(R.id.ll_favorite).performClick();
        FavoriteTypeActivity types = follow((Activity) me.getContext(), FavoriteTypeActivity.class);
        types.findViewById(card).performClick();
        return follow(types, type);
    }

    @Test
    public void chaptersOpenAndCloseAndALeafOpensItsOwnTestsAfterACollapse() {
        RecyclerView tree = tree(bank("1"), "数学");
        click(tree, "第一章 数与代数");
        waitFor(() -> texts(tree).contains("1.2 分数"));
        // Sections are expected in this order, 1.2 above 1.1.
        assertTrue(texts(tree).indexOf("1.2 分数") < texts(tree).indexOf("1.1 整数"));
        click(tree, "第一章 数与代数");
        // A second click on the chapter collapses it again.
        waitFor(() -> !texts(tree).contains("1.2 分数"));
        click(tree, "第二章 图形");
        click(tree, "2.1 三角形");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TestListActivity.class.getName(), next.getComponent().getClassName());
        // The leaf opens the test list with its own id, 5, even after the earlier collapse.
        assertEquals(5, next.getIntExtra("id", 0));
    }

    @Test
    public void filterPopupSwitchesToTestPointsOfAnotherStage() {
        MainFragment bank = bank("1");
        // Mode 1 and stage 1: test points of 初中, whose subjects include 物理.
        choose(bank, 1, 1);
        assertEquals("考点", ((TextView) bank.getContentView().findViewById(R.id.tv_type)).getText().toString());
        assertEquals("初中", ((TextView) bank.getContentView().findViewById(R.id.tv_grade)).getText().toString());
        assertTrue(texts(bank.getContentView().findViewById(R.id.recyclerView)).contains("物理"));
        RecyclerView tree = tree(bank, "语文");
        click(tree, "第一单元 识字");
        click(tree, "1.1 拼音");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TestPointDetailActivity.class.getName(), next.getComponent().getClassName());
        // In test-point mode a leaf opens the point's detail page instead of a test list.
        assertEquals(7, next.getIntExtra("id", 0));
    }

    @Test
    public void chapterTestsByTypeToggleFavouriteAndShare() {
        String user = newUser();
        chapter(bank(user));
        TestListActivity list = follow(main, TestListActivity.class);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Two rows for the first type, 选择题.
        waitFor(() -> rows.getChildCount() == 2);
        assertEquals("选择题", text(list, R.id.tv_type));
        assertTrue(shadowOf((WebView) rows.getChildAt(1).findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.endsWith("最小的两位数是？</p><p>A. 10 B. 11</p>"));
        rows.getChildAt(0).findViewById(R.id.ll_favorite).performClick();
        waitFor(() -> "★".equals(((TextView) rows.getChildAt(0).findViewById(R.id.tv_favorite)).getText().toString()));
        // Favouriting sets collect0 for test 101; the second click clears it.
        assertTrue(backend.state.has("collect0", user, 101));
        rows.getChildAt(0).findViewById(R.id.ll_favorite).performClick();
        waitFor(() -> "☆".equals(((TextView) rows.getChildAt(0).findViewById(R.id.tv_favorite)).getText().toString()));
        assertFalse(backend.state.has("collect0", user, 101));
        rows.getChildAt(0).findViewById(R.id.ll_share).performClick();
        // The share text ends with the test's web page, id 101.
        assertTrue(shared(list).endsWith("/web/TestContent.html?id=101"));

        list.findViewById(R.id.ll_type).performClick();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("填空题", text(list, R.id.tv_type));
        assertEquals("3", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_read_count)).getText().toString());
    }

    @Test
    public void testShowsQuestionCommentsAndVideoAndFavouritesSharesCopiesTheLinkAndOpensComment() {
        String user = newUser();
        TestContentActivity test = openTest(user).get();
        // Waits for both the comment list and the analysis page, which arrive in separate replies.
        waitFor(() -> texts(test.findViewById(R.id.recyclerView)).contains("讲得很清楚") && shadowOf((WebView) test.findViewById(R.id.webView_analysis)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((WebView) test.findViewById(R.id.webView_content)).getLastLoadDataWithBaseURL().data.contains("12 + 30 = ?"));
        assertTrue(shadowOf((WebView) test.findViewById(R.id.webView_analysis)).getLastLoadDataWithBaseURL().data.contains("答案：A"));
        test.findViewById(R.id.cv_float).performClick();
        // The floating button shows the video player.
        assertEquals(View.VISIBLE, test.findViewById(R.id.videoplayer).getVisibility());

        test.findViewById(R.id.ll_favorite).performClick();
        waitFor(() -> "★".equals(text(test, R.id.tv_favorite)));
        assertTrue(backend.state.has("collect0", user, 101));
        test.findViewById(R.id.ll_link).performClick();
        // Copying the link toasts at once, without waiting for a request.
        assertEquals("复制成功", lastToast());
        ClipboardManager clip = (ClipboardManager) test.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/web/TestContent.html?id=101"));
        test.findViewById(R.id.ll_share).performClick();
        String share = shared(test);
        // The shared text starts with the number 1、 and holds the question.
        assertTrue(share.startsWith("1、") && share.contains("12 + 30 = ?"));
        test.findViewById(R.id.ll_evaluate).performClick();
        Intent next = shadowOf(test).getNextStartedActivity();
        assertEquals(EvaluateActivity.class.getName(), next.getComponent().getClassName());
        // The comment screen gets the test's id, 101.
        assertEquals(101, next.getIntExtra("id", 0));
    }

    @Test
    public void testPointShowsTextVideoAndCommentsAndFavouritesSharesAndOpensComment() {
        String user = newUser();
        MainFragment bank = bank(user);
        // Mode 1 and stage 0, so the same chapter path leads to a test point rather than a test
        // list.
        choose(bank, 1, 0);
        chapter(bank);
        TestPointDetailActivity point = follow(main, TestPointDetailActivity.class);
        waitFor(() -> texts(point.findViewById(R.id.recyclerView)).contains("记住零也是整数") && shadowOf((WebView) point.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf((WebView) point.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("整数包括正整数"));
        assertEquals(View.VISIBLE, point.findViewById(R.id.cv_float).getVisibility());

        point.findViewById(R.id.ll_favorite).performClick();
        waitFor(() -> "★".equals(text(point, R.id.tv_favorite)));
        // Test points are favourited under collect1, here point 201.
        assertTrue(backend.state.has("collect1", user, 201));
        point.findViewById(R.id.ll_share).performClick();
        assertTrue(shared(point).startsWith("整数包括正整数、零和负整数。"));
        point.findViewById(R.id.ll_evaluate).performClick();
        assertEquals(201, shadowOf(point).getNextStartedActivity().getIntExtra("id", 0));
    }

    @Test
    public void testPointInfoReplyKeepsTheComments() {
        login("1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestPointDetailActivity.class).putExtra("id", 2);
        // created only: the info reply alone arrives, as when it comes after the comment list's
        TestPointDetailActivity point = Robolectric.buildActivity(TestPointDetailActivity.class, intent).create().get();
        waitFor(() -> shadowOf((WebView) point.findViewById(R.id.webView)).getLastLoadDataWithBaseURL() != null);
        // The comment adapter must still hold items after the info reply is applied.
        assertTrue(point.getEvaluateAdapter().getItemCount() > 0);
    }

    @Test
    public void questionAndTestPointTextsReachTheirPagesAsUtf8Html() {
        login("1");
        TestContentActivity test = Robolectric.buildActivity(TestContentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TestContentActivity.class).putExtra("id", 104)).setup().get();
        TestPointDetailActivity point = Robolectric.buildActivity(TestPointDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TestPointDetailActivity.class).putExtra("id", 2)).setup().get();
        // Each page lines up with its expected text at the same index.
        WebView[] pages = {test.findViewById(R.id.webView_content), test.findViewById(R.id.webView_analysis), point.findViewById(R.id.webView)};
        String[] texts = {"<p>1/2 和 2/4 哪个大？</p><p>A. 一样大 B. 1/2</p>", "<p>答案：A</p>", "<p>整数包括正整数、零和负整数。</p>"};
        for (int i = 0; i < pages.length; i++) {
            WebView page = pages[i];
            waitFor(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
            // Every page gets its HTML with the utf-8 encoding.
            assertEquals("utf-8", shadowOf(page).getLastLoadDataWithBaseURL().encoding);
            assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.endsWith(texts[i]));
        }
    }

    @Test
    public void commentIsRefusedBlankThenPostedAndShownOnTheTest() {
        String user = newUser();
        ActivityController<TestContentActivity> test = openTest(user);
        View evaluate = test.get().findViewById(R.id.ll_evaluate);
        // Clicking before the listener is attached would do nothing, so the test waits for it.
        waitFor(evaluate::hasOnClickListeners);
        evaluate.performClick();
        EvaluateActivity form = follow(test.get(), EvaluateActivity.class);
        // A blank comment is refused with a toast before any request.
        form.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入内容", lastToast());
        ((EditText) form.findViewById(R.id.et_content)).setText("第" + user + "条评论");
        form.findViewById(R.id.btn_save).performClick();
        waitFor(form::isFinishing);
        assertEquals("发布成功", lastToast());
        // Pausing and resuming makes the test page fetch its comments again, so the new one shows.
        test.pause().resume();
        waitFor(() -> texts(test.get().findViewById(R.id.recyclerView)).contains("第" + user + "条评论"));
    }

    @Test
    public void favouriteTestsOpenAndUnfavourite() {
        String user = newUser();
        // Two favourite tests, 101 and 104, give two rows.
        mark("collect0", user, 101);
        mark("collect0", user, 104);
        StudyCenterTestFavoriteActivity favs = favourites(user, R.id.cv_1, StudyCenterTestFavoriteActivity.class);
        RecyclerView rows = favs.findViewById(R.id.recyclerView);
        waitFor(() -> rows.getChildCount() == 2);
        rows.getChildAt(0).performClick();
        // The first row is test 101.
        assertEquals(101, shadowOf(favs).getNextStartedActivity().getIntExtra("id", 0));
        rows.getChildAt(0).findViewById(R.id.ll_favorite).performClick();
        // Unfavouriting removes the row from the list.
        waitFor(() -> rows.getChildCount() == 1);
        assertFalse(backend.state.has("collect0", user, 101));
    }

    @Test
    public void favouriteTestPointsOpenAndUnfavourite() {
        String user = newUser();
        mark("collect1", user, 201);
        StudyCenterTestPointFavoriteActivity favs = favourites(user, R.id.cv_2, StudyCenterTestPointFavoriteActivity.class);
        RecyclerView rows = favs.findViewById(R.id.recyclerView);
        waitFor(() -> texts(rows).contains("整数的认识"));
        rows.getChildAt(0).performClick();
        Intent next = shadowOf(favs).getNextStartedActivity();
        assertEquals(TestPointDetailActivity.class.getName(), next.getComponent().getClassName());
        // The favourite was stored as 201, yet the row opens the detail page with id 2.
        assertEquals(2, next.getIntExtra("id", 0));
        rows.getChildAt(0).findViewById(R.id.ll_favorite).performClick();
        // With its only item gone, the list shows its empty view.
        waitFor(() -> favs.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE);
        assertFalse(backend.state.has("collect1", user, 201));
    }
}
