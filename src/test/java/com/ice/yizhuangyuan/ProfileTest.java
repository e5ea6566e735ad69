/*
 * Drives the profile screens through Robolectric against the fake backend kept in backend.state.
 * Each test copies a seeded user into a fresh one, opens a screen, fills its fields and clicks,
 * then checks the toast, the next screen or the user's JSON row. newUser creates and logs in,
 * personInfo reaches the info page from the me tab, open clicks and follows to the started
 * activity, and type, choose, popup and pick stand in for the user's input. Checks on saved fields
 * work because newUser returns the very object it adds to the users table.
 */
package com.ice.yizhuangyuan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * backend, login, meTab, follow, waitFor, text, texts, lastToast and nextStarted are not declared
 * here and come from AppTest.
 */
public class ProfileTest extends AppTest {

    /** A new user copied from a seeded one, with its own id, mobile and nickname, logged in. */
    private static JsonObject newUser(int like) {
        // Takes the state's monitor so reading and bumping nextId and adding the row happen as one
        // step, apart from other code that locks the same object, as several tests below do.
        synchronized (backend.state) {
            JsonObject u = backend.state.user(like).deepCopy();
            // Each call takes the next id: if nextId is 100, this user gets 100 and the next call
            // gets 101.
            int id = backend.state.nextId++;
            u.addProperty("user_id", id);
            // The mobile is built from the id, so "1390000" + 100 gives "1390000100", and new
            // users never share one; tests log in or link accounts by it.
            u.addProperty("mobile", "1390000" + id);
            u.addProperty("nickname", "用户" + id);
            backend.state.table("users").add(u);
            // The copy becomes the logged-in user, so screens opened afterwards show and save its
            // data rather than the seeded user's.
            login(String.valueOf(id));
            return u;
        }
    }

    /**
     * Ids go to meTab and login as strings, so the JSON number is read back as text.
     */
    private static String id(JsonObject user) { return user.get("user_id").getAsString(); }

    /** Clicks a view and sets up the activity that this started. */
    private static <T extends Activity> T open(Activity from, View clicked, Class<T> type) {
        clicked.performClick();
        // The click must start exactly the activity of the given type, which follow then sets up.
        return follow(from, type);
    }

    /** PersonInfoActivity opened from the me tab, its profile loaded. */
    private static PersonInfoActivity personInfo(JsonObject user) {
        View me = meTab(id(user));
        PersonInfoActivity info = open((Activity) me.getContext(), me.findViewById(R.id.ll_info), PersonInfoActivity.class);
        // Returns only once the username shows, so the profile request has answered before a test
        // taps the page's entries.
        waitFor(() -> text(info, R.id.tv_username).length() > 0);
        return info;
    }

    private static void type(Activity a, int id, String text) { ((TextView) a.findViewById(id)).setText(text); }


    /** Taps an entry of the list of popup_select_identity, shown in a popup or a dialog. */
    private static void choose(View content, int position) { ((ListView) content.findViewById(R.id.listview)).performItemClick(null, position, 0); }

    /**
     * The content of the newest popup window, where the sex and identity lists of choose appear.
     */
    private static View popup() { return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(); }

    /** The wheels of the province picker, once its dialog shows. */
    private static ViewGroup wheels() {
        // Returns null until the newest dialog has a custom area whose first child row starts with
        // a NumberPicker, so pick can poll for it and an older dialog without wheels never
        // matches.
        View custom = ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(android.R.id.custom);
        View row = custom == null ? null : ((ViewGroup) custom).getChildAt(0);
        return row instanceof ViewGroup && ((ViewGroup) row).getChildAt(0) instanceof NumberPicker ? (ViewGroup) row : null;
    }

    /** Turns the wheels of the province picker to the texts, as a user scrolls them, and confirms. */
    private static void pick(String... texts) {
        waitFor(() -> wheels() != null);
        ViewGroup row = wheels();
        for (int i = 0; i < texts.length; i++) {
            NumberPicker wheel = (NumberPicker) row.getChildAt(i);
            // value is the position of the wanted text among the wheel's shown values; old is kept
            // for the listener call.
            int old = wheel.getValue(), value = Arrays.asList(wheel.getDisplayedValues()).indexOf(texts[i]);
            wheel.setValue(value);
            // setValue alone does not notify the listener, so it is called by hand; a listener
            // that refills the next wheel then runs before that wheel is turned on the next pass,
            // which is why the texts go from province to district.
            if (shadowOf(wheel).getOnValueChangeListener() != null) shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The toast is checked right after the click, without waiting, so the form must reject the
     * input before any request.
     */
    private static void rejects(Activity a, int button, String message) {
        a.findViewById(button).performClick();
        assertEquals(message, lastToast());
    }

    @Test
    public void avatarIsPickedUploadedAndSaved() throws Exception {
        JsonObject user = newUser(1);
        PersonInfoActivity info = personInfo(user);
        info.findViewById(R.id.ll_icon).performClick();
        // Tapping the icon entry starts a GET_CONTENT picker for a result; the same intent is
        // answered below with a file URI.
        ShadowActivity.IntentForResult picker = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // A three-byte temp file whose bytes are compared one by one with the uploaded copy.
        File png = File.createTempFile("face", ".png");
        Files.write(png.toPath(), new byte[]{1, 2, 3});
        shadowOf(info).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        waitFor(() -> "修改成功".equals(lastToast()));
        String pic = user.get("head_pic").getAsString();
        // head_pic holds a "files/" prefix; stripping it gives the name under uploadDir, so
        // "files/a.png" resolves to uploadDir/a.png.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(backend.state.uploadDir.resolve(pic.substring("files/".length()))));
    }

    @Test
    public void newNicknameIsSavedAndShownOnTheMeTab() {
        JsonObject user = newUser(1);
        View me = meTab(id(user));
        // The me tab view is kept so the new name can be checked on it after the edit screen
        // closes.
        PersonInfoActivity info = open((Activity) me.getContext(), me.findViewById(R.id.ll_info), PersonInfoActivity.class);
        ChangeNickNameActivity nick = open(info, info.findViewById(R.id.ll_nickname), ChangeNickNameActivity.class);
        // Waits for the field to be filled with the current nickname, so a late load does not
        // overwrite the typed name.
        waitFor(() -> text(nick, R.id.et_nickname).equals(user.get("nickname").getAsString()));
        String name = "新" + user.get("nickname").getAsString();
        type(nick, R.id.et_nickname, name);
        nick.findViewById(R.id.btn_save).performClick();
        waitFor(nick::isFinishing);
        assertEquals("修改成功", lastToast());
        waitFor(() -> ((TextView) me.findViewById(R.id.tv_username)).getText().toString().equals(name));
    }

    @Test
    public void loginPasswordChangeNeedsTheOldOneAndTheNewOneLogsIn() {
        JsonObject user = newUser(1);
        PersonInfoActivity info = personInfo(user);
        ChangePasswordActivity change = open(info, info.findViewById(R.id.ll_change_password), ChangePasswordActivity.class);
        // A wrong old password first, which must be refused.
        type(change, R.id.et_old_password, "999999");
        type(change, R.id.et_new_password, "abcdef");
        type(change, R.id.et_ok_password, "abcdef");
        change.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> "原密码错误".equals(lastToast()));
        // Only the old password is retyped; the new and confirm fields keep "abcdef", and 123456
        // is the copied user's login password.
        type(change, R.id.et_old_password, "123456");
        change.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> "密码修改成功".equals(lastToast()));

        // A fresh login screen proves the new password works: success shows as MainActivity being
        // the next activity started.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.et_mobile, user.get("mobile").getAsString());
        type(login, R.id.et_password, "abcdef");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> MainActivity.class.getName().equals(nextStarted(login)));
    }

    @Test
    public void payPasswordChange() {
        JsonObject user = newUser(1);
        PersonInfoActivity info = personInfo(user);
        ChangePayPasswordActivity change = open(info, info.findViewById(R.id.ll_change_pay_password), ChangePayPasswordActivity.class);
        type(change, R.id.et_old_password, "123456");
        type(change, R.id.et_new_password, "246810");
        type(change, R.id.et_ok_password, "246810");
        change.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> "支付密码修改成功".equals(lastToast()));
        // The new pay password is checked on the user's row itself.
        assertEquals("246810", user.get("paypwd").getAsString());
    }

    @Test
    public void orderWithoutPayPasswordLeadsToSettingOne() {
        // Copied from user 5, since the dialog asserted below appears only when the user has no
        // pay password.
        JsonObject user = newUser(5);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Opens the order screen for item "1" straight from MainActivity rather than through the
        // shop screens.
        OkOrderActivity.Companion.open(main, "1");
        OkOrderActivity order = follow(main, OkOrderActivity.class);
        waitFor(() -> text(order, R.id.tv_title).length() > 0);
        order.findViewById(R.id.tv_ok).performClick();
        // Confirming the order without a pay password shows a dialog instead of paying.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("请先设置支付密码", ((TextView) ask.findViewById(R.id.tv_content)).getText().toString());
        // The dialog's button starts the set-password screen from the order activity, so it is
        // followed from there.
        SetPayPasswordActivity set = open(order, ask.findViewById(R.id.tv_ok), SetPayPasswordActivity.class);
        type(set, R.id.et_password, "135790");
        type(set, R.id.et_re_password, "135790");
        set.findViewById(R.id.btn_ok).performClick();
        waitFor(set::isFinishing);
        assertEquals("设置成功", lastToast());
        assertEquals("135790", user.get("paypwd").getAsString());
    }

    @Test
    public void boundMobileEntryOpensItsPage() {
        JsonObject user = newUser(1);
        PersonInfoActivity info = personInfo(user);
        WebViewActivity web = open(info, info.findViewById(R.id.ll_mobile), WebViewActivity.class);
        // The WebView sits two levels inside the webView container, first child of its first
        // child.
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) web.findViewById(R.id.webView)).getChildAt(0)).getChildAt(0);
        // user.get("user_id") is a JSON number, so string concatenation prints its digits, for
        // example 100.
        assertEquals("http://www.app-server.example/yizhuangyuanvue/#/BindMobile?user_id=" + user.get("user_id"), shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void studentProfileIsSavedAndShownAgain() {
        PersonInfoActivity info = personInfo(newUser(1));
        StudentInfoActivity edit = open(info, info.findViewById(R.id.ll_more_info), StudentInfoActivity.class);
        // A click listener on the subject field shows that the subject list has loaded.
        waitFor(() -> edit.findViewById(R.id.tv_cat).hasOnClickListeners());
        type(edit, R.id.et_name, "李四");
        type(edit, R.id.et_year, "13");
        type(edit, R.id.et_school, "第二中学");
        edit.findViewById(R.id.ll_choose_sex).performClick();
        // Entry 1 of the sex popup, read back below as 女.
        choose(popup(), 1);
        edit.findViewById(R.id.tv_grade).performClick();
        // Entry 7 of the grade dialog, read back as 八年级; the wait that follows lets the subject
        // field settle at 语文 before its list is opened.
        choose(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 7);
        waitFor(() -> text(edit, R.id.tv_cat).equals("语文"));
        edit.findViewById(R.id.tv_cat).performClick();
        // Entry 3 of the subject list, read back as 物理.
        choose(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 3);
        edit.findViewById(R.id.tv_address).performClick();
        pick("江苏省", "苏州市", "吴中区");
        // The address field joins province, city and district with single spaces.
        waitFor(() -> text(edit, R.id.tv_address).equals("江苏省 苏州市 吴中区"));
        edit.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "保存成功".equals(lastToast()));

        // A new screen loads the profile from the backend, so the values below have made the round
        // trip.
        StudentInfoActivity again = Robolectric.setupActivity(StudentInfoActivity.class);
        waitFor(() -> again.findViewById(R.id.tv_cat).hasOnClickListeners());
        assertEquals(Arrays.asList("李四", "女", "13", "江苏省 苏州市 吴中区", "第二中学", "八年级", "物理"),
                Arrays.asList(text(again, R.id.et_name), text(again, R.id.tv_sex), text(again, R.id.et_year), text(again, R.id.tv_address),
                        text(again, R.id.et_school), text(again, R.id.tv_grade), text(again, R.id.tv_cat)));
    }

    @Test
    public void studentSubjectSurvivesAReturnToTheScreenAndASaveBeforeTheSubjectsLoad() {
        JsonObject user = newUser(1);
        // The controller is kept so the screen can be paused, stopped, restarted and resumed
        // below.
        ActivityController<StudentInfoActivity> screen = Robolectric.buildActivity(StudentInfoActivity.class).setup();
        StudentInfoActivity edit = screen.get();
        View cat = edit.findViewById(R.id.tv_cat);
        waitFor(cat::hasOnClickListeners);
        assertEquals("数学", text(edit, R.id.tv_cat));
        // After the restart the subjects reload and a new listener replaces this one; waiting for
        // that change shows the reload finished.
        View.OnClickListener loaded = shadowOf(cat).getOnClickListener();
        screen.pause().stop().restart().resume();
        waitFor(() -> shadowOf(cat).getOnClickListener() != loaded);
        assertEquals("数学", text(edit, R.id.tv_cat));
        edit.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "保存成功".equals(lastToast()));
        // The unchanged subject, 数学, is saved as "2".
        assertEquals("2", user.get("bad_at_subject").getAsString());

        // Keeps backend.state locked while the screen is built and saved, so the save is clicked
        // before the subjects load; the subject must still read "2" afterwards.
        synchronized (backend.state) {
            StudentInfoActivity early = Robolectric.setupActivity(StudentInfoActivity.class);
            type(early, R.id.et_name, "李四");
            type(early, R.id.et_year, "13");
            type(early, R.id.et_school, "第二中学");
            early.findViewById(R.id.btn_save).performClick();
        }
        // The name changing shows the save reached the backend once the lock was released.
        waitFor(() -> "李四".equals(user.get("name").getAsString()));
        assertEquals("2", user.get("bad_at_subject").getAsString());
    }

    @Test
    public void parentProfileIsSavedAndShownAgain() {
        PersonInfoActivity info = personInfo(newUser(2));
        ParentInfoActivity edit = open(info, info.findViewById(R.id.ll_more_info), ParentInfoActivity.class);
        // A filled job field shows the parent profile has loaded.
        waitFor(() -> text(edit, R.id.et_job).length() > 0);
        type(edit, R.id.et_name, "王五");
        type(edit, R.id.et_year, "38");
        type(edit, R.id.et_school, "师范大学");
        type(edit, R.id.et_job, "医生");
        edit.findViewById(R.id.ll_choose_sex).performClick();
        // Entry 1 of the sex popup, read back as 女.
        choose(popup(), 1);
        edit.findViewById(R.id.tv_address).performClick();
        pick("广东省", "广州市", "天河区");
        waitFor(() -> text(edit, R.id.tv_address).equals("广东省 广州市 天河区"));
        edit.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "保存成功".equals(lastToast()));

        ParentInfoActivity again = Robolectric.setupActivity(ParentInfoActivity.class);
        waitFor(() -> text(again, R.id.et_job).length() > 0);
        assertEquals(Arrays.asList("王五", "女", "38", "广东省 广州市 天河区", "师范大学", "医生"),
                Arrays.asList(text(again, R.id.et_name), text(again, R.id.tv_sex), text(again, R.id.et_year), text(again, R.id.tv_address),
                        text(again, R.id.et_school), text(again, R.id.et_job)));
    }

    @Test
    public void studentAsksToBeLinkedAndTheParentApproves() {
        JsonObject parent = newUser(2), student = newUser(5);
        View me = meTab(id(student));
        BindParentActivity bind = open((Activity) me.getContext(), me.findViewById(R.id.ll_parent), BindParentActivity.class);
        waitFor(() -> text(bind, R.id.tv_identity).length() > 0);
        bind.findViewById(R.id.ll_choose_identity).performClick();
        // Entry 1 of the identity popup, stored on the link as shenfen 2.
        choose(popup(), 1);
        type(bind, R.id.et_parent_name, "张妈妈");
        type(bind, R.id.et_parent_account, parent.get("mobile").getAsString());
        bind.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> "关联申请成功".equals(lastToast()));
        // A successful request closes the form and opens a new bind screen showing the request as
        // sent.
        assertTrue(bind.isFinishing());
        BindParentActivity sent = follow(bind, BindParentActivity.class);
        waitFor(() -> text(sent, R.id.btn_ok).equals("已申请关联") && text(sent, R.id.et_parent_account).equals(parent.get("mobile").getAsString()));
        // The link row is found by the student's user_id.
        assertEquals(2, backend.state.find("links", "student", student.get("user_id")).get("shenfen").getAsInt());

        View home = meTab(id(parent));
        MyChildrenActivity children = open((Activity) home.getContext(), home.findViewById(R.id.ll_my_children), MyChildrenActivity.class);
        RecyclerView list = children.findViewById(R.id.recyclerView);
        // The parent's list shows the request with an approve button before it is tapped.
        waitFor(() -> texts(list).contains("同意关联"));
        assertTrue(texts(list).containsAll(Arrays.asList("姓名：李小红", "账号：" + student.get("mobile").getAsString(), "年级：八年级")));
        // findViewById returns the first card's button, the only request here.
        list.findViewById(R.id.cardView_btn).performClick();
        waitFor(() -> texts(list).contains("已关联"));
    }

    @Test
    public void profileFormsShowTheMistakesTheyCheck() {
        newUser(1);
        // Screens are set up directly; newUser has already logged the copy in.
        ChangeNickNameActivity nick = Robolectric.setupActivity(ChangeNickNameActivity.class);
        waitFor(() -> text(nick, R.id.et_nickname).length() > 0);
        // A nickname of only a space counts as missing.
        type(nick, R.id.et_nickname, " ");
        rejects(nick, R.id.btn_save, "请输入昵称");
        StudentInfoActivity student = Robolectric.setupActivity(StudentInfoActivity.class);
        waitFor(() -> text(student, R.id.et_name).length() > 0);
        // "12a" is not a whole number, so the age is refused.
        type(student, R.id.et_year, "12a");
        rejects(student, R.id.btn_save, "年龄不合法");

        newUser(2);
        ParentInfoActivity parent = Robolectric.setupActivity(ParentInfoActivity.class);
        waitFor(() -> text(parent, R.id.et_job).length() > 0);
        type(parent, R.id.et_school, "师范大学");
        type(parent, R.id.et_job, "");
        rejects(parent, R.id.btn_save, "请输入职业");

        newUser(5);
        BindParentActivity bind = Robolectric.setupActivity(BindParentActivity.class);
        waitFor(() -> text(bind, R.id.tv_identity).length() > 0);
        type(bind, R.id.et_parent_account, "13800000002");
        rejects(bind, R.id.btn_ok, "请输入家长姓名");
        // The lock keeps the identity list from arriving, so the form is sent with no identity
        // chosen; the toast is read inside the lock.
        synchronized (backend.state) {
            BindParentActivity loading = Robolectric.setupActivity(BindParentActivity.class);
            type(loading, R.id.et_parent_name, "张妈妈");
            type(loading, R.id.et_parent_account, "13800000002");
            rejects(loading, R.id.btn_ok, "请选择身份");
        }
    }

    @Test
    public void passwordFormsShowTheMistakesTheyCheck() {
        // Seeded user 1 is used without a copy, as each form here must refuse its input on the
        // spot.
        login("1");
        ChangePasswordActivity login = Robolectric.setupActivity(ChangePasswordActivity.class);
        type(login, R.id.et_old_password, "123456");
        type(login, R.id.et_new_password, "abcdef");
        type(login, R.id.et_ok_password, "abcdeg");
        // New and confirm passwords differ by one letter.
        rejects(login, R.id.btn_ok, "两次输入密码不一致");
        ChangePayPasswordActivity pay = Robolectric.setupActivity(ChangePayPasswordActivity.class);
        type(pay, R.id.et_old_password, "12345");
        // Five digits, where six are needed.
        rejects(pay, R.id.btn_ok, "支付密码为6位");
        SetPayPasswordActivity set = Robolectric.setupActivity(SetPayPasswordActivity.class);
        type(set, R.id.et_password, "13579");
        // Five digits again, refused with this screen's own message.
        rejects(set, R.id.btn_ok, "请输入6位数字密码");
    }
}
