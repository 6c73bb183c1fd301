// Stand-in for the Google Play billing helper's IabResult; see IabHelper and README.
package com.cyvetix.imagetoword;

/**
 * Stands in for the Play billing helper's result (see IabHelper): the billing response code.
 */
public class IabResult {

    private final int mResponse;

    IabResult(int response) {
        mResponse = response;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public int getResponse() {
        return mResponse;
    }
}
