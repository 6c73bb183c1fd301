/*
 * A plain holder for one list entry, with a getter and setter per field and no logic.
 * PersistantStorage writes every field except the view holder to a table row and reads them back.
 * SoapHelper updates the status, url and file fields as a job moves from upload to download.
 */
package com.cyvetix.imagetoword;

/**
 * One row of the conversion list, as stored by PersistantStorage. fileStatus: 1 queued,
 * 10 uploading, 2 converting, 3 downloading, 4 done, 5 conversion failed, 6 file moved or deleted,
 * 7 conversion cancelled, 8 upload failed or cancelled, 9 download failed or cancelled. A jobID of
 * a single space marks a file that has no job. The holder is kept in memory only.
 */
public class FileItem {
    private String mFilename;
    private String mFileUri;
    /**
     * Display text made by Utils.getReadableSize, not a byte count, so it cannot be compared as a
     * number.
     */
    private String mFileSize;
    /**
     * Display text from DateFormat.getDateTimeInstance in the device locale; mDateInMillis is the
     * value to compare.
     */
    private String mFileDate;
    // A new item counts as the newest when the list is sorted by date
    private long mDateInMillis = System.currentTimeMillis();
    private int mFileStatus;
    /**
     * Filled by SoapHelper.checkMobileStatutes from the service's Status element; null until a
     * status check answers for this job.
     */
    private String mConversionStatus;
    /**
     * Codes such as "PDF2DOC" or "ZIP"; SoapHelper.getOutputExtenstion maps them to the result's
     * extension and getMimeType to its MIME type.
     */
    private String mConversionType;
    private String mLocalConversionType;
    private String mJobID;
    private String mMimeType;
    private String mInputExtension;
    /**
     * The result url from the status check, which downloadFile fetches with a GET.
     */
    private String mUrl;
    /**
     * The three start times are only carried and stored here; they read 0 until set.
     */
    private long mUploadStartedAt;
    private long mConversionStartedAt;
    private long mDownloadStartedAt;
    /**
     * Never written to the database, so every item that PersistantStorage loads has a null holder
     * until one is set again.
     */
    private MainActivity.RecyclerViewHolder mHolder;

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getFileUri() {
        return mFileUri;
    }

    public void setFileUri(String fileUri) {
        mFileUri = fileUri;
    }

    public String getFileSize() {
        return mFileSize;
    }

    public void setFileSize(String fileSize) {
        mFileSize = fileSize;
    }

    public String getFileDate() {
        return mFileDate;
    }

    public void setFileDate(String fileDate) {
        mFileDate = fileDate;
    }

    public long getDateInMillis() {
        return mDateInMillis;
    }

    public void setDateInMillis(long dateInMillis) {
        mDateInMillis = dateInMillis;
    }

    public int getFileStatus() {
        return mFileStatus;
    }

    public void setFileStatus(int fileStatus) {
        mFileStatus = fileStatus;
    }

    public String getConversionStatus() {
        return mConversionStatus;
    }

    public void setConversionStatus(String conversionStatus) {
        mConversionStatus = conversionStatus;
    }

    public String getConversionType() {
        return mConversionType;
    }

    public void setConversionType(String conversionType) {
        mConversionType = conversionType;
    }

    public String getLocalConversionType() {
        return mLocalConversionType;
    }

    public void setLocalConversionType(String localConversionType) {
        mLocalConversionType = localConversionType;
    }

    public String getJobID() {
        return mJobID;
    }

    public void setJobID(String jobID) {
        mJobID = jobID;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public String getInputExtension() {
        return mInputExtension;
    }

    public void setInputExtension(String inputExtension) {
        mInputExtension = inputExtension;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public long getUploadStartedAt() {
        return mUploadStartedAt;
    }

    public void setUploadStartedAt(long uploadStartedAt) {
        mUploadStartedAt = uploadStartedAt;
    }

    public long getConversionStartedAt() {
        return mConversionStartedAt;
    }

    public void setConversionStartedAt(long conversionStartedAt) {
        mConversionStartedAt = conversionStartedAt;
    }

    public long getDownloadStartedAt() {
        return mDownloadStartedAt;
    }

    public void setDownloadStartedAt(long downloadStartedAt) {
        mDownloadStartedAt = downloadStartedAt;
    }

    public MainActivity.RecyclerViewHolder getmHolder() {
        return mHolder;
    }

    public void setmHolder(MainActivity.RecyclerViewHolder holder) {
        mHolder = holder;
    }
}
