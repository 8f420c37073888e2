/*
 * Drives the login, registration, cabinet and push-registration screens under Robolectric against
 * the test server from AppTestBase. Most tests first seed server state with api() requests, then
 * click through the UI, then poll with waitUntil, because requests finish asynchronously. Finally
 * they assert on views, on the local store from db(), and on what the server now returns.
 * answerAll swaps every server reply for a fixed body, and the shop.server system property
 * redirects the app to another address. The static helpers next, type, error, snackbar, confirm
 * and str are also imported by AddressTest.
 */
package ru.seltelin.seltelin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.iid.InstanceID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.seltelin.seltelin.classes.mPreferences;
import ru.seltelin.seltelin.gcm.RegistrationIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, registration, cabinet and push registration. */
public class AccountTest extends AppTestBase {

    // ---- helpers shared with AddressTest --------------------------------------------------------

    /** Runs the activity that {@code from} started last, checking that it is a {@code cls}. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the intent that the shadow recorded for the last startActivity; if nothing was
        // started it is null and the next line fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Builds the activity from that same intent so its extras arrive, and setup takes it
        // through create, start and resume.
        T started = Robolectric.buildActivity(cls, intent).setup().get();
        // The condition is always true, so this is one waitUntil pass that gives work queued
        // during setup a chance to run before the caller asserts.
        waitUntil(() -> true);
        return started;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String error(Activity a, int id) {
        CharSequence e = ((TextInputLayout) a.findViewById(id)).getError();
        // Returns null when the field shows no error, so tests can use assertNull for fields that
        // must stay clean.
        return e == null ? null : e.toString();
    }

    /** The shown snackbar's text, once there is one. */
    static String snackbar(Activity a) {
        // The snackbar is added to the window later than the action that causes it, so this waits
        // for its text view before reading it from the decor view.
        waitUntil(() -> a.findViewById(android.support.design.R.id.snackbar_text) != null);
        return text(a.getWindow().getDecorView(), android.support.design.R.id.snackbar_text);
    }

    static void confirm() {
        // Waits specifically for an AlertDialog, so an earlier dialog of another type, such as the
        // Play services one, is not clicked by mistake.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String str(int id) {
        return app().getString(id);
    }

    private Activity_login openLogin() throws Exception {
        MainActivity main = startMain(null);
        drawer(main, R.id.navigation_user);
        // With nobody signed in, the drawer's user item opens the login screen rather than the
        // cabinet, and next checks that.
        return next(main, Activity_login.class);
    }

    private void logIn(Activity_login login, String email, String pass) {
        type(login, R.id.etEmail, email);
        type(login, R.id.etPass, pass);
        login.findViewById(R.id.btnLogin).performClick();
    }

    /** The cabinet as login or registration opens it; the Play services check failed on the way. */
    private MainActivity cabinetAfter(Activity form) {
        // The form finishes itself once the server accepts it.
        waitUntil(form::isFinishing);
        Dialog play = ShadowDialog.getLatestDialog();
        assertTrue(play != null && play.isShowing());
        // The Play services dialog is up and no service was started, so RegistrationIntentService
        // is not launched when that check fails.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        MainActivity main = next(form, MainActivity.class);
        // The cabinet is a fragment inside MainActivity, found by its tag.
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("UserFragmentTAG"));
        return main;
    }

    // ---- login ----

    @Test
    public void loginOpensTheCabinetWithTheUserInTheDrawer() throws Exception {
        // Seeds an account on the server through a cat 100 request and keeps the id it returns.
        int id = api("cat", "100", "login", "anna@mail.ru", "p", "secret", "p2", "secret", "name", "Anna", "tel", "1").getInt("id");
        Activity_login login = openLogin();
        // The spaces around both values are deliberate: login still succeeds and the stored e-mail
        // has no spaces, so the form trims its fields before sending.
        logIn(login, " anna@mail.ru ", "secret ");

        MainActivity main = cabinetAfter(login);
        assertEquals(id, db().getUser());
        assertEquals("anna@mail.ru", db().getUserMail());
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Anna", text(header, R.id.drawer_header_name));
        assertEquals("anna@mail.ru", text(header, R.id.drawer_header_email));
    }

    @Test
    public void loginChecksItsFieldsInOrderAndSendsNothing() throws Exception {
        Activity_login login = openLogin();
        View progress = login.findViewById(R.id.progressBar);
        // A blank e-mail is reported on the e-mail field alone; the password is not checked yet.
        logIn(login, " ", "secret");
        assertEquals("Ошибка! Введите e-mail", error(login, R.id.tilEmail));
        assertNull(error(login, R.id.tilPass));
        // A password of spaces counts as empty, and the e-mail error from the previous attempt is
        // cleared.
        logIn(login, "anna@mail.ru", "   ");
        assertNull(error(login, R.id.tilEmail));
        assertEquals("Ошибка! Введите пароль", error(login, R.id.tilPass));
        // " abc " trims to 3 characters, one below the minimum of 4.
        logIn(login, "anna@mail.ru", " abc ");
        assertEquals("Ошибка! Слишком короткий пароль, минимум 4 смвола", error(login, R.id.tilPass));
        // The progress bar never appeared, so no request was started for any of the three
        // attempts.
        assertEquals(View.GONE, progress.getVisibility());
        waitUntil(() -> true);
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginShowsTheServerStatusOnItsField() throws Exception {
        // The account exists on the server, but the local user is deleted, so the app starts
        // signed out.
        signIn("Anna", "anna@mail.ru", "secret");
        db().delUser(db().getUser());
        Activity_login login = openLogin();
        logIn(login, "bob@mail.ru", "secret");
        waitUntil(() -> error(login, R.id.tilEmail) != null);
        // An unknown e-mail gets error_103 on the e-mail field.
        assertEquals(str(R.string.error_103), error(login, R.id.tilEmail));
        logIn(login, "anna@mail.ru", "wrong");
        waitUntil(() -> error(login, R.id.tilPass) != null);
        // A wrong password for a known e-mail gets error_100 on the password field, and the e-mail
        // field is cleared.
        assertEquals(str(R.string.error_100), error(login, R.id.tilPass));
        assertNull(error(login, R.id.tilEmail));
        assertEquals(0, db().getUser());
    }

    @Test
    public void anUnlistedStatusShowsTheServerErrorOnLoginRegistrationAndReminder() throws Exception {
        Activity_login login = openLogin();
        // From here every request is answered with status 503. That status has no message of its
        // own, so each screen falls back to the generic server error.
        answerAll("{\"status\":503}");
        logIn(login, "anna@mail.ru", "secret");
        assertEquals(str(R.string.error_00), snackbar(login));

        login.findViewById(R.id.btnPass).performClick();
        waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("dlgPass") != null);
        AlertDialog reminder = (AlertDialog) ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("dlgPass")).getDialog();
        ((EditText) reminder.findViewById(R.id.etPassDialogMail)).setText("anna@mail.ru");
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // serverError comes from AppTestBase and checks how the reminder reports the generic
        // failure.
        serverError();

        // Built directly rather than through the login screen, which has already been used.
        Activity_Registration reg = Robolectric.buildActivity(Activity_Registration.class).setup().get();
        fillRegistration(reg, "bob@mail.ru", "1234", "1234", "Bob", "1");
        serverError();
        assertEquals(0, db().getUser());
    }

    @Test
    public void passwordReminderSendsTheEmailAndShowsTheAnswer() throws Exception {
        signIn("Anna", "anna@mail.ru", "secret");
        db().delUser(db().getUser());
        Activity_login login = openLogin();
        // Each case is the e-mail typed, then the expected toast. An empty e-mail sends nothing
        // and shows no toast; an unknown one gets error_103; a known one gets the confirmation
        // text.
        String[][] cases = {{"", null}, {"bob@mail.ru", str(R.string.error_103)}, {"anna@mail.ru", "Пароль отправлен на e-mail"}};
        for (String[] c : cases) {
            // Clears the previous case's toast so it cannot satisfy this case's wait.
            ShadowToast.reset();
            login.findViewById(R.id.btnPass).performClick();
            waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("dlgPass") != null);
            DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("dlgPass");
            AlertDialog shown = (AlertDialog) dialog.getDialog();
            ((EditText) shown.findViewById(R.id.etPassDialogMail)).setText(c[0]);
            shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            if (c[1] == null) {
                // Nothing is awaited in the empty case, so the sleep gives any stray reply time to
                // show a toast before absence is asserted.
                Thread.sleep(300);
                waitUntil(() -> true);
                assertNull(ShadowToast.getTextOfLatestToast());
            } else {
                waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
                assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            }
            // Waits until the dialog fragment is gone, so the next case finds the new dialog and
            // not this one.
            waitUntil(() -> login.getSupportFragmentManager().findFragmentByTag("dlgPass") == null);
        }
    }

    // ---- registration ----

    private static void fillRegistration(Activity a, String email, String p, String p2, String name, String tel) {
        type(a, R.id.etEmail, email);
        type(a, R.id.etPass, p);
        type(a, R.id.etPass2, p2);
        type(a, R.id.etName, name);
        type(a, R.id.etTel, tel);
        a.findViewById(R.id.btnReg).performClick();
    }

    @Test
    public void registrationOpensTheCabinetAndTheAccountCanLogIn() throws Exception {
        Activity_login login = openLogin();
        login.findViewById(R.id.btnGoRegistr).performClick();
        Activity_Registration reg = next(login, Activity_Registration.class);
        // Login finishes when it hands over to registration, as the trailing comment notes.
        assertTrue(login.isFinishing());   // Back from the cabinet shows no form
        fillRegistration(reg, "anna@mail.ru", "secret", "secret", "Anna", "+7 900");

        cabinetAfter(reg);
        assertEquals("Anna", db().getUserName());
        assertEquals("+7 900", db().getUserPhone());
        // A cat 8 login with the new credentials proves the server stored the account the app
        // registered.
        JSONObject back = api("cat", "8", "login", "anna@mail.ru", "p", "secret");
        assertEquals(1, back.getInt("status"));
        assertEquals(db().getUser(), back.getInt("id"));
        // The server's id and token match those the app saved locally.
        assertEquals(db().getUserToken(), back.getString("token"));
    }

    @Test
    public void registrationChecksItsFieldsInOrderThenShowsServerStatuses() throws Exception {
        signIn("Anna", "anna@mail.ru", "secret");
        db().delUser(db().getUser());
        Activity_Registration reg = Robolectric.buildActivity(Activity_Registration.class).setup().get();
        // Each row holds five field values, the tag of the field expected to show the error, and
        // its message. The first row fails only on the password match and the second only on the
        // e-mail, so the passwords are compared before the e-mail is checked. The last row passes
        // every form check and reaches the server, which rejects the existing e-mail with
        // error_103.
        String[][] cases = {
                {"", "", "x", "", "", "tilPass2", "Ошибка! Пароли не совпадают!"},
                {"", "", "", "", "", "tilEmail", "Ошибка! Напишите e-mail!"},
                {"bob@mail.ru", "", "", "", "", "tilPass", "Ошибка! Заполните пароль!"},
                {"bob@mail.ru", "1234", "1234", "", "", "tilName", "Ошибка! Напишите имя!"},
                {"bob@mail.ru", "1234", "1234", "Bob", "", "tilTel", "Ошибка! Напишите Ваш телефон!"},
                {"anna@mail.ru", "1234", "1234", "Bob", "1", "tilEmail", str(R.string.error_103)},
        };
        int[] fields = {R.id.tilEmail, R.id.tilPass, R.id.tilPass2, R.id.tilName, R.id.tilTel};
        for (String[] c : cases) {
            fillRegistration(reg, c[0], c[1], c[2], c[3], c[4]);
            // Turns the tag name from the case into a view id, for example "tilPass2" into
            // R.id.tilPass2.
            int expected = reg.getResources().getIdentifier(c[5], "id", reg.getPackageName());
            waitUntil(() -> error(reg, expected) != null);
            // Every other field must have no error, so each attempt clears the errors of the one
            // before; the case's tag is used as the assertion message.
            for (int f : fields) assertEquals(c[5], f == expected ? c[6] : null, error(reg, f));
        }
        // A two-character password gets no field error; its error_102 text arrives as a toast.
        fillRegistration(reg, "bob@mail.ru", "12", "12", "Bob", "1");
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(str(R.string.error_102), ShadowToast.getTextOfLatestToast());
        assertEquals(0, db().getUser());
        assertFalse(reg.isFinishing());
    }

    // ---- cabinet ----

    private View openCabinet(MainActivity main) {
        drawer(main, R.id.navigation_user);
        // The fragment is replaced asynchronously after the drawer click, so it is looked up only
        // once it exists.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("UserFragmentTAG") != null);
        View cabinet = main.getSupportFragmentManager().findFragmentByTag("UserFragmentTAG").getView();
        // The progress bar hides both after a successful load and after a failed one, so callers
        // still check which panel is showing.
        waitUntil(() -> cabinet.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return cabinet;
    }

    @Test
    public void cabinetShowsTheUserTheDefaultAddressAndCounters() throws Exception {
        int uid = signIn("Anna", "anna@mail.ru", "secret");
        String token = db().getUserToken();
        // Two cat 7 entries, which the wish-list counter later shows as 2.
        api("cat", "7", "pid", "5001", "uid", "" + uid, "token", token);
        api("cat", "7", "pid", "5002", "uid", "" + uid, "token", token);
        // Seeds one cat 11 entry and one cat 31 entry, which show as the notice and message
        // counters of 1, and one cat 107 address with only name, phone and city.
        api("cat", "11", "pid", "7001", "uid", "" + uid, "notice", "anna@mail.ru", "t", "1");
        api("cat", "31", "uid", "" + uid, "message", "hello", "token", token);
        api("cat", "107", "login", "anna@mail.ru", "token", token, "fio", "Anna K", "tel", "+7 900", "city", "Moscow");
        MainActivity main = startMain(null);
        View cabinet = openCabinet(main);

        assertEquals("Anna", text(cabinet, R.id.tvName));
        assertEquals("anna@mail.ru", text(cabinet, R.id.tvEmail));
        assertEquals(View.VISIBLE, cabinet.findViewById(R.id.tlUserAddress).getVisibility());
        assertEquals(View.GONE, cabinet.findViewById(R.id.tvCabinetNoAddress).getVisibility());
        assertEquals("Anna K", text(cabinet, R.id.tvAdrFIO));
        assertEquals("+7 900", text(cabinet, R.id.tvAdrTel));
        assertEquals("Moscow", text(cabinet, R.id.tvAdrSity));
        // Only the city row is visible, because city is the only optional field the seeded address
        // fills; every other optional row is hidden below.
        assertEquals(View.VISIBLE, cabinet.findViewById(R.id.trSity).getVisibility());
        for (int row : new int[]{R.id.trCountry, R.id.trState, R.id.trIndex, R.id.trStreet, R.id.trHouse,
                R.id.trPorch, R.id.trDoor_phone, R.id.trFlat, R.id.trDelivtime})
            assertEquals(View.GONE, cabinet.findViewById(row).getVisibility());
        assertEquals("2", text(cabinet, R.id.tvWishListCount));
        assertEquals("1", text(cabinet, R.id.tvMessageCount));
        assertEquals("1", text(cabinet, R.id.tvNoticeCount));
        assertEquals("0", text(cabinet, R.id.tvCartCount));
        // Opening the cabinet also checks the drawer item at index 4.
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().getItem(4).isChecked());
    }

    @Test
    public void cabinetWithoutAddressLinksToItsScreensAndLogsOut() throws Exception {
        signIn("Anna", "anna@mail.ru", "secret");
        MainActivity main = startMain(null);
        View cabinet = openCabinet(main);
        assertEquals(View.VISIBLE, cabinet.findViewById(R.id.tvCabinetNoAddress).getVisibility());
        assertEquals(View.GONE, cabinet.findViewById(R.id.tlUserAddress).getVisibility());

        int[] links = {R.id.llMessages, R.id.llNotice, R.id.llWishList, R.id.llOrders};
        String[] tags = {"MessagesFragmentTAG", "NoticeFragmentTAG", "WishListFragmentTAG", "OrdersFragmentTAG"};
        // Reopens the cabinet before each link, because each click replaces the cabinet in the
        // fragments container with the tagged target fragment.
        for (int i = 0; i < links.length; i++) {
            View here = openCabinet(main);
            here.findViewById(links[i]).performClick();
            String tag = tags[i];
            waitUntil(() -> {
                Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragments);
                // Checking isResumed confirms the target fragment is running, not merely added.
                return f != null && tag.equals(f.getTag()) && f.isResumed();
            });
        }
        View here = openCabinet(main);
        here.findViewById(R.id.llAddressList).performClick();
        // The address list is a separate activity, not a fragment, so only its start is checked.
        assertEquals(Activity_addressList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        here.findViewById(R.id.onClickLogOut).performClick();
        // Logging out asks for confirmation first. After it the main fragment returns, the local
        // user id is 0 and the drawer header shows its default strings.
        confirm();
        waitUntil(() -> "MainFragmentTAG".equals(main.getSupportFragmentManager().findFragmentById(R.id.fragments).getTag()));
        assertEquals(0, db().getUser());
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(str(R.string.drawer_header_name), text(header, R.id.drawer_header_name));
        assertEquals(str(R.string.drawer_header_email), text(header, R.id.drawer_header_email));
        main.onBackPressed();   // Back leaves the app, not back into the signed-out cabinet
        assertTrue(main.isFinishing());
    }

    @Test
    public void cabinetWithoutAnswerShowsTheRetryPanelAndRetryLoads() throws Exception {
        signIn("Anna", "anna@mail.ru", "secret");
        MainActivity main = startMain(null);
        // Points the app's server address at port 1 on the loopback interface, where the request
        // gets no answer.
        System.setProperty("shop.server", "http://127.0.0.1:1");
        View cabinet = openCabinet(main);
        assertEquals(View.VISIBLE, cabinet.findViewById(R.id.refresh).getVisibility());
        // A failed load shows the retry panel and leaves the content invisible rather than gone.
        assertEquals(View.INVISIBLE, cabinet.findViewById(R.id.svCabinet).getVisibility());

        // Restores the real server, so the retry click loads the cabinet normally.
        System.setProperty("shop.server", server.url());
        cabinet.findViewById(R.id.btnRefresh).performClick();
        waitUntil(() -> cabinet.findViewById(R.id.tvCabinetNoAddress).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cabinet.findViewById(R.id.refresh).getVisibility());
        assertEquals(View.VISIBLE, cabinet.findViewById(R.id.svCabinet).getVisibility());
        assertEquals("0", text(cabinet, R.id.tvWishListCount));
    }

    // ---- push registration ----

    @Test
    public void registrationServicePostsTheDeviceTokenWithTheUser() throws Exception {
        int uid = signIn("Anna", "anna@mail.ru", "secret");
        Intent intent = new Intent(app(), RegistrationIntentService.class);
        // Fails if the service is not declared in the manifest.
        assertNotNull(app().getPackageManager().resolveService(intent, 0));
        // startCommand delivers the intent, which makes the service run onHandleIntent.
        Robolectric.buildIntentService(RegistrationIntentService.class, intent).create().startCommand(0, 1);
        // The flag turns true only once the server has answered the POST with status 1.
        waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(app()).getBoolean(mPreferences.SENT_TOKEN_TO_SERVER, false));
        String token = InstanceID.getInstance(app()).getToken(str(R.string.gcm_defaultSenderId), "GCM", null);
        // The server must hold, under this user's id, the same token InstanceID gives for the
        // sender id.
        assertEquals(token, server.pushToken(uid));
    }
}
