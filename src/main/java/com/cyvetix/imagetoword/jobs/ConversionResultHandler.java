/*
 * Applies the outcome of a polled conversion to the record at index requestCode of a conversions
 * list loaded at construction or replaced through setConversions. The failure, stuck and
 * storage-problem paths share one pattern: a notification is handed to broadcastNotification, the
 * record gets status 5 and leaves the active conversions, the running flag is cleared, and Answers
 * and Firebase events are logged, with extra events for paying users. A success first checks the
 * storage permission on API 23 and up. It then saves the output under the input's name with the
 * output extension, moves the record to history with status 3 and enqueues a DownloadWorker.
 * discardIfDuplicate and the static scheduleOnePollJob stand apart from these flows.
 */
package com.cyvetix.imagetoword.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import cloud.api.conversion.client.ConversionClient;

import com.cyvetix.imagetoword.R;
import com.cyvetix.imagetoword.activities.MainActivity;
import com.cyvetix.imagetoword.model.Analytics;
import com.cyvetix.imagetoword.model.ConversionDatabase;
import com.cyvetix.imagetoword.model.ConversionItem;
import com.cyvetix.imagetoword.workers.DownloadWorker;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public class ConversionResultHandler {

    Context context;
    /**
     * Every requestCode passed to this class is an index into this list, so callers must take
     * indexes from the same list or replace it through setConversions first.
     */
    private ArrayList<ConversionItem> conversions;
    private ConversionDatabase database;
    private FirebaseAnalytics analytics;

    /**
     * The download request of the latest successful conversion. Each success builds a new one,
     * since WorkManager runs a request id only once; all carry the "downloader" tag.
     */
    private OneTimeWorkRequest downloadWorkRequest;

    public ConversionResultHandler(Context context) {
        this.context = context;
        database = new ConversionDatabase(this.context);
        conversions = database.getConversions();

        io.fabric.sdk.android.f.a(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * requestCode is both the list index and the id sent with the notification broadcast; an index
     * outside the list throws IndexOutOfBoundsException while the notification is built, before
     * anything is stored.
     */
    public void onConversionFailed(int requestCode) {
        Intent notifyIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every failure notification from here share
        // one PendingIntent that opens MainActivity.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Built directly on the Conversions channel with the file name in the text; the other
        // failure paths get their notification from Analytics.buildFailureNotification instead.
        Notification notification = new NotificationCompat.Builder(context, "Conversions")
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(context.getResources().getColor(R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.bkg_popup_card_lg))
                .setTicker(context.getString(R.string.conversion_failed_c))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
                .setContentTitle(context.getString(R.string.conversion_failed_c))
                .setContentText(conversions.get(requestCode).getFileName() + " " + context.getString(R.string.failed_to_convert))
                .setContentIntent(notifyPendingIntent).setAutoCancel(true)
                .build();

        broadcastNotification(requestCode, notification);

        // Every failure path in this class assigns status 5 before the record leaves the active
        // list.
        conversions.get(requestCode).setStatus(5);
        database.removeConversion(conversions.get(requestCode));
        database.updateConversion(conversions.get(requestCode));
        database.setConversionRunning(false);

        // Each platform gets two events here: one with the failure reason and one with the
        // server's result. Paying users get the same pair again under Conversions Paid.
        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                .putCustomAttribute("Output", "Fail")
                .putCustomAttribute("Failure reason", "Conversion"));
        analytics.logEvent("A_Conversions", Analytics.buildEventBundle("Output", "Fail", "Failure_reason", "Conversion"));

        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                .putCustomAttribute("Server output", "Fail"));
        analytics.logEvent("A_Conversions", Analytics.buildEventBundle("Server_Output", "Fail", null, null));

        if (database.isPayingUser()) {
            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "Conversion"));
            analytics.logEvent("A_Conversions_Paid", Analytics.buildEventBundle("Output", "Fail", "Failure_reason", "Conversion"));

            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                    .putCustomAttribute("Server output", "Fail"));
            analytics.logEvent("A_Conversions_Paid", Analytics.buildEventBundle("Server_Output", "Fail", null, null));
        }
    }

    /**
     * The server result is logged as a success before the permission check, so it counts as a
     * success even when saving is then refused.
     */
    public void onConversionSuccess(final int requestCode) {
        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                .putCustomAttribute("Server output", "Success"));
        analytics.logEvent("A_Conversions", Analytics.buildEventBundle("Server_Output", "Success", null, null));

        if (database.isPayingUser()) {
            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                    .putCustomAttribute("Server output", "Success"));
            analytics.logEvent("A_Conversions_Paid", Analytics.buildEventBundle("Server_Output", "Success", null, null));
        }

        // Below API 23 the storage permission is granted at install time, so the check runs only
        // on newer versions.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
            } else {
                // Permission denied
                new Handler(context.getMainLooper()).post(new PermissionDeniedHandler(this));

                // Without the permission the save is abandoned. A handler was posted to run on the
                // main thread, and here the record gets the usual failure status 5, and the method
                // returns before any file is written.
                Notification notification = Analytics.buildFailureNotification(context,
                        conversions.get(requestCode).getFileName(),
                        context.getString(R.string.failed_to_convert));

                broadcastNotification(requestCode, notification);

                conversions.get(requestCode).setStatus(5);
                database.removeConversion(conversions.get(requestCode));
                database.updateConversion(conversions.get(requestCode));
                database.setConversionRunning(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Storage permission"));
                analytics.logEvent("A_Conversions", Analytics.buildEventBundle("Output", "Fail", "Failure_reason", "Storage permission"));

                if (database.isPayingUser()) {
                    Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "Storage permission"));
                    analytics.logEvent("A_Conversions_Paid", Analytics.buildEventBundle("Output", "Fail", "Failure_reason", "Storage permission"));
                }
                return;
            }
        }

        // The stem keeps everything before the last dot: report.v2.jpg gives report.v2, and a name
        // with no dot is kept whole.
        String fileNoExt;

        // Get filename without extension
        if (conversions.get(requestCode).getFileName().contains(".")) {
            fileNoExt = conversions.get(requestCode).getFileName().substring(0,
                    conversions.get(requestCode).getFileName().lastIndexOf('.'));
        } else {
            fileNoExt = conversions.get(requestCode).getFileName();
        }

        // The saved name is the stem plus the extension the client picks for this conversion's
        // output.
        String extension = ConversionClient.getOutputExtension(conversions.get(requestCode));

        // A null path means the save failed and sends the method to the storage-unavailable branch
        // below.
        String path = Analytics.saveConvertedFile(fileNoExt + extension, conversions.get(requestCode), context);

        if (path != null) {
            conversions.get(requestCode).setFilePath(path);
            conversions.get(requestCode).setDisplayName(conversions.get(requestCode).getConvertedName());

            // Status 3 is set only after the file has been saved and its path and display name
            // recorded.
            conversions.get(requestCode).setStatus(3);

            // Get conversion finish time
            long conversionFinishTime = System.currentTimeMillis();

            // The start time is looked up by id in a fresh read of all stored conversions, where
            // the poller stored it when the conversion began. With no match, the duration isn't
            // logged and no finish time is set.
            ConversionItem conversionItem = Analytics.findConversion(conversions.get(requestCode).getId(), database.getAllConversions());

            // Will log how long the conversion took to finish
            if (conversionItem != null) {
                // Durations are whole seconds by integer division: a start at 1,000,000 ms and a
                // finish at 1,095,500 ms logs 95.
                Answers.getInstance().logCustom(new CustomEvent("Time frames")
                        .putCustomAttribute("Conversion time", (conversionFinishTime - conversionItem.getStartTime()) / 1000));
                Bundle bundle = new Bundle();
                bundle.putLong("Conversion_time", (conversionFinishTime - conversionItem.getStartTime()) / 1000);
                analytics.logEvent("A_Time_Frames", bundle);

                // This reads the clock again instead of reusing conversionFinishTime, so the
                // stored finish time can be slightly later than the one used for the logged
                // duration.
                conversions.get(requestCode).setFinishTime(System.currentTimeMillis());
            }

            // The record is updated first, so the history entry gets the new path, display name,
            // status 3 and finish time.
            database.updateConversion(conversions.get(requestCode));
            database.removeConversion(conversions.get(requestCode));
            database.addToHistory(conversions.get(requestCode));

            Crashlytics.log("PollService converted file:" + conversions.get(requestCode).getFileName());

            Intent intent = new Intent("com.cyvetix.imagetoword.ACTION_REFRESH_UI");
            context.sendBroadcast(intent, "com.cyvetix.imagetoword.PRIVATE");

            downloadWorkRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class).addTag("downloader").build();
            WorkManager.getInstance().enqueue(downloadWorkRequest);
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                new Handler(context.getMainLooper()).post(new StorageUnavailableHandler(this));
            } else {
                new Handler(context.getMainLooper()).post(new LegacyStorageUnavailableHandler(this));
            }

            // Same failure steps as the permission case, logged with the reason Storage not
            // available.
            Notification notification = Analytics.buildFailureNotification(context,
                    conversions.get(requestCode).getFileName(),
                    context.getString(R.string.failed_to_convert));

            broadcastNotification(requestCode, notification);

            conversions.get(requestCode).setStatus(5);
            database.removeConversion(conversions.get(requestCode));
            database.updateConversion(conversions.get(requestCode));
            database.setConversionRunning(false);

            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "Storage not available"));
            analytics.logEvent("A_Conversions", Analytics.buildEventBundle("Output", "Fail", "Failure_reason", "Storage not available"));

            if (database.isPayingUser()) {
                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Storage not available"));
                analytics.logEvent("A_Conversions_Paid", Analytics.buildEventBundle("Output", "Fail", "Failure_reason", "Storage not available"));
            }
        }
    }

    /**
     * Unlike the other failures, this one also cancels all work tagged polling, which includes the
     * PollingWorker requests ConversionPoller enqueues under that tag.
     */
    public void onConversionStuck(int requestCode) {
        Notification notification = Analytics.buildFailureNotification(context,
                conversions.get(requestCode).getFileName(),
                context.getString(R.string.failed_to_convert));

        broadcastNotification(requestCode, notification);

        conversions.get(requestCode).setStatus(5);
        database.removeConversion(conversions.get(requestCode));
        database.updateConversion(conversions.get(requestCode));
        database.setConversionRunning(false);

        WorkManager.getInstance().cancelAllWorkByTag("polling");

        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                .putCustomAttribute("Output", "Fail")
                .putCustomAttribute("Failure reason", "Conversion stuck"));
        analytics.logEvent("A_Conversions", Analytics.buildEventBundle("Output", "Fail", "Failure_reason", "Conversion stuck"));

        // Here the Conversions event also records whether the user pays. Paying users also get the
        // Conversions Paid failure event, while free users get only the Users Free event.
        if (database.isPayingUser()) {
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Users", "Paying"));
            analytics.logEvent("A_Conversions", Analytics.buildEventBundle("Users", "Paying", null, null));

            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "Conversion stuck"));
            analytics.logEvent("A_Conversions_Paid", Analytics.buildEventBundle("Output", "Fail", "Failure_reason", "Conversion stuck"));
        } else {
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Users", "Free"));
            analytics.logEvent("A_Conversions", Analytics.buildEventBundle("Users", "Free", null, null));
        }
    }

    /**
     * Returns true and removes the record from the active list when its id matches no stored
     * conversion, or when some stored entry with that id has status 7; otherwise it returns false
     * and changes nothing.
     */
    public boolean discardIfDuplicate(int requestCode) {
        boolean found = false;
        boolean scheduledForUpload = false;

        // Look the item up among the stored conversions
        ArrayList<ConversionItem> storedConversions = database.getAllConversions();

        // The loop doesn't stop at the first match, so when several stored entries share the id,
        // any one of them with status 7 is enough to discard.
        for (int i = 0; i < storedConversions.size(); i++) {
            if (conversions.get(requestCode).getId().equals(storedConversions.get(i).getId())) {
                found = true;
                if (storedConversions.get(i).getStatus() == 7) {
                    scheduledForUpload = true;
                }
            }
        }

        // Discard it when it is not stored or is waiting for upload
        if (!found || scheduledForUpload) {
            database.removeConversion(conversions.get(requestCode));

            return true;
        }

        return false;
    }

    /**
     * Sent as an ordered broadcast with RESULT_OK as the starting result, so receivers holding the
     * PRIVATE permission run one at a time and each can read or change the result. intent_status
     * is always failed, since every caller reports a failure.
     */
    private void broadcastNotification(int requestCode, Notification notification) {
        Intent notificationIntent = new Intent("com.cyvetix.imagetoword.ACTION_SHOW_NOTIFICATION");
        notificationIntent.putExtra("REQUEST_CODE", requestCode);
        notificationIntent.putExtra("NOTIFICATION", notification);
        notificationIntent.putExtra("intent_status", "failed");
        context.sendOrderedBroadcast(notificationIntent, "com.cyvetix.imagetoword.PRIVATE", null, null,
                Activity.RESULT_OK, null, null);
    }

    /**
     * Job id 1 is fixed, so scheduling again replaces a pending job with that id. The job may run
     * after 500 ms, must run within 1 s and needs no network. setPersisted keeps it across
     * reboots, which requires the RECEIVE_BOOT_COMPLETED permission.
     */
    public static void scheduleOnePollJob(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(context, OnePollJob.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
        builder.setMinimumLatency(500L);
        builder.setOverrideDeadline(1000L);
        builder.setPersisted(true);
        JobInfo myJobInfo = builder.build();
        // If getSystemService returns null, nothing is scheduled and no error is reported.
        if (scheduler != null) {
            scheduler.schedule(myJobInfo);
        }
    }

    /**
     * Replaces the list that requestCode indexes; indexes from the old list no longer match after
     * this call.
     */
    public void setConversions(ArrayList<ConversionItem> conversions) {
        this.conversions = conversions;
    }
}
