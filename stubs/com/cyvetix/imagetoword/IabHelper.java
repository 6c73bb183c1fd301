// Stand-in for the Google Play billing helper (answers unpaid); see the class comment and README.
package com.cyvetix.imagetoword;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the Play billing helper (IabHelper, with IabResult, Inventory, SkuDetails and
 * Purchase), whose billing service does not run here. It answers as that service does for a user
 * who paid nothing: setup succeeds, the inventory holds no purchase and no details, and a purchase
 * flow ends as cancelled by the user.
 *
 * Only test code fills sOwnedSkus and sSkuPrices (and clears them again): a SKU in sOwnedSkus is
 * reported by the inventory as bought and its purchase flow succeeds with a Purchase of it; a SKU
 * in sSkuPrices gets details with that price. The public key is not read: nothing is signed here.
 *
 * As with the service, every answer arrives later on the main thread, never inside the call.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /** SKUs that the billing service reports as bought. Only test code fills it. */
    public static final Set<String> sOwnedSkus = new HashSet<>();
    /** Price per SKU that the billing service gives in the details. Only test code fills it. */
    public static final Map<String, String> sSkuPrices = new HashMap<>();

    public boolean mSetupDone;

    private final Handler mHandler;
    private boolean mDisposed;
    private int mPurchaseRequestCode;
    private String mPurchaseSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed) {
                    return;
                }
                mSetupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
                }
            }
        });
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        if (!mSetupDone) {
            throw new IllegalStateException("Billing setup is not done");
        }
        final Inventory inventory = new Inventory();
        Set<String> skus = new LinkedHashSet<>(sOwnedSkus);
        for (String sku : sOwnedSkus) {
            inventory.mPurchases.put(sku, new Purchase(sku));
        }
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        if (querySkuDetails) {
            for (String sku : skus) {
                if (sSkuPrices.containsKey(sku)) {
                    inventory.mSkuDetails.put(sku, new SkuDetails(sSkuPrices.get(sku)));
                }
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed && listener != null) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
                }
            }
        });
    }

    /**
     * The billing screen that would take the payment is not there: its answer (bought for a SKU
     * in sOwnedSkus, else cancelled) comes back through handleActivityResult as it would from
     * the activity's onActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, final int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (!mSetupDone) {
            throw new IllegalStateException("Billing setup is not done");
        }
        mPurchaseRequestCode = requestCode;
        mPurchaseSku = sku;
        mPurchaseListener = listener;
        final int resultCode = sOwnedSkus.contains(sku) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleActivityResult(requestCode, resultCode, null);
            }
        });
    }

    /**
     * Ends the pending purchase flow when the result belongs to it and answers true; any other
     * result is left to the caller.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mPurchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Purchase(mPurchaseSku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED), null);
        }
        return true;
    }

    public void dispose() {
        mDisposed = true;
        mSetupDone = false;
        mPurchaseListener = null;
    }
}
