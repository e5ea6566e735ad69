/*
 * Exercises the materials tab, page 4 of MainActivity, against the test backend: the type, grade
 * and category popup, the search drop-down, row actions and the favourites screens. testsOfMaths
 * brings a tab to the maths test papers and is the starting point of most tests. Search waits on
 * typed input, so tests advance the main Looper by 500 ms before waiting for the drop-down.
 * Favourites live in the backend tables collect2 and collect3, which tests seed with mark and
 * check with has.
 */
package com.ice.yizhuangyuan;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static com.ice.yizhuangyuan.NewsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MaterialsTest extends AppTest {

    /** Opens the materials tab as a new grade-6 student, then picks 试题 and 数学 in the type popup. */
    private static View testsOfMaths(MainActivity main) {
        // The tab first lists methods, so waiting for 作文开头方法 makes sure it has loaded before the
        // popup opens.
        Fragment data = page(main, 4);
        RecyclerView list = data.getView().findViewById(R.id.recyclerView);
        waitFor(() -> shown(list).contains("作文开头方法"));
        data.getView().findViewById(R.id.ll_choose_type).performClick();
        // The popup is read as the application's latest PopupWindow, so it has to be read right
        // after the click that shows it.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((GridView) popup.findViewById(R.id.popup_gv_type)).performItemClick(null, 1, 1);
        ((GridView) popup.findViewById(R.id.popup_gv_cat)).performItemClick(null, 1, 1);
        popup.findViewById(R.id.popup_btn_ok).performClick();
        waitFor(() -> shown(list).contains("六年级数学期中卷A"));
        return data.getView();
    }

    /**
     * Sharing a method row gives a MethodContent link by id. Under the maths filter a new grade-6
     * user sees 期中卷B but not 期末卷, and choosing 试题 shows the search bar. Favouriting row 0 stores
     * the pair (user, 303) in collect3. Sharing gives a DataTestContent link by id, while opening
     * the row adds user_id to the URL.
     */
    @Test
    public void materialsListByTypeGradeAndSubjectAndEachRowFavouritesSharesAndOpens() {
        String user = newUser(1);
        MainActivity main = openTab(user, 4);
        RecyclerView methods = page(main, 4).getView().findViewById(R.id.recyclerView);
        waitFor(() -> shown(methods).contains("作文开头方法"));
        row(methods, 0).findViewById(R.id.tv_share).performClick();
        assertTrue(sharedText(main).endsWith("/web/MethodContent.html?id=306"));
        View data = testsOfMaths(main);
        RecyclerView list = data.findViewById(R.id.recyclerView);
        assertEquals("试题", texts(data.findViewById(R.id.tv_type)).get(0));
        assertEquals(View.VISIBLE, data.findViewById(R.id.ll_search).getVisibility());
        assertTrue(shown(list).contains("六年级数学期中卷B"));
        assertFalse(shown(list).contains("六年级数学期末卷"));

        row(list, 0).findViewById(R.id.tv_favorite).performClick();
        waitFor(() -> backend.state.has("collect3", user, 303));
        row(list, 0).findViewById(R.id.tv_share).performClick();
        assertTrue(sharedText(main).endsWith("/web/DataTestContent.html?id=303"));
        row(list, 0).performClick();
        assertTrue(openedUrl(main).endsWith("DataTestContent.html?user_id=" + user + "&id=303"));
    }

    @Test
    public void searchAsYouTypeListsTheLastAnswerAndClosesOnNone() {
        MainActivity main = openTab(newUser(1), 4);
        View data = testsOfMaths(main);
        EditText search = data.findViewById(R.id.et_search);
        ListPopupWindow drop = ReflectionHelpers.getField(page(main, 4), "searchPopupWindow");
        // Both changes fall within half a second, and only the last text, 期末, is searched once 500
        // ms pass. So the drop-down holds one entry, and picking it opens id 305.
        search.setText("期中");
        search.setText("期末");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(drop::isShowing);
        assertEquals(1, drop.getListView().getAdapter().getCount());
        assertEquals("六年级数学期末卷", drop.getListView().getAdapter().getItem(0));
        drop.getListView().performItemClick(null, 0, 0);
        assertTrue(openedUrl(main).endsWith("&id=305"));

        search.setText("期中");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(drop::isShowing);
        // A search with no hits closes a drop-down that is showing, rather than showing it empty.
        search.setText("没有这题");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> !drop.isShowing());
    }

    @Test
    public void aGradePickedWithoutOkLeavesTheCategoryAndTheNextPopupShowsTheShownGrade() {
        View data = testsOfMaths(openTab(newUser(1), 4));
        data.findViewById(R.id.ll_choose_type).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        GridView cats = popup.findViewById(R.id.popup_gv_cat);
        ((GridView) popup.findViewById(R.id.popup_gv_grade)).performItemClick(null, 0, 0);
        waitFor(() -> cats.getAdapter().getCount() == 2);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        assertEquals("数学", text(data, R.id.tv_cat));

        data.findViewById(R.id.ll_choose_type).performClick();
        waitFor(() -> cats.getAdapter().getCount() == 3);
        popup.findViewById(R.id.popup_btn_ok).performClick();
        assertEquals(List.of("六年级", "数学"), List.of(text(data, R.id.tv_grade), text(data, R.id.tv_cat)));
        waitFor(() -> shown(data.findViewById(R.id.recyclerView)).contains("六年级数学期中卷A"));
    }

    @Test
    public void confirmingAGradeBeforeTheCategoriesAndTestTypesArriveKeepsTheTab() {
        String user = newUser(1);
        View data;
        // Holding backend.state's monitor while the tab opens and OK is pressed makes any backend
        // work that locks the same object wait. The choice of 试题 and grade position 5 therefore
        // lands before the categories and types arrive, and afterwards the tab must settle on 语文
        // and keep 试题.
        synchronized (backend.state) {
            data = page(openTab(user, 4), 4).getView();
            data.findViewById(R.id.ll_choose_type).performClick();
            View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
            ((GridView) popup.findViewById(R.id.popup_gv_type)).performItemClick(null, 1, 1);
            ((GridView) popup.findViewById(R.id.popup_gv_grade)).performItemClick(null, 5, 5);
            popup.findViewById(R.id.popup_btn_ok).performClick();
        }
        waitFor(() -> "语文".equals(text(data, R.id.tv_cat)));
        assertEquals("试题", text(data, R.id.tv_type));
    }

    @Test
    public void leavingWithinHalfASecondOfTypingStartsNoSearch() {
        newUser(1);
        ActivityController<MainActivity> tabs = Robolectric.buildActivity(MainActivity.class).setup();
        ((ViewPager) tabs.get().findViewById(R.id.view_pager)).setCurrentItem(4);
        ((EditText) testsOfMaths(tabs.get()).findViewById(R.id.et_search)).setText("期中");
        // The screen is destroyed first, and the main Looper then runs past 500 ms, so the pending
        // search comes due after the tab is gone. The test passes only if nothing throws.
        tabs.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void favouriteCardsThreeAndFourListFavouriteMethodsAndTestsToUnfavourite() {
        String user = newUser(1);
        // One method favourite and one test favourite are seeded. Cards cv_3 and cv_4 open their
        // lists, and removing each list's only row must clear both entries.
        mark("collect2", user, 301);
        mark("collect3", user, 303);
        FavoriteTypeActivity favorites = Robolectric.setupActivity(FavoriteTypeActivity.class);
        favorites.findViewById(R.id.cv_3).performClick();
        unfavouriteTheOnlyRow(favorites, DataMethodFavoriteActivity.class, "分数计算方法");
        favorites.findViewById(R.id.cv_4).performClick();
        unfavouriteTheOnlyRow(favorites, DataTestFavoriteActivity.class, "六年级数学期中卷A");
        assertFalse(backend.state.has("collect2", user, 301) || backend.state.has("collect3", user, 303));
    }

    private static void unfavouriteTheOnlyRow(Activity from, Class<? extends Activity> screen, String title) {
        // Follows the screen the card started, waits for the title, unfavourites row 0, and then
        // waits for the no-data view that shows once the list is empty.
        Activity favorites = follow(from, screen);
        RecyclerView list = favorites.findViewById(R.id.recyclerView);
        waitFor(() -> shown(list).contains(title));
        row(list, 0).findViewById(R.id.tv_favorite).performClick();
        waitFor(() -> favorites.findViewById(R.id.rl_no_data).getVisibility() == View.VISIBLE);
    }
}
