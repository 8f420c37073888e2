/*
 * Lets the user enter a delivery address and send it to the server, or edit an existing one when
 * the launching intent carries an "id" extra. In edit mode onCreate starts loadAddress, which
 * posts a request and fills the form from the reply. onClickAddAddress copies every input into the
 * activity's String fields, checks the two required ones and starts saveAddress, which builds its
 * request from those copied strings on a background thread. Both tasks take the login and token
 * from DBHelper and report server status codes through Snackbars on llParent; a successful save
 * closes the activity.
 */
package ru.seltelin.seltelin;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.storage.DBHelper;

public class Activity_add_address extends AppCompatActivity implements View.OnClickListener {

    EditText etFIO, etTel, etCountry, etState, etCity, etIndex, etStreet, etHouse, etPorch, etDoor_phone, etFlat, etDelivTime;
    TextInputLayout tilFIO, tilTel;
    /**
     * Snapshot of the form taken by onClickAddAddress; saveAddress reads these strings on its
     * worker thread instead of the EditTexts. id stays null in add mode.
     */
    String fio, Tel, Country, State, City, Index, Street, House, Porch, Door_phone, Flat, DelivTime, id;

    Button btnRefresh;
    RelativeLayout refresh;
    ProgressBar progressBar;
    NestedScrollView svAddAddress;

    protected DBHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_address);

        setUpToolbar();

        dbHelper = DBHelper.getInstance(this);

        // A null id means a new address is being added; any non-null value switches the screen to
        // edit mode and is sent with both requests.
        id = getIntent().getStringExtra("id");

        etFIO = (EditText) findViewById(R.id.etFIO);
        etTel = (EditText) findViewById(R.id.etTel);
        etCountry = (EditText) findViewById(R.id.etCountry);
        etState = (EditText) findViewById(R.id.etState);
        etCity = (EditText) findViewById(R.id.etCity);
        etIndex = (EditText) findViewById(R.id.etIndex);
        etStreet = (EditText) findViewById(R.id.etStreet);
        etHouse = (EditText) findViewById(R.id.etHouse);
        etPorch = (EditText) findViewById(R.id.etPorch);
        etDoor_phone = (EditText) findViewById(R.id.etDoor_phone);
        etFlat = (EditText) findViewById(R.id.etFlat);
        etDelivTime = (EditText) findViewById(R.id.etDelivtime);
        tilFIO = (TextInputLayout) findViewById(R.id.tilFIO);
        tilTel = (TextInputLayout) findViewById(R.id.tilTel);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        btnRefresh = (Button) findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout) findViewById(R.id.refresh);
        svAddAddress = (NestedScrollView) findViewById(R.id.svAddAddress);

        // The refresh panel is made visible only by loadAddress, and onCreate starts loadAddress
        // only on this edit-mode path.
        if(id != null) {
            TextView tvAddAddressHeader = (TextView) findViewById(R.id.tvAddAddressHeader);
            tvAddAddressHeader.setText("ИЗМЕНЕНИЕ АДРЕСА ДОСТАВКИ");
            new loadAddress(this).execute("https://shop.example/app_v1_API_KEY_PLACEHOLDER/");
        }

        btnRefresh.setOnClickListener(this);
    }

    /**
     * Reads all twelve inputs before validating, because saveAddress later builds its parameters
     * from these fields, not from the views.
     */
    public void onClickAddAddress(View v) {
            fio = etFIO.getText().toString();
            Tel = etTel.getText().toString();
            Country = etCountry.getText().toString();
            State = etState.getText().toString();
            City = etCity.getText().toString();
            Index = etIndex.getText().toString();
            Street = etStreet.getText().toString();
            House = etHouse.getText().toString();
            Flat = etFlat.getText().toString();
            Porch = etPorch.getText().toString();
            Door_phone = etDoor_phone.getText().toString();
            DelivTime = etDelivTime.getText().toString();

        // Old errors on both layouts are cleared first so a corrected field stops showing its
        // message; then only the first missing required value is reported, fio before Tel. With
        // both empty, only tilFIO gets an error. The other ten fields may stay empty.
        tilFIO.setError(null);
        tilTel.setError(null);
        if(fio.length() == 0) {
            tilFIO.setError("Ошибка! Напишите Ф.И.О. получателя");
            Snackbar.make(findViewById(R.id.llParent), "Ошибка! \n Напишите Ф.И.О. получателя", Snackbar.LENGTH_SHORT).show();
        } else if(Tel.length() == 0) {
            tilTel.setError("Ошибка! Напишите телефон получателя");
            Snackbar.make(findViewById(R.id.llParent), "Ошибка! \n Напишите телефон получателя", Snackbar.LENGTH_SHORT).show();
        } else {
            // Both required values are present; the save runs asynchronously and the activity
            // stays open until its reply arrives.
            new saveAddress(this).execute("https://shop.example/app_v1_API_KEY_PLACEHOLDER/");
        }
    }

    /**
     * Fetches the stored address for id and copies its non-null values into the form. The context
     * field is stored, but the task works through the enclosing activity's views and dbHelper
     * directly.
     */
    public class loadAddress extends AsyncTask<String, Void, JSONObject> {

        Context context;

        public loadAddress(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // INVISIBLE rather than GONE keeps the form's space in the layout while the progress
            // bar shows.
            svAddAddress.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            // Only the first URL is used; the network call runs here, off the UI thread.
            return loadJSON(urls[0]);
        }

        public JSONObject loadJSON(String url) {
            POSTCall jData = new POSTCall();

            HashMap<String, String> params = new HashMap<>();
            // Each request kind sends its own cat value: 105 here, 107 in saveAddress and 106 in
            // the address list.
            params.put("cat", "105");
            params.put("login", dbHelper.getUserMail());
            // Concatenating with an empty string turns whatever getUserToken returns into a String
            // for the map; a null reference becomes the text "null".
            params.put("token", dbHelper.getUserToken() + "");
            if (id != null) {
                params.put("id", id);
            }

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {
            // The progress bar and form are restored before anything else, so every outcome,
            // including a null reply or a parse error, leaves the form visible.
            progressBar.setVisibility(View.GONE);
            svAddAddress.setVisibility(View.VISIBLE);

            if(jsonData != null) {
                super.onPostExecute(jsonData);
                try {
                    // A missing or non-integer status throws JSONException, which is only printed,
                    // so that case shows neither a message nor the refresh panel.
                    switch (jsonData.getInt("status")) {
                        case 0:
                            Snackbar.make(findViewById(R.id.llParent), R.string.error_00, Snackbar.LENGTH_LONG).show();
                            break;
                        case 1:
                            // Each key is copied only when present and not JSON null. For example,
                            // {"fio_new":"A","tel_new":null} sets etFIO to A and leaves etTel and
                            // every other field as it was.
                            if(!jsonData.isNull("address")) {
                                JSONObject data = jsonData.getJSONObject("address");
                                if(!data.isNull("fio_new")) {
                                    etFIO.setText(data.getString("fio_new"));
                                }
                                if(!data.isNull("tel_new")) {
                                    etTel.setText(data.getString("tel_new"));
                                }
                                if(!data.isNull("country_new")) {
                                    etCountry.setText(data.getString("country_new"));
                                }
                                if(!data.isNull("state_new")) {
                                    etState.setText(data.getString("state_new"));
                                }
                                if(!data.isNull("city_new")) {
                                    etCity.setText(data.getString("city_new"));
                                }
                                if(!data.isNull("index_new")) {
                                    etIndex.setText(data.getString("index_new"));
                                }
                                if(!data.isNull("street_new")) {
                                    etStreet.setText(data.getString("street_new"));
                                }
                                if(!data.isNull("house_new")) {
                                    etHouse.setText(data.getString("house_new"));
                                }
                                if(!data.isNull("porch_new")) {
                                    etPorch.setText(data.getString("porch_new"));
                                }
                                if(!data.isNull("door_phone_new")) {
                                    etDoor_phone.setText(data.getString("door_phone_new"));
                                }
                                if(!data.isNull("flat_new")) {
                                    etFlat.setText(data.getString("flat_new"));
                                }
                                if(!data.isNull("delivtime_new")) {
                                    etDelivTime.setText(data.getString("delivtime_new"));
                                }
                            }
                            break;
                        case 100:
                            Snackbar.make(findViewById(R.id.llParent), R.string.error_100, Snackbar.LENGTH_LONG).show();
                            break;
                        case 103:
                            Snackbar.make(findViewById(R.id.llParent), R.string.error_103, Snackbar.LENGTH_LONG).show();
                            break;
                        case 202:
                            Snackbar.make(findViewById(R.id.llParent), R.string.error_202, Snackbar.LENGTH_LONG).show();
                            break;
                        case 600:
                            Snackbar.make(findViewById(R.id.llParent), R.string.error_600, Snackbar.LENGTH_LONG).show();
                            break;
                        // Statuses with no case here are handled like a failed request and offer
                        // the refresh panel instead of a message.
                        default:
                            refresh.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // A null reply from performPostCall also shows the refresh panel.
                refresh.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the up arrow and routes its tap to onBackPressed, so it acts like the system back
     * button.
     */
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
     * Sends the snapshot taken by onClickAddAddress. It must be started only after those fields
     * are set, because loadJSON calls length() on each of them.
     */
    public class saveAddress extends AsyncTask<String, Void, JSONObject> {

        Context context;

        public saveAddress(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            return loadJSON(urls[0]);
        }

        public JSONObject loadJSON(String url) {
            POSTCall jData = new POSTCall();

            HashMap<String, String> params = new HashMap<>();
            params.put("cat", "107");
            params.put("login", dbHelper.getUserMail());
            params.put("token", dbHelper.getUserToken() + "");
            // Including id only in edit mode is the sole difference between the add and edit
            // requests built here.
            if (id != null) {
                params.put("id", id);
            }
            // Empty values are left out of the map rather than sent as empty strings; a blank
            // flat, for example, sends no flat key at all. fio and Tel always pass because
            // onClickAddAddress has already checked them.
            if(fio.length() > 0) {
                params.put("fio", fio);
            }
            if(Tel.length() > 0) {
                params.put("tel", Tel);
            }
            if(Country.length() > 0) {
                params.put("country", Country);
            }
            if(State.length() > 0) {
                params.put("state", State);
            }
            if(City.length() > 0) {
                params.put("city", City);
            }
            if(Index.length() > 0) {
                params.put("index", Index);
            }
            if(Street.length() > 0) {
                params.put("street", Street);
            }
            if(House.length() > 0) {
                params.put("house", House);
            }
            if(Flat.length() > 0) {
                params.put("flat", Flat);
            }
            if(Porch.length() > 0) {
                params.put("porch", Porch);
            }
            if(Door_phone.length() > 0) {
                params.put("door_phone", Door_phone);
            }
            if(DelivTime.length() > 0) {
                // The delivery time goes out as deliverytime, while loadAddress reads it back as
                // delivtime_new. Every other key pairs as name and name_new.
                params.put("deliverytime", DelivTime);
            }

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {
            if(jsonData != null) {
                super.onPostExecute(jsonData);
                try {
                    switch (jsonData.getInt("status")) {
                        case 0:
                            Snackbar.make(findViewById(R.id.llParent), R.string.error_00, Snackbar.LENGTH_LONG).show();
                            break;
                        case 1:
                            // Status 1 with id 0 shows the error_202 message and keeps the form
                            // open; any other id ends the activity. A reply with no id throws
                            // JSONException, which is only printed.
                            if(jsonData.getInt("id") == 0) {
                                Snackbar.make(findViewById(R.id.llParent), R.string.error_202, Snackbar.LENGTH_LONG).show();
                            } else {
                                // Closing returns to the previous screen; Activity_addressList
                                // reloads its list in onStart.
                                finish();
                            }
                            break;
                        case 100:
                            Snackbar.make(findViewById(R.id.llParent), R.string.error_100, Snackbar.LENGTH_LONG).show();
                            break;
                        case 103:
                            Snackbar.make(findViewById(R.id.llParent), R.string.error_103, Snackbar.LENGTH_LONG).show();
                            break;
                        case 202:
                            Snackbar.make(findViewById(R.id.llParent), R.string.error_202, Snackbar.LENGTH_LONG).show();
                            break;
                        case 600:
                            Snackbar.make(findViewById(R.id.llParent), R.string.error_600, Snackbar.LENGTH_LONG).show();
                            break;
                        default:
                            // Unlike loadAddress, this task shows the generic error_00 message for
                            // unknown statuses rather than the refresh panel.
                            Snackbar.make(findViewById(R.id.llParent), R.string.error_00, Snackbar.LENGTH_LONG).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // A null reply gets error_0, a different string from the error_00 used for status
                // 0.
                Snackbar.make(findViewById(R.id.llParent), R.string.error_0, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only btnRefresh is registered with this listener, so no view check is needed. It hides the
     * panel before reloading.
     */
    @Override
    public void onClick(View v) {
        refresh.setVisibility(View.GONE);
        new loadAddress(this).execute("https://shop.example/app_v1_API_KEY_PLACEHOLDER/");
    }
}
