/*
 * Polls a conversion server for files still in the processing stage and moves each one on.
 * onStartJob hands its JobParameters to a PollTask, which loads the processing list from
 * PersistantStorage, asks SoapHelper to check it, and then handles each item. An item is dropped,
 * marked failed with a notification, left for the next run, or renamed and handed to
 * DownloadFileService. Notifications are not posted here but sent as ordered broadcasts guarded by
 * PERM_PRIVATE. Each path through the task ends in jobFinished, which asks for a reschedule while
 * items remain in processing or the network is down.
 */
package com.cyvetix.imagetoword;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * JobService and JobScheduler exist only from Lollipop, so the annotation marks the whole class as
 * needing that API level.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NoPlayPollJobService extends JobService {
    /**
     * Permission passed with every broadcast sent here: both notification broadcasts and the UI
     * refresh, so only receivers that hold it get them.
     */
    public static final String PERM_PRIVATE = "com.cyvetix.imagetoword.PRIVATE";
    /**
     * Broadcast action for per-item failure notifications; the intent carries REQUEST_CODE,
     * NOTIFICATION and an intent_status extra.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.cyvetix.imagetoword.ACTION_SHOW_NOTIFICATION";
    public static final String ACTION_REFRESH_UI = "com.cyvetix.imagetoword.ACTION_REFRESH_UI";
    /**
     * Broadcast action for the connection-required notification, sent at most once while the
     * stored shown flag is set.
     */
    public static final String ACTION_SHOW_NETWORK_NOTIFICATION = "com.cyvetix.imagetoword.ACTION_SHOW_NETWORK_NOTIFICATION";
    /**
     * Fixed request code sent with the network notification; per-item notifications instead pass
     * the item's index in the processing list.
     */
    private static final int NETWORK_NOTIFICATION_REQUEST_CODE = 11;
    /**
     * Minutes a RUNNING conversion may last for a subscribed user before it is failed as stuck.
     * For example, a start 61 minutes ago already meets it, because the check is greater-or-equal.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_PAYING_USER = 61;
    /**
     * Minutes a RUNNING conversion may last for a user who is not subscribed, compared the same
     * way as the paying limit.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_FREE_USER = 179;
    private static final String TAG = "ConversionApp";
    /**
     * Task of the latest start; a new one is created on each onStartJob.
     */
    PollTask mPollTask;


    /**
     * Returning true tells the system the work goes on on another thread. The job stays active
     * until PollTask calls jobFinished; with false the job would be treated as done at once.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        mPollTask = new PollTask();
        mPollTask.execute(params);
        return true;
    }

    /**
     * Called by the system if the job must stop before jobFinished is reached, for example when
     * its constraints no longer hold.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        // The job is not rescheduled when stopped
        return false;
    }

    /**
     * Wraps a built notification in an ordered broadcast instead of posting it, so a receiver
     * holding PERM_PRIVATE posts it. Receivers of an ordered broadcast run one at a time and pass
     * a result code down the chain, starting here at RESULT_OK. The request code travels with it
     * as REQUEST_CODE.
     */
    void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        // Each caller in this class sends a failure notification, so the status is always failed.
        i.putExtra("intent_status", "failed");
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Same ordered-broadcast scheme as showBackgroundNotification, under its own action and
     * without the intent_status extra, so a receiver can treat the network notice apart from
     * conversion failures.
     */
    void showNetworkNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NETWORK_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Runs the polling off the main thread, since it makes a network call and reads and writes
     * storage. It takes the job's parameters so it can call jobFinished itself when done.
     */
    private class PollTask extends AsyncTask<JobParameters, Void, Void> {

        @Override
        protected Void doInBackground(JobParameters... params) {

            // onStartJob passes exactly one JobParameters, so only the first element is read.
            JobParameters jobParameters = params[0];

            // Fabric is set up here, before the Crashlytics log and the Answers events below that
            // depend on it.
            Fabric.with(NoPlayPollJobService.this, new Crashlytics());
            Crashlytics.log("NoPlayPollJobService started");

            PersistantStorage persistantStorage = new PersistantStorage(NoPlayPollJobService.this);
            SoapHelper soapHelper = new SoapHelper(NoPlayPollJobService.this);
            // The loop walks this list by index while removals go through persistantStorage. The
            // final jobFinished reloads the processing list to see what is left.
            ArrayList<FileItem> fileItemsProcessingOriginal = persistantStorage.loadFileItemsProcessing();

            // With nothing in processing there is nothing to poll, and the job ends without a
            // reschedule.
            if (fileItemsProcessingOriginal.size() > 0) {
                // Without a connection the server is not called; the else branch shows the
                // one-time network notice and asks for a retry.
                if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {
                    // The loop below branches on each item's getConversionStatus, so it sees the
                    // statuses present after this call.
                    int actualResult = soapHelper.checkMobileStatutes(fileItemsProcessingOriginal);

                    // Items are only acted on when the result equals the list size. On any other
                    // result the whole pass is skipped, and the job runs again after its backoff.
                    if (fileItemsProcessingOriginal.size() == actualResult) {
                        //remove item which should not be in fileItemsProcessing
                        for (int i = 0; i < fileItemsProcessingOriginal.size(); i++) {
                            // The stored file items are reloaded for every processing item,
                            // because earlier passes of this loop may already have updated them.
                            ArrayList<FileItem> fileItems = persistantStorage.loadFileItems();
                            boolean remove = false;
                            boolean inFileItems = false;
                            // Matching is by job ID. A processing entry is dropped if its stored
                            // item has status 7, or if no stored item has its ID (inFileItems
                            // stays false).
                            for (int y = 0; y < fileItems.size(); y++) {
                                if (fileItemsProcessingOriginal.get(i).getJobID().equals(fileItems.get(y).getJobID())) {
                                    inFileItems = true;
                                    if (fileItems.get(y).getFileStatus() == 7) {
                                        remove = true;
                                    }
                                }
                            }
                            if (!inFileItems) {
                                remove = true;
                            }
                            //remove elements
                            if (remove) {
                                persistantStorage.deleteFileItemProcessing(fileItemsProcessingOriginal.get(i));
                            } else {

                                // The conversion status picks the branch: RUNNING is checked for
                                // being stuck, FULL or TRIAL is a success, and FAILED is a
                                // failure. Any other value leaves the item untouched until the
                                // next run.
                                if (fileItemsProcessingOriginal.get(i).getConversionStatus().equals("RUNNING")) {
                                    long timeRunning = System.currentTimeMillis() - fileItemsProcessingOriginal.get(i).getConversionStartedAt();
                                    // Integer division turns milliseconds into whole minutes,
                                    // rounding down. For example, 3,700,000 ms gives 3,700 s and
                                    // then 61 minutes, which reaches the paying-user limit but not
                                    // the free one.
                                    timeRunning = timeRunning / 1000 / 60;

                                    // Users who are not subscribed get the longer 179-minute
                                    // limit. The block for subscribers reads the subscription flag
                                    // again on its own.
                                    if (!persistantStorage.loadSubscribed()) {
                                        if (timeRunning >= CONVERSION_STUCK_CHECK_TIME_FREE_USER) {
                                            // Request code 0 with FLAG_UPDATE_CURRENT makes every
                                            // notification here share one PendingIntent to
                                            // MainActivity; each new one replaces the extras of
                                            // the last.
                                            PendingIntent notificationPendingIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0,
                                                    new Intent(NoPlayPollJobService.this, MainActivity.class),
                                                    PendingIntent.FLAG_UPDATE_CURRENT);
                                            Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                    .setDefaults(Notification.DEFAULT_SOUND |
                                                            Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                    .setSmallIcon(R.drawable.notification_icon)
                                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                    .setContentText(fileItemsProcessingOriginal.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                    .setContentIntent(notificationPendingIntent)
                                                    .setAutoCancel(true)
                                                    .build();
                                            // The item's index in the processing list is sent as
                                            // the request code.
                                            showBackgroundNotification(i, notification);

                                            // Failure handling keeps this order: set status 5,
                                            // remove the item from processing, write the changed
                                            // item back to the file list, then clear the
                                            // file-in-process flag.
                                            fileItemsProcessingOriginal.get(i).setFileStatus(5);
                                            persistantStorage.deleteFileItemProcessing(fileItemsProcessingOriginal.get(i));
                                            persistantStorage.updateFileItem(fileItemsProcessingOriginal.get(i));
                                            persistantStorage.storeFileInProcess(false);

                                            // Stuck conversions are logged as a failed conversion,
                                            // with a second event that counts the user as paying
                                            // or free.
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Output", "Fail")
                                                    .putCustomAttribute("Failure reason", "Conversion stuck"));
                                            if (persistantStorage.loadSubscribed()) {
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Paying"));

                                            } else {
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Free"));
                                            }
                                        }
                                    }

                                    // Subscribed users use the 61-minute limit. Apart from the
                                    // threshold, the handling matches the free-user block above.
                                    if (persistantStorage.loadSubscribed()) {
                                        if (timeRunning >= CONVERSION_STUCK_CHECK_TIME_PAYING_USER) {
                                            PendingIntent notificationPendingIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0,
                                                    new Intent(NoPlayPollJobService.this, MainActivity.class),
                                                    PendingIntent.FLAG_UPDATE_CURRENT);
                                            Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                    .setDefaults(Notification.DEFAULT_SOUND |
                                                            Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                    .setSmallIcon(R.drawable.notification_icon)
                                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                    .setContentText(fileItemsProcessingOriginal.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                    .setContentIntent(notificationPendingIntent)
                                                    .setAutoCancel(true)
                                                    .build();
                                            showBackgroundNotification(i, notification);

                                            fileItemsProcessingOriginal.get(i).setFileStatus(5);
                                            persistantStorage.deleteFileItemProcessing(fileItemsProcessingOriginal.get(i));
                                            persistantStorage.updateFileItem(fileItemsProcessingOriginal.get(i));
                                            persistantStorage.storeFileInProcess(false);

                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Output", "Fail")
                                                    .putCustomAttribute("Failure reason", "Conversion stuck"));
                                            if (persistantStorage.loadSubscribed()) {
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Paying"));

                                            } else {
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Users", "Free"));
                                            }
                                        }
                                    }
                                } else if (fileItemsProcessingOriginal.get(i).getConversionStatus().equals("FULL") ||
                                        fileItemsProcessingOriginal.get(i).getConversionStatus().equals("TRIAL")) {
                                    // The server's success is logged before the storage checks, so
                                    // it is counted even when the file then fails locally.
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Server output", "Success"));

                                    // From Marshmallow, write access to external storage is a
                                    // runtime permission and must be checked here. Older versions
                                    // take the else branch, which runs the same
                                    // rename-and-download steps without the check.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Marshmallow+
                                        if (ContextCompat.checkSelfPermission(NoPlayPollJobService.this,
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                                PackageManager.PERMISSION_GRANTED) {

                                            // doInBackground runs on a worker thread, and a Toast
                                            // must be shown from the main looper, so it is posted
                                            // through a Handler.
                                            Handler handler = new Handler(getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(NoPlayPollJobService.this, getString(R.string.permission_denied),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });

                                            // Without the permission the converted file cannot be
                                            // saved, so the item is failed with the same steps as
                                            // a stuck conversion and logged with reason Storage
                                            // permission.
                                            PendingIntent notificationPendingIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0,
                                                    new Intent(NoPlayPollJobService.this, MainActivity.class),
                                                    PendingIntent.FLAG_UPDATE_CURRENT);
                                            Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                    .setDefaults(Notification.DEFAULT_SOUND |
                                                            Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                    .setSmallIcon(R.drawable.notification_icon)
                                                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.failed_to_convert))
                                                    .setContentText(fileItemsProcessingOriginal.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                    .setContentIntent(notificationPendingIntent)
                                                    .setAutoCancel(true)
                                                    .build();
                                            showBackgroundNotification(i, notification);

                                            fileItemsProcessingOriginal.get(i).setFileStatus(5);
                                            persistantStorage.deleteFileItemProcessing(fileItemsProcessingOriginal.get(i));
                                            persistantStorage.updateFileItem(fileItemsProcessingOriginal.get(i));
                                            persistantStorage.storeFileInProcess(false);
                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Output", "Fail")
                                                    .putCustomAttribute("Failure reason", "Storage permission"));

                                        } else {
                                            // The filename must contain a dot; the part before the
                                            // last one is kept. For example, scan.jpg becomes
                                            // scan, and SoapHelper's output extension for the item
                                            // is then appended.
                                            String nameWithoutExtension = fileItemsProcessingOriginal.get(i).getFilename()
                                                    .substring(0, fileItemsProcessingOriginal.get(i).getFilename()
                                                            .lastIndexOf('.'));
                                            // A null result is treated as storage being
                                            // unavailable. Otherwise the returned name replaces
                                            // the item's filename, so the download is saved under
                                            // a name that checkForNameCollision has checked
                                            // against existing files.
                                            String uniqueFilename = Utils.checkForNameCollision(nameWithoutExtension +
                                                            SoapHelper.getOutputExtenstion(fileItemsProcessingOriginal.get(i)),
                                                    fileItemsProcessingOriginal.get(i), NoPlayPollJobService.this);

                                            if (uniqueFilename != null) {

                                                fileItemsProcessingOriginal.get(i).setFilename(uniqueFilename);
                                                fileItemsProcessingOriginal.get(i).setUrl(fileItemsProcessingOriginal.get(i).getUrl());
                                                // Status 3 is set before the item is written back
                                                // and moved to the downloading store.
                                                fileItemsProcessingOriginal.get(i).setFileStatus(3);

                                                long doneConversionTime = System.currentTimeMillis();
                                                // Conversion time is measured from the start time of
                                                // the stored file item, in whole seconds. For
                                                // example, a start 90,500 ms earlier gives 90.
                                                FileItem fileItemTmp =
                                                        Utils.findFileItemByJobIdInArray(fileItemsProcessingOriginal.get(i).getJobID(),
                                                                persistantStorage.loadFileItems());
                                                if (fileItemTmp != null) {
                                                    long conversionTime = (doneConversionTime - fileItemTmp.getConversionStartedAt()) / 1000;
                                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                            .putCustomAttribute("Conversion time", conversionTime));
                                                    // The download start is stamped only when the stored
                                                    // item is found, together with the timing event.
                                                    fileItemsProcessingOriginal.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                                }

                                                // The stored item is updated, removed from
                                                // processing and inserted into downloading before
                                                // DownloadFileService is started. The service is
                                                // therefore started only after the item has been
                                                // moved.
                                                persistantStorage.updateFileItem(fileItemsProcessingOriginal.get(i));
                                                persistantStorage.deleteFileItemProcessing(fileItemsProcessingOriginal.get(i));
                                                persistantStorage.insertFileItemDownloading(fileItemsProcessingOriginal.get(i));
                                                Crashlytics.log("PollService converted file:" +
                                                        fileItemsProcessingOriginal.get(i).getFilename());
                                                // Asks any open screen holding PERM_PRIVATE to
                                                // reload its lists, now that the item has changed
                                                // stage.
                                                sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                                startService(DownloadFileService.newIntent(NoPlayPollJobService.this));

                                            } else {
                                                // No usable output name: a Toast and a notification
                                                // tell the user, and the item is failed with reason
                                                // Storage not available.
                                                Handler handler = new Handler(getMainLooper());
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(NoPlayPollJobService.this, getString(R.string.storage_not_available),
                                                                Toast.LENGTH_LONG).show();
                                                    }
                                                });

                                                PendingIntent notificationPendingIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0,
                                                        new Intent(NoPlayPollJobService.this, MainActivity.class),
                                                        PendingIntent.FLAG_UPDATE_CURRENT);
                                                Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                        .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                        .setDefaults(Notification.DEFAULT_SOUND |
                                                                Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                        .setSmallIcon(R.drawable.notification_icon)
                                                        .setContentTitle(getString(R.string.storage_not_available))
                                                        .setContentText(fileItemsProcessingOriginal.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                        .setContentIntent(notificationPendingIntent)
                                                        .setAutoCancel(true)
                                                        .build();
                                                showBackgroundNotification(i, notification);

                                                fileItemsProcessingOriginal.get(i).setFileStatus(5);
                                                persistantStorage.deleteFileItemProcessing(fileItemsProcessingOriginal.get(i));
                                                persistantStorage.updateFileItem(fileItemsProcessingOriginal.get(i));
                                                persistantStorage.storeFileInProcess(false);
                                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                        .putCustomAttribute("Output", "Fail")
                                                        .putCustomAttribute("Failure reason", "Storage not available"));
                                            }
                                        }
                                    } else {
                                        // Pre-Marshmallow path: the same collision check and move
                                        // to downloading, with no runtime permission check.
                                        String nameWithoutExtension = fileItemsProcessingOriginal.get(i).getFilename()
                                                .substring(0, fileItemsProcessingOriginal.get(i).getFilename()
                                                        .lastIndexOf('.'));
                                        String uniqueFilename = Utils.checkForNameCollision(nameWithoutExtension +
                                                        SoapHelper.getOutputExtenstion(fileItemsProcessingOriginal.get(i)),
                                                fileItemsProcessingOriginal.get(i), NoPlayPollJobService.this);


                                        if (uniqueFilename != null) {
                                            // As in the Marshmallow branch, the checked name
                                            // replaces the original filename before the item is
                                            // stored.
                                            fileItemsProcessingOriginal.get(i).setFilename(uniqueFilename);
                                            fileItemsProcessingOriginal.get(i).setUrl(fileItemsProcessingOriginal.get(i).getUrl());
                                            fileItemsProcessingOriginal.get(i).setFileStatus(3);

                                            long doneConversionTime = System.currentTimeMillis();
                                            FileItem fileItemTmp =
                                                    Utils.findFileItemByJobIdInArray(fileItemsProcessingOriginal.get(i).getJobID(),
                                                            persistantStorage.loadFileItems());
                                            if (fileItemTmp != null) {
                                                long conversionTime = (doneConversionTime - fileItemTmp.getConversionStartedAt()) / 1000;
                                                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                        .putCustomAttribute("Conversion time", conversionTime));
                                                fileItemsProcessingOriginal.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                            }

                                            // Same order as above: update the file item, remove it
                                            // from processing and add it to downloading, then
                                            // start DownloadFileService.
                                            persistantStorage.updateFileItem(fileItemsProcessingOriginal.get(i));
                                            persistantStorage.deleteFileItemProcessing(fileItemsProcessingOriginal.get(i));
                                            persistantStorage.insertFileItemDownloading(fileItemsProcessingOriginal.get(i));
                                            Crashlytics.log("PollService converted file:" +
                                                    fileItemsProcessingOriginal.get(i).getFilename());
                                            sendBroadcast(new Intent(ACTION_REFRESH_UI), PERM_PRIVATE);
                                            startService(DownloadFileService.newIntent(NoPlayPollJobService.this));
                                        } else {
                                            // The collision check returned null, so the item fails
                                            // as in the Marshmallow branch, with a Toast posted to
                                            // the main thread.
                                            Handler handler = new Handler(getMainLooper());
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(NoPlayPollJobService.this, getString(R.string.storage_not_available),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            });

                                            PendingIntent notificationPendingIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0,
                                                    new Intent(NoPlayPollJobService.this, MainActivity.class),
                                                    PendingIntent.FLAG_UPDATE_CURRENT);
                                            Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                                    .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                                    .setDefaults(Notification.DEFAULT_SOUND |
                                                            Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                    .setSmallIcon(R.drawable.notification_icon)
                                                    .setContentTitle(getString(R.string.storage_not_available))
                                                    .setContentText(fileItemsProcessingOriginal.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                    .setContentIntent(notificationPendingIntent)
                                                    .setAutoCancel(true)
                                                    .build();
                                            showBackgroundNotification(i, notification);

                                            fileItemsProcessingOriginal.get(i).setFileStatus(5);
                                            persistantStorage.deleteFileItemProcessing(fileItemsProcessingOriginal.get(i));
                                            persistantStorage.updateFileItem(fileItemsProcessingOriginal.get(i));
                                            persistantStorage.storeFileInProcess(false);

                                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                    .putCustomAttribute("Output", "Fail")
                                                    .putCustomAttribute("Failure reason", "Storage not available"));
                                        }
                                    }
                                    //END Marsh check
                                } else if (fileItemsProcessingOriginal.get(i).getConversionStatus().equals("FAILED")) {
                                    // The server reported the conversion as failed: the user is
                                    // notified and the item leaves processing with status 5.
                                    PendingIntent notificationPendingIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0,
                                            new Intent(NoPlayPollJobService.this, MainActivity.class),
                                            PendingIntent.FLAG_UPDATE_CURRENT);
                                    Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                            .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND |
                                                    Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)
                                            .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed))
                                            .setContentText(fileItemsProcessingOriginal.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(notificationPendingIntent)
                                            .setAutoCancel(true)
                                            .build();
                                    showBackgroundNotification(i, notification);

                                    fileItemsProcessingOriginal.get(i).setFileStatus(5);
                                    persistantStorage.deleteFileItemProcessing(fileItemsProcessingOriginal.get(i));
                                    persistantStorage.updateFileItem(fileItemsProcessingOriginal.get(i));
                                    persistantStorage.storeFileInProcess(false);

                                    // Two events are logged: a conversion failure with reason
                                    // Conversion, and the server's own Fail output.
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Conversion"));
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Server output", "Fail"));
                                }
                            }
                        }
                    }
                    // While conversions are left in processing, the job runs again after its
                    // backoff.
                    jobFinished(jobParameters, persistantStorage.loadFileItemsProcessing().size() > 0);
                } else {
                    // The network notice is shown only while the stored flag is false, and the
                    // flag is set right after. Repeated runs without a connection therefore do not
                    // post it again.
                    if (!persistantStorage.loadNetworkNotificationShown()) {
                        Intent mainActivityIntent = new Intent(NoPlayPollJobService.this, MainActivity.class);
                        // The extra marks the MainActivity launch as coming from the network
                        // notification.
                        mainActivityIntent.putExtra("NETWORK_NOTIFICATION", true);
                        PendingIntent notificationPendingIntent = PendingIntent.getActivity(NoPlayPollJobService.this, 0,
                                mainActivityIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                        Notification notification = new NotificationCompat.Builder(NoPlayPollJobService.this)
                                .setTicker(getString(R.string.connection_required))
                                .setDefaults(Notification.DEFAULT_SOUND |
                                        Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setTicker(getString(R.string.connection_required))
                                .setContentTitle(getString(R.string.connection_required))
                                .setContentText(getString(R.string.network_connection_dialog_text))
                                .setContentIntent(notificationPendingIntent)
                                .setAutoCancel(true)
                                .build();
                        showNetworkNotification(NETWORK_NOTIFICATION_REQUEST_CODE, notification);
                        persistantStorage.storeNetowrkNotificationShown(true);
                    }
                    // With no network the job always asks to be rescheduled, so polling resumes
                    // after the backoff.
                    jobFinished(jobParameters, true);
                }

            } else {
                // Nothing is in processing, so the job ends and is not rescheduled.
                jobFinished(jobParameters, false);
            }

            // The AsyncTask result type is Void; all outcomes have already been reported through
            // jobFinished.
            return null;
        }

    }
}
