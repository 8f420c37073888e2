/*
 * Binds product maps to item_product_list rows. The name is coloured by pol, and the price line
 * depends on whether the product has a parent. A parent of "0" shows the product's own price,
 * while any other parent shows a range built from minPrice and maxPrice. All fields are read as
 * strings through getProduct.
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

public class ProductListAdapter extends RecyclerView.Adapter<ProductListAdapter.ViewHolder> {
    Context ctx;
    private ArrayList<Map<String, Object>> data;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView desc;
        public ImageView image;
        public TextView tvExtremumPrice;

        public ViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.tvText);
            desc = (TextView) v.findViewById(R.id.desc);
            image = (ImageView) v.findViewById(R.id.ivImg);
            tvExtremumPrice = (TextView) v.findViewById(R.id.tvExtremumPrice);
        }
    }

    public ProductListAdapter(ArrayList<Map<String, Object>> myDataset, Context context) {
        data = myDataset;
        ctx = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_product_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // pol must parse as an integer even when it matches none of the cases below.
        int pol = Integer.parseInt(getProduct(position, "pol"));

        String price = getProduct(position, "price");
        // price and parent are read before any view is touched, so a missing key throws before the
        // row is partly filled.
        String parent = getProduct(position, "parent");

        // Only 0, 1 and 2 set a colour. Any other value leaves the name's text colour as it
        // already is.
        switch (pol) {
            case 0:
                holder.tvName.setTextColor(Color.parseColor("#FFBF00B3"));
                break;
            case 1:
                holder.tvName.setTextColor(Color.parseColor("#FF0049AB"));
                break;
            case 2:
                holder.tvName.setTextColor(Color.parseColor("#FF3E8400"));
                break;
        }

        ImageLoader.getInstance().displayImage(getProduct(position, "image"), holder.image);
        holder.tvName.setText(getProduct(position, "name"));
        holder.desc.setText(getProduct(position, "desc"));

        // Comparisons are on the raw strings, so a price such as "0.00" or "00" counts as a real
        // price, not as out of stock.
        if(parent.equals("0")){
            if (price.equals("0")){
                holder.tvExtremumPrice.setText(R.string.tvExtremumPrice_noStok);
            } else {
                holder.tvExtremumPrice.setText(String.format("%s Руб", price));
            }
        } else {
            // minPrice and maxPrice are read, and so required, only when parent is not "0".
            String minPrice = getProduct(position, "minPrice");
            String maxPrice = getProduct(position, "maxPrice");

            // Both bounds "0" means no stock, and equal bounds show a single price. Otherwise a
            // range is shown: minPrice "500" and maxPrice "900" give "От 500 до 900 Руб".
            if(minPrice.equals("0") & maxPrice.equals("0")){
                holder.tvExtremumPrice.setText(R.string.tvExtremumPrice_noStok);
            } else {
                if (minPrice.equals(maxPrice)) {
                    holder.tvExtremumPrice.setText(String.format("%s Руб", minPrice));
                } else {
                    holder.tvExtremumPrice.setText(String.format("От %s до %s Руб", minPrice, maxPrice));
                }
            }
        }
    }

    /**
     * A missing key gives null from the map, and toString then throws NullPointerException.
     */
    public String getProduct(int position, String key) {
        return data.get(position).get(key).toString();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
