/*
 * Lists the user's orders and starts card payment for an order awaiting it. onStart and the
 * refresh button run loadOrders, whose onPostExecute rebuilds data and hands it to OrdersAdapter.
 * The pay button's tag is an index into that same data list. onClickXmlButton computes the amount
 * to charge from the order sum. It then starts PaymentActivity from the host activity with
 * REQUEST_CODE.
 */
package ru.seltelin.seltelin.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.adapters.OrdersAdapter;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.classes.mPreferences;
import ru.seltelin.seltelin.storage.DBHelper;
import ru.yandex.money.android.PaymentActivity;

/**
 * Заказы пользователя (cat 110). Заказ, ожидающий оплаты картой, оплачивается через
 * PaymentActivity; результат с кодом 101 принимает MainActivity.onActivityResult.
 */
public class OrdersFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "OrdersFragmentTAG";
    /**
     * startActivityForResult is called on the activity, so this code reaches onActivityResult
     * unchanged rather than being rewritten for the fragment.
     */
    private static final int REQUEST_CODE = 101;

    DBHelper dbHelper;

    TextView tvEmpty;
    private RecyclerView RView;
    ProgressBar progressBar;
    Button btnRefresh;
    RelativeLayout refresh;
    /**
     * Orders in adapter order; the pay button tag is an index into this list.
     */
    ArrayList<Map<String, Object>> data;

    private OnFragmentInteractionListener mListener;

    public OrdersFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = DBHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orders, container, false);
        getActivity().setTitle(R.string.title_orders);

        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        RView = (RecyclerView) view.findViewById(R.id.rvOrders);
        btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout) view.findViewById(R.id.refresh);

        RView.setLayoutManager(new LinearLayoutManager(getActivity()));
        btnRefresh.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Экран открывается из личного кабинета
        mListener.onFragmentInteraction(4, false);
        // Reloads on every start, so returning from payment or another screen shows the current
        // order statuses.
        new loadOrders(getActivity()).execute(mPreferences.URL_APP);
    }

    /**
     * Кнопка "Оплатить" (btnOrdersPay), в теге - позиция заказа в адаптере.
     */
    public void onClickXmlButton(View v) throws JSONException {
        if (v.getId() == R.id.btnOrdersPay) {
            // The tag must hold a valid position in data, since it is used directly as a list
            // index.
            int position = Integer.parseInt(v.getTag().toString());
            Map<String, Object> order = data.get(position);
            // Сумма с комиссией 3,5%, как её показывает OrdersAdapter
            BigDecimal bd = new BigDecimal(Integer.parseInt(order.get("sum").toString()) / 0.965);
            // ROUND_UP moves away from zero to a whole number, so 1036.27 becomes 1037 and the
            // charge never falls below the computed amount.
            int amount = bd.setScale(0, BigDecimal.ROUND_UP).intValue();

            Intent intent = new Intent(getActivity(), PaymentActivity.class);
            // The order's uid field, not its display number num, is passed as orderId.
            intent.putExtra("orderId", order.get("uid").toString());
            intent.putExtra("amount", amount);
            getActivity().startActivityForResult(intent, REQUEST_CODE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast if the host does not implement the listener, since onStart calls it
            // without a check.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Hides the error panel before retrying. loadOrders shows it again if the retry fails.
        refresh.setVisibility(View.GONE);
        new loadOrders(getActivity()).execute(mPreferences.URL_APP);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int item, boolean check);
    }

    /**
     * POST cat=110 с id пользователя и токеном из DBHelper.
     */
    public class loadOrders extends AsyncTask<String, Void, JSONObject> {

        Context context;
        public loadOrders(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the progress bar stays visible while the request runs.
            progressBar.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
            RView.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            return loadJSON(urls[0]);
        }

        public JSONObject loadJSON(String url) {
            POSTCall jData = new POSTCall();

            HashMap<String, String> params = new HashMap<>();
            params.put("cat", "110");
            params.put("uid", String.valueOf(dbHelper.getUser()));
            params.put("token", String.valueOf(dbHelper.getUserToken()));

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {
            progressBar.setVisibility(View.GONE);

            if (jsonData != null) {
                super.onPostExecute(jsonData);
                try {
                    // Status 1 carries an orders array and 303 shows the empty text. Status 202
                    // shows the error_202 toast, and any other status shows the refresh panel.
                    switch (jsonData.getInt("status")) {
                        case 1: {
                            RView.setVisibility(View.VISIBLE);
                            JSONArray jData = jsonData.getJSONArray("orders");
                            data = new ArrayList<>(jData.length());

                            for (int i = 0; i < jData.length(); i++) {
                                JSONObject row = jData.getJSONObject(i);
                                Map<String, Object> m = new HashMap<>();
                                m.put("uid", row.getString("uid"));
                                m.put("statusi", row.getString("statusi"));
                                m.put("statusColor", row.getString("statusColor"));
                                m.put("num", row.getString("num"));
                                // sum is stored as an Integer, and onClickXmlButton later parses
                                // it back from its string form.
                                m.put("sum", row.getInt("sum"));
                                m.put("datas", row.getString("datas"));
                                m.put("delivPrice", row.getInt("delivPrice"));
                                m.put("delivery", row.getString("delivery"));
                                // The cart array is stored as is for OrdersAdapter.
                                m.put("cart", row.getJSONArray("cart"));
                                m.put("payID", row.getInt("payID"));
                                // statusID and payName are optional: a missing statusID becomes 0
                                // and a missing payName an empty string. Every other field must be
                                // present, or parsing stops with JSONException.
                                m.put("statusID", row.optInt("statusID"));
                                m.put("payName", row.optString("payName"));
                                data.add(m);
                            }

                            RView.setAdapter(new OrdersAdapter(data, context));
                            break;
                        }
                        case 303:
                            tvEmpty.setVisibility(View.VISIBLE);
                            break;

                        case 202:
                            Toast.makeText(context, R.string.error_202, Toast.LENGTH_LONG).show();
                            break;

                        default:
                            refresh.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged; no panel or toast is shown.
                    e.printStackTrace();
                }
            } else {
                // A null result means the request, the HTTP status or the JSON parsing failed.
                refresh.setVisibility(View.VISIBLE);
            }
        }
    }
}
