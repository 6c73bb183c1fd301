/*
 * Starts server conversions for the files in the pending-upload queue, then schedules polling for
 * their results. processConversions re-reads the database and walks the queue. It skips files that
 * Analytics.isDuplicate flags. Each remaining file either moves to status 2 with a start time or
 * is marked status 8, and in both cases it leaves the pending queue. After the loop, unless
 * polling is already active, one PollingWorker request is enqueued, with a much longer delay for
 * users who have neither a subscription nor fast conversions. enqueueUploadWorker is a separate
 * static entry that schedules an UploadWorker half a second after the call.
 */
package com.cyvetix.imagetoword.jobs;

import android.content.Context;
import android.content.Intent;

import androidx.work.BackoffPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import cloud.api.conversion.client.ConversionClient;

import com.cyvetix.imagetoword.model.AppSettings;
import com.cyvetix.imagetoword.model.Analytics;
import com.cyvetix.imagetoword.model.ConversionDatabase;
import com.cyvetix.imagetoword.model.ConversionItem;
import com.cyvetix.imagetoword.workers.PollingWorker;
import com.cyvetix.imagetoword.workers.UploadWorker;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ConversionPoller {

    private Context context;

    /**
     * Snapshots read from the database. convertingFiles and knownFiles are re-read on every
     * processConversions call, but allConversions is read only once in the constructor, so later
     * database changes don't reach it.
     */
    private ArrayList<ConversionItem> convertingFiles;
    private ArrayList<ConversionItem> knownFiles;
    private ArrayList<ConversionItem> allConversions;

    private ConversionDatabase database;

    private ConversionClient converter;

    private FirebaseAnalytics analytics;

    /**
     * Index in convertingFiles of the file whose conversion is being started, or -1 when none is;
     * it is set just before the start request and reset after that file is handled.
     */
    private int currentIndex = -1;

    public ConversionPoller(Context context) {
        this.context = context;
        database = new ConversionDatabase(this.context);
        allConversions = database.getAllConversions();
        converter = new ConversionClient(context);

        io.fabric.sdk.android.f.a(context);
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void processConversions() {
        // Recreated on each call so the run reads current database state through a new client
        // instead of the objects built in the constructor.
        database = new ConversionDatabase(this.context);
        converter = new ConversionClient(context);
        knownFiles = database.getConversions();
        convertingFiles = database.getPendingUploads();

        // An empty queue returns before the polling block, so no PollingWorker is scheduled on
        // that run.
        if (convertingFiles.size() == 0) {
            return;
        }

        for (int i = 0; i < convertingFiles.size(); i++) {
            // Skip files that must not be uploaded again
            boolean isDupe = Analytics.isDuplicate(context, i, convertingFiles, allConversions);
            if (isDupe) {
                continue;
            }

            if (convertingFiles.get(i).getUri() == null) {
                // A file without a URI can't be uploaded: it is marked failed (status 8) and leaves
                // the upload queue, and the run goes on with the next file.
                convertingFiles.get(i).setStatus(8);
                database.updateConversion(convertingFiles.get(i));
                database.removePendingUpload(convertingFiles.get(i));
                continue;
            }

            // Reset polling attempts
            AppSettings.getInstance(context).setPollingAttempts(0);

            currentIndex = i;

            // The output format is read again for each file, so a change stored between two files
            // applies to the next one in the same run.
            String outputFormat = database.getOutputFormat();

            // True moves the file to status 2 and records when it started; false marks it status 8
            // and clears the running flag.
            boolean convertSuccess = converter.startConversion(convertingFiles.get(i), outputFormat);

            if (convertSuccess) {
                convertingFiles.get(i).setStatus(2);
                convertingFiles.get(i).setStartTime(System.currentTimeMillis());
                database.updateConversion(convertingFiles.get(i));

                // knownFiles was read at the top of the run; a file already in it is only updated,
                // not added a second time.
                boolean isKnown = Analytics.containsConversion(knownFiles, convertingFiles.get(i));

                if (!isKnown) {
                    database.addConversion(convertingFiles.get(i));
                }

                database.removePendingUpload(convertingFiles.get(i));

                Intent intent = new Intent("com.cyvetix.imagetoword.ACTION_REFRESH_UI");
                intent.putExtra("intent_status", "conversion_start");
                // Only receivers holding the PRIVATE permission get these broadcasts; the
                // intent_status extra names the event.
                context.sendBroadcast(intent, "com.cyvetix.imagetoword.PRIVATE");

                // Users with neither a subscription nor fast conversions get a second
                // slow_conversion_start broadcast after the regular start one.
                if (!database.isSubscribed() && !database.hasFastConversions()) {
                    Intent slowConversionIntent = new Intent("com.cyvetix.imagetoword.ACTION_REFRESH_UI");
                    slowConversionIntent.putExtra("intent_status", "slow_conversion_start");
                    context.sendBroadcast(slowConversionIntent, "com.cyvetix.imagetoword.PRIVATE");
                }
            } else {
                convertingFiles.get(i).setStatus(8);
                database.updateConversion(convertingFiles.get(i));
                database.removePendingUpload(convertingFiles.get(i));

                Intent intent = new Intent("com.cyvetix.imagetoword.ACTION_REFRESH_UI");
                intent.putExtra("intent_status", "failed");
                context.sendBroadcast(intent, "com.cyvetix.imagetoword.PRIVATE");

                // Only the failure path clears the running flag here; a successful start leaves it
                // as it is.
                database.setConversionRunning(false);

                if (convertingFiles.get(i).getUri() == null) {
                    Answers.getInstance().logCustom(new CustomEvent("Conversions")
                            .putCustomAttribute("Output", "Fail")
                            .putCustomAttribute("Failure reason", "URI null"));
                    analytics.logEvent("A_Conversions", Analytics.buildEventBundle("Output", "Fail", "Failure_reason", "URI null"));

                    if (database.isPayingUser()) {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "URI null"));
                        analytics.logEvent("A_Conversions_Paid", Analytics.buildEventBundle("Output", "Fail", "Failure_reason", "URI null"));
                    }
                }
            }

            currentIndex = -1;
        }

        // At most one poll request per run, and none while the database reports polling active.
        if (!database.isPollingActive()) {
            // Free users are polled less often than others
            if (!database.isSubscribed() && !database.hasFastConversions()) {
                // The first poll runs an hour (3,600,000 ms) later; linear backoff retries after
                // 15 s, then 30 s, then 45 s, and so on.
                OneTimeWorkRequest pollWorkRequest = new OneTimeWorkRequest.Builder(PollingWorker.class)
                        .setInitialDelay(3600000L, TimeUnit.MILLISECONDS)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 15000L, TimeUnit.MILLISECONDS)
                        .addTag("polling")
                        .build();

                WorkManager.getInstance().enqueue(pollWorkRequest);
            } else {
                // The first poll runs 7 s later; linear backoff retries after 10 s, 20 s, 30 s,
                // and so on.
                OneTimeWorkRequest pollWorkRequest = new OneTimeWorkRequest.Builder(PollingWorker.class)
                        .setInitialDelay(7000L, TimeUnit.MILLISECONDS)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 10000L, TimeUnit.MILLISECONDS)
                        .addTag("polling")
                        .build();

                WorkManager.getInstance().enqueue(pollWorkRequest);
            }
        }
    }

    /**
     * Static, so it needs no poller instance; the upload_worker tag lets WorkManager query or
     * cancel these requests together.
     */
    public static void enqueueUploadWorker() {
        OneTimeWorkRequest uploadWorkRequest = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setInitialDelay(500L, TimeUnit.MILLISECONDS)
                .addTag("upload_worker")
                .build();

        WorkManager.getInstance().enqueue(uploadWorkRequest);
    }
}
