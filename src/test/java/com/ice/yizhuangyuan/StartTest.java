/*
 * Robolectric tests of the launch path: the guide on first launch, the tabs it opens, how later
 * launches choose between login and the tabs by whether a user is stored, and logout. Most tests
 * read where an activity wants to go from the shadow's record of the next started intent rather
 * than by following it. One test holds the back-end's state lock so that the tabs are destroyed
 * before any answer arrives.
 */
package com.ice.yizhuangyuan;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;


import com.lzy.okgo.OkGo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {

    @Test
    public void firstLaunchShowsTheGuideWhoseLastPageOpensTheTabsThatAskANewUserToLogIn() {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.view_pager);
        // Index 2 is the guide's last page; its fragment is then taken from the adapter so that
        // its start button can be clicked.
        pager.setCurrentItem(2);
        waitFor(() -> true);
        Fragment last = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(2);
        last.getView().findViewById(R.id.tv_start).performClick();
        Intent next = shadowOf(guide).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(guide.isFinishing());

        // The intent the guide asked for is handed to buildActivity, so the tabs start with what
        // the guide sent; with no user stored they go on to login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void theTabsKeepTheirPagesSoTheMeTabStillShowsTheUserOnReturn() {
        MainActivity main = openTab("1", 5);
        assertEquals(6, ((LinearLayout) main.findViewById(R.id.ll_main_tab)).getChildCount());
        ViewPager pager = main.findViewById(R.id.view_pager);
        // Visiting tab 3 and then returning to 5, the me tab, checks that the me page keeps its
        // view and still fills in the user name.
        pager.setCurrentItem(3, false);
        waitFor(() -> true);
        pager.setCurrentItem(5, false);
        View me = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(5).getView();
        waitFor(() -> text(me, R.id.tv_username).length() > 0);
    }

    @Test
    public void leavingTheTabsBeforeTheirAnswersArriveIsQuiet() {
        login("1");
        okhttp3.Dispatcher requests = OkGo.getInstance().client.dispatcher();
        BooleanSupplier answered = () -> requests.runningCallsCount() + requests.queuedCallsCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
        // The back-end runs each route while holding this same lock, so the tabs' first requests
        // stay unanswered until the activity is destroyed; answered then waits for OkHttp to have
        // no running or queued call and for the main looper to go idle.
        synchronized (backend.state) {
            ActivityController<MainActivity> tabs = Robolectric.buildActivity(MainActivity.class).setup();
            ((ViewPager) tabs.get().findViewById(R.id.view_pager)).setCurrentItem(5);
            tabs.pause().stop().destroy();
        }
        waitFor(answered);
    }

    @Test
    public void laterLaunchesGoToLoginWithoutAUserAndToTheTabsWithOne() {
        Robolectric.setupActivity(GuideActivity.class);
        // The first launch uses up the first-launch case, so this second one goes to login for
        // lack of a user, and after login the third goes to the tabs.
        GuideActivity second = Robolectric.setupActivity(GuideActivity.class);
        assertEquals(LoginActivity.class.getName(), nextStarted(second));
        login("1");
        GuideActivity third = Robolectric.setupActivity(GuideActivity.class);
        assertEquals(MainActivity.class.getName(), nextStarted(third));
    }

    @Test
    public void logoutClearsTheUserAndReturnsToLogin() {
        login("1");
        // The tabs are set up before settings so that the logout can be seen reaching them.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        SettingActivity setting = Robolectric.setupActivity(SettingActivity.class);
        setting.findViewById(R.id.ll_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        waitFor(() -> true);
        assertEquals("", com.ice.yizhuangyuan.utils.SharedPreferenceUtil.Companion.init(setting).get("user_id"));
        assertEquals(LoginActivity.class.getName(), nextStarted(main));
        assertTrue(main.isFinishing());
    }
}
