/*
 * Lets a business type a voucher code by hand and checks it with the same voucher task used for
 * scanned codes. Input is shown in capitals, and blank entries are ignored. A non-blank code is
 * checked for connectivity, stored in a field, and handed to the task through
 * ManualParserCallback. When the task finishes, the callback calls onParserFinished, which shows
 * an error dialog or opens the redeem result screen. Cancel and back both return to the main menu.
 */
package com.pribevan.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Manual_Redeem extends Activity {
	Context context;
	TextView codeInput;
	LinearLayout redeemButtonLayout, cancelButtonLayout;
	public ProgressDialog progressDialog;
	/**
	 * Read from the "ucid" extra in onCreate; it stays null if the extra is missing.
	 */
	String ucid;
	String manualCode;
	NetworkInfo networkInfo;
	ManualParserCallback callback;
	Resources resources;

	/** Complete the manual coupon entry and start the parser to verify coupon */
	private void handleManualCode(String manualCode) {

		// A missing network and a disconnected one both produce the same connection-problem
		// dialog.
		networkInfo = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();

		if (networkInfo != null) {
			if (networkInfo.isConnected()) {
				// Stored before startParse because ManualParserCallback.startTask reads the code
				// from this field.
				this.manualCode = manualCode;
				if (manualCode != null) {
					System.out.println("~~ final val to ws1., " + manualCode);
					startParse();
				} else {// no code entered
					Bitmap icon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
					
					String title = resources.getString(R.string.msg_proces_problem);
					String content = resources.getString(R.string.belongs_differ_bus);
					Dialog dialog = new MessageDialog(context, icon, title, content, "error_scan", null);
					dialog.show();
					dialog.setCancelable(true);
				}
			}
			else{
				Bitmap icon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
				
				String title = resources.getString(R.string.msg_proces_problem);
				String content = resources.getString(R.string.body_connecting_msg) + "\n" + resources.getString(R.string.body_connecting_msgs);
				Dialog dialog = new MessageDialog(context, icon, title, content, "error_scan", null);
				dialog.show();
				dialog.setCancelable(true);		
			}
		} else {
			Bitmap icon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
			
			String title = resources.getString(R.string.msg_proces_problem);
			String content = resources.getString(R.string.body_connecting_msg) + "\n" + resources.getString(R.string.body_connecting_msgs);
			Dialog dialog = new MessageDialog(context, icon, title, content, "error_scan", null);
			dialog.show();
			dialog.setCancelable(true);

		}

	}

	/**
	 * Invoked when the voucher task has finished to show its result to the
	 * user
	 */
	public void onParserFinished(VoucherRedeemTask task) {
		System.out.println("status from xml parser:"
				+ VoucherRedeemTask.statusMessage);
		// A cancelled task is ignored. Otherwise get waits for the outcome, and any exception from
		// it is printed before statusMessage is read.
		if (!task.isCancelled()) {
			try {
				task.get();
				System.out.println("status from xml parser:"
						+ VoucherRedeemTask.statusMessage);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			try {
				Dialog dialog;
				// Check error status
				if (VoucherRedeemTask.statusMessage.startsWith("error#")) {
					
					Bitmap icon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
				
					String title = resources.getString(R.string.msg_proces_problem);
					String content = VoucherRedeemTask.statusMessage.split("#")[1];
					String action = "error#" + ucid;
					
					dialog = new MessageDialog(context, icon, title, content, action, null);
					dialog.show();
					
				} else if (VoucherRedeemTask.statusMessage
						.startsWith("Coupon has been already redeemed on")
						|| VoucherRedeemTask.statusMessage
								.startsWith("Offer has been already redeemed on")) {
					
					Bitmap icon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
					
					String title = resources.getString(R.string.redeem_txt);
					String content = VoucherRedeemTask.statusMessage;
					
					dialog = new MessageDialog(context, icon, title, content, "error", null);
					dialog.show();
					
				} else {
					String[] message = VoucherRedeemTask.statusMessage.split("#");
					System.out.println("~~ prem~"+message[1]+", "+message[2]);
					// Create intent to show Coupon value
					Intent mIntent = new Intent(context, redeem_result.class);
					mIntent.putExtra("cupon_value", message[1]);
					mIntent.putExtra("cupon_auto_gen_code", message[2]);
					mIntent.putExtra("user_des_txt", message[3]);
					mIntent.putExtra("ucid", message[4]);
					mIntent.putExtra("template_id", message[5]);
					mIntent.putExtra("offer_txt", message[6]);
					mIntent.putExtra("vouc_type", message[7]);
					mIntent.putExtra("loyalty_image", message[8]);

					// Clears activities above redeem_result if it is already in the task, then
					// finishes this screen.
					mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					((Activity) context).startActivity(mIntent);
					((Activity) context).finish();
					// The return skips setCancelable, because dialog is assigned only in the two
					// dialog branches.
					return;
				}
				// Runs after either dialog branch. Any exception in this block, such as a missing
				// field, is only logged.
				dialog.setCancelable(true);
			} catch (Exception e) {
				System.out.println("Exception while getting parser status:"+ e);
			}
		}
	}

	/**
	 * This function calls the xml parser to parse the XML response
	 */
	public void startParse() {
		callback = new ManualParserCallback(this);
		callback.restoreTask(getLastNonConfigurationInstance());
		VoucherRedeemTask voucherTask = new VoucherRedeemTask(context);
		callback.startTask(voucherTask);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.redeem_manual_code);
		context = this;
		resources = getResources();
		ucid = getIntent().getStringExtra("ucid");

		redeemButtonLayout = (LinearLayout) findViewById(R.id.redeem_btn_layout);
		cancelButtonLayout = (LinearLayout) findViewById(R.id.cancel_btn_layout);
		codeInput = (TextView) findViewById(R.id.manual_code_input);
		
		// Capitalizes typed letters as they are entered.
		InputFilter mFilter =new InputFilter.AllCaps();  
		codeInput.setFilters(new InputFilter[]{mFilter});

		redeemButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Whitespace-only input is ignored, but the untrimmed text is what gets passed on.
				if (codeInput != null
						&& !codeInput.getText().toString().trim()
								.equalsIgnoreCase("")) {
					handleManualCode(codeInput.getText().toString());
				}

			}
		});

		codeInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					if (codeInput != null
							&& !codeInput.getText().toString().trim()
									.equalsIgnoreCase("")) {
						handleManualCode(codeInput.getText().toString());
					}
				}
				// Returning false leaves Enter unconsumed, so the view still gets its default key
				// handling.
				return false;
			}
		});

		cancelButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent mIntent = new Intent(Manual_Redeem.this,
						Main_Menu_Activity.class);
				startActivity(mIntent);
				finish();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens a fresh main menu and finishes this screen, but the key is still passed to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(Manual_Redeem.this,
					Main_Menu_Activity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Behaves like the main menu's ParserCallback, but uses this screen's ucid, manualCode and
	 * progress dialog.
	 */
	public class ManualParserCallback implements
			Main_Menu_Activity.TaskCallback {
		private VoucherRedeemTask task;

		public ManualParserCallback(Context context) {
			progressDialog = ProgressDialog.show(context,
					resources.getString(R.string.loading_wait_var),
					resources.getString(R.string.result_product));
			progressDialog.setContentView(R.layout.progress_dialog2);
			progressDialog.setCancelable(false);
		}

		public void startTask(VoucherRedeemTask task) {
			this.task = task;
			// The ucid passed here comes from the intent, not from the database.
			task.start(this, ucid, manualCode, context);
			task.execute();
		}

		public void restoreTask(Object lastNonConfigInstance) {
			if (lastNonConfigInstance instanceof VoucherRedeemTask) {
				this.task = (VoucherRedeemTask) lastNonConfigInstance;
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
			// Unlike the main menu callbacks, dismiss is not wrapped in a try block, so an error
			// here would stop onParserFinished from running.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			System.out.println("status from xml parser:"
					+ VoucherRedeemTask.statusMessage);

			onParserFinished(task);
			this.task = null;
		}
	}
}
