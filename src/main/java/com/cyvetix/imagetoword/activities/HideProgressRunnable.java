/*
 * Hides the scanner activity's progress view by setting it to GONE, so it also gives up its layout
 * space.
 */
package com.cyvetix.imagetoword.activities;

import android.view.View;

class HideProgressRunnable implements Runnable {

    final ScannerActivity activity;

    HideProgressRunnable(ScannerActivity scannerActivity) {
        this.activity = scannerActivity;
    }

    @Override
    public void run() {
        this.activity.progressView.setVisibility(View.GONE);
    }
}
