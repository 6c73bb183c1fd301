// Stand-in for the Answers analytics kit (Fabric SDK); see README.
package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stands in for Answers (analytics kit of the Fabric SDK), which is served on no registry here.
 * Events are written to android.util.Log and go nowhere else.
 */
public class Answers {

    private static final String TAG = "Answers";
    private static final Answers sAnswers = new Answers();

    public static Answers getInstance() {
        return sAnswers;
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, "custom " + event);
    }

    public void logPurchase(PurchaseEvent event) {
        Log.d(TAG, "purchase " + event);
    }
}
