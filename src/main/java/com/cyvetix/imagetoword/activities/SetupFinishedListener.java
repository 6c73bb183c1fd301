/*
 * Once in-app billing setup succeeds, queries the inventory for the activity's product ids and
 * hands the result to the activity's InventoryListener. A failed setup does nothing.
 */
package com.cyvetix.imagetoword.activities;

import com.cyvetix.imagetoword.iap.IabHelper;
import com.cyvetix.imagetoword.iap.IabResult;
import com.crashlytics.android.Crashlytics;

class SetupFinishedListener implements IabHelper.OnSetupFinishedListener {

    private final PurchasesActivity activity;

    SetupFinishedListener(PurchasesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSetupFinished(IabResult result) {
        if (result.isSuccess()) {
            try {
                // IAB is set up; now query the inventory of owned items.
                activity.iabHelper.queryInventoryAsync(true, activity.productIds, activity.inventoryListener);
            } catch (Exception e) {
                // An exception thrown while starting the query is logged to Crashlytics instead of
                // reaching the caller, and no inventory callback follows from this call.
                Crashlytics.logException(e);
            }
        }
    }
}
