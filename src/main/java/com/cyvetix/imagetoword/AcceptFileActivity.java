/*
 * Receives files shared or picked into the app and turns each incoming URI into a FileItem with a
 * MIME type, extension and display name, then sends the batch to a conversion choice before
 * queuing it for upload. onCreate restores the saved queues, starts billing setup, sends a
 * non-subscriber with an unfinished conversion back to MainActivity, and otherwise checks the
 * storage permission and calls getMultipleUris. That method runs acceptFileOnActivityResult on
 * every URI and then calls showConvertDialog. The chosen dialog either stamps conversion types on
 * every queued item and calls startFileUpload, or, for a single image, starts the crop screen,
 * whose result comes back through onActivityResult. The billing listeners write purchase flags to
 * PersistantStorage, and isInputFileFormatSupported and showConvertDialog read those flags.
 */
package com.cyvetix.imagetoword;

import android.Manifest;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.UUID;

/**
 * The fields hold state for one launch that the lifecycle callbacks, dialogs and billing listeners
 * share, so each click handler reads the batch and flags left by the step before it rather than
 * taking parameters.
 */
public class AcceptFileActivity extends AppCompatActivity {

    private static final String TAG = "ConversionApp";
    /**
     * Passed to the billing purchase flow; onActivityResult forwards every result to mHelper,
     * which picks out its own request.
     */
    private static final int REQUEST_PURCHASE_FAST_CONVERSIONS = 202;
    /**
     * Used when asking for storage read access; onRequestPermissionsResult matches this code to
     * resume with getMultipleUris or to finish.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE = 201;

    /**
     * Set only when exactly one URI arrives, either as a single ClipData item or through getData.
     * While it is non-null and one item is queued, the dialogs crop that URI instead of uploading
     * the batch directly.
     */
    private Uri mUriForOneItem;
    /**
     * Reset to false whenever a choice dialog opens and set to true when an option is taken, so
     * the dialog's dismiss listener can tell a selection from a cancel and finish the activity
     * only on a cancel.
     */
    private boolean mConversionSelected = false;
    /**
     * Batch built by getMultipleUris and replaced on each call; after a crop, onActivityResult
     * clears it and puts in only the cropped result.
     */
    private ArrayList<FileItem> mFileItemsForUpload;

    private PersistantStorage mPersistantStorage;

    /**
     * mSubscribed is read once in onCreate. The two flags below are loaded only for
     * non-subscribers, so for subscribers they keep their default of false.
     */
    private boolean mSubscribed;
    private boolean mFileInProcess;
    private boolean mCancelled;
    
    /**
     * Working fields that each acceptFileOnActivityResult call overwrites, so after a batch they
     * describe only the last URI processed.
     */
    private String mMimeType;
    private String mInputExtension;
    private String mFileDisplayName;
    /**
     * Copy of the launching intent, kept so the permission callback can process the same URIs
     * after the user grants access.
     */
    private Intent mIntent;

    /**
     * Records which target the crop was started for: true gives the cropped file the PDF types in
     * onActivityResult, false the Word types.
     */
    private boolean mImageToPDFConversion;

    private IabHelper mHelper;
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener;
    private ArrayList<String> mAdditionalSkuList;
    /**
     * Kept in a field because the click handlers of the free-conversions dialog dismiss it after
     * they act.
     */
    private AlertDialog mAlertDialogConversionsInfo;

    /**
     * Returns a populated FileItem, or null after a toast when the URI is null, there is no
     * network, no name or type can be found, or the format is refused. The type is resolved in
     * layers: resolver MIME, then an extension from that MIME, then an extension from the URI
     * text, then the provider's display name, and finally the last URI path segment when no cursor
     * exists. Two fixed tables fill in whichever of MIME and extension is still missing.
     */
    public FileItem acceptFileOnActivityResult(Uri uriOnActivityResult) {
        if (uriOnActivityResult != null) {
            // The network is checked before any resolving, so an offline device rejects every file
            // even though nothing is uploaded here.
            if (Utils.isNetworkAvailableAndConnected(this)) {
                // The resolver may give no type, for example for some file URIs, so every later
                // step allows mMimeType to be null.
                mMimeType = getContentResolver().getType(uriOnActivityResult);
                mInputExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mMimeType);
                // When the MIME type is unknown or MimeTypeMap has no mapping for it, the
                // extension is taken from the URI string's suffix instead.
                if (mInputExtension == null) {
                    String fileUri = uriOnActivityResult.toString();
                    mInputExtension = MimeTypeMap.getFileExtensionFromUrl(fileUri);
                }
                // Fills the MIME type back from the extension when only the extension was found,
                // e.g. a URI ending in ".png" with no resolver type gives "image/png".
                if (mMimeType == null && mInputExtension != null) {
                    mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);
                }


                FileItem fileItem = new FileItem();
                // Every accepted file starts as RUNNING with a fresh random job ID, so picking the
                // same URI twice yields two independent items.
                fileItem.setFileStatus(1);
                fileItem.setMimeType(mMimeType);
                fileItem.setInputExtension(mInputExtension);
                fileItem.setConversionStatus("RUNNING");
                fileItem.setJobID(UUID.randomUUID().toString());
                fileItem.setFileUri(uriOnActivityResult.toString());

                String displayName = null;
                Cursor cursor = null;

                try {
                    // The provider query supplies the human-readable name and size through
                    // OpenableColumns; the first row is the only one read.
                    cursor = getContentResolver().query(uriOnActivityResult, null, null, null, null, null);

                    if (cursor != null && cursor.moveToFirst()) {
                        displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        mFileDisplayName = displayName;
                        fileItem.setFilename(mFileDisplayName);

                        // Size is optional in providers, so it is stored only when the column
                        // holds a value and is otherwise left unset on the item.
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        if (!cursor.isNull(sizeIndex)) {
                            String size = cursor.getString(sizeIndex);
                            fileItem.setFileSize(size);
                        }

                        // If no extension is known yet, the text after the last dot of the display
                        // name is used, e.g. "report.final.docx" gives "docx"; a name with no dot
                        // leaves the extension unset.
                        if (mInputExtension == null || mInputExtension.equals("")) {
                            if (mFileDisplayName.lastIndexOf(".") != -1) {
                                mInputExtension = mFileDisplayName.substring(mFileDisplayName.lastIndexOf(".") + 1, mFileDisplayName.length());
                                fileItem.setInputExtension(mInputExtension);
                                if (mMimeType == null) {
                                    mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);
                                    fileItem.setMimeType(mMimeType);
                                }
                            }
                        }
                    }
                } finally {
                    // The result is decided here, also when the query fails
                    if (cursor != null) {
                        cursor.close();
                    } else {
                        // With no cursor, the name falls back to the last path segment with "%20"
                        // turned into spaces, e.g. ".../My%20Scan.JPG" gives "My Scan.JPG" and
                        // extension "JPG". No other escapes are decoded.
                        displayName = (uriOnActivityResult.toString().substring(uriOnActivityResult.toString().lastIndexOf('/') + 1)).replaceAll("%20", " ");
                        mFileDisplayName = displayName;
                        if (mFileDisplayName != null) {
                            if (mFileDisplayName.contains(".")) {
                                mInputExtension = mFileDisplayName.substring(mFileDisplayName.lastIndexOf(".") + 1, mFileDisplayName.length());
                                fileItem.setInputExtension(mInputExtension);
                            }
                            fileItem.setFilename(mFileDisplayName);
                        }
                    }
                    // Continues only when a display name exists and an extension or MIME type is
                    // known; otherwise the user is told the file info could not be read.
                    if (displayName != null && (mInputExtension != null || mMimeType != null) && mInputExtension.equals("") == false) {
                        // When only the MIME type is known, this table picks an extension. An
                        // unlisted type leaves "mismatch", which the switch in
                        // isInputFileFormatSupported rejects through its default case.
                        if (mInputExtension == null) {
                            mInputExtension = "mismatch";
                            if (mMimeType.equals("application/pdf"))
                                mInputExtension = "jpg";
                            if (mMimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document"))
                                mInputExtension = "docx";
                            if (mMimeType.equals("application/msword"))
                                mInputExtension = "doc";
                            if (mMimeType.equals("application/vnd.ms-excel"))
                                mInputExtension = "xls";
                            if (mMimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
                                mInputExtension = "xlsx";
                            if (mMimeType.equals("application/vnd.ms-powerpoint"))
                                mInputExtension = "ppt";
                            if (mMimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation"))
                                mInputExtension = "pptx";
                            if (mMimeType.equals("application/vnd.oasis.opendocument.text"))
                                mInputExtension = "odt";
                            if (mMimeType.equals("application/vnd.oasis.opendocument.presentation"))
                                mInputExtension = "odp";
                            if (mMimeType.equals("application/vnd.oasis.opendocument.spreadsheet"))
                                mInputExtension = "ods";
                            if (mMimeType.equals("text/plain"))
                                mInputExtension = "txt";
                            if (mMimeType.equals("application/rtf"))
                                mInputExtension = "rtf";
                            if (mMimeType.equals("message/rfc822"))
                                mInputExtension = "mht";
                            if (mMimeType.equals("application/x-mspublisher"))
                                mInputExtension = "pub";
                            if (mMimeType.equals("application/vnd.ms-xpsdocument"))
                                mInputExtension = "xps";
                            if (mMimeType.equals("image/bmp"))
                                mInputExtension = "bmp";
                            if (mMimeType.equals("image/jpeg"))
                                mInputExtension = "jpg";
                            if (mMimeType.equals("image/gif"))
                                mInputExtension = "gif";
                            if (mMimeType.equals("image/tiff"))
                                mInputExtension = "tiff";
                            if (mMimeType.equals("image/png"))
                                mInputExtension = "png";
                            if (mMimeType.equals("image/x-citrix-png"))
                                mInputExtension = "png";
                            if (mMimeType.equals("image/x-png"))
                                mInputExtension = "png";

                            fileItem.setInputExtension(mInputExtension);
                        }
                        // Reverse table for when only the extension is known; "mhtml" and "tif"
                        // share the MIME of "mht" and "tiff". An unlisted extension leaves
                        // "mismatch" as the MIME type.
                        if (mMimeType == null) {
                            mMimeType = "mismatch";
                            if (mInputExtension.equals("pdf"))
                                mMimeType = "application/pdf";
                            if (mInputExtension.equals("docx"))
                                mMimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                            if (mInputExtension.equals("doc"))
                                mMimeType = "application/msword";
                            if (mInputExtension.equals("xls"))
                                mMimeType = "application/vnd.ms-excel";
                            if (mInputExtension.equals("xlsx"))
                                mMimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                            if (mInputExtension.equals("ppt"))
                                mMimeType = "application/vnd.ms-powerpoint";
                            if (mInputExtension.equals("pptx"))
                                mMimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                            if (mInputExtension.equals("odt"))
                                mMimeType = "application/vnd.oasis.opendocument.text";
                            if (mInputExtension.equals("odp"))
                                mMimeType = "application/vnd.oasis.opendocument.presentation";
                            if (mInputExtension.equals("ods"))
                                mMimeType = "application/vnd.oasis.opendocument.spreadsheet";
                            if (mInputExtension.equals("txt"))
                                mMimeType = "text/plain";
                            if (mInputExtension.equals("rtf"))
                                mMimeType = "application/rtf";
                            if (mInputExtension.equals("mht"))
                                mMimeType = "message/rfc822";
                            if (mInputExtension.equals("mhtml"))
                                mMimeType = "message/rfc822";
                            if (mInputExtension.equals("pub"))
                                mMimeType = "application/x-mspublisher";
                            if (mInputExtension.equals("xps"))
                                mMimeType = "application/vnd.ms-xpsdocument";
                            if (mInputExtension.equals("bmp"))
                                mMimeType = "image/bmp";
                            if (mInputExtension.equals("jpg"))
                                mMimeType = "image/jpeg";
                            if (mInputExtension.equals("gif"))
                                mMimeType = "image/gif";
                            if (mInputExtension.equals("tiff"))
                                mMimeType = "image/tiff";
                            if (mInputExtension.equals("tif"))
                                mMimeType = "image/tiff";
                            if (mInputExtension.equals("png"))
                                mMimeType = "image/png";

                            fileItem.setMimeType(mMimeType);
                        }
                        // Whether the format is accepted depends on the stored purchase flags as
                        // well as the extension, so the same file can be refused before a purchase
                        // and accepted after it.
                        if (isInputFileFormatSupported(mInputExtension)) {
                            // A name without a dot gets the resolved extension added, e.g. "scan"
                            // with "jpg" becomes "scan.jpg", so the queued name still shows the
                            // type.
                            if (!mFileDisplayName.contains(".")) {
                                mFileDisplayName = mFileDisplayName + "." + mInputExtension;
                                fileItem.setFilename(mFileDisplayName);
                            }
                            return fileItem;
                        }else {
                            // A refused format gives null, and getMultipleUris then leaves the
                            // file out of the batch.
                            Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                            return null;
                        }
                    }else {
                        Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                        return null;
                    }
                }
            }else {
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                return null;
            }
        }else {
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            // Only the null-URI case also logs a failed conversion event to analytics; the other
            // rejections only show a toast.
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason", "URI null"));
            return null;
        }
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks until read returns -1. The crop paths
     * pass the full image bytes from here to Exif.getOrientation. The stream is closed here, also
     * when a read fails.
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        } finally {
            inputStream.close();
        }
        return byteBuffer.toByteArray();
    }

    /**
     * Builds mFileItemsForUpload from the intent and then either opens the matching conversion
     * dialog or rejects the batch. Several files arrive as ClipData and one file through getData.
     * For non-subscribers the loop stops after the first ClipData item, so only one file is ever
     * accepted. A null intent does nothing.
     */
    public void getMultipleUris(Intent intent) {
        // Starts a new list on every call, so a later call never adds to an earlier batch.
        mFileItemsForUpload = null;
        mFileItemsForUpload = new ArrayList<>();
        if (intent != null) {
            ClipData  clipData = intent.getClipData();
            if (clipData != null) {
                for(int i=0; i<clipData.getItemCount(); i++){
                    Uri uri = clipData.getItemAt(i).getUri();
                    // Only a single-item clip counts as the one-item case; with several items
                    // mUriForOneItem stays unset, so the dialogs upload the batch instead of
                    // cropping.
                    if (clipData.getItemCount() == 1) {
                        mUriForOneItem = uri;
                    }
                    FileItem fileItem = acceptFileOnActivityResult(uri);
                    if (fileItem != null) {
                        mFileItemsForUpload.add(fileItem);
                    }
                    // The subscription check runs after the first item even when that item was
                    // refused. A non-subscriber can then end with an empty batch, and the
                    // wrong-input branch below finishes the activity.
                    if (i == 0) {
                        if (mPersistantStorage.loadSubscribed() == false) {
                            break;
                        }
                    }
                }
            }else {
                // Without ClipData the intent's data URI is used; a null URI is turned down by
                // acceptFileOnActivityResult with its own toast.
                Uri uri = intent.getData();
                mUriForOneItem = uri;
                FileItem fileItem = acceptFileOnActivityResult(uri);
                if (fileItem != null) {
                    mFileItemsForUpload.add(fileItem);
                }
            }
            // More than 100 accepted files only shows a toast; no dialog is opened and the batch
            // is not queued.
            if (mFileItemsForUpload.size() > 100) {
                Toast.makeText(this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();
            }else if (mFileItemsForUpload.size() > 0 && mFileItemsForUpload.get(0).getInputExtension() != null) {
                String inputType = mFileItemsForUpload.get(0).getInputExtension();
                boolean oneType = true;
                // Extensions are compared as exact strings, so "jpg" and "JPG" count as different
                // types. For [jpg, jpg, png] the loop fails at index 2.
                for (int i=1; i<mFileItemsForUpload.size(); i++) {
                    if (inputType.equals(mFileItemsForUpload.get(i).getInputExtension())) {
                        oneType = true;
                    }else {
                        oneType = false;
                        // Setting the index to the size ends the loop at the first mismatch, so
                        // oneType stays false.
                        i = mFileItemsForUpload.size();
                    }
                }

                if (oneType) {
                    showConvertDialog(inputType);
                }else {
                    Toast.makeText(this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
                    finish();
                }
            }else {
                // An empty batch lands here too, because the branch above needs at least one item.
                Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Answers whether an extension can be accepted, ignoring case, e.g. "PDF" is checked as "pdf".
     * Image formats are always accepted; document formats only once the all-conversions purchase
     * flag is stored; anything else, including "mismatch", is refused. The argument must not be
     * null, since toLowerCase is called on it first.
     */
    public boolean isInputFileFormatSupported(String inputFileFormat) {
        switch (inputFileFormat.toLowerCase()) {
            case "doc":
                return mPersistantStorage.areAllConversionsPurchased();
            case "docx":
                return mPersistantStorage.areAllConversionsPurchased();

            case "xls":
                return mPersistantStorage.areAllConversionsPurchased();
            case "xlsx":
                return mPersistantStorage.areAllConversionsPurchased();

            case "ppt":
                return mPersistantStorage.areAllConversionsPurchased();
            case "pptx":
                return mPersistantStorage.areAllConversionsPurchased();
            case "pps":
                return mPersistantStorage.areAllConversionsPurchased();

            case "odt":
                return mPersistantStorage.areAllConversionsPurchased();
            case "odp":
                return mPersistantStorage.areAllConversionsPurchased();
            case "ods":
                return mPersistantStorage.areAllConversionsPurchased();

            case "txt":
                return mPersistantStorage.areAllConversionsPurchased();
            case "log":
                return mPersistantStorage.areAllConversionsPurchased();
            case "rtf":
                return mPersistantStorage.areAllConversionsPurchased();

            case "mht":
                return mPersistantStorage.areAllConversionsPurchased();
            case "mhtml":
                return mPersistantStorage.areAllConversionsPurchased();
            case "pdf":
                return mPersistantStorage.areAllConversionsPurchased();
            case "xps":
                return mPersistantStorage.areAllConversionsPurchased();
            case "pub":
                return mPersistantStorage.areAllConversionsPurchased();

            // The image formats need no purchase, which is how the free tier can still convert
            // pictures.
            case "bmp":
                return true;
            case "jpg":
                return true;
            case "jpeg":
                return true;
            case "gif":
                return true;
            case "png":
                return true;
            case "tiff":
                return true;
            case "tif":
                return true;

            // Any extension not listed is refused, whatever has been purchased.
            default:
                return false;
        }
    }

    /**
     * Only the lifetime SKU sets a stored flag here; any other SKU string is ignored.
     */
    public void itemPurchased(String SKU) {
        if (SKU.equals("com.cyvetix.imagetoword.lifetime")) {
            mPersistantStorage.storeFastConversionsPurchase(true);
        }
    }

    /**
     * Handles both crop results and billing results. A successful crop replaces the batch with the
     * cropped image, types it from mImageToPDFConversion and uploads it. Every result, crop ones
     * included, is then offered to mHelper, and super runs only for results the billing helper
     * does not claim.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // The crop output is a new URI, so it is checked again for network, name and type
                // like any incoming file.
                FileItem fileItem = acceptFileOnActivityResult(result.getUri());
                if (fileItem != null) {
                    // Cleared first so that the uncropped original from getMultipleUris is not
                    // uploaded next to the cropped copy.
                    mFileItemsForUpload.clear();
                    if (mImageToPDFConversion) {
                        fileItem.setConversionType("2PDF");
                        fileItem.setLocalConversionType("IMAGE_TO_PDF");
                    }else {
                        fileItem.setConversionType("CC-IMG2DOC");
                        fileItem.setLocalConversionType("IMAGE_TO_WORD");
                    }
                    mFileItemsForUpload.add(fileItem);
                    startFileUpload();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Crash reporting is started before the first log line so that line is recorded.
        Fabric.with(this, new Crashlytics());

        Crashlytics.log("AcceptFileActivity onCreate()");

        setContentView(R.layout.activity_accept_file);

        // The billing helper sets up asynchronously; a successful setup starts an inventory query
        // whose listener stores prices and purchase flags.
        mHelper = new IabHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // Both SKUs are requested so the inventory gives the price shown in the free-conversions
        // dialog and the flags that unlock document formats.
        mAdditionalSkuList = new ArrayList<>();
        mAdditionalSkuList.add("com.cyvetix.imagetoword.lifetime");
        mAdditionalSkuList.add("com.cyvetix.imagetoword.businessextension");

        mOnIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    try {
                        // A failure while starting the query only shows a service-unavailable
                        // toast; the stored flags keep their previous values.
                        mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
                    } catch (Exception e) {
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        mHelper.startSetup(mOnIabSetupFinishedListener);

        mPersistantStorage = new PersistantStorage(this);

        // Subscription status is read once here, and that decides whether the
        // one-conversion-at-a-time limit applies to this launch.
        mSubscribed = mPersistantStorage.loadSubscribed();

        // Loads the saved upload and processing lists into the shared ConversionDataCenter, so
        // startFileUpload adds to the current queues instead of replacing them.
        ConversionDataCenter.get(this).setFileItemsUploading(mPersistantStorage.loadFileItemsUploading());
        ConversionDataCenter.get(this).setFileItemsInProcess(mPersistantStorage.loadFileItemsProcessing());

        // A copy is kept because the URIs may be processed later, from the permission callback.
        mIntent = new Intent(getIntent());

        if (mSubscribed == false) {
            mCancelled = mPersistantStorage.loadFileCanceled();
            mFileInProcess = mPersistantStorage.loadFileInProcess();
        }

        // A non-subscriber whose earlier conversion is still in process and not cancelled is sent
        // to MainActivity in a fresh task and the incoming files are dropped.
        if (!mSubscribed && mFileInProcess && !mCancelled) {
            Toast.makeText(this, getString(R.string.one_conversion_at_a_time), Toast.LENGTH_LONG).show();

            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainActivityIntent);
            finish();
        }else {
            // Runtime permission checks exist only from Android M; older versions grant storage
            // access at install, so the files are processed at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (permission == PackageManager.PERMISSION_DENIED) {
                    // Processing resumes in onRequestPermissionsResult once the user answers.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE);
                } else {
                    getMultipleUris(mIntent);
                }
            }else {
                getMultipleUris(mIntent);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_WRITE_EXTERNAL_STORAGE: {
                // An empty result array, which happens when the request is interrupted, is treated
                // like a denial and the activity finishes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getMultipleUris(mIntent);
                } else {
                    Toast.makeText(this, getString(R.string.tost_permission_denied), Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Chooses the next screen from the batch's shared extension. With the all-conversions purchase
     * a dialog matching the input family opens. Otherwise every item becomes an image-to-Word job:
     * a fast-conversions owner goes straight to upload or crop, and anyone else sees the
     * free-conversions dialog. Extensions are matched here against the listed spellings only; an
     * unlisted spelling such as "Png" reaches the last branch, where the case-insensitive support
     * check sends it to the to-PDF dialog.
     */
    public void showConvertDialog(String inputType) {
        if (mPersistantStorage.areAllConversionsPurchased()) {
            if (inputType.equals("jpg") || inputType.equals("jpg".toUpperCase()) || inputType.equals("png") || inputType.equals("png".toUpperCase()) ||
                    inputType.equals("jpeg") || inputType.equals("jpeg".toUpperCase()) || inputType.equals("gif") ||
                    inputType.equals("gif".toUpperCase()) || inputType.equals("tiff") || inputType.equals("tiff".toUpperCase()) ||
                    inputType.equals("tif") || inputType.equals("tif".toUpperCase())) {
                showImageConversionsDialog();
            }else if (inputType.equals("pdf") || inputType.equals("pdf".toUpperCase())) {
                showPDFtoConvertDialog();
            }else if (inputType.equals("pub") || inputType.equals("pub".toUpperCase())) {
                showPublisherConversionsDialog();
            }else if (inputType.equals("xps") || inputType.equals("xps".toUpperCase())) {
                showXPSConversionsDialog();
            }else if (isInputFileFormatSupported(inputType)) {
                showToPDFConvertDialog();
            }
        }else {
            // Without the all-conversions purchase the input extension is not checked here; every
            // item is typed image-to-Word.
            for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                mFileItemsForUpload.get(i).setConversionType("CC-IMG2DOC");
                mFileItemsForUpload.get(i).setLocalConversionType("IMAGE_TO_WORD");
            }
            if (mPersistantStorage.areFastConversionsPurchased()) {
                // Batches, or a single file with no stored URI, upload directly; a lone URI is
                // cropped first so its result comes back through onActivityResult.
                if (mFileItemsForUpload.size() > 1 || mUriForOneItem == null) {
                    startFileUpload();
                }else {
                    // Orientation stays 0 when the stream cannot be opened or read, so the crop
                    // then starts unrotated rather than failing.
                    int orientation = 0;
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(mUriForOneItem);
                        byte[] orentationBytes = getBytes(inputStream);
                        orientation = Exif.getOrientation(orentationBytes);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Sets the flag before the crop starts so that onActivityResult gives the
                    // cropped file the Word conversion types.
                    mImageToPDFConversion = false;
                    CropImage.activity(mUriForOneItem)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAllowCounterRotation(true)
                            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setInitialRotation(orientation)
                            .start(this);
                }
            }else {
                showFreeConversionsDialog();
            }
        }
    }

    /**
     * Offers the paid fast option and the free slow option. The fast option starts the lifetime
     * purchase, and its outcome arrives in mPurchaseFinishedListener; the slow option uploads or
     * crops right away.
     */
    public void showFreeConversionsDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View freeConversionsView = layoutInflater.inflate(R.layout.free_conversion_layout2, null);

        LinearLayout fastConversionsLayout = (LinearLayout) freeConversionsView.findViewById(R.id.fast_conversions_layout);
        LinearLayout slowConversionsLayout = (LinearLayout) freeConversionsView.findViewById(R.id.slow_conversions_layout);
        TextView fastPrice = (TextView) freeConversionsView.findViewById(R.id.item_price_textview);
        TextView freeShown = (TextView) freeConversionsView.findViewById(R.id.item_free_textview);

        // The price appears only after the inventory query has stored it in ConversionDataCenter;
        // until then both price labels keep their layout visibility.
        if (ConversionDataCenter.get(this).getFastConversionPrice() != null) {
            fastPrice.setVisibility(View.VISIBLE);
            fastPrice.setText("(" + ConversionDataCenter.get(this).getFastConversionPrice() + ")");
            freeShown.setVisibility(View.VISIBLE);
        }

        mAlertDialogConversionsInfo = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(freeConversionsView)
                .create();
        mAlertDialogConversionsInfo.show();

        fastConversionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A purchase is launched only after billing setup has finished; otherwise
                    // setup is started again and the user is asked to retry through a toast.
                    if (mHelper != null && mHelper.mSetupDone) {
                        mHelper.launchPurchaseFlow(AcceptFileActivity.this, "com.cyvetix.imagetoword.lifetime", REQUEST_PURCHASE_FAST_CONVERSIONS, mPurchaseFinishedListener, null);
                        Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                                .putCustomAttribute("Purchase", "Free dialog"));
                    }else {
                        mHelper.startSetup(mOnIabSetupFinishedListener);
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(AcceptFileActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                }
                // The dialog closes whether or not the purchase flow started.
                mAlertDialogConversionsInfo.dismiss();
            }
        });

        slowConversionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no single URI stored the batch uploads directly, and startFileUpload
                // finishes the activity.
                if (mUriForOneItem == null) {
                    startFileUpload();
                }else {
                    int orientation = 0;
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(mUriForOneItem);
                        byte[] orentationBytes = getBytes(inputStream);
                        orientation = Exif.getOrientation(orentationBytes);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    mImageToPDFConversion = false;
                    CropImage.activity(mUriForOneItem)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAllowCounterRotation(true)
                            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setInitialRotation(orientation)
                            .start(AcceptFileActivity.this);
                    // The dialog is dismissed only on the crop branch; on the upload branch the
                    // finishing activity takes it away.
                    mAlertDialogConversionsInfo.dismiss();
                }
            }
        });
    }

    /**
     * Lets the user send images to PDF or to Word. A batch, or one item with no stored URI, gets
     * its types and is uploaded; a single stored URI is cropped first, with mImageToPDFConversion
     * telling onActivityResult which types to apply.
     */
    public void showImageConversionsDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View conversionsTypeView = layoutInflater.inflate(R.layout.conversion_type_dialog_for_image, null);

        LinearLayout pdfLayoutConversion = (LinearLayout) conversionsTypeView.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout wordLayoutConversion = (LinearLayout) conversionsTypeView.findViewById(R.id.pub_to_word_conversion);

        // Reset before showing, so a value left from an earlier dialog cannot stop the
        // cancel-finish in the dismiss listener.
        mConversionSelected = false;

        final AlertDialog conversionsDialog = new AlertDialog.Builder(this)
                .setView(conversionsTypeView)
                .create();
        conversionsDialog.show();

        pdfLayoutConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same split as in showConvertDialog: several items, or no stored URI, skip
                // cropping.
                if (mFileItemsForUpload.size() > 1 || mUriForOneItem == null) {
                    for (int i=0; i< mFileItemsForUpload.size(); i++) {
                        mFileItemsForUpload.get(i).setConversionType("2PDF");
                        mFileItemsForUpload.get(i).setLocalConversionType("IMAGE_TO_PDF");
                    }
                    startFileUpload();
                    mConversionSelected = true;
                    conversionsDialog.dismiss();
                }else {
                    int orientation = 0;
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(mUriForOneItem);
                        byte[] orentationBytes = getBytes(inputStream);
                        orientation = Exif.getOrientation(orentationBytes);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // True here makes the cropped output a PDF job in onActivityResult.
                    mImageToPDFConversion = true;
                    CropImage.activity(mUriForOneItem)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAllowCounterRotation(true)
                            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setInitialRotation(orientation)
                            .start(AcceptFileActivity.this);
                }
            }
        });

        wordLayoutConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFileItemsForUpload.size() > 1 || mUriForOneItem == null) {
                    for (int i=0; i< mFileItemsForUpload.size(); i++) {
                        mFileItemsForUpload.get(i).setConversionType("CC-IMG2DOC");
                        mFileItemsForUpload.get(i).setLocalConversionType("IMAGE_TO_WORD");
                    }
                    startFileUpload();
                    mConversionSelected = true;
                    conversionsDialog.dismiss();
                }else {
                    int orientation = 0;
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(mUriForOneItem);
                        byte[] orentationBytes = getBytes(inputStream);
                        orientation = Exif.getOrientation(orentationBytes);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // False here makes the cropped output a Word job in onActivityResult.
                    mImageToPDFConversion = false;
                    CropImage.activity(mUriForOneItem)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAllowCounterRotation(true)
                            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setInitialRotation(orientation)
                            .start(AcceptFileActivity.this);
                }
            }
        });

        // Closing the dialog without a choice ends the activity, so the picked files are dropped.
        conversionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mConversionSelected) {
                    finish();
                }
            }
        });
    }

    /**
     * Offers six targets for PDF input. Each option gives all items one code, used for both the
     * server conversion type and the local type, then uploads and marks the choice made.
     */
    public void showPDFtoConvertDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View conversionsTypeView = layoutInflater.inflate(R.layout.conversion_type_dialog, null);

        LinearLayout wordLayoutConversion = (LinearLayout) conversionsTypeView.findViewById(R.id.word_conversion);
        LinearLayout excellLayoutConversion = (LinearLayout) conversionsTypeView.findViewById(R.id.excel_conversion);
        LinearLayout powerpointLayoutConversion = (LinearLayout) conversionsTypeView.findViewById(R.id.powerpoint_conversion);
        LinearLayout imageLayoutConversion = (LinearLayout) conversionsTypeView.findViewById(R.id.image_conversion);
        LinearLayout autocadLayoutConversion = (LinearLayout) conversionsTypeView.findViewById(R.id.autocad_conversion);
        LinearLayout textLayoutConversion = (LinearLayout) conversionsTypeView.findViewById(R.id.text_conversion);

        // Reset so that the dismiss listener finishes the activity only if no target was picked.
        mConversionSelected = false;

        final AlertDialog conversionsDialog = new AlertDialog.Builder(this)
                .setView(conversionsTypeView)
                .create();
        conversionsDialog.show();

        wordLayoutConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conversionsDialog.dismiss();
                for (int i=0; i< mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2DOC");
                }
                startFileUpload();
                mConversionSelected = true;
                conversionsDialog.dismiss();
            }
        });

        excellLayoutConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conversionsDialog.dismiss();
                for (int i=0; i< mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2XLS");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2XLS");
                }
                startFileUpload();
                mConversionSelected = true;
                conversionsDialog.dismiss();
            }
        });

        powerpointLayoutConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conversionsDialog.dismiss();
                for (int i=0; i< mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2PPTX");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2PPTX");
                }
                startFileUpload();
                mConversionSelected = true;
                conversionsDialog.dismiss();
            }
        });

        imageLayoutConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conversionsDialog.dismiss();
                for (int i=0; i< mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2JPEG");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2JPEG");
                }
                startFileUpload();
                mConversionSelected = true;
                conversionsDialog.dismiss();
            }
        });

        autocadLayoutConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conversionsDialog.dismiss();
                for (int i=0; i< mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2DWG");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2DWG");
                }
                startFileUpload();
                mConversionSelected = true;
                conversionsDialog.dismiss();
            }
        });

        textLayoutConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conversionsDialog.dismiss();
                for (int i=0; i< mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2TXT");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2TXT");
                }
                startFileUpload();
                mConversionSelected = true;
                conversionsDialog.dismiss();
            }
        });

        // A cancelled dialog finishes the activity and nothing is queued.
        conversionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mConversionSelected) {
                    finish();
                }
            }
        });
    }

    /**
     * Offers PDF or Word output for Publisher input and applies the choice to every queued item
     * before uploading.
     */
    public void showPublisherConversionsDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View conversionsTypeView = layoutInflater.inflate(R.layout.conversion_type_dialog_for_pub, null);

        LinearLayout pdfLayoutConversion = (LinearLayout) conversionsTypeView.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout wordLayoutConversion = (LinearLayout) conversionsTypeView.findViewById(R.id.pub_to_word_conversion);

        mConversionSelected = false;

        final AlertDialog conversionsDialog = new AlertDialog.Builder(this)
                .setView(conversionsTypeView)
                .create();
        conversionsDialog.show();

        pdfLayoutConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i=0; i< mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PUB2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType("PUB2PDF");
                }
                startFileUpload();
                mConversionSelected = true;
                conversionsDialog.dismiss();
            }
        });

        wordLayoutConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i=0; i< mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("CC-PUB2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("CC-PUB2DOC");
                }
                startFileUpload();
                mConversionSelected = true;
                conversionsDialog.dismiss();
            }
        });

        // A cancelled dialog finishes the activity and nothing is queued.
        conversionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mConversionSelected) {
                    finish();
                }
            }
        });
    }

    /**
     * Single-target dialog that converts document formats to PDF. It is reached only with the
     * all-conversions purchase, so the option is always drawn unlocked with its price hidden. The
     * icon and title come from the first item, which is enough because getMultipleUris accepts
     * only single-type batches.
     */
    public void showToPDFConvertDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View conversionsTypeView = layoutInflater.inflate(R.layout.conversion_type_dialog_2pdf, null);

        LinearLayout wordLayoutConversion = (LinearLayout) conversionsTypeView.findViewById(R.id.word_conversion);
        ImageView inputIconImageView = (ImageView) conversionsTypeView.findViewById(R.id.input_conversion_icon);
        ImageView conversionCheckImageView = (ImageView) conversionsTypeView.findViewById(R.id.conversion_check_icon_2pdf);
        ImageView conversionLockImageView = (ImageView) conversionsTypeView.findViewById(R.id.conversion_lock_icon_2pdf);
        TextView conversionPriceTextView = (TextView) conversionsTypeView.findViewById(R.id.conversion_price_text_2pdf);
        TextView conversionNameTextView = (TextView) conversionsTypeView.findViewById(R.id.conversion_type_text);
        TextView conversionSubtitleTextView = (TextView) conversionsTypeView.findViewById(R.id.conversion_type_subtitle);

        mConversionSelected = false;

        // The first item stands for the whole batch here, since every item shares its extension.
        inputIconImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), Utils.getIconResourceIdFromInputExtension(mFileItemsForUpload.get(0))));
        conversionNameTextView.setText(Utils.getConversionNameFromInputExtension(mFileItemsForUpload.get(0), this));

        final AlertDialog conversionsDialog = new AlertDialog.Builder(this)
                .setView(conversionsTypeView)
                .create();
        conversionsDialog.show();

        // Check shown and lock and price hidden unconditionally, because this dialog opens only
        // after the purchase check in showConvertDialog.
        conversionCheckImageView.setVisibility(View.VISIBLE);
        conversionLockImageView.setVisibility(View.GONE);
        conversionPriceTextView.setVisibility(View.GONE);
        conversionSubtitleTextView.setText(getString(R.string.unlocked_conversion));

        wordLayoutConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                conversionsDialog.dismiss();
                for (int i=0; i< mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("2PDF");
                    // The local type is taken from the first item for every item, which is valid
                    // only because the batch holds one extension.
                    mFileItemsForUpload.get(i).setLocalConversionType(Utils.getLocalConversionFromInputExtension(mFileItemsForUpload.get(0)));
                }
                startFileUpload();
                mConversionSelected = true;
                conversionsDialog.dismiss();
            }
        });

        // A cancelled dialog finishes the activity and nothing is queued.
        conversionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mConversionSelected) {
                    finish();
                }
            }
        });
    }

    /**
     * Offers four targets for XPS input; each sets one code as both conversion and local type on
     * all items, then uploads.
     */
    public void showXPSConversionsDialog() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View conversionsTypeView = layoutInflater.inflate(R.layout.conversion_type_dialog_for_xps, null);

        LinearLayout pdfLayoutConversion = (LinearLayout) conversionsTypeView.findViewById(R.id.xps_to_pdf_conversion);
        LinearLayout wordLayoutConversion = (LinearLayout) conversionsTypeView.findViewById(R.id.xps_to_word_conversion);
        LinearLayout excelLayoutConversion = (LinearLayout) conversionsTypeView.findViewById(R.id.xps_to_excel_conversion);
        LinearLayout powerpointLayoutConversion = (LinearLayout) conversionsTypeView.findViewById(R.id.xps_to_powerpoint_conversion);

        mConversionSelected = false;

        final AlertDialog conversionsDialog = new AlertDialog.Builder(this)
                .setView(conversionsTypeView)
                .create();
        conversionsDialog.show();

        pdfLayoutConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2PDF");
                }
                startFileUpload();
                mConversionSelected = true;
                conversionsDialog.dismiss();
            }
        });

        wordLayoutConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2DOC");
                }
                startFileUpload();
                mConversionSelected = true;
                conversionsDialog.dismiss();
            }
        });

        excelLayoutConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2XLS");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2XLS");
                }
                startFileUpload();
                mConversionSelected = true;
                conversionsDialog.dismiss();
            }
        });

        powerpointLayoutConversion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2PPT");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2PPT");
                }
                startFileUpload();
                mConversionSelected = true;
                conversionsDialog.dismiss();
            }
        });

        // A cancelled dialog finishes the activity and nothing is queued.
        conversionsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!mConversionSelected) {
                    finish();
                }
            }
        });
    }

    /**
     * Queues the batch and hands off to the background upload service. It clears the cancelled
     * flag and sets the in-process flag, which later blocks a new non-subscriber launch in
     * onCreate. Each item is added to the in-memory lists and to storage, the service is started
     * and MainActivity opens in a fresh task. The activity always finishes, even when offline or
     * when no batch exists.
     */
    public void startFileUpload() {
        if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {
            if (mFileItemsForUpload != null) {
                // Both flags are written before the items are added, so the one-conversion limit
                // applies as soon as the upload is queued.
                mPersistantStorage.storeFileCanceled(false);
                mPersistantStorage.storeFileInProcess(true);
                for (int i=0; i<mFileItemsForUpload.size(); i++) {
                    // Each item goes into both the full list and the uploading list, in memory and
                    // in storage, so the queues restored in onCreate match what the service works
                    // on.
                    ConversionDataCenter.get(this).getFileItems().add(mFileItemsForUpload.get(i));
                    ConversionDataCenter.get(this).getFileItemsUploading().add(mFileItemsForUpload.get(i));
                    mPersistantStorage.insertFileItem(mFileItemsForUpload.get(i));
                    mPersistantStorage.insertFileItemUploading(mFileItemsForUpload.get(i));
                }
                startService(UploadFileService.newIntent(this));
                Intent mainActivityIntent = new Intent(this, MainActivity.class);
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainActivityIntent);
            }
            finish();
        }else {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Receives the outcome of the lifetime purchase. An already-owned response counts as a
     * success: the flag is stored and the upload starts. Other failures, and success for any other
     * SKU, clear the upload items held in ConversionDataCenter. A real lifetime purchase also logs
     * a purchase event to analytics.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (result.isFailure()) {
                // Owning the item already is a failure code in billing terms, but the user is
                // entitled, so the batch goes ahead as on a new purchase.
                if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                    Toast.makeText(AcceptFileActivity.this, Utils.getPurchaseToastTextFromSKU("com.cyvetix.imagetoword.lifetime", AcceptFileActivity.this), Toast.LENGTH_LONG).show();
                    itemPurchased("com.cyvetix.imagetoword.lifetime");
                    startFileUpload();
                }else {
                    ConversionDataCenter.get(AcceptFileActivity.this).setUploadFileItems(null);
                }
                return;
            }else if (purchase.getSku().equals("com.cyvetix.imagetoword.lifetime")) {
                Toast.makeText(AcceptFileActivity.this, Utils.getPurchaseToastTextFromSKU("com.cyvetix.imagetoword.lifetime", AcceptFileActivity.this), Toast.LENGTH_LONG).show();
                itemPurchased("com.cyvetix.imagetoword.lifetime");
                startFileUpload();
                Answers.getInstance().logPurchase(new PurchaseEvent()
                        .putItemPrice(BigDecimal.valueOf(4.99))
                        .putCurrency(Currency.getInstance("USD"))
                        .putItemName("Immediate conversions")
                        .putSuccess(true));
            }else {
                ConversionDataCenter.get(AcceptFileActivity.this).setUploadFileItems(null);
            }
        }
    };

    /**
     * Handles the inventory query started after setup. It stores both SKU prices when it can, then
     * on success rewrites both purchase flags from the inventory, so a SKU that is not owned
     * resets its stored flag to false. On failure the stored flags keep their previous values and
     * a toast is shown.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            try {
                // Any exception while reading prices, such as a SKU missing from the details, is
                // swallowed so that the purchase flags below are still updated.
                if (inventory != null) {
                    SkuDetails skuDetails;
                    skuDetails = inventory.getSkuDetails("com.cyvetix.imagetoword.lifetime");
                    SkuDetails businessSkuDetails = inventory.getSkuDetails("com.cyvetix.imagetoword.businessextension");
                    ConversionDataCenter.get(AcceptFileActivity.this).setFastConversionPrice(skuDetails.getPrice());
                    ConversionDataCenter.get(AcceptFileActivity.this).setAllConversionsPrice(businessSkuDetails.getPrice());
                }
            }catch (Exception e) {

            }

            if (result.isFailure()) {
                // The failure toast is posted to a handler on the main looper, so it is shown on
                // the UI thread.
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        Toast.makeText(AcceptFileActivity.this, getString(R.string.restore_purchase_fail), Toast.LENGTH_LONG).show();
                    }
                });
                return;
            }else {
                // Overwrites the stored fast-conversions flag on every successful query, which
                // keeps it in line with what the billing inventory reports.
                if(inventory.hasPurchase("com.cyvetix.imagetoword.lifetime")) {
                    mPersistantStorage.storeFastConversionsPurchase(true);
                }else {
                    mPersistantStorage.storeFastConversionsPurchase(false);
                }
                // The all-conversions flag set here is what isInputFileFormatSupported and
                // showConvertDialog read to unlock document formats.
                if(inventory.hasPurchase("com.cyvetix.imagetoword.businessextension")) {
                    mPersistantStorage.storeAllConversionsPurchase(true);
                }else {
                    mPersistantStorage.storeAllConversionsPurchase(false);
                }
            }
        }
    };
}
