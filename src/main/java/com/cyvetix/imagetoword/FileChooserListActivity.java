/*
 * Scans external storage in the background for input files, lists them grouped under directory
 * header rows, and returns the user's pick to the caller through ConversionDataCenter before
 * finishing with RESULT_OK. onCreate starts GetFiles. GetFiles stores the arranged list in the
 * data center and copies it into searchedItems, then its onPostExecute points mFileChooserItems at
 * that list and calls updateUI, which builds the adapter and the tap and multi-select listeners.
 * Search runs SearchFiles over searchedItems and swaps its results into mFileChooserItems. Because
 * the adapter reads that field directly, notifyDataSetChanged is enough to redraw the list.
 */
package com.cyvetix.imagetoword;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;

public class FileChooserListActivity extends AppCompatActivity {


    /**
     * Rebuilt from scratch on every confirmed selection and handed to ConversionDataCenter, where
     * the caller picks it up after RESULT_OK.
     */
    private ArrayList<FileItem> mFileItemsForUpload;
    /**
     * The list currently on screen. It is replaced wholesale by search results or by the full
     * list, and the adapter reads this field rather than the list it was built with.
     */
    private ArrayList<FileChooserItem> mFileChooserItems;
    /**
     * Full unfiltered copy filled by GetFiles. SearchFiles only filters it, and closing search
     * restores it, so it must keep every scanned item.
     */
    private ArrayList<FileChooserItem> searchedItems = new ArrayList<FileChooserItem>();
    private FileChooserAdapter mFileChooserAdapter;
    private ListView mListView;
    private PersistantStorage mPersistantStorage;
    private LinearLayout mProgressBar;
    private LinearLayout mSearchBarLayout;
    private ImageView mSearchCloseIcon;
    private EditText mSearchEditText;
    private ImageView mSearchIcon;
    private TextView mToolbarTitle;
    private TextView mNoSupportedInputFilesFound;
    /**
     * Set when the search field takes focus and cleared once the keyboard is hidden, so
     * hideSoftKeyboard only runs while a focused view exists.
     */
    private boolean mSearchKeyboardUp;
    private static final String TAG = "ConversionApp";
    /**
     * Latest search text, written on the UI thread before each SearchFiles starts and read in its
     * doInBackground.
     */
    private String mEditTextQuery;
    /** The search field's watcher; a new search replaces it, so only one is attached. */
    private TextWatcher mSearchTextWatcher;


    /**
     * Hides the keyboard using the window token of the activity's focused view, so a view must
     * hold focus. Callers only invoke it while mSearchKeyboardUp is set.
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }


    /**
     * Builds a new adapter on each call. An empty list shows the no-files text instead of the
     * list. Multi-select is enabled only for subscribed or fully purchased users, while single-tap
     * selection is always attached.
     */
    private void updateUI() {

        mFileChooserAdapter = new FileChooserAdapter(mFileChooserItems);
        if (mFileChooserItems.size() >= 1 ) {
            mListView.setVisibility(View.VISIBLE);
            mNoSupportedInputFilesFound.setVisibility(View.GONE);
            mListView.setAdapter(mFileChooserAdapter);
            mListView.setDivider(null);
            mListView.setDividerHeight(0);

            // Without a subscription or full purchase the list stays in its default choice mode,
            // so only a single tap can pick a file.
            if (mPersistantStorage.loadSubscribed() || mPersistantStorage.areAllConversionsPurchased()){
                mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

                mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        boolean actionTaken = false;
                        switch (item.getItemId()) {

                            case R.id.action_mode_convert:

                                // Header rows can be checked too, so only checked file rows are
                                // copied, each into a fresh item.
                                ArrayList<FileChooserItem> selectedItems = new ArrayList<FileChooserItem>();

                                for (int i = 0; i < mFileChooserAdapter.getCount(); i++) {
                                    if (mListView.isItemChecked(i)) {
                                        // Make sure user isn't trying to upload a directory
                                        if (!mFileChooserAdapter.getItem(i).isShowAsDirectory() ) {

                                            FileChooserItem fileChooserItem = new FileChooserItem();
                                            Utils.copyFileChooserItem(mFileChooserAdapter.getItem(i), fileChooserItem);
                                            selectedItems.add(fileChooserItem);
                                        }
                                    }
                                }

                                // More than 100 files, for example 101, shows a toast and returns
                                // true without finishing, leaving the action mode open so the user
                                // can uncheck some.
                                if (selectedItems.size() > 100 ) {
                                    Toast.makeText(FileChooserListActivity.this, getString(R.string.one_hundred_files_max), Toast.LENGTH_LONG).show();
                                    actionTaken = true;
                                    break;

                                }

                                // Only headers checked: nothing goes to the data center, so the
                                // action mode stays open instead of returning RESULT_OK.
                                if (selectedItems.isEmpty()) {
                                    actionTaken = true;
                                    break;
                                }

                                // Every selected file must share the first one's extension. A pdf
                                // plus a docx shows a toast and returns before anything is
                                // uploaded. When the first extension is null the check is skipped.
                                if (selectedItems.size() > 0 && selectedItems.get(0).getInputExtension() != null) {
                                    String currentExtension = selectedItems.get(0).getInputExtension();
                                    for (int i = 1; i < selectedItems.size(); i++) {
                                        if (!currentExtension.equals(selectedItems.get(i).getInputExtension())) {
                                            Toast.makeText(FileChooserListActivity.this, getString(R.string.only_one_type), Toast.LENGTH_LONG).show();
                                            actionTaken = true;
                                            return actionTaken;
                                        }
                                    }
                                }

                                // Each item is marked status 1 and RUNNING and gets a new job id.
                                // Its path is the directory plus a separator plus the filename,
                                // and its extension is the text after the last dot
                                // ("scan.page.pdf" gives "pdf"). The size is read from disk at
                                // this moment.
                                mFileItemsForUpload = new ArrayList<FileItem>();
                                for (int i = 0; i < selectedItems.size(); i++) {
                                    String directoryPath = selectedItems.get(i).getDirectoryPath();
                                    FileItem fileItem = new FileItem();
                                    fileItem.setFilename(selectedItems.get(i).getFilename());
                                    fileItem.setFileStatus(1);
                                    fileItem.setConversionStatus("RUNNING");
                                    fileItem.setJobID(Utils.getExtendedJobID());
                                    fileItem.setFileUri(directoryPath + File.separator + selectedItems.get(i).getFilename());
                                    fileItem.setInputExtension(selectedItems.get(i).getFilename().substring(selectedItems.get(i).getFilename().lastIndexOf(".") + 1, selectedItems.get(i).getFilename().length()));
                                    long sizeOfFileInBytes = new File(fileItem.getFileUri()).length();
                                    fileItem.setFileSize(Utils.getReadableSize(sizeOfFileInBytes));
                                    mFileItemsForUpload.add(fileItem);
                                    ConversionDataCenter.get(FileChooserListActivity.this).setUploadFileItems(mFileItemsForUpload);
                                }

                                // The keyboard is closed while the search field still holds focus,
                                // before the activity goes away.
                                if (mSearchKeyboardUp) {
                                    hideSoftKeyboard(FileChooserListActivity.this);
                                    mSearchKeyboardUp = false;
                                }
                                // RESULT_OK tells the caller that the data center now holds the
                                // upload list.
                                setResult(Activity.RESULT_OK);
                                finish();
                                actionTaken = true;
                                break;

                            // Rows are cleared top to bottom. Clearing a header clears the files
                            // below it, and those rows come later in this loop anyway.
                            case R.id.action_mode_convert_deselect_all:

                                for (int i = 0; i < mFileChooserAdapter.getCount(); i++) {
                                    if (mListView.isItemChecked(i)) {
                                        mListView.setItemChecked(i, false);
                                    }

                                }
                                actionTaken = true;
                                break;

                        }
                        return actionTaken;
                    }
                    @Override
                    public void onDestroyActionMode(ActionMode mode) { }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        MenuInflater inflater = mode.getMenuInflater();
                        inflater.inflate(R.menu.menu_action_mode, menu);
                        // setStatusBarColor exists only from Lollipop, so older devices keep their
                        // status bar color.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
                        }
                        return true;
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // The menu inflated in onCreateActionMode never changes, so false reports
                        // that nothing was updated.
                        return false;
                    }

                    // Scans forward from a header and gives file rows its new state until the next
                    // header or the end of the list. With a header at 3, files at 4 and 5 and a
                    // header at 6, rows 4 and 5 get checked or cleared. This depends on each
                    // directory's files directly following its header.
                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                        // Checking a directory header checks every file listed under it
                        if (mFileChooserAdapter.getItem(position).isShowAsDirectory()) {

                            for (int i = position + 1; i < mFileChooserAdapter.getCount(); i++) {

                                if (!mFileChooserAdapter.getItem(i).isShowAsDirectory() ) {
                                    mListView.setItemChecked(i, checked);

                                }
                                else {
                                    break;
                                }
                            }

                        }
                    }
                });

            }

            // Header taps are ignored. A file tap builds a single FileItem the same way as the
            // multi-select path and finishes. While the modal action mode is open, the list
            // toggles checks on tap instead of calling this.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    if (!mFileChooserItems.get(position).isShowAsDirectory()) {
                        String directoryPath = mFileChooserItems.get(position).getDirectoryPath();
                        mFileChooserItems.get(position).getFilename().substring(0, mFileChooserItems.get(position).getFilename().lastIndexOf('.'));
                        // The result is set before finish so the caller receives RESULT_OK.
                        setResult(Activity.RESULT_OK);
                        FileItem fileItem = new FileItem();
                        fileItem.setFilename(mFileChooserItems.get(position).getFilename());
                        fileItem.setFileStatus(1);
                        fileItem.setConversionStatus("RUNNING");
                        fileItem.setJobID(Utils.getExtendedJobID());
                        fileItem.setFileUri(directoryPath + File.separator + mFileChooserItems.get(position).getFilename());
                        long sizeOfFileInBytes = new File(fileItem.getFileUri()).length();
                        fileItem.setFileSize(Utils.getReadableSize(sizeOfFileInBytes));
                        fileItem.setInputExtension(mFileChooserItems.get(position).getFilename().substring(mFileChooserItems.get(position).getFilename().lastIndexOf(".") + 1, mFileChooserItems.get(position).getFilename().length()));

                        mFileItemsForUpload = new ArrayList<FileItem>();
                        mFileItemsForUpload.add(fileItem);
                        ConversionDataCenter.get(FileChooserListActivity.this).setUploadFileItems(mFileItemsForUpload);

                        if (mSearchKeyboardUp) {
                            hideSoftKeyboard(FileChooserListActivity.this);
                            mSearchKeyboardUp = false;
                        }

                        finish();

                    }

                }

            });
        }
        else {
            // With zero items only the no-files text is visible.
            mListView.setVisibility(View.GONE);
            mNoSupportedInputFilesFound.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Count and items come from the activity's mFileChooserItems field, so reassigning that field
     * and calling notifyDataSetChanged changes the rows without a new adapter. Type 0 is a
     * directory header and type 1 is a file row.
     */
    private class FileChooserAdapter extends ArrayAdapter<FileChooserItem> {


        public FileChooserAdapter(ArrayList<FileChooserItem> items) {
            super(FileChooserListActivity.this, 0, items);
        }


        @Override
        public int getCount() {
            return mFileChooserItems.size();
        }

        @Override
        public FileChooserItem getItem(int position) {
            return mFileChooserItems.get(position);
        }

        /**
         * getViewTypeCount is not overridden, so a recycled row of either layout can arrive in
         * getView, which checks which layout it got.
         */
        @Override
        public int getItemViewType(int position) {

            if (mFileChooserItems.get(position).isShowAsDirectory()) {
                return 0;
            } else {
                return 1;
            }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A freshly inflated row matches its type, so only recycled rows can have the wrong
            // layout.
            View view = convertView;
            if (view == null) {

                if (getItemViewType(position) == 0) {

                    view = getLayoutInflater().inflate(R.layout.filechooser_directory_item, null);
                }
                else {

                    view = getLayoutInflater().inflate(R.layout.filechooser_item, null);
                }

            }

            // Only the header layout has directory_path, so its presence tells which layout the
            // row currently uses.
            TextView directoryPath = (TextView) view.findViewById(R.id.directory_path);
            if (directoryPath != null) {
                if (mFileChooserItems.get(position).isShowAsDirectory()) {
                    directoryPath.setText(mFileChooserItems.get(position).getDirectoryPath());
                }
                else {
                    // A recycled directory row is replaced by a file row
                    view = getLayoutInflater().inflate(R.layout.filechooser_item, null);
                    TextView filenameTextView = (TextView) view.findViewById(R.id.filename_textview);
                    TextView filesizeTextView = (TextView) view.findViewById(R.id.filesize_textview);
                    // The displayed name drops everything from the last dot, so "report.final.pdf"
                    // shows as "report.final". Names are expected to contain a dot.
                    filenameTextView.setText(mFileChooserItems.get(position).getFilename().substring(0, mFileChooserItems.get(position).getFilename().lastIndexOf('.')));
                    filesizeTextView.setText(mFileChooserItems.get(position).getSize());
                    ImageView fileIcon = (ImageView) view.findViewById(R.id.file_icon);
                    // The icon resource is looked up from the text after the last dot and decoded
                    // again on every bind.
                    fileIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), Utils.getIconResourceIdFromInputExtensionOnly(mFileChooserItems.get(position).getFilename().substring(mFileChooserItems.get(position).getFilename().lastIndexOf(".") + 1, mFileChooserItems.get(position).getFilename().length()))));

                }
            } else {

                // The row already uses the file layout, so it is filled in place.
                if (!mFileChooserItems.get(position).isShowAsDirectory()) {
                    TextView filenameTextView = (TextView) view.findViewById(R.id.filename_textview);
                    TextView filesizeTextView = (TextView) view.findViewById(R.id.filesize_textview);
                    filenameTextView.setText(mFileChooserItems.get(position).getFilename().substring(0, mFileChooserItems.get(position).getFilename().lastIndexOf('.')));
                    filesizeTextView.setText(mFileChooserItems.get(position).getSize());
                    ImageView fileIcon = (ImageView) view.findViewById(R.id.file_icon);
                    fileIcon.setImageBitmap(BitmapFactory.decodeResource(getResources(), Utils.getIconResourceIdFromInputExtensionOnly(mFileChooserItems.get(position).getFilename().substring(mFileChooserItems.get(position).getFilename().lastIndexOf(".") + 1, mFileChooserItems.get(position).getFilename().length()))));

                }
                else {
                    // A recycled file row cannot show a path, so a header layout is inflated in
                    // its place.
                    view = getLayoutInflater().inflate(R.layout.filechooser_directory_item, null);
                    TextView directoryPathTextView = (TextView) view.findViewById(R.id.directory_path);
                    directoryPathTextView.setText(mFileChooserItems.get(position).getDirectoryPath());
                }
            }
            return view;
        }
    }


    /**
     * A read-only mount still counts as readable, since the scan only reads files.
     */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }


    /**
     * Scans storage off the UI thread and leaves its results in ConversionDataCenter and
     * searchedItems for onPostExecute.
     */
    private class GetFiles extends AsyncTask<Void, Void, Void> {


        private boolean mExternalStorageReadable;


        @Override
        protected void onPreExecute() {
            // The spinner covers the scan while the list is hidden.
            mProgressBar.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... args) {


            ArrayList<FileChooserItem> tempItems = new ArrayList<FileChooserItem>();

            // When storage is not readable the data center and searchedItems are left as they
            // were.
            mExternalStorageReadable = isExternalStorageReadable();

            if (mExternalStorageReadable) {

                // Fully purchased users get every supported input type, while others get PDFs
                // only. Both helpers collect into tempItems.
                if (mPersistantStorage.areAllConversionsPurchased()) {
                    ConversionDataCenter.get(FileChooserListActivity.this).setFileChooserItems(Utils.findInputFiles(Environment.getExternalStorageDirectory(), tempItems));
                }
                else {
                    ConversionDataCenter.get(FileChooserListActivity.this).setFileChooserItems(Utils.findPDFs(Environment.getExternalStorageDirectory(), tempItems));
                }

                // The arranged order replaces what was just stored, and it is the order the list
                // shows and the header check propagation relies on.
                ConversionDataCenter.get(FileChooserListActivity.this).setFileChooserItems(Utils.arrangeFileChooserItems(tempItems));
                // Runs before onPostExecute, so searchedItems already holds the full copy when
                // search becomes available.
                Utils.copyFileItemArray(ConversionDataCenter.get(FileChooserListActivity.this).getFileChooserItems(), searchedItems);
            }


            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            mProgressBar.setVisibility(View.GONE);
            // The shown list is taken from the data center where doInBackground left it.
            mFileChooserItems = ConversionDataCenter.get(FileChooserListActivity.this).getFileChooserItems();

            if (mFileChooserItems != null && mFileChooserItems.size() > 0) {

                mSearchIcon.setVisibility(View.VISIBLE);
                // The search icon appears and works only once at least one file was found.
                mSearchIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mSearchBarLayout.setVisibility(View.VISIBLE);
                        mSearchEditText.setVisibility(View.VISIBLE);
                        mSearchEditText.requestFocus();
                        // Every text change starts a new SearchFiles with the current text.
                        mSearchEditText.removeTextChangedListener(mSearchTextWatcher);
                        mSearchTextWatcher = new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                mEditTextQuery = s.toString();
                                new SearchFiles().execute();
                            }
                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        };
                        mSearchEditText.addTextChangedListener(mSearchTextWatcher);
                        // A synthetic tap on the field makes it react as if touched, which brings
                        // up the keyboard.
                        simulateTouchEvent();
                        mSearchKeyboardUp = true;
                        mSearchCloseIcon.setVisibility(View.VISIBLE);
                        mToolbarTitle.setVisibility(View.GONE);
                        mSearchIcon.setVisibility(View.GONE);
                        mSearchCloseIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mSearchKeyboardUp) {
                                    hideSoftKeyboard(FileChooserListActivity.this);
                                    mSearchKeyboardUp = false;
                                }
                                mToolbarTitle.setVisibility(View.VISIBLE);
                                mSearchIcon.setVisibility(View.VISIBLE);
                                // Restores the full list. Clearing the text then fires the watcher
                                // with an empty query, and every name contains the empty string,
                                // so that search also matches everything.
                                mFileChooserItems = searchedItems;
                                mSearchEditText.setText("");
                                mSearchEditText.setVisibility(View.GONE);
                                mSearchCloseIcon.setVisibility(View.GONE);
                                mSearchBarLayout.setVisibility(View.GONE);
                                mFileChooserAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
                updateUI();
            }
            else {

                mNoSupportedInputFilesFound.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Case-insensitive substring match on filenames over the full copy. The query "Rep" matches
     * "annual_report.pdf". Matches are copied into a list owned by this task.
     */
    private class SearchFiles extends AsyncTask<Void, Void, Void> {

        /**
         * A fresh list per task, so each search starts empty.
         */
        ArrayList<FileChooserItem> searchedResults = new ArrayList<FileChooserItem>();

        @Override
        protected void onPreExecute() {
            mProgressBar.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... args) {

            for (int i = 0; i < searchedItems.size(); i++){
                if (searchedItems.get(i).getFilename().toLowerCase().contains(mEditTextQuery.toLowerCase())){

                    FileChooserItem fileChooserItem = new FileChooserItem();
                    Utils.copyFileChooserItem(searchedItems.get(i), fileChooserItem);
                    searchedResults.add(fileChooserItem);
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Results replace the shown list. When nothing matches, the no-files text appears and
            // the list stays hidden from onPreExecute.
            mProgressBar.setVisibility(View.INVISIBLE);
            mFileChooserItems = searchedResults;
            if (mFileChooserItems != null && mFileChooserItems.size() > 0) {
                mFileChooserAdapter.notifyDataSetChanged();
                mListView.setVisibility(View.VISIBLE);
                mNoSupportedInputFilesFound.setVisibility(View.GONE);
            }
            else {
                mNoSupportedInputFilesFound.setVisibility(View.VISIBLE);
            }

        }



    }


    /**
     * Views are looked up before GetFiles starts because its onPreExecute uses mProgressBar and
     * mListView. The toolbar shows an up arrow but no title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        Crashlytics.log("FileChooserListActivity onCreate()");
        setContentView(R.layout.activity_list_file_chooser);

        mPersistantStorage = new PersistantStorage(this);

        mProgressBar = (LinearLayout) findViewById(R.id.filechooser_progress_bar);
        mProgressBar.setVisibility(View.VISIBLE);
        mSearchBarLayout = (LinearLayout) findViewById(R.id.search_bar);
        mSearchIcon = (ImageView) findViewById(R.id.search_icon);
        mSearchCloseIcon = (ImageView) findViewById(R.id.search_bar_close_icon);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mSearchEditText = (EditText) findViewById(R.id.search_bar_edittext);
        mNoSupportedInputFilesFound = (TextView) findViewById(R.id.no_pdf_files_found);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        mListView = (ListView) findViewById(R.id.filechooser_activity_list_view);

        // Must run after the views above are assigned.
        new GetFiles().execute();


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the options menu stays empty.
        return true;
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow behaves like back. No result is set, so the caller gets the default
            // RESULT_CANCELED.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * While registered, it marks the ordered show-notification broadcast as canceled, so receivers
     * later in the order can see that this screen is visible.
     */
    private BroadcastReceiver mShouldShowNotificationBroadcastReceiver  =  new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            setResultCode(Activity.RESULT_CANCELED);
        }
    };


    @Override
    public void onStart(){
        super.onStart();
        IntentFilter showNotificationFilter = new IntentFilter("com.cyvetix.imagetoword.ACTION_SHOW_NOTIFICATION");
        // Only senders holding the PRIVATE permission reach the receiver. Registration in onStart
        // pairs with unregistration in onStop.
        registerReceiver(mShouldShowNotificationBroadcastReceiver, showNotificationFilter, "com.cyvetix.imagetoword.PRIVATE", null);

    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(mShouldShowNotificationBroadcastReceiver);
    }

    /**
     * Sends an ACTION_UP at (0, 0) to the search field, with its event time 100 ms after the down
     * time, standing in for a real tap.
     */
    public void simulateTouchEvent() {
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 100;
        int x = 0;
        int y = 0;
        int metaState = 0;
        MotionEvent motionEvent = MotionEvent.obtain(
                downTime,
                eventTime,
                MotionEvent.ACTION_UP,
                x,
                y,
                metaState
        );
        mSearchEditText.dispatchTouchEvent(motionEvent);
    }
}
