/*
 * Handles the DOC export choice by tagging every pending conversion item with category and type
 * PDF2DOC. It then saves the list, closes the dialog and starts the conversion. The items are
 * saved before startConversion runs, so the stored list already carries the new type.
 */
package com.cyvetix.imagetoword.activities;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class ExportDocListener implements View.OnClickListener {

    private final MainActivity activity;
    private final AlertDialog   dialog;

    ExportDocListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < this.activity.conversionItems.size(); i++) {
            this.activity.conversionItems.get(i).setCategory("PDF2DOC");
            this.activity.conversionItems.get(i).setConversionType("PDF2DOC");

        }
        this.activity.saveItems();
        this.dialog.dismiss();
        this.activity.startConversion();
    }
}
