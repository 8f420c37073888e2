/*
 * Shows the shopping cart kept in the local DBHelper store, and refreshes product details from the
 * server each time the fragment starts. onStart calls onRestartFragment, which either shows the
 * empty view or runs loadCart. loadCart posts the cart's id string, deletes any ids the server
 * lists, rebuilds the parallel data and cartList lists, and hands data to a CartAdapter. Row taps
 * then go through onClickXmlButton, which finds a row by its id in cartList and uses that index in
 * data, so both lists must stay in step. Quantity changes are written to DBHelper first, and the
 * shown counts and totals are read back from it.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.Activity_Send_order;
import ru.seltelin.seltelin.Activity_login;
import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.adapters.CartAdapter;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.storage.DBHelper;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CartFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class CartFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "CartFragmentTAG";

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    /**
     * One map per cart row from the last status-1 load, in the same order as cartList. It is null
     * until such a load completes.
     */
    ArrayList<Map<String,Object>> data;
    /**
     * Product ids (boxed ints) in the same order as data, so cartList.indexOf(id) gives the row
     * index into data and the adapter.
     */
    List<Object> cartList;
    DBHelper dbHelper;

    ProgressBar progressBar;
    LinearLayout llCartContent, llEmpty;
    LinearLayout llCartCount, llItogo;
    TextView tvCartCount, tvItogo;
    ListView listView;
    Button btnRefresh;
    RelativeLayout refresh;

    private OnFragmentInteractionListener mListener;
    /**
     * Formats whole numbers grouped in threes with the default locale's separator. Every price,
     * row sum and total shown here uses it.
     */
    DecimalFormat numberFormat = new DecimalFormat("#,###,###");
    public CartFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All cart reads and writes in this fragment and its loader go through this helper.
        dbHelper = DBHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_cart, container, false);
        getActivity().setTitle(R.string.title_activity_cart);

        listView = (ListView)view.findViewById(R.id.listView);
        tvItogo = (TextView)view.findViewById(R.id.tvItogo);
        llEmpty = (LinearLayout) view.findViewById(R.id.llEmpty);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.my_recycler_view);
        llItogo = (LinearLayout) view.findViewById(R.id.llItogo);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        Button btnPayCosmetics = (Button) view.findViewById(R.id.btnPayCosmetics);
        Button btnPayParfums = (Button) view.findViewById(R.id.btnPayParfims);
        Button btnOrder = (Button) view.findViewById(R.id.btnOrder);
        // The badge views are looked up in the host activity's layout, not in this fragment's
        // view, so cartIconUpdate changes the activity's cart badge.
        tvCartCount = (TextView)getActivity().findViewById(R.id.tvCartCount);
        llCartCount = (LinearLayout)getActivity().findViewById(R.id.llCartCount);
        llCartContent = (LinearLayout) view.findViewById(R.id.llCartContent);
        btnRefresh = (Button)view.findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout) view.findViewById(R.id.refresh);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        btnPayCosmetics.setOnClickListener(this);
        btnPayParfums.setOnClickListener(this);
        btnOrder.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart(){
        super.onStart();
        // onAttach sets mListener before onStart runs, so it is non-null here. Every start marks
        // drawer item 3 in the host.
        mListener.onFragmentInteraction(3,true);
        onRestartFragment();
    }
    /**
     * Called from onStart and from the refresh button. It decides between the empty view and a
     * server load by the local row count, not by the server.
     */
    public void onRestartFragment()
    {
        if(dbHelper.getCartRow()>0){
            llEmpty.setVisibility(View.GONE);
            llCartContent.setVisibility(View.VISIBLE);
            // The list and total line come back after an emptied cart hid them.
            mRecyclerView.setVisibility(View.VISIBLE);
            llItogo.setVisibility(View.VISIBLE);
            // The activity is passed as context for the adapter and toasts. onPreExecute hides
            // llCartContent and shows the progress bar until the response is handled.
            new loadCart(getActivity()).execute("https://shop.example/app_v1_API_KEY/");
        }else {
            llEmpty.setVisibility(View.VISIBLE);
            llCartContent.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            // Reuses a CosmeticsFragment the manager still holds under its tag, else makes a new
            // one. It replaces the container's content and adds the change to the back stack, so
            // Back returns to the cart.
            case R.id.btnPayCosmetics:
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                CosmeticsFragment cosmeticsFragment = (CosmeticsFragment) getActivity().getSupportFragmentManager().findFragmentByTag(CosmeticsFragment.TAG);
                if(cosmeticsFragment == null)
                {
                    cosmeticsFragment = new CosmeticsFragment();
                }
                transaction.replace(R.id.fragments, cosmeticsFragment,CosmeticsFragment.TAG);
                transaction.addToBackStack(CosmeticsFragment.TAG);
                transaction.commit();
                break;
            // Same reuse-or-create pattern as above, but keyed by the literal "ParfumsFragmentTAG"
            // string.
            case R.id.btnPayParfims:
                FragmentTransaction transactionParfims = getActivity().getSupportFragmentManager().beginTransaction();
                ParfumsFragment parfumsFragment = (ParfumsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ParfumsFragmentTAG");
                if(parfumsFragment == null)
                {
                    parfumsFragment = new ParfumsFragment();
                }
                transactionParfims.replace(R.id.fragments, parfumsFragment,"ParfumsFragmentTAG");
                transactionParfims.addToBackStack("ParfumsFragmentTAG");
                transactionParfims.commit();
                break;
            case R.id.btnOrder:
                // A nonzero getUser result opens the order screen. Zero sends the user to the
                // login screen instead.
                if(dbHelper.getUser()!=0){
                    Intent intentMain = new Intent(getActivity(), Activity_Send_order.class);
                    startActivity(intentMain);
                }else {
                    Intent intent = new Intent(getActivity(), Activity_login.class);
                    startActivity(intent);
                }
                break;
            case R.id.btnRefresh:
                // Hides the error panel before retrying. onRestartFragment checks the local row
                // count again, so a cart emptied meanwhile shows the empty view.
                refresh.setVisibility(View.GONE);
                onRestartFragment();
        }


    }

    /**
     * The clicked view's tag must hold the product id as an int string, or parseInt throws.
     * indexOf returns -1 when that id is not in cartList.
     */
    public void onClickXmlButton(View view) {
        TextView numm, summ;
        LinearLayout llm, flm, ll, fl;
        final int id = Integer.parseInt(view.getTag().toString());
        final int position = cartList.indexOf(id);
        switch (view.getId()) {
            case R.id.ivImg:
            case R.id.llContent:
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                String podtip_id = null;
                String prodId;
                // When parent_enabled is 1, the parent product opens with this row's id as
                // podtip_id; otherwise the row's own id opens with a null podtip_id. Example: id
                // 42, parent_id "7", parent_enabled 1 gives newInstance("7", name, "42").
                if(Integer.parseInt(data.get(position).get("parent_enabled").toString()) == 1){
                    prodId = data.get(position).get("parent_id").toString();
                    podtip_id = data.get(position).get("id").toString();
                }else {
                    prodId = data.get(position).get("id").toString();
                }
                ProductInfoFragment productInfoFragment = ProductInfoFragment.newInstance(prodId,
                        data.get(position).get("name").toString(), podtip_id);
                transaction.replace(R.id.fragments, productInfoFragment, "ProductInfoFragmentTAG");
                transaction.addToBackStack("ProductInfoFragmentTAG");
                transaction.commit();
                break;
            case R.id.ibDel:
                alertMessage(id, position);
                break;
            case R.id.ibPlus:
                // The button's parent layout holds tvNum and its grandparent holds tvSum, so the
                // row's labels are found without the adapter.
                ll = (LinearLayout)view.getParent();
                fl = (LinearLayout)ll.getParent();
                numm = (TextView) ll.findViewById(R.id.tvNum);
                summ = (TextView) fl.findViewById(R.id.tvSum);

                // The database is changed first, and the labels are read back from it, so the
                // shown count, row sum and total match what is stored.
                dbHelper.plusProduct(id);
                numm.setText(String.valueOf(dbHelper.getProductNum(id)));
                summ.setText(String.format("%s Руб.", numberFormat.format(dbHelper.getProductSum(id))));
                tvItogo.setText(String.format("%s Руб.", numberFormat.format(dbHelper.getSum())));
                cartIconUpdate();
                break;
            case R.id.ibMinus:
                llm = (LinearLayout)view.getParent();
                flm = (LinearLayout)llm.getParent();
                numm = (TextView) llm.findViewById(R.id.tvNum);
                summ = (TextView) flm.findViewById(R.id.tvSum);
                // The count is read before any change. Example: m = 1 opens the removal dialog,
                // while m = 3 lowers it to 2 and refreshes the labels.
                int m = dbHelper.getProductNum(id);

                // Lowering the last unit asks to remove the product instead
                if (m < 2) {
                    alertMessage(id, position);
                } else {
                    dbHelper.minusProduct(id);
                    numm.setText(String.valueOf(dbHelper.getProductNum(id)));
                    summ.setText(String.format("%s Руб.", numberFormat.format(dbHelper.getProductSum(id))));
                    tvItogo.setText(String.format("%s Руб.", numberFormat.format(dbHelper.getSum())));
                    if(dbHelper.getCartRow()==0){
                        llEmpty.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.GONE);
                        llItogo.setVisibility(View.GONE);
                    }
                    cartIconUpdate();
                }
                break;
            default:
                break;
        }
    }

    /**
     * id addresses the database row and position addresses data, cartList and the adapter. Nothing
     * changes unless the positive button is pressed.
     */
    public void alertMessage(final int id,final int position) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dbHelper.delProduct(id);
                        // The same index is removed from both parallel lists, and the adapter is
                        // told of that index, so later indexOf lookups stay aligned with data.
                        data.remove(position);
                        cartList.remove(position);
                        mAdapter.notifyItemRemoved(position);
                        tvItogo.setText(String.format("%s Руб.", numberFormat.format(dbHelper.getSum())));
                        if (dbHelper.getCartRow() == 0) {
                            llEmpty.setVisibility(View.VISIBLE);
                            mRecyclerView.setVisibility(View.GONE);
                            llItogo.setVisibility(View.GONE);
                        }
                        cartIconUpdate();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Удаление!")
                .setIcon(R.drawable.ic_report_problem_black_24dp)
                .setMessage("Вы уверены, что хотите удалить товар из корзины?")
                .setPositiveButton("Удалить", dialogClickListener)
                .setNegativeButton("Отмена", dialogClickListener).show();


    }
    /**
     * Shows the host's badge with getCartNum while any cart row exists, and hides it when the cart
     * is empty.
     */
    private void cartIconUpdate(){
        if( dbHelper.getCartRow()>0){
            llCartCount.setVisibility(View.VISIBLE);
            tvCartCount.setText(String.valueOf(dbHelper.getCartNum()));
        }else {
            llCartCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the listener; onStart relies on this reference.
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
    public interface OnFragmentInteractionListener {

        void onFragmentInteraction(int item, boolean check);
    }

    /**
     * Inner class so onPreExecute and onPostExecute can change the fragment's views and lists on
     * the UI thread. Only doInBackground runs the network call.
     */
    public class loadCart extends AsyncTask<String, Void, JSONObject> {

        Context context;

        public loadCart(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
            llCartContent.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            return  loadJSON(urls[0]);
        }

        /**
         * Runs on the background thread. It posts cat "3" and the id string from DBHelper and
         * returns POSTCall's result as is; a null result is handled in onPostExecute.
         */
        public  JSONObject loadJSON(String url) {

            POSTCall jData = new POSTCall();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("cat", "3");
            params.put("cart", dbHelper.getIDString());
            return jData.performPostCall(url, params);
        }
        @Override
        protected void onPostExecute(JSONObject jsonData) {
            // Progress is hidden and the content shown before the status is read; the 301 branch
            // hides the content again.
            progressBar.setVisibility(View.GONE);
            llCartContent.setVisibility(View.VISIBLE);
            if (jsonData != null) {
                super.onPostExecute(jsonData);
                try {
                    switch (jsonData.getInt("status")) {
                        // The empty view replaces the content.
                        case 301:
                            llEmpty.setVisibility(View.VISIBLE);
                            llCartContent.setVisibility(View.GONE);
                            break;
                        case 1:
                            // Ids the server lists under delId are deleted locally before the cart
                            // array is read, so the total below leaves them out.
                            if (!jsonData.isNull("delId")){
                                delProducts(jsonData);
                            }
                            JSONArray jData = jsonData.getJSONArray("cart");

                            // data and cartList are replaced, not appended to, so a reload after
                            // onStart or refresh does not duplicate rows.
                            data = new ArrayList<>(jData.length());
                            // Rebuilt with data, because loadCart appends ids.
                            cartList = new ArrayList<>();
                            for (int i = 0; i < jData.length(); i++) {

                                JSONObject row = jData.getJSONObject(i);
                                // The quantity comes from the local database; the response
                                // supplies the product details and price.
                                int num = dbHelper.getProductNum(row.getInt("id"));


                                Map<String, Object> m = new HashMap<>();
                                m.put("id", row.getInt("id"));
                                m.put("parent_id", row.getString("parent_id"));
                                m.put("parent_enabled", row.getInt("parent_enabled"));
                                m.put("name", row.getString("name"));
                                m.put("pol", row.getInt("pol"));
                                m.put("num", num);
                                m.put("vendor", row.getString("vendor_array"));
                                // The row sum is the server price times the local quantity.
                                // Example: price 1500 and num 3 give 4500, shown as 4,500 with a
                                // comma separator.
                                m.put("sum", numberFormat.format(row.getInt("price")*num));
                                m.put("price",  numberFormat.format(row.getInt("price")));
                                // The image URL is the site host with the response's pic_small
                                // path appended.
                                m.put("image",  "http://www.shop.example"+row.getString("pic_small"));
                                // Both sides of | are evaluated. An empty string or "0" gives 0,
                                // and any other value such as "5" gives 1.
                                m.put("sklad",  row.getString("sklad").length()==0 |row.getString("sklad").equals("0") ? 0 : 1);
                                data.add(m);
                                cartList.add(row.getInt("id"));

                                // Stores the server price locally, so getSum below and later
                                // plus/minus totals use the current price.
                                dbHelper.updatePrice(row.getInt("id"),row.getInt("price"));
                            }

                            // создаем адаптер

                            mAdapter = new CartAdapter(data, context);
                            mRecyclerView.setAdapter(mAdapter);

                            tvItogo.setText(String.format("%s Руб.", numberFormat.format(dbHelper.getSum())));
                            break;
                        // Only the delId deletions are applied and no list is built. The empty
                        // view shows only if the local cart is now empty.
                        case 201:
                            if (!jsonData.isNull("delId")){
                                delProducts(jsonData);
                            }
                            if(dbHelper.getCartRow()==0){
                                llEmpty.setVisibility(View.VISIBLE);
                                mRecyclerView.setVisibility(View.GONE);
                                llItogo.setVisibility(View.GONE);
                            }
                            break;
                        // Any other status shows the refresh panel.
                        default:
                            refresh.setVisibility(View.VISIBLE);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                // A null response shows the refresh panel for a retry.
                refresh.setVisibility(View.VISIBLE);
            }

        }
        /**
         * For each listed id it deletes the row locally, shows a toast and updates the badge, so
         * the toast is shown once per id.
         */
        private void delProducts(JSONObject jsonData) throws JSONException {
            JSONArray jDelData = jsonData.getJSONArray("delId");
            for (int i = 0; i < jDelData.length(); i++) {
                int delId = jDelData.getInt(i);
                dbHelper.delProduct(delId);
                Toast.makeText(context, "Из корзины удалены товары снятые с продаж!", Toast.LENGTH_LONG).show();
                cartIconUpdate();
            }
        }
    }

}
