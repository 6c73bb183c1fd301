/*
 * Handles the XLS export choice by setting category and conversion type PDF2XLS on every item. It
 * then saves, dismisses the dialog and starts the conversion. With no items the loop is skipped,
 * but the conversion is still started.
 */
package com.cyvetix.imagetoword.activities;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class ExportXlsListener implements View.OnClickListener {

    private final MainActivity activity;
    private final AlertDialog   dialog;

    ExportXlsListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < this.activity.conversionItems.size(); i++) {
            this.activity.conversionItems.get(i).setCategory("PDF2XLS");
            this.activity.conversionItems.get(i).setConversionType("PDF2XLS");
        }
        this.activity.saveItems();
        this.dialog.dismiss();
        this.activity.startConversion();
    }
}
