/*
 * Binds chat messages to bubbles. The "aid" field decides the side and background of each bubble:
 * a value of "0" gets the user style, aligned right, and any other value gets the manager style,
 * aligned left. Subject and date lines are hidden when empty. The status icon appears only on user
 * messages whose "enabled" value is "1".
 */
package ru.seltelin.seltelin.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import ru.seltelin.seltelin.R;

/**
 * Адаптер для recyclerView в списке сообщений в диалоге
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {
    Context ctx;
    // конструктор класса
    public MessagesAdapter(ArrayList<Map<String, Object>> myDataset, Context context) {
        data = myDataset;
        ctx = context;
    }

    // Создаем новые views (вызывается layout manager-ом)
    @Override
    public MessagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // создаем новый view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new ViewHolder(v);
    }


    // Заменяет содержимое view (вызывается layout manager-ом)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.tvMessage.setText(getProduct(position, "message"));

        // Empty subject or date hides that TextView entirely; both branches set visibility because
        // holders are recycled.
        if (getProduct(position, "subject").equals("") ) holder.tvSubject.setVisibility(View.GONE);
        else {holder.tvSubject.setVisibility(View.VISIBLE); holder.tvSubject.setText(getProduct(position, "subject"));}
        if (getProduct(position, "datas").equals("")) holder.tvDatas.setVisibility(View.GONE);
        else {holder.tvDatas.setVisibility(View.VISIBLE); holder.tvDatas.setText(getProduct(position, "datas"));}

        // The cast requires llContent's parent to be a FrameLayout; these params are edited and
        // then set back at the end of the bind.
        FrameLayout.LayoutParams LParams =
                (FrameLayout.LayoutParams) holder.llContent.getLayoutParams();
        // A user message aligns right and keeps an 80-pixel gap on the left. Both margins are
        // written on every bind, so a recycled manager bubble loses its right gap.
        if (getProduct(position, "aid").equals("0")) {
            holder.llContent.setBackgroundResource(R.drawable.user);
            LParams.gravity = Gravity.RIGHT;
            LParams.leftMargin = 80;
            LParams.rightMargin = 0;
            // The status icon depends on "enabled" only for user messages; manager messages always
            // hide it.
            if (getProduct(position, "enabled").equals("1"))   holder.ivMessageDate.setVisibility(View.VISIBLE);
            else holder.ivMessageDate.setVisibility(View.GONE);
        }
        else {
            // A manager message mirrors the user layout: it aligns left with an 80-pixel gap on
            // the right.
            holder.llContent.setBackgroundResource(R.drawable.manager);
            LParams.gravity = Gravity.LEFT;
            LParams.rightMargin = 80;
            LParams.leftMargin = 0;
            holder.ivMessageDate.setVisibility(View.GONE);
        }
        // Setting the edited params back on llContent makes the new gravity and margins take
        // effect for this bind.
        holder.llContent.setLayoutParams(LParams);
    }

    /**
     * Reads one field of the row map as text through toString; every key read during binding must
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
        public TextView tvMessage, tvSubject, tvDatas;
        public LinearLayout llContent;
        public ImageView ivMessageDate;
        public ViewHolder(View v) {
            super(v);
            tvMessage = (TextView)v.findViewById(R.id.tvMessage);
            tvSubject = (TextView)v.findViewById(R.id.tvSubject);
            tvDatas = (TextView)v.findViewById(R.id.tvDatas);
            llContent = (LinearLayout)v.findViewById(R.id.llContent);
            ivMessageDate = (ImageView)v.findViewById(R.id.ivMessageDate);
        }

   }

    private ArrayList<Map<String, Object>> data;
}
