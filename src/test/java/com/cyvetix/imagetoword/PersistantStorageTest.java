/*
 * Tests PersistantStorage under Robolectric against the application context. Rows written through
 * one instance are read back by a fresh one. Updates keyed by job ID or by filename change only
 * the matching row. The main list and the uploading, processing and downloading lists do not see
 * each other's rows, and insertFile records a found file once. The helpers item and names build
 * minimal FileItems and flatten a loaded list into one "filename:status" string, so each assertion
 * checks contents and load order together.
 */
package com.cyvetix.imagetoword;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PersistantStorageTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Sets only job ID, filename and status; every other FileItem field keeps its default.
     */
    private static FileItem item(String jobID, String filename, int status) {
        FileItem fileItem = new FileItem();
        fileItem.setJobID(jobID);
        fileItem.setFilename(filename);
        fileItem.setFileStatus(status);
        return fileItem;
    }

    /**
     * Gives, for example, "scan.jpg:2 a.pdf:4" for two rows.
     */
    private static String names(ArrayList<FileItem> fileItems) {
        StringBuilder names = new StringBuilder();
        for (FileItem fileItem : fileItems)
            names.append(fileItem.getFilename()).append(':').append(fileItem.getFileStatus()).append(' ');
        // The trim drops the trailing space, so an empty list gives "".
        return names.toString().trim();
    }

    @Test
    public void rowsSurviveARestartAndUpdatesChangeOnlyTheirRow() {
        PersistantStorage storage = new PersistantStorage(mContext);
        FileItem converting = item("job-1", "scan.jpg", 2);
        converting.setConversionStartedAt(1234567890123L);
        storage.insertFileItem(converting);
        // Both a.pdf and b.pdf carry the job ID " ", so these two rows can only be told apart by
        // filename.
        storage.insertFileItem(item(" ", "a.pdf", 4));
        storage.insertFileItem(item(" ", "b.pdf", 4));

        // A second instance reads what the first one wrote, so the rows outlive the object that
        // stored them.
        ArrayList<FileItem> loaded = new PersistantStorage(mContext).loadFileItems();
        assertEquals("scan.jpg:2 a.pdf:4 b.pdf:4", names(loaded));
        // Index 0 is scan.jpg because rows load in insertion order; the millisecond timestamp
        // comes back unchanged.
        assertEquals(1234567890123L, loaded.get(0).getConversionStartedAt());

        FileItem done = item("job-1", "scan.docx", 4);
        // Matched by job ID "job-1": the row's filename and status are replaced in place, and its
        // position stays first.
        storage.updateFileItem(done);
        // Matched by the old filename "a.pdf", since two rows share the job ID " "; b.pdf must
        // stay as it was.
        storage.updateFileItemWithoutJobId(item(" ", "renamed.pdf", 4), "a.pdf");
        assertEquals("scan.docx:4 renamed.pdf:4 b.pdf:4", names(storage.loadFileItems()));
    }

    @Test
    public void deletesHitTheirRowsAndTheFourListsStayApart() {
        PersistantStorage storage = new PersistantStorage(mContext);
        FileItem uploading = item("job-1", "up.jpg", 10);
        storage.insertFileItem(uploading);
        // The same item goes into both the main list and the uploading list, so deleting it from
        // one must leave the other.
        storage.insertFileItemUploading(uploading);
        storage.insertFileItemProcessing(item("job-2", "conv.pdf", 2));
        storage.insertFileItemDownloading(item("job-3", "down.pdf", 3));
        storage.insertFileItem(item(" ", "a.pdf", 4));
        storage.insertFileItem(item(" ", "b.pdf", 4));

        assertEquals("up.jpg:10", names(storage.loadFileItemsUploading()));
        assertEquals("conv.pdf:2", names(storage.loadFileItemsProcessing()));
        assertEquals("down.pdf:3", names(storage.loadFileItemsDownloading()));

        // Only a.pdf goes although b.pdf has the same job ID and status, so this delete matches on
        // filename.
        storage.deleteFileItem(item(" ", "a.pdf", 4));
        storage.deleteFileItemUploading(uploading);
        assertEquals("up.jpg:10 b.pdf:4", names(storage.loadFileItems()));
        assertEquals("", names(storage.loadFileItemsUploading()));

        storage.deleteFileItemWithJobId(uploading);
        // The filename is null here, so deletes from the processing and downloading lists match on
        // job ID.
        storage.deleteFileItemProcessing(item("job-2", null, 0));
        storage.deleteFileItemDownloading(item("job-3", null, 0));
        assertEquals("b.pdf:4", names(storage.loadFileItems()));
        // Joining both lists' strings gives "" only when each list is empty.
        assertEquals("", names(storage.loadFileItemsProcessing()) + names(storage.loadFileItemsDownloading()));
    }

    @Test
    public void insertFileListsAFoundFileOnce() throws Exception {
        File file = new File(mContext.getFilesDir(), "report.docx");
        FileOutputStream out = new FileOutputStream(file);
        // 2048 zero bytes, which later read as "2 KB".
        out.write(new byte[2048]);
        out.close();

        PersistantStorage storage = new PersistantStorage(mContext);
        storage.insertFile(file, "PDF2DOC");
        // Inserting the same file a second time must not add a second row.
        storage.insertFile(file, "PDF2DOC");

        ArrayList<FileItem> loaded = storage.loadFileItems();
        assertEquals("report.docx:4", names(loaded));
        // A file found on disk has no job, so it gets the placeholder job ID " " and status 4.
        assertEquals(" ", loaded.get(0).getJobID());
        assertEquals(file.getPath(), loaded.get(0).getFileUri());
        assertEquals("2 KB", loaded.get(0).getFileSize());
        assertEquals("PDF2DOC", loaded.get(0).getConversionType());
    }
}
