/*
 * Renders the UCID extra as a QR code bitmap of about QR_SIZE pixels and shows it beside the same
 * text. The back key opens the business menu and finishes this screen.
 */
package com.pribevan.scanner.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pribevan.scanner.Main_Menu_Activity;
import com.pribevan.scanner.R;

/**
 * Shows the business UCID as a QR code, and as text, for a customer to scan.
 */
public class Stamp_qr extends Activity {

	private static final int QR_SIZE = 480;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stamp_qr);

		String ucid = getIntent().getStringExtra("UCID");
		((TextView) findViewById(R.id.ucid_text)).setText(ucid);
		try {
			// The writer can return a matrix larger than requested, so the pixel array follows the
			// matrix's own width and height, not QR_SIZE.
			BitMatrix matrix = new QRCodeWriter().encode(ucid, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Pixels are stored row by row at index y*width+x, which matches the stride of
					// width passed to setPixels below. Set modules become black and all others
					// white.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			((ImageView) findViewById(R.id.qr_image)).setImageBitmap(bitmap);
		} catch (WriterException e) {
			// When encoding throws WriterException, the image stays unset and only the text is
			// shown.
			Log.e("Stamp_qr", "QR code not made: " + e);
		}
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
