/*
 * Holds app-wide conversion state in one lazily created shared instance: cached file-item lists,
 * two price strings, the item picked for upload, upload and download percentages, and cancel
 * flags. The all-items, in-process, uploading and downloading lists are read from
 * PersistantStorage on their first get and then served from memory. Setters replace these lists in
 * memory only, and updateArrays reloads all four from storage. loadFileItems and storeFileItems go
 * straight to storage and never touch the cached lists. All other values have no storage behind
 * them and start as null, 0 or false.
 */
package com.cyvetix.imagetoword;

import android.content.Context;

import java.util.ArrayList;

public class ConversionDataCenter {
    /**
     * The instance that get returns; setInstance can replace it.
     */
    private static ConversionDataCenter sConversionDataCenter;
    private FileItem mSelectedFileItemForUpload;
    private String mAllConversionsPrice;
    private String mFastConversionPrice;
    private PersistantStorage mPersistantStorage;
    /**
     * These four lists stay null until their getter or updateArrays loads them.
     */
    private ArrayList<FileItem> mFileItemsInProcess;
    private ArrayList<FileItem> mUploadFileItems;
    private ArrayList<FileItem> mFileItemsUploading;
    private ArrayList<FileItem> mFileItemsDownloading;
    private ArrayList<FileItem> mFileItems;
    private ArrayList<FileChooserItem> mFileChooserItems;
    private boolean mUploadCanceled;
    private boolean mDownloadCanceled;
    private boolean mFilePickerActivityFound;
    /**
     * Plain progress values with no range check; the download service resets mDownloadPercent to 0
     * before each item.
     */
    private int mUploadPercent;
    private int mDownloadPercent;

    /**
     * Private, so an instance comes only from get or from whatever setInstance is given.
     */
    private ConversionDataCenter(Context context) {
        mPersistantStorage = new PersistantStorage(context);
    }

    /**
     * The first call builds the instance with the application context, so it does not hold on to
     * the calling Activity; on later calls the context argument is ignored.
     */
    public static ConversionDataCenter get(Context context) {
        if (sConversionDataCenter == null)
            sConversionDataCenter = new ConversionDataCenter(context.getApplicationContext());

        return sConversionDataCenter;
    }

    /**
     * Replaces the shared instance; passing null makes the next get build a new one with freshly
     * loaded lists.
     */
    public static void setInstance(ConversionDataCenter conversionDataCenter) {
        sConversionDataCenter = conversionDataCenter;
    }

    public String getAllConversionsPrice() {
        return mAllConversionsPrice;
    }

    public int getDownloadPercent() {
        return mDownloadPercent;
    }

    public String getFastConversionPrice() {
        return mFastConversionPrice;
    }

    public ArrayList<FileChooserItem> getFileChooserItems() {
        return mFileChooserItems;
    }

    /**
     * Loads from storage only while the cache is null, so changes written to storage later are not
     * seen until updateArrays or setFileItems(null). The cached list object itself is returned, so
     * edits by the caller change the cache but not storage.
     */
    public ArrayList<FileItem> getFileItems() {
        if (mFileItems == null)
            mFileItems = mPersistantStorage.loadFileItems();

        return mFileItems;
    }

    public ArrayList<FileItem> getFileItemsDownloading() {
        if (mFileItemsDownloading == null)
            mFileItemsDownloading = mPersistantStorage.loadFileItemsDownloading();

        return mFileItemsDownloading;
    }

    public ArrayList<FileItem> getFileItemsInProcess() {
        if (mFileItemsInProcess == null)
            mFileItemsInProcess = mPersistantStorage.loadFileItemsProcessing();

        return mFileItemsInProcess;
    }

    public ArrayList<FileItem> getFileItemsUploading() {
        if (mFileItemsUploading == null)
            mFileItemsUploading = mPersistantStorage.loadFileItemsUploading();

        return mFileItemsUploading;
    }

    public FileItem getSelectedFileItemForUpload() {
        return mSelectedFileItemForUpload;
    }

    /**
     * Unlike the four stored lists, this one has no storage behind it and is null until
     * setUploadFileItems is called.
     */
    public ArrayList<FileItem> getUploadFileItems() {
        return mUploadFileItems;
    }

    public int getUploadPercent() {
        return mUploadPercent;
    }

    public boolean isDownloadCanceled() {
        return mDownloadCanceled;
    }

    public boolean isFilePickerActivityFound() {
        return mFilePickerActivityFound;
    }

    public boolean isUploadCanceled() {
        return mUploadCanceled;
    }

    /**
     * Reads storage afresh on every call and leaves mFileItems as it was.
     */
    public ArrayList<FileItem> loadFileItems() {
        return mPersistantStorage.loadFileItems();
    }

    public void setAllConversionsPrice(String allConversionsPrice) {
        mAllConversionsPrice = allConversionsPrice;
    }

    public void setDownloadCanceled(boolean downloadCanceled) {
        mDownloadCanceled = downloadCanceled;
    }

    public void setDownloadPercent(int downloadPercent) {
        mDownloadPercent = downloadPercent;
    }

    public void setFastConversionPrice(String fastConversionPrice) {
        mFastConversionPrice = fastConversionPrice;
    }

    public void setFileChooserItems(ArrayList<FileChooserItem> fileChooserItems) {
        mFileChooserItems = fileChooserItems;
    }

    /**
     * Memory only; passing null makes the next getFileItems reload from storage.
     */
    public void setFileItems(ArrayList<FileItem> fileItems) {
        mFileItems = fileItems;
    }

    public void setFileItemsDownloading(ArrayList<FileItem> fileItemsDownloading) {
        mFileItemsDownloading = fileItemsDownloading;
    }

    public void setFileItemsInProcess(ArrayList<FileItem> fileItemsInProcess) {
        mFileItemsInProcess = fileItemsInProcess;
    }

    public void setFileItemsUploading(ArrayList<FileItem> fileItemsUploading) {
        mFileItemsUploading = fileItemsUploading;
    }

    public void setFilePickerActivityFound(boolean filePickerActivityFound) {
        mFilePickerActivityFound = filePickerActivityFound;
    }

    public void setSelectedFileItemForUpload(FileItem selectedFileItemForUpload) {
        this.mSelectedFileItemForUpload = selectedFileItemForUpload;
    }

    public void setUploadCanceled(boolean uploadCanceled) {
        mUploadCanceled = uploadCanceled;
    }

    public void setUploadFileItems(ArrayList<FileItem> uploadFileItems) {
        mUploadFileItems = uploadFileItems;
    }

    public void setUploadPercent(int uploadPercent) {
        mUploadPercent = uploadPercent;
    }

    /**
     * Writes to storage without updating mFileItems; call updateArrays or setFileItems if the
     * cache must match.
     */
    public void storeFileItems(ArrayList<FileItem> fileItems) {
        mPersistantStorage.storeFileItems(fileItems);
    }

    /**
     * Replaces every cached stored list at once, dropping any in-memory edits that were never
     * written to storage.
     */
    public void updateArrays() {
        mFileItems = mPersistantStorage.loadFileItems();
        mFileItemsInProcess = mPersistantStorage.loadFileItemsProcessing();
        mFileItemsUploading = mPersistantStorage.loadFileItemsUploading();
        mFileItemsDownloading = mPersistantStorage.loadFileItemsDownloading();
    }
}
