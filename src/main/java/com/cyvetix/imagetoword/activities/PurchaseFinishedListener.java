/*
 * Handles the end of an in-app purchase flow on the purchases screen and reports it through
 * PurchaseTracker. A failure with response 7 shows the purchase message and unlocks the business
 * extension. Response -1005 and every other failure log an extension record with flag "0". A
 * successful purchase of a business-extension SKU variant logs flag "1", shows the message, sets
 * the flag and refreshes the offers. A successful purchase of any other SKU is only logged, with
 * "0".
 */
package com.cyvetix.imagetoword.activities;

import android.widget.Toast;

import com.cyvetix.imagetoword.iap.IabHelper;
import com.cyvetix.imagetoword.iap.IabResult;
import com.cyvetix.imagetoword.iap.Purchase;
import com.cyvetix.imagetoword.model.AppSettings;
import com.cyvetix.imagetoword.model.Analytics;

import purchase.tracking.core.api.PurchaseTracker;

class PurchaseFinishedListener implements IabHelper.OnPurchaseFinishedListener {

    private final PurchasesActivity activity;

    PurchaseFinishedListener(PurchasesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPurchaseFinished(IabResult result, Purchase item) {
        PurchaseTracker analytics = new PurchaseTracker(this.activity);
        // The number of offers stored in AppSettings becomes the optionsMenuOffer value passed to
        // every logPurchase call; for example, three stored offers log as "3".
        int offerCount = AppSettings.getInstance(activity).getOffers().size();
        String optionsMenuOffer = String.valueOf(offerCount);
        if (result.isFailure()) {
            switch (result.getResponse()) {
                // This branch unlocks the extension and shows the message but sends nothing to the
                // tracker.
                case 7:
                    // Item already owned.
                    Toast.makeText(activity,
                            Analytics.getPurchaseMessage("com.cyvetix.imagetoword.businessextension", activity),
                            Toast.LENGTH_LONG).show();
                    activity.purchaseManager.setBusinessExtensionPurchased(true);
                    activity.updateOffers();
                    break;
                case -1005:
                    // User cancelled the flow. Don't show a message.
                    analytics.logPurchase("ImagetoWord", activity.purchaseManager.getUserId(),
                            activity.purchaseManager.getCountry(), activity.purchaseManager.getLanguage(), "extension",
                            activity.purchaseManager.getAppVersion(), "optionsMenuOffer", optionsMenuOffer, "0",
                            activity.purchaseManager.getAllConversionsOffer(),
                            activity.purchaseManager.getPdfToWordOffer(),
                            activity.purchaseManager.getExtensionOffer());
                    break;
                // Every failure code other than 7, including -1005, sends the same tracker record
                // with flag "0".
                default:
                    analytics.logPurchase("ImagetoWord", activity.purchaseManager.getUserId(),
                            activity.purchaseManager.getCountry(), activity.purchaseManager.getLanguage(), "extension",
                            activity.purchaseManager.getAppVersion(), "optionsMenuOffer", optionsMenuOffer, "0",
                            activity.purchaseManager.getAllConversionsOffer(),
                            activity.purchaseManager.getPdfToWordOffer(),
                            activity.purchaseManager.getExtensionOffer());
                    break;
            }
        } else {
            // The purchased SKU is matched by exact string equality against the same fourteen
            // business-extension variants that InventoryListener checks when restoring.
            if (item.getSku().equals("com.cyvetix.imagetoword.businessextension")
                    || item.getSku().equals("com.cyvetix.imagetoword.businessextension_t")
                    || item.getSku().equals("com.cyvetix.imagetoword.businessextension_a")
                    || item.getSku().equals("com.cyvetix.imagetoword.businessextension_b")
                    || item.getSku().equals("com.cyvetix.imagetoword.businessextension_1")
                    || item.getSku().equals("com.cyvetix.imagetoword.businessextension_2")
                    || item.getSku().equals("com.cyvetix.imagetoword.businessextension_3")
                    || item.getSku().equals("com.cyvetix.imagetoword.businessextension_4")
                    || item.getSku().equals("com.cyvetix.imagetoword.businessextension_5")
                    || item.getSku().equals("com.cyvetix.imagetoword.businessextension_6")
                    || item.getSku().equals("com.cyvetix.imagetoword.businessextension_7")
                    || item.getSku().equals("com.cyvetix.imagetoword.businessextension_8")
                    || item.getSku().equals("com.cyvetix.imagetoword.businessextension_9")
                    || item.getSku().equals("com.cyvetix.imagetoword.businessextension_10")) {
                // The ninth argument is "1" only in this call, after a completed
                // business-extension purchase; every other call passes "0".
                analytics.logPurchase("ImagetoWord", activity.purchaseManager.getUserId(),
                        activity.purchaseManager.getCountry(), activity.purchaseManager.getLanguage(), "extension",
                        activity.purchaseManager.getAppVersion(), "optionsMenuOffer", optionsMenuOffer, "1",
                        activity.purchaseManager.getAllConversionsOffer(), activity.purchaseManager.getPdfToWordOffer(),
                        activity.purchaseManager.getExtensionOffer());
                Toast.makeText(activity,
                        Analytics.getPurchaseMessage("com.cyvetix.imagetoword.businessextension", activity),
                        Toast.LENGTH_LONG).show();
                // The flag is set before updateOffers runs, in the same order as in the response 7
                // branch.
                activity.purchaseManager.setBusinessExtensionPurchased(true);
                activity.updateOffers();
            } else {
                // A successful purchase of any other SKU is only logged and changes no flags.
                analytics.logPurchase("ImagetoWord", activity.purchaseManager.getUserId(),
                        activity.purchaseManager.getCountry(), activity.purchaseManager.getLanguage(), "extension",
                        activity.purchaseManager.getAppVersion(), "optionsMenuOffer", optionsMenuOffer, "0",
                        activity.purchaseManager.getAllConversionsOffer(), activity.purchaseManager.getPdfToWordOffer(),
                        activity.purchaseManager.getExtensionOffer());
            }
        }
    }
}
