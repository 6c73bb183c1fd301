/*
 * Persists the app's state in two stores. Four SQLite tables share one schema and hold the list
 * shown on screen and the uploading, processing and downloading queues; a SharedPreferences file
 * holds the flags. Every instance reaches the tables through one SQLiteOpenHelper kept in a
 * static, whichever screen or service made it. Items go to rows through toContentValues and come
 * back through load, which rebuilds FileItems in _id order. Rows of the on-screen table are
 * matched by job id, and also by filename for rows without a job.
 */
package com.cyvetix.imagetoword;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Keeps the four FileItem lists (on screen, uploading, processing, downloading) in one SQLite table
 * each, in insertion order, and the app's flags in SharedPreferences. The view holder is not stored.
 */
public class PersistantStorage {
    private static final String DATABASE_NAME = "file_items.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, which leaves the
     * tables unchanged.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * Renaming this file, or any KEY_ value below, makes every flag read back as its default.
     */
    private static final String PREFERENCES_NAME = "persistant_storage";

    private static final String TABLE_FILE_ITEMS = "file_items";
    private static final String TABLE_UPLOADING = "file_items_uploading";
    private static final String TABLE_PROCESSING = "file_items_processing";
    private static final String TABLE_DOWNLOADING = "file_items_downloading";

    /**
     * Only the columns used in where clauses have constants; the rest are spelled as literals in
     * load, toContentValues and onCreate, so a renamed column must change in all three.
     */
    private static final String COLUMN_FILENAME = "filename";
    private static final String COLUMN_FILE_URI = "file_uri";
    private static final String COLUMN_JOB_ID = "job_id";

    private static final String KEY_FILE_CANCELED = "file_canceled";
    private static final String KEY_FILE_IN_PROCESS = "file_in_process";
    private static final String KEY_SUBSCRIBED = "subscribed";
    private static final String KEY_FAST_CONVERSIONS = "fast_conversions_purchased";
    private static final String KEY_ALL_CONVERSIONS = "all_conversions_purchased";
    private static final String KEY_BUSINESS_EXTENSION_SHOWED = "business_extension_showed";
    private static final String KEY_FILE_OPENED = "file_opened";
    private static final String KEY_GET_FILES_FROM_DIRECTORY = "get_files_from_directory";
    private static final String KEY_NETWORK_NOTIFICATION_SHOWN = "network_notification_shown";
    private static final String KEY_PLAY_SERVICES_AVAILABLE = "play_services_available";
    private static final String KEY_REVIEW_DESCRIPTION = "review_description";
    private static final String KEY_REVIEW_STARS = "review_stars";
    private static final String KEY_SHOW_RATE_APP_DIALOG = "show_rate_app_dialog";
    private static final String KEY_SORT_BY_DATE = "sort_by_date";

    /**
     * Kept to tell when the shared helper was built for a different application context.
     */
    private static Context sApplicationContext;
    private static DatabaseHelper sDatabaseHelper;

    private DatabaseHelper mDatabaseHelper;
    private SharedPreferences mPreferences;

    public PersistantStorage(Context context) {
        mDatabaseHelper = getDatabaseHelper(context);
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One helper for the application, so the screens and services that each make their own
     * PersistantStorage share one open database instead of leaving one open per instance.
     */
    private static synchronized DatabaseHelper getDatabaseHelper(Context context) {
        // Built once per application context, so later calls from any Context of the same app
        // reuse it; synchronized so two threads calling at once get one helper.
        if (sDatabaseHelper == null || sApplicationContext != context.getApplicationContext()) {
            sApplicationContext = context.getApplicationContext();
            sDatabaseHelper = new DatabaseHelper(sApplicationContext);
        }
        return sDatabaseHelper;
    }

    // The list on screen

    public ArrayList<FileItem> loadFileItems() {
        return load(TABLE_FILE_ITEMS);
    }

    /**
     * Replaces the whole stored list with the given one.
     */
    public void storeFileItems(ArrayList<FileItem> fileItems) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // The delete and all the inserts commit together; if an insert throws, endTransaction runs
        // without setTransactionSuccessful, rolls back, and the old list stays.
        db.beginTransaction();
        try {
            // Re-inserted rows get fresh _id values, so the stored order becomes the order of
            // fileItems, which load returns.
            db.delete(TABLE_FILE_ITEMS, null, null);
            for (FileItem fileItem : fileItems) {
                db.insert(TABLE_FILE_ITEMS, null, toContentValues(fileItem));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void insertFileItem(FileItem fileItem) {
        insert(TABLE_FILE_ITEMS, fileItem);
    }

    /**
     * Rewrites every stored field of the row with the item's job id.
     */
    public void updateFileItem(FileItem fileItem) {
        // The where clause matches on job_id alone; every stored field, the job id included, is
        // taken from the item.
        mDatabaseHelper.getWritableDatabase().update(TABLE_FILE_ITEMS, toContentValues(fileItem),
                COLUMN_JOB_ID + " = ?", new String[]{fileItem.getJobID()});
    }

    /**
     * For rows without a job (job id " "), found by the filename they had before the rename.
     */
    public void updateFileItemWithoutJobId(FileItem fileItem, String filenameBeforeRename) {
        // The filename condition takes the old name because the new one is already in the item's
        // values.
        mDatabaseHelper.getWritableDatabase().update(TABLE_FILE_ITEMS, toContentValues(fileItem),
                COLUMN_JOB_ID + " = ? AND " + COLUMN_FILENAME + " = ?",
                new String[]{fileItem.getJobID(), filenameBeforeRename});
    }

    /**
     * Deletes the row of this item only, matched by job id and filename, so a row without a job
     * leaves the other rows without a job in place.
     */
    public void deleteFileItem(FileItem fileItem) {
        mDatabaseHelper.getWritableDatabase().delete(TABLE_FILE_ITEMS,
                COLUMN_JOB_ID + " = ? AND " + COLUMN_FILENAME + " = ?",
                new String[]{fileItem.getJobID(), fileItem.getFilename()});
    }

    /**
     * Unlike deleteFileItem, this matches on job id only, so every row with that id is removed.
     */
    public void deleteFileItemWithJobId(FileItem fileItem) {
        delete(TABLE_FILE_ITEMS, fileItem);
    }

    /**
     * Lists a file found in the documents folder as a finished item without a job, unless a row
     * with its path is listed already.
     */
    public void insertFile(File file, String operationRequest) {
        // Matched on the path stored as file_uri, which is the form this method and downloadFile
        // store for a finished file.
        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(TABLE_FILE_ITEMS, new String[]{COLUMN_JOB_ID},
                COLUMN_FILE_URI + " = ?", new String[]{file.getPath()}, null, null, null);
        boolean listed;
        try {
            // The cursor is closed before the insert, whether or not getCount throws.
            listed = cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
        if (listed)
            return;

        FileItem fileItem = new FileItem();
        // Status 4 is done; job id " " marks no job, so deleteFileItem and
        // updateFileItemWithoutJobId find this row by filename.
        fileItem.setFileStatus(4);
        fileItem.setJobID(" ");
        fileItem.setFilename(file.getName());
        fileItem.setFileUri(file.getPath());
        fileItem.setFileSize(Utils.getReadableSize(file.length()));
        // Takes the file's own time, not the creation time that FileItem defaults to, so a scanned
        // file sorts by when it was written: a file modified last week sorts below one converted
        // today.
        fileItem.setDateInMillis(file.lastModified());
        fileItem.setFileDate(DateFormat.getDateTimeInstance().format(new Date(file.lastModified())));
        // operationRequest is the conversion type the caller gives for the file, which
        // getOutputExtenstion later turns into its extension.
        fileItem.setConversionType(operationRequest);
        insertFileItem(fileItem);
    }

    // Uploading, processing and downloading lists, each keyed by job id

    public ArrayList<FileItem> loadFileItemsUploading() {
        return load(TABLE_UPLOADING);
    }

    public void insertFileItemUploading(FileItem fileItem) {
        insert(TABLE_UPLOADING, fileItem);
    }

    public void deleteFileItemUploading(FileItem fileItem) {
        // Removes every row of this queue with the item's job id; no other field is compared.
        delete(TABLE_UPLOADING, fileItem);
    }

    public ArrayList<FileItem> loadFileItemsProcessing() {
        return load(TABLE_PROCESSING);
    }

    public void insertFileItemProcessing(FileItem fileItem) {
        insert(TABLE_PROCESSING, fileItem);
    }

    public void deleteFileItemProcessing(FileItem fileItem) {
        delete(TABLE_PROCESSING, fileItem);
    }

    public ArrayList<FileItem> loadFileItemsDownloading() {
        return load(TABLE_DOWNLOADING);
    }

    public void insertFileItemDownloading(FileItem fileItem) {
        insert(TABLE_DOWNLOADING, fileItem);
    }

    public void deleteFileItemDownloading(FileItem fileItem) {
        delete(TABLE_DOWNLOADING, fileItem);
    }

    // Flags

    public boolean loadFileCanceled() {
        // Flags read false where no value was stored yet, except where a method's comment says
        // otherwise.
        return mPreferences.getBoolean(KEY_FILE_CANCELED, false);
    }

    public void storeFileCanceled(boolean fileCanceled) {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so a load right after sees the new value.
        mPreferences.edit().putBoolean(KEY_FILE_CANCELED, fileCanceled).apply();
    }

    public boolean loadFileInProcess() {
        return mPreferences.getBoolean(KEY_FILE_IN_PROCESS, false);
    }

    public void storeFileInProcess(boolean fileInProcess) {
        mPreferences.edit().putBoolean(KEY_FILE_IN_PROCESS, fileInProcess).apply();
    }

    /**
     * Nothing in this version stores a subscription, so this reads false until something does.
     */
    public boolean loadSubscribed() {
        return mPreferences.getBoolean(KEY_SUBSCRIBED, false);
    }

    public boolean areFastConversionsPurchased() {
        return mPreferences.getBoolean(KEY_FAST_CONVERSIONS, false);
    }

    public void storeFastConversionsPurchase(boolean purchased) {
        mPreferences.edit().putBoolean(KEY_FAST_CONVERSIONS, purchased).apply();
    }

    public boolean areAllConversionsPurchased() {
        return mPreferences.getBoolean(KEY_ALL_CONVERSIONS, false);
    }

    public void storeAllConversionsPurchase(boolean purchased) {
        mPreferences.edit().putBoolean(KEY_ALL_CONVERSIONS, purchased).apply();
    }

    public boolean isBusinesExtenstionShowed() {
        return mPreferences.getBoolean(KEY_BUSINESS_EXTENSION_SHOWED, false);
    }

    public void storeBusinessExtenstionShowed(boolean showed) {
        mPreferences.edit().putBoolean(KEY_BUSINESS_EXTENSION_SHOWED, showed).apply();
    }

    public boolean isFileOpened() {
        return mPreferences.getBoolean(KEY_FILE_OPENED, false);
    }

    public void storeFileOpened(boolean fileOpened) {
        mPreferences.edit().putBoolean(KEY_FILE_OPENED, fileOpened).apply();
    }

    /**
     * True until the documents folder has been scanned once.
     */
    public boolean loadGetFilesFromDirectory() {
        return mPreferences.getBoolean(KEY_GET_FILES_FROM_DIRECTORY, true);
    }

    public void storeGetFilesFromDirectory(boolean getFiles) {
        mPreferences.edit().putBoolean(KEY_GET_FILES_FROM_DIRECTORY, getFiles).apply();
    }

    public boolean loadNetworkNotificationShown() {
        return mPreferences.getBoolean(KEY_NETWORK_NOTIFICATION_SHOWN, false);
    }

    public void storeNetowrkNotificationShown(boolean shown) {
        mPreferences.edit().putBoolean(KEY_NETWORK_NOTIFICATION_SHOWN, shown).apply();
    }

    public boolean loadPlayServicesAvailable() {
        return mPreferences.getBoolean(KEY_PLAY_SERVICES_AVAILABLE, false);
    }

    public void storePlayServicesAvailable(boolean available) {
        mPreferences.edit().putBoolean(KEY_PLAY_SERVICES_AVAILABLE, available).apply();
    }

    public String loadReviewDescription() {
        // An empty string where no review was saved.
        return mPreferences.getString(KEY_REVIEW_DESCRIPTION, "");
    }

    public void storeReviewDescription(String description) {
        mPreferences.edit().putString(KEY_REVIEW_DESCRIPTION, description).apply();
    }

    public int loadReviewStars() {
        // 0 where no rating was stored.
        return mPreferences.getInt(KEY_REVIEW_STARS, 0);
    }

    public void storeReviewStars(int stars) {
        mPreferences.edit().putInt(KEY_REVIEW_STARS, stars).apply();
    }

    /**
     * True until the user rates the app or declines.
     */
    public boolean loadShowRateAppDialog() {
        return mPreferences.getBoolean(KEY_SHOW_RATE_APP_DIALOG, true);
    }

    public void storeShowRateAppDialog(boolean show) {
        mPreferences.edit().putBoolean(KEY_SHOW_RATE_APP_DIALOG, show).apply();
    }

    /**
     * The list is sorted by date until the user picks sorting by name.
     */
    public boolean loadSortByDate() {
        return mPreferences.getBoolean(KEY_SORT_BY_DATE, true);
    }

    public void storeSortByDate(boolean sortByDate) {
        mPreferences.edit().putBoolean(KEY_SORT_BY_DATE, sortByDate).apply();
    }

    // Table helpers

    private ArrayList<FileItem> load(String table) {
        ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
        // With null columns, selection and grouping this reads all columns of all rows, ordered by
        // _id, which AUTOINCREMENT makes the order of insertion.
        Cursor cursor = mDatabaseHelper.getReadableDatabase().query(table, null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                FileItem fileItem = new FileItem();
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
                // so these names must match the ones created in onCreate.
                fileItem.setFilename(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FILENAME)));
                fileItem.setFileUri(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_FILE_URI)));
                fileItem.setFileSize(cursor.getString(cursor.getColumnIndexOrThrow("file_size")));
                fileItem.setFileDate(cursor.getString(cursor.getColumnIndexOrThrow("file_date")));
                fileItem.setDateInMillis(cursor.getLong(cursor.getColumnIndexOrThrow("date_in_millis")));
                fileItem.setFileStatus(cursor.getInt(cursor.getColumnIndexOrThrow("file_status")));
                fileItem.setConversionStatus(cursor.getString(cursor.getColumnIndexOrThrow("conversion_status")));
                fileItem.setConversionType(cursor.getString(cursor.getColumnIndexOrThrow("conversion_type")));
                fileItem.setLocalConversionType(cursor.getString(cursor.getColumnIndexOrThrow("local_conversion_type")));
                fileItem.setJobID(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_JOB_ID)));
                fileItem.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow("mime_type")));
                fileItem.setInputExtension(cursor.getString(cursor.getColumnIndexOrThrow("input_extension")));
                fileItem.setUrl(cursor.getString(cursor.getColumnIndexOrThrow("url")));
                fileItem.setUploadStartedAt(cursor.getLong(cursor.getColumnIndexOrThrow("upload_started_at")));
                fileItem.setConversionStartedAt(cursor.getLong(cursor.getColumnIndexOrThrow("conversion_started_at")));
                fileItem.setDownloadStartedAt(cursor.getLong(cursor.getColumnIndexOrThrow("download_started_at")));
                // The holder is not restored, so the item keeps FileItem's default null holder.
                fileItems.add(fileItem);
            }
        } finally {
            cursor.close();
        }
        return fileItems;
    }

    private void insert(String table, FileItem fileItem) {
        mDatabaseHelper.getWritableDatabase().insert(table, null, toContentValues(fileItem));
    }

    private void delete(String table, FileItem fileItem) {
        mDatabaseHelper.getWritableDatabase().delete(table, COLUMN_JOB_ID + " = ?", new String[]{fileItem.getJobID()});
    }

    private static ContentValues toContentValues(FileItem fileItem) {
        // Every column but _id, which SQLite assigns; the view holder has no column.
        ContentValues values = new ContentValues();
        values.put(COLUMN_FILENAME, fileItem.getFilename());
        values.put(COLUMN_FILE_URI, fileItem.getFileUri());
        values.put("file_size", fileItem.getFileSize());
        values.put("file_date", fileItem.getFileDate());
        values.put("date_in_millis", fileItem.getDateInMillis());
        values.put("file_status", fileItem.getFileStatus());
        values.put("conversion_status", fileItem.getConversionStatus());
        values.put("conversion_type", fileItem.getConversionType());
        values.put("local_conversion_type", fileItem.getLocalConversionType());
        values.put(COLUMN_JOB_ID, fileItem.getJobID());
        values.put("mime_type", fileItem.getMimeType());
        values.put("input_extension", fileItem.getInputExtension());
        values.put("url", fileItem.getUrl());
        values.put("upload_started_at", fileItem.getUploadStartedAt());
        values.put("conversion_started_at", fileItem.getConversionStartedAt());
        values.put("download_started_at", fileItem.getDownloadStartedAt());
        return values;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // All four tables get one schema, so toContentValues and load work on any of them.
            for (String table : new String[]{TABLE_FILE_ITEMS, TABLE_UPLOADING, TABLE_PROCESSING, TABLE_DOWNLOADING}) {
                // onCreate runs only when the database file does not exist yet, so editing this
                // statement alters no existing install. AUTOINCREMENT keeps _id from reusing
                // numbers of deleted rows, so newer rows sort later.
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + COLUMN_FILENAME + " TEXT, " + COLUMN_FILE_URI + " TEXT, file_size TEXT, file_date TEXT, "
                        + "date_in_millis INTEGER, file_status INTEGER, conversion_status TEXT, conversion_type TEXT, "
                        + "local_conversion_type TEXT, " + COLUMN_JOB_ID + " TEXT, mime_type TEXT, input_extension TEXT, "
                        + "url TEXT, upload_started_at INTEGER, conversion_started_at INTEGER, download_started_at INTEGER)");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 1 exists.
        }
    }
}
