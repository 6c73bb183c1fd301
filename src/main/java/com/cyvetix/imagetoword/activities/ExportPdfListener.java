package com.cyvetix.imagetoword.activities;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.cyvetix.imagetoword.model.Analytics;

/**
 * Handles the PDF choice in the export dialog. Every item gets the 2PDF category before saving and
 * converting.
 */
class ExportPdfListener implements View.OnClickListener {

    private final MainActivity activity;
    private final AlertDialog   dialog;

    ExportPdfListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Every item takes the conversion type derived from itself, so a list of mixed source
        // types converts each file by its own type.
        for (int i = 0; i < this.activity.conversionItems.size(); i++) {
            this.activity.conversionItems.get(i).setCategory("2PDF");
            this.activity.conversionItems.get(i)
                    .setConversionType(Analytics.getConversionType(this.activity.conversionItems.get(i)));
        }
        this.activity.saveItems();
        this.dialog.dismiss();
        this.activity.startConversion();
    }
}
