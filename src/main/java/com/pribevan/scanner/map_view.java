/*
 * Shows the driver's delivery map page in a WebView and builds its URL from the login preferences
 * and the intent extras. On opening, it deletes the current customer's row from the local
 * DELIVERYDETAILS table. Leaving by Back, or by OK on a load-error dialog, goes to the delivery
 * details screen while rows remain, and to the driver main screen otherwise. On Android M and
 * later it asks for fine location and closes if that is denied. Link taps are intercepted: tel:
 * opens the dialer, the exit pages return to the main screen, and other links delete any id=
 * customer locally before loading in place.
 */
package com.pribevan.scanner;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class map_view extends Activity {
	private WebView mapView;
	/**
	 * Set to 1 by onPageStarted; onPageFinished dismisses the loading dialog only when it is 1.
	 */
	private int pageLoading;
	Button closeButton;
	String driverId, notifyValue;
	String language;
	String customerId;
	
	/**
	 * Must match the code checked in onRequestPermissionsResult.
	 */
	private final int locationRequestCode=124;
	private final int dialogCode =1;
	private final int dialogCodeAlt=2;

	/**
	 * Request the runtime location permission on Android M and later.
	 * This will show the app permission dialog to user.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestLocationPermission() {
		// toRequest gets the permission if it is not granted. toDisplay gets a label when the
		// system says no rationale is needed, and then a confirm dialog comes before the request.
		// If the permission is already granted, nothing happens.
		List<String> toDisplay = new ArrayList<>();
		List<String> toRequest = new ArrayList<>();
		if(!addMissingPermission(toRequest, Manifest.permission.ACCESS_FINE_LOCATION)) {
			toDisplay.add("Show Location");
		}
		if(toRequest.size() > 0) {
			if(toDisplay.size() > 0) {
				// shows why the permission is needed to user
				String appNeedMsg = "App need access to " + toDisplay.get(0);
				// With a single label the loop does not run, and the message stays "App need
				// access to Show Location".
				for(int i = 1; i < toDisplay.size(); i++) {
					appNeedMsg += ", " + toDisplay.get(i);
				}
				// A final copy lets the anonymous listener capture the list.
				final List<String> missingList = toRequest;
				showConfirmDialog(appNeedMsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(missingList.toArray(
								new String[missingList.size()]), locationRequestCode);
					}
				});
			} else {
				requestPermissions(toRequest.toArray(
						new String[toRequest.size()]), locationRequestCode);
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean addMissingPermission(List<String> list, String permission) {
		if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			// collect the permission that is not granted yet
			list.add(permission);
			// return FALSE if calling shouldShowRequestPermissionRationale() returns FALSE
			return shouldShowRequestPermissionRationale(permission);
		}
		return true;
	}

	/**
	 * Returns the number of rows in DELIVERYDETAILS. A failure to open is only printed, and the
	 * query still runs.
	 */
	private int countDeliveries() {
		int total=0;
		BusinessDatabase myDbHelper = BusinessDatabase.getInstance(map_view.this);
		try {

			myDbHelper.ensureDatabase();
			myDbHelper.openDatabase();
			System.out.println("database created:");
		} catch (IOException ioe) {
			System.out.println("Error in creating the database: " + ioe);
		}
		String query = "SELECT * from DELIVERYDETAILS";
		System.out.println("query val." + query);
		ArrayList<ArrayList<String>> rows = myDbHelper.queryRows(query, null);
		total= rows.size();
		System.out.println("total size is commercial: " + rows.size());
		if (rows.size() < 0) {
			total = 0;
		} else {
			total = rows.size();
		}
		myDbHelper.close();
		return total;
	}

	/**
	 * Removes every row whose CUSTOMERID equals the given id, passed as a bound parameter. Any
	 * exception is printed and swallowed, so callers never see a failure.
	 */
	private void deleteDelivery(String customerId) {

		try{
			BusinessDatabase myDbHelper = BusinessDatabase.getInstance(map_view.this);
			myDbHelper.ensureDatabase();
			myDbHelper.openDatabase();
			myDbHelper.deleteRows("DELIVERYDETAILS", "CUSTOMERID=?", new String[]{customerId});
			myDbHelper.close();
		}catch (Exception ioe) {
			System.out.println("Error in creating the database: "+ioe);
		}

	}

	/**
	 * Picks a title and message for known WebViewClient error codes; host-lookup and connect
	 * errors share the same text. A code not listed leaves message null, so no dialog appears.
	 */
	private void showLoadError(Context context, int errType){
		String title=null, message=null;
		if(errType==WebViewClient.ERROR_UNKNOWN){
			title = "Unknown Error";
			message = "Generic error";
		}
		else if(errType==WebViewClient.ERROR_HOST_LOOKUP){
			title = "Connection";
			message = "Failed to connect to the server";
		}
		else if(errType==WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME){
			title = "Auth Scheme Error";
			message = "Unsupported authentication scheme (not basic or digest)";
		}
		else if(errType==WebViewClient.ERROR_AUTHENTICATION){
			title = "Auth Error";
			message = "User authentication failed on server";
		}
		else if(errType==WebViewClient.ERROR_PROXY_AUTHENTICATION){
			title = "Proxy Auth Error";
			message = "User authentication failed on proxy";
		}
		else if(errType==WebViewClient.ERROR_CONNECT){
			title = "Connection";
			message = "Failed to connect to the server";
		}
		else if(errType==WebViewClient.ERROR_IO){
			title = "IO Error";
			message = "The server failed to communicate. Try again later.";
		}
		else if(errType==WebViewClient.ERROR_TIMEOUT){
			title = "Connection Timeout";
			message = "The server is taking too much time to communicate. Try again later.";
		}
		else if(errType==WebViewClient.ERROR_REDIRECT_LOOP){
			title = "Redirect Loop Error";
			message = "Too many redirects";
		}
		else if(errType==WebViewClient.ERROR_UNSUPPORTED_SCHEME){
			title = "URI Scheme Error";
			message = "Unsupported URI scheme";
		}
		else if(errType==WebViewClient.ERROR_FAILED_SSL_HANDSHAKE){
			title = "SSL Handshake Failed";
			message = "Failed to perform SSL handshake";
		}
		else if(errType==WebViewClient.ERROR_BAD_URL){
			title = "Malformed URL";
			message = "Check entered URL..";
		}
		else if(errType==WebViewClient.ERROR_FILE){
			title = "File";
			message = "Generic file error";
		}
		else if(errType==WebViewClient.ERROR_FILE_NOT_FOUND){
			title = "File";
			message = "File not found";
		}
		else if(errType==WebViewClient.ERROR_TOO_MANY_REQUESTS){
			title = "Too Many Requests";
			message = "Too many requests during this load";
		}
		// The dialog cannot be cancelled, so the only way out is OK, which leaves this screen the
		// same way Back does.
		if(message!=null){
			new AlertDialog.Builder(context)
					.setMessage(message)
					.setTitle(title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
														int which) {
									setResult(RESULT_CANCELED);
									int deliveryCount = countDeliveries();
									Intent intent = null;
									// With no stored deliveries, the driver main screen opens with
									// "from" = "driver"; otherwise the delivery details screen
									// opens with an empty "qrcode".
									if (deliveryCount <= 0) {
										intent = new Intent(map_view.this, driver_main_activity.class);
										intent.putExtra("from", "driver");
									} else {
										intent = new Intent(map_view.this, deliveryDetails.class);
										intent.putExtra("qrcode", "");
									}
									startActivity(intent);
									finish();
								}
							}).show();
		}
	}

	/**
	 * Cancel just dismisses the dialog, so the permission is not requested.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setNegativeButton("Cancel", null)
				.create()
				.show();
	}
	@Override
	public void onBackPressed() {

		// Replaces the default Back behaviour with the same routing as the error dialog, then
		// finishes this activity.
		int deliveryCount = countDeliveries();
		Intent intent = null;
		if (deliveryCount <= 0) {
			intent = new Intent(map_view.this, driver_main_activity.class);
			intent.putExtra("from", "driver");
		} else {
			intent = new Intent(map_view.this, deliveryDetails.class);
			intent.putExtra("qrcode", "");
		}
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_view);
		mapView=(WebView)findViewById(R.id.map);
		closeButton = (Button)findViewById(R.id.close_but);
		// Nothing in this class makes the close button visible again.
		closeButton.setVisibility(Button.GONE);

		//PREFERENCES
		SharedPreferences DriverLogin = getSharedPreferences("DriverLogin",	MODE_PRIVATE);
		// Both values default to "" when the preferences hold no login.
		driverId  = DriverLogin.getString("Driverid", "");
		language=DriverLogin.getString("language","");

		Intent intent = getIntent();
		// Missing extras are null and appear as the text "null" when concatenated into the URL.
		notifyValue = intent.getStringExtra("notify");
		customerId = intent.getStringExtra("id");

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BitmapFactory.decodeStream(getResources().openRawResource(
						R.drawable.cross));
				String title = getResources().getString(R.string.deliveryDone);
				String msg = getResources().getString(R.string.MapClose);
				// The dialog gets an id of the form "delivery#<customerId>".
				String id = "delivery#" + customerId;
				Dialog customDialog= new ConfirmDialog(map_view.this,title,msg,id);
				customDialog.show();

				customDialog.setCancelable(true);
			}
		});

		// Before M, location is granted at install, so no runtime request is made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			requestLocationPermission();
		}

		// A scale of 1 together with overview mode and a wide viewport starts the page zoomed out
		// to fit the screen width.
		mapView.setInitialScale(1);
		mapView.getSettings().setLoadWithOverviewMode(true);
		mapView.getSettings().setUseWideViewPort(true);
		mapView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mapView.setScrollbarFadingEnabled(false);
		mapView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mapView.getSettings().setBuiltInZoomControls(true);
		mapView.setWebViewClient (new MapWebViewClient());
		//allow webview to access javascript
		//allow the site to access location information and access local storage
		mapView.getSettings().setJavaScriptEnabled(true);
		mapView.getSettings().setGeolocationEnabled(true);
		mapView.setWebChromeClient(new MapChromeClient());
		mapView.getSettings().setAppCacheEnabled(true);
		mapView.getSettings().setDatabaseEnabled(true);
		mapView.getSettings().setDomStorageEnabled(true);
		mapView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());

		// Parameters are concatenated without URL encoding.
		mapView.loadUrl("https://service.example/Menu/map_deliver.php?driverID="+driverId+"&notify="+notifyValue+"&id="+customerId+"&lang="+language);
		// loadUrl is asynchronous, so the local row is deleted while the page is still loading,
		// whether or not the load succeeds.
		deleteDelivery(customerId);
	}


	public class MapWebViewClient extends WebViewClient
	{
		/**
		 * This placeholder dialog is never shown, so the first onPageStarted replaces it with a
		 * progress dialog.
		 */
		Dialog loadingDialog=new Dialog(map_view.this);
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			pageLoading=1;
			// The check avoids stacking progress dialogs when a redirect starts a new page while
			// one is still showing. After a dismiss the field is null, so the next page gets a
			// fresh dialog.
			if(loadingDialog == null || !loadingDialog.isShowing()){
				loadingDialog = ProgressDialog.show(map_view.this, "", map_view.this.getResources().getString(R.string.loading_wait_var), true, true, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				});
			}
			// The dialog is created cancelable and then locked here, so the user cannot dismiss it
			// while the page loads.
			loadingDialog.setCancelable(false);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if(pageLoading==1){
				if(loadingDialog!=null){
					loadingDialog.dismiss();
					loadingDialog=null;
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			// The WebView is hidden before the error dialog so the broken page is not shown behind
			// it.
			mapView.setVisibility(View.GONE);
			Log.i("ERROR", "GOT Page error : code : "+errorCode+" Desc : "+description);
			showLoadError(map_view.this, errorCode);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i("URL", "GOT PAGE LINK : code : "+url);
			// Returning true for every URL stops the WebView from navigating by itself; only the
			// last branch loads the URL explicitly.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				startActivity(intent);
			}
			else if(url.startsWith("https://service.example/Menu/exit.php")||url.startsWith("https://other-service.example/Menu/exit.php")){
				// The exit pages on either service host end this activity and open the driver main
				// screen.
				Intent intent=new Intent(map_view.this, driver_main_activity.class);
				startActivity(intent);
				finish();
			} else {
				System.out.println("id to delete from local1" +url);
				//delete in local database also
				if(!url.isEmpty()){


					// The text after the first "id=", up to the next '&', is taken as the id. For
					// example, "map.php?id=42&lang=en" deletes customer "42". The match is
					// case-sensitive, so "driverID=" does not split.
					String[] idParts = url.split("id=");
					// links without an id parameter have nothing to delete
					if(idParts.length > 1){
						// Keeps only the text before the next '&', so a trailing id with no other
						// parameters is used whole.
						idParts[1] = idParts[1].split("&")[0];
						System.out.println("id to delete from local1" +idParts[1]);

						// Empty ids and the value NPTU, in any case, are not deleted.
						if(!TextUtils.isEmpty(idParts[1])&&!idParts[1].equalsIgnoreCase("NPTU")){
							deleteDelivery(idParts[1]);
						}
					}

				}


				view.loadUrl(url);
			}
			return true;
		}
	}

	public class MapChromeClient extends WebChromeClient
	{
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback){
			// Location is allowed only for the service origins, and the final false means the
			// choice is not remembered, so each request asks again.
			callback.invoke(origin, isServiceOrigin(origin), false);
		}

		/**
		 * True only for an https origin whose host is one of the two service hosts, in any case.
		 * For example, an http origin on the same host gives false.
		 */
		private boolean isServiceOrigin(String origin) {
			if (origin == null) {
				return false;
			}
			Uri uri = Uri.parse(origin);
			String host = uri.getHost();
			return "https".equalsIgnoreCase(uri.getScheme()) && host != null
					&& (host.equalsIgnoreCase("service.example") || host.equalsIgnoreCase("other-service.example"));
		}



	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case locationRequestCode:
				// The map is seeded with "granted", so a result with no entries, as when the
				// request is interrupted, leaves the map open.
				Map<String, Integer> permissionResults = new HashMap<>();
				int deniedCount = 0;
				// initialize the map with the location permission
				permissionResults.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
				// fill with actual results from user
				for (int i = 0; i < permissions.length; i++) {
					// grantResults is indexed in step with permissions, so a reported result
					// overwrites the seeded value.
					permissionResults.put(permissions[i], grantResults[i]);
				}
				// get the permissions we have
				if (permissionResults.get(Manifest.permission.ACCESS_FINE_LOCATION) !=
						PackageManager.PERMISSION_GRANTED) {
					deniedCount++;
				}
				// close the map if the location permission is denied
				if (deniedCount != 0) {
					finish();
				}
				break;
			default:
				// Other request codes go to the default handling.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

}
