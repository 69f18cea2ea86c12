/*
 * Fills a list with one row per record, taking every displayed value from parallel string arrays
 * at the row's position, so each array needs an entry for every position below records.size().
 * Rows are grouped by an AlphabetSectionIndexer built on the date strings, and bindSectionHeader
 * uses it to show a header on a section's first row. Inflated rows keep their looked-up views in a
 * RowHolder stored as the view's tag, so recycled rows skip the lookups.
 */
package com.pribevan.scanner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class BusinessListAdapter extends BaseAdapter {

	/**
	 * Shared by all getView calls and reset at the start of each one.
	 */
	RowHolder holder;
	Context context;
	private ArrayList<HashMap<String, Object>> records;
	private String[] codes, businessNames, businessTypes, dates, genders;
	private String[] sectionKeys;
	public SectionIndexer sectionIndexer;

	public BusinessListAdapter(Context context, String[] codes, String[] names,
			String[] genders, String[] values, String[] types, String[] date,
			ArrayList<HashMap<String, Object>> records) {

		this.context = context;
		this.records = records;

		this.codes = codes;
		this.businessNames = names;
		this.genders = genders;
		dates = date;
		// The same array serves as shown dates and as section keys, so sections follow the date
		// strings.
		sectionKeys = date;
		this.businessTypes = types;
		sectionIndexer = new AlphabetSectionIndexer(dates, sectionKeys);

	}

	private void bindSectionHeader(View convertView, int position) {

		TextView headerTextview = (TextView) convertView
				.findViewById(R.id.header_text3);
		View dividerView = convertView.findViewById(R.id.list_divider);

		int section = getSectionIndex(position);

		// A header appears only on the row where its section begins, e.g. position 5 when that
		// section starts at 5.
		if (getPositionForLetter(section) == position) {

			String letter = (String) sectionIndexer.getSections()[section];

			headerTextview.setText(letter);

			headerTextview.setVisibility(View.VISIBLE);
			dividerView.setVisibility(View.GONE);

		} else {
			headerTextview.setVisibility(View.GONE);
			dividerView.setVisibility(View.VISIBLE);
		}

		// This check sets the divider's final state whatever the branch above chose: hidden only
		// on a section's last row, one before the next section's first row; if the next section
		// starts at 9, row 8 has no divider.
		if ((getPositionForLetter(section + 1) - 1) == position) {
			dividerView.setVisibility(View.GONE);
		} else {

			dividerView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns -1 without an indexer; otherwise the first row of the section, from the indexer.
	 */
	public int getPositionForLetter(int section) {

		if (sectionIndexer == null)
			return -1;

		return sectionIndexer.getPositionForSection(section);
	}

	public int getSectionIndex(int position) {

		if (sectionIndexer == null)
			return -1;

		return sectionIndexer.getSectionForPosition(position);
	}

	@Override
	public int getCount() {

		return records.size();
	}

	@Override
	public Object getItem(int position) {

		return records.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		holder = null;

		// New rows are inflated and their views cached in a holder; recycled rows take the holder
		// back from the tag.
		if (convertView == null) {

			convertView = ((Activity) context).getLayoutInflater().inflate(
					R.layout.loyalty_test_layout, parent, false);

			holder = new RowHolder();
			holder.rowLayout = (RelativeLayout) convertView
					.findViewById(R.id.relative);
			holder.tvText = (TextView) convertView.findViewById(R.id.tv);
			holder.businessNameView = (TextView) convertView
					.findViewById(R.id.business_name);
			holder.businessTypeView = (TextView) convertView
					.findViewById(R.id.business_type);
			holder.dateView = (TextView) convertView.findViewById(R.id.date);
			holder.genderIcon = (ImageView) convertView
					.findViewById(R.id.company_img);

			convertView.setTag(holder);
		}

		else {
			holder = (RowHolder) convertView.getTag();
		}

		bindSectionHeader(convertView, position);

		// "&amp;" is decoded before any leftover "amp;" is removed: "Tom &amp; Jerry" becomes "Tom
		// & Jerry".
		String brandName = businessNames[position]
				.replaceAll("&amp;", "&")
				.replaceAll("&quot;", "\"")
				.replaceAll("amp;", "")

				.replaceAll("&#039;", "'");

		holder.businessNameView.setText(brandName);

		// Decodes the same three entities as the name, but without dropping a leftover amp;.
		String businessType = businessTypes[position].replaceAll("&amp;", "&")
				.replaceAll("&#039;", "'").replaceAll("&quot;", "\"");

		holder.businessTypeView.setText(businessType);

		holder.dateView.setText(dates[position]);

		// Only the exact, case-sensitive value Female gets the blue text and female icon; any
		// other value gets the red text and male icon.
		if (genders[position].equals("Female")) {
			holder.businessNameView.setTextColor((Color.parseColor("#5db2ed")));
			holder.genderIcon.setImageResource(R.drawable.female);

		} else {
			holder.businessNameView.setTextColor((Color.parseColor("#db7373")));
			holder.genderIcon.setImageResource(R.drawable.male);

		}

		return convertView;
	}

	class RowHolder {
		RelativeLayout rowLayout;
		TextView tvText, businessNameView, businessTypeView, dateView;
		ImageView genderIcon;
	}
}
