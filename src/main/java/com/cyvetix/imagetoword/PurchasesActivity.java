/*
 * Sells two products through the IabHelper billing helper. onCreate draws the stored state at
 * once, then starts setup. A successful setup queries the inventory for both SKUs; that listener
 * caches their prices in ConversionDataCenter, overwrites both purchase flags and redraws. A tap
 * records the SKU in mSkuItem and launches the purchase flow. Its result comes back through
 * onActivityResult to the helper and then to the purchase listener, which stores the flag and
 * redraws. onDestroy disposes the helper.
 */
package com.cyvetix.imagetoword;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Shows the two products that the app sells, fast conversions and all conversions, each with its
 * price where the billing inventory gives one, or as owned where PersistantStorage says so. A tap
 * starts the purchase flow for that product. Billing is set up as in MainActivity.
 */
public class PurchasesActivity extends AppCompatActivity {

    /**
     * The request code given to launchPurchaseFlow; handleActivityResult gets every result first,
     * and the superclass sees only those it returns false for.
     */
    private static final int REQUEST_PURCHASE = 202;

    private PersistantStorage mPersistantStorage;

    private IabHelper mHelper;
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener;

    /**
     * Both SKUs, so the inventory query also returns their SkuDetails and with them the prices.
     */
    private ArrayList<String> mAdditionalSkuList;

    /**
     * Set by purchase before the flow starts and read by the purchase listener when the result
     * comes back, so only one flow is tracked at a time; a second tap overwrites it.
     */
    private String mSkuItem;

    private TextView mFastConversionsState;
    private TextView mAllConversionsState;

    /**
     * A failed query changes nothing. On success both flags are overwritten, so a product the
     * inventory does not list as owned is stored as false.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isSuccess()) {
                SkuDetails fastDetails = inventory.getSkuDetails(MainActivity.SKU_FAST_CONVERSIONS);
                SkuDetails allDetails = inventory.getSkuDetails(MainActivity.SKU_ALL_CONVERSIONS);
                if (fastDetails != null) {
                    ConversionDataCenter.get(PurchasesActivity.this).setFastConversionPrice(fastDetails.getPrice());
                }
                if (allDetails != null) {
                    ConversionDataCenter.get(PurchasesActivity.this).setAllConversionsPrice(allDetails.getPrice());
                }
                mPersistantStorage.storeFastConversionsPurchase(inventory.hasPurchase(MainActivity.SKU_FAST_CONVERSIONS));
                mPersistantStorage.storeAllConversionsPurchase(inventory.hasPurchase(MainActivity.SKU_ALL_CONVERSIONS));
                updateUI();
            }
        }
    };

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // Response 7, the item is already owned, counts as a purchase
            if ((result.isSuccess() && purchase.getSku().equals(mSkuItem))
                    || result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                Toast.makeText(PurchasesActivity.this, Utils.getPurchaseToastTextFromSKU(mSkuItem, PurchasesActivity.this), Toast.LENGTH_LONG).show();
                // Any SKU other than fast conversions stores the all-conversions purchase.
                if (mSkuItem.equals(MainActivity.SKU_FAST_CONVERSIONS)) {
                    mPersistantStorage.storeFastConversionsPurchase(true);
                } else {
                    mPersistantStorage.storeAllConversionsPurchase(true);
                }
                updateUI();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchases);
        setTitle(R.string.purchases_screen_title);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Storage and both state views must exist before updateUI, which reads the flags and
        // writes the texts.
        mPersistantStorage = new PersistantStorage(this);
        mFastConversionsState = (TextView) findViewById(R.id.purchase_fast_conversions_state);
        mAllConversionsState = (TextView) findViewById(R.id.purchase_all_conversions_state);

        findViewById(R.id.purchase_fast_conversions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase(MainActivity.SKU_FAST_CONVERSIONS);
            }
        });
        findViewById(R.id.purchase_all_conversions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchase(MainActivity.SKU_ALL_CONVERSIONS);
            }
        });
        // The first draw shows the stored flags and any price cached earlier, before billing has
        // answered.
        updateUI();

        mAdditionalSkuList = new ArrayList<>();
        mAdditionalSkuList.add(MainActivity.SKU_FAST_CONVERSIONS);
        mAdditionalSkuList.add(MainActivity.SKU_ALL_CONVERSIONS);

        mHelper = new IabHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // Kept in a field so purchase can start setup again with the same listener.
        mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        // The true flag asks for SKU details as well as purchases, which is where
                        // the prices come from.
                        mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
                    } catch (Exception e) {
                        Toast.makeText(PurchasesActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        try {
            mHelper.startSetup(mOnIabSetupFinishedListener);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the purchase flow once billing setup has finished; otherwise setup is started again
     * and the user is asked to retry, as in MainActivity.
     */
    private void purchase(String sku) {
        mSkuItem = sku;
        try {
            // mSetupDone is read straight from the helper; while it is false, a tap starts setup
            // again instead of a flow.
            if (mHelper != null && mHelper.mSetupDone) {
                mHelper.launchPurchaseFlow(this, sku, REQUEST_PURCHASE, mPurchaseFinishedListener, null);
            } else {
                mHelper.startSetup(mOnIabSetupFinishedListener);
                Toast.makeText(this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    /** Each product shows "owned" where it is stored as bought, else its price when one is known. */
    private void updateUI() {
        if (mPersistantStorage.areFastConversionsPurchased()) {
            mFastConversionsState.setText(R.string.purchases_owned);
        } else {
            mFastConversionsState.setText(ConversionDataCenter.get(this).getFastConversionPrice());
        }
        if (mPersistantStorage.areAllConversionsPurchased()) {
            mAllConversionsState.setText(R.string.purchases_owned);
        } else {
            mAllConversionsState.setText(ConversionDataCenter.get(this).getAllConversionsPrice());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper must see the result first so that it can finish the flow and call
        // mPurchaseFinishedListener.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes the helper once the screen goes, and the field is cleared after.
        if (mHelper != null) {
            mHelper.dispose();
        }
        mHelper = null;
    }
}
