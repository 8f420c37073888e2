/*
 * Runs the checkout screen. On create, on each return to the screen and on each retry, a
 * background POST with cat 400, the user id and the token fetches delivery options and a saved
 * address, then fills the delivery and payment spinners. The done button sends a cat 401 POST with
 * the cart, the chosen delivery id, the payment id and optional company requisites; status 1
 * clears the local cart and shows the server's title and content in a dialog. Both tasks read and
 * write this activity's views and its two lists directly, so an order can carry a delivery id only
 * after a load has filled those lists.
 */
package ru.seltelin.seltelin;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.dialogs.doneDialog;
import ru.seltelin.seltelin.storage.DBHelper;

public class Activity_Send_order extends AppCompatActivity implements View.OnClickListener{

    protected DBHelper dbHelper;
    EditText etDopInfo, etOrgName, etOrgInn, etOrgKpp, etOrgYurAdres, etOrgFaktAdres, etOrgRas, etOrgBank, etOrgKor, etOrgBik, etOrgCity;
    Button btnRefresh;
    LinearLayout llBeznal;
    ProgressBar progressBar;
    Spinner spOrderPay, spOrderDelivery;
    ImageButton ibSendOrderAddress;
    NestedScrollView svSendOrderScroll;
    TextView tvOrderAddress;
    RelativeLayout refresh;

    /**
     * Payment ids from the payID resource, indexed by payment spinner position. Its order must
     * match the pay label array that fills spOrderPay, and the value 1 marks non-cash payment.
     */
    int[] paymentList;
    /**
     * Delivery ids kept in the same order as the city labels in spOrderDelivery, so one spinner
     * position indexes both. Each successful load rebuilds it.
     */
    List<Object> deliveryList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_order);
        setUpToolbar();

        // Shared helper that supplies the user id, the token and the cart, and clears the cart
        // after a successful order.
        dbHelper = DBHelper.getInstance(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        spOrderDelivery = (Spinner) findViewById(R.id.spOrderDelivery);
        spOrderPay = (Spinner) findViewById(R.id.spOrderPay);
        ibSendOrderAddress = (ImageButton) findViewById(R.id.ibSendOrderAddress);
        etDopInfo = (EditText) findViewById(R.id.etDopInfo);
        tvOrderAddress = (TextView) findViewById(R.id.tvOrderAddress);
        llBeznal=(LinearLayout) findViewById(R.id.llBeznal);
        svSendOrderScroll=(NestedScrollView) findViewById(R.id.svSendOrderScroll);
        etOrgName=(EditText) findViewById(R.id.etOrgName);
        etOrgInn=(EditText) findViewById(R.id.etOrgInn);
        etOrgKpp=(EditText) findViewById(R.id.etOrgKpp);
        etOrgYurAdres=(EditText) findViewById(R.id.etOrgYurAdres);
        etOrgFaktAdres=(EditText) findViewById(R.id.etOrgFaktAdres);
        etOrgRas=(EditText) findViewById(R.id.etOrgRas);
        etOrgBank=(EditText) findViewById(R.id.etOrgBank);
        etOrgKor=(EditText) findViewById(R.id.etOrgKor);
        etOrgBik=(EditText) findViewById(R.id.etOrgBik);
        etOrgCity=(EditText) findViewById(R.id.etOrgCity);
        Button btnOrderDone = (Button)findViewById(R.id.btnOrderDone);
        btnRefresh = (Button)findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout)findViewById(R.id.refresh);

        //set payment list
        paymentList=getResources().getIntArray(R.array.payID);

        btnOrderDone.setOnClickListener(this);
        ibSendOrderAddress.setOnClickListener(this);
        // Keeps the soft keyboard closed when the screen opens, even though the form has edit
        // texts.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        btnRefresh.setOnClickListener(this);

        // The reply is handled in onPostExecute on the UI thread, which rebuilds the spinners or
        // shows errors and the retry panel.
        new loadOrderProperty(this).execute("https://shop.example/app_v1_API_KEY/");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs when the user comes back from an activity started here, such as the address list or
        // the add-address screen, so the address and delivery options are fetched again and show
        // any change made there.
        new loadOrderProperty(this).execute("https://shop.example/app_v1_API_KEY/");
    }

    private void setUpToolbar(){
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's up arrow behaves exactly like the back key.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibSendOrderAddress:
                Intent intent = new Intent(this, Activity_addressList.class);
                startActivity(intent);
                break;
            case R.id.btnOrderDone:
                // With no delivery option loaded there is no id to send.
                if (spOrderDelivery.getSelectedItemPosition() < 0) {
                    Toast.makeText(this, R.string.order_no_delivery, Toast.LENGTH_LONG).show();
                    break;
                }
                // Off until the answer comes, so a second tap does not send the same cart again.
                view.setEnabled(false);
                // orderDone reads the spinners and edit texts from its background thread. Its
                // onPostExecute enables this button again whatever the outcome.
                new orderDone(this).execute("https://shop.example/app_v1_API_KEY/");
                break;
            case R.id.btnRefresh:
                // The retry panel is hidden before reloading. The load's onPreExecute then shows
                // the progress bar and hides the form until a status 1 reply brings it back.
                refresh.setVisibility(View.GONE);
                new loadOrderProperty(Activity_Send_order.this).execute("https://shop.example/app_v1_API_KEY/");
                break;
            default:
                break;

        }
    }

    /**
     * Posts the order and reports the server status; the context is used only for toasts.
     */
    public class orderDone extends AsyncTask<String, Void, JSONObject> {

        Context context;

        public orderDone(Context context){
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


        /**
         * Builds the cat 401 request on the background thread. When the selected payment id is 1,
         * only the requisite fields that are non-empty after trimming are added, so a blank field
         * is left out rather than sent as an empty string.
         */
        public JSONObject loadJSON(String url) {
            //get payment value
            int payID = paymentList[spOrderPay.getSelectedItemPosition()];
            POSTCall jData = new POSTCall();
            HashMap<String, String> params = new HashMap<>();

            params.put("cat","401");
            params.put("uid", String.valueOf(dbHelper.getUser()));
            // The cart goes as the single string the helper builds; it stays in the database until
            // a status 1 reply.
            params.put("cart", dbHelper.getOrderDone());
            // Sends the id stored at the selected position, not the city label. The button is not
            // handled while no item is selected.
            params.put("deliveryID", String.valueOf(deliveryList.get(spOrderDelivery.getSelectedItemPosition())));
            params.put("payID",String.valueOf(payID));
            params.put("dop_info",etDopInfo.getText().toString().trim());
            //send organisation data if non-cash payment
            if (payID == 1) {
                if (etOrgName.getText().toString().trim().length()!=0)
                    params.put("org_name",etOrgName.getText().toString().trim());
                if (etOrgInn.getText().toString().trim().length()!=0)
                    params.put("org_inn", etOrgInn.getText().toString().trim());
                if (etOrgKpp.getText().toString().trim().length()!=0)
                    params.put("org_kpp", etOrgKpp.getText().toString().trim());
                if (etOrgYurAdres.getText().toString().trim().length()!=0)
                    params.put("org_yur_adres", etOrgYurAdres.getText().toString().trim());
                if (etOrgFaktAdres.getText().toString().trim().length()!=0)
                    params.put("org_fakt_adres", etOrgFaktAdres.getText().toString().trim());
                if (etOrgRas.getText().toString().trim().length()!=0)
                    params.put("org_ras", etOrgRas.getText().toString().trim());
                if (etOrgBank.getText().toString().trim().length()!=0)
                    params.put("org_bank", etOrgBank.getText().toString().trim());
                if (etOrgKor.getText().toString().trim().length()!=0)
                    params.put("org_kor", etOrgKor.getText().toString().trim());
                if (etOrgBik.getText().toString().trim().length()!=0)
                    params.put("org_bik", etOrgBik.getText().toString().trim());
                if (etOrgCity.getText().toString().trim().length()!=0)
                    params.put("org_city", etOrgCity.getText().toString().trim());
            }
            // A null result reaches onPostExecute and is shown as the error_0 toast.
            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {
            progressBar.setVisibility(View.GONE);
            // Looked up by id because the button was only a local in onCreate. It is enabled again
            // on every outcome, so a failed order can be sent again.
            findViewById(R.id.btnOrderDone).setEnabled(true);
            if (jsonData !=null) {
                super.onPostExecute(jsonData);
                try {
                    // Status 1 is success, 201 and 301 show a snackbar on the Parent view, and 0
                    // or any other value shows the generic error_00 toast. A JSONException, such
                    // as a missing status, is only printed, with no message to the user.
                    switch (jsonData.getInt("status")) {
                        case 0:
                            Toast.makeText(context, R.string.error_00, Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            // The cart is cleared before title and content are read, so a success
                            // reply missing either still empties the cart but shows no dialog.
                            dbHelper.clearCart();
                            String title = jsonData.getString("title");
                            String content = jsonData.getString("content");
                            alertMessage(title, content);
                            break;
                        case 201:
                            Snackbar.make(findViewById(R.id.Parent), R.string.error_201, Snackbar.LENGTH_LONG)
                                    .show();
                            break;
                        case 301:
                            Snackbar.make(findViewById(R.id.Parent),R.string.error_301, Snackbar.LENGTH_LONG)
                                    .show();
                            break;
                        default:
                            Toast.makeText(context, R.string.error_00, Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else {
                Toast.makeText(context, R.string.error_0, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches delivery options and the saved address, then sets up both spinners and the payment
     * listener.
     */
    public class loadOrderProperty extends AsyncTask<String, Void, JSONObject> {

        Context context;

        public loadOrderProperty(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the form while loading. Only a status 1 reply shows it again, so errors leave
            // just the toast, the retry panel or the new screen.
            progressBar.setVisibility(View.VISIBLE);
            svSendOrderScroll.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            return loadJSON(urls[0]);
        }


        public JSONObject loadJSON(String url) {
            POSTCall jData = new POSTCall();
            HashMap<String, String> params = new HashMap<>();
            params.put("cat","400");
            params.put("uid", String.valueOf(dbHelper.getUser()));
            // The token is sent only with this request, not with the order.
            params.put("token", String.valueOf(dbHelper.getUserToken()));
            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {
            progressBar.setVisibility(View.GONE);
            if (jsonData !=null) {
                super.onPostExecute(jsonData);
                try {
                    switch (jsonData.getInt("status")) {
                        case 0:
                            Toast.makeText(context, R.string.error_00, Toast.LENGTH_LONG).show();
                            break;
                        case 1:

                            svSendOrderScroll.setVisibility(View.VISIBLE);
                            JSONArray jDataDelivery = jsonData.getJSONArray("delivery");

                            // isNull is true both for an absent key and for a JSON null, so in
                            // either case the address text already on screen is kept.
                            if (!jsonData.isNull("address")) {
                             tvOrderAddress.setText(jsonData.getString("address"));
                            }

                            // set delivery list
                            List<String> delivList = new ArrayList<>(jDataDelivery.length());
                            // Cleared so that a reload does not append to the old ids and push
                            // them out of step with the new adapter positions.
                            deliveryList.clear();
                            for (int i = 0; i < jDataDelivery.length(); i++) {
                                JSONObject  row = jDataDelivery.getJSONObject(i);
                                delivList.add(row.getString("city"));
                                deliveryList.add(row.getString("id"));
                            }

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
                                    android.R.layout.simple_spinner_item, delivList);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            //set payment list
                            String[] payList = getResources().getStringArray(R.array.pay);
                            ArrayAdapter<String> adapterPay = new ArrayAdapter<>(context,
                                    android.R.layout.simple_spinner_item, payList);
                            adapterPay.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            // Setting a new adapter replaces the previous options. With an empty
                            // delivery array nothing is selected, and the done handler refuses to
                            // send.
                            spOrderDelivery.setAdapter(adapter);
                            spOrderPay.setAdapter(adapterPay);

                            //if non-cash payment added requisites
                            spOrderPay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    if (paymentList[i]==1)
                                        llBeznal.setVisibility(View.VISIBLE);
                                    else
                                        llBeznal.setVisibility(View.GONE);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                            break;
                        case 100:
                            Toast.makeText(context, R.string.error_100, Toast.LENGTH_LONG).show();
                            break;
                        case 308:
                            Toast.makeText(context, R.string.error_308, Toast.LENGTH_LONG).show();

                            // After the 308 toast the add-address screen opens; returning from it
                            // triggers onRestart, which loads the properties again.
                            Intent intent = new Intent(context, Activity_add_address.class);
                            startActivity(intent);
                            break;
                        // Any status not listed here offers a retry, as a null result does.
                        default:
                            // Shows the retry button, whose handler hides this panel and starts a
                            // new load.
                            refresh.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (JSONException e) {
                    // A parse error is only printed. The progress bar is already hidden and the
                    // form stays hidden with no retry panel, so the screen is left empty.
                    e.printStackTrace();
                }
            }
            else {
                refresh.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Passes the server's title and content to doneDialog through its arguments bundle.
     */
    public void alertMessage(String title, String content){
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        DialogFragment dlgDone = new doneDialog();
        // Not cancelable, so the back key and taps outside the dialog do not dismiss it.
        dlgDone.setCancelable(false);
        dlgDone.setArguments(args);
        dlgDone.show(getSupportFragmentManager(), "dlgDone");
    }


}
