/*
 * Binds NoiseItem objects to list rows using the same recycling pattern as the other table
 * adapters here. A row is inflated only when no convertView is passed, and its cells are looked up
 * once and cached in a ViewHolder stored as the view's tag. Later calls fetch that holder back.
 * Every bind rewrites all eight texts and sizes, so a recycled row keeps nothing from the item it
 * showed before.
 */
package com.bratero.radar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratero.radar.R;
import com.bratero.radar.ui.model.NoiseItem;

import java.util.List;

/**
 * One row of eight text cells per NoiseItem, filled from getValue1 to getValue8 in order. The list
 * is kept by reference, so callers update it and then call notifyDataSetChanged.
 */
public class NoiseTableAdapter extends BaseAdapter {

    public static class ViewHolder{
        public TextView value_1;
        public TextView value_2;
        public TextView value_3;
        public TextView value_4;
        public TextView value_5;
        public TextView value_6;
        public TextView value_7;
        public TextView value_8;
    }

    private List<NoiseItem> list;
    private LayoutInflater inflater;
    private int TEXT_SIZE = 10;

    public NoiseTableAdapter(Context context, List<NoiseItem> list){
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so an adapter built before any data exists shows an empty
        // table.
        return list !=null?list.size():0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so different items that take the same position over time share an id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoiseItem item = (NoiseItem) getItem(position);
        ViewHolder holder;
        if (null == convertView){
            holder = new ViewHolder();
            // The row layout must define value_1 to value_8; findViewById returns null for any
            // missing id, and the first setText on that cell would throw.
            convertView = inflater.inflate(R.layout.list_item_noise,null);
            holder.value_1 = convertView.findViewById(R.id.value_1);
            holder.value_2 = convertView.findViewById(R.id.value_2);
            holder.value_3 = convertView.findViewById(R.id.value_3);
            holder.value_4 = convertView.findViewById(R.id.value_4);
            holder.value_5 = convertView.findViewById(R.id.value_5);
            holder.value_6 = convertView.findViewById(R.id.value_6);
            holder.value_7 = convertView.findViewById(R.id.value_7);
            holder.value_8 = convertView.findViewById(R.id.value_8);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.value_1.setText(item.getValue1());
        // setTextSize with one argument takes scaled pixels, so 10 here means 10sp and follows the
        // user's font scale.
        holder.value_1.setTextSize(TEXT_SIZE);
        holder.value_2.setText(item.getValue2());
        holder.value_2.setTextSize(TEXT_SIZE);
        holder.value_3.setText(item.getValue3());
        holder.value_3.setTextSize(TEXT_SIZE);

        holder.value_4.setText(item.getValue4());
        holder.value_4.setTextSize(TEXT_SIZE);
        holder.value_5.setText(item.getValue5());
        holder.value_5.setTextSize(TEXT_SIZE);
        holder.value_6.setText(item.getValue6());
        holder.value_6.setTextSize(TEXT_SIZE);
        holder.value_7.setText(item.getValue7());
        holder.value_7.setTextSize(TEXT_SIZE);
        holder.value_8.setText(item.getValue8());
        holder.value_8.setTextSize(TEXT_SIZE);

        return convertView;
    }
}
