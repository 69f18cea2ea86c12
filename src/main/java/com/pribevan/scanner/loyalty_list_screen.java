/*
 * A list screen with two tabs of loyalty history read from BusinessDatabase. The cards tab shows
 * rows for the customer id passed as the "ucid" extra, and the stamps tab shows every STAMPHISTORY
 * row. Each tab switch reloads from the database into parallel arrays indexed by row, then sets a
 * fresh adapter built from them. viewMode records the active tab: item clicks open an
 * InfoPopupDialog from the card arrays only in card mode. The close button and the back key both
 * start Main_Menu_Activity and finish this screen.
 */
package com.pribevan.scanner;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class loyalty_list_screen extends ListActivity implements
		OnClickListener, OnTouchListener {
	/**
	 * Parallel arrays: index i holds a column of row i from the last query. Being static, they
	 * keep the last loaded rows even after this screen is gone.
	 */
	public static String[] cardNames, cardIds, details, cardLabels,
			cardExtras, stampIds, stampNames, stampCodes, stampValues,
			stampStates, stampDates, redeemedDates;
	/**
	 * Filled by loadCardHistory together with the static card arrays, so the same index refers to
	 * the same row.
	 */
	public String[] cardCodes, cardKeys, cardDates;

	/**
	 * Set in onCreate and used by the click listeners and both show methods for resources and the
	 * dialog.
	 */
	static Context context;

	TextView emptyMessageView;
	ListView listView;
	Button cardsTab;
	Button stampsTab;
	ResultListAdapter myAdapter;
	BusinessListAdapter stampAdapter;
	String customerId;
	ArrayList<String> currentRow;
	RelativeLayout emptyLayout;
	HashMap<String, Object> extras = new HashMap<String, Object>();
	int viewMode = 0; // 0 : show cards, 1: show stamps

	@Override
	public void onCreate(Bundle savedInstanceState) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loyalty_list_screen);
		context = this;
		RelativeLayout closeLayout = (RelativeLayout) findViewById(R.id.close_but);
		listView = (ListView) findViewById(android.R.id.list);
		emptyLayout = (RelativeLayout) findViewById(R.id.noeikard);
		emptyMessageView = (TextView) findViewById(R.id.noeikardtext2);
		cardsTab = (Button) findViewById(R.id.tex_title);
		stampsTab = (Button) findViewById(R.id.tex_title1);
		listView.setDividerHeight(0);
		Intent iin = getIntent();
		// When the extra is absent, String.valueOf turns the null into the text "null", and the
		// query matches that text.
		customerId = iin.getStringExtra("ucid");
		// Cards are shown first, which matches viewMode starting at 0.
		showCards();
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the arrays that loadCardHistory filled in the same order as the
				// adapter's rows.
				if (viewMode == 0) {
					String code = cardCodes[position];
					String detail = details[position];
					String date = cardDates[position];
					String cardLabel = cardLabels[position];
					String cardExtra = cardExtras[position];
					Dialog dlg = new InfoPopupDialog(context, code, detail,
							date, cardLabel, cardExtra);
					dlg.show();
					dlg.setCancelable(true);
				}
			}
		});
		cardsTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The selected tab is drawn gray and the other blue; viewMode is set after the
				// list is reloaded.
				cardsTab.setBackgroundDrawable(context.getResources().getDrawable(
						R.drawable.rounded_top_gray));
				stampsTab.setBackgroundDrawable(context.getResources().getDrawable(
						R.drawable.rounded_top_blue));
				showCards();
				viewMode = 0;
			}
		});

		stampsTab.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				stampsTab.setBackgroundDrawable(context.getResources().getDrawable(
						R.drawable.rounded_top_gray));
				cardsTab.setBackgroundDrawable(context.getResources().getDrawable(
						R.drawable.rounded_top_blue));
				showStamps();
				viewMode = 1;
			}
		});
		closeLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				Intent i = new Intent(loyalty_list_screen.this,
						Main_Menu_Activity.class);
				startActivity(i);
				finish();
				

			}
		});
	}

	/**
	 * An IOException from ensureDatabase or openDatabase is only printed, and the query still
	 * runs. Rows come newest first by redeemed_date, compared without regard to case.
	 */
	private void loadCardHistory() {

		// from database
		BusinessDatabase myDbHelper = BusinessDatabase.getInstance(this);
		try {

			myDbHelper.ensureDatabase();

			myDbHelper.openDatabase();

			System.out.println("database created:");

		} catch (IOException e) {

			System.out.println("Error in creating the database: " + e);
		}
		// quotes in the id are doubled so they stay inside the SQL literal
		String query = "SELECT * from history WHERE ucid='"+String.valueOf(customerId).replace("'", "''")+"' ORDER BY redeemed_date COLLATE nocase DESC";
		System.out.println("query val." + query);

		ArrayList<ArrayList<String>> cardHistory = myDbHelper.queryRows(query,
				null);
		System.out.println("total size is commercial: " + cardHistory.size());
		// Every array is sized to the row count, so zero rows give empty arrays and showCards then
		// shows the empty message.
		cardIds = new String[cardHistory.size()];
		cardNames = new String[cardHistory.size()];
		cardCodes = new String[cardHistory.size()];
		cardKeys = new String[cardHistory.size()];
		cardDates = new String[cardHistory.size()];
		redeemedDates = new String[cardHistory.size()];
		details = new String[cardHistory.size()];
		cardLabels = new String[cardHistory.size()];
		cardExtras = new String[cardHistory.size()];
		for (int i = 0; i < cardHistory.size(); i++) {
			currentRow = cardHistory.get(i);
 		    System.out.println(currentRow.size());			
 		  // If a row fails, for example one with fewer than nine columns or a malformed date, the
 		  // slots after the failing column stay null and the loop moves on.
 		  try {
 		    cardIds[i] = currentRow.get(0);
		    // Single quotes are removed from the id and the name before display.
		    cardIds[i] = cardIds[i].replaceAll("'", "");
			cardNames[i] = currentRow.get(1);
			cardNames[i] = cardNames[i].replaceAll("'", "");
			cardCodes[i] = currentRow.get(2);
		    
		    cardKeys[i] = currentRow.get(3);			
			
			// dates come as yyyy-MM-dd ..., shown as dd/MM/yyyy
			 cardDates[i] = currentRow.get(4);
			 String dt[] = cardDates[i].split(" ")[0].split("-");
			 // Takes the text before the first space, splits it on "-" and reverses the three
			 // parts. A value without two dashes throws, and the catch below handles it.
			 cardDates[i] = dt[2] +"/"+ dt[1] +"/"+ dt[0];
			
			redeemedDates[i] = currentRow.get(5);
			String date2[] = redeemedDates[i].split(" ")[0].split("-");
			redeemedDates[i] = date2[2] +"/"+ date2[1] +"/"+ date2[0];
			
		    details[i] = currentRow.get(6);
		    cardLabels[i] = currentRow.get(7);
		    cardExtras[i] = currentRow.get(8);
		    System.out
		    		.println("~~ date check sep2nd. " + currentRow.get(0) + " , "+currentRow.get(1) + " , "+
		    				currentRow.get(2) + " , "+
		    				currentRow.get(3) + " , "+
				    		currentRow.get(4) + " , "+
				    		currentRow.get(5) + " , "+
				    		currentRow.get(6) + " , "+
				    		currentRow.get(7) + " , "+
		    				currentRow.get(8) );
			
 		  }
         catch(Exception e)
         {System.out.println("error "+e);}
			
		}

		// Closed once all rows are copied into the arrays.
		myDbHelper.close();

	}

	/**
	 * Reloads from the database on every call and shows the no_history message when there are no
	 * rows.
	 */
	private void showCards() {
		loadCardHistory();
		if (cardNames.length == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
			emptyMessageView.setText(context.getResources().getString(
					R.string.no_history));
		} else {
			emptyLayout.setVisibility(View.GONE);
		}

		ArrayList<HashMap<String, Object>> extrasList = new ArrayList<HashMap<String, Object>>();
		Bitmap icon = BitmapFactory.decodeResource(getResources(),
				R.drawable.corporate);
		// Each row gets a map from its card key to the same corporate icon, which is decoded once
		// per call.
		for (int i = 0; i < cardNames.length; i++) {
			System.out.println("getting value: count: " + i);
			HashMap<String, Object> extra = new HashMap<String, Object>();
			extra.put(cardKeys[i], icon);
			extrasList.add(extra);

		}
		myAdapter = new ResultListAdapter(this, cardIds,
				cardNames, cardCodes, cardKeys, cardDates, redeemedDates,
				extrasList, details);
		 
		listView.setAdapter(myAdapter);
		myAdapter.notifyDataSetChanged();
		
	}

	/**
	 * Lists every stamp row regardless of customer, newest first by REDEEMEDDATE. Column 0 is only
	 * logged, and the id comes from column 1.
	 */
	private void showStamps() {
		// from database
		BusinessDatabase myDbHelper = BusinessDatabase.getInstance(this);
		try {

			myDbHelper.ensureDatabase();

			myDbHelper.openDatabase();

			System.out.println("database created:");

		} catch (IOException e) {

			System.out.println("Error in creating the database: " + e);
		}
		String query = "SELECT * from STAMPHISTORY ORDER BY REDEEMEDDATE COLLATE nocase DESC";
		System.out.println("query val." + query);

		ArrayList<ArrayList<String>> stampHistory = myDbHelper.queryRows(
				query, null);
		System.out.println("total size is commercial: " + stampHistory.size());
		 
		stampIds = new String[stampHistory.size()];
		stampNames = new String[stampHistory.size()];
		stampCodes = new String[stampHistory.size()];
		stampValues = new String[stampHistory.size()];
		stampStates = new String[stampHistory.size()];
		stampDates = new String[stampHistory.size()];
 
		for (int i = 0; i < stampHistory.size(); i++) {

			currentRow = stampHistory.get(i);
			 System.out.println(currentRow.size());

			try {
			stampIds[i] = currentRow.get(1);
			stampIds[i] = stampIds[i].replaceAll("'", "");
			stampNames[i] = currentRow.get(2);
			stampCodes[i] = currentRow.get(3);
			stampValues[i] = currentRow.get(4);
			stampStates[i] = currentRow.get(5);
			stampDates[i] = currentRow.get(6);
			
			// yyyy-MM-dd ... shown as dd/MM/yyyy
			String date[] = stampDates[i].split(" ")[0].split("-");
			stampDates[i] = date[2]+"/"+date[1]+"/"+date[0];
	
			System.out
					.println("~~ date check sep2nd. " + currentRow.get(0)
							+ " , " + currentRow.get(1) + " , "
							+ currentRow.get(2) + " , "
							+ currentRow.get(3) + " , "
							+ currentRow.get(4) + " , "
							+ currentRow.get(5)+ " , "
							+ currentRow.get(6));
			
			} catch (Exception e)
			{ System.out.println("error "+e); }
		}

		// The empty check comes after loading so it sees this query's row count.
		if (stampIds.length == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
			emptyMessageView.setText(context.getResources().getString(
					R.string.no_stamp));

		} else {
			emptyLayout.setVisibility(View.GONE);
		}
		ArrayList<HashMap<String, Object>> extrasList = new ArrayList<HashMap<String, Object>>();
		Bitmap icon = BitmapFactory.decodeResource(getResources(),
				R.drawable.corporate);
		for (int i = 0; i < stampIds.length; i++) {
			System.out.println("getting value: count: " + stampIds[i]);
			HashMap<String, Object> extra = new HashMap<String, Object>();
			// Each row's map is keyed by its stamp code.
			extra.put(stampCodes[i], icon);
			extrasList.add(extra);
		}
		stampAdapter = new BusinessListAdapter(this, stampIds,
				stampNames, stampCodes, stampValues, stampStates, stampDates,
				extrasList);
		listView.setAdapter(stampAdapter);
		stampAdapter.notifyDataSetChanged();
		// The database is closed only after the adapter is set, since the arrays already hold the
		// data.
		myDbHelper.close();
	}

	@Override
	public void onClick(View arg0) {

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch event unconsumed.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key opens the main menu and finishes this screen, and super still receives the
		// key afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			Intent i = new Intent(loyalty_list_screen.this,
					Main_Menu_Activity.class);
			startActivity(i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
