/*
 * Shows an organisation's contact and bank details loaded from the server. onCreate binds the
 * views and starts a loadContacts task. The task hides the content and shows the progress bar,
 * then posts the request through POSTCall on a worker thread. Back on the UI thread it restores
 * the views and fills the text fields from the JSON reply, branching on its "status" value. If the
 * load fails, the refresh layout appears, and its button hides it again and starts a new task.
 */
package ru.seltelin.seltelin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.classes.POSTCall;

/**
 * The activity is its own click listener, and btnRefresh is the only view registered with it in
 * onCreate.
 */
public class Activity_Contacts extends AppCompatActivity implements View.OnClickListener{
    TextView tvContactsName, tvContactsAddress, tvContactsINN, tvContactsKPP, tvContactsBank, tvContactsSchet,
            tvContactsBankSchet, tvContactsBIC, tvContactsTel;
    ProgressBar progressBar;
    NestedScrollView tvContactsScroll;
    /**
     * Layout offering a retry; it is hidden when a new attempt starts and shown again by
     * onPostExecute when an attempt fails.
     */
    RelativeLayout refresh;
    Button btnRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        // Runs after setContentView because it looks up the toolbar in the inflated layout.
        setUpToolbar();

        tvContactsName = (TextView) findViewById(R.id.tvContactsName);
        tvContactsINN = (TextView) findViewById(R.id.tvContactsINN);
        tvContactsBIC = (TextView) findViewById(R.id.tvContactsBIC);
        tvContactsKPP = (TextView) findViewById(R.id.tvContactsKPP);
        tvContactsAddress = (TextView) findViewById(R.id.tvContactsAddress);
        tvContactsBank = (TextView) findViewById(R.id.tvContactsBank);
        tvContactsSchet = (TextView) findViewById(R.id.tvContactsSchet);
        tvContactsBankSchet = (TextView) findViewById(R.id.tvContactsBankSchet);
        tvContactsTel = (TextView) findViewById(R.id.tvContactsTel);


        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tvContactsScroll = (NestedScrollView) findViewById(R.id.tvContactsScroll);
        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout) findViewById(R.id.refresh);
        // Registered before the first load so the retry button works if that load fails.
        btnRefresh.setOnClickListener(this);
        // The task is an inner class, so its callbacks write straight into this activity's view
        // fields.
        new loadContacts(this).execute("https://shop.example/app_v1_YOUR_API_KEY/");
    }

    /**
     * Public with a single View parameter, the form a layout onClick attribute needs. ACTION_DIAL
     * only opens the dialer with the number filled in and does not place the call.
     */
    public void onClickDial(View v) {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+70000000000"));
        startActivity(dialIntent);
    }

    private void setUpToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow is enabled only when a bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The navigation arrow behaves like the back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Hidden first so the layout reappears only if this new attempt fails too.
        refresh.setVisibility(View.GONE);
        new loadContacts(this).execute("https://shop.example/app_v1_YOUR_API_KEY/");
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread;
     * context is kept only for the toasts.
     */
    public class loadContacts extends AsyncTask<String, Void, JSONObject> {
        Context context;
        public loadContacts(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            tvContactsScroll.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(String... Urls) {
            return loadJSON(Urls[0]);
        }

        public JSONObject loadJSON(String Url) {
            POSTCall jData = new POSTCall();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("cat", "505");
            // Whatever this returns goes to onPostExecute, where null is treated as a failed load.
            return jData.performPostCall(Url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {

            // The views are restored before parsing, so the content is visible even when parsing
            // throws or the status is an error.
            progressBar.setVisibility(View.GONE);
            tvContactsScroll.setVisibility(View.VISIBLE);
            if (jsonData != null) {
                super.onPostExecute(jsonData);

                try {
                    JSONArray jData;
                    // A missing "status" key throws JSONException here, which is only logged
                    // below, so the refresh layout stays hidden in that case.
                    switch (jsonData.getInt("status")) {
                        case 0:
                            Toast.makeText(context, R.string.error_00, Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            // isNull is true both for a missing key and for a JSON null, so the
                            // phone view then keeps its layout text.
                            if (!jsonData.isNull("tel"))
                                tvContactsTel.setText(jsonData.getString("tel"));

                            if (!jsonData.isNull("contacts")) {
                                jData = jsonData.getJSONArray("contacts");
                                // Each row overwrites the same views, so with three rows only the
                                // third is shown; an empty array leaves every field unchanged.
                                for (int i = 0; i < jData.length(); i++) {
                                    JSONObject row = jData.getJSONObject(i);
                                    // A missing key throws and stops the loop; fields already set
                                    // in this row keep their new text.
                                    tvContactsName.setText(row.getString("org_name"));
                                    tvContactsINN.setText(row.getString("org_inn"));
                                    tvContactsBIC.setText(row.getString("org_bic"));
                                    tvContactsBank.setText(row.getString("org_bank"));
                                    tvContactsSchet.setText(row.getString("org_schet"));
                                    tvContactsBankSchet.setText(row.getString("org_bank_schet"));
                                    tvContactsAddress.setText(row.getString("org_adres"));
                                    tvContactsKPP.setText(row.getString("org_kpp"));

                                }
                            }
                            break;
                        case 307:
                            Toast.makeText(context, R.string.error_307, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            // An unlisted status offers a retry, as a null result does.
                            refresh.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null result offers a retry. Listed error statuses only show a toast.
                refresh.setVisibility(View.VISIBLE);
            }
        }

    }
}
