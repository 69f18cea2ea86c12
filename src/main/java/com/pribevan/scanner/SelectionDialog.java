/*
 * Shows a small pop-up list with one of two option sets and acts on the chosen row. For
 * "promo_voc" it offers Save and Close. Save writes the voucher image to the Download folder,
 * either from a supplied bitmap or by loading businessName as an image address through Picasso,
 * and Close returns to the main menu. For "language" it offers English, Deutsch and Español,
 * preselects the device language, saves the choice in shared preferences and restarts the calling
 * screen named by callerType. All the work happens in listeners set up in the constructor, and
 * saveBitmap is the shared file writer.
 */
package com.pribevan.scanner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

@SuppressLint("ClickableViewAccessibility")
public class SelectionDialog extends Dialog implements View.OnClickListener {
    /**
     * Row icons, all three decoded from the same launcher resource. The option loops index this
     * array, so an option list can hold at most three entries.
     */
    public Bitmap[] images;
    public String ucid;
    public String statusText = "";

    Bitmap promoImage;
    String businessName;
    String callerType;

    ListView listView;
    RelativeLayout headerLayout;
    Context context;
    Resources resources;
    Typeface lightFont;
    Typeface mediumFont;
    Typeface regularFont;

    Locale locale = null;

    /**
     * The click listener captures dialogType and callerType, so they stay fixed for the life of
     * the dialog. A dialogType other than the two known values leaves the list without an adapter.
     */
    public SelectionDialog(Context context, final String ucid, final String dialogType, String callerType, String businessName, Bitmap promoImage) {
        super(context);
        this.context = context;
        this.ucid = ucid;
        this.businessName = businessName;
        this.callerType = callerType;
        this.promoImage = promoImage;


        resources = context.getResources();

        // This must come before setContentView, because window features cannot be requested once
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.setContentView(R.layout.custom_poup_screen);

        Bitmap foodImg = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.drawable.ic_launcher));
        Bitmap deliveryMan = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.drawable.ic_launcher));
        Bitmap deliveryGuideImg = BitmapFactory.decodeStream(this.context.getResources().openRawResource(R.drawable.ic_launcher));

        images = new Bitmap[3];
        images[0] = foodImg;
        images[1] = deliveryMan;
        images[2] = deliveryGuideImg;

        TextView headingTxt = (TextView) this.findViewById(R.id.textView1);
        TextView canceltext = (TextView) this.findViewById(R.id.cancel_button);
        listView = (ListView) this.findViewById(R.id.listview4);
        headerLayout = (RelativeLayout) this.findViewById(R.id.headerBgss);

        lightFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto_Light.ttf");
        mediumFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto_Medium.ttf");
        regularFont = Typeface.createFromAsset(getContext().getAssets(), "fonts/Roboto_Regular.ttf");

        headingTxt.setTypeface(mediumFont);
        canceltext.setTypeface(regularFont);

        headingTxt.setText(this.context.getString(R.string.popup_select));
        ArrayList<HashMap<String, Object>> menuItems = new ArrayList<HashMap<String, Object>>();

        if (dialogType.equals("promo_voc")) {
            String[] from = {context.getString(R.string.save), context.getString(R.string.close)};
            for (int i = 0; i < 2; i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                // Each row map has a single entry, the label mapped to its icon, and OptionAdapter
                // gets these maps together with the label array.
                map.put(from[i], images[i]);
                menuItems.add(map);
            }
            listView.setSelected(false);
            OptionAdapter adapter = new OptionAdapter(this.context, from, menuItems);
            listView.setAdapter(adapter);

        } else if (dialogType.equals("language")) {
            String[] from = {"English", "Deutsch", "Español"};
            for (int i = 0; i < 3; i++) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put(from[i], images[i]);
                menuItems.add(map);
            }
            listView.setSelected(false);
            OptionAdapter adapter = new OptionAdapter(this.context, from, menuItems);
            listView.setAdapter(adapter);

            // Preselect the entry matching the device language.
            String defLang = Locale.getDefault().getLanguage();
            Log.e("Language", defLang);
            if (defLang.equalsIgnoreCase("es")) {
                adapter.setSelectedPosition(2);
            } else if (defLang.equalsIgnoreCase("de")) {
                adapter.setSelectedPosition(1);
            } else {
                adapter.setSelectedPosition(0);
            }
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // Rows are told apart only by position, so reordering the label arrays would
                // change what each tap does.
                if (position == 0) {
                    if (dialogType.equals("promo_voc")) {
                        Toast.makeText(context, "Downloading voucher...", Toast.LENGTH_LONG).show();

                        // The supplied bitmap comes first. When it is null and businessName is not
                        // blank, businessName is loaded as an image address instead.
                        if (promoImage != null || businessName.trim().equalsIgnoreCase("")) {
                            saveBitmap(promoImage);
                        } else {
                            Target target = new Target() {

                                @Override
                                public void onBitmapFailed(Drawable drawable) {
                                }

                                @Override
                                public void onPrepareLoad(Drawable drawable) {
                                }

                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                                    try {
                                        String path1 = Environment.getExternalStorageDirectory().toString();
                                        File fileDirectory = new File(path1 + "/Download");
                                        if (!fileDirectory.exists()) {
                                            fileDirectory.mkdirs();
                                        }
                                        Date date = new Date();
                                        String imgName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
                                        File file = new File(fileDirectory, imgName + ".jpg");
                                        FileOutputStream ostream = new FileOutputStream(file);
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                                        ostream.flush();
                                        ostream.close();
                                    } catch (Exception e) {
                                    }
                                }
                            };

                            // Picasso hands the bitmap to the target asynchronously, after this
                            // click handler and dismiss() have already run.
                            Picasso.with(context).load(businessName).into(target);
                        }
                    } else if (dialogType.equals("language")) {
                        // The choice is stored by its label under "language" in the "DriverLogin"
                        // preferences, the file LoginTask also uses for driver data.
                        SharedPreferences pref = context.getSharedPreferences("DriverLogin", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("language", "English");
                        editor.apply();
                    }
                } else if (position == 1) {
                    if (dialogType.equals("promo_voc")) {
                        // Close starts the main menu without the ucid or business name extras and
                        // finishes the calling activity.
                        Intent intent = new Intent(context, Main_Menu_Activity.class);
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    } else if (dialogType.equals("language")) {
                        SharedPreferences pref = context.getSharedPreferences("DriverLogin", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("language", "Deutsch");
                        editor.apply();
                    }
                } else if (position == 2) {
                    if (dialogType.equals("language")) {
                        SharedPreferences pref = context.getSharedPreferences("DriverLogin", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("language", "Español");
                        editor.apply();
                    }
                }

                // Reopen the calling screen with the new language.
                if (dialogType.equals("language")) {
                    if (callerType.equalsIgnoreCase("main")) {
                        context.startActivity(new Intent(context, MainActivity.class));
                        ((Activity) context).finish();
                    } else if (callerType.equalsIgnoreCase("driver")) {
                        context.startActivity(new Intent(context, driver_main_activity.class));
                        ((Activity) context).finish();
                    } else if (callerType.equalsIgnoreCase("business")) {
                        Intent intent = new Intent(context, Main_Menu_Activity.class);
                        intent.putExtra("ucid", ucid);
                        intent.putExtra("bus_name", businessName);
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    }
                }
                // Every row reaches this line, so each tap also closes the dialog.
                dismiss();
            }
        });

        // Any touch on the header, including the first down event, closes the dialog. Returning
        // false leaves the event unconsumed.
        headerLayout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return false;
            }
        });
    }

    /**
     * Writes the bitmap as a full-quality JPEG into a Download folder under external storage and
     * creates the folder if it is missing. Names follow yyyyMMdd_HHmmss.jpg and only resolve to
     * the second, so two saves in the same second write the same file. The stream is flushed and
     * closed in finally, even when compression throws.
     */
    private String saveBitmap(Bitmap bitmap) {
        String path = Environment.getExternalStorageDirectory().toString();
        File fileDirectory = new File(path + "/Download");
        if (!fileDirectory.exists()) {
            fileDirectory.mkdirs();
        }

        Date date = new Date();
        String imgName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
        File file = new File(fileDirectory, imgName + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    @Override
    public void onClick(View arg0) {

    }
}
