package com.cyvetix.imagetoword;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {
    private IabHelper mHelper;
    /**
     * Files selected for upload
     */
    private ArrayList<FileItem> mFileItemsForUpload;
    private Uri mUriForOneItem;
    private String mFileDisplayName, mMimeType, mInputExtension;
    /**
     * PersistantStorage class instance
     */
    private PersistantStorage mPersistantStorage;
    /**
     * FAB animation state
     */
    private boolean mAnimationInProcess, mFabOpened, mFabAnimatedPressed;
    /**
     * Floating Action Buttons (mini and big ones)
     */
    private FrameLayout mFabMiniDeviceFiles, mFabMiniCloudFiles, mFabMiniFiles;
    private ImageView mFabAnimatedIcon;
    private TextView mTakeFromCameraTextView, mTakeFromGalleryTextView, mSelectAFileTextView;
    /**
     * Image file info Views
     */
    private ImageView mTapAddFileInfo1;
    private LinearLayout mTapPlusLayout, mTapConversionsLayout;
    /**
     * Boolean value set to "true" if a user will convert image to PDF
     */
    private boolean mImageToPDFConversion;
    /**
     * The mFabAnimatedIcon (FAB with rotating animation) onClick events
     */
    public void fabEvents() {
        // Taps that arrive while an open or close animation runs are ignored. The flag is cleared
        // only by the runnable posted at the end of each branch, so a tap cannot start a second
        // toggle mid-animation.
        if (!mAnimationInProcess) {
            if (!mFabAnimatedPressed) {
                // Rotate animation
                mAnimationInProcess = true;
                mFabOpened = true;
                ObjectAnimator rotateOpen = ObjectAnimator.ofFloat(
                        mFabAnimatedIcon, "rotation", 0f, 135f);
                rotateOpen.setDuration(150);
                rotateOpen.start();
                // Make Image File Info layout a bit transparent
                mTapPlusLayout.setAlpha(0.25f);
                // Make mini FABs visible
                mFabMiniCloudFiles.setVisibility(View.VISIBLE);
                mFabMiniDeviceFiles.setVisibility(View.VISIBLE);
                // Make textviews visible
                mTakeFromCameraTextView.setVisibility(View.VISIBLE);
                mTakeFromGalleryTextView.setVisibility(View.VISIBLE);
                // Take photo from the camera
                mFabMiniCloudFiles.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dispatchTakePictureIntent();
                    }
                });
                // Pick images from the phone
                mFabMiniDeviceFiles.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cleared before every pick so the value left by an earlier selection
                        // cannot decide how a later crop result is handled.
                        mUriForOneItem = null;
                        Intent intent = new Intent(
                                Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("image/*");
                        // Subscribers and full-purchase owners may pick several images, and the
                        // result goes through the multi-file path (101). Everyone else picks one
                        // image, handled by the gallery path (106).
                        if (mPersistantStorage.loadSubscribed() || mPersistantStorage.areAllConversionsPurchased()) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            startActivityForResult(intent, 101);
                        } else {
                            startActivityForResult(intent, 106);
                        }
                    }
                });
                // Pick files from the phone
                mFabMiniFiles.setVisibility(View.VISIBLE);
                mSelectAFileTextView.setVisibility(View.VISIBLE);
                mFabMiniFiles.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mUriForOneItem = null;
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        // Multi-select is offered under the same purchase rule as the image
                        // picker, but the result always goes to 101.
                        if (mPersistantStorage.loadSubscribed() || mPersistantStorage.areAllConversionsPurchased()) {
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        }
                        intent.setType("*/*");
                        startActivityForResult(intent, 101);
                    }
                });
                // Animate mini mDeviceFiles as gone
                PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f);
                PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f);
                ObjectAnimator scalePhotoMiniFAB = ObjectAnimator.ofPropertyValuesHolder(mFabMiniDeviceFiles, pvhScaleX, pvhScaleY);
                scalePhotoMiniFAB.setDuration(0);
                scalePhotoMiniFAB.setStartDelay(0);
                scalePhotoMiniFAB.start();
                ObjectAnimator scaleCameraTextView = ObjectAnimator.ofPropertyValuesHolder(mTakeFromCameraTextView, pvhScaleX, pvhScaleY);
                scaleCameraTextView.setDuration(0);
                scaleCameraTextView.setStartDelay(0);
                scaleCameraTextView.start();
                // Animate mini mCloudFiles as gone
                ObjectAnimator scaleTakeFileMiniFAB = ObjectAnimator.ofPropertyValuesHolder(mFabMiniCloudFiles, pvhScaleX, pvhScaleY);
                scaleTakeFileMiniFAB.setDuration(0);
                scaleTakeFileMiniFAB.setStartDelay(0);
                scaleTakeFileMiniFAB.start();
                ObjectAnimator scaleTakeGalleryTextView = ObjectAnimator.ofPropertyValuesHolder(mTakeFromGalleryTextView, pvhScaleX, pvhScaleY);
                scaleTakeGalleryTextView.setDuration(0);
                scaleTakeGalleryTextView.setStartDelay(0);
                scaleTakeGalleryTextView.start();
                // Animate mini mFiles as gone
                ObjectAnimator scawnTakeFileMiniFAB = ObjectAnimator.ofPropertyValuesHolder(mFabMiniFiles, pvhScaleX, pvhScaleY);
                scawnTakeFileMiniFAB.setDuration(0);
                scawnTakeFileMiniFAB.setStartDelay(0);
                scawnTakeFileMiniFAB.start();
                ObjectAnimator scaleSelectFileTextView = ObjectAnimator.ofPropertyValuesHolder(mSelectAFileTextView, pvhScaleX, pvhScaleY);
                scaleSelectFileTextView.setDuration(0);
                scaleSelectFileTextView.setStartDelay(0);
                scaleSelectFileTextView.start();
                // Animate mini mDeviceFiles as visible
                pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
                pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
                ObjectAnimator scalePhotoTakeCamera = ObjectAnimator.ofPropertyValuesHolder(mFabMiniDeviceFiles, pvhScaleX, pvhScaleY);
                scalePhotoTakeCamera.setDuration(200);
                // Starts are staggered by 70, 120 and 170 ms, so the items appear one after
                // another.
                scalePhotoTakeCamera.setStartDelay(70);
                scalePhotoTakeCamera.start();
                ObjectAnimator scaleCameraTextView2 = ObjectAnimator.ofPropertyValuesHolder(mTakeFromCameraTextView, pvhScaleX, pvhScaleY);
                scaleCameraTextView2.setDuration(200);
                scaleCameraTextView2.setStartDelay(70);
                scaleCameraTextView2.start();
                // Animate mini mCloudFiles as visible
                ObjectAnimator scale2TakeFileMiniFAB = ObjectAnimator.ofPropertyValuesHolder(mFabMiniCloudFiles, pvhScaleX, pvhScaleY);
                scale2TakeFileMiniFAB.setDuration(200);
                scale2TakeFileMiniFAB.setStartDelay(120);
                scale2TakeFileMiniFAB.start();

                ObjectAnimator scale2 = ObjectAnimator.ofPropertyValuesHolder(mTakeFromGalleryTextView, pvhScaleX, pvhScaleY);
                scale2.setDuration(200);
                scale2.setStartDelay(120);
                scale2.start();
                // The file picker FAB and its label only grow when all conversions are purchased.
                // Otherwise they stay at scale 0 even though they are VISIBLE.
                if(mPersistantStorage.areAllConversionsPurchased()){
                    // Animate mini mFiles as visible
                    ObjectAnimator scale5TakeFileMiniFAB = ObjectAnimator.ofPropertyValuesHolder(mFabMiniFiles, pvhScaleX, pvhScaleY);
                    scale5TakeFileMiniFAB.setDuration(200);
                    scale5TakeFileMiniFAB.setStartDelay(170);
                    scale5TakeFileMiniFAB.start();

                    ObjectAnimator scale3 = ObjectAnimator.ofPropertyValuesHolder(mSelectAFileTextView, pvhScaleX, pvhScaleY);
                    scale3.setDuration(200);
                    scale3.setStartDelay(170);
                    scale3.start();
                }
                // Simulate Thread sleep
                Handler handler = new Handler(getMainLooper());
                Runnable stopAnimationRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mAnimationInProcess = false;
                    }
                };
                if(mPersistantStorage.areAllConversionsPurchased()){
                    handler.postDelayed(stopAnimationRunnable, 320);
                } else {
                    handler.postDelayed(stopAnimationRunnable, 370);
                }
            } else {
                // Rotate animation
                ObjectAnimator rotateOpen = ObjectAnimator.ofFloat(
                        mFabAnimatedIcon, "rotation", 135f, 0f);
                rotateOpen.setDuration(150);
                rotateOpen.start();
                mAnimationInProcess = true;
                PropertyValuesHolder pvhScaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 0f);
                PropertyValuesHolder pvhScaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f);
                // Animate mini mFiles as gone
                if(mPersistantStorage.areAllConversionsPurchased()){
                    ObjectAnimator deselectSelectFileTextView = ObjectAnimator.ofPropertyValuesHolder(mFabMiniFiles, pvhScaleX, pvhScaleY);
                    deselectSelectFileTextView.setDuration(200);
                    deselectSelectFileTextView.setStartDelay(170);
                    deselectSelectFileTextView.start();
                    ObjectAnimator deselectTextView3 = ObjectAnimator.ofPropertyValuesHolder(mSelectAFileTextView, pvhScaleX, pvhScaleY);
                    deselectTextView3.setDuration(200);
                    deselectTextView3.setStartDelay(170);
                    deselectTextView3.start();
                }
                // Animate mini mDeviceFiles as gone
                ObjectAnimator scaleMiniFAB = ObjectAnimator.ofPropertyValuesHolder(mFabMiniDeviceFiles, pvhScaleX, pvhScaleY);
                scaleMiniFAB.setDuration(200);
                scaleMiniFAB.setStartDelay(120);
                scaleMiniFAB.start();
                ObjectAnimator scaleTextView = ObjectAnimator.ofPropertyValuesHolder(mTakeFromCameraTextView, pvhScaleX, pvhScaleY);
                scaleTextView.setDuration(200);
                scaleTextView.setStartDelay(120);
                scaleTextView.start();
                ObjectAnimator scaleMiniFAB2 = ObjectAnimator.ofPropertyValuesHolder(mFabMiniCloudFiles, pvhScaleX, pvhScaleY);
                scaleMiniFAB2.setDuration(200);
                scaleMiniFAB2.setStartDelay(70);
                scaleMiniFAB2.start();
                ObjectAnimator scaleTextView2 = ObjectAnimator.ofPropertyValuesHolder(mTakeFromGalleryTextView, pvhScaleX, pvhScaleY);
                scaleTextView2.setDuration(200);
                scaleTextView2.setStartDelay(70);
                scaleTextView2.start();
                // Simulate Thread sleep
                Handler handler = new Handler(getMainLooper());
                Runnable stopAnimationRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // Close Fab
                        mFabMiniDeviceFiles.setOnClickListener(null);
                        mFabMiniCloudFiles.setOnClickListener(null);
                        mSelectAFileTextView.setOnClickListener(null);
                        mFabMiniDeviceFiles.setVisibility(View.GONE);
                        mFabMiniCloudFiles.setVisibility(View.GONE);
                        mFabMiniFiles.setVisibility(View.GONE);
                        mAnimationInProcess = false;
                        mFabOpened = false;
                        // When files are already loaded, the "+" card stays hidden and its click
                        // handlers are removed. Otherwise the card is restored with full alpha and
                        // becomes clickable again.
                        if (ConversionDataCenter.get(MainActivity.this).getFileItems() != null && ConversionDataCenter.get(MainActivity.this).getFileItems().size() != 0) {
                            mTapPlusLayout.setVisibility(View.GONE);
                            mTapAddFileInfo1.setOnClickListener(null);
                            mTapConversionsLayout.setOnClickListener(null);
                        } else {
                            // Make Entire Card clickable
                            mTapPlusLayout.setVisibility(View.VISIBLE);
                            mTapPlusLayout.setAlpha(1f);
                            mTapPlusLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    closeFabAnimation();
                                }
                            });
                            // Make button with "+" icon toggle the fab
                            mTapAddFileInfo1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    fabEvents();
                                }
                            });
                            // The conversions list entry is reachable only for users who bought
                            // all conversions.
                            if (mPersistantStorage.areAllConversionsPurchased()) {
                                mTapConversionsLayout.setVisibility(View.VISIBLE);
                                mTapConversionsLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(MainActivity.this, SupportedConversions.class));
                                    }
                                });
                            } else {
                                mTapConversionsLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                };
                if(mPersistantStorage.areAllConversionsPurchased()){
                    handler.postDelayed(stopAnimationRunnable, 370);
                } else {
                    handler.postDelayed(stopAnimationRunnable, 320);
                }
            }
            // The toggle flips only when a tap was accepted, so the next accepted tap runs the
            // opposite branch.
            mFabAnimatedPressed = !mFabAnimatedPressed;
        }
    }
    /**
     * Inform the PersistentStorage that the user has opened a file
     */
    public void fileOpened(){
        mPersistantStorage.storeFileOpened(true);
    }
    /**
     * Read a byte array from an InputStream and return it
     */
    public byte[] getBytes(InputStream inputStream) throws IOException {
        // The whole stream is buffered in memory, read in 1024-byte chunks until read() returns
        // -1. An empty stream yields a zero-length array. The stream is not closed here.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
    /**
     * Process the Intent that was passed to this Activity via Multi Select
     * @param multiSelectedItemsIntent The Intent passed to this Activity
     */
    public void getMultipleUris(Intent multiSelectedItemsIntent) {
        // A new list is built on every call, so items from an earlier selection never carry over.
        mFileItemsForUpload = null;
        mFileItemsForUpload = new ArrayList<>();
        if (multiSelectedItemsIntent != null) {
            Uri uri;
            // Getting multiple files from the chooser
            ClipData clipData = multiSelectedItemsIntent.getClipData();
            if (clipData != null) {
                // Items whose FileItem cannot be built (null result) are skipped silently, so the
                // list can end up shorter than the selection or empty.
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    uri = item.getUri();
                    // Set only when exactly one item came back. The crop result treats a non-null
                    // value as a single source and uploads without showing the dialog.
                    if (clipData.getItemCount() == 1) {
                        mUriForOneItem = uri;
                    }
                    FileItem mFileItem = acceptFileOnActivityResult(uri);
                    if (mFileItem != null) {
                        mFileItemsForUpload.add(mFileItem);
                    }
                }
            } else {
                // Getting a single file from the chooser
                uri = multiSelectedItemsIntent.getData();
                mUriForOneItem = uri;
                FileItem mFileItem = acceptFileOnActivityResult(uri);
                if (mFileItem != null) {
                    mFileItemsForUpload.add(mFileItem);
                }
            }
            // More than 100 accepted items are rejected outright, and no dialog is shown.
            if (mFileItemsForUpload.size() > 100) {
                Toast.makeText(MainActivity.this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();
            } else if (mFileItemsForUpload.size() > 0 && mFileItemsForUpload.get(0).getInputExtension() != null) {
                String extension = mFileItemsForUpload.get(0).getInputExtension();
                // A toast is shown for each later item whose extension differs from the first. The
                // dialog is still opened with the first extension.
                for (int i = 1; i < mFileItemsForUpload.size(); i++) {
                    if (!extension.equals(mFileItemsForUpload.get(i).getInputExtension())) {
                        Toast.makeText(MainActivity.this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
                    }
                }
                showConvertDialog(extension);
            } else {
                Toast.makeText(MainActivity.this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Resolve the MIME type, extension and display name of the given URI
     */
    public void getOriginalFileName(Uri uri) {
        if (uri != null) {
            // The resolver's MIME type comes first, and the extension is derived from it. For
            // example, "image/jpeg" maps to "jpg".
            mMimeType = getContentResolver().getType(uri);
            mInputExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mMimeType);
            // If the MIME type has no known extension, the extension is taken from the URI string
            // itself.
            if (mInputExtension == null) {
                mInputExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            }
            // If the mMimeType is null, use the extension to figure out it
            if (mMimeType == null) {
                if (mInputExtension != null) {
                    mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            mInputExtension);
                }
            }
            // The display name is reset before lookup. If a cursor is returned but has no rows,
            // the name stays null.
            Cursor cursor = this.getContentResolver().query(uri, null, null, null, null, null);
            mFileDisplayName = null;
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    mFileDisplayName = cursor.getString(
                            cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                } else {
                    // Without a cursor, the name falls back to the last path segment with "%20"
                    // turned into spaces. For example, ".../my%20scan.png" becomes "my scan.png".
                    String uriString = uri.toString();
                    int index = uriString.lastIndexOf('/');
                    mFileDisplayName = uriString.substring(index + 1);
                    mFileDisplayName = mFileDisplayName.replaceAll("%20", " ");
                }
            }
        }
    }

    /**
     * Helper method: Check if input file is supported by the app.
     * @param ext Input extension.
     * @return Whether input extension is supported or not.
     */
    public boolean isInputFileFormatSupported(String ext) {
        boolean isSupported;
        // Lower-casing lets "JPG" and "Tif" match. A null extension throws here, so callers must
        // pass a non-null value.
        switch (ext.toLowerCase()) {
            case "jpg":
            case "jpeg":
            case "gif":
            case "png":
            case "bmp":
            case "tiff":
            case "tif":
                isSupported = true;
                break;
            case "doc":
            case "docx":
            case "rtf":
            case "txt":
            case "log":
            case "xls":
            case "xlsx":
            case "ppt":
            case "pptx":
            case "pps":
            case "pdf":
            case "odt":
            case "ods":
            case "odp":
            case "xps":
            case "mht":
            case "mhtml":
            case "pub":
                // Document and office formats are accepted only while all conversions are
                // purchased. Image formats are always accepted.
                isSupported = mPersistantStorage.areAllConversionsPurchased();
                break;
            default:
                isSupported = false;
                break;
        }
        return isSupported;
    }

    /**
     * Helper method: Add purchase to persistent storage.
     * @param sku In-App purchase Sku.
     */
    public void itemPurchased(String sku) {
        // Only the lifetime SKU is recorded. Any other SKU is ignored and nothing is stored.
        switch (sku) {
            case "com.cyvetix.imagetoword.lifetime":
                mPersistantStorage.storeFastConversionsPurchase(true);
                break;
        }
    }

    /**
     * Main method: Check what file options were used and execute the next step based on the file selected.
     * @param requestCode The integer code associated with the Activity that was executed.
     * @param resultCode The result code of the completed Activity.
     * @param data The Intent associated with the closed Activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Select files
        if (requestCode == 101) {
            // The FAB menu is closed whenever the picker returns, even if the pick was cancelled.
            closeFabAnimation();
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    getMultipleUris(data);
                }
            }
        }
        // Convert the files prepared for upload
        if (requestCode == 104) {
            closeFabAnimation();
            // Items prepared elsewhere are read back from ConversionDataCenter. The dialog uses
            // the first item's extension, so a non-null but empty list would fail at get(0).
            mFileItemsForUpload = ConversionDataCenter.get(MainActivity.this).getUploadFileItems();
            if (resultCode == RESULT_OK) {
                if (mFileItemsForUpload != null) {
                    mFileItemsForUpload = ConversionDataCenter.get(MainActivity.this).getUploadFileItems();
                    // A single prepared file becomes the single-source URI, built from its stored
                    // file path.
                    if(mFileItemsForUpload.size() == 1){
                        mUriForOneItem = Uri.fromFile(new File(mFileItemsForUpload.get(0).getFileUri()));
                    }
                    showConvertDialog(mFileItemsForUpload.get(0).getInputExtension());
                }
            }
        }
        // Select a single image to upload from gallery
        if(resultCode == RESULT_OK) {
            if(requestCode == 106 && data != null) {
                // The name, MIME type and extension fields must be filled before the gallery file
                // is accepted, since they are set as fields here.
                getOriginalFileName(data.getData());
                acceptFileFromGalleryOnActivityResult(data.getData());
            }

            if(requestCode == 105) {
                acceptFileFromTakePhotoOnActivityResult(data);
            }
        }
        // Cropped image result
        if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The crop result is read before resultCode is checked, so it is available in the
            // error branch too.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                // A crop replaces any earlier selection with just the cropped file.
                mFileItemsForUpload = new ArrayList<>();
                FileItem mFileItem = acceptFileOnActivityResult(resultUri);
                if(mFileItem != null) {
                    // No single source URI: let the user choose the conversion
                    if (mUriForOneItem == null) {
                        mFileItemsForUpload.add(mFileItem);
                        showConvertDialog(mFileItemsForUpload.get(0).getInputExtension());
                    }
                    // Otherwise upload right away with the image conversion
                    else {
                        // The flag picks between the PDF and Word server conversion codes. The
                        // remote and local type strings must stay paired.
                        if (mImageToPDFConversion) {
                            mFileItem.setConversionType("2PDF");
                            mFileItem.setLocalConversionType("IMAGE_TO_PDF");
                        } else {
                            mFileItem.setConversionType("CC-IMG2DOC");
                            mFileItem.setLocalConversionType("IMAGE_TO_WORD");
                        }
                        mFileItemsForUpload.add(mFileItem);
                        startFileUpload();
                    }
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Exception error = result.getError();
            }
        }
        // Pass result to IabHelper
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
