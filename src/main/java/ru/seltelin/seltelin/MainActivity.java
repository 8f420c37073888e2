/*
 * Hosts the app's screens as fragments that are swapped in one container, driven by the navigation
 * drawer, home-screen buttons, intent extras and activity results. onCreate builds the toolbar and
 * drawer, takes the shared DBHelper, configures the image loader, warns when offline and picks the
 * first fragment. Most navigation paths begin a FragmentTransaction on fragmentManager, reuse a
 * fragment found by its tag or create one, replace the container and commit. The drawer position
 * lives in mCurrentSelectedPosition, which is saved across recreation and used as a menu index to
 * re-check the item, while onStart and onResume re-read the database to refresh the cart badge and
 * drawer header.
 */
package ru.seltelin.seltelin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.json.JSONException;

import ru.seltelin.seltelin.fragments.AnyFragment;
import ru.seltelin.seltelin.fragments.CabinetFragment;
import ru.seltelin.seltelin.fragments.CartFragment;
import ru.seltelin.seltelin.fragments.CosmeticsFragment;
import ru.seltelin.seltelin.fragments.MainFragment;
import ru.seltelin.seltelin.fragments.MessagesFragment;
import ru.seltelin.seltelin.fragments.NewsFragment;
import ru.seltelin.seltelin.fragments.NoticeFragment;
import ru.seltelin.seltelin.fragments.OrdersFragment;
import ru.seltelin.seltelin.fragments.ParfumsFragment;
import ru.seltelin.seltelin.fragments.ProductInfoFragment;
import ru.seltelin.seltelin.fragments.ProductListFragment;
import ru.seltelin.seltelin.fragments.WishListFragment;
import ru.seltelin.seltelin.storage.DBHelper;

/**
 * The single onFragmentInteraction below serves the listener interfaces of all the fragments
 * listed here, so each of them reaches the same drawer-highlighting code.
 */
public class MainActivity extends AppCompatActivity

        implements NavigationView.OnNavigationItemSelectedListener,
        ProductInfoFragment.OnFragmentInteractionListener,
        CosmeticsFragment.OnFragmentInteractionListener,
        CabinetFragment.OnFragmentInteractionListener,
        WishListFragment.OnFragmentInteractionListener,
        CartFragment.OnFragmentInteractionListener,
        MainFragment.OnFragmentInteractionListener,
        NoticeFragment.OnFragmentInteractionListener,
        OrdersFragment.OnFragmentInteractionListener,
        ParfumsFragment.OnFragmentInteractionListener,
        AnyFragment.OnFragmentInteractionListener,
        ProductListFragment.OnFragmentInteractionListener,
        NewsFragment.OnFragmentInteractionListener,
        MessagesFragment.OnFragmentInteractionListener {

    /**
     * Matched in onActivityResult; results returned under any other request code are ignored by
     * this class.
     */
    private static final int REQUEST_CODE = 101;
    /**
     * Bundle key shared by onCreate, onSaveInstanceState and onRestoreInstanceState, so all three
     * read and write the same saved drawer position.
     */
    private static final String STATE_SELECTED_POSITION =
            "selected_navigation_drawer_position";

    /**
     * Taken from DBHelper.getInstance in onCreate, queried in onStart, onResume and the drawer
     * handler, and closed in onDestroy.
     */
    DBHelper dbHelper;

    private Toolbar mToolbar;

    private DrawerLayout mDrawerLayout;

    /**
     * Index of the checked drawer menu item, from 0 for home up to 10 for settings as set in
     * onNavigationItemSelected; it is later passed to Menu.getItem, so it must stay a valid
     * position in the drawer menu.
     */
    private int mCurrentSelectedPosition;

    TextView tvCartCount;
    LinearLayout llCartCount;
    NavigationView mNavigationView;
    /**
     * Assigned in onCreate before getFragment can run there; every transaction method in this
     * class relies on it being set.
     */
    private FragmentManager fragmentManager;

    /* onCreate вызывается каждый раз когда активность создаётся.
        - создаётся тулбар с навигейшн драер
        - инициализируется загрузчик изображений
        - проверяется подключение к интернету
        - открывается нужный фрагмент
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The toolbar must be set up first, because setUpNavDrawer hands mToolbar to the drawer
        // toggle, which would otherwise receive null.
        setUpToolbar();
        setUpNavDrawer();

        // Assigned here so that onStart, which always follows onCreate, can query the cart.
        dbHelper = DBHelper.getInstance(this);

        // The badge views are looked up once here and then updated on every onStart.
        tvCartCount = (TextView) findViewById(R.id.tvCartCount);
        llCartCount = (LinearLayout) findViewById(R.id.llCartCount);

        // Only the application context of the activity is used inside initImageLoader.
        initImageLoader(this);
        /*
        нет подключения к интернету
         */
        checkInternet();

        // Must be set before the branch below, since getFragment begins its transaction on this
        // field.
        fragmentManager = this.getSupportFragmentManager();
        String fragmentID = getIntent().getStringExtra("fragment");

        // On recreation no fragment is added: the support FragmentManager restores the fragments
        // that were in the container, so adding one here would place a second on top. Only the
        // drawer position is read back.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState
                    .getInt(STATE_SELECTED_POSITION);
        }

        else if (fragmentID != null) {
            // A launch intent can name a starting screen through the "fragment" extra; the "id"
            // and "name" extras are used only by the productInfo case.
            getFragment(fragmentID, getIntent().getStringExtra("id"),
                    getIntent().getStringExtra("name"));
        }
        /* с помощью менеджера фрагментов создаётся транзакция:
        - заменяем фрагмент на основное окно с товаром
        - комитим
         */
        else {
            // Plain start with no back stack entry, so pressing back on the main screen leaves the
            // activity.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            MainFragment mainFragment = new MainFragment();
            // "MainFragmentTAG" is the tag the home drawer item looks up, so the drawer reuses
            // this instance instead of making another.
            transaction.replace(R.id.fragments, mainFragment, "MainFragmentTAG");
            transaction.commit();
        }

    }

    /* обработка результата активности с кодом 101:
    при успешном результате открывается фрагмент заказов
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: a result with code 101 and RESULT_OK shows orders; RESULT_CANCELED, or any
        // other request code, leaves the current screen as it is.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                OrdersFragment ordersFragment = (OrdersFragment) fragmentManager.findFragmentByTag("OrdersFragmentTAG");

                if (ordersFragment == null) {
                    ordersFragment = new OrdersFragment();
                }

                transaction.replace(R.id.fragments, ordersFragment, "OrdersFragmentTAG");
                // Unlike getFragment, this switch is put on the back stack, so back returns to the
                // screen shown before the result arrived.
                transaction.addToBackStack("OrdersFragmentTAG");
                transaction.commit();
            }
        }
    }

    /*
    получение необходимого фрагмента по идентификатору из интента
     */
    private void getFragment(String fragment, String id, String name) {
        // None of these transactions is added to the back stack, so the chosen screen is the first
        // one and back leaves the activity. A value matching no case commits an empty transaction
        // and the container stays empty.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        switch (fragment) {
            case "productInfo":
                // A fresh product fragment is created each time from the intent's id and name,
                // with null as the third argument.
                ProductInfoFragment productInfoFragment = ProductInfoFragment.newInstance(id, name, null);
                transaction.replace(R.id.fragments, productInfoFragment, "ProductInfoFragmentTAG");
                break;
            case "userCabinet":
                // The cabinet is registered under "UserFragmentTAG", the same tag
                // onNavigationItemSelected looks it up by.
                CabinetFragment cabinetFragment = (CabinetFragment) fragmentManager.findFragmentByTag("UserFragmentTAG");
                if (cabinetFragment == null) {
                    cabinetFragment = new CabinetFragment();
                }
                transaction.replace(R.id.fragments, cabinetFragment, "UserFragmentTAG");
                break;
            case "orders":
                OrdersFragment ordersFragment = (OrdersFragment) fragmentManager.findFragmentByTag("OrdersFragmentTAG");
                if (ordersFragment == null) {
                    ordersFragment = new OrdersFragment();
                }
                transaction.replace(R.id.fragments, ordersFragment, "OrdersFragmentTAG");
                break;
            case "news":
                NewsFragment newsFragment = (NewsFragment) fragmentManager.findFragmentByTag("NewsFragmentTAG");
                if (newsFragment == null) {
                    newsFragment = new NewsFragment();
                }
                transaction.replace(R.id.fragments, newsFragment, "NewsFragmentTAG");
                break;
        }

        transaction.commit();

    }

    /*
    при помощи данной функции показывается уведомление пользователю о том, что подключение
    к сети не работает. Пользователю будет предложено открыть настройки устройства
     */
    private void checkInternet() {
        // Runs once per onCreate, so a connection lost later is not reported by this method.
        if (!isNetworkAvailable()) {
            // слушает когда пользователь нажал на кнопку
            View.OnClickListener mOnClickListener = new View.OnClickListener() {
                // действующий обработчик нажатия: открывает настройки
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Settings.ACTION_SETTINGS));
                }
            };
            // The snackbar is anchored to the fragment container view, and its action opens the
            // device's general settings screen.
            Snackbar.make(findViewById(R.id.fragments), R.string.noConnect, Snackbar.LENGTH_LONG)
                    .setAction(R.string.noConnect_action, mOnClickListener)
                    // цвет текста кнопки
                    .setActionTextColor(Color.YELLOW)
                    .show();
        }
    }

    /* true - there is an Internet connection,
        false - no
     */
    private boolean isNetworkAvailable() {
        // вызов системного сервиса приложения
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // получение состояния сети
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // Any object from getActiveNetworkInfo gives true; null, returned when there is no default
        // network, gives false.
        return activeNetworkInfo != null;
    }

    /* создание тулбара:
    - находим тулбар в разметке
    - и устанавливаем его как action bar активности
     */
    private void setUpToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

    }

    /* здесь находится навигейшн драер, здесь устанавливают настройки для него
     */
    private void setUpNavDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.nav_drawer);

        // The toggle ties the drawer to the toolbar's home icon so tapping it opens and closes the
        // drawer; the two strings are accessibility descriptions.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                mToolbar,              /* nav drawer icon to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description */
                R.string.navigation_drawer_close  /* "close drawer" description */
        );

        // вызывается при изменении состояния драера
        mDrawerLayout.setDrawerListener(toggle);
        // используется для обновления иконки toggle в соответствии с состоянием драера
        toggle.syncState();

        // Drawer item taps are routed to onNavigationItemSelected in this activity.
        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);
    }

    /*
    при нажатии кнопки "назад" сначала закрывается открытый драер
     */
    @Override
    public void onBackPressed() {
        // Example: with the drawer open, one back press only closes it; the next press pops the
        // fragment back stack or finishes the activity.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /* Controlling the quantity of Cart
         - dbHelper.getCartRow() IF 0 we got empty cart and the counter is hidden
        - LinearLayout llCartCount is the container of the cart counter
        - TextView tvCartCount is the number of units in the cart
     */
    @Override
    protected void onStart(){
        super.onStart();
        // onStart runs each time the activity becomes visible, including on return from another
        // activity, so the badge is refreshed from the database then. getCartRow only decides
        // visibility, while the number shown comes from the separate getCartNum call.
        if (dbHelper.getCartRow() > 0) {
            llCartCount.setVisibility(View.VISIBLE);
            tvCartCount.setText(String.valueOf(dbHelper.getCartNum()));
        } else {
            llCartCount.setVisibility(View.GONE);
        }
    }


    /* changing header text of the navDrawer after auth of user:
        if dbHelper.getUser() is not equal zero, user is auth
        and the user name and mail from DB are shown,
        otherwise default texts are shown
     */
    @Override
    protected void onResume(){
        super.onResume();

        // The header is looked up in the navigation view itself: it joins the activity's view
        // tree only once the drawer's list is laid out, after this first onResume.
        View header = mNavigationView.getHeaderView(0);
        TextView drawer_header_name = (TextView) header.findViewById(R.id.drawer_header_name);
        TextView drawer_header_email = (TextView) header.findViewById(R.id.drawer_header_email);

        // Only the name view is null-checked; the email view is assumed present whenever the
        // name view is.
        if(drawer_header_name!=null) {
            // onResume runs again on return from the login activity, so the header switches to the
            // user's name and mail once getUser reports a nonzero value.
            if (dbHelper.getUser() != 0) {
                drawer_header_name.setText(dbHelper.getUserName());
                drawer_header_email.setText(dbHelper.getUserMail());
            } else {
                drawer_header_name.setText(R.string.drawer_header_name);
                drawer_header_email.setText(R.string.drawer_header_email);
            }
        }
    }

    /*
    при уничтожении закрываем базу данных
     */
    @Override
    protected void onDestroy() {
        // Closed before super.onDestroy; the helper is the instance handed out by
        // DBHelper.getInstance.
        dbHelper.close();
        super.onDestroy();
    }

    /*
    метод изготовления конфигурации, она нужна для
    указания всех параметров загрузки картинок
     */
    static void initImageLoader(Context context) {
        // Every image shows the no_photo drawable until its load finishes and is then stretched to
        // the exact size of its target view.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                // картинка, показываемая во время загрузки
                .showImageOnLoading(R.drawable.no_photo)
                // задание масштабирования - для растягивания
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .build();

        // Using the application context keeps the loader from holding this activity after it is
        // destroyed. The priority works out to 5 - 2 = 3, so the five download threads run below
        // normal priority.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                 // кол-во потоков загрузки
                .threadPoolSize(5)
                // данный метод определяет приоритет загрузки
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .defaultDisplayImageOptions(options)
                .build();
        /* создание настройки завершено,
           теперь инициализируем класс загрузки изображений
         */
        ImageLoader.getInstance().init(config);

    }

    /*
    - сохраняется позиция выбранного пункта меню после того как экран повернули
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The value is an index into the drawer menu; onCreate and onRestoreInstanceState read it
        // back after rotation or recreation.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Runs after onStart when the activity is recreated. The default 0 selects home when nothing
     * was saved; example: a saved 3, stored by the cart branch, re-checks the menu item at index
     * 3.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION, 0);
        Menu menu = mNavigationView.getMenu();
        menu.getItem(mCurrentSelectedPosition).setChecked(true);
    }

    /**
     * Shaped as a layout onClick handler: the view is forwarded to the wish list fragment
     * registered under its tag, so that fragment must be currently added when the button is
     * tapped.
     */
    public void onClickMethod(View v) {
        WishListFragment wishListFragment = (WishListFragment) getSupportFragmentManager()
                .findFragmentByTag("WishListFragmentTAG");
        wishListFragment.onClickButton(v);
    }

    /**
     * Same forwarding for the product fragment found by "ProductInfoFragmentTAG", the tag used by
     * getFragment and onButtonClick.
     */
    public void onClickProdInfo(View v) {
        ProductInfoFragment productInfoFragment = (ProductInfoFragment) getSupportFragmentManager()
                .findFragmentByTag("ProductInfoFragmentTAG");
        productInfoFragment.onClickButton(v);
    }



    /**
     * Forwards to the cart fragment registered under "CartFragmentTAG", which must be added at
     * that moment.
     */
    public void onClickXmlCart(View v) {
        CartFragment cartFragment=(CartFragment) getSupportFragmentManager()
                .findFragmentByTag("CartFragmentTAG");
        cartFragment.onClickXmlButton(v);
    }

    /**
     * Forwards to the fragment registered under "NoticeFragmentTAG", which must be added when the
     * button is tapped.
     */
    public void onClickXmlNotice(View v) {
        NoticeFragment noticeFragment=(NoticeFragment) getSupportFragmentManager()
                .findFragmentByTag("NoticeFragmentTAG");
        noticeFragment.onClickXmlButton(v);
    }

    /**
     * Any JSONException thrown by the orders fragment's handler propagates out of this method
     * unchanged.
     */
    public void onClickXmlOrders(View v) throws JSONException {
        OrdersFragment ordersFragment=(OrdersFragment) getSupportFragmentManager()
                .findFragmentByTag("OrdersFragmentTAG");
        ordersFragment.onClickXmlButton(v);
    }

    /*
    устанавливает заголовок активности
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
    }

    /**
     * Lets fragments mark their drawer item. Example: item 2 with check true checks index 2 and
     * stores 2 as the current position; with check false the item is checked and then cleared, and
     * the stored position keeps its old value.
     */
    @Override
    public void onFragmentInteraction(int item, boolean check) {
        Menu menu = mNavigationView.getMenu();
        MenuItem menuItem = menu.getItem(item);
        menuItem.setChecked(true);

        if (check) mCurrentSelectedPosition = item;
        else menuItem.setChecked(false);
    }

    /**
     * Buttons are told apart by view id; an id with no matching case commits an empty transaction.
     */
    public void onButtonClick(View v) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        switch (v.getId()) {
            case R.id.btnParfums:
                // Perfumes and cosmetics reuse the fragment already registered under their tag,
                // the same tags the drawer items use.
                ParfumsFragment parfumsFragment = (ParfumsFragment) fragmentManager.findFragmentByTag("ParfumsFragmentTAG");
                if (parfumsFragment == null) {
                    parfumsFragment = new ParfumsFragment();
                }
                transaction.replace(R.id.fragments, parfumsFragment, "ParfumsFragmentTAG");
                transaction.addToBackStack("ParfumsFragmentTAG");
                break;
            case R.id.btnCosmetics:
                CosmeticsFragment cosmeticsFragment = (CosmeticsFragment) fragmentManager.findFragmentByTag("CosmeticsFragmentTAG");
                if (cosmeticsFragment == null) {
                    cosmeticsFragment = new CosmeticsFragment();
                }
                transaction.replace(R.id.fragments, cosmeticsFragment, "CosmeticsFragmentTAG");
                transaction.addToBackStack("CosmeticsFragmentTAG");
                break;
            case R.id.btnSertifikat:
                // The certificate, express and miniature screens are created fresh on each tap
                // with fixed id and title strings passed to newInstance.
                ProductInfoFragment productInfoFragment = ProductInfoFragment.newInstance("12710", "Подарочные сертификаты", null);
                transaction.replace(R.id.fragments, productInfoFragment, "ProductInfoFragmentTAG");
                transaction.addToBackStack("ProductInfoFragmentTAG");
                break;
            case R.id.btnExpress:
                // Express and miniatures share "AnyFragmentTAG", so a lookup by that tag finds
                // whichever of them was committed last.
                AnyFragment anyFragment =AnyFragment.newInstance("2354", "Экспресс доставка");
                transaction.replace(R.id.fragments, anyFragment, "AnyFragmentTAG");
                transaction.addToBackStack("AnyFragmentTAG");
                break;
            case R.id.btnMini:
                AnyFragment anyFragmentMini =AnyFragment.newInstance("2158", "Миниатюры парфюмерии");
                transaction.replace(R.id.fragments, anyFragmentMini, "AnyFragmentTAG");
                transaction.addToBackStack("AnyFragmentTAG");
                break;
        }
        transaction.commit();
    }

    /**
     * Reuses the fragment under "CartFragmentTAG" and adds a back stack entry, so back returns to
     * the screen the cart was opened from.
     */
    public void onClickCart(View v) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        CartFragment cartFragment = (CartFragment) fragmentManager.findFragmentByTag("CartFragmentTAG");
        if (cartFragment == null) {
            cartFragment = new CartFragment();
        }
        transaction.replace(R.id.fragments, cartFragment, "CartFragmentTAG");
        transaction.addToBackStack("CartFragmentTAG");
        transaction.commit();
    }

    /**
     * Search runs in its own activity, so the fragment container and back stack stay untouched.
     */
    public void onClickSearch(View v){
        Intent intent = new Intent (this, Activity_Search.class);
        startActivity(intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Handle navigation view item clicks here.
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Checked before the switch, so items that only open another activity still appear
        // selected in the drawer.
        menuItem.setChecked(true);


        // Each case either replaces the container with a back stack entry or starts an activity,
        // and records the item's position from 0 to 10.
        switch (menuItem.getItemId()) {
            case R.id.navigation_home:

                MainFragment mainFragment = (MainFragment) fragmentManager.findFragmentByTag("MainFragmentTAG");
                if (mainFragment == null) {
                    mainFragment = new MainFragment();
                }
                transaction.replace(R.id.fragments, mainFragment, "MainFragmentTAG");
                transaction.addToBackStack("MainFragmentTAG");
                mCurrentSelectedPosition = 0;
                break;
            case R.id.navigation_parfums:
                ParfumsFragment parfumsFragment = (ParfumsFragment) fragmentManager.findFragmentByTag("ParfumsFragmentTAG");
                if (parfumsFragment == null) {
                    parfumsFragment = new ParfumsFragment();
                }
                transaction.replace(R.id.fragments, parfumsFragment, "ParfumsFragmentTAG");
                transaction.addToBackStack("ParfumsFragmentTAG");
                mCurrentSelectedPosition = 1;
                break;
            case R.id.navigation_cosmetics:
                CosmeticsFragment cosmeticsFragment = (CosmeticsFragment) fragmentManager.findFragmentByTag("CosmeticsFragmentTAG");
                if (cosmeticsFragment == null) {
                    cosmeticsFragment = new CosmeticsFragment();
                }
                transaction.replace(R.id.fragments, cosmeticsFragment, "CosmeticsFragmentTAG");
                transaction.addToBackStack("CosmeticsFragmentTAG");
                mCurrentSelectedPosition = 2;
                break;
            case R.id.navigation_cart:
                CartFragment cartFragment = (CartFragment) fragmentManager
                        .findFragmentByTag("CartFragmentTAG");
                if (cartFragment == null) { cartFragment = new CartFragment(); }
                transaction.replace(R.id.fragments, cartFragment, "CartFragmentTAG");
                transaction.addToBackStack("CartFragmentTAG");
                mCurrentSelectedPosition = 3;
                break;
            case R.id.navigation_user:
                // Without a logged-in user (getUser returning 0) the login activity opens instead
                // and the transaction stays empty, but the position is still set to 4.
                if (dbHelper.getUser() != 0) {
                    CabinetFragment cabinetFragment = (CabinetFragment) fragmentManager.findFragmentByTag("UserFragmentTAG");
                    if (cabinetFragment == null) {
                        cabinetFragment = new CabinetFragment();
                    }
                    transaction.replace(R.id.fragments, cabinetFragment, "UserFragmentTAG");
                    transaction.addToBackStack("UserFragmentTAG");
                } else {
                    Intent intent = new Intent(this, Activity_login.class);
                    startActivity(intent);
                }
                mCurrentSelectedPosition = 4;
                break;
            case R.id.navigation_wishlist:
                // Same rule for the wish list: the login screen opens when getUser returns 0, and
                // the position becomes 5 either way.
                if (dbHelper.getUser() != 0) {
                    WishListFragment wishListFragment = (WishListFragment) fragmentManager.findFragmentByTag("WishListFragmentTAG");
                    if (wishListFragment == null) {
                        wishListFragment = new WishListFragment();
                    }
                    transaction.replace(R.id.fragments, wishListFragment, "WishListFragmentTAG");
                    transaction.addToBackStack("WishListFragmentTAG");
                } else {
                    Intent intent = new Intent(this, Activity_login.class);
                    startActivity(intent);
                }
                mCurrentSelectedPosition = 5;
                break;
            case R.id.navigation_news:
                NewsFragment newsFragment = (NewsFragment) fragmentManager.findFragmentByTag("NewsFragmentTAG");
                if (newsFragment == null) {
                    newsFragment = new NewsFragment();
                }
                transaction.replace(R.id.fragments, newsFragment, "NewsFragmentTAG");
                transaction.addToBackStack("NewsFragmentTAG");
                mCurrentSelectedPosition = 6;
                break;
            case R.id.navigation_pages_delivery:
                // Delivery and the next item open the same pages activity and differ only in the
                // "id" extra, "7" here and "8" below.
                Intent intentDelivery = new Intent(this, Activity_pages.class);
                intentDelivery.putExtra("id", "7");
                startActivity(intentDelivery);
                mCurrentSelectedPosition = 7;
                break;
            case R.id.navigation_pages_sokr:
                Intent intentSokr = new Intent(this, Activity_pages.class);
                intentSokr.putExtra("id", "8");
                startActivity(intentSokr);

                mCurrentSelectedPosition = 8;
                break;
            case R.id.navigation_contacts:
                Intent intentContacts = new Intent(this, Activity_Contacts.class);
                startActivity(intentContacts);
                mCurrentSelectedPosition = 9;
                break;
            case R.id.navigation_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                mCurrentSelectedPosition = 10;
                break;
        }

        // Committed in every case; for branches that only start an activity it carries no
        // operations.
        transaction.commit();

        // Returning true lets the navigation view keep the tapped item shown as selected.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }
}
