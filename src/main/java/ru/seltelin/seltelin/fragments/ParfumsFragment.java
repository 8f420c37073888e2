/*
 * Shows a scrollable list of names fetched from a server and opens a product list for the tapped
 * entry. On first creation, onCreateView starts the background loadCategory task. When mItems
 * already holds data, which the retained instance keeps across view rebuilds, it binds a new
 * adapter to mItems instead and makes no request. loadCategory posts its parameters off the main
 * thread, then on the main thread fills list, listID and mItems and binds the adapter, or shows
 * the refresh panel, whose button reruns the same task. The host context must implement
 * OnFragmentInteractionListener, which onStart calls.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.adapters.ParfumAdapter;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.lib.IndexableListView;
import ru.seltelin.seltelin.storage.DBHelper;

public class ParfumsFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "ParfumsFragmentTAG";

    private OnFragmentInteractionListener mListener;

    DBHelper dbHelper;

    private IndexableListView mListView;
    private ArrayList<String> mItems;
    ProgressBar progressBar;
    /**
     * list and listID are parallel arrays: index i holds the name and the id of the same entry,
     * and the click handler reads both by row position.
     */
    String[] list;
    String[] listID;
    /**
     * Sent as the "bukva" POST parameter; it starts as "all" and nothing in this class changes it.
     */
    String bukva = "all";
    Button btnRefresh;
    RelativeLayout refresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance keeps mItems, list and listID when the activity is recreated, which
        // lets onCreateView reuse them instead of loading again.
        setRetainInstance(true);
        dbHelper = DBHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parfums, container, false);
        getActivity().setTitle(R.string.title_activity_activity__parfums);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mListView = (IndexableListView) view.findViewById(R.id.listview);
        btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout) view.findViewById(R.id.refresh);

        if (mItems == null) {
            new loadCategory(getActivity()).execute("https://shop.example/app_v1_API_KEY/");
        } else {
            ParfumAdapter adapter = new ParfumAdapter(
                    getActivity(),
                    R.layout.item_category,
                    mItems);
            mListView.setAdapter(adapter);
            mListView.setFastScrollEnabled(true);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The row position indexes the arrays directly; this holds because list, listID
                // and mItems are filled in the same loop and in the same order.
                Fragment newFragment = ProductListFragment.newInstance(listID[i], list[i]);
                transaction.replace(R.id.fragments, newFragment, "ProductListFragmentTAG");
                // Adding the replacement to the back stack lets Back return to this list.
                transaction.addToBackStack("ProductListFragmentTAG");
                transaction.commit();
            }
        });

        btnRefresh.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // mListener is set in onAttach, which runs before onStart, so it is not null here.
        mListener.onFragmentInteraction(1, true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails at attach time with a message
            // naming the context, not later at the first callback.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // The panel is hidden before the retry and shown again by onPostExecute if the response is
        // null or its status is not 1.
        refresh.setVisibility(View.GONE);
        new loadCategory(getActivity()).execute("https://shop.example/app_v1_API_KEY/");
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int item, boolean check);
    }

    /**
     * An inner class, so it reads bukva and writes list, listID, mItems and the views of the
     * enclosing fragment; only doInBackground runs off the main thread.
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
        }

        @Override
        protected JSONObject doInBackground(String... url) {
            // Only the first URL argument is used.
            return loadJSON(url[0]);
        }

        public JSONObject loadJSON(String url){
            POSTCall jData = new POSTCall();
            HashMap<String,String> params = new HashMap<String,String>();
            params.put("cat", "21");
            params.put("bukva", bukva);
            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject json_data) {

            progressBar.setVisibility(View.GONE);

            // A null result from performPostCall is handled like a failed status and offers a
            // retry.
            if (json_data != null) {
                super.onPostExecute(json_data);

                try {
                    // Only status 1 fills the list; any other value shows the refresh panel, and a
                    // missing "status" or "brends" key throws JSONException, caught below.
                    switch (json_data.getInt("status")) {
                        case 1:

                            JSONArray data = json_data.getJSONArray("brends");

                            list = new String[data.length()];
                            listID = new String[data.length()];
                            // mItems becomes non-null before the loop; if parsing fails partway,
                            // the catch below sets it back to null, so a later onCreateView
                            // loads again.
                            mItems = new ArrayList<String>();

                            // Each element must have "name" and "id" strings; one missing key
                            // stops the loop and leaves the adapter unchanged.
                            for(int i = 0; i < data.length(); i++){
                                JSONObject item = data.getJSONObject(i);
                                list[i] = item.getString("name");
                                listID[i] = item.getString("id");
                                mItems.add(item.getString("name"));
                            }

                            ParfumAdapter adapter = new ParfumAdapter(
                                    context,
                                    R.layout.item_category,
                                    mItems);
                            mListView.setAdapter(adapter);
                            mListView.setFastScrollEnabled(true);

                            break;
                        default:
                            refresh.setVisibility(View.VISIBLE);
                            break;
                    }

                } catch (JSONException e) {
                    // After a parse error the progress bar is already hidden and the refresh panel
                    // stays hidden, so no retry button is offered.
                    mItems = null;
                    e.printStackTrace();
                }
            } else {
                refresh.setVisibility(View.VISIBLE);
            }
        }

    }
}
