/*
 * Redeems a stamp through a SOAP call off the main thread and records the result. The caller runs
 * start() to register a Main_Menu_Activity.TaskCallback and set the static personalId and
 * businessId, then executes the task. doInBackground builds the request from those statics and the
 * device language, decrypts the reply, parses it as XML, sets the static returnStatus and
 * statusMessage, and on success inserts a row into STAMPHISTORY. onPostExecute then tells the
 * callback the task is finished, and the caller reads the outcome from the statics. Because these
 * fields are static, a later task overwrites what an earlier one set.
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
import org.xml.sax.InputSource;

public class StampRedeemTask extends AsyncTask<Void, String, Boolean> {
	    
    String language = "en";
    boolean finished;
    SoapSerializationEnvelope envelope;
    /**
     * Static, so it holds the outcome of the most recently run task across all instances: "OK",
     * "ERROR" or another server value, and "ERROR" after an exception.
     */
    static String returnStatus;
    String response;
  
    /**
     * Static and overwritten by every constructor call, so all instances use the context of the
     * latest one.
     */
    public static Context context = null;
    /**
     * Read by the caller after completion: the server message on success, or a string starting
     * with "error#" otherwise.
     */
    public static String statusMessage;
    
  
    public static String personalId;
    public static String businessId;
    
    private String lastProgress;
    /**
     * Stays null until onPostExecute runs; start() uses it to tell whether the task has already
     * finished.
     */
    private Boolean result;
    
    private static String soapAction = "urn:WSStampRedeeem#RedeemStamp";
    private static String operationName = "RedeemStamp";
    private static String requestUrl =AppConfig.baseUrl+"/WSV5/WSStampRedeem.php?wsdl";
   
    private static String wsdlUrl =AppConfig.baseUrl+"/WSV5/WSStampRedeem.php?wsdl";
    
    public StampRedeemTask(Context context){
    	this.context = context;
    }
    @Override
    protected Boolean doInBackground(Void... arg0) 
    {
        try 
        {
            SoapObject soapRequest = new SoapObject(requestUrl, operationName);
            
            // checkStamp carries the parameters and is nested inside soapRequest under the
            // operation name, so they sit one level below the outer operation element.
            SoapObject checkStamp = new SoapObject(requestUrl, operationName);
            
            // To find device language// //
            String deviceLanguage = context.getResources().getConfiguration().locale.toString();
            // A locale such as "de_DE" splits to "de", which is sent as it is, and Spanish is
            // handled the same way. "fr_FR" or any other language sends "en".
            String arr[]= deviceLanguage.split("_"); 	 
    			 
    		if(arr[0] != null){
    			if(arr[0].equalsIgnoreCase("DE")||arr[0].equalsIgnoreCase("ES")){
    				language =arr[0];
    			}else{
    				language = "en";
    			}

    		}
            
            
            System.out.println("~~ stamp check 2nd sep."+personalId+" , "+businessId+" , "+language);
            
            
            checkStamp.addProperty("PRPersonal",personalId);
            checkStamp.addProperty("BSBusiness",businessId);
            checkStamp.addProperty("LANGUAGE",language);
            
            soapRequest.addProperty(operationName, checkStamp);
            
            HttpTransportSE aht = new HttpTransportSE(wsdlUrl);
            
            envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            
            envelope.setOutputSoapObject(soapRequest);
            
            // This is a blocking network call; any transport or SOAP fault goes to the Exception
            // handler below.
            aht.call(soapAction, envelope);

            response = (String) envelope.getResponse();
            // The reply arrives encrypted and is decrypted with a cipher built from personalId,
            // the same id sent in the request.
            AesCipher aesChiper= new AesCipher(personalId);	
      		response= aesChiper.decrypt(response);
            
      		
      		System.out.println("output value before replacing &:  "+response);
        
      		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      	    DocumentBuilder builder = factory.newDocumentBuilder();
      	    org.w3c.dom.Document doc = builder.parse(new InputSource(new StringReader(response)));
              
         	// The reply is read by position: the root's first child holds the status text, the
         	// second holds the message nodes and the third the stamp details. item() counts text
         	// nodes too, so whitespace between elements would shift every index.
         	Node element=doc.getFirstChild();
         	
         	Node firstChild = element.getFirstChild();
         	returnStatus=firstChild.getTextContent();
         	System.out.println("Return value "+returnStatus);
         	System.out.println("~~ sam 19th march. unknown exception error-1:  "+response);
         	if(returnStatus.equalsIgnoreCase("OK"))
         	{
         		statusMessage = element.getChildNodes().item(1).getChildNodes().item(0).getTextContent();
         		System.out.println("~~ sam 19th march. unknown exception error0:  "+response+" | "+statusMessage);
						
						Node cNode =element.getChildNodes().item(2);
						 
						Node ucidNode =cNode.getChildNodes().item(0);
						String ucid_value = ucidNode.getTextContent();
						// An empty or blank value is stored as the string "null", not as SQL NULL;
						// every field below follows the same rule.
						if(ucidNode.getTextContent().trim().equalsIgnoreCase("")){
							ucid_value ="null";
						}
						Node user_nameNode =cNode.getChildNodes().item(1);
						String user_nameValue = user_nameNode.getTextContent();
						if(user_nameNode.getTextContent().trim().equalsIgnoreCase("")){
							user_nameValue ="null";
						}
						
						Node genderNode =cNode.getChildNodes().item(2);
						String genderValue = genderNode.getTextContent();
						if(genderNode.getTextContent().trim().equalsIgnoreCase("")){
							genderValue ="null";
						}
					
						
						Node stampTypeNode =cNode.getChildNodes().item(3);
						String stampTypeValue = stampTypeNode.getTextContent();
						if(stampTypeNode.getTextContent().trim().equalsIgnoreCase("")){
							stampTypeValue ="null";
						}
						
						Node issuedToNode =cNode.getChildNodes().item(4);
						String issuedToValue = issuedToNode.getTextContent();
						if(issuedToNode.getTextContent().trim().equalsIgnoreCase("")){
							issuedToValue ="null";
						}
						
						Node redeemedDateNode =cNode.getChildNodes().item(5);
						String redeemedDateValue = redeemedDateNode.getTextContent();
						if(redeemedDateNode.getTextContent().trim().equalsIgnoreCase("")){
							redeemedDateValue ="null";
						}
						
						// get the current date
						java.util.Date date = new java.util.Date();    

						// The database is opened just before the single insert and closed right
						// after it.
						BusinessDatabase db = BusinessDatabase.getInstance(context);
						
						db.openDatabase();
						
						
						ContentValues values = new ContentValues();
						values.put("CUSTOMERUCID", ucid_value);
						values.put("CUSTOMERNAME", user_nameValue);
						values.put("SEX", genderValue);
						values.put("STAMPTYPE", stampTypeValue);
						values.put("STAMPTEXT", issuedToValue);
						values.put("REDEEMEDDATE", redeemedDateValue);
											
						db.insertRow("STAMPHISTORY", null, values);							
						db.close();
						
						System.out.println("~~ LST VALUE OF STAMP. "+ucid_value+" , "+user_nameValue+" , "+genderValue+" , "+stampTypeValue);
         	}
         	else if(returnStatus.equalsIgnoreCase("ERROR"))
         	{
         		System.out.println("~~ sam 19th march. unknown exception error1:  "+response);
         		// On ERROR the text comes from the second child of the second root child, whereas
         		// on success the message is its first child.
         		String error = element.getChildNodes().item(1).getChildNodes().item(1).getTextContent();
         		statusMessage = "error#"+error;
         		System.out.println(statusMessage);
         	} 
         	else
         	{
         		System.out.println("~~ sam 19th march. unknown exception error2:  "+response);
         		// For any other status, the whole decrypted reply is passed through after the
         		// "error#" prefix.
         		statusMessage = "error#"+response;
         		
         	}
         
        }
        catch(Exception e)
        {
            System.out.println("Exception in parsing:"+e);
            returnStatus = "ERROR";
            // Network, decryption and parsing failures all end here with the localized generic
            // message. A missing node also lands here, because item() returns null and the next
            // call throws a NullPointerException.
            statusMessage = "error#" + context.getResources().getString(R.string.unkown);
        }
        catch(NoClassDefFoundError n)
        {
            // This is only logged, so returnStatus and statusMessage keep whatever values they
            // held before.
            System.out.println("No class found Exception in parsing:"+n);
        }
        finished=true;
        
        // Always true whatever the outcome, so callers must check returnStatus or statusMessage to
        // tell success from failure.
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
        // Clearing the callback after its single notification stops the finished task from keeping
        // a reference to the activity.
        this.callback = null;
    }

    @Override
    protected void onProgressUpdate(String... values) 
    {
           // Caches the latest progress so that start() can replay it to a newly registered
           // callback.
           lastProgress = values[0];
        Main_Menu_Activity.TaskCallback callback = this.callback;
        if (callback != null) 
        {
            callback.onTaskProgress(lastProgress);
        }
    }

    private Main_Menu_Activity.TaskCallback callback;
    /**
     * The ids are set only when a callback is given, so start() with null keeps the personalId and
     * businessId of a previous task. start() must run before execute() for doInBackground to see
     * the new ids. If the task has already finished, the callback is told at once, which lets a
     * recreated screen reattach.
     */
    public void start(Main_Menu_Activity.TaskCallback callback,String pid,String bid,Context cont) 
    {
        this.callback = callback;
        System.out.println("~~ sam.. the values are: "+pid+"  "+bid);
        if(callback!=null)
        {
        	personalId = pid;
            businessId = bid;
        	
            callback.onTaskProgress(lastProgress); 
            System.out.println("~~ sam.. the values are2: "+personalId+"  "+businessId);
            if (result != null) // If result has been computed
            {
            	System.out.println("~~ sam.. the values are3: "+personalId+"  "+businessId);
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
