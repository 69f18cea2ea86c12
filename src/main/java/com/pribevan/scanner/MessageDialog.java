/*
 * Shows a title-less dialog with a transparent background, and uses the action string to decide
 * what a tap on its dismiss area does: close, open another activity, or open a downloaded file. An
 * action starting with "redeem_success#" is split on '#': field 1 becomes the body, and fields 2
 * and 3 are passed on as coupon extras, so such an action needs at least four fields.
 */
package com.pribevan.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class MessageDialog extends Dialog implements android.content.DialogInterface.OnClickListener {

	Context context;
	final RelativeLayout dismissLayout;
	
	public MessageDialog(Context context, Bitmap bitmap, String title, String message, final String action,final String filepath) {
		super(context);
		this.context = context;
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.customdialogbox1);
		
		TextView textTitle = (TextView)findViewById(R.id.tex_title);
		TextView textBody  = (TextView)findViewById(R.id.text_body);
		dismissLayout = (RelativeLayout)findViewById(R.id.relaviteLayout03);
		
		textTitle.setText(title);
		
		if(action.startsWith("redeem_success#"))
		{
			
			 String []ss=action.split("#");
			 textBody.setText(ss[1]);
		}
		else
		{
			textBody.setText(message);
		}
		
		dismissLayout.setOnClickListener( new View.OnClickListener() {
	        public void onClick(View v) {  
	        	
	        	// The checks run in order. "register" only dismisses, then falls through to finish
	        	// the hosting activity, whereas the error actions return before that step.
	        	if (action.equalsIgnoreCase("register")) 
	        	{
	        		dismiss();
				}
	        	else if (action.equals("error") || action.equals("error_scan") || action.equals("redeem_success")) {
	        		dismiss();
	        		return;	
	        	}
	        	else if(action.startsWith("redeem_success#"))
	        	{
	        		
	        		dismiss();
	        		 // For example, "redeem_success#Done#10#AB12" shows "Done" and starts
	        		 // redeem_result with cupon_value "10" and cupon_auto_gen_code "AB12".
	        		 String []ss=action.split("#");
	        		Intent i = new Intent(context,redeem_result.class);
	        		i.putExtra("cupon_value",ss[2]);
	        		i.putExtra("cupon_auto_gen_code",ss[3]);
	        	
		        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					((Activity)context).startActivity(i);	
	        	}
	        	else{
	        		
	        		Intent i;
	        		// Only these two actions reach the shared startActivity below; every other
	        		// branch here returns early, so i is always assigned when it is used.
	        		if(action.equalsIgnoreCase("manual_details")){
	        			i = new Intent(context,deliverymanual.class);
	        		}
	        		else if(action.equalsIgnoreCase("scan_details")){
	        			i = new Intent(context,driver_main_activity.class);
	        		}
	        		else if(action.equalsIgnoreCase("report_success"))
	        		{
	        			dismiss();
	        			return;
	        		}
	        			
	        		else if(action.equalsIgnoreCase("report_download_success"))
	        		{
	        			dismiss();
	        			try {
	        			    // The MIME type comes from the path's extension. If the launch fails,
	        			    // the error is only printed, and the activity keeps running because of
	        			    // the return below.
	        			    Uri urif = Uri.fromFile(new File(filepath));
	        			        //extract file extension eg. "jpg"
	        			    String extension = MimeTypeMap.getFileExtensionFromUrl(filepath);

	        			    //get MimeType by file extension. eg. "image/jpeg"
	        			    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

	        			    Intent intentr = new Intent(android.content.Intent.ACTION_VIEW);
	        			    intentr.setType(mimeType);
	        			    intentr.setDataAndType(urif, mimeType);
	        			    ((Activity)context).startActivity(intentr);
	        			} catch (Exception e) {
	        			    e.printStackTrace();
	        			    System.out.println("~~~~ downloaded file not open."+e);
	        			}
	        			return;
	        		}
	        		else{
	        			dismiss();	        			
	        			return;
	        		}
	        		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        		((Activity)context).startActivity(i);       		
	        	}
	        	((Activity)context).finish();	
	        }
	    } );
	}

	/**
	 * This handler stays empty; taps are handled by the dismiss area's own listener.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}


}
