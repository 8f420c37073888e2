/*
 * Shows one text page fetched from the server, chosen by the "id" extra of the starting intent.
 * onCreate reads id, titles the toolbar from it and starts the loadPages task. The task hides the
 * page, posts the fixed category and the id, then renders the returned HTML. A null response or an
 * unknown status reveals a refresh panel, whose button hides the panel again and starts a fresh
 * task.
 */
package ru.seltelin.seltelin;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.classes.POSTCall;

public class Activity_pages extends AppCompatActivity implements  View.OnClickListener {
    RelativeLayout refresh;
    ProgressBar progressBar;
    NestedScrollView tvActivityPageScroll;
    Button btnRefresh;

    TextView tvActivityPages;
    /**
     * Must be read before setUpToolbar, which switches on it; a null id makes that String switch
     * throw a NullPointerException.
     */
    String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Стандартный вызов
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pages);

        // Получаем параметр Активности
        id = getIntent().getStringExtra("id");

        // Установка тулбара
        setUpToolbar();

        tvActivityPages = (TextView) findViewById(R.id.tvActivityPages);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tvActivityPageScroll = (NestedScrollView) findViewById(R.id.tvActivityPageScroll);

        // Кнока для случая отсутствия соединения
        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout) findViewById(R.id.refresh);
        btnRefresh.setOnClickListener(this);

        // Загрузка страницы с сервера
        new loadPages(this).execute("https://api.example/app_v1_YOUR_API_KEY/");

    }

    // Настройка тулбара
    private void setUpToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Only "7" and "8" have titles. Any other id throws an IllegalArgumentException from
            // onCreate, though only when an action bar exists.
            switch (id)
            {
                case "7":
                    actionBar.setTitle(R.string.drawer_item_pages_delivery);
                    break;
                case "8":
                    actionBar.setTitle(R.string.drawer_item_pages_sokr);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
        }

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        // The panel is hidden before the retry so it reappears only if this new attempt also
        // fails.
        refresh.setVisibility(View.GONE);
        new loadPages(this).execute("https://api.example/app_v1_YOUR_API_KEY/");
    }

    // Загрузка содержимого страницы
    public class loadPages extends AsyncTask<String, Void, JSONObject> {

        Context context;

        public loadPages(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // The page text is hidden while loading and shown again in onPostExecute in every
            // case, so a failed reload leaves the earlier text visible.
            tvActivityPageScroll.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            return loadJSON(urls[0]);
        }

        public JSONObject loadJSON(String url) {
            // Инстанцируем класс для запроса по API
            POSTCall jData = new POSTCall();

            // Формируем параметры и выполняем запрос
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("cat", "500");
            // The same id that chose the toolbar title selects the page on the server.
            params.put("id", id);

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {
            // Скрываем progress bar
            progressBar.setVisibility(View.GONE);
            tvActivityPageScroll.setVisibility(View.VISIBLE);

            if (jsonData != null) {
                // Вызываем обработчик
                super.onPostExecute(jsonData);

                try {
                    // Распределение сценария в зависимости от полученного статуса
                    switch (jsonData.getInt("status")) {
                        case 0:
                            Toast.makeText(context, R.string.error_00, Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            // An absent or null "content" leaves the current text unchanged.
                            // Html.fromHtml turns the markup into styled text rather than raw
                            // tags.
                            if (!jsonData.isNull("content"))
                                tvActivityPages.setText(Html.fromHtml(jsonData.getString("content")));
                            break;
                        case 307:
                            Toast.makeText(context, R.string.error_307, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            // An unknown status offers a retry, as a null response does.
                            refresh.setVisibility(View.VISIBLE);
                            break;
                    }

                } catch (JSONException e) {
                    // A malformed response shows neither a toast nor the refresh panel, so the
                    // user gets no way to retry.
                    e.printStackTrace();
                }
            }
            else
            {
                // A null response shows the retry panel. Listed error statuses show a toast instead.
                refresh.setVisibility(View.VISIBLE);
            }
        }
    }
}
