package com.cyvetix.imagetoword;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    private ArrayList<String> mAdditionalSkuList;
    private CoordinatorLayout mCoordinatorLayout;
    private IabHelper mHelper;
    private boolean mCancelled;
    private boolean mFileInProcess;
    private boolean mSubscribed;
    private PersistantStorage mPersistantStorage;
    private boolean mSortByDate;
    private boolean mRestorePurchase;
    private boolean mStarsTouched = false;
    private int mStarsValue = 0;

    private boolean mFilePickerActivityFound;

    // Handles the options menu: file picking, sorting, store purchases, restoring, contact, rating and recommending.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final Dialog ratingDialog;
        final ImageView one_star;
        final ImageView two_star;
        final ImageView three_star;
        final ImageView four_star;
        final ImageView five_star;
        final TextView info_line;
        final TextView thank_you;
        final EditText et;
        final Button sendButton;
        final LinearLayout ll_progress;
        final ProgressBar progressBar;
        final LinearLayout ll_stars;
        final LinearLayout ll_review_info;

        final LayoutInflater li;

        // With a file picker available the menu offers device and cloud files, otherwise a single convert action
        if (mFilePickerActivityFound) {
            switch (item.getItemId()) {
                case R.id.action_device_files:
                    // Subscribers skip the reload, so for them mCancelled and mFileInProcess keep
                    // whatever values they already held. The test below short-circuits on
                    // mSubscribed in any case.
                    if (mSubscribed == false) {
                        mCancelled = mPersistantStorage.loadFileCanceled();
                        mFileInProcess = mPersistantStorage.loadFileInProcess();
                    }

                    // A free user may run only one conversion at a time. The check relies on the
                    // flags just reloaded from storage. A conversion marked in process but also
                    // cancelled does not block a new pick.
                    if (mSubscribed == false && mFileInProcess && !mCancelled) {
                        Snackbar.make(mCoordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT)
                                .setAction(getString(R.string.upgrade), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(MainActivity.this, PurchasesActivity.class);
                                        startActivity(intent);
                                    }
                                }).show();

                    } else {
                        // Android 6 (API 23) introduced runtime permissions. Older versions grant
                        // READ_EXTERNAL_STORAGE at install time, so they go straight to the
                        // picker.
                        if (Build.VERSION.SDK_INT >= 23) { // API level of android 6
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                // permission was not granted, we have to ask for permission

                                // LayoutInflater is what lets us convert an XML layout resource and turn it
                                // into the View objects that the resource represents.
                                LayoutInflater dialogLayoutInflater = LayoutInflater.from(this);
                                View view = dialogLayoutInflater.inflate(R.layout.storage_dialog_info, null);

                                // AlertDialog.Builder is how we will construct our AlertDialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

                                // In order to add our custom View to the dialog, we will need to set the
                                // "view" of the AlertDialog to the View that we inflated above.
                                builder.setView(view);

                                // The listener is passed as null here and attached after show(). A
                                // builder listener would always dismiss the dialog on its own,
                                // while the listener set below runs the permission request first.
                                builder.setPositiveButton(getString(R.string.ok_i_understand),null);

                                final AlertDialog dialog = builder.create();
                                // The dialog cannot be dismissed by back or an outside tap, so the
                                // only way out is the button that triggers the permission request.
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();

                                // getButton returns null until the dialog has been shown, so this
                                // lookup must stay after dialog.show().
                                Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
                                button.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // Request code 200 must match the code that
                                        // onRequestPermissionsResult handles. The file picker is
                                        // not opened here, so the user has to choose the menu item
                                        // again after granting.
                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
                                        dialog.dismiss();
                                    }
                                });
                            } else {

                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.addCategory(Intent.CATEGORY_OPENABLE);
                                // EXTRA_LOCAL_ONLY limits the picker to content already on the
                                // device, matching the "device files" menu entry.
                                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                                // Multi-select is offered only to subscribers or to users who
                                // bought every conversion. Everyone else gets a single-file
                                // picker.
                                boolean allowMultiple = mPersistantStorage.loadSubscribed() || mPersistantStorage.areAllConversionsPurchased();
                                if (allowMultiple) {
                                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                }
                                // The filter accepts any MIME type, so the result handler for
                                // request 101 has to cope with files it cannot convert.
                                intent.setType("*/*");
                                // Request code 101 must match the code that onActivityResult
                                // checks for device-file picks.
                                startActivityForResult(intent, 101);

                            }
                        } else {

                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            boolean allowMultiple = mPersistantStorage.loadSubscribed() || mPersistantStorage.areAllConversionsPurchased();
                            if (allowMultiple) {
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            }
                            intent.setType("*/*");
                            startActivityForResult(intent, 101);
                        }

                    } // if not in process
                    break;
                case R.id.action_cloud_files:
                    if(!mSubscribed) {
                        mCancelled = mPersistantStorage.loadFileCanceled();
                        mFileInProcess = mPersistantStorage.loadFileInProcess();
                    }
                    // Same one-at-a-time rule as for device files, checked against the freshly
                    // loaded flags.
                    if(!mSubscribed && mFileInProcess && !mCancelled)
                        Snackbar.make(mCoordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT)
                                .setAction(getString(R.string.upgrade), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(MainActivity.this, PurchasesActivity.class);
                                        startActivity(intent);
                                    }
                                }).show();
                    else
                    {
                        if (Build.VERSION.SDK_INT >= 23) { // API level of android 6
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                // permission was not granted, we have to ask for permission

                                // LayoutInflater is what lets us convert an XML layout resource and turn it
                                // into the View objects that the resource represents.
                                LayoutInflater dialogLayoutInflater = LayoutInflater.from(this);
                                View view = dialogLayoutInflater.inflate(R.layout.storage_dialog_info, null);

                                // AlertDialog.Builder is how we will construct our AlertDialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

                                // In order to add our custom View to the dialog, we will need to set the
                                // "view" of the AlertDialog to the View that we inflated above.
                                builder.setView(view);

                                builder.setPositiveButton(getString(R.string.ok_i_understand),null);

                                final AlertDialog dialog = builder.create();
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();

                                Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
                                button.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
                                        dialog.dismiss();
                                    }
                                });
                            } else {

                                // The cloud entry goes through dispatchTakePictureIntent once
                                // storage access is available, rather than through the
                                // ACTION_GET_CONTENT picker used for device files.
                                dispatchTakePictureIntent();
                            }
                        } else {
                            dispatchTakePictureIntent();
                        }
                    }
                    break;
                // The sort dialog pre-selects whichever order is currently stored in mSortByDate.
                case R.id.action_sort: {
                    updateUI();
                    LayoutInflater sortInflater = LayoutInflater.from(this);
                    View sort_view = sortInflater.inflate(R.layout.sort_dialog,null);

                    final RadioButton mRadioButtonByDate = (RadioButton) sort_view.findViewById(R.id.radio_button_sort_date);
                    RadioButton mRadioButton = (RadioButton) sort_view.findViewById(R.id.radio_button_sort_name);

                    if(mSortByDate)
                        mRadioButtonByDate.setChecked(true);
                    else
                        mRadioButton.setChecked(true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(sort_view)
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.ok), null);

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    // The positive button's listener is replaced after show() so the choice is
                    // persisted before the dialog closes. The negative button keeps its default
                    // behaviour and leaves the sort order unchanged.
                    Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The in-memory flag and the stored value are both updated, so the
                            // choice survives a restart, and updateUI reflects it immediately.
                            if(mRadioButtonByDate.isChecked()) {
                                mPersistantStorage.storeSortByDate(true);
                                mSortByDate = true;
                            }
                            else {
                                mSortByDate = false;
                                mPersistantStorage.storeSortByDate(false);
                            }
                            updateUI();
                            dialog.dismiss();
                        }
                    });

                    break;
                }
                case R.id.action_purchace: {
                    Intent intent = new Intent(this, PurchasesActivity.class);
                    startActivity(intent);
                    break;
                }

                case R.id.action_restore: {
                    // Without a billing helper the restore item does nothing and shows no message.
                    if (mHelper != null) {
                        // mRestorePurchase tells the inventory listener that this query came from
                        // a user restore request rather than a background check.
                        mRestorePurchase = true;
                        try {
                            // The true argument asks for item details for the extra SKUs as well.
                            // A failure to start the query, for example when the billing helper is
                            // not set up, is reported as the service being unavailable.
                            mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
                        } catch (Exception e) {
                            Toast.makeText(this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.action_conversions: {
                    Intent intent = new Intent(this, SupportedConversions.class);
                    startActivity(intent);
                    break;
                }
                case R.id.action_contact: {
                    // Contact US!!
                    String uriText = "mailto:" + Uri.encode("help@vendor.example");
                    Uri uri = Uri.parse(uriText);

                    Intent send = new Intent(Intent.ACTION_SENDTO, uri);
                    send.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@vendor.example"});
                    send.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android");

                    // The chooser intent is queried rather than the raw SENDTO intent.
                    // queryIntentActivities on a chooser normally finds the chooser itself, so
                    // this check mainly guards devices where no chooser activity exists at all.
                    send = Intent.createChooser(send, getString(R.string.contact_us_via));
                    PackageManager manager = getPackageManager();
                    List<ResolveInfo> activitiesList = manager.queryIntentActivities(send, 0);
                    boolean canSendMail = false;
                    // An empty list means no activity can take the intent, and starting it would
                    // throw ActivityNotFoundException. In that case a toast is shown instead.
                    if (activitiesList.size() > 0) {
                        canSendMail = true;
                    }

                    if (canSendMail) {
                        startActivity(send);
                    } else {
                        Toast.makeText(this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }

                    break;

                }

                case R.id.action_rate: {


                    // Rate the app
                    li = LayoutInflater.from(this);
                    View view = li.inflate(R.layout.review_us_dialog, null);

                    one_star = (ImageView)view.findViewById(R.id.star_one);
                    two_star = (ImageView)view.findViewById(R.id.star_two);
                    three_star = (ImageView)view.findViewById(R.id.star_three);
                    four_star = (ImageView)view.findViewById(R.id.star_four);
                    five_star = (ImageView)view.findViewById(R.id.star_five);
                    info_line = (TextView)view.findViewById(R.id.review_info_line);
                    thank_you = (TextView)view.findViewById(R.id.review_thank_you);
                    et = (EditText)view.findViewById(R.id.review_edit_text);
                    sendButton = (Button) view.findViewById(R.id.review_button);
                    ll_progress = (LinearLayout) view.findViewById(R.id.review_progress);
                    ll_stars = (LinearLayout) view.findViewById(R.id.review_stars_layout);
                    ll_review_info = (LinearLayout) view.findViewById(R.id.review_info);
                    progressBar = (ProgressBar) view.findViewById(R.id.review_bar);

                    // This logs which entry point opened the rating dialog. The analytics keys are
                    // plain strings, so renaming them splits the reported data.
                    Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                            .putCustomAttribute("Rate (UI)", "Options menu"));

                    // An empty stored description is treated as "nothing saved", so the edit text
                    // keeps its layout default.
                    if (!mPersistantStorage.loadReviewDescription().equals("")) {
                        et.setText(mPersistantStorage.loadReviewDescription());
                    }

                    // The stored star count restores the previous rating's look. Each count n
                    // fills the first n stars with the drawable for n, so 3 gives three
                    // stars_three images and two empty ones. Any value outside 0..5 is shown as no
                    // rating.
                    switch (mPersistantStorage.loadReviewStars()) {
                        case 0: {
                            one_star.setImageResource(R.drawable.empty_star);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);

                            // mStarsValue is seeded from storage so that Send without touching a
                            // star would carry the old value. mStarsTouched still gates Send,
                            // though, so the user must tap a star in this or an earlier dialog.
                            mStarsValue = 0;
                            break;
                        }
                        case 1: {
                            one_star.setImageResource(R.drawable.stars_one);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.one_star));

                            mStarsValue = 1;
                            break;
                        }
                        case 2: {
                            one_star.setImageResource(R.drawable.stars_two);
                            two_star.setImageResource(R.drawable.stars_two);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.two_star));

                            mStarsValue = 2;
                            break;
                        }
                        case 3: {
                            one_star.setImageResource(R.drawable.stars_three);
                            two_star.setImageResource(R.drawable.stars_three);
                            three_star.setImageResource(R.drawable.stars_three);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.three_star));

                            mStarsValue = 3;
                            break;
                        }
                        case 4: {
                            one_star.setImageResource(R.drawable.stars_four);
                            two_star.setImageResource(R.drawable.stars_four);
                            three_star.setImageResource(R.drawable.stars_four);
                            four_star.setImageResource(R.drawable.stars_four);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.four_star));

                            mStarsValue = 4;
                            break;
                        }
                        case 5: {
                            one_star.setImageResource(R.drawable.stars_five);
                            two_star.setImageResource(R.drawable.stars_five);
                            three_star.setImageResource(R.drawable.stars_five);
                            four_star.setImageResource(R.drawable.stars_five);
                            five_star.setImageResource(R.drawable.stars_five);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.five_star));

                            mStarsValue = 5;
                            break;
                        }
                        default: {
                            one_star.setImageResource(R.drawable.empty_star);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);

                            mStarsValue = 0;
                            break;
                        }
                    }

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                            .setView(view);

                    ratingDialog = dialogBuilder.create();
                    // The dialog is shown before the listeners are attached. The star handlers
                    // capture ratingDialog, which is why it is final and assigned exactly once.
                    ratingDialog.show();


                    // set stars based on the user number
                    one_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_one);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);

                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.one_star));

                            // Setting mStarsTouched unlocks the Send button. Low ratings (1 to 3)
                            // stay in the dialog for written feedback instead of going to the
                            // store.
                            mStarsTouched = true;
                            mStarsValue = 1;
                        }
                    });

                    two_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_two);
                            two_star.setImageResource(R.drawable.stars_two);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);

                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.two_star));

                            mStarsTouched = true;
                            mStarsValue = 2;
                        }
                    });

                    three_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_three);
                            two_star.setImageResource(R.drawable.stars_three);
                            three_star.setImageResource(R.drawable.stars_three);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);

                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.three_star));

                            mStarsTouched = true;
                            mStarsValue = 3;
                        }
                    });

                    four_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_four);
                            two_star.setImageResource(R.drawable.stars_four);
                            three_star.setImageResource(R.drawable.stars_four);
                            four_star.setImageResource(R.drawable.stars_four);
                            five_star.setImageResource(R.drawable.empty_star);

                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.four_star));

                            mStarsTouched = true;
                            // A 4 or 5 star rating is stored at once and the user is sent to the
                            // store listing instead of the in-app feedback form.
                            mPersistantStorage.storeReviewStars(4);

                            Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                                    .putCustomAttribute("Rate (Stars)", "4"));

                            // Deep link back to this app in the Play Store
                            final String appPackageName = getPackageName();
                            try {
                                // Dismissing before startActivity ensures the dialog is closed
                                // even if the market intent throws and the fallback runs.
                                ratingDialog.dismiss();
                                // The market: scheme opens the Play Store app. Without it,
                                // startActivity throws ActivityNotFoundException and the web
                                // listing is opened instead.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                ratingDialog.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +appPackageName)));
                            }
                        }
                    });

                    five_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_five);
                            two_star.setImageResource(R.drawable.stars_five);
                            three_star.setImageResource(R.drawable.stars_five);
                            four_star.setImageResource(R.drawable.stars_five);
                            five_star.setImageResource(R.drawable.stars_five);

                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.five_star));

                            mStarsTouched = true;
                            mPersistantStorage.storeReviewStars(5);

                            Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                                    .putCustomAttribute("Rate (Stars)", "5"));

                            // Deep link back to this app in the Play Store
                            final String appPackageName = getPackageName();
                            try {
                                ratingDialog.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                ratingDialog.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +appPackageName)));
                            }
                        }
                    });

                    et.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The cursor is shown only after the field is tapped, so it does not
                            // blink while the user is still choosing stars.
                            et.setCursorVisible(true);
                        }
                    });

                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Send stores feedback only after a star has been tapped. Otherwise
                            // the stars row is shaken to point the user back to it.
                            if (mStarsTouched) {

                                // Description and stars are persisted before the animation, so
                                // they are saved even if the dialog is closed early.
                                mPersistantStorage.storeReviewDescription(et.getText().toString());
                                mPersistantStorage.storeReviewStars(mStarsValue);

                                ll_progress.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                                ll_review_info.setVisibility(View.INVISIBLE);

                                Handler progressHandler = new Handler(getMainLooper());
                                // Timeline after Send: the progress bar spins for 1350 ms, the
                                // thank-you text fades in over 450 ms (finishing at 1800 ms), and
                                // the dialog closes at 2550 ms, leaving about 750 ms to read the
                                // message.
                                progressHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                                        fadeIn.setDuration(450);
                                        thank_you.setVisibility(View.VISIBLE);
                                        thank_you.startAnimation(fadeIn);
                                    }
                                }, 1350);

                                // Both runnables run on the main looper and capture ratingDialog.
                                // If the activity goes away first, dismiss may still be called on
                                // the old dialog.
                                Handler dismissHandler = new Handler(getMainLooper());
                                dismissHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ratingDialog.dismiss();
                                    }
                                }, 2550);

                                Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                                        .putCustomAttribute("Rate (Stars)", String.valueOf(mStarsValue)));

                            } else {
                                // The three animators make one shake: 0 to 5 degrees over 0 to 100
                                // ms, 5 to -5 degrees over 100 to 200 ms, and -5 to 0 degrees over
                                // 200 to 300 ms. The start delays must stay equal to the
                                // cumulative durations, or the rotations overlap and the row
                                // jumps.
                                ObjectAnimator anim1 = ObjectAnimator.ofFloat(ll_stars, "rotation", 0f, 5f);
                                anim1.setDuration(100);
                                anim1.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim1.start();
                                ObjectAnimator anim2 = ObjectAnimator.ofFloat(ll_stars, "rotation", 5f, -5f);
                                anim2.setDuration(100);
                                anim2.setStartDelay(100);
                                anim2.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim2.start();
                                ObjectAnimator anim3 = ObjectAnimator.ofFloat(ll_stars, "rotation", -5f, 0f);
                                anim3.setDuration(100);
                                anim3.setStartDelay(200);
                                anim3.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim3.start();
                            }
                        }
                    });


                    break;


                }

                case R.id.action_recommend_us: {
                    // Recommend app
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);

                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Vendor conversion apps");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://www.vendor.example/mobileApps");
                    sharingIntent.setType("text/plain");
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.recommend_us)));

                    // The share is counted as soon as the chooser opens, whether or not the user
                    // completes it.
                    Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                            .putCustomAttribute("Recommend app", "Share link"));

                    break;

                }

                default:
                    break;
            }
        } else {
            switch (item.getItemId()) {
                case R.id.action_sort: {
                    updateUI();
                    LayoutInflater sortInflater = LayoutInflater.from(this);
                    View sort_view = sortInflater.inflate(R.layout.sort_dialog,null);

                    final RadioButton mRadioButtonByDate = (RadioButton) sort_view.findViewById(R.id.radio_button_sort_date);
                    RadioButton mRadioButton = (RadioButton) sort_view.findViewById(R.id.radio_button_sort_name);

                    if(mSortByDate)
                        mRadioButtonByDate.setChecked(true);
                    else
                        mRadioButton.setChecked(true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(sort_view)
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.ok), null);

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                    Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if(mRadioButtonByDate.isChecked()) {
                                mPersistantStorage.storeSortByDate(true);
                                mSortByDate = true;
                            }
                            else {
                                mSortByDate = false;
                                mPersistantStorage.storeSortByDate(false);
                            }
                            updateUI();
                            dialog.dismiss();
                        }
                    });

                    break;
                }
                case R.id.action_purchace: {
                    Intent intent = new Intent(this, PurchasesActivity.class);
                    startActivity(intent);
                    break;
                }

                case R.id.action_restore: {
                    if (mHelper != null) {
                        mRestorePurchase = true;
                        try {
                            mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
                        } catch (Exception e) {
                            Toast.makeText(this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.action_conversions: {
                    Intent intent = new Intent(this, SupportedConversions.class);
                    startActivity(intent);
                    break;
                }
                case R.id.action_contact: {
                    // Contact US!!
                    String uriText = "mailto:" + Uri.encode("help@vendor.example");
                    Uri uri = Uri.parse(uriText);

                    Intent send = new Intent(Intent.ACTION_SENDTO, uri);
                    send.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@vendor.example"});
                    send.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android");

                    send = Intent.createChooser(send, getString(R.string.contact_us_via));
                    PackageManager manager = getPackageManager();
                    List<ResolveInfo> activitiesList = manager.queryIntentActivities(send, 0);
                    boolean canSendMail = false;
                    if (activitiesList.size() > 0) {
                        canSendMail = true;
                    }

                    if (canSendMail) {
                        startActivity(send);
                    } else {
                        Toast.makeText(this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }

                    break;

                }

                case R.id.action_rate: {


                    // Rate the app
                    li = LayoutInflater.from(this);
                    View view = li.inflate(R.layout.review_us_dialog, null);

                    one_star = (ImageView)view.findViewById(R.id.star_one);
                    two_star = (ImageView)view.findViewById(R.id.star_two);
                    three_star = (ImageView)view.findViewById(R.id.star_three);
                    four_star = (ImageView)view.findViewById(R.id.star_four);
                    five_star = (ImageView)view.findViewById(R.id.star_five);
                    info_line = (TextView)view.findViewById(R.id.review_info_line);
                    thank_you = (TextView)view.findViewById(R.id.review_thank_you);
                    et = (EditText)view.findViewById(R.id.review_edit_text);
                    sendButton = (Button) view.findViewById(R.id.review_button);
                    ll_progress = (LinearLayout) view.findViewById(R.id.review_progress);
                    ll_stars = (LinearLayout) view.findViewById(R.id.review_stars_layout);
                    ll_review_info = (LinearLayout) view.findViewById(R.id.review_info);
                    progressBar = (ProgressBar) view.findViewById(R.id.review_bar);

                    // Same restore of the previous description as in the picker branch. Here
                    // mStarsValue is not seeded in the switch below, so it keeps its current field
                    // value until a star is tapped.
                    if (!mPersistantStorage.loadReviewDescription().equals("")) {
                        et.setText(mPersistantStorage.loadReviewDescription());
                    }

                    switch (mPersistantStorage.loadReviewStars()) {
                        case 0: {
                            one_star.setImageResource(R.drawable.empty_star);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            break;
                        }
                        case 1: {
                            one_star.setImageResource(R.drawable.stars_one);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.one_star));
                            break;
                        }
                        case 2: {
                            one_star.setImageResource(R.drawable.stars_two);
                            two_star.setImageResource(R.drawable.stars_two);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.two_star));
                            break;
                        }
                        case 3: {
                            one_star.setImageResource(R.drawable.stars_three);
                            two_star.setImageResource(R.drawable.stars_three);
                            three_star.setImageResource(R.drawable.stars_three);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.three_star));
                            break;
                        }
                        case 4: {
                            one_star.setImageResource(R.drawable.stars_four);
                            two_star.setImageResource(R.drawable.stars_four);
                            three_star.setImageResource(R.drawable.stars_four);
                            four_star.setImageResource(R.drawable.stars_four);
                            five_star.setImageResource(R.drawable.empty_star);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.four_star));
                            break;
                        }
                        case 5: {
                            one_star.setImageResource(R.drawable.stars_five);
                            two_star.setImageResource(R.drawable.stars_five);
                            three_star.setImageResource(R.drawable.stars_five);
                            four_star.setImageResource(R.drawable.stars_five);
                            five_star.setImageResource(R.drawable.stars_five);
                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.five_star));
                            break;
                        }
                        default: {
                            one_star.setImageResource(R.drawable.empty_star);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);
                            break;
                        }
                    }

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                            .setView(view);

                    ratingDialog = dialogBuilder.create();
                    ratingDialog.show();


                    // set stars based on the user number
                    one_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_one);
                            two_star.setImageResource(R.drawable.empty_star);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);

                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.one_star));

                            mStarsTouched = true;
                            mStarsValue = 1;
                        }
                    });

                    two_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_two);
                            two_star.setImageResource(R.drawable.stars_two);
                            three_star.setImageResource(R.drawable.empty_star);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);

                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.two_star));

                            mStarsTouched = true;
                            mStarsValue = 2;
                        }
                    });

                    three_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_three);
                            two_star.setImageResource(R.drawable.stars_three);
                            three_star.setImageResource(R.drawable.stars_three);
                            four_star.setImageResource(R.drawable.empty_star);
                            five_star.setImageResource(R.drawable.empty_star);

                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.three_star));

                            mStarsTouched = true;
                            mStarsValue = 3;
                        }
                    });

                    four_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_four);
                            two_star.setImageResource(R.drawable.stars_four);
                            three_star.setImageResource(R.drawable.stars_four);
                            four_star.setImageResource(R.drawable.stars_four);
                            five_star.setImageResource(R.drawable.empty_star);

                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.four_star));

                            mStarsTouched = true;
                            mPersistantStorage.storeReviewStars(4);

                            // In this branch the rating events use the "Rate app" event name and
                            // the "Stars" attribute, unlike the "Rate & Recommend app" names used
                            // when a picker exists, so the two are reported separately.
                            Answers.getInstance().logCustom(new CustomEvent("Rate app")
                                    .putCustomAttribute("Stars", "4"));

                            // Deep link back to this app in the Play Store
                            final String appPackageName = getPackageName();
                            try {
                                ratingDialog.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                ratingDialog.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +appPackageName)));
                            }
                        }
                    });

                    five_star.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            one_star.setImageResource(R.drawable.stars_five);
                            two_star.setImageResource(R.drawable.stars_five);
                            three_star.setImageResource(R.drawable.stars_five);
                            four_star.setImageResource(R.drawable.stars_five);
                            five_star.setImageResource(R.drawable.stars_five);

                            info_line.setVisibility(View.VISIBLE);
                            info_line.setText(getString(R.string.five_star));

                            mStarsTouched = true;
                            mPersistantStorage.storeReviewStars(5);

                            Answers.getInstance().logCustom(new CustomEvent("Rate app")
                                    .putCustomAttribute("Stars", "5"));

                            // Deep link back to this app in the Play Store
                            final String appPackageName = getPackageName();
                            try {
                                ratingDialog.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                ratingDialog.dismiss();
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" +appPackageName)));
                            }
                        }
                    });

                    et.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            et.setCursorVisible(true);
                        }
                    });

                    sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mStarsTouched) {

                                mPersistantStorage.storeReviewDescription(et.getText().toString());
                                mPersistantStorage.storeReviewStars(mStarsValue);

                                ll_progress.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.VISIBLE);
                                ll_review_info.setVisibility(View.INVISIBLE);

                                Handler progressHandler = new Handler(getMainLooper());
                                progressHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                                        fadeIn.setDuration(450);
                                        thank_you.setVisibility(View.VISIBLE);
                                        thank_you.startAnimation(fadeIn);
                                    }
                                }, 1350);

                                Handler dismissHandler = new Handler(getMainLooper());
                                dismissHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ratingDialog.dismiss();
                                    }
                                }, 2550);

                                Answers.getInstance().logCustom(new CustomEvent("Rate app")
                                        .putCustomAttribute("Stars", String.valueOf(mStarsValue)));

                            } else {
                                ObjectAnimator anim1 = ObjectAnimator.ofFloat(ll_stars, "rotation", 0f, 5f);
                                anim1.setDuration(100);
                                anim1.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim1.start();
                                ObjectAnimator anim2 = ObjectAnimator.ofFloat(ll_stars, "rotation", 5f, -5f);
                                anim2.setDuration(100);
                                anim2.setStartDelay(100);
                                anim2.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim2.start();
                                ObjectAnimator anim3 = ObjectAnimator.ofFloat(ll_stars, "rotation", -5f, 0f);
                                anim3.setDuration(100);
                                anim3.setStartDelay(200);
                                anim3.setInterpolator(new AccelerateDecelerateInterpolator());
                                anim3.start();
                            }
                        }
                    });


                    break;


                }

                case R.id.action_recommend_us: {
                    // Recommend app
                    Intent sharingIntent = new Intent();
                    sharingIntent.setAction(Intent.ACTION_SEND);

                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Vendor conversion apps");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://www.vendor.example/mobileApps");
                    sharingIntent.setType("text/plain");
                    // The chooser title here is the contact_us_via string, not recommend_us. No
                    // Answers event is logged for this share.
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.contact_us_via)));

                    break;

                }

                case R.id.action_convert:
                    if (mSubscribed == false) {
                        mCancelled = mPersistantStorage.loadFileCanceled();
                        mFileInProcess = mPersistantStorage.loadFileInProcess();
                    }

                    // The one-conversion-at-a-time rule applies to the in-app chooser as well.
                    if (mSubscribed == false && mFileInProcess && !mCancelled) {
                        Snackbar.make(mCoordinatorLayout, getString(R.string.one_conversion_at_a_time), Snackbar.LENGTH_SHORT)
                                .setAction(getString(R.string.upgrade), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(MainActivity.this, PurchasesActivity.class);
                                        startActivity(intent);

                                    }
                                }).show();

                    } else {


                        // check if we have storage permission before we show the file chooser
                        if (Build.VERSION.SDK_INT >= 23) { // API level of android 6
                            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                // permission was not granted, we have to ask for permission

                                // LayoutInflater is what lets us convert an XML layout resource and turn it
                                // into the View objects that the resource represents.
                                LayoutInflater dialogLayoutInflater = LayoutInflater.from(this);
                                View view = dialogLayoutInflater.inflate(R.layout.storage_dialog_info, null);

                                // AlertDialog.Builder is how we will construct our AlertDialog
                                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

                                // In order to add our custom View to the dialog, we will need to set the
                                // "view" of the AlertDialog to the View that we inflated above.
                                builder.setView(view);

                                builder.setPositiveButton(getString(R.string.ok_i_understand),null);

                                final AlertDialog dialog = builder.create();
                                dialog.setCancelable(false);
                                dialog.setCanceledOnTouchOutside(false);
                                dialog.show();

                                Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
                                button.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
                                        dialog.dismiss();
                                    }
                                });
                            } else {


                                // Request code 104 identifies results from
                                // FileChooserListActivity, separate from 101 for the system
                                // picker.
                                startActivityForResult(new Intent(MainActivity.this, FileChooserListActivity.class), 104);


                            }
                        } else {


                            startActivityForResult(new Intent(MainActivity.this, FileChooserListActivity.class), 104);
                        }


                    } // if not in process
                    break;

                default:
                    break;
            }
        }

        // Every case falls through to the superclass, which returns false for items it does not
        // handle. Callers therefore see false even for items handled here.
        return super.onOptionsItemSelected(item);
    }
}
