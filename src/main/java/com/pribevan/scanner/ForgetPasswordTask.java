/*
 * Requests a password reset over SOAP for one email address and shows the outcome in a dialog. The
 * constructor picks the driver or redeem endpoint, stores the email in static fields and shows a
 * progress dialog right away, so it must run on the UI thread. doInBackground sends the request,
 * decrypts and parses the XML reply, and reduces it to one string in the static result field. That
 * string is plain text on success or carries an "error#" prefix on failure. onPostExecute picks a
 * message dialog from that prefix and then dismisses the progress dialog.
 */
package com.pribevan.scanner;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class ForgetPasswordTask extends AsyncTask<Void, String, String> {
	public static Context context;
	/**
	 * These URLs are static and every constructor call overwrites them, so all instances use the
	 * endpoint chosen by the most recent one.
	 */
	private static String serviceUrl = "https://service.example/WSV5/WSForgetPassword_redeem.php?wsdl";
	private static String serviceEndpoint = "https://service.example/WSV5/WSForgetPassword_redeem.php?wsdl";
	public static String email;
	public static String result;
	public static String language; 
	SoapSerializationEnvelope envelope; 
	String response;
	String status ;

	public ProgressDialog progressDialog;
	
	public ForgetPasswordTask(Context context, String userType, String emailId) {

		this.context = context;
	 	email = emailId;
	 	// A userType of "1" selects the driver service, and any other value falls back to the
	 	// redeem service. A null userType throws here.
	 	if(userType.equalsIgnoreCase("1")){
			serviceUrl = "https://service.example/WSV5/WSForgetPassword_driver.php?wsdl";
			serviceEndpoint = "https://service.example/WSV5/WSForgetPassword_driver.php?wsdl";
		}else{
			serviceUrl = "https://service.example/WSV5/WSForgetPassword_redeem.php?wsdl";
			serviceEndpoint = "https://service.example/WSV5/WSForgetPassword_redeem.php?wsdl";
		}
	 	language="en"; 
		// The dialog is shown before execute() runs and cannot be cancelled, so it stays up until
		// onPostExecute dismisses it.
		progressDialog = ProgressDialog.show(this.context,this.context.getResources().getString(R.string.forgetpassword),this.context.getResources().getString(R.string.loading_wait_var));				
	    progressDialog.setContentView(R.layout.progress_dialog1);
        progressDialog.setCancelable(false);
	}
 
	@Override
	protected String doInBackground(Void... params) {

		try {
			System.out.println("the values are in background: "+email);
			// The service URL doubles as the SOAP namespace. The outer request wraps an inner
			// GetPasswordReset object that carries EMAIL and LANGUAGE.
			SoapObject request = new SoapObject(serviceUrl,"GetPasswordReset");
			SoapObject homeRequest = new SoapObject(serviceUrl, "GetPasswordReset" );

			homeRequest.addProperty("EMAIL",email);
			homeRequest.addProperty("LANGUAGE",language);
			// Add homeRequest to main request
			request.addProperty("GetPasswordReset",homeRequest);
			// Build the envelop
			envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
			envelope.setOutputSoapObject(request);

			HttpTransportSE ht = new HttpTransportSE(serviceEndpoint);
			ht.call("urn:WSPassword#GetPasswordReset", envelope);

			response = (String) envelope.getResponse();
			System.out.println("output value before replacing &:  "+response);

			// The reply arrives encrypted. It is decrypted with an AesCipher built from the same
			// email that was sent, before any XML parsing.
			AesCipher aesCipher = new AesCipher(email);
			response = aesCipher.decrypt(response);	
			response = response.replaceAll("&#039;", "'");
			System.out.println("output value:  "+response);

			Document doc = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder()
					.parse(new InputSource(
							new StringReader(response)));
            
			// Parse the return value
			Node root = doc.getFirstChild();  
			// Parsing goes by position: the root's first child must be the status element, and
			// item(1) is read as the message. For example, a root holding OK followed by a message
			// gives status "OK" and result set to the message text. Whitespace text nodes between
			// elements would shift these indices.
			status = root.getFirstChild().getTextContent();

			if(status.equalsIgnoreCase("OK")){  
				Node resultNode =  root.getChildNodes().item(1);     
				result=resultNode.getTextContent();
				System.out.println("~~success_description."+resultNode.getTextContent());
			}else if(status.equalsIgnoreCase("ERROR")){
				Node errorNode =  root.getChildNodes().item(1);  
				System.out.println("~~error_description."+errorNode.getTextContent());
				result="error#"+errorNode.getTextContent();
			}else{
				System.out.println("unknown exception error:  "+response);				
				// Any status other than OK or ERROR keeps the whole decrypted reply as the error
				// text.
				result="error#"+response;
			}
			
		}catch (SoapFault e) {
			e.printStackTrace();
			result="error#";
		} catch (IOException e) {
			e.printStackTrace();
			result="error#";
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			result="error#";
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			result="error#";
		} catch (SAXException e) {
			e.printStackTrace();
			result="error#";
		} catch (Exception e) { 
			e.printStackTrace();
			result="error#";
		}  

		return result;
	}  

	@Override
	protected void onPostExecute(String status) {
		// Open message dialogs
		Bitmap failureImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.cross); 
		Dialog dialog=null;
		// The prefix is stripped before display, so "error#Unknown email" shows "Unknown email". A
		// successful reply shows the fixed forgetpassText string, not the server text.
		if(status.startsWith("error#")){
			String error_msg =status.replace("error#","");
			String message1 =this.context.getResources().getString(R.string.forgetpassword);
			dialog = new MessageDialog(this.context, failureImg,message1, error_msg,"forget_password",null);  	
		}else if(status.startsWith("error1#")){
			String message1 =this.context.getResources().getString(R.string.msg_proces_problem);
			String message2 =this.context.getResources().getString(R.string.body_connecting_msgs);
			dialog = new MessageDialog(this.context, failureImg,message1, message2,"forget_password",null);  
		}else{
			String title =this.context.getResources().getString(R.string.forgetpassword);
			String message =this.context.getResources().getString(R.string.forgetpassText);
			dialog = new MessageDialog(this.context, failureImg,title, message,"forget_password",null);
		}
		dialog.show();
		dialog.setCancelable(true);
		// Close progress dialog
		if(progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
