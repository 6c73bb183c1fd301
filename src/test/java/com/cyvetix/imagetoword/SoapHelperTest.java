/*
 * Tests SoapHelper's upload, status polling and download against a local ConversionService started
 * on the port of the conversion_service_url setting. Each test resets the ConversionDataCenter
 * singleton so that cancel flags set in one test do not reach the next. A receiver registered in
 * setUp collects every upload and download progress broadcast into mReceived in arrival order, and
 * lastPercent reads the latest value for one action. The item helper writes the file content and
 * stores the FileItem before SoapHelper sees it.
 */
package com.cyvetix.imagetoword;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import conversionservice.ConversionService;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoapHelperTest {
    private Application mContext;
    private ConversionService mService;
    private SoapHelper mSoapHelper;
    /**
     * Broadcasts arrive on the main thread, so this list fills only when the main looper is idled.
     */
    private final ArrayList<Intent> mReceived = new ArrayList<>();

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Clears the shared singleton so upload and download cancel flags start unset.
        ConversionDataCenter.setInstance(null);
        // Only the port is taken from the URL; the service listens where SoapHelper will send its
        // requests.
        mService = ConversionService.start(Uri.parse(mContext.getString(R.string.conversion_service_url)).getPort());
        mSoapHelper = new SoapHelper(mContext);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mReceived.add(intent);
            }
        };
        for (String action : new String[]{"ACTION_UPLOAD_PROGRESS_INIT", "ACTION_UPLOAD_PROGRESS", "ACTION_DOWNLOAD_PROGRESS"})
            mContext.registerReceiver(receiver, new IntentFilter("com.cyvetix.imagetoword." + action), "com.cyvetix.imagetoword.PRIVATE", null);
    }

    @After
    public void tearDown() {
        // Null when a test has already stopped the service itself.
        if (mService != null)
            mService.stop();
    }

    /**
     * Writes the content to a cache file named after the job ID and stores a list holding only
     * this item, so loadFileItems().get(0) is this item.
     */
    private FileItem item(String jobId, String conversionType, byte[] content) throws Exception {
        File file = new File(mContext.getCacheDir(), jobId + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        FileItem fileItem = new FileItem();
        fileItem.setJobID(jobId);
        fileItem.setFilename("photo.jpg");
        fileItem.setConversionType(conversionType);
        fileItem.setFileUri(file.getPath());
        fileItem.setFileStatus(1);
        new PersistantStorage(mContext).storeFileItems(new ArrayList<>(Arrays.asList(fileItem)));
        return fileItem;
    }

    /**
     * Gives null when no intent matched. Because it matches on the end of the action name,
     * "ACTION_UPLOAD_PROGRESS" picks the plain progress action but not the one ending in "_INIT".
     */
    private String lastPercent(String action, String extra) {
        String percent = null;
        for (Intent intent : mReceived)
            if (intent.getAction().endsWith(action))
                percent = intent.getStringExtra(extra);
        return percent;
    }

    @Test
    public void uploadStatusAndDownloadRoundTrip() throws Exception {
        byte[] content = new byte[100000];
        // Seed 1 makes the 100000 bytes the same on every run.
        new Random(1).nextBytes(content);
        FileItem fileItem = item("job-1", "CC-IMG2DOC", content);
        ArrayList<FileItem> items = new ArrayList<>(Arrays.asList(fileItem));

        assertTrue(mSoapHelper.uploadFile(fileItem, null));
        // The stored row moves to status 10 once the upload succeeds.
        assertEquals(10, new PersistantStorage(mContext).loadFileItems().get(0).getFileStatus());
        // The result counts the items polled. The service answers RUNNING on the first poll and
        // FULL on the second.
        assertEquals(1, mSoapHelper.checkMobileStatutes(items));
        assertEquals("RUNNING", fileItem.getConversionStatus());
        assertEquals(1, mSoapHelper.checkMobileStatutes(items));
        assertEquals("FULL", fileItem.getConversionStatus());

        fileItem.setFilename("photo" + SoapHelper.getOutputExtenstion(fileItem));
        ConversionDataCenter.get(mContext).setDownloadCanceled(true);
        // The set cancel flag makes the first download give false. The second call succeeds, so
        // the cancelled call did not leave the flag blocking later downloads.
        assertFalse(mSoapHelper.downloadFile(fileItem));
        assertTrue(mSoapHelper.downloadFile(fileItem));
        File result = new File(SoapHelper.getDocumentsStorageDir(mContext), "photo.docx");
        assertEquals(result.getPath(), fileItem.getFileUri());
        // The downloaded document carries exactly the bytes that were uploaded.
        assertArrayEquals(content, Files.readAllBytes(result.toPath()));
        assertEquals(Utils.getReadableSize(content.length), fileItem.getFileSize());

        // Delivers the queued progress broadcasts to the receiver.
        shadowOf(getMainLooper()).idle();
        assertEquals("0", lastPercent("UPLOAD_PROGRESS_INIT", MainActivity.PROGRESS_STATUS));
        assertEquals("100", lastPercent("ACTION_UPLOAD_PROGRESS", MainActivity.PROGRESS_STATUS));
        assertEquals("100", lastPercent("DOWNLOAD_PROGRESS", MainActivity.PROGRESS_STATUS_DOWNLOAD));
        // The first broadcast is the upload init, and it names the job it belongs to.
        assertEquals("job-1", mReceived.get(0).getStringExtra(MainActivity.PROGRESS_JOB_ID));
    }

    @Test
    public void cancelledUploadAnswersFalse() throws Exception {
        FileItem fileItem = item("job-2", "2PDF", new byte[]{1, 2, 3});
        ConversionDataCenter.get(mContext).setUploadCanceled(true);

        // The upload is cancelled and gives false even though a token is passed.
        assertFalse(mSoapHelper.uploadFile(fileItem, "token"));
        // The cancelled upload clears the flag, so the next upload is not cancelled too.
        assertFalse(ConversionDataCenter.get(mContext).isUploadCanceled());
        ArrayList<FileItem> items = new ArrayList<>(Arrays.asList(fileItem));
        assertEquals(1, mSoapHelper.checkMobileStatutes(items));
        // The job was never uploaded, so the service reports it as failed.
        assertEquals("FAILED", fileItem.getConversionStatus());
    }

    @Test
    public void failedJobAndUnreachableService() throws Exception {
        FileItem empty = item("job-3", "2PDF", new byte[0]);
        FileItem unknown = new FileItem();
        unknown.setJobID("never-uploaded");
        ArrayList<FileItem> items = new ArrayList<>(Arrays.asList(empty, unknown));

        // An empty file still uploads; the service fails the job afterwards.
        assertTrue(mSoapHelper.uploadFile(empty, null));
        // Both items are counted, including the one that was never uploaded.
        assertEquals(2, mSoapHelper.checkMobileStatutes(items));
        assertEquals("FAILED", empty.getConversionStatus());
        assertEquals("FAILED", unknown.getConversionStatus());

        mService.stop();
        // Nulled so tearDown does not stop the service a second time.
        mService = null;
        // Set to RUNNING beforehand to show that a poll which cannot reach the service leaves the
        // status alone.
        empty.setConversionStatus("RUNNING");
        assertFalse(mSoapHelper.uploadFile(empty, null));
        // With the service down, the count is not the number of items passed in.
        assertNotEquals(items.size(), mSoapHelper.checkMobileStatutes(items));
        assertEquals("RUNNING", empty.getConversionStatus());
        // The URL points at the stopped service, so the download fails instead of being skipped
        // for lack of an address.
        empty.setUrl(mContext.getString(R.string.conversion_service_url));
        assertFalse(mSoapHelper.downloadFile(empty));
    }
}
