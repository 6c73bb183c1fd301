/*
 * Drives whole conversion jobs under Robolectric. Files are written to disk and reach the app in
 * one of three ways: as a picker result handed to MainActivity, through the built-in
 * FileChooserListActivity, or as a share into AcceptFileActivity. A conversion is then chosen in
 * the latest dialog. The test runs the upload, poll and download services by hand against a
 * ConversionService started in setUp, so each step happens in the order the test calls it and rows
 * can be checked in PersistantStorage between steps. The purchase is kept in the static
 * IabHelper.sOwnedSkus set and in storage, and tearDown clears the set and stops the service so no
 * state carries into the next test.
 */
package com.cyvetix.imagetoword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ActionMode;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import conversionservice.ConversionService;

/** All conversions, the built-in file chooser and sharing into the app. */
@RunWith(RobolectricTestRunner.class)
public class DocumentJobsTest {

    /**
     * Started fresh for each test in setUp and stopped in tearDown.
     */
    private ConversionService mService;
    /**
     * The intent MainActivity started for the chooser, kept so receiveResult can later answer that
     * same request.
     */
    private Intent mChooserIntent;
    private PersistantStorage mStorage;

    @Before
    public void setUp() {
        mService = Host.startConversionService();
        mStorage = new PersistantStorage(Host.app());
        // Storage access is granted here because every test builds its activities after setUp.
        Host.grantStorage();
        // The chooser's scans run on the AsyncTask executor: run them in line on the test thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The set is static, so without this a purchase added by one test would still be owned in
        // the next.
        IabHelper.sOwnedSkus.clear();
        mService.stop();
    }

    /** A system document picker (GET_CONTENT) lives on the device. */
    private void allConversionsPaid() {
        // Sets the purchase in both the owned-SKU set and stored state; pickerRulesRefuseOrWarn
        // later sets only the stored flag.
        IabHelper.sOwnedSkus.add(MainActivity.SKU_ALL_CONVERSIONS);
        mStorage.storeAllConversionsPurchase(true);
    }

    private static MainActivity startMain() {
        // setup() runs create, start and resume; Host.idle then runs posted work before the menu
        // is used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return main;
    }

    /** Menu "device files": the picker started for request 101. */
    private static Intent openPicker(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_device_files);
        // The picker must be started for a result; the returned intent is the request that pick
        // answers through receiveResult.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        return pick;
    }

    private static File file(File dir, String name, String content) throws Exception {
        // Creates parent folders such as "Work" or "Home"; an existing folder is left as it is.
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        // Written as UTF-8 so tests can read the bytes back and compare them, for example "report
        // body".
        out.write(content.getBytes("UTF-8"));
        out.close();
        return file;
    }

    /** The picked files as the picker hands them over: one ClipData item per file. */
    private static Intent clip(Intent intent, File... files) {
        // The first file creates the ClipData with an empty label, so at least one file is
        // required or files[0] throws.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        // Further items start at index 1 and keep their order: three files give three items in the
        // order passed.
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        intent.setClipData(clip);
        return intent;
    }

    private static void pick(MainActivity main, Intent pick, File... files) {
        // Answers the picker's request with RESULT_OK and an intent that carries only ClipData,
        // with no data uri.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, clip(new Intent(), files));
        Host.idle();
    }

    private static void choose(int choiceId) {
        // Taps the choice in the dialog opened by the last pick; an id that dialog lacks gives
        // null and performClick throws.
        ShadowDialog.getLatestDialog().findViewById(choiceId).performClick();
        Host.idle();
    }

    /**
     * One file: two downloads in one DownloadFileService run send two ordered broadcasts at once,
     * which Robolectric cannot deliver to the same receiver ("Broadcast already finished").
     */
    @Test
    public void pickedPdfConvertsToWordAndIsDownloaded() throws Exception {
        allConversionsPaid();
        Host.registerPicker();
        MainActivity main = startMain();
        Intent pick = openPicker(main);
        // The picker must allow several files to be selected.
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        pick(main, pick, file(Host.app().getExternalFilesDir(null), "report.pdf", "report body"));
        choose(R.id.word_conversion);
        // After the choice, one row waits for upload and nothing has been sent yet.
        assertEquals(1, mStorage.loadFileItemsUploading().size());

        Host.runStartedServices();
        // Running the started upload service moves the stored row to status 2.
        assertEquals(2, mStorage.loadFileItems().get(0).getFileStatus());
        // The poll service runs twice, and the next line runs the services started by then,
        // including the download.
        Host.runService(NoPlayPollService.newIntent(main));
        Host.runService(NoPlayPollService.newIntent(main));
        Host.runStartedServices();

        ArrayList<FileItem> rows = mStorage.loadFileItems();
        assertEquals(1, rows.size());
        assertEquals(4, rows.get(0).getFileStatus());
        // The result keeps the base name and takes the output extension: report.pdf becomes
        // report.docx.
        assertEquals("report.docx", rows.get(0).getFilename());
        assertEquals("PDF2DOC", rows.get(0).getConversionType());
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", SoapHelper.getMimeType(rows.get(0)));
        File result = new File(SoapHelper.getDocumentsStorageDir(main), "report.docx");
        // The row's file uri is the plain path in the documents folder, not a content uri.
        assertEquals(result.getPath(), rows.get(0).getFileUri());
        // The downloaded bytes equal the uploaded ones, so the file reads back "report body".
        assertEquals("report body", new String(Files.readAllBytes(result.toPath()), "UTF-8"));
        assertTrue(mStorage.loadFileItemsProcessing().isEmpty());
    }

    /** Rule: two results of one poll that share a name get two names before either is downloaded. */
    @Test
    public void twoResultsOfOnePollWithOneNameGetTwoNames() throws Exception {
        allConversionsPaid();
        Host.registerPicker();
        MainActivity main = startMain();
        File dir = Host.app().getExternalFilesDir(null);
        // Both picked files are named site-plan.xps but sit in different folders, Work and Home.
        pick(main, openPicker(main), file(new File(dir, "Work"), "site-plan.xps", "work"),
                file(new File(dir, "Home"), "site-plan.xps", "home"));
        choose(R.id.xps_to_pdf_conversion);
        Host.runStartedServices();
        Host.runService(NoPlayPollService.newIntent(main));
        Host.runService(NoPlayPollService.newIntent(main));

        ArrayList<String> names = new ArrayList<>();
        for (FileItem row : mStorage.loadFileItemsDownloading()) {
            names.add(row.getFilename());
        }
        // The second name gets " (1)" before the extension, and the rows keep the order in which
        // the files were picked.
        assertEquals(Arrays.asList("site-plan.pdf", "site-plan (1).pdf"), names);
    }

    /** Each input type's dialog, each choice: both picked files listed and queued once, with that choice's type. */
    @Test
    public void everyDialogChoiceQueuesEachFileOnceWithItsConversion() throws Exception {
        allConversionsPaid();
        Host.registerPicker();
        MainActivity main = startMain();
        Intent pick = openPicker(main);
        // Each entry gives the input extension, the dialog choice id and the expected conversion
        // type. One id maps to different types by input: word_conversion gives PDF2DOC for pdf but
        // 2PDF for docx.
        Object[][] choices = {
                {"jpg", R.id.pub_to_pdf_conversion, "2PDF"}, {"png", R.id.pub_to_word_conversion, "CC-IMG2DOC"},
                {"pdf", R.id.word_conversion, "PDF2DOC"}, {"pdf", R.id.excel_conversion, "PDF2XLS"},
                {"pdf", R.id.powerpoint_conversion, "PDF2PPTX"}, {"pdf", R.id.image_conversion, "PDF2JPEG"},
                {"pdf", R.id.autocad_conversion, "PDF2DWG"}, {"pdf", R.id.text_conversion, "PDF2TXT"},
                {"pub", R.id.pub_to_pdf_conversion, "PUB2PDF"}, {"pub", R.id.pub_to_word_conversion, "CC-PUB2DOC"},
                {"xps", R.id.xps_to_pdf_conversion, "XPS2PDF"}, {"xps", R.id.xps_to_word_conversion, "XPS2DOC"},
                {"xps", R.id.xps_to_excel_conversion, "XPS2XLS"}, {"xps", R.id.xps_to_powerpoint_conversion, "XPS2PPT"},
                {"docx", R.id.word_conversion, "2PDF"}};
        File dir = Host.app().getExternalFilesDir(null);
        for (int i = 0; i < choices.length; i++) {
            // The prefix keeps batches apart: i = 3 gives c3-a.pdf and c3-b.pdf.
            String name = "c" + i + "-";
            // The same picker request is answered again for each batch.
            pick(main, pick, file(dir, name + "a." + choices[i][0], "a"), file(dir, name + "b." + choices[i][0], "b"));
            choose((Integer) choices[i][1]);
            ArrayList<FileItem> rows = mStorage.loadFileItems();
            // Rows accumulate across batches, so after batch i there are 2 * (i + 1): at i = 3
            // that is 8, which shows each file was queued once.
            assertEquals(name, 2 * (i + 1), rows.size());
            assertEquals(name, 2 * (i + 1), mStorage.loadFileItemsUploading().size());
            for (FileItem row : rows) {
                // Only this batch's rows are checked, since earlier rows keep their own types.
                if (row.getFilename().startsWith(name)) {
                    assertEquals(name, choices[i][2], row.getConversionType());
                }
            }
        }
    }

    /** More than 100 files, mixed types, an unsupported format, a document without the purchase. */
    @Test
    public void pickerRulesRefuseOrWarn() throws Exception {
        // No purchase is set yet, so a PDF is refused below in the same way as an unsupported zip.
        Host.registerPicker();
        MainActivity main = startMain();
        Intent pick = openPicker(main);
        File dir = Host.app().getExternalFilesDir(null);

        pick(main, pick, file(dir, "notes.pdf", "x"));
        assertEquals(main.getString(R.string.wrong_file_input), ShadowToast.getTextOfLatestToast());
        pick(main, pick, file(dir, "archive.zip", "x"));
        assertEquals(main.getString(R.string.wrong_file_input), ShadowToast.getTextOfLatestToast());
        // Neither refused pick opens a conversion dialog.
        assertNull(ShadowDialog.getLatestDialog());

        mStorage.storeAllConversionsPurchase(true);
        // 101 files is one over the limit of 100, and the whole pick is refused.
        File[] many = new File[101];
        for (int i = 0; i < many.length; i++) {
            many[i] = file(dir, "page" + i + ".jpg", "x");
        }
        pick(main, pick, many);
        assertEquals(main.getString(R.string.one_hundred_files_max), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // Mixed types: a warning, and the dialog of the first file's type
        pick(main, pick, file(dir, "plan.xps", "x"), file(dir, "flyer.pub", "x"));
        assertEquals(main.getString(R.string.only_one_type), ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(R.id.xps_to_pdf_conversion) != null);
        // The warning still opens the dialog for xps, the first file's type, but nothing is queued
        // until a choice is tapped.
        assertTrue(mStorage.loadFileItems().isEmpty());
    }

    /** Menu "convert" (no system picker): the built-in chooser, started for request 104, after its scan. */
    private FileChooserListActivity openChooser(MainActivity main) {
        // With no picker registered, the convert menu starts the built-in chooser for a result.
        shadowOf(main).clickMenuItem(R.id.action_convert);
        mChooserIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FileChooserListActivity.class.getName(), mChooserIntent.getComponent().getClassName());
        // The chooser is built from the intent MainActivity started; Host.idle lets its scan
        // finish, since setUp made the AsyncTask executor run tasks inline.
        FileChooserListActivity chooser = Robolectric.buildActivity(FileChooserListActivity.class, mChooserIntent).setup().get();
        Host.idle();
        return chooser;
    }

    /** The rows on screen: folder headers as "Name/", files by name. */
    private static ArrayList<String> shown(ListView list) {
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FileChooserItem item = (FileChooserItem) list.getAdapter().getItem(i);
            // A header for .../Scans shows as "Scans/"; a file row shows its filename.
            shown.add(item.isShowAsDirectory() ? new File(item.getDirectoryPath()).getName() + "/" : item.getFilename());
        }
        return shown;
    }

    /** Checks a folder header (which checks its files) and taps the action mode's convert. */
    private static void convertFolders(ListView list, String... headers) {
        for (String header : headers) {
            // The position is looked up again for each header, because it comes from what the
            // adapter currently lists.
            list.setItemChecked(shown(list).indexOf(header), true);
        }
        // The ListView keeps its multi-choice action mode in a private field, read here by
        // reflection; every call in this class checks an item first.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        mode.getMenu().performIdentifierAction(R.id.action_mode_convert, 0);
    }

    @Test
    public void builtInChooserListsPdfsByFolderFiltersAndReturnsTheTap() throws Exception {
        // Storage must read as mounted for the chooser to scan the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        file(new File(root, "Scans"), "alpha.pdf", "a");
        file(new File(root, "Scans"), "beta.pdf", "b");
        file(new File(root, "Mail"), "gamma.pdf", "g");
        file(new File(root, "Mail"), "notes.docx", "n");
        MainActivity main = startMain();
        FileChooserListActivity chooser = openChooser(main);
        ListView list = chooser.findViewById(R.id.filechooser_activity_list_view);
        ArrayList<String> shown = shown(list);
        // Five rows: the Mail and Scans headers and three PDFs; notes.docx is not listed for a
        // user without the purchase.
        assertEquals(5, shown.size());
        // gamma.pdf sits directly under its Mail header.
        assertTrue(shown.indexOf("Mail/") == shown.indexOf("gamma.pdf") - 1);
        assertTrue(shown.indexOf("Scans/") < shown.indexOf("alpha.pdf") && shown.indexOf("Scans/") < shown.indexOf("beta.pdf"));

        chooser.findViewById(R.id.search_icon).performClick();
        EditText search = chooser.findViewById(R.id.search_bar_edittext);
        // Robolectric's Activity.getCurrentFocus answers only what it is told: the field took focus
        assertTrue(search.isFocused());
        // Robolectric's getCurrentFocus returns only what it is told, so the focused field is set
        // by hand before typing.
        shadowOf(chooser).setCurrentFocus(search);
        // "GAM" matches gamma.pdf despite the case difference, which leaves one row.
        search.setText("GAM");
        Host.idle();
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());

        // The result carries no data; the pick is read from ConversionDataCenter.
        shadowOf(main).receiveResult(mChooserIntent, Activity.RESULT_OK, null);
        Host.idle();
        ArrayList<FileItem> picked = ConversionDataCenter.get(main).getUploadFileItems();
        assertEquals(1, picked.size());
        assertEquals("gamma.pdf", picked.get(0).getFilename());
        // A free user: the free-conversions dialog opens for the pick
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.slow_conversions_layout) != null);
    }

    @Test
    public void purchasedChooserListsAllInputsAndMultiSelectKeepsTheRules() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allConversionsPaid();
        File root = Environment.getExternalStorageDirectory();
        file(new File(root, "Scans"), "alpha.pdf", "a");
        file(new File(root, "Scans"), "beta.pdf", "b");
        file(new File(root, "Mail"), "notes.docx", "n");
        // 101 images in one folder, so checking its header alone goes over the limit.
        for (int i = 0; i < 101; i++) {
            file(new File(root, "Pages"), "page" + i + ".jpg", "p");
        }
        MainActivity main = startMain();
        FileChooserListActivity chooser = openChooser(main);
        ListView list = chooser.findViewById(R.id.filechooser_activity_list_view);
        // With the purchase, non-PDF inputs such as notes.docx are listed too.
        assertTrue(shown(list).contains("notes.docx"));

        // Two PDFs and a docx together break the one-type rule; the chooser shows the warning and
        // stays open.
        convertFolders(list, "Scans/", "Mail/");
        assertEquals(chooser.getString(R.string.only_one_type), ShadowToast.getTextOfLatestToast());
        list.clearChoices();
        convertFolders(list, "Pages/");
        assertEquals(chooser.getString(R.string.one_hundred_files_max), ShadowToast.getTextOfLatestToast());
        assertTrue(!chooser.isFinishing());
        // A header left checked without its files: nothing to convert, the chooser stays
        list.clearChoices();
        // The header's two files, alpha.pdf and beta.pdf, follow it in the next two rows;
        // unchecking them leaves only the header checked.
        int scans = shown(list).indexOf("Scans/");
        list.setItemChecked(scans, true);
        list.setItemChecked(scans + 1, false);
        list.setItemChecked(scans + 2, false);
        convertFolders(list);
        assertTrue(!chooser.isFinishing());

        list.clearChoices();
        convertFolders(list, "Scans/");
        assertTrue(chooser.isFinishing());
        // The chooser's own result code is passed on to MainActivity.
        shadowOf(main).receiveResult(mChooserIntent, shadowOf(chooser).getResultCode(), null);
        Host.idle();
        assertEquals(2, ConversionDataCenter.get(main).getUploadFileItems().size());
        // Both PDFs reach the PDF dialog
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.autocad_conversion) != null);
    }

    @Test
    public void sharedPdfIsConvertedThenAShareDuringItIsSentBack() throws Exception {
        allConversionsPaid();
        File shared = file(Host.app().getExternalFilesDir(null), "budget.pdf", "numbers");
        // The shared file is given both as EXTRA_STREAM and, through clip, as ClipData.
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        clip(send, shared);
        AcceptFileActivity accept = Robolectric.buildActivity(AcceptFileActivity.class, send).setup().get();
        Host.idle();
        choose(R.id.excel_conversion);
        // Once a choice is made, AcceptFileActivity finishes and hands over to MainActivity.
        assertTrue(accept.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(accept).getNextStartedActivity().getComponent().getClassName());
        Host.runStartedServices();
        ArrayList<FileItem> rows = mStorage.loadFileItems();
        assertEquals(1, rows.size());
        assertEquals("PDF2XLS", rows.get(0).getConversionType());
        // After the upload runs, the row reads status 2, so the conversion is still running when
        // the second share arrives.
        assertEquals(2, rows.get(0).getFileStatus());

        // No subscription: a second share while that conversion runs goes back to MainActivity
        Intent sendMultiple = clip(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf"), shared, shared);
        accept = Robolectric.buildActivity(AcceptFileActivity.class, sendMultiple).setup().get();
        // The refusal happens during setup, before any dialog, since no idle runs in between.
        assertTrue(accept.isFinishing());
        assertEquals(accept.getString(R.string.one_conversion_at_a_time), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(accept).getNextStartedActivity().getComponent().getClassName());
        // The refused share queues nothing: the single row from the first share remains.
        assertEquals(1, mStorage.loadFileItems().size());
    }
}
