/*
 * Keeps the app's local SQLite state in two tables: a shopping cart with one row per product
 * (quantity and price) and a user table holding the signed-in account's details and token. Callers
 * get one shared helper through getInstance, and each method opens the readable or writable
 * database on demand. Cart rows are created by saveProduct, changed by plusProduct, minusProduct
 * and updatePrice, and removed by delProduct or clearCart. The totals, the comma-separated ID list
 * and the JSON order are all computed by scanning the cart rows.
 */
package ru.seltelin.seltelin.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Shared helper created on the first getInstance call and reused afterwards, so it keeps the
     * context passed on that first call.
     */
    private static DBHelper instance;

    public static final String DATABASE_NAME = "beeDB";
    public static final int DATABASE_VERSION = 1;

    private static final String TABLE_CART = "\u0441art";
    private static final String CART_COLUMN_PRODUCT_ID = "pid";
    private static final String CART_COLUMN_NUM = "num";
    private static final String CART_COLUMN_PRICE = "price";

    private static final String TABLE_USER = "user";
    private static final String USER_COLUMN_USER_ID = "user_id";
    private static final String USER_COLUMN_NAME = "name";
    private static final String USER_COLUMN_EMAIL = "email";
    private static final String USER_COLUMN_CITY = "city";
    private static final String USER_COLUMN_PHONE = "phone";
    private static final String USER_COLUMN_TOKEN = "token";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DBHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DBHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both CREATE statements run in one transaction, and setTransactionSuccessful before
        // endTransaction commits them together.
        db.beginTransaction();
        db.execSQL("create table " + TABLE_CART + " (_id integer primary key autoincrement, " + CART_COLUMN_PRODUCT_ID + " integer, " + CART_COLUMN_NUM + " integer, " + CART_COLUMN_PRICE + " integer);");
        db.execSQL("create table " + TABLE_USER + " (_id integer primary key autoincrement, " + USER_COLUMN_USER_ID + " integer, " + USER_COLUMN_NAME + " String, " + USER_COLUMN_EMAIL + " String, " + USER_COLUMN_CITY + " String, " + USER_COLUMN_PHONE + " String, " + USER_COLUMN_TOKEN + " String);");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version increase drops both tables and rebuilds them, so the cart and the stored
        // user are lost on upgrade.
        if (oldVersion < newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CART);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
            onCreate(db);
        }
    }

    // Получение ID пользователя
    public int getUser(){
        // Reads the first row the query returns; an empty user table yields 0, which callers can
        // treat as no stored user.
        Cursor cursor = getReadableDatabase().query(TABLE_USER,null, null, null, null, null, null);
        try {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                return cursor.getInt(cursor.getColumnIndex(USER_COLUMN_USER_ID));
            } else {
                return 0;
            }
        } finally {
            cursor.close();
        }
    }

    public String getUserName() {
        return getUserValue(USER_COLUMN_NAME);
    }

    public String getUserMail() {
        return getUserValue(USER_COLUMN_EMAIL);
    }

    public String getUserToken() {
        return getUserValue(USER_COLUMN_TOKEN);
    }

    public String getUserCity() {
        return getUserValue(USER_COLUMN_CITY);
    }

    public String getUserPhone() {
        return getUserValue(USER_COLUMN_PHONE);
    }

    /**
     * Shared by the five user getters: takes the named column from the first row the query
     * returns, or null when no user is stored.
     */
    private String getUserValue(String column){
        Cursor cursor = getReadableDatabase().query(TABLE_USER,null, null, null, null, null, null);
        try {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                return cursor.getString(cursor.getColumnIndex(column));
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    // Сохранение данных пользователя
    public void saveUser(int id, String name, String mail, String city, String phone, String token){
        ContentValues values = new ContentValues();
        values.put(USER_COLUMN_USER_ID, id);
        values.put(USER_COLUMN_NAME, name);
        values.put(USER_COLUMN_EMAIL,mail);
        values.put(USER_COLUMN_CITY,city);
        values.put(USER_COLUMN_PHONE,phone);
        values.put(USER_COLUMN_TOKEN,token);

        // Each call adds a new row rather than replacing the old one, so callers should delUser
        // first to keep a single user row for the getters to read.
        getWritableDatabase().insertOrThrow(TABLE_USER,null,values);
    }

    // Удаление данных пользователя
    public void delUser(int id){
        String selection = USER_COLUMN_USER_ID+"= ?";
        String[] selectionArgs = { String.valueOf(id) };
        // Removes every row whose user_id matches, so repeated saves of the same ID are all
        // cleared.
        getWritableDatabase().delete(TABLE_USER, selection, selectionArgs);
    }

    // Получение количества товара в корзине
    public int getProductNum(int product_id){
        String selection = CART_COLUMN_PRODUCT_ID+"= ?";
        String[] selectionArgs = { String.valueOf(product_id) };
        // Expects the product to be in the cart (check with checkProduct first), because the
        // quantity is read from the first matching row.
        Cursor cursor = getReadableDatabase().query(TABLE_CART,null, selection, selectionArgs, null, null, null);
        try {
            cursor.moveToFirst();

            return cursor.getInt(cursor.getColumnIndex(CART_COLUMN_NUM));
        } finally {
            cursor.close();
        }
    }

    // Сохранение товара в базе
    public void saveProduct(int id){
        ContentValues values = new ContentValues();
        values.put(CART_COLUMN_PRODUCT_ID, id);
        // A new row starts at quantity 1 with no price; updatePrice fills in the price later.
        values.put(CART_COLUMN_NUM, 1);

        getWritableDatabase().insertOrThrow(TABLE_CART,null,values);
    }

    // Увеличение кол-ва в базе
    public void plusProduct(int id){
        ContentValues values = new ContentValues();
        String selection = CART_COLUMN_PRODUCT_ID+"= ?";
        String[] selectionArgs = { String.valueOf(id) };
        //Из базы берем кол-во и увеличиваем на единицу
        values.put(CART_COLUMN_NUM, getProductNum(id)+1);

        getWritableDatabase().update(TABLE_CART,values,selection,selectionArgs);
    }

    // Обновление цены в базе
    public void updatePrice(int id, int price){
        ContentValues values = new ContentValues();
        String selection = CART_COLUMN_PRODUCT_ID+"= ?";
        String[] selectionArgs = { String.valueOf(id) };
        values.put(CART_COLUMN_PRICE, price);

        getWritableDatabase().update(TABLE_CART,values,selection,selectionArgs);
    }

    // Уменьшение кол-ва в базе
    public void minusProduct(int id){
        ContentValues values = new ContentValues();
        String selection = CART_COLUMN_PRODUCT_ID+"= ?";
        String[] selectionArgs = { String.valueOf(id) };
        //Из базы берем кол-во и уменьшаем на единицу
        values.put(CART_COLUMN_NUM, getProductNum(id)-1);

        getWritableDatabase().update(TABLE_CART,values,selection,selectionArgs);
    }

    // Удаление позиции из корзины
    public void delProduct(int id){
        String selection = CART_COLUMN_PRODUCT_ID+"= ?";
        String[] selectionArgs = { String.valueOf(id) };
        getWritableDatabase().delete(TABLE_CART, selection, selectionArgs);
    }

    // Очистка корзины
    public void clearCart(){
        getWritableDatabase().delete(TABLE_CART, null, null);
    }

    // Проверка наличия товара в корзине
    public boolean checkProduct(int id){
        String selection = CART_COLUMN_PRODUCT_ID+"= ?";
        String[] selectionArgs = { String.valueOf(id) };
        Cursor cursor = getReadableDatabase().query(TABLE_CART,null, selection, selectionArgs, null, null, null);
        // Returns true when the product is absent, so true means it can still be added with
        // saveProduct.
        boolean absent = cursor.getCount() == 0;
        cursor.close();
        return absent;
    }

    // Получение суммы конкретного товара с учетом кол-ва
    public int getProductSum(int id){
        String selection = CART_COLUMN_PRODUCT_ID+"= ?";
        String[] selectionArgs = { String.valueOf(id) };
        Cursor cursor = getReadableDatabase().query(TABLE_CART,null, selection, selectionArgs, null, null, null);
        try {
            cursor.moveToFirst();
            // Высчитываем стоймость с учетом кол-ва
            return cursor.getInt(cursor.getColumnIndex(CART_COLUMN_PRICE)) * cursor.getInt(cursor.getColumnIndex(CART_COLUMN_NUM));
        } finally {
            cursor.close();
        }
    }

    // Получение суммы цен с учетом количества
    public int getSum(){
        int sum = 0;

        // Adds price times quantity across all rows, for example rows (150, 3) and (200, 1) give
        // 650; an empty cart gives 0.
        Cursor cursor = getReadableDatabase().query(TABLE_CART,null, null, null, null, null, null);
        // Перебираем все позиции
        while (cursor.moveToNext()){
            // Высчитываем стоймость с учетом кол-ва
            sum += cursor.getInt(cursor.getColumnIndex(CART_COLUMN_PRICE)) * cursor.getInt(cursor.getColumnIndex(CART_COLUMN_NUM));
        }
        cursor.close();

        return sum;
    }

    // Количество товаров в корзине с учетом количества
    public int getCartNum(){
        int sum = 0;

        // Counts units rather than rows: rows with quantities 2 and 3 give 5 here, while
        // getCartRow gives 2.
        Cursor cursor = getReadableDatabase().query(TABLE_CART,null, null, null, null, null, null);
        while (cursor.moveToNext()){
            sum += cursor.getInt(cursor.getColumnIndex(CART_COLUMN_NUM));
        }
        cursor.close();

        return sum;
    }

    // Количество строк в корзине
    public int getCartRow(){
        // Number of cart rows, which is the number of distinct products when each product is saved
        // only once.
        Cursor cursor = getReadableDatabase().query(TABLE_CART,null, null, null, null, null, null);
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    // Получение строки с идентификаторами для запроса цены
    public String getIDString(){
        Cursor cursor = getReadableDatabase().query(TABLE_CART,null, null, null, null, null, null);
        int pidColIndex = cursor.getColumnIndex(CART_COLUMN_PRODUCT_ID);
        StringBuilder markersList = new StringBuilder();
        // An empty cart gives an empty string.
        if (cursor.moveToFirst()) do {
            String prod_id = String.valueOf(cursor.getInt(pidColIndex));
            markersList.append(prod_id);
            // если запись не последняя
            if (!cursor.isLast()) {
                markersList.append(",");
            }
        } while (cursor.moveToNext());
        cursor.close();

        return markersList.toString();
    }

    // Получение содержимого корзины в виде строки
    public String getOrderDone(){
        JSONObject order = new JSONObject();

        Cursor cursor = getReadableDatabase().query(TABLE_CART,null, null, null, null, null, null);
        // Перебираем все позиции
        while (cursor.moveToNext()){
            try {
                // Builds an object keyed by product ID with quantities as values, for example
                // {"12":2,"7":1}; if two rows share an ID, the later row overwrites the earlier
                // one.
                order.put(cursor.getString(cursor.getColumnIndex(CART_COLUMN_PRODUCT_ID)), cursor.getInt(cursor.getColumnIndex(CART_COLUMN_NUM)));
            } catch (JSONException e) {
                // A failed put is only printed, and the loop goes on with the remaining rows.
                e.printStackTrace();
            }
        }
        cursor.close();

        return order.toString();
    }

    @Override
    public void close(){
        // Only delegates to SQLiteOpenHelper.close, which closes the open database of the shared
        // instance.
        super.close();
    }
}
