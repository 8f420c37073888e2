/*
 * Shows a vertical list of news items loaded from the server. newInstance packs an id and a name
 * into the arguments Bundle, which onCreate reads into mParamID and mParamName. onCreateView
 * starts loadNews unless the retained data list is already filled, in which case it binds that
 * list again. loadNews posts category "70", maps the "news" array into rows for NewsAdapter, shows
 * a toast for status 305 and the refresh panel for other failures; the refresh button repeats the
 * request. onResume sets the title and tells the host on each return to the foreground.
 */
package ru.seltelin.seltelin.fragments;

import android.content.Context;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.adapters.NewsAdapter;
import ru.seltelin.seltelin.classes.POSTCall;

public class NewsFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "NewsFragmentTAG";

    private static final String ARG_ID = "id";
    private static final String ARG_NAME = "name";
    private String mParamID;
    private String mParamName;
    private OnFragmentInteractionListener mListener;
    ArrayList<Map<String, Object>> data;
    private RecyclerView rvNews;
    ProgressBar progressBar;
    Button btnRefresh;
    RelativeLayout refresh;

    public static NewsFragment newInstance(String id, String name) {
        NewsFragment fragment = new NewsFragment();

        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        args.putString(ARG_NAME, name);
        // Arguments are restored by the framework when the fragment is recreated, unlike
        // constructor parameters.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was made without newInstance; both fields then stay null.
        if (getArguments() != null) {
            mParamID = getArguments().getString(ARG_ID);
            mParamName = getArguments().getString(ARG_NAME);
        }

        // Retaining the instance keeps data across rotation, so onCreateView can skip the request.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        rvNews = (RecyclerView)view.findViewById(R.id.rvNews);
        btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout) view.findViewById(R.id.refresh);

        rvNews.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvNews.setHasFixedSize(true);

        // data stays null after a failed load, so a rebuilt view tries again.
        if (data == null) {
            new loadNews(getActivity()).execute("https://shop.example/app_v1_YOUR_API_KEY/");
        } else rvNews.setAdapter(new NewsAdapter(data, getActivity()));

        btnRefresh.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title and host notification are set in onResume, so they are applied again each time
        // this screen returns to the foreground. News is drawer position 6.
        getActivity().setTitle("Новости");
        mListener.onFragmentInteraction(6, true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; the rethrown exception names the
            // wrong context.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached activity is not held; onResume runs only after a new onAttach.
        mListener = null;
    }

    /**
     * Inner class working on the fragment's views and data; only doInBackground runs off the main
     * thread.
     */
    public class loadNews extends AsyncTask<String, Void, JSONObject> {

        Context context;

        public loadNews(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            rvNews.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return loadJSON(params[0]);
        }

        public JSONObject loadJSON(String url){
            POSTCall jData = new POSTCall();
            HashMap<String, String> params = new HashMap<>();
            // Category 70 selects news; a null reply from performPostCall shows the retry panel.
            params.put("cat", "70");

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonData){
            // Restored before the reply is read, so the list area is visible on every outcome.
            rvNews.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            if (jsonData != null) {
                super.onPostExecute(jsonData);
                try {
                    // Status 305 only shows a toast and keeps any earlier data; other non-1 values
                    // show the retry panel.
                    switch (jsonData.getInt("status")) {

                        case 305: Toast.makeText(context, R.string.error_305, Toast.LENGTH_LONG).show();
                            break;

                    // получаем список новостей и выводим их
                        case 1:
                            JSONArray jData = jsonData.getJSONArray("news");

                            // A fresh list replaces the old one, so a reload does not duplicate
                            // items.
                            data = new ArrayList<>(jData.length());
                            // заполнение хеш-мапа
                            for (int i=0; i<jData.length(); i++) {
                                // получение объекта
                                JSONObject row =  jData.getJSONObject(i);
                                Map<String, Object> m = new HashMap<>();
                                m.put("id", row.getLong("id"));
                                m.put("zag", row.getString("zag"));
                                m.put("kratko", row.getString("kratko"));
                                // The server's "datas" field is stored under the key "data" for
                                // the adapter.
                                m.put("data", row.getString("datas"));
                                // img is a path on the site; prefixing the site address gives the
                                // full image address.
                                m.put("image", "http://www.shop.example" + row.getString("img"));
                                data.add(m);

                            }

                            rvNews.setAdapter(new NewsAdapter(data, context));
                            break;

                        // Если получили левую ошибку
                        default: refresh.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    refresh.setVisibility(View.VISIBLE);
                }
            } else refresh.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Hides the retry panel; loadNews then hides the list and shows the progress bar.
        refresh.setVisibility(View.GONE);
        new loadNews(getActivity()).execute("https://shop.example/app_v1_YOUR_API_KEY/");
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int item, boolean check);
    }
}
