/*
 * Tests the app's background transfer paths under Robolectric against a conversion service that
 * setUp starts locally. The paths covered are the poll alarm and PollService, the scheduled job,
 * the upload and download services, their notifications and a row's progress text. Each test
 * builds MainActivity and starts a conversion, then drives the queued services and job passes by
 * hand. It reads results back through PersistantStorage, whose status codes are the ones
 * Utils.getStringStatus names, for example 4 for done and 5 for failed. The server, an optional
 * acting service and the ConversionDataCenter singleton are the state shared across steps, and
 * tearDown stops or clears all three.
 */
package com.cyvetix.imagetoword;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import conversionservice.ConversionService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The services' background runs, their notifications and their progress.
 * The app's classes read the host's clock, so a test can let hours pass.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cyvetix.imagetoword")
public class BackgroundJobsTest {

    private ConversionService mServer;
    /**
     * Set by convert, convertTwo or a test that builds the activity itself. closeScreen needs it
     * to be set already.
     */
    private ActivityController<MainActivity> mController;
    /**
     * Only the swipe and cancel tests set this; tearDown stops it when present.
     */
    private HttpServer mActingService;

    @Before
    public void setUp() throws Exception {
        mServer = Host.startConversionService();
        Host.grantStorage();
        Host.registerPicker();
        // the job's AsyncTask runs where the host runs the job
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        mServer.stop();
        if (mActingService != null) {
            mActingService.stop(0);
        }
        // Clearing the singleton means the next test's activity starts without the previous test's
        // items or view holders.
        ConversionDataCenter.setInstance(null);
    }

    /** Opens the app and starts a photo's conversion; the upload service has run. */
    private void convert() throws Exception {
        // setup() takes the activity through create, start and resume. The idle and
        // started-service runs then drain whatever that start queued, before any conversion
        // begins.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        Host.runStartedServices();
        FileActionsJobsTest.convertPhoto(mController.get());
        // After this the upload service has run once, so callers only drive the poll and download
        // steps.
        FileActionsJobsTest.runNext(UploadFileService.class);
    }

    /** A subscriber (test code sets it) picks two photos at once (request 101): both wait for the upload. */
    private void convertTwo() throws Exception {
        // commit writes synchronously, so the activity built next already reads the user as a
        // subscriber.
        Host.app().getSharedPreferences("persistant_storage", Context.MODE_PRIVATE).edit().putBoolean("subscribed", true).commit();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        Host.runStartedServices();
        MainActivity activity = mController.get();
        activity.findViewById(R.id.fab_animated).performClick();
        activity.findViewById(R.id.fab_mini_camera).performClick();
        // The picker was started for a result, and its intent is needed to deliver the answer to
        // it.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        File photo = FileActionsJobsTest.photo();
        File other = Files.copy(photo.toPath(), new File(photo.getParent(), "IMG_2.jpg").toPath()).toFile();
        Intent picked = new Intent();
        // A multi-pick result arrives as a two-item ClipData: the original photo first, then its
        // copy named IMG_2.jpg in the same folder.
        picked.setClipData(ClipData.newRawUri("", Uri.fromFile(photo)));
        picked.getClipData().addItem(new ClipData.Item(Uri.fromFile(other)));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.slow_conversions_layout).performClick();
        Host.idle();
        assertEquals(2, stored().loadFileItemsUploading().size());
    }

    /** Both photos uploaded and converted: the two results wait for the download; answers its start. */
    private Intent twoResultsToDownload() throws Exception {
        convertTwo();
        Host.runStartedServices();
        // Two passes of the scheduled job; the assert below checks that both results then wait for
        // the download.
        runScheduledJob();
        runScheduledJob();
        assertEquals(2, stored().loadFileItemsDownloading().size());
        // The download service's start that those passes queued; callers run it themselves.
        return shadowOf(Host.app()).getNextStartedService();
    }

    private void closeScreen() {
        mController.pause().stop();
    }

    private static PersistantStorage stored() {
        return new PersistantStorage(Host.app());
    }

    private static FileItem row() {
        return stored().loadFileItems().get(0);
    }

    /** Runs the job that the app scheduled, as JobScheduler would; answers whether it asked to run again. */
    private static boolean runScheduledJob() throws Exception {
        JobScheduler scheduler = (JobScheduler) Host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The app schedules its work under job id 1, and the assert checks that this job targets
        // NoPlayPollJobService.
        JobInfo job = scheduler.getPendingJob(1);
        assertEquals(NoPlayPollJobService.class.getName(), job.getService().getClassName());
        NoPlayPollJobService service = Robolectric.buildService(NoPlayPollJobService.class).create().get();
        // JobParameters has no public constructor, so the declared one with the most parameters is
        // picked and called through reflection.
        Constructor<?> constructor = Collections.max(Arrays.asList(JobParameters.class.getDeclaredConstructors()),
                Comparator.comparingInt(Constructor::getParameterCount));
        Object[] args = new Object[constructor.getParameterTypes().length];
        for (int i = 0; i < args.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            // Int parameters get the job's id, boolean ones get false, and all others get null;
            // this is enough for the service to read its id.
            args[i] = type == int.class ? (Object) job.getId() : type == boolean.class ? (Object) false : null;
        }
        constructor.setAccessible(true);
        // true means the job continues asynchronously. With the AsyncTask executor made
        // synchronous, Host.idle then lets the whole pass finish.
        assertTrue(service.onStartJob((JobParameters) constructor.newInstance(args)));
        Host.idle();
        // The shadow records whether jobFinished asked for a reschedule.
        return shadowOf(service).getIsRescheduleNeeded();
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void pollServiceDownloadsTheResultWhereGooglePlayServicesAreRecorded() throws Exception {
        PackageInfo play = new PackageInfo();
        play.packageName = "com.google.android.gms";
        play.versionCode = 9000000;
        // With this package record installed, the test follows the alarm and PollService path
        // rather than the scheduled job.
        shadowOf(Host.app().getPackageManager()).installPackage(play);
        convert();

        // the stuck-conversion alarm polls once and is cancelled; the app's next start polls again
        assertEquals(1, Host.runAlarms());
        // One alarm poll leaves the row in status 2, which is still converting.
        assertEquals(2, row().getFileStatus());
        // Stopping and then restarting the activity reaches the start that queues the next
        // PollService.
        mController.pause().stop().restart().resume();
        FileActionsJobsTest.runNext(PollService.class);
        assertEquals(3, row().getFileStatus());
        FileActionsJobsTest.runNext(DownloadFileService.class);

        assertEquals(4, row().getFileStatus());
        assertTrue(row().getFilename().endsWith(".docx"));
        assertTrue(new File(SoapHelper.getDocumentsStorageDir(Host.app()), row().getFilename()).isFile());
    }

    @Test
    public void scheduledJobDownloadsAndTheReceiverShowsTheSuccessNotification() throws Exception {
        convert();
        // Pausing and stopping the activity means the job pass and the notification run with no
        // screen in front.
        closeScreen();

        // still converting: the pass ends and asks to run again
        assertTrue(runScheduledJob());
        assertEquals(2, row().getFileStatus());
        // This pass's result is not checked; it leads to the download service being started, which
        // runNext then runs.
        runScheduledJob();
        FileActionsJobsTest.runNext(DownloadFileService.class);

        assertEquals(4, row().getFileStatus());
        assertEquals(1, notifications().size());
        // The title is the app name and the completion text joined by one space.
        assertEquals(Host.app().getString(R.string.app_name) + " " + Host.app().getString(R.string.conversion_complete_l),
                title(notifications().get(0)));
    }

    @Test
    public void failedConversionGetsStatus5AndAFailureNotification() throws Exception {
        convert();
        closeScreen();
        // the service loses the job: it answers FAILED
        mServer.stop();
        // A fresh service instance knows nothing of the earlier job, which is what makes the
        // conversion fail.
        mServer = Host.startConversionService();

        runScheduledJob();

        assertEquals(5, row().getFileStatus());
        assertEquals(1, notifications().size());
        assertEquals(Host.app().getString(R.string.app_name) + " " + Host.app().getString(R.string.conversion_failed),
                title(notifications().get(0)));
        // A failure must also empty the processing list and clear the in-process flag.
        assertTrue(stored().loadFileItemsProcessing().isEmpty());
        assertFalse(stored().loadFileInProcess());
    }

    @Test
    public void conversionRunningPastItsLimitFailsForFreeAndPayingUsers() throws Exception {
        convert();
        // The clock moves by the free user's limit read as minutes. Because the app reads the host
        // clock, the next pass sees the conversion as having run that long.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(NoPlayPollJobService.CONVERSION_STUCK_CHECK_TIME_FREE_USER));
        runScheduledJob();
        assertEquals(5, row().getFileStatus());

        // a paying user's conversion is stuck sooner
        FileActionsJobsTest.convertPhoto(mController.get());
        // The subscribed flag is set after the second conversion is started but before its upload
        // runs.
        Host.app().getSharedPreferences("persistant_storage", Context.MODE_PRIVATE).edit().putBoolean("subscribed", true).commit();
        FileActionsJobsTest.runNext(UploadFileService.class);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(NoPlayPollJobService.CONVERSION_STUCK_CHECK_TIME_PAYING_USER));
        runScheduledJob();
        List<FileItem> rows = stored().loadFileItems();
        // The second stored row belongs to the paying user's conversion.
        assertEquals(5, rows.get(1).getFileStatus());
        assertTrue(stored().loadFileItemsProcessing().isEmpty());
    }

    @Test
    public void noNetworkWhilePollingGivesOneNotice() throws Exception {
        convert();
        closeScreen();
        // Going offline after the screen is closed means both passes below run with no connection.
        FileActionsJobsTest.setOnline(false);

        // Both offline passes ask to be rescheduled, yet only one notification is recorded, and
        // the row stays in status 2.
        assertTrue(runScheduledJob());
        assertTrue(runScheduledJob());

        assertEquals(2, row().getFileStatus());
        assertEquals(1, notifications().size());
        assertEquals(Host.app().getString(R.string.connection_required), title(notifications().get(0)));
    }

    @Test
    public void swipingTheAppAwayFailsTheUploadInFlight() throws Exception {
        convertTwo();
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        // The instance is built first so that the swipe callback below can call onTaskRemoved on
        // the same object that runs.
        UploadFileService upload = Robolectric.buildIntentService(UploadFileService.class, intent).create().get();
        // the user swipes the app away while the second photo uploads
        mServer.stop();
        // The empty first runnable and the swipe second one are handed to Host.serviceActingOn, so
        // the swipe happens during the transfer.
        mActingService = Host.serviceActingOn(() -> { }, () -> upload.onTaskRemoved(null));
        Host.runService(upload, intent);

        List<FileItem> rows = stored().loadFileItems();
        assertEquals(2, rows.get(0).getFileStatus());
        // The first photo reached converting (2), and the one in flight got 8, the upload-failed
        // status.
        assertEquals(8, rows.get(1).getFileStatus());
    }

    @Test
    public void swipingTheAppAwayFailsTheDownloadInFlightAndTakesItOffTheQueue() throws Exception {
        Intent intent = twoResultsToDownload();
        DownloadFileService download = Robolectric.buildIntentService(DownloadFileService.class, intent).create().get();
        // Collects the download queue right after the swipe; the assert requires it to be empty by
        // then.
        List<FileItem> queuedAtSwipe = new ArrayList<>();
        // the user swipes the app away while the second result downloads
        mServer.stop();
        mActingService = Host.serviceActingOn(() -> { }, () -> {
            download.onTaskRemoved(null);
            // what the killed process leaves for its redelivered start
            queuedAtSwipe.addAll(stored().loadFileItemsDownloading());
        });
        Host.runService(download, intent);

        List<FileItem> rows = stored().loadFileItems();
        assertEquals(4, rows.get(0).getFileStatus());
        // The first result finished (4), and the one in flight got 9, the download-failed status.
        assertEquals(9, rows.get(1).getFileStatus());
        assertTrue(queuedAtSwipe.isEmpty());
    }

    @Test
    public void afterACancelledDownloadTheNextFailsWhenTheConnectionDrops() throws Exception {
        Intent intent = twoResultsToDownload();
        // the user cancels the first download; the connection drops while the service fetches it
        FileItem first = Utils.findFileItemByJobIdInArray(stored().loadFileItems().get(0).getJobID(),
                ConversionDataCenter.get(Host.app()).getFileItems());
        // The live item from ConversionDataCenter is needed because only live items hold a view
        // holder; copies from storage do not. A long click on its row opens the action dialog.
        first.getmHolder().itemView.performLongClick();
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.action_cancel).performClick();
        Host.idle();
        mServer.stop();
        // The acting service takes the device offline while the download service fetches.
        mActingService = Host.serviceActingOn(() -> FileActionsJobsTest.setOnline(false));
        Host.runService(intent);

        // The second result fails with 9, and the in-process flag must end up cleared.
        assertEquals(9, stored().loadFileItems().get(1).getFileStatus());
        assertFalse(stored().loadFileInProcess());
    }

    /**
     * Runs a started service without idling, then hands the queued broadcasts to the screen one
     * at a time, drawing the list after each as the screen would; collects the row's progress
     * texts. (The row's status is already the final one by then, so the text may be hidden.)
     */
    private static Set<String> progressShown(MainActivity activity, Class<?> type) throws Exception {
        // Checks that the next queued start belongs to the expected service before running it.
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Host.runService(Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().get(), intent);

        RecyclerView list = activity.findViewById(R.id.main_activity_recycler_view);
        Set<String> shown = new LinkedHashSet<>();
        // Runs one main-looper task at a time. After each task the list is measured and laid out
        // at its current size, so the row rebinds without a real frame.
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            // Position 0 can have no holder when nothing is laid out yet, and such steps are
            // skipped.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
            if (holder != null) {
                shown.add(((TextView) holder.itemView.findViewById(R.id.progress_bar_text)).getText().toString());
            }
        }
        return shown;
    }

    private static void assertPercentages(Set<String> shown) {
        boolean between = false;
        for (String text : shown) {
            // Matches 1% to 99% with no leading zero; for example, "42%" matches, while "0%" and
            // "100%" do not.
            between |= text.matches("[1-9][0-9]?%");
        }
        // On failure the message shows every text that was collected.
        assertTrue(shown.toString(), between && shown.contains("100%"));
    }

    @Test
    public void uploadAndDownloadPercentagesReachTheRow() throws Exception {
        // Same start as convert, except the upload is left queued for progressShown to run.
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        Host.runStartedServices();
        FileActionsJobsTest.convertPhoto(mController.get());

        Set<String> upload = progressShown(mController.get(), UploadFileService.class);
        assertPercentages(upload);

        // Two job passes bring the result to the download queue, as in twoResultsToDownload.
        runScheduledJob();
        runScheduledJob();
        Set<String> download = progressShown(mController.get(), DownloadFileService.class);
        assertPercentages(download);
        assertEquals(4, row().getFileStatus());
    }
}
