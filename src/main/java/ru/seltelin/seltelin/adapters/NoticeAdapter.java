/*
 * Binds a list of string-keyed maps, one map per notice, to rows inflated from item_notice in a
 * RecyclerView. onCreateViewHolder inflates a row, and ViewHolder looks up its child views once.
 * onBindViewHolder then reads the map at that position through getProduct and fills the texts, the
 * image and the tags. The adapter holds the caller's list itself, so getItemCount and every bind
 * see whatever the list holds at that moment.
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

public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.ViewHolder> {
    Context ctx;
    /**
     * The caller's list, not a copy. Every element must hold each key read in onBindViewHolder, or
     * binding throws.
     */
    private ArrayList<Map<String, Object>> data;

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView tvVendor;
        public TextView tvDatas;
        public ImageView image;
        public ImageButton deleteButton;
        public LinearLayout llContent;


        public ViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvVendor = (TextView) v.findViewById(R.id.tvVendor);
            tvDatas = (TextView) v.findViewById(R.id.tvDatas);
            image = (ImageView) v.findViewById(R.id.ivImg);
            deleteButton = (ImageButton) v.findViewById(R.id.ibDel);
            llContent = (LinearLayout) v.findViewById(R.id.llContent);
        }
    }

    public NoticeAdapter(ArrayList<Map<String, Object>> myDataset, Context context) {
        data = myDataset;
        ctx = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // lets the row's layout params from item_notice apply.
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_notice, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // pol must be an integer string, or binding throws NumberFormatException. Values 0, 1 and
        // 2 pick a fixed vendor colour, and any other integer sets black, so a recycled holder
        // never keeps an earlier colour.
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
        holder.tvDatas.setText(getProduct(position, "datas"));
        // The same id string is stored as the tag on the delete button, the image and the content
        // row, so a listener on any of them can tell which notice was touched without knowing its
        // position.
        holder.deleteButton.setTag(getProduct(position, "id"));
        holder.image.setTag(getProduct(position, "id"));
        holder.llContent.setTag(getProduct(position, "id"));
    }

    /**
     * Returns the value's toString for the key. A missing key gives null from the map and toString
     * then throws NullPointerException, and an out-of-range position throws
     * IndexOutOfBoundsException.
     */
    public String getProduct(int position, String key) {
        return data.get(position).get(key).toString();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
