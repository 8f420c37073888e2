/*
 * Binds wish-list maps to item_wishlist rows. The vendor text is coloured by pol, the image loads
 * from the image key, and the name and vendor texts are filled. The delete button, the image and
 * the content row are tagged with the adapter position, unlike the id tags in NoticeAdapter.
 * Whoever handles clicks on them therefore indexes the same list this adapter reads.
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

public class WishListAdapter extends RecyclerView.Adapter<WishListAdapter.ViewHolder> {
    Context ctx;
    /**
     * The caller's list itself, so removals made by the owner change both getItemCount and the
     * positions used as tags.
     */
    private ArrayList<Map<String, Object>> data;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView tvVendor;
        public ImageView image;
        public ImageButton deleteButton;
        public LinearLayout llContent;


        public ViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvVendor = (TextView) v.findViewById(R.id.tvVendor);
            image = (ImageView) v.findViewById(R.id.ivImg);
            deleteButton = (ImageButton) v.findViewById(R.id.ibDel);
            llContent = (LinearLayout) v.findViewById(R.id.llContent);
        }
    }

    public WishListAdapter(ArrayList<Map<String, Object>> myDataset, Context context) {
        data = myDataset;
        ctx = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_wishlist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // pol must parse as an integer. Values 0 to 2 pick a colour, and any other value gives
        // black.
        int pol = Integer.parseInt(getProduct(position, "pol"));
        switch (pol) {
            case 0:
                holder.tvVendor.setTextColor(Color.parseColor("#FFBF00B3"));
                break;
            case 1:
                holder.tvVendor.setTextColor(Color.parseColor("#FF0049AB"));
                break;
            case 2:
                holder.tvVendor.setTextColor(Color.parseColor("#FF3E8400"));
                break;
            default:
                holder.tvVendor.setTextColor(Color.parseColor("#FF000000"));
                break;
        }

        ImageLoader.getInstance().displayImage(getProduct(position, "image"), holder.image);
        holder.tvName.setText(getProduct(position, "name"));
        holder.tvVendor.setText(getProduct(position, "vendor"));
        // Tags are Integer positions taken at bind time. They match the list index only as long as
        // the list has not changed since this row was bound.
        holder.deleteButton.setTag(position);
        holder.image.setTag(position);
        holder.llContent.setTag(position);
    }

    /**
     * A missing key gives null from the map, and toString then throws NullPointerException.
     */
    public String getProduct(int position, String key) {
        return data.get(position).get(key).toString();
    }

    @Override
    public int getItemCount() {
        // The size of the shared list at call time, with no header or footer rows.
        return data.size();
    }
}
