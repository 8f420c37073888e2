/*
 * Feeds a RecyclerView with one header row followed by product rows taken from a list of maps.
 * getItemViewType marks position 0 as the header, onCreateViewHolder inflates fragment_main_header
 * or item_spec to match, and onBindViewHolder casts to the matching holder. The header shows the
 * alert text given at construction. Tapping a product row's image sends that product to
 * MainFragment.onClickItem.
 */
package ru.seltelin.seltelin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.CardView;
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
import ru.seltelin.seltelin.fragments.MainFragment;

/**
 * Position 0 is always the header, and the item at position p binds data entry p - 1, so the item
 * count is data.size() with the header added.
 */
public class SpecAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context ctx;
    /**
     * Text for the header card. When it is null, the card keeps the visibility set in the header
     * layout.
     */
    String alert;
    private ArrayList<Map<String, Object>> data;
    /**
     * Returned by getItemViewType and checked in onCreateViewHolder. The two constants must stay
     * distinct.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    public class ViewHolderHeader extends RecyclerView.ViewHolder {
        public TextView tvAlert;
        public CardView cvAlert;

        public ViewHolderHeader(View v) {
            super(v);
            tvAlert = (TextView) v.findViewById(R.id.tvAlert);
            cvAlert = (CardView) v.findViewById(R.id.cvAlert);

        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView tvVendor;
        public TextView tvPrice;
        public ImageView image;


        public ViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.tvName);
            tvVendor = (TextView) v.findViewById(R.id.tvVendor);
            tvPrice = (TextView) v.findViewById(R.id.tvPrice);
            image = (ImageView) v.findViewById(R.id.ivImg);
        }
    }

    public SpecAdapter(ArrayList<Map<String, Object>> myDataset, Context context, String alert) {
        data = myDataset;
        ctx = context;
        this.alert = alert;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;

        if (viewType == TYPE_HEADER) {
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.fragment_main_header, parent, false);

            vh = new ViewHolderHeader(v);
        } else if (viewType == TYPE_ITEM) {
            View v =
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_spec, parent, false);

            vh = new ViewHolder(v);
        } else {
            // Reached only if getItemViewType returns a value other than the two type constants.
            throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // Shifts past the header, so adapter position 3 reads data index 2. For the header it is
        // -1, but the header branch never uses it.
        final int poz = position - 1;
        if(isPositionHeader(position)) {
            ViewHolderHeader holderHeader = (ViewHolderHeader) viewHolder;
            // Only a non-null alert makes the card visible and fills it. Nothing hides the card
            // again, which suffices because there is exactly one header.
            if(alert != null) {
                holderHeader.cvAlert.setVisibility(View.VISIBLE);
                holderHeader.tvAlert.setText(alert);
            }
        } else {
            ViewHolder holder = (ViewHolder) viewHolder;

            // pol must be an integer string. Values 0, 1 and 2 pick a vendor colour, and any other
            // value sets black.
            int pol = Integer.parseInt(getProduct(poz, "pol"));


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

            ImageLoader.getInstance().displayImage(getProduct(poz, "image"), holder.image);
            holder.tvVendor.setText(getProduct(poz, "vendor"));
            holder.tvName.setText(getProduct(poz, "name"));
            holder.tvPrice.setText(String.format("%s Руб", getProduct(poz, "price")));

            // Every bind sets a new listener that replaces the old one, so a recycled image always
            // reports its current row. poz is final so the anonymous class can capture it.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id;
                    String podtyp_id = null;
                    // When parent_enabled is 1, the product opens under its parent_id and its own
                    // id is passed as podtyp_id. Otherwise its own id is used and podtyp_id stays
                    // null. The values are read when the click happens, so they reflect the map at
                    // that moment.
                    if (Integer.parseInt(getProduct(poz, "parent_enabled")) == 1) {
                        id = getProduct(poz, "parent_id");
                        podtyp_id = getProduct(poz, "id");
                    } else {
                        id = getProduct(poz, "id");
                    }
                    MainFragment.onClickItem(id, getProduct(poz, "name"), podtyp_id);
                }
            });

        }

    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }


    public String getProduct(int position, String key) {
        return data.get(position).get(key).toString();
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header, so an empty list still shows the header row.
        return data.size() + 1;
    }
}
