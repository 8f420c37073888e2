/*
 * Shows the current user's message thread and lets them send new messages. onCreateView either
 * starts loadMessages or binds the retained list again and scrolls to its last entry. loadMessages
 * posts category 30 with the user id from DBHelper and replaces data with the parsed "message"
 * rows; status 306 shows the empty text and any other failure shows the refresh panel. addMessage
 * posts category 31 with user id, text and token, and on status 1 appends a local row to data and
 * notifies mAdapter, creating both if no list exists yet. The two tasks share data, mAdapter and
 * m, so mAdapter must always be the adapter built over the current data list.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.adapters.MessagesAdapter;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.storage.DBHelper;

public class MessagesFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "MessagesFragmentTAG";

    private OnFragmentInteractionListener mListener;
    ArrayList<Map<String, Object>> data;
    private RecyclerView rvMessages;
    TextView tvEmpty;
    ProgressBar progressBar;
    RelativeLayout refresh;
    DBHelper dbHelper;
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager LManager;
    Button btnRefresh;
    EditText etMessage;
    String message;
    Map<String, Object> m;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before onCreateView can start a task that reads the user id and token
        // from it.
        dbHelper = DBHelper.getInstance(getActivity());
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        getActivity().setTitle(R.string.title_messages);

        tvEmpty = (TextView) view.findViewById(R.id.tvEmpty);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        rvMessages = (RecyclerView)view.findViewById(R.id.rvMessages);
        etMessage = (EditText) view.findViewById(R.id.etMessage);
        ImageButton btnSend = (ImageButton) view.findViewById(R.id.btnSend);
        btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout) view.findViewById(R.id.refresh);

        LManager = new LinearLayoutManager(getActivity());
        rvMessages.setLayoutManager(LManager);
        rvMessages.setHasFixedSize(true);

        // data is null until a load succeeds or a first message is sent; otherwise the retained
        // list is shown at once.
        if (data == null) {
            new loadMessages(getActivity()).execute("https://shop.example/app_v1_YOUR_API_KEY/");
        } else {
            tvEmpty.setVisibility(View.GONE);
            rvMessages.setVisibility(View.VISIBLE);
            mAdapter = new MessagesAdapter(data, getActivity());
            rvMessages.setAdapter(mAdapter);
            // Opens at the newest message, which is the last entry.
            rvMessages.scrollToPosition(data.size() - 1);
        }

        btnSend.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports item 0 with flag false to the host on every start; MainFragment sends item 0
        // with true.
        mListener.onFragmentInteraction(0, false);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btnSend:
                // Trimmed so input of only spaces becomes empty and nothing is sent.
                message = etMessage.getText().toString().trim();

                // The new task copies message in its field initializer, so later typing cannot
                // change what this request sends.
                if (message.length() > 0) new addMessage(getActivity()).execute("https://shop.example/app_v1_YOUR_API_KEY/");

                break;

            case R.id.btnRefresh:
                // Hides the retry panel before the reload shows the progress bar.
                refresh.setVisibility(View.GONE);
                new loadMessages(getActivity()).execute("https://shop.example/app_v1_YOUR_API_KEY/");
                break;

            default:break;
        }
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
        mListener = null;
    }

    /**
     * Reloads the whole thread; its onPostExecute replaces data and mAdapter rather than
     * appending.
     */
    public class loadMessages extends AsyncTask<String, Void, JSONObject> {

        Context context;

        public loadMessages(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
            rvMessages.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return loadJSON(params[0]);
        }

        public JSONObject loadJSON(String url) {
            POSTCall jData = new POSTCall();
            HashMap<String, String> params = new HashMap<>();
            params.put("cat", "30");
            // Concatenating with an empty string turns whatever getUser returns into text for the
            // form.
            params.put("uid", "" + dbHelper.getUser());

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonData){
            progressBar.setVisibility(View.GONE);
            // Shown before the status is read; the 306 branch hides it again.
            rvMessages.setVisibility(View.VISIBLE);

            if (jsonData != null) {
                super.onPostExecute(jsonData);
                try {
                    switch (jsonData.getInt("status")) {

                        // получаем список сообщений и выводим их
                        case 1:
                        rvMessages.setVisibility(View.VISIBLE);
                            JSONArray jData = jsonData.getJSONArray("message");

                            // A new list and, below, a new adapter over it, so addMessage notifies
                            // the adapter that actually shows this list.
                            data = new ArrayList<>(jData.length());
                            // заполнение хеш-мапа
                            for (int i=0; i<jData.length(); i++) {
                                // получение объекта
                                JSONObject row =  jData.getJSONObject(i);
                                // m is a field shared with addMessage, but each row gets its own
                                // new map, so list entries stay distinct.
                                m = new HashMap<>();
                                m.put("subject", row.getString("Subject"));
                                m.put("message", row.getString("Message"));
                                m.put("uid", row.getString("UID"));
                                m.put("aid", row.getString("AID"));
                                m.put("enabled", row.getString("enabled"));
                                m.put("datas", row.getString("DateTime"));
                                data.add(m);
                            }

                            mAdapter = new MessagesAdapter(data, context);
                            rvMessages.setAdapter(mAdapter);
                            rvMessages.scrollToPosition(data.size() - 1);

                            break;

                        // Сообщений нет
                        case 306:
                            // data is left as it was, so on a first load it stays null and
                            // addMessage creates the list when the first message is sent.
                            tvEmpty.setVisibility(View.VISIBLE);
                            rvMessages.setVisibility(View.GONE);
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


    /**
     * Sends one message with no progress display; the list changes only after the server answers
     * with status 1.
     */
    public class addMessage extends AsyncTask<String, Void, JSONObject> {

        Context context;
        // The text as it was sent, so a second send before this answer does not change it.
        String message = MessagesFragment.this.message;

        public addMessage(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            return loadJSON(params[0]);
        }

        public JSONObject loadJSON(String url) {
            POSTCall jData = new POSTCall();
            HashMap<String, String> params = new HashMap<>();
            params.put("cat", "31");
            params.put("uid", String.valueOf(dbHelper.getUser()));
            params.put("message", message);
            // The token goes with the user id so the server can accept the post for that user.
            params.put("token", String.valueOf(dbHelper.getUserToken()));

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(final JSONObject jsonData){
            if (jsonData != null) {
                super.onPostExecute(jsonData);
                try {
                    // The error statuses only show toasts and leave the text in the field, so the
                    // user can send it again.
                    switch (jsonData.getInt("status")) {

                        case 100: Toast.makeText(context, R.string.error_100, Toast.LENGTH_LONG).show();
                            break;

                        case 202: Toast.makeText(context, R.string.error_202, Toast.LENGTH_LONG).show();
                            break;

                        case 600: Toast.makeText(context, R.string.error_600, Toast.LENGTH_LONG).show();
                            break;

                        // добавляем отправленное сообщение в список
                        case 1:

                            // The field is cleared only on success.
                            etMessage.setText("");

                            // список ещё не создан, если сообщений раньше не было
                            if (data == null) {
                                data = new ArrayList<>();
                                mAdapter = new MessagesAdapter(data, context);
                                rvMessages.setAdapter(mAdapter);
                                tvEmpty.setVisibility(View.GONE);
                                rvMessages.setVisibility(View.VISIBLE);
                            }

                            // The sent message is added locally with the same keys loadMessages
                            // uses, so MessagesAdapter reads both kinds of row, and no reload is
                            // needed.
                            m = new HashMap<>();
                            m.put("subject", "");
                            m.put("message", message);
                            m.put("uid", dbHelper.getUser());
                            m.put("aid", "0");
                            m.put("enabled", "0");
                            // Device local time in year-month-day and 24-hour
                            // hours:minutes:seconds form.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            m.put("datas", dateFormat.format(new Date()));
                            data.add(m);

                            // Only the new last row is announced, e.g. with five rows the item at
                            // index 4; the adapter is not rebuilt.
                            mAdapter.notifyItemInserted(data.size() - 1);
                            rvMessages.scrollToPosition(data.size() - 1);

                            break;

                        // Если получили левую ошибку
                        default: Toast.makeText(context, R.string.error_00, Toast.LENGTH_LONG).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.error_00, Toast.LENGTH_LONG).show();
                }
            } else Toast.makeText(context, R.string.error_0, Toast.LENGTH_LONG).show();
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int item, boolean check);
    }
}
