/*
 * Builds an untitled popup over a transparent window from the popup1 layout and fills five text
 * views: the title upper-cased, the description with three HTML entities turned back into
 * characters and made scrollable, the date, the value and the auth text. isNumeric decides whether
 * the value reads as a discount percentage or as plain text. A tap on the popup's container layout
 * dismisses the dialog.
 */
package com.pribevan.scanner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class InfoPopupDialog extends Dialog implements
		android.content.DialogInterface.OnClickListener {

	Context context;
	final RelativeLayout popupLayout;
	public InfoPopupDialog(Context context, String title, String desp, String date, String value, String auth) {

		super(context);
		this.context = context;
		Window window = this.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Must come before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.popup1);
		TextView titleText = (TextView) findViewById(R.id.tex_title);
		TextView desText = (TextView) findViewById(R.id.des_txt);
		TextView dateText = (TextView) findViewById(R.id.date_txt);
		TextView valueText = (TextView) findViewById(R.id.value_digit);
		TextView authText = (TextView) findViewById(R.id.auth);
		popupLayout = (RelativeLayout) findViewById(R.id.relaviteLayout03);
		// &amp; is replaced first, so "&amp;quot;" ends up as a plain quote.
		String description = desp.replaceAll("&amp;", "&").replaceAll("&#039;", "'").replaceAll("&quot;", "\"");
		boolean testExp = isNumeric(value);

		titleText.setText(title.toUpperCase());
		desText.setText(description);
		dateText.setText(date);
		desText.setMovementMethod(new ScrollingMovementMethod());

		// For example "15" shows " 15% " followed by the discount string and a space, while "Free"
		// shows " Free ".
		valueText.setText(" "
				+ ((testExp) ? value + "% " + context.getResources().getString(R.string.discount_txt) + " " : value + " "));
		authText.setText(" " + auth + " ");
		popupLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	@Override
	public void onClick(DialogInterface v, int but) {
		
	}
	
	/**
	 * True when Double.parseDouble accepts the whole string, so "12.5", "1e3" and "NaN" all count
	 * as numeric; a null string throws NullPointerException, which is not caught here.
	 */
	public static boolean isNumeric(String str)
	{
	  try
	  {
	    Double.parseDouble(str);
	  }
	  catch(NumberFormatException nfe)
	  {
	    return false;
	  }
	  return true;
	}
}
