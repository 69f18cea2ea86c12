/*
 * A background task that sends a user registration as a SOAP request and leaves a parsed outcome
 * string in the static lastResult. The constructor stores the context and builds a device-info
 * JSON string. configure must then be called before execution: it sets the action, endpoint and
 * language, attaches the listener and copies the user's fields into static fields. doInBackground
 * sends the request, decrypts the reply with AesCipher keyed by the email, parses the XML and
 * writes "OK#...", "error#..." or "unknown exception". Because these values are static, every
 * instance shares them.
 */
package com.pribevan.scanner;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RegistrationTask extends AsyncTask<Void, String, Boolean> {

	/**
	 * Set in onPostExecute; configure checks it so that a listener attached after completion is
	 * told at once.
	 */
	private Boolean resultFlag;
	private String progressMessage;
	/**
	 * Cleared after the finish callback and on cancel, so the listener is notified at most once.
	 */
	private driver_register.TaskCallback listener;
	boolean finished;
	String statusText;
	String soapResponse;
	SoapSerializationEnvelope soapCall;
	public static Context appContext;
	/**
	 * Defaults that configure replaces with the registration action and operation.
	 */
	private static String soapAction = "urn:server#getProfiler", operationName = "getProfiler";
	static String deviceInfoJson, accountEmail;

	private static String endpointUrl, transportUrl;
	private static String locale;
	public static String firstName, lastName, email, phoneNumber, address, addressSecondPart, pinCode, password ;
	public static String lastResult; // holds the parsed result of the registration call

	@Override
	protected Boolean doInBackground(Void... params) {

		// Any Exception or NoClassDefFoundError below ends as "unknown exception"; the method
		// returns true in every case, so the Boolean result does not tell success from failure.
		try {

			System.out.println("~~ alex Reg new user suplay val." + firstName
					+ ", " + lastName + ", " + email + ", " + phoneNumber
					+ ", "  + "****" + ", "
					+ deviceInfoJson + ", " + locale);

			SoapObject request = new SoapObject(endpointUrl, operationName);

			// parameters is added to request as a property named after the operation, so the
			// fields sit one level inside the request object.
			SoapObject parameters = new SoapObject(endpointUrl, operationName);

			parameters.addProperty("FIRSTNAME", firstName);
			parameters.addProperty("LASTNAME", lastName);
			parameters.addProperty("EMAIL", email);
			parameters.addProperty("PHNUMBER", phoneNumber);
			// Already holds both address parts, joined by configure.
			parameters.addProperty("ADDRESS", address);
			parameters.addProperty("PINCODE", pinCode);
			parameters.addProperty("PASSWORD", password);
			
			parameters.addProperty("ANDROID_DEVICEID", "");
			parameters.addProperty("DEVICE_DETAILS", "");
			parameters.addProperty("LANGUAGE", locale);

			request.addProperty(operationName, parameters);
			soapCall = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			soapCall.setOutputSoapObject(request);
			// transportUrl is set by configure to the same address as endpointUrl.
			HttpTransportSE androidHttpTransport = new HttpTransportSE(
					transportUrl);
			

			androidHttpTransport.call(soapAction, soapCall);
			// A response that is not a String throws ClassCastException, which the catch below
			// turns into "unknown exception".
			soapResponse = (String) soapCall.getResponse();

			// Decrypt the response
			AesCipher aes = new AesCipher(email);
			// The key is the email passed to configure, so the same static email must still be in
			// place when this runs.
			soapResponse = aes.decrypt(soapResponse);

			System.out.println("output value before replacing &:  "+soapResponse);

			DocumentBuilder builder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(soapResponse));
			Document doc = builder.parse(is);
			Node rootNode = doc.getFirstChild();

			// The status is the text of the first child of the document's first node.
			statusText = rootNode.getFirstChild().getTextContent();

			// The same reply is parsed a second time to read the text of the first
			// MESSAGE_DESCRIPTION element; a description "Registered" gives "OK#Registered".
			if (statusText.equalsIgnoreCase("OK")) {

				System.out.println("correct: " + soapResponse);

				DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
						.newInstance();
				System.out.println("~~~ sign up resonse." + soapResponse);
				ByteArrayInputStream bais = new ByteArrayInputStream(
						soapResponse.getBytes());
				DocumentBuilder documentBuilder = documentBuilderFactory
						.newDocumentBuilder();
				Document document = documentBuilder.parse(new InputSource(bais));
				Element root = document.getDocumentElement();
				NodeList descriptions = root.getElementsByTagName("MESSAGE_DESCRIPTION");
				String attrValue = descriptions.item(0).getFirstChild().getNodeValue();
				System.out.println("total length: " + descriptions.getLength());
				lastResult ="OK#" +attrValue;
			}

			else if (statusText.equalsIgnoreCase("ERROR")) {
				System.out.println("eroro");
				// The error text is taken from the first child of the root's second child. Any
				// status other than OK or ERROR leaves lastResult as a previous run set it.
				String error_msg = rootNode.getChildNodes().item(1).getChildNodes()
						.item(0).getTextContent();
				lastResult = "error#"+error_msg;
				System.out.println(lastResult);
			}
		} catch (Exception e) {
			System.out.println("Exception in parsing:" + e);
			lastResult ="unknown exception";
		} catch (NoClassDefFoundError e) {
			System.out.println("No class found Exception in parsing:" + e);
			lastResult = "unknown exception";
		}

		finished = true;
		return finished;
	}

	/**
	 * Runs on the UI thread after doInBackground; it stores the result, notifies the listener once
	 * and then drops it.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		this.resultFlag = result;
		if (listener != null)
			listener.onTaskFinished();
		listener = null;
	}

	@Override
	protected void onProgressUpdate(String... text) {
		// Kept so that configure can pass the last message to a newly attached listener.
		progressMessage = text[0];
		if (listener != null)
			listener.onTaskProgress(progressMessage);
	}

	/**
	 * Stores the context in the static appContext, which configure reads, so the constructor must
	 * run before configure. Any exception while gathering device details is only printed, and
	 * deviceInfoJson keeps its earlier value.
	 */
	public RegistrationTask(Context c) {
		super();
		appContext = c;
		String manufacturer = "";
		String model = "";
		String version = "";
		int api = 0;

		try {
			manufacturer = android.os.Build.MANUFACTURER;
			model = android.os.Build.MODEL;
			version = android.os.Build.VERSION.RELEASE;
			api = android.os.Build.VERSION.SDK_INT;

			String operator = "";

			String operatorName = "";
			String phone = "";
			// This is the language's display name, such as "English", not a code.
			String iso = Locale.getDefault().getDisplayLanguage();

			AccountManager accountManager = AccountManager.get(appContext);
			Account account = findGoogleAccount(accountManager);
			if(account!=null){
			 accountEmail = account.name; // get the email.
			}else{
				accountEmail = "not able to get";
			}
			String imei = "";

			accountEmail = "not able to get";
			JSONObject jObj = new JSONObject();
			try {
				jObj.put("OS", "ANDROID");
				jObj.put("Manufacture", manufacturer);

				jObj.put("Device Model", model);
				jObj.put("OS Version", version);
				jObj.put("Sdk version", api);
				jObj.put("Device language", iso);
				jObj.put("IMEI", imei);
				jObj.put("Mobile no", phone);
				jObj.put("Mobile Operator", operatorName);
				jObj.put("Operator name", operator);
				jObj.put("Account email", accountEmail);

				Log.e("0Json Data", "0Json Data For Home is  : "
						+ jObj.toString());
				deviceInfoJson = jObj.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			System.out.println("device info not able to get." + e);
		}
	}

	/**
	 * Returns the first account of type "com.google", or null if there are none.
	 */
	private static Account findGoogleAccount(AccountManager accountManager) {
		final Account[] accounts = accountManager.getAccountsByType("com.google");
		if (accounts.length > 0) {
			return accounts[0];
		}
		return null;
	}

	@Override
	protected void onCancelled() {
		listener = null;
	}
	
	public void configure(driver_register.TaskCallback listener, String firstName, String lastName, String email, String phoneNumber, String address, String addressSecondPart ,String pinCode, String password, Context mContext) {

		soapAction = "urn:server#GetRegistration";
		operationName = "GetRegistration";
		endpointUrl = "https://service.example/WSV5/WSDriver_register.php?wsdl";
		transportUrl = "https://service.example/WSV5/WSDriver_register.php?wsdl";

		this.listener = listener;
		// Takes the locale text before the first underscore: "de_DE" gives "de", and "fr_FR" falls
		// back to "en".
		String language = appContext.getResources().getConfiguration().locale.toString().split("_")[0];
		if (language != null)
			locale = language.equalsIgnoreCase("DE") || language.equalsIgnoreCase("ES") ? language : "en";
		// The user fields are copied only when a listener is given; otherwise the earlier static
		// values stay in place.
		if (this.listener != null) {
			RegistrationTask.firstName = firstName;
			RegistrationTask.lastName = lastName;
			RegistrationTask.email = email;
			RegistrationTask.phoneNumber = phoneNumber;
			// Both parts are joined with a space: "Main St" and "Apt 2" give "Main St Apt 2". The
			// second part is also kept on its own.
			RegistrationTask.address = address + " " + addressSecondPart;
			RegistrationTask.addressSecondPart = addressSecondPart;
			RegistrationTask.pinCode = pinCode;
			RegistrationTask.password = password;
			listener.onTaskProgress(progressMessage);
			if (resultFlag != null)
				listener.onTaskFinished();
		}
	}


}
