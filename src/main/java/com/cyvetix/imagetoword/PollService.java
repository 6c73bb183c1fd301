/*
 * Polls the server about conversions waiting in a stored processing list, one pass per delivered
 * intent, on the IntentService worker thread. With a network connection, it asks SoapHelper about
 * every processing item. Only when every item has answered does it walk the list and act on each
 * one. It drops entries that are already done or no longer listed, fails RUNNING entries past a
 * time limit, hands FULL or TRIAL results to DownloadFileService through the downloading list, and
 * fails FAILED ones. Without a connection, it posts a single connection-required notification when
 * the intent's job id is among the processing items. State carries between passes through the
 * mJobIdIntent field and through flags and lists kept in PersistantStorage.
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

public class PollService extends IntentService {
    private final static String TAG = "ConversionApp";
    /**
     * Permission passed to every broadcast sent here, so only receivers holding it get the refresh
     * and notification intents.
     */
    public static final String PERM_PRIVATE =
            "com.cyvetix.imagetoword.PRIVATE";
    /**
     * Action of the ordered broadcast that carries a prebuilt failure notification to whichever
     * receiver displays it.
     */
    public static final String ACTION_SHOW_NOTIFICATION =
            "com.cyvetix.imagetoword.ACTION_SHOW_NOTIFICATION";
    public static final String ACTION_SHOW_NETWORK_NOTIFICATION =
            "com.cyvetix.imagetoword.ACTION_SHOW_NETWORK_NOTIFICATION";
    /**
     * Fixed request code for the connection-required notification; failure notifications use the
     * loop index instead.
     */
    private static final int NETWORK_NOTIFICATION_REQUEST_CODE = 11;
    /**
     * Compared against elapsed minutes, so a free user's RUNNING conversion counts as stuck after
     * 179 minutes.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_FREE_USER = 3*60-1;
    /**
     * Compared against elapsed minutes, so a subscriber's RUNNING conversion counts as stuck after
     * 61 minutes.
     */
    public static final int CONVERSION_STUCK_CHECK_TIME_PAYING_USER = 60+1;
    /**
     * Broadcast after a finished conversion is moved to the downloading list, so listeners can
     * reload what they show.
     */
    public static final String ACTION_REFRESH_UI =
            "com.cyvetix.imagetoword.ACTION_REFRESH_UI";
    /**
     * Job id from the last intent that had extras. It is only overwritten when extras exist, so an
     * intent without extras reuses the previous pass's value. It is also copied into the
     * rescheduling intent built for RUNNING items.
     */
    private String mJobIdIntent;

    /**
     * Plain explicit intent for this service; callers add the INTENT_ID extra themselves when the
     * offline check should apply to a job.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, PollService.class);
    }

    public PollService() {
        // The string becomes the name of the IntentService worker thread.
        super(TAG);
        // If the process dies while onHandleIntent is still running, the system restarts the
        // service and delivers the same intent again, so a pass is not lost.
        setIntentRedelivery(true);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Crashlytics is initialised on every pass because the service can run without any
        // activity having started first.
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("PollService started");
        PersistantStorage fileStorage = new PersistantStorage(this);
        SoapHelper soapHelper = new SoapHelper(this);
        // A redelivered or null intent skips this, leaving mJobIdIntent at its previous value.
        if (intent!=null){
            if (intent.getExtras()!=null) {
                mJobIdIntent = (String) intent.getExtras().get("INTENT_ID");
            }
        }
        // Snapshot of the processing list for this pass. Entries are removed from storage below,
        // never from this in-memory list, so the loop indices stay stable.
        ArrayList<FileItem> fileItemsProcessing = fileStorage.loadFileItemsProcessing();
        if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {
            if (fileItemsProcessing.size() > 0) {
                // The statuses read from these items below are whatever they hold after this call.
                // The returned count is the number of items the server answered for.
                int answeredCount = soapHelper.checkMobileStatutes(fileItemsProcessing);
                // All-or-nothing check: if even one item went unanswered, the whole pass does
                // nothing and waits for the next poll.
                if (fileItemsProcessing.size()==answeredCount){
                    for(int itr=0;itr<fileItemsProcessing.size();itr++){
                        // The main file list is reloaded for every item, so each check reads
                        // whatever earlier iterations of this loop wrote with updateFileItem.
                        ArrayList<FileItem> fileItems = fileStorage.loadFileItems();
                        boolean isConversionFinished=false;
                        boolean isJobIdFound=false;
                        // Every main-list entry with the same job id is checked. If any one of
                        // them has status 7, the processing entry counts as finished.
                        for (int y=0;y<fileItems.size();y++){
                            if (fileItemsProcessing.get(itr).getJobID().equals(fileItems.get(y).getJobID())){
                                isJobIdFound = true;
                                if (fileItems.get(y).getFileStatus()== 7){
                                    isConversionFinished = true;
                                }
                            }
                        }
                        // A processing entry whose job id no longer appears in the main list is
                        // also treated as finished, so it is simply deleted.
                        if (!isJobIdFound){
                            isConversionFinished=true;
                        }
                        if (isConversionFinished){
                            fileStorage.deleteFileItemProcessing(fileItemsProcessing.get(itr));
                        }else
                        if (fileItemsProcessing.get(itr).getConversionStatus().equals("RUNNING")) {
                            // Start time in epoch milliseconds, set when the conversion began.
                            Long startTime = fileItemsProcessing.get(itr).getConversionStartedAt();
                            Long currentTime = System.currentTimeMillis();
                            // Integer division gives whole minutes. For example, 10,800,000 ms
                            // elapsed becomes 10,800 seconds and then 180 minutes, which meets the
                            // free limit of 179 but would already have met the paid limit after
                            // 61.
                            Long timeTaken = (currentTime-startTime)/1000/60;
                            // Free users get the longer limit. The subscription flag is read again
                            // for each branch rather than cached.
                            if (!fileStorage.loadSubscribed()){

                                if (timeTaken>=CONVERSION_STUCK_CHECK_TIME_FREE_USER){
                                    Intent i = new Intent(this, MainActivity.class);
                                    // Request code 0 with FLAG_UPDATE_CURRENT means every failure
                                    // notification shares one activity PendingIntent, whose extras
                                    // are replaced each time.
                                    PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                                    NotificationCompat.Builder b =
                                            new NotificationCompat.Builder(this);



                                    Notification notification = b.setTicker(getString(R.string.app_name)+" "+getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)

                                            .setContentTitle(getString(R.string.app_name)+" "+getString(R.string.conversion_failed))
                                            .setContentText(fileItemsProcessing.get(itr).getFilename() + " "+ getString(R.string.failed_to_convert))
                                            .setContentIntent(pi)
                                            .setAutoCancel(true)
                                            .build();
                                    // The loop index becomes the REQUEST_CODE extra of the
                                    // broadcast.
                                    showBackgroundNotification(itr, notification);
                                    // The status must be set on the in-memory item before
                                    // updateFileItem, because that call stores the item as given.
                                    fileItemsProcessing.get(itr).setFileStatus(5);
                                    fileStorage.deleteFileItemProcessing(fileItemsProcessing.get(itr));
                                    fileStorage.updateFileItem(fileItemsProcessing.get(itr));
                                    // Clears the stored in-process flag once this item has failed.
                                    fileStorage.storeFileInProcess(false);
                                    // The stuck-conversion failure is reported, followed by a
                                    // second event tagging the user tier from a fresh read of the
                                    // subscription flag.
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Conversion stuck"));
                                    if (fileStorage.loadSubscribed()){
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Paying"));
                                    }else {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Free"));
                                    }
                                }
                            }
                            if (fileStorage.loadSubscribed()){
                                // The same failure handling as the free branch, applied after the
                                // shorter paying-user limit.
                                if (timeTaken>=CONVERSION_STUCK_CHECK_TIME_PAYING_USER) {
                                    Intent i = new Intent(this, MainActivity.class);
                                    PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                                    NotificationCompat.Builder b =
                                            new NotificationCompat.Builder(this);



                                    Notification notification = b.setTicker(getString(R.string.app_name)+" "+getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)

                                            .setContentTitle(getString(R.string.app_name)+" "+getString(R.string.conversion_failed))
                                            .setContentText(fileItemsProcessing.get(itr).getFilename() + " "+ getString(R.string.failed_to_convert))
                                            .setContentIntent(pi)
                                            .setAutoCancel(true)
                                            .build();
                                    showBackgroundNotification(itr, notification);
                                    fileItemsProcessing.get(itr).setFileStatus(5);
                                    fileStorage.deleteFileItemProcessing(fileItemsProcessing.get(itr));
                                    fileStorage.updateFileItem(fileItemsProcessing.get(itr));
                                    fileStorage.storeFileInProcess(false);
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Conversion stuck"));
                                    if (fileStorage.loadSubscribed()){
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Paying"));
                                    }else {
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Users", "Free"));
                                    }
                                }
                            }
                            // Rebuilds the intent that matches an alarm scheduled for this
                            // service. Extras are ignored when PendingIntents are matched, so
                            // INTENT_ID does not affect which alarm is found.
                            Intent intentService = PollService.newIntent(this);
                            intentService.putExtra("INTENT_ID",mJobIdIntent);
                            // The request code must equal the one used when the alarm was set. It
                            // is the start time cast to int, plus one; a start time of 1000 ms
                            // gives 1001.
                            PendingIntent pi = PendingIntent.getService(this, (int)fileItemsProcessing.get(itr).getConversionStartedAt()+1, intentService, PendingIntent.FLAG_UPDATE_CURRENT);
                            AlarmManager alarmManagerCancel = (AlarmManager) getSystemService(ALARM_SERVICE);
                            // Runs for every RUNNING item, whether or not it hit a limit,
                            // cancelling any alarm that uses this PendingIntent.
                            alarmManagerCancel.cancel(pi);




                        }else if (fileItemsProcessing.get(itr).getConversionStatus().equals("FULL") || fileItemsProcessing.get(itr).getConversionStatus().equals("TRIAL")) {
                            // Server success is logged before the permission and storage checks,
                            // so it is counted even when one of those checks later fails the item.
                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Server output", "Success"));
                            // From Marshmallow, the storage permission can be revoked at runtime,
                            // so it is checked before any file name is prepared.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Marshmallow and newer
                                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    // The filename must contain a dot. Without one, lastIndexOf
                                    // returns -1 and substring throws. For example, photo.jpg
                                    // becomes photo, to which the extension chosen for the job is
                                    // added.
                                    String filenameWithoutExtenstion =
                                            fileItemsProcessing.get(itr).getFilename().substring(0,
                                                    fileItemsProcessing.get(itr).getFilename().lastIndexOf('.'));
                                    // output extension depends on conversion job
                                    String filenameWithoutCollision = Utils.checkForNameCollision(filenameWithoutExtenstion+SoapHelper.getOutputExtenstion(fileItemsProcessing.get(itr)), fileItemsProcessing.get(itr), this);
                                    // A null result is the only signal that no free target name
                                    // could be produced, and it sends the item down the failure
                                    // path.
                                    if (filenameWithoutCollision != null) {
                                        fileItemsProcessing.get(itr).setFilename(filenameWithoutCollision);
                                        fileItemsProcessing.get(itr).setUrl(fileItemsProcessing.get(itr).getUrl());
                                        // Status 3 is written together with the collision-free
                                        // filename before the item leaves the processing list.
                                        fileItemsProcessing.get(itr).setFileStatus(3);
                                        // get conversion time and report it

                                        long downloadStartedAt = System.currentTimeMillis();
                                        // The start time is read from the main-list copy. When no
                                        // copy is found, nothing is timed and no download start is
                                        // recorded.
                                        FileItem item = Utils.findFileItemByJobIdInArray(fileItemsProcessing.get(itr).getJobID(), fileStorage.loadFileItems());
                                        if (item != null) {
                                            // Whole seconds between the conversion start and now;
                                            // 42,700 ms elapsed reports 42.
                                            long timeSeconds = (downloadStartedAt - item.getConversionStartedAt()) / 1000;
                                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                    .putCustomAttribute("Conversion time", timeSeconds));
                                            fileItemsProcessing.get(itr).setDownloadStartedAt(System.currentTimeMillis());
                                        }

                                        // The main list is updated first. The item then moves from
                                        // the processing list to the downloading list, which is
                                        // where the download service looks for it.
                                        fileStorage.updateFileItem(fileItemsProcessing.get(itr));

                                        fileStorage.deleteFileItemProcessing(fileItemsProcessing.get(itr));
                                        fileStorage.insertFileItemDownloading(fileItemsProcessing.get(itr));
                                        Crashlytics.log("PollService converted file:" + fileItemsProcessing.get(itr).getFilename());
                                        // Sent only after storage is updated, so listeners that
                                        // reload see the item already in its downloading state.
                                        sendBroadcast(new Intent(ACTION_REFRESH_UI), PollService.PERM_PRIVATE);

                                        // Started after the item is in the downloading list; it is
                                        // started again for each converted item in this pass.
                                        startService(DownloadFileService.newIntent(this));

                                    } else {
                                        //No documents folder: storage not available
                                        //toast the user

                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Toasts need a looper thread, and onHandleIntent
                                                // runs on a worker thread, so the toast is posted to
                                                // the main looper.
                                                Toast.makeText(PollService.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                            }
                                        });

                                        Intent i = new Intent(this, MainActivity.class);
                                        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                                        NotificationCompat.Builder b =
                                                new NotificationCompat.Builder(this);

                                        Notification notification = b.setTicker(getString(R.string.app_name)+" "+getString(R.string.conversion_failed))
                                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                                .setSmallIcon(R.drawable.notification_icon)

                                                .setContentTitle(getString(R.string.storage_not_available))
                                                .setContentText(fileItemsProcessing.get(itr).getFilename() + " "+ getString(R.string.failed_to_convert))
                                                .setContentIntent(pi)
                                                .setAutoCancel(true)
                                                .build();

                                        // The failure is shown both as the toast above and as a
                                        // notification, because the app may not be in the
                                        // foreground.
                                        showBackgroundNotification(itr, notification);

                                        fileItemsProcessing.get(itr).setFileStatus(5);
                                        fileStorage.deleteFileItemProcessing(fileItemsProcessing.get(itr));
                                        fileStorage.updateFileItem(fileItemsProcessing.get(itr));
                                        fileStorage.storeFileInProcess(false);
                                        // Recorded with a separate failure reason so it can be
                                        // told apart from stuck or server-side failures.
                                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                                .putCustomAttribute("Output", "Fail")
                                                .putCustomAttribute("Failure reason", "Storage not available"));
                                    }

                                } else {
                                    //Permission Denied
                                    //toast the user

                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Also posted to the main looper, for the same reason
                                            // as the storage toast.
                                            Toast.makeText(PollService.this, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    Intent i = new Intent(this, MainActivity.class);
                                    PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                                    NotificationCompat.Builder b =
                                            new NotificationCompat.Builder(this);

                                    Notification notification = b.setTicker(getString(R.string.app_name)+" "+getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)

                                            .setContentTitle(getString(R.string.app_name)+" "+getString(R.string.conversion_failed))
                                            .setContentText(fileItemsProcessing.get(itr).getFilename() + " "+ getString(R.string.failed_to_convert))
                                            .setContentIntent(pi)
                                            .setAutoCancel(true)
                                            .build();

                                    showBackgroundNotification(itr, notification);

                                    fileItemsProcessing.get(itr).setFileStatus(5);
                                    fileStorage.deleteFileItemProcessing(fileItemsProcessing.get(itr));
                                    fileStorage.updateFileItem(fileItemsProcessing.get(itr));
                                    fileStorage.storeFileInProcess(false);
                                    // The failure handling matches the storage case, but this path
                                    // has no conversion step and records the item as failed by
                                    // permission.
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Storage permission"));
                                }


                            } else {
                                //Lollipop or older
                                String filenameWithoutExtenstion =
                                        fileItemsProcessing.get(itr).getFilename().substring(0,
                                                fileItemsProcessing.get(itr).getFilename().lastIndexOf('.'));
                                // Before Marshmallow, the permission is granted at install time,
                                // so only the name-collision check can fail here. The filename
                                // must still contain a dot.
                                String filenameWithoutCollision = Utils.checkForNameCollision(filenameWithoutExtenstion+SoapHelper.getOutputExtenstion(fileItemsProcessing.get(itr)), fileItemsProcessing.get(itr), this);
                                if (filenameWithoutCollision != null) {
                                    fileItemsProcessing.get(itr).setFilename(filenameWithoutCollision);
                                    fileItemsProcessing.get(itr).setUrl(fileItemsProcessing.get(itr).getUrl());
                                    fileItemsProcessing.get(itr).setFileStatus(3);


                                    // get conversion time and report it

                                    long downloadStartedAt = System.currentTimeMillis();
                                    // Timing works as on the Marshmallow path; the download start
                                    // is set only when the main-list copy exists.
                                    FileItem item = Utils.findFileItemByJobIdInArray(fileItemsProcessing.get(itr).getJobID(), fileStorage.loadFileItems());
                                    if (item != null) {
                                        long timeSeconds = (downloadStartedAt - item.getConversionStartedAt()) / 1000;
                                        Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                                .putCustomAttribute("Conversion time", timeSeconds));
                                        fileItemsProcessing.get(itr).setDownloadStartedAt(System.currentTimeMillis());
                                    }

                                    // Same storage order as above: update, remove from processing,
                                    // then add to downloading.
                                    fileStorage.updateFileItem(fileItemsProcessing.get(itr));
                                    fileStorage.deleteFileItemProcessing(fileItemsProcessing.get(itr));
                                    fileStorage.insertFileItemDownloading(fileItemsProcessing.get(itr));
                                    Crashlytics.log("PollService converted file:" + fileItemsProcessing.get(itr).getFilename());
                                    sendBroadcast(new Intent(ACTION_REFRESH_UI), PollService.PERM_PRIVATE);

                                    // Started for every item that reached the downloading list in
                                    // this pass.
                                    startService(DownloadFileService.newIntent(this));

                                } else {
                                    //No documents folder: storage not available
                                    //toast the user

                                    new Handler(getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(PollService.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                        }
                                    });

                                    Intent i = new Intent(this, MainActivity.class);
                                    PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                                    NotificationCompat.Builder b =
                                            new NotificationCompat.Builder(this);

                                    Notification notification = b.setTicker(getString(R.string.app_name)+" "+getString(R.string.conversion_failed))
                                            .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                            .setSmallIcon(R.drawable.notification_icon)

                                            .setContentTitle(getString(R.string.storage_not_available))
                                            .setContentText(fileItemsProcessing.get(itr).getFilename() + " "+ getString(R.string.failed_to_convert))
                                            .setContentIntent(pi)
                                            .setAutoCancel(true)
                                            .build();

                                    // The loop index is the request code, as in every other
                                    // failure notification.
                                    showBackgroundNotification(itr, notification);

                                    fileItemsProcessing.get(itr).setFileStatus(5);
                                    fileStorage.deleteFileItemProcessing(fileItemsProcessing.get(itr));
                                    fileStorage.updateFileItem(fileItemsProcessing.get(itr));
                                    fileStorage.storeFileInProcess(false);
                                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                            .putCustomAttribute("Output", "Fail")
                                            .putCustomAttribute("Failure reason", "Storage not available"));
                                }

                            }


                        }else if(fileItemsProcessing.get(itr).getConversionStatus().equals("FAILED")){
                            // Server-reported failure gets the same notification and storage
                            // updates as a stuck conversion.
                            Intent i = new Intent(this, MainActivity.class);
                            PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                            NotificationCompat.Builder b =
                                    new NotificationCompat.Builder(this);



                            Notification notification = b.setTicker(getString(R.string.app_name)+" "+getString(R.string.conversion_failed))
                                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                    .setSmallIcon(R.drawable.notification_icon)

                                    .setContentTitle(getString(R.string.app_name)+" "+getString(R.string.conversion_failed))
                                    .setContentText(fileItemsProcessing.get(itr).getFilename() + " "+ getString(R.string.failed_to_convert))
                                    .setContentIntent(pi)
                                    .setAutoCancel(true)
                                    .build();
                            showBackgroundNotification(itr, notification);
                            fileItemsProcessing.get(itr).setFileStatus(5);
                            fileStorage.deleteFileItemProcessing(fileItemsProcessing.get(itr));
                            fileStorage.updateFileItem(fileItemsProcessing.get(itr));
                            fileStorage.storeFileInProcess(false);
                            // Two events are logged: the failure reason, and the server output as
                            // a fail to match the success event logged for FULL and TRIAL.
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
            //No network



            if (fileItemsProcessing.size() > 0) {
                // In the offline case only the job named by this intent matters; other processing
                // items never trigger the notice.
                boolean isWaitingForConnection = false;
                for (int i=0;i<fileItemsProcessing.size();i++) {
                    // With no remembered job id, the loop finds nothing and no notification is
                    // shown.
                    if (mJobIdIntent!=null) {
                        if (mJobIdIntent.equals(fileItemsProcessing.get(i).getJobID())) {
                            isWaitingForConnection = true;
                        }
                    }
                }
                if (isWaitingForConnection) {
                    // The stored flag limits the connection notice to one showing; this service
                    // never sets it back to false.
                    if (!fileStorage.loadNetworkNotificationShown()) {

                        Intent i = new Intent(this, MainActivity.class);
                        // The extra tells MainActivity it was opened from the connection notice.
                        i.putExtra("NETWORK_NOTIFICATION", true);
                        PendingIntent pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                        NotificationCompat.Builder b =
                                new NotificationCompat.Builder(this);

                        Notification notification = b.setTicker(getString(R.string.connection_required))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)

                                .setContentTitle(getString(R.string.connection_required))
                                .setContentText(getString(R.string.network_connection_dialog_text))
                                .setContentIntent(pi)
                                .setAutoCancel(true)
                                .build();

                        // It goes out through its own broadcast action, separate from the failure
                        // notifications.
                        showNetworkNotification(NETWORK_NOTIFICATION_REQUEST_CODE, notification);
                        // Written only after the broadcast is sent, so a failure before this line
                        // leaves the notice eligible on the next offline pass.
                        fileStorage.storeNetowrkNotificationShown(true);
                    }

                }

            }
        }
    }
    /**
     * Hands a built failure notification to receivers through an ordered broadcast instead of
     * posting it directly. This lets a receiver that holds PERM_PRIVATE decide whether and how it
     * is shown.
     */
    void showBackgroundNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        // Marks the broadcast as a failure notice for receivers that read this extra.
        i.putExtra("intent_status", "failed");
        // The result code starts at RESULT_OK; receivers earlier in the order can change it before
        // later ones see it.
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }
    /**
     * Same ordered-broadcast route as failure notifications, but under the network action and
     * without the status extra.
     */
    void showNetworkNotification(int requestCode, Notification notification) {
        Intent i = new Intent(ACTION_SHOW_NETWORK_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        sendOrderedBroadcast(i, PERM_PRIVATE, null, null,
                Activity.RESULT_OK, null, null);
    }
}
