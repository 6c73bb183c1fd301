/*
 * Plain data holder for one file-chooser entry: filename, input extension, directory path, date
 * and size, and whether to show it as a directory. Nothing is checked or derived, and every field
 * stays null or false until set.
 */
package com.cyvetix.imagetoword;

public class FileChooserItem {
    /**
     * Kept apart from mFilename, so the full path is up to whoever sets the two.
     */
    private String mDirectoryPath;
    private String mFileDate;
    private String mFilename;
    private String mInputExtension;
    /**
     * Date and size are kept as strings, so any formatting or parsing is done by the code that
     * sets or reads them.
     */
    private String mSize;
    /**
     * Decides how the entry is shown, apart from anything the path itself says.
     */
    private boolean mShowAsDirectory;

    public String getDirectoryPath() {
        return mDirectoryPath;
    }

    public String getFileDate() {
        return mFileDate;
    }

    public String getFilename() {
        return mFilename;
    }

    public String getInputExtension() {
        return mInputExtension;
    }

    public String getSize() {
        return mSize;
    }

    public boolean isShowAsDirectory() {
        return mShowAsDirectory;
    }

    public void setDirectoryPath(String directoryPath) {
        mDirectoryPath = directoryPath;
    }

    public void setFileDate(String fileDate) {
        mFileDate = fileDate;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public void setInputExtension(String inputExtension) {
        mInputExtension = inputExtension;
    }

    public void setShowAsDirectory(boolean showAsDirectory) {
        mShowAsDirectory = showAsDirectory;
    }

    public void setSize(String size) {
        mSize = size;
    }
}
