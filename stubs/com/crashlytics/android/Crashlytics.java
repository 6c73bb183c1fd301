// Stand-in for Crashlytics crash reporting (Fabric SDK); see README.
package com.crashlytics.android;

import android.util.Log;

/**
 * Stands in for Crashlytics (crash reporting kit of the Fabric SDK), which is served on no
 * registry here. An instance is the kit handed to Fabric.with; log lines go to android.util.Log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
