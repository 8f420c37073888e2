/*
 * Shows the signed-in user's account screen: name and e-mail from the local DBHelper, plus a
 * delivery address table and four counters fetched from the server each time the fragment starts
 * or the retry button is pressed. onCreate gets the DBHelper, onCreateView binds every view and
 * routes all clicks to onClick, and onStart reports drawer item 4 to the host and launches the
 * loadUser task. loadUser hides the address area and shows a progress bar, then posts the stored
 * login and token off the UI thread. Back on the UI thread it fills the table and counters, shows
 * a toast for a listed error status, or swaps the scroll view for a retry panel. Tiles open other
 * fragments in place or a separate address activity, and logout clears the stored user and returns
 * to the main fragment.
 */
package ru.seltelin.seltelin.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.Activity_addressList;
import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.storage.DBHelper;

public class CabinetFragment extends Fragment implements View.OnClickListener {

    public final static String TAG = "UserFragmentTAG";
    /**
     * Non-null only between onAttach and onDetach; onStart is its only caller here.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Address text views filled by loadUser. Each tr row below is shown or hidden together with
     * setting its matching text view, so an empty field hides its whole row.
     */
    TextView tvFIO, tvCountry, tvState, tvSity, tvIndex, tvStreet, tvHouse, tvPorch;
    TextView tvDoor_phone, tvFlat, tvDelivTime, tvTel, tvCabinetNoAddress;
    TextView tvCartCount, tvNoticeCount, tvMessageCount, tvWishListCount;
    TableLayout tlUserAddress;
    TableRow trCountry, trState, trSity, trIndex, trStreet, trHouse, trPorch;
    TableRow trDoor_phone, trFlat, trDelivtime;
    /**
     * Set in onCreate, so it exists before onCreateView reads the name and e-mail and before
     * loadJSON reads the login and token.
     */
    DBHelper dbHelper;
    ProgressBar progressBar;
    /**
     * The retry panel and svCabinet act as alternates: a failed load shows refresh and makes the
     * scroll view invisible, and btnRefresh reverses that.
     */
    RelativeLayout refresh;
    Button btnRefresh;
    NestedScrollView svCabinet;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInstance is given the host activity as its context.
        dbHelper=DBHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_cabinet, container, false);
        getActivity().setTitle(R.string.title_activity_activity_user);

        Button onClickLogOut = (Button) view.findViewById(R.id.onClickLogOut);
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        TextView tvEmail = (TextView) view.findViewById(R.id.tvEmail);
        LinearLayout llWishList = (LinearLayout) view.findViewById(R.id.llWishList);
        LinearLayout llAddressList = (LinearLayout) view.findViewById(R.id.llAddressList);
        LinearLayout llNotice = (LinearLayout) view.findViewById(R.id.llNotice);
        LinearLayout llOrders = (LinearLayout) view.findViewById(R.id.llOrders);
        LinearLayout llMessages= (LinearLayout) view.findViewById(R.id.llMessages);
        tvCartCount = (TextView) view.findViewById(R.id.tvCartCount);
        tvNoticeCount = (TextView) view.findViewById(R.id.tvNoticeCount);
        tvWishListCount = (TextView) view.findViewById(R.id.tvWishListCount);
        tvMessageCount = (TextView) view.findViewById(R.id.tvMessageCount);

        tvFIO = (TextView) view.findViewById(R.id.tvAdrFIO);
        tvTel = (TextView) view.findViewById(R.id.tvAdrTel);
        tvCountry = (TextView) view.findViewById(R.id.tvAdrCountry);
        tvState = (TextView) view.findViewById(R.id.tvAdrState);
        tvSity = (TextView) view.findViewById(R.id.tvAdrSity);
        tvIndex = (TextView) view.findViewById(R.id.tvAdrIndex);
        tvStreet = (TextView) view.findViewById(R.id.tvAdrStreet);
        tvHouse = (TextView) view.findViewById(R.id.tvAdrHouse);
        tvPorch = (TextView) view.findViewById(R.id.tvAdrPorch);
        tvDoor_phone = (TextView) view.findViewById(R.id.tvAdrDoor_phone);
        tvFlat = (TextView) view.findViewById(R.id.tvAdrFlat);
        tvDelivTime = (TextView) view.findViewById(R.id.tvAdrDelivtime);
        tvCabinetNoAddress=(TextView) view.findViewById(R.id.tvCabinetNoAddress);

        trCountry=(TableRow) view.findViewById(R.id.trCountry);
        trState=(TableRow) view.findViewById(R.id.trState);
        trSity=(TableRow) view.findViewById(R.id.trSity);
        trIndex=(TableRow) view.findViewById(R.id.trIndex);
        trStreet=(TableRow) view.findViewById(R.id.trStreet);
        trHouse=(TableRow) view.findViewById(R.id.trHouse);
        trPorch=(TableRow) view.findViewById(R.id.trPorch);
        trDoor_phone=(TableRow) view.findViewById(R.id.trDoor_phone);
        trFlat=(TableRow) view.findViewById(R.id.trFlat);
        trDelivtime=(TableRow) view.findViewById(R.id.trDelivtime);

        tlUserAddress = (TableLayout) view.findViewById(R.id.tlUserAddress);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout) view.findViewById(R.id.refresh);
        svCabinet = (NestedScrollView) view.findViewById(R.id.svCabinet);

        // Name and e-mail come from local storage, not from the server, so they appear at once and
        // loadUser never changes them.
        tvName.setText(dbHelper.getUserName());
        tvEmail.setText(dbHelper.getUserMail());
        onClickLogOut.setOnClickListener(this);
        llWishList.setOnClickListener(this);
        llAddressList.setOnClickListener(this);
        llNotice.setOnClickListener(this);
        llOrders.setOnClickListener(this);
        llMessages.setOnClickListener(this);
        // Every clickable view shares this fragment as listener, and onClick dispatches on the
        // view id.
        btnRefresh.setOnClickListener(this);


        return view;
    }
    @Override
    public void onStart(){
        super.onStart();
        // mListener is assigned in onAttach, which always precedes onStart. Drawer item 4 is
        // marked and remembered.
        mListener.onFragmentInteraction(4,true);
        // Runs on every start, so returning from a back-stack fragment or from
        // Activity_addressList reloads the address and counters.
        new loadUser(getActivity()).execute("https://shop.example/app_v1_API_KEY_PLACEHOLDER/");
    }

    @Override
    public void onClick(View view) {
        // The transaction is begun before the switch and committed after it for every id; the
        // address, logout and refresh branches add no operation, so an empty transaction is
        // committed.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        switch (view.getId()) {
            // Each fragment branch reuses an instance the manager still holds under its tag, or
            // creates a new one. It replaces the cabinet in R.id.fragments and records a
            // back-stack entry named like the tag, so Back returns here.
            case R.id.llMessages: MessagesFragment messagesFragment = (MessagesFragment) getActivity()
                    .getSupportFragmentManager().findFragmentByTag("MessagesFragmentTAG");
                if (messagesFragment == null) messagesFragment = new MessagesFragment();
                transaction.replace(R.id.fragments, messagesFragment, "MessagesFragmentTAG");
                transaction.addToBackStack("MessagesFragmentTAG");
                break;
            case R.id.llNotice: NoticeFragment noticeFragment = (NoticeFragment) getActivity()
                    .getSupportFragmentManager().findFragmentByTag("NoticeFragmentTAG");
                if (noticeFragment == null) noticeFragment = new NoticeFragment();
                transaction.replace(R.id.fragments, noticeFragment, "NoticeFragmentTAG");
                transaction.addToBackStack("NoticeFragmentTAG");
                break;
            case R.id.llWishList: WishListFragment wishListFragment = (WishListFragment) getActivity()
                    .getSupportFragmentManager().findFragmentByTag("WishListFragmentTAG");
                if (wishListFragment == null) wishListFragment = new WishListFragment();
                transaction.replace(R.id.fragments, wishListFragment, "WishListFragmentTAG");
                transaction.addToBackStack("WishListFragmentTAG");
                break;
            case R.id.llOrders: OrdersFragment ordersFragment = (OrdersFragment) getActivity()
                    .getSupportFragmentManager().findFragmentByTag("OrdersFragmentTAG");
                if (ordersFragment == null) ordersFragment = new OrdersFragment();
                transaction.replace(R.id.fragments, ordersFragment, "OrdersFragmentTAG");
                transaction.addToBackStack("OrdersFragmentTAG");
                break;
            // Opens a separate activity instead of a fragment; the cabinet reloads through onStart
            // when that activity closes.
            case R.id.llAddressList:
                Intent activityAdressList = new Intent(getActivity(), Activity_addressList.class);
                startActivity(activityAdressList);
                break;
            case R.id.onClickLogOut: alertMessage();
                break;
            case R.id.btnRefresh:
                // Undoes the failed-load state before starting a new load; onPreExecute then shows
                // the progress bar.
                refresh.setVisibility(View.GONE);
                svCabinet.setVisibility(View.VISIBLE);
                new loadUser(getActivity()).execute("https://shop.example/app_v1_API_KEY_PLACEHOLDER/");
                break;
        }
        transaction.commit();
    }

    //Подтверждение выхода из аккаунта
    public void alertMessage() {
        // One listener serves both buttons. Only BUTTON_POSITIVE does anything; the negative
        // button falls through the switch and the dialog simply closes.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // The stored user record is read with getUser and passed straight to
                        // delUser.
                        dbHelper.delUser(dbHelper.getUser());
                        ((TextView)getActivity().findViewById(R.id.drawer_header_name)).setText(R.string.drawer_header_name);
                        ((TextView)getActivity().findViewById(R.id.drawer_header_email)).setText(R.string.drawer_header_email);
                        // The back stack is cleared, so Back cannot return to the signed-out cabinet.
                        // The manager is kept first, as the pop detaches this fragment.
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        // The main fragment is reused by tag when present. It is added without
                        // addToBackStack, so it becomes the base screen after the stack was
                        // cleared.
                        MainFragment mainFragment = (MainFragment) fragmentManager.findFragmentByTag("MainFragmentTAG");
                        if(mainFragment==null)mainFragment = new MainFragment();
                        transaction.replace(R.id.fragments, mainFragment, "MainFragmentTAG");
                        transaction.commit();
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Выход!").setIcon(R.mipmap.ic_launcher).setMessage("Вы уверены, что хотите выйти из аккаунта?")
                .setPositiveButton("Выйти", dialogClickListener)
                .setNegativeButton("Отмена", dialogClickListener).show();
    }

    //Подключение JSON адреса
    public class loadUser extends AsyncTask<String, Void, JSONObject> {
        /**
         * The activity passed at creation, used only as the context for toasts.
         */
        Context context;
        public loadUser(Context context){
            this.context=context;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both address views start hidden, so after status 1 exactly one shows: the table when
            // an address is present, the no-address text otherwise. Every other outcome leaves
            // both hidden.
            tvCabinetNoAddress.setVisibility(View.GONE);
            tlUserAddress.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            // Only the first URL is used; both callers pass exactly one.
            return loadJSON(urls[0]);
        }

        public JSONObject loadJSON(String url) {
            POSTCall jData = new POSTCall();
            HashMap<String, String> params = new HashMap<>();
            params.put("cat", "105");
            // Login and token are read from dbHelper on the background thread at request time.
            // String concatenation turns whatever getUserToken returns into text, so a null
            // reference would be sent as the text null.
            params.put("login", dbHelper.getUserMail());
            params.put("token", ""+dbHelper.getUserToken());
            // The parsed response, or null, goes to onPostExecute, which treats null as a failed
            // load.
            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {
            // Hidden first so it disappears in every outcome, including a null response and a JSON
            // error.
            progressBar.setVisibility(View.GONE);
            if(jsonData!=null) {
                super.onPostExecute(jsonData);
                try {
                    // getInt throws JSONException when status is missing or not convertible to an
                    // int; the catch below then leaves the address area hidden and shows no retry
                    // panel.
                    switch (jsonData.getInt("status")) {
                        case 1:
                            // isNull is true both for an absent key and for a JSON null; either
                            // way the no-address text is shown instead of the table.
                            if (!jsonData.isNull("address")) {
                                tlUserAddress.setVisibility(View.VISIBLE);
                                JSONObject data = jsonData.getJSONObject("address");
                                // Name and phone are only ever set, never hidden, so a null value
                                // keeps the text from an earlier load or from the layout.
                                if (!data.isNull("fio_new")) tvFIO.setText(data.getString("fio_new"));
                                if (!data.isNull("tel_new")) tvTel.setText(data.getString("tel_new"));
                                // Each address field follows one pattern: the row is shown and
                                // filled only when the key holds a non-empty string; absent, null
                                // or "" hides it. The else branches matter because views keep
                                // their state between loads. For example,
                                // {"country_new":"","state_new":null} hides both rows even if a
                                // previous load had shown them.
                                if (!data.isNull("country_new")) {
                                    if (!data.getString("country_new").equals("")) {
                                        trCountry.setVisibility(View.VISIBLE);
                                        tvCountry.setText(data.getString("country_new"));
                                    } else trCountry.setVisibility(View.GONE);
                                } else trCountry.setVisibility(View.GONE);
                                if (!data.isNull("state_new")) {
                                    if (!data.getString("state_new").isEmpty()) {
                                        trState.setVisibility(View.VISIBLE);
                                        tvState.setText(data.getString("state_new"));
                                    } else trState.setVisibility(View.GONE);
                                } else trState.setVisibility(View.GONE);
                                if (!data.isNull("city_new")) {
                                    // length() != 0 is the same test as equals("") above and
                                    // isEmpty() below.
                                    if (data.getString("city_new").length() != 0) {
                                        trSity.setVisibility(View.VISIBLE);
                                        tvSity.setText(data.getString("city_new"));
                                    } else trSity.setVisibility(View.GONE);
                                } else trSity.setVisibility(View.GONE);
                                if (!data.isNull("index_new")) {
                                    if (!data.getString("index_new").isEmpty()) {
                                        trIndex.setVisibility(View.VISIBLE);
                                        tvIndex.setText(data.getString("index_new"));
                                    }else trIndex.setVisibility(View.GONE);
                                }else trIndex.setVisibility(View.GONE);
                                if (!data.isNull("street_new")) {
                                    if (!data.getString("street_new").isEmpty()) {
                                        trStreet.setVisibility(View.VISIBLE);
                                        tvStreet.setText(data.getString("street_new"));
                                    }else trStreet.setVisibility(View.GONE);
                                }else trStreet.setVisibility(View.GONE);
                                if (!data.isNull("house_new")) {
                                    if (!data.getString("house_new").isEmpty()) {
                                        trHouse.setVisibility(View.VISIBLE);
                                        tvHouse.setText(data.getString("house_new"));
                                    }else trHouse.setVisibility(View.GONE);
                                }else trHouse.setVisibility(View.GONE);
                                if (!data.isNull("porch_new")) {
                                    if (!data.getString("porch_new").isEmpty()) {
                                        trPorch.setVisibility(View.VISIBLE);
                                        tvPorch.setText(data.getString("porch_new"));
                                    }else trPorch.setVisibility(View.GONE);
                                }else trPorch.setVisibility(View.GONE);
                                if (!data.isNull("door_phone_new")) {
                                    if (!data.getString("door_phone_new").isEmpty()) {
                                        trDoor_phone.setVisibility(View.VISIBLE);
                                        tvDoor_phone.setText(data.getString("door_phone_new"));
                                    }else trDoor_phone.setVisibility(View.GONE);
                                }else trDoor_phone.setVisibility(View.GONE);
                                if (!data.isNull("flat_new")) {
                                    if (!data.getString("flat_new").isEmpty()) {
                                        trFlat.setVisibility(View.VISIBLE);
                                        tvFlat.setText(data.getString("flat_new"));
                                    }else trFlat.setVisibility(View.GONE);
                                }else trFlat.setVisibility(View.GONE);
                                if (!data.isNull("delivtime_new")) {
                                    if (!data.getString("delivtime_new").isEmpty()) {
                                        trDelivtime.setVisibility(View.VISIBLE);
                                        tvDelivTime.setText(data.getString("delivtime_new"));
                                    } else trDelivtime.setVisibility(View.GONE);
                                }else trDelivtime.setVisibility(View.GONE);
                            }else tvCabinetNoAddress.setVisibility(View.VISIBLE);
                            // Counters are read after the address. getString throws if a key is
                            // missing, so any counter after the missing one keeps its old text.
                            // The orders value is shown in tvCartCount.
                            tvNoticeCount.setText(jsonData.getString("notice"));
                            tvWishListCount.setText(jsonData.getString("wishlist"));
                            tvCartCount.setText(jsonData.getString("orders"));
                            tvMessageCount.setText(jsonData.getString("messages"));
                            break;
                        // Each listed status shows a long toast with its own string resource. The
                        // scroll view stays visible while the address area stays hidden.
                        case 202: Toast.makeText(context, R.string.error_202, Toast.LENGTH_LONG).show();
                            break;
                        case 600: Toast.makeText(context, R.string.error_600, Toast.LENGTH_LONG).show();
                            break;
                        case 100: Toast.makeText(context, R.string.error_100, Toast.LENGTH_LONG).show();
                            break;
                        case 103: Toast.makeText(context, R.string.error_103, Toast.LENGTH_LONG).show();
                            break;
                        case 0: Toast.makeText(context, R.string.error_00, Toast.LENGTH_LONG).show();
                            break;
                        // A status outside the listed codes offers a retry, as a null result does.
                        default:
                            // INVISIBLE keeps the scroll view's layout space, whereas GONE would
                            // remove it.
                            refresh.setVisibility(View.VISIBLE);
                            svCabinet.setVisibility(View.INVISIBLE);
                            break;

                    }
                } catch (JSONException e) {
                    // JSON errors are only printed, so the screen keeps the hidden address area
                    // and the progress bar already set to GONE.
                    e.printStackTrace();
                }
            }else {
                // A null response, as from a failed request, shows the retry panel in place of the
                // content.
                refresh.setVisibility(View.VISIBLE);
                svCabinet.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener. A failed cast is rethrown with a
            // message naming the context, so the error points at the host.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment does not keep a reference to a host it has left.
        mListener = null;
    }

    /**
     * The host is told a drawer item index and whether to keep it checked. This fragment always
     * sends 4 and true.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(int item, boolean check);
    }
}
