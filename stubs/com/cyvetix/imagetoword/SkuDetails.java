// Stand-in for the Google Play billing helper's SkuDetails; see IabHelper and README.
package com.cyvetix.imagetoword;

/**
 * Stands in for the Play billing helper's product details (see IabHelper): the formatted price.
 */
public class SkuDetails {

    private final String mPrice;

    SkuDetails(String price) {
        mPrice = price;
    }

    public String getPrice() {
        return mPrice;
    }
}
