package com.cyvetix.imagetoword;

import android.animation.ObjectAnimator;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import java.io.File;
import java.util.UUID;

public class MainActivity extends AppCompatActivity{
    private PersistantStorage mPersistantStorage;

    private FrameLayout mFabMiniFiles;
    private FrameLayout mFabMiniCloudFiles;
    private FrameLayout mFabMiniDeviceFiles;
    private ImageView mFabAnimatedIcon;
    private boolean mFabAnimatedPressed = false, mFabOpened = false;
    private TextView mSelectAFileTextView;
    private TextView mTakeFromCameraTextView;
    private TextView mTakeFromGalleryTextView;
    private LinearLayout mTapPlusLayout;

    private String mFileDisplayName, mInputExtension, mMimeType;

    /**
     * Registers every file found in the documents directory with persistent storage. The operation
     * request is inferred from the file name, and the shared data center is then reloaded from
     * storage.
     */
    public void checkFilesInDirectory(){
        Crashlytics.log("MainActivity checkFilesInDirectory()");
        File documentsDir = SoapHelper.getDocumentsStorageDir(MainActivity.this);
        if(documentsDir!=null){
            File[] files = documentsDir.listFiles();
            if(files!=null){
                for (int i = 0; i < files.length; i++) {
                    String operationRequest = null;
                    // Only all-lowercase and all-uppercase forms are matched; a mixed-case name
                    // such as "a.Zip" falls through, and the file is stored with a null request.
                    if (files[i].getName().contains(".zip") || files[i].getName().contains(".zip".toUpperCase())) {
                        operationRequest = "ZIP";
                    }
                    if(files[i].getName().contains(".pdf") || files[i].getName().contains(".pdf".toUpperCase())){
                        operationRequest = "2PDF";
                    }
                    if(files[i].getName().contains(".jpg") || files[i].getName().contains(".jpg".toUpperCase())){
                        operationRequest = "PDF2JPEG";
                    }
                    if(files[i].getName().contains(".docx") || files[i].getName().contains(".docx".toUpperCase())){
                        operationRequest = "PDF2DOC";
                    }
                    // Every check is a substring test, so a later match overrides an earlier one.
                    // "report.pdf.zip" ends as "2PDF", not "ZIP". The ".doc" test also matches
                    // ".docx" names, and ".xls" matches ".xlsx", which is harmless because both
                    // pairs give the same request.
                    if(files[i].getName().contains(".doc") || files[i].getName().contains(".doc".toUpperCase())){
                        operationRequest = "PDF2DOC";
                    }
                    if(files[i].getName().contains(".xlsx") || files[i].getName().contains(".xlsx".toUpperCase())){
                        operationRequest = "PDF2XLS";
                    }
                    if(files[i].getName().contains(".xls") || files[i].getName().contains(".xls".toUpperCase())){
                        operationRequest = "PDF2XLS";
                    }
                    if(files[i].getName().contains(".pptx") || files[i].getName().contains(".pptx".toUpperCase())){
                        operationRequest = "PDF2PPTX";
                    }
                    if(files[i].getName().contains(".ppt") || files[i].getName().contains(".ppt".toUpperCase())){
                        operationRequest = "PDF2PPTX";
                    }
                    if(files[i].getName().contains(".dwg") || files[i].getName().contains(".dwg".toUpperCase())){
                        operationRequest = "PDF2DWG";
                    }
                    // Every listed entry is handed to insertFile, including files that matched no
                    // extension and directories.
                    mPersistantStorage.insertFile(files[i], operationRequest);
                }
            }
            // The shared file list is refreshed from storage only when the documents directory
            // exists, even if listing it returned null.
            ConversionDataCenter.get(MainActivity.this).setFileItems(mPersistantStorage.loadFileItems());
        }
    }

    public void closeFabAnimation() {
        // Closing is a no-op unless the menu is open, so repeated calls are harmless.
        if (mFabOpened) {
            mFabMiniCloudFiles.setVisibility(View.GONE);
            mFabMiniDeviceFiles.setVisibility(View.GONE);
            mTakeFromCameraTextView.setVisibility(View.GONE);
            mTakeFromGalleryTextView.setVisibility(View.GONE);
            mFabMiniFiles.setVisibility(View.GONE);
            mSelectAFileTextView.setVisibility(View.GONE);
            mFabAnimatedPressed = false;
            mFabOpened = false;
            // A one-millisecond animation snaps the icon from its open 135° angle back to 0°, so
            // there is no visible rotation.
            ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(mFabAnimatedIcon, "rotation", 135f, 0f);
            objectAnimator2.setDuration(1);
            objectAnimator2.start();

            // The "tap plus" hint reappears only when there are no file items, whether the list is
            // null or empty. Tapping it runs this method again, which does nothing now that
            // mFabOpened is false.
            if(ConversionDataCenter.get(MainActivity.this).getFileItems()==null || ConversionDataCenter.get(MainActivity.this).getFileItems().size()==0) {
                mTapPlusLayout.setVisibility(View.VISIBLE);
                mTapPlusLayout.setAlpha(1);
                mTapPlusLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        MainActivity.this.closeFabAnimation();
                    }
                });
            }
        }
    }

    /**
     * Returns a filled FileItem, or null after showing a toast when the URI is null, the device is
     * offline, the info cannot be resolved, or the format is unsupported. The extension, MIME type
     * and display name are also kept in fields as a side effect.
     */
    public FileItem acceptFileOnActivityResult(Uri uri) {
        FileItem fileItem= null;
        if (uri!=null) {
            String displayName = null;
            // No file info is read while offline; the user gets the no-connection message and null
            // is returned.
            if(Utils.isNetworkAvailableAndConnected(MainActivity.this)){
                mMimeType = getContentResolver().getType(uri);

                mInputExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mMimeType);

                // The resolver's MIME type is preferred. The URL suffix is used only when the type
                // is unknown or has no mapped extension.
                if (mInputExtension == null) {
                    mInputExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                }

                // This fills the MIME type from the URL extension only when the resolver gave
                // none, so the resolver's value always wins.
                if (mMimeType == null && mInputExtension != null) {
                    mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);
                }

                Cursor cursor = null;
                fileItem = new FileItem();
                // Every accepted item starts in the running state with a fresh random job id. The
                // same URI picked twice yields two distinct jobs.
                fileItem.setFileStatus(1);
                fileItem.setMimeType(mMimeType);
                fileItem.setInputExtension(mInputExtension);
                fileItem.setConversionStatus("RUNNING");
                fileItem.setJobID(UUID.randomUUID().toString());
                fileItem.setFileUri(uri.toString());

                try {
                    cursor = this.getContentResolver().query(uri, null, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                        mFileDisplayName = displayName;
                        fileItem.setFilename(mFileDisplayName);
                        int idx = cursor.getColumnIndex(OpenableColumns.SIZE);
                        // The size column may be null for providers that do not know the length;
                        // in that case the item's size is left unset.
                        if (!cursor.isNull(idx)) {
                            String sizeString = cursor.getString(idx);
                            fileItem.setFileSize(sizeString);
                        }
                        // The cursor's display name is the third source for the extension, used
                        // after the MIME map and the URL. It is the text after the last dot, so
                        // "a.tar.gz" gives "gz".
                        if(mInputExtension==null || mInputExtension.equals("")){
                            int i = mFileDisplayName.lastIndexOf('.');
                            if (i != -1) {
                                String extensio1n = mFileDisplayName.substring(i + 1, mFileDisplayName.length());
                                mInputExtension = extensio1n;
                                fileItem.setInputExtension(mInputExtension);
                                // The MIME type is derived from the name's extension only while
                                // none was found earlier, so a type reported by the resolver is
                                // kept.
                                if (mMimeType == null) {
                                    mMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mInputExtension);
                                    fileItem.setMimeType(mMimeType);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // ignored: the name is taken from the URI below when no cursor is available
                } finally {
                    // The cursor doubles as a flag. When the query returned null or threw before
                    // assignment, the name and extension are rebuilt from the last path segment of
                    // the URI instead. For example, ".../My%20File.pdf" gives "My File.pdf" and
                    // "pdf". Only "%20" is decoded.
                    if (cursor != null) {
                        cursor.close();
                    }else{
                        displayName = uri.toString().substring(uri.toString().lastIndexOf('/') + 1).replaceAll("%20", " ");
                        mFileDisplayName = displayName;
                        if(mFileDisplayName!=null){
                            if(mFileDisplayName.contains(".")){
                                mInputExtension = mFileDisplayName.substring(mFileDisplayName.lastIndexOf('.') + 1, mFileDisplayName.length());
                                fileItem.setInputExtension(mInputExtension);
                            }
                            fileItem.setFilename(mFileDisplayName);
                        }
                    }
                }

                // A display name must exist from either the cursor or the URI path, plus at least
                // one of extension or MIME type. Otherwise the user is told the file info cannot
                // be read.
                if(displayName!=null && (mInputExtension!=null || mMimeType!=null) && !mInputExtension.equals("")) {
                    // Without an extension, one is derived from the MIME type by the fixed table
                    // below. Types outside the table leave the literal "mismatch", which then goes
                    // to isInputFileFormatSupported.
                    if(mInputExtension==null){
                        mInputExtension = "mismatch";
                        if(mMimeType.equals("application/pdf")){
                            mInputExtension = "jpg";
                        }
                        if(mMimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")){
                            mInputExtension = "docx";
                        }
                        if(mMimeType.equals("application/msword")){
                            mInputExtension = "doc";
                        }
                        if(mMimeType.equals("application/vnd.ms-excel")){
                            mInputExtension = "xls";
                        }
                        if(mMimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")){
                            mInputExtension = "xlsx";
                        }
                        if(mMimeType.equals("application/vnd.ms-powerpoint")){
                            mInputExtension = "ppt";
                        }
                        if(mMimeType.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")){
                            mInputExtension = "pptx";
                        }
                        if(mMimeType.equals("application/vnd.oasis.opendocument.text")){
                            mInputExtension = "odt";
                        }
                        if(mMimeType.equals("application/vnd.oasis.opendocument.presentation")){
                            mInputExtension = "odp";
                        }
                        if(mMimeType.equals("application/vnd.oasis.opendocument.spreadsheet")){
                            mInputExtension = "ods";
                        }
                        if(mMimeType.equals("text/plain")){
                            mInputExtension = "txt";
                        }
                        if(mMimeType.equals("application/rtf")){
                            mInputExtension = "rtf";
                        }
                        if(mMimeType.equals("message/rfc822")){
                            mInputExtension = "mht";
                        }
                        if(mMimeType.equals("application/x-mspublisher")){
                            mInputExtension = "pub";
                        }
                        if(mMimeType.equals("application/vnd.ms-xpsdocument")){
                            mInputExtension = "xps";
                        }
                        if(mMimeType.equals("image/bmp")){
                            mInputExtension = "bmp";
                        }
                        if(mMimeType.equals("image/jpeg")){
                            mInputExtension = "jpg";
                        }
                        if(mMimeType.equals("image/gif")){
                            mInputExtension = "gif";
                        }
                        if(mMimeType.equals("image/tiff")){
                            mInputExtension = "tiff";
                        }
                        if(mMimeType.equals("image/png")){
                            mInputExtension = "png";
                        }

                        if(mMimeType.equals("image/x-citrix-png")){
                            mInputExtension = "png";
                        }
                        if(mMimeType.equals("image/x-png")){
                            mInputExtension = "png";
                        }
                        fileItem.setInputExtension(mInputExtension);
                    }
                    // Without a MIME type, one is derived from the extension by the fixed table
                    // below. Extensions outside the table leave the literal "mismatch" on the
                    // item.
                    if(mMimeType==null){
                        mMimeType = "mismatch";
                        if(mInputExtension.equals("pdf")){
                            mMimeType = "application/pdf";
                        }
                        if(mInputExtension.equals("docx")){
                            mMimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
                        }
                        if(mInputExtension.equals("doc")){
                            mMimeType = "application/msword";
                        }
                        if(mInputExtension.equals("xls")){
                            mMimeType = "application/vnd.ms-excel";
                        }
                        if(mInputExtension.equals("xlsx")){
                            mMimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                        }
                        if(mInputExtension.equals("ppt")){
                            mMimeType = "application/vnd.ms-powerpoint";
                        }
                        if(mInputExtension.equals("pptx")){
                            mMimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
                        }
                        if(mInputExtension.equals("odt")){
                            mMimeType = "application/vnd.oasis.opendocument.text";
                        }
                        if(mInputExtension.equals("odp")){
                            mMimeType = "application/vnd.oasis.opendocument.presentation";
                        }
                        if(mInputExtension.equals("ods")){
                            mMimeType = "application/vnd.oasis.opendocument.spreadsheet";
                        }
                        if(mInputExtension.equals("txt")){
                            mMimeType = "text/plain";
                        }
                        if(mInputExtension.equals("rtf")){
                            mMimeType = "application/rtf";
                        }
                        if(mInputExtension.equals("mht")){
                            mMimeType = "message/rfc822";
                        }
                        if(mInputExtension.equals("mhtml")){
                            mMimeType = "message/rfc822";
                        }
                        if(mInputExtension.equals("pub")){
                            mMimeType = "application/x-mspublisher";
                        }
                        if(mInputExtension.equals("xps")){
                            mMimeType = "application/vnd.ms-xpsdocument";
                        }
                        if(mInputExtension.equals("bmp")){
                            mMimeType = "image/bmp";
                        }
                        if(mInputExtension.equals("jpg")){
                            mMimeType = "image/jpeg";
                        }
                        if(mInputExtension.equals("gif")){
                            mMimeType = "image/gif";
                        }
                        if(mInputExtension.equals("tiff")){
                            mMimeType = "image/tiff";
                        }
                        if(mInputExtension.equals("tif")){
                            mMimeType = "image/tiff";
                        }
                        if(mInputExtension.equals("png")){
                            mMimeType = "image/png";
                        }
                        fileItem.setMimeType(mMimeType);
                    }
                    // A name with no dot gets the resolved extension appended, so "scan" with
                    // "png" becomes "scan.png" on the returned item.
                    if (isInputFileFormatSupported(mInputExtension)) { //Input file format is supported - continue.
                        if (!mFileDisplayName.contains(".")) {
                            mFileDisplayName = mFileDisplayName.concat(".").concat(mInputExtension);
                            fileItem.setFilename(mFileDisplayName);
                        }
                        return fileItem;
                    } else { //Input file format is not supported
                        Toast.makeText(this, getString(R.string.wrong_file_input), Toast.LENGTH_LONG).show();
                        return null;
                    }
                }else{
                    Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
                    return null;
                }
            }else{
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                return null;
            }
        }else{
            // Only the null-URI failure is reported as a custom analytics event. The other failure
            // paths show a toast alone.
            Toast.makeText(this, getString(R.string.cannot_get_file_info), Toast.LENGTH_LONG).show();
            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                    .putCustomAttribute("Output", "Fail")
                    .putCustomAttribute("Failure reason","URI null"));
            return null;
        }
    }
}
