/*
 * Shows label strings one per row in the platform's plain single-line layout, so row position i
 * shows the i-th label of the given list.
 */
package com.dordalia.adapters;

import android.support.v4.app.FragmentActivity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * The PDF list's adapter: a row per label; getItem gives the label.
 */
public class PDFListAdapter extends ArrayAdapter<String> {

	public PDFListAdapter(FragmentActivity context, ArrayList<String> labels) {
		super(context, android.R.layout.simple_list_item_1, labels);
	}
}
