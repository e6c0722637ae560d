/*
 * Fills a selection dialog with crop options: each row is the platform's one-line dialog item,
 * showing the option's title with its icon, 32 dp square, to the left.
 */
package com.brasario.main.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the applications that can crop an image, each row showing the application's icon and
 * title.
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption> {

	/**
	 * Icon edge in dp.
	 */
	private static final int ICON_SIZE = 32;

	public CropOptionAdapter(Context context, ArrayList<CropOption> options) {
		super(context, android.R.layout.select_dialog_item, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		CropOption item = getItem(position);
		row.setText(item.title);
		if (item.icon != null) {
			// Pixels from dp, for example 32 × 2.0 density = 64 px; setCompoundDrawables draws
			// only within bounds already set.
			int size = (int) (ICON_SIZE * getContext().getResources().getDisplayMetrics().density);
			item.icon.setBounds(0, 0, size, size);
		}
		// A null icon also clears the icon a recycled row held before.
		row.setCompoundDrawables(item.icon, null, null, null);
		row.setCompoundDrawablePadding((int) (8 * getContext().getResources().getDisplayMetrics().density));
		return row;
	}
}
