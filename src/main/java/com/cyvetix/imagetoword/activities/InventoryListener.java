/*
 * Handles the result of an in-app billing inventory query for the purchases screen. When an
 * inventory arrives, it looks up product details for the current all-conversions and PDF-to-Word
 * offers, stores their prices in AppSettings and refreshes the shown offers. When the query
 * succeeded, it sets the lifetime, business-extension and batch-conversion flags in the purchase
 * manager from the SKUs that are owned. When the query failed, it posts a toast through
 * RestoreFailedToast.
 */
package com.cyvetix.imagetoword.activities;

import android.os.Handler;

import com.cyvetix.imagetoword.iap.IabHelper;
import com.cyvetix.imagetoword.iap.IabResult;
import com.cyvetix.imagetoword.iap.Inventory;
import com.cyvetix.imagetoword.model.Analytics;
import com.cyvetix.imagetoword.model.AppSettings;
import com.crashlytics.android.Crashlytics;

class InventoryListener implements IabHelper.QueryInventoryFinishedListener {

    final PurchasesActivity activity;

    InventoryListener(PurchasesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        // Prices are read whenever an inventory object is present, independent of whether the
        // result reports a failure.
        if (inventory != null) {
            try {
                // The stored offer is a string; Integer.parseInt turns it into the int that
                // Analytics maps to a SKU. A non-numeric offer throws NumberFormatException, which
                // the catch below handles.
                String allConversionsSKU = Analytics.getAllConversionsSku(
                        Integer.parseInt(this.activity.purchaseManager.getAllConversionsOffer()));
                this.activity.allConversionsProduct = inventory.getSkuDetails(allConversionsSKU);
                AppSettings.getInstance(this.activity)
                        .setAllConversionsPrice(this.activity.allConversionsProduct.getPrice());
                String pdfToWordSKU = Analytics.getPdfToWordSku(
                        Integer.parseInt(this.activity.purchaseManager.getPdfToWordOffer()));
                this.activity.pdfToWordProduct = inventory.getSkuDetails(pdfToWordSKU);
                AppSettings.getInstance(this.activity).setPdfToWordPrice(this.activity.pdfToWordProduct.getPrice());
                // updateOffers runs only after both prices are stored, so the offers are refreshed
                // once with both values.
                this.activity.updateOffers();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        // Ownership flags change only on a successful query; a failed query leaves the stored
        // flags as they were.
        if (!result.isFailure()) {
            // Owning any one of the nineteen lifetime SKU variants (base, _a, _b, _t and _1 to
            // _15) sets the flag. Owning none sets it back to false.
            if (inventory.hasPurchase("com.cyvetix.imagetoword.lifetime")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_a")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_b")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_t")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_1")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_2")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_3")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_4")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_5")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_6")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_7")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_8")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_9")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_10")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_11")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_12")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_13")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_14")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.lifetime_15")) {
                this.activity.purchaseManager.setLifetimePurchased(true);
            } else {
                this.activity.purchaseManager.setLifetimePurchased(false);
            }
            // The same rule applies to the fourteen business-extension variants: base, _a, _b, _t
            // and _1 to _10.
            if (inventory.hasPurchase("com.cyvetix.imagetoword.businessextension")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.businessextension_a")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.businessextension_b")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.businessextension_t")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.businessextension_1")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.businessextension_2")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.businessextension_3")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.businessextension_4")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.businessextension_5")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.businessextension_6")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.businessextension_7")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.businessextension_8")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.businessextension_9")
                    || inventory.hasPurchase("com.cyvetix.imagetoword.businessextension_10")) {
                this.activity.purchaseManager.setBusinessExtensionPurchased(true);
            } else {
                this.activity.purchaseManager.setBusinessExtensionPurchased(false);
            }
            // Batch conversions have a single SKU, and its flag follows the same rule.
            if (inventory.hasPurchase("com.cyvetix.imagetoword.batch_conversions")) {
                this.activity.purchaseManager.setBatchConversionsPurchased(true);
            } else {
                this.activity.purchaseManager.setBatchConversionsPurchased(false);
            }
        } else {
            // The toast is posted through a Handler on the activity's main looper, so it is shown
            // on the UI thread whichever thread delivers this callback.
            new Handler(this.activity.getMainLooper()).post(new RestoreFailedToast(this));
        }
    }
}
