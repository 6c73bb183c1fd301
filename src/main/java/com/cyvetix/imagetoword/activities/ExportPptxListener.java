/*
 * Handles the PPTX export choice by setting category and conversion type PDF2PPTX on all
 * conversion items. It then saves the items, dismisses the dialog and starts the conversion. An
 * empty list still reaches startConversion.
 */
package com.cyvetix.imagetoword.activities;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

class ExportPptxListener implements View.OnClickListener {

    private final MainActivity activity;
    private final AlertDialog   dialog;

    ExportPptxListener(MainActivity activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < this.activity.conversionItems.size(); i++) {
            this.activity.conversionItems.get(i).setCategory("PDF2PPTX");
            this.activity.conversionItems.get(i).setConversionType("PDF2PPTX");
        }
        this.activity.saveItems();
        this.dialog.dismiss();
        this.activity.startConversion();
    }
}
