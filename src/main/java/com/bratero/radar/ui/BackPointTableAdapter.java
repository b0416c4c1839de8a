/*
 * Adapts a list of BackPointBean into rows of three text cells: range, angle and elevation, each
 * converted with String.valueOf and drawn at a text size of 10. The list is kept by reference, so
 * changes its owner makes appear after notifyDataSetChanged. getView inflates a row only when no
 * recycled view is passed in, and caches the three cells in a ViewHolder stored as the view's tag.
 */
package com.bratero.radar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratero.radar.R;
import com.bratero.radar.data.BackPointBean;

import java.util.List;

public class BackPointTableAdapter extends BaseAdapter {

    public static class ViewHolder{
        public TextView value_1;
        public TextView value_2;
        public TextView value_3;
    }

    private List<BackPointBean> list;
    private LayoutInflater inflater;
    private int TEXT_SIZE = 10;

    public BackPointTableAdapter(Context context, List<BackPointBean> list){
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows instead of failing.
        return list !=null?list.size():0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item that moves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BackPointBean bean = (BackPointBean) getItem(position);
        ViewHolder holder;
        if (null == convertView){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_back_point_noise,null);
            holder.value_1 = convertView.findViewById(R.id.bp_value_1);
            holder.value_2 = convertView.findViewById(R.id.bp_value_2);
            holder.value_3 = convertView.findViewById(R.id.bp_value_3);
            convertView.setTag(holder);
        }else {
            // A recycled row carries the holder set when it was inflated, so the cell lookups are
            // not repeated.
            holder = (ViewHolder)convertView.getTag();
        }

        holder.value_1.setText(String.valueOf(bean.getRange()));
        holder.value_1.setTextSize(TEXT_SIZE);
        holder.value_2.setText(String.valueOf(bean.getAngle()));
        holder.value_2.setTextSize(TEXT_SIZE);
        holder.value_3.setText(String.valueOf(bean.getElevation()));
        holder.value_3.setTextSize(TEXT_SIZE);



        return convertView;
    }
}
