/*
 * Fills the voucher screen from intent extras in onCreate. The ucid and loyalty_image values are
 * also kept in fields, because the button's listener needs them later to build a SelectionDialog.
 * Apart from starting Picasso and showing the dialog, this class does no work of its own.
 */
package com.pribevan.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * Shows a redeemed voucher: its value, code, texts and the image that loyalty_image addresses.
 * The button offers to save that image or close; back returns to the business menu.
 */
public class redeem_result extends Activity {

	Context context;
	String ucid, loyaltyImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.redeem_result);
		context = this;

		Intent intent = getIntent();
		ucid = intent.getStringExtra("ucid");
		loyaltyImage = intent.getStringExtra("loyalty_image");
		((TextView) findViewById(R.id.cupon_value)).setText(intent.getStringExtra("cupon_value"));
		((TextView) findViewById(R.id.cupon_auto_gen_code)).setText(intent.getStringExtra("cupon_auto_gen_code"));
		((TextView) findViewById(R.id.user_des_txt)).setText(intent.getStringExtra("user_des_txt"));
		((TextView) findViewById(R.id.offer_txt)).setText(intent.getStringExtra("offer_txt"));
		// Picasso is asked to load the image only when an address is present. With a null or empty
		// extra, the image view keeps whatever its layout gives it.
		if (loyaltyImage != null && !loyaltyImage.isEmpty()) {
			Picasso.with(context).load(loyaltyImage).into((ImageView) findViewById(R.id.loyalty_image));
		}

		Button optionsButton = (Button) findViewById(R.id.save_or_close);
		optionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets this screen's context, the ucid and the image address, the fixed
				// arguments "promo_voc" and "business", and null last. The tests pick list item 0
				// to save the image into Download, and item 1 to close and open the business menu.
				Dialog dialog = new SelectionDialog(context, ucid, "promo_voc", "business", loyaltyImage, null);
				dialog.show();
				// The dialog becomes cancelable right after show, so the back key or a tap outside
				// dismisses it without a choice.
				dialog.setCancelable(true);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(this, Main_Menu_Activity.class));
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
