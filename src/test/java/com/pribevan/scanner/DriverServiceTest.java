/*
 * Drives the driver's screens through Robolectric against ServiceStandIn, which is started before
 * every test, and checks what ends up in the local database, the dialogs and the bill list. The
 * static helpers are shared by the tests. fetch stores a driver id in the DriverLogin preferences
 * and opens deliveryDetails with an order code. bills opens bill_history and maps each row's order
 * label to its status. page reads a URL itself because the shadow WebView only records it. The
 * login and registration steps come from LoginScreenTest and FormTest.
 */
package com.pribevan.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.ServiceStandIn;

/**
 * The driver's jobs that call the service, from their screens, against the stand-in and its seed.
 */
public class DriverServiceTest extends AppTestSupport {

	@Before
	public void service() throws Exception {
		// Every test here waits on a reply from the service, so it must be running before any
		// screen is built.
		ServiceStandIn.start();
	}

	/**
	 * The driver id is kept here under Driverid; the tests read it after a login and write it to
	 * choose which driver a screen acts for.
	 */
	static SharedPreferences login() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("DriverLogin", Context.MODE_PRIVATE);
	}

	@Test
	public void driverLoginOpensTheDriverMenu() {
		MainActivity login = LoginScreenTest.loginForm(R.id.driver, "DRV4711", "wheels9");
		// A successful login finishes MainActivity, so isFinishing turning true marks that the
		// reply was handled and the next screen was started.
		waitFor("the driver menu", login::isFinishing);
		driver_main_activity menu = next(login, driver_main_activity.class);
		assertEquals("Dan Driver", text(menu, R.id.bus_name));
		assertEquals("DRV4711", login().getString("Driverid", ""));
	}

	@Test
	public void aRegisteredDriverCanLogIn() {
		// nanoTime makes the address unique to this run, so the first registration cannot collide
		// with an earlier one, while the second registration below reuses it and must be refused.
		String email = "eve" + System.nanoTime() + "@drivers.test";
		driver_register form = FormTest.registerForm("Eve", email, "0401234", "pass1", "pass1");
		// The progress dialog closes once the reply is handled; only then does the welcome dialog
		// carry the new driver id.
		waitFor("the registration", () -> !form.progressDialog.isShowing());
		assertTrue(text(dialog(), R.id.text_body).startsWith("Welcome Eve, your driver id is DRV"));
		MainActivity login = LoginScreenTest.loginForm(R.id.driver, email, "pass1");
		waitFor("the driver menu", login::isFinishing);
		assertEquals("Eve", text(next(login, driver_main_activity.class), R.id.bus_name));

		driver_register twice = FormTest.registerForm("Eve", email, "0401234", "pass1", "pass1");
		waitFor("the refusal", () -> !twice.progressDialog.isShowing());
		assertEquals("The email " + email + " is already registered", text(dialog(), R.id.text_body));
	}

	/** deliveryDetails as the scanner or the order form opens it with an order code. */
	static deliveryDetails fetch(String driver, String code) {
		// commit writes synchronously and returns once stored, so the id is in place before the
		// screen reads it.
		login().edit().putString("Driverid", driver).commit();
		launch();
		deliveryDetails list = Robolectric.buildActivity(deliveryDetails.class, new Intent().putExtra("qrcode", code)).setup().get();
		// The wait ends whether the order was found or refused, so callers can inspect either the
		// list or the dialog.
		waitFor("the order", () -> !list.progressDialog.isShowing());
		return list;
	}

	@Test
	public void anOrderCodeFetchesTheOrderIntoTheList() {
		deliveryDetails list = fetch("DRV9001", "CUST12345#BAKE2024#A17");
		// The expected row shows that the address keeps its line break and that the currency is
		// stored as a word.
		String[] row = rows("SELECT CUSTOMERID, CUSTOMERUCID, CUSTOMERNAME, ADDRESS, PAYMENTSTATUS, COMUCID, CURRENCY FROM DELIVERYDETAILS").get(0);
		assertEquals("1001|CUST12345|Anna Weber|5 Elm Street\n20099 Hamburg|Cash on Delivery|BAKE2024|euro", String.join("|", row));
		ListView orders = (ListView) list.findViewById(R.id.billList);
		assertEquals(1, orders.getAdapter().getCount());
		View first = orders.getAdapter().getView(0, null, orders);
		assertEquals("Anna Weber", ((TextView) first.findViewById(R.id.showinfo)).getText().toString());

		// A code with an unknown order, and a code with no order part at all, each give a dialog;
		// in the second message the empty order leaves two spaces together.
		fetch("DRV9001", "CUST12345#BAKE2024#Z99");
		assertEquals("No order Z99 of this customer at this business", text(dialog(), R.id.text_body));
		fetch("DRV9001", "CUST12345#BAKE2024");
		assertEquals("No order  of this customer at this business", text(dialog(), R.id.text_body));
		// Still a single row, so neither refusal added anything to DELIVERYDETAILS.
		assertEquals(1, rows("SELECT * FROM DELIVERYDETAILS").size());
	}

	/** The statuses of the driver's bills, as bill_history lists them. */
	static Map<String, String> bills(String driver) {
		login().edit().putString("Driverid", driver).commit();
		bill_history history = Robolectric.buildActivity(bill_history.class).setup().get();
		waitFor("the bills", () -> !history.progressDialog.isShowing());
		ListView list = (ListView) history.findViewById(R.id.billList);
		Map<String, String> statuses = new HashMap<String, String>();
		// getView with no recycled view builds each row from the adapter, so every row can be read
		// even though no layout pass has run.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Keyed by the date field, which holds the order label, for example orderid followed
			// by ": B05    15"; two bills with the same label keep only the last status.
			statuses.put(((TextView) row.findViewById(R.id.date)).getText().toString(), ((TextView) row.findViewById(R.id.status)).getText().toString());
		}
		return statuses;
	}

	/** What the WebView would show for a URL that it loaded: Robolectric's WebView fetches nothing. */
	static String page(String url) throws IOException {
		// Reading the page performs a real request against the service, which the map test relies
		// on to trigger the delivery after following the Delivered link.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void removingAnOrderAndDeliveringOneOnTheMapReachThePortal() throws IOException {
		deliveryDetails list = fetch("DRV9002", "CUST67890#CAFE7788#B05");
		ListView orders = (ListView) list.findViewById(R.id.billList);
		// The row's button plus confirming with button1 empties DELIVERYDETAILS, and the service
		// then lists bill B05 with 15 as failed.
		click(orders.getAdapter().getView(0, null, orders).findViewById(R.id.button));
		click(dialog(), R.id.button1);
		assertEquals(0, rows("SELECT * FROM DELIVERYDETAILS").size());
		assertEquals(string(R.string.fail), bills("DRV9002").get(string(R.string.orderid) + ": B05    15"));

		list = fetch("DRV9002", "CUST12345#CAFE7788#B09");
		orders = (ListView) list.findViewById(R.id.billList);
		// accept opens map_view and clears the stored order; the map page is fetched by hand to
		// find its Delivered link.
		click(orders.getAdapter().getView(0, null, orders).findViewById(R.id.accept));
		map_view map = next(list, map_view.class);
		assertEquals(0, rows("SELECT * FROM DELIVERYDETAILS").size());
		WebView web = (WebView) map.findViewById(R.id.map);
		Matcher delivered = Pattern.compile("<a href=\"([^\"]+)\">Delivered</a>").matcher(page(shadowOf(web).getLastLoadedUrl()));
		assertTrue(delivered.find());
		// The WebViewClient must claim the Delivered link and load it itself; fetching that last
		// URL is what lets bills find B09 marked as a success.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, delivered.group(1)));
		page(shadowOf(web).getLastLoadedUrl());
		assertEquals(string(R.string.success), bills("DRV9002").get(string(R.string.orderid) + ": B09    10"));
	}

	@Test
	public void signingOutReportsEveryStoredOrderDelivered() {
		fetch("DRV9003", "CUST67890#BAKE2024#A21");
		fetch("DRV9003", "CUST67890#BAKE2024#A22");
		assertEquals(2, rows("SELECT * FROM DELIVERYDETAILS").size());
		driver_main_activity menu = Robolectric.buildActivity(driver_main_activity.class).setup().get();
		click(menu, R.id.signout);
		click(dialog(), R.id.button1);
		// The reports may arrive after the dialog closes, so the check reopens bill_history until
		// both bills show success.
		waitFor("both orders delivered", () -> Collections.frequency(bills("DRV9003").values(), string(R.string.success)) == 2);
	}

	@Test
	public void theBillHistoryListsTheDriversOrders() {
		login().edit().putString("Driverid", "DRV4711").commit();
		bill_history history = Robolectric.buildActivity(bill_history.class).setup().get();
		waitFor("the bills", () -> !history.progressDialog.isShowing());
		ListView list = (ListView) history.findViewById(R.id.billList);
		// The driver DRV4711 has four bills, listed as: one delivered in euros, one in pounds, an
		// active one, and B11 with nothing after the spaces.
		assertEquals(4, list.getAdapter().getCount());
		View delivered = list.getAdapter().getView(0, null, list);
		assertEquals("Corner Bakery", ((TextView) delivered.findViewById(R.id.business_name)).getText().toString());
		assertEquals(string(R.string.success), ((TextView) delivered.findViewById(R.id.status)).getText().toString());
		assertEquals("€20.50", ((TextView) delivered.findViewById(R.id.price)).getText().toString());
		assertEquals("£23.00", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.price)).getText().toString());
		assertEquals(string(R.string.active), ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.status)).getText().toString());
		assertEquals(string(R.string.orderid) + ": B11    ", ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.date)).getText().toString());

		// Tapping a delivered bill starts nothing and leaves the screen open, while tapping the
		// active one opens map_view with id 1005 and notify set to no.
		list.performItemClick(null, 0, 0);
		assertTrue(!history.isFinishing());
		list.performItemClick(null, 2, 2);
		Intent map = shadowOf(history).getNextStartedActivity();
		assertEquals(map_view.class.getName(), map.getComponent().getClassName());
		assertEquals("1005", map.getStringExtra("id"));
		assertEquals("no", map.getStringExtra("notify"));

		// Inside unreachable the request fails, the progress dialog still closes, and the screen
		// shows the process-problem title.
		unreachable(AppConfig.class, "baseUrl", () -> {
			bill_history failed = Robolectric.buildActivity(bill_history.class).setup().get();
			waitFor("the failure", () -> !failed.progressDialog.isShowing());
			assertEquals(string(R.string.msg_proces_problem), text(dialog(), R.id.tex_title));
		});
	}
}
