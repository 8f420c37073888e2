/*
 * Lists the user's subscriptions and lets the user open a subscribed product or delete the
 * subscription. Each onStart and each press of the refresh button runs loadNotice. Its result
 * rebuilds both data, the list handed to NoticeAdapter, and rows, which holds the same row maps
 * keyed by subscription id. onClickXmlButton looks up the tapped row through rows, then either
 * replaces this fragment with ProductInfoFragment or runs delNotice. On success delNotice removes
 * the row from both collections and notifies the adapter. The user id and token for both requests
 * come from DBHelper.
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
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.adapters.NoticeAdapter;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.classes.mPreferences;
import ru.seltelin.seltelin.storage.DBHelper;

/**
 * Подписки пользователя на поступление товаров (cat 111), удаление подписки (cat 112).
 * Теги строк NoticeAdapter содержат id подписки, поэтому строки хранятся и по этому id.
 */
public class NoticeFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "NoticeFragmentTAG";

    /**
     * Shared helper obtained in onCreate and read on the background threads of both tasks.
     */
    DBHelper dbHelper;

    TextView tvEmpty;
    private RecyclerView RView;
    ProgressBar progressBar;
    Button btnRefresh;
    RelativeLayout refresh;
    /**
     * Rows in display order; indexes here match the adapter's positions.
     */
    ArrayList<Map<String, Object>> data;
    /**
     * Holds the same row maps as data, keyed by subscription id, so a view tag can be turned back
     * into a row without knowing its position.
     */
    Map<String, Map<String, Object>> rows = new HashMap<>();
    /**
     * Kept so that delNotice can tell the adapter which row was removed.
     */
    RecyclerView.Adapter mAdapter;

    private OnFragmentInteractionListener mListener;

    public NoticeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched before any view or task exists, since both tasks read it.
        dbHelper = DBHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice, container, false);
        getActivity().setTitle(R.string.title_notice);

        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        RView = (RecyclerView) view.findViewById(R.id.rvNotice);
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
        // Reloads every time the fragment starts, so returning from a product page fetches the
        // list again.
        new loadNotice(getActivity()).execute(mPreferences.URL_APP);
    }

    /**
     * Нажатия в строке подписки: в теге - id подписки.
     */
    public void onClickXmlButton(View v) {
        String id = v.getTag().toString();
        Map<String, Object> row = rows.get(id);
        // A tag with no matching row is ignored, for example after a deletion or a reload.
        if (row == null) return;
        switch (v.getId()) {
            case R.id.ivImg:
            case R.id.llContent: {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The product id is the pid field, not the subscription id held in the tag.
                ProductInfoFragment productInfoFragment = ProductInfoFragment.newInstance(
                        row.get("pid").toString(), row.get("name").toString(), null);
                transaction.replace(R.id.fragments, productInfoFragment, "ProductInfoFragmentTAG");
                // Added to the back stack so Back returns to the subscription list.
                transaction.addToBackStack("ProductInfoFragmentTAG");
                transaction.commit();
                break;
            }
            case R.id.ibDel:
                // The row stays on screen until the server confirms the deletion.
                new delNotice(getActivity(), id).execute(mPreferences.URL_APP);
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast if the host activity does not implement the listener, since onStart calls
            // it without a check.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Hides the error panel before retrying. loadNotice shows it again if the retry fails.
        refresh.setVisibility(View.GONE);
        new loadNotice(getActivity()).execute(mPreferences.URL_APP);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int item, boolean check);
    }

    /**
     * POST cat=111 с id пользователя и токеном.
     */
    public class loadNotice extends AsyncTask<String, Void, JSONObject> {

        Context context;
        public loadNotice(Context context) {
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
            params.put("cat", "111");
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
                    // Status 1 carries a notice array and 304 shows the empty text. Status 202
                    // shows the error_202 toast, and any other status shows the refresh panel.
                    switch (jsonData.getInt("status")) {
                        case 1: {
                            RView.setVisibility(View.VISIBLE);
                            JSONArray jData = jsonData.getJSONArray("notice");
                            // A new list is created for each load, while rows is emptied in place
                            // so ids from an earlier load do not survive.
                            data = new ArrayList<>(jData.length());
                            rows.clear();

                            for (int i = 0; i < jData.length(); i++) {
                                JSONObject row = jData.getJSONObject(i);
                                Map<String, Object> m = new HashMap<>();
                                m.put("id", row.getString("id"));
                                m.put("pid", row.getString("pid"));
                                m.put("name", row.getString("name"));
                                m.put("vendor", row.getString("vendor"));
                                m.put("pol", row.getInt("pol"));
                                // The image path from the response becomes a full address by
                                // prefixing the shop host.
                                m.put("image", "http://www.shop.example" + row.getString("image"));
                                m.put("datas", row.getString("datas"));
                                data.add(m);
                                // The same map object goes into both collections, which is what
                                // lets delNotice find its index in data.
                                rows.put(row.getString("id"), m);
                            }

                            mAdapter = new NoticeAdapter(data, context);
                            // mAdapter is reassigned on every load, so delNotice notifies the
                            // adapter that is currently shown.
                            RView.setAdapter(mAdapter);
                            break;
                        }
                        case 304:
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
                    // A malformed response is only logged. The progress bar is already hidden, but
                    // no panel or toast is shown.
                    e.printStackTrace();
                }
            } else {
                // A null result means the request, the HTTP status or the JSON parsing failed.
                refresh.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * POST cat=112: id подписки, id пользователя и токен. При успехе строка убирается из списка.
     */
    public class delNotice extends AsyncTask<String, Void, JSONObject> {

        Context context;
        String id;
        public delNotice(Context context, String id) {
            this.context = context;
            this.id = id;
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            POSTCall jData = new POSTCall();

            HashMap<String, String> params = new HashMap<>();
            params.put("cat", "112");
            // The subscription id taken from the view tag selects which subscription to delete.
            params.put("id", id);
            params.put("uid", String.valueOf(dbHelper.getUser()));
            params.put("token", String.valueOf(dbHelper.getUserToken()));

            return jData.performPostCall(urls[0], params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {
            if (jsonData != null) {
                super.onPostExecute(jsonData);
                try {
                    switch (jsonData.getInt("status")) {
                        case 1: {
                            // The row is removed from rows first, and indexOf then finds the same
                            // map in data. An id no longer in rows gives null and position -1, so
                            // nothing is removed.
                            int position = data.indexOf(rows.remove(id));
                            if (position >= 0) {
                                data.remove(position);
                                // notifyItemRemoved updates just that row instead of rebinding the
                                // whole list.
                                mAdapter.notifyItemRemoved(position);
                            }
                            // After the last row goes, the list is swapped for the empty text,
                            // matching what a reload with status 304 shows.
                            if (data.size() == 0) {
                                tvEmpty.setVisibility(View.VISIBLE);
                                RView.setVisibility(View.GONE);
                            }
                            break;
                        }
                        case 202:
                            Toast.makeText(context, R.string.error_202, Toast.LENGTH_LONG).show();
                            break;

                        default:
                            // Unlike loading, a failed deletion only shows a toast and leaves the
                            // list and the refresh panel as they were.
                            Toast.makeText(context, R.string.error_00, Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, R.string.error_0, Toast.LENGTH_LONG).show();
            }
        }
    }
}
