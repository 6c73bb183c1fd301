/*
 * Makes the scanner activity's progress view visible; HideProgressRunnable reverses this by
 * setting it to GONE.
 */
package com.cyvetix.imagetoword.activities;

import android.view.View;

class ShowProgressRunnable implements Runnable {

    final ScannerActivity activity;

    ShowProgressRunnable(ScannerActivity scannerActivity) {
        this.activity = scannerActivity;
    }

    @Override
    public void run() {
        this.activity.progressView.setVisibility(View.VISIBLE);
    }
}
