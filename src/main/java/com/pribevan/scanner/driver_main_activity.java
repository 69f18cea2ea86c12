/*
 * Serves as the driver's home screen: it applies the locale, shows the driver name saved under
 * DriverLogin, asks for camera, phone and location permissions, and wires four buttons. Scan
 * counts the rows of DELIVERYDETAILS through the shared BusinessDatabase and opens deliveryDetails
 * when any exist, otherwise the CaptureActivity scanner. Manual and history open their screens,
 * and sign-out shows a confirmation dialog. Every navigation finishes this activity, as does the
 * back key.
 */
package com.pribevan.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.ArrayList;

public class driver_main_activity extends Activity {
	Context context;
	TextView busNameView;
	Button scanButton, manualButton, historyButton, signOutButton;
	String driverId, driverName, placeholder = "";
	/**
	 * Static and public, so the scanner intent built on the last scan tap stays reachable from
	 * other classes.
	 */
	public static Intent captureIntent;
	Resources resources;

	/**
	 * Copies the database from assets if needed, opens it, fetches every DELIVERYDETAILS row and
	 * returns how many came back; an IOException is only printed and the query still runs.
	 */
	private int countDeliveries() {
		BusinessDatabase db = BusinessDatabase.getInstance(this);
		try {
			db.ensureDatabase();
			db.openDatabase();
			System.out.println("database created:");
		} catch (IOException e) {
			System.out.println("Error in creating the database: " + e);
		}
		String sql = "SELECT * from DELIVERYDETAILS";

		System.out.println("query val." + sql);
		ArrayList<ArrayList<String>> result = db.queryRows(sql, null);
		System.out.println("total size is commercial: " + result.size());

		int count = result.size();
		if (count < 0)
			count = 0;

		// Closes the shared connection, so each call opens it again through openDatabase.
		db.close();

		return count;

	}

	private void requestAppPermissions(String[] permissions, int permissionCode) {
		ActivityCompat.requestPermissions(this, permissions, permissionCode);
	}

	private void requestRequiredPermissions() {
		int cameraResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		int locationResult = ContextCompat.checkSelfPermission(this,
				Manifest.permission.ACCESS_FINE_LOCATION);
		int phoneResult = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE);

		// PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is non-zero when any
		// check failed: granted camera, denied location and granted phone give 0 + -1 + 0 = -1.
		if (cameraResult + locationResult + phoneResult != PackageManager.PERMISSION_GRANTED) {

			// The request goes out only when none of the three permissions calls for a rationale;
			// if any does, nothing is requested.
			if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
					&& !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)
					&& !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE)) {

				String[] permissions = { Manifest.permission.CAMERA,
						Manifest.permission.CALL_PHONE,
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_COARSE_LOCATION };

				requestAppPermissions(permissions, 100);
			}

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The toast reflects only grantResults[0], the camera result, since camera is first in the
		// requested array.
		if (requestCode == 100) {
			String message = "Permission Denied!";
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				message = "Permission Granted!";
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		resources = getResources();

		new LocaleHelper().applyLocale(resources, context);

		setContentView(R.layout.driver_menu_screen);
		busNameView = (TextView) findViewById(R.id.bus_name);
		scanButton = (Button) findViewById(R.id.scan);
		manualButton = (Button) findViewById(R.id.manual);
		historyButton = (Button) findViewById(R.id.history);
		signOutButton = (Button) findViewById(R.id.signout);
		ImageButton languageUpdate = (ImageButton) findViewById(R.id.menu);
		languageUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Opens the SelectionDialog with the strings language and driver, leaving the
				// other arguments null.
				Dialog ld = new SelectionDialog(context, null, "language",
						"driver", null, null);
				ld.show();
				ld.setCancelable(true);
			}
		});

		SharedPreferences login = getSharedPreferences("DriverLogin",
				Context.MODE_PRIVATE);
		driverId = login.getString("Driverid", "");
		driverName = login.getString("Drivername", "");
		requestRequiredPermissions();

		// Missing preferences come back as empty strings, so a blank name leaves the layout's own
		// text in place.
		if (driverName != null && !driverName.trim().equalsIgnoreCase(""))
			busNameView.setText(driverName);

		scanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The printed call also opens, queries and closes the database, so each tap counts
				// the rows twice.
				System.out.println("count driver" + countDeliveries());
				int count = countDeliveries();
				if (count > 0) {
					Intent intent = new Intent(context, deliveryDetails.class);
					intent.putExtra("qrcode", "");
					startActivity(intent);
					finish();
				} else {
					captureIntent = new Intent(context, CaptureActivity.class);
					// Tags the scanner launch with from=driver.
					captureIntent.putExtra("from", "driver");
					((Activity) context).startActivity(captureIntent);
					((Activity) context).finish();
				}
			}

		});

		manualButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(driver_main_activity.this,
						deliverymanual.class);
				startActivity(intent);
				finish();
			}
		});

		historyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(driver_main_activity.this,
						bill_history.class);
				startActivity(intent);
				finish();

			}
		});

		signOutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.cross);
				String title = resources.getString(R.string.sign_out_title);
				String message = resources.getString(R.string.sign_out_message);
				Dialog md = new ConfirmDialog(context, title, message,
						"sign_out");
				md.show();
				md.setCancelable(true);

			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity and consumes the key; other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
