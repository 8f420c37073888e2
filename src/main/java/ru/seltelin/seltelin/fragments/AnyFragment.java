/*
 * Shows a two-column grid of products fetched by a POST request for the filter given in the
 * fragment arguments, and opens a detail fragment when an item is tapped. newInstance stores the
 * filter and title in the arguments, and onCreate reads them and retains the instance.
 * onCreateView either starts the loadProd task or rebinds the list already held. The task turns
 * the reply into the list of maps that the adapter and the click handler both read. A failed or
 * unexpected reply reveals a retry panel whose button starts the task again, and the host activity
 * must implement OnFragmentInteractionListener.
 */
package ru.seltelin.seltelin.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import ru.seltelin.seltelin.adapters.AnyAdapter;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.classes.RecyclerClickListener;
import ru.seltelin.seltelin.storage.DBHelper;

public class AnyFragment extends Fragment implements View.OnClickListener{
    public static final String TAG = "AnyFragmentTAG";

    // the fragment initialization parameters
    private static final String ARG_FILTER = "filter";
    private static final String ARG_NAME = "name";

    private String mParamFilter;
    private String mParamName;

    private OnFragmentInteractionListener mListener;
    private RecyclerView RView;
    ProgressBar progressBar;
    Button btnRefresh;
    RelativeLayout refresh;
    /**
     * Filter value the held data was last loaded for. It starts at 0 and changes only after a
     * successful status 1 reply, so data loaded for "3" is not reused when the filter becomes "5".
     */
    private Integer filter = 0;
    /**
     * Rows keyed id, parent_id, parent_enabled, name, pol, vendor, price and image. A successful
     * load replaces the whole list, and item clicks read it by position.
     */
    ArrayList<Map<String, Object>> data;
    DBHelper dbHelper;

    public AnyFragment() {
        // Required empty public constructor
    }

    /**
     * The filter is kept as a string but must parse as an int, because onCreateView and the task's
     * success path both call Integer.parseInt on it.
     */
    public static AnyFragment newInstance(String filter, String name) {
        AnyFragment fragment = new AnyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_FILTER, filter);
        args.putString(ARG_NAME, name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParamFilter = getArguments().getString(ARG_FILTER);
            mParamName = getArguments().getString(ARG_NAME);
        }
        // Retaining the instance keeps data and filter across activity recreation. The views are
        // still rebuilt in onCreateView, which is why the held list is bound to a fresh adapter
        // there.
        setRetainInstance(true);
        dbHelper = DBHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_product_list, container, false);
        getActivity().setTitle(mParamName);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        RView = (RecyclerView) view.findViewById(R.id.rvProducts);
        btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout) view.findViewById(R.id.refresh);
        // The grid has two columns per row.
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getActivity(),2);
        RView.setLayoutManager(mLayoutManager);
        RView.setHasFixedSize(true);
        // Uses non-short-circuit |, so mParamFilter is always parsed and must be a numeric string.
        // A fetch starts when no list is held or the last loaded filter differs; otherwise the
        // held list is shown.
        if (data == null | filter != Integer.parseInt(mParamFilter)) {
            new loadProd(getActivity()).execute("https://shop.example/app_v1_API_KEY_PLACEHOLDER/");
        } else {
            RecyclerView.Adapter mAdapter = new AnyAdapter(data, getActivity());
            RView.setAdapter(mAdapter);
        }
        // The handler looks rows up in data by the tapped position, so data must be the same list
        // the current adapter was built from.
        RView.addOnItemTouchListener(
            new RecyclerClickListener(getActivity(), new RecyclerClickListener.OnItemClickListener() {
                @Override public void onItemClick(View view, int position) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    Fragment fragment;
                    String prodId;
                    String podtip_id = null;
                    // A row with parent_enabled 1 opens the detail on its parent and passes its
                    // own id as the third argument. For example, id 12 with parent_id "7" gives
                    // newInstance("7", name, "12"); any other value passes the row id and null.
                    if (Integer.parseInt(data.get(position).get("parent_enabled").toString()) == 1) {
                        prodId = data.get(position).get("parent_id").toString();
                        podtip_id = data.get(position).get("id").toString();
                    } else {
                        prodId = data.get(position).get("id").toString();
                    }
                    fragment = ProductInfoFragment.newInstance(prodId, data.get(position).get("name").toString(), podtip_id);
                    ft.replace(R.id.fragments, fragment, "ProductInfoFragmentTAG");
                    // Adding to the back stack lets Back return here, and the retained data then
                    // skips a refetch when the filter is unchanged.
                    ft.addToBackStack("ProductInfoFragmentTAG");
                    ft.commit();
                }
            })
        );
        btnRefresh.setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Each start tells the host item 0 with false. mListener is set in onAttach, which runs
        // before onStart.
        mListener.onFragmentInteraction(0,false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            // The ClassCastException is rethrown with a message naming the host context.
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
    public void onClick(View v){
        // Hides the retry panel before loading again; the task itself hides the grid and shows the
        // progress bar.
        refresh.setVisibility(View.GONE);
        new loadProd(getActivity()).execute("https://shop.example/app_v1_API_KEY_PLACEHOLDER/");
    }

    /**
     * This is a non-static inner class, so it reads mParamFilter and writes data, filter and the
     * views of the enclosing fragment. The context passed in is used for the adapter and the
     * toast.
     */
    public class loadProd extends AsyncTask< String, Void, JSONObject>{
        Context context;
        public loadProd(Context context){
            this.context = context;
        }
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            RView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }
        @Override
        protected JSONObject doInBackground(String... params) {
            // Only the first URL argument is used.
            return loadJSON(params[0]);
        }
        public JSONObject loadJSON(String url) {
            POSTCall jData = new POSTCall();

            HashMap<String,String> params = new HashMap<>();
            // Each request posts a fixed cat value of "55" together with the fragment's filter
            // string.
            params.put("cat", "55");
            params.put("filter", mParamFilter);

            return jData.performPostCall(url, params);
        }
        @Override
        protected void onPostExecute(JSONObject jsonData){
            RView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // On a null result the retry panel is shown, and data and filter keep their previous
            // values.
            if (jsonData==null) {
                refresh.setVisibility(View.VISIBLE);
                return;
            }
            super.onPostExecute(jsonData);
            try{
                // Status 1 fills the list and 200 shows a message. Any other status shows the
                // retry panel.
                switch (jsonData.getInt("status")) {
                    case 1:
                        // Groups digits by thousands, so 1234567 becomes "1,234,567" with the
                        // default locale's separator.
                        DecimalFormat numberFormat = new DecimalFormat("#,###,###");
                        JSONArray jData = jsonData.getJSONArray("products");
                        // The old list is replaced by a new one sized to the reply's product
                        // count.
                        data = new ArrayList<>(jData.length());
                        for (int i = 0; i < jData.length(); i++) {
                            JSONObject row = jData.getJSONObject(i);
                            Map<String, Object> m = new HashMap<>();
                            m.put("id", row.getInt("id"));
                            m.put("parent_id", row.getString("parent_id"));
                            m.put("parent_enabled", row.getInt("parent_enabled"));
                            m.put("name", row.getString("name"));
                            m.put("pol", row.getInt("pol"));
                            m.put("vendor", row.getString("vendor_array"));
                            m.put("price", numberFormat.format(row.getInt("price")));
                            // pic_big holds a path that is prefixed with the site host to form the
                            // image URL.
                            m.put("image", "http://www.shop.example" + row.getString("pic_big"));
                            data.add(m);
                        }
                        // The filter is recorded only after every row has been parsed, so
                        // onCreateView reuses this list only for the same filter.
                        filter = Integer.parseInt(mParamFilter);
                        RecyclerView.Adapter mAdapter = new AnyAdapter(data, context);
                        RView.setAdapter(mAdapter);
                        break;
                    case 200:
                        // The message leaves the previous list, if any, on screen and the retry
                        // panel hidden.
                        Toast.makeText(context, R.string.error_200, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        //Что-то пошло не так
                        refresh.setVisibility(View.VISIBLE);
                        break;
                }
            } catch (JSONException e) {
                // A missing or mistyped key, including status, stops parsing and shows the retry
                // panel.
                refresh.setVisibility(View.VISIBLE);
                e.printStackTrace();
            }

        }
    }


    public interface OnFragmentInteractionListener {
        /**
         * Hosts receive an int and a flag; this fragment sends 0 and false from onStart.
         */
        void onFragmentInteraction(int item, boolean check);
    }
}
