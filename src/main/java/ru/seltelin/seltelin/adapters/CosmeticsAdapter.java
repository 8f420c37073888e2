/*
 * Renders a flat array of category rows as an indented tree for a list. getView indents each row
 * by its level and bolds rows whose enable flag is 0. isEnabled together with areAllItemsEnabled
 * makes those same rows non-clickable.
 */
package ru.seltelin.seltelin.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ru.seltelin.seltelin.R;
import ru.seltelin.seltelin.fragments.CosmeticsFragment;

/**
 * Адаптер категорий косметики: отступ строки по уровню (type), строки с enable 0 -
 * заголовки, на них нельзя нажать.
 */
public class CosmeticsAdapter extends ArrayAdapter<CosmeticsFragment.ListViewItem> {

    private CosmeticsFragment.ListViewItem[] items;
    private int textViewId;

    public CosmeticsAdapter(Context context, int textViewId, CosmeticsFragment.ListViewItem[] items) {
        // The array is kept both by the base adapter and in items. getView and isEnabled index
        // items directly.
        super(context, R.layout.item_cosmetics, textViewId, items);
        this.items = items;
        this.textViewId = textViewId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_cosmetics, parent, false);
        }
        CosmeticsFragment.ListViewItem item = items[position];
        TextView tv = (TextView) convertView.findViewById(textViewId);
        tv.setText(item.getText());
        // Отступ слева по уровню вложенности
        float density = getContext().getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        // Base padding is 16 dp plus 20 dp per level, with negative levels treated as 0. At
        // density 2 and type 2 this gives 32 + 40 * 2 = 112 px.
        tv.setPadding(pad + (int) (20 * density) * Math.max(0, item.getType()), tv.getPaddingTop(),
                tv.getPaddingRight(), tv.getPaddingBottom());
        // Недоступные строки - заголовки разделов: жирный шрифт
        tv.setTypeface(null, item.getEnable() == 0 ? Typeface.BOLD : Typeface.NORMAL);
        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows with enable 0 report false here, so the list does not deliver clicks for them.
        return items[position].getEnable() != 0;
    }
}
