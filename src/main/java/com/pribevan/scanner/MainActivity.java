/*
 * Entry screen of the app. On creation it brings the local SQLite schema up to date. It then
 * forwards straight to a menu screen if a driver id is stored in preferences or a user row with an
 * 8-character ucid exists; otherwise it shows the business/driver login form. The login button
 * validates the entered email or 7–8 character identifier and the password, checks network state,
 * hashes the password, and hands ucid, hash and userType to a LoginTask run through
 * XmlTaskController. That controller shows a blocking progress dialog and, on completion, calls
 * onParseFinished, which reads LoginTask.statusMessage to either show an error or route onward.
 * The fields ucid, hashedPassword and userType are shared between the click handlers and the
 * controller, so they must be set before startLogin runs.
 */
package com.pribevan.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity {

	Context context;
	/**
	 * Selects the active login flow: "0" for business, "1" for driver. It is set by the two layout
	 * click handlers, sent with the login request, and read by onParseFinished to pick the next
	 * screen.
	 */
	public  String userType = "0";
	Resources resources;
	EditText userNameField, passwordField;
	Button registerButton;
	XmlTaskController loginTask;
	/**
	 * ucid and hashedPassword are filled by the login click handler and read by
	 * XmlTaskController.startTask. loginMode becomes "UCID" only on the identifier path.
	 * invalidCharacter holds the first non-word character found by hasSpecialCharacter.
	 */
	String password, ucid = "", invalidCharacter, loginMode = "Own",hashedPassword;
	LinearLayout logonLayout, loginLayout;
	RelativeLayout mainLayout, registerDriverLayout;
	NetworkInfo networkInfo;
	int counter = 0;
	public ProgressDialog progressDialog;
	ImageView showPassButton;
	TextView forgetPassword;
	BusinessDatabase database;
	/**
	 * Columns 1 and 2 of the last row of the user table, filled by routeToStartScreen and passed
	 * as extras to the main menu.
	 */
	String storedUcid="",storedBusName="";
	int defaultTimeout = 200;



	/**
	 * Create the tables DELIVERYDETAILS and STAMPHISTORY and add missing columns to user and history
	 */
	private void initDatabase(){
		// The helper is opened first so that ensureDatabase can create the database file before
		// the raw open below reads it by path; failures here are only printed.
		try{
			//Access the sqlite database
			database = BusinessDatabase.getInstance(context);
			database.ensureDatabase();
			database.openDatabase();
		}catch(Exception ex){
			System.out.println(ex);
		}


		System.out.println("check with alert yes 0");

		//Create the tables and add the missing columns
		String myPath = "/data/data/" + context.getApplicationContext().getPackageName() + "/databases/" + "business_database.sqlite";
		// A separate raw handle opened by the fixed app path; it hides the field named database
		// for the rest of this method, so the field is reached through this.database.
		SQLiteDatabase database = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
		// IF NOT EXISTS makes these statements no-ops on later launches, so running them on every
		// start leaves existing tables and rows untouched.
		String historyqry = "CREATE TABLE IF NOT EXISTS DELIVERYDETAILS(ID INTEGER PRIMARY KEY AUTOINCREMENT, CUSTOMERID TEXT, CUSTOMERUCID TEXT, CUSTOMERNAME TEXT, TELEPHONE TEXT, ORDERNO TEXT, PAYMENTSTATUS TEXT, ADDRESS TEXT, DATE DATETIME, DELIVERYTIME TEXT, DISTANCE TEXT, TOTALPRICE TEXT, DELIVERYPRICE TEXT, COMUCID TEXT, CURRENCY TEXT)";
		database.execSQL(historyqry);
		String stampqry = "CREATE TABLE IF NOT EXISTS STAMPHISTORY(ID INTEGER PRIMARY KEY AUTOINCREMENT,  CUSTOMERUCID TEXT, CUSTOMERNAME TEXT, SEX TEXT, STAMPTYPE TEXT, STAMPTEXT TEXT, REDEEMEDDATE DATE)";
		database.execSQL(stampqry);


		// Each column check runs before its ALTER TABLE because SQLite rejects adding a column
		// that already exists.
		boolean user_BusName = columnExists(database,"user","bus_name");
		if(user_BusName){
			System.out.println("check with alert 1");
		}else{

			String ALTER_TO_USER_TABLE ="ALTER TABLE user ADD COLUMN bus_name TEXT";
			database.execSQL(ALTER_TO_USER_TABLE);

		}




		boolean history_Voucher = columnExists(database,"history","voucher_val");

		if(history_Voucher){
			System.out.println("check with alert 1");
		}else{

			String ALTER_TO_Hist_TABLE ="ALTER TABLE history ADD COLUMN voucher_val TEXT";
			database.execSQL(ALTER_TO_Hist_TABLE);

		}

		boolean history_authorisation_code = columnExists(database,"history","authorisation_code");
		if(history_authorisation_code){
			System.out.println("check with alert 2");
		}else{

			String ALTER_TO_Hist_TABLE ="ALTER TABLE history ADD COLUMN authorisation_code TEXT";
			database.execSQL(ALTER_TO_Hist_TABLE);

		}
		// loyalty_image stands for a group of seven columns that are only added together when it
		// is missing, so a history table that already has loyalty_image gets none of the other six
		// added here.
		boolean history_loyalty_image = columnExists(database,"history","loyalty_image");
		if(!history_loyalty_image){
			String ALTER_TO_Hist_TABLE ="ALTER TABLE history ADD COLUMN loyalty_image TEXT";
			database.execSQL(ALTER_TO_Hist_TABLE);
			String ALTER_TO_Hist_TABLE1 ="ALTER TABLE history ADD COLUMN voucher_id TEXT";
			database.execSQL(ALTER_TO_Hist_TABLE1);
			String ALTER_TO_Hist_TABLE2 ="ALTER TABLE history ADD COLUMN voucher_type TEXT";
			database.execSQL(ALTER_TO_Hist_TABLE2);
			String ALTER_TO_Hist_TABLE3 ="ALTER TABLE history ADD COLUMN template_code TEXT";
			database.execSQL(ALTER_TO_Hist_TABLE3);
			String ALTER_TO_Hist_TABLE4 ="ALTER TABLE history ADD COLUMN template_msg TEXT";
			database.execSQL(ALTER_TO_Hist_TABLE4);
			String ALTER_TO_Hist_TABLE5 ="ALTER TABLE history ADD COLUMN discount_code TEXT";
			database.execSQL(ALTER_TO_Hist_TABLE5);
			String ALTER_TO_Hist_TABLE6 ="ALTER TABLE history ADD COLUMN voucher_code TEXT";
			database.execSQL(ALTER_TO_Hist_TABLE6);
		}

		// The raw handle is closed first, then the helper's connection through this.database,
		// since the local variable hides the field.
		database.close();
		this.database.close();
	}

	/**
	 * Check if the column exist in the table
	 * @param database open database
	 * @param tableName table to inspect
	 * @param columnName column to look for
	 * @return true if the column exists
	 */
	private boolean columnExists(SQLiteDatabase database, String tableName, String columnName){
		boolean isExist = false;
		try {
			// LIMIT 0 returns no rows, but the cursor still carries the table's column names,
			// which is all getColumnIndex needs.
			String selectString = "SELECT * FROM " +tableName+ " LIMIT 0";
			Cursor cursor = database.rawQuery(selectString, null);
			if (cursor != null) {
				// getColumnIndex returns -1 if the column does not exist
				int cursorColumnIndex = cursor.getColumnIndex(columnName);
				if (cursorColumnIndex != -1) {
					isExist = true;
				}
				cursor.close();
			}
		} catch (Exception exception) {
			// table missing or query failed: treat as not existing
		}

		// Example: columnExists(db, "history", "voucher_val") returns false both when the column
		// is absent and when the history table itself is missing, because the query error is
		// swallowed above.
		return isExist;
	}





	/**
	 * Special character validation
	 * @param str input string
	 * @return true if have
	 */
	private boolean hasSpecialCharacter(String str) {
		// Null or empty input returns false without touching invalidCharacter.
		if (str != null && !str.equals("")) {
			// \W matches anything other than a letter, digit or underscore. So "ab_12c" passes,
			// while "ab-12cd" is caught with invalidCharacter set to "-".
			Pattern pattern = Pattern.compile("[\\W]");
			Matcher matcher = pattern.matcher(str);
			// Check if pattern matches

			if (str.length() > 0 && matcher.find()) {
				System.out.println("have special character");
				System.out.println(matcher.start());
				System.out.println(matcher.group());
				invalidCharacter = matcher.group();
				return true;
			}
		}
		return false;
	}

	/**
	 * Validate email structure
	 * @param email input email string
	 * @return true if valid email
	 */
	public static boolean isValidEmail(String email) {
		return Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$", Pattern.CASE_INSENSITIVE).matcher(email).matches();
	}

	/**
	 * Generate a MD5 hashing
	 * @param password text to hash
	 * @return lowercase hex digest, or an empty string if MD5 is unavailable
	 */
	private String md5(final String password) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");

			// getBytes uses the platform default charset, so for non-ASCII passwords the digest
			// depends on that encoding.
			md.update(password.getBytes());
			byte byteData[] = md.digest();
			//convert the byte to hex format method
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Masking with 0xff turns the signed byte into 0–255, so byte -1 becomes "ff"
				// rather than "ffffffff". The loop then pads values under 16, such as 0x0a to
				// "0a", which keeps the result at 32 hex characters.
				String hex=Integer.toHexString(0xff &byteData[i]);
				while(hex.length()<2)
					hex="0"+hex;
				sb.append(hex);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Redirect to specific screen if have a logined user
	 * driver -> driver menu screen
	 * user -> main menu screen
	 */
	private void routeToStartScreen(){
		Intent intent;
		// Retrieving data from shared preferences
		SharedPreferences prefs = getSharedPreferences("DriverLogin", Activity.MODE_PRIVATE);
		// A non-empty Driverid in the DriverLogin preferences takes precedence over any user row
		// and sends the user straight to the driver screen.
		String driverid = prefs.getString("Driverid", "");

		if(driverid.equalsIgnoreCase("")){


		/* Fetch logined user details from user table, If user's details have, redirect to the main menu tab */
			System.out.println("database Access1");
			//Access the sqlite database
			BusinessDatabase database = BusinessDatabase.getInstance(context);
			try {
				database.ensureDatabase();
			} catch (IOException e) {
				System.out.println("Error in creating the database: " + e);
			}
			database.openDatabase();

			// Every row is walked, but each one overwrites the stored values, so only the last
			// row's column 1 (ucid) and column 2 (business name) are kept.
			ArrayList<ArrayList<String>> userdetails = database.queryRows("SELECT * from user;", null);
			if(userdetails.size()!=0){
				for (int j = 0; j < userdetails.size();j++){
					ArrayList<String> str = userdetails.get(j);
					System.out.println("~alex user record login che ck." + str.get(1));
					storedUcid=str.get(1);
					storedBusName = str.get(2);
				}


			}

			database.close();

			// Only an 8-character ucid counts as a stored login; anything else returns and leaves
			// this activity on the login form.
			if (storedUcid !=null && !storedUcid.equalsIgnoreCase("") && storedUcid.length()==8) {

				intent = new Intent(MainActivity.this, Main_Menu_Activity.class);
				intent.putExtra("ucid", storedUcid);
				intent.putExtra("bus_name", storedBusName);

			} else {
				return;
			}
		}else {
			intent =  new Intent(MainActivity.this, driver_main_activity.class);
		}

		startActivity(intent);
		// finish removes this screen so that Back from the next screen does not return to the
		// login form.
		finish();

	}

	/**
	 * Click listener for Eye Icon On Click Action
	 * @param view clicked view
	 */
	public void ShowHidePass(View view) {

		if(view.getId()==R.id.show_pass_btn) {

			// The current transformation method is the toggle state. The password method means
			// hidden, so it switches to visible with the open-eye icon; any other method switches
			// back to hidden.
			if (passwordField.getTransformationMethod().equals(PasswordTransformationMethod.getInstance())) {
				showPassButton.setImageResource(R.drawable.eye);
				//Show Password
				passwordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			} else {
				showPassButton.setImageResource(R.drawable.eye_hide);

				//Hide Password
				passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			// Replacing the transformation method moves the cursor, so it is put back at the end
			// of the text.
			passwordField.setSelection(passwordField.getText().length());
		}

	}

	/**
	 * On finish XML Parse, check user authentication status
	 * success -> redirect to the main menu or driver screen
	 * error -> display error message
	 * @param task finished login task
	 */
	public void onParseFinished(LoginTask task){
		// The outcome is read from the static LoginTask.statusMessage rather than from the task
		// object, so it reflects whichever login last wrote it.
		System.out.println("status from xml parser:"+LoginTask.statusMessage);
		if (!task.isCancelled()) {
			try {
				// get waits for the task's result; any failure is only printed, and the status
				// check below still runs.
				task.get();
				System.out.println("status from xml parser:"+LoginTask.statusMessage);
			} catch(Exception ex) {
				ex.printStackTrace();
			}


			try {
				// A status starting with "error#" clears both fields and shows the invalid-login
				// dialog; any other value counts as success.
				if (LoginTask.statusMessage.startsWith("error#")) {
					userNameField.setText("");
					passwordField.setText("");
					userNameField.requestFocus();
					// Error Message dialog
					Bitmap originalIcon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
					String headerMsg = resources.getString(R.string.msg_proces_problem);
					String bodyMsg = resources.getString(R.string.invalid_login);
					Dialog dialog = new MessageDialog(context, originalIcon, headerMsg, bodyMsg, "error", null);
					dialog.show();
					dialog.setCancelable(true);
				} else {
					// For a business login, routeToStartScreen picks the route from the stored
					// user row, so the screen stays here if no 8-character ucid is stored. A
					// driver login always opens the driver screen.
					if(userType.equalsIgnoreCase("0")){
						routeToStartScreen();
					}else{

						Intent intent = new Intent(MainActivity.this, driver_main_activity.class);
						startActivity(intent);
						finish();

					}





				}
			} catch(Exception ex) {
				System.out.println("Exception while getting parser status:"+ex);
			}
		}
	}

	public void startLogin() {
		// Creating the controller shows the progress dialog at once. Any task kept across a
		// configuration change is then reattached before a fresh LoginTask starts with the current
		// ucid, hashedPassword and userType.
		loginTask = new XmlTaskController(this);
		loginTask.restoreTask(getLastNonConfigurationInstance());

		LoginTask lt = new LoginTask(context);
		loginTask.startTask(lt);

	}



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		/* Localisation */
		resources = getResources();
		LocaleHelper helper = new LocaleHelper();
		// The locale is applied before setContentView so that the inflated layout and later string
		// lookups use the chosen language.
		helper.applyLocale(resources, context);

		try{
			initDatabase();
			// routeToStartScreen may start another activity and call finish, yet onCreate still
			// goes on to inflate the layout and wire the listeners below.
			routeToStartScreen();
		}catch(Exception ex){
			ex.printStackTrace();
		}



		setContentView(R.layout.activity_main);

		mainLayout = (RelativeLayout) findViewById(R.id.mainSrc);
		RelativeLayout businessLayout = (RelativeLayout) findViewById(R.id.business);
		registerDriverLayout = (RelativeLayout) findViewById(R.id.registerDriver);
		RelativeLayout driverLayout = (RelativeLayout) findViewById(R.id.driver);

		logonLayout = (LinearLayout) findViewById(R.id.logon);
		loginLayout = (LinearLayout) findViewById(R.id.layoutLogin);
		Button loginBt = (Button) findViewById(R.id.Login);
		userNameField = (EditText) findViewById(R.id.LoginUserName);
		passwordField = (EditText) findViewById(R.id.LoginPassword);
		showPassButton = findViewById(R.id.show_pass_btn);

		registerButton = (Button) findViewById(R.id.register);
		ImageButton languageChange = (ImageButton) findViewById(R.id.menu);
		languageChange.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Language choose options dialog
				Dialog dialog = new SelectionDialog(context, null, "language", "main", null, null);
				dialog.show();
				dialog.setCancelable(true);
			}
		});

		// Business mode hides the chooser and shows the login form without the driver register
		// link. It also sets userType to "0", clears the input and resets the password to hidden.
		businessLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Show Business Login Screen
				logonLayout.setVisibility(View.GONE);
				loginLayout.setVisibility(View.VISIBLE);
				registerDriverLayout.setVisibility(View.GONE);
				userType="0";
				userNameField.setText("");
				passwordField.setText("");
				//Change Login background design
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					mainLayout.setBackgroundDrawable( ContextCompat.getDrawable(context, R.drawable.bg01));
				} else {
					mainLayout.setBackground( ContextCompat.getDrawable(context, R.drawable.bg01));

				}

				//Show Password Disabled
				showPassButton.setImageResource(R.drawable.eye_hide);

				passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());

			}

		});

		// Driver mode mirrors the business handler, but it also shows the register link and uses
		// userType "1" and the driver background.
		driverLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setTheme(R.style.webTheme);

				//Show Driver Login Screen
				logonLayout.setVisibility(View.GONE);
				loginLayout.setVisibility(View.VISIBLE);
				registerDriverLayout.setVisibility(View.VISIBLE);
				userType="1";

				userNameField.setText("");
				passwordField.setText("");

				//Change Login background design
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					mainLayout.setBackgroundDrawable( ContextCompat.getDrawable(context, R.drawable.driverbg) );
				} else {
					mainLayout.setBackground( ContextCompat.getDrawable(context, R.drawable.driverbg) );
				}

				//Show Password Disabled
				showPassButton.setImageResource(R.drawable.eye_hide);

				passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());

			}

		});


		showPassButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				ShowHidePass(v);

			}
		});

		forgetPassword = (TextView) findViewById(R.id.forgetPass);
		forgetPassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The username field doubles as the email for a reset request. A valid email
				// starts ForgetPasswordTask for the current userType; anything else, including
				// empty input, shows an info dialog instead.
				ucid = userNameField.getText().toString().trim();
				boolean proceedroute = false;


				System.out.println("ucid testing "+ucid+MainActivity.isValidEmail(ucid));

				if (!ucid.equalsIgnoreCase("")&&!ucid.isEmpty()&&MainActivity.isValidEmail(ucid)) {

					proceedroute = true;
					// Request a password reset for the entered email
					ForgetPasswordTask forgetPasswordTask = new ForgetPasswordTask(context, userType, ucid);
					forgetPasswordTask.execute();



				}

				if(!proceedroute){
					//Show ForgetPassword Dialog
					Bitmap originalIcon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
					String headerMsg = resources.getString(R.string.forgetpassword);
					String bodyMsg = resources.getString(R.string.forgetpassinfo);
					Dialog dialog =  new MessageDialog(context, originalIcon,headerMsg, bodyMsg, "forget_password", null);
					dialog.show();
					dialog.setCancelable(true);
				}

			}
		});

		registerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//Go to Register system
				Intent intent = new Intent(MainActivity.this, driver_register.class);
				startActivity(intent);
			}
		});


		loginBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				// Both fields are trimmed, and the hash is computed before validation so that
				// hashedPassword is already set when XmlTaskController.startTask reads it.
				ucid = userNameField.getText().toString().trim();
				password = passwordField.getText().toString().trim();
				hashedPassword = md5(password);
				boolean emailOrNumber = true;
				/** Checking input fields validation */
				// Computes connectivity related information
				ConnectivityManager mConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// getActiveNetworkInfo returns null when no network is active, which is handled as
				// its own case before isConnected is checked.
				networkInfo = mConnectivity.getActiveNetworkInfo();

				System.out.println("install button clicked.....");

				// A valid email goes straight to the password and network checks. Otherwise the
				// input must be a 7 or 8 character identifier of letters and digits; any other
				// length sets emailOrNumber to false, which shows the invalid-email dialog below.
				if (ucid.length()!=0) {
					if(MainActivity.isValidEmail(ucid)){
						if (password.equalsIgnoreCase("")) {
							passwordField.requestFocus();
							Bitmap originalIcon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
							String headerMsg = resources.getString(R.string.msg_proces_problem);
							String bodyMsg = resources.getString(R.string.password_valid);
							Dialog dialog =  new MessageDialog(context, originalIcon,headerMsg, bodyMsg, "error", null);
							dialog.show();
							dialog.setCancelable(true);
						} else if (networkInfo == null) {
							// No network available
							Bitmap originalIcon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
							String headerMsg = resources.getString(R.string.msg_proces_problem);
							String bodyMsg = resources.getString(R.string.body_connecting_msg) + "\n"
									+ resources.getString(R.string.body_connecting_msgs);
							Dialog dialog =  new MessageDialog(context, originalIcon,headerMsg, bodyMsg, "error", null);
							dialog.show();
							dialog.setCancelable(true);
						} else if (networkInfo.isConnected()) {
							startLogin();
						}
					}else if(ucid.length()==7 || ucid.length()==8){

						// hasSpecialCharacter lets underscore through because \W treats it as a
						// word character, so the next branch rejects "_" separately. For example,
						// "AB12CD34" passes both checks, "AB-2CD34" fails the first and "AB_2CD34"
						// fails the second.
						if(hasSpecialCharacter(ucid)){


							userNameField.requestFocus();
							Bitmap originalIcon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
							String headerMsg = resources.getString(R.string.msg_proces_problem);
							String bodyMsg = context.getResources().getString(R.string.invalid_email_msg);
							Dialog dialog =  new MessageDialog(context, originalIcon,headerMsg, bodyMsg, "error", null);
							dialog.show();
							dialog.setCancelable(true);


						}else if(ucid.contains("_")){


							userNameField.requestFocus();
							Bitmap originalIcon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
							String headerMsg = resources.getString(R.string.msg_proces_problem);
							String bodyMsg = context.getResources().getString(R.string.invalid_email_msg);
							Dialog dialog =  new MessageDialog(context, originalIcon,headerMsg, bodyMsg, "error", null);
							dialog.show();
							dialog.setCancelable(true);


						}else {
							if (password.equalsIgnoreCase("")) {
								passwordField.requestFocus();
								Bitmap originalIcon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
								String headerMsg = resources.getString(R.string.msg_proces_problem);
								String bodyMsg = resources.getString(R.string.password_valid);
								Dialog dialog =  new MessageDialog(context, originalIcon,headerMsg, bodyMsg, "error", null);
								dialog.show();
								dialog.setCancelable(true);
							} else if (networkInfo == null) {
								// No network available
								Bitmap originalIcon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
								String headerMsg = resources.getString(R.string.msg_proces_problem);
								String bodyMsg = resources.getString(R.string.body_connecting_msg) + "\n"
										+ resources.getString(R.string.body_connecting_msgs);
								Dialog dialog =  new MessageDialog(context, originalIcon,headerMsg, bodyMsg, "error", null);
								dialog.show();
								dialog.setCancelable(true);
							} else if (networkInfo.isConnected()) {
								// loginMode is set to "UCID" only on this identifier path; the
								// email path leaves it unchanged.
								loginMode = "UCID";

								System.out.println("Mobile having Internet connection:");

								startLogin();


							}
						}
					}else{
						emailOrNumber = false;
					}


					if(!emailOrNumber){

						userNameField.requestFocus();
						Bitmap originalIcon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
						String headerMsg = resources.getString(R.string.msg_proces_problem);
						String bodyMsg = resources.getString(R.string.invalid_email_msg);
						Dialog dialog =  new MessageDialog(context, originalIcon,headerMsg, bodyMsg, "error", null);
						dialog.show();
						dialog.setCancelable(true);
					}
				} else {

					// An empty username gets its own message rather than the invalid-email one.
					userNameField.requestFocus();
					Bitmap originalIcon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
					String headerMsg = resources.getString(R.string.msg_proces_problem);
					String bodyMsg = resources.getString(R.string.install_own_per_emp);
					Dialog dialog =  new MessageDialog(context, originalIcon,headerMsg, bodyMsg, "error", null);
					dialog.show();
					dialog.setCancelable(true);
				}
			}
		});
	}

	/**
	 * Runs the login task while showing a progress dialog
	 */
	public class XmlTaskController implements TaskCallback
	{
		/**
		 * The LoginTask currently tracked, set by startTask or restoreTask and cleared after
		 * onParseFinished has handled it.
		 */
		private LoginTask task;

		public XmlTaskController(Context context)
		{
			// Construction itself shows a non-cancelable dialog with a custom layout and stores it
			// in the outer progressDialog field, so every startLogin call puts one on screen.
			progressDialog = ProgressDialog.show(MainActivity.this.context,
					resources.getString(R.string.loading_wait_var),
					resources.getString(R.string.result_product));
			progressDialog.setContentView(R.layout.progress_dialog1);
			progressDialog.setCancelable(false);
		}

		@Override
		public void onTaskComplete()
		{
			// The dialog is dismissed before onParseFinished runs, so that any error dialog it
			// opens is not covered; the task reference is dropped afterwards.
			progressDialog.dismiss();
			System.out.println("status from xml parser:"+LoginTask.statusMessage);

			onParseFinished(task);
			task = null;
		}

		@Override
		public void onTaskProgress(String message)
		{
			// Shows the dialog again if it was hidden before updating its message.
			if (!progressDialog.isShowing())
			{
				progressDialog.show();
			}
			progressDialog.setMessage(message);
		}

		public void restoreTask(Object savedTask)
		{
			// Only a saved LoginTask is reattached and has login called with five nulls; any other
			// saved object, including null, is ignored.
			if (savedTask instanceof LoginTask)
			{
				task = (LoginTask) savedTask;
				task.login(null, null, null, null, null);
			}
		}

		public void startTask(LoginTask task)
		{
			this.task = task;
			// ucid, hashedPassword and userType are read from the activity at this moment and
			// passed to login before execute starts the task.
			task.login(this, ucid,hashedPassword, userType, context);
			task.execute();
		}
	}

	/**
	 * Hooks through which a LoginTask reports progress text and completion back to
	 * XmlTaskController.
	 */
	public interface TaskCallback
	{
		void onTaskProgress(String message);

		void onTaskComplete();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first returns from the login form to the business/driver chooser and restores the
		// default background, returning false. Only when the chooser is already showing does it
		// close the activity and report the key as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (loginLayout.getVisibility() == View.VISIBLE) {
				loginLayout.setVisibility(View.GONE);
				logonLayout.setVisibility(View.VISIBLE);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					mainLayout.setBackgroundDrawable( ContextCompat.getDrawable(context, R.drawable.bg01));
				} else {
					mainLayout.setBackground( ContextCompat.getDrawable(context, R.drawable.bg01));

				}
			} else {
				finish();
				return true;
			}
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			// Request code 100 is the only one handled. The toast reflects only the first entry of
			// grantResults, and an empty array counts as denied.
			case 100: {
				if (grantResults.length > 0 && grantResults[0]
						== PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "Permission Granted!", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
				}

				break;
			}
		}

	}
}
