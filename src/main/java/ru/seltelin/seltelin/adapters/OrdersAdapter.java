/*
 * Shows one card per order from a list of maps, each holding flat order fields plus a cart
 * JSONArray of line items. onBindViewHolder fills the order texts and then rebuilds the cart rows
 * inside llCart, inflating one item_orders_cart view per JSON element. It then picks the payment
 * text and an optional pay button from payID and statusID. getProduct and getProductInt read map
 * values as strings and integers, and numberFormat formats every rouble amount shown.
 */
package ru.seltelin.seltelin.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.seltelin.seltelin.R;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.ViewHolder> {
    Context ctx;
    private ArrayList<Map<String, Object>> data;
    /**
     * Groups digits in threes with the default locale's separator and shows no fraction digits.
     * For example, 1036 becomes "1,036" in an English locale.
     */
    DecimalFormat numberFormat = new DecimalFormat("#,###,###");

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        public TextView tvDate;
        public TextView tvUid;
        public TextView tvStatusi;
        public TextView tvItogoNum;
        public TextView tvItogoSum;
        public TextView tvDelivery;
        public TextView tvPay;
        public LinearLayout llCart;
        public Button btnOrdersPay;


        public ViewHolder(View v) {
            super(v);
            tvDate = (TextView) v.findViewById(R.id.tvDate);
            tvUid = (TextView) v.findViewById(R.id.tvUid);
            tvStatusi = (TextView) v.findViewById(R.id.tvStatusi);
            tvItogoNum = (TextView) v.findViewById(R.id.tvItogoNum);
            tvItogoSum = (TextView) v.findViewById(R.id.tvItogoSum);
            tvDelivery = (TextView) v.findViewById(R.id.tvDelivery);
            tvPay = (TextView) v.findViewById(R.id.tvPay);
            llCart = (LinearLayout) v.findViewById(R.id.llCart);
            btnOrdersPay = (Button) v.findViewById(R.id.btnOrdersPay);
        }
    }

    public OrdersAdapter(ArrayList<Map<String, Object>> myDataset, Context context) {
        data = myDataset;
        ctx = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_orders, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.tvUid.setText(" " + getProduct(position, "uid"));
        holder.tvStatusi.setText(getProduct(position, "statusi"));
        // statusColor must be a string that Color.parseColor accepts, such as #RRGGBB or
        // #AARRGGBB. Otherwise binding throws IllegalArgumentException.
        holder.tvStatusi.setBackgroundColor(Color.parseColor(getProduct(position, "statusColor")));
        holder.tvItogoNum.setText(getProduct(position, "num") + " шт.");
        // sum must be an integer string. It is parsed and then grouped, so "25000" shows as
        // "25,000 Руб." in an English locale.
        holder.tvItogoSum.setText(numberFormat.format(getProductInt(position, "sum")) + " Руб.");
        holder.tvDate.setText(getProduct(position, "datas"));

        String price = "";
        // delivPrice must parse as an integer. Exactly 0 appends the free-of-charge note after the
        // delivery name.
        if (Integer.parseInt(getProduct(position, "delivPrice")) == 0) {
            price = " (бесплатно)";
        }
        holder.tvDelivery.setText(getProduct(position, "delivery") + price);

        // The map must hold an actual JSONArray under cart, not its string form, or the cast
        // throws ClassCastException.
        JSONArray cart = (JSONArray) data.get(position).get("cart");

        // A recycled holder still contains the rows of whatever order it showed before, so they
        // are removed before the current cart is added.
        holder.llCart.removeAllViews();
        for (int i = 0; i < cart.length(); i++){
            // A JSONException skips only the current element. Because addView is the last step, a
            // row missing any field it reads is not shown at all, while the other rows still are.
            try {
                JSONObject row = cart.getJSONObject(i);
                View v = LayoutInflater.from(ctx).inflate(R.layout.item_orders_cart, holder.llCart, false);
                TextView tvName = (TextView) v.findViewById(R.id.tvName);
                TextView tvNum = (TextView) v.findViewById(R.id.tvNum);
                TextView tvPrice = (TextView) v.findViewById(R.id.tvPrice);
                ImageView ivImg = (ImageView) v.findViewById(R.id.ivImg);
                LinearLayout llCartItem = (LinearLayout) v.findViewById(R.id.llCartItem);
                LinearLayout llCartItemChildren = (LinearLayout) v.findViewById(R.id.llCartItemChildren);

                //Set TAG
                if(row.getInt("parent") != 0) {                         //"parent"

                    llCartItem.setTag(row.getInt("parent"));            //"parent"
                    llCartItem.setTag(row.getInt("id"));                //"id"
                    llCartItemChildren.setTag(row.getInt("id"));        //"id"

                } else {
                    llCartItem.setTag(row.getInt("id"));                //"id"
                }

                ImageLoader.getInstance().displayImage("http://www.shop.example" + row.getString("image"), ivImg);
                tvName.setText(row.getString("name"));               //"name"
                tvNum.setText(row.getString("num") + " шт.");        //"num"
                tvPrice.setText(numberFormat.format(row.getInt("price")) + " Руб.");     //"price"
                holder.llCart.addView(v);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Hidden first on every bind because a recycled holder may still show the button from an
        // earlier order. Only the branch below makes it visible again.
        holder.btnOrdersPay.setVisibility(View.GONE);
        // payID values 11, 12 and 10004 share the card-payment text. Any other value shows payName
        // from the map.
        switch (getProductInt(position, "payID")) {
            case 11:
            case 12:
            case 10004:
                holder.tvPay.setText("Банковской картой +3,5%");

                if(getProductInt(position, "statusID") == 5) {
                    holder.btnOrdersPay.setVisibility(View.VISIBLE);
                    // Grosses the total up so that 96.5% of the result covers sum. For example,
                    // 1000 / 0.965 = 1036.27..., ROUND_UP turns that into 1037, and the button
                    // shows "1,037".
                    double grossSum = getProductInt(position, "sum") / 0.965;
                    BigDecimal bd = new BigDecimal(grossSum);
                    bd = bd.setScale(0, BigDecimal.ROUND_UP);
                    int roundSummaryToPay = bd.intValue();
                    holder.btnOrdersPay.setText("Оплатить   " + numberFormat.format(roundSummaryToPay) + " Руб");
                    // The adapter position is stored as the button's tag so that a click handler
                    // can find this order in the list.
                    holder.btnOrdersPay.setTag(position);
                }
                break;
            default:
                holder.tvPay.setText(getProduct(position, "payName"));
                break;

        }
    }

    public String getProduct(int position, String key) {
        return data.get(position).get(key).toString();
    }
    /**
     * Throws NumberFormatException when the value is not a plain integer string, for example
     * "12.5".
     */
    public int getProductInt(int position, String key) {
        return Integer.parseInt(data.get(position).get(key).toString());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
