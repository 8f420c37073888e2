/*
 * Fetches a device token for push messages under the sender id from resources, posts it with the
 * locally stored user id to the add-user URL, and records in default shared preferences whether
 * the server accepted it. The blocking token request and the POST both run in onHandleIntent, on
 * the IntentService worker thread. The flag is written on every run, so a failed attempt replaces
 * an earlier true with false.
 */
package ru.seltelin.seltelin.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.classes.mPreferences;
import ru.seltelin.seltelin.storage.DBHelper;

/**
 * Регистрация устройства для PUSH уведомлений: получает токен устройства и отправляет его
 * на сервер вместе с id пользователя. Итог записывается в SENT_TOKEN_TO_SERVER.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Starts false so that an IOException from the token request, or any rejected answer, is
        // recorded as not sent.
        boolean sent = false;
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            sent = sendRegistrationToServer(token);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Sits after the try so it runs whether or not the token request threw; apply writes in
        // the background.
        sharedPreferences.edit().putBoolean(mPreferences.SENT_TOKEN_TO_SERVER, sent).apply();
    }

    // Отправка токена на сервер; true, если сервер ответил статусом 1
    private boolean sendRegistrationToServer(String token) {
        HashMap<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("uid", String.valueOf(DBHelper.getInstance(this).getUser()));
        JSONObject json = new POSTCall().performPostCall(mPreferences.URL_ADD_USER, params);
        // A null reply and a reply without "status" both count as failure, because optInt gives 0
        // for a missing key.
        return json != null && json.optInt("status") == 1;
    }
}
