/*
 * Binds product rows to cards showing image, vendor, name and price. Each row is a map of values
 * read as strings through getProduct, and the integer in "pol" picks the vendor text colour.
 */
package ru.seltelin.seltelin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import ru.seltelin.seltelin.R;

/**
 * Адаптер для recyclerView списка товаров
 */
public class AnyAdapter extends RecyclerView.Adapter<AnyAdapter.ViewHolder> {

    // конструктор класса
    public AnyAdapter(ArrayList<Map<String, Object>> myDataset, Context context) {
        data = myDataset;
        ctx = context;
    }

    // создаем новые views (вызывается layout manager-ом)
    @Override
    public AnyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // создаем новый view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_spec, parent, false);
        return new ViewHolder(v);
    }


    // заменяет содержимое view (вызывается layout manager-ом)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // "pol" must parse as an integer, or Integer.parseInt throws NumberFormatException. The
        // values 0, 1 and 2 get three fixed colours and anything else gets black; the colour is
        // set on every bind so a recycled card never keeps an old one.
        switch (Integer.parseInt(getProduct(position, "pol"))){
            case 0: holder.tvVendor.setTextColor(Color.parseColor("#FFBF00B3"));
                break;
            case 1: holder.tvVendor.setTextColor(Color.parseColor("#FF0049AB"));
                break;
            case 2: holder.tvVendor.setTextColor(Color.parseColor("#FF3E8400"));
                break;
            default: holder.tvVendor.setTextColor(Color.parseColor("#FF000000"));
        }
        // The "image" value is handed to the shared ImageLoader instance as the source to load
        // into the card.
        ImageLoader.getInstance().displayImage(getProduct(position, "image"), holder.image);
        holder.tvVendor.setText(getProduct(position, "vendor"));
        holder.tvName.setText(getProduct(position, "name"));
        // The price is shown as received with a currency suffix, so "990" becomes "990 Руб".
        holder.tvPrice.setText(getProduct(position, "price")+" Руб");
    }

    /**
     * Reads one field of the row map as text through toString; every key read in onBindViewHolder
     * must be present with a non-null value.
     */
    public String getProduct(int position, String param) {
        return  data.get(position).get(param).toString();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    //class ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);
            tvName = (TextView)v.findViewById(R.id.tvName);
            tvVendor = (TextView)v.findViewById(R.id.tvVendor);
            tvPrice = (TextView)v.findViewById(R.id.tvPrice);
            image = (ImageView)v.findViewById(R.id.ivImg);
        }
        public TextView tvName, tvVendor, tvPrice;
        public ImageView image;


    }

    // массив данных
    private ArrayList<Map<String, Object>> data;
    Context ctx;
}
