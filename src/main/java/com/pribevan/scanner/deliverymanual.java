/*
 * Lets a driver type the three parts of a delivery code by hand, checks them, and opens
 * deliveryDetails with them joined as "personal#commercial#order", the same form a scanned code
 * takes. The submit handler first checks that no field is empty, then the personal UCID, then the
 * commercial UCID, and shows one alert for the first check that fails.
 */
package com.pribevan.scanner;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class deliverymanual extends Activity{

    Context context;
    Resources resources;
    EditText perUcidInput, comUcidInput, orderIdInput;
    String qrCode;

    /**
     * Returns true when s holds any character outside ASCII letters, digits and underscore; null
     * or empty gives false. "AB-12" is true with the match at index 2, while "AB_12" is false,
     * which is why callers also test for "_".
     */
    private boolean containsSpecialCharacter(String s) {
        if (s == null || s.equals("")) {
            return false;
        }
        // Matches any non-word character
        Pattern pattern = Pattern.compile("[\\W]");
        Matcher matcher = pattern.matcher(s);
        if (s.length() > 0 && matcher.find()) {
            System.out.println("have special character");
            System.out.println(matcher.start());
            System.out.println(matcher.group());
            matcher.group();
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driver_manual);
        context = this;
        resources = getResources();
        LinearLayout buttonLayout, cancelButtonLayout;
        buttonLayout = (LinearLayout) findViewById(R.id.btn_layout);
        cancelButtonLayout = (LinearLayout) findViewById(R.id.cancel_btn_layout);

        comUcidInput =findViewById(R.id.comUcid);
        perUcidInput =findViewById(R.id.perUcid);
        orderIdInput =findViewById(R.id.orderId);

        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Dialog dlgAlert;
                // Any empty field shows the invalid_order alert before the length checks run.
                if (!perUcidInput.getText().toString().equalsIgnoreCase("") && !comUcidInput.getText().toString().equalsIgnoreCase("") && !orderIdInput.getText().toString().equalsIgnoreCase("")) {
                    // The personal UCID must be exactly 9 ASCII letters or digits: "12345678" (8
                    // characters) or "12345678-" both fail with inVaildpersonal.
                    if (perUcidInput.length() == 9 && !containsSpecialCharacter(perUcidInput.getText().toString()) && !perUcidInput.getText().toString().contains("_")) {
                        // The commercial UCID must be exactly 8 ASCII letters or digits, or the
                        // invalidBusiness alert is shown.
                        if (comUcidInput.length() == 8 && !containsSpecialCharacter(comUcidInput.getText().toString()) && !comUcidInput.getText().toString().contains("_")) {

                            // The order id is only checked for being non-empty; a '#' inside it
                            // would cut the order number at that point when deliveryDetails splits
                            // the code.
                            qrCode = perUcidInput.getText().toString() + "#" + comUcidInput.getText().toString() + "#" + orderIdInput.getText().toString();
                            Intent intent = new Intent(deliverymanual.this, deliveryDetails.class);
                            // "manual" marks the source; the code itself goes in the "qrcode"
                            // extra that deliveryDetails reads.
                            intent.putExtra("from", "manual");
                            intent.putExtra("qrcode", qrCode);
                            startActivity(intent);
                            finish();

                        } else {
                            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.cross);
                            String alertHeading = resources.getString(R.string.msg_proces_problem);
                            String alertMessage = resources.getString(R.string.invalidBusiness);
                            dlgAlert = new MessageDialog(context, icon, alertHeading, alertMessage, "error",null);
                            dlgAlert.show();
                            dlgAlert.setCancelable(true);
                        }

                    } else {
                        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.cross);
                        String alertHeading = resources.getString(R.string.msg_proces_problem);
                        String alertMessage = resources.getString(R.string.inVaildpersonal);
                        dlgAlert = new MessageDialog(context, icon, alertHeading, alertMessage, "error",null);
                        dlgAlert.show();
                        dlgAlert.setCancelable(true);
                    }
                } else {
                    Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.cross);
                    String alertHeading = resources.getString(R.string.msg_proces_problem);
                    String alertMessage = resources.getString(R.string.invalid_order);
                    dlgAlert = new MessageDialog(context, icon, alertHeading, alertMessage, "Error",null);
                    dlgAlert.show();
                    dlgAlert.setCancelable(true);

                }

            }
        });

        cancelButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(deliverymanual.this, driver_main_activity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the driver main screen and finishes this one, matching the cancel
        // button; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, driver_main_activity.class));
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
