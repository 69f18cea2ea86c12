/*
 * Feeds a ListView of option rows. The row count comes from items, but the text comes from labels
 * at the same position, so labels needs an entry for every index below items.size(). Rows are
 * recycled through a ViewHolder kept in each view's tag, and every label uses the Roboto Light
 * font loaded once in the constructor. A tick shows only on the row at selectedPosition, which
 * starts at 0.
 */
package com.pribevan.scanner;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class OptionAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<HashMap<String, Object>> items;
	private String labels[];
	private int selectedPosition;
	Context context;
	Typeface typeface;

	public OptionAdapter(Context context, String labels[],
			ArrayList<HashMap<String, Object>> items) {

		inflater = LayoutInflater.from(context);
		this.items = items;
		this.labels = labels;
		this.context = context;
		typeface = Typeface.createFromAsset(context.getAssets(),
				"fonts/" + "Roboto_Light" + ".ttf");
	}

	/**
	 * Only stores the index; the tick moves when the list next redraws its rows.
	 */
	public void setSelectedPosition(int pos) {
		selectedPosition = pos;
	}

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public Object getItem(int position) {

		return items.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		try {

			ViewHolder holder;

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.popup_listadp, null);
				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.tv);
				holder.tick = (ImageView) convertView
						.findViewById(R.id.show_tick);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String lab = labels[position];

			holder.label.setTypeface(typeface);
			holder.label.setText(lab);

			// Both branches are needed because a recycled row may still show the previous tick;
			// INVISIBLE keeps the tick's space in the row.
			if (position == selectedPosition) {

				holder.tick.setVisibility(View.VISIBLE);

			} else {
				holder.tick.setVisibility(View.INVISIBLE);
			}
			return convertView;

		} catch (Exception e) {
			Log.e("Error", e.toString());
			return null;
		}
	}

	private class ViewHolder {

		TextView label;
		ImageView tick;
	}

}
