package ru.seltelin.seltelin.adapters;

import android.content.Context;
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
 * Адаптер для recyclerView в списке новостей
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {

    Context ctx;

    // конструктор класса
    public NewsAdapter(ArrayList<Map<String, Object>> myDataset, Context context) {
        data = myDataset;
        ctx = context;
    }

    // создаем новые views (вызывается layout manager-ом)
    @Override
    public NewsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // создаем новый view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_news, parent, false);
        return new ViewHolder(v);
    }


    // заменяет содержимое view (вызывается layout manager-ом)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The "image" value is passed to the shared ImageLoader as the image address. ImageLoader
        // must be initialised before binding.
        ImageLoader.getInstance().displayImage(getProduct(position, "image"), holder.image);
        // The texts are overwritten on every bind, so a reused holder never shows another item's
        // news.
        holder.tvData.setText(getProduct(position, "data"));
        holder.tvZag.setText(getProduct(position, "zag"));
        holder.tvKratko.setText(getProduct(position, "kratko"));


    }

    /**
     * Every item must hold non-null "image", "data", "zag" and "kratko" values, otherwise binding
     * throws NullPointerException.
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
        public TextView tvZag, tvKratko, tvData;
        public ImageView image;
        public ViewHolder(View v) {
            super(v);
            tvZag = (TextView)v.findViewById(R.id.tvZag);
            tvKratko = (TextView)v.findViewById(R.id.tvKratko);
            tvData = (TextView)v.findViewById(R.id.tvData);
            image = (ImageView)v.findViewById(R.id.ivImg);
        }
   }

    private ArrayList<Map<String, Object>> data;
}
