/*
 * Shows one product's detail screen: it fetches the product from the server, fills in the
 * description, image, rating, wishlist icon, variants, specification and comments, and lets the
 * user act on it. Product id, highlighted id and title come from the arguments set by newInstance
 * and are read in onCreate. onCreateView binds the views and starts loadProducts, whose
 * onPostExecute hands the JSON arrays to getViewParent, getViewSort and getViewComments. The click
 * handlers reuse the local user id from DBHelper to choose between a server call or dialog and the
 * login screen. The host must implement OnFragmentInteractionListener, because onAttach casts to
 * it and onResume calls it.
 */
package ru.seltelin.seltelin.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.Activity_login;
import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.classes.POSTCall;
import ru.seltelin.seltelin.dialogs.commentDialog;
import ru.seltelin.seltelin.dialogs.noticeDialog;
import ru.seltelin.seltelin.storage.DBHelper;

/**
 * The fragment to show the detailed description of the product.
 */

public class ProductInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_ID = "id";
    private static final String ARG_PARENT_ID = "parent_id";
    private static final String ARG_NAME = "name";

    // Tag of this fragment
    public static final String TAG = "ProductInfoFragmentTAG";

    /**
     * Filled only in onCreate from the arguments; they stay null if the fragment was created
     * without arguments.
     */
    private String mParamID;
    private String mParamParent_id;
    private String mParamName;

    Button btnRefresh;
    LinearLayout linLayoutComment;
    LinearLayout llSort;
    RelativeLayout refresh;
    NestedScrollView scrollView;
    ProgressBar progressBar;
    ImageButton ibWishListProdInfo;
    LinearLayout llCartCount;
    TextView tvCartCount;
    /**
     * Set by loadProducts on a successful response; pdate must be assigned before getViewParent
     * runs, since the delivery line of each variant row reads it.
     */
    String pic_big;
    String content;
    String pdate;
    TextView contentView;
    ImageView imageView;
    TextView tvRateCount;
    RatingBar rate;

    /**
     * Maps each variant id to its name, rebuilt on every getViewParent pass, so the toNotice case
     * can pass a product name to the dialog given only the numeric button tag.
     */
    Map<Integer, String> noticeName;

    private DBHelper dbHelper;

    // Loader for Image
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Assigned in onAttach and cleared in onDetach, so it is only usable while the fragment is
     * attached.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Defines the necessary interactions between the fragment and the host Activity to
     * maintain the fragment behaviour.
     */
    public interface OnFragmentInteractionListener {

        /**
         * Notifies the host Activity.
         */
        void onFragmentInteraction(int item, boolean check);
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @param prod_id      Id of the product.
     * @param name         Name shown as the title.
     * @param parent_id    Id of the product to highlight.
     * @return A new instance of this fragment.
     */
    public static ProductInfoFragment newInstance(String prod_id, String name, String parent_id) {

        // The values travel in the arguments Bundle instead of constructor parameters, because the
        // framework recreates fragments with the empty constructor and restores only the
        // arguments.
        ProductInfoFragment fragment = new ProductInfoFragment();
        Bundle args = new Bundle();

        args.putString(ARG_ID, prod_id);
        args.putString(ARG_PARENT_ID, parent_id);
        args.putString(ARG_NAME, name);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Required empty public constructor.
     */
    public ProductInfoFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mParamID = getArguments().getString(ARG_ID);
            mParamParent_id = getArguments().getString(ARG_PARENT_ID);
            mParamName = getArguments().getString(ARG_NAME);
        }

        // With retention off, a configuration change recreates the fragment, so onCreateView runs
        // again and the product is downloaded anew.
        setRetainInstance(false);

        // DBHelper is a shared instance that supplies the logged-in user id, the token and the
        // local cart used below.
        dbHelper = DBHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each call inflates a fresh layout and starts a new download, so the screen always shows
        // the server's current data rather than cached fields.
        View view = inflater.inflate(R.layout.fragment_product_info, container, false);
        getActivity().setTitle(mParamName);

        imageView = (ImageView) view.findViewById(R.id.img);
        contentView = (TextView) view.findViewById(R.id.contentView);
        linLayoutComment = (LinearLayout) view.findViewById(R.id.linComment);
        llSort = (LinearLayout) view.findViewById(R.id.llSort);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
        ibWishListProdInfo = (ImageButton) view.findViewById(R.id.ibWishListProdInfo);
        tvRateCount = (TextView) view.findViewById(R.id.tvRateCount);
        rate = (RatingBar) view.findViewById(R.id.rate);
        Button btnAddCom = (Button) view.findViewById(R.id.btnAddCom);
        // The cart badge views are looked up in the host Activity, not in this fragment's layout,
        // so the Activity layout must contain them for the cart update in onClickButton to work.
        tvCartCount = (TextView) getActivity().findViewById(R.id.tvCartCount);
        llCartCount = (LinearLayout) getActivity().findViewById(R.id.llCartCount);
        btnRefresh = (Button) view.findViewById(R.id.btnRefresh);
        refresh = (RelativeLayout) view.findViewById(R.id.refresh);

        ibWishListProdInfo.setOnClickListener(this);
        btnAddCom.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);

        // The task's onPreExecute hides the content and shows the progress bar until the response
        // arrives.
        new loadProducts(getActivity()).execute("https://shop.example/app_v1_API_KEY/");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sends item 0 with false to the host every time the screen becomes visible; this needs
        // mListener set, which onAttach guarantees.
        mListener.onFragmentInteraction(0, false);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Fails fast when the host does not implement the listener, rather than failing later in
        // onResume with a null listener.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Dropping the reference avoids keeping the detached Activity reachable from this
        // fragment.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibWishListProdInfo: {

                //Вибро
                Vibrator vibro = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 100 milliseconds as tactile feedback before the server call or the
                // login redirect.
                vibro.vibrate(100);

                //Проверяем авторизован ли пользователь
                if (dbHelper.getUser() != 0) {
                    //Добавляем товар в закладки на сервере
                    new addWishList(getActivity()).execute("https://shop.example/app_v1_API_KEY/");
                } else {
                    // A user id of 0 is treated as no logged-in user, so the login Activity is
                    // opened instead of contacting the server.
                    Intent intent = new Intent(getActivity(), Activity_login.class);
                    startActivity(intent);
                }
            }
            break;

            case R.id.btnAddCom: {

                //Проверяем авторизован ли пользователь
                if (dbHelper.getUser() != 0) {
                    //Добавляем отзыв
                    Bundle bundle = new Bundle();
                    // The comment dialog gets the product and user ids as strings; the user id is
                    // turned into text by concatenating with an empty string.
                    bundle.putString("prod_id", mParamID);
                    bundle.putString("user_id", dbHelper.getUser() + "");

                    DialogFragment dlgComment = new commentDialog();
                    dlgComment.setArguments(bundle);
                    dlgComment.show(getActivity().getSupportFragmentManager(), "dlgComment");
                } else {
                    Intent intent = new Intent(getActivity(), Activity_login.class);
                    startActivity(intent);
                }
            }
            break;

            case R.id.btnRefresh: {
                refresh.setVisibility(View.GONE);
                // Hides the error panel shown after a failed load and retries the same request;
                // the new task shows the progress bar again.
                new loadProducts(getActivity()).execute("https://shop.example/app_v1_API_KEY/");
            }
            break;
        }
    }

    public void onClickButton(View view) {

        // The tag was set to the variant's integer id in getViewParent, so toString then parseInt
        // recovers it; a button without a tag would throw here.
        int pid = Integer.parseInt(view.getTag().toString());

        switch (view.getId()) {
            case R.id.toCart: {
                // When checkProduct returns true the product is stored with saveProduct, otherwise
                // plusProduct is called on the existing entry, and each path shows its own toast.
                boolean nCart = dbHelper.checkProduct(pid);
                if (nCart) {
                    dbHelper.saveProduct(pid);
                    Toast.makeText(getActivity(), "Товар помещен в корзину", Toast.LENGTH_SHORT).show();
                } else {
                    dbHelper.plusProduct(pid);
                    Toast.makeText(getActivity(), "Товар добавлен в корзину", Toast.LENGTH_SHORT).show();
                }
                //Показываем иконку на Активности и количество товаров в ней
                llCartCount.setVisibility(View.VISIBLE);
                // The badge is made visible and shows the count from getCartNum after either cart
                // branch.
                tvCartCount.setText(String.valueOf(dbHelper.getCartNum()));
            }
            break;

            case R.id.toNotice: {

                //Проверяем авторизован ли пользователь
                if (dbHelper.getUser() != 0) {
                    //Подписываемся на уведомление наличия товара
                    Bundle bundle = new Bundle();
                    bundle.putString("prod_id", String.valueOf(pid));
                    bundle.putString("user_id", String.valueOf(dbHelper.getUser()));
                    // Looks up the name collected by getViewParent for this id; the map only holds
                    // ids from the most recent variant list.
                    bundle.putString("prod_name", noticeName.get(pid));

                    DialogFragment dlgNotice = new noticeDialog();
                    dlgNotice.setArguments(bundle);
                    dlgNotice.show(getActivity().getSupportFragmentManager(), "dlgNotice");
                } else {
                    Intent intent = new Intent(getActivity(), Activity_login.class);
                    startActivity(intent);
                }
            }
            break;
        }
    }

    //Добавляем товар в закладки на сервере
    public class addWishList extends AsyncTask<String, Void, JSONObject> {

        /**
         * Context used only for toasts in onPostExecute.
         */
        Context context;

        public addWishList(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(String... url) {

            return loadJSON(url[0]);
        }

        public JSONObject loadJSON(String url) {

            // Posts the product id, user id and token with cat set to 7, while loadProducts uses
            // the same endpoint with cat 2; it runs on the background thread, so it reads DBHelper
            // off the UI thread.
            POSTCall jData = new POSTCall();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("cat", "7");
            params.put("pid", mParamID);
            params.put("uid", dbHelper.getUser() + "");
            params.put("token", dbHelper.getUserToken() + "");

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {

            // A null result means the call produced no JSON, which is reported with the generic
            // error_0 toast.
            if (jsonData != null) {

                super.onPostExecute(jsonData);

                try {
                    // Each status maps to its own message; 500 and 501 also set the heart icon, so
                    // the icon follows the server's reply rather than the previous state.
                    switch (jsonData.getInt("status")) {
                        case 100:
                            Toast.makeText(context, R.string.error_100, Toast.LENGTH_LONG).show();
                            break;

                        case 202:
                            Toast.makeText(context, R.string.error_202, Toast.LENGTH_LONG).show();
                            break;

                        case 500: //Удаляем товар из закладок
                            ibWishListProdInfo.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                            Toast.makeText(context, R.string.error_500, Toast.LENGTH_LONG).show();
                            break;

                        case 501: //Добавляем товар в закладки
                            ibWishListProdInfo.setImageResource(R.drawable.ic_favorite_black_24dp);
                            Toast.makeText(context, R.string.error_501, Toast.LENGTH_LONG).show();
                            break;

                        default:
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

    // Loads the product details from the server and shows them
    public class loadProducts extends AsyncTask<String, Void, JSONObject> {

        Context context;

        public loadProducts(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Hiding the scroll view while loading keeps stale or empty content from being shown
            // before the response arrives.
            scrollView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected JSONObject doInBackground(String... url) {

            return loadJSON(url[0]);
        }

        public JSONObject loadJSON(String url) {

            POSTCall jData = new POSTCall();
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("cat", "2");
            params.put("pid", mParamID);
            params.put("uid", String.valueOf(dbHelper.getUser()));

            return jData.performPostCall(url, params);
        }

        @Override
        protected void onPostExecute(JSONObject jsonData) {

            // The user has left this screen, so there is nothing to show the product in.
            if (!isAdded()) return;

            // Runs for every response, including failures, so the spinner never stays on screen.
            progressBar.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

            if (jsonData != null) {

                JSONObject data = null;

                super.onPostExecute(jsonData);

                try {
                    switch (jsonData.getInt("status")) {
                        case 1: //Ok

                            // Only the first element of the prod array is read for the title,
                            // description, image and rating.
                            JSONArray prodjData = jsonData.getJSONArray("prod");

                            data = prodjData.getJSONObject(0);

                            // The response gives a relative image path, which is joined to the
                            // site base address and loaded asynchronously into the image view.
                            pic_big = "http://www.shop.example" + data.getString("pic_big");
                            content = data.getString("content");
                            getActivity().setTitle(data.getString("name"));

                            contentView.setText(content);
                            imageLoader.displayImage(pic_big, imageView);


                            //Меняем иконку избранного
                            int wishlist = jsonData.getInt("wishlist");
                            // A wishlist value of 1 selects the filled heart; any other value
                            // selects the outline.
                            if (wishlist == 1) {
                                ibWishListProdInfo.setImageResource(R.drawable.ic_favorite_black_24dp);
                            } else {
                                ibWishListProdInfo.setImageResource(R.drawable.ic_favorite_border_black_24dp);
                            }

                            // Stored before the variant list is built, since getViewParent uses it
                            // in the delivery text.
                            pdate = jsonData.getString("pdate");

                            // When there is no parent array, the prod array itself is rendered as
                            // the variant list, so a product without variants still gets one row
                            // with its price and cart button.
                            if (!jsonData.isNull("parent")) {
                                JSONArray podtipJData = jsonData.getJSONArray("parent");
                                if (podtipJData != null) {
                                    getViewParent(podtipJData);
                                }
                            } else {
                                JSONArray productJData = jsonData.getJSONArray("prod");
                                getViewParent(productJData);
                            }

                            if (!jsonData.isNull("sort")) {
                                JSONArray sortJData = jsonData.getJSONArray("sort");
                                getViewSort(sortJData);
                            }

                            if (!jsonData.isNull("comments")) {
                                JSONArray commentsJData = jsonData.getJSONArray("comments");
                                getViewComments(commentsJData);
                            }

                            // The count is shown only when it is positive, for example 12 becomes
                            // "(12)"; a zero count leaves the text view unchanged.
                            if (!data.isNull("rate_count")) {
                                if (data.getInt("rate_count") > 0) {
                                    tvRateCount.setText(String.format("(%s)", data.getString("rate_count")));
                                }
                            }

                            if (!data.isNull("rate")) {
                                // The rating arrives as a string and is parsed as a float, so a
                                // value such as "4.5" gives four and a half stars.
                                rate.setRating(Float.parseFloat(data.getString("rate")));
                            }
                            break;

                        // Status 201 only shows a toast and leaves the content area empty, without
                        // the retry panel.
                        case 201:
                            Toast.makeText(context, R.string.error_201, Toast.LENGTH_LONG).show();
                            break;

                        default:
                            // Any other status shows the refresh panel so the user can retry with
                            // btnRefresh.
                            refresh.setVisibility(View.VISIBLE);
                            break;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                // No response at all is handled like an unknown status: the retry panel is shown.
                refresh.setVisibility(View.VISIBLE);
            }
        }
    }

    private void getViewParent(JSONArray podtipJData) throws JSONException {

        // Groups digits in threes with the locale's separator, so 1234567 is shown as 1,234,567 in
        // an English locale.
        DecimalFormat decimalFormat = new DecimalFormat("#,###,###");
        LayoutInflater ltInflater = getActivity().getLayoutInflater();
        // The container is looked up through the Activity, so this only works once the fragment's
        // view is attached to the Activity hierarchy.
        final LinearLayout linLayout = (LinearLayout) getActivity().findViewById(R.id.linPodtip);

        // Clearing first keeps a reload from appending a second copy of every row.
        linLayout.removeAllViews();

        //Для уведомлений
        noticeName = new HashMap<>();

        for (int i = 0; i < podtipJData.length(); i++) {

            JSONObject row = podtipJData.getJSONObject(i);

            int sklad = row.getInt("sklad");
            // Every row's id and name go into the map, including rows in stock, before any view is
            // built.
            noticeName.put(row.getInt("id"), row.getString("name"));

            View item = ltInflater.inflate(R.layout.item_podtip, linLayout, false);

            TextView tvName = (TextView) item.findViewById(R.id.tvName);
            tvName.setText(row.getString("name"));

            //Выделение строки с текущим товаром
            if (row.getString("id").equals(mParamParent_id)) {
                // Ids are compared as strings, so the row whose id matches the parent_id argument
                // gets the highlight background.
                CardView cv = (CardView) item.findViewById(R.id.cvPodtip);
                cv.setCardBackgroundColor(ContextCompat.getColor(getContext(), R.color.beeYellowLight2));
            }

            if (!row.isNull("postavshik")) {
                TextView tvDelivery = (TextView) item.findViewById(R.id.tvDelivery);
                //Дата поступления
                if (row.getString("postavshik").equals("3") && (sklad == 0) && (row.getInt("price") > 0)) {
                    // A delivery date is shown only when postavshik is "3", sklad is 0 and the
                    // price is positive.
                    tvDelivery.setVisibility(View.VISIBLE);
                    tvDelivery.setText(String.format("Доставка в Новосибирск %s", pdate));
                }

                TextView tvNalichie = (TextView) item.findViewById(R.id.tvNalichie);

                // Same conditions as above but with postavshik "1", which shows the availability
                // label instead of a date.
                if (row.getString("postavshik").equals("1") && (sklad == 0) && (row.getInt("price") > 0)) {
                    tvNalichie.setVisibility(View.VISIBLE);
                    tvNalichie.setText("Есть в наличии");
                }
            }

            if (!row.isNull("spec")) {
                TextView tvSpec = (TextView) item.findViewById(R.id.tvSpec);
                if (row.getString("spec").equals("1")) {
                    tvSpec.setVisibility(View.VISIBLE);
                    tvSpec.setText("СПЕЦ");
                }
            }

            if (!row.isNull("newtip")) {
                TextView tvNewtip = (TextView) item.findViewById(R.id.tvNewtip);
                if (row.getString("newtip").equals("1")) {
                    tvNewtip.setVisibility(View.VISIBLE);
                    tvNewtip.setText(R.string.ProdInfoIconNew);
                }
            }

            TextView tvPrice = (TextView) item.findViewById(R.id.tvPrice);

            ImageButton ibToCart = (ImageButton) item.findViewById(R.id.toCart);
            ImageButton ibToNotice = (ImageButton) item.findViewById(R.id.toNotice);

            // A sklad of 0 shows the formatted price and tags the cart button with the id; any
            // other value shows the unavailable text instead.
            if (sklad == 0) {
                tvPrice.setText(String.format("%s Руб", decimalFormat.format(row.getInt("price"))));
                ibToCart.setTag(row.getInt("id"));
            } else {
                tvPrice.setText("Нет в наличии");
                // With a zero price the cart button stays visible but disabled and untagged; with
                // a positive price it is hidden and the notice button takes the tag, so a tag is
                // set only on a button that can be pressed.
                if (row.getInt("price") == 0) {
                    ibToCart.setEnabled(false);
                    ibToCart.setImageResource(R.drawable.ic_no_add_shopping_cart_black_24dp);
                } else {
                    ibToCart.setVisibility(View.GONE);
                    ibToNotice.setVisibility(View.VISIBLE);
                    ibToNotice.setTag(row.getInt("id"));
                    ibToCart.setImageResource(R.drawable.ic_add_shopping_cart_black_24dp);
                }
            }

            linLayout.addView(item);
        }
    }

    private void getViewComments(JSONArray commentsJData) throws JSONException {

        LayoutInflater ltInflater = getActivity().getLayoutInflater();

        for (int i = 0; i < commentsJData.length(); i++) {

            JSONObject row = commentsJData.getJSONObject(i);

            View item = ltInflater.inflate(R.layout.item_comment, linLayoutComment, false);

            TextView tvName = (TextView) item.findViewById(R.id.tvName);
            tvName.setText(row.getString("name"));

            TextView tvData = (TextView) item.findViewById(R.id.tvData);

            DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
            // The server time is in seconds and Date needs milliseconds, so it is multiplied by
            // 1000; a value of 0 formats as 01.01.1970 in the UTC time zone.
            String strDate = df.format(new Date(row.getLong("datas") * 1000));
            tvData.setText(strDate);

            TextView tvContent = (TextView) item.findViewById(R.id.tvContent);
            tvContent.setText(row.getString("content"));

            RatingBar rate = (RatingBar) item.findViewById(R.id.rating);
            // Comments with a rating of 0 or less hide their stars instead of showing an empty
            // bar.
            if (row.getInt("rate") > 0) {
                rate.setRating(row.getInt("rate"));
            } else {
                rate.setVisibility(View.GONE);
            }

            linLayoutComment.addView(item);
        }
    }

    private void getViewSort(JSONArray sortJData) throws JSONException {

        LayoutInflater ltInflater = getActivity().getLayoutInflater();

        for (int i = 0; i < sortJData.length(); i++) {

            JSONObject row = sortJData.getJSONObject(i);

            // Each sort entry becomes one name and value row appended to llSort, in the order the
            // server sends them.
            View item = ltInflater.inflate(R.layout.item_product_sort, llSort, false);

            TextView tvName = (TextView) item.findViewById(R.id.tvName);
            tvName.setText(row.getString("name"));

            TextView tvData = (TextView) item.findViewById(R.id.tvValue);
            tvData.setText(row.getString("value"));

            llSort.addView(item);
        }
    }
}
