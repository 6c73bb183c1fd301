package com.cyvetix.imagetoword;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {


    private ArrayList<FileItem> mFileItemsForUpload;
    private PersistantStorage mPersistantStorage;

    private LinearLayout mTapPlusLayout;


    /**
     * Opens a dialog for picking the output format of the XPS files in mFileItemsForUpload, then
     * hands those items to startFileUpload.
     */
    public void showXPSConversionsDialog () {
        View dialogWindowView = LayoutInflater.from(this).inflate(R.layout.conversion_type_dialog_for_xps, null);

        LinearLayout xpsToPdf = (LinearLayout) dialogWindowView.findViewById(R.id.xps_to_pdf_conversion);
        LinearLayout xpsToWord = (LinearLayout) dialogWindowView.findViewById(R.id.xps_to_word_conversion);

        LinearLayout xpsToExcel = (LinearLayout) dialogWindowView.findViewById(R.id.xps_to_excel_conversion);
        LinearLayout xpsToPowerpoint = (LinearLayout) dialogWindowView.findViewById(R.id.xps_to_powerpoint_conversion);


        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setView(dialogWindowView);
        final AlertDialog dialog = alertDialogBuilder.create();
        // Showing the dialog before the listeners are attached is fine, because no click can be
        // handled until this method returns on the UI thread.
        dialog.show();


        xpsToPdf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every item gets the same code, written to both the conversion type and the local
                // conversion type. If the list is empty, nothing is set, and the dialog stays
                // open.
                for (int i = 0;i < mFileItemsForUpload.size();i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2PDF");

                    startFileUpload();
                    dialog.dismiss();
                    updateUI();
                }
            }
        });

        xpsToWord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0;i < mFileItemsForUpload.size();i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2DOC");

                    startFileUpload();
                    dialog.dismiss();
                    updateUI();
                }
            }
        });

        xpsToExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0;i < mFileItemsForUpload.size();i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2XLS");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2XLS");

                    startFileUpload();
                    dialog.dismiss();
                    updateUI();
                }
            }
        });

        xpsToPowerpoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                for (int i = 0;i < mFileItemsForUpload.size();i++) {
                    mFileItemsForUpload.get(i).setConversionType("XPS2PPT");
                    mFileItemsForUpload.get(i).setLocalConversionType("XPS2PPT");

                    startFileUpload();
                    dialog.dismiss();
                    updateUI();
                }
            }
        });

    }


/*

******************** This section holds the code for uploading files ********************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************************

*/

    public void startFileUpload () {

        if (Utils.isNetworkAvailableAndConnected(getApplicationContext())) {

            if (mFileItemsForUpload != null) {

                // The canceled flag is cleared before the in-process flag is set, so that stored
                // state never shows a file as both canceled and in process.
                mPersistantStorage.storeFileCanceled(false);
                mPersistantStorage.storeFileInProcess(true);

                for (int i = 0;i < mFileItemsForUpload.size();i++){
                    // Each item goes into both the full list and the uploading list, in memory and
                    // in PersistantStorage, so the two stores stay in step.
                    ConversionDataCenter.get(this).getFileItems().add(mFileItemsForUpload.get(i));
                    ConversionDataCenter.get(this).getFileItemsUploading().add(mFileItemsForUpload.get(i));

                    mPersistantStorage.insertFileItem(mFileItemsForUpload.get(i));

                    mPersistantStorage.insertFileItemUploading(mFileItemsForUpload.get(i));
                }

                // The "tap plus" hint is hidden and the UI refreshed before the service starts, so
                // the new items show up right away.
                mTapPlusLayout.setVisibility(View.GONE);
                updateUI();

                startService(UploadFileService.newIntent(this));
            } else {
                Toast.makeText(this, getString(R.string.try_again), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        }

    }
}
