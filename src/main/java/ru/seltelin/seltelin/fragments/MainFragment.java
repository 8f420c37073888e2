/*
 * Shows a two-column grid of catalogue items loaded from the server and opens a product detail
 * screen when an item is picked. onCreateView builds the grid, then either starts loadSpec or, if
 * the retained data list is already filled, binds it again without a request. loadSpec hides the
 * list and shows the progress bar, posts category "101" on a background thread, and turns the
 * "spec" array into maps for SpecAdapter. A null reply, an unknown status or a parse error shows
 * the refresh panel, whose button runs the same request again. Because the instance is retained,
 * data and alert outlive activity recreation while the views are rebuilt.
 */
package ru.seltelin.seltelin.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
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
import ru.seltelin.seltelin.adapters.SpecAdapter;
import ru.seltelin.seltelin.classes.POSTCall;

public class MainFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "MainFragmentTAG";

    /**
     * This is static because onClickItem is static. It is set in onStart, so that it belongs to the
     * activity now showing this screen, and onClickItem must not be called before that.
     */
    private static FragmentManager manager;
    private OnFragmentInteractionListener mListener;
    ArrayList<Map<String, Object>> data;
    String alert;
    private RecyclerView rvSpec;
    ProgressBar progressBar;
    Button btnRefresh;
    RelativeLayout refresh;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this object, and so data and alert, across configuration changes; the view is
        // still rebuilt, which is why onCreateView checks data.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        getActivity().setTitle(R.string.app_name);

        rvSpec = (RecyclerView)view.findViewById(R.id.rvSpec);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout) view.findViewById(R.id.refresh);

        GridLayoutManager LManager = new GridLayoutManager(getActivity(), 2);
        // Position 0 spans both columns, so the first cell is full width and later items share
        // rows two by two, e.g. positions 1 and 2 form the second row.
        LManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (position == 0 ? 2 : 1);
            }
        });

        rvSpec.setHasFixedSize(true);
        rvSpec.setLayoutManager(LManager);

        // data is null only until the first successful load. After that, a recreated view reuses
        // it and the alert without a new request.
        if (data == null) {
            new loadSpec(getActivity()).execute("https://shop.example/app_v1_YOUR_API_KEY/");
        } else rvSpec.setAdapter(new SpecAdapter(data, getActivity(), alert));

        btnRefresh.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        manager = getActivity().getSupportFragmentManager();
        // Reports item 0 with flag true to the host on every start; MessagesFragment reports item
        // 0 with false.
        mListener.onFragmentInteraction(0, true);
    }

    public static void onClickItem(String id, String name, String podtyp_id) {
        // Uses the manager stored in onStart, so it acts on the activity now showing this screen.
        FragmentTransaction transaction = manager.beginTransaction();

        ProductInfoFragment productInfoFragment = ProductInfoFragment.newInstance(id, name, podtyp_id);

        // Replaces whatever is in the fragments container with the product screen; adding it to
        // the back stack lets Back return to this grid.
        transaction.replace(R.id.fragments, productInfoFragment, "ProductInfoFragmentTAG");
        transaction.addToBackStack("ProductInfoFragmentTAG");
        transaction.commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; the rethrown exception names the
            // context so a wrong host is easy to spot.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached activity is not held; onAttach sets it again before the next
        // onStart.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Hides the retry panel first; loadSpec's onPreExecute then hides the list and shows the
        // progress bar.
        refresh.setVisibility(View.GONE);
        new loadSpec(getActivity()).execute("https://shop.example/app_v1_YOUR_API_KEY/");
    }

    /**
     * Inner class, so it reads and writes the fragment's views, data and alert directly; only
     * doInBackground runs off the main thread.
     */
    class loadSpec extends AsyncTask<String, Void, JSONObject> {

        Context context;

        public loadSpec(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            rvSpec.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return loadJSON(params[0]);
        }

        public JSONObject loadJSON(String url){
            POSTCall jData = new POSTCall();
            HashMap<String, String> params = new HashMap<>();
            // Builds the POST form for category 101; performPostCall's null result is handled in
            // onPostExecute.
            params.put("cat", "101");

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonData){
            // The list and progress bar are restored before the reply is checked, so they end up
            // the same on success and on every error path.
            rvSpec.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

            if (jsonData != null) {
                super.onPostExecute(jsonData);
                try {
                    // Status 1 carries the list, 200 only shows a toast and leaves any earlier
                    // data in place, and every other value shows the retry panel.
                    switch (jsonData.getInt("status")) {

                        case 200: Toast.makeText(context, R.string.error_200, Toast.LENGTH_LONG).show();
                            break;

                        // получаем список специальностей и выводим их
                        case 1:

                            // Groups digits in threes with the default locale's separator, e.g.
                            // 1234567 becomes "1,234,567" in an English locale.
                            DecimalFormat numberFormat = new DecimalFormat("#,###,###");

                            // Cleared first so an alert from an earlier reply does not survive
                            // when this reply has none or a null one.
                            alert = null;
                            if (!jsonData.isNull("alert")) {
                                alert = jsonData.getString("alert");
                            }
                            JSONArray jData = jsonData.getJSONArray("spec");

                            // A fresh list replaces the old one, so a reload never appends
                            // duplicates.
                            data = new ArrayList<>(jData.length());
                            // заполнение хеш-мапа
                            for (int i=0; i<jData.length(); i++) {
                                // получение объекта
                                JSONObject row =  jData.getJSONObject(i);
                                Map<String, Object> m = new HashMap<>();
                                m.put("id", row.getInt("id"));
                                m.put("parent_id", row.getString("parent_id"));
                                m.put("parent_enabled", row.getInt("parent_enabled"));
                                m.put("name", row.getString("name"));
                                m.put("pol", row.getInt("pol"));
                                m.put("vendor", row.getString("vendor_array"));
                                m.put("price", numberFormat.format(row.getInt("price")));
                                // pic_big is a path on the site; prefixing the site address gives
                                // the full image address.
                                m.put("image", "http://shop.example" + row.getString("pic_big"));
                                data.add(m);

                            }

                            // Uses the activity captured when the task was created, not
                            // getActivity().
                            rvSpec.setAdapter(new SpecAdapter(data, context, alert));
                            break;

                        // Если получили левую ошибку
                        default: refresh.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (JSONException e) {
                    // A missing or mistyped field, including status, shows the retry panel and
                    // drops a partly filled list, so it is loaded again.
                    data = null;
                    refresh.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            } else refresh.setVisibility(View.VISIBLE);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int item, boolean check);
    }
}
