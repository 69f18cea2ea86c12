/*
 * Collects a recipient address list, a date range, a file format and a sort order, validates them,
 * then either asks a server to email a report or asks it to build one and downloads the file to
 * the device. Both paths read the business id from the local user table through loadBusUcid, build
 * a query URL into the static reportUrl, and start an AsyncTask whose onPreExecute shows the
 * shared progressDialog. The download path is a chain: RedeemReportTask asks for the report, and
 * on a "success" message startDownload runs DownloadTask on downloadUrl. Values such as busUcid
 * and fileFormat live in fields that the click handlers write and the tasks later read.
 */
package com.pribevan.scanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in instance fields that both click handlers write and the inner task classes
 * read, so a task sees busUcid, fileFormat and similar values as they stand when its code runs,
 * not as they were at launch.
 */
public class send_report extends Activity {
	// URL of the report request currently being sent
	private static String reportUrl = "";
    public SharedPreferences preferences;
    /**
     * Parsed from the two date fields on each send or download click. When parsing fails, both
     * keep the values from the last successful parse, and the later startDate.after(endDate) check
     * uses whatever they hold.
     */
    Date startDate;
	Date endDate;
	NetworkInfo networkInfo ;
	/**
	 * One progress dialog is shared by the tasks. SendReportTask and RedeemReportTask each assign
	 * and show it in onPreExecute, and the callback that ends the flow dismisses it; for a
	 * successful download that is DownloadTask.onPostExecute.
	 */
	Dialog progressDialog;
	Context context;
	Resources resources;
	EditText emailField, startDateField, endDateField, fileFormatField, sortOrderField;
	LinearLayout sendButtonLayout, downloadButtonLayout;
	TextView titleView;
	/**
	 * Holds the "message" value from the last parsed server reply. Both onPostExecute methods read
	 * it only when result is non-null, which means that task's own parse has just set it.
	 */
	String responseMessage= "";
	JSONObject jsonResponse =null;
	JSONParser helper = new JSONParser();
	private String[] formatNames;
	private String[] sortNames;  
	/**
	 * Request parameters built by the click handlers: busUcid comes from loadBusUcid, the dates
	 * are yyyy-MM-dd text, and fileFormat and sortBy are reduced to the tokens pdf/xls and
	 * asc/desc. DownloadTask also uses busUcid and fileFormat to name the saved file.
	 */
	String email,busUcid ="",fromDate="",toDate="",fileFormat="",sortBy="";
	JSONArray jsonArray =null;
	/**
	 * emailInvalid is a 0/1 flag: the send handler's address loop sets it and resetFieldColors
	 * clears it.
	 */
	int emailInvalid = 0,unusedCountI=0,unusedCountJ=0;
	/**
	 * Set by the download handler to the server path of the generated file, and read by
	 * startDownload once RedeemReportTask reports success.
	 */
	String downloadUrl ="";
										
						    /**
						     * Current date and time captured in the constructor; onCreateDialog
						     * opens both pickers on initYear, initMonth and initDay.
						     */
						    private int initYear,initMonth,initDay,initHour,initMinute;					 
					 /**
					  * Last date picked in either picker; both listeners write these same three
					  * fields.
					  */
					 public int year,month,day;
					    private DatePickerDialog.OnDateSetListener startDateListener =new DatePickerDialog.OnDateSetListener() {
							        public void onDateSet(DatePicker view, int currentYear, int currentMonth, int currentDay) {					 
							            // set selected date into textview
							        	year = currentYear;
								        month = currentMonth;
								        day = currentDay;

							        	// DatePicker months are zero-based, hence month + 1, and
							        	// %02d pads to two digits, so month 0 and day 5 become 01
							        	// and 05. The result matches the yyyy-MM-dd pattern the
							        	// click handlers parse.
							        	startDateField.setText(year + "-" +  String.format("%02d", (month + 1)) + "-" + String.format("%02d", day));
							        }
					    };
					    private DatePickerDialog.OnDateSetListener endDateListener =new DatePickerDialog.OnDateSetListener() {
							 
							        public void onDateSet(DatePicker view, int currentYear, int currentMonth, int currentDay) {					 
							            year = currentYear;
								        month = currentMonth;
								        day = currentDay;
							            // Uses the same formatting as the start listener, so the
							            // end date parses with the same yyyy-MM-dd pattern.
							            endDateField.setText(year + "-" +  String.format("%02d", (month + 1)) + "-" + String.format("%02d", day));
							            
							        }
					    };	
   /**
    * Runs when the framework creates the activity, before onCreate. The picker defaults therefore
    * reflect the moment of creation and do not follow later edits to the date fields.
    */
   public send_report(){
    	// get the current date
        final Calendar calendar = Calendar.getInstance();
        initYear = calendar.get(Calendar.YEAR);
        initMonth = calendar.get(Calendar.MONTH);
        initDay = calendar.get(Calendar.DAY_OF_MONTH);
        initHour = calendar.get(Calendar.HOUR_OF_DAY);
        initMinute = calendar.get(Calendar.MINUTE);
    } 
 	

  /**
   * Reads the user table and leaves busUcid set to the second column of the last row returned.
   * With no rows, busUcid keeps its previous value, which is the empty string on first use. Both
   * handlers call it on the main thread just before building the request URL.
   */
  private void loadBusUcid()
	{
	BusinessDatabase bDatabase = null;
	
	System.out.println("database Access1");
	
			// Uses context, so onCreate must already have run.
			bDatabase = BusinessDatabase.getInstance(context);

		try 
		{
			
			// A failure to create the database is only printed; execution still continues to
			// openDatabase and the query.
			bDatabase.ensureDatabase();
		} catch (IOException e) 
		{
			System.out.println("Error in creating the database: " + e);
		}
		bDatabase.openDatabase();
		
		
		ArrayList<ArrayList<String>> qResult = bDatabase
				.queryRows("SELECT * from user;", null);
		if(qResult.size() != 0)
		{
			// Each row overwrites busUcid, so only the last row's value survives.
			for(int j=0;j<qResult.size();j++)
			{
				ArrayList<String> thisRow  = qResult.get(j);
				System.out.println("~prem bus ucid"+thisRow.get(1));
				busUcid=thisRow.get(1);
			}
			
			
		}
		bDatabase.close();

		
	}
	/**
	 * Streams the file at the given URL into the device download folder. It returns null on
	 * success or the exception text on any failure, and onPostExecute uses that to choose between
	 * the success and error dialogs.
	 */
	class DownloadTask extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... aurl) {
			int count;
			try {
				URL url = new URL(aurl[0]);
				URLConnection conexion = url.openConnection();
				conexion.connect();
				// The length comes from this first connection, while the bytes below are read
				// through a second stream opened by url.openStream().
				int lenghtOfFile = conexion.getContentLength();

				Log.d("ANDRO_ASYNC","Lenght of file 1: " + lenghtOfFile);	
				// download the file
				InputStream input = new BufferedInputStream(url.openStream());
				// The saved name is busUcid plus the format token: busUcid B7 with format xls
				// gives /sdcard/Download/B7.xls. onPostExecute reports the same path.
				OutputStream output = new FileOutputStream("/sdcard/Download/"+busUcid+"."+fileFormat);
				byte data[] = new byte[1024];
				long total = 0;
				while ((count = input.read(data)) != -1) {
					total += count;
					// Progress is the percentage read so far: after 512 of 2048 bytes it is
					// 512*100/2048 = 25. A reported length of 0 makes this division throw, and the
					// catch turns that into the failure result.
					publishProgress(""+(int)((total*100)/lenghtOfFile));
                    
					output.write(data, 0, count);
				}
				
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				return e.toString();
			}
			// A null return tells onPostExecute the download succeeded.
			return null;
		}

		@Override
		protected void onPostExecute(String failure) {
			
		   	 // Closes the progress dialog that RedeemReportTask leaves open for the whole
		   	 // download.
		   	 progressDialog.dismiss();  
	         String reportDetails ="/sdcard/Download/"+busUcid+ "." + fileFormat;
	        // A non-null result means the download failed; on success the dialog also receives the
	        // saved file path.
	        Dialog dialog = failure != null ? new MessageDialog(context, null, resources.getString(R.string.msg_proces_problem), resources.getString(R.string.unkown), "error", null)
	        		: new MessageDialog(context, null,resources.getString(R.string.download_report_title),resources.getString(R.string.rep_download_success),"report_download_success",reportDetails);
				dialog.show();
				dialog.setCancelable(true);
		}			
				@Override
		 
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}   
	/**
	 * Uses downloadUrl as set by the download handler; RedeemReportTask.onPostExecute calls this
	 * after a success reply.
	 */
	private void startDownload() {
		new DownloadTask().execute(downloadUrl);
	}
	/**
	 * Returns every field to its neutral colours and clears emailInvalid. Clearing the flag
	 * matters because the address loop only ever sets it to 1, so without this reset one bad
	 * attempt would block every later send.
	 */
	private void resetFieldColors()
	{
		emailInvalid =0;  								
		
		emailField.setTextColor(Color.parseColor("#999494"));
		startDateField.setTextColor(Color.parseColor("#999494"));
		endDateField.setTextColor(Color.parseColor("#999494"));
		fileFormatField.setTextColor(Color.parseColor("#999494"));
		sortOrderField.setTextColor(Color.parseColor("#999494"));
		
		emailField.setHintTextColor(Color.parseColor("#C0C0C0"));
		startDateField.setHintTextColor(Color.parseColor("#999494"));
		endDateField.setHintTextColor(Color.parseColor("#999494"));
		fileFormatField.setHintTextColor(Color.parseColor("#999494"));
		sortOrderField.setHintTextColor(Color.parseColor("#999494"));
	}
	
	
	
	/**
	 * Binds the views, fills in the defaults and installs the click handlers. The send and
	 * download handlers share one validation order; they differ in the address check, the saved
	 * preference and the request they start.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView( R.layout.send_report);
	
		context = this;
		resources = this.getResources(); 
		

		Dialog dialog = new Dialog(this, R.style.AppTheme);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		emailField = (EditText) findViewById(R.id.email_address);
		startDateField = (EditText) findViewById(R.id.start_date);
		endDateField = (EditText) findViewById(R.id.end_date);
		fileFormatField = (EditText) findViewById(R.id.file_format);
		sortOrderField = (EditText) findViewById(R.id.sort_order);
		sendButtonLayout = (LinearLayout) findViewById(R.id.send_btn_layout);
		downloadButtonLayout = (LinearLayout) findViewById(R.id.download_btn_layout);
		titleView = (TextView) findViewById(R.id.tex_title);
		// Array order matters: index 0 is the PDF label and 1 the XLS label, matching the
		// selectedValue logic and the formatNames[i] lookup in the chooser. In sortNames, index 0
		// is ascending and 1 is descending.
		formatNames = new String[2];			 
		formatNames[0] = resources.getString(R.string.pdf_txt);
		formatNames[1] = resources.getString(R.string.xls_txt);
		sortNames = new String[2];			 
		sortNames[0] = resources.getString(R.string.sort_asc);
		sortNames[1] = resources.getString(R.string.sort_dec);
		titleView.setText(resources.getString(R.string.send_report).toUpperCase());
		
	    
	    // Both date fields start on today's date in the yyyy-MM-dd form the handlers parse; format
	    // and sort start on the XLS and ascending labels.
	    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");//Create a DateFormat object with your format
	    Date date= new Date();  
	    // display current date
        startDateField.setText(dateFormat.format(date));
        endDateField.setText(dateFormat.format(date));
        fileFormatField.setText(resources.getString(R.string.xls_txt));
        sortOrderField.setText(resources.getString(R.string.sort_asc));
        // Restores the address list saved by the last valid send; a blank or whitespace-only value
        // leaves the field empty.
        preferences = getSharedPreferences("EmailDetails", MODE_PRIVATE);
		email=  preferences.getString("email_Id", "");
		System.out.println("~email."+email);
		
		if (!email.trim().equalsIgnoreCase("")) {
			emailField.setText(email);
		}
        final ArrayAdapter<String> formatAdapter =
                new ArrayAdapter<String>(this,   
                        android.R.layout.simple_spinner_dropdown_item, formatNames);
        final ArrayAdapter<String> sortAdapter =
                new ArrayAdapter<String>(this,   
                        android.R.layout.simple_spinner_dropdown_item, sortNames);
		// showDialog ids 0 and 1 map to the start and end pickers in onCreateDialog.
		startDateField.setOnClickListener(new View.OnClickListener() 
		{
			           @Override
			           public void onClick(View v) {
		    			   
		    			showDialog(0);
			           }

		  	
        });
		endDateField.setOnClickListener(new View.OnClickListener() 
		{
			           @Override
			           public void onClick(View v) {
		    			   
		    			showDialog(1);
			           }

		  	
		        });
		fileFormatField.setOnClickListener(new View.OnClickListener() 
		{
			           @Override
			           public void onClick(View v) {
		    			   fileFormatField.setHintTextColor(Color.parseColor("#999494"));
		    			   int selectedValue = 0;
		    			   // Pre-checks the item that matches the current text: the XLS label
		    			   // checks index 1, and any other text checks index 0.
		    			   if(fileFormatField.getText().toString().equalsIgnoreCase(resources.getString(R.string.xls_txt)))
		    			   {
		    				   selectedValue = 1;
		    			   }
		    			   
		    			   AlertDialog.Builder dialog = new AlertDialog.Builder(send_report.this);
		                    dialog.setSingleChoiceItems(formatAdapter, selectedValue, new AlertDialog.OnClickListener() {
		                        
		                        public void onClick(DialogInterface dialoginterface, int i) {
		                            fileFormatField.setText(formatNames[i]);
		                            dialoginterface.dismiss();
		                        }
		                    });
		                    dialog.create().show();
			           }

		  	
		        });
		sortOrderField.setOnClickListener(new View.OnClickListener() 
		{
			           @Override
			           public void onClick(View v) {
			        	   sortOrderField.setHintTextColor(Color.parseColor("#999494"));
			        	   // As in the format chooser, the descending label checks index 1 and any
			        	   // other text checks index 0.
			        	   int selectedValue = 0;
			    			   if(sortOrderField.getText().toString().equalsIgnoreCase(resources.getString(R.string.sort_dec)))
			    			   {
			    				   selectedValue = 1;
			    			   }
			    			   
			    			   AlertDialog.Builder dialog1 = new AlertDialog.Builder(send_report.this);
			                    dialog1.setSingleChoiceItems(sortAdapter, selectedValue, new AlertDialog.OnClickListener() {
			                        
			                        public void onClick(DialogInterface dialoginterface, int i) {
			                        	sortOrderField.setText(sortNames[i]);
			                            dialoginterface.dismiss();
			                        }
			                    });
			                    dialog1.create().show();
			           }

			  	
			        });
		// Validates every input, saves the address list, then asks the server to email the report.
		// Each failure, whether a validation error or no network, ends with exactly one
		// MessageDialog shown at the bottom.
		sendButtonLayout.setOnClickListener(new View.OnClickListener() 
		{
			

			
			
			@Override
			public void onClick(View v) 
			{   
				// Resetting first clears the colours and the flag left by an earlier click.
				resetFieldColors();
				try 
    	        {
    	            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	           startDate = sdf.parse(String.format(startDateField.getText().toString()));
    	        	endDate = sdf.parse(String.format(endDateField.getText().toString()));
    	        	
    	        } 
    	        catch (ParseException ex) 
    	        {
    	            ex.printStackTrace();
    	        }
				Dialog dialog;
				emailField = ((EditText) findViewById(R.id.email_address));
				email = emailField.getText().toString().trim();
				  // Spaces are stripped and the text is split on commas, so each entry is checked
				  // on its own. An empty field yields one empty entry, which fails the pattern. A
				  // trailing comma adds no entry, because split drops trailing empty strings.
				  email =email.replaceAll(" ","");
				  String emails[] =email.split(","); 
				  for(int i =0;i< emails.length;i++)
				 {
					 String emailValue = emails[i];
					 // Each entry must be 1 to 256 letters, digits or + . _ % - characters, then
					 // an @, then a label starting with a letter or digit, then one or more
					 // dot-separated labels of the same kind.
					 Pattern emailPattern = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +"\\@" +"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +"(" + "\\." +"[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +")+"  );
					    Matcher emailMatcher = emailPattern.matcher(emailValue);
					   // The first failing entry sets the flag and stops the loop.
					   if(!emailMatcher.matches())
					   {
						   emailInvalid =1;
						   break;
					   }
				 }
				
				 // Checks run in a fixed order and only the first failure is reported: addresses,
				 // empty start date, empty end date, start after end, empty format, empty sort
				 // order. Equal start and end dates pass, because after is strict.
				 if (emailInvalid == 1)
				   {
					   emailField.setHintTextColor(Color.parseColor("#e75d5d"));
					   emailField.setTextColor(Color.parseColor("#e75d5d"));
					   emailField.requestFocus();
					    dialog = new MessageDialog(context, null,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.send_addmail_var),"error",null);
				   }
				else if (startDateField.getText().toString().trim().equalsIgnoreCase(""))
				   {
					emailField.setTextColor(Color.parseColor("#999494"));
					   startDateField.setTextColor(Color.parseColor("#e75d5d"));
					   startDateField.setHintTextColor(Color.parseColor("#e75d5d"));
					   startDateField.requestFocus();
					    dialog = new MessageDialog(context, null,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.rep_start_date),"error",null);
				   }
				   else if (endDateField.getText().toString().trim().equalsIgnoreCase(""))
				   {
					   emailField.setTextColor(Color.parseColor("#999494"));
					   startDateField.setTextColor(Color.parseColor("#999494"));
					   endDateField.setTextColor(Color.parseColor("#e75d5d"));
					   endDateField.setHintTextColor(Color.parseColor("#e75d5d"));
					   endDateField.requestFocus();
					    dialog = new MessageDialog(context, null,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.rep_end_date),"error",null);
				   }
					   else if (startDate.after(endDate))
				   {
						   // Runs only when the start date is strictly later than the end date;
						   // the end field is marked as the one to change.
						   emailField.setTextColor(Color.parseColor("#999494"));
					   startDateField.setTextColor(Color.parseColor("#999494"));
					   endDateField.setTextColor(Color.parseColor("#e75d5d"));
					   endDateField.setHintTextColor(Color.parseColor("#e75d5d"));
					   endDateField.requestFocus();
					   dialog = new MessageDialog(context, null,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.rep_not_valid),"error",null);
				   }
				
				   else if (fileFormatField.getText().toString().trim().equalsIgnoreCase(""))
				   {
					   emailField.setTextColor(Color.parseColor("#999494"));
					   startDateField.setTextColor(Color.parseColor("#999494"));
					   endDateField.setTextColor(Color.parseColor("#999494"));
					   
					   
					   fileFormatField.setTextColor(Color.parseColor("#e75d5d"));
					   fileFormatField.setHintTextColor(Color.parseColor("#e75d5d"));
					   fileFormatField.requestFocus();
					   dialog = new MessageDialog(context, null,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.rep_file_format),"error",null);
				   }
				  
				   else if (sortOrderField.getText().toString().trim().equalsIgnoreCase(""))
				   {
					   emailField.setTextColor(Color.parseColor("#999494"));
					    emailField.setHintTextColor(Color.parseColor("#C0C0C0"));
					   startDateField.setTextColor(Color.parseColor("#999494"));
					   endDateField.setTextColor(Color.parseColor("#999494"));
					   fileFormatField.setTextColor(Color.parseColor("#999494"));
					   
					   sortOrderField.setTextColor(Color.parseColor("#e75d5d"));
					   sortOrderField.setHintTextColor(Color.parseColor("#e75d5d"));
					   sortOrderField.requestFocus();
					   dialog = new MessageDialog(context, null,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.rep_sort_order),"error",null);
				   }
				  

				else
				{
					resetFieldColors();
					   // Stores the cleaned address list under email_Id so onCreate can prefill it
					   // next time; commit writes synchronously.
					   preferences = getSharedPreferences("EmailDetails", MODE_PRIVATE);
					   SharedPreferences.Editor editor = preferences.edit();
					   editor.putString("email_Id", email);
					   
					   
					   // Commit the edits!
					   editor.commit();
					   fromDate = startDateField.getText().toString().trim();
				       toDate=endDateField.getText().toString().trim();
					   sortBy =sortOrderField.getText().toString().trim();
					   // Only the literal text Ascending, in any letter case, maps to asc; any
					   // other label becomes desc.
					   if(sortBy.equalsIgnoreCase("Ascending")){
					   sortBy ="asc";}
					   else
					   {
						   sortBy ="desc";
					   }
					   // Likewise, only PDF in any letter case maps to pdf, and any other value
					   // becomes xls.
					   fileFormat = fileFormatField.getText().toString().trim();
					   if(fileFormat.equalsIgnoreCase("PDF")){
							   fileFormat ="pdf";}
							   else
							   {
								   fileFormat ="xls";
							   }
					   // busUcid must be loaded before the URL below is built from it.
					   loadBusUcid();
					   ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					    networkInfo = connMgr.getActiveNetworkInfo();	   
					    // Having no active network and having an unconnected one both lead to the
					    // same error dialog with the cross image.
					    if (networkInfo != null) {
				             if (networkInfo.isConnected()) {
									// The to parameter carries the comma-separated address list as
									// entered, with spaces removed, URL-encoded.
									reportUrl = AppConfig.secureBaseUrl+"/redeemreport/redeem_report.php?bus_UCID="+busUcid+"&from_date="+fromDate+"&to_date="+toDate+"&sortby="+sortBy+"&format="+fileFormat+"&to="+Uri.encode(email);
							
								   System.out.println("~~~~~~~ url val."+reportUrl);
									// The task reads the static reportUrl in the background, so
									// reportUrl must be assigned before execute. The return skips
									// the shared dialog.show below, because this path builds no
									// dialog.
									new SendReportTask().execute();
									return;
							    } 
				             
				             else {
				            	 Bitmap bitmapVar = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
				            	 
								    dialog = new MessageDialog(context, bitmapVar,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.body_connecting_msg)+"\n"+resources.getString(R.string.body_connecting_msgs),"error_scan",null);
								}
							}					    
					    else
					    {	
					    	 Bitmap bitmapVar = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
					    	 
							    dialog = new MessageDialog(context, bitmapVar,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.body_connecting_msg)+"\n"+resources.getString(R.string.body_connecting_msgs),"error_scan",null);
					    }
					
				}
				   // Reached only after a validation or connectivity failure, and every such
				   // branch assigns dialog.
				   dialog.show();
		    	   dialog.setCancelable(true);
						
			}
        });	          
		// Runs the same validation as send, minus the address check and without saving
		// preferences. On success it asks the server to generate the report and then downloads it.
		downloadButtonLayout.setOnClickListener(new View.OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{   
				System.out.println("~~ bg track location 1");
				resetFieldColors();
				System.out.println("~~ bg track location 2");
				try 
    	        {
    	            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    	           startDate = sdf.parse(String.format(startDateField.getText().toString()));
    	        	endDate = sdf.parse(String.format(endDateField.getText().toString()));
    	        	System.out.println("~~ bg track location 3");
    	        } 
    	        catch (ParseException ex) 
    	        {
    	            ex.printStackTrace();
    	            System.out.println("~~ bg track location 4"+ex);
    	        }
				Dialog dialog;
				// validation for this buddy!!!!
				  if (startDateField.getText().toString().trim().equalsIgnoreCase(""))
				   {
					  System.out.println("~~ bg track location 1");
					  emailField.setTextColor(Color.parseColor("#999494"));
					   startDateField.setTextColor(Color.parseColor("#e75d5d"));
					   startDateField.setHintTextColor(Color.parseColor("#e75d5d"));
					   startDateField.requestFocus();
					   dialog = new MessageDialog(context, null,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.rep_start_date),"error",null);
				   }
				   else if (endDateField.getText().toString().trim().equalsIgnoreCase(""))
				   {
					   emailField.setTextColor(Color.parseColor("#999494"));
					   startDateField.setTextColor(Color.parseColor("#999494"));
					   endDateField.setTextColor(Color.parseColor("#e75d5d"));
					   endDateField.setHintTextColor(Color.parseColor("#e75d5d"));
					   endDateField.requestFocus();
					   dialog = new MessageDialog(context, null,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.rep_end_date),"error",null);
				   }
					   else if (startDate.after(endDate))
				   {
						   emailField.setTextColor(Color.parseColor("#999494"));
					   startDateField.setTextColor(Color.parseColor("#999494"));
					   endDateField.setTextColor(Color.parseColor("#e75d5d"));
					   endDateField.setHintTextColor(Color.parseColor("#e75d5d"));
					   endDateField.requestFocus();
					   dialog = new MessageDialog(context, null,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.rep_not_valid),"error",null);
				   }
				
				   else if (fileFormatField.getText().toString().trim().equalsIgnoreCase(""))
				   {
					   emailField.setTextColor(Color.parseColor("#999494"));
					   startDateField.setTextColor(Color.parseColor("#999494"));
					   endDateField.setTextColor(Color.parseColor("#999494"));
					   fileFormatField.setTextColor(Color.parseColor("#e75d5d"));
					   fileFormatField.setHintTextColor(Color.parseColor("#e75d5d"));
					   fileFormatField.requestFocus();
					   dialog = new MessageDialog(context, null,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.rep_file_format),"error",null);
				   }
				  
				   else if (sortOrderField.getText().toString().trim().equalsIgnoreCase(""))
				   {
					   emailField.setTextColor(Color.parseColor("#999494"));
					   startDateField.setTextColor(Color.parseColor("#999494"));
					   endDateField.setTextColor(Color.parseColor("#999494"));
					   fileFormatField.setTextColor(Color.parseColor("#999494"));
					   sortOrderField.setTextColor(Color.parseColor("#e75d5d"));
					   sortOrderField.setHintTextColor(Color.parseColor("#e75d5d"));
					   sortOrderField.requestFocus();
					   dialog = new MessageDialog(context, null,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.rep_sort_order),"error",null);
				   }
				   
				

				else
				{
					resetFieldColors();
					   fromDate = startDateField.getText().toString().trim();
				       toDate=endDateField.getText().toString().trim();
					   sortBy =sortOrderField.getText().toString().trim();
					   if(sortBy.equalsIgnoreCase("Ascending")){
					   sortBy ="asc";}
					   else
					   {
						   sortBy ="desc";
					   }
					   fileFormat = fileFormatField.getText().toString().trim();
					   if(fileFormat.equalsIgnoreCase("PDF")){
						   fileFormat ="pdf";}
						   else
						   {
							   fileFormat ="xls";
						   }

					   loadBusUcid();
					   ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					    networkInfo = connMgr.getActiveNetworkInfo();	   
					    if (networkInfo != null) {
				             if (networkInfo.isConnected()) {
									// Calls the second report script and carries no recipient
									// parameter.
									reportUrl = AppConfig.secureBaseUrl+"/redeemreport/redeem_report2.php?bus_UCID="+busUcid+"&from_date="+fromDate+"&to_date="+toDate+"&sortby="+sortBy+"&format="+fileFormat;
								   System.out.println("~~~~~~~ url val."+reportUrl);
									new RedeemReportTask().execute();
								    // Assigned after execute, but still before the task's
								    // onPostExecute can run. That callback is posted to this same
								    // main thread, so it runs only after this handler returns.
								    downloadUrl = AppConfig.secureBaseUrl+"/redeemreport/"+busUcid+"."+fileFormat;
								    return;
							    } 
				             
				             else {
				            	 Bitmap bitmapVar = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
				            	 
								    dialog = new MessageDialog(context, bitmapVar,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.body_connecting_msg)+"\n"+resources.getString(R.string.body_connecting_msgs),"error_scan",null);
								}
							}					    
					    else
					    {	
					    	 Bitmap bitmapVar = BitmapFactory.decodeStream(context.getResources().openRawResource(R.drawable.cross));
					    	 
							    dialog = new MessageDialog(context, bitmapVar,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.body_connecting_msg)+"\n"+resources.getString(R.string.body_connecting_msgs),"error_scan",null);
					    }
					
				}
				   dialog.show();
		    	   dialog.setCancelable(true);
						
			}
		});

	}
	/**
	 * Called by showDialog for ids 0 and 1, and returns null for any other id. Each picker first
	 * opens on the date captured in the constructor, and the activity caches created dialogs, so
	 * later showDialog calls reuse them.
	 */
	protected Dialog onCreateDialog(int id) {
	    switch (id) {
	    case 0:
	        // create a new DatePickerDialog for the start date
	        return new DatePickerDialog(this, startDateListener, initYear, initMonth, initDay);
	   case 1:
	        // create a new DatePickerDialog for the end date
	        return new DatePickerDialog(this, endDateListener, initYear, initMonth, initDay);
	  
	    }
	    return null;
	}
	
	@Override
	public boolean onKeyDown(int Key, KeyEvent event) {
		// Back returns to the main menu and finishes this screen; the key event is still passed to
		// super afterwards.
		if (Key == KeyEvent.KEYCODE_BACK) {

			Intent i = new Intent(this, Main_Menu_Activity.class);
			startActivity(i);
			finish();
		}
		return super.onKeyDown(Key, event);
	}

	/**
	 * Asks the server to mail the report at reportUrl. The returned object is null when the request
	 * or its parse fails; otherwise success is judged by the server's "message" value, kept in
	 * responseMessage.
	 */
	private class SendReportTask extends AsyncTask<String, String, JSONObject> {
		/**
		 * Per-task holders for the response stream, its text and the parsed object.
		 */
		InputStream is1 = null;
		String json1 = null;
		JSONObject jObj1 = null;

		

		@Override
		protected JSONObject doInBackground(String... args) {
			
			System.out.println("testing "+reportUrl);
			try {
				URL urlObj = new URL(reportUrl);
				
				// The cast requires reportUrl to be an https URL. Otherwise the ClassCastException
				// is caught below and the task returns null, as for any other network failure.
				HttpsURLConnection httpsCon = (HttpsURLConnection) urlObj.openConnection();
				 is1  = httpsCon.getInputStream();
				// Reads the whole reply as UTF-8, line by line, adding a newline back after each
				// line.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is1, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is1.close();
				json1 = sb.toString();
				System.out.println("cxvxcvcxv"+json1);
			} catch (Exception e) {
				return null;
			}

			// Try to parse the string to a JSON object
			try {
				jObj1 = new JSONObject(json1);
				// A reply without a message key throws JSONException, so the task returns null.
				responseMessage = (String) jObj1.get("message");
				System.out.println("sdfsdfsdf"+responseMessage);
			} catch (JSONException e) {
				return null;
			}
			return jObj1;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
		    // Closes the dialog shown in onPreExecute, whatever the outcome.
		    progressDialog.dismiss();  
		    Dialog dialog;
			 // A failed request, or anything other than the exact text "success", shows the
			 // connection error message.
			 if(result != null && responseMessage.equals("success"))
			   {
				  
				   dialog = new MessageDialog(context, null,resources.getString(R.string.send_report),resources.getString(R.string.rep_sent_success),"report_success",null);
			   }
			   else
			   {
				   dialog = new MessageDialog(context, null,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.body_connecting_msgs),"error",null);
				   
				   
				   }
			   
		    
			   dialog.show();
			   dialog.setCancelable(true);
		}
		

		
		protected void onPreExecute() {
			super.onPreExecute();
			
			 // ProgressDialog.show already displays the dialog. The custom layout then replaces
			 // its content, and disabling cancel stops the user from dismissing it before
			 // onPostExecute.
			 progressDialog = ProgressDialog.show(context, resources.getString(R.string.loading_wait_var), resources.getString(R.string.result_product));
		 		
		 		
		 		progressDialog.setContentView(R.layout.progress_dialog3);
				progressDialog.setCancelable(false);
				progressDialog.show();

		}
	}
	/**
	 * Sends the same request and parses it the same way as SendReportTask, but against the
	 * generation URL. On a success reply it leaves the progress dialog open and hands off to
	 * startDownload.
	 */
	private class RedeemReportTask extends AsyncTask<String, String, JSONObject> {
		InputStream is1 = null;
		String json1 = null;
		JSONObject jObj1 = null;

		

		@Override
		protected JSONObject doInBackground(String... args) {
			try {
				URL urlObj = new URL(reportUrl);
				
				HttpsURLConnection httpsCon = (HttpsURLConnection) urlObj.openConnection();
				 is1  = httpsCon.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is1, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				is1.close();
				json1 = sb.toString();
				System.out.println("cxvxcvcxv"+json1);
			} catch (Exception e) {
				return null;
			}

			// Try to parse the string to a JSON object
			try {
				jObj1 = new JSONObject(json1);
				responseMessage = (String) jObj1.get("message");
				System.out.println("sdfsdfsdf"+responseMessage);
			} catch (JSONException e) {
				return null;
			}
			return jObj1;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			
			// result is tested first, so responseMessage is read only after this task's own parse
			// has set it.
			if(result != null && responseMessage.equals("success")){				
				// startDownload runs on a new thread; DownloadTask.onPostExecute later closes the
				// progress dialog that is still open.
				new Thread(new Runnable() {
					public void run() {
						startDownload();
					}
				}).start();
				}
			else
			{
				// Only this failure path dismisses the dialog here.
				progressDialog.dismiss();  
			    Dialog dialog;
				   dialog = new MessageDialog(context, null,resources.getString(R.string.msg_proces_problem),resources.getString(R.string.body_connecting_msgs),"error",null);
				   dialog.show();
				   dialog.setCancelable(true);
			}
		}
		

		
		protected void onPreExecute() {
			super.onPreExecute();
			 progressDialog = ProgressDialog.show(context, resources.getString(R.string.loading_wait_var), resources.getString(R.string.result_product));
				// Uses a different progress layout from the progress_dialog3 layout in
				// SendReportTask.
				progressDialog.setContentView(R.layout.progress_dialog4);
				progressDialog.setCancelable(false);
				progressDialog.show();

		}
	}
	
	
	
}
