/*
 * Shows the delivery addresses stored for the user whose login and token DBHelper holds, and opens
 * Activity_add_address to add a new one. loadAddress fetches the list in onStart, so it is rebuilt
 * each time the screen becomes visible again, including after the add or edit screen finishes.
 * Each reply row becomes a map of plain strings, and the maps go to AddressAdapter together with
 * the reply's main value. A failed request shows a Snackbar on Parent or a refresh panel whose
 * button starts the load again.
 */
package ru.seltelin.seltelin;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.adapters.AddressAdapter;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.storage.DBHelper;

public class Activity_addressList extends AppCompatActivity implements View.OnClickListener {

    private RecyclerView rvAddress;
    AddressAdapter adapter;
    ImageView ivDots;

    ProgressBar progressBar;
    /**
     * Rows for the adapter, replaced by a new list on every successful load. Each map uses the
     * form's short keys and holds empty strings for missing values.
     */
    ArrayList<Map<String, Object>> data;

    Button btnRefresh;
    RelativeLayout refresh;

    protected DBHelper dbHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);

        setUpToolbar();

        dbHelper = DBHelper.getInstance(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        rvAddress = (RecyclerView) findViewById(R.id.rvAddress);
        ivDots = (ImageView) findViewById(R.id.ivDots);
        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout) findViewById(R.id.refresh);

        FloatingActionButton myFab = (FloatingActionButton) findViewById(R.id.myFAB);

        rvAddress.setLayoutManager(new LinearLayoutManager(this));
        // Tells RecyclerView that adapter changes do not change its own size.
        rvAddress.setHasFixedSize(true);

        myFab.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
    }

    /**
     * Loading here rather than in onCreate refreshes the list on return from Activity_add_address,
     * whose successful save calls finish.
     */
    @Override
    protected void onStart() {
        super.onStart();
        new loadAddress(this).execute("https://shop.example/app_v1_API_KEY_PLACEHOLDER/");
    }

    private void setUpToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Handles both the refresh button and the floating button. The add screen is opened without an
     * id extra, which puts it in add mode.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btnRefresh:
                refresh.setVisibility(View.GONE);
                new loadAddress(this).execute("https://shop.example/app_v1_API_KEY_PLACEHOLDER/");
                break;
            case R.id.myFAB:
                intent = new Intent(this, Activity_add_address.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Posts cat 106 with the user's login and token, and on success rebuilds the adapter from the
     * address array in the reply.
     */
    public class loadAddress extends AsyncTask<String, Void, JSONObject> {

        Context context;

        public loadAddress(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the add screen, nothing is hidden while loading, so the previous rows stay
            // visible under the progress bar.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            return loadJSON(urls[0]);
        }

        public JSONObject loadJSON(String url) {
            POSTCall jData = new POSTCall();

            HashMap<String, String> params = new HashMap<>();
            params.put("cat", "106");
            params.put("login", dbHelper.getUserMail());
            params.put("token", dbHelper.getUserToken() + "");

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {
            // Hidden first, so it disappears whatever the outcome.
            progressBar.setVisibility(View.GONE);

            if(jsonData != null) {
                super.onPostExecute(jsonData);
                try {
                    // A reply missing status, the address array or main throws JSONException,
                    // which is only printed. The previous list stays, with no message.
                    switch (jsonData.getInt("status")) {
                        case 0:
                            Snackbar.make(findViewById(R.id.Parent), R.string.error_00, Snackbar.LENGTH_LONG).show();
                            break;
                        case 1:
                            JSONArray jData = jsonData.getJSONArray("address");

                            // Sized to the array length up front, since exactly one map is added
                            // per row.
                            data = new ArrayList<>(jData.length());

                            for (int i = 0; i < jData.length(); i++) {
                                JSONObject row = jData.getJSONObject(i);
                                Map<String, Object> m = new HashMap<>();
                                // isNull is true for both absent keys and JSON null, so each
                                // missing value becomes an empty string. For example,
                                // {"fio_new":"A"} gives fio "A" and every other key "".
                                m.put("fio", !row.isNull("fio_new") ? row.getString("fio_new") : "");
                                m.put("tel", !row.isNull("tel_new") ? row.getString("tel_new") : "");
                                m.put("country", !row.isNull("country_new") ? row.getString("country_new") : "");
                                m.put("state", !row.isNull("state_new") ? row.getString("state_new") : "");
                                m.put("city", !row.isNull("city_new") ? row.getString("city_new") : "");
                                m.put("index", !row.isNull("index_new") ? row.getString("index_new") : "");
                                m.put("street", !row.isNull("street_new") ? row.getString("street_new") : "");
                                m.put("house", !row.isNull("house_new") ? row.getString("house_new") : "");
                                m.put("porch", !row.isNull("porch_new") ? row.getString("porch_new") : "");
                                m.put("door_phone", !row.isNull("door_phone_new") ? row.getString("door_phone_new") : "");
                                m.put("flat", !row.isNull("flat_new") ? row.getString("flat_new") : "");
                                m.put("delivtime", !row.isNull("delivtime_new") ? row.getString("delivtime_new") : "");

                                data.add(m);
                            }

                            // A new adapter replaces the old one on each load; main is passed
                            // through as an int for AddressAdapter to use.
                            adapter = new AddressAdapter(data, context, jsonData.getInt("main"));
                            rvAddress.setAdapter(adapter);
                            break;
                        case 100:
                            Snackbar.make(findViewById(R.id.Parent), R.string.error_100, Snackbar.LENGTH_LONG).show();
                            break;
                        case 103:
                            Snackbar.make(findViewById(R.id.Parent), R.string.error_103, Snackbar.LENGTH_LONG).show();
                            break;
                        case 202:
                            Snackbar.make(findViewById(R.id.Parent), R.string.error_202, Snackbar.LENGTH_LONG).show();
                            break;
                        // Status 308 has its own message here; the add screen has no case for it.
                        case 308:
                            Snackbar.make(findViewById(R.id.Parent), R.string.error_308, Snackbar.LENGTH_LONG).show();
                            break;
                        case 600:
                            Snackbar.make(findViewById(R.id.Parent), R.string.error_600, Snackbar.LENGTH_LONG).show();
                            break;
                        // Other statuses and a null reply show the refresh panel, whose button
                        // repeats this request.
                        default:
                            refresh.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                refresh.setVisibility(View.VISIBLE);
            }
        }
    }
}
