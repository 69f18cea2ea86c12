/*
 * Fills the business's send-report form and the driver's registration form and checks that each
 * invalid field gets its own message in the shared dialog. reportForm reaches send_report through
 * a stored business and the main menu. registerForm reaches driver_register through MainActivity's
 * driver tab and submits it; DriverServiceTest reuses it for real registrations. The case tables
 * end with the name of a string resource, which is resolved with getIdentifier.
 */
package com.pribevan.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The checks of the send-report form and of the driver's registration form.
 */
public class FormTest extends AppTestSupport {

	static send_report reportForm() {
		// A stored business makes the start route to Main_Menu_Activity, which is the only way to
		// send_report here.
		storeBusiness("BAKE2024", "Corner Bakery");
		Main_Menu_Activity menu = next(launch(), Main_Menu_Activity.class);
		click(menu, R.id.send_report);
		return next(menu, send_report.class);
	}

	static void fill(android.app.Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void eachBrokenFieldOfTheReportFormGetsItsDialog() {
		send_report form = reportForm();
		// Both dates start as today in yyyy-MM-dd, the same pattern the date pickers write back.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(today, text(form, R.id.start_date));
		assertEquals(today, text(form, R.id.end_date));
		assertEquals(string(R.string.xls_txt), text(form, R.id.file_format));
		assertEquals(string(R.string.sort_asc), text(form, R.id.sort_order));

		// Each row is email, start, end, format, sort and expected message, and each row breaks a
		// single field. A list with one malformed address fails like an empty one, and a start
		// after the end gives rep_not_valid.
		String[][] cases = {
				{"", "2026-12-01", "2026-12-16", "XLS", "Ascending", "send_addmail_var"},
				{"boss@shop.test, accounts@shop", "2026-12-01", "2026-12-16", "XLS", "Ascending", "send_addmail_var"},
				{"boss@shop.test", "", "2026-12-16", "XLS", "Ascending", "rep_start_date"},
				{"boss@shop.test", "2026-12-01", "", "XLS", "Ascending", "rep_end_date"},
				{"boss@shop.test", "2026-12-20", "2026-12-16", "XLS", "Ascending", "rep_not_valid"},
				{"boss@shop.test", "2026-12-01", "2026-12-16", "", "Ascending", "rep_file_format"},
				{"boss@shop.test", "2026-12-01", "2026-12-16", "PDF", "", "rep_sort_order"}};
		for (String[] c : cases) {
			fill(form, R.id.email_address, c[0]);
			fill(form, R.id.start_date, c[1]);
			fill(form, R.id.end_date, c[2]);
			fill(form, R.id.file_format, c[3]);
			fill(form, R.id.sort_order, c[4]);
			click(form, R.id.send_btn_layout);
			// Resolving the name at run time lets the table hold message names instead of
			// generated ids.
			int message = form.getResources().getIdentifier(c[5], "string", form.getPackageName());
			assertEquals(string(message), text(dialog(), R.id.text_body));
		}
		// The download needs no address, but checks the dates the same way.
		fill(form, R.id.email_address, "");
		fill(form, R.id.start_date, "2026-12-20");
		fill(form, R.id.end_date, "2026-12-16");
		fill(form, R.id.sort_order, "Ascending");
		click(form, R.id.download_btn_layout);
		assertEquals(string(R.string.rep_not_valid), text(dialog(), R.id.text_body));
	}

	@Test
	public void thePickersFillTheirFields() {
		send_report form = reportForm();
		click(form, R.id.file_format);
		// In the format list the first item is PDF; in the sort list the second is descending.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(string(R.string.pdf_txt), text(form, R.id.file_format));
		click(form, R.id.sort_order);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(string(R.string.sort_dec), text(form, R.id.sort_order));

		click(form, R.id.start_date);
		DatePickerDialog picker = (DatePickerDialog) dialog();
		// updateDate counts months from zero, so 2 becomes month 03 and 11 becomes month 12 in the
		// written text.
		picker.updateDate(2026, 2, 5);
		click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
		assertEquals("2026-03-05", text(form, R.id.start_date));
		click(form, R.id.end_date);
		picker = (DatePickerDialog) dialog();
		picker.updateDate(2026, 11, 31);
		// AlertDialog.BUTTON_POSITIVE is the same inherited constant, so either name finds the
		// picker's button.
		click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals("2026-12-31", text(form, R.id.end_date));
	}

	static driver_register registerForm(String first, String email, String phone, String password, String again) {
		MainActivity main = launch();
		click(main, R.id.driver);
		click(main, R.id.register);
		driver_register form = next(main, driver_register.class);
		fill(form, R.id.FirstName, first);
		fill(form, R.id.email_address, email);
		fill(form, R.id.phone, phone);
		fill(form, R.id.LoginPassword, password);
		fill(form, R.id.LoginRePassword, again);
		click(form, R.id.register);
		return form;
	}

	@Test
	public void eachBrokenFieldOfTheRegistrationGetsItsDialog() {
		// The blank first name and phone are a single space, so the form must ignore whitespace;
		// an address with no dot after the @ fails the format check.
		String[][] cases = {
				{" ", "eve@drivers.test", "0401234", "pw", "pw", "enter_fname_msg"},
				{"Eve", "", "0401234", "pw", "pw", "enter_email_label"},
				{"Eve", "eve@drivers", "0401234", "pw", "pw", "modify1_mail_vali"},
				{"Eve", "eve@drivers.test", " ", "pw", "pw", "phone_no_msg"},
				{"Eve", "eve@drivers.test", "0401234", "", "", "pswd_msg"},
				{"Eve", "eve@drivers.test", "0401234", "pw", "pw2", "pswd_not_msg"}};
		for (String[] c : cases) {
			registerForm(c[0], c[1], c[2], c[3], c[4]);
			int message = RuntimeEnvironment.getApplication().getResources().getIdentifier(c[5], "string", "com.pribevan.scanner");
			assertEquals(string(message), text(dialog(), R.id.text_body));
		}
		// With no active network the valid form stops at the connection message instead of
		// sending, and cancel then closes the form.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		driver_register form = registerForm("Eve", "eve@drivers.test", "0401234", "pw", "pw");
		assertEquals(string(R.string.body_connecting_msg), text(dialog(), R.id.text_body));
		click(form, R.id.cancel);
		assertTrue(form.isFinishing());
	}
}
