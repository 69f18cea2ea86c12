/*
 * Builds list rows whose count comes from the items list, while every displayed field comes from
 * parallel arrays indexed by row position, so each array must be at least as long as that list.
 * Rows are grouped by an AlphabetSectionIndexer built from the sections array. Each row shows a
 * header only when it is the first row of its section. Inflated rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package com.pribevan.scanner;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ResultListAdapter extends BaseAdapter {
	Context context;
	private String[] companyIds;
	private String[] businessNames;
	private String[] businessTypes;
	private ArrayList<HashMap<String, Object>> items;
	private String[] genders;
	private String[] dates;
	private String[] cupon_codes;
	public SectionIndexer sectionIndexer;
	private String[] sections;
	
	public ResultListAdapter(Context context, String[] company_ids, String[] cupon_codes,  String[] businessNamesArgument, String[] genders, String[] dates,String[] sections, ArrayList<HashMap<String, Object>> list, String[] businessTypes){
		this.context = context;
		this.items = list;
		this.companyIds = company_ids;
		this.cupon_codes = cupon_codes;
		this.businessNames = businessNamesArgument;
		this.genders = genders;
		this.dates = dates;		
		this.sections=sections;
		this.businessTypes = businessTypes;
		
		sectionIndexer = new AlphabetSectionIndexer(sections, sections);
	
	}

	public int getCount() {
		return items.size();
		
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	/**
	 * This field is shared across calls and reset by every getView, so it holds only the holder of
	 * the row currently being bound.
	 */
	ViewHolder holder;	
	
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		holder = null;
		if (convertView == null) 
		{
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(R.layout.loyalty_test_layout, parent, false);
			
			holder = new ViewHolder();

			holder.container = (RelativeLayout)convertView.findViewById(R.id.relative);
			holder.textView = (TextView) convertView.findViewById(R.id.tv);
			holder.nameText = (TextView) convertView.findViewById(R.id.business_name);
			holder.typeText = (TextView) convertView.findViewById(R.id.business_type);
			holder.dateText = (TextView) convertView.findViewById(R.id.date);
			holder.logoImage = (ImageView) convertView.findViewById(R.id.company_img);
			convertView.setTag(holder);
		
		}
		else
		{
			// A recycled view already carries its holder, so the findViewById lookups are skipped.
			holder = (ViewHolder) convertView.getTag();
		}
		
		bindSectionHeader(convertView, position);
		
		// "&amp;" is replaced first, so "&amp;quot;" becomes "&quot;" and then a quote.
		// Double-escaped "&amp;amp;" first becomes "&amp;", and the "amp;" pass then reduces it to
		// "&".
		String name = businessNames[position].replaceAll("&amp;", "&").replaceAll("&quot;", "\"").replaceAll("amp;", "").replaceAll("&#039;", "'");
		holder.nameText.setText(name);
		
		name = businessTypes[position].replaceAll("&amp;", "&").replaceAll("&#039;", "'").replaceAll("&quot;", "\"");
		holder.typeText.setText(name);
		
		String date = dates[position];
		holder.dateText.setText(date);

		// Any value other than exactly "Female", including a different letter case, gets the male
		// color and icon.
		if (genders[position].equals("Female")) {
			holder.nameText.setTextColor(Color.parseColor("#5db2ed"));
			holder.logoImage.setImageResource(R.drawable.female);
		} else {
			holder.nameText.setTextColor(Color.parseColor("#db7373"));
			holder.logoImage.setImageResource(R.drawable.male);
		}
		
		return convertView;
	}
	
	class ViewHolder 
	{
		RelativeLayout container;
		TextView textView,nameText,dateText,typeText;
		ImageView logoImage;
	}
	private void bindSectionHeader(View itemView, int position) 
	{

		final TextView headerText = (TextView) itemView.findViewById(R.id.header_text3);
		final View dividerLine = itemView.findViewById(R.id.list_divider);
		// For example, if sections start at positions 0 and 3, row 2 is in section 0 and
		// getPositionForLetter(1) - 1 equals 2, so row 2 hides its divider and row 3 shows the
		// next header.
		final int section = getSectionIndex(position);
	      // For the first item in each section, show header and hide divider
		
		if (getPositionForLetter(section) == position) 
		{
			
			headerText.setText((String) sectionIndexer.getSections()[section]);
			headerText.setVisibility(View.VISIBLE);
			dividerLine.setVisibility(View.GONE);
		}
		else
		{
			headerText.setVisibility(View.GONE);
			dividerLine.setVisibility(View.VISIBLE);
		}
		
		// Hide dividerLine if last item in section
		if (getPositionForLetter(section+1)-1 == position)
		{
			// This second check sets the divider on every row, so it overrides the divider
			// visibility chosen in the header branch above.
			dividerLine.setVisibility(View.GONE);
		}
		else 
		{
			dividerLine.setVisibility(View.VISIBLE);
		}
	}
	/**
	  * Returns the position of the first item of the section, from the section indexer. Returns -1
	  * if there is no section indexer.
	  */
	public int getPositionForLetter(int section)
	{
		// Without an indexer, both helpers return -1, which never equals a position, so every
		// header is hidden.
		int pos = -1;
		
		if (sectionIndexer == null) return pos;
	   
	    pos = sectionIndexer.getPositionForSection(section); 
		return pos;
	}
	public int getSectionIndex(int position)
	{
		int res = -1;
		
		if (sectionIndexer == null) return res;
		
		res = sectionIndexer.getSectionForPosition(position);
		
		return res;
		
	}
	
	
}
