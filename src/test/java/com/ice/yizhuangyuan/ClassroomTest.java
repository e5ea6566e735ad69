/*
 * Drives the main activity's classroom tab (position 1 of its pager) in Robolectric against the
 * stub back-end, as user "1" in most tests, and checks what the tab shows and where its taps lead.
 * The tests cover the city picker, the grade popup and category strip, the category pages and
 * their lists, banners, search and the course page. Each helper idles the main looper until the
 * HTTP-fed state it needs has arrived. The helper classroom() must run before page(), which reads
 * the inner pager's adapter. Rows are read through row(), which lays a list out so that its view
 * holders exist.
 */
package com.ice.yizhuangyuan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ice.yizhuangyuan.fragment.ClassRoomFragment;
import com.ice.yizhuangyuan.utils.AndroidInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClassroomTest extends AppTest {

    /** The classroom tab once its grades and categories have loaded. */
    private static View classroom(MainActivity main) {
        // The view comes from whatever getItem(1) returns, so this works only when the adapter
        // hands back the fragment the pager already attached; a fresh instance would have no view.
        View room = ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter()).getItem(1).getView();
        // The inner pager gets its adapter only after the grades and categories have loaded, so
        // waiting for it marks the tab as ready.
        waitFor(() -> ((ViewPager) room.findViewById(R.id.viewPager)).getAdapter() != null);
        return room;
    }

    /** A page of the classroom's pager once its list has rows. */
    private static View page(View room, int index, int listId) {
        Fragment page = ((FragmentPagerAdapter) ((ViewPager) room.findViewById(R.id.viewPager)).getAdapter()).getItem(index);
        // The view is null-checked first because the page fragment may not be created yet; the
        // list's rows arrive later, over HTTP.
        waitFor(() -> page.getView() != null && ((RecyclerView) page.getView().findViewById(listId)).getAdapter().getItemCount() > 0);
        return page.getView();
    }

    /** The titles the rows of a course list show. */
    private static List<String> titles(View parent, int listId) {
        RecyclerView list = parent.findViewById(listId);
        List<String> titles = new ArrayList<>();
        // Each row is fetched through row(), which measures and lays out the list before looking
        // up the holder at that position.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.add(((TextView) row(list, i).findViewById(R.id.tv_title)).getText().toString());
        return titles;
    }


    @Test
    public void theLocationFixAndThePickerSetTheCityTheListsUse() {
        // The location the app takes is set through these two properties; the finally block clears
        // them so later tests start without a location.
        System.setProperty("location.province", "上海市");
        System.setProperty("location.city", "上海市");
        try {
            MainActivity main = openTab("1", 1);
            View room = classroom(main);
            assertEquals("上海市 上海市", text(room, R.id.tv_city));
            View jingxuan = page(room, 0, R.id.recyclerView_zhuanti);
            assertEquals(Arrays.asList("小学语文阅读", "小学数学应用题"), titles(jingxuan, R.id.recyclerView_zhuanti));

            room.findViewById(R.id.tv_city).performClick();
            // The picker is ready only once its dialog holds both NumberPickers: the first lists
            // provinces and the second lists cities.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).size() == 2);
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            List<NumberPicker> wheels = all(picker.getWindow().getDecorView(), NumberPicker.class);
            NumberPicker provinces = wheels.get(0), cities = wheels.get(1);
            // NumberPicker.setValue does not notify its listener, so the change listener is called
            // directly (old 0, new 2); this lets the city wheel refill for province 2 before city
            // 1 is chosen, giving "江苏省 苏州市".
            provinces.setValue(2);
            shadowOf(provinces).getOnValueChangeListener().onValueChange(provinces, 0, 2);
            cities.setValue(1);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Confirming reloads the lists for the new city: the jingxuan list drops from two rows
            // for 上海市 to one for 苏州市.
            waitFor(() -> ((RecyclerView) jingxuan.findViewById(R.id.recyclerView_zhuanti)).getAdapter().getItemCount() == 1);
            assertEquals("江苏省 苏州市", text(room, R.id.tv_city));
            // The activity keeps the chosen city, and this is the value the lists are requested
            // with.
            assertEquals("苏州市", main.getCity());
        } finally {
            System.clearProperty("location.province");
            System.clearProperty("location.city");
        }
    }

    @Test
    public void aGradeChosenInThePopupGivesItsCategoriesPages() {
        View room = classroom(openTab("1", 1));
        RecyclerView strip = room.findViewById(R.id.recyclerView_cat);
        assertEquals("小学", text(room, R.id.tv_grade));
        assertEquals(Arrays.asList("精选", "语文", "数学", "英语", "大众讲堂"), stripTexts(strip));

        room.findViewById(R.id.ll_choose_grade).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        GridView grades = popup.getContentView().findViewById(R.id.popup_gv_grade);
        // The grid item is clicked at position 1 with id 1, using a view inflated just for the
        // call; the choice takes effect only after popup_btn_ok.
        grades.performItemClick(grades.getAdapter().getView(1, null, grades), 1, 1);
        popup.getContentView().findViewById(R.id.popup_btn_ok).performClick();
        // Choosing 初中 shrinks the strip from five categories to four, which is what the wait
        // detects.
        waitFor(() -> strip.getAdapter().getItemCount() == 4);
        assertEquals("初中", text(room, R.id.tv_grade));
        assertEquals(Arrays.asList("精选", "数学", "物理", "大众讲堂"), stripTexts(strip));
        // The inner pager keeps one page per strip category.
        assertEquals(4, ((ViewPager) room.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    private static List<String> stripTexts(RecyclerView strip) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < strip.getAdapter().getItemCount(); i++) texts.add(text(row(strip, i), R.id.tv));
        return texts;
    }

    @Test
    public void theSelectedPageShowsTheBannerSeriesAndTopicsAndTheirMoreLists() {
        MainActivity main = openTab("1", 1);
        View jingxuan = page(classroom(main), 0, R.id.recyclerView_xilie);
        assertEquals(Arrays.asList("小学数学思维训练", "初中物理实验"), titles(jingxuan, R.id.recyclerView_xilie));
        assertEquals(Arrays.asList("小学语文阅读"), titles(jingxuan, R.id.recyclerView_zhuanti));
        // The banner's first ViewPager in tree order is the pager holding its slides.
        ViewPager banner = all(jingxuan.findViewById(R.id.banner), ViewPager.class).get(0);
        assertEquals(2, banner.getAdapter().getCount());
        ((View) banner.getAdapter().instantiateItem(banner, 0)).performClick();
        assertEquals("http://127.0.0.1:" + backend.port() + "/files/ad.html", shadowOf(main).getNextStartedActivity().getStringExtra("url"));

        jingxuan.findViewById(R.id.tv_zhuanti_more).performClick();
        // The 更多 link leads to a separate activity, which is checked to be CourseMoreListActivity
        // before it is built.
        CourseMoreListActivity more = follow(main, CourseMoreListActivity.class);
        waitFor(() -> ((RecyclerView) more.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        assertEquals("专题课堂", text(more.getWindow().getDecorView(), R.id.tv_title));
        assertEquals(Arrays.asList("小学语文阅读"), titles(more.getWindow().getDecorView(), R.id.recyclerView));
        row(more.findViewById(R.id.recyclerView), 0).performClick();
        assertEquals(CourseContentActivity.class.getName(), nextStarted(more));
    }

    @Test
    public void thePublicLecturesAndACategoryPageListTheirCoursesAndRefreshOnAPull() {
        View room = classroom(openTab("1", 1));
        RecyclerView strip = room.findViewById(R.id.recyclerView_cat);
        // Strip row 4 is 大众讲堂; tapping it moves the inner pager to page 4, whose four lists are
        // compared by their first titles.
        row(strip, 4).performClick();
        View dazhong = page(room, 4, R.id.recyclerView_qita);
        assertEquals(Arrays.asList("家庭理财入门", "四季养生", "亲子沟通", "书法欣赏"), Arrays.asList(titles(dazhong, R.id.recyclerView_caifu).get(0),
                titles(dazhong, R.id.recyclerView_yangsheng).get(0), titles(dazhong, R.id.recyclerView_jiating).get(0), titles(dazhong, R.id.recyclerView_qita).get(0)));

        // Strip row 2 is 数学, so page 2 lists only that subject's courses.
        row(strip, 2).performClick();
        View maths = page(room, 2, R.id.recyclerView);
        assertEquals(Arrays.asList("小学数学思维训练"), titles(maths, R.id.recyclerView));
        // Course 1 is deep-copied so that changing the id to 9001 and the title leaves the
        // original row untouched; the finally block removes the copy so other tests see the stub's
        // own data.
        JsonObject added = backend.state.find("courses", "id", 1).deepCopy();
        added.addProperty("id", 9001);
        added.addProperty("title", "新上的数学课");
        backend.state.table("courses").add(added);
        try {
            View refresh = maths.findViewById(R.id.refreshLayout);
            // The pull is faked by a DOWN at y 0, then a MOVE and an UP at y 1000, a 1000-pixel
            // drag down that sets off the refresh layout's reload.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
                refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, action == MotionEvent.ACTION_DOWN ? 0 : 1000, 0));
            waitFor(() -> ((RecyclerView) maths.findViewById(R.id.recyclerView)).getAdapter().getItemCount() == 2);
            assertEquals(Arrays.asList("小学数学思维训练", "新上的数学课"), titles(maths, R.id.recyclerView));
        } finally {
            backend.state.table("courses").remove(added);
        }
    }

    @Test
    public void aCourseOpensFromItsRowAndIsSharedAndBought() {
        MainActivity main = openTab("1", 1);
        View jingxuan = page(classroom(main), 0, R.id.recyclerView_xilie);
        row(jingxuan.findViewById(R.id.recyclerView_xilie), 0).performClick();
        CourseContentActivity course = follow(main, CourseContentActivity.class);
        // The webView id may name a container, so the first WebView in its tree is taken.
        WebView web = all(course.findViewById(R.id.webView), WebView.class).get(0);
        // Row 0 of the xilie list is course 1, and the page loads with that id and the logged-in
        // user's id.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/yizhuangyuanvue/#/CourseContent?id=1&user_id=1"));

        course.findViewById(R.id.iv_share).performClick();
        // Sharing starts a chooser; the actual share intent rides inside it as EXTRA_INTENT, with
        // the text being the title, a newline, then a link.
        Intent share = shadowOf(course).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("小学数学思维训练\nhttp://"));

        ((AndroidInterface) shadowOf(web).getJavascriptInterface("app")).openOkOrderActivity("1");
        waitFor(() -> true);
        assertEquals(OkOrderActivity.class.getName(), nextStarted(course));
    }

    @Test
    public void searchListsTheMatchingCoursesAndAnEmptyKeywordAsksForOne() {
        MainActivity main = openTab("1", 1);
        classroom(main).findViewById(R.id.iv_search).performClick();
        SearchActivity search = follow(main, SearchActivity.class);
        ((EditText) search.findViewById(R.id.et_keyword)).setText("物理");
        search.findViewById(R.id.tv_search).performClick();
        waitFor(() -> ((RecyclerView) search.findViewById(R.id.recyclerView)).getAdapter().getItemCount() > 0);
        assertEquals(Arrays.asList("初中物理实验"), titles(search.getWindow().getDecorView(), R.id.recyclerView));
        row(search.findViewById(R.id.recyclerView), 0).performClick();
        CourseContentActivity course = follow(search, CourseContentActivity.class);
        // 初中物理实验 is course 3, so the opened page carries id=3.
        assertTrue(shadowOf(all(course.findViewById(R.id.webView), WebView.class).get(0)).getLastLoadedUrl().endsWith("CourseContent?id=3&user_id=1"));

        ((EditText) search.findViewById(R.id.et_keyword)).setText("");
        // With an empty keyword no request is made: a toast asks for one and the list stays empty.
        search.findViewById(R.id.tv_search).performClick();
        assertEquals("请输入关键字", lastToast());
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void onlineConsultationOpensItsPageForTheUser() {
        MainActivity main = openTab("1", 1);
        page(classroom(main), 0, R.id.recyclerView_xilie).findViewById(R.id.cardView_onlineChat).performClick();
        WebViewActivity web = follow(main, WebViewActivity.class);
        assertTrue(shadowOf(all(web.findViewById(R.id.webView), WebView.class).get(0)).getLastLoadedUrl().endsWith("/web/online_zixun.html?user_id=1"));
    }

    @Test
    public void theCoursePageLoadsOverHttpsAndKeepsItsCourseWhenTheSystemRestoresIt() throws Exception {
        login("1");
        SearchActivity from = Robolectric.setupActivity(SearchActivity.class);
        CourseContentActivity.Companion.open(from, 3, "初中物理实验");
        Intent intent = shadowOf(from).getNextStartedActivity();
        // With courseId zeroed, the id 3 in the loaded URL can only come from the intent built
        // above.
        setStatic(CourseContentActivity.class, "courseId", 0); // a new process starts from the defaults
        CourseContentActivity course = Robolectric.buildActivity(CourseContentActivity.class, intent).setup().get();
        // The page is loaded from a fixed https host rather than from the stub's base URL.
        assertEquals("https://www.course-host.example/yizhuangyuanvue/#/CourseContent?id=3&user_id=1",
                shadowOf(all(course.findViewById(R.id.webView), WebView.class).get(0)).getLastLoadedUrl());
    }

    @Test
    public void courseEvaluateOpensItself() {
        SearchActivity from = Robolectric.setupActivity(SearchActivity.class);
        // The companion's open both stores the id, read back through getId, and starts the
        // activity.
        CourseEvaluateActivity.Companion.open(from, 7);
        assertEquals(CourseEvaluateActivity.class.getName(), nextStarted(from));
        assertEquals(7, CourseEvaluateActivity.Companion.getId());
    }

    /**
     * Collects in depth-first, pre-order order, so get(0) is the first match in the tree; a
     * matching view's own children are not searched.
     */
    private static <T> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) found.add(type.cast(view));
        else if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }
}
