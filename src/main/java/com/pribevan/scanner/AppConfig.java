/*
 * Holds the service URLs as static strings; the two upload URLs join baseUrl once, when the class
 * loads, so later changes to baseUrl do not reach them.
 */
package com.pribevan.scanner;

import android.app.Activity;

public class AppConfig extends Activity {
    public static String baseUrl = "https://service.example";

    public static String secureBaseUrl = "https://service.example";


    public static String loyaltyUploadUrl = baseUrl+"/business/my_statistics/loyalty_upload/";
    public static String profileUploadUrl = baseUrl+"/business/my_profiler/upload/";
}
