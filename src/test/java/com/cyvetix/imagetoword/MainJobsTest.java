/*
 * Drives MainActivity through whole user journeys under Robolectric, with Host playing the
 * device's part. Each test builds the activity through start(), answers the screens it opens with
 * ShadowActivity.receiveResult, and moves background work forward only when it calls
 * Host.runStartedServices, Host.runAlarms or idles the main looper, so a service the app starts
 * does nothing until the test runs it. Results are read back through PersistantStorage,
 * ConversionDataCenter, broadcasts and ShadowDialog rather than trusted from the views. setUp and
 * tearDown bracket every test: the conversion service and the picker, chooser and viewer
 * activities go up first, and the service and IabHelper's static purchase state are taken down
 * after.
 */
package com.cyvetix.imagetoword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import conversionservice.ConversionService;

/**
 * MainActivity as the user meets it: the start, image to Word from the gallery and the camera, the
 * fast-conversions purchase, sorting, the options menu and the dialogs the app raises by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {

    /**
     * A test may stop this service and set the field to null to make uploads fail, which is why
     * tearDown checks for null.
     */
    private ConversionService mService;
    private final Context mApp = Host.app();
    /**
     * Assertions go through this storage so they check what the app persisted, not only what a
     * view shows.
     */
    private final PersistantStorage mStorage = new PersistantStorage(Host.app());

    @Before
    public void setUp() throws Exception {
        // The service listens on the port of the conversion_service_url setting, so the app's own
        // requests reach it.
        mService = Host.startConversionService();
        // Permissions and the picker, chooser and viewer activities are registered before any test
        // builds MainActivity, so the intents it sends for those actions find an activity.
        Host.grantStorage();
        Host.registerPicker();
        Host.registerChooser();
        Host.registerViewer();
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.stop();
        }
        // Both collections are static and outlive a test, so clearing them keeps one test's owned
        // SKUs and prices from reaching the next.
        IabHelper.sOwnedSkus.clear();
        IabHelper.sSkuPrices.clear();
    }

    /**
     * Advances the main looper's clock, so posts delayed by up to millis also run; Host.idle runs
     * only what is due now.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * setup() drives the activity to resumed; the idle after it runs what those callbacks posted
     * to the main looper.
     */
    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        return controller;
    }

    /** Class names of the services started since the last call. */
    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent it returns, so a second call lists only newer
        // starts, and services listed here are no longer seen by Host.runStartedServices.
        while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /**
     * The file lies in the app's external files directory; callers hand its file uri back as a
     * gallery result.
     */
    private static File photo(String name) throws Exception {
        File file = new File(Host.app().getExternalFilesDir(null), name);
        writePhoto(new FileOutputStream(file));
        return file;
    }

    private static void writePhoto(OutputStream out) throws Exception {
        // A 40 by 30 solid-colour bitmap compressed as JPEG at quality 90; the stream is closed
        // here, so each call needs a fresh stream.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private static ShadowActivity.IntentForResult nextForResult(MainActivity main, int requestCode) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Checking the request code makes a test fail where the app started a different screen; if
        // nothing was started, started is null and reading its field throws.
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** Runs the cropper screen that MainActivity started, taps its button, hands its result back. */
    private static void crop(MainActivity main) {
        // The crop screen is expected under request code 203.
        Host.crop(main, nextForResult(main, 203).intent);
    }

    /** FAB -> gallery -> one photo -> its result under the given request code. */
    private static void pickFromGallery(MainActivity main, int requestCode) throws Exception {
        main.findViewById(R.id.fab_animated).performClick();
        main.findViewById(R.id.fab_mini_camera).performClick();
        Intent pick = nextForResult(main, requestCode).intent;
        assertEquals("image/*", pick.getType());
        // The result carries a file uri to a newly written JPEG as its data.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("holiday.jpg"))));
        Host.idle();
        // Work the result posted, including posts delayed by up to 400 ms, has run before the
        // caller looks for the crop screen.
        idleFor(400);
    }

    /** A gallery conversion's first half: the photo is cropped and the free-conversions dialog is up. */
    private static Dialog freeConversionsDialog(MainActivity main) throws Exception {
        // Gallery pick under request code 106, then the crop; the latest dialog must be the one
        // holding slow_conversions_layout.
        pickFromGallery(main, 106);
        crop(main);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog.findViewById(R.id.slow_conversions_layout));
        return dialog;
    }

    /**
     * Depth-first search: the view itself is tested before its children, children in index order,
     * and the first TextView whose text equals the string exactly wins; null when none matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static File documents(String name, long modified) throws Exception {
        File file = new File(SoapHelper.getDocumentsStorageDir(Host.app()), name);
        // An empty file is enough; only its name and modification time matter to the list.
        new FileOutputStream(file).close();
        // The timestamp sets the date order: with 1_000_000_000_000 for apple.docx and
        // 1_100_000_000_000 for zebra.pdf, apple.docx is the older.
        file.setLastModified(modified);
        return file;
    }

    /**
     * Names come in the order ConversionDataCenter holds its items, which is the order the sort
     * tests compare.
     */
    private static List<String> rowNames(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (FileItem item : ConversionDataCenter.get(main).getFileItems()) {
            names.add(item.getFilename());
        }
        return names;
    }

    // Start

    @Test
    public void startShowsToolbarMenuHintScansTheFolderAndStartsPolling() throws Exception {
        MainActivity main = start().get();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertNotNull(main.getSupportActionBar());
        // The toolbar menu must hold exactly 9 items.
        assertEquals(9, toolbar.getMenu().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.tap_plus_info).getVisibility());
        assertFalse(mStorage.loadGetFilesFromDirectory());
        // With no package of that name installed, the first service started is NoPlayPollService;
        // this call also drains the queue for the check below.
        assertEquals(NoPlayPollService.class.getName(), startedServices().get(0));

        // Play Services on the device: the next start polls through PollService
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Installing a package with this name and versionCode 9000000 changes which poll service
        // the next start picks.
        gms.versionCode = 9000000;
        shadowOf(mApp.getPackageManager()).installPackage(gms);
        // A second, new activity; only services it starts are in the queue now.
        start();
        assertTrue(startedServices().contains(PollService.class.getName()));
    }

    // Image to Word from the gallery (and the rate dialog after a successful download)

    @Test
    public void imageToWordFromTheGalleryEndsAsADownloadedDocument() throws Exception {
        // The controller is kept so the test can cycle the same activity through its lifecycle.
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        freeConversionsDialog(main).findViewById(R.id.slow_conversions_layout).performClick();
        assertEquals(1, mStorage.loadFileItemsUploading().size());

        // Runs the upload against the conversion service started in setUp.
        Host.runStartedServices();                        // the upload
        for (int i = 0; i < 2; i++) {                     // the user comes back twice: each start polls
            controller.pause().stop().restart().resume();
            Host.runStartedServices();                    // RUNNING, then FULL -> download
        }

        // The folder held no documents, so the converted job is the only row, at index 0.
        FileItem row = mStorage.loadFileItems().get(0);
        File file = new File(row.getFileUri());
        assertEquals(4, row.getFileStatus());
        assertTrue(file.getName().endsWith(".docx"));
        assertEquals(SoapHelper.getDocumentsStorageDir(main), file.getParentFile());
        assertTrue(file.length() > 0);
        // The row's size text must equal Utils.getReadableSize of the real file length.
        assertEquals(Utils.getReadableSize(file.length()), row.getFileSize());
        assertFalse(mStorage.loadFileInProcess());

        // The last broadcast is taken as the download's notice.
        List<Intent> broadcasts = shadowOf(Host.app()).getBroadcastIntents();
        Intent notice = broadcasts.get(broadcasts.size() - 1);
        assertEquals(DownloadFileService.ACTION_SHOW_NOTIFICATION, notice.getAction());
        assertNotNull(notice.getParcelableExtra("NOTIFICATION"));
        assertNull(notice.getStringExtra("intent_status"));   // not "failed"
        // The visible screen takes the notice over and asks for a rating
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.rate_able2doc));
    }

    // Photo from the camera

    @Test
    public void photoFromTheCameraGoesThroughFileProviderAndUploads() throws Exception {
        // Without an activity for ACTION_IMAGE_CAPTURE the app would find no camera to start.
        IntentFilter camera = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.addCategory(Intent.CATEGORY_DEFAULT);
        Host.registerActivity("com.android.camera", camera);
        MainActivity main = start().get();
        main.findViewById(R.id.fab_animated).performClick();
        main.findViewById(R.id.fab_mini_gallery).performClick();

        // The camera is expected under request code 105, with an output uri from the app's file
        // provider.
        Intent capture = nextForResult(main, 105).intent;
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.cyvetix.imagetoword.fileprovider", output.getAuthority());
        // The camera saves its photo where the uri points
        writePhoto(new FileOutputStream(new File(mApp.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment())));
        // A null data intent, as from a camera that saved to EXTRA_OUTPUT, so the app must read
        // the photo from the uri it passed.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        Host.idle();
        crop(main);
        ShadowDialog.getLatestDialog().findViewById(R.id.slow_conversions_layout).performClick();

        // Only the upload runs here; nothing polls, so the status stays at 2.
        Host.runStartedServices();
        FileItem row = mStorage.loadFileItems().get(0);
        assertEquals("IMAGE_TO_WORD", row.getLocalConversionType());
        assertEquals(2, row.getFileStatus());             // uploaded, converting
        assertEquals(1, mStorage.loadFileItemsProcessing().size());
    }

    // Fast-conversions purchase

    @Test
    public void fastConversionsUploadOnlyOncePaid() throws Exception {
        MainActivity main = start().get();
        // Choosing fast conversions while IabHelper owns nothing leaves the purchase unpaid.
        freeConversionsDialog(main).findViewById(R.id.fast_conversions_layout).performClick();
        Host.idle();                                      // billing answers: cancelled, unpaid
        assertFalse(mStorage.areFastConversionsPurchased());
        assertTrue(mStorage.loadFileItems().isEmpty());
        assertNull(ConversionDataCenter.get(main).getSelectedFileItemForUpload());
        // Drains the queue, so the second half sees only services started after the purchase.
        assertFalse(startedServices().contains(UploadFileService.class.getName()));

        // The SKU now counts as owned, so the next purchase attempt succeeds.
        IabHelper.sOwnedSkus.add(MainActivity.SKU_FAST_CONVERSIONS);
        // A whole second pick and crop on the same activity, since the first job was dropped.
        freeConversionsDialog(main).findViewById(R.id.fast_conversions_layout).performClick();
        Host.idle();
        assertTrue(mStorage.areFastConversionsPurchased());
        assertEquals(1, mStorage.loadFileItemsUploading().size());
        assertTrue(startedServices().contains(UploadFileService.class.getName()));
    }

    // Rule: one conversion at a time for a free user

    @Test
    public void aFreeUserRunsOneConversionAtATime() throws Exception {
        MainActivity main = start().get();
        // The job is queued but its upload is never run, so it stays in progress for the checks
        // below.
        freeConversionsDialog(main).findViewById(R.id.slow_conversions_layout).performClick();
        View root = main.findViewById(R.id.main_activity_root);

        main.findViewById(R.id.fab_animated).performClick();
        Host.idle();
        assertNotNull(findText(root, main.getString(R.string.one_conversion_at_a_time)));
        assertEquals(View.GONE, main.findViewById(R.id.fab_mini_camera).getVisibility());
        // Clears earlier starts so the next check sees only what the upgrade tap starts.
        shadowOf(main).clearNextStartedActivities();
        findText(root, main.getString(R.string.upgrade)).performClick();
        assertEquals(PurchasesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_device_files);
        // While the job is busy, the device-files item starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());

        // The upload fails: the rule lets the next conversion start
        mService.stop();
        // Set to null so tearDown does not stop the service a second time.
        mService = null;
        // With nothing listening, the upload fails and the row ends at status 8.
        Host.runStartedServices();
        assertEquals(8, mStorage.loadFileItems().get(0).getFileStatus());
        main.findViewById(R.id.fab_animated).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fab_mini_camera).getVisibility());
    }

    // Sorting

    @Test
    public void sortByNameOrDateIsStored() throws Exception {
        documents("apple.docx", 1_000_000_000_000L);
        documents("zebra.pdf", 1_100_000_000_000L);
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        assertEquals(Arrays.asList("apple.docx", "zebra.pdf"), rowNames(main));   // by date, newest last

        // A conversion started now is the newest, while in progress and once downloaded
        freeConversionsDialog(main).findViewById(R.id.slow_conversions_layout).performClick();
        // Three cycles carry the job from upload to download; the two documents must stay first
        // throughout.
        for (int i = 0; i < 3; i++) {                     // each start sorts again and polls
            controller.pause().stop().restart().resume();
            assertEquals(Arrays.asList("apple.docx", "zebra.pdf"), rowNames(main).subList(0, 2));
            Host.runStartedServices();
        }
        controller.pause().stop().restart().resume();
        // After the fourth restart the converted row is at index 2, after the two older documents.
        FileItem converted = ConversionDataCenter.get(main).getFileItems().get(2);
        assertEquals(4, converted.getFileStatus());
        assertEquals(Arrays.asList("apple.docx", "zebra.pdf", converted.getFilename()), rowNames(main));

        shadowOf(main).clickMenuItem(R.id.action_sort);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing the name radio button only takes effect once the positive button is pressed.
        dialog.findViewById(R.id.radio_button_sort_name).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(mStorage.loadSortByDate());
        assertEquals(Arrays.asList("zebra.pdf", converted.getFilename(), "apple.docx"), rowNames(main));   // by name, A last

        // A new activity reads the stored order, so the name sort survives a fresh start.
        assertEquals(Arrays.asList("zebra.pdf", converted.getFilename(), "apple.docx"), rowNames(start().get()));
    }

    // Options menu (the purchases and supported-conversions screens: ScreensTest)

    @Test
    public void menuRestoresPurchasesMailsRatesAndRecommends() {
        MainActivity main = start().get();
        IabHelper.sOwnedSkus.add(MainActivity.SKU_ALL_CONVERSIONS);   // bought on another device
        shadowOf(main).clickMenuItem(R.id.action_restore);
        Host.idle();
        assertTrue(mStorage.areAllConversionsPurchased());
        // After restoring, the app opens PurchasesActivity.
        assertEquals(PurchasesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.action_contact);
        // The chooser wraps the actual mail intent in EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("help@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        shadowOf(main).clickMenuItem(R.id.action_rate);
        Dialog rate = ShadowDialog.getLatestDialog();
        // Two stars plus text, then the review button stores both values.
        rate.findViewById(R.id.star_two).performClick();
        ((TextView) rate.findViewById(R.id.review_edit_text)).setText("Slow on big photos");
        rate.findViewById(R.id.review_button).performClick();
        assertEquals(2, mStorage.loadReviewStars());
        assertEquals("Slow on big photos", mStorage.loadReviewDescription());
        // The rating dialog must close by itself within 3000 ms of the review.
        idleFor(3000);
        assertFalse(rate.isShowing());

        shadowOf(main).clickMenuItem(R.id.action_recommend_us);
        // As with mail, the share intent is the one inside the chooser's EXTRA_INTENT.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("http://www.vendor.example/mobileApps", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Dialogs the app raises by itself

    @Test
    public void businessExtensionIsOfferedOnceAfterAFileWasOpened() throws Exception {
        documents("letter.docx", 1_000_000_000_000L);
        // Owning fast conversions makes the all-conversions offer the one the next start raises.
        IabHelper.sOwnedSkus.add(MainActivity.SKU_FAST_CONVERSIONS);
        MainActivity main = start().get();
        android.support.v7.widget.RecyclerView list = main.findViewById(R.id.main_activity_recycler_view);
        // The list only creates child views once measured and laid out; without this getChildAt(0)
        // is null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        // Opening the document starts an activity for result under request code 102.
        assertEquals(102, shadowOf(main).getNextStartedActivityForResult().requestCode);

        // A new activity stands for the app's next opening, and the offer dialog appears there.
        main = start().get();                             // the next time the app opens
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.all_conversinos_pack_offer).performClick();
        assertEquals(PurchasesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(offer.isShowing());

        start();
        // A third start raises no new dialog, so the latest one is still the same offer instance.
        assertEquals(offer, ShadowDialog.getLatestDialog());
    }

    @Test
    public void slowConversionNoticeAndNetworkDialogDuringAConversion() throws Exception {
        // Owning all conversions makes the pub_to_pdf_conversion choice reachable after the pick
        // under request code 101.
        IabHelper.sOwnedSkus.add(MainActivity.SKU_ALL_CONVERSIONS);
        MainActivity main = start().get();
        pickFromGallery(main, 101);
        ShadowDialog.getLatestDialog().findViewById(R.id.pub_to_pdf_conversion).performClick();
        crop(main);
        // The queued job carries conversion type "2PDF".
        assertEquals("2PDF", mStorage.loadFileItemsUploading().get(0).getConversionType());

        // The purchase is refunded; restoring finds nothing, so the PDF job runs as a slow one
        IabHelper.sOwnedSkus.clear();
        shadowOf(main).clickMenuItem(R.id.action_restore);
        Host.idle();
        assertFalse(mStorage.areAllConversionsPurchased());
        ShadowChoreographer.setPaused(true);              // the notice animates for ever: frames follow the clock
        // Running the upload after the refund raises the notice dialog that holds circular_shape1.
        Host.runStartedServices();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(notice.findViewById(R.id.circular_shape1));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowChoreographer.setPaused(false);

        // Offline when the alarm polls: the screen raises the network dialog
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Exactly one alarm is set; firing it runs its service once, while there is no active
        // network.
        assertEquals(1, Host.runAlarms());
        // 100 ms of looper time lets the screen raise the network dialog.
        idleFor(100);
        AlertDialog network = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(network.getWindow().getDecorView(), main.getString(R.string.network_connection_dialog_text)));
        // The flag is set while the network dialog is up and cleared again by its positive button.
        assertTrue(mStorage.loadNetworkNotificationShown());
        network.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(mStorage.loadNetworkNotificationShown());
    }
}
