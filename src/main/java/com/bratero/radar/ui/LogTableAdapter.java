/*
 * Adapts LogItem objects into log rows of time, user, operation, device and detail text. Each row
 * is inflated once, and its six views are cached in a ViewHolder kept as the view's tag. The text
 * size of 15 is applied only at that point, because reused rows already carry it. On every bind
 * the three fixed fields are refilled, and the detail and device parts are shown or hidden for
 * each item.
 */
package com.bratero.radar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratero.radar.R;
import com.bratero.radar.ui.model.LogItem;

import java.util.List;

public class LogTableAdapter extends BaseAdapter {

    public static class ViewHolder{
        public TextView logTime;
        public TextView logUser;
        public TextView logOpera;
        public TextView logDev;
        public TextView logDetial;
        public TextView devLabel;
    }

    private List<LogItem> list;
    private LayoutInflater inflater;
    private int TEXT_SIZE = 15;

    public LogTableAdapter(Context context, List<LogItem> list){
        this.list = list;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list !=null?list.size():0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogItem logItem = (LogItem) getItem(position);
        ViewHolder holder;
        if (null == convertView){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_item_log,null);
            holder.logTime = convertView.findViewById(R.id.log_time);
            holder.logUser = convertView.findViewById(R.id.log_user);
            holder.logOpera = convertView.findViewById(R.id.log_opera);
            holder.logDev = convertView.findViewById(R.id.log_dev);
            holder.logDetial = convertView.findViewById(R.id.log_detial);
            holder.devLabel = convertView.findViewById(R.id.dev_label);

            // Size is set only here, at inflation; devLabel keeps its layout size because it is
            // not included.
            holder.logTime.setTextSize(TEXT_SIZE);
            holder.logUser.setTextSize(TEXT_SIZE);
            holder.logOpera.setTextSize(TEXT_SIZE);
            holder.logDev.setTextSize(TEXT_SIZE);
            holder.logDetial.setTextSize(TEXT_SIZE);
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.logTime.setText(logItem.getTime());
        holder.logUser.setText(logItem.getUser());
        holder.logOpera.setText(logItem.getOpera());

        // Visibility is set in both branches because a recycled row may still show the previous
        // item's detail; the text is set only when the detail is shown.
        if (logItem.showDetial()) {
            holder.logDetial.setVisibility(View.VISIBLE);
            holder.logDetial.setText(logItem.getDetial());
        }else{
            holder.logDetial.setVisibility(View.GONE);
        }

        // The device value and its label are toggled together, so the label is hidden whenever the
        // value is.
        if (logItem.showDev()) {
            holder.logDev.setVisibility(View.VISIBLE);
            holder.devLabel.setVisibility(View.VISIBLE);
            holder.logDev.setText(logItem.getDev());
        }else{
            holder.logDev.setVisibility(View.GONE);
            holder.devLabel.setVisibility(View.GONE);
        }

        return convertView;
    }
}
