/*
 * Starts MainActivity under Robolectric and checks where it routes from what is stored, and how
 * the login form behaves before any request is sent. It covers field checks, the missing-network
 * message, tab switching, the password eye and the forgotten-password hint. loginForm picks a tab,
 * fills user and password and presses Login; DriverServiceTest also uses it for real logins.
 * assertError expects a MessageDialog with the process-problem title and the given body.
 */
package com.pribevan.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start's routing and the login form, which work without the service.
 */
public class LoginScreenTest extends AppTestSupport {

	@Test
	public void aNewInstallShowsTheLoginScreenAndPreparesTheDatabase() {
		MainActivity main = launch();
		assertFalse(main.isFinishing());
		// On a new install the tab chooser logon is shown and the form layoutLogin stays hidden
		// until a tab is picked.
		assertEquals(View.VISIBLE, main.findViewById(R.id.logon).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layoutLogin).getVisibility());
		List<String> tables = new ArrayList<String>();
		for (String[] row : rows("SELECT name FROM sqlite_master WHERE type='table'")) {
			tables.add(row[0]);
		}
		// Launching creates these tables; the columns of history are compared in full, so a column
		// added, dropped or moved fails the test.
		assertTrue(tables.containsAll(Arrays.asList("user", "history", "DELIVERYDETAILS", "STAMPHISTORY")));
		List<String> columns = new ArrayList<String>();
		for (String[] row : rows("PRAGMA table_info(history)")) {
			columns.add(row[1]);
		}
		assertEquals(Arrays.asList("id", "ucid", "user_name", "gender", "issued_date", "redeemed_date", "description",
				"voucher_val", "authorisation_code", "loyalty_image", "voucher_id", "voucher_type", "template_code",
				"template_msg", "discount_code", "voucher_code"), columns);
		// The third column of user must be bus_name, the name the menus show.
		assertEquals("bus_name", rows("PRAGMA table_info(user)").get(2)[1]);
	}

	@Test
	public void aStoredDriverGoesToTheDriverMenu() {
		storeDriver("DRV4711", "Dan Driver");
		driver_main_activity menu = next(launch(), driver_main_activity.class);
		assertEquals("Dan Driver", text(menu, R.id.bus_name));
	}

	@Test
	public void aStoredBusinessGoesToTheBusinessMenuOnlyWithAnEightCharacterUcid() {
		storeBusiness("BAKE2024", "Corner Bakery");
		Main_Menu_Activity menu = next(launch(), Main_Menu_Activity.class);
		assertEquals("Corner Bakery", text(menu, R.id.bus_name));
		assertEquals("BAKE2024", menu.ucid);

		// A seven-character ucid does not count as a stored business, so the start stays on the
		// login screen and does not finish.
		freshInstall();
		storeBusiness("BAKE202", "Seven");
		MainActivity main = launch();
		assertFalse(main.isFinishing());
		assertEquals(View.VISIBLE, main.findViewById(R.id.logon).getVisibility());
	}

	static MainActivity loginForm(int tab, String user, String password) {
		MainActivity main = launch();
		click(main, tab);
		((EditText) main.findViewById(R.id.LoginUserName)).setText(user);
		((EditText) main.findViewById(R.id.LoginPassword)).setText(password);
		click(main, R.id.Login);
		return main;
	}

	static void assertError(int message) {
		assertTrue(dialog() instanceof MessageDialog);
		assertEquals(string(R.string.msg_proces_problem), text(dialog(), R.id.tex_title));
		assertEquals(string(message), text(dialog(), R.id.text_body));
	}

	@Test
	public void eachBrokenFieldOfTheLoginFormGetsItsDialog() {
		// An empty business id has its own message. Six characters, or eight with a dash, get the
		// invalid-email message, as does a driver id with an underscore, while a driver's email
		// passes and only its empty password is refused.
		loginForm(R.id.business, "", "secret");
		assertError(R.string.install_own_per_emp);
		loginForm(R.id.business, "BAKE20", "secret");
		assertError(R.string.invalid_email_msg);
		loginForm(R.id.business, "BAKE-024", "secret");
		assertError(R.string.invalid_email_msg);
		loginForm(R.id.driver, "DRV_711", "secret");
		assertError(R.string.invalid_email_msg);
		loginForm(R.id.business, "BAKE2024", "");
		assertError(R.string.password_valid);
		loginForm(R.id.driver, "dan@drivers.test", "");
		assertError(R.string.password_valid);
	}

	@Test
	public void withoutANetworkNothingIsSent() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		MainActivity main = loginForm(R.id.business, "BAKE2024", "bread123");
		assertEquals(string(R.string.body_connecting_msg) + "\n" + string(R.string.body_connecting_msgs), text(dialog(), R.id.text_body));
		// No progressDialog is ever created, which shows the request never started.
		assertNull(main.progressDialog);
	}

	@Test
	public void theTabsChooseTheUserTypeAndTheRegisterButton() {
		MainActivity main = launch();
		click(main, R.id.driver);
		// userType is "1" for driver and "0" for business, and only the driver tab shows the
		// register button.
		assertEquals("1", main.userType);
		assertEquals(View.VISIBLE, main.findViewById(R.id.registerDriver).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.logon).getVisibility());
		click(main, R.id.register);
		assertEquals(driver_register.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Back from the form returns to the tab chooser instead of closing the activity.
		main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.logon).getVisibility());
		click(main, R.id.business);
		assertEquals("0", main.userType);
		assertEquals(View.GONE, main.findViewById(R.id.registerDriver).getVisibility());
	}

	@Test
	public void theEyeShowsAndHidesThePassword() {
		MainActivity main = launch();
		click(main, R.id.business);
		EditText password = (EditText) main.findViewById(R.id.LoginPassword);
		password.setText("bread123");
		click(main, R.id.show_pass_btn);
		assertFalse(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(R.drawable.eye, shadowOf(((android.widget.ImageView) main.findViewById(R.id.show_pass_btn)).getDrawable()).getCreatedFromResId());
		click(main, R.id.show_pass_btn);
		assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
		// After hiding again the cursor sits at the end of the text, 8 for the eight characters.
		assertEquals(8, password.getSelectionStart());
	}

	@Test
	public void forgottenPasswordWithoutAnEmailShowsTheHint() {
		MainActivity main = launch();
		click(main, R.id.business);
		((EditText) main.findViewById(R.id.LoginUserName)).setText("BAKE2024");
		// With a business id rather than an email in the field, forgetPass shows the hint instead
		// of sending anything.
		click(main, R.id.forgetPass);
		assertEquals(string(R.string.forgetpassword), text(dialog(), R.id.tex_title));
		assertEquals(string(R.string.forgetpassinfo), text(dialog(), R.id.text_body));
	}
}
