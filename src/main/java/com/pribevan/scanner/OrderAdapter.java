/*
 * Binds Bill records to list rows: for each position it inflates the row layout, reads the bill's
 * business name, order id, time, currency, price and status, and fills four text views. The status
 * and price are coloured according to the status.
 */
package com.pribevan.scanner;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class OrderAdapter extends ArrayAdapter<Bill>{
	
	Context context;
	int layoutResourceId;
	List<Bill>items;
	
	public OrderAdapter(Context context, int layoutResourceId,
			List<Bill> items) {
		super(context, layoutResourceId, items);
		this.context = context;
		this.layoutResourceId=layoutResourceId;
		this.items = items;
	}
	
	/*
	 * Returns the view resource for placing every elements.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		LayoutInflater inflater = LayoutInflater.from(context);
		// A fresh row is inflated on every call and convertView is never reused, so no value from
		// an earlier bill can carry over into this row.
		View view = inflater.inflate(layoutResourceId, null,false);
		final TextView businessNameTextView = (TextView)view.findViewById(R.id.business_name);
		final TextView priceTextView = (TextView)view.findViewById(R.id.price);
		// The view with id date shows the order id and time together, not a date alone.
		final TextView orderidTextView =(TextView)view.findViewById(R.id.date);
		TextView statusTextView = (TextView)view.findViewById(R.id.status);
		Bill newOrder = items.get(position);
		String businessName = newOrder.getBusinessName();
		String orderid =newOrder.getOrderId();
		String orderTime =newOrder.getOrderTime();
		String currency =newOrder.getCurrency();
		String price = newOrder.getPrice();
		String cur =null;
		
        // Any currency other than "euro" (case ignored) gets the pound sign. For example, currency
        // "EUR" with price "12.50" gives "£12.50", while "Euro" gives "€12.50". A null currency
        // throws here.
        if(currency.equalsIgnoreCase("euro")){
        	cur ="\u20AC";
        }else{
        	
        	cur = "\u00A3";
        }
        price=cur+price;
		businessNameTextView.setText(businessName);
		
        // "Failed" and "Active" are matched ignoring case, and every other status, including an
        // unknown one, is shown as success. The status text and the price always get the same
        // colour.
        if(newOrder.getStatus().equalsIgnoreCase("Failed")){
        	statusTextView.setTextColor(Color.parseColor("#FF5733"));
    		priceTextView.setTextColor(Color.parseColor("#FF5733"));
            statusTextView.setText(context.getResources().getString(R.string.fail));
    	}else if(newOrder.getStatus().equalsIgnoreCase("Active")){
    		statusTextView.setTextColor(Color.parseColor("#039efc"));
    		priceTextView.setTextColor(Color.parseColor("#039efc"));
    		statusTextView.setText(context.getResources().getString(R.string.active));
    	}else{
    		statusTextView.setTextColor(Color.parseColor("#03fc0e"));
    		priceTextView.setTextColor(Color.parseColor("#03fc0e"));
    		statusTextView.setText(context.getResources().getString(R.string.success));
    	}
        
		// Produces a line such as "<orderid label>: 42    10:15", with four spaces before the
		// time.
		orderidTextView.setText(context.getResources().getString(R.string.orderid)+": "+orderid+"    "+orderTime);
		priceTextView.setText(price);
		return view;
		
	}

}
