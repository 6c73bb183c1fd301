/*
 * Gathers the static helpers that the screens and services share. They map a file extension to a
 * type family and from that to an icon, a dialog title or a conversion label. They turn status
 * codes and purchase codes into display text, and they copy file items field by field. They also
 * find a free output name by checking both the documents folder and the items stored by
 * PersistantStorage. The file chooser calls findInputFiles or findPDFs to walk a folder tree into
 * a flat list, then arrangeFileChooserItems to group that list under folder headers. No state is
 * kept between calls apart from the two constant tables.
 */
package com.cyvetix.imagetoword;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers shared by the screens and services.
 */
public class Utils {
    /**
     * The extensions that MainActivity.isInputFileFormatSupported accepts.
     */
    private static final List<String> INPUT_EXTENSIONS = Arrays.asList("jpg", "jpeg", "gif", "png", "bmp", "tiff",
            "tif", "doc", "docx", "rtf", "txt", "log", "xls", "xlsx", "ppt", "pptx", "pps", "pdf", "odt", "ods",
            "odp", "xps", "mht", "mhtml", "pub");

    /**
     * Ordered smallest first. getReadableSize divides by 1024 once per step and stops at the last
     * entry, so anything from 1024 TB up stays in TB; for example, 2^50 bytes gives "1,024 TB".
     */
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static boolean isNetworkAvailableAndConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, so the null check must
        // come before isConnected. A network that exists but is still connecting also counts as
        // unavailable.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Oldest first: the list view stacks from the end, so the newest item shows on top.
     */
    public static void sortByDate(ArrayList<FileItem> fileItems) {
        // Collections.sort is stable, so items with equal dates keep their current order relative
        // to each other.
        Collections.sort(fileItems, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                // Long.compare is used rather than subtracting the two values, which could
                // overflow an int result for times far apart.
                return Long.compare(a.getDateInMillis(), b.getDateInMillis());
            }
        });
    }

    /**
     * Z to A: the list view stacks from the end, so A shows on top.
     */
    public static void sortByName(ArrayList<FileItem> fileItems) {
        Collections.sort(fileItems, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem a, FileItem b) {
                // Swapping a and b reverses the order, and case is ignored. For example, "apple",
                // "Banana", "cherry" sort to cherry, Banana, apple, and "b.pdf" and "B.pdf" tie
                // and keep their order.
                return b.getFilename().compareToIgnoreCase(a.getFilename());
            }
        });
    }

    /**
     * Maps a stored status code to its display text; 10 is the uploading state. A code with no
     * case, such as 0, gives an empty string rather than an error.
     */
    public static String getStringStatus(int fileStatus, Context context) {
        switch (fileStatus) {
            case 1:
                return context.getString(R.string.status_queued);
            case 10:
                return context.getString(R.string.status_uploading);
            case 2:
                return context.getString(R.string.status_converting);
            case 3:
                return context.getString(R.string.status_downloading);
            case 4:
                return context.getString(R.string.status_done);
            case 5:
                return context.getString(R.string.status_conversion_failed);
            case 6:
                return context.getString(R.string.status_file_moved_or_deleted);
            case 7:
                return context.getString(R.string.status_conversion_cancelled);
            case 8:
                return context.getString(R.string.status_upload_failed);
            case 9:
                return context.getString(R.string.status_download_failed);
            default:
                return "";
        }
    }

    /**
     * The icon of the item's output type.
     */
    public static int getIconResourceId(FileItem fileItem, Context context) {
        // The output extension arrives with its dot, for example ".docx". replace drops every dot,
        // so it reads "docx" and the Word icon is picked.
        return getIconResourceIdFromInputExtensionOnly(SoapHelper.getOutputExtenstion(fileItem).replace(".", ""));
    }

    public static int getIconResourceIdFromInputExtension(FileItem fileItem) {
        return getIconResourceIdFromInputExtensionOnly(fileItem.getInputExtension());
    }

    /**
     * The lookup goes through getTypeFamily, so case does not matter, and OTHER or any unknown
     * family falls to the generic icon.
     */
    public static int getIconResourceIdFromInputExtensionOnly(String extension) {
        switch (getTypeFamily(extension)) {
            case "IMAGE":
                return R.drawable.ic_type_image;
            case "WORD":
                return R.drawable.ic_type_word;
            case "EXCEL":
                return R.drawable.ic_type_excel;
            case "POWERPOINT":
                return R.drawable.ic_type_powerpoint;
            case "TEXT":
                return R.drawable.ic_type_text;
            case "PDF":
                return R.drawable.ic_type_pdf;
            case "XPS":
                return R.drawable.ic_type_xps;
            case "PUB":
                return R.drawable.ic_type_pub;
            case "WEB":
                return R.drawable.ic_type_web;
            case "AUTOCAD":
                return R.drawable.ic_type_autocad;
            case "ZIP":
                return R.drawable.ic_type_zip;
            default:
                return R.drawable.ic_type_other;
        }
    }

    /**
     * The title of the to-PDF dialog, e.g. "Word to PDF".
     */
    public static String getConversionNameFromInputExtension(FileItem fileItem, Context context) {
        String typeName;
        switch (getTypeFamily(fileItem.getInputExtension())) {
            case "IMAGE":
                typeName = context.getString(R.string.type_name_image);
                break;
            case "WORD":
                typeName = context.getString(R.string.type_name_word);
                break;
            case "EXCEL":
                typeName = context.getString(R.string.type_name_excel);
                break;
            case "POWERPOINT":
                typeName = context.getString(R.string.type_name_powerpoint);
                break;
            case "TEXT":
                typeName = context.getString(R.string.type_name_text);
                break;
            case "WEB":
                typeName = context.getString(R.string.type_name_web);
                break;
            default:
                // PDF, XPS, PUB, AUTOCAD, ZIP and OTHER have no type-name string, so the extension
                // itself is used upper-cased; for example, "xps" puts "XPS" in the title.
                typeName = fileItem.getInputExtension().toUpperCase();
                break;
        }
        // typeName fills the placeholder of the conversion_name_to_pdf format string.
        return context.getString(R.string.conversion_name_to_pdf, typeName);
    }

    /**
     * The local label of a to-PDF conversion, e.g. WORD_TO_PDF.
     */
    public static String getLocalConversionFromInputExtension(FileItem fileItem) {
        // "docx" gives WORD_TO_PDF, and an unknown "abc" gives OTHER_TO_PDF.
        return getTypeFamily(fileItem.getInputExtension()) + "_TO_PDF";
    }

    public static String getPurchaseToastTextFromSKU(String sku, Context context) {
        // A switch on a null sku throws NullPointerException. Any SKU other than the two listed
        // gives an empty string.
        switch (sku) {
            case "com.cyvetix.imagetoword.lifetime":
                return context.getString(R.string.purchase_thanks_fast_conversions);
            case "com.cyvetix.imagetoword.businessextension":
                return context.getString(R.string.purchase_thanks_all_conversions);
            default:
                return "";
        }
    }

    /**
     * Copies every stored field; the view holder is left out.
     */
    public static void copyFileItem(FileItem from, FileItem to) {
        to.setFilename(from.getFilename());
        to.setFileUri(from.getFileUri());
        to.setFileSize(from.getFileSize());
        to.setFileDate(from.getFileDate());
        to.setDateInMillis(from.getDateInMillis());
        to.setFileStatus(from.getFileStatus());
        to.setConversionStatus(from.getConversionStatus());
        to.setConversionType(from.getConversionType());
        to.setLocalConversionType(from.getLocalConversionType());
        to.setJobID(from.getJobID());
        to.setMimeType(from.getMimeType());
        to.setInputExtension(from.getInputExtension());
        to.setUrl(from.getUrl());
        to.setUploadStartedAt(from.getUploadStartedAt());
        to.setConversionStartedAt(from.getConversionStartedAt());
        to.setDownloadStartedAt(from.getDownloadStartedAt());
    }

    public static ArrayList<FileItem> copyFileItemArray(ArrayList<FileItem> fileItems) {
        // Each entry is a new FileItem filled by copyFileItem. Setting fields on a copy leaves the
        // original objects untouched, but the copies carry no view holder.
        ArrayList<FileItem> copies = new ArrayList<FileItem>();
        for (FileItem fileItem : fileItems) {
            FileItem copy = new FileItem();
            copyFileItem(fileItem, copy);
            copies.add(copy);
        }
        return copies;
    }

    /**
     * Makes to hold a copy of every item of from.
     */
    public static void copyFileItemArray(ArrayList<FileChooserItem> from, ArrayList<FileChooserItem> to) {
        // to is emptied first, so passing one list as both from and to leaves it empty.
        to.clear();
        for (FileChooserItem fileChooserItem : from) {
            FileChooserItem copy = new FileChooserItem();
            copyFileChooserItem(fileChooserItem, copy);
            to.add(copy);
        }
    }

    public static void copyFileChooserItem(FileChooserItem from, FileChooserItem to) {
        to.setDirectoryPath(from.getDirectoryPath());
        to.setFileDate(from.getFileDate());
        to.setFilename(from.getFilename());
        to.setInputExtension(from.getInputExtension());
        to.setShowAsDirectory(from.isShowAsDirectory());
        to.setSize(from.getSize());
    }

    public static FileItem findFileItemByJobIdInArray(String jobID, ArrayList<FileItem> fileItems) {
        for (FileItem fileItem : fileItems) {
            // equals is called on jobID, so jobID must not be null; items with a null job ID never
            // match. When two items share an ID, the first one in list order is returned.
            if (jobID.equals(fileItem.getJobID()))
                return fileItem;
        }
        return null;
    }

    public static boolean isFileItemInArray(ArrayList<FileItem> fileItems, FileItem fileItem) {
        // Membership is decided by job ID, not by identity, so a copy made by copyFileItem counts
        // as being in the list.
        return findFileItemByJobIdInArray(fileItem.getJobID(), fileItems) != null;
    }

    public static String getExtendedJobID() {
        // Joins a random UUID and the current time in milliseconds with a hyphen.
        return UUID.randomUUID().toString() + "-" + System.currentTimeMillis();
    }

    /**
     * E.g. 1536 gives "1.5 KB".
     */
    public static String getReadableSize(long bytes) {
        double size = bytes;
        int unit = 0;
        // For example, 5,000,000 bytes divides twice to about 4.768 and formats as "4.8 MB". Under
        // 1024, such as 512, it stays "512 B", and a negative count never enters the loop.
        while (size >= 1024 && unit < SIZE_UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return new DecimalFormat("#,##0.#").format(size) + " " + SIZE_UNITS[unit];
    }

    /**
     * The given name when it is free, else the first free one of "name (1).ext", "name (2).ext"
     * and so on. A name is taken by a file in the documents folder and by any stored item other
     * than fileItem (a row of the list, or one waiting for its download). Null when the documents
     * folder cannot be had.
     */
    public static String checkForNameCollision(String filename, FileItem fileItem, Context context) {
        File documentsDir = SoapHelper.getDocumentsStorageDir(context);
        // Returns before any name work, so callers must read null as "no documents folder", not as
        // a name.
        if (documentsDir == null)
            return null;

        String name = filename;
        String extension = "";
        // The name is split at its last dot and the extension keeps the dot; for example,
        // "a.b.docx" gives "a.b" and ".docx". A name without a dot gets the counter added at its
        // end.
        if (filename.lastIndexOf('.') != -1) {
            name = filename.substring(0, filename.lastIndexOf('.'));
            extension = filename.substring(filename.lastIndexOf('.'));
        }
        PersistantStorage persistantStorage = new PersistantStorage(context);
        ArrayList<FileItem> storedItems = persistantStorage.loadFileItems();
        // The rows of the list and the items waiting for their download are both checked. A name
        // held by an item whose file is not written yet therefore still counts as taken.
        storedItems.addAll(persistantStorage.loadFileItemsDownloading());
        String freeName = filename;
        // The given name is tried first, then the counter starts at 1. For example, with
        // "report.docx" and "report (1).docx" both on disk, the loop moves on to 2 and returns
        // "report (2).docx".
        for (int i = 1; new File(documentsDir, freeName).exists() || isNameHeldByOtherItem(freeName, fileItem, storedItems); i++) {
            freeName = name + " (" + i + ")" + extension;
        }
        return freeName;
    }

    private static boolean isNameHeldByOtherItem(String filename, FileItem fileItem, ArrayList<FileItem> storedItems) {
        for (FileItem storedItem : storedItems) {
            // The item being named is skipped by its job ID, so its own stored entry never blocks
            // its name. fileItem's job ID must not be null.
            if (filename.equals(storedItem.getFilename()) && !fileItem.getJobID().equals(storedItem.getJobID()))
                return true;
        }
        return false;
    }

    /**
     * Whether the name plus the item's output extension stands in the documents folder already.
     */
    public static boolean checkIfFilenameExists(String nameWithoutExtension, FileItem fileItem, Context context) {
        // The output extension is added here, so callers pass the bare name; for example, "report"
        // is checked as "report" plus the item's output extension.
        File documentsDir = SoapHelper.getDocumentsStorageDir(context);
        return documentsDir != null
                && new File(documentsDir, nameWithoutExtension + SoapHelper.getOutputExtenstion(fileItem)).exists();
    }

    /**
     * Marks each finished item (status 4) whose file is gone with status 6; true when any changed.
     */
    public static boolean checkForMovedRenamedDeletedFiles(ArrayList<FileItem> fileItems) {
        boolean changed = false;
        for (FileItem fileItem : fileItems) {
            // Items in any other status are left as they are, including those already at 6, so
            // repeated calls report each item's change only once.
            if (fileItem.getFileStatus() == 4 && !new File(fileItem.getFileUri()).exists()) {
                fileItem.setFileStatus(6);
                changed = true;
            }
        }
        return changed;
    }

    public static ArrayList<FileChooserItem> findPDFs(File dir, ArrayList<FileChooserItem> fileChooserItems) {
        // Runs the same walk as findInputFiles, limited to "pdf". The file's extension is
        // lowercased before matching, so "Scan.PDF" is found too.
        return findFiles(dir, fileChooserItems, Collections.singletonList("pdf"));
    }

    public static ArrayList<FileChooserItem> findInputFiles(File dir, ArrayList<FileChooserItem> fileChooserItems) {
        return findFiles(dir, fileChooserItems, INPUT_EXTENSIONS);
    }

    /**
     * Walks the tree under dir and adds each file whose extension is one of extensions.
     */
    private static ArrayList<FileChooserItem> findFiles(File dir, ArrayList<FileChooserItem> fileChooserItems, List<String> extensions) {
        File[] files = dir.listFiles();
        // listFiles gives null for a folder that cannot be read or for a path that is not a
        // folder. The list comes back unchanged, so the walk just skips that branch.
        if (files == null)
            return fileChooserItems;

        for (File file : files) {
            if (file.isDirectory()) {
                // The recursion fills the same list, so results arrive depth-first in listFiles
                // order, which is not sorted. The inner call's return value is not needed.
                findFiles(file, fileChooserItems, extensions);
            } else if (file.getName().lastIndexOf('.') != -1) {
                // A name without a dot is skipped. "notes." yields an empty extension that no list
                // holds, while ".pdf" yields "pdf" and is kept.
                String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1);
                if (extensions.contains(extension.toLowerCase())) {
                    FileChooserItem fileChooserItem = new FileChooserItem();
                    fileChooserItem.setFilename(file.getName());
                    fileChooserItem.setDirectoryPath(dir.getPath());
                    // The extension is stored with its case as found on disk; only the comparison
                    // is lowercased.
                    fileChooserItem.setInputExtension(extension);
                    fileChooserItem.setSize(getReadableSize(file.length()));
                    // The date text uses the device's default locale and time zone at the moment
                    // of the walk.
                    fileChooserItem.setFileDate(DateFormat.getDateTimeInstance().format(new Date(file.lastModified())));
                    fileChooserItems.add(fileChooserItem);
                }
            }
        }
        return fileChooserItems;
    }

    /**
     * Groups the files by folder: each folder comes as a header item, followed straight after by
     * its files, folders in the order they were first seen.
     */
    public static ArrayList<FileChooserItem> arrangeFileChooserItems(ArrayList<FileChooserItem> fileChooserItems) {
        // LinkedHashMap keeps folders in the order they first appear. For example, files from A,
        // B, A come out as header A, then A's two files, then header B and B's file.
        LinkedHashMap<String, ArrayList<FileChooserItem>> byDirectory = new LinkedHashMap<String, ArrayList<FileChooserItem>>();
        for (FileChooserItem fileChooserItem : fileChooserItems) {
            if (!byDirectory.containsKey(fileChooserItem.getDirectoryPath()))
                byDirectory.put(fileChooserItem.getDirectoryPath(), new ArrayList<FileChooserItem>());
            byDirectory.get(fileChooserItem.getDirectoryPath()).add(fileChooserItem);
        }

        ArrayList<FileChooserItem> arranged = new ArrayList<FileChooserItem>();
        for (Map.Entry<String, ArrayList<FileChooserItem>> entry : byDirectory.entrySet()) {
            FileChooserItem header = new FileChooserItem();
            header.setShowAsDirectory(true);
            header.setDirectoryPath(entry.getKey());
            // The chooser's search reads every item's filename; a header matches only an empty query
            header.setFilename("");
            arranged.add(header);
            arranged.addAll(entry.getValue());
        }
        return arranged;
    }

    /**
     * The type family of an extension, e.g. "docx" gives WORD; OTHER where none fits.
     */
    private static String getTypeFamily(String extension) {
        // extension must not be null, since toLowerCase is called on it. "dwg" and "zip" have
        // families here even though INPUT_EXTENSIONS accepts neither, so findInputFiles never
        // yields them.
        switch (extension.toLowerCase()) {
            case "jpg":
            case "jpeg":
            case "gif":
            case "png":
            case "bmp":
            case "tif":
            case "tiff":
                return "IMAGE";
            case "doc":
            case "docx":
            case "rtf":
            case "odt":
                return "WORD";
            case "xls":
            case "xlsx":
            case "ods":
                return "EXCEL";
            case "ppt":
            case "pptx":
            case "pps":
            case "odp":
                return "POWERPOINT";
            case "txt":
            case "log":
                return "TEXT";
            case "pdf":
                return "PDF";
            case "xps":
                return "XPS";
            case "pub":
                return "PUB";
            case "mht":
            case "mhtml":
                return "WEB";
            case "dwg":
                return "AUTOCAD";
            case "zip":
                return "ZIP";
            default:
                return "OTHER";
        }
    }
}
