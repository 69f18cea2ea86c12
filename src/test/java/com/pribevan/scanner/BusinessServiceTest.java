/*
 * Tests the business side through real screens: login, forgotten password, redeeming vouchers by
 * scan and by typing, stamps, saving the voucher image, and reports. ServiceStandIn is started
 * before each test. Each test drives screens with the AppTestSupport helpers, waits for background
 * work with waitFor, and then checks dialogs, started screens and database rows. Failure paths
 * make a service address field unreachable through unreachable and expect the matching error text.
 */
package com.pribevan.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.ServiceStandIn;

/**
 * The business's jobs that call the service, from their screens, against the stand-in and its seed.
 */
public class BusinessServiceTest extends AppTestSupport {

	@Before
	public void service() throws Exception {
		// JUnit runs the superclass @Before first, so this starts only after the fresh install.
		ServiceStandIn.start();
	}

	static MainActivity loginAsBusiness(String user, String password) {
		return LoginScreenTest.loginForm(R.id.business, user, password);
	}

	/** The business menu as the scanner opens it with a code. */
	static Main_Menu_Activity scanned(String code) {
		// The stored business lets the menu start as if logged in. The qrcode extra is the one
		// CaptureActivity sends after a decode, so the camera is skipped.
		storeBusiness("BAKE2024", "Corner Bakery");
		Intent intent = new Intent().putExtra("qrcode", code);
		return Robolectric.buildActivity(Main_Menu_Activity.class, intent).setup().get();
	}

	@Test
	public void businessLoginOpensTheBusinessMenu() {
		MainActivity login = loginAsBusiness("bakery@shop.test", "bread123");
		// The login screen finishing is the sign that it moved on; next then checks that the
		// business menu was the screen started.
		waitFor("the business menu", login::isFinishing);
		Main_Menu_Activity menu = next(login, Main_Menu_Activity.class);
		assertEquals("Corner Bakery", text(menu, R.id.bus_name));
		// The first user row is expected to hold the business UCID, even though the login used an
		// email address.
		assertEquals("BAKE2024", rows("SELECT ucid FROM user").get(0)[0]);
	}

	@Test
	public void aWrongPasswordIsRefused() {
		MainActivity login = loginAsBusiness("BAKE2024", "cake");
		// A refusal is detected by the progress dialog closing. After that, the password field
		// must be empty and no user row may exist.
		waitFor("the refusal", () -> !login.progressDialog.isShowing());
		assertEquals(string(R.string.invalid_login), text(dialog(), R.id.text_body));
		assertEquals("", text(login, R.id.LoginPassword));
		assertEquals(0, rows("SELECT * FROM user").size());
	}

	@Test
	public void aForgottenPasswordIsSentToAKnownEmailOnly() {
		MainActivity main = launch();
		click(main, R.id.business);
		((EditText) main.findViewById(R.id.LoginUserName)).setText("bakery@shop.test");
		click(main, R.id.forgetPass);
		// The same login screen is used twice, first with a known email and then with an unknown
		// one. The second answer must name the unknown address.
		waitFor("the answer", () -> dialog() instanceof MessageDialog);
		assertEquals(string(R.string.forgetpassText), text(dialog(), R.id.text_body));

		((EditText) main.findViewById(R.id.LoginUserName)).setText("nobody@shop.test");
		click(main, R.id.forgetPass);
		waitFor("the answer", () -> dialog() instanceof MessageDialog);
		assertEquals("No account has the email nobody@shop.test", text(dialog(), R.id.text_body));
	}

	@Test
	public void aScannedVoucherIsRedeemedOnceAndKeptInTheHistory() {
		Main_Menu_Activity menu = scanned("VBAKE0001");
		waitFor("the redeem result", menu::isFinishing);
		redeem_result result = next(menu, redeem_result.class);
		assertEquals("15", text(result, R.id.cupon_value));
		assertEquals("15% off all bread", text(result, R.id.user_des_txt));
		assertEquals("Enjoy your bread", text(result, R.id.offer_txt));
		// Only the prefix of the generated code is fixed by the test.
		assertTrue(text(result, R.id.cupon_auto_gen_code).startsWith("AU"));
		String[] row = rows("SELECT ucid, user_name, voucher_val, voucher_code, loyalty_image FROM history").get(0);
		// Joining the row with spaces compares five columns in one assertion, the voucher's image
		// address included.
		assertEquals("BAKE2024 Anna Weber 15 VBAKE0001 https://service.example/images/voucher.png", String.join(" ", row));
		ListView history = HistoryTest.history().getListView();
		assertEquals("Anna Weber", HistoryTest.rowText(history, 0, R.id.business_name));

		// A second scan of the same code must be answered from history. The message quotes the
		// stored redeemed_date, and no second history row is added.
		Main_Menu_Activity again = Robolectric.buildActivity(Main_Menu_Activity.class, new Intent().putExtra("qrcode", "VBAKE0001")).setup().get();
		waitFor("the answer", () -> dialog() instanceof MessageDialog && !again.progressDialog.isShowing());
		assertEquals(string(R.string.redeem_txt), text(dialog(), R.id.tex_title));
		assertEquals("Coupon has been already redeemed on " + rows("SELECT redeemed_date FROM history").get(0)[0], text(dialog(), R.id.text_body));
		assertEquals(1, rows("SELECT * FROM history").size());

		// A voucher code of another business must be refused with its own message.
		Main_Menu_Activity foreign = Robolectric.buildActivity(Main_Menu_Activity.class, new Intent().putExtra("qrcode", "VCAFE0001")).setup().get();
		waitFor("the answer", () -> !foreign.progressDialog.isShowing());
		assertEquals("This voucher is not one of yours", text(dialog(), R.id.text_body));

		// With VoucherRedeemTask's service address unreachable, an unused code must end in the
		// generic unkown text.
		unreachable(VoucherRedeemTask.class, "wsdlUrl", () -> {
			Main_Menu_Activity offline = Robolectric.buildActivity(Main_Menu_Activity.class, new Intent().putExtra("qrcode", "VBAKE0003")).setup().get();
			waitFor("the failure", () -> !offline.progressDialog.isShowing());
			assertEquals(string(R.string.unkown), text(dialog(), R.id.text_body));
		});
	}

	@Test
	public void aTypedVoucherIsRedeemed() {
		storeBusiness("BAKE2024", "Corner Bakery");
		Main_Menu_Activity menu = next(launch(), Main_Menu_Activity.class);
		click(menu, R.id.manual);
		Manual_Redeem manual = next(menu, Manual_Redeem.class);
		((EditText) manual.findViewById(R.id.manual_code_input)).setText("vbake0002");
		click(manual, R.id.redeem_btn_layout);
		waitFor("the redeem result", manual::isFinishing);
		redeem_result result = next(manual, redeem_result.class);
		assertEquals("Free coffee", text(result, R.id.cupon_value));
		assertEquals("Ben Ortiz", rows("SELECT user_name FROM history WHERE voucher_code='VBAKE0002'").get(0)[0]);
	}

	@Test
	public void aCustomersStampCodeAddsAStamp() throws Exception {
		// A stamp code is "SR:" followed by the customer UCID encrypted with AesCipher, keyed by
		// the business UCID that scanned stores.
		String code = "SR:" + new AesCipher("BAKE2024").encrypt("CUST12345");
		Main_Menu_Activity menu = scanned(code);
		waitFor("the stamp", () -> dialog() instanceof MessageDialog && !menu.progressDialog.isShowing());
		assertEquals("Anna Weber now has 1 stamp at Corner Bakery", text(dialog(), R.id.text_body));
		String[] stamp = rows("SELECT CUSTOMERUCID, CUSTOMERNAME, SEX, STAMPTEXT FROM STAMPHISTORY").get(0);
		assertEquals("CUST12345 Anna Weber Female 1 stamp at Corner Bakery", String.join(" ", stamp));

		// When StampRedeemTask cannot reach its service, the screen must show both the
		// process-problem title and the unkown body.
		unreachable(StampRedeemTask.class, "wsdlUrl", () -> {
			Main_Menu_Activity offline = Robolectric.buildActivity(Main_Menu_Activity.class, new Intent().putExtra("qrcode", code)).setup().get();
			waitFor("the failure", () -> !offline.progressDialog.isShowing());
			assertEquals(string(R.string.msg_proces_problem), text(dialog(), R.id.tex_title));
			assertEquals(string(R.string.unkown), text(dialog(), R.id.text_body));
		});
	}

	@Test
	public void theVoucherImageIsSavedIntoDownload() throws Exception {
		File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
		Intent intent = new Intent().putExtra("cupon_value", "15").putExtra("ucid", "BAKE2024")
				.putExtra("loyalty_image", "https://service.example/images/voucher.png");
		redeem_result result = Robolectric.buildActivity(redeem_result.class, intent).setup().get();
		click(result, R.id.save_or_close);
		ListView options = (ListView) dialog().findViewById(R.id.listview4);
		// Item 0 of the options list saves the image. The wait ends at exactly one file, so the
		// folder must start empty, which freshInstall leaves to a fresh Robolectric file system.
		options.performItemClick(null, 0, 0);
		waitFor("the saved image", () -> downloads.list() != null && downloads.list().length == 1);
		assertTrue(downloads.listFiles()[0].getName().endsWith(".jpg"));
		assertTrue(downloads.listFiles()[0].length() > 0);

		click(result, R.id.save_or_close);
		options = (ListView) dialog().findViewById(R.id.listview4);
		// Item 1 closes at once, so no wait is needed: the screen finishes and the business menu
		// is started.
		options.performItemClick(null, 1, 1);
		assertTrue(result.isFinishing());
		assertEquals(Main_Menu_Activity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Fills the form with two addresses separated by a comma and a space, plus a start date and an
	 * end date.
	 */
	static send_report reportForm() {
		send_report form = FormTest.reportForm();
		FormTest.fill(form, R.id.email_address, "boss@shop.test, accounts@shop.test");
		FormTest.fill(form, R.id.start_date, "2026-01-01");
		FormTest.fill(form, R.id.end_date, "2026-12-31");
		return form;
	}

	@Test
	public void aMailedReportIsConfirmed() {
		send_report form = reportForm();
		click(form, R.id.send_btn_layout);
		waitFor("the answer", () -> !form.progressDialog.isShowing());
		assertEquals(string(R.string.rep_sent_success), text(dialog(), R.id.text_body));
		// Only the second send runs with AppConfig's secureBaseUrl unreachable, and it must show
		// the connecting message.
		unreachable(AppConfig.class, "secureBaseUrl", () -> {
			click(form, R.id.send_btn_layout);
			waitFor("the failure", () -> !form.progressDialog.isShowing());
			assertEquals(string(R.string.body_connecting_msgs), text(dialog(), R.id.text_body));
		});
		// A new form is expected to prefill the last addresses, joined by a bare comma.
		assertEquals("boss@shop.test,accounts@shop.test", text(FormTest.reportForm(), R.id.email_address));
	}

	@Test
	public void aDownloadedReportLandsInDownloadAndOpens() throws Exception {
		// A directory at the report's path makes the first download fail, since a file cannot be
		// written there. Deleting the directory lets the second download succeed.
		File report = new File("/sdcard/Download/BAKE2024.xls");
		report.delete();
		report.mkdir();
		send_report form = reportForm();
		click(form, R.id.download_btn_layout);
		waitFor("the failed download", () -> !form.progressDialog.isShowing());
		assertEquals(string(R.string.unkown), text(dialog(), R.id.text_body));
		report.delete();
		click(form, R.id.download_btn_layout);
		waitFor("the download", () -> !form.progressDialog.isShowing());
		assertEquals(string(R.string.rep_download_success), text(dialog(), R.id.text_body));
		assertTrue(new String(Files.readAllBytes(report.toPath()), "UTF-8").startsWith("Redeemed vouchers of Corner Bakery, 2026-01-01 to 2026-12-31"));
		// relaviteLayout03 in the success dialog must open the saved file with ACTION_VIEW.
		click(dialog(), R.id.relaviteLayout03);
		Intent open = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("file:///sdcard/Download/BAKE2024.xls", open.getDataString());
	}
}
