/*
 * Answers a connectivity question from static state. setContext must run before isConnected,
 * because isConnected uses the stored context.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. AudioCacheService gives it its context.
 */
public class NetworkChecker {
    private static Context context;

    static void setContext(Context context) {
        // Keeping the application context means this static field never holds an activity or
        // service.
        NetworkChecker.context = context.getApplicationContext();
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
