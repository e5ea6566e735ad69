package com.ice.yizhuangyuan;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: launches the launcher against the back-end's replacement, pages through the guide to
 * its start button and prints what each screen shows.
 */
public class AppStart extends AppTest {

    @Test
    public void start() {
        Activity guide = Robolectric.setupActivity(GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.view_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        show(guide);
        pager.findViewById(R.id.tv_start).performClick();
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
        // A first launch has no stored user: the tabs send it to log in
        show(follow(main, LoginActivity.class));
    }

    private static void show(Activity activity) {
        waitFor(() -> true);
        System.out.println(activity.getClass().getSimpleName() + " shows: " + texts(activity.getWindow().getDecorView()));
    }
}
