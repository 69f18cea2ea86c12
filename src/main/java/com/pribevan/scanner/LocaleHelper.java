/*
 * Reads the language stored under "language" in the "DriverLogin" preferences and applies the
 * matching locale to the JVM default and to both resource sets. The stored value is a display name
 * compared without case: "Deutsch" selects German, "Español" selects Spanish, and any other value,
 * including a missing entry, falls back to English.
 */
package com.pribevan.scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Locale;

public class LocaleHelper {


	public void applyLocale(Resources resources,Context applicationContext) {
        // current display metrics
        DisplayMetrics dm = resources.getDisplayMetrics();

        SharedPreferences prefs = applicationContext.getSharedPreferences(
                "DriverLogin", Context.MODE_PRIVATE);

        String currentLangCode = prefs.getString("language", "");

        Locale locale = Locale.ENGLISH;
        Configuration config = new Configuration();

        if(currentLangCode.equalsIgnoreCase("Deutsch")){
            Locale.setDefault(Locale.GERMAN);
            config.locale = Locale.GERMAN;
            locale=Locale.GERMAN;

        }else if(currentLangCode.equalsIgnoreCase("Español")){
            locale = new Locale("es");
            Locale.setDefault(locale);
            config.locale = locale;
        }else{
            Locale.setDefault(locale);
            config.locale = locale;
        }


        // adjust locale with new preference
        applicationContext.getResources().updateConfiguration(config,
                applicationContext.getResources().getDisplayMetrics());
           resources.updateConfiguration(config, dm);

    }

}
