/*
 * Writes redeemed vouchers and stamps straight into the app's database and checks how
 * loyalty_list_screen lists them. Rows come newest first, a date header appears only on the first
 * row of each day, and each tab has its own empty message. redeemed and stamped open the database
 * file for each insert and close it again. rowText reads one field of a row and returns null when
 * that field is not visible, which is how a hidden header shows.
 */
package com.pribevan.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The business's history of redeemed vouchers and stamps, from the local database.
 */
public class HistoryTest extends AppTestSupport {

	static void redeemed(String business, String name, String gender, String redeemed, String description, String value) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE, null, SQLiteDatabase.OPEN_READWRITE);
		// The issue date and authorisation code are the same for every voucher; the row's date
		// field shows the issue date, while the headers group by redeemed date.
		db.execSQL("INSERT INTO history(ucid, user_name, gender, issued_date, redeemed_date, description, voucher_val, authorisation_code)"
				+ " VALUES(?, ?, ?, '2026-11-20 09:30:00', ?, ?, ?, 'AU100001')", new Object[] {business, name, gender, redeemed, description, value});
		db.close();
	}

	static void stamped(String name, String text, String date) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(DATABASE, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("INSERT INTO STAMPHISTORY(CUSTOMERUCID, CUSTOMERNAME, SEX, STAMPTYPE, STAMPTEXT, REDEEMEDDATE)"
				+ " VALUES('CUST12345', ?, 'Female', 'Loyalty stamp', ?, ?)", new Object[] {name, text, date});
		db.close();
	}

	static loyalty_list_screen history() {
		Main_Menu_Activity menu = next(launch(), Main_Menu_Activity.class);
		click(menu, R.id.history);
		return next(menu, loyalty_list_screen.class);
	}

	static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		TextView view = (TextView) row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void theBusinessesVouchersAreListedInDateSections() {
		storeBusiness("BAKE2024", "Corner Bakery");
		redeemed("BAKE2024", "Ben Ortiz", "Male", "2026-12-10 16:00:00", "10% off cakes", "10");
		redeemed("BAKE2024", "Anna Weber", "Female", "2026-12-16 10:00:00", "15% off all bread", "15");
		redeemed("BAKE2024", "Ben Ortiz", "Male", "2026-12-16 09:00:00", "One coffee with any cake", "Free coffee");
		redeemed("CAFE7788", "Anna Weber", "Female", "2026-12-16 11:00:00", "20% off breakfast", "20");
		loyalty_list_screen history = history();
		ListView list = history.getListView();
		// Three rows, not four, because only vouchers of the stored business are listed; within
		// one day the later time comes first.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Anna Weber", rowText(list, 0, R.id.business_name));
		assertEquals("15% off all bread", rowText(list, 0, R.id.business_type));
		assertEquals("20/11/2026", rowText(list, 0, R.id.date));
		assertEquals("16/12/2026", rowText(list, 0, R.id.header_text3));
		// The second row falls on the first row's day, so its header is hidden.
		assertEquals(null, rowText(list, 1, R.id.header_text3));
		assertEquals("10/12/2026", rowText(list, 2, R.id.header_text3));
		assertEquals(View.GONE, history.findViewById(R.id.noeikard).getVisibility());

		list.performItemClick(null, 0, 0);
		assertTrue(dialog() instanceof InfoPopupDialog);
		// The popup shows the name in capitals; a numeric value becomes a percentage followed by
		// the discount text, and any other value is shown as stored, both padded with spaces.
		assertEquals("ANNA WEBER", text(dialog(), R.id.tex_title));
		assertEquals(" 15% " + string(R.string.discount_txt) + " ", text(dialog(), R.id.value_digit));
		assertEquals(" AU100001 ", text(dialog(), R.id.auth));
		list.performItemClick(null, 1, 1);
		assertEquals(" Free coffee ", text(dialog(), R.id.value_digit));

		click(history, R.id.close_but);
		assertEquals(Main_Menu_Activity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theStampsTabListsTheStampsAndEachTabSaysWhenItIsEmpty() {
		storeBusiness("BAKE2024", "Corner Bakery");
		loyalty_list_screen history = history();
		assertEquals(View.VISIBLE, history.findViewById(R.id.noeikard).getVisibility());
		assertEquals(string(R.string.no_history), text(history, R.id.noeikardtext2));
		// tex_title is the voucher tab and tex_title1 the stamp tab, and each shows its own empty
		// message.
		click(history, R.id.tex_title1);
		assertEquals(string(R.string.no_stamp), text(history, R.id.noeikardtext2));

		stamped("Anna Weber", "2 stamps at Corner Bakery", "2026-12-16 10:00:00");
		stamped("Anna Weber", "1 stamp at Corner Bakery", "2026-12-15 10:00:00");
		// Switching away and back reloads the list, which is what makes the rows inserted after
		// the screen opened appear.
		click(history, R.id.tex_title);
		click(history, R.id.tex_title1);
		ListView list = history.getListView();
		assertEquals(View.GONE, history.findViewById(R.id.noeikard).getVisibility());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Anna Weber", rowText(list, 0, R.id.business_name));
		assertEquals("2 stamps at Corner Bakery", rowText(list, 0, R.id.business_type));
		assertEquals("16/12/2026", rowText(list, 0, R.id.date));
		assertEquals("15/12/2026", rowText(list, 1, R.id.header_text3));
		list.performItemClick(null, 0, 0);
		// Tapping a stamp row opens no voucher popup.
		assertTrue(!(dialog() instanceof InfoPopupDialog));

		// Thirty-four more stamps on the later day make 36 in all, so the older stamp, with its
		// own header, must appear last at position 35 and the list is not cut short.
		for (int i = 2; i <= 35; i++) {
			stamped("Anna Weber", (i + 1) + " stamps at Corner Bakery", "2026-12-16 10:00:00");
		}
		click(history, R.id.tex_title);
		click(history, R.id.tex_title1);
		assertEquals(36, history.getListView().getAdapter().getCount());
		assertEquals("15/12/2026", rowText(history.getListView(), 35, R.id.header_text3));
	}
}
