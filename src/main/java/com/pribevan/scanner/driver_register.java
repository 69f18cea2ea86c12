/*
 * Collects a driver registration form, checks it field by field and shows the first problem in a
 * MessageDialog. Once every check passes and a network connection is up, a RegistrationController
 * shows a non-cancelable progress dialog. It then runs a RegistrationTask given the trimmed form
 * values and itself as TaskCallback. When the task reports completion, onRegisterResult reads the
 * static RegistrationTask.lastResult and picks a success, server-error or generic-failure dialog.
 */
package com.pribevan.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class driver_register extends Activity {

	Context context;
	EditText firstNameField, lastNameField, emailField, phoneField,
			addressField, addressLine2Field, pincodeField, passwordField,
			rePasswordField;
	Button registerButton, cancelButton;
	Resources resources;
	/**
	 * Created by each RegistrationController and dismissed in onTaskFinished; the inner controller
	 * reaches it through the outer instance.
	 */
	public ProgressDialog progressDialog;
	RegistrationController registrationTask;

	public boolean isValidEmail(String email) {
		String check = "^[\\w\\-]([\\.\\w])*[\\w]*@([\\w\\-]+\\.)+[A-Z]{2,}$";
		Pattern regex = Pattern.compile(check, Pattern.CASE_INSENSITIVE);
		Matcher matcher = regex.matcher(email);
		return matcher.matches();

	}

	/**
	 * Lets the running task push progress text and signal that it finished.
	 */
	public interface TaskCallback {
		void onTaskFinished();

		void onTaskProgress(String changedValue);
	}

	public void onRegisterResult(com.pribevan.scanner.RegistrationTask task) {

		System.out.println("status from xml parser:"
				+ com.pribevan.scanner.RegistrationTask.lastResult);
		// Cancelled tasks get no dialog at all.
		if (!task.isCancelled()) {

			try {
				// Exceptions from get are only printed; the dialog choice below rests on
				// lastResult alone.
				task.get();
				System.out.println("status from xml parser:"
						+ com.pribevan.scanner.RegistrationTask.lastResult);

			} catch (Exception e1) {
				e1.printStackTrace();
			}

			try {
				Dialog customDialog;
				// Anything not starting with error# and not equal, ignoring case, to unknown
				// exception counts as success, with every OK# removed: OK#Registered shows
				// Registered, and error#Email taken shows Email taken.
				if (!com.pribevan.scanner.RegistrationTask.lastResult
						.startsWith("error#")
						&& !com.pribevan.scanner.RegistrationTask.lastResult
								.equalsIgnoreCase("unknown exception")) {
					String title = context.getResources().getString(
							R.string.register);
					String text = com.pribevan.scanner.RegistrationTask.lastResult
							.replace("OK#", "");

					customDialog = new MessageDialog(context, null, title,
							text, "register", null);
				} else if (com.pribevan.scanner.RegistrationTask.lastResult
						.startsWith("error#")) {
					final String error = com.pribevan.scanner.RegistrationTask.lastResult
							.replace("error#", "");

					final String title = context.getResources().getString(
							R.string.msg_proces_problem);

					customDialog = new MessageDialog(context, null, title,
							error, "Errorregister", null);
				} else {
					String title = context.getResources().getString(
							R.string.msg_proces_problem);

					String text = context.getResources()
							.getString(R.string.unkown)
							+ "\n"
							+ context.getResources().getString(
									R.string.body_connecting_msgs);
					customDialog = new MessageDialog(context, null, title,
							text, "errorregister", null);
				}
				customDialog.show();
				customDialog.setCancelable(true);
			} catch (Exception e) {
				String title = context.getResources().getString(
						R.string.msg_proces_problem);

				String text = context.getResources().getString(R.string.unkown)
						+ "\n"
						+ context.getResources().getString(
								R.string.body_connecting_msgs);
				Dialog customDialog = new MessageDialog(context, null, title,
						text, "errorregister", null);
				customDialog.show();
				customDialog.setCancelable(true);
			}

		}

	}

	/**
	 * The controller is built first because its constructor shows the progress dialog that the
	 * callbacks later update and dismiss.
	 */
	protected void startRegistration() {
		System.out.println("Task called...");
		registrationTask = new RegistrationController(context);
		registrationTask.attachResult(context);
		registrationTask.startTask(new com.pribevan.scanner.RegistrationTask(context));
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null
		// otherwise check if we are connected
		if (networkInfo != null)
			return networkInfo.isConnected();
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		context = this;
		resources = getResources();
		registerButton = (Button) findViewById(R.id.register);
		cancelButton = (Button) findViewById(R.id.cancel);
		firstNameField = (EditText) findViewById(R.id.FirstName);
		lastNameField = (EditText) findViewById(R.id.LastName);
		emailField = (EditText) findViewById(R.id.email_address);
		phoneField = (EditText) findViewById(R.id.phone);
		addressField = (EditText) findViewById(R.id.Address);
		addressLine2Field = (EditText) findViewById(R.id.Addressline2);
		pincodeField = (EditText) findViewById(R.id.Pincode);
		passwordField = (EditText) findViewById(R.id.LoginPassword);
		rePasswordField = (EditText) findViewById(R.id.LoginRePassword);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog customDialog;
				Bitmap bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.cross);
				String title = resources.getString(R.string.msg_proces_problem);

				// Checks run in a fixed order (first name, email present, email format, phone,
				// password, password repeat) and only the first failure is shown.
				if (firstNameField.getText() == null
						|| firstNameField.getText().toString().trim()
								.equalsIgnoreCase("")) {
					String text = resources
							.getString(R.string.enter_fname_msg);
					customDialog = new MessageDialog(context, bmp, title, text,
							"Error", null);
					customDialog.show();
					customDialog.setCancelable(true);
				} else if (emailField.getText().toString()
						.equalsIgnoreCase("")
						|| emailField.getText() == null) {
					String text = resources
							.getString(R.string.enter_email_label);
					customDialog = new MessageDialog(context, bmp, title, text,
							"Error", null);

					customDialog.show();
					customDialog.setCancelable(true);
				} else if (!isValidEmail(emailField.getText().toString())) {
					String text = resources.getString(R.string.modify1_mail_vali);
					customDialog = new MessageDialog(context, bmp, title, text,
							"Error", null);

					customDialog.show();
					customDialog.setCancelable(true);
				} else if (phoneField.getText() == null
						|| phoneField.getText().toString().trim()
								.equalsIgnoreCase("")) {
					String text = resources.getString(R.string.phone_no_msg);
					customDialog = new MessageDialog(context, bmp, title, text,
							"Error", null);

					customDialog.show();
					customDialog.setCancelable(true);
				} else if (passwordField.getText() == null
						|| passwordField.getText().toString().trim()
								.equalsIgnoreCase("")) {
					String text = resources.getString(R.string.pswd_msg);
					customDialog = new MessageDialog(context, bmp, title, text,
							"Error", null);

					customDialog.show();
					customDialog.setCancelable(true);
				} else if (!passwordField.getText().toString().trim()
						.equals(rePasswordField.getText().toString()
								.trim())) {
					String text = resources.getString(R.string.pswd_not_msg);
					customDialog = new MessageDialog(context, bmp, title, text,
							"Error", null);

					customDialog.show();
					customDialog.setCancelable(true);

				} else {
					// Connectivity is checked only after every field passes.
					if (isNetworkAvailable()) {
						startRegistration();

					} else {
						String text = resources
								.getString(R.string.body_connecting_msg);
						customDialog = new MessageDialog(context, bmp, title,
								text, "Error", null);
						customDialog.show();
						customDialog.setCancelable(true);
					}

				}
			}
		});
	}

	/**
	 * Holds the task between startTask and onTaskFinished and drives the activity's progressDialog
	 * from the task's callbacks.
	 */
	public class RegistrationController implements TaskCallback {
		private RegistrationTask pendingTask;

		public RegistrationController(Context context) {
			progressDialog = ProgressDialog.show(
					context,
					resources.getString(R.string.loading_wait_var),
					resources.getString(R.string.result_product));

			// Swaps the dialog's content for a custom layout right after showing it; the dialog
			// cannot be cancelled, so it stays until onTaskFinished.
			progressDialog.setContentView(R.layout.progress_dialog1);

			progressDialog.setCancelable(false);

		}

		@Override
		public void onTaskFinished() {

			progressDialog.dismiss();
			System.out.println("status from xml parser:"
					+ com.pribevan.scanner.RegistrationTask.lastResult);

			// onRegisterResult runs before pendingTask is cleared, because it reads the task's
			// cancelled state and result.
			onRegisterResult(pendingTask);
			pendingTask = null;
		}

		@Override
		public void onTaskProgress(String progress) {
			// Shows the dialog again if it was hidden before setting the new progress text.
			if (!progressDialog.isShowing()) {

				progressDialog.show();
			}
			progressDialog.setMessage(progress);

		}

		/**
		 * Acts only when handed a RegistrationTask, adopting it and configuring it with every
		 * argument null.
		 */
		public void attachResult(Object result) {

			if (result instanceof RegistrationTask) {
				this.pendingTask = (RegistrationTask) result;
				this.pendingTask.configure(null, null, null, null, null, null,
						null, null, null, null);
			}
		}

		public void startTask(RegistrationTask task) {

			this.pendingTask = task;

			// Passes this controller as the callback with the trimmed first name, email, phone and
			// password plus the context; the remaining text slots get empty strings.
			pendingTask.configure(this, firstNameField.getText().toString()
					.trim(), "", emailField.getText().toString().trim(),
					phoneField.getText().toString().trim(), "", "", "",
					passwordField.getText().toString().trim(), context);
			this.pendingTask.execute();
		}

	}

}
