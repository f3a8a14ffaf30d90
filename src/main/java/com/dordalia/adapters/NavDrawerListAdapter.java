/*
 * Adapts side-menu entries to a ListView using the platform's single-line activated row, changing
 * only the row text so each row shows the entry's title.
 */
package com.dordalia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dordalia.bean.NavDrawerItem;

import java.util.ArrayList;

/**
 * The side menu's adapter: a row per item, showing its title.
 */
public class NavDrawerListAdapter extends ArrayAdapter<NavDrawerItem> {

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems) {
		super(context, android.R.layout.simple_list_item_activated_1, navDrawerItems);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The platform row layout's root is a lone TextView, so the cast holds; the base class
		// recycles convertView and fills it from the item's toString(), which the next line
		// overwrites with the title.
		TextView row = (TextView) super.getView(position, convertView, parent);
		row.setText(getItem(position).getTitle());
		return row;
	}
}
