package com.cyvetix.imagetoword;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private static final String SKU_LIFETIME_ACCESS_PREMIUM = "com.cyvetix.imagetoword.lifetime";
    private static final String SKU_BUSINESS_EXTENSION = "com.cyvetix.imagetoword.businessextension";

    private PersistantStorage mPersistantStorage;
    private CoordinatorLayout mCoordinatorLayout;
    private LinearLayout mTapPlusLayout;
    private ImageView mTapAddFileInfo1;
    private LinearLayout mTapConversionsLayout;
    private FrameLayout mFabAnimated;
    private ImageView mFabAnimatedIcon;
    private FrameLayout mFabMiniDeviceFiles;
    private FrameLayout mFabMiniCloudFiles;
    private FrameLayout mFabMiniFiles;
    private TextView mTakeFromCameraTextView;
    private TextView mTakeFromGalleryTextView;
    private TextView mSelectAFileTextView;
    private FrameLayout mRecyclerViewParent;
    private RecyclerView mRecyclerView;
    private boolean mCancelled;
    private boolean mFileInProcess;
    private boolean mFilePickerActivityFound;
    private boolean mSubscribed;
    // Purchases
    private IabHelper mHelper;
    private ArrayList<String> mAdditionalSkuList;
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener;




    /**
     * Initialization steps
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());
        Crashlytics.log("MainActivity onCreate()");

        /**
         * UI Layout
         */
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar() !=null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        /**
         * Checks if there is an activity that can pick a pdf file
         */
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/pdf");
        PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);
        // The picker is used only when some activity resolves a GET_CONTENT for PDFs and the
        // device runs KitKat or later; if either fails, file selection falls back to
        // FileChooserListActivity with request code 104.
        mFilePickerActivityFound = infos.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        // Shares the picker result through ConversionDataCenter; onDestroy clears that instance
        // with setInstance(null), so the value is set again on every create.
        ConversionDataCenter.get(this).setFilePickerActivityFound(mFilePickerActivityFound);

        // Must be created before the business extension check, the Play Services check and the
        // notification handling below, all of which read or write this storage.
        mPersistantStorage = new PersistantStorage(this);

        /**
         * Shows Business Extension dialog
         */
        if(mPersistantStorage.isFileOpened() &&
                !mPersistantStorage.areAllConversionsPurchased() &&
                !mPersistantStorage.isBusinesExtenstionShowed()){
            showBusinessExtensionDialog();
        }

        /**
         * Checks Google Play Services availability
         */
        try {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo("com.google.android.gms", 0);
            // Play Services counts only if its package is installed with a versionCode of at least
            // 9000000, so 8999999 stores false.
            if (pkgInfo.versionCode >= 9000000) {
                mPersistantStorage.storePlayServicesAvailable(true);
            } else {
                mPersistantStorage.storePlayServicesAvailable(false);
            }

        } catch (PackageManager.NameNotFoundException e) {
            // When the package is missing nothing is stored, so the flag keeps whatever value was
            // stored on an earlier launch.
            e.printStackTrace();
        }

        /**
         * PURCHASES
         * */
        // SKU
        mAdditionalSkuList = new ArrayList<>();
        mAdditionalSkuList.add(SKU_LIFETIME_ACCESS_PREMIUM);
        mAdditionalSkuList.add(SKU_BUSINESS_EXTENSION);

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.main_activity_root);

        mTapPlusLayout = (LinearLayout) findViewById(R.id.tap_plus_info);
        mTapAddFileInfo1 = (ImageView) findViewById(R.id.tap_info_button);

        mFabAnimated = (FrameLayout) findViewById(R.id.fab_animated);
        mFabAnimatedIcon = (ImageView) findViewById(R.id.fab_animated_icon);

        mFabMiniDeviceFiles = (FrameLayout) findViewById(R.id.fab_mini_camera);
        mFabMiniCloudFiles = (FrameLayout) findViewById(R.id.fab_mini_gallery);
        mFabMiniFiles = (FrameLayout) findViewById(R.id.fab_device_file);

        mTakeFromCameraTextView = (TextView) findViewById(R.id.take_from_camera);
        mTakeFromGalleryTextView = (TextView) findViewById(R.id.take_from_gallery);
        mSelectAFileTextView = (TextView) findViewById(R.id.file_on_device);

        mRecyclerViewParent = (FrameLayout) findViewById(R.id.main_activity_recycler_view_parent);
        mRecyclerView = (RecyclerView) findViewById(R.id.main_activity_recycler_view);
        mTapConversionsLayout = (LinearLayout) findViewById(R.id.tap_info_conversions);

        /**
         * EVENTS
         * Clicking outside of 3 dots opens will close them
         */
        mRecyclerViewParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFabAnimation();
            }
        });

        /**
         * EVENTS
         * Clicking outside of 3 dots opens will close them
         */
        mTapPlusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the FAB menu only while the hint is showing and only when the system
                // picker exists; otherwise taps on this layout do nothing.
                if(mTapPlusLayout.getVisibility() == View.VISIBLE){
                    if(mFilePickerActivityFound){
                        closeFabAnimation();
                    }
                }
            }
        });

        /**
         * EVENTS
         * If user taps on network notification
         */
        if(getIntent().getBooleanExtra("NETWORK_NOTIFICATION", false)) {
            // here check again if there is an Internet connection
            if (!Utils.isNetworkAvailableAndConnected(getApplicationContext())) {
                AlertDialog notificationDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setView(R.layout.network_connection_dialog).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The shown flag is cleared only when the dialog is confirmed; because it
                        // cannot be cancelled, confirming is the only way to close it.
                        mPersistantStorage.storeNetowrkNotificationShown(false);
                    }
                }).show();

                notificationDialog.setCancelable(false);
                notificationDialog.setCanceledOnTouchOutside(false);
            }

            else {
                // here reset last network check
                mPersistantStorage.storeNetowrkNotificationShown(false);
            }
        }

        /**
         * Resets the network notification flag if it was shown
         */
        else if(mPersistantStorage.loadNetworkNotificationShown()){
            // Clears a leftover shown flag on a normal launch so the network notification can be
            // raised again.
            mPersistantStorage.storeNetowrkNotificationShown(false);
        }

        /**
         * Shows the rate dialog when opened from a successful conversion notification
         */
        if(getIntent().getBooleanExtra("SUCCESSFUL_NOTIFICATION", false)) {
            showRateDialog();
        }

        /**
         * Checks for files in the device's directory, asking for storage permission if needed
         */
        if(mPersistantStorage.loadGetFilesFromDirectory()){
            // Below Android M permissions are granted at install time, so the directory scan runs
            // at once and the one-time flag is cleared.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    checkFilesInDirectory();
                    // The flag is cleared only after a scan; when permission is missing it stays
                    // set, so the scan is tried again on the next create.
                    mPersistantStorage.storeGetFilesFromDirectory(false);
                } else {
                    View titleView = LayoutInflater.from(MainActivity.this).inflate(R.layout.storage_dialog_info, null);

                    AlertDialog storageDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(titleView)
                            .setPositiveButton(getString(R.string.ok_i_understand), null)
                            .create();
                    storageDialog.setCancelable(false);
                    storageDialog.setCanceledOnTouchOutside(false);
                    storageDialog.show();

                    Button positiveButton = storageDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses request code 201, not the FAB's 200, so the permission result
                            // can tell a directory scan apart from a file pick.
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    201);
                            storageDialog.dismiss();
                        }
                    });
                }
            } else {
                checkFilesInDirectory();
                mPersistantStorage.storeGetFilesFromDirectory(false);
            }
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        // Reverse layout together with stack-from-end keeps the newest items at the top while the
        // list fills from the top edge.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        /**
         * EVENTS
         * FAB animation events
         */
        mFabAnimated.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // refresh the stored conversion state for users who are not subscribed
                if(!mSubscribed) {
                    // Subscribers skip this reload, so for them mFileInProcess and mCancelled keep
                    // their defaults and the one-conversion limit below never applies.
                    mCancelled = mPersistantStorage.loadFileCanceled();
                    mFileInProcess = mPersistantStorage.loadFileInProcess();
                }

                // users who are not subscribed can run only one conversion at a time
                if(!mSubscribed && mFileInProcess && !mCancelled) {
                    // Blocks a new conversion only while one is in process and not cancelled; the
                    // action opens PurchasesActivity.
                    Snackbar mNotSubscribedWarning = Snackbar.make(mCoordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT)
                            .setAction(getString(R.string.upgrade), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    startActivity(new Intent(MainActivity.this, PurchasesActivity.class));
                                }
                            });
                    mNotSubscribedWarning.show();
                }

                else {
                    // Android M
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Check if Permissions were granted or not, -1 means not granted
                        if (ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                                == -1) {
                            // The positive button gets no listener from the builder, so the dialog
                            // does not close by itself before the permission request is made.
                            View titleView = LayoutInflater.from(MainActivity.this).inflate(R.layout.storage_dialog_info, null);

                            final AlertDialog storageDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                                    .setView(titleView)
                                    .setPositiveButton(getString(R.string.ok_i_understand), null)
                                    .create();
                            storageDialog.setCancelable(false);
                            storageDialog.setCanceledOnTouchOutside(false);
                            storageDialog.show();

                            // getButton returns the button only after show(), which is why the
                            // listener is attached here.
                            Button positiveButton = storageDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            positiveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityCompat.requestPermissions(MainActivity.this,
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            200);
                                    storageDialog.dismiss();
                                }
                            });
                        }
                        // it is safe to pick a file
                        else {
                            if (mFilePickerActivityFound) { // a system pdf picker is available
                                fabEvents();
                            } else {
                                Intent i = new Intent(MainActivity.this, FileChooserListActivity.class);
                                startActivityForResult(i, 104);
                            }
                        }
                    } else {
                        if (mFilePickerActivityFound) { // a system pdf picker is available
                            fabEvents();
                        } else {
                            Intent i = new Intent(MainActivity.this, FileChooserListActivity.class);
                            startActivityForResult(i, 104);
                        }
                    }
                }
            }
        });

        /**
         * PURCHASES
         * */
        mHelper = new IabHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // queries the billing service for the app's products once setup succeeds
        mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        // The inventory query is made only after setup reports success; any
                        // failure is shown to the user as service unavailable.
                        mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        // starts the billing setup; shows a message if the service is unavailable
        try {
            // The setup listener must be assigned before this call, because the call hands it to
            // the helper.
            mHelper.startSetup(mOnIabSetupFinishedListener);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        // no pdf picker was found, let's add another option
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/pdf");
        PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(i, 0);
        // Chooses between the two menus with the same rule as mFilePickerActivityFound.
        if(infos.size() > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }else {
            getMenuInflater().inflate(R.menu.menu_main_activity_not_found, menu);
        }

        return true;
    }

    @Override
    public void onDestroy() {
        Crashlytics.log("MainActivity onDestroy()");
        super.onDestroy();

        // dispose of the billing helper
        try {
            if (mHelper != null) {
                // Exceptions from dispose are ignored so that teardown always reaches the lines
                // below.
                mHelper.dispose();
            }
        } catch (Exception e){

        }
        mHelper = null;

        ConversionDataCenter.setInstance(null);
    }
}
