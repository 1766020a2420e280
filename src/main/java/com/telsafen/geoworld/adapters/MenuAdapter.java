/*
 * Feeds the side-menu grid. Each cell takes its icon and label from the two lists at the cell's
 * position, and cells are recycled.
 */
package com.telsafen.geoworld.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsafen.geoworld.R;

import java.util.List;

/**
 * Grid cells of the side menu: the icon and the label at the same index of the two lists.
 */
public class MenuAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> menuItemTextList;
    private List<Integer> menuItemImagesList;

    /**
     * The image list must be at least as long as the label list: getCount uses the label count, so
     * a shorter image list fails in getView.
     */
    public MenuAdapter(Context mContext, List<String> menuItemTextList, List<Integer> menuItemImagesList) {
        this.mContext = mContext;
        this.menuItemTextList = menuItemTextList;
        this.menuItemImagesList = menuItemImagesList;
    }

    @Override
    public int getCount() {
        return menuItemTextList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the label itself; the item id is just the position.
        return menuItemTextList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell gets both its icon and its label set again, so nothing from its previous
        // position stays.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_menu_grid, parent, false);
        }
        ((ImageView) view.findViewById(R.id.android_gridview_image))
                .setImageResource(menuItemImagesList.get(position));
        // MenuActivity reads this label back as a String to pick the entry.
        ((TextView) view.findViewById(R.id.android_gridview_text))
                .setText(menuItemTextList.get(position));
        return view;
    }
}
