package com.ice.yizhuangyuan;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ice.yizhuangyuan.utils.SharedPreferenceUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The base of the app's tests: the back-end's replacement on a free port with the app's requests pointed at it, and
 * the app's static state (stored preferences, event subscribers) fresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend == null) {
            backend = new Backend(0);
            backend.start();
            System.setProperty("yizhuangyuan.baseUrl", "http://127.0.0.1:" + backend.port() + "/");
        }
    }

    @Before
    public void resetStatics() throws Exception {
        setStatic(SharedPreferenceUtil.class, "sharedPreferences", null);
        setStatic(EventBus.class, "defaultInstance", null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void login(String userId) {
        SharedPreferenceUtil.Companion.init(org.robolectric.RuntimeEnvironment.getApplication()).put("user_id", userId);
    }

    /** MainActivity as the given user sees it, on the given tab. */
    protected static MainActivity openTab(String userId, int tab) {
        login(userId);
        MainActivity main = org.robolectric.Robolectric.setupActivity(MainActivity.class);
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(tab);
        waitFor(() -> true);
        return main;
    }

    /** The me tab's view as the given user sees it, once the user's profile has loaded. */
    protected static View meTab(String userId) {
        MainActivity main = openTab(userId, 5);
        View me = ((android.support.v4.app.FragmentPagerAdapter) ((android.support.v4.view.ViewPager) main.findViewById(R.id.view_pager)).getAdapter()).getItem(5).getView();
        waitFor(() -> ((TextView) me.findViewById(R.id.tv_username)).getText().length() > 0);
        return me;
    }

    /** The view of a list's row, the list laid out first. */
    protected static View row(android.support.v7.widget.RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first WebView in a view tree. */
    protected static android.webkit.WebView webViewIn(View view) {
        if (view instanceof android.webkit.WebView) return (android.webkit.WebView) view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = webViewIn(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main looper until the condition holds: the app's HTTP answers arrive from other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The class name of the activity that the given one started last, or null. */
    protected static String nextStarted(android.app.Activity activity) {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    /** The activity that the given one started last, built and shown, after its class is checked. */
    protected static <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> type) {
        android.content.Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return org.robolectric.Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text a TextView shows. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text of the last toast that MyUtils.toast showed. */
    protected static String lastToast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast)).getText().toString();
    }

    /** The texts a user sees in a view tree. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
