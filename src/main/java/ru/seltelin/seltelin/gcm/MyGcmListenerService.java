package ru.seltelin.seltelin.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import ru.seltelin.seltelin.MainActivity;
import ru.seltelin.seltelin.R;

/**
 * Обработка PUSH уведомлений
 */
public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    SharedPreferences sp;

    /**
     * Each push is shown only while the "notifications_new_message" preference is on; the
     * preference defaults to true, so a user who never opened settings still gets pushes. Payload
     * fields missing from the bundle arrive as null.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // получаем данные
        String title = data.getString("title");
        String message = data.getString("message");
        String action = data.getString("action");
        String id = data.getString("id");
        sp = PreferenceManager.getDefaultSharedPreferences(this);

        if (sp.getBoolean("notifications_new_message", true)){
            sendNotification(message, title, id, action);
        }
    }

    // Обработка данных
    private void sendNotification(String message, String title, String id, String action) {
        // The action codes "10"–"40" must match what the server sends. Any other code, or none,
        // opens MainActivity with no "fragment" extra.
        Intent intent;
        // открываем нужный фрагмент
        switch (action == null ? "" : action){
            case "40": // открываем экран новостей
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("fragment", "news");
                break;
            case "20": // открываем экран личного кабинета
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("fragment", "userCabinet");
                break;
            case "30": // открываем экран заказов
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("fragment", "orders");
                break;
            case "10": // открываем экран товара
                intent = new Intent(this, MainActivity.class);
                intent.putExtra("id", id);
                intent.putExtra("name", "Карточка товара");
                intent.putExtra("fragment", "productInfo");
                break;
            default:    // Ничего не делаем
                intent = new Intent(this, MainActivity.class);
        }

        // Формируем Notification
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared by every notification. With FLAG_ONE_SHOT the pending intent
        // can be sent only once; FLAG_UPDATE_CURRENT gives an untapped one this push's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri basicSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Uses the ringtone URI saved in preferences, falling back to the system default
        // notification sound.
        Uri notificationSound = Uri.parse(sp.getString("notifications_new_message_ringtone", basicSoundUri.toString()));
        long[] vibrate = null;
        if (sp.getBoolean("notifications_new_message_vibrate", false)) {
            // Starts after a 500 ms delay, then vibrates 300 ms, pauses 500 ms, vibrates 300 ms
            // and pauses 500 ms (2100 ms in all). With null, no custom pattern is set.
            vibrate = new long[] {500, 300, 500, 300, 500 };
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(notificationSound)
                .setVibrate(vibrate)
                .setContentIntent(pendingIntent);
        // BigTextStyle lets a long message expand instead of being cut to one line.
        Notification notification = new NotificationCompat.BigTextStyle(notificationBuilder).bigText(message).build();

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 1 means each new push replaces the previous one rather than stacking.
        notificationManager.notify(1 /* ID of notification */, notification);
    }
}
