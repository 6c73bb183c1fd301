/*
 * Tests Utils helpers and Exif under Robolectric. The tests cover numbered renaming on filename
 * collisions in the documents folder and null when that folder cannot exist. They also cover
 * marking finished items whose file has gone as moved, recursive file scans by extension, and
 * grouping chooser items under folder headers. Files are created empty through touch, so only
 * names and paths matter, and done builds a finished PDF2DOC item around a path. The Exif test
 * feeds hand-built byte arrays holding only JPEG markers.
 */
package com.cyvetix.imagetoword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * mkdirs and createNewFile both do nothing when the path already exists, so calling this twice
     * is harmless.
     */
    private static File touch(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        return file;
    }

    /**
     * Status 4 is the finished state that the moved-file check looks at.
     */
    private static FileItem done(String path) {
        FileItem fileItem = new FileItem();
        fileItem.setFileStatus(4);
        fileItem.setFileUri(path);
        fileItem.setConversionType("PDF2DOC");
        return fileItem;
    }

    @Test
    public void nameCollisionsGetANumberAndNoStorageGivesNull() throws Exception {
        File documents = SoapHelper.getDocumentsStorageDir(mContext);
        touch(documents, "report.docx");
        // With report.docx and report (1).docx taken, the first free name is report (2).docx.
        touch(documents, "report (1).docx");
        FileItem fileItem = done(null);

        // A name with no clash comes back unchanged.
        assertEquals("other.docx", Utils.checkForNameCollision("other.docx", fileItem, mContext));
        assertEquals("report (2).docx", Utils.checkForNameCollision("report.docx", fileItem, mContext));
        assertTrue(Utils.checkIfFilenameExists("report", fileItem, mContext));
        assertFalse(Utils.checkIfFilenameExists("other", fileItem, mContext));

        // A plain file where the documents folder belongs: the folder cannot be had.
        for (File file : documents.listFiles())
            file.delete();
        documents.delete();
        // A plain file now sits at the folder's path, so the folder cannot be created.
        documents.createNewFile();
        // No folder gives null rather than a name.
        assertNull(Utils.checkForNameCollision("other.docx", fileItem, mContext));
        assertFalse(Utils.checkIfFilenameExists("report", fileItem, mContext));
    }

    @Test
    public void onlyFinishedItemsWhoseFileIsGoneBecomeMoved() throws Exception {
        File kept = touch(mContext.getFilesDir(), "kept.docx");
        // gone.docx is never created, so this finished item points at a missing file.
        FileItem gone = done(new File(mContext.getFilesDir(), "gone.docx").getPath());
        // Shares the missing path but has status 2, so it is still converting.
        FileItem converting = done(gone.getFileUri());
        converting.setFileStatus(2);
        ArrayList<FileItem> fileItems = new ArrayList<FileItem>(Arrays.asList(done(kept.getPath()), gone, converting));

        // true because at least one item changed.
        assertTrue(Utils.checkForMovedRenamedDeletedFiles(fileItems));
        assertEquals(4, fileItems.get(0).getFileStatus());
        // The finished item whose file is missing becomes status 6, while the one whose file
        // exists keeps 4.
        assertEquals(6, gone.getFileStatus());
        // Items still in progress are not checked, even though their file is missing.
        assertEquals(2, converting.getFileStatus());
        // A second pass changes nothing, since the item already at 6 is not a finished item any
        // more.
        assertFalse(Utils.checkForMovedRenamedDeletedFiles(fileItems));
    }

    @Test
    public void scansFindTheirFilesAndArrangeGroupsThemUnderFolderHeaders() throws Exception {
        File root = new File(mContext.getFilesDir(), "tree");
        File sub = new File(root, "sub");
        touch(root, "a.pdf");
        touch(sub, "b.PDF");
        touch(sub, "c.docx");
        touch(sub, "d.exe");
        // d.exe is neither a PDF nor an accepted input type, so every scan skips it.
        touch(root, "e.jpg");

        ArrayList<FileChooserItem> pdfs = Utils.findPDFs(root, new ArrayList<FileChooserItem>());
        // b.PDF is found too, so the extension match ignores case.
        assertEquals(new HashSet<String>(Arrays.asList("a.pdf", "b.PDF")), names(pdfs));
        ArrayList<FileChooserItem> inputs = Utils.findInputFiles(root, new ArrayList<FileChooserItem>());
        assertEquals(new HashSet<String>(Arrays.asList("a.pdf", "b.PDF", "c.docx", "e.jpg")), names(inputs));

        ArrayList<FileChooserItem> mixed = new ArrayList<FileChooserItem>();
        // Root's files are not next to each other in this input (a.pdf, b.PDF, e.jpg).
        for (String path : new String[]{root + "/a.pdf", sub + "/b.PDF", root + "/e.jpg"}) {
            FileChooserItem item = new FileChooserItem();
            item.setDirectoryPath(new File(path).getParent());
            item.setFilename(new File(path).getName());
            mixed.add(item);
        }
        StringBuilder arranged = new StringBuilder();
        for (FileChooserItem item : Utils.arrangeFileChooserItems(mixed))
            arranged.append(item.isShowAsDirectory() ? "[" + item.getDirectoryPath() + "]" : item.getFilename()).append(' ');
        // The result groups a.pdf and e.jpg under the root header ahead of the sub header and
        // b.PDF, each header showing its folder path.
        assertEquals("[" + root + "] a.pdf e.jpg [" + sub + "] b.PDF ", arranged.toString());
    }

    private static HashSet<String> names(ArrayList<FileChooserItem> items) {
        HashSet<String> names = new HashSet<String>();
        for (FileChooserItem item : items) {
            names.add(item.getFilename());
            // The input extension is the text after the first dot with its case kept, for example
            // "PDF" for b.PDF.
            assertEquals(item.getFilename().substring(item.getFilename().indexOf('.') + 1), item.getInputExtension());
            assertTrue(new File(item.getDirectoryPath(), item.getFilename()).isFile());
        }
        return names;
    }

    /** A JPEG of markers only: SOI, an APP1 Exif block with one orientation entry, EOI. */
    private static byte[] jpegWithOrientation(int orientation) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] bytes = {0xFF, 0xD8, 0xFF, 0xE1, 0x00, 0x22, 'E', 'x', 'i', 'f', 0, 0,
                'M', 'M', 0x00, 0x2A, 0, 0, 0, 8, 0x00, 0x01,
                0x01, 0x12, 0x00, 0x03, 0, 0, 0, 1, 0x00, orientation, 0, 0,
                0, 0, 0, 0, 0xFF, 0xD9};
        // write(int) keeps only the low eight bits of each value.
        for (int b : bytes)
            out.write(b);
        return out.toByteArray();
    }

    @Test
    public void exifOrientationGivesDegrees() {
        // Orientation value 6 gives 90 degrees and 8 gives 270.
        assertEquals(90, Exif.getOrientation(jpegWithOrientation(6)));
        assertEquals(270, Exif.getOrientation(jpegWithOrientation(8)));
        // A JPEG that has no Exif block at all gives 0.
        assertEquals(0, Exif.getOrientation(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9}));
    }
}
