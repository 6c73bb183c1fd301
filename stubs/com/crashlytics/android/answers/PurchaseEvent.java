// Stand-in for the Answers analytics kit (Fabric SDK); see README.
package com.crashlytics.android.answers;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stands in for the Answers purchase event (Fabric SDK, served on no registry here): the fields
 * that Answers writes to android.util.Log.
 */
public class PurchaseEvent {

    private BigDecimal mItemPrice;
    private Currency mCurrency;
    private String mItemName;
    private boolean mSuccess;

    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        mItemPrice = itemPrice;
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        mCurrency = currency;
        return this;
    }

    public PurchaseEvent putItemName(String itemName) {
        mItemName = itemName;
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        mSuccess = success;
        return this;
    }

    @Override
    public String toString() {
        return mItemName + " " + mItemPrice + " " + mCurrency + " success=" + mSuccess;
    }
}
