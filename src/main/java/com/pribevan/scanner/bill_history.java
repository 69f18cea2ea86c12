/*
 * Shows the logged-in driver's delivery history as a list. onCreate reads the driver id from the
 * "DriverLogin" preferences, starts BillLoadTask and covers the screen with a progress dialog that
 * cannot be cancelled. The task calls the GetHistory SOAP service, decrypts the reply with
 * AesCipher keyed by that id, parses the XML into one Bill per ORDER_DATA element and adds it to
 * bills. onPostExecute then binds bills to an OrderAdapter or shows a MessageDialog with
 * errorMessage. Tapping an order whose status is not SUCCESS opens map_view for it, and the back
 * key returns to driver_main_activity.
 */
package com.pribevan.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class bill_history extends Activity {
	Context context;
	/**
	 * Stays null unless the OK branch of doInBackground reads every order; onPostExecute treats
	 * null like false.
	 */
	private Boolean resultOk;
	private static String soapAction = "urn:server#GetHistory";
	private static String soapMethod = "GetHistory";
	/**
	 * Used both as the SOAP namespace of the request objects and, with the same value as
	 * endpointUrl, as the address called.
	 */
	private static String wsdlUrl;
	private static String endpointUrl;
	ProgressDialog progressDialog;
	private static String language;
	/**
	 * Set by every failing path of doInBackground and shown by onPostExecute after its "error#"
	 * prefix is stripped.
	 */
	public static String errorMessage;
	/**
	 * Copied from loginDriverId; it is sent as UCID, used as the AesCipher key and stored in every
	 * Bill built.
	 */
	public static String driverId;
	/**
	 * This and the static fields below are scratch values for the order being parsed; each is
	 * rebuilt for every ORDER_DATA before its Bill is created.
	 */
	private static String ucidName;
	private static String orderNo;
	private static String item;
	private static String itemQty;
	private static String address;
	private static String number;
	private static String time;
	private static String date;
	private static String status;
	private static String billId;
	private static String itemAmount;
	private static String accepted;
	private static String amount;
	private static String delivered;
	private static String comUcid;
	private static String businessType;
	private static String businessName;
	private static String businessAddress;
	private static String driverStatus;
	private static String distance;
	private static String deliveryPrice;
	private static String currency;
	SoapSerializationEnvelope soapCall;
	String resultCode;
	boolean finished;
	
	Resources resources;
	/**
	 * Filled on the task's background thread and handed to the adapter only after the task ends,
	 * so list positions match indexes here.
	 */
	List<Bill> bills;

	ListView billList;
	String loginDriverId;
	String response="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bill_screen);
		context = this;
		
		SharedPreferences sharedPreferencesReg = context.getSharedPreferences("DriverLogin", Context.MODE_PRIVATE);
		// Falls back to an empty string when no driver id has been stored.
		loginDriverId = sharedPreferencesReg.getString("Driverid", "");
		// The task fills bills, so the list must exist before it starts.
		bills = new ArrayList<Bill>();
		BillLoadTask billLoadTask = new BillLoadTask(context);
		// onPostExecute runs on the main thread, which cannot happen before onCreate returns, so
		// progressDialog, resources and billList are set by the time it reads them.
		billLoadTask.execute();
		resources = context.getResources();
		progressDialog = ProgressDialog.show(context, resources.getString(R.string.loading_wait_var), "Receiving bill");
		// Replaces the dialog's default body with the app's own progress layout.
		progressDialog.setContentView(R.layout.progress_dialog5);
		progressDialog.setCancelable(false);
		
		billList = (ListView) findViewById(R.id.billList);
		
		billList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The list position indexes bills directly, because the adapter is built on this
				// same list.
				Bill bill = bills.get(position);
				System.out.println(bill.getId());
				// Orders whose status equals SUCCESS, ignoring case, do nothing when tapped.
				if (!bill.getStatus().equalsIgnoreCase("SUCCESS"))
				{
					Intent intent = new Intent(context, map_view.class);
					intent.putExtra("notify", "no");
					intent.putExtra("id", bill.getId());
					startActivity(intent);
					// This screen is closed, so leaving the map does not come back to it.
					finish();
				}
			}
		});
	}

	public class BillLoadTask extends AsyncTask<Void, String, Boolean> {

		/**
		 * Runs on the thread that creates the task; it sets the outer activity's context and
		 * resets the shared service settings.
		 */
		public BillLoadTask(Context context) {
			bill_history.this.context = context;
			System.out.println("pic extn: pic date stamp: ");
			soapAction = "urn:server#GetHistory";
			soapMethod = "GetHistory";
			wsdlUrl = AppConfig.baseUrl + "/WSV5/WSDriverHistory.php?wsdl";
			endpointUrl = AppConfig.baseUrl + "/WSV5/WSDriverHistory.php?wsdl";
			language = "en";
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				driverId = loginDriverId;

				System.out.println("output value before replacing &:");
				// The outer object wraps a nested GetHistory object holding UCID and LANGUAGE, so
				// the body carries GetHistory inside GetHistory.
				SoapObject request = new SoapObject(wsdlUrl, soapMethod);
				SoapObject parameters = new SoapObject(wsdlUrl, soapMethod);
				parameters.addProperty("UCID", driverId);
				parameters.addProperty("LANGUAGE", language);

				request.addProperty(soapMethod, parameters);
				soapCall = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
				soapCall.setOutputSoapObject(request);
				HttpTransportSE transport = new HttpTransportSE(endpointUrl);
				// A blocking network call, which is why it sits in doInBackground.
				transport.call(soapAction, soapCall);
				// A reply that is not a String throws ClassCastException here, and the outer catch
				// turns it into "unknown exception".
				response = (String) soapCall.getResponse();
				AesCipher aesCipher=new AesCipher(driverId);
				response = aesCipher.decrypt(response);
				// &nbsp; is not one of XML's predefined entities, so leaving it in would make the
				// parse below fail.
				response = response.replaceAll("&#039;", "'");
				response = response.replaceAll("&nbsp;", "");				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder db= factory.newDocumentBuilder();
				InputSource is = new InputSource(new StringReader(response));
				Document doc = db.parse(is);
				Node topNode = doc.getFirstChild();
				NodeList nl = topNode.getChildNodes();
				// The result code is the text of the first child node of the root, so a reply
				// shaped like <R><C>OK</C>…</R> gives "OK"; whitespace between the root and that
				// element would make the code the whitespace text instead.
				Node n1 = nl.item(0);
				resultCode = n1.getTextContent();
				if (resultCode.equalsIgnoreCase("OK")) {
					System.out.println("output value before replacing &:1  "
							+ response);
					try {
						DocumentBuilderFactory dbf = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder db1 = dbf.newDocumentBuilder();
						InputSource is1 = new InputSource(
								new ByteArrayInputStream(response.getBytes()));
						Document doc1 = db1.parse(is1);

						// getElementsByTagName finds ORDER_DATA elements at any depth, in document
						// order.
						NodeList orderDetails = doc1
								.getDocumentElement()
								.getElementsByTagName("ORDER_DATA");
						// The per-field values are statics, so they are emptied for each order: a
						// tag missing from an order leaves its field empty.
						for (int i = 0; i < orderDetails.getLength(); i++) {
							ucidName = orderNo = item = itemQty = address = number = time = date = status = billId = itemAmount = accepted
									= amount = delivered = comUcid = businessType = businessName = businessAddress = driverStatus = distance
									= deliveryPrice = currency = "";
							Node node = orderDetails.item(i);
							NodeList childNodes = node.getChildNodes();
							// Tag names match ignoring case; if a tag repeats inside one order,
							// its last value wins, and children matching no name, such as
							// whitespace text nodes, are skipped.
							for (int j = 0; j < childNodes.getLength(); j++) {
								Node childNode = childNodes.item(j);
								String nodeName = childNode
										.getNodeName();
								if (nodeName.equalsIgnoreCase("UCID_NAME")) {
									ucidName = childNode.getTextContent();
									System.out.println("UCID_NAME."
											+ ucidName);
								}
								if (nodeName.equalsIgnoreCase("ORDER_NO")) {
									orderNo = childNode.getTextContent();
									System.out.println("ORDER_NO."
											+ orderNo);
								}
								if (nodeName.equalsIgnoreCase("ITEM")) {
									item = childNode.getTextContent();
									System.out.println("ITEM."
											+ item);
								}
								if (nodeName.equalsIgnoreCase("ITEM_QTY")) {
									itemQty = childNode.getTextContent();
									System.out.println("ITEM_QTY."
											+ itemQty);
								}
								if (nodeName.equalsIgnoreCase("ITEM_AMT")) {
									itemAmount = childNode.getTextContent();
									System.out.println("ITEM_AMT."
											+ itemAmount);
								}
								if (nodeName.equalsIgnoreCase("ADDRESS")) {
									address = childNode.getTextContent();
									System.out.println("ADDRESS."
											+ address);
								}
								if (nodeName.equalsIgnoreCase("NUMBER")) {
									number = childNode.getTextContent();
									System.out.println("NUMBER."
											+ number);
								}
								if (nodeName.equalsIgnoreCase("TIME")) {
									time = childNode.getTextContent();
									System.out.println("TIME."
											+ time);
								}
								if (nodeName.equalsIgnoreCase("DATE")) {
									date = childNode.getTextContent();
									System.out.println("date."
											+ date);
								}
								if (nodeName.equalsIgnoreCase("STATUS")) {
									status = childNode.getTextContent();
									System.out.println("STATUS."
											+ status);
								}
								if (nodeName.equalsIgnoreCase("ID")) {
									billId = childNode.getTextContent();
									System.out.println("ID."
											+ billId);
								}
								if (nodeName.equalsIgnoreCase("AMOUNT")) {
									amount = childNode.getTextContent();
									System.out.println("AMOUNT."
											+ amount);
								}
								if (nodeName.equalsIgnoreCase("ACCEPT")) {
									accepted = childNode.getTextContent();
									System.out.println("ACCEPT."
											+ accepted);
								}
								if (nodeName.equalsIgnoreCase("DELIVER")) {
									delivered = childNode.getTextContent();
									System.out.println("DELIVER."
											+ delivered);
								}
								if (nodeName.equalsIgnoreCase("COMUCID")) {
									comUcid = childNode.getTextContent();
									System.out.println("COMUCID."
											+ comUcid);
								}
								if (nodeName.equalsIgnoreCase("BUSINESS_TYPE")) {
									businessType = childNode.getTextContent();
									System.out.println("BUSINESS_TYPE."
											+ businessType);
								}
								if (nodeName.equalsIgnoreCase("BUSINESS_NAME")) {
									businessName = childNode.getTextContent();
									System.out.println("BUSINESS_NAME."
											+ businessName);
								}
								if (nodeName.equalsIgnoreCase("BUSINESS_ADDR")) {
									businessAddress = childNode.getTextContent();
									System.out.println("BUSINESS_ADDR."
											+ businessAddress);
								}
								if (nodeName.equalsIgnoreCase("DRIVER_STATUS")) {
									driverStatus = childNode.getTextContent();
									System.out.println("DRIVER_STATUS."
											+ driverStatus);
								}
								if (nodeName.equalsIgnoreCase("DISTANCE")) {
									distance = childNode.getTextContent();
									System.out.println("distance by km."
											+ distance);
								}
								if (nodeName.equalsIgnoreCase("DELIVERYPRICE")) {
									deliveryPrice = childNode.getTextContent();
									System.out.println("AMOUNT."
											+ deliveryPrice);
								}
								if (nodeName.equalsIgnoreCase("CURRENCY")) {
									currency = childNode.getTextContent();
									System.out.println("currency."
											+ currency);
								}
							}
							// Every Bill carries the logged-in driverId rather than a value from
							// the order XML.
							bills.add(new Bill(businessName,accepted, date, orderNo
									, status, amount,item,itemQty,itemAmount,driverId,comUcid,ucidName,address,number,time,billId,delivered,businessType,businessAddress,driverStatus,distance,deliveryPrice,currency));
						}
						// Reached only after every order has been added, so an empty ORDER_DATA
						// list still counts as success with an empty list.
						resultOk = true;
						
					} catch (Exception eu) {
						// Bills added before the failing order are not listed; the failure is shown.
						System.out.println("exception in parsing:" + eu);
						errorMessage = "unknown exception";
					}
				} else if (resultCode.equalsIgnoreCase("ERROR")) {
					// The message code is the text of the first child of the root's second child:
					// <R><C>ERROR</C><M><X>42</X></M></R> gives "error#42", shown later as "42".
					String messageCode = (topNode.getChildNodes().item(1))
							.getChildNodes().item(0).getTextContent();
					errorMessage = "error#" + messageCode;
					System.out.println(errorMessage);
				} else {
					System.out.println("unknown exception error:  "
							+ response);
					// With any other result code, the whole decrypted reply becomes the message.
					errorMessage = "error#" + response;
				}

			} catch (Exception e) {
				// Network, decryption and XML failures all end here with the same message.
				System.out.println("Exception in parsing:" + e);
				errorMessage = "unknown exception";
			} catch (NoClassDefFoundError e) {
				System.out
						.println("No class found Exception in parsing:" + e);
				errorMessage = "unknown exception";
			}
			finished = true;
			// null unless the OK branch completed, which onPostExecute reads as failure.
			return resultOk;

		}

		@Override
		protected void onProgressUpdate(String... progress) {

		}

		@Override
		protected void onPostExecute(Boolean result) {
			resultOk = result;
			// Only a fully read history is listed; any failure shows its message instead.
			if (resultOk != null && resultOk) {
				Log.d("billList", String.valueOf(bills));
				OrderAdapter adapter = new OrderAdapter(context,
						R.layout.billlayout, bills);
				billList.setAdapter(adapter);
				

				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} else {
				progressDialog.dismiss();
				// "error#42" is shown as "42", while "unknown exception" has no prefix and is
				// shown as it is.
				Dialog dialog = new MessageDialog(context, null, resources.getString(R.string.msg_proces_problem), errorMessage.replace("error#", ""), "error", null);
				dialog.show();
				dialog.setCancelable(true);
			}
		}

		@Override
		protected void onCancelled() {
			// AsyncTask does not call onPostExecute after a cancel, so the dialog is closed here
			// instead.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back opens driver_main_activity and closes this screen instead of the default back
		// behaviour; returning true consumes the key, and other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i =  new Intent(context,driver_main_activity.class);
			startActivity(i);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
