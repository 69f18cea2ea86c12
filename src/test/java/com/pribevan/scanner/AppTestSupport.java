/*
 * Base class for the app's Robolectric tests. Before each test it deletes the app database,
 * creates the Download folder and clears static singletons, so every test starts from an empty
 * install. The static helpers drive screens the way a user would: launch and next build real
 * activities from started intents, click and idle run the main looper so posted work completes,
 * and waitFor polls for background results. Other helpers write logged-in state straight into the
 * database or preferences, read tables back with rows, and read texts from dialogs and screens.
 */
package com.pribevan.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * A fresh install before each test, and the moves a person makes on the app's screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	/**
	 * The helpers open this database file directly, so the app must have created its tables before
	 * they run.
	 */
	static final String DATABASE = "/data/data/com.pribevan.scanner/databases/business_database.sqlite";

	@Before
	public void freshInstall() {
		// Parent folders are made so that later opens find a directory, and the file is deleted so
		// that no rows from an earlier test remain.
		new File(DATABASE).getParentFile().mkdirs();
		new File(DATABASE).delete();
		new File("/sdcard/Download").mkdirs();
		// Singletons outlive a test, but their threads and contexts end with it.
		ReflectionHelpers.setStaticField(BusinessDatabase.class, "instance", null);
		ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
		// This static name would otherwise carry a business from an earlier test into the next
		// menu.
		Main_Menu_Activity.businessName = null;
	}

	/** Opens the app as its launcher icon does. */
	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Opens the screen that the given one started last, as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		// The test fails unless the last started intent names exactly the expected class. That
		// same intent, extras included, then builds the activity through its whole setup
		// lifecycle.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A business that logged in before: its row in the user table. */
	static void storeBusiness(String ucid, String name) {
		// The app is launched first so that the database file and its user table exist before the
		// insert.
		launch();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("INSERT INTO user(ucid, bus_name) VALUES(?, ?)", new Object[] {ucid, name});
		db.close();
	}

	/** A driver who logged in before: the DriverLogin preferences. */
	static void storeDriver(String id, String name) {
		// commit writes synchronously, so the next activity sees the login at once.
		RuntimeEnvironment.getApplication().getSharedPreferences("DriverLogin", Context.MODE_PRIVATE).edit()
				.putString("Driverid", id).putString("Drivername", name).commit();
	}

	/** An order that the driver fetched before: its DELIVERYDETAILS row, as deliveryDetails stores it. */
	static void storeDelivery(String orderId, String customer) {
		// Callers must launch the app first, for instance through driverMenu, so that the table
		// exists. Only the order id and the customer name vary; every other column is fixed, so
		// all stored orders share the same address, phone and prices.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("INSERT INTO DELIVERYDETAILS(CUSTOMERID, CUSTOMERUCID, CUSTOMERNAME, TELEPHONE, ORDERNO, PAYMENTSTATUS, ADDRESS,"
				+ " DATE, DELIVERYTIME, DISTANCE, TOTALPRICE, DELIVERYPRICE, COMUCID, CURRENCY) VALUES(?, 'CUST12345', ?, '+4940123456',"
				+ " 'A17', 'Cash on Delivery', '5 Elm Street', '2026-12-16', '25', '3.2', '11.50', '2.50', 'BAKE2024', 'euro')",
				new Object[] {orderId, customer});
		db.close();
	}

	static List<String[]> rows(String sql, String... args) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE, null, SQLiteDatabase.OPEN_READONLY);
		List<String[]> rows = new ArrayList<String[]>();
		// Every column is read as a string. A query with no matches gives an empty list.
		Cursor cursor = db.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			String[] row = new String[cursor.getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = cursor.getString(i);
			}
			rows.add(row);
		}
		cursor.close();
		db.close();
		return rows;
	}

	static void click(View view) {
		view.performClick();
		idle();
	}

	static void click(Activity activity, int id) {
		click(activity.findViewById(id));
	}

	static void click(Dialog dialog, int id) {
		click(dialog.findViewById(id));
	}

	static void idle() {
		// Runs every task queued on Robolectric's paused main looper. Without it, posted clicks,
		// dialogs and task callbacks would never run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main thread run until done holds, as background work of the app finishes. */
	static void waitFor(String what, BooleanSupplier done) {
		// Polls for up to 30 seconds in 20 ms steps, running the main looper each round so results
		// posted from background threads are delivered. The check runs after each idle, so a
		// condition that is already true returns after one round.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("waited in vain for " + what);
	}

	/** Runs the steps while the service address kept in the given static field can't be reached. */
	static void unreachable(Class<?> owner, String field, Runnable steps) {
		String address = ReflectionHelpers.getStaticField(owner, field);
		// finally puts the saved address back, so a failing assertion inside the steps cannot
		// leave later tests pointed at the unreachable host.
		ReflectionHelpers.setStaticField(owner, field, "https://unreachable.test");
		try {
			steps.run();
		} finally {
			ReflectionHelpers.setStaticField(owner, field, address);
		}
	}

	static Dialog dialog() {
		// This is the newest dialog from any screen, and it may be left over from an earlier step.
		// Callers therefore wait for a certain type or state before reading it.
		return ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
