/*
 * Checks a driver or business login against a SOAP service and saves the returned identity on the
 * device. login() must be called before execute(). It chooses the driver or business action and
 * URLs from the user type and, when a listener is given, copies the credentials into the static
 * fields that doInBackground reads. The background step decrypts and parses the XML reply and
 * stores driver data in shared preferences or business data in the local database. It leaves the
 * outcome in the static statusMessage. onPostExecute records completion and notifies the listener
 * once, then drops it.
 */
package com.pribevan.scanner;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class LoginTask extends AsyncTask<Void, String, Boolean> {
    /**
     * These fields are static, so they are shared by every instance, and the last login() call
     * decides which service all tasks contact.
     */
    private static String soapAction ;
    private static String soapMethod ;
    private static String endpointUrl ;
    private static String transportUrl ;

    public static Context context;
    public static String ucid ;
    public static String password ;
    public static String userType; // "1" - Driver, otherwise Business
    public static String statusMessage;
    private String progressMessage;
    String returnCode, responseXml;
    private MainActivity.TaskCallback listener;
    private Boolean success;
    boolean finished;
    String language = "en";

    SoapSerializationEnvelope envelope;

    public LoginTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            SoapObject request = new SoapObject(endpointUrl,soapMethod);
            SoapObject homeRequest = new SoapObject(endpointUrl, soapMethod );

            // Only the language part of the locale string is used. For example, "de_DE" gives
            // "de", which matches DE and is sent as is, while "fr_FR" gives "fr" and falls back to
            // "en".
            String lang = context.getResources().getConfiguration().locale.toString().split( "_" )[0];
            if(lang != null) {
                if (lang.equalsIgnoreCase("DE") || lang.equalsIgnoreCase("ES")) {
                    language = lang;
                }else{
                    language = "en";
                }
            }
            System.out.println("~~ lanuge check 2nd sep."+lang+" - "+language);

            homeRequest.addProperty("UCID",ucid);
            homeRequest.addProperty("PASSWORD",password);
            homeRequest.addProperty("LANGUAGE",language);

            request.addProperty(soapMethod,homeRequest);
            envelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
            envelope.setOutputSoapObject(request);

            HttpTransportSE ht = new HttpTransportSE(transportUrl);
            ht.call(soapAction, envelope);
            responseXml = (String) envelope.getResponse();

            // Decryption uses an AesCipher built from the UCID sent in the request and runs before
            // the reply is parsed.
            AesCipher aesCipher = new AesCipher(ucid);
            responseXml = aesCipher.decrypt(responseXml);

            System.out.println("output value before replacing &:  "+responseXml);

            Document doc = DocumentBuilderFactory
                    .newInstance().newDocumentBuilder()
                    .parse(new InputSource(
                            new StringReader(responseXml)));

            // Parse the return value
            Node root = doc.getFirstChild();
            returnCode = root.getFirstChild().getTextContent();
            System.out.println("Return value "+returnCode);
            if(returnCode.equalsIgnoreCase("OK")){
                // An OK reply is read by child position: the first child of item(1) holds the
                // description, item(2) holds the returned UCID and item(3) holds the name.
                String description = root.getChildNodes().item(1).getChildNodes().item(0).getTextContent();
                String UCID = root.getChildNodes().item(2).getTextContent();
                String businessName = root.getChildNodes().item(3).getTextContent();
                System.out.println("~ install business return ucid."+UCID +" , "+businessName);

                statusMessage = description;

                System.out.println("~task status."+statusMessage);

                // Driver logins are saved in the "DriverLogin" preferences, the same file
                // SelectionDialog writes the language choice into.
                if(userType.equalsIgnoreCase("1")){
                    // store driver id and name
                    SharedPreferences pref = context.getSharedPreferences("DriverLogin", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("Driverid", UCID);
                    editor.putString("Drivername",businessName);
                    editor.apply();
                }else{
                    // Store details to local database
                    try {
                        BusinessDatabase businessDb = BusinessDatabase.getInstance(context);
                        businessDb.openDatabase();
                        ContentValues details = new ContentValues();
                        details.put("ucid", UCID);
                        details.put("bus_name", businessName);
                        businessDb.insertRow("user", null, details);
                        businessDb.close();
                    }catch(Exception e){
                        e.printStackTrace();
                        System.out.println("~~ error in insert. "+e);
                    }
                }
            }else if(returnCode.equalsIgnoreCase("ERROR")){
                String description = root.getChildNodes().item(1).getChildNodes().item(0).getTextContent();
                // Errors get the "error#" prefix in statusMessage, and an unknown status puts the
                // "error#" prefix in front of the whole decrypted reply.
                statusMessage = "error#"+description;
                System.out.println("~ kai ws res."+statusMessage);
            }else{
                System.out.println("unknown exception error:  "+responseXml);
                statusMessage="error#"+responseXml;
            }
        } catch(Exception e) {
            System.out.println("Exception in parsing:"+e);
            // Any exception, including a network or parse failure, sets statusMessage to the
            // localized unkown string, without the "error#" prefix.
            statusMessage = context.getResources().getString(R.string.unkown);

        }catch(NoClassDefFoundError e)
        {
            System.out.println("No class found Exception in parsing:"+e);
            statusMessage= context.getResources().getString(R.string.unkown);

        }
        // This always returns true, even after a failure, so callers must inspect statusMessage to
        // learn the outcome.
        finished = true;
        return finished;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The result is stored so that a later login() call can tell the task has already
        // finished.
        this.success = success;
        if(listener != null)
            listener.onTaskComplete();
        // Cleared so this path notifies the listener at most once.
        listener = null;
    }

    @Override
    protected void onProgressUpdate(String... status) {
        progressMessage = status[0];
        if(listener != null)
            listener.onTaskProgress(progressMessage);
    }

    /**
     * When the task has already completed (success is set), this calls onTaskComplete at once, so
     * a listener attached late still gets the result. With a null listener the credentials are not
     * stored and the earlier static values remain.
     */
    public void login(MainActivity.TaskCallback listener,String ucidVal, String pwd, String userTypeVal,Context context) {
        this.listener = listener;
        System.out.println("~~ kai.. the values are: "+userTypeVal+"  "+ucidVal);
        if (userTypeVal.equalsIgnoreCase("1")) {
            soapAction = "urn:server#CheckDriverLogin";
            soapMethod = "CheckDriverLogin";
            endpointUrl = AppConfig.baseUrl + "/WSV5/WSDriverLogin.php?wsdl";
            transportUrl = AppConfig.baseUrl + "/WSV5/WSDriverLogin.php?wsdl";
        } else {
            soapAction = "urn:server#CheckBusinessLogin";
            soapMethod = "CheckBusinessLogin";
            endpointUrl = AppConfig.baseUrl + "/WSV5/WSBusinessLogin.php?wsdl";
            transportUrl = AppConfig.baseUrl + "/WSV5/WSBusinessLogin.php?wsdl";
        }

        System.out.println("~~ kai.. the values are: "+ucidVal);
        if(this.listener != null) {
            this.ucid = ucidVal;
            this.password = pwd;
            this.userType = userTypeVal;
            // Passes on the last progress text, which stays null until onProgressUpdate has run.
            this.listener.onTaskProgress(progressMessage);

            System.out.println("~~ kai.. the values are2: "+this.ucid);
            if(success != null) {
                System.out.println("~~ kai.. the values are3: "+this.ucid);
                this.listener.onTaskComplete();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener on cancel keeps later progress updates or login() calls from
        // reaching it.
        listener = null;
    }
}
