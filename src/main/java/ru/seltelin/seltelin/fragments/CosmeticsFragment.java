/*
 * Lists product categories fetched from the server and opens a ProductListFragment for the tapped
 * one. loadCategory posts a fixed cat parameter, fills the parallel arrays list, listID,
 * listEnable and items from the response's cosm array, and gives items to a CosmeticsAdapter. The
 * item click listener then reads list and listID at the clicked position. The instance is
 * retained, so when its view is recreated onCreateView builds the adapter from items instead of
 * loading again. A null response, a parse error or any status other than 1 shows a refresh panel
 * whose button starts a fresh load.
 */
package ru.seltelin.seltelin.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.adapters.CosmeticsAdapter;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.storage.DBHelper;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CosmeticsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class CosmeticsFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "CosmeticsFragmentTAG";
    ProgressBar progressBar;

    ListView listView;
    /**
     * list holds category names and listID their ids. Both share indexes with items and with
     * ListView positions.
     */
    String[] list;
    Integer[] listEnable;
    String[] listID;
    ListViewItem[] items;
    Button btnRefresh;
    LinearLayout llCartCount;
    TextView tvCartCount;
    DBHelper dbHelper;
    RelativeLayout refresh;

    private OnFragmentInteractionListener mListener;

    public CosmeticsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps fields such as items when the activity is recreated, which is what the items check
        // in onCreateView depends on.
        setRetainInstance(true);
        dbHelper = DBHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cosmetics, container, false);
        getActivity().setTitle(R.string.title_activity_activity__cosmetics);
        listView = (ListView)view.findViewById(R.id.listView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Unlike CartFragment, these badge views are looked up in this fragment's own layout.
        tvCartCount = (TextView)view.findViewById(R.id.tvCartCount);
        llCartCount = (LinearLayout)view.findViewById(R.id.llCartCount);
        btnRefresh = (Button)view.findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout)view.findViewById(R.id.refresh);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The position indexes listID and list. Both are filled by the same loop as items,
                // so they match the row the adapter shows.
                ProductListFragment productListFragment = ProductListFragment.newInstance(listID[position], list[position]);
                transaction.replace(R.id.fragments, productListFragment,"ProductListFragmentTAG");
                transaction.addToBackStack("ProductListFragmentTAG");
                transaction.commit();
            }
        });
        btnRefresh.setOnClickListener(this);

        // Retained instance: reuse loaded categories instead of requesting them again
        if(items == null)
            new loadCategory(getActivity()).execute("https://shop.example/app_v1_API_KEY/");
        else {
            CosmeticsAdapter adapter = new CosmeticsAdapter(getActivity(), R.id.tvCosm, items);
            listView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // Every start marks drawer item 2 in the host.
        mListener.onFragmentInteraction(2,true);

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
    @Override
    public void onClick(View view) {
        // Only btnRefresh is registered with this listener. It hides the panel and starts a new
        // load, which replaces all four arrays.
        refresh.setVisibility(View.GONE);
        new loadCategory(getActivity()).execute("https://shop.example/app_v1_API_KEY/");
    }
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(int item, boolean check);
    }

    /**
     * One category row for CosmeticsAdapter: the name, the response's level stored as type, and
     * the enable flag.
     */
    public class ListViewItem {
        private String text;
        private int type;
        private int enable;
        public ListViewItem(String text, int type, int enable){
            this.text= text;
            this.type = type;
            this.enable = enable;
        }
        public String getText(){
            return this.text;
        }
        public void setText(String text){
            this.text = text;
        }
        public int getType(){
            return this.type;
        }
        public int getEnable(){
            return this.enable;
        }
    }

    /**
     * Inner class, so it can write the fragment's arrays and views directly from onPostExecute on
     * the UI thread.
     */
    class loadCategory extends AsyncTask<String, Void, JSONObject> {

        Context context;

        public loadCategory(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            // The list is hidden while loading and shown again in onPostExecute whatever the
            // outcome.
            listView.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            return loadJSON(urls[0]);
        }

        public  JSONObject loadJSON(String url) {
            POSTCall jData = new POSTCall();
            HashMap<String, String> params = new HashMap<String, String>();
            // Sends only the fixed cat value and no cart ids, unlike CartFragment's loader.
            params.put("cat", "88");

            return jData.performPostCall(url, params);
        }
        @Override
        protected void onPostExecute(JSONObject jsonData) {
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            if (jsonData != null) {
                super.onPostExecute(jsonData);
                try {
                    switch (jsonData.getInt("status")) {
                        case 1:
                            JSONArray data = jsonData.getJSONArray("cosm");
                            // The arrays are sized to the response and replace the old ones. An
                            // empty cosm array gives an empty list.
                            list = new String[data.length()];
                            listID = new String[data.length()];
                            listEnable = new Integer[data.length()];
                            items = new ListViewItem[data.length()];
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject row = data.getJSONObject(i);
                                list[i] = row.getString("name");
                                listID[i] = row.getString("id");
                                listEnable[i] = row.getInt("enable");
                                items[i] = new ListViewItem( row.getString("name"), row.getInt("level"), row.getInt("enable"));
                            }
                            CosmeticsAdapter adapter = new CosmeticsAdapter(context, R.id.tvCosm, items);
                            listView.setAdapter(adapter);
                            break;
                        default:
                            // Any status other than 1 shows the refresh panel.
                            refresh.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (JSONException e) {
                    // Here a parse error also shows the refresh panel, so the user can retry.
                    refresh.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }else {
                refresh.setVisibility(View.VISIBLE);
            }
        }
    }
}
