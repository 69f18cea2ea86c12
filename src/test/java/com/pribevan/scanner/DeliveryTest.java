/*
 * Tests the driver side without the service: the manual order-code form, the list of stored
 * deliveries, and the map_view WebView page. Tests store a logged-in driver and DELIVERYDETAILS
 * rows through AppTestSupport, then build screens directly or follow started intents. They inspect
 * adapter rows, dialogs, started intents and the table afterwards. The map tests call the
 * WebView's clients directly to feed in links, load errors and location prompts as a page would.
 */
package com.pribevan.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The driver's order code form, the list of stored deliveries and the map page, without the service.
 */
public class DeliveryTest extends AppTestSupport {

	/**
	 * The stored driver makes the launcher open the driver menu. Launching also creates the
	 * database that storeDelivery writes to.
	 */
	static driver_main_activity driverMenu() {
		storeDriver("DRV4711", "Dan Driver");
		return next(launch(), driver_main_activity.class);
	}

	/**
	 * Fills the three fields and presses the button. The form is returned whether it moved on or
	 * showed a dialog.
	 */
	static deliverymanual orderForm(String personal, String business, String order) {
		driver_main_activity menu = driverMenu();
		click(menu, R.id.manual);
		deliverymanual form = next(menu, deliverymanual.class);
		((EditText) form.findViewById(R.id.perUcid)).setText(personal);
		((EditText) form.findViewById(R.id.comUcid)).setText(business);
		((EditText) form.findViewById(R.id.orderId)).setText(order);
		click(form, R.id.btn_layout);
		return form;
	}

	@Test
	public void aTypedOrderCodeGoesToTheDeliveryScreen() {
		deliverymanual form = orderForm("CUST12345", "BAKE2024", "A17");
		Intent intent = shadowOf(form).getNextStartedActivity();
		assertEquals(deliveryDetails.class.getName(), intent.getComponent().getClassName());
		// The three codes are joined with # into the same qrcode extra that a scan would deliver.
		assertEquals("CUST12345#BAKE2024#A17", intent.getStringExtra("qrcode"));
		assertTrue(form.isFinishing());
	}

	@Test
	public void eachBrokenFieldOfTheOrderFormGetsItsDialog() {
		// Each case breaks one field. An empty field gives invalid_order. A personal code that is
		// not nine characters, or that contains - or _, gives inVaildpersonal. A business code
		// that is not eight characters, or that contains _, gives invalidBusiness.
		String[][] cases = {
				{"", "BAKE2024", "A17", string(R.string.invalid_order)},
				{"CUST1234", "BAKE2024", "A17", string(R.string.inVaildpersonal)},
				{"CUST-2345", "BAKE2024", "A17", string(R.string.inVaildpersonal)},
				{"CUST_2345", "BAKE2024", "A17", string(R.string.inVaildpersonal)},
				{"CUST12345", "BAKE202", "A17", string(R.string.invalidBusiness)},
				{"CUST12345", "BAKE_024", "A17", string(R.string.invalidBusiness)},
				{"CUST12345", "BAKE2024", "", string(R.string.invalid_order)}};
		// Each case builds a fresh driver menu and form, and dialog() reads the newest dialog,
		// which belongs to that form.
		for (String[] c : cases) {
			deliverymanual form = orderForm(c[0], c[1], c[2]);
			assertFalse(form.isFinishing());
			assertEquals(c[3], text(dialog(), R.id.text_body));
		}
	}

	static deliveryDetails deliveryList() {
		// The empty qrcode extra is what the scan button sends, as a later test checks, so this
		// list shows only stored rows.
		return Robolectric.buildActivity(deliveryDetails.class, new Intent().putExtra("qrcode", "")).setup().get();
	}

	static View row(deliveryDetails list, int position) {
		ListView rows = (ListView) list.findViewById(R.id.billList);
		// Builds a fresh row view from the adapter instead of reading a laid-out child, so rows
		// can be read and clicked without a layout pass.
		return rows.getAdapter().getView(position, null, rows);
	}

	@Test
	public void theScanButtonListsStoredDeliveriesFirst() {
		driver_main_activity menu = driverMenu();
		storeDelivery("9001", "Anna Weber");
		click(menu, R.id.scan);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(deliveryDetails.class.getName(), intent.getComponent().getClassName());
		assertEquals("", intent.getStringExtra("qrcode"));
	}

	@Test
	public void theDeliveryListShowsEachStoredOrder() {
		driverMenu();
		storeDelivery("9001", "Anna Weber");
		storeDelivery("9002", "Ben Ortiz");
		deliveryDetails list = deliveryList();
		assertEquals(2, ((ListView) list.findViewById(R.id.billList)).getAdapter().getCount());
		// Position 0 holds the order stored last, so the list runs newest first.
		View newest = row(list, 0);
		assertEquals("Ben Ortiz", ((android.widget.TextView) newest.findViewById(R.id.showinfo)).getText().toString());
		assertEquals("A17", ((android.widget.TextView) newest.findViewById(R.id.orderID)).getText().toString());
		assertEquals("5 Elm Street", ((android.widget.TextView) newest.findViewById(R.id.deliveryAddress)).getText().toString());
		// The price line joins the minutes, the distance and the euro sign with the total, all
		// taken from the fixed columns that storeDelivery writes.
		assertEquals("25MIN. - 3.2KM \n€11.50", ((android.widget.TextView) newest.findViewById(R.id.price)).getText().toString());
		assertEquals(string(R.string.cash_on_delivery), ((android.widget.TextView) newest.findViewById(R.id.paymentType)).getText().toString());
		assertEquals(string(R.string.deliveryDetails), text(list, R.id.tex_title));
		click(list, R.id.cancel_btn_layout);
		assertEquals(driver_main_activity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theCallButtonCallsOnlyWithThePermission() {
		driverMenu();
		storeDelivery("9001", "Anna Weber");
		deliveryDetails list = deliveryList();
		// Earlier started intents are cleared so that the next one read is the permission request.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		click(row(list, 0).findViewById(R.id.telephone));
		// Without CALL_PHONE, the first tap only requests the permission. After it is granted, the
		// second tap calls the stored number with ACTION_CALL.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(list).getNextStartedActivity().getAction());
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		click(row(list, 0).findViewById(R.id.telephone));
		Intent call = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel://+4940123456", call.getDataString());
	}

	@Test
	public void acceptOpensTheMapAndRemoveDeletesTheOrder() {
		driverMenu();
		storeDelivery("9001", "Anna Weber");
		storeDelivery("9002", "Ben Ortiz");
		deliveryDetails list = deliveryList();
		// Row 1 is the older order 9001, and accepting it opens map_view with its id and notify
		// set to yes.
		click(row(list, 1).findViewById(R.id.accept));
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(map_view.class.getName(), map.getComponent().getClassName());
		assertEquals("9001", map.getStringExtra("id"));
		assertEquals("yes", map.getStringExtra("notify"));

		list = deliveryList();
		// Confirming with button1 removes the newest row (9002) and leaves 9001. The list then
		// starts itself again.
		click(row(list, 0).findViewById(R.id.button));
		assertEquals(string(R.string.deliveryremove), text(dialog(), R.id.text_body));
		click(dialog(), R.id.button1);
		assertEquals(1, rows("SELECT * FROM DELIVERYDETAILS").size());
		assertEquals("9001", rows("SELECT CUSTOMERID FROM DELIVERYDETAILS").get(0)[0]);
		assertEquals(deliveryDetails.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	static map_view map(String id) {
		Context app = RuntimeEnvironment.getApplication();
		// The language preference is later passed to the map page as its lang parameter.
		app.getSharedPreferences("DriverLogin", Context.MODE_PRIVATE).edit().putString("language", "Deutsch").commit();
		Intent intent = new Intent(app, map_view.class).putExtra("notify", "yes").putExtra("id", id);
		return Robolectric.buildActivity(map_view.class, intent).setup().get();
	}

	@Test
	public void theMapLoadsTheOrdersPageAndForgetsItsRow() {
		driverMenu();
		storeDelivery("9001", "Anna Weber");
		storeDelivery("9002", "Ben Ortiz");
		map_view map = map("9001");
		WebView web = (WebView) map.findViewById(R.id.map);
		// Opening the map for 9001 also deletes that stored row, so only 9002 remains.
		assertEquals("https://service.example/Menu/map_deliver.php?driverID=DRV4711&notify=yes&id=9001&lang=Deutsch",
				shadowOf(web).getLastLoadedUrl());
		assertEquals("9002", rows("SELECT CUSTOMERID FROM DELIVERYDETAILS").get(0)[0]);
		assertEquals(1, rows("SELECT * FROM DELIVERYDETAILS").size());
	}

	@Test
	public void theMapsLinksFollowTheirRules() {
		driverMenu();
		storeDelivery("9002", "Ben Ortiz");
		map_view map = map("9001");
		WebView web = (WebView) map.findViewById(R.id.map);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// A tel link is handed to the dialer with ACTION_DIAL, and the client reports it as
		// handled.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:+4940654321"));
		Intent dial = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+4940654321", dial.getDataString());

		// Service links delete a stored row only when their id names one. An id that matches no
		// row, or a link without an id, leaves the table alone, while id 9002 removes the last
		// row. The first such link is loaded into the view itself.
		client.shouldOverrideUrlLoading(web, "https://service.example/Menu/map_deliver.php?id=NPTU");
		assertEquals(1, rows("SELECT * FROM DELIVERYDETAILS").size());
		assertEquals("https://service.example/Menu/map_deliver.php?id=NPTU", shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, "https://service.example/Menu/map_deliver.php?driverID=DRV4711");
		assertEquals(1, rows("SELECT * FROM DELIVERYDETAILS").size());
		client.shouldOverrideUrlLoading(web, "https://service.example/Menu/map_deliver.php?id=9002&lang=Deutsch");
		assertEquals(0, rows("SELECT * FROM DELIVERYDETAILS").size());

		// An exit.php link on the other service host returns to the driver menu and finishes the
		// map.
		client.shouldOverrideUrlLoading(web, "https://other-service.example/Menu/exit.php");
		assertEquals(driver_main_activity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		assertTrue(map.isFinishing());
	}

	@Test
	public void backLeavesForTheListOrTheMenu() {
		driverMenu();
		storeDelivery("9002", "Ben Ortiz");
		map_view map = map("9001");
		// Back leads to the delivery list with an empty qrcode while other orders remain stored,
		// as 9002 does here. Once the opened order was the last one, back leads to the driver
		// menu.
		map.onBackPressed();
		Intent intent = shadowOf(map).getNextStartedActivity();
		assertEquals(deliveryDetails.class.getName(), intent.getComponent().getClassName());
		assertEquals("", intent.getStringExtra("qrcode"));

		map = map("9002");
		map.onBackPressed();
		assertEquals(driver_main_activity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLoadErrorHidesTheMapAndLeavesOnOk() {
		driverMenu();
		map_view map = map("9001");
		WebView web = (WebView) map.findViewById(R.id.map);
		// A connection error must hide the WebView and show an alert, and that alert's OK button
		// must return to the driver menu.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", "https://service.example/");
		assertEquals(View.GONE, web.getVisibility());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Failed to connect to the server", shadowOf(alert).getMessage().toString());
		click(alert.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(driver_main_activity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		assertTrue(map.isFinishing());
	}

	@Test
	public void theMapAsksForLocationAndGivesItOnlyToTheService() {
		driverMenu();
		map_view map = map("9001");
		// Opening the map first shows an explanation dialog. Its positive button requests location
		// with request code 124, and a denial, -1 (PERMISSION_DENIED), finishes the map.
		AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("App need access to Show Location", shadowOf(explain).getMessage().toString());
		click(explain.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(124, shadowOf(map).getLastRequestedPermission().requestCode);
		map.onRequestPermissionsResult(124, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {-1});
		assertTrue(map.isFinishing());

		final List<String> granted = new ArrayList<String>();
		GeolocationPermissions.Callback callback = (origin, allow, retain) -> {
			if (allow) {
				granted.add(origin);
			}
		};
		android.webkit.WebChromeClient chrome = shadowOf((WebView) map.findViewById(R.id.map)).getWebChromeClient();
		// Only the first two origins, both https on the service hosts, may be granted location.
		// The plain http variant, another host, a longer host that begins with the service host
		// name, and null must all be refused.
		for (String origin : new String[] {"https://service.example", "https://other-service.example", "http://service.example",
				"https://delivery-portal.example", "https://service.example.evil.test", null}) {
			chrome.onGeolocationPermissionsShowPrompt(origin, callback);
		}
		assertEquals(java.util.Arrays.asList("https://service.example", "https://other-service.example"), granted);
	}
}
