/*
 * Feeds the widget gallery RecyclerView. setListData replaces the whole list and redraws it,
 * onCreateViewHolder inflates item_widget_gallery, and onBindViewHolder fills in the name and sets
 * a tap that opens the market page for the widget's package. The list starts empty, so the gallery
 * shows no items until setListData runs.
 */
package com.brinedor.weather.widget.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The widget gallery of MainActivity: each item shows a widget's name, and a tap opens its market
 * page. MainActivity's span lookup reads the main-app flag that it is built with.
 */
public class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.ViewHolder> {
    private final Context context;
    private List<WidgetsBean> widgets = new ArrayList<>();

    public WidgetAdapter(Context context, boolean mainAppInstalled) {
        this.context = context;
    }

    public void setListData(List<WidgetsBean> widgets) {
        // The caller's list is stored by reference, and notifyDataSetChanged then rebinds every
        // visible item against it.
        this.widgets = widgets;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_widget_gallery, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        WidgetsBean bean = widgets.get(position);
        holder.name.setText(bean.getName());
        // The lambda captures the bean for this position, so when a recycled holder is rebound its
        // listener is replaced and points at the right package.
        holder.itemView.setOnClickListener(view ->
                AppUtils.openMarketUri(context, "market://details?id=" + bean.getPackageX()));
    }

    @Override
    public int getItemCount() {
        return widgets.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            // The view lookup happens once per holder, not on every bind.
            name = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }
}
