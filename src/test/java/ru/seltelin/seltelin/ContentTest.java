/*
 * Robolectric tests cover the cabinet screens and the info pages: wishlist, messages, notices,
 * news, info pages and contacts. Each test seeds data through api(...) or the server helpers,
 * starts MainActivity, and opens the screen from the drawer or a cabinet link. It then waits for
 * the list found by fragment tag and compares the bound rows with fixed texts or with the server's
 * answer. Tests that need a user call user() first to fill uid and token for their direct
 * requests. The last two tests force status 503 on actions and on loads.
 */
package ru.seltelin.seltelin;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import ru.seltelin.seltelin.adapters.MessagesAdapter;
import ru.seltelin.seltelin.adapters.NewsAdapter;
import ru.seltelin.seltelin.adapters.NoticeAdapter;
import ru.seltelin.seltelin.adapters.WishListAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wishlist, messages, notices, news, info pages and contacts. */
public class ContentTest extends AppTestBase {

    /**
     * These are filled by user(); until it runs, uid is 0 and token is null.
     */
    private int uid;
    private String token;

    /**
     * The token is read after signIn, so direct requests use the session the app holds.
     */
    private void user() throws Exception {
        uid = signIn("Ирина", "irina@example.com", "secret");
        token = db().getUserToken();
    }

    /** Opens a cabinet link (llMessages, llNotice ...) once the cabinet has loaded. */
    private static void cabinetLink(MainActivity main, int link) {
        // The cabinet fragment is found by tag after the drawer opens it. The link is clicked only
        // once its progressBar is GONE, not merely invisible.
        drawer(main, R.id.navigation_user);
        View cabinet = main.getSupportFragmentManager().findFragmentByTag("UserFragmentTAG").getView();
        waitUntil(() -> cabinet.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        cabinet.findViewById(link).performClick();
        waitUntil(() -> true);
    }

    /**
     * Only the adapter is awaited, not visibility, so a list hidden behind its empty text still
     * counts as ready.
     */
    private static RecyclerView list(MainActivity main, String tag, int id) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        RecyclerView rv = f.getView().findViewById(id);
        waitUntil(() -> rv.getAdapter() != null);
        return rv;
    }

    /** The bound rows of a list, as the RecyclerView would bind them. */
    private static List<RecyclerView.ViewHolder> rows(RecyclerView rv) {
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        // Binds every adapter position in order, so rows that are off screen are included as well.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) rows.add(bound(rv, i));
        return rows;
    }

    /**
     * The open card's "id" argument tells which product a click opened. assertNotNull fails
     * plainly when no card was shown.
     */
    private static String shownProduct(MainActivity main) {
        Fragment card = main.getSupportFragmentManager().findFragmentByTag("ProductInfoFragmentTAG");
        assertNotNull(card);
        return card.getArguments().getString("id");
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    // ---- wishlist -------------------------------------------------------------------------------

    @Test
    public void wishlistShowsTheUsersProductsAndOpensOne() throws Exception {
        user();
        // Two wishlist adds through cat 7. The rows below come back in the same order.
        api("cat", "7", "pid", "5003", "uid", "" + uid, "token", token);
        api("cat", "7", "pid", "5009", "uid", "" + uid, "token", token);
        MainActivity main = startMain(null);
        drawer(main, R.id.navigation_wishlist);
        RecyclerView rv = list(main, "WishListFragmentTAG", R.id.rvProducts);

        List<RecyclerView.ViewHolder> rows = rows(rv);
        assertEquals(2, rows.size());
        assertEquals("Dior Sauvage", ((WishListAdapter.ViewHolder) rows.get(0)).tvName.getText().toString());
        assertEquals("Lancome La Vie est Belle", ((WishListAdapter.ViewHolder) rows.get(1)).tvName.getText().toString());
        ((WishListAdapter.ViewHolder) rows.get(1)).llContent.performClick();
        waitUntil(() -> true);
        // Clicking the second row's content opens the card for product 5009.
        assertEquals("5009", shownProduct(main));
    }

    /** Row at this position as the laid-out list shows it (holders are kept, not bound afresh). */
    private static WishListAdapter.ViewHolder shownRow(RecyclerView rv, int position) {
        // Lays the list out and then takes the holder attached at that position. This gives null
        // if the position is not laid out.
        layOut(rv);
        return (WishListAdapter.ViewHolder) rv.findViewHolderForAdapterPosition(position);
    }

    /**
     * Clicks delete on the shown row, then presses the chosen button on the latest dialog, which
     * is the confirmation.
     */
    private static void confirmDelete(RecyclerView rv, int position, int button) {
        shownRow(rv, position).deleteButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void wishlistDeleteNeedsConfirmingAndTheLastShowsTheEmptyText() throws Exception {
        user();
        // Three products are seeded and show in this order.
        for (String pid : new String[]{"5003", "5009", "5010"}) api("cat", "7", "pid", pid, "uid", "" + uid, "token", token);
        MainActivity main = startMain(null);
        drawer(main, R.id.navigation_wishlist);
        RecyclerView rv = list(main, "WishListFragmentTAG", R.id.rvProducts);
        View screen = main.getSupportFragmentManager().findFragmentByTag("WishListFragmentTAG").getView();

        // Cancelled: nothing changes.
        confirmDelete(rv, 0, DialogInterface.BUTTON_NEGATIVE);
        waitUntil(() -> true);
        // After the cancel, the server still lists all three products.
        assertEquals(3, api("cat", "9", "uid", "" + uid, "token", token).getJSONArray("wishlist").length());

        // Confirming on row 0 removes the first product, and the list shrinks to two rows.
        confirmDelete(rv, 0, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> rv.getAdapter().getItemCount() == 2);
        // The row that moved up deletes its own product, not the one now below it.
        assertEquals("Lancome La Vie est Belle", shownRow(rv, 0).tvName.getText().toString());
        // Deleting row 0 again removes the second product. The server then keeps only 5010, and
        // row 0 now shows it.
        confirmDelete(rv, 0, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        JSONArray left = api("cat", "9", "uid", "" + uid, "token", token).getJSONArray("wishlist");
        assertEquals(1, left.length());
        assertEquals(5010, left.getJSONObject(0).getInt("id"));
        assertEquals("YSL Black Opium", shownRow(rv, 0).tvName.getText().toString());

        // The last delete replaces the list with tvEmpty, and the server's wishlist answer turns
        // to status 302.
        confirmDelete(rv, 0, DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> screen.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rv.getVisibility());
        assertEquals(302, api("cat", "9", "uid", "" + uid, "token", token).getInt("status"));
    }

    // ---- messages -------------------------------------------------------------------------------

    @Test
    public void messagesShowTheConversationAndSendingAppends() throws Exception {
        user();
        // cat 31 posts the user's message, and server.reply adds a manager's answer with a
        // subject.
        api("cat", "31", "uid", "" + uid, "message", "Когда будет доставка?", "token", token);
        server.reply(uid, "Доставка", "Завтра до 18:00");
        MainActivity main = startMain(null);
        cabinetLink(main, R.id.llMessages);
        RecyclerView rv = list(main, "MessagesFragmentTAG", R.id.rvMessages);

        // The user's own message is aligned right, while the manager's is aligned left and shows
        // its subject.
        List<RecyclerView.ViewHolder> rows = rows(rv);
        assertEquals(2, rows.size());
        MessagesAdapter.ViewHolder mine = (MessagesAdapter.ViewHolder) rows.get(0);
        MessagesAdapter.ViewHolder manager = (MessagesAdapter.ViewHolder) rows.get(1);
        assertEquals("Когда будет доставка?", mine.tvMessage.getText().toString());
        assertEquals(Gravity.RIGHT, ((FrameLayout.LayoutParams) mine.llContent.getLayoutParams()).gravity);
        assertEquals("Завтра до 18:00", manager.tvMessage.getText().toString());
        assertEquals("Доставка", manager.tvSubject.getText().toString());
        assertEquals(Gravity.LEFT, ((FrameLayout.LayoutParams) manager.llContent.getLayoutParams()).gravity);

        View screen = main.getSupportFragmentManager().findFragmentByTag("MessagesFragmentTAG").getView();
        TextView field = screen.findViewById(R.id.etMessage);
        field.setText("Спасибо!");
        // Sending appends a third row, clears the input, and stores the message on the server.
        screen.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals("Спасибо!", ((MessagesAdapter.ViewHolder) rows(rv).get(2)).tvMessage.getText().toString());
        assertEquals("", field.getText().toString());
        assertEquals(3, api("cat", "30", "uid", "" + uid).getJSONArray("message").length());
    }

    @Test
    public void messagesEmptyTextBlankInputAndFirstMessage() throws Exception {
        user();
        MainActivity main = startMain(null);
        cabinetLink(main, R.id.llMessages);
        View screen = main.getSupportFragmentManager().findFragmentByTag("MessagesFragmentTAG").getView();
        RecyclerView rv = screen.findViewById(R.id.rvMessages);
        // With no messages, the list is GONE and tvEmpty is visible.
        waitUntil(() -> screen.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rv.getVisibility());

        TextView field = screen.findViewById(R.id.etMessage);
        field.setText("   ");
        screen.findViewById(R.id.btnSend).performClick();
        // The real 300 ms sleep gives any request time to reach the server. The server still
        // answers 306 and the field keeps its spaces, so blank input is not sent.
        Thread.sleep(300);
        waitUntil(() -> true);
        assertEquals(306, api("cat", "30", "uid", "" + uid).getInt("status"));
        assertEquals("   ", field.getText().toString());

        // The appended row shows the time the server records (an afternoon hour here).
        TimeZone zone = TimeZone.getDefault();
        // The current UTC hour, taken from epoch milliseconds.
        int utcHour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
        // An offset of 15 - utcHour moves local time to 15:xx. At UTC hour 9 the zone is
        // "GMT+06:00", and at UTC hour 20 it is "GMT-05:00"; %+03d writes the sign and two digits.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 15 - utcHour)));
        try {
            field.setText("Здравствуйте");
            screen.findViewById(R.id.btnSend).performClick();
            waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);
            assertEquals(View.VISIBLE, rv.getVisibility());
            assertEquals(View.GONE, screen.findViewById(R.id.tvEmpty).getVisibility());
            MessagesAdapter.ViewHolder row = (MessagesAdapter.ViewHolder) rows(rv).get(0);
            assertEquals("Здравствуйте", row.tvMessage.getText().toString());
            String stored = api("cat", "30", "uid", "" + uid).getJSONArray("message").getJSONObject(0).getString("DateTime");
            // Only the first 13 characters of the stored DateTime and of the row's tvDatas text
            // are compared.
            assertEquals(stored.substring(0, 13), row.tvDatas.getText().toString().substring(0, 13));
        } finally {
            // Restores the default zone even when an assertion fails, so later tests run in the
            // usual zone.
            TimeZone.setDefault(zone);
        }
    }

    // ---- notices --------------------------------------------------------------------------------

    @Test
    public void noticesListOpenAndDeleteSubscriptions() throws Exception {
        user();
        // Two notice subscriptions through cat 11 with t "1". The list shows them in this order.
        api("cat", "11", "pid", "7002", "uid", "" + uid, "notice", "irina@example.com", "t", "1");
        api("cat", "11", "pid", "5008", "uid", "" + uid, "notice", "irina@example.com", "t", "1");
        MainActivity main = startMain(null);
        cabinetLink(main, R.id.llNotice);
        RecyclerView rv = list(main, "NoticeFragmentTAG", R.id.rvNotice);

        List<RecyclerView.ViewHolder> rows = rows(rv);
        assertEquals(2, rows.size());
        NoticeAdapter.ViewHolder first = (NoticeAdapter.ViewHolder) rows.get(0);
        assertEquals("Chanel N°5 EDP 100 мл", first.tvName.getText().toString());
        assertEquals("Hugo Boss Bottled EDT 100 мл", ((NoticeAdapter.ViewHolder) rows.get(1)).tvName.getText().toString());

        ((NoticeAdapter.ViewHolder) rows.get(1)).deleteButton.performClick();
        // Deleting the second row leaves one row, and the cat 111 answer lists a single notice.
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Chanel N°5 EDP 100 мл", ((NoticeAdapter.ViewHolder) rows(rv).get(0)).tvName.getText().toString());
        JSONArray left = api("cat", "111", "uid", "" + uid, "token", token).getJSONArray("notice");
        assertEquals(1, left.length());

        // The first holder, kept from before the delete, still opens product 5001, the parent of
        // variant 7002.
        first.llContent.performClick();
        waitUntil(() -> true);
        assertEquals("5001", shownProduct(main));
    }

    // ---- news -----------------------------------------------------------------------------------

    @Test
    public void newsListFromTheServer() throws Exception {
        MainActivity main = startMain(null);
        drawer(main, R.id.navigation_news);
        RecyclerView rv = list(main, "NewsFragmentTAG", R.id.rvNews);
        // Each row's heading, summary and date must match the cat 70 answer at the same index.
        JSONArray news = api("cat", "70").getJSONArray("news");
        List<RecyclerView.ViewHolder> rows = rows(rv);
        assertEquals(news.length(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            NewsAdapter.ViewHolder h = (NewsAdapter.ViewHolder) rows.get(i);
            assertEquals(news.getJSONObject(i).getString("zag"), h.tvZag.getText().toString());
            assertEquals(news.getJSONObject(i).getString("kratko"), h.tvKratko.getText().toString());
            assertEquals(news.getJSONObject(i).getString("datas"), h.tvData.getText().toString());
        }
    }

    // ---- info pages -----------------------------------------------------------------------------

    private Activity_pages page(MainActivity main, int item) {
        // The drawer item must start Activity_pages, and that same intent is used to build the
        // page.
        drawer(main, item);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Activity_pages.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(Activity_pages.class, started).setup().get();
    }

    @Test
    public void infoPagesShowTitleAndServerContent() throws Exception {
        MainActivity main = startMain(null);
        Activity_pages delivery = page(main, R.id.navigation_pages_delivery);
        // The page counts as loaded once its text starts with the expected heading. The action bar
        // must then carry the drawer item's title.
        waitUntil(() -> text(delivery.findViewById(R.id.tvActivityPages)).startsWith("Доставка"));
        assertEquals(main.getString(R.string.drawer_item_pages_delivery), delivery.getSupportActionBar().getTitle());
        assertTrue(text(delivery.findViewById(R.id.tvActivityPages)).contains("Курьером по Новосибирску"));

        Activity_pages discounts = page(main, R.id.navigation_pages_sokr);
        waitUntil(() -> text(discounts.findViewById(R.id.tvActivityPages)).startsWith("Скидки"));
        assertEquals(main.getString(R.string.drawer_item_pages_sokr), discounts.getSupportActionBar().getTitle());
        // The discounts text must not contain "<p>", so the page does not show the server's markup
        // raw.
        assertFalse(text(discounts.findViewById(R.id.tvActivityPages)).contains("<p>"));
    }

    @Test
    public void infoPageWithoutAnswerOffersRetry() throws Exception {
        MainActivity main = startMain(null);
        // Port 1 on localhost gets no answer. Because the property is set after startMain, it only
        // affects the page opened next.
        System.setProperty("shop.server", "http://127.0.0.1:1");
        Activity_pages page = page(main, R.id.navigation_pages_delivery);
        waitUntil(() -> page.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);

        // Pointing back at the live server and pressing btnRefresh must load the content and hide
        // the panel.
        System.setProperty("shop.server", server.url());
        page.findViewById(R.id.btnRefresh).performClick();
        waitUntil(() -> text(page.findViewById(R.id.tvActivityPages)).startsWith("Доставка"));
        assertEquals(View.GONE, page.findViewById(R.id.refresh).getVisibility());
    }

    // ---- contacts -------------------------------------------------------------------------------

    @Test
    public void contactsShowRequisitesAndDial() throws Exception {
        MainActivity main = startMain(null);
        drawer(main, R.id.navigation_contacts);
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity_Contacts contacts = Robolectric.buildActivity(Activity_Contacts.class, started).setup().get();
        // The contacts screen is built from the intent the drawer started, and it counts as loaded
        // once the name is filled.
        waitUntil(() -> !text(contacts.findViewById(R.id.tvContactsName)).isEmpty());
        assertEquals("ООО «Парфюм-Маркет»", text(contacts.findViewById(R.id.tvContactsName)));
        assertEquals("5400000000", text(contacts.findViewById(R.id.tvContactsINN)));
        assertEquals("540001001", text(contacts.findViewById(R.id.tvContactsKPP)));
        assertEquals("045000000", text(contacts.findViewById(R.id.tvContactsBIC)));
        assertEquals("40702810000000000001", text(contacts.findViewById(R.id.tvContactsSchet)));
        assertEquals("630000, г. Новосибирск, ул. Ленина, д. 1", text(contacts.findViewById(R.id.tvContactsAddress)));
        assertEquals("+7 (383) 200-00-00", text(contacts.findViewById(R.id.tvContactsTel)));

        // btnDial must start ACTION_DIAL with a tel: URI.
        contacts.findViewById(R.id.btnDial).performClick();
        Intent dial = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
    }

    // ---- an unlisted server status --------------------------------------------------------------

    @Test
    public void anUnlistedStatusOnADeleteOrSendShowsTheServerError() throws Exception {
        user();
        api("cat", "7", "pid", "5003", "uid", "" + uid, "token", token);
        api("cat", "11", "pid", "7002", "uid", "" + uid, "notice", "irina@example.com", "t", "1");
        MainActivity main = startMain(null);
        drawer(main, R.id.navigation_wishlist);
        RecyclerView wishes = list(main, "WishListFragmentTAG", R.id.rvProducts);
        // The 503 is set only after the wishlist has loaded, so it hits the delete and not the
        // load.
        answerAll("{\"status\":503}");
        confirmDelete(wishes, 0, DialogInterface.BUTTON_POSITIVE);
        serverError();
        // A failed delete keeps the row.
        assertEquals(1, wishes.getAdapter().getItemCount());

        // shop.server is set back to server.url() before the notice list loads, and 503 is applied
        // again just before the delete.
        System.setProperty("shop.server", server.url());
        cabinetLink(main, R.id.llNotice);
        RecyclerView notices = list(main, "NoticeFragmentTAG", R.id.rvNotice);
        answerAll("{\"status\":503}");
        ((NoticeAdapter.ViewHolder) bound(notices, 0)).deleteButton.performClick();
        serverError();

        System.setProperty("shop.server", server.url());
        cabinetLink(main, R.id.llMessages);
        View messages = main.getSupportFragmentManager().findFragmentByTag("MessagesFragmentTAG").getView();
        waitUntil(() -> messages.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        answerAll("{\"status\":503}");
        ((TextView) messages.findViewById(R.id.etMessage)).setText("Здравствуйте");
        messages.findViewById(R.id.btnSend).performClick();
        serverError();
        // A failed send leaves the typed text in the input.
        assertEquals("Здравствуйте", text(messages.findViewById(R.id.etMessage)));
    }

    @Test
    public void anUnlistedStatusOnALoadOffersTheRetryPanel() throws Exception {
        user();
        MainActivity main = startMain(null);
        // 503 is in force before any cabinet screen loads.
        answerAll("{\"status\":503}");
        // For each link, the cabinet itself shows its refresh panel, yet the link still opens its
        // screen, which also shows a refresh panel.
        for (int link : new int[]{R.id.llMessages, R.id.llNotice, R.id.llOrders}) {
            drawer(main, R.id.navigation_user);
            View cabinet = main.getSupportFragmentManager().findFragmentByTag("UserFragmentTAG").getView();
            waitUntil(() -> cabinet.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
            cabinet.findViewById(link).performClick();
            waitUntil(() -> true);
            View screen = main.getSupportFragmentManager().findFragmentById(R.id.fragments).getView();
            waitUntil(() -> screen.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
        }
        drawer(main, R.id.navigation_news);
        View news = main.getSupportFragmentManager().findFragmentByTag("NewsFragmentTAG").getView();
        waitUntil(() -> news.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
        // The wishlist shows tvEmpty here rather than the refresh panel.
        drawer(main, R.id.navigation_wishlist);
        View wishes = main.getSupportFragmentManager().findFragmentByTag("WishListFragmentTAG").getView();
        waitUntil(() -> wishes.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);

        // The info page and the contacts screen both end on their refresh panels too.
        Activity_pages page = page(main, R.id.navigation_pages_delivery);
        waitUntil(() -> page.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
        drawer(main, R.id.navigation_contacts);
        Activity_Contacts contacts = Robolectric.buildActivity(Activity_Contacts.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitUntil(() -> contacts.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
    }
}
