/*
 * Shows a driver's deliveries from the local DELIVERYDETAILS table, and first fetches one order
 * from a SOAP service when a scanned or typed code arrives. onCreate reads the driver id and
 * language from preferences and the "qrcode" extra. An empty code only lists stored rows. A
 * non-empty code is split into personal UCID, commercial UCID and order number, which
 * DeliveryDetailsFetcher sends off the UI thread. The fetcher decrypts and parses the XML reply
 * and copies each ORDER_DATA element through the shared static fields into a new table row.
 * onPostExecute then rebuilds the list with loadDeliveries.
 */
package com.pribevan.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class deliveryDetails extends Activity {

    /**
     * The static fields are shared by every instance and outlive the activity; the fetcher's
     * parser overwrites the order fields below once per ORDER_DATA element, so after a fetch they
     * hold the last element parsed.
     */
    public static String driverId;
    public static String customerName;
    /**
     * Personal UCID from the code: it is sent as UCID, stored as CUSTOMERUCID and used as the key
     * that decrypts the service's reply.
     */
    public static String ucid;
    public static String comUcid;
    public static String orderNumber;
    public static String item;
    public static String itemQuantity;
    public static String address;
    public static String telephone;
    public static String deliveryTime;
    public static String date;
    public static String paymentStatus;
    /**
     * Sent to the service as LANGUAGE; empty when the preference is missing.
     */
    private static String language;
    public static String customerId;
    public static String itemAmount;
    public static String totalPrice;
    public static String accept;
    public static String deliver;
    public static String businessUcid;
    public static String businessType;
    public static String businessName;
    public static String businessAddress;
    public static String orderDataId;
    public static String paidStatus;
    public static String distance;
    public static String deliveryPrice;
    public static String currency;
    /**
     * Text shown in the failure alert by onPostExecute; set on every failure branch of
     * doInBackground.
     */
    public static String errorMessage;
    // QR code parts: personal UCID # commercial UCID # order number
    String[] qrParts;
    Context context;
    /**
     * The four SOAP settings are assigned in the fetcher's constructor, so they are only valid
     * once a DeliveryDetailsFetcher has been created.
     */
    private static String soapAction;
    private static String wsdlUrl;
    private static String endpointUrl;
    private static String soapMethod;
    public static String orderNo;
    SoapSerializationEnvelope soapEnvelope;
    /**
     * Holds the last fetch result; both doInBackground and onPostExecute assign it.
     */
    private Boolean success;
    String response;
    String resultStatus, qrCode;
    Resources resources;
    LinearLayout buttonLayout, cancelButtonLayout;
    ListView billList;
    String source;
    /**
     * Rows handed to OrderAdapter2; loadDeliveries only appends to it.
     */
    List<BillItem> deliveries;
    /**
     * Created only on the code path in onCreate, so it stays null when the list is shown without a
     * fetch; hence the null checks before dismissing.
     */
    ProgressDialog progressDialog;


    /**
     * Reads every DELIVERYDETAILS row, highest id first, and appends one BillItem per row to
     * deliveries. The list is not cleared, so a second call on the same activity would add every
     * row again.
     */
    private void loadDeliveries() {

        BusinessDatabase businessDatabase = BusinessDatabase.getInstance(this);

        try {
            // An IOException from either call is only logged; the query below runs regardless.
            businessDatabase.ensureDatabase();
            businessDatabase.openDatabase();
            System.out.println("database created:");
        } catch (IOException e) {
            System.out.println("Error in creating the database: " + e);
        }


        System.out.println("query val." + "SELECT * from " + "DELIVERYDETAILS" + " ORDER BY " + "id" + " COLLATE nocase DESC");
        // The SQL has no placeholders, so the selection arguments are null; COLLATE nocase orders
        // id case-insensitively, and DESC puts the newest rows first.
        ArrayList<ArrayList<String>> rows = businessDatabase.queryRows("SELECT * from " + "DELIVERYDETAILS" + " ORDER BY " + "id" + " COLLATE nocase DESC", null);
        System.out.println("total size is commercial: " + rows.size());

        for (int i = 0; i < rows.size(); i++) {

            ArrayList<String> rowOb = rows.get(i);

            // Columns are read by position, in the same order the fetcher inserts them: 0 id, then
            // CUSTOMERID, CUSTOMERUCID, CUSTOMERNAME, TELEPHONE, ORDERNO, PAYMENTSTATUS, ADDRESS,
            // DATE, DELIVERYTIME, DISTANCE, TOTALPRICE, DELIVERYPRICE, COMUCID, CURRENCY at 14. A
            // row with fewer than 15 columns throws here. These locals shadow the static fields,
            // which are left untouched.
            String id = rowOb.get(0);
            String customerId = rowOb.get(1);
            String customerUcid = rowOb.get(2);
            String customerName = rowOb.get(3);
            String telephone = rowOb.get(4);
            String orderNo = rowOb.get(5);
            String paymentStatus = rowOb.get(6);
            String address = rowOb.get(7);
            String date = rowOb.get(8);
            String time = rowOb.get(9);
            String kilometer = rowOb.get(10);
            String totalPrice = rowOb.get(11);
            String kmPrice = rowOb.get(12);
            String comUcid = rowOb.get(13);
            String currency = rowOb.get(14);

            System.out.println("order saved value: id:"+id +", CUSTOMERID:"+ customerUcid+ ", CUSTOMERNAME:"+customerName +
                    ", ORDERNO:"+orderNo +", PAYMENTMODE:"+ paymentStatus+", ADDRESS:"+address+ ", Date:"+date+", time:"+time
                    +", distance:"+kilometer +", totalprice"+ totalPrice + ", deliveryprice"+kmPrice);

            // BillItem takes its arguments in a different order from the columns: customerId,
            // comUcid and telephone move after kmPrice, ahead of currency.
            BillItem result= new BillItem(id,customerUcid,customerName,orderNo,paymentStatus,address,date,time,kilometer,totalPrice,kmPrice, customerId,comUcid,telephone, currency);
            deliveries.add(result);
            }

        // Closed after all rows are copied into BillItems, so nothing later reads the cursor data
        // from the database.
        businessDatabase.close();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delivery_accept);
        context = this;
        resources = getResources();
        final LocaleHelper localeHelper = new LocaleHelper();
        // Applies the saved locale to the resources before the getString and setText calls below,
        // so they use the driver's language.
        localeHelper.applyLocale(resources, context);
        deliveries = new ArrayList<BillItem>();
        billList = findViewById(R.id.billList);

        SharedPreferences prefs = getSharedPreferences("DriverLogin", MODE_PRIVATE);

        // Missing preferences give empty strings, which are still sent to the service as DRIVERID
        // and LANGUAGE.
        driverId = prefs.getString("Driverid", "");
        language = prefs.getString("language", "");

        Intent i = getIntent();
        qrCode = i.getStringExtra("qrcode");
        // deliverymanual sends "manual" here and passes the code in the
        // "personal#commercial#order" form.
        source = i.getStringExtra("from");



        // With no code, the screen makes no network call and only lists rows stored by earlier
        // fetches.
        if(qrCode.isEmpty()){
            System.out.println("result testing 1 : tester");
            loadDeliveries();
            OrderAdapter2 orderAdapter = new OrderAdapter2(context, R.layout.driver_scan_adapter, deliveries);
            billList.setAdapter(orderAdapter);

        }else {
            System.out.println("result testing 1 : " + qrCode);
            // The code holds three '#'-separated parts, as in "123456789#ABCDEFGH#42". A code with
            // fewer parts gets empty ones, which the service refuses. Text after a third '#' is
            // ignored.
            qrParts = (qrCode + "##").split("#", -1);
            // For "123456789#ABCDEFGH#42" this gives ucid "123456789", comUcid "ABCDEFGH" and
            // orderNo "42", all static so the fetcher can read them.
            ucid = qrParts[0];
            comUcid = qrParts[1];
            orderNo = qrParts[2];

            // Not cancelable, so the driver waits until onPostExecute or onCancelled dismisses it.
            progressDialog = ProgressDialog.show(context, resources.getString(R.string.loading_wait_var), "Receiving bill");
            progressDialog.setContentView(R.layout.progress_dialog5);
            progressDialog.setCancelable(false);
            // doInBackground runs on a worker thread; onPostExecute then runs on the UI thread,
            // where the list and dialogs can be touched.
            new DeliveryDetailsFetcher(context).execute();

        }
        System.out.println("result testing : " + orderNo);

        TextView title_txt = (TextView) findViewById(R.id.tex_title);
        TextView btn_txt = (TextView) findViewById(R.id.button1);
        TextView buttonTxt_txt = (TextView) findViewById(R.id.buttextcal);

        // Labels are set from string resources after the locale is applied above, so they follow
        // the chosen language.
        title_txt.setText(R.string.deliveryDetails);
        btn_txt.setText(R.string.scan_delivery);
        buttonTxt_txt.setText(R.string.back);

        buttonLayout = (LinearLayout) findViewById(R.id.btn_layout);
        cancelButtonLayout = (LinearLayout) findViewById(R.id.cancel_btn_layout);

        // Scan button: opens CaptureActivity marked as coming from the driver and finishes this
        // screen, so it is not left on the back stack.
        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
         Intent intent = new Intent(context, CaptureActivity.class);
         intent.putExtra("from","driver");
         startActivity(intent);
                finish();
            }
        });
        // Back button: returns to the driver main screen and finishes this one.
        cancelButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, driver_main_activity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled like the back button: it opens the driver main screen instead of
        // popping to the previous one, and returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(context, driver_main_activity.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * An inner (non-static) class, so it reads the activity's code parts and writes its list,
     * dialog and message fields directly.
     */
    public class DeliveryDetailsFetcher extends AsyncTask<Void, String, Boolean> {


        public DeliveryDetailsFetcher(Context context) {
            // Overwrites the activity's context with the one passed in; the database and dialogs
            // below use it.
            deliveryDetails.this.context = context;
            System.out.println("pic extn: pic date stamp: ");
            // The same URL serves as the SOAP namespace (wsdlUrl) and as the endpoint the
            // transport posts to.
            soapAction = "urn:server#GetDetail";
            soapMethod = "GetDetail";
            wsdlUrl = AppConfig.baseUrl + "/WSV5/WSDeliveryDetails.php?wsdl";
            endpointUrl = AppConfig.baseUrl + "/WSV5/WSDeliveryDetails.php?wsdl";

        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            try {
                System.out.println("output value before replacing &:");

                // The outer request carries one property, also named after the method, whose value
                // is the inner object with the five fields; both objects use the same namespace
                // and name.
                SoapObject request = new SoapObject(wsdlUrl, soapMethod);

                SoapObject soapBuilder = new SoapObject(wsdlUrl, soapMethod);
                soapBuilder.addProperty("UCID", ucid);
                soapBuilder.addProperty("COMUCID", comUcid);
                soapBuilder.addProperty("ORDERNO", orderNo);
                soapBuilder.addProperty("DRIVERID", driverId);
                soapBuilder.addProperty("LANGUAGE", language);
                request.addProperty(soapMethod, soapBuilder);
                // SOAP 1.1 envelope; the request above becomes its body.
                soapEnvelope = new SoapSerializationEnvelope(SoapSerializationEnvelope.VER11);
                soapEnvelope.setOutputSoapObject(request);
                HttpTransportSE androidHttpTransport = new HttpTransportSE(endpointUrl);
                // Blocking network call, which is why this runs in doInBackground and not on the
                // UI thread.
                androidHttpTransport.call(soapAction, soapEnvelope);
                // The reply must be a string; any other type throws ClassCastException, which the
                // outer catch turns into "unknown exception".
                response = (String) soapEnvelope.getResponse();
                // The reply is decrypted with AesCipher keyed on the personal UCID, the same value
                // sent as UCID.
                AesCipher aesCipher= new AesCipher(ucid);
                response = aesCipher.decrypt(response);
                // Turns the &#039; entity back into an apostrophe before the text reaches the XML
                // parser.
                response = response.replaceAll("&#039;", "'");

                DocumentBuilder newDocumentBuilder = null;
                DocumentBuilderFactory dbf = null;
                InputSource insrc = null;
                org.w3c.dom.Document document = null;
                dbf = DocumentBuilderFactory.newInstance();
                newDocumentBuilder = dbf.newDocumentBuilder();
                insrc = new InputSource(new StringReader(response));
                document = newDocumentBuilder.parse(insrc);

                // The status is the text of the first child of the document's first node: for a
                // reply whose root's first child element contains OK, resultStatus is "OK".
                Node rootNode = document.getFirstChild();
                Node firstNode = rootNode.getFirstChild();
                resultStatus = firstNode.getTextContent();
                // Only OK goes on to store orders; ERROR and any other status end the fetch with
                // false.
                if (resultStatus.equalsIgnoreCase("OK")) {
                    System.out.println("output value before replacing &:1  " + response);
                } else if (resultStatus.equalsIgnoreCase("ERROR")) {
                    // On ERROR the message is the text of the first child of the root's second
                    // child node.
                    NodeList dataList = rootNode.getChildNodes();
                    Node secondNode = dataList.item(1);
                    NodeList nodes = secondNode.getChildNodes();
                    Node firstChild = nodes.item(0);
                    errorMessage = firstChild.getTextContent();
                    System.out.println(errorMessage);
                    return success = false;
                } else {
                    // For any other status the whole decrypted reply becomes the alert text.
                    errorMessage = response;
                    System.out.println("unknown exception error:  " + errorMessage);
                    return success = false;
                }

                // The reply is parsed a second time so ORDER_DATA elements can be found by tag
                // name from the document element.
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder documentBuilder = factory.newDocumentBuilder();
                    // getBytes encodes with the platform default charset before parsing.
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(response.getBytes());
                    org.w3c.dom.Document orderDocument = documentBuilder.parse(new InputSource(inputStream));
                    Element rootelement = orderDocument.getDocumentElement();
                    // getElementsByTagName finds ORDER_DATA at any depth, in document order; with
                    // none, nothing is stored and the fetch still returns true.
                    NodeList nodelistOfOrderData = rootelement.getElementsByTagName("ORDER_DATA");
                    for (int i = 0; i < nodelistOfOrderData.getLength(); i++) {
                        Node nodeOfOrderData = nodelistOfOrderData.item(i);
                        NodeList nodeMembersOfOrderData = nodeOfOrderData.getChildNodes();
                        orderDataId = customerName = orderNumber = item = itemQuantity = itemAmount = address = telephone = deliveryTime = date
                                = paymentStatus = customerId = totalPrice = accept = deliver = businessUcid = businessType = businessName
                                = businessAddress = paidStatus = distance = deliveryPrice = currency = "";

                        // Tag names match case-insensitively, and the last matching child wins. The
                        // targets are static, so they are emptied above for each ORDER_DATA: a tag
                        // missing from one leaves its column empty.
                        for (int memberpos = 0; memberpos < nodeMembersOfOrderData.getLength(); memberpos++) {
                            Node nodeMemberofOrderData = nodeMembersOfOrderData.item(memberpos);
                            String memberName = nodeMemberofOrderData.getNodeName();
                            // The ID tag sets orderDataId here and customerId further down, so
                            // both end up with the same text.
                            if (memberName.equalsIgnoreCase("ID")) {
                                orderDataId = nodeMemberofOrderData.getTextContent();
                                System.out.println("ID." + orderDataId);
                            }
                            if (memberName.equalsIgnoreCase("UCID_NAME")) {
                                customerName = nodeMemberofOrderData.getTextContent();
                                System.out.println("UCID_NAME." + customerName);
                            }
                            if (memberName.equalsIgnoreCase("ORDER_NO")) {
                                orderNumber = nodeMemberofOrderData.getTextContent();
                                System.out.println("ORDER_NO." + orderNumber);
                            }
                            if (memberName.equalsIgnoreCase("ITEM")) {
                                item = nodeMemberofOrderData.getTextContent();
                                System.out.println("ITEM." + item);
                            }
                            if (memberName.equalsIgnoreCase("ITEM_QTY")) {
                                itemQuantity = nodeMemberofOrderData.getTextContent();
                                System.out.println("ITEM_QTY." + itemQuantity);
                            }
                            if (memberName.equalsIgnoreCase("ITEM_AMT")) {
                                itemAmount = nodeMemberofOrderData.getTextContent();
                                System.out.println("ITEM_AMT." + itemAmount);
                            }
                            if (memberName.equalsIgnoreCase("ADDRESS")) {
                                address = nodeMemberofOrderData.getTextContent();
                                // "~/" in the address marks a line break: "12 Main
                                // St~/Springfield" becomes two lines.
                                address = address.replace("~/", "\n");
                                System.out.println("ADDRESS." + address);
                            }
                            if (memberName.equalsIgnoreCase("NUMBER")) {
                                telephone = nodeMemberofOrderData.getTextContent();
                                System.out.println("NUMBER." + telephone);
                            }
                            if (memberName.equalsIgnoreCase("TIME")) {
                                deliveryTime = nodeMemberofOrderData.getTextContent();
                                System.out.println("TIME." + deliveryTime);
                            }
                            if (memberName.equalsIgnoreCase("DATE")) {
                                date = nodeMemberofOrderData.getTextContent();
                                System.out.println("date." + date);
                            }
                            if (memberName.equalsIgnoreCase("STATUS")) {
                                paymentStatus = nodeMemberofOrderData.getTextContent();
                                System.out.println("STATUS." + paymentStatus);
                            }
                            // customerId, which equals orderDataId, is what gets stored as
                            // CUSTOMERID.
                            if (memberName.equalsIgnoreCase("ID")) {
                                customerId = nodeMemberofOrderData.getTextContent();
                                System.out.println("ID." + customerId);
                            }
                            if (memberName.equalsIgnoreCase("AMOUNT")) {
                                totalPrice = nodeMemberofOrderData.getTextContent();
                                System.out.println("AMOUNT." + totalPrice);
                            }
                            if (memberName.equalsIgnoreCase("ACCEPT")) {
                                accept = nodeMemberofOrderData.getTextContent();
                                System.out.println("ACCEPT." + accept);
                            }
                            if (memberName.equalsIgnoreCase("DELIVER")) {
                                deliver = nodeMemberofOrderData.getTextContent();
                                System.out.println("DELIVER." + deliver);
                            }
                            // The COMUCID tag fills businessUcid, and that is what goes into the
                            // COMUCID column; the comUcid parsed from the code is not stored.
                            if (memberName.equalsIgnoreCase("COMUCID")) {
                                businessUcid = nodeMemberofOrderData.getTextContent();
                                System.out.println("COMUCID." + businessUcid);
                            }
                            if (memberName.equalsIgnoreCase("BUSINESS_TYPE")) {
                                businessType = nodeMemberofOrderData.getTextContent();
                                System.out.println("BUSINESS_TYPE." + businessType);
                            }
                            if (memberName.equalsIgnoreCase("BUSINESS_NAME")) {
                                businessName = nodeMemberofOrderData.getTextContent();
                                System.out.println("BUSINESS_NAME." + businessName);
                            }
                            if (memberName.equalsIgnoreCase("BUSINESS_ADDR")) {
                                businessAddress = nodeMemberofOrderData.getTextContent();
                                System.out.println("BUSINESS_ADDR." + businessAddress);
                            }
                            if (memberName.equalsIgnoreCase("PAID_STATUS")) {
                                paidStatus = nodeMemberofOrderData.getTextContent();
                                System.out.println("PAID_STATUS." + paidStatus);
                            }
                            if (memberName.equalsIgnoreCase("DISTANCE")) {
                                distance = nodeMemberofOrderData.getTextContent();
                                System.out.println("distance by km." + distance);
                            }
                            if (memberName.equalsIgnoreCase("DELIVERYPRICE")) {
                                deliveryPrice = nodeMemberofOrderData.getTextContent();
                                System.out.println("km paid." + deliveryPrice);
                            }
                            if (memberName.equalsIgnoreCase("CURRENCY")) {
                                currency = nodeMemberofOrderData.getTextContent();
                                System.out.println("currency." + currency);
                            }


                        }

                        // The database is opened and closed once per ORDER_DATA element.
                        BusinessDatabase businessDatabase = BusinessDatabase.getInstance(context);

                        try {
                            businessDatabase.openDatabase();
                            ContentValues values = new ContentValues();
                            values.put("CUSTOMERID", customerId);
                            // CUSTOMERUCID comes from the scanned code, not from the reply.
                            values.put("CUSTOMERUCID", ucid);
                            values.put("CUSTOMERNAME", customerName);
                            values.put("TELEPHONE", telephone);
                            values.put("ORDERNO", orderNumber);
                            values.put("PAYMENTSTATUS", paymentStatus);
                            values.put("ADDRESS", address);
                            values.put("DATE", date);
                            values.put("DELIVERYTIME", deliveryTime);
                            values.put("DISTANCE", distance);
                            values.put("TOTALPRICE", totalPrice);
                            values.put("DELIVERYPRICE", deliveryPrice);
                            values.put("COMUCID", businessUcid);
                            values.put("CURRENCY", currency);

                            // Each fetch inserts new rows, even for an order already stored by an
                            // earlier scan.
                            long newRowId = businessDatabase.insertRow("DELIVERYDETAILS", null, values);
                            System.out.println("The personal profiler value is stored in database : " + newRowId);
                        } catch (Exception e) {

                            // An insert failure sets errorMessage but leaves the fetch result
                            // true, so no alert is shown for it.
                            errorMessage = "Error";
                        }
                        // Closed whether or not the insert succeeded.
                        businessDatabase.close();
                    }
                }catch (Exception e) {
                    // Any exception in the second parse or the storing loop ends the fetch with
                    // false and a generic message.
                    System.out.println("exception in parsing:" + e);
                    errorMessage = "unknown exception";
                    return success = false;
                }

            } catch (NoClassDefFoundError e) {
                System.out.println("No class found Exception in parsing:" + e);
                errorMessage = "unknown exception";
                return success = false;
            }catch (Exception ex) {
                System.out.println("Exception in parsing:" + ex);
                errorMessage = "unknown exception";
                return success = false;
            }

            // Reached only when the status was OK and the second parse completed.
            return success = true;

        }

        @Override
        protected void onProgressUpdate(String... a) {
        }

        @Override
        protected void onPostExecute(Boolean fetched) {
            // Only on false is the alert shown, with the message set by doInBackground.
            success = fetched;
            if (success == false) {
                Bitmap icon = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
                String alertHeader = deliveryDetails.this.resources.getString(R.string.msg_proces_problem);
                String alertMessage = errorMessage;
                // The alert uses the cross icon, the processing-problem heading and errorMessage.
                Dialog dlgAlert = new MessageDialog(context, icon, alertHeader, alertMessage, "_details", null);
                dlgAlert.show();
                dlgAlert.setCancelable(true);
            }

            // The list is rebuilt from the database in both outcomes, so rows from earlier fetches
            // appear even when this one failed.
            loadDeliveries();
            OrderAdapter2 orderAdapter = new OrderAdapter2(context, R.layout.driver_scan_adapter, deliveries);
            billList.setAdapter(orderAdapter);

            // Dismissed only after the adapter is set, so the dialog covers the whole fetch and
            // reload.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

        }

        @Override
        protected void onCancelled() {
            // Also clears the reference so a later dismiss check sees null.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

        }

    }
}
