/*
 * Shows a list of delivery addresses, one card per row map, and lets the user edit an address,
 * make it the default, or delete it. Each row's card is rebuilt in onBindViewHolder from the
 * shared data list, and the index in main decides which card shows the active icon. The three-dots
 * popup on each card reads the row's current position at click time. Delete goes through
 * alertMessage, which confirms first and then updates main and data together so the active mark
 * stays on the same address.
 */
package ru.seltelin.seltelin.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import ru.seltelin.seltelin.Activity_add_address;
import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.classes.delAddress;
import ru.seltelin.seltelin.classes.setDefaultAddress;

/**
 * Адаптер для recyclerView списка адресов
 **/
public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder> {
    /**
     * Context used to build the dialog and popup, to start the edit screen, and to create the
     * delAddress and setDefaultAddress calls.
     */
    Context ctx;
    /**
     * Position of the default address; onBindViewHolder shows the active icon only on this row,
     * and the popup and delete handlers change it.
     */
    Integer main;

    public AddressAdapter(ArrayList<Map<String, Object>> myDataset, Context context, Integer main) {
        data = myDataset;
        ctx = context;
        this.main = main;
    }

    // Создаем новые views (вызывается layout manager-ом)
    @Override
    public AddressAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // создаем новый view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_address_list, parent, false);
        return new ViewHolder(v);
    }


    // Заменяет содержимое view (вызывается layout manager-ом)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Header numbers are 1-based, so position 0 is shown as "Адрес № 1".
        final int num = position + 1;
        holder.tvAddressListHeader.setText(String.format("Адрес № %d", num));

        // Every optional field follows the same rule: an empty string hides its whole TableRow,
        // and any other value is shown. Both branches set visibility because holders are recycled,
        // so a row hidden for one address must be made visible again for the next.
        if (getProduct(position, "fio").equals("")) holder.trFIO.setVisibility(View.GONE);
        else {holder.tvFIO.setText(getProduct(position, "fio")); holder.trFIO.setVisibility(View.VISIBLE);}
        if (getProduct(position, "tel").equals("")) holder.trTel.setVisibility(View.GONE);
        else {holder.trTel.setVisibility(View.VISIBLE);holder.tvTel.setText(getProduct(position, "tel"));}
        if (getProduct(position, "country").equals("")) holder.trCountry.setVisibility(View.GONE);
        else {holder.trCountry.setVisibility(View.VISIBLE);holder.tvCountry.setText(getProduct(position, "country"));}
        if (getProduct(position, "state").equals("")) holder.trState.setVisibility(View.GONE);
        else {holder.trState.setVisibility(View.VISIBLE);holder.tvState.setText(getProduct(position, "state"));}
        if (getProduct(position, "city").equals("")) holder.trCity.setVisibility(View.GONE);
        else {holder.trCity.setVisibility(View.VISIBLE);holder.tvCity.setText(getProduct(position, "city"));}
        if (getProduct(position, "index").equals("")) holder.trIndex.setVisibility(View.GONE);
        else {holder.trIndex.setVisibility(View.VISIBLE);holder.tvIndex.setText(getProduct(position, "index"));}
        if (getProduct(position, "street").equals("")) holder.trStreet.setVisibility(View.GONE);
        else {holder.trStreet.setVisibility(View.VISIBLE);holder.tvStreet.setText(getProduct(position, "street"));}
        if (getProduct(position, "house").equals("")) holder.trHouse.setVisibility(View.GONE);
        else {holder.trHouse.setVisibility(View.VISIBLE);holder.tvHouse.setText(getProduct(position, "house"));}
        if (getProduct(position, "porch").equals("")) holder.trPorch.setVisibility(View.GONE);
        else {holder.trPorch.setVisibility(View.VISIBLE);holder.tvPorch.setText(getProduct(position, "porch"));}
        if (getProduct(position, "door_phone").equals("")) holder.trDoor_phone.setVisibility(View.GONE);
        else {holder.trDoor_phone.setVisibility(View.VISIBLE);holder.tvDoor_phone.setText(getProduct(position, "door_phone"));}
        if (getProduct(position, "flat").equals("")) holder.trFlat.setVisibility(View.GONE);
        else {holder.trFlat.setVisibility(View.VISIBLE);holder.tvFlat.setText(getProduct(position, "flat"));}
        if (getProduct(position, "delivtime").equals("")) holder.trDelivtime.setVisibility(View.GONE);
        else {holder.trDelivtime.setVisibility(View.VISIBLE);holder.tvDelivTime.setText(getProduct(position, "delivtime"));}

        // position is compared with the unboxed main, so exactly the row whose index equals main
        // gets the icon.
        if (position == main) {
            holder.ivAddressActive.setVisibility(View.VISIBLE);
        }else  holder.ivAddressActive.setVisibility(View.GONE);
    }

    /**
     * Reads one field of the row map as text through toString; each key read in onBindViewHolder
     * must be present with a non-null value.
     */
    public String getProduct(int position, String param) {
        return  data.get(position).get(param).toString();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Keeps RecyclerView.Adapter's default, which returns RecyclerView.NO_ID.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    //alert, что уверены что хотите удалить адрес
    public void alertMessage(final int position){
        // One listener serves both dialog buttons; only BUTTON_POSITIVE does anything, and
        // "Отмена" just lets the dialog close.
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // The list position, as a string, is what delAddress receives; the local
                        // list is changed right after in the same handler.
                        new delAddress(ctx,  position + "").execute("https://shop.example/API_PATH_PLACEHOLDER/");
                        // If the default address is deleted, the first address becomes the default
                        // locally; a default after the deleted one moves up with its row.
                        if (main == position) main = 0;
                        else if (main > position) main--;
                        // main is adjusted before the row goes away, so it still refers to the
                        // same address: with the default at 2, deleting row 0 moves main to 1.
                        data.remove(position);
                        notifyItemRemoved(position);
                        // notifyItemRemoved alone would leave the remaining cards with their old
                        // "Адрес № N" headers and old active icon; the full refresh rebinds every
                        // row.
                        notifyDataSetChanged();
                        break;
                }
            }
        };
        new AlertDialog.Builder(ctx)
                .setTitle("Удаление!")
                .setMessage("Вы уверены, что хотите удалить адрес доставки?")
                .setIcon(R.drawable.ic_report_problem_black_24dp)
                .setPositiveButton("Удалить", dialogClickListener)
                .setNegativeButton("Отмена", dialogClickListener)
                .show();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvAddressListHeader;
        /**
         * These TextView and TableRow fields come in matching pairs, one pair per optional address
         * field bound in onBindViewHolder.
         */
        TextView tvFIO, tvTel, tvCountry, tvState, tvCity, tvIndex, tvStreet, tvHouse, tvPorch, tvDoor_phone,
                tvFlat, tvDelivTime;
        TableRow trFIO, trTel, trCountry, trState, trCity, trIndex, trStreet, trHouse, trPorch, trDoor_phone,
                trFlat, trDelivtime;
        ImageView ivAddressActive, ivDots;
        public ViewHolder(View v) {
            super(v);

            tvAddressListHeader = (TextView)v.findViewById(R.id.tvAddressListHeader);
            tvFIO = (TextView)v.findViewById(R.id.tvAdrFIO);
            tvTel = (TextView)v.findViewById(R.id.tvAdrTel);
            tvCountry = (TextView)v.findViewById(R.id.tvAdrCountry);
            tvState = (TextView)v.findViewById(R.id.tvAdrState);
            tvCity = (TextView)v.findViewById(R.id.tvAdrSity);
            tvIndex = (TextView)v.findViewById(R.id.tvAdrIndex);
            tvStreet = (TextView)v.findViewById(R.id.tvAdrStreet);
            tvHouse = (TextView)v.findViewById(R.id.tvAdrHouse);
            tvPorch = (TextView)v.findViewById(R.id.tvAdrPorch);
            tvDoor_phone = (TextView)v.findViewById(R.id.tvAdrDoor_phone);
            tvFlat = (TextView)v.findViewById(R.id.tvAdrFlat);
            tvDelivTime = (TextView)v.findViewById(R.id.tvAdrDelivtime);

            trFIO = (TableRow)v.findViewById(R.id.trFIO);
            trTel = (TableRow)v.findViewById(R.id.trTel);
            trCountry = (TableRow)v.findViewById(R.id.trCountry);
            trState = (TableRow)v.findViewById(R.id.trState);
            trCity = (TableRow)v.findViewById(R.id.trSity);
            trIndex = (TableRow)v.findViewById(R.id.trIndex);
            trStreet = (TableRow)v.findViewById(R.id.trStreet);
            trHouse = (TableRow)v.findViewById(R.id.trHouse);
            trPorch = (TableRow)v.findViewById(R.id.trPorch);
            trDoor_phone = (TableRow)v.findViewById(R.id.trDoor_phone);
            trFlat = (TableRow)v.findViewById(R.id.trFlat);
            trDelivtime = (TableRow)v.findViewById(R.id.trDelivtime);

            ivAddressActive = (ImageView)v.findViewById(R.id.ivAddressActive);
            ivDots = (ImageView)v.findViewById(R.id.ivDots);

            // The listener is attached once per holder, not per bind, so each menu action asks
            // getAdapterPosition for the row the holder shows when clicked.
            ivDots.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    PopupMenu popupMenu = new PopupMenu(ctx, view);
                    popupMenu.inflate(R.menu.popupmenu_address_list);
                    popupMenu.setOnMenuItemClickListener(
                            new PopupMenu.OnMenuItemClickListener() {
                                public boolean onMenuItemClick(MenuItem item){
                                    switch (item.getItemId()){
                                        case R.id.item_editAddress:
                                            Intent i = new Intent(ctx, Activity_add_address.class);
                                            // The edit screen gets the list position as its "id"
                                            // extra, not a value from the row map.
                                            i.putExtra("id", getAdapterPosition() + "");
                                            ctx.startActivity(i);
                                            return true;
                                        case R.id.item_defaultAddress:
                                            new setDefaultAddress(ctx, getAdapterPosition() + "").execute("https://shop.example/API_PATH_PLACEHOLDER/");
                                            // main follows the row chosen here, and the full
                                            // refresh moves the active icon off the previous
                                            // default.
                                            main = getAdapterPosition();
                                            notifyDataSetChanged();
                                            return true;
                                        case R.id.item_delAddress:
                                            // Deletion is not done here; it waits for confirmation
                                            // in alertMessage.
                                            alertMessage(getAdapterPosition());
                                            return true;

                                        default:
                                            return false;
                                    }
                                }
                            });
                    popupMenu.show();
                }
            });
        }
    }

    /**
     * Same list object the caller passed in, not a copy, so removals in alertMessage also change
     * the caller's list.
     */
    private ArrayList<Map<String, Object>> data;
}
