/*
 * Works through the download queue kept in PersistantStorage, one item at a time on the
 * IntentService worker thread. For each queued item it checks the network and, on API 23 and up,
 * the storage-write permission, then calls SoapHelper.downloadFile and reloads the stored items to
 * see whether the item was deleted or set to status 9 during the download; such items only leave
 * the queue. Otherwise the item's entry in the all-items list is set to status 4 or 9 and saved,
 * the item is dequeued, and a success or failure notification is sent out by an ordered broadcast
 * restricted to PERM_PRIVATE. mFileItemsDownloading and mDownloadingFileIndex are shared with
 * onTaskRemoved so the item in flight can be failed when the task is swiped away.
 */
package com.cyvetix.imagetoword;

import android.Manifest;
import android.app.Activity;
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

public class DownloadFileService extends IntentService {
    /**
     * Action of the broadcasts that carry a built Notification and its request code; the receivers
     * that post it are elsewhere.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.cyvetix.imagetoword.ACTION_SHOW_NOTIFICATION";
    /**
     * Receivers must hold this permission to get the notification broadcasts.
     */
    public static final String PERM_PRIVATE = "com.cyvetix.imagetoword.PRIVATE";
    private static final String TAG = "PDF to Word";
    /**
     * True when the current item was deleted or set to status 9 while downloading; it skips the
     * status update, the notification and the in-process flag reset.
     */
    private boolean mCancelled;
    /**
     * Index into mFileItemsDownloading of the item currently inside downloadFile, or -1 between
     * downloads; onTaskRemoved relies on it.
     */
    private int mDownloadingFileIndex = -1;
    /**
     * The queue as onHandleIntent loaded it; the stored queue shrinks as items are done.
     */
    private ArrayList<FileItem> mFileItemsDownloading;
    /**
     * Index in fileItems of the last matched entry, sent as REQUEST_CODE; if no entry matches, it
     * keeps the previous item's value, or 0 for the first.
     */
    private int mRequestCode;

    public DownloadFileService() {
        super(TAG);
        // IntentService then restarts with the same intent if the process dies before
        // onHandleIntent returns, and the queue is reloaded from storage.
        setIntentRedelivery(true);
    }

    public static Intent newIntent(Context context) {
        return new Intent(context, DownloadFileService.class);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Crashlytics is set up first because the loop below logs through it.
        Fabric.with(this, new Crashlytics());

        final PersistantStorage persistantStorage = new PersistantStorage(this);
        final SoapHelper soapHelper = new SoapHelper(this);

        ArrayList<FileItem> fileItemsDownloading;
        ArrayList<FileItem> fileItems;

        // The queue is read once; items queued during this run are handled only by a later intent.
        fileItemsDownloading = persistantStorage.loadFileItemsDownloading();
        // Same list object that onTaskRemoved indexes with mDownloadingFileIndex.
        mFileItemsDownloading = fileItemsDownloading;
        // Loaded once; each matched entry is changed here and saved with updateFileItem, so
        // changes pile up in this list across items.
        fileItems = persistantStorage.loadFileItems();

        // An empty queue returns at once with nothing changed.
        if (fileItemsDownloading.size() > 0) {
            for (int i = 0; i < fileItemsDownloading.size(); i++) {
                boolean downloadFileStatus = false;
                PendingIntent pendingIntent;
                final Intent mainIntent;
                Notification notification;
                mCancelled = false;

                // Reset for each item so progress shown for the new item does not start at the
                // last one's value.
                ConversionDataCenter.get(this).setDownloadPercent(0);

                // With no network, downloadFileStatus stays false and the item goes down the
                // failure path below.
                if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Denied permission means no download is tried; status and mCancelled stay
                        // false, so the item is marked 9 and a failure notice follows.
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                            // The toast is posted through a main-looper Handler because
                            // onHandleIntent runs on a worker thread.
                            Handler handler = new Handler(getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(DownloadFileService.this, getString(R.string.permission_denied_download), Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            Crashlytics.log("DownloadFileService starting download, filename:" + fileItemsDownloading.get(i).getFilename());
                            // Set only around the blocking call, so onTaskRemoved acts only while
                            // a download is under way.
                            mDownloadingFileIndex = i;

                            downloadFileStatus = soapHelper.downloadFile(fileItemsDownloading.get(i));

                            mDownloadingFileIndex = -1;

                            Crashlytics.log("DownloadFileService download of: " + fileItemsDownloading.get(i).getFilename() + " | status: " + downloadFileStatus);

                            // Cleared before each item and again after its download attempt; it
                            // is then set again if the item was deleted from storage or marked 9
                            // while downloading, in which case no status update or notification
                            // follows.
                            mCancelled = false;

                            // A fresh read from storage, since the user may have deleted the item
                            // or set it to 9 while the download ran.
                            ArrayList<FileItem> fI = persistantStorage.loadFileItems();
                            boolean fileExists = false;

                            for (int x = 0; x < fI.size(); x++) {
                                if (fileItemsDownloading.get(i).getJobID().equals(fI.get(x).getJobID())) {
                                    fileExists = true;
                                    // status 9: file is being deleted
                                    if (fI.get(x).getFileStatus() == 9)
                                        mCancelled = true;
                                }
                            }

                            if (!fileExists)
                                mCancelled = true;
                        }
                    } else {
                        // Before API 23 the permission is granted at install, so the same download
                        // and check run without asking.
                        Crashlytics.log("DownloadFileService starting download, filename:" + fileItemsDownloading.get(i).getFilename());
                        mDownloadingFileIndex = i;

                        downloadFileStatus = soapHelper.downloadFile(fileItemsDownloading.get(i));

                        mDownloadingFileIndex = -1;

                        Crashlytics.log("DownloadFileService download of: " + fileItemsDownloading.get(i).getFilename() + " | status: " + downloadFileStatus);

                        mCancelled = false;

                        ArrayList<FileItem> fI = persistantStorage.loadFileItems();
                        boolean fileExists = false;

                        for (int x = 0; x < fI.size(); x++) {
                            if (fileItemsDownloading.get(i).getJobID().equals(fI.get(x).getJobID())) {
                                fileExists = true;
                                if (fI.get(x).getFileStatus() == 9)
                                    mCancelled = true;
                            }
                        }

                        if (!fileExists)
                            mCancelled = true;
                    }
                }

                // When there is no network no download is tried, so mCancelled stays false and
                // the item is handled as a failed download.
                if (!mCancelled) {
                    // Only the first entry with the same JobID is updated; if none matches,
                    // nothing is saved but the item is still dequeued and notified.
                    for (int x = 0; x < fileItems.size(); x++) {
                        if (fileItems.get(x).getJobID().equals(fileItemsDownloading.get(i).getJobID())) {
                            if (downloadFileStatus) {
                                // status 4: downloaded
                                fileItems.get(x).setFileStatus(4);
                                // Date, size and URI come from the queued item that was passed to
                                // downloadFile.
                                fileItems.get(x).setFileDate(fileItemsDownloading.get(i).getFileDate());

                                fileItems.get(x).setFileSize(fileItemsDownloading.get(i).getFileSize());
                                fileItems.get(x).setFileUri(fileItemsDownloading.get(i).getFileUri());

                                long currentTime = System.currentTimeMillis();

                                // Start time comes from a fresh storage read; for example,
                                // currentTime minus start of 90500 ms logs 90 seconds, since
                                // integer division drops the rest.
                                FileItem foundItem = Utils.findFileItemByJobIdInArray(fileItems.get(x).getJobID(), persistantStorage.loadFileItems());
                                if (foundItem != null) {
                                    Answers.getInstance().logCustom(new CustomEvent("Time frames")
                                            .putCustomAttribute("Download time (sec)", (currentTime - foundItem.getDownloadStartedAt()) / 1000));
                                }
                            } else {
                                fileItems.get(x).setFileStatus(9);
                            }

                            // For example, a match at the third entry gives request code 2.
                            mRequestCode = x;
                            persistantStorage.updateFileItem(fileItems.get(x));

                            break;
                        }
                    }

                    final String retrievedJobId = fileItemsDownloading.get(i).getJobID();
                    // Read but never used.
                    int retrievedRequestCode = (int) fileItemsDownloading.get(i).getConversionStartedAt();

                    // Dequeued on success and on failure alike; the local list keeps the item, so
                    // index i stays valid for the loop.
                    persistantStorage.deleteFileItemDownloading(fileItemsDownloading.get(i));
                    final String fileName = fileItemsDownloading.get(i).getFilename();

                    if (downloadFileStatus) {
                        mainIntent = new Intent(this, MainActivity.class);
                        mainIntent.putExtra("SUCCESSFUL_NOTIFICATION", true);
                        // Its own request code, so that a failure notice's intent (code 0, no
                        // extras) does not replace this one's extra.
                        pendingIntent = PendingIntent.getActivity(this, 1, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                        notification = new NotificationCompat.Builder(this)
                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.conversion_complete_l))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.conversion_complete_l))
                                .setContentText(fileName + " " + getString(R.string.is_ready))
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .build();

                        Crashlytics.log("DownloadFileService send notification for successful download, filename" + fileItemsDownloading.get(i).getFilename());

                        // Handed to receivers by broadcast instead of being posted here.
                        showBackgroundNotification(mRequestCode, notification);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Success"));
                    } else {
                        // Plain launch intent with no extras, under request code 0.
                        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

                        notification = new NotificationCompat.Builder(this)
                                .setTicker(getString(R.string.app_name) + " " + getString(R.string.download_failed))
                                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                                .setSmallIcon(R.drawable.notification_icon)
                                .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.download_failed))
                                .setContentText(fileItemsDownloading.get(i).getFilename() + " " + getString(R.string.failed_to_download))
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .build();

                        Crashlytics.log("DownloadFileService send notification for failed download, filename" + fileItemsDownloading.get(i).getFilename());

                        showBackgroundNotificationDownloadFailed(mRequestCode, notification);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Output", "Fail")
                                .putCustomAttribute("Failure reason", "Download"));
                    }
                    // Cleared only after a handled item; cancelled items skip this.
                    persistantStorage.storeFileInProcess(false);
                }
                else {
                    // A cancelled item is only removed from the queue; its stored status is not
                    // changed.
                    persistantStorage.deleteFileItemDownloading(fileItemsDownloading.get(i));
                }
            }
        }
    }

    /**
     * Runs when the user swipes the app away. If a download is in progress, that item is marked
     * failed and leaves the download queue. Any exception is swallowed, and the service always
     * stops.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            if (mDownloadingFileIndex != -1) {
                PersistantStorage persistantStorage = new PersistantStorage(this);
                ArrayList<FileItem> fileItemsDownloading = mFileItemsDownloading;
                // The queued item with status 9 is written over the matching stored entry, then
                // removed from the queue.
                fileItemsDownloading.get(mDownloadingFileIndex).setFileStatus(9);
                persistantStorage.updateFileItem(fileItemsDownloading.get(mDownloadingFileIndex));
                persistantStorage.deleteFileItemDownloading(fileItemsDownloading.get(mDownloadingFileIndex));
                persistantStorage.storeFileInProcess(false);
                Answers.getInstance().logCustom(new CustomEvent("Conversions")
                        .putCustomAttribute("Output", "Fail")
                        .putCustomAttribute("Failure reason", "Task removed"));
            }
        } catch (Exception e) {

        } finally {
            // Stops whether or not an item was failed or an exception was swallowed.
            stopSelf();
        }
    }

    /**
     * Ordered broadcast with RESULT_OK as the starting result; there is no final receiver, so
     * nothing here reads the outcome.
     */
    void showBackgroundNotification(final int requestCode, final Notification notification) {
        final Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);

        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Same as the success broadcast, plus an intent_status extra of "failed" for receivers to tell
     * the two apart.
     */
    void showBackgroundNotificationDownloadFailed(final int requestCode, final Notification notification) {
        final Intent i = new Intent(ACTION_SHOW_NOTIFICATION);
        i.putExtra("REQUEST_CODE", requestCode);
        i.putExtra("NOTIFICATION", notification);
        i.putExtra("intent_status", "failed");

        sendOrderedBroadcast(i, PERM_PRIVATE, null, null, Activity.RESULT_OK, null, null);
    }
}
