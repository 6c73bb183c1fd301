// Stand-in for the Google Play billing helper's Purchase; see IabHelper and README.
package com.cyvetix.imagetoword;

/**
 * Stands in for the Play billing helper's purchase (see IabHelper): the SKU that was bought.
 */
public class Purchase {

    private final String mSku;

    Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
