/*
 * Polls the conversion server for every file item that storage lists as processing, and moves each
 * item on according to the status read back from it. With a network connection and pending items,
 * SoapHelper.checkMobileStatutes is called on the whole list. Each item is then dropped from
 * processing, failed after too long in RUNNING, moved to the downloading list with
 * DownloadFileService started, or failed on a FAILED status. With no pending items the recurring
 * alarm is cancelled, and with no network a one-time notice is raised. PersistantStorage is the
 * only state shared between runs, and notifications are sent out as ordered broadcasts rather than
 * posted here.
 */
package com.cyvetix.imagetoword;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

public class NoPlayPollService extends IntentService {

    /**
     * Permission that receivers must hold to get the refresh broadcast and both notification
     * broadcasts sent from this service.
     */
    public final static String PERM_PRIVATE = "com.cyvetix.imagetoword.PRIVATE";
    /**
     * Action of the plain broadcast sent after an item moves to the downloading list.
     */
    public static final String ACTION_REFRESH_UI = "com.cyvetix.imagetoword.ACTION_REFRESH_UI";
    /**
     * Action of the ordered broadcast that carries a per-item failure notification.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.cyvetix.imagetoword.ACTION_SHOW_NOTIFICATION";
    /**
     * Action of the ordered broadcast that carries the no-connection notification.
     */
    public static final String ACTION_SHOW_NETWORK_NOTIFICATION = "com.cyvetix.imagetoword.ACTION_SHOW_NETWORK_NOTIFICATION";
    /**
     * Passed to IntentService as the name of its worker thread.
     */
    private static final String TAG = "ConversionApp";
    /**
     * Minutes a RUNNING conversion may last for a non-subscribed user before it is failed;
     * compared with whole elapsed minutes, so 179 is reached three minutes short of three hours.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_FREE_USER = 179;
    /**
     * Limit for subscribed users, checked in a separate branch; it holds the same value as the
     * free-user limit.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_PAYING_USER = 179;
    /**
     * Request code sent with the network notification broadcast.
     */
    private static final int NETWORK_NOTIFICATION_REQUEST_CODE = 11;

    /**
     * The worker thread name comes from TAG.
     */
    public NoPlayPollService() {
        super(TAG);
        // With redelivery on, an intent whose onHandleIntent did not finish before the process was
        // killed is delivered again when the service restarts.
        setIntentRedelivery(true);
    }

    /**
     * The intent carries only the component; cancelling the alarm later matches a PendingIntent
     * built from an equal intent with request code 0.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, NoPlayPollService.class);
    }

    /**
     * Runs on the IntentService worker thread, so the SOAP call and storage work may block; each
     * intent is handled to completion before the next.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Crashlytics is initialised on every intent so that the log call below and the later ones
        // have a running instance.
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("NoPlayPollService started");

        // Fresh storage and SOAP helpers are built per intent; nothing is held between runs except
        // what storage persists.
        PersistantStorage ps = new PersistantStorage(this);
        SoapHelper soapHelper = new SoapHelper(this);

        // A snapshot of the processing list; changes made to these items count only once written
        // back through ps.
        ArrayList<FileItem> listOfFileItems = ps.loadFileItemsProcessing();


        // Without a connection no status is fetched and pending items stay in processing for a
        // later run.
        if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {

            if (listOfFileItems.size() > 0) {

                // The returned count must equal the list size for any item to be handled; for
                // example 3 items with a result of 2 leaves all three untouched and the alarm
                // running.
                int result = soapHelper.checkMobileStatutes(listOfFileItems);

                if (listOfFileItems.size() == result) {

                    // The index i doubles as the notification request code, so each item failed in
                    // one run gets a distinct code.
                    for (int i = 0; i < listOfFileItems.size(); i++) {

                        boolean removeFromProcessing = false;
                        FileItem temporaryFileItem = listOfFileItems.get(i);
                        temporaryFileItem.setConversionStatus(listOfFileItems.get(i).getConversionStatus());

                        boolean isJobIdfound = false;

                        // Reloaded on each pass, so updates written for earlier items in this run
                        // are seen.
                        ArrayList<FileItem> tempFileItemArry = ps.loadFileItems();

                        // items being removed, or no longer stored, are dropped from processing
                        for (int j = 0; j < tempFileItemArry.size(); j++) {

                            // If several stored records share the job ID, any one of them with
                            // file status 7 is enough to drop the item.
                            if (listOfFileItems.get(i).getJobID().equals(tempFileItemArry.get(j).getJobID())) {
                                isJobIdfound = true;

                                if (tempFileItemArry.get(j).getFileStatus() == 7) {
                                    removeFromProcessing = true;
                                }
                            }

                        }

                        if (isJobIdfound == false) {
                            removeFromProcessing = true;
                        }


                        // Only the processing entry is deleted; the stored file record is left as
                        // it is.
                        if (removeFromProcessing == true) {

                            ps.deleteFileItemProcessing(listOfFileItems.get(i));

                        } else if (listOfFileItems.get(i).getConversionStatus().equals("RUNNING")) {

                            // Elapsed time uses integer division, so partial minutes are dropped.
                            long previous = listOfFileItems.get(i).getConversionStartedAt();

                            long current = System.currentTimeMillis();

                            // Example: started at 1,000,000 ms and now 10,840,000 ms gives 9,840
                            // s, then 164 minutes, below the limit, so the item stays in
                            // processing.
                            long diffInSeconds = (current - previous) / 1000;
                            long diffInMinutes = diffInSeconds / 60;

                            // Subscription decides which stuck limit applies.
                            boolean isSubscribed = ps.loadSubscribed();

                            // conversion considered stuck after the time limit
                            if (isSubscribed == false && diffInMinutes >= CONVERSION_STUCK_CHECK_TIME_FREE_USER) {

                                Intent notificationIntent = new Intent(this, MainActivity.class);
                                // Request code 0 with FLAG_UPDATE_CURRENT means every notification
                                // here opening MainActivity shares one PendingIntent whose extras
                                // are replaced by the latest.
                                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                NotificationCompat.Builder mBuilder = null;
                                mBuilder = new NotificationCompat.Builder(this).setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed)).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon).setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed)).setContentText(listOfFileItems.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(pendingIntent)
                                        .setAutoCancel(true);

                                showBackgroundNotification(i, mBuilder.build());

                                // Order matters: the failed status is set on the in-memory item
                                // before it is removed from processing and written back to the
                                // stored list.
                                listOfFileItems.get(i).setFileStatus(5);
                                ps.deleteFileItemProcessing(listOfFileItems.get(i));
                                ps.updateFileItem(listOfFileItems.get(i));

                                // Clears the stored in-process flag once the item is failed.
                                ps.storeFileInProcess(false);


                                // Two separate analytics events: the failure reason, then the user
                                // type read fresh from storage.
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion stuck"));

                                if (ps.loadSubscribed()) {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Paying"));
                                } else {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Free"));
                                }
                            }

                            // Uses a fresh read of the subscription instead of isSubscribed; while
                            // the stored value stays the same, at most one of the two stuck
                            // branches runs for an item.
                            if (ps.loadSubscribed() == true && diffInMinutes >= CONVERSION_STUCK_CHECK_TIME_PAYING_USER) {

                                Intent notificationIntent = new Intent(this, MainActivity.class);
                                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                NotificationCompat.Builder mBuilder = null;
                                mBuilder = new NotificationCompat.Builder(this).setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed)).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon).setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed)).setContentText(listOfFileItems.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(pendingIntent)
                                        .setAutoCancel(true);

                                showBackgroundNotification(i, mBuilder.build());

                                listOfFileItems.get(i).setFileStatus(5);
                                ps.deleteFileItemProcessing(listOfFileItems.get(i));
                                ps.updateFileItem(listOfFileItems.get(i));

                                ps.storeFileInProcess(false);


                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion stuck"));

                                if (ps.loadSubscribed()) {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Paying"));
                                } else {
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Users", "Free"));
                                }

                            }

                        }else if (listOfFileItems.get(i).getConversionStatus().equals("FULL") || listOfFileItems.get(i).getConversionStatus().equals("TRIAL")) {

                            // Logged as soon as the server reports FULL or TRIAL, before any local
                            // checks that may still fail the item.
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Server output", "Success"));

                            // Runtime permission is checked only from API 23; on earlier versions
                            // the permission is granted at install, so the branch below skips the
                            // check.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (ContextCompat.checkSelfPermission(this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        == PackageManager.PERMISSION_GRANTED) {

                                    String outputFileName = null;
                                    String resourceUrl;

                                    // Output name is the input name up to its last dot plus the
                                    // output extension, e.g. scan.jpg becomes scan plus that
                                    // extension; the name must contain a dot, since lastIndexOf
                                    // returns -1 and substring then throws.
                                    outputFileName = listOfFileItems.get(i).getFilename().substring(0, listOfFileItems.get(i).getFilename().lastIndexOf('.'));
                                    outputFileName = outputFileName + SoapHelper.getOutputExtenstion(listOfFileItems.get(i));

                                    // The name returned here, not the one built above, becomes the
                                    // item's filename.
                                    outputFileName = Utils.checkForNameCollision(outputFileName, listOfFileItems.get(i), this);

                                    if (outputFileName != null) {
                                        listOfFileItems.get(i).setFilename(outputFileName);
                                        resourceUrl = listOfFileItems.get(i).getUrl();
                                        listOfFileItems.get(i).setUrl(resourceUrl);
                                        // File status 3 is set only on this handoff to
                                        // downloading.
                                        listOfFileItems.get(i).setFileStatus(3);

                                        long conversionTimeEnd = System.currentTimeMillis();

                                        // Conversion time is measured from the stored record's
                                        // start time and logged in whole seconds; the download
                                        // start is stamped only when that record is found.
                                        FileItem foundItem = Utils.findFileItemByJobIdInArray(listOfFileItems.get(i).getJobID(), ps.loadFileItems());
                                        if (foundItem != null) {
                                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                    .putCustomAttribute("Conversion time", ((conversionTimeEnd - foundItem.getConversionStartedAt()) / 1000)));
                                            listOfFileItems.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                        }

                                        // The stored record is updated first, then the item moves
                                        // from the processing list to the downloading list.
                                        ps.updateFileItem(listOfFileItems.get(i));

                                        ps.deleteFileItemProcessing(listOfFileItems.get(i));
                                        ps.insertFileItemDownloading(listOfFileItems.get(i));

                                        Crashlytics.log("NoPlayPollService converted file:"+listOfFileItems.get(i).getFilename());
                                        // Only receivers holding PERM_PRIVATE get the refresh
                                        // broadcast.
                                        sendBroadcast(new Intent(NoPlayPollService.ACTION_REFRESH_UI), NoPlayPollService.PERM_PRIVATE);

                                        // DownloadFileService is started only after the item is in
                                        // the downloading list.
                                        startService(DownloadFileService.newIntent(this));



                                    } else {
                                        // Toasts need a looper thread; this worker thread has
                                        // none, so the toast is posted to the main looper.
                                        Handler handler = new Handler(this.getMainLooper());

                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // This branch is reached on a null name from
                                                // collision checking: storage not available.
                                                Toast.makeText(NoPlayPollService.this, getResources().getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                            }
                                        });

                                        Intent notificationIntent = new Intent(this, MainActivity.class);
                                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                        NotificationCompat.Builder mBuilder = null;
                                        mBuilder = new NotificationCompat.Builder(this).setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed)).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon).setContentTitle(getString(R.string.storage_not_available)).setContentText(listOfFileItems.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                                .setContentIntent(pendingIntent)
                                                .setAutoCancel(true);

                                        showBackgroundNotification(i, mBuilder.build());

                                        // Same failure steps as the stuck branches: status 5,
                                        // removed from processing, record updated, in-process flag
                                        // cleared.
                                        listOfFileItems.get(i).setFileStatus(5);
                                        ps.deleteFileItemProcessing(listOfFileItems.get(i));
                                        ps.updateFileItem(listOfFileItems.get(i));

                                        ps.storeFileInProcess(false);

                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage not available"));
                                    }
                                } else {
                                    // Permission not granted: the item is failed at once rather
                                    // than kept for a later poll.
                                    Handler handler = new Handler(this.getMainLooper());

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(NoPlayPollService.this, getResources().getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    Intent notificationIntent = new Intent(this, MainActivity.class);
                                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                    NotificationCompat.Builder mBuilder = null;
                                    mBuilder = new NotificationCompat.Builder(this).setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed)).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon).setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed)).setContentText(listOfFileItems.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(pendingIntent)
                                            .setAutoCancel(true);

                                    showBackgroundNotification(i, mBuilder.build());

                                    listOfFileItems.get(i).setFileStatus(5);
                                    ps.deleteFileItemProcessing(listOfFileItems.get(i));
                                    ps.updateFileItem(listOfFileItems.get(i));

                                    ps.storeFileInProcess(false);

                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Storage permission"));
                                }
                            } else {
                                // Pre-API-23 path, identical to the permitted path above.
                                String outputFileName = null;
                                String resourceUrl;

                                outputFileName = listOfFileItems.get(i).getFilename().substring(0, listOfFileItems.get(i).getFilename().lastIndexOf('.'));
                                outputFileName = outputFileName + SoapHelper.getOutputExtenstion(listOfFileItems.get(i));

                                outputFileName = Utils.checkForNameCollision(outputFileName, listOfFileItems.get(i), this);

                                // A null name fails the item with the storage-not-available
                                // notice.
                                if (outputFileName != null) {
                                    listOfFileItems.get(i).setFilename(outputFileName);
                                    resourceUrl = listOfFileItems.get(i).getUrl();
                                    listOfFileItems.get(i).setUrl(resourceUrl);
                                    listOfFileItems.get(i).setFileStatus(3);


                                    long conversionTimeEnd = System.currentTimeMillis();

                                    FileItem foundItem = Utils.findFileItemByJobIdInArray(listOfFileItems.get(i).getJobID(), ps.loadFileItems());
                                    if (foundItem != null) {
                                        Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                .putCustomAttribute("Conversion time", ((conversionTimeEnd - foundItem.getConversionStartedAt()) / 1000)));
                                        listOfFileItems.get(i).setDownloadStartedAt(System.currentTimeMillis());
                                    }

                                    ps.updateFileItem(listOfFileItems.get(i));

                                    ps.deleteFileItemProcessing(listOfFileItems.get(i));
                                    ps.insertFileItemDownloading(listOfFileItems.get(i));

                                    Crashlytics.log("NoPlayPollService converted file:"+listOfFileItems.get(i).getFilename());
                                    sendBroadcast(new Intent(NoPlayPollService.ACTION_REFRESH_UI), NoPlayPollService.PERM_PRIVATE);
                                    startService(DownloadFileService.newIntent(this));

                                } else {

                                    Handler handler = new Handler(this.getMainLooper());

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(NoPlayPollService.this, getResources().getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    Intent notificationIntent = new Intent(this, MainActivity.class);
                                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                    NotificationCompat.Builder mBuilder = null;
                                    mBuilder = new NotificationCompat.Builder(this).setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed)).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon).setContentTitle(getString(R.string.storage_not_available)).setContentText(listOfFileItems.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                            .setContentIntent(pendingIntent)
                                            .setAutoCancel(true);

                                    showBackgroundNotification(i, mBuilder.build());

                                    // Same failure write-back order as in the other failure
                                    // branches.
                                    listOfFileItems.get(i).setFileStatus(5);
                                    ps.deleteFileItemProcessing(listOfFileItems.get(i));
                                    ps.updateFileItem(listOfFileItems.get(i));

                                    ps.storeFileInProcess(false);

                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Storage not available"));

                                }
                            }
                        }
                        else {

                            // Statuses other than RUNNING, FULL, TRIAL and FAILED are left alone,
                            // so those items stay in processing for the next poll.
                            if (listOfFileItems.get(i).getConversionStatus().equals("FAILED")) {

                                Intent notificationIntent = new Intent(this, MainActivity.class);
                                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                NotificationCompat.Builder mBuilder = null;
                                mBuilder = new NotificationCompat.Builder(this).setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_failed)).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                        .setSmallIcon(R.drawable.notification_icon).setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_failed)).setContentText(listOfFileItems.get(i).getFilename() + " " + getString(R.string.failed_to_convert))
                                        .setContentIntent(pendingIntent)
                                        .setAutoCancel(true);

                                showBackgroundNotification(i, mBuilder.build());

                                listOfFileItems.get(i).setFileStatus(5);
                                ps.deleteFileItemProcessing(listOfFileItems.get(i));
                                ps.updateFileItem(listOfFileItems.get(i));

                                ps.storeFileInProcess(false);


                                // The local failure reason and the server result go out as two
                                // separate events.
                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Output", "Fail")
                                        .putCustomAttribute("Failure reason", "Conversion"));

                                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                        .putCustomAttribute("Server output", "Fail"));
                            }
                        }
                    }
                }
            } else {
                // nothing left to poll: stop the recurring alarm
                PendingIntent pi = PendingIntent.getService(this, 0, NoPlayPollService.newIntent(this), 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                // Removes any alarm matching this PendingIntent; cancelling the PendingIntent as
                // well makes it unusable by anyone still holding it.
                alarmManager.cancel(pi);
                pi.cancel();
            }
        } else {

            // no connection while conversions are pending: notify once
            if (listOfFileItems.size() > 0) {

                // Once the stored flag is true, later runs without a connection post nothing while
                // it stays true.
                if (ps.loadNetworkNotificationShown() == false) {

                    Intent notificationIntent = new Intent(this, MainActivity.class);
                    // The extra lets MainActivity tell this notification apart; under
                    // FLAG_UPDATE_CURRENT it replaces the extras of the shared PendingIntent.
                    notificationIntent.putExtra("NETWORK_NOTIFICATION", true);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);


                    NotificationCompat.Builder mBuilder = null;
                    mBuilder = new NotificationCompat.Builder(this).setTicker(getString(R.string.connection_required)).setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                            .setSmallIcon(R.drawable.notification_icon).setContentTitle(getString(R.string.connection_required)).setContentText(getString(R.string.network_connection_dialog_text))
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true);

                    showNetworkNotification(NETWORK_NOTIFICATION_REQUEST_CODE, mBuilder.build());
                    // The flag is stored only after the broadcast is sent, so the notice goes out
                    // at most once while it stays set.
                    ps.storeNetowrkNotificationShown(true);
                }
            }

        }

    }

    /**
     * Sends the failure notification as an ordered broadcast to PERM_PRIVATE holders with an
     * initial result of RESULT_OK and no final receiver, so posting it is left to the receivers;
     * with none, nothing is shown.
     */
    void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(NoPlayPollService.ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        i.putExtra("intent_status", "failed");
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Like showBackgroundNotification, but with its own action and without the intent_status
     * extra.
     */
    void showNetworkNotification(int requestCode, Notification notification) {
        Intent i = new Intent(NoPlayPollService.ACTION_SHOW_NETWORK_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

}
