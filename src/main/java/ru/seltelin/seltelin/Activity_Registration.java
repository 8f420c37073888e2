/*
 * Registers a new user. btnClickReg checks the five input fields in a fixed order and starts
 * userReg only when every check passes. userReg posts the field values through POSTCall on a
 * worker thread. When the reply has status 1 and an id, it saves the user and the returned token
 * through DBHelper, starts RegistrationIntentService if Play services are available, then opens
 * MainActivity on the user cabinet and finishes. Other statuses become a toast or an error on the
 * email or password field, and a null reply shows a long toast.
 */
package ru.seltelin.seltelin;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.gcm.RegistrationIntentService;
import ru.seltelin.seltelin.storage.DBHelper;

public class Activity_Registration extends AppCompatActivity {
    /**
     * Obtained in onCreate and used in onPostExecute to store the registered user.
     */
    protected DBHelper dbHelper;
    EditText etEmail, etPass, etPass2, etName, etTel;
    TextInputLayout tilEmail, tilPass, tilPass2, tilName, tilTel;
    /**
     * Request code passed to the Play services error dialog so its result can be told apart.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        setUpToolbar();

        this.dbHelper = DBHelper.getInstance(this);

        etEmail = (EditText) findViewById(R.id.etEmail);
        etPass = (EditText) findViewById(R.id.etPass);
        etPass2 = (EditText) findViewById(R.id.etPass2);
        etName = (EditText) findViewById(R.id.etName);
        etTel = (EditText) findViewById(R.id.etTel);
        tilEmail = (TextInputLayout) findViewById(R.id.tilEmail);
        tilPass = (TextInputLayout) findViewById(R.id.tilPass);
        tilPass2 = (TextInputLayout) findViewById(R.id.tilPass2);
        tilName = (TextInputLayout) findViewById(R.id.tilName);
        tilTel = (TextInputLayout) findViewById(R.id.tilTel);

    }

    /**
     * Returns true only on SUCCESS. A user-recoverable error shows the resolution dialog; any
     * other error finishes the activity. Both failure paths return false.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    private void setUpToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The logo and subtitle are set only when an action bar exists.
            actionBar.setLogo(R.mipmap.ic_launcher);
            actionBar.setSubtitle("Нового пользователя");

        }


        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    /**
     * Public with a single View parameter, the form a layout onClick attribute needs.
     */
    public void btnClickReg(View v) {

        // All errors are cleared first so that only the first failing check from this press is
        // shown.
        tilPass.setError(null);
        tilPass2.setError(null);
        tilEmail.setError(null);
        tilName.setError(null);
        tilTel.setError(null);


        // Two empty passwords count as equal, so they pass this check and the empty-field checks
        // catch them. For example, with the email filled and both passwords empty, the error lands
        // on tilPass.
        if (!etPass.getText().toString().equals(etPass2.getText().toString())) {
            tilPass2.setError("Ошибка! Пароли не совпадают!");
        } else if (etEmail.length() == 0) {
            tilEmail.setError("Ошибка! Напишите e-mail!");
        } else if (etPass.length() == 0) {
            tilPass.setError("Ошибка! Заполните пароль!");
        } else if (etPass2.length() == 0) {
            tilPass2.setError("Ошибка! Заполните пароль 2!");
        } else if (etName.length() == 0) {
            tilName.setError("Ошибка! Напишите имя!");
        } else if (etTel.length() == 0) {
            tilTel.setError("Ошибка! Напишите Ваш телефон!");
        } else {
            // Reached only when the passwords match and all five fields are non-empty.
            new userReg(this).execute("https://shop.example/app_v1_YOUR_API_KEY/");
        }
    }

    public class userReg extends AsyncTask<String, Void, JSONObject> {
        Context context;

        public userReg(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected JSONObject doInBackground(String... Urls) {
            return loadJSON(Urls[0]);
        }

        /**
         * The field values are read when the request is built, and "p2" is sent alongside "p" even
         * though they were already checked as equal.
         */
        public JSONObject loadJSON(String Url) {
            POSTCall jData = new POSTCall();

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("cat", "100");
            params.put("login", etEmail.getText().toString());
            params.put("p", etPass.getText().toString());
            params.put("p2", etPass2.getText().toString());
            params.put("name", etName.getText().toString());
            params.put("tel", etTel.getText().toString());
            return jData.performPostCall(Url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {

            if (jsonData != null) {
                super.onPostExecute(jsonData);

                try {
                    switch (jsonData.getInt("status")) {
                        case 0:
                            Toast.makeText(context, R.string.error_00, Toast.LENGTH_SHORT).show();
                            break;
                        case 1:
                            // A status 1 reply without an id shows a toast and keeps the user on
                            // this screen.
                            if (!jsonData.isNull("id")) {
                                // The arguments are evaluated before saveUser runs, so a missing
                                // "token" throws before anything is stored. The fourth argument is
                                // always an empty string.
                                dbHelper.saveUser(jsonData.getInt("id"), etName.getText().toString(), etEmail.getText().toString(), "", etTel.getText().toString(), jsonData.getString("token"));
                                // If this returns false, the GCM service is skipped but navigation
                                // below still happens. In the non-recoverable case finish() has
                                // already been called.
                                if (checkPlayServices()) {
                                    // Start IntentService to register this application with GCM.
                                    Intent intent = new Intent(context, RegistrationIntentService.class);
                                    startService(intent);
                                }
                                // A new intent variable; the earlier one was scoped to the if
                                // block.
                                Intent intent = new Intent(Activity_Registration.this, MainActivity.class);
                                intent.putExtra("fragment", "userCabinet");
                                startActivity(intent);
                                finish();

                            } else {

                               Toast.makeText(context, "Ошибка регистрации!" , Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 102:
                            Toast.makeText(context, R.string.error_102, Toast.LENGTH_SHORT).show();
                            break;
                        case 103:
                            // Codes 103 and 600 mark the email field and 400 marks the password
                            // field; these errors stay until the next button press clears them.
                            tilEmail.setError(getString(R.string.error_103));
                            break;
                        case 400:
                            tilPass.setError(getString(R.string.error_400));
                            break;
                        case 600:
                            tilEmail.setError(getString(R.string.error_600));
                            break;
                        // Unlisted statuses get the same toast as status 0.
                        default:
                            Toast.makeText(context, R.string.error_00, Toast.LENGTH_SHORT).show();
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null reply uses a different message and a longer toast than the status errors.
                Toast.makeText(context, R.string.error_0, Toast.LENGTH_LONG).show();

            }
        }

    }

}
