/*
 * Robolectric tests for course orders and money screens. They cover paying from the balance with a
 * pay password, wrong passwords and low balances, parent pay, order lists and details by status,
 * restoring order screens from their intents, and the wallet, recharge, coin and Alipay screens.
 * The helpers add users, orders and other rows straight into backend.state tables, taking ids from
 * nextId. Each test then drives the screens by clicks and polls with waitFor. Payment assertions
 * check the balance, the "enrol" mark and the order status afterwards.
 */
package com.ice.yizhuangyuan;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ice.yizhuangyuan.bean.OnWxPayResult;
import com.ice.yizhuangyuan.utils.AndroidInterface;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrderTest extends AppTest {

    static JsonObject add(String table, String json) {
        // Gson's JsonParser reads leniently, which is what lets the literals below use unquoted
        // keys and single quotes.
        JsonObject row = JsonParser.parseString(json).getAsJsonObject();
        backend.state.table(table).add(row);
        return row;
    }

    /** A new user of the role with the balance and the pay password 123456; its id. */
    static String user(int role, double balance) {
        int id = backend.state.nextId++;
        // With nextId at 200, user(1, 500) makes user 200 with mobile "139200", name "孩子200",
        // balance 500 and both passwords 123456.
        add("users", "{user_id:" + id + ",role:" + role + ",mobile:'139" + id + "',pwd:'123456',paypwd:'123456',nickname:'u" + id + "',name:'孩子" + id
                + "',head_pic:'',sex:1,age:10,province:'',city:'',district:'',school:'',grade:1,job:'',balance:" + balance + ",alipay:''}");
        return String.valueOf(id);
    }

    /** A new order of the user for the course in the status; its id. */
    static String order(String uid, int course, int status) {
        int id = backend.state.nextId++;
        // Every seeded order costs 99, so a paid order takes 500 down to 401.
        add("orders", "{id:" + id + ",user_id:" + uid + ",kcid:" + course + ",price:99,status:" + status
                + ",addtime:'1735700000',updtime:'1735703600',qxtime:'1735703600',content:'购买课程',payer:0}");
        return String.valueOf(id);
    }

    static double balance(String uid) { return backend.state.user(uid).get("balance").getAsDouble(); }


    static OkOrderActivity okOrder(String uid, String course) {
        login(uid);
        // The screen reads the product id from its companion, so it must be set before the
        // activity is built. A non-empty title means the product has loaded.
        OkOrderActivity.Companion.setProductId(course);
        OkOrderActivity order = Robolectric.setupActivity(OkOrderActivity.class);
        waitFor(() -> text(order, R.id.tv_title).length() > 0);
        return order;
    }

    static OrderDetailActivity detail(String uid, String orderId) {
        login(uid);
        // Set before building for the same reason. A filled state label means the order details
        // arrived.
        OrderDetailActivity.Companion.setOrderId(orderId);
        OrderDetailActivity detail = Robolectric.setupActivity(OrderDetailActivity.class);
        waitFor(() -> text(detail, R.id.tv_state).length() > 0);
        return detail;
    }

    static View popup() {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails if the latest popup exists but was already dismissed.
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    static void payPassword(String password) {
        ((EditText) popup().findViewById(R.id.passwordView)).setText(password);
    }

    /** The activity the given one starts once an answer arrives, built and shown; earlier starts such as permission requests stay queued. */
    static <T extends Activity> T awaitStarted(Activity from, Class<T> type) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null
                && new android.content.ComponentName(from, type).equals(shadowOf(from).peekNextStartedActivity().getComponent()));
        return follow(from, type);
    }

    @Test
    public void courseOrderIsPaidFromTheBalanceWithThePayPassword() throws Exception {
        String uid = user(1, 500);
        login(uid);
        setStatic(CourseContentActivity.class, "courseId", 1);
        CourseContentActivity page = Robolectric.setupActivity(CourseContentActivity.class);
        // The WebView sits two levels inside the container. Calling the "app" interface directly
        // does what the page's script would do to start an order.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(R.id.webView)).getChildAt(0)).getChildAt(0);
        ((AndroidInterface) shadowOf(web).getJavascriptInterface("app")).openOkOrderActivity("1");
        waitFor(() -> true);
        OkOrderActivity order = follow(page, OkOrderActivity.class);
        waitFor(() -> text(order, R.id.tv_price).equals("￥99.00"));
        assertEquals("小学数学思维训练", text(order, R.id.tv_title));

        order.findViewById(R.id.tv_ok).performClick();
        payPassword("123456");
        waitFor(() -> "购买成功".equals(lastToast()));
        assertTrue(order.isFinishing());
        // 500 minus the 99 price leaves 401. The course is enrolled and the order status becomes
        // 3.
        assertEquals(401, balance(uid), 0.001);
        assertTrue(backend.state.has("enrol", uid, 1));
        assertEquals(3, backend.state.find("orders", "user_id", uid).get("status").getAsInt());
    }

    @Test
    public void wrongPayPasswordShowsTheServerMessageAndALowBalanceOffersRecharge() {
        OkOrderActivity order = okOrder(user(1, 500), "1");
        order.findViewById(R.id.tv_ok).performClick();
        payPassword("000000");
        // The toast carries the server's message for a wrong password.
        waitFor(() -> "支付密码错误".equals(lastToast()));

        OkOrderActivity poor = okOrder(user(1, 10), "1");
        poor.findViewById(R.id.tv_ok).performClick();
        View popup = popup();
        // A balance of 10 is below the 99 price, so the pay popup shows the shortage and a
        // recharge entry. From this screen, recharge opens RechargeActivity.
        assertTrue(texts(popup).contains("余额不足"));
        popup.findViewById(R.id.ll_to_recharge).performClick();
        assertEquals(RechargeActivity.class.getName(), nextStarted(poor));
    }

    @Test
    public void studentAsksAParentToPayAndTheParentPays() {
        String parent = user(2, 500), child = user(1, 0);
        // A status-1 link ties the child to the parent, and that is what makes the parent pay
        // option appear.
        add("links", "{student:" + child + ",parent:" + parent + ",status:1}");
        OkOrderActivity order = okOrder(child, "1");
        waitFor(() -> order.findViewById(R.id.ll_parent_pay).getVisibility() == View.VISIBLE);
        order.findViewById(R.id.ll_parent_pay).performClick();
        order.findViewById(R.id.tv_ok).performClick();
        waitFor(() -> "订单提交成功，请等待家长支付".equals(lastToast()));
        order.findViewById(R.id.tv_ok).performClick();
        // A second submit on the same order is refused once it awaits the parent.
        waitFor(() -> "订单不可代付".equals(lastToast()));

        String orderId = backend.state.find("orders", "user_id", child).get("id").getAsString();
        OrderDetailActivity detail = detail(parent, orderId);
        assertEquals("申请代支付", text(detail, R.id.tv_state));
        assertTrue(text(detail, R.id.tv_child_name).contains("孩子" + child));
        detail.findViewById(R.id.tv_pay).performClick();
        payPassword("123456");
        waitFor(() -> "购买成功".equals(lastToast()));
        // The 99 comes out of the parent's balance, while the enrol mark goes to the child.
        assertEquals(401, balance(parent), 0.001);
        assertTrue(backend.state.has("enrol", child, 1));
    }

    @Test
    public void myOrdersAreListedByStatus() {
        String uid = user(1, 0);
        // Orders with statuses 1 to 4 for courses 1, 3, 4 and 5, so each status tab should hold
        // exactly one.
        String[] ids = {order(uid, 1, 1), order(uid, 3, 2), order(uid, 4, 3), order(uid, 5, 4)};
        View me = meTab(uid);
        me.findViewById(R.id.ll_class_manage).performClick();
        ClassOrderActivity classes = follow((Activity) me.getContext(), ClassOrderActivity.class);
        classes.findViewById(R.id.iv_order).performClick();
        OrderListActivity list = follow(classes, OrderListActivity.class);
        ViewPager pager = list.findViewById(R.id.viewPager);
        waitFor(() -> pager.getAdapter() != null);

        int[] tabs = {R.id.tv_no_pay, R.id.tv_parent_pay, R.id.tv_complete, R.id.tv_cancel};
        String[][] rows = {{"待支付", "小学数学思维训练"}, {"代支付", "初中物理实验"}, {"已完成", "小学数学应用题"}, {"已取消", "家庭理财入门"}};
        for (int i = 0; i < 4; i++) {
            list.findViewById(tabs[i]).performClick();
            // Page i matches tab i. For example, tab 1 shows the status-2 order for course 3 as
            // "代支付" with "初中物理实验".
            RecyclerView rv = ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView().findViewById(R.id.recyclerView);
            waitFor(() -> rv.getAdapter().getItemCount() > 0);
            assertEquals(1, rv.getAdapter().getItemCount());
            assertTrue(texts(row(rv, 0)).containsAll(Arrays.asList(rows[i])));
            row(rv, 0).performClick();
            // Clicking a row stores its id in the detail companion before starting the detail
            // screen.
            assertEquals(ids[i], OrderDetailActivity.Companion.getOrderId());
            assertEquals(OrderDetailActivity.class.getName(), nextStarted(list));
        }
    }

    @Test
    public void orderDetailPaysOrCancelsAPendingOrder() {
        String uid = user(1, 500), paid = order(uid, 1, 1), cancelled = order(uid, 3, 1);
        OrderDetailActivity detail = detail(uid, paid);
        assertEquals("待支付", text(detail, R.id.tv_state));
        detail.findViewById(R.id.tv_pay).performClick();
        payPassword("123456");
        waitFor(() -> "购买成功".equals(lastToast()));
        // After payment the detail screen starts a fresh copy of itself, which then shows the
        // completed state and pay time.
        OrderDetailActivity reopened = follow(detail, OrderDetailActivity.class);
        waitFor(() -> text(reopened, R.id.tv_state).equals("订单已完成"));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.tv_pay_time).getVisibility());
        assertEquals(401, balance(uid), 0.001);

        OrderDetailActivity other = detail(uid, cancelled);
        other.findViewById(R.id.tv_cancel).performClick();
        // Cancelling also restarts the detail screen. The new copy shows the cancel time and no
        // pay button.
        OrderDetailActivity after = awaitStarted(other, OrderDetailActivity.class);
        waitFor(() -> text(after, R.id.tv_state).equals("订单已取消"));
        assertTrue(text(after, R.id.tv_cancel_time).startsWith("取消时间："));
        assertEquals(View.GONE, after.findViewById(R.id.tv_pay).getVisibility());
    }

    @Test
    public void orderScreensKeepTheirOrderWhenTheSystemRestoresThem() {
        String uid = user(1, 0), id = order(uid, 1, 1);
        login(uid);
        Activity from = Robolectric.setupActivity(Activity.class);
        OrderDetailActivity.Companion.open(from, id);
        Intent detailIntent = shadowOf(from).getNextStartedActivity();
        OkOrderActivity.Companion.open(from, "3");
        Intent orderIntent = shadowOf(from).getNextStartedActivity();
        // a new process starts from the defaults
        OrderDetailActivity.Companion.setOrderId("");
        OkOrderActivity.Companion.setProductId("");
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, detailIntent).setup().get();
        OkOrderActivity order = Robolectric.buildActivity(OkOrderActivity.class, orderIntent).setup().get();
        // Both screens must recover their ids from the saved intents. Course 3 here is "初中物理实验".
        waitFor(() -> text(detail, R.id.tv_state).equals("待支付") && text(order, R.id.tv_title).equals("初中物理实验"));
    }

    @Test
    public void detailPayAsksForAPayPasswordOrOffersRechargeAndParentPayOnALowBalance() {
        String none = user(1, 500);
        // An empty pay password makes paying open a dialog that leads to setting one.
        backend.state.user(none).addProperty("paypwd", "");
        OrderDetailActivity detail = detail(none, order(none, 1, 1));
        detail.findViewById(R.id.tv_pay).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_content) != null);
        assertEquals("请先设置支付密码", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertEquals(SetPayPasswordActivity.class.getName(), nextStarted(detail));

        String poor = user(1, 10);
        add("links", "{student:" + poor + ",parent:" + user(2, 0) + ",status:1}");
        OrderDetailActivity low = detail(poor, order(poor, 1, 1));
        low.findViewById(R.id.tv_pay).performClick();
        View popup = popup();
        popup.findViewById(R.id.ll_to_recharge).performClick();
        // On the detail screen the recharge entry opens MyPurseActivity, not RechargeActivity as
        // on the order screen.
        assertEquals(MyPurseActivity.class.getName(), nextStarted(low));
        // Asking the linked parent to pay restarts the detail screen in the "申请代支付" state.
        popup.findViewById(R.id.ll_parent_pay).performClick();
        OrderDetailActivity asked = awaitStarted(low, OrderDetailActivity.class);
        assertEquals("订单提交成功，请等待家长支付", lastToast());
        waitFor(() -> text(asked, R.id.tv_state).equals("申请代支付"));
    }

    @Test
    public void walletShowsTheBalanceAndTransactionsThatOpenTheirPage() {
        String uid = user(1, 123.5);
        add("transactions", "{id:7001,user_id:" + uid + ",type:'1',price:100,content:'充值',addtime:1735600000}");
        add("transactions", "{id:7002,user_id:" + uid + ",type:'2',price:20,content:'购买课程',addtime:1735700000}");
        View me = meTab(uid);
        me.findViewById(R.id.ll_purse).performClick();
        MyPurseActivity purse = follow((Activity) me.getContext(), MyPurseActivity.class);
        // A balance of 123.5 is shown with two decimals as "123.50".
        waitFor(() -> text(purse, R.id.tv_totalNum).equals("123.50"));
        purse.findViewById(R.id.ll_tab).performClick();
        RecyclerView rv = purse.findViewById(R.id.recyclerView);
        assertEquals(View.VISIBLE, rv.getVisibility());
        // The newer transaction, 7002, comes first. Type '2' is shown as a minus amount and type
        // '1' as a plus amount.
        assertTrue(texts(row(rv, 0)).containsAll(Arrays.asList("购买课程", "-￥20.00")));
        assertTrue(texts(row(rv, 1)).containsAll(Arrays.asList("充值", "+￥100.00")));
        row(rv, 0).performClick();
        // A transaction opens a web page whose URL ends with its id.
        assertTrue(shadowOf(purse).getNextStartedActivity().getStringExtra("url").endsWith("#/OrderDetail?id=7002"));
    }

    @Test
    public void rechargeStaysUnpaidAndTheScreenSaysSo() {
        String uid = user(1, 0);
        login(uid);
        MyPurseActivity purse = Robolectric.setupActivity(MyPurseActivity.class);
        purse.findViewById(R.id.tv_recharge).performClick();
        RechargeActivity recharge = follow(purse, RechargeActivity.class);
        waitFor(() -> text(recharge, R.id.tv_balance).equals("0.00"));
        View first = row(recharge.findViewById(R.id.recyclerView), 0);
        assertTrue(texts(first).contains("￥10.00"));
        first.performClick();
        // Picking a ¥10.00 option creates a recharge row whose status stays 0 while unpaid.
        waitFor(() -> backend.state.find("recharges", "user_id", uid) != null);
        waitFor(() -> true);
        assertEquals(0, backend.state.find("recharges", "user_id", uid).get("status").getAsInt());

        EventBus.getDefault().post(new OnWxPayResult(-2)); // what WXPayEntryActivity posts when WeChat reports no payment
        assertEquals("支付未成功", lastToast());
        // The failed result only shows a toast and leaves the balance at 0.
        assertEquals(0, balance(uid), 0.001);
    }

    @Test
    public void contributionCoinsShowTheirTotalAndHistory() {
        String uid = user(1, 0);
        add("coins", "{user_id:" + uid + ",con:'邀请用户',num:10,time:1735600000}");
        add("coins", "{user_id:" + uid + ",con:'分享课程',num:5,time:1735700000}");
        View me = meTab(uid);
        me.findViewById(R.id.ll_contribution_coin).performClick();
        ContributionCoinActivity coins = follow((Activity) me.getContext(), ContributionCoinActivity.class);
        // The total is the sum of the seeded coins, 10 + 5 = 15, and the list shows the newer
        // entry first.
        waitFor(() -> text(coins, R.id.tv_num).equals("15"));
        RecyclerView rv = coins.findViewById(R.id.xrv);
        assertTrue(texts(row(rv, 0)).containsAll(Arrays.asList("分享课程", "+5")));
        assertTrue(texts(row(rv, 1)).containsAll(Arrays.asList("邀请用户", "+10")));
    }

    @Test
    public void alipayEntryOpensTheBoundAccountOrTheBindPage() {
        // For user 3 the purse entry opens a web screen instead of MyPurseActivity.
        View me = meTab("3");
        me.findViewById(R.id.ll_purse).performClick();
        WebViewActivity purse = follow((Activity) me.getContext(), WebViewActivity.class);
        purse.findViewById(R.id.tv_alipay).performClick();
        // User 3 has an Alipay account bound, so the entry leads to "#/MyAlipay".
        assertTrue(awaitStarted(purse, WebViewActivity.class).getIntent().getStringExtra("url").endsWith("#/MyAlipay"));

        login(user(3, 0));
        // A new role-3 user has an empty alipay field. Reopening the same purse intent for that
        // user must lead to "#/BindAlipay".
        WebViewActivity unbound = Robolectric.buildActivity(WebViewActivity.class, purse.getIntent()).setup().get();
        unbound.findViewById(R.id.tv_alipay).performClick();
        assertTrue(awaitStarted(unbound, WebViewActivity.class).getIntent().getStringExtra("url").endsWith("#/BindAlipay"));
    }
}
