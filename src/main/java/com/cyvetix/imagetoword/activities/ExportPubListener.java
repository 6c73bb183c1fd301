/*
 * Handles the PUB export choice. Unlike the PDF2x listeners, category and type differ here: every
 * item gets category 2PDF and conversion type PUB2PDF. It then saves, closes the dialog and starts
 * the conversion.
 */
package com.cyvetix.imagetoword.activities;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class ExportPubListener implements View.OnClickListener {

    private final MainActivity activity;
    private final AlertDialog   dialog;

    ExportPubListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < this.activity.conversionItems.size(); i++) {
            this.activity.conversionItems.get(i).setCategory("2PDF");
            this.activity.conversionItems.get(i).setConversionType("PUB2PDF");
        }
        this.activity.saveItems();
        this.dialog.dismiss();
        this.activity.startConversion();
    }
}
