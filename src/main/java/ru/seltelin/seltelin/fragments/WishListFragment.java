/*
 * Shows the logged-in user's wish list and lets them open a product page or remove a product after
 * confirming. Each time the fragment starts, it marks drawer item 5 and runs loadWishList, which
 * posts the user id and token. On status 1 that task fills data and sets a WishListAdapter held in
 * mAdapter. onClickButton receives a tapped row view whose tag holds its position; it stores that
 * position and the product id in fields. The confirmation dialog then starts delWishList, which
 * reads both fields to post the removal and drop the row locally, so a tap must always come before
 * a delete. The host activity must implement OnFragmentInteractionListener.
 */
package ru.seltelin.seltelin.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.Activity_login;
import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.adapters.WishListAdapter;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.storage.DBHelper;

public class WishListFragment extends Fragment implements View.OnClickListener{
    public static final String TAG = "WishListFragmentTAG";

    /**
     * Set by onClickButton and read later by delWishList: prodID when it builds the request,
     * position when it removes the row.
     */
    String prodID;
    int position;

    /**
     * Supplies the user id and token for every request; a user id of 0 is treated as not logged
     * in.
     */
    DBHelper dbHelper;

    TextView tvEmpty;
    RecyclerView.LayoutManager LManager;
    private RecyclerView RView;
    ProgressBar progressBar;
    Button btnRefresh;
    RelativeLayout refresh;
    /**
     * One map per wish-list product in adapter order, keyed id, name, vendor, pol and image.
     */
    ArrayList<Map<String, Object>> data;
    RecyclerView.Adapter mAdapter;

    private OnFragmentInteractionListener mListener;

    public WishListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dbHelper = DBHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_wish_list, container, false);
        getActivity().setTitle(R.string.title_activity_wish_list);

        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        RView = (RecyclerView) view.findViewById(R.id.rvProducts);
        btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout) view.findViewById(R.id.refresh);

        // The instance is not retained, so each start reloads the list from the server.
        LManager = new LinearLayoutManager(getActivity());
        RView.setLayoutManager(LManager);
        RView.setHasFixedSize(true);
        btnRefresh.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Marks drawer item 5, then reloads. This runs each time the fragment starts,
        // including on return from the product page.
        mListener.onFragmentInteraction(5,true);
        // Previous rows are replaced only when the reply has status 1; other statuses change
        // visibility or show a toast.
        new loadWishList(getActivity()).execute("https://storefront.example/app_v1_API_KEY_PLACEHOLDER/");
    }

    /**
     * Handles a tap on part of a row and assumes a status-1 load has already set data and
     * mAdapter. It first refreshes all bound rows, then reads the position from the view's tag and
     * looks up that product's id.
     */
    public void onClickButton(View view){
        mAdapter.notifyDataSetChanged();

        // The clicked view carries the list position in its tag
        position = Integer.parseInt(view.getTag().toString());
        prodID = data.get(position).get("id").toString();
        // The image and the content area both open the product page, and the delete button asks
        // for confirmation first; any other view id does nothing beyond storing position and
        // prodID.
        switch (view.getId()) {
            case R.id.ivImg:
            case R.id.llContent:{
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                ProductInfoFragment productInfoFragment = ProductInfoFragment.newInstance(data.get(position).get("id").toString(), data.get(position).get("name").toString(), null);
                transaction.replace(R.id.fragments, productInfoFragment, "ProductInfoFragmentTAG");
                transaction.addToBackStack("ProductInfoFragmentTAG");
                transaction.commit();
                break;
            }

            case R.id.ibDel:
                alertMessage();
                break;

            default:
                break;
        }

    }

    /**
     * Both dialog buttons share one listener, and only BUTTON_POSITIVE has a case, so the negative
     * button just closes the dialog.
     */
    public void alertMessage(){

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Deleting requires a logged-in user
                        if(dbHelper.getUser() != 0) {
                            // The task reads prodID and position only when it runs, so it acts on
                            // the last tapped row.
                            new delWishList(getActivity()).execute("https://storefront.example/app_v1_API_KEY_PLACEHOLDER/");
                        } else {
                            // Without a stored user, the login screen opens instead and no request
                            // is sent.
                            Intent intent = new Intent(getActivity(), Activity_login.class);
                            startActivity(intent);
                        }
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Удаление")
                .setIcon(R.drawable.ic_report_problem_black_24dp)
                .setMessage("Вы уверены, что хотите удалить товар из списка желаний?")
                .setPositiveButton("Удалить", dialogClickListener)
                .setNegativeButton("Отмена", dialogClickListener).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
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
        // Hides the retry panel before reloading; onPostExecute shows it again if the load fails.
        refresh.setVisibility(View.GONE);
        new loadWishList(getActivity()).execute("https://storefront.example/app_v1_API_KEY_PLACEHOLDER/");
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int item, boolean check);
    }

    public class loadWishList extends AsyncTask<String, Void, JSONObject> {

        Context context;
        public loadWishList(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner replaces both the list and the empty text until the reply arrives.
            progressBar.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
            RView.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            return loadJSON(urls[0]);
        }

        /**
         * Sends cat "9" with the user id and token turned into text by String.valueOf.
         */
        public JSONObject loadJSON(String url) {
            POSTCall jData = new POSTCall();

            HashMap<String, String> params = new HashMap<>();
            params.put("cat", "9");
            params.put("uid", String.valueOf(dbHelper.getUser()));
            params.put("token", String.valueOf(dbHelper.getUserToken()));

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {
            // The spinner is hidden on every outcome, before the reply is checked.
            progressBar.setVisibility(View.GONE);

            if(jsonData != null) {
                super.onPostExecute(jsonData);
                try {
                    // Status 1 shows the list. 201 and 302 show the empty text. 100 and 202 only
                    // show a toast, leaving both hidden. Any other status shows the empty text.
                    switch (jsonData.getInt("status")) {
                        case 1: {
                            // The list is made visible before parsing, since onPreExecute hid it.
                            RView.setVisibility(View.VISIBLE);
                            JSONArray jData = jsonData.getJSONArray("wishlist");
                            data = new ArrayList<>(jData.length());

                            for (int i = 0; i < jData.length(); i++) {
                                JSONObject row = jData.getJSONObject(i);
                                Map<String, Object> m = new HashMap<>();
                                m.put("id", row.getLong("id"));
                                m.put("name", row.getString("name"));
                                m.put("vendor", row.getString("vendor_array"));
                                m.put("pol", row.getInt("pol"));
                                m.put("image", "http://www.storefront.example" + row.getString("pic_small"));
                                data.add(m);
                            }

                            mAdapter = new WishListAdapter(data, context);
                            RView.setAdapter(mAdapter);
                            break;
                        }
                        case 100:
                            Toast.makeText(context, R.string.error_100, Toast.LENGTH_LONG).show();
                            break;

                        case 201:
                            tvEmpty.setVisibility(View.VISIBLE);
                            Toast.makeText(context, R.string.error_201, Toast.LENGTH_LONG).show();
                            break;

                        case 202:
                            Toast.makeText(context, R.string.error_202, Toast.LENGTH_LONG).show();
                            break;

                        case 302:
                            tvEmpty.setVisibility(View.VISIBLE);
                            break;

                        default:
                            tvEmpty.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing or mistyped field stops parsing and shows the retry panel instead
                    // of the empty text.
                    refresh.setVisibility(View.VISIBLE);
                }
            } else {
                // A null reply is treated as a failed load and offers the retry panel.
                refresh.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Runs without a spinner, and the list stays on screen while the request is in flight.
     */
    public class delWishList extends AsyncTask<String, Void, JSONObject> {

        Context context;
        public delWishList(Context context){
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
         * Sends cat "7" with the stored product id as pid, together with the same user id and
         * token as the load.
         */
        public JSONObject loadJSON(String url) {
            POSTCall jData = new POSTCall();

            HashMap<String, String> params = new HashMap<>();
            params.put("cat", "7");
            params.put("pid", prodID);
            params.put("uid", String.valueOf(dbHelper.getUser()));
            params.put("token", String.valueOf(dbHelper.getUserToken()));

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {
            if(jsonData != null) {
                super.onPostExecute(jsonData);
                try {
                    switch (jsonData.getInt("status")) {
                        // Removes the row locally at the stored position without reloading. The
                        // rows below are rebound so their tags hold their new positions. Removing
                        // the last row swaps the list for the empty text.
                        case 500:
                            data.remove(position);
                            mAdapter.notifyItemRemoved(position);
                            // For five rows with position 1 removed, four remain and rows 1 to 3
                            // are rebound, a count of 4 - 1 = 3.
                            mAdapter.notifyItemRangeChanged(position, data.size() - position);
                            Toast.makeText(context, "Товар удален из Wish List", Toast.LENGTH_LONG).show();
                            // Checked after removal, so deleting the only row leaves size 0 and
                            // shows the empty text.
                            if(data.size() == 0) {
                                tvEmpty.setVisibility(View.VISIBLE);
                                RView.setVisibility(View.GONE);
                            }
                            break;

                        case 501:
                            Toast.makeText(context, "Товар добавлен в Wish List", Toast.LENGTH_LONG).show();
                            break;

                        case 100:
                            Toast.makeText(context, R.string.error_100, Toast.LENGTH_LONG).show();
                            break;

                        case 202:
                            Toast.makeText(context, R.string.error_202, Toast.LENGTH_LONG).show();
                            break;

                        default:
                            // Any unlisted status shows a generic error and leaves the list as it
                            // is.
                            Toast.makeText(context, R.string.error_00, Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (JSONException e) {
                    // A malformed reply is only logged; the list and its views stay unchanged.
                    e.printStackTrace();
                }
            } else {
                // A null reply shows an error toast, and no row is removed.
                Toast.makeText(context, R.string.error_0, Toast.LENGTH_LONG).show();
            }

        }
    }
}
