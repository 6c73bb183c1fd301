// Stand-in for the Google Play billing helper's Inventory; see IabHelper and README.
package com.cyvetix.imagetoword;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Play billing helper's inventory (see IabHelper): the purchases and product
 * details that the billing service reported.
 */
public class Inventory {

    final Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    final Map<String, Purchase> mPurchases = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }
}
