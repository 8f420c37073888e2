/*
 * Logs a user in with an e-mail and password and, on success, stores the account and opens the
 * main screen. btnClickLogin trims and checks the input, then starts the userLogin AsyncTask. That
 * task posts the fields to the server in the background and routes the returned status on the UI
 * thread. The email and pass fields are shared state: the click handler writes them, and the task
 * reads them later for the request and for saving the user. dbHelper must be created in onCreate
 * before any login result arrives, because a status of 1 writes through it.
 */
package ru.seltelin.seltelin;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.dialogs.passDialog;
import ru.seltelin.seltelin.gcm.RegistrationIntentService;
import ru.seltelin.seltelin.storage.DBHelper;

public class Activity_login extends AppCompatActivity {
    // Константы
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // БД
    protected DBHelper dbHelper;

    // Пользовательский ввод
    String email;
    /**
     * These hold the values from the most recent valid click, not whatever is in the inputs when
     * the task finishes.
     */
    String pass;

    // Поля ввода пользовательских данных
    EditText etEmail;
    EditText etPass;
    TextInputLayout tilEmail;
    TextInputLayout tilPass;
    ProgressBar progressBar;

    // Создание Активности
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Стандартный вызов
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        setUpToolbar();

        // Поля ввода пользовательских данных
        etEmail = (EditText) findViewById(R.id.etEmail);
        tilEmail = (TextInputLayout) findViewById(R.id.tilEmail);
        etPass = (EditText) findViewById(R.id.etPass);
        tilPass = (TextInputLayout) findViewById(R.id.tilPass);

        // Progress bar для отображения процесса загрузки
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Открываем/создаем БД
        dbHelper = DBHelper.getInstance(this);

    }

    // Проверка наличия Google Play Services
    private boolean checkPlayServices() {
        // Returns true only on SUCCESS. A recoverable error shows the fix-it dialog and an
        // unrecoverable one closes this activity. Both return false, so the caller skips GCM
        // registration.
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

    // Настройка тулбара
    private void setUpToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setLogo(R.mipmap.ic_launcher);

        }

        // The toolbar's up arrow acts like the Back key instead of navigating to a parent
        // activity.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    // Обработчик нажатия кнопки входа
    public void btnClickLogin(View v) {

        // Читаем введенные данные
        email = etEmail.getText().toString().trim();
        pass = etPass.getText().toString().trim();

        // Валидация
        tilEmail.setError(null);
        tilPass.setError(null);
        // The checks run in order, so only the first failing rule is shown; the errors were
        // cleared first so a stale message does not linger. Because of the trim, "  abcd " becomes
        // "abcd", which passes the 4-character minimum, while "abc" fails it.
        if (email.length() == 0) {
            tilEmail.setError("Ошибка! Введите e-mail");
        } else if (pass.length() == 0) {
            tilPass.setError("Ошибка! Введите пароль");
        } else if (pass.length() < 4) {
            tilPass.setError("Ошибка! Слишком короткий пароль, минимум 4 смвола");
        } else {

            // Выполняем вход через сервер
            new userLogin(this).execute("https://api.example/app_v1_YOUR_API_KEY/");
        }

    }

    // Обработчик перехода на регистрацию
    public void onClickGoRegistr(View v)
    {
        Intent registration = new Intent(this, Activity_Registration.class);
        startActivity(registration);
        // The form closes, so after a registration Back from the cabinet does not return here.
        finish();
    }

    // Обработчик напоминания пароля
    public void onClickPass(View v)
    {
        // The tag lets the fragment manager identify the dialog, for example after a configuration
        // change.
        DialogFragment dlgPass = new passDialog();
        dlgPass.show(getSupportFragmentManager(), "dlgPass");
    }

    // Авторизация через сервер
    public class userLogin extends AsyncTask<String, Void, JSONObject> {

        /**
         * Kept so the GCM service Intent can be built from the task.
         */
        Context context;

        public userLogin(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground and is hidden again in onPostExecute,
            // whatever the outcome.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            // Only the first URL passed to execute is used.
            return loadJSON(urls[0]);
        }

        public JSONObject loadJSON(String url)
        {
            // Инстанцируем класс для запроса по API
            POSTCall jData = new POSTCall();

            // Формируем параметры и выполняем запрос
            HashMap<String, String> params = new HashMap<String, String>();
            // The category value is fixed, and the login and p values are the trimmed inputs
            // captured at click time.
            params.put("cat", "8");
            params.put("login", email);
            params.put("p", pass);

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData)
        {
            // Скрываем progress bar
            progressBar.setVisibility(View.GONE);

            // Проверяем полученные данные на null
            if (jsonData != null)
            {
                // Вызываем обработчик
                super.onPostExecute(jsonData);
                // If "status" is missing or not an int, getInt throws and the catch below only
                // prints the trace, so the user sees no message. Statuses 103 and 202 mark the
                // e-mail field, 100 and 102 mark the password field, and 0, 600 and unknown codes
                // show a snackbar.
                try {

                    // Распределение сценария в зависимости от полученного статуса
                    switch (jsonData.getInt("status")) {
                        case 0:
                            Snackbar.make(findViewById(R.id.ll), R.string.error_00, Snackbar.LENGTH_LONG).show();
                            break;
                        case 600:
                            Snackbar.make(findViewById(R.id.ll), R.string.error_600, Snackbar.LENGTH_LONG).show();
                            break;
                        case 1: // При входе пользователь авторизован в приложении и должен быть перенаправлен в кабинет
                            // Получение данных о пользователе из JSON
                            int userId = jsonData.getInt("id");
                            // If id, name or token is missing, a JSONException jumps to the catch
                            // before saveUser, so nothing is stored and the screen stays open.
                            String userName = jsonData.getString("name");
                            String token = jsonData.getString("token");

                            // Записываем данные о пользователе в БД
                            dbHelper.saveUser(userId, userName, email, "", "", token);

                            // Регистрируем приложение в GCM, если доступны Google Play Services
                            if (checkPlayServices()) {
                                // An unrecoverable Play Services error makes checkPlayServices
                                // finish this activity, but MainActivity is still started below.
                                Intent intent = new Intent(context, RegistrationIntentService.class);
                                startService(intent);
                            }
                            // Стартуем главную Активность
                            Intent startIntent = new Intent(Activity_login.this, MainActivity.class);
                            startIntent.putExtra("fragment", "userCabinet");
                            startActivity(startIntent);

                            // Завершаем Активность
                            finish();
                            break;
                        case 103:
                            tilEmail.setError(getString(R.string.error_103));
                            break;
                        case 202:
                            tilEmail.setError(getString(R.string.error_202));
                            break;
                        case 100:
                            tilPass.setError(getString(R.string.error_100));
                            break;
                        case 102:
                            tilPass.setError(getString(R.string.error_102));
                            break;
                        default:
                            Snackbar.make(findViewById(R.id.ll), R.string.error_00, Snackbar.LENGTH_LONG).show();
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else
            {
                // A null result uses error_0, a different message from the error_00 shown for
                // status 0 or an unknown status.
                Snackbar.make(findViewById(R.id.ll), R.string.error_0, Snackbar.LENGTH_LONG).show();
            }
        }
    }

}
