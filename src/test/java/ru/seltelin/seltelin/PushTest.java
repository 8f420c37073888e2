/*
 * Robolectric tests of the notification settings screen and of push handling. A push is delivered
 * by starting MyGcmListenerService with the message as intent extras. The one notification it
 * posts is inspected and then tapped, and the MainActivity that the tap starts is checked for the
 * fragment that matches the push's action. Settings are changed by clicking preference rows, which
 * writes them to the default SharedPreferences that later pushes are posted under.
 */
package ru.seltelin.seltelin;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.preference.SwitchPreference;
import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import ru.seltelin.seltelin.gcm.MyGcmListenerService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings and push messages. */
public class PushTest extends AppTestBase {

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers a push as the device does: the GCM listener service started with the message extras. */
    private static void push(String action, String id, String title, String message) {
        // Each message field travels as a string extra; a null action or id is still put, so the
        // listener sees the key with no value.
        Intent intent = new Intent(app(), MyGcmListenerService.class).putExtra("from", "shop")
                .putExtra("title", title).putExtra("message", message).putExtra("action", action).putExtra("id", id);
        // create() must run before startCommand(), which calls onStartCommand with flags 0 and
        // start id 1; that call is what hands the extras to the listener.
        Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
    }

    private static Notification posted() {
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        // Exactly one notification must be showing. pushOpensNewsCabinetOrdersOrTheProduct posts
        // five pushes without cancelling any, so it passes only if each push replaces the one
        // before it.
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** Taps the posted notification and runs the MainActivity it starts. */
    private static MainActivity tap() throws Exception {
        PendingIntent content = posted().contentIntent;
        // Firing the content intent acts as the tap; Robolectric records the activity it would
        // start rather than launching it, so the next line fetches it.
        content.send();
        Intent started = shadowOf((Application) app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the notification's
        // intent, so MainActivity sees the push extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        waitUntil(() -> true);
        return main;
    }

    private static Fragment shown(MainActivity main, String tag) {
        // The screen a push opens is whatever fragment sits in R.id.fragments; its tag identifies
        // it.
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fragments);
        assertNotNull(f);
        assertEquals(tag, f.getTag());
        return f;
    }

    private static SettingsActivity settings() throws Exception {
        MainActivity main = startMain(null);
        drawer(main, R.id.navigation_settings);
        // The drawer item starts SettingsActivity; Robolectric only records that intent, so the
        // activity is built here by hand.
        Intent started = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    /** Clicks the settings row that holds the preference with this key. */
    @SuppressWarnings("deprecation")
    private static void click(SettingsActivity s, String key) {
        ListView list = s.getListView();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (s.findPreference(key) == a.getItem(i)) {
                // performItemClick goes through the list's click listener, so a checkbox or switch
                // toggles and saves its value as a real tap would.
                list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
                return;
            }
        throw new AssertionError("no row for " + key);
    }

    // ---- settings -------------------------------------------------------------------------------

    @Test
    @SuppressWarnings("deprecation")
    public void settingsShowTheThreeNotificationPreferences() throws Exception {
        SettingsActivity s = settings();
        SwitchPreference newMessage = (SwitchPreference) s.findPreference("notifications_new_message");
        assertTrue(newMessage.isChecked());
        assertTrue(s.findPreference("notifications_new_message_ringtone") instanceof RingtonePreference);
        assertFalse(((CheckBoxPreference) s.findPreference("notifications_new_message_vibrate")).isChecked());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app());
        // Each click toggles the stored value at once: vibrate goes from its default false to
        // true, then the new-message switch goes from true to false.
        click(s, "notifications_new_message_vibrate");
        assertTrue(sp.getBoolean("notifications_new_message_vibrate", false));
        click(s, "notifications_new_message");
        assertFalse(sp.getBoolean("notifications_new_message", true));
    }

    // ---- push -----------------------------------------------------------------------------------

    @Test
    public void pushOpensNewsCabinetOrdersOrTheProduct() throws Exception {
        // The pushes for actions 20 and 30 open the cabinet and the orders, so the test runs with
        // a signed-in account.
        signIn("Ирина", "irina@example.com", "secret");
        push("40", null, "Новости магазина", "Новые миниатюры уже в каталоге");
        Notification n = posted();
        assertEquals("Новости магазина", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Новые миниатюры уже в каталоге", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        shown(tap(), "NewsFragmentTAG");

        push("20", null, "Кабинет", "Ответ менеджера");
        shown(tap(), "UserFragmentTAG");

        push("30", null, "Заказ", "Заказ принят");
        shown(tap(), "OrdersFragmentTAG");

        // Action 10 is the only one that uses id: the product fragment must open with "5003" as
        // its id argument.
        push("10", "5003", "Поступление", "Dior Sauvage снова в продаже");
        assertEquals("5003", shown(tap(), "ProductInfoFragmentTAG").getArguments().getString("id"));

        // With no action, the tap falls back to the main screen.
        push(null, null, "Магазин", "Скидки недели");
        shown(tap(), "MainFragmentTAG");
    }

    @Test
    public void theShownPushOpensItsOwnScreenWhenAnEarlierOneWasNotTapped() throws Exception {
        push("40", null, "Новости магазина", "Новые миниатюры");
        push("10", "5003", "Поступление", "Dior Sauvage снова в продаже");
        // The second push replaced the first, untapped one; both its title and the screen its tap
        // opens must be the second push's.
        assertEquals("Поступление", posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("5003", shown(tap(), "ProductInfoFragmentTAG").getArguments().getString("id"));
    }

    @Test
    public void settingsDecideWhetherAndHowThePushIsPosted() throws Exception {
        SettingsActivity s = settings();
        push("40", null, "Новости", "Текст");
        // With the default settings, the notification has no vibration pattern and the default
        // notification sound.
        assertNull(posted().vibrate);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), posted().sound);
        // Cleared so that posted() sees only the next push.
        notifications().cancelAll();

        click(s, "notifications_new_message_vibrate");
        // The ringtone is written straight into SharedPreferences because the ringtone row opens a
        // picker instead of toggling; commit() saves synchronously before the next push.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("notifications_new_message_ringtone", "content://media/internal/audio/media/7").commit();
        push("40", null, "Новости", "Текст");
        // In Android's pattern the first value is the wait before vibrating, so this is two 300 ms
        // pulses, 500 ms apart.
        assertArrayEquals(new long[]{500, 300, 500, 300, 500}, posted().vibrate);
        assertEquals("content://media/internal/audio/media/7", posted().sound.toString());
        notifications().cancelAll();

        click(s, "notifications_new_message");
        // Once the new-message switch is off, a push posts nothing at all.
        push("40", null, "Новости", "Текст");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }
}
