/*
 * Exercises the address list and the add/edit form against the test server from AppTestBase,
 * always for the same signed-in account. Addresses are seeded with cat 107 requests, and the
 * server's list is read back with cat 106, whose "address" array and "main" index give the
 * default. Each test drives the UI and then compares both the rows on screen and that server list.
 * Row lookups depend on rows first laying the RecyclerView out, and the popup-menu helpers find
 * their item by walking the popup's views.
 */
package ru.seltelin.seltelin;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.seltelin.seltelin.AccountTest.error;
import static ru.seltelin.seltelin.AccountTest.next;
import static ru.seltelin.seltelin.AccountTest.snackbar;
import static ru.seltelin.seltelin.AccountTest.str;
import static ru.seltelin.seltelin.AccountTest.type;

/** Address list, and adding and editing an address. */
public class AddressTest extends AppTestBase {

    /**
     * Set by signedIn and reused by every api request, so signedIn must run first.
     */
    private String token;

    private void signedIn() throws Exception {
        signIn("Anna", "anna@mail.ru", "secret");
        token = db().getUserToken();
    }

    private void address(String fio, String city) {
        // Appends one address with the given name and city and a fixed phone; an empty city leaves
        // it blank.
        api("cat", "107", "login", "anna@mail.ru", "token", token, "fio", fio, "tel", "+7 900", "city", city);
    }

    /** The server's list (cat 106). */
    private JSONObject served() {
        return api("cat", "106", "login", "anna@mail.ru", "token", token);
    }

    private String servedFio(int at) throws Exception {
        // Reads the saved name of the address at that 0-based index.
        return served().getJSONArray("address").getJSONObject(at).getString("fio_new");
    }

    /** The list's rows, laid out so that they can be clicked. */
    private static RecyclerView rows(Activity_addressList list) {
        RecyclerView rv = list.findViewById(R.id.rvAddress);
        // Waits until the adapter is set and loading has finished, for a successful and for a
        // failed load alike.
        waitUntil(() -> rv.getAdapter() != null && list.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // Lays the rows out so they have view holders. Without this,
        // findViewHolderForAdapterPosition returns null and row() fails.
        layOut(rv);
        return rv;
    }

    private static View row(RecyclerView rv, int at) {
        return rv.findViewHolderForAdapterPosition(at).itemView;
    }

    /** Which rows show the default marker. */
    private static String marked(RecyclerView rv) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            s.append(row(rv, i).findViewById(R.id.ivAddressActive).getVisibility() == View.VISIBLE ? "*" : "-");
        return s.toString();
    }

    /** Opens the row's popup menu and picks the item. */
    private static void menu(RecyclerView rv, int at, int itemId) {
        row(rv, at).findViewById(R.id.ivDots).performClick();
        // The row's menu is a popup window, which the application shadow records as its latest.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView items = listIn(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) items.performItemClick(null, i, i);
    }

    private static ListView listIn(View v) {
        if (v instanceof ListView) return (ListView) v;
        // Depth-first search; a view that is not a ViewGroup ends the loop at once and yields
        // null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    // ---- address list ----

    @Test
    public void addressListMarksTheDefaultAndChangesItThroughTheRowMenu() throws Exception {
        signedIn();
        address("Anna", "Moscow");
        address("Boris", "");
        address("Clara", "Kazan");
        // Makes the address at index 1 the default, which is why the list starts as "-*-".
        api("cat", "109", "id", "1", "login", "anna@mail.ru", "token", token);
        MainActivity main = startMain(null);
        drawer(main, R.id.navigation_user);
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("UserFragmentTAG") != null);
        main.getSupportFragmentManager().findFragmentByTag("UserFragmentTAG").getView().findViewById(R.id.llAddressList).performClick();
        Activity_addressList list = next(main, Activity_addressList.class);

        RecyclerView rv = rows(list);
        assertEquals(3, rv.getAdapter().getItemCount());
        // Headers count from 1, so the row at index 1 is "Address No. 2".
        assertEquals("Адрес № 2", text(row(rv, 1), R.id.tvAddressListHeader));
        assertEquals("Boris", text(row(rv, 1), R.id.tvAdrFIO));
        // Boris was saved with an empty city, so his city row is hidden.
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.trSity).getVisibility());
        assertEquals("Kazan", text(row(rv, 2), R.id.tvAdrSity));
        assertEquals(View.VISIBLE, row(rv, 2).findViewById(R.id.trSity).getVisibility());
        assertEquals("-*-", marked(rv));

        menu(rv, 2, R.id.item_defaultAddress);
        // The server's main index follows the menu choice, and rows are fetched again to see the
        // new marker.
        waitUntil(() -> served().optInt("main") == 2);
        assertEquals("--*", marked(rows(list)));

        // Deleting the address before the default shifts the default's index down from 2 to 1, on
        // the server and on screen.
        menu(rv, 0, R.id.item_delAddress);
        AccountTest.confirm();
        waitUntil(() -> served().optJSONArray("address").length() == 2);
        assertEquals("Boris", servedFio(0));
        assertEquals(1, served().getInt("main"));
        assertEquals("Boris", text(row(rows(list), 0), R.id.tvAdrFIO));
        assertEquals("-*", marked(rows(list)));

        // Deleting the default itself leaves main at 0, and the one remaining row is marked.
        menu(rv, 1, R.id.item_delAddress);
        AccountTest.confirm();
        waitUntil(() -> served().optJSONArray("address").length() == 1);
        assertEquals(0, served().getInt("main"));
        assertEquals("*", marked(rows(list)));

        menu(rv, 0, R.id.item_editAddress);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_add_address.class.getName(), edit.getComponent().getClassName());
        // Editing passes the row's position as a string extra; the add button passes no id, which
        // is how the form tells adding from editing.
        assertEquals("0", edit.getStringExtra("id"));
        list.findViewById(R.id.myFAB).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(Activity_add_address.class.getName(), add.getComponent().getClassName());
        assertNull(add.getStringExtra("id"));
    }

    // ---- add and edit address ----

    @Test
    public void newAddressNeedsNameAndPhoneThenShowsInTheList() throws Exception {
        signedIn();
        ActivityController<Activity_addressList> listing = Robolectric.buildActivity(Activity_addressList.class).setup();
        Activity_addressList list = listing.get();
        // With no addresses, the list reply has status 308, which is shown as the error_308
        // snackbar.
        assertEquals(str(R.string.error_308), snackbar(list));

        list.findViewById(R.id.myFAB).performClick();
        Activity_add_address form = next(list, Activity_add_address.class);
        // Stopping the list now lets the later restart reload it.
        listing.pause().stop();
        form.findViewById(R.id.btnSaveAddress).performClick();
        // The name is checked before the phone, and only the first failing field shows an error.
        assertEquals("Ошибка! Напишите Ф.И.О. получателя", error(form, R.id.tilFIO));
        assertNull(error(form, R.id.tilTel));
        type(form, R.id.etFIO, "Anna");
        form.findViewById(R.id.btnSaveAddress).performClick();
        assertEquals("Ошибка! Напишите телефон получателя", error(form, R.id.tilTel));
        assertNull(error(form, R.id.tilFIO));
        waitUntil(() -> true);
        // Both rejected saves sent nothing, so the server still reports an empty list.
        assertEquals(308, served().getInt("status"));
        assertFalse(form.isFinishing());

        type(form, R.id.etTel, "+7 900");
        type(form, R.id.etStreet, "Lenina");
        type(form, R.id.etDelivtime, "after 18");
        form.findViewById(R.id.btnSaveAddress).performClick();
        waitUntil(form::isFinishing);
        JSONObject saved = served().getJSONArray("address").getJSONObject(0);
        assertEquals("Lenina", saved.getString("street_new"));
        assertEquals("after 18", saved.getString("delivtime_new"));

        // Restarting the list fetches it again, so the new address appears, marked as the default.
        listing.restart().start().resume();
        RecyclerView rv = rows(list);
        waitUntil(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("Anna", text(row(rows(list), 0), R.id.tvAdrFIO));
        assertEquals("*", marked(rv));
    }

    @Test
    public void editLoadsTheAddressAndSavingReplacesIt() throws Exception {
        signedIn();
        address("Anna", "Moscow");
        // This second address, at index 1, is the one the form edits.
        api("cat", "107", "login", "anna@mail.ru", "token", token, "fio", "Boris", "tel", "+7 911", "city", "Kazan", "flat", "12");
        Activity_add_address form = Robolectric.buildActivity(Activity_add_address.class,
                new Intent(app(), Activity_add_address.class).putExtra("id", "1")).setup().get();
        // The form fills its fields only when the load finishes, so the test waits for the name.
        waitUntil(() -> "Boris".equals(text(form.getWindow().getDecorView(), R.id.etFIO)));
        View root = form.getWindow().getDecorView();
        assertEquals("ИЗМЕНЕНИЕ АДРЕСА ДОСТАВКИ", text(root, R.id.tvAddAddressHeader));
        assertEquals("+7 911", text(root, R.id.etTel));
        assertEquals("Kazan", text(root, R.id.etCity));
        assertEquals("12", text(root, R.id.etFlat));

        type(form, R.id.etFIO, "Boris K");
        // An emptied field is saved as an empty string, not left at its old value.
        type(form, R.id.etFlat, "");
        form.findViewById(R.id.btnSaveAddress).performClick();
        waitUntil(form::isFinishing);
        JSONArray all = served().getJSONArray("address");
        // Still two addresses: saving an edit replaces the entry at its index, and index 0 keeps
        // its old name.
        assertEquals(2, all.length());
        assertEquals("Boris K", all.getJSONObject(1).getString("fio_new"));
        assertEquals("Kazan", all.getJSONObject(1).getString("city_new"));
        assertEquals("", all.getJSONObject(1).getString("flat_new"));
        assertEquals("Anna", all.getJSONObject(0).getString("fio_new"));
    }

    @Test
    public void savingAnAddressThatIsGoneShowsAnErrorAndKeepsTheForm() throws Exception {
        signedIn();
        Activity_add_address form = Robolectric.buildActivity(Activity_add_address.class,
                new Intent(app(), Activity_add_address.class).putExtra("id", "3")).setup().get();
        waitUntil(() -> form.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals("", text(form.getWindow().getDecorView(), R.id.etFIO));
        type(form, R.id.etFIO, "Anna");
        type(form, R.id.etTel, "+7 900");
        form.findViewById(R.id.btnSaveAddress).performClick();
        assertEquals(str(R.string.error_202), snackbar(form));
        assertFalse(form.isFinishing());
        // The failed save added nothing, so the server list is still empty.
        assertEquals(308, served().getInt("status"));
    }

    @Test
    public void anUnlistedStatusShowsTheServerErrorOnChangesAndOffersRetryOnLoads() throws Exception {
        signedIn();
        address("Anna", "Moscow");
        address("Boris", "Kazan");
        Activity_addressList list = Robolectric.buildActivity(Activity_addressList.class).setup().get();
        RecyclerView rv = rows(list);
        // Switched only after the rows have loaded, so the row menus can still be opened.
        answerAll("{\"status\":503}");
        menu(rv, 1, R.id.item_defaultAddress);
        serverError();
        menu(rv, 0, R.id.item_delAddress);
        AccountTest.confirm();
        serverError();
        // A failed reload shows the retry panel instead of the generic snackbar.
        list.findViewById(R.id.btnRefresh).performClick();
        waitUntil(() -> list.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);

        Activity_add_address form = Robolectric.buildActivity(Activity_add_address.class,
                new Intent(app(), Activity_add_address.class).putExtra("id", "0")).setup().get();
        // When loading fails, the edit form also shows its retry panel, but saving still sends and
        // gets the generic error_00.
        waitUntil(() -> form.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
        type(form, R.id.etFIO, "Anna");
        type(form, R.id.etTel, "+7 900");
        form.findViewById(R.id.btnSaveAddress).performClick();
        assertEquals(str(R.string.error_00), snackbar(form));
        assertFalse(form.isFinishing());
    }
}
