/*
 * Sets the result code of each received broadcast to RESULT_CANCELED, which the sender and later
 * receivers of an ordered broadcast see; the context and intent are not read.
 */
package com.cyvetix.imagetoword.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ResultResetReceiver extends BroadcastReceiver {

    private final ScannerActivity activity;

    ResultResetReceiver(ScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.setResultCode(Activity.RESULT_CANCELED);
    }
}
