/*
 * Shows the products of one category as a list and opens a product page when a row is tapped.
 * newInstance stores the category id and name as arguments, onCreate reads them, and onCreateView
 * sets the name as the activity title. When no products are held yet, onCreateView starts a
 * loadProd task. That task posts the category id, parses the JSON reply on the main thread into
 * data and binds it through a ProductListAdapter. A failed or unrecognised reply shows the refresh
 * panel, whose button starts the same task again; the host activity must implement
 * OnFragmentInteractionListener.
 */
package ru.seltelin.seltelin.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.adapters.ProductListAdapter;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.classes.RecyclerClickListener;
import ru.seltelin.seltelin.storage.DBHelper;

public class ProductListFragment extends Fragment implements View.OnClickListener{
    public static final String TAG = "ProductListFragmentTAG";

    private static final String ARG_ID = "id";
    private static final String ARG_NAME = "name";
    /**
     * Groups whole numbers by thousands with no fraction digits, so 1234567 becomes "1,234,567"
     * with the default locale's separator.
     */
    DecimalFormat numberFormat = new DecimalFormat("#,###,###");
    private RecyclerView RView;
    ProgressBar progressBar;
    Button btnRefresh;
    RelativeLayout refresh;
    DBHelper dbHelper;

    private String mParamID;
    private String mParamName;

    /**
     * One map per product, in the same order as the adapter rows, so a row position indexes
     * straight into it; stays null until a reply with status 1 has been parsed.
     */
    ArrayList<Map<String, Object>> data;

    private OnFragmentInteractionListener mListener;

    public ProductListFragment() {
    }

    /**
     * The id and name travel in the argument Bundle, so the framework restores them when it
     * recreates the fragment.
     */
    public static ProductListFragment newInstance(String id, String name) {
        ProductListFragment fragment = new ProductListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString(ARG_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParamID = getArguments().getString(ARG_ID);
            mParamName = getArguments().getString(ARG_NAME);
        }
        // A retained instance keeps its fields, data included, across configuration changes; the
        // check before loading in onCreateView relies on this.
        setRetainInstance(true);

        dbHelper = DBHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_product_list, container, false);
        getActivity().setTitle(mParamName);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        RView = (RecyclerView) view.findViewById(R.id.rvProducts);
        btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout) view.findViewById(R.id.refresh);

        RView.setLayoutManager(new LinearLayoutManager(getActivity()));
        RView.setHasFixedSize(true);

        RView.addOnItemTouchListener(new RecyclerClickListener(getActivity(), new RecyclerClickListener.OnItemClickListener(){
            @Override
            public void onItemClick(View view, int position) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The row's id was stored as a Long, so toString gives its decimal text; the name
                // is passed as parsed, and the third argument is null.
                ProductInfoFragment productInfoFragment = ProductInfoFragment.newInstance(data.get(position).get("id").toString(), data.get(position).get("name").toString(), null);
                transaction.replace(R.id.fragments, productInfoFragment, "ProductInfoFragmentTAG");
                // Adding to the back stack lets Back return to this list, which runs onCreateView
                // again and reuses data.
                transaction.addToBackStack("ProductInfoFragmentTAG");
                transaction.commit();
            }
        }));
        btnRefresh.setOnClickListener(this);

        // Retained instance: reuse already loaded products instead of reloading
        if(data == null) {
            new loadProd(getActivity()).execute("https://storefront.example/app_v1_API_KEY_PLACEHOLDER/");
        } else {
            RView.setAdapter(new ProductListAdapter(data, getActivity()));
        }

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Needs mListener from onAttach. It leaves no drawer item checked.
        mListener.onFragmentInteraction(0, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement the listener interface; otherwise attaching fails at
            // once with a clearer message.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no reference to the activity.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Hides the retry panel before reloading. onPostExecute shows it again when the load
        // fails.
        refresh.setVisibility(View.GONE);
        new loadProd(getActivity()).execute("https://storefront.example/app_v1_API_KEY_PLACEHOLDER/");
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int item, boolean check);
    }

    /**
     * onPreExecute hides the list and shows the spinner on the main thread, doInBackground runs
     * the POST off it, and onPostExecute restores the views before it reads the reply.
     */
    public class loadProd extends AsyncTask<String, Void, JSONObject> {

        Context context;
        public loadProd(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            RView.setVisibility(View.GONE);

            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            return loadJSON(urls[0]);
        }

        /**
         * Sends cat "1" with the category id as cid and returns performPostCall's result
         * unchanged; a null result is handled in onPostExecute as a failed load.
         */
        public JSONObject loadJSON(String url) {
            POSTCall jData = new POSTCall();

            HashMap<String, String> params = new HashMap<>();
            params.put("cat", "1");
            params.put("cid", mParamID);

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {
            RView.setVisibility(View.VISIBLE);
            // The spinner is hidden and the list shown again on every outcome, before the reply is
            // checked.
            progressBar.setVisibility(View.GONE);
            if(jsonData != null) {
                super.onPostExecute(jsonData);
                try {
                    // Status 1 replaces data with the parsed products. 201 only shows a toast and
                    // keeps the current list. Any other status shows the retry panel.
                    switch (jsonData.getInt("status")) {
                        case 1: {
                            JSONArray jData = jsonData.getJSONArray("products");
                            // A new list object is built, sized to the array, and the adapter
                            // below is given this new list.
                            data = new ArrayList<>(jData.length());

                            for (int i = 0; i < jData.length(); i++) {
                                JSONObject row = jData.getJSONObject(i);
                                Map<String, Object> m = new HashMap<>();
                                m.put("id", row.getLong("id"));
                                m.put("name", row.getString("name"));
                                m.put("desc", row.getString("description"));
                                m.put("pol", row.getInt("pol"));
                                // The reply carries an image path that is joined to the site host
                                // to give a full address.
                                m.put("image", "http://www.storefront.example" + row.getString("pic_small"));
                                m.put("parent", row.getString("parent"));
                                // Prices are read as ints and stored as formatted text, so 15000
                                // becomes "15,000".
                                m.put("minPrice", numberFormat.format(row.getInt("minPrice")));
                                m.put("maxPrice", numberFormat.format(row.getInt("maxPrice")));
                                m.put("price", numberFormat.format(row.getInt("price")));
                                data.add(m);
                            }

                            RView.setAdapter(new ProductListAdapter(data, context));
                            break;
                        }
                        case 201:
                            Toast.makeText(context, R.string.error_201, Toast.LENGTH_LONG).show();
                            break;

                        default:
                            refresh.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field stops parsing and shows the retry panel.
                    refresh.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            } else {
                refresh.setVisibility(View.VISIBLE);
            }

        }
    }
}
