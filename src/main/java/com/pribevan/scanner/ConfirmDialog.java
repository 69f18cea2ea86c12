/*
 * A custom confirmation dialog that, when its confirm button is tapped, picks one of three actions
 * by the prefix of the command string: delete one customer's delivery rows, send a status update
 * for given ids, or log the driver out by collecting all delivery ids, notifying the server,
 * clearing the stored login and both tables and returning to MainActivity. Every server call goes
 * through StatusUpdateTask, which reads the shared requestUrl field, so each branch sets that
 * field just before starting a task. The context is cast to Activity to start and finish screens,
 * so it must be an Activity.
 */
package com.pribevan.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class ConfirmDialog extends Dialog implements
        android.content.DialogInterface.OnClickListener {
    final LinearLayout confirmButton, cancelButton;
    TextView titleView, messageView;
    /**
     * requestUrl is written on the UI thread by the confirm handler and read later on the task's
     * background thread.
     */
    String title, message, requestUrl;
    final String command;
    final Context context;
    public ConfirmDialog(Context context, String title, String message, final String command) {
        super(context);
        this.context = context;
        this.command = command;
        this.title = title;
        this.message = message;
        getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        // Android requires window features to be requested before setContentView, so this order
        // must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_conform);

        // Both buttons are LinearLayouts from the layout, made clickable through their own View
        // listeners.
        confirmButton = (LinearLayout) findViewById(R.id.button1);
        cancelButton = (LinearLayout) findViewById(R.id.button2);

        titleView = (TextView) findViewById(R.id.tex_title);
        messageView = (TextView) findViewById(R.id.text_body);
        titleView.setText(title);
        messageView.setText(message);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View vv) {

                // The command prefix decides which action the confirmation performs
                if(command.startsWith("remove order")){
                    try {
                        BusinessDatabase database = BusinessDatabase.getInstance(context);
                        database.ensureDatabase();
                        database.openDatabase();
                        // Example: "remove order ~/42" gives customerId "42"; if "~/" is absent,
                        // the whole command string is used.
                        String customerId = command.replace("remove order ~/", "");

                        System.out.println("Error in creating the database: " + customerId);
                        database.deleteRows("DELIVERYDETAILS", "CUSTOMERID=?", new String[]{customerId});
                        database.close();
                        // customerId is appended to the query string as is, without encoding.
                        requestUrl = "https://delivery-portal.example/Menu/RemoveDriverStatus.php?id=" + customerId;

                        new StatusUpdateTask().execute();
                        // Reopens deliveryDetails with an empty "qrcode" extra, then finishes the
                        // current screen.
                        Intent i = new Intent(context, deliveryDetails.class);
                        i.putExtra("qrcode","");

                        ((Activity)context).startActivity(i);
                        ((Activity)context).finish();

                    } catch (Exception ioe) {
                        System.out.println("Error in creating the database: " + ioe);
                    }
                }
               else if(command.startsWith("delivery#")){
                    // Example: "delivery#7" gives ids "7", appended to the URL without encoding.
                    String ids=command.replace("delivery#", "");
                    requestUrl = "https://delivery-portal.example/Menu/updateDriverStatus.php?id=" +ids;

                    new StatusUpdateTask().execute();
                }
                    else{
                    // collectDeliveryIds runs here only for logging and runs again on the next
                    // line, so the table is read twice.
                    System.out.println("remove records"+collectDeliveryIds());
                    // Ids are joined with '#', e.g. rows "15" and "12" give "15#12", sent encoded
                    // as "15%2312" so that the '#' does not end the URL; an empty table gives "".
                    requestUrl = "https://delivery-portal.example/Menu/updateDriverStatus.php?id=" + Uri.encode(collectDeliveryIds());
                    // The ids were read synchronously before this point, so clearing the tables
                    // below does not change what the task sends.
                    new StatusUpdateTask().execute();
                    // The login values are overwritten with empty strings rather than removed.
                    SharedPreferences pre = context.getSharedPreferences(
                            "DriverLogin", context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = pre.edit();
                    edit.putString("Driverid", "");
                    edit.putString("Drivername", "");
                    edit.apply();
                    try {
                        BusinessDatabase database = BusinessDatabase.getInstance(context);
                        database.ensureDatabase();
                        database.openDatabase();
                        // Both tables are cleared with no condition and no arguments.
                        database.deleteRows("user", null ,null);
                        database.deleteRows("DELIVERYDETAILS", null ,null);
                        database.close();
                    } catch (Exception ex) {
                        System.out.println("Error in creating the database: " + ex);
                    }
                    // Finishing the current activity after starting MainActivity means Back does
                    // not return to it.
                    Intent i = new Intent(context, MainActivity.class);
                    context.startActivity(i);
                    ((Activity)context).finish();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; no data or server state is touched.
                dismiss();
            }
        });

    }
    /**
     * Reads every DELIVERYDETAILS row, newest id first using case-insensitive ordering, and joins
     * column 1 of each row with '#'; rows "a", "b" and "c" give "a#b#c". An IOException while
     * opening is only logged and the query still runs.
     */
    private String collectDeliveryIds() {

        BusinessDatabase database = BusinessDatabase.getInstance(context);
        String query = "SELECT * from DELIVERYDETAILS ORDER BY id COLLATE nocase DESC";
        try {
            database.ensureDatabase();
            database.openDatabase();
            System.out.println("database created:");
        } catch (IOException ioe) {
            System.out.println("Error in creating the database: " + ioe);
        }

        System.out.println("query val." + query);

        ArrayList<ArrayList<String>> temp = database.queryRows(query, null);

        System.out.println("total size is commercial: " + temp.size());
        String ids = "";
        for (int i = 0; i < temp.size(); i++) {

            ArrayList<String> list = temp.get(i);
            // The first value starts the string without a separator, and each later value is
            // prefixed with '#'.
            if (ids.equalsIgnoreCase("")) {
                ids = list.get(1);
            } else {
                ids = ids + "#" + list.get(1);
            }


        }

        database.close();


        return ids;
    }

    /**
     * Does nothing; the dialog's buttons use View listeners instead.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
    /**
     * Sends a GET to requestUrl in the background and returns the body, or null on a non-200
     * status or any exception.
     */
    class StatusUpdateTask extends AsyncTask<String, Void, String> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... strings) {
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;


            try {
                // The URL is read when the task runs, not when it is created.
                URL url = new URL(requestUrl);

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Only the connect timeout is set, at 5 seconds.
                urlConnection.setConnectTimeout(5000);
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                InputStream inputStream;
                StringBuilder buffer = null;
                // For any status other than 200, JsonResponse stays null and no body is read.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Read the input stream into a String
                    buffer = new StringBuilder();

                    inputStream = urlConnection.getInputStream();

                    reader = new BufferedReader(new InputStreamReader(inputStream));

                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Each line keeps a trailing newline, so a body "ok" comes back as "ok\n".
                        buffer.append(line + "\n");
                    }

                    JsonResponse = buffer.toString();
                }
                // Reached only when no exception is thrown; the finally block closes the reader
                // only.
                urlConnection.disconnect();

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            return JsonResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The result is only printed; nothing on screen is updated from it.
            System.out.println(s);

        }
    }

}
