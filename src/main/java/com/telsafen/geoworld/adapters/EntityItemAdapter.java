/*
 * Adapts a list of strings for a list view, recycling row views and setting only their text.
 */
package com.telsafen.geoworld.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telsafen.geoworld.R;

import java.util.ArrayList;

/**
 * Rows of names, each in a TextView of id fullName. getItem returns the row view of the position,
 * which ContactSearchActivity reads the name from.
 */
public class EntityItemAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<String> items;

    public EntityItemAdapter(Context mContext, ArrayList<String> items) {
        this.mContext = mContext;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Inflates a new row on every call, since no view is passed to reuse. With a null parent,
        // the layout parameters of the row's root are dropped.
        return getView(position, null, null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its layout; only the name is set again, from the position.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_entity, parent, false);
        }
        ((TextView) view.findViewById(R.id.fullName)).setText(items.get(position));
        return view;
    }
}
