package com.cyvetix.imagetoword;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
{
    private boolean mFileInProcess;
    private boolean mSubscribed;
    private boolean mCancelled;


    private ArrayList<FileItem> mFileItemsForUpload;

    private PersistantStorage mPersistantStorage;

    /**
     * Set by every row click handler before a dialog or action runs. The status 9 retry reads it
     * back instead of the captured position, so it must be assigned first.
     */
    private int mPosition;



    // Binds the converted file items to the rows of the list.
    private class FileItemAdapter extends RecyclerView.Adapter<RecyclerViewHolder>
    {
        /**
         * Only used for the count. Binding reads items from ConversionDataCenter, so both lists
         * must hold the same items in the same order or binding can read the wrong row or go out
         * of range.
         */
        private List<FileItem> mFileItems;


        public FileItemAdapter(List<FileItem> fileItems)
        {
            mFileItems = fileItems;
        }



        @Override
        public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {

            LayoutInflater layoutInflater = LayoutInflater.from(MainActivity.this);
            View view = layoutInflater.inflate(R.layout.recyclerview_item2, parent, false);
            RecyclerViewHolder holder = new RecyclerViewHolder(view);
            return holder;
        }

        @Override
        public int getItemCount()
        {
            return mFileItems.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerViewHolder holder, final int position)
        {

            // Odd and even rows get different backgrounds. Both branches set the colour because a
            // reused holder would otherwise keep the colour of its previous row.
            if (position % 2 == 1)
            {
                holder.mRelativeLayout.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.background_2));
            }
            else
            {
                holder.mRelativeLayout.setBackgroundColor(MainActivity.this.getResources().getColor(R.color.background_3));
            }

            // The row keeps a reference to its holder so other code can reach this row's widgets.
            // RecyclerView reuses holders, so the reference is only valid while this position
            // stays bound to this holder.
            ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).setmHolder(holder);

            // The name shown is the filename up to its last dot, so "scan.docx" displays as
            // "scan". A filename with no dot gives lastIndexOf -1 and substring throws
            // StringIndexOutOfBoundsException, so every stored filename must contain a dot.
            String displayedName = ConversionDataCenter.get(MainActivity.this).getFileItems().get(position)
                    .getFilename().substring(0,ConversionDataCenter.get(MainActivity.this).getFileItems().get(position)
                    .getFilename().lastIndexOf('.'));

            holder.mFileNameTextView.setText(displayedName);
            holder.mFileStatusTextView.setText(Utils.getStringStatus(ConversionDataCenter.get(MainActivity.this)
                    .getFileItems().get(position).getFileStatus(), MainActivity.this));


            // Status 4 shows a finished file. The status text is set three times here and the last
            // call wins, so the row displays the file size, not the date or the status string.
            if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus()
                    == 4)
            {
                holder.mFileStatusTextView.setText(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileDate());
                holder.mFileStatusTextView.setTextColor(MainActivity.this.getResources().getColor(R.color.gray_text));
                holder.mProgressBar.setVisibility(View.INVISIBLE);
                holder.mProgressBar2.setVisibility(View.INVISIBLE);
                holder.mProgressBarText.setVisibility(View.INVISIBLE);
                // This overwrites the date set a few lines above, so only the size stays visible.
                holder.mFileStatusTextView.setText(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileSize());
                holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(MainActivity.this.getResources(), Utils.
                        getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));
                holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                holder.mLinearLayoutDropDownMenu.setVisibility(View.VISIBLE);
                holder.mLinearLayoutDropDownMenu.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The position comes from the bind call, so it goes stale if items are
                        // inserted or removed without a rebind of this row.
                        mPosition = position;
                        holder.mDropDownMenuImageView.setVisibility(View.INVISIBLE);
                        holder.mDropDownImageClicked.setVisibility(View.VISIBLE);

                        // The 30 ms delay lets the pressed icon be drawn before the dialog opens.
                        // The runnable then restores the normal icon.
                        new Handler(MainActivity.this.getMainLooper()).postDelayed(new Runnable()
                        {
                            @Override
                            public void run() {
                                holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                                holder.mDropDownImageClicked.setVisibility(View.INVISIBLE);
                                showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));


                            }
                        }, 30);

                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        mPosition = position;
                        showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));


                        // Returning false leaves the long press unconsumed, so the framework's own
                        // long click handling still runs after the dialog is requested.
                        return false;
                    }
                });

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPosition = position;

                        MainActivity.this.closeFabAnimation();

                        Intent intent = new Intent();
                        // FLAG_ACTIVITY_NEW_TASK is added to the inner intent, not the chooser
                        // that is actually started.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        File file = new File(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileUri());


                        intent.setDataAndType(Uri.fromFile(file),
                                SoapHelper.getMimeType(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position)));


                        Intent chooser = Intent.createChooser(intent, MainActivity.this.getString(R.string.open_file));

                        // queryIntentActivities is run on the chooser. An empty result means no
                        // installed app can open this MIME type, and the toast below is shown
                        // instead.
                        boolean isIntentSafe = MainActivity.this.getPackageManager().queryIntentActivities(chooser, 0).size() > 0;

                        if(isIntentSafe)
                        {
                            // fileOpened is only called when fast conversions are purchased, and
                            // it runs before the viewer starts.
                            if(mPersistantStorage.areFastConversionsPurchased())
                            {
                                MainActivity.this.fileOpened();
                            }
                            // Request code 102 identifies this result in onActivityResult.
                            startActivityForResult(chooser, 102);
                        }
                        else
                        {
                            Toast.makeText(MainActivity.this, MainActivity.this.getString(R.string.no_app_installed),Toast.LENGTH_LONG).show();
                        }


                    }
                });

            }

            // Statuses 5 to 9 are error states, shown in red with every progress indicator hidden.
            // Only 8 and 9 get a retry button; the rest fall through to the last branch, which
            // hides it.
            if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus()
                    == 6
                    ||  ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus()
                    == 5
                    ||  ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus()
                    == 7
                    || ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus()
                    == 8 || ConversionDataCenter.get(MainActivity.this)
                    .getFileItems().get(position).getFileStatus() == 9)
            {
                holder.mFileStatusTextView.setText(Utils.getStringStatus(ConversionDataCenter.get(MainActivity.this)
                        .getFileItems().get(position).getFileStatus(), MainActivity.this));
                holder.mFileStatusTextView.setTextColor(MainActivity.this.getResources().getColor(R.color.red));
                holder.mProgressBar.setVisibility(View.INVISIBLE);
                holder.mProgressBar2.setVisibility(View.INVISIBLE);
                holder.mProgressBarText.setVisibility(View.INVISIBLE);

                // Status 8 retries an upload. A copy of the item is reset to status 1 ("RUNNING")
                // with a new job id and timestamp, queued as the only upload item, and the old
                // record is removed from both the stored list and the uploading list.
                if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus()
                        == 8)
                {
                    holder.mTryAgain.setVisibility(View.VISIBLE);

                    holder.mTryAgain.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            mPosition = position;
                            RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                            rotateAnimation.setDuration(300);
                            holder.mTryAgain.startAnimation(rotateAnimation);
                            FileItem fileItem = new FileItem();
                            // A copy is queued rather than the listed item itself, so the deletes
                            // below still act on the old stored record.
                            Utils.copyFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems().
                                    get(position),fileItem);
                            fileItem.setFileStatus(1);
                            fileItem.setConversionStatus("RUNNING");
                            fileItem.setDateInMillis(System.currentTimeMillis());
                            fileItem.setDateInMillis(System.currentTimeMillis());
                            fileItem.setJobID(Utils.getExtendedJobID());

                            Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                                    .putCustomAttribute("Try again (UI)", "List")
                                    .putCustomAttribute("Try again (Status)", "Upload failed"));


                            // A new list replaces any earlier upload queue, so this retry is the
                            // only pending upload.
                            mFileItemsForUpload = new ArrayList<>();
                            mFileItemsForUpload.add(fileItem);
                            ConversionDataCenter.get(MainActivity.this).setUploadFileItems(mFileItemsForUpload);
                            // Both deletes run before the delayed start, so the failed entry is
                            // gone from storage even if the upload never begins.
                            mPersistantStorage.deleteFileItem(ConversionDataCenter.get(MainActivity.this)
                                    .getFileItems().get(position));
                            mPersistantStorage.deleteFileItemUploading(ConversionDataCenter.get(MainActivity.this)
                                    .getFileItems().get(position));

                            // After 200 ms the upload starts directly for a stored subscriber.
                            // Otherwise it only starts when mSubscribed is false, a file is in
                            // process and it was not cancelled; any other combination opens the
                            // free conversions dialog.
                            new Handler(MainActivity.this.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run()
                                {
                                    if(mPersistantStorage.loadSubscribed())
                                    {
                                        startFileUpload();
                                    }
                                    else
                                    {
                                        // Both flags are reloaded from storage at run time because
                                        // another component may have changed them since the click.
                                        mCancelled = mPersistantStorage.loadFileCanceled();
                                        mFileInProcess = mPersistantStorage.loadFileInProcess();

                                        if (mSubscribed || !mFileInProcess || mCancelled)
                                        {
                                            showFreeConversionsDialog();
                                        } else

                                        {
                                            startFileUpload();
                                        }
                                    }
                                }
                            }, 200);


                        }
                    });

                    holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                    holder.mLinearLayoutDropDownMenu.setVisibility(View.VISIBLE);
                    holder.mLinearLayoutDropDownMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            mPosition = position;
                            holder.mDropDownMenuImageView.setVisibility(View.INVISIBLE);
                            holder.mDropDownImageClicked.setVisibility(View.VISIBLE);

                            new Handler(MainActivity.this.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                                    holder.mDropDownImageClicked.setVisibility(View.INVISIBLE);
                                    showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));


                                }
                            }, 30);


                        }
                    });

                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            mPosition = position;
                            showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));


                            return false;
                        }
                    });
                    holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(MainActivity.this.getResources(), Utils.
                            getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));
                }

                else if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus()
                        == 9)
                {
                    holder.mTryAgain.setVisibility(View.VISIBLE);
                    holder.mTryAgain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            mPosition = position;

                            RotateAnimation rotateAnimation = new RotateAnimation(0, 360,
                                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                            rotateAnimation.setDuration(300);
                            holder.mTryAgain.startAnimation(rotateAnimation);

                            FileItem fileItem = new FileItem();
                            // This reads mPosition, set a few lines above, rather than the
                            // captured position; both hold the same value at this point.
                            Utils.copyFileItem(ConversionDataCenter.get(MainActivity.this).getFileItems()
                                    .get(mPosition),fileItem);

                            fileItem.setFileStatus(3);
                            ConversionDataCenter.get(MainActivity.this).setSelectedFileItemForUpload(fileItem);

                            mPersistantStorage.deleteFileItem(ConversionDataCenter.get(MainActivity.this)
                                    .getFileItems().get(mPosition));
                            mPersistantStorage.deleteFileItemDownloading(ConversionDataCenter.get(MainActivity.this)
                                    .getFileItems().get(mPosition));
                            // The copy is inserted only after the old record is deleted, so
                            // storage never holds both at once.
                            mPersistantStorage.insertFileItem(fileItem);
                            mPersistantStorage.insertFileItemDownloading(fileItem);

                            Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                                    .putCustomAttribute("Try again (UI)", "List")
                                    .putCustomAttribute("Try again (Status)", "Download failed"));

                            // After 200 ms the download service is started and the list is
                            // refreshed.
                            new Handler(MainActivity.this.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                        MainActivity.this.startService(DownloadFileService.newIntent(MainActivity.this));
                                        MainActivity.this.updateUI();


                                }
                            }, 200);


                        }
                    });
                    holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                    holder.mLinearLayoutDropDownMenu.setVisibility(View.VISIBLE);
                    holder.mLinearLayoutDropDownMenu.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            mPosition = position;

                            holder.mDropDownMenuImageView.setVisibility(View.INVISIBLE);
                            holder.mDropDownImageClicked.setVisibility(View.VISIBLE);

                            new Handler(MainActivity.this.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                                    holder.mDropDownImageClicked.setVisibility(View.INVISIBLE);
                                    showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));


                                }
                            }, 30);

                        }
                    });

                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            mPosition = position;
                            showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));


                            return false;
                        }
                    });
                    holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(MainActivity.this.getResources(), Utils.
                            getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));
                }
                else
                {
                    // Clearing the listener matters because a reused holder could still carry a
                    // retry handler from an earlier failed row.
                    holder.mTryAgain.setVisibility(View.GONE);
                    holder.mTryAgain.setOnClickListener(null);
                    holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                    holder.mLinearLayoutDropDownMenu.setVisibility(View.VISIBLE);
                    holder.mLinearLayoutDropDownMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {

                            mPosition = position;


                            holder.mDropDownMenuImageView.setVisibility(View.INVISIBLE);
                            holder.mDropDownImageClicked.setVisibility(View.VISIBLE);

                            new Handler(MainActivity.this.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    holder.mDropDownMenuImageView.setVisibility(View.VISIBLE);
                                    holder.mDropDownImageClicked.setVisibility(View.INVISIBLE);
                                    showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));


                                }
                            }, 30);
                        }
                    });

                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v)
                        {
                            mPosition = position;
                            showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));


                            return false;
                        }
                    });
                    holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(MainActivity.this.getResources(), Utils.
                            getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));
                }
            }

            // Statuses 1, 2, 3 and 10 are in progress. The menu is hidden and the row gets no
            // click action, only the long press below.
            if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus()
                    == 1 || ConversionDataCenter.get(MainActivity.this)
                    .getFileItems().get(position).getFileStatus()==10 || ConversionDataCenter
                    .get(MainActivity.this).getFileItems().get(position).getFileStatus()
                    ==2 || ConversionDataCenter
                    .get(MainActivity.this).getFileItems().get(position).getFileStatus()==3)
            {
                holder.mFileStatusTextView.setText(Utils.getStringStatus(ConversionDataCenter.get(MainActivity.this)
                        .getFileItems().get(position).getFileStatus(), MainActivity.this));
                holder.mFileStatusTextView.setTextColor(MainActivity.this.getResources().getColor(R.color.gray_text));
                holder.mDropDownMenuImageView.setVisibility(View.INVISIBLE);
                holder.mLinearLayoutDropDownMenu.setVisibility(View.GONE);

                // Statuses 2 and 1 show the spinner. Status 10 shows the upload percent, and the
                // remaining status 3 shows the download percent.
                if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).
                        getFileStatus()==2)
                {
                    holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(MainActivity.this.getResources(), Utils.
                            getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    holder.mProgressBar2.setVisibility(View.INVISIBLE);
                    holder.mProgressBarText.setVisibility(View.INVISIBLE);



                }
                else if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus()
                        ==1)
                {
                    holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(MainActivity.this.getResources(), Utils.
                            getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    holder.mProgressBar2.setVisibility(View.INVISIBLE);
                    holder.mProgressBarText.setVisibility(View.INVISIBLE);



                }
                else if (ConversionDataCenter.get(MainActivity.this).getFileItems().get(position).getFileStatus()
                        ==10)
                {
                    holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(MainActivity.this.getResources(), Utils.
                            getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));
                    holder.mProgressBar.setVisibility(View.INVISIBLE);
                    holder.mProgressBar2.setVisibility(View.VISIBLE);
                    // The percent is one shared value from ConversionDataCenter, so every row at
                    // status 10 shows the same number. Text is the value plus " %", so 42 shows as
                    // "42 %".
                    holder.mProgressBar2.setProgress(ConversionDataCenter.get(MainActivity.this).getUploadPercent());
                    holder.mProgressBarText.setVisibility(View.VISIBLE);
                    holder.mProgressBarText.setText(ConversionDataCenter.get(MainActivity.this).getUploadPercent() + " %");

                }
                else
                {
                    holder.mImageView.setImageBitmap(BitmapFactory.decodeResource(MainActivity.this.getResources(), Utils.
                            getIconResourceId(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position), MainActivity.this)));
                    holder.mProgressBar.setVisibility(View.INVISIBLE);
                    holder.mProgressBar2.setVisibility(View.VISIBLE);
                    // Like the upload bar, the download percent is a single shared value, not
                    // tracked per row.
                    holder.mProgressBar2.setProgress(ConversionDataCenter.get(MainActivity.this).getDownloadPercent());
                    holder.mProgressBarText.setVisibility(View.VISIBLE);
                    holder.mProgressBarText.setText(ConversionDataCenter.get(MainActivity.this).getDownloadPercent() + " %");

                }

                // An in-progress row keeps any click listener left on a reused holder, because
                // only the long press listener is replaced here.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        mPosition = position;
                        showContextDialog(ConversionDataCenter.get(MainActivity.this).getFileItems().get(position));


                        return false;
                    }
                });

            }






        }
    }

    // Keeps the widgets of one list row.
    class RecyclerViewHolder extends RecyclerView.ViewHolder
    {
       private TextView mFileNameTextView;
       private TextView mFileStatusTextView;
       private ProgressBar mProgressBar;
       private ProgressBar mProgressBar2;
       private ImageView mImageView;
       private ImageView mTryAgain;
       private RelativeLayout mRelativeLayout;
       private ImageView mDropDownMenuImageView;
       private ImageView mDropDownImageClicked;
       private LinearLayout mLinearLayoutDropDownMenu;
       private TextView mProgressBarText;


        /**
         * Every widget is looked up once here, so the layout recyclerview_item2 must contain all
         * these ids with matching widget types, or the casts fail.
         */
        public RecyclerViewHolder(View itemView)
        {
            super(itemView);

            mFileNameTextView = (TextView)itemView.findViewById(R.id.filename_textview);
            mFileStatusTextView = (TextView)itemView.findViewById(R.id.file_status_textview);
            mProgressBar = (ProgressBar)itemView.findViewById(R.id.progress_bar3);
            mProgressBar2 = (ProgressBar)itemView.findViewById(R.id.progress_bar2);
            mImageView = (ImageView)itemView.findViewById(R.id.file_icon);
            mTryAgain = (ImageView)itemView.findViewById(R.id.try_again);
            mRelativeLayout = (RelativeLayout)itemView.findViewById(R.id.root_recycler_view);
            mDropDownMenuImageView = (ImageView)itemView.findViewById(R.id.drop_down_icon);
            mDropDownImageClicked = (ImageView)itemView.findViewById(R.id.clicked_drodown_menu);
            mLinearLayoutDropDownMenu = (LinearLayout)itemView.findViewById(R.id.drop_down_layout);
            mProgressBarText = (TextView)itemView.findViewById(R.id.progress_bar_text);


        }
    }
}
