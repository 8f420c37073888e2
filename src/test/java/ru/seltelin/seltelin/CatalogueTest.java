/*
 * Robolectric tests start MainActivity or Activity_Search and drive the home screen, drawer, brand
 * and cosmetics lists, filtered lists, product card and search as a user would. They then compare
 * the views with the test server's answer to the same request made through api(...). The helpers
 * above the tests block on waitUntil because every screen loads asynchronously: they wait until a
 * fragment of the wanted class fills R.id.fragments with a view, until a RecyclerView has an
 * adapter and is visible, or until the card shows variant rows and its title. Expected list texts
 * come from served(...), so they follow the server data.
 */
package ru.seltelin.seltelin;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.seltelin.seltelin.adapters.CosmeticsAdapter;
import ru.seltelin.seltelin.adapters.ParfumAdapter;
import ru.seltelin.seltelin.adapters.SpecAdapter;
import ru.seltelin.seltelin.classes.MySuggestionProvider;
import ru.seltelin.seltelin.fragments.AnyFragment;
import ru.seltelin.seltelin.fragments.CabinetFragment;
import ru.seltelin.seltelin.fragments.CartFragment;
import ru.seltelin.seltelin.fragments.CosmeticsFragment;
import ru.seltelin.seltelin.fragments.MainFragment;
import ru.seltelin.seltelin.fragments.NewsFragment;
import ru.seltelin.seltelin.fragments.ParfumsFragment;
import ru.seltelin.seltelin.fragments.ProductInfoFragment;
import ru.seltelin.seltelin.fragments.ProductListFragment;
import ru.seltelin.seltelin.fragments.WishListFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home, navigation, brands, cosmetics, filtered lists, product card and search. */
public class CatalogueTest extends AppTestBase {

    /**
     * Builds expected price texts with digits grouped in threes. For example, 15900 becomes
     * "15,900" when the default locale groups with a comma; the separator follows the default
     * locale of the run.
     */
    private static final DecimalFormat PRICE = new DecimalFormat("#,###,###");

    /** The fragment shown in R.id.fragments once it is of the given class and has a view. */
    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T shown(MainActivity a, Class<T> type) {
        // Both conditions are needed. After a replace, the container can still hold the previous
        // fragment, or the new one before it has a view, and callers go straight on to getView().
        waitUntil(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.fragments);
            return type.isInstance(f) && f.getView() != null;
        });
        // The fragment is looked up again rather than taken from the lambda. Once the wait has
        // passed it is an instance of type, which is what makes the unchecked cast hold.
        return (T) a.getSupportFragmentManager().findFragmentById(R.id.fragments);
    }

    /**
     * Treats a list as loaded only when it has an adapter and is VISIBLE, so a list that has its
     * adapter but is still hidden keeps the wait going. If the fragment has no view, this throws a
     * NullPointerException.
     */
    private static RecyclerView loaded(Fragment f, int id) {
        RecyclerView rv = f.getView().findViewById(id);
        waitUntil(() -> rv.getAdapter() != null && rv.getVisibility() == View.VISIBLE);
        return rv;
    }

    /**
     * Returns the item view of the holder that bound(...) yields for this position.
     */
    private static View row(RecyclerView rv, int position) {
        return bound(rv, position).itemView;
    }

    /**
     * Reads the text of textId from every adapter position, 0 to getItemCount() - 1, in order. An
     * adapter with three products gives three names, and tests compare this whole list with
     * served(...), so both count and order must match.
     */
    private static List<String> texts(RecyclerView rv, int textId) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            names.add(((TextView) row(rv, i).findViewById(textId)).getText().toString());
        return names;
    }

    /**
     * Sends the request as key/value pairs through api(...) and collects nameKey from each object
     * of the array listKey, in server order. For example, served("products", "name", "cat", "1",
     * "cid", "12") gives the product names of category 12. A missing key throws JSONException and
     * fails the test.
     */
    private List<String> served(String listKey, String nameKey, String... request) throws Exception {
        JSONArray rows = api(request).getJSONArray(listKey);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) names.add(rows.getJSONObject(i).getString(nameKey));
        return names;
    }

    /** A finger tap on a row, as RecyclerClickListener sees it. */
    private static void tap(RecyclerView rv, int position) {
        // The layout pass comes first so that findViewByPosition finds a child with real bounds.
        // Without it the child can be null and the centre cannot be computed.
        layOut(rv);
        View child = rv.getLayoutManager().findViewByPosition(position);
        // Centre of the child in the RecyclerView's own coordinates. A child at left 0 and top
        // 100, 200 wide and 50 high, gives x 100 and y 125.
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN and then UP at the same point 50 ms apart, well under the long-press timeout, are
        // sent to the RecyclerView itself. Touch listeners on the list therefore see one tap
        // rather than a click on the child view.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The home header with the category buttons, once the specials have loaded. */
    private static View homeHeader(MainActivity a) {
        // Position 0 of rvSpec holds the header; the span test below checks its holder type. The
        // category buttons and the alert are looked up there.
        return row(loaded(shown(a, MainFragment.class), R.id.rvSpec), 0);
    }

    /** The product card, once its variant rows are shown. */
    private static ProductInfoFragment card(MainActivity a, String title) {
        ProductInfoFragment f = shown(a, ProductInfoFragment.class);
        // The title has to match as well as the rows existing. linPodtip is found on the activity,
        // so rows alone would also match a card shown earlier for another product.
        waitUntil(() -> ((ViewGroup) a.findViewById(R.id.linPodtip)).getChildCount() > 0 && title.contentEquals(a.getTitle()));
        return f;
    }

    private static View variant(MainActivity a, int i) {
        // Variant rows are the children of linPodtip in display order; an index past the last row
        // gives null.
        return ((ViewGroup) a.findViewById(R.id.linPodtip)).getChildAt(i);
    }

    private static MainActivity productCard(String id) throws Exception {
        // Starts MainActivity with extras asking for the productInfo fragment and a product id.
        // The title that card(...) later waits for differs from this "name" extra, so that title
        // must come from the loaded product.
        Intent extras = new Intent().putExtra("fragment", "productInfo").putExtra("id", id).putExtra("name", "…");
        return startMain(extras);
    }

    private static String badge(MainActivity a) {
        // Folds visibility and count into one string: "hidden" while llCartCount is not visible,
        // otherwise the count text, for example "2" after two additions.
        return a.findViewById(R.id.llCartCount).getVisibility() == View.VISIBLE
                ? ((TextView) a.findViewById(R.id.tvCartCount)).getText().toString() : "hidden";
    }

    private static AlertDialog dialog(MainActivity a, String tag) {
        // Waits for the DialogFragment under tag to be added, then returns its AlertDialog so the
        // test can fill its fields and press its buttons.
        waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    // ---- home -----------------------------------------------------------------------------------

    @Test
    public void homeShowsAlertSignedInUserAndCartBadge() throws Exception {
        // Signing in before startMain lets the drawer header show the user's name and email as
        // soon as the activity is up.
        signIn("Мария", "maria@example.com", "secret");
        // One save plus one increment of product 7001 gives the badge "2" asserted at the end.
        db().saveProduct(7001);
        db().plusProduct(7001);
        MainActivity a = startMain(null);

        View header = homeHeader(a);
        assertEquals(View.VISIBLE, header.findViewById(R.id.cvAlert).getVisibility());
        // The expected alert text is read from the cat=101 answer, so the fixture text can change
        // without touching this assertion.
        assertEquals(api("cat", "101").getString("alert"), ((TextView) header.findViewById(R.id.tvAlert)).getText().toString());
        View drawerHeader = ((NavigationView) a.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Мария", ((TextView) drawerHeader.findViewById(R.id.drawer_header_name)).getText().toString());
        assertEquals("maria@example.com", ((TextView) drawerHeader.findViewById(R.id.drawer_header_email)).getText().toString());
        assertEquals("2", badge(a));
    }

    @Test
    public void tappingASpecialOpensItsCardWithTheVariantHighlighted() throws Exception {
        MainActivity a = startMain(null);
        RecyclerView specials = loaded(shown(a, MainFragment.class), R.id.rvSpec);
        // The first special in the cat=101 answer is a variant whose parent is enabled; its
        // parent_id, 5001, is the card expected to open.
        JSONObject first = api("cat", "101").getJSONArray("spec").getJSONObject(0);
        assertEquals(1, first.getInt("parent_enabled"));

        ((SpecAdapter.ViewHolder) bound(specials, 1)).image.performClick();

        // The tap above used adapter position 1 because position 0 is the header, so it hit the
        // first special. Its parent card shows the tapped variant as row 0 with the
        // beeYellowLight2 background, while row 1 keeps another colour.
        card(a, "Chanel N°5");
        int highlight = ContextCompat.getColor(a, R.color.beeYellowLight2);
        assertEquals(highlight, ((CardView) variant(a, 0)).getCardBackgroundColor().getDefaultColor());
        assertNotEquals(highlight, ((CardView) variant(a, 1)).getCardBackgroundColor().getDefaultColor());
        assertEquals("5001", first.getString("parent_id"));

        // Back pops the card and must bring home back with its header and visible alert.
        a.onBackPressed();
        assertEquals(View.VISIBLE, homeHeader(a).findViewById(R.id.cvAlert).getVisibility());
    }

    @Test
    public void specialsOpenCardsAfterHomeWasShownInASecondMainActivity() throws Exception {
        // The package manager's launch intent starts the app as the launcher would.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launch).setup();
        RecyclerView specials = loaded(shown(first.get(), MainFragment.class), R.id.rvSpec);
        // The first activity is only paused and stopped, so the specials list captured above stays
        // the one that is clicked at the end.
        first.pause().stop();
        // A card opened in another MainActivity (as search and push do), Home there, then Back
        Intent other = new Intent(app(), MainActivity.class).putExtra("fragment", "productInfo").putExtra("id", "5003");
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class, other).setup();
        drawer(second.get(), R.id.navigation_home);
        settle(second.get(), MainFragment.class);
        second.pause().stop().destroy();
        // The first activity comes back to the front only after the second is destroyed. Its old
        // specials list must still open a card.
        first.start().resume();

        ((SpecAdapter.ViewHolder) bound(specials, 1)).image.performClick();
        // The card is awaited on first.get(), so it has to open in the resumed activity.
        card(first.get(), "Chanel N°5");
    }

    @Test
    public void noAnswerShowsTheRetryPanelWhoseButtonLoadsAgain() throws Exception {
        // With the server stopped, the home request gets no answer and the screen shows the
        // refresh panel instead of the list.
        server.stop();
        MainActivity a = startMain(null);
        View home = shown(a, MainFragment.class).getView();
        waitUntil(() -> home.findViewById(R.id.refresh).getVisibility() == View.VISIBLE);

        // A new server can listen on another URL, so shop.server is updated before btnRefresh
        // triggers the reload.
        server = shopserver.ShopServer.start();
        System.setProperty("shop.server", server.url());
        home.findViewById(R.id.btnRefresh).performClick();

        RecyclerView specials = loaded(shown(a, MainFragment.class), R.id.rvSpec);
        assertEquals(View.GONE, home.findViewById(R.id.refresh).getVisibility());
        // More than one item means the header plus at least one special.
        assertTrue(specials.getAdapter().getItemCount() > 1);
    }

    // ---- navigation -----------------------------------------------------------------------------

    @Test
    @SuppressWarnings("unchecked")
    public void drawerItemsAndHomeButtonsOpenTheirScreens() throws Exception {
        MainActivity a = startMain(null);
        View header = homeHeader(a);
        // Each pair is a home header button and the fragment class it opens. btnSertifikat opens a
        // product card, while express and miniatures both open AnyFragment.
        Object[][] buttons = {{R.id.btnParfums, ParfumsFragment.class}, {R.id.btnCosmetics, CosmeticsFragment.class},
                {R.id.btnSertifikat, ProductInfoFragment.class}, {R.id.btnExpress, AnyFragment.class}, {R.id.btnMini, AnyFragment.class}};
        for (Object[] b : buttons) {
            header.findViewById((Integer) b[0]).performClick();
            // settle waits until the fragment is shown and its progressBar is no longer visible
            // before the next button is pressed.
            settle(a, (Class<? extends Fragment>) b[1]);
        }
        // btnMini was pressed last, so the title belongs to the miniatures list.
        assertEquals("Миниатюры парфюмерии", a.getTitle().toString());

        // Each triple holds a drawer item, the fragment it opens, and the index of the menu item
        // that must then be checked; for example, news is menu index 6.
        Object[][] fragments = {{R.id.navigation_home, MainFragment.class, 0}, {R.id.navigation_parfums, ParfumsFragment.class, 1},
                {R.id.navigation_cosmetics, CosmeticsFragment.class, 2}, {R.id.navigation_cart, CartFragment.class, 3},
                {R.id.navigation_news, NewsFragment.class, 6}};
        NavigationView nav = a.findViewById(R.id.nav_view);
        for (Object[] item : fragments) {
            drawer(a, (Integer) item[0]);
            settle(a, (Class<? extends Fragment>) item[1]);
            if (item[2] != null) assertTrue(nav.getMenu().getItem((Integer) item[2]).isChecked());
        }

        // These items start another activity, each paired with the expected "id" extra. The two
        // info pages pass 7 and 8, and the rest pass null. While signed out, both the cabinet and
        // the wishlist lead to Activity_login.
        Object[][] activities = {{R.id.navigation_user, Activity_login.class, null}, {R.id.navigation_wishlist, Activity_login.class, null},
                {R.id.navigation_pages_delivery, Activity_pages.class, "7"}, {R.id.navigation_pages_sokr, Activity_pages.class, "8"},
                {R.id.navigation_contacts, Activity_Contacts.class, null}, {R.id.navigation_settings, SettingsActivity.class, null}};
        for (Object[] item : activities) {
            drawer(a, (Integer) item[0]);
            // getNextStartedActivity takes the next queued started intent, so each pass reads the
            // intent of its own drawer click.
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
            assertEquals(item[2], started.getStringExtra("id"));
        }

        // The toolbar handlers are called directly with a null view. Cart replaces the fragment,
        // while search starts Activity_Search.
        a.onClickCart(null);
        settle(a, CartFragment.class);
        a.onClickSearch(null);
        assertEquals(Activity_Search.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // After signing in, the same two drawer items open CabinetFragment and WishListFragment
        // inside MainActivity instead of the login screen.
        signIn("Мария", "maria@example.com", "secret");
        drawer(a, R.id.navigation_user);
        settle(a, CabinetFragment.class);
        drawer(a, R.id.navigation_wishlist);
        settle(a, WishListFragment.class);
    }

    /** Waits until the given screen is shown and has finished loading. */
    private static void settle(MainActivity a, Class<? extends Fragment> type) {
        // A screen without a progressBar counts as loaded at once. A screen with one is loaded
        // once the bar is GONE or INVISIBLE.
        View v = shown(a, type).getView();
        waitUntil(() -> v.findViewById(R.id.progressBar) == null || v.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    @Test
    public void checkedDrawerItemComesBackAfterRecreate() throws Exception {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        settle(controller.get(), MainFragment.class);
        // Selecting contacts checks its drawer item. recreate() then rebuilds the activity, and
        // the check must come back through the saved state.
        drawer(controller.get(), R.id.navigation_contacts);

        controller.recreate();
        MainActivity again = controller.get();
        settle(again, MainFragment.class);
        // Menu item 9 must still be checked in the rebuilt activity.
        assertTrue(((NavigationView) again.findViewById(R.id.nav_view)).getMenu().getItem(9).isChecked());
    }

    // ---- catalogue lists ------------------------------------------------------------------------

    @Test
    public void perfumeBrandsWithLetterIndexOpenProductsThenCard() throws Exception {
        MainActivity a = startMain(null);
        drawer(a, R.id.navigation_parfums);
        ListView brands = shown(a, ParfumsFragment.class).getView().findViewById(R.id.listview);
        waitUntil(() -> brands.getAdapter() != null);
        ParfumAdapter adapter = (ParfumAdapter) brands.getAdapter();
        // The section letters are the brands' initials in list order. getPositionForSection(2) is
        // 3, so the brands under C and D fill positions 0 to 2 and the first G brand is at
        // position 3.
        assertEquals(Arrays.asList("C", "D", "G", "H", "L", "Y"), Arrays.asList(adapter.getSections()));
        assertEquals(3, adapter.getPositionForSection(2));
        assertTrue(brands.isFastScrollEnabled());

        // A click with a null view at position 1 and id 1 selects the second brand, which opens
        // the product list of cid 12.
        brands.performItemClick(null, 1, 1);
        RecyclerView products = loaded(shown(a, ProductListFragment.class), R.id.rvProducts);
        assertEquals("Christian Dior", a.getTitle().toString());
        assertEquals(served("products", "name", "cat", "1", "cid", "12"), texts(products, R.id.tvText));
        // The three rows cover the three price forms. With comma grouping they read as a range "От
        // 1,500 до 6,900 Руб", the no-stock string, and a single price "15,900 Руб".
        assertEquals(Arrays.asList("От " + PRICE.format(1500) + " до " + PRICE.format(6900) + " Руб",
                a.getString(R.string.tvExtremumPrice_noStok), PRICE.format(15900) + " Руб"), texts(products, R.id.tvExtremumPrice));

        // Tapping the first product must open its card.
        tap(products, 0);
        card(a, "Dior Sauvage");
    }

    @Test
    public void cosmeticsShowLevelsDisableHeadingsAndOpenProducts() throws Exception {
        MainActivity a = startMain(null);
        drawer(a, R.id.navigation_cosmetics);
        ListView categories = shown(a, CosmeticsFragment.class).getView().findViewById(R.id.listView);
        waitUntil(() -> categories.getAdapter() != null);
        CosmeticsAdapter adapter = (CosmeticsAdapter) categories.getAdapter();
        // There are seven rows. Rows 0 and 3 are headings and are disabled; the other rows are
        // enabled subcategories.
        assertEquals(7, adapter.getCount());
        TextView heading = (TextView) adapter.getView(0, null, categories).findViewById(R.id.tvCosm);
        TextView sub = (TextView) adapter.getView(1, null, categories).findViewById(R.id.tvCosm);
        assertEquals("Уход за лицом", heading.getText().toString());
        // Subcategories are indented further than headings, and headings are bold.
        assertTrue(sub.getPaddingLeft() > heading.getPaddingLeft());
        assertEquals(Typeface.BOLD, heading.getTypeface().getStyle());
        assertFalse(adapter.isEnabled(0));
        assertFalse(adapter.isEnabled(3));
        assertTrue(adapter.isEnabled(1));
        assertTrue(adapter.isEnabled(6));

        // Position 1 is the first subcategory. It opens the cid 301 product list, titled with the
        // subcategory's name.
        categories.performItemClick(null, 1, 1);
        RecyclerView products = loaded(shown(a, ProductListFragment.class), R.id.rvProducts);
        assertEquals("Кремы для лица", a.getTitle().toString());
        assertEquals(served("products", "name", "cat", "1", "cid", "301"), texts(products, R.id.tvText));
    }

    @Test
    public void expressAndMiniatureListsOpenTheParentWithTheVariantHighlighted() throws Exception {
        MainActivity a = startMain(null);
        View header = homeHeader(a);
        header.findViewById(R.id.btnMini).performClick();
        RecyclerView minis = loaded(shown(a, AnyFragment.class), R.id.rvProducts);
        // Miniatures are cat 55 with filter 2158. These rows carry the name in tvName, not tvText
        // as in the brand product list.
        assertEquals(served("products", "name", "cat", "55", "filter", "2158"), texts(minis, R.id.tvName));

        // The header view found on home is clicked again even though AnyFragment now fills the
        // container. The express list uses filter 2354.
        header.findViewById(R.id.btnExpress).performClick();
        RecyclerView express = loaded(shown(a, AnyFragment.class), R.id.rvProducts);
        assertEquals("Экспресс доставка", a.getTitle().toString());
        List<String> names = served("products", "name", "cat", "55", "filter", "2354");
        assertEquals(names, texts(express, R.id.tvName));
        // The first express item is a variant. Tapping it opens its parent card with that variant
        // as row 0, highlighted.
        assertEquals("Chanel N°5 EDP 35 мл", names.get(0));

        tap(express, 0);
        card(a, "Chanel N°5");
        int highlight = ContextCompat.getColor(a, R.color.beeYellowLight2);
        assertEquals(highlight, ((CardView) variant(a, 0)).getCardBackgroundColor().getDefaultColor());
    }

    // ---- product card ---------------------------------------------------------------------------

    @Test
    public void productCardShowsTheProductAndAddsToTheCart() throws Exception {
        MainActivity a = productCard("5001");
        View v = card(a, "Chanel N°5").getView();
        // Product 5001 requested with uid 0; its "content" is the description contentView must
        // show.
        JSONObject served = api("cat", "2", "pid", "5001", "uid", "0");
        assertEquals(served.getJSONArray("prod").getJSONObject(0).getString("content"),
                ((TextView) v.findViewById(R.id.contentView)).getText().toString());
        // The rating is compared within 0.01, and the rating count shows in brackets as "(2)".
        assertEquals(4.5f, ((RatingBar) v.findViewById(R.id.rate)).getRating(), 0.01);
        assertEquals("(2)", ((TextView) v.findViewById(R.id.tvRateCount)).getText().toString());
        // Two entries in llSort and two customer comments, the first with its text checked.
        assertEquals(2, ((ViewGroup) v.findViewById(R.id.llSort)).getChildCount());
        ViewGroup comments = v.findViewById(R.id.linComment);
        assertEquals(2, comments.getChildCount());
        assertEquals("Классика на все времена.", ((TextView) comments.getChildAt(0).findViewById(R.id.tvContent)).getText().toString());

        // The badge is hidden while the cart is empty. Two taps on the same variant raise it to 1
        // and then to 2.
        assertEquals("hidden", badge(a));
        variant(a, 0).findViewById(R.id.toCart).performClick();
        assertEquals("1", badge(a));
        variant(a, 0).findViewById(R.id.toCart).performClick();
        assertEquals("2", badge(a));

        // While signed out, the wishlist button starts Activity_login instead of changing the
        // wishlist.
        v.findViewById(R.id.ibWishListProdInfo).performClick();
        assertEquals(Activity_login.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signedInUserTogglesWishlistAsksForNoticeAndWritesReview() throws Exception {
        int uid = signIn("Мария", "maria@example.com", "secret");
        // The token is read after signIn, so the direct api calls below pass the same uid and
        // token as the app.
        String token = db().getUserToken();
        MainActivity a = productCard("5001");
        View v = card(a, "Chanel N°5").getView();

        // The first press adds the product (toast error_501) and the cat=9 answer turns to status
        // 1. The second press removes it (toast error_500) and the answer becomes 302.
        v.findViewById(R.id.ibWishListProdInfo).performClick();
        waitUntil(() -> a.getString(R.string.error_501).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, api("cat", "9", "uid", "" + uid, "token", token).getInt("status"));
        v.findViewById(R.id.ibWishListProdInfo).performClick();
        waitUntil(() -> a.getString(R.string.error_500).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(302, api("cat", "9", "uid", "" + uid, "token", token).getInt("status"));

        // Row 1 is the out-of-stock variant with toNotice, tag 7002. The dialog's contact text and
        // spinner position are read back from the server as "notice" and "t" = "1".
        variant(a, 1).findViewById(R.id.toNotice).performClick();
        AlertDialog notice = dialog(a, "dlgNotice");
        ((EditText) notice.findViewById(R.id.etNotice)).setText("+7 900 000-00-00");
        ((Spinner) notice.findViewById(R.id.spinner)).setSelection(1);
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> a.getString(R.string.error_506).equals(ShadowToast.getTextOfLatestToast()));
        JSONObject saved = server.notice(uid, 7002);
        assertEquals("+7 900 000-00-00", saved.getString("notice"));
        assertEquals("1", saved.getString("t"));

        // The toast count is taken before the empty comment is submitted. The empty submit closes
        // the dialog without a toast, so the real comment later raises the count by exactly one.
        int toasts = ShadowToast.shownToastCount();
        v.findViewById(R.id.btnAddCom).performClick();
        dialog(a, "dlgComment").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> a.getSupportFragmentManager().findFragmentByTag("dlgComment") == null);
        v.findViewById(R.id.btnAddCom).performClick();
        AlertDialog review = dialog(a, "dlgComment");
        ((EditText) review.findViewById(R.id.etComment)).setText("Прекрасный аромат");
        ((RatingBar) review.findViewById(R.id.rate)).setRating(4);
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Отзыв появится после проверки модератором", ShadowToast.getTextOfLatestToast());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // The new comment is the third one, with the entered text and a rating of 4.
        JSONArray comments = api("cat", "2", "pid", "5001", "uid", "" + uid).getJSONArray("comments");
        assertEquals(3, comments.length());
        assertEquals("Прекрасный аромат", comments.getJSONObject(2).getString("content"));
        assertEquals(4, comments.getJSONObject(2).getInt("rate"));
    }

    // ---- search ---------------------------------------------------------------------------------

    @Test
    public void searchShowsMatchesSavesTheQueryAndOpensTheCard() throws Exception {
        // Android restores the search screen alone, before any MainActivity set up the image loader
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
        Intent restored = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dior");
        // Activity_Search is built on its own, with no MainActivity around and the image loader
        // destroyed above.
        Activity_Search search = Robolectric.buildActivity(Activity_Search.class, restored).setup().get();

        RecyclerView results = search.findViewById(R.id.rvSearch);
        waitUntil(() -> results.getAdapter() != null && results.getVisibility() == View.VISIBLE);
        // Results for "dior" must equal the cat=120 search answer, row for row.
        assertEquals(served("products", "name", "cat", "120", "query", "dior"), texts(results, R.id.tvText));
        // The suggestions provider must record the query: the wait passes once the first row's
        // "query" column is "dior". The try-with-resources closes the cursor opened on each poll.
        Uri recent = Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/suggestions");
        waitUntil(() -> {
            try (Cursor c = app().getContentResolver().query(recent, null, null, null, null)) {
                return c != null && c.moveToFirst() && "dior".equals(c.getString(c.getColumnIndex("query")));
            }
        });

        // Tapping a result starts an intent. A MainActivity built from that intent must show the
        // product's card.
        tap(results, 0);
        Intent product = shadowOf(search).getNextStartedActivity();
        MainActivity shown = Robolectric.buildActivity(MainActivity.class, product).setup().get();
        card(shown, "Dior Sauvage");

        // From the card, the search button starts Activity_Search again. setQuery with submit set
        // to true runs a second search for "chanel".
        shown.onClickSearch(null);
        Intent open = shadowOf(shown).getNextStartedActivity();
        Activity_Search typed = Robolectric.buildActivity(Activity_Search.class, open).setup().get();
        ((SearchView) typed.findViewById(R.id.svSearch)).setQuery("chanel", true);
        RecyclerView found = typed.findViewById(R.id.rvSearch);
        waitUntil(() -> found.getAdapter() != null && found.getVisibility() == View.VISIBLE);
        assertEquals(served("products", "name", "cat", "120", "query", "chanel"), texts(found, R.id.tvText));
    }

    // ---- rules ----------------------------------------------------------------------------------

    @Test
    public void specialsGridSpansOnlyTheHeaderAcrossBothColumns() throws Exception {
        MainActivity a = startMain(null);
        RecyclerView specials = loaded(shown(a, MainFragment.class), R.id.rvSpec);
        GridLayoutManager grid = (GridLayoutManager) specials.getLayoutManager();
        // The grid has two spans. Position 0, the header, spans both, and every later position
        // takes one, so specials sit two to a row.
        assertEquals(2, grid.getSpanCount());
        assertEquals(2, grid.getSpanSizeLookup().getSpanSize(0));
        for (int i = 1; i < specials.getAdapter().getItemCount(); i++) assertEquals(1, grid.getSpanSizeLookup().getSpanSize(i));
        assertTrue(bound(specials, 0) instanceof SpecAdapter.ViewHolderHeader);
    }

    @Test
    public void variantRowsShowPriceNoticeOrDisabledCart() throws Exception {
        MainActivity a = productCard("5001");
        card(a, "Chanel N°5");
        // The three variant rows of product 5001 cover the three stock states: in stock, awaited
        // and withdrawn.
        View inStock = variant(a, 0), awaited = variant(a, 1), withdrawn = variant(a, 2);

        // In stock: the price 8900 shows as "8,900 Руб" with comma grouping, the cart button is
        // shown and enabled, and the notice button is hidden.
        assertEquals(PRICE.format(8900) + " Руб", ((TextView) inStock.findViewById(R.id.tvPrice)).getText().toString());
        assertEquals(View.VISIBLE, inStock.findViewById(R.id.toCart).getVisibility());
        assertTrue(inStock.findViewById(R.id.toCart).isEnabled());
        // This compares two Objects after boxing, so the tag must be the Integer 7001; a String
        // "7001" would fail.
        assertEquals(7001, inStock.findViewById(R.id.toCart).getTag());
        assertEquals(View.GONE, inStock.findViewById(R.id.toNotice).getVisibility());

        // Awaited: no price, the cart button is hidden, and the notice button is shown with tag
        // 7002.
        assertEquals("Нет в наличии", ((TextView) awaited.findViewById(R.id.tvPrice)).getText().toString());
        assertEquals(View.GONE, awaited.findViewById(R.id.toCart).getVisibility());
        assertEquals(View.VISIBLE, awaited.findViewById(R.id.toNotice).getVisibility());
        assertEquals(7002, awaited.findViewById(R.id.toNotice).getTag());

        // Withdrawn: no price and no notice button; the cart button is shown but disabled.
        assertEquals("Нет в наличии", ((TextView) withdrawn.findViewById(R.id.tvPrice)).getText().toString());
        assertEquals(View.VISIBLE, withdrawn.findViewById(R.id.toCart).getVisibility());
        assertFalse(withdrawn.findViewById(R.id.toCart).isEnabled());
        assertEquals(View.GONE, withdrawn.findViewById(R.id.toNotice).getVisibility());
    }

    @Test
    public void cartAddsARowOnceThenRaisesItsCount() throws Exception {
        // Product 12710 has the two variants 12711 and 12712 used below.
        MainActivity a = productCard("12710");
        card(a, "Подарочные сертификаты");
        variant(a, 0).findViewById(R.id.toCart).performClick();
        variant(a, 0).findViewById(R.id.toCart).performClick();
        variant(a, 1).findViewById(R.id.toCart).performClick();

        // Repeated taps raise the count of an existing cart row instead of adding a new row. The
        // result is two rows with counts 2 and 1, and the badge shows their sum, 3.
        assertEquals(2, db().getCartRow());
        assertEquals(2, db().getProductNum(12711));
        assertEquals(1, db().getProductNum(12712));
        assertEquals("3", badge(a));
    }

    // ---- an unlisted server status, a card left before it loads ---------------------------------

    private static void show(MainActivity a, Fragment f) {
        // commitNow runs the replace synchronously, so the fragment's view exists as soon as show
        // returns.
        a.getSupportFragmentManager().beginTransaction().replace(R.id.fragments, f).commitNow();
    }

    @Test
    public void unlistedStatusShowsTheRetryPanelOrAServerError() throws Exception {
        signIn("Мария", "maria@example.com", "secret");
        MainActivity a = productCard("5001");
        View v = card(a, "Chanel N°5").getView();
        // From here on, every server request is answered with status 503, which none of the
        // screens has a case for.
        answerAll("{\"status\":503}");
        v.findViewById(R.id.ibWishListProdInfo).performClick();
        // serverError() follows each action that sends a request: the wishlist, the notice, the
        // comment and the search.
        serverError();
        variant(a, 1).findViewById(R.id.toNotice).performClick();
        AlertDialog notice = dialog(a, "dlgNotice");
        ((EditText) notice.findViewById(R.id.etNotice)).setText("+7 900 000-00-00");
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        serverError();
        v.findViewById(R.id.btnAddCom).performClick();
        AlertDialog review = dialog(a, "dlgComment");
        ((EditText) review.findViewById(R.id.etComment)).setText("Прекрасный аромат");
        review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        serverError();
        Activity_Search search = Robolectric.buildActivity(Activity_Search.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dior")).setup().get();
        serverError();

        // Fresh instances of each loading screen are shown one after another, and each must
        // replace its content with the refresh panel.
        Fragment[] screens = {new MainFragment(), new ParfumsFragment(), new CosmeticsFragment(),
                ProductListFragment.newInstance("12", "…"), AnyFragment.newInstance("2354", "…"),
                ProductInfoFragment.newInstance("5001", "…", null)};
        for (Fragment f : screens) {
            show(a, f);
            waitUntil(() -> f.getView().findViewById(R.id.refresh).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void listWithFilterZeroIsRequested() throws Exception {
        MainActivity a = startMain(null);
        // A list asked for with filter "0" must end with the error_200 toast.
        show(a, AnyFragment.newInstance("0", "…"));
        waitUntil(() -> a.getString(R.string.error_200).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leavingTheCardBeforeItLoadsIsNoCrash() throws Exception {
        MainActivity a = startMain(null);
        // The card is replaced before its request finishes, so its answer arrives after the card
        // is gone. The test passes if that causes no crash and the brands screen keeps its own
        // title.
        show(a, ProductInfoFragment.newInstance("5001", "…", null));
        show(a, new ParfumsFragment());
        // The brands load after the card's request, which the serial AsyncTask executor runs first
        ListView brands = shown(a, ParfumsFragment.class).getView().findViewById(R.id.listview);
        waitUntil(() -> brands.getAdapter() != null);
        assertEquals(a.getString(R.string.title_activity_activity__parfums), a.getTitle().toString());
    }
}
