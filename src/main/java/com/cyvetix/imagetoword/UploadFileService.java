/*
 * Uploads each file in the stored uploading list and then sets up polling for the conversion
 * result. onHandleIntent walks that list in order. For each file it stamps an upload start time on
 * the matching stored item and uploads through SoapHelper. On success it moves the item to the
 * processing list, sets status 2 and broadcasts UI refreshes; on failure it sets status 8 and
 * drops the item. Polling goes through a repeating PollService alarm when Play Services are
 * recorded as available; otherwise it uses a NoPlayPollService alarm or a NoPlayPollJobService
 * job, depending on API level, conversion type and purchase state. mUploadingFileIndex and
 * mUploadingFileItems record the item in flight, so onTaskRemoved can mark it failed.
 */
package com.cyvetix.imagetoword;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.iid.FirebaseInstanceId;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * As an IntentService, onHandleIntent runs on one worker thread, handling one queued intent at a
 * time, and the service stops itself once the queue is empty.
 */
public class UploadFileService extends IntentService
{

    /**
     * Also passed to the IntentService constructor as the worker thread name.
     */
    private static final String TAG = "ConversionApp";
     /**
      * Delays in milliseconds: 7000 ms is 7 s before the first check on the fast path, where later
      * checks repeat about every 4000 ms (RETRY_INTERVAL_PAID).
      */
     private static final int WAIT_BEFORE_FIRST_CHECK = 7000;
    /**
     * 15 s between checks, used only together with WAIT_BEFORE_FIRST_CHECK_FREE's 1 h first delay,
     * for unpurchased 2PDF conversions without Play Services.
     */
    private static final int RETRY_INTERVAL = 15000;
    private static final int RETRY_INTERVAL_PAID = 4000;
    private static final int WAIT_BEFORE_FIRST_CHECK_FREE = 3600000;
    private static final int STUCK_CONVERSION_CHECK_TIME = 10980000; //3h 3min in millis
    private static final int RETRY_INTERVAL_STUCK_CONVERSIONS = 600000;    //10min

    /**
     * Action of every UI-refresh broadcast sent here; the intent_status extra carries
     * conversion_start, slow_conversion_start or failed.
     */
    public static final String ACTION_REFRESH_UI = "com.cyvetix.imagetoword.ACTION_REFRESH_UI";
    /**
     * Receiver permission passed to sendBroadcast, so only receivers holding it get the refresh
     * intents.
     */
    public static final String PERM_PRIVATE = "com.cyvetix.imagetoword.PRIVATE";

    /**
     * Stays -1 while no item is being handled. It is set to the loop index just before uploadFile
     * and set back to -1 at the end of that iteration, so onTaskRemoved acts only while an item is
     * in progress.
     */
    private int mUploadingFileIndex = -1;
    // The uploading list as onHandleIntent loaded it; mUploadingFileIndex points into it.
    private ArrayList<FileItem> mUploadingFileItems;

    public UploadFileService()
    {
        super(TAG);
        // With redelivery on, an intent whose onHandleIntent did not return is delivered again if
        // the process is killed. The work list comes from storage, not from the intent, so the
        // rerun handles whatever is still in the uploading list.
        setIntentRedelivery(true);
    }

    public static Intent newIntent(Context context)
    {
        return new Intent(context, UploadFileService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Crashlytics is set up at the start of each intent, before any Crashlytics.log or Answers
        // call below.
        Fabric.with(this, new Crashlytics());

        PersistantStorage persistantStorage = new PersistantStorage(UploadFileService.this);
        SoapHelper soapHelper = new SoapHelper(UploadFileService.this.getApplicationContext());
        // Both lists are loaded once per intent; processingFileItems is not reloaded, so the
        // duplicate check below sees only what was stored before this pass.
        ArrayList<FileItem> processingFileItems = persistantStorage.loadFileItemsProcessing();
        ArrayList<FileItem> uploadingFileItems = persistantStorage.loadFileItemsUploading();
        mUploadingFileItems = uploadingFileItems;

        if (uploadingFileItems.size() > 0)
        {
            for (int i = 0; i < uploadingFileItems.size(); ++i)
            {
                // Progress restarts at zero for each file.
                ConversionDataCenter.get(UploadFileService.this).setUploadPercent(0);

                Crashlytics.log("UploadFileService uploading file, filename: " + uploadingFileItems.get(i).getFilename());
                Crashlytics.log("UploadFileService uploading file, filesize: " + uploadingFileItems.get(i).getFileSize());

                // The item is looked up by job ID in the full stored list. Timing and status
                // updates go to that copy rather than to the uploading-list entry.
                ArrayList<FileItem> fileItems = persistantStorage.loadFileItems();
                FileItem fileItem = Utils.findFileItemByJobIdInArray(uploadingFileItems.get(i).getJobID(), fileItems);

                if (fileItem != null)
                {
                    // Set only while still zero, so a rerun after redelivery keeps the first start
                    // time and the upload-time figure spans every attempt.
                    if (fileItem.getUploadStartedAt() == 0)
                    {
                        fileItem.setUploadStartedAt(System.currentTimeMillis());
                        persistantStorage.updateFileItem(fileItem);
                    }
                }

                // Fetched per file and passed with the upload; FirebaseInstanceId returns null
                // while no token has been issued yet.
                String token = FirebaseInstanceId.getInstance().getToken();

                // Marked before the upload call, so a task removal during the upload points at
                // this item.
                mUploadingFileIndex = i;

                // A null URI short-circuits, so uploadFile is not called; both that case and a
                // false result lead to the failure branch.
                if (uploadingFileItems.get(i).getFileUri() != null && soapHelper.uploadFile(uploadingFileItems.get(i), token))
                {
                    Crashlytics.log("UploadFileService upload complete, filename: " + uploadingFileItems.get(i).getFilename());

                    boolean fileIsDeleted = false;

                    // Reloaded after the upload, so a status written to storage while it ran is
                    // seen here.
                    fileItems = persistantStorage.loadFileItems();
                    boolean fileFound = false;

                    for (int j = 0; j < fileItems.size(); ++j)
                    {
                        if (uploadingFileItems.get(i).getJobID().equals(fileItems.get(j).getJobID()))
                        {
                            fileFound = true;

                            // Status 8, the same value the failure branch writes, counts the same
                            // as a missing entry: no conversion is started for the item.
                            if (fileItems.get(j).getFileStatus() == 8)
                            {
                                fileIsDeleted = true;
                            }
                        }
                    }

                    if (!fileFound)
                    {
                        fileIsDeleted = true;
                    }

                    if (!fileIsDeleted)
                    {
                        if (fileItem != null)
                        {
                            long conversionStartedAt = System.currentTimeMillis();

                            // Upload time in whole seconds by long division: a start at 1,000,000
                            // ms and a finish at 1,012,500 ms gives 12.
                            Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                    .putCustomAttribute("Upload time (sec)", (conversionStartedAt - fileItem.getUploadStartedAt()) / 1000)
                            );

                            fileItem.setConversionStartedAt(conversionStartedAt);
                            // Also set on the uploading-list entry, which is what jobIDint is
                            // derived from and what goes into the processing list.
                            uploadingFileItems.get(i).setConversionStartedAt(conversionStartedAt);

                            // Status 2 is written to the stored copy only; the entry copied into
                            // the processing list keeps the status it was loaded with.
                            fileItem.setFileStatus(2);
                            persistantStorage.updateFileItem(fileItem);
                        }

                        // Skips the insert when an equal item is already in the processing list,
                        // as after a rerun of this pass.
                        if (Utils.isFileItemInArray(processingFileItems, uploadingFileItems.get(i)) == false)
                        {
                            persistantStorage.insertFileItemProcessing(uploadingFileItems.get(i));
                        }

                        final String jobID = uploadingFileItems.get(i).getJobID();
                        // Truncating the long epoch-millis timestamp to int keeps only its low 32
                        // bits; the result is used as the PendingIntent request code, and pi_ below uses
                        // this value plus one, so the two alarms for one job get distinct request
                        // codes.
                        final int jobIDint = (int) uploadingFileItems.get(i).getConversionStartedAt();

                        // The item is inserted into processing before it is removed from
                        // uploading, so it is never absent from both stored lists.
                        persistantStorage.deleteFileItemUploading(uploadingFileItems.get(i));

                        Intent intentRefreshUi = new Intent(ACTION_REFRESH_UI);
                        intentRefreshUi.putExtra("intent_status", "conversion_start");
                        UploadFileService.this.sendBroadcast(intentRefreshUi, PERM_PRIVATE);

                        // Unpurchased 2PDF conversions get a second broadcast,
                        // slow_conversion_start, after conversion_start.
                        if (uploadingFileItems.get(i).getConversionType().equals("2PDF"))
                        {
                            if (persistantStorage.areAllConversionsPurchased() == false)
                            {
                                Intent intentRefreshUi2 = new Intent(ACTION_REFRESH_UI);
                                intentRefreshUi2.putExtra("intent_status", "slow_conversion_start");
                                UploadFileService.this.sendBroadcast(intentRefreshUi2, PERM_PRIVATE);
                            }
                        }

                        // With Play Services the alarm is per job, keyed by jobID in INTENT_ID and
                        // by its own request code. Without them a single shared poll is scheduled
                        // instead.
                        if (persistantStorage.loadPlayServicesAvailable())
                        {
                            Answers.getInstance().logCustom(new CustomEvent("Play Services")
                                    .putCustomAttribute("FCM", "Yes"));

                            Intent pollIntent = PollService.newIntent(UploadFileService.this);
                            pollIntent.putExtra("INTENT_ID", jobID);
                            PendingIntent pi = PendingIntent.getService(UploadFileService.this, jobIDint, pollIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            //wait 10980000ms (3h 3min) then keep polling with a repeated interval time of 10min (600000 ms)
                            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            Intent intent_ = PollService.newIntent(UploadFileService.this);
                            intent_.putExtra("INTENT_ID", jobID);
                            PendingIntent pi_ = PendingIntent.getService(UploadFileService.this, jobIDint + 1, intent_, PendingIntent.FLAG_UPDATE_CURRENT);
                            alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            // ELAPSED_REALTIME does not wake the device, so a check that falls due
                            // while the device sleeps fires at the next wake-up.
                            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + STUCK_CONVERSION_CHECK_TIME, RETRY_INTERVAL_STUCK_CONVERSIONS, pi_);
                        }
                        else
                        {
                            Answers.getInstance().logCustom(new CustomEvent("Play Services")
                                    .putCustomAttribute("FCM", "No"));

                            // JobScheduler arrived in API 21 (Lollipop), so below it alarms are
                            // used for every conversion type.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            {
                                Intent pollIntent = NoPlayPollService.newIntent(UploadFileService.this);
                                // Request code 0 and no extras give one PendingIntent shared by
                                // all jobs. Setting an alarm with it replaces any earlier alarm
                                // for the same PendingIntent, so only one NoPlayPollService alarm
                                // exists at a time.
                                PendingIntent pi = PendingIntent.getService(UploadFileService.this, 0, pollIntent, 0);
                                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                                if (uploadingFileItems.get(i).getConversionType().equals("2PDF"))
                                {
                                    if (persistantStorage.areAllConversionsPurchased() == false)
                                    {
                                        // Unpurchased 2PDF: the first check comes after 3,600,000
                                        // ms (1 h), then about every 15 s. The other branches wait
                                        // 7 s, then check about every 4 s.
                                        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK_FREE, RETRY_INTERVAL, pi);
                                    }
                                    else
                                    {
                                        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK, RETRY_INTERVAL_PAID, pi);
                                    }
                                }
                                else
                                {
                                    alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK, RETRY_INTERVAL_PAID, pi);
                                }
                            }
                            else
                            {
                                // On API 21 and above only unpurchased 2PDF conversions still use
                                // an alarm; every other case schedules a job.
                                if (uploadingFileItems.get(i).getConversionType().equals("2PDF"))
                                {
                                    if (persistantStorage.areAllConversionsPurchased() == false)
                                    {
                                        Intent pollIntent = NoPlayPollService.newIntent(UploadFileService.this);
                                        PendingIntent pi = PendingIntent.getService(UploadFileService.this, 0, pollIntent, 0);
                                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                                        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + WAIT_BEFORE_FIRST_CHECK_FREE, RETRY_INTERVAL, pi);
                                    }
                                    else
                                    {
                                        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                        ComponentName serviceComponent = new ComponentName(UploadFileService.this, NoPlayPollJobService.class);
                                        // Job ID 1 is fixed, so scheduling again replaces a
                                        // pending job with that ID instead of adding another.
                                        JobInfo.Builder builder = new JobInfo.Builder(1, serviceComponent);
                                        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
                                        builder.setMinimumLatency(WAIT_BEFORE_FIRST_CHECK);
                                        // The job may run from 7000 ms on and must run by 8000 ms,
                                        // with no network required.
                                        builder.setOverrideDeadline(WAIT_BEFORE_FIRST_CHECK + 1000);
                                        // Linear backoff, starting at 4000 ms between retries.
                                        builder.setBackoffCriteria(RETRY_INTERVAL_PAID, JobInfo.BACKOFF_POLICY_LINEAR);
                                        // Persisted jobs are kept across a device reboot.
                                        builder.setPersisted(true);
                                        jobScheduler.schedule(builder.build());
                                    }
                                }
                                else
                                {
                                    // Same job as in the paid 2PDF branch: ID 1, a 7 s to 8 s
                                    // window, linear 4 s backoff, persisted.
                                    JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                    ComponentName serviceComponent = new ComponentName(UploadFileService.this, NoPlayPollJobService.class);
                                    JobInfo.Builder builder = new JobInfo.Builder(1, serviceComponent);
                                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
                                    builder.setMinimumLatency(WAIT_BEFORE_FIRST_CHECK);
                                    builder.setOverrideDeadline(WAIT_BEFORE_FIRST_CHECK + 1000);
                                    builder.setBackoffCriteria(RETRY_INTERVAL_PAID, JobInfo.BACKOFF_POLICY_LINEAR);
                                    builder.setPersisted(true);
                                    jobScheduler.schedule(builder.build());
                                }
                            }
                        }
                    }
                    else
                    {
                        // An item found deleted only leaves the uploading list; nothing is
                        // scheduled and no broadcast is sent.
                        persistantStorage.deleteFileItemUploading(uploadingFileItems.get(i));
                    }
                }
                else
                {
                    // Status 8 is written through the uploading-list entry itself, since fileItem
                    // may be null in this branch.
                    uploadingFileItems.get(i).setFileStatus(8);
                    persistantStorage.updateFileItem(uploadingFileItems.get(i));

                    persistantStorage.deleteFileItemUploading(uploadingFileItems.get(i));

                    Intent intentRefreshUi = new Intent(ACTION_REFRESH_UI);
                    intentRefreshUi.putExtra("intent_status", "failed");
                    UploadFileService.this.sendBroadcast(intentRefreshUi, PERM_PRIVATE);

                    // Clears the stored in-process flag; the success branch leaves it unchanged.
                    persistantStorage.storeFileInProcess(false);

                    // Only a null URI is reported to Answers; a failed uploadFile call produces
                    // only the broadcast.
                    if (uploadingFileItems.get(i).getFileUri() == null)
                    {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "URI null")
                        );
                    }
                }

                // Back to -1 once this item's storage, broadcasts and scheduling are all done.
                mUploadingFileIndex = -1;
            }
        }
    }

    /**
     * Runs when the app's task is removed while the service is alive. An item in flight gets what
     * the failure branch does (status 8, removal from the uploading list, in-process flag
     * cleared), without the broadcast, and is logged as Task removed.
     */
    @Override
    public void onTaskRemoved (Intent rootIntent)
    {
        // Any exception here is caught and discarded, and the finally block stops the service in
        // every case.
        try
        {
            if (mUploadingFileIndex != -1)
            {
                PersistantStorage persistantStorage = new PersistantStorage(UploadFileService.this);
                // The list loaded in onHandleIntent, which the index was taken from; the stored
                // list loses each file that is done.
                ArrayList<FileItem> uploadingFile = mUploadingFileItems;

                uploadingFile.get(mUploadingFileIndex).setFileStatus(8);
                persistantStorage.updateFileItem(uploadingFile.get(mUploadingFileIndex));

                persistantStorage.deleteFileItemUploading(uploadingFile.get(mUploadingFileIndex));
                persistantStorage.storeFileInProcess(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Task removed")
                );
            }
        }
        catch (Exception e) {}
        finally
        {
            this.stopSelf();
        }

    }
}
