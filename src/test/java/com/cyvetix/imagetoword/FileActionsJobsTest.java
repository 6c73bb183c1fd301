/*
 * Checks what each row action in MainActivity's list does to files, stored rows and job status.
 * Rows come from files already in the documents folder at start, or from a gallery conversion that
 * convertPhoto begins. runNext runs the app's started services one at a time, so status can be
 * checked between steps. Rows are read in memory from ConversionDataCenter, together with their
 * view holders, and as stored through PersistantStorage. The conversion service is started only
 * where a test needs it; without it the upload fails. tearDown stops it and clears the data
 * center's shared instance.
 */
package com.cyvetix.imagetoword;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


import conversionservice.ConversionService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions on finished, in-progress and failed rows of the list. */
@RunWith(RobolectricTestRunner.class)
public class FileActionsJobsTest {

    /**
     * Stays null in tests that keep the service unreachable, which is why tearDown checks it; one
     * test starts it partway through.
     */
    private ConversionService mServer;
    /**
     * Kept so reopen can drive the lifecycle of the same activity.
     */
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
        // Clears the shared instance so the next test does not see this test's rows.
        ConversionDataCenter.setInstance(null);
    }

    private static File documents() {
        return SoapHelper.getDocumentsStorageDir(Host.app());
    }

    private static File write(File file, String text) throws Exception {
        // Files.write creates the file or overwrites it.
        return Files.write(file.toPath(), text.getBytes("UTF-8")).toFile();
    }

    private static PersistantStorage stored() {
        return new PersistantStorage(Host.app());
    }

    /** Lets the given seconds pass on the main looper (delayed taps, the snackbar's time). */
    private static void pass(int seconds) {
        // Advances the paused main looper's clock and runs every task that falls due: pass(5) lets
        // the snackbar time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static List<FileItem> rows() {
        return ConversionDataCenter.get(Host.app()).getFileItems();
    }

    /**
     * Returns the first row with that name, or null when none matches.
     */
    private static FileItem row(String filename) {
        for (FileItem item : rows()) {
            if (item.getFilename().equals(filename)) {
                return item;
            }
        }
        return null;
    }

    /** Long press on the row, as the user opens its menu; returns the menu dialog. */
    private static Dialog menu(FileItem item) {
        // The row's bound view holder receives the long press, which opens the menu dialog.
        item.getmHolder().itemView.performLongClick();
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        Host.idle();
    }

    private MainActivity start() {
        Host.grantStorage();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        return mController.get();
    }

    /** The user leaves the app and comes back: its start runs the poll service once. */
    private void reopen() throws Exception {
        // A full stop and restart; the next started service must then be the poll service, which
        // runNext runs once.
        mController.pause().stop().restart().resume();
        runNext(NoPlayPollService.class);
    }

    /** A gallery conversion's start: gallery pick, crop, the free conversion. The row is queued (status 1). */
    static void convertPhoto(MainActivity activity) throws Exception {
        activity.findViewById(R.id.fab_animated).performClick();
        // The main button opens the small buttons, and the camera one starts the gallery pick for
        // a result.
        activity.findViewById(R.id.fab_mini_camera).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The pick returns a file uri for the generated photo, and the crop request that follows
        // is answered by Host.crop.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        Host.crop(activity, shadowOf(activity).getNextStartedActivityForResult().intent);
        tap(ShadowDialog.getLatestDialog(), R.id.slow_conversions_layout);
    }

    /** A photo with enough detail to upload in several chunks. */
    static File photo() throws Exception {
        // 300 by 300 random colours keep the JPEG from shrinking to a single chunk; seed 7 gives
        // the same image on every run.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        java.util.Random random = new java.util.Random(7);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Alpha is forced to 0xff, and nextInt(0xffffff) picks RGB below 0xffffff.
                bitmap.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
            }
        }
        File file = new File(Host.app().getExternalCacheDir(), "IMG_1.jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        return file;
    }

    /** Runs the next service that the app started, which must be of the given type. */
    static void runNext(Class<?> service) throws Exception {
        // getNextStartedService removes the intent from Robolectric's queue; a different service
        // next fails the assertion.
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        Host.runService(intent);
    }

    static void setOnline(boolean online) {
        // Online means a connected Wi-Fi network; offline means no active network at all.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true) : null);
    }

    @Test
    public void finishedFileOpensSharesShowsDetailsRenamesRemovesAndDeletesWithUndo() throws Exception {
        File report = write(new File(documents(), "report.docx"), "word");
        File notes = write(new File(documents(), "notes.pdf"), "pdf");
        Host.registerChooser();
        Host.registerViewer();
        MainActivity activity = start();
        // Both files in the documents folder show as rows at start.
        assertEquals(2, rows().size());

        row("report.docx").getmHolder().itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Tapping the row starts a chooser for a result, and the VIEW intent is its EXTRA_INTENT.
        Intent view = open.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(report), view.getData());
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", view.getType());

        tap(menu(row("report.docx")), R.id.action_share);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(report), share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Android 7 and later refuse a file:// uri (FileUriExposedException) to an app that targets 24 or later
        assertTrue(activity.getApplicationInfo().targetSdkVersion < 24);

        tap(menu(row("report.docx")), R.id.action_details);
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("report.docx", ((TextView) details.findViewById(R.id.details_file_name)).getText().toString());
        assertEquals(report.getPath(), ((TextView) details.findViewById(R.id.details_file_path)).getText().toString());
        details.dismiss();

        // Rename keeps the extension: the user edits the name only
        tap(menu(row("report.docx")), R.id.action_rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = rename.findViewById(R.id.rename_edittext);
        // The field holds the name without its extension.
        assertEquals("report", name.getText().toString());
        name.setText("summary");
        rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        File renamed = new File(documents(), "summary.docx");
        assertTrue(renamed.exists());
        assertFalse(report.exists());
        // The rename updates both the in-memory row's path and the stored row's name.
        assertEquals(renamed.getPath(), row("summary.docx").getFileUri());
        assertEquals("summary.docx", stored().loadFileItems().get(0).getFilename());

        // Remove from list keeps the file
        tap(menu(row("notes.pdf")), R.id.action_remove_from_list);
        assertEquals(1, stored().loadFileItems().size());
        assertTrue(notes.exists());

        // Delete, then undo on the snackbar: the row comes back and the file stays
        tap(menu(row("summary.docx")), R.id.action_delete);
        assertEquals(0, stored().loadFileItems().size());
        // Undo is tapped before the snackbar times out; after the five seconds the row is back and
        // the file still exists.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        pass(5);
        assertEquals(1, stored().loadFileItems().size());
        assertTrue(renamed.exists());

        // Delete without undo: the file goes once the snackbar is gone
        tap(menu(row("summary.docx")), R.id.action_delete);
        // With no undo, the file is removed once the five seconds pass.
        pass(5);
        assertEquals(0, stored().loadFileItems().size());
        assertFalse(renamed.exists());
    }

    @Test
    public void renameToAnExistingNameIsRefused() throws Exception {
        File report = write(new File(documents(), "report.docx"), "word");
        File summary = write(new File(documents(), "summary.docx"), "other");
        start();

        tap(menu(row("report.docx")), R.id.action_rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.rename_edittext)).setText("summary");
        rename.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertEquals(Host.app().getString(R.string.filename_exists), ShadowToast.getTextOfLatestToast());
        // The dialog stays open so another name can be entered.
        assertTrue(rename.isShowing());
        assertTrue(report.exists());
        // The existing summary.docx is not overwritten.
        assertEquals("other", new String(Files.readAllBytes(summary.toPath()), "UTF-8"));
        assertEquals(report.getPath(), row("report.docx").getFileUri());
    }

    @Test
    public void inProgressRowsCancelUploadAndConversionAndAreRemoved() throws Exception {
        mServer = Host.startConversionService();
        Host.registerPicker();
        MainActivity activity = start();
        // Starting the activity started one poll, which runs here.
        runNext(NoPlayPollService.class);

        convertPhoto(activity);
        FileItem queued = rows().get(0);
        assertEquals(1, queued.getFileStatus());
        // Cancelling a queued row sets status 8 at once; the upload service started earlier still
        // runs but leaves it at 8.
        tap(menu(queued), R.id.action_cancel);
        assertEquals(8, rows().get(0).getFileStatus());
        runNext(UploadFileService.class);
        assertEquals(8, rows().get(0).getFileStatus());
        assertTrue(stored().loadFileItemsProcessing().isEmpty());
        // the service never got the file: it does not know the job
        ArrayList<FileItem> asked = new ArrayList<>(rows());
        // Asks the service about the row's job, which reads back as FAILED.
        new SoapHelper(activity).checkMobileStatutes(asked);
        assertEquals("FAILED", asked.get(0).getConversionStatus());
        tap(menu(rows().get(0)), R.id.action_remove_from_list);
        assertTrue(rows().isEmpty());

        convertPhoto(activity);
        runNext(UploadFileService.class);
        assertEquals(2, rows().get(0).getFileStatus());
        tap(menu(rows().get(0)), R.id.action_cancel);
        // Cancelling after upload sets status 7, and the two later polls leave it there.
        assertEquals(7, rows().get(0).getFileStatus());
        reopen();
        reopen();
        assertEquals(7, rows().get(0).getFileStatus());
        assertTrue(stored().loadFileItemsProcessing().isEmpty());
        assertTrue(stored().loadFileItemsDownloading().isEmpty());
        tap(menu(rows().get(0)), R.id.action_remove_from_list);
        assertTrue(stored().loadFileItems().isEmpty());

        // cancelling the download stops the transfer: no file is written
        convertPhoto(activity);
        runNext(UploadFileService.class);
        reopen();
        reopen();
        // After upload and two polls the row reads 3; cancelling then running the download gives 9
        // and no file.
        assertEquals(3, rows().get(0).getFileStatus());
        tap(menu(rows().get(0)), R.id.action_cancel);
        runNext(DownloadFileService.class);
        assertEquals(9, rows().get(0).getFileStatus());
        assertEquals(0, documents().listFiles().length);
    }

    /** The list reuses a row's views for another row: no tap or retry action of the previous row stays. */
    @Test
    public void aReusedRowKeepsNoActionOfItsPreviousRow() throws Exception {
        write(new File(documents(), "report.docx"), "word");
        Host.registerPicker();
        Host.registerChooser();
        Host.registerViewer();
        MainActivity activity = start();
        runNext(NoPlayPollService.class);
        convertPhoto(activity);
        runNext(UploadFileService.class);   // the service cannot be reached
        // The finished report.docx is at position 0 and the failed conversion at position 1.
        FileItem failed = rows().get(1);
        assertEquals(8, failed.getFileStatus());

        RecyclerView list = activity.findViewById(R.id.main_activity_recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        // One fresh holder is bound to position 1, then 0, then 1 again, as the list does when it
        // reuses views.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.try_again).getVisibility());
        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.try_again).getVisibility());
        adapter.onBindViewHolder(holder, 1);
        // The failed row's tap starts nothing, so the open action bound for position 0 did not
        // stay.
        holder.itemView.performClick();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void failedUploadIsTriedAgainUnderANewJobId() throws Exception {
        Host.registerPicker();
        MainActivity activity = start();
        runNext(NoPlayPollService.class);
        convertPhoto(activity);
        runNext(UploadFileService.class);   // the service cannot be reached
        FileItem failed = rows().get(0);
        assertEquals(8, failed.getFileStatus());

        // The service is reachable only from here, so the retried upload succeeds.
        mServer = Host.startConversionService();
        failed.getmHolder().itemView.findViewById(R.id.try_again).performClick();
        // The retry acts after a delay; one second lets it run and open the free-conversion
        // dialog.
        pass(1);
        tap(ShadowDialog.getLatestDialog(), R.id.slow_conversions_layout);
        runNext(UploadFileService.class);

        // The retry replaces the failed row instead of adding a row, and it gets a new job ID.
        assertEquals(1, rows().size());
        assertEquals(2, rows().get(0).getFileStatus());
        assertNotEquals(failed.getJobID(), rows().get(0).getJobID());
    }

    @Test
    public void failedDownloadIsTriedAgainUnderTheSameJobId() throws Exception {
        mServer = Host.startConversionService();
        Host.registerPicker();
        MainActivity activity = start();
        runNext(NoPlayPollService.class);
        convertPhoto(activity);
        runNext(UploadFileService.class);
        reopen();
        reopen();
        assertEquals(3, rows().get(0).getFileStatus());
        // Offline before the download runs, so it ends at status 9.
        setOnline(false);
        runNext(DownloadFileService.class);
        assertEquals(9, rows().get(0).getFileStatus());

        // Try again from the row's menu, still offline: the menu closes and the download fails again
        Dialog menu = menu(rows().get(0));
        tap(menu, R.id.action_try_again);
        // The menu's retry also acts after a delay; one second lets it run and close the menu.
        pass(1);
        assertFalse(menu.isShowing());
        runNext(DownloadFileService.class);
        FileItem failed = rows().get(0);
        assertEquals(9, failed.getFileStatus());

        setOnline(true);
        // Back online, the retry button on the row itself is used this time.
        failed.getmHolder().itemView.findViewById(R.id.try_again).performClick();
        pass(1);
        runNext(DownloadFileService.class);

        FileItem done = rows().get(0);
        assertEquals(4, done.getFileStatus());
        // The download retry keeps the job ID and writes a .docx into the documents folder.
        assertEquals(failed.getJobID(), done.getJobID());
        assertTrue(new File(documents(), done.getFilename()).exists());
        assertTrue(done.getFilename().endsWith(".docx"));
    }
}
