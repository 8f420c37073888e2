package ru.seltelin.seltelin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;

import ru.seltelin.seltelin.fragments.OrdersFragment;
import ru.yandex.money.android.PaymentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cart, placing an order, and orders with card payment, through MainActivity and the server stand-in. */
public class CartOrderTest extends AppTestBase {
    /**
     * One login for all requests: signIn registers it and addAddress sends it with the token, so
     * both must use the same value.
     */
    private static final String EMAIL = "anna@example.org";

    /**
     * Expected money text, built with the grouping pattern "#,###,###" and the default locale's
     * separator; for example 24100 becomes "24,100 Руб." under an English locale.
     */
    private static String rub(int n) {
        return new DecimalFormat("#,###,###").format(n) + " Руб.";
    }

    /**
     * An overload for activities, next to the base class's View version, so activity totals can be
     * read directly.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The latest dialog is the delete confirmation. Clicking its positive button and waiting until
     * it closes lets the deletion and the total updates finish before the asserts.
     */
    private static void confirmDeletion() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !dialog.isShowing());
    }

    /**
     * Kept so a test can pause, stop, restart and resume the cart's activity, which makes the cart
     * reload from the server.
     */
    private ActivityController<MainActivity> main;

    /**
     * Starts from the launcher intent as a user would, opens the cart through the drawer and waits
     * until the fragment with the cart tag exists.
     */
    private MainActivity openCart() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
        MainActivity activity = main.get();
        drawer(activity, R.id.navigation_cart);
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("CartFragmentTAG") != null);
        return activity;
    }

    /**
     * Request category 107 with the user's token; the server shows this address on the order form.
     */
    private void addAddress(String token) {
        api("cat", "107", "login", EMAIL, "token", token, "fio", "Анна Петрова", "tel", "+79130000000",
                "city", "Новосибирск", "street", "Ленина", "house", "1");
    }

    /**
     * saveProduct adds one item and each plusProduct one more, so num 2 gives a quantity of 2. num
     * 0 still gives 1, because the loop simply does not run.
     */
    private void putInCart(int id, int num) {
        db().saveProduct(id);
        for (int i = 1; i < num; i++) db().plusProduct(id);
    }

    // ---- cart -----------------------------------------------------------------------------------

    @Test
    public void cartPricesRowsChangesQuantitiesAndOrders() throws Exception {
        putInCart(7001, 1);   // 8900, in stock
        putInCart(7004, 2);   // 7600, in stock
        putInCart(7003, 1);   // price 0: no longer sold
        // The cart screen asks the server for prices; 7003 comes back unsold and is removed.
        MainActivity activity = openCart();
        RecyclerView rv = activity.findViewById(R.id.my_recycler_view);
        waitUntil(() -> rv.getAdapter() != null);

        // This toast is the only sign of the removal; the row count and the database below confirm
        // it.
        assertEquals("Из корзины удалены товары снятые с продаж!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals(2, db().getCartRow());
        // 8900 + 2 × 7600 = 24100, and the count is the sum of quantities, 1 + 2 = 3.
        assertEquals(rub(8900 + 2 * 7600), text(activity, R.id.tvItogo));
        assertEquals("3", text(activity, R.id.tvCartCount));

        // The holder comes from bound, but the clicks still change the cart and the activity's
        // totals.
        View first = bound(rv, 0).itemView;
        assertEquals(rub(8900), text(first, R.id.tvPrice));
        first.findViewById(R.id.ibPlus).performClick();
        assertEquals("2", text(first, R.id.tvNum));
        assertEquals(rub(2 * 8900), text(first, R.id.tvSum));
        // After plus: 2 × 8900 + 2 × 7600 = 33000, and the count rises to 4.
        assertEquals(rub(2 * 8900 + 2 * 7600), text(activity, R.id.tvItogo));
        assertEquals("4", text(activity, R.id.tvCartCount));
        first.findViewById(R.id.ibMinus).performClick();
        assertEquals("1", text(first, R.id.tvNum));
        assertEquals("3", text(activity, R.id.tvCartCount));

        // minus at one item asks to delete it
        first.findViewById(R.id.ibMinus).performClick();
        // The dialog from the minus click must be confirmed; until then the row stays.
        confirmDeletion();
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals(rub(2 * 7600), text(activity, R.id.tvItogo));
        assertEquals("2", text(activity, R.id.tvCartCount));

        // the order button: login when signed out, the order form when signed in
        ShadowActivity shadow = shadowOf(activity);
        // Signed out, the order button starts the login screen, not the form.
        activity.findViewById(R.id.btnOrder).performClick();
        assertEquals(Activity_login.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        // The user goes straight into the database, so the next click sees a signed-in user
        // without a restart.
        signIn("Анна", EMAIL, "secret");
        activity.findViewById(R.id.btnOrder).performClick();
        assertEquals(Activity_Send_order.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Deleting the last row empties the cart: the empty panel shows and the counter bar hides.
        bound(rv, 0).itemView.findViewById(R.id.ibDel).performClick();
        confirmDeletion();
        assertEquals(0, db().getCartRow());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llEmpty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llCartCount).getVisibility());

        // an item put in the cart on another screen (a search result): coming back lists it again
        putInCart(7006, 1);
        // The restart makes the cart reload, so the item put in while the cart was empty is listed
        // again.
        main.pause().stop().restart().resume();
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertTrue(rv.isShown());
        assertTrue(activity.findViewById(R.id.btnOrder).isShown());
        // 7006 costs 6900 and is the only row.
        assertEquals(rub(6900), text(activity, R.id.tvItogo));
    }

    @Test
    public void cartEmptyUnsoldAndOutOfStock() throws Exception {
        // an empty cart shows the empty panel without asking the server (none answers here)
        System.setProperty("shop.server", "http://127.0.0.1:1");
        // Port 1 on loopback refuses connections, so any request would fail; the empty panel must
        // show without the refresh panel.
        MainActivity empty = openCart();
        // The sleep gives any background request time to end before the looper is idled once.
        Thread.sleep(300);
        waitUntil(() -> true);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.llEmpty).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.refresh).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.progressBar).getVisibility());
        empty.finish();

        // nothing of the cart is sold any more: 301 shows the empty panel
        System.setProperty("shop.server", server.url());
        putInCart(7003, 1);
        MainActivity unsold = openCart();
        waitUntil(() -> unsold.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, unsold.findViewById(R.id.llEmpty).getVisibility());
        assertEquals(View.GONE, unsold.findViewById(R.id.llCartContent).getVisibility());
        unsold.finish();

        // an item out of stock has no buttons and says so
        db().clearCart();
        // 7002 is listed but out of stock.
        putInCart(7002, 1);
        MainActivity out = openCart();
        RecyclerView rv = out.findViewById(R.id.my_recycler_view);
        waitUntil(() -> rv.getAdapter() != null);
        View row = bound(rv, 0).itemView;
        assertEquals("Нет в наличии", text(row, R.id.tvSum));
        assertEquals(View.GONE, row.findViewById(R.id.llcartButtons).getVisibility());
    }

    @Test
    public void cartReloadWithAnUnlistedStatusOrNoRowsKeepsTheShownRowsWorking() throws Exception {
        putInCart(7001, 1);
        MainActivity activity = openCart();
        RecyclerView rv = activity.findViewById(R.id.my_recycler_view);
        waitUntil(() -> rv.getAdapter() != null);
        // 503 is not a status the cart handles, so a reload with it shows the refresh panel.
        answerAll("{\"status\":503}");
        main.pause().stop().restart().resume();
        waitUntil(() -> activity.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);

        // 201 brings no rows; the rows bound before must still open product info when clicked.
        answerAll("{\"status\":201}");
        main.pause().stop().restart().resume();
        waitUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        bound(rv, 0).itemView.findViewById(R.id.llContent).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ProductInfoFragmentTAG") != null);
    }

    // ---- order ----------------------------------------------------------------------------------

    @Test
    public void placeOrderWithOrganisationDetails() throws Exception {
        int uid = signIn("Анна", EMAIL, "secret");
        String token = db().getUserToken();
        addAddress(token);
        // Two items at 1500 make 3000.
        putInCart(7007, 2);   // 3000: below the courier's free delivery
        MainActivity main = openCart();
        waitUntil(() -> main.findViewById(R.id.my_recycler_view).isShown());
        main.findViewById(R.id.btnOrder).performClick();
        // The form is built from the intent the cart started, so it gets the same extras.
        Intent started = shadowOf(main).getNextStartedActivity();

        Activity_Send_order form = Robolectric.buildActivity(Activity_Send_order.class, started).setup().get();
        waitUntil(() -> form.findViewById(R.id.svSendOrderScroll).getVisibility() == View.VISIBLE);
        // The address is the fields sent by addAddress, joined by commas.
        assertEquals("Анна Петрова, +79130000000, Новосибирск, Ленина, 1", text(form, R.id.tvOrderAddress));
        Spinner delivery = form.findViewById(R.id.spOrderDelivery);
        Spinner pay = form.findViewById(R.id.spOrderPay);
        assertEquals(3, delivery.getCount());
        String[] payNames = form.getResources().getStringArray(R.array.pay);
        assertEquals(payNames.length, pay.getCount());
        // Spinner position i maps to payID[i], so the names and the ids must be the same length.
        assertEquals(payNames.length, form.getResources().getIntArray(R.array.payID).length);

        int nonCash = 2;   // payID 1
        pay.setSelection(nonCash);
        // A non-cash payment shows the organisation fields, which are filled next.
        waitUntil(() -> form.findViewById(R.id.llBeznal).getVisibility() == View.VISIBLE);
        delivery.setSelection(1);
        ((TextView) form.findViewById(R.id.etOrgName)).setText("ООО Ромашка");
        ((TextView) form.findViewById(R.id.etOrgInn)).setText("5400000000");
        ((TextView) form.findViewById(R.id.etDopInfo)).setText("после 18:00");
        form.findViewById(R.id.btnOrderDone).performClick();
        // The button turns off as soon as it is clicked, before the answer comes.
        assertFalse(form.findViewById(R.id.btnOrderDone).isEnabled());   // a second tap sends nothing
        waitUntil(() -> form.getSupportFragmentManager().findFragmentByTag("dlgDone") != null);

        // A placed order empties the local cart.
        assertEquals(0, db().getCartRow());
        // Category 110 lists the user's orders; the only one is at index 0.
        JSONObject order = api("cat", "110", "uid", String.valueOf(uid), "token", token).getJSONArray("orders").getJSONObject(0);
        assertEquals(1, order.getInt("payID"));
        assertEquals("Курьер по Новосибирску", order.getString("delivery"));
        assertEquals(2, order.getInt("num"));
        assertEquals("после 18:00", order.getString("dop_info"));
        assertEquals("ООО Ромашка", order.getJSONObject("org").getString("org_name"));
        assertEquals("5400000000", order.getJSONObject("org").getString("org_inn"));

        AlertDialog done = (AlertDialog) ((DialogFragment) form.getSupportFragmentManager().findFragmentByTag("dlgDone")).getDialog();
        String title = ((TextView) done.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
        assertTrue(title, title.contains(order.getString("uid")));
        String content = ((TextView) done.findViewById(android.R.id.message)).getText().toString();
        // Delivery costs 300 here, because 3000 is below the courier's free-delivery sum.
        assertTrue(content, content.contains("Курьер по Новосибирску, 300 руб. Итого: " + order.getInt("sum") + " руб."));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the done dialog closes the form.
        waitUntil(form::isFinishing);
    }

    @Test
    public void orderFormWithoutAddressOpensAddAddressAndReloads() throws Exception {
        signIn("Анна", EMAIL, "secret");
        putInCart(7006, 1);
        // Built without an intent; with no saved address, the form turns to adding one.
        ActivityController<Activity_Send_order> controller = Robolectric.buildActivity(Activity_Send_order.class).setup();
        Activity_Send_order form = controller.get();
        waitUntil(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(Activity_add_address.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // error_308 is the toast for a missing address, and the order scroll stays hidden.
        assertEquals(form.getString(R.string.error_308), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, form.findViewById(R.id.svSendOrderScroll).getVisibility());

        addAddress(db().getUserToken());
        // After the address is added, restarting the form reloads it, and the form then shows the
        // address and three delivery options.
        controller.pause().stop().restart().resume();
        waitUntil(() -> form.findViewById(R.id.svSendOrderScroll).getVisibility() == View.VISIBLE);
        assertTrue(text(form, R.id.tvOrderAddress).startsWith("Анна Петрова"));
        assertEquals(3, ((Spinner) form.findViewById(R.id.spOrderDelivery)).getCount());
    }

    @Test
    public void orderFormWithAnUnlistedStatusOrNoDeliveryOption() throws Exception {
        signIn("Анна", EMAIL, "secret");
        addAddress(db().getUserToken());
        putInCart(7006, 1);
        Activity_Send_order form = Robolectric.buildActivity(Activity_Send_order.class).setup().get();
        waitUntil(() -> form.findViewById(R.id.svSendOrderScroll).getVisibility() == View.VISIBLE);
        // From here, every request gets 503: sending fails with the error_00 toast, the button
        // turns back on and the cart keeps its row.
        answerAll("{\"status\":503}");
        form.findViewById(R.id.btnOrderDone).performClick();
        waitUntil(() -> form.findViewById(R.id.btnOrderDone).isEnabled());
        assertEquals(form.getString(R.string.error_00), ShadowToast.getTextOfLatestToast());
        assertEquals(1, db().getCartRow());
        form.findViewById(R.id.btnRefresh).performClick();
        waitUntil(() -> form.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);

        // status 1 with an empty delivery list shows the form, but sending stops at the
        // order_no_delivery toast.
        answerAll("{\"status\":1,\"delivery\":[]}");
        form.findViewById(R.id.btnRefresh).performClick();
        waitUntil(() -> form.findViewById(R.id.svSendOrderScroll).getVisibility() == View.VISIBLE);
        form.findViewById(R.id.btnOrderDone).performClick();
        assertEquals(form.getString(R.string.order_no_delivery), ShadowToast.getTextOfLatestToast());
    }

    // ---- orders ---------------------------------------------------------------------------------

    @Test
    public void ordersListAndCardPayment() throws Exception {
        int uid = signIn("Анна", EMAIL, "secret");
        String token = db().getUserToken();
        addAddress(token);
        String u = String.valueOf(uid);
        // Category 401 places orders directly: one with payID 2 and one with payID 11, for 7006
        // and 7007.
        api("cat", "401", "uid", u, "cart", "{\"7006\":1}", "deliveryID", "2", "payID", "2", "dop_info", "");
        api("cat", "401", "uid", u, "cart", "{\"7007\":1}", "deliveryID", "2", "payID", "11", "dop_info", "");

        MainActivity activity = startMain(null);
        drawer(activity, R.id.navigation_user);
        waitUntil(() -> activity.findViewById(R.id.llOrders) != null);
        activity.findViewById(R.id.llOrders).performClick();
        waitUntil(() -> activity.findViewById(R.id.rvOrders) != null && ((RecyclerView) activity.findViewById(R.id.rvOrders)).getAdapter() != null);
        RecyclerView rv = activity.findViewById(R.id.rvOrders);
        assertEquals(2, rv.getAdapter().getItemCount());

        View card = bound(rv, 0).itemView;   // newest first: 1500 + 300 delivery, unpaid card order
        assertEquals("Банковской картой +3,5%", text(card, R.id.tvPay));
        assertEquals("Курьер по Новосибирску", text(card, R.id.tvDelivery));
        assertEquals("Ожидает оплаты", text(card, R.id.tvStatusi));
        assertEquals(1, ((android.widget.LinearLayout) card.findViewById(R.id.llCart)).getChildCount());
        // 1500 plus 300 delivery is 1800; the pay button asks for 1866, the sum this card order is
        // charged.
        assertEquals(rub(1800), text(card, R.id.tvItogoSum));
        View payButton = card.findViewById(R.id.btnOrdersPay);
        assertEquals(View.VISIBLE, payButton.getVisibility());
        assertEquals("Оплатить   " + new DecimalFormat("#,###,###").format(1866) + " Руб", text(card, R.id.btnOrdersPay));

        View cash = bound(rv, 1).itemView;   // 6900, free delivery from 5000
        assertEquals("Наличными при получении", text(cash, R.id.tvPay));
        assertEquals("Курьер по Новосибирску (бесплатно)", text(cash, R.id.tvDelivery));
        assertEquals(View.GONE, cash.findViewById(R.id.btnOrdersPay).getVisibility());

        payButton.performClick();
        ShadowActivity.IntentForResult pay = shadowOf(activity).getNextStartedActivityForResult();
        // The payment screen starts for a result with request code 101, and its amount extra
        // matches the button.
        assertEquals(101, pay.requestCode);
        assertEquals(PaymentActivity.class.getName(), pay.intent.getComponent().getClassName());
        assertEquals(1866, pay.intent.getIntExtra("amount", 0));

        // the stand-in answers unpaid: the app stays on the orders screen
        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, pay.intent).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(payment).getResultCode());
        int backStack = activity.getSupportFragmentManager().getBackStackEntryCount();
        // A cancelled result leaves the fragment back stack as it was.
        shadowOf(activity).receiveResult(pay.intent, Activity.RESULT_CANCELED, null);
        waitUntil(() -> true);
        assertEquals(backStack, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragments) instanceof OrdersFragment);

        // only here, in the test, the payment answers paid: the orders screen is shown again
        shadowOf(activity).receiveResult(pay.intent, Activity.RESULT_OK, null);
        waitUntil(() -> activity.getSupportFragmentManager().getBackStackEntryCount() == backStack + 1);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragments);
        assertTrue(shown instanceof OrdersFragment);
        assertTrue(shown.isVisible());
    }

    // ---- rules ----------------------------------------------------------------------------------

    @Test
    public void cartSumsAndCounts() {
        assertEquals(0, db().getCartRow());
        assertEquals(0, db().getSum());
        putInCart(7001, 3);
        putInCart(7004, 1);
        // checkProduct is false for an id already in the cart and true for one not in it.
        assertFalse(db().checkProduct(7001));
        assertTrue(db().checkProduct(7005));
        assertEquals(3, db().getProductNum(7001));
        // Prices come only from updatePrice; until then, sums are 0.
        assertEquals(0, db().getProductSum(7001));   // no price before the server's
        db().updatePrice(7001, 8900);
        db().updatePrice(7004, 7600);
        assertEquals(3 * 8900, db().getProductSum(7001));
        assertEquals(3 * 8900 + 7600, db().getSum());
        // getCartNum adds up quantities (3 + 1 = 4); getCartRow counts distinct ids (2).
        assertEquals(4, db().getCartNum());
        assertEquals(2, db().getCartRow());
        db().minusProduct(7001);
        // minusProduct brings 7001 down to 2: 2 × 8900 + 7600 = 25400.
        assertEquals(2 * 8900 + 7600, db().getSum());
        db().delProduct(7004);
        assertEquals(1, db().getCartRow());
        assertEquals(2, db().getCartNum());
        db().clearCart();
        assertEquals(0, db().getCartRow());
        assertEquals(0, db().getCartNum());
    }

    @Test
    public void cartAsRequestStrings() throws Exception {
        putInCart(7001, 2);
        assertEquals("7001", db().getIDString());
        putInCart(12712, 1);
        putInCart(5005, 4);
        // Ids are joined by commas in the order they were added; one id has no comma.
        assertEquals("7001,12712,5005", db().getIDString());
        // getOrderDone maps each id to its quantity as JSON.
        JSONObject order = new JSONObject(db().getOrderDone());
        assertEquals(3, order.length());
        assertEquals(2, order.getInt("7001"));
        assertEquals(1, order.getInt("12712"));
        assertEquals(4, order.getInt("5005"));
        db().clearCart();
        // An empty cart gives "{}" and an empty id string.
        assertEquals("{}", db().getOrderDone());
        assertEquals("", db().getIDString());
    }
}
