/*
 * Checks and records a voucher or offer redemption through a SOAP call off the main thread.
 * start() registers a Main_Menu_Activity.TaskCallback and sets the static ucid and voucherId,
 * which doInBackground sends along with the device language. The reply is decrypted with ucid,
 * parsed as XML and turned into the static statusMessage. When the redemption is new, fifteen
 * detail fields are saved to the history table and a '#'-joined summary is built for the caller.
 * onPostExecute notifies the callback once and releases it; the statics are shared by all
 * instances, so overlapping tasks overwrite one another.
 */
package com.pribevan.scanner;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class VoucherRedeemTask extends AsyncTask<Void, String, Boolean> {
	    
    String language = "en";
    boolean finished;
    SoapSerializationEnvelope envelope;
    /**
     * Unlike the status field in StampRedeemTask, this is an instance field and is not set on an
     * exception, so callers should go by statusMessage.
     */
    String returnValue;
    String response;
    /**
     * Static and replaced by each constructor call, so all instances use the latest context.
     */
    public static Context context = null;
    public static String statusMessage;
    
    public static String ucid;
    public static String voucherId;
    
    private String lastProgress;
    /**
     * Stays null until onPostExecute runs; start() checks it to report a task that has already
     * finished.
     */
    private Boolean result;
    
    private static String soapAction = "urn:server#CheckRedeemStatus";
    private static String operationName = "CheckRedeemStatus";
    private static String requestUrl =AppConfig.baseUrl+"/WSV5/WSRedeemStatus.php?wsdl";
   
    private static String wsdlUrl =AppConfig.baseUrl+"/WSV5/WSRedeemStatus.php?wsdl";
    
    public VoucherRedeemTask(Context context){
    	this.context = context;
    }
    @Override
    protected Boolean doInBackground(Void... arg0) 
    {
        try 
        {
            SoapObject soapRequest = new SoapObject(requestUrl, operationName);
            
            // The parameters live in checkOffer, which is nested inside soapRequest under the
            // operation name.
            SoapObject checkOffer = new SoapObject(requestUrl, operationName);
            
            // To find device language// //
            String deviceLanguage = context.getResources().getConfiguration().locale.toString();
            // Only German and Spanish are passed through, so "es_ES" sends "es", while "it_IT" or
            // any other language sends "en".
            String arr[]= deviceLanguage.split("_"); 	 
    			 
    		if(arr[0] != null){
    			if(arr[0].equalsIgnoreCase("DE")||arr[0].equalsIgnoreCase("ES")){
    				language =arr[0];
    			}else{
    				language = "en";
    			}

    		}
            
            
            System.out.println("~~ lanuge check 2nd sep."+arr[0]);
            
            checkOffer.addProperty("UCID",ucid);
            checkOffer.addProperty("VOUCHERID",voucherId);
            checkOffer.addProperty("LANGUAGE",language);
            
            soapRequest.addProperty(operationName, checkOffer);
            
            
            HttpTransportSE aht = new HttpTransportSE(wsdlUrl);
            
            envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            
            envelope.setOutputSoapObject(soapRequest);
            
            // This is a blocking call; transport and SOAP faults go to the Exception handler
            // below.
            aht.call(soapAction, envelope);

            response = (String) envelope.getResponse();
            // The reply is decrypted with a cipher built from ucid, the same value sent as UCID.
            AesCipher aesChiper= new AesCipher(ucid);	
      		response= aesChiper.decrypt(response);
            
      		
      		System.out.println("output value before replacing &:  "+response);
        
      		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      	    DocumentBuilder builder = factory.newDocumentBuilder();
      	    org.w3c.dom.Document doc = builder.parse(new InputSource(new StringReader(response)));
              
         	// The reply is read by position: root child 0 is the status, child 1 holds the message
         	// and child 2 the voucher details. item() counts text nodes, so whitespace between
         	// elements would shift the indices, and an absent node throws a NullPointerException
         	// that is caught below.
         	Node element=doc.getFirstChild();
         	
         	Node firstChild = element.getFirstChild();
         	returnValue=firstChild.getTextContent();
         	System.out.println("Return value "+returnValue);
         	
         	if(returnValue.equalsIgnoreCase("OK"))
         	{
         		String value = element.getChildNodes().item(1).getChildNodes().item(0).getTextContent();
         		statusMessage =value;
         		System.out.println("~task status."+statusMessage);
         		
         		
				// A message starting with either "already redeemed" text keeps the plain message
				// and writes nothing to the database. The check is case-sensitive and matches only
				// these two English prefixes.
				if (!statusMessage.startsWith("Coupon has been already redeemed on")
						&& !statusMessage.startsWith("Offer has been already redeemed on")) {
										
						    NodeList nodes =element.getChildNodes();
						    
						    // fetch the child nodes  
						    Node childNode = nodes.item(2);
												
							// Each detail field from index 0 to 14 is read the same way, with an
							// empty or blank value replaced by the string "null".
							Node ucidNode =childNode.getChildNodes().item(0);
							String ucid_value = ucidNode.getTextContent();
							if(ucidNode.getTextContent().trim().equalsIgnoreCase("")){
								ucid_value ="null";
							}
							Node user_nameNode =childNode.getChildNodes().item(1);
							String user_nameValue = user_nameNode.getTextContent();
							if(user_nameNode.getTextContent().trim().equalsIgnoreCase("")){
								user_nameValue ="null";
							}
							
							Node genderNode =childNode.getChildNodes().item(2);
							String genderValue = genderNode.getTextContent();
							if(genderNode.getTextContent().trim().equalsIgnoreCase("")){
								genderValue ="null";
							}
							
							Node issued_dateNode =childNode.getChildNodes().item(3);
							String issued_dateValue = issued_dateNode.getTextContent();
							if(issued_dateNode.getTextContent().trim().equalsIgnoreCase("")){
								issued_dateValue ="null";
							}
							
							Node redeemed_dateNode =childNode.getChildNodes().item(4);
							String redeemed_dateValue = redeemed_dateNode.getTextContent();
							if(redeemed_dateNode.getTextContent().trim().equalsIgnoreCase("")){
								redeemed_dateValue ="null";
							}
							
							Node descriptionNode =childNode.getChildNodes().item(5);
							String descriptionValue = descriptionNode.getTextContent();
							if(descriptionNode.getTextContent().trim().equalsIgnoreCase("")){
								descriptionValue ="null";
							}
							
							
							Node voucher_valNode =childNode.getChildNodes().item(6);
							String voucher_valValue = voucher_valNode.getTextContent();
							if(voucher_valNode.getTextContent().trim().equalsIgnoreCase("")){
								voucher_valValue ="null";
							}
							
							
							Node authorisation_codeNode =childNode.getChildNodes().item(7);
							String authorisation_codeValue = authorisation_codeNode.getTextContent();
							if(authorisation_codeNode.getTextContent().trim().equalsIgnoreCase("")){
								authorisation_codeValue ="null";
							}
							
							Node loyalty_imageNode =childNode.getChildNodes().item(8);
							String loyalty_imageValue = loyalty_imageNode.getTextContent();
							if(loyalty_imageNode.getTextContent().trim().equalsIgnoreCase("")){
								loyalty_imageValue ="null";
							}
							
							
							Node voucher_idNode =childNode.getChildNodes().item(9);
							String voucher_idValue = voucher_idNode.getTextContent();
							if(voucher_idNode.getTextContent().trim().equalsIgnoreCase("")){
								voucher_idValue ="null";
							}
							
							Node voucher_typeNode =childNode.getChildNodes().item(10);
							String voucher_typeValue = voucher_typeNode.getTextContent();
							if(voucher_typeNode.getTextContent().trim().equalsIgnoreCase("")){
								voucher_typeValue ="null";
							}
							
							
							Node template_codeNode =childNode.getChildNodes().item(11);
							String template_codeValue = template_codeNode.getTextContent();
							if(template_codeNode.getTextContent().trim().equalsIgnoreCase("")){
								template_codeValue ="null";
							}
							
							Node template_msgNode =childNode.getChildNodes().item(12);
							String template_msgValue = template_msgNode.getTextContent();
							if(template_msgNode.getTextContent().trim().equalsIgnoreCase("")){
								template_msgValue ="null";
							}
							
							Node discount_codeNode =childNode.getChildNodes().item(13);
							String discount_codeValue = discount_codeNode.getTextContent();
							if(discount_codeNode.getTextContent().trim().equalsIgnoreCase("")){
								discount_codeValue ="null";
							}
							
							Node voucher_codeNode =childNode.getChildNodes().item(14);
							String voucher_codeValue = voucher_codeNode.getTextContent();
							if(voucher_codeNode.getTextContent().trim().equalsIgnoreCase("")){
								voucher_codeValue ="null";
							}
							
							// Builds the summary for the caller in a fixed order that differs from
							// the XML order: message, value, authorisation code, description,
							// ucid, template code, template message, type, image. For example,
							// "Redeemed#10#A7#Coffee#U5#T1#null#V#null".
							statusMessage = value+"#"+voucher_valValue+"#"+authorisation_codeValue+"#"+descriptionValue+"#"+ucid_value+"#"+template_codeValue+"#"+template_msgValue+"#"+voucher_typeValue+"#"+loyalty_imageValue;
							

							 System.out.println("~ val to db."+statusMessage);
							// Database errors are caught here, so the summary already stored in
							// statusMessage survives a failed save.
							try{
								
							BusinessDatabase db = BusinessDatabase.getInstance(context);
							
							db.openDatabase();
							
							
							ContentValues values1 = new ContentValues();
							// All fifteen fields are stored, including the issue and redeem dates,
							// gender, voucher id and codes that the summary leaves out.
							values1.put("ucid", ucid_value);
							values1.put("user_name", user_nameValue);
							values1.put("gender", genderValue);
							values1.put("issued_date", issued_dateValue);
							values1.put("redeemed_date", redeemed_dateValue);
							values1.put("description", descriptionValue);
							values1.put("voucher_val", voucher_valValue);
							values1.put("authorisation_code", authorisation_codeValue);
							values1.put("loyalty_image", loyalty_imageValue);
							values1.put("voucher_id", voucher_idValue);
							values1.put("voucher_type", voucher_typeValue);
							values1.put("template_code", template_codeValue);
							values1.put("template_msg", template_msgValue);
							values1.put("discount_code", discount_codeValue);
							values1.put("voucher_code", voucher_codeValue);
							
							db.insertRow("history", null, values1);							
							db.close();
							}catch(Exception e){
								e.printStackTrace();
								System.out.println("~~ db creation exception. "+e);
							}
				}
         	}
         	else if(returnValue.equalsIgnoreCase("ERROR"))
         	{
         		// The error text is the second child of the second root child, whereas on success
         		// the message is its first child.
         		String error = element.getChildNodes().item(1).getChildNodes().item(1).getTextContent();
         		statusMessage = "error#"+error;
         		System.out.println(statusMessage);
         	} 
         	else
         	{
         		// For an unknown status, the decrypted reply is passed through after the "error#"
         		// prefix.
         		statusMessage = "error#"+response;
         		System.out.println("unknown exception error:  "+response);
         	}
         
        }
        catch(Exception e)
        {
            System.out.println("Exception in parsing:"+e);
            // Network, decryption and parsing failures end here with the localized generic
            // message.
            statusMessage = "error#" + context.getResources().getString(R.string.unkown);
        }
        catch(NoClassDefFoundError n)
        {
            // This is only logged, so statusMessage keeps its earlier value.
            System.out.println("No class found Exception in parsing:"+n);
        }
        finished=true;
        
        // Always true, so success or failure is told only by statusMessage.
        return finished;
    }
    @Override
    protected void onPostExecute(Boolean result) 
    {
        this.result = result;
       
        Main_Menu_Activity.TaskCallback callback = this.callback;
        if (callback != null) 
        {
            callback.onTaskFinished(); // If we have a callback registered
        }
        // Dropped after the one notification so the finished task no longer refers to the
        // activity.
        this.callback = null;
    }

    @Override
    protected void onProgressUpdate(String... values) 
    {
           // Kept so that start() can replay the latest progress to a new callback.
           lastProgress = values[0];
        Main_Menu_Activity.TaskCallback callback = this.callback;
        if (callback != null) 
        {
            callback.onTaskProgress(lastProgress);
        }
    }

    private Main_Menu_Activity.TaskCallback callback;
    /**
     * The ids are assigned only when callback is non-null, so start(null, ...) keeps the old
     * values. start() must run before execute() so that doInBackground sends the new ids. If the
     * task has already finished, onTaskFinished fires at once.
     */
    public void start(Main_Menu_Activity.TaskCallback callback,String keyvalue,String vid,Context cont) 
    {
        this.callback = callback;
        System.out.println("~~ sam.. the values are: "+keyvalue+"  "+vid);
        if(callback!=null)
        {
        	ucid = keyvalue;
            voucherId = vid;
        	
            callback.onTaskProgress(lastProgress); 
            System.out.println("~~ sam.. the values are2: "+ucid+"  "+voucherId);
            if (result != null) // If result has been computed
            {
            	System.out.println("~~ sam.. the values are3: "+ucid+"  "+voucherId);
                callback.onTaskFinished(); // Trigger UI onTaskFinished event directly!
            }
        }
    }
    @Override
    protected void onCancelled() 
    {
        // onPostExecute does not run after cancellation, so the callback is released here instead.
        this.callback = null; // Remove all references!
    }
}
