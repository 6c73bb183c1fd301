/*
 * Shows the restore-purchase-failed message as a long toast. It reaches the activity through the
 * InventoryListener that creates it and posts it to the main looper.
 */
package com.cyvetix.imagetoword.activities;

import android.widget.Toast;

import com.cyvetix.imagetoword.R;

class RestoreFailedToast implements Runnable {

    private final InventoryListener parent;

    RestoreFailedToast(InventoryListener inventoryListener) {
        this.parent = inventoryListener;
    }

    @Override
    public void run() {
        Toast.makeText(this.parent.activity, this.parent.activity.getString(R.string.restore_purchase_fail),
                Toast.LENGTH_LONG).show();
    }
}
