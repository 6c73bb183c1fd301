package com.cyvetix.imagetoword;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import java.io.File;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    private int mPosition;

    private ArrayList<FileItem> mFileItemsForUpload;

    private CoordinatorLayout mCoordinatorLayout;

    private boolean mSubscribed;
    private PersistantStorage mPersistantStorage;
    private boolean mFileInProcess;
    private boolean mCancelled;

    /**
     * Builds the long-press menu for one list entry, choosing the layout from the item's status
     * code. Every action inside reads the entry again through mPosition rather than using
     * fileItem, so mPosition must still point at this same entry when a button is tapped. The
     * status checks are separate ifs, not else-ifs, so a status listed in two groups would open
     * two dialogs.
     */
    public void showContextDialog(FileItem fileItem) {
        closeFabAnimation();
        // file is still being uploaded, converted or downloaded: offer cancelling
        if (fileItem.getFileStatus() == 1
                || fileItem.getFileStatus() == 10
                || fileItem.getFileStatus() == 2
                || fileItem.getFileStatus() == 3) {
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_cancel, null);
            View cancel = view.findViewById(R.id.action_cancel);

            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setView(view)
                    .create();
            dialog.show();

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The status is read again here instead of taken from fileItem, because the
                    // transfer may have moved on (for example from upload to conversion) while the
                    // dialog was open.
                    if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileStatus() == 1
                            || ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileStatus() == 10) {
                        // Statuses 1 and 10 become 8, the upload-failed-or-cancelled state, which
                        // later offers try again and remove.
                        ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).setFileStatus(8);
                        // The cancel flag is set and the percent is reset so the next upload's
                        // progress starts from zero.
                        ConversionDataCenter.get(MainActivity.this).setUploadCanceled(true);
                        ConversionDataCenter.get(MainActivity.this).setUploadPercent(0);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Cancelled", "Uploading"));
                    } else if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileStatus() == 3) {
                        // Status 3 becomes 9, the download-failed-or-cancelled state.
                        ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).setFileStatus(9);
                        ConversionDataCenter.get(MainActivity.this).setDownloadCanceled(true);
                        ConversionDataCenter.get(MainActivity.this).setDownloadPercent(0);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Cancelled", "Downloading"));
                    } else {
                        // Any other status here, in practice 2, is marked as a cancelled
                        // conversion (7).
                        ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).setFileStatus(7);
                        Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                .putCustomAttribute("Cancelled", "Converting"));
                    }
                    // The changed status is saved to storage before the list is refreshed, so a
                    // restart shows the cancelled state too.
                    mPersistantStorage.updateFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    // Records that a file was cancelled; the try-again path below reads this flag
                    // back through loadFileCanceled.
                    mPersistantStorage.storeFileCanceled(true);
                    updateUI();

                    dialog.dismiss();
                }
            });
        }

        // Finished-but-unusable states (5, 6, 7) only offer removal from the list.
        if (fileItem.getFileStatus() == 6
                || fileItem.getFileStatus() == 5
                || fileItem.getFileStatus() == 7) {
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_remove, null);
            View remove = view.findViewById(R.id.action_remove_from_list);

            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setView(view)
                    .create();
            dialog.show();

            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row is deleted by job id first, while the entry is still at mPosition;
                    // removing it from the in-memory list first would make this read the next
                    // item.
                    mPersistantStorage.deleteFileItemWithJobId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    ConversionDataCenter.get(MainActivity.this).getFileItems().remove(mPosition);
                    updateUI();

                    dialog.dismiss();
                }
            });
        }

        // upload failed or cancelled: offer trying again or removing
        if (fileItem.getFileStatus() == 8) {
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_tryagain_remove, null);
            View remove = view.findViewById(R.id.action_remove_from_list);
            View tryAgain = view.findViewById(R.id.action_try_again);
            final View tryAgainUI = view.findViewById(R.id.action_try_again_ui);

            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setView(view)
                    .create();
            dialog.show();

            tryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);

                    rotateAnimation.setDuration(300);
                    tryAgainUI.startAnimation(rotateAnimation);

                    // A new copy with a fresh job id is queued instead of restarting the old job,
                    // so the new upload is not tied to the failed job.
                    FileItem fileItemTemp = new FileItem();
                    Utils.copyFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition), fileItemTemp);
                    fileItemTemp.setFileStatus(1);
                    fileItemTemp.setConversionStatus("RUNNING");
                    fileItemTemp.setDateInMillis(System.currentTimeMillis());
                    // This repeats the previous call; setting the time twice has no further
                    // effect.
                    fileItemTemp.setDateInMillis(System.currentTimeMillis());
                    fileItemTemp.setJobID(Utils.getExtendedJobID());

                    Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                            .putCustomAttribute("Try again (UI)", "List")
                            .putCustomAttribute("Try again (Status)", "Upload failed"));

                    // The upload queue is replaced by a single item, so only this retry is
                    // uploaded.
                    mFileItemsForUpload = new ArrayList<>();
                    mFileItemsForUpload.add(fileItemTemp);
                    ConversionDataCenter.get(MainActivity.this).setUploadFileItems(mFileItemsForUpload);
                    // Both the list row and the uploading row of the old item are dropped; the
                    // retry copy is not stored here.
                    mPersistantStorage.deleteFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    mPersistantStorage.deleteFileItemUploading(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));

                    // The 200 ms delay lets the 300 ms spin animation visibly start before the
                    // upload or the free-conversions dialog takes over the screen.
                    Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            // The subscription state is read fresh from storage because
                            // mSubscribed may be stale.
                            if (mPersistantStorage.loadSubscribed()) {
                                startFileUpload();
                            } else {
                                mCancelled = mPersistantStorage.loadFileCanceled();
                                mFileInProcess = mPersistantStorage.loadFileInProcess();

                                // A non-subscriber sees the free-conversions dialog unless another
                                // file is in process and none was cancelled; only then does the
                                // upload start at once. mSubscribed is still checked, though in
                                // practice it is only reached when storage says the user is not
                                // subscribed.
                                if (mSubscribed || !mFileInProcess || mCancelled) {

                                    showFreeConversionsDialog();
                                } else {
                                    startFileUpload();
                                }
                            }
                            dialog.dismiss();
                        }
                    }, 200);
                }
            });

            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPersistantStorage.deleteFileItemWithJobId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    ConversionDataCenter.get(MainActivity.this).getFileItems().remove(mPosition);
                    updateUI();

                    dialog.dismiss();
                }
            });
        }

        // download failed or cancelled: offer trying again or removing
        if (fileItem.getFileStatus() == 9) {
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog_tryagain_remove, null);
            View remove = view.findViewById(R.id.action_remove_from_list);
            View tryAgain = view.findViewById(R.id.action_try_again);
            final View tryAgainUI = view.findViewById(R.id.action_try_again_ui);

            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setView(view)
                    .create();
            dialog.show();

            tryAgain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);

                    rotateAnimation.setDuration(300);
                    tryAgainUI.startAnimation(rotateAnimation);

                    // A download retry keeps the old job id, since the converted file is fetched
                    // again from the same job. The status is set to 3 (downloading).
                    FileItem fileItemTemp = new FileItem();
                    Utils.copyFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition), fileItemTemp);
                    fileItemTemp.setFileStatus(3);
                    ConversionDataCenter.get(MainActivity.this).setSelectedFileItemForUpload(fileItemTemp);
                    // The old rows are replaced with the retry copy, both in the main list and in
                    // the downloading table that the download service works from.
                    mPersistantStorage.deleteFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    mPersistantStorage.deleteFileItemDownloading(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    mPersistantStorage.insertFileItem(fileItemTemp);
                    mPersistantStorage.insertFileItemDownloading(fileItemTemp);

                    Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                            .putCustomAttribute("Try again (UI)", "List")
                            .putCustomAttribute("Try again (Status)", "Download failed"));

                    Handler handler = new Handler(getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // The service is started after the rows are inserted, so it finds the
                            // retry item in storage.
                            startService(DownloadFileService.newIntent(MainActivity.this));
                            updateUI();
                        }
                    }, 200);
                }
            });

            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPersistantStorage.deleteFileItemWithJobId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    ConversionDataCenter.get(MainActivity.this).getFileItems().remove(mPosition);
                    updateUI();

                    dialog.dismiss();
                }
            });
        }

        // converted file is available
        if (fileItem.getFileStatus() == 4) {
            View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.context_menu_dialog, null);
            View open = view.findViewById(R.id.action_open);
            View share = view.findViewById(R.id.action_share);
            View rename = view.findViewById(R.id.action_rename);
            View remove = view.findViewById(R.id.action_remove_from_list);
            View delete = view.findViewById(R.id.action_delete);
            View details = view.findViewById(R.id.action_details);

            final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                    .setView(view)
                    .create();

            dialog.show();

            open.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    // The file path from the entry is opened as a file Uri, with a MIME type taken
                    // from the entry.
                    intent.setDataAndType(Uri.fromFile(new File(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileUri())), SoapHelper.getMimeType(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition)));

                    Intent chooser = Intent.createChooser(intent, getString(R.string.open_file));

                    // Checking the chooser first avoids an ActivityNotFoundException when no app
                    // can handle the file type.
                    boolean appAvailable = getPackageManager().queryIntentActivities(chooser, 0).size() > 0;

                    if (appAvailable) {
                        // fileOpened is called only when fast conversions were purchased, and
                        // before the chooser is launched.
                        if (mPersistantStorage.areFastConversionsPurchased()) {
                            fileOpened();
                        }

                        startActivity(chooser);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_app_installed), Toast.LENGTH_LONG).show();
                    }

                    dialog.dismiss();
                }
            });

            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType(SoapHelper.getMimeType(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition)));
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileUri())));


                    Intent chooser = Intent.createChooser(share, getString(R.string.complete_action_using));
                    boolean appAvailable = getPackageManager().queryIntentActivities(chooser, 0).size() > 0;

                    if (appAvailable) {
                        startActivity(chooser);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }

                    dialog.dismiss();
                }
            });

            rename.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.rename_dialog, null);
                    final EditText editText = (EditText) view.findViewById(R.id.rename_edittext);

                    // This takes the name without its extension for editing. If the name has no
                    // '.', lastIndexOf returns -1 and substring throws.
                    final String firstText = ConversionDataCenter.get(MainActivity.this).getFileItems()
                            .get(mPosition)
                            .getFilename().substring(0, ConversionDataCenter.get(MainActivity.this)
                                    .getFileItems()
                                    .get(mPosition)
                                    .getFilename()
                                    .lastIndexOf('.'));

                    editText.setText(firstText);

                    final AlertDialog renameDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(view)
                            .setNegativeButton(getString(R.string.cancel), null)
                            .setPositiveButton(getString(R.string.ok), null)
                            .create();

                    renameDialog.show();

                    renameDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // An existing name is only an error when the user actually
                                    // changed it; leaving the text unchanged just closes the
                                    // dialog.
                                    if (Utils.checkIfFilenameExists(editText.getText().toString(), ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition), MainActivity.this)
                                            && !firstText.equals(editText.getText().toString())) {

                                        Toast.makeText(MainActivity.this, getString(R.string.filename_exists), Toast.LENGTH_SHORT).show();
                                    } else {
                                        if (!firstText.equals(editText.getText().toString())) {
                                            FileItem tempFileItem = new FileItem();
                                            // The old name is kept because entries without a job
                                            // id are found in storage by filename.
                                            String beforeRename = ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFilename();

                                            // A copy is taken before changing the entry, so that
                                            // file still points at the old path for the rename and
                                            // the media rescan.
                                            Utils.copyFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition), tempFileItem);
                                            File file = new File(tempFileItem.getFileUri());

                                            // The original output extension is added back, so the
                                            // user can't change the file type by renaming.
                                            ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).setFilename(editText.getText().toString() + SoapHelper.getOutputExtenstion(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition)));

                                            File outputDir = SoapHelper.getDocumentsStorageDir(MainActivity.this);

                                            if (outputDir != null) {
                                                File renamedFile = new File(outputDir, ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFilename());
                                                ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).setFileUri(renamedFile.getPath());

                                                // A job id of a single space marks an entry with no
                                                // job; those rows are updated by their old filename
                                                // instead of the job id.
                                                if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getJobID().equals(" ")) {
                                                    mPersistantStorage.updateFileItemWithoutJobId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition), beforeRename);
                                                } else {
                                                    mPersistantStorage.updateFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                                                }

                                                // The database is updated before the file is moved,
                                                // and the result of renameTo is not checked, so a
                                                // failed move leaves the row pointing at the new
                                                // path.
                                                file.renameTo(renamedFile);

                                                // Both paths are scanned so the media index adds the
                                                // new file and drops the old one.
                                                MediaScannerConnection.scanFile(MainActivity.this, new String[]{renamedFile.getPath()}, new String[]{SoapHelper.getMimeType(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition))}, null);
                                                MediaScannerConnection.scanFile(MainActivity.this, new String[]{file.getPath()}, new String[]{SoapHelper.getMimeType(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition))}, null);
                                                updateUI();
                                            } else {
                                                Toast.makeText(MainActivity.this, getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                            }
                                        }

                                        renameDialog.dismiss();
                                    }
                                }
                            });
                }
            });

            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing from the list only drops the row; the file on disk stays, unlike
                    // delete below.
                    mPersistantStorage.deleteFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition));
                    ConversionDataCenter.get(MainActivity.this).getFileItems().remove(mPosition);
                    updateUI();

                    dialog.dismiss();
                }
            });

            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A snapshot of the whole list is kept so undo can restore the entry at its
                    // original position.
                    final ArrayList<FileItem> fileItemsTemp = Utils.copyFileItemArray(ConversionDataCenter.get(MainActivity.this).getFileItems());
                    final FileItem fileItem = new FileItem();
                    Utils.copyFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition), fileItem);

                    ConversionDataCenter.get(MainActivity.this).getFileItems().remove(mPosition);
                    // The row is deleted right away so the list reflects it; undo inserts it
                    // again.
                    mPersistantStorage.deleteFileItem(fileItem);
                    updateUI();

                    Snackbar snackbar = Snackbar.make(mCoordinatorLayout, getString(R.string.file_deleted), Snackbar.LENGTH_SHORT)
                            .setAction(getString(R.string.undo), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Undo swaps the snapshot back in; any list changes made while
                                    // the snackbar was showing are lost.
                                    ConversionDataCenter.get(MainActivity.this).setFileItems(fileItemsTemp);
                                    mPersistantStorage.insertFileItem(fileItem);
                                    updateUI();
                                }
                            });
                    snackbar.show();
                    snackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);

                            // the file is only really deleted when undo was not pressed
                            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                File file = new File(fileItem.getFileUri());
                                file.delete();
                                // This deletes the row a second time; with no row left it has
                                // nothing to remove, but it clears a row again if one was written
                                // in the meantime.
                                mPersistantStorage.deleteFileItem(fileItem);

                                try {
                                    // getApplicationContext is used because the snackbar can time
                                    // out after this activity has finished.
                                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getPath()}, new String[]{SoapHelper.getMimeType(fileItem)}, null);
                                } catch (IndexOutOfBoundsException e) {
                                    // ignore exception
                                }
                            }
                        }
                    });

                    dialog.dismiss();
                }
            });

            details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    View view1 = LayoutInflater.from(MainActivity.this).inflate(R.layout.details_dialog, null);

                    TextView nameTextView = (TextView) view1.findViewById(R.id.details_file_name);
                    nameTextView.setText(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFilename());

                    TextView sizeTextView = (TextView) view1.findViewById(R.id.details_file_size);
                    sizeTextView.setText(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileSize());

                    TextView locationTextView = (TextView) view1.findViewById(R.id.details_file_path);
                    locationTextView.setText(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileUri());

                    TextView dateTextView = (TextView) view1.findViewById(R.id.details_last_modified);
                    dateTextView.setText(ConversionDataCenter.get(MainActivity.this).getFileItems().get(mPosition).getFileDate());

                    final AlertDialog detailsDialog = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                            .setView(view1)
                            .setPositiveButton(getString(R.string.ok), null)
                            .create();

                    detailsDialog.show();

                    // The positive button is given its own listener only after show(), because
                    // getButton returns the button only once the dialog has been shown.
                    detailsDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    detailsDialog.dismiss();
                                }
                            });
                }
            });
        }
    }

}
