/*
 * Invalidates the scanner activity's preview view, which makes Android schedule a redraw of it.
 */
package com.cyvetix.imagetoword.activities;

class RefreshPreviewRunnable implements Runnable {

    final ScannerActivity activity;

    RefreshPreviewRunnable(ScannerActivity scannerActivity) {
        this.activity = scannerActivity;
    }

    @Override
    public void run() {
        this.activity.previewView.invalidate();
    }
}
