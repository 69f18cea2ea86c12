/*
 * Shows delivery orders as list rows and wires up each row's call, accept and remove actions.
 * getView inflates a new row on every call from the given layout and fills it from the BillItem at
 * that position. It then attaches click listeners that capture that item. The listeners cast the
 * context to Activity, so the adapter must be built with an Activity context.
 */
package com.pribevan.scanner;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

public class OrderAdapter2 extends ArrayAdapter<BillItem>{

	Context context;
	int layoutId;
	List<BillItem> orders;

	public OrderAdapter2(Context context, int layoutId, List<BillItem> objects) {
		super(context, layoutId, objects);

		this.context = context;
		this.layoutId = layoutId;
		this.orders= objects;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(layoutId, null, false);	

		final BillItem item = orders.get(position); 
		TextView paymentType = (TextView) view.findViewById(R.id.paymentType);
		ImageView paymentTypeIcon = (ImageView) view.findViewById(R.id.payImg);
		TextView orderID = (TextView) view.findViewById(R.id.orderID);
		TextView deliveryAddress = (TextView) view.findViewById(R.id.deliveryAddress);
		TextView price = (TextView) view.findViewById(R.id.price);
		TextView accept = (TextView) view.findViewById(R.id.accept);
		TextView showinfo = (TextView) view.findViewById(R.id.showinfo);

		ImageView telephone= (ImageView) view.findViewById(R.id.telephone);
		Button remove = (Button)view.findViewById(R.id.button); 

		showinfo.setText(item.getCustomerName());
		// Only a payment status equal to "Cash on Delivery", ignoring case, gets the orange cash
		// icon. Every other status is shown as paid, in green.
		if(item.getPaymentStatus().equalsIgnoreCase("Cash on Delivery")){ 
			paymentTypeIcon.setImageDrawable(context.getDrawable(R.drawable.cash));
			paymentType.setTextColor(Color.parseColor("#e97f18"));
			paymentType.setText(context.getResources().getString(R.string.cash_on_delivery));
		}else{
			paymentTypeIcon.setImageDrawable(context.getDrawable(R.drawable.paid));
			paymentType.setTextColor(Color.parseColor("#12cd58"));
			paymentType.setText(context.getResources().getString(R.string.paided ));
		}
		// Pounds are the default, and only a currency of "euro" switches to the euro sign.
		String currencySymbol ="£"; 
		if(item.getCurrency().equalsIgnoreCase("euro")){
			currencySymbol ="€";
		}
		orderID.setText(item.getOrderNo());
		deliveryAddress.setText(item.getAddress());
		// For example, delivery time 20, distance 3.5 and total 12.50 in euro show "20MIN. -
		// 3.5KM" on one line and "€12.50" on the next.
		price.setText(item.getDeliveryTime()+"MIN. - "+item.getDistance()+"KM \n"+currencySymbol+item.getTotalPrice());

		telephone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) { 
				System.out.println("telephone call"+item.getTelephone());
				int checkCallPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE);
				// Without CALL_PHONE, the tap only requests the permission (request code 1) and
				// places no call, so the user must tap again after granting it.
				if(checkCallPermission!=PackageManager.PERMISSION_GRANTED){
					androidx.core.app.ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CALL_PHONE}, 1);
				}else
				{  
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel://"+item.getTelephone()));
					context.startActivity(intent);
				}
			}
		});

		accept.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) { 
				// Opens the map screen for this customer and finishes the current activity, so
				// Back does not return to this list.
				Intent intent = new Intent(context,map_view.class);  
				intent.putExtra("notify","yes");
				intent.putExtra("id",item.getCustomerId());
				context.startActivity(intent);
				((Activity) context).finish();
			}
		});

		remove.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View arg0) { 
				String message1 =context.getResources().getString(R.string.deliverytite);
				String message2 =context.getResources().getString(R.string.deliveryremove);
				// The confirm dialog gets a command string such as "remove order ~/42" for
				// customer id 42.
				String msg = "remove order ~/"+item.getCustomerId();
				Dialog dialog = new ConfirmDialog(context, message1, message2,msg);
				dialog.show();
				dialog.setCancelable(true); 
			}
		});

		return view;
	}

}
