/*
 * Drives the business main menu: it loads the signed-in business from the local user table, shows
 * its name, and routes button taps to the scan, manual entry, history, report, stamp and sign-out
 * screens. A scanned code arriving as the "qrcode" extra is checked for connectivity and then sent
 * one of two ways: codes starting with "SR:" are decrypted with the ucid and passed to a stamp
 * redeem task, and all others go to a voucher task. Each task reports through an inner callback
 * that owns a progress dialog and, when done, calls onParserFinished or onRedeemFinished to show a
 * dialog or open the result screen.
 */
package com.pribevan.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pribevan.scanner.qrcode.Stamp_qr;

import java.io.IOException;
import java.util.ArrayList;

public class Main_Menu_Activity extends Activity {

	Context context;
	/**
	 * Taken from column 1 of the last row of the user table; used as the decryption key for "SR:"
	 * codes and passed on to the other screens.
	 */
	public String ucid;
	Resources resources;
	Button stampButton , scanButton, manualButton, historyButton, sendReportButton, signOutButton;
	TextView businessNameView;
	public ProgressDialog progressDialog;
	ParserCallback parserCallback;
	RedeemCallback redeemCallback;
	/**
	 * Stored by handleScanResult before startParse, because ParserCallback.startTask reads this
	 * field instead of taking the code as an argument.
	 */
	String pendingCode;
	String placeholder = "";
	NetworkInfo networkInfo;
	/**
	 * Static, so the name loaded by one instance stays visible to later instances even if their
	 * own user-table read finds no rows.
	 */
	public static String businessName;
	/**
	 * Kept in a static field as well as being started, so the last capture intent remains
	 * reachable after this activity finishes.
	 */
	public static Intent captureIntent;
	int requestCode = 200;

	/*
	 * This function takes the scanned results as argument and make the
	 * appropriate calls to either start the XML parser or the redeem operation
	 * service
	 */
	private void handleScanResult(String scannedCode) {
		Dialog dialog;
		// The code is only processed when an active network exists and is connected; a missing
		// network and a disconnected one both show the same connection-problem dialog.
		networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		
		if(networkInfo!=null){
				if( networkInfo.isConnected())
				{
					// Saved before either branch, since the voucher path reads pendingCode later
					// through ParserCallback.
					pendingCode = scannedCode;
					System.out.println("~~ final val to ws0."+ucid+", "+scannedCode);
					// A null code skips both tasks and shows the processing-problem dialog with
					// the belongs_differ_bus text.
					if (scannedCode != null) {
						//check if its a redeem code
						if (scannedCode.startsWith("SR:"))
						{
							System.out.println("~~ final val to ws1."+ucid);
							// For "SR:abc", split("SR:") gives ["", "abc"], so index 1 is
							// everything after the prefix.
							try {
								//split the scanned code with delimiter "SR:"
								String[] mSplit = scannedCode.split("SR:");
								//decrypt the part after the delimiter to use it
								//in the redeem call to ws
								String personalId =new AesCipher(ucid).decrypt(mSplit[1]);
								System.out.println("~~~ redeem key val is2. "+personalId);
								startRedeem(personalId,ucid);
								// Returns right after starting the stamp redeem. If decryption
								// throws, the catch prints the error and the method ends without
								// starting a task or showing a dialog.
								return;
							} catch (Exception e) {
								e.printStackTrace();
								System.out.println("~~~ redeem key val is2. "+e);
							}
						}
						else {
							startParse();
						}
					} else {// no scanned code
						Bitmap icon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
						
						String title = resources.getString(R.string.msg_proces_problem);
						String content = resources.getString(R.string.belongs_differ_bus);
						dialog = new MessageDialog(context, icon, title, content, "error_scan", null);
						dialog.show();
						dialog.setCancelable(true);
					}
				}
				else{
					Bitmap icon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
					
					String title = resources.getString(R.string.msg_proces_problem);
					String content = resources.getString(R.string.body_connecting_msg) + "\n" +
									resources.getString(R.string.body_connecting_msgs);
					dialog = new MessageDialog(context, icon, title, content, "error_scan", null);
					dialog.show();
					dialog.setCancelable(true);
				}
				
								
			}
			else{
				Bitmap icon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
			
				String title = resources.getString(R.string.msg_proces_problem);
				String content = resources.getString(R.string.body_connecting_msg) + "\n" +
								resources.getString(R.string.body_connecting_msgs);
				dialog = new MessageDialog(context, icon, title, content, "error_scan", null);
				dialog.show();
				dialog.setCancelable(true);
			}

		
	}
	
	private void requestAppPermissions(final String [] requestedPermissions,	final int permissionCode) {
		
		ActivityCompat.requestPermissions(this, requestedPermissions, permissionCode);
       
    }
	
	/**
	 * Checks camera, fine location and external storage read access, and may ask for them together
	 * with coarse location.
	 */
	private void checkPermissions() {
		
		 int loc_fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
		 int read_ex = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
		 int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		
		
	        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when all
	        // three are granted; one denial gives -1, and two give -2.
	        int result1 = loc_fine + read_ex + result;
	        if (result1 != PackageManager.PERMISSION_GRANTED)
	        {
	            // The request is made only when none of the three permissions needs a rationale;
	            // otherwise nothing is requested and no explanation is shown.
	            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA )&&
	            		!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION )
	            		&&
	            		!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
	            {
					// Request code 100 is the value onRequestPermissionsResult matches.
					requestAppPermissions(new String[]{
							android.Manifest.permission.CAMERA,
							android.Manifest.permission.ACCESS_FINE_LOCATION,
							android.Manifest.permission.READ_EXTERNAL_STORAGE,
							android.Manifest.permission.ACCESS_COARSE_LOCATION
					}, 100);
	            }
	        }

		
	}
	
	/**
	 * Reads the user table and sets ucid and businessName from columns 1 and 2.
	 */
	private void loadUserRecord() {
		System.out.println("database Access1");
		// read the database
		BusinessDatabase databaseObj = BusinessDatabase.getInstance(context);

		try {
			// A failure here is only printed, and the method still tries to open and query the
			// database.
			databaseObj.ensureDatabase();
		} catch (IOException e) {
			System.out.println("Error in creating the database: " + e);
		}
		databaseObj.openDatabase();
		String query = "SELECT * from user;";
		ArrayList<ArrayList<String>> resultsArray = databaseObj.queryRows(query, null);

		// With several rows, each one overwrites the previous values, so the last row wins; with
		// no rows, ucid stays null and businessName keeps any earlier value.
		if (resultsArray.size() != 0) {
			for (int i = 0; i < resultsArray.size(); i++) {
				ArrayList<String> result = resultsArray.get(i);
				System.out.println("~prem user record login che ck."+result.get(1));
				ucid=result.get(1);
				businessName = result.get(2);
			}
		}
		databaseObj.close();
	}

	/**
	 * Invoked when the voucher task has finished to show its result to the user
	 */
	public void onParserFinished(VoucherRedeemTask task) {
		System.out.println("status from xml parser:"+ VoucherRedeemTask.statusMessage);
		// A cancelled task produces no dialog and no navigation.
		if(!task.isCancelled()){
		try{
			// Waits for the task's outcome; an exception from get is printed, and the shared
			// static statusMessage is read anyway.
			task.get();
			System.out.println("status from xml parser:"+ VoucherRedeemTask.statusMessage);
		}catch(Exception ex){ex.printStackTrace();}
		// statusMessage is "#"-separated: "error#text" shows text, an "already redeemed" prefix
		// shows the whole message, and anything else must have at least nine fields. Index 0 is
		// ignored and indexes 1 to 8 become extras. With fewer fields, the index error is caught
		// below, so only a log line appears.
		try {

			// Check error status
			if (VoucherRedeemTask.statusMessage.startsWith("error#")) {
				
				Bitmap icon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
				
				String title = resources.getString(R.string.msg_proces_problem);
				String content = VoucherRedeemTask.statusMessage.split("#")[1];
				// The dialog action carries the ucid after "error#", so the dialog has the
				// business id when it is dismissed.
				String action = "error#" + ucid;
				
				Dialog dialog = new MessageDialog(context, icon, title, content, action, null);
				dialog.show();
				dialog.setCancelable(true);
				
			} else if (VoucherRedeemTask.statusMessage.startsWith("Coupon has been already redeemed on") 
					|| VoucherRedeemTask.statusMessage.startsWith("Offer has been already redeemed on")){
				
				Bitmap icon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
			
				String title = resources.getString(R.string.redeem_txt);
				String content = VoucherRedeemTask.statusMessage;
				
				Dialog dialog = new MessageDialog(context, icon, title, content, "error", null);
				dialog.show();
				dialog.setCancelable(true);
				
			} else{
				System.out.println("~~ value."+VoucherRedeemTask.statusMessage);
				String[] message = VoucherRedeemTask.statusMessage.split("#");

				// Create intent to show Coupon value
				
				Intent mIntent = new Intent(context,redeem_result.class);
				mIntent.putExtra("cupon_value", message[1]);
				mIntent.putExtra("cupon_auto_gen_code", message[2]);
				mIntent.putExtra("user_des_txt", message[3]);
				mIntent.putExtra("ucid", message[4]);
				mIntent.putExtra("template_id", message[5]);
				mIntent.putExtra("offer_txt", message[6]);
				mIntent.putExtra("vouc_type", message[7]);
				mIntent.putExtra("loyalty_image", message[8]);
				
				startActivity(mIntent);//redeem result page called
				// Finishes the menu so the redeem result screen replaces it.
				finish();
			}
		} catch (Exception e) {
			System.out.println("Exception while getting parser status:"+ e);
		}}
	}

	/**
	 * Invoked when the redeem task has finished to show its result to the user
	 */
	public void onRedeemFinished(StampRedeemTask task) {
		
		System.out.println("status from xml parser:"+ StampRedeemTask.statusMessage);
		if(!task.isCancelled()){
		try{
			task.get();
			System.out.println("status from xml parser:"+ StampRedeemTask.statusMessage);
		}catch(Exception ex){ex.printStackTrace();}
		try {
			Dialog dialog;
			
			// Reads the task's static returnStatus case-insensitively. "OK" shows statusMessage in
			// full under the redeem title; any other status shows the part after the first "#".
			if (StampRedeemTask.returnStatus.equalsIgnoreCase("OK")) {
				
				Bitmap icon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
				
				String title = resources.getString(R.string.redeem_txt);
				String content = StampRedeemTask.statusMessage;
								
				dialog = new MessageDialog(context, icon, title, content, "error", null);
				dialog.show();
				dialog.setCancelable(true);
				
			}else{
				Bitmap icon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
				
				String title = resources.getString(R.string.msg_proces_problem);
				String content = StampRedeemTask.statusMessage.split("#")[1];
				String action = "error#" + ucid;
				
				dialog = new MessageDialog(context, icon, title, content, action, null);
				dialog.show();
				dialog.setCancelable(true);
			}
		}catch (Exception e) {
			// A missing "#" in a failing status causes an index error, which is only logged, so no
			// dialog appears.
			System.out.println("Exception while getting parser status:"+ e);
		}}
	}

	/**
	 * This function starts the redeem task with the decrypted code and the
	 * user's ucid. The results are then given to onRedeemFinished
	 */
	public void startRedeem(String personalId,String businessId) {
		
		// Creating the callback shows the progress dialog at once, before the task starts.
		redeemCallback = new RedeemCallback(this);
		// Adopts a task retained across a configuration change when one is returned; startTask
		// then replaces it with the new task.
		redeemCallback.restoreTask(getLastNonConfigurationInstance());
		StampRedeemTask stampTask = new StampRedeemTask(context);
		redeemCallback.startTask(stampTask,personalId,businessId);
		
	}

	/**
	 * This function calls the xml parser to parse the XML response
	 */
	public void startParse() {
		// Same sequence as startRedeem, but with the voucher task, which reads ucid and
		// pendingCode from this activity.
		parserCallback = new ParserCallback(this);
		parserCallback.restoreTask(getLastNonConfigurationInstance());
		VoucherRedeemTask voucherTask = new VoucherRedeemTask(context);
		parserCallback.startTask(voucherTask);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context=this;
		resources = getResources();
        // Locale set-up runs before setContentView, so it happens before the layout is inflated.
        LocaleHelper localeHelper = new LocaleHelper();
        localeHelper.applyLocale(resources, context);
		setContentView(R.layout.main_menu_screen);

		businessNameView = (TextView) findViewById(R.id.bus_name);
		scanButton = (Button) findViewById(R.id.scan);
		manualButton = (Button) findViewById(R.id.manual);
		historyButton = (Button) findViewById(R.id.history);
		sendReportButton = (Button) findViewById(R.id.send_report);
		signOutButton = (Button) findViewById(R.id.signout);
		stampButton = (Button) findViewById(R.id.stamp);
		ImageButton menubutton = (ImageButton) findViewById(R.id.menu);

		// ucid starts null in every new instance, so the user record is read on each creation.
		// This has to happen before handleScanResult, which uses ucid as the decryption key.
		if(ucid==null){
			loadUserRecord();
		}
		
		if(businessName!=null && !businessName.trim().equalsIgnoreCase("")){
			businessNameView.setText(businessName);
		}

		// A scan result arrives as the "qrcode" extra, and processing starts as soon as the menu
		// is created.
		Bundle mBundle = getIntent().getExtras();
		if (mBundle != null) {
			String qrCode = mBundle.getString("qrcode");
			if (qrCode != null) {//check for result
				System.out.println("~~~check for the value in frist " + qrCode);
				handleScanResult(qrCode);
			}
		}
		
		checkPermissions();
		
		menubutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Dialog selectionDialog = new SelectionDialog(context, ucid, "language", "business", businessName, null);
				selectionDialog.show();
				selectionDialog.setCancelable(true);				
			}
		});

		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The menu finishes after starting capture, so it is not kept on the back stack.
				captureIntent = new Intent(context, CaptureActivity.class);
				captureIntent.putExtra("from", "business");
				((Activity) context).startActivity(captureIntent);
				((Activity) context).finish();
			}
		});

		manualButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The manual, history and report screens each receive the ucid as the "ucid" extra
				// and replace this menu.
				Intent mIntent = new Intent(Main_Menu_Activity.this,Manual_Redeem.class);
				mIntent.putExtra("ucid", ucid);
				startActivity(mIntent);
				finish();
			}
		});
		
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(Main_Menu_Activity.this,loyalty_list_screen.class);
				mIntent.putExtra("ucid", ucid);
				startActivity(mIntent);
				finish();
			}
		});

		sendReportButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(Main_Menu_Activity.this,send_report.class);
				mIntent.putExtra("ucid", ucid);
				startActivity(mIntent);
				finish();
			}
		});

		stampButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try{
				Intent mIntent = new Intent(Main_Menu_Activity.this,Stamp_qr.class);
				// The stamp screen receives the ucid under both "ucid" and "UCID", along with
				// fixed encode extras and the encode action. Any exception while starting it is
				// printed, and the menu then stays open.
				mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mIntent.putExtra("ucid", ucid);
				mIntent.putExtra("view", "qr_slide");
				mIntent.putExtra("UCID", ucid );
				mIntent.putExtra("ENCODE_FORMAT", "ENCODE_FORMAT");
				mIntent.putExtra("TEXT_TYPE", "TEXT_TYPE");
				mIntent.putExtra("ENCODE_SHOW_CONTENTS", true);
				mIntent.setAction("com.google.zxing.client.android.ENCODE");
				
			   startActivity(mIntent);
			    finish();
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
			}
		});

		signOutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Bitmap icon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
			
				String title = resources.getString(R.string.sign_out_title);
				String content = resources.getString(R.string.sign_out_message);
				String action = "sign_out";
				
				// Sign-out only opens a confirmation dialog with the "sign_out" action; this
				// activity does nothing further itself.
				Dialog mdialog = new ConfirmDialog(context, title, content, action);
				mdialog.show();
				mdialog.setCancelable(true);	
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the menu and consumes the key, so the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int code, String[] permissions, int[] grant) {
		// Only grant[0], the CAMERA result, decides the toast. An empty
		// array, as when the request is interrupted, counts as denied.
		if (code == 100) {
			if(grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED){
				Toast.makeText(Main_Menu_Activity.this, "Permission Granted!", Toast.LENGTH_SHORT).show();}
			else{
				Toast.makeText(Main_Menu_Activity.this, "Permission Denied!", Toast.LENGTH_SHORT).show();
            }
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Runs the voucher task and reports its progress and completion back to this activity.
	 */
	public class ParserCallback implements TaskCallback {
		private VoucherRedeemTask task;

		public ParserCallback(Context context) {
			// Shows a non-cancelable progress dialog as soon as it is constructed and stores it in
			// the activity's shared progressDialog field, which RedeemCallback also writes.
			progressDialog = ProgressDialog.show(context,
					resources.getString(R.string.loading_wait_var),
					resources.getString(R.string.result_product));
			progressDialog.setContentView(R.layout.progress_dialog2);
			progressDialog.setCancelable(false);
		}

		public void startTask(VoucherRedeemTask task) {
			this.task = task;
			System.out.println("~~ final val to ws."+ucid+", "+businessName+", "+pendingCode);
			
			// Hands the task this callback along with the activity's ucid, pendingCode and context
			// before executing it.
			task.start(this, ucid, pendingCode, context);
			task.execute();
		}

		public void restoreTask(Object lastNonConfigInstance) {
			if (lastNonConfigInstance instanceof VoucherRedeemTask) {
				this.task = (VoucherRedeemTask) lastNonConfigInstance;
				// A retained task is given nulls, which detaches it from the callback and context
				// of the old activity.
				task.start(null, null, null, null);
			}
		}

		@Override
		public void onTaskProgress(String message) {
			// Shows the dialog again if it was closed, then replaces its text with the task's
			// latest message.
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			progressDialog.setMessage(message);
		}

		@Override
		public void onTaskFinished() {
			
			try {
				// The dialog is dismissed before the result dialog or screen appears; a dismiss
				// error is only printed.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			System.out.println("status from xml parser:"+ VoucherRedeemTask.statusMessage);
			Main_Menu_Activity.this.onParserFinished(task);
			// Clears the reference only after onParserFinished has used the task.
			this.task = null;
		}
	}

	/**
	 * Does the same job as ParserCallback for the stamp redeem task, except that the personal id
	 * and business id are passed in and not read from fields.
	 */
	public class RedeemCallback implements TaskCallback {
		private StampRedeemTask task;

		public RedeemCallback(Context context) {
			progressDialog = ProgressDialog.show(context,
					resources.getString(R.string.loading_wait_var),
					resources.getString(R.string.result_product));
			progressDialog.setContentView(R.layout.progress_dialog2);
			progressDialog.setCancelable(false);
		}

		public void startTask(StampRedeemTask task,String personalId,String businessId) {
			this.task = task;
			System.out.println("~~ final val to ws."+ucid+", "+businessName+", "+pendingCode);
			
			// Passes the decrypted personal id and the ucid given to startRedeem, not pendingCode.
			task.start(this, personalId,businessId, context);
			task.execute();
		}

		public void restoreTask(Object lastNonConfigInstance) {
			if (lastNonConfigInstance instanceof StampRedeemTask) {
				this.task = (StampRedeemTask) lastNonConfigInstance;
				task.start(null, null, null, null);
			}
		}

		@Override
		public void onTaskProgress(String message) {
			if (!progressDialog.isShowing()) {
				progressDialog.show();
			}
			progressDialog.setMessage(message);
		}

		@Override
		public void onTaskFinished() {
			try {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("status from xml parser:"+ StampRedeemTask.statusMessage);
			// Reports through onRedeemFinished, which reads StampRedeemTask's static returnStatus
			// and statusMessage.
			Main_Menu_Activity.this.onRedeemFinished(task);
			this.task = null;
		}
	}

	/**
	 * Contract between the redeem tasks and the screens: the task sends progress text to show,
	 * then signals completion so the screen can read the task's static results.
	 */
	public interface TaskCallback {
		void onTaskProgress(String message);

		void onTaskFinished();
	}
}
