/*
 * Robolectric tests of the account screens: login with identity and phone check, the agreement and
 * privacy pages, SMS registration, the send-code countdown, refused registrations, password reset
 * and profile completion. Each test drives real activities by clicks and typed text. It then
 * checks toasts, dialogs, started activities and the stored user. It also reads or edits
 * backend.state, the tables and SMS codes the tests seed and check. waitFor is used wherever a
 * reply must arrive before an assert.
 */
package com.ice.yizhuangyuan;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ice.yizhuangyuan.utils.SharedPreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {

    /**
     * Robolectric's shadow application tracks popups. The latest one is the identity list or the
     * register popup, depending on what the test just opened.
     */
    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Picks a row of the identity popup. */
    private static void pick(int position) {
        ((ListView) popup().getContentView().findViewById(R.id.listview)).performItemClick(null, position, position);
    }

    /**
     * Replaces the text of an EditText by id; the cast fails if the id names another kind of view.
     */
    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }


    /** The message of the latest dialog_alert dialog, or null. */
    private static String dialogText() {
        // Null when no dialog has been shown or the latest lacks tv_msg, so waiting on it keeps
        // polling rather than failing.
        Dialog d = ShadowDialog.getLatestDialog();
        TextView msg = d == null ? null : d.findViewById(R.id.tv_msg);
        return msg == null ? null : msg.getText().toString();
    }

    /**
     * Fills name, year and school, leaves the subject untouched, and submits. The two profile
     * tests call it at different points of loading.
     */
    private static void submitStudentProfile(Activity s, String name) {
        set(s, R.id.et_name, name);
        set(s, R.id.et_year, "12");
        set(s, R.id.et_school, "一中");
        s.findViewById(R.id.btn_ok).performClick();
    }

    private static String storedUser() {
        // Reads key user_id from the same preferences the app writes, so it shows which account a
        // screen stored. Companion is how Java reaches the Kotlin init.
        return SharedPreferenceUtil.Companion.init(RuntimeEnvironment.getApplication()).get("user_id");
    }

    /** A new account like the seeded user with that id, under another mobile. */
    private static JsonObject newUser(String mobile, int like) {
        // deepCopy leaves the seeded account unchanged. The copy gets its own mobile and the next
        // id: nextId 100 gives user_id 100 and leaves 101 for the next call.
        JsonObject u = backend.state.user(like).deepCopy();
        u.addProperty("mobile", mobile);
        u.addProperty("user_id", backend.state.nextId++);
        // The returned object is the one in the users table, so later asserts see what the screens
        // saved.
        backend.state.table("users").add(u);
        return u;
    }

    @Test
    public void logInWithIdentityStoresTheUserAndOpensTheTabs() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        set(login, R.id.et_mobile, "1380000000");
        // A ten-digit number is refused with a toast before anything else happens.
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("手机号格式不正确", lastToast());

        set(login, R.id.et_mobile, "13800000002");
        set(login, R.id.et_password, "123456");
        login.findViewById(R.id.ll_choose_identity).performClick();
        // pick is zero-based: 1 selects the second row, which the label then shows as 家长.
        pick(1);
        assertEquals("家长", text(login, R.id.tv_identity));
        // Ticking remember-identity is what makes a fresh LoginActivity show 家长 again at the end.
        login.findViewById(R.id.ll_remember_identity).performClick();
        login.findViewById(R.id.btn_login).performClick();
        // Login replies asynchronously; the screen finishing marks that it is done.
        waitFor(login::isFinishing);
        // The mobile logs in as account "2", and the identity row picked is stored as "2" too.
        assertEquals("2", storedUser());
        assertEquals("2", SharedPreferenceUtil.Companion.init(login).get("identity"));
        assertEquals(MainActivity.class.getName(), nextStarted(login));
        // A new login screen reads the remembered identity when it is created.
        assertEquals("家长", text(Robolectric.setupActivity(LoginActivity.class), R.id.tv_identity));
    }

    @Test
    public void agreementAndPrivacyOpenFromLoginAndFromTheRegisterPopup() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // Both links start their pages straight from the login screen.
        login.findViewById(R.id.tv_agreement).performClick();
        assertEquals(RegisterAgreementActivity.class.getName(), nextStarted(login));
        login.findViewById(R.id.tv_privacy).performClick();
        assertEquals(PrivacyActivity.class.getName(), nextStarted(login));

        login.findViewById(R.id.tv_register).performClick();
        // getSpans with a zero-length range at 80, and later at 93, returns the ClickableSpan
        // covering that character of the popup text. The first is the agreement link and the
        // second the privacy link, so these offsets must change when the wording does.
        TextView content = popup().getContentView().findViewById(R.id.tv_content);
        ((Spanned) content.getText()).getSpans(80, 80, ClickableSpan.class)[0].onClick(content);
        RegisterAgreementActivity agreement = follow(login, RegisterAgreementActivity.class);
        ((Spanned) content.getText()).getSpans(93, 93, ClickableSpan.class)[0].onClick(content);
        PrivacyActivity privacy = follow(login, PrivacyActivity.class);
        WebView agreementPage = agreement.findViewById(R.id.webView), privacyPage = privacy.findViewById(R.id.webView);
        // Both pages load their HTML asynchronously; waiting for both before asserting avoids
        // depending on which reply comes first.
        waitFor(() -> shadowOf(agreementPage).getLastLoadDataWithBaseURL() != null && shadowOf(privacyPage).getLastLoadDataWithBaseURL() != null);
        // The HTML must contain each page's title, showing that each link reached its own page.
        assertTrue(shadowOf(agreementPage).getLastLoadDataWithBaseURL().data.contains("用户协议"));
        assertTrue(shadowOf(privacyPage).getLastLoadDataWithBaseURL().data.contains("隐私政策"));
    }

    @Test
    public void registerWithSmsCodeStoresTheNewUserAndOpensTheTabs() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.tv_register).performClick();
        // tv_agree in the popup is the way into RegisterActivity.
        popup().getContentView().findViewById(R.id.tv_agree).performClick();
        RegisterActivity register = follow(login, RegisterActivity.class);
        register.findViewById(R.id.ll_choose_identity).performClick();
        pick(1);
        set(register, R.id.et_nickname, "新家长");
        // Advancing the main looper by 500 ms lets work delayed after the nickname edit run, and
        // that produces the availability tip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> "该昵称可用".equals(text(register, R.id.tv_tip)));
        set(register, R.id.et_mobile, "13700000701");
        register.findViewById(R.id.tv_send_code).performClick();
        // The label reads 60s once the send has succeeded and the countdown has begun.
        waitFor(() -> "60s".equals(text(register, R.id.tv_send_code)));
        assertEquals("发送成功", lastToast());

        set(register, R.id.et_code, backend.state.smsCodes.get("13700000701"));
        set(register, R.id.et_password, "abcdef");
        set(register, R.id.et_re_password, "abcdef");
        // The code typed is the one the backend recorded in smsCodes for this mobile, so it passes
        // the code check.
        register.findViewById(R.id.btn_register).performClick();
        waitFor(register::isFinishing);
        // The account is looked up by mobile and 2, the stored form of identity row 1 picked
        // above.
        JsonObject user = backend.state.user("13700000701", 2);
        assertEquals("新家长", user.get("nickname").getAsString());
        assertEquals(user.get("user_id").getAsString(), storedUser());
        assertEquals(MainActivity.class.getName(), nextStarted(register));
        // Registering also finishes the login screen that led to it.
        assertTrue(login.isFinishing());
    }

    @Test
    public void sendingTheCodeTwiceRunsOneCountdown() {
        for (Class<? extends Activity> type : Arrays.asList(RegisterActivity.class, ForgetPasswordActivity.class)) {
            // Counting restarts for each screen, so the wait below sees only this screen's toasts.
            ShadowToast.reset();
            Activity screen = Robolectric.setupActivity(type);
            set(screen, R.id.et_mobile, "13700000706");
            screen.findViewById(R.id.tv_send_code).performClick();
            screen.findViewById(R.id.tv_send_code).performClick();
            // Two toasts, one per click, show that both clicks were handled.
            waitFor(() -> ShadowToast.shownToastCount() == 2);
            // 61 s of looper time is enough for a 60 s countdown to end and restore the label.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
            assertEquals("发送验证码", text(screen, R.id.tv_send_code));
        }
    }

    @Test
    public void registerRefusesARegisteredPhoneAndAMistypedConfirmation() {
        RegisterActivity register = Robolectric.setupActivity(RegisterActivity.class);
        set(register, R.id.et_mobile, "13800000001");
        register.findViewById(R.id.tv_send_code).performClick();
        // A mobile that is already registered gets a dialog instead of a code.
        waitFor(() -> "该手机号已注册易状元学生账号".equals(dialogText()));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // Confirming that dialog closes the register screen.
        assertTrue(register.isFinishing());

        RegisterActivity again = Robolectric.setupActivity(RegisterActivity.class);
        // The code is seeded directly, so this case never calls send-code.
        backend.state.smsCodes.put("13700000702", "246810");
        set(again, R.id.et_mobile, "13700000702");
        set(again, R.id.et_code, "246810");
        set(again, R.id.et_nickname, "手误者");
        set(again, R.id.et_password, "abcdef");
        set(again, R.id.et_re_password, "abcdeg");
        again.findViewById(R.id.btn_register).performClick();
        // Mismatched passwords show a dialog on this screen, while ForgetPasswordActivity shows a
        // toast.
        waitFor(() -> "两次密码输入不一致".equals(dialogText()));
        assertNull(backend.state.user("13700000702", 1));
    }

    @Test
    public void resetForgottenPasswordWithSmsCode() {
        // A fresh account modelled on seeded user 3, so the reset changes no shared record.
        JsonObject user = newUser("13700000703", 3);
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.tv_forget_password).performClick();
        ForgetPasswordActivity forget = follow(login, ForgetPasswordActivity.class);
        forget.findViewById(R.id.ll_choose_identity).performClick();
        // pick(2) selects the third identity row before the code is requested.
        pick(2);
        set(forget, R.id.et_mobile, "13700000703");
        forget.findViewById(R.id.tv_send_code).performClick();
        waitFor(() -> "60s".equals(text(forget, R.id.tv_send_code)));
        set(forget, R.id.et_code, backend.state.smsCodes.get("13700000703"));
        set(forget, R.id.et_password, "654321");
        set(forget, R.id.et_re_password, "654320");
        forget.findViewById(R.id.btn_ok).performClick();
        // Checked at once without waiting: the mismatch is caught on the screen before any
        // request.
        assertEquals("两次密码输入不一致", lastToast());

        set(forget, R.id.et_re_password, "654321");
        forget.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> "修改成功，请登录".equals(lastToast()));
        // user is the object in the users table, so the new pwd shows on it directly.
        assertEquals("654321", user.get("pwd").getAsString());
    }

    /**
     * Nothing in the app starts these screens: they are reached through their open(). The screens find the user in
     * their Intents, as after a recreated process, whose statics start over.
     */
    @Test
    public void profileCompletionSavesTheProfileAndStoresTheUser() {
        // Two fresh accounts, modelled on seeded users 1 and 2.
        JsonObject student = newUser("13700000704", 1), parent = newUser("13700000705", 2);
        LoginActivity from = Robolectric.setupActivity(LoginActivity.class);
        StudentInfoEditActivity.Companion.open(from, student.get("user_id").getAsString());
        // setUserId("") runs after open has built the Intent, so only the Intent still holds the
        // id.
        StudentInfoEditActivity.Companion.setUserId("");
        StudentInfoEditActivity s = follow(from, StudentInfoEditActivity.class);
        // A filled tv_cat means the subject list has loaded before the form is submitted.
        waitFor(() -> text(s, R.id.tv_cat).length() > 0);
        submitStudentProfile(s, "新同学");
        waitFor(s::isFinishing);
        assertEquals("新同学", student.get("name").getAsString());
        // No subject is chosen in the test, yet "1" is saved.
        assertEquals("1", student.get("bad_at_subject").getAsString());
        // Completing the profile also stores the account as the current user.
        assertEquals(student.get("user_id").getAsString(), storedUser());

        ParentInfoEditActivity.Companion.open(from, parent.get("user_id").getAsString());
        ParentInfoEditActivity.Companion.setUserId("");
        ParentInfoEditActivity p = follow(from, ParentInfoEditActivity.class);
        set(p, R.id.et_name, "新家长");
        set(p, R.id.et_year, "40");
        set(p, R.id.et_school, "师大");
        set(p, R.id.et_job, "工程师");
        // The parent form adds job to name, year and school.
        p.findViewById(R.id.btn_ok).performClick();
        waitFor(p::isFinishing);
        assertEquals("工程师", parent.get("job").getAsString());
        assertEquals(parent.get("user_id").getAsString(), storedUser());
    }

    @Test
    public void studentProfileCompletionSubmitsBeforeTheSubjectsLoad() {
        JsonObject student = newUser("13700000708", 1);
        LoginActivity from = Robolectric.setupActivity(LoginActivity.class);
        // Here the companion id is left in place.
        StudentInfoEditActivity.Companion.open(from, student.get("user_id").getAsString());
        StudentInfoEditActivity s;
        // Start and submit happen while this thread holds backend.state's monitor. Any backend
        // code locking the same object waits until the block ends, so the submit comes before the
        // subject list can arrive.
        synchronized (backend.state) {
            s = follow(from, StudentInfoEditActivity.class);
            submitStudentProfile(s, "早同学");
        }
        waitFor(s::isFinishing);
        // The name is saved even though the submit came before loading finished.
        assertEquals("早同学", student.get("name").getAsString());
    }
}
