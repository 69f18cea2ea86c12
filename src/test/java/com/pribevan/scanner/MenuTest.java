/*
 * Drives the login screen and both menus through AppTestSupport's helpers and checks what the user
 * gets back. A language picked in the menu dialog is stored under "language" in the DriverLogin
 * preferences, and the screen started afterwards shows its texts in that language. Each menu asks
 * for four permissions with request code 100 and toasts the answer. Signing out clears the stored
 * account and returns to the login screen. The menu tests first store a business or driver, then
 * take the menu that the launched screen leads to.
 */
package com.pribevan.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The language button, the permission requests and signing out, on the login screen and both menus.
 */
public class MenuTest extends AppTestSupport {

	/** Picks an entry of the language dialog that the screen's menu button opens. */
	static void chooseLanguage(Activity screen, int position) {
		click(screen, R.id.menu);
		ListView languages = (ListView) dialog().findViewById(R.id.listview4);
		// performItemClick needs a row view, so the adapter builds one for the position; the
		// position also serves as the item id.
		languages.performItemClick(languages.getAdapter().getView(position, null, languages), position, position);
		idle();
	}

	static String language() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("DriverLogin", Context.MODE_PRIVATE).getString("language", "");
	}

	@Test
	public void theChosenLanguageIsStoredAndTheReopenedScreenSpeaksIt() {
		MainActivity main = launch();
		chooseLanguage(main, 1);
		// Entry 0 of the dialog stores English, entry 1 Deutsch and entry 2 Español, as the
		// assertions in this class expect.
		assertEquals("Deutsch", language());
		// Choosing a language starts the screen anew, so the translated texts are read from the
		// newly started MainActivity, not from the old one.
		MainActivity german = next(main, MainActivity.class);
		click(german, R.id.business);
		assertEquals("Passwort vergessen", text(german, R.id.forgetPass));

		chooseLanguage(german, 2);
		assertEquals("Español", language());
		assertEquals("Olvidé la contraseña", text(next(german, MainActivity.class), R.id.forgetPass));

		storeDriver("DRV4711", "Dan Driver");
		// The driver menu opened later must still speak Español: the stored preference outlives
		// the screens it was chosen on.
		driver_main_activity driverMenu = next(launch(), driver_main_activity.class);
		assertEquals("Escanear código", text(driverMenu, R.id.scan));
		chooseLanguage(driverMenu, 0);
		assertEquals("English", language());
		assertEquals("Scan code", text(next(driverMenu, driver_main_activity.class), R.id.scan));
	}

	@Test
	public void theBusinessMenuReopensInTheChosenLanguage() {
		storeBusiness("BAKE2024", "Corner Bakery");
		Main_Menu_Activity menu = next(launch(), Main_Menu_Activity.class);
		chooseLanguage(menu, 1);
		Main_Menu_Activity german = next(menu, Main_Menu_Activity.class);
		// The reopened business menu must carry the ucid extra again and keep the business name,
		// which is not translated.
		assertEquals("BAKE2024", german.getIntent().getStringExtra("ucid"));
		assertEquals("Bericht senden", text(german, R.id.send_report));
		assertEquals("Corner Bakery", text(german, R.id.bus_name));
	}

	@Test
	public void bothMenusAskForTheirPermissionsAndToastTheAnswer() {
		storeBusiness("BAKE2024", "Corner Bakery");
		Main_Menu_Activity business = next(launch(), Main_Menu_Activity.class);
		ShadowActivity.PermissionsRequest asked = shadowOf(business).getLastRequestedPermission();
		assertEquals(100, asked.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
		// The expected toasts follow the first result, the camera's: camera granted and the other
		// three denied (-1) gives "Permission Granted!", while an empty result array gives
		// "Permission Denied!".
		business.onRequestPermissionsResult(100, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED, -1, -1, -1});
		assertEquals("Permission Granted!", ShadowToast.getTextOfLatestToast());
		business.onRequestPermissionsResult(100, asked.requestedPermissions, new int[0]);
		assertEquals("Permission Denied!", ShadowToast.getTextOfLatestToast());

		storeDriver("DRV4711", "Dan Driver");
		driver_main_activity driver = next(launch(), driver_main_activity.class);
		asked = shadowOf(driver).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
		// Here the camera is denied while the other three are granted, and the toast must still
		// say denied.
		driver.onRequestPermissionsResult(100, asked.requestedPermissions, new int[] {-1, 0, 0, 0});
		assertEquals("Permission Denied!", ShadowToast.getTextOfLatestToast());

		// With camera, fine location and phone calls granted, a fresh driver menu must request
		// nothing, even though coarse location was never granted.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
		assertNull(shadowOf(Robolectric.buildActivity(driver_main_activity.class).setup().get()).getLastRequestedPermission());
	}

	@Test
	public void signingOutFromTheBusinessMenuForgetsTheBusiness() {
		storeBusiness("BAKE2024", "Corner Bakery");
		Main_Menu_Activity menu = next(launch(), Main_Menu_Activity.class);
		click(menu, R.id.signout);
		// The sign-out dialog shows R.string.sign_out_message; button1 confirms and button2
		// cancels.
		assertEquals(string(R.string.sign_out_message), text(dialog(), R.id.text_body));
		click(dialog(), R.id.button1);
		assertTrue(menu.isFinishing());
		// Confirming must finish the menu, empty the user table and lead to a MainActivity whose
		// logon view is visible again.
		assertEquals(0, rows("SELECT * FROM user").size());
		MainActivity main = next(menu, MainActivity.class);
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.logon).getVisibility());
	}

	@Test
	public void signingOutFromTheDriverMenuForgetsTheDriverAndTheDeliveries() {
		storeDriver("DRV4711", "Dan Driver");
		driver_main_activity menu = next(launch(), driver_main_activity.class);
		// The delivery is stored after the menu opens, so the DELIVERYDETAILS check at the end
		// proves that signing out removes it.
		storeDelivery("9001", "Anna Weber");
		click(menu, R.id.signout);
		click(dialog(), R.id.button2);
		// Cancelling leaves the menu running, so the second sign-out starts from that same menu.
		assertTrue(!menu.isFinishing());
		click(menu, R.id.signout);
		click(dialog(), R.id.button1);
		// Driverid is overwritten with the empty string rather than removed; a removed key would
		// give null here.
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("DriverLogin", Context.MODE_PRIVATE).getString("Driverid", null));
		assertEquals(0, rows("SELECT * FROM DELIVERYDETAILS").size());
		next(menu, MainActivity.class);
	}
}
