package ru.seltelin.seltelin;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Настройки уведомлений: включение, мелодия и вибрация. Значения хранятся в общих
 * настройках по умолчанию, их читает MyGcmListenerService.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_notification);
    }
}
