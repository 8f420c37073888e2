/*
 * Binds cart rows to cards with name, vendor, image, quantity, sum and price, and tags each
 * interactive view with the row's "id". Each row is a map read as strings through getProduct.
 * "pol" sets the vendor colour, and "sklad" switches the card between the out-of-stock layout and
 * the priced layout with quantity buttons.
 */
package ru.seltelin.seltelin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.storage.DBHelper;

/**
 * Адаптер для recyclerView в корзине
 */
public class CartAdapter extends RecyclerView.Adapter<CartAdapter.ViewHolder> {
    Context ctx;
    /**
     * Created from the same context in the constructor.
     */
    DBHelper dbHelper;



    // конструктор класса
    public CartAdapter(ArrayList<Map<String, Object>> myDataset, Context context) {
        data = myDataset;
        ctx = context;
        dbHelper = new DBHelper(ctx);
    }

    // создаем новые views (вызывается layout manager-ом)
    @Override
    public CartAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // создаем новый view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cartlist, parent, false);
        return new ViewHolder(v);
    }


    // заменяет содержимое view (вызывается layout manager-ом)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.name.setText(getProduct(position, "name"));
        holder.vendor.setText(getProduct(position, "vendor"));
        ImageLoader.getInstance().displayImage(getProduct(position, "image"), holder.icon);
        // The row's "id" goes into the tag of each button, the content layout and the image. Any
        // click listener on these views can then find its cart item from the view alone, without
        // relying on the holder's position.
        holder.plusButton.setTag(getProduct(position, "id"));
        holder.minusButton.setTag(getProduct(position, "id"));
        holder.deleteButton.setTag(getProduct(position, "id"));
        holder.llContent.setTag(getProduct(position, "id"));
        holder.icon.setTag(getProduct(position, "id"));
        // "pol" must parse as an integer. The values 0, 1 and 2 pick three fixed colours and
        // anything else gets black.
        switch (Integer.parseInt(getProduct(position, "pol"))){
            case 0: holder.vendor.setTextColor(Color.parseColor("#FFBF00B3"));
                break;
            case 1: holder.vendor.setTextColor(Color.parseColor("#FF0049AB"));
                break;
            case 2: holder.vendor.setTextColor(Color.parseColor("#FF3E8400"));
                break;
            default: holder.vendor.setTextColor(Color.parseColor("#FF000000"));
        }
        // A "sklad" value of exactly "1" hides the quantity buttons and price and shows "Нет в
        // наличии" in the sum field. Any other value restores them, and both branches set
        // visibility because a recycled card may arrive in either state.
        if (getProduct(position, "sklad").equals("1")){
            holder.llcartButtons.setVisibility(View.GONE);
            holder.price.setVisibility(View.GONE);
            holder.sum.setText("Нет в наличии");

        }else{
            holder.llcartButtons.setVisibility(View.VISIBLE);
            holder.price.setVisibility(View.VISIBLE);
            // sum and price are shown as received with a currency suffix, so a sum of "1500"
            // becomes "1500 Руб.".
            holder.sum.setText(String.format("%s Руб.", getProduct(position, "sum")));
            holder.num.setText(getProduct(position, "num"));
            holder.price.setText(String.format("%s Руб.", getProduct(position, "price")));
        }
    }

    /**
     * Reads one field of the row map as text through toString; each key read during binding must
     * be present with a non-null value.
     */
    public String getProduct(int position, String param) {
        return  data.get(position).get(param).toString();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name, num, sum, price, vendor;
        public ImageView icon;
        public ImageButton deleteButton, plusButton, minusButton;
        public LinearLayout llContent, llcartButtons;
        public ViewHolder(View v) {
            super(v);

            name = (TextView)v.findViewById(R.id.tvName);
            num = (TextView)v.findViewById(R.id.tvNum);
            sum = (TextView)v.findViewById(R.id.tvSum);
            price = (TextView)v.findViewById(R.id.tvPrice);
            vendor = (TextView)v.findViewById(R.id.tvVendor);
            icon = (ImageView)v.findViewById(R.id.ivImg);
            deleteButton = (ImageButton)v.findViewById(R.id.ibDel);
            plusButton = (ImageButton) v.findViewById(R.id.ibPlus);
            minusButton = (ImageButton) v.findViewById(R.id.ibMinus);
            llContent = (LinearLayout) v.findViewById(R.id.llContent);
            llcartButtons = (LinearLayout) v.findViewById(R.id.llcartButtons);
        }

   }

    private ArrayList<Map<String, Object>> data;
}
