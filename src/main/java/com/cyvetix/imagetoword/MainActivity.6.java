package com.cyvetix.imagetoword;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity {

    private PersistantStorage mPersistantStorage;
    private boolean mSortByDate;
    private boolean mSubscribed;

    private boolean mFilePickerActivityFound;

    /* Show overflow menu icons on Actionbar */
    @Override
    protected boolean onPrepareOptionsPanel(View view, Menu menu) {

        if (menu != null) {

            // Reflection on the framework's internal menu class: if the class name or method
            // changes, the call throws, the error is only logged and the overflow menu just shows
            // no icons.
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    // setOptionalIconsVisible is not public API, so it must be looked up by name
                    // and made accessible before it can be invoked.
                    Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                }
                catch (Exception e) {
                    Log.e(this.getClass().getSimpleName(), "onMenuOpened...unable to set icons for overflow menu", e);
                }
            }
        }

        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 200 is the permission request made before picking a file; a result with
            // an empty grantResults array counts as denied.
            case 200:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: open the system file picker or fall back to the built-in chooser.
                    if (mFilePickerActivityFound) {
                        fabEvents();
                    } else {
                        // No system file picker was found, so the built-in chooser is started and
                        // its result comes back under request code 104.
                        Intent intent = new Intent(this, FileChooserListActivity.class);
                        startActivityForResult(intent, 104);
                    }

                } else {
                    // Permission denied: tell the user.
                    Toast toast = Toast.makeText(this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
            // Request code 201 is the permission request made for scanning the directory; on
            // success the scan runs once and the flag is stored as false so it is not repeated.
            case 201:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkFilesInDirectory();
                    mPersistantStorage.storeGetFilesFromDirectory(false);
                    updateUI();
                } else {
                    // Permission denied: tell the user.
                    Toast toast = Toast.makeText(this, getString(R.string.permission_denied_on_create), Toast.LENGTH_LONG);
                    toast.show();
                }
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Crashlytics.log("MainActivity onStart()");

        // These settings are reloaded on every start so that changes made in other activities show
        // up when this one returns.
        mSortByDate = mPersistantStorage.loadSortByDate();
        mSubscribed = mPersistantStorage.loadSubscribed();

        IntentFilter filter = new IntentFilter("com.cyvetix.imagetoword.ACTION_REFRESH_UI");
        // Every receiver requires the sender to hold the app's PRIVATE permission, so broadcasts
        // from apps without it are not delivered. Each registration here must match an
        // unregisterReceiver call in onStop, otherwise the receiver leaks or unregistering throws.
        registerReceiver(mRefreshUIBroadcastReceiver, filter, "com.cyvetix.imagetoword.PRIVATE", null);

        IntentFilter filterNotification = new IntentFilter("com.cyvetix.imagetoword.ACTION_SHOW_NOTIFICATION");
        registerReceiver(mShouldShowNotificationBroadcastReceiver, filterNotification, "com.cyvetix.imagetoword.PRIVATE", null);

        IntentFilter filterNetworkNotification = new IntentFilter("com.cyvetix.imagetoword.ACTION_SHOW_NETWORK_NOTIFICATION");
        registerReceiver(mNetworkNotificationBroadcastReceiver, filterNetworkNotification, "com.cyvetix.imagetoword.PRIVATE", null);

        IntentFilter progressFilter = new IntentFilter("com.cyvetix.imagetoword.ACTION_UPLOAD_PROGRESS");
        registerReceiver(mProgressBroadcastReceiver, progressFilter, "com.cyvetix.imagetoword.PRIVATE", null);

        IntentFilter progressFilterInit = new IntentFilter("com.cyvetix.imagetoword.ACTION_UPLOAD_PROGRESS_INIT");
        registerReceiver(mUploadInitBroadcastReceiver, progressFilterInit, "com.cyvetix.imagetoword.PRIVATE", null);

        IntentFilter progressFilterDownload = new IntentFilter("com.cyvetix.imagetoword.ACTION_DOWNLOAD_PROGRESS");
        registerReceiver(mProgressDownloadBroadcastReceiver, progressFilterDownload, "com.cyvetix.imagetoword.PRIVATE", null);

        ConversionDataCenter.get(this).updateArrays();

        // The stored list is only rewritten when files were moved, renamed or deleted; reloading
        // it right away keeps the storage and the in-memory data in step.
        if (Utils.checkForMovedRenamedDeletedFiles(ConversionDataCenter.get(this).getFileItems())) {
            mPersistantStorage.storeFileItems(ConversionDataCenter.get(this).getFileItems());
            mPersistantStorage.loadFileItems();
        }

        updateUI();

        // Polling goes through PollService only when Play Services were recorded as available;
        // otherwise NoPlayPollService is used.
        if (mPersistantStorage.loadPlayServicesAvailable()) {
            startService(PollService.newIntent(this));
        } else {
            startService(NoPlayPollService.newIntent(this));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Crashlytics.log("MainActivity onStop()");

        // The receivers are released in onStop, matching their registration in onStart, so no UI
        // updates reach the activity while it is hidden.
        unregisterReceiver(mRefreshUIBroadcastReceiver);
        unregisterReceiver(mShouldShowNotificationBroadcastReceiver);
        unregisterReceiver(mNetworkNotificationBroadcastReceiver);
        unregisterReceiver(mProgressBroadcastReceiver);
        unregisterReceiver(mUploadInitBroadcastReceiver);
        unregisterReceiver(mProgressDownloadBroadcastReceiver);
    }

    private AlertDialog mAlertDialogConversionsInfo;

    public void showBusinessExtensionDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialog_view = inflater.inflate(R.layout.new_in_app_purchase_dialog, null);
        ImageView shoppingCartImageView = (ImageView)dialog_view.findViewById(R.id.all_conversinos_pack_offer_shopping_icon);
        TextView conersionsPriceTextView = (TextView)dialog_view.findViewById(R.id.all_conversinos_pack_offer_price);
        CardView allConversionsOffer = (CardView) dialog_view.findViewById(R.id.all_conversinos_pack_offer);

        // With a known price the price text replaces the cart icon; with a null price only the
        // icon is shown.
        if(ConversionDataCenter.get(this).getAllConversionsPrice() != null) {
            shoppingCartImageView.setVisibility(View.GONE);
            conersionsPriceTextView.setVisibility(View.VISIBLE);
            conersionsPriceTextView.setText(ConversionDataCenter.get(this).getAllConversionsPrice());
        } else {
            shoppingCartImageView.setVisibility(View.VISIBLE);
            conersionsPriceTextView.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder (this, R.style.AppCompatAlertDialogStyle);

        mAlertDialogConversionsInfo = builder
                .setView(dialog_view)
                .setPositiveButton("Dismiss", null)
                .create();

        mAlertDialogConversionsInfo.show();

        // The dialog is recorded as shown as soon as it is displayed, whether or not the user
        // opens the offer.
        mPersistantStorage.storeBusinessExtenstionShowed(true);

        // The listener is set after show(); the field still holds this dialog when the card is
        // tapped, unless the method is called again first.
        allConversionsOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, PurchasesActivity.class);
                startActivity(intent);
                mAlertDialogConversionsInfo.dismiss();
            }
        });


    }
}
