package com.cyvetix.imagetoword;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private AlertDialog mAlertRateDialog;
    private AlertDialog mAlertDialogConversionsInfo;

    private IabHelper mHelper;
    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener;

    // Uri on the storage for one file to conversion
    private Uri mUriForOneItem;
    private boolean mImageToPDFConversion;

    private ArrayList<FileItem> mFileItemsForUpload;

    private PersistantStorage mPersistantStorage;

    // Picks the conversion dialog for the given input extension, or starts the image to Word flow
    // when not all conversions are purchased.
    public void showConvertDialog(String inputFileExtension) {
        // Picks the conversion dialog for the given input extension, or starts the image to Word
        // flow when not all conversions are purchased.
        if (mPersistantStorage.areAllConversionsPurchased()) {
            // Compares against the lower-case and all upper-case spelling only, so a mixed-case
            // extension such as "Jpg" matches none of these branches.
            if (inputFileExtension.equals("jpg") || inputFileExtension.equals("jpg".toUpperCase()) ||
                    inputFileExtension.equals("png") || inputFileExtension.equals("png".toUpperCase()) ||
                    inputFileExtension.equals("jpeg") || inputFileExtension.equals("jpeg".toUpperCase()) ||
                    inputFileExtension.equals("gif") || inputFileExtension.equals("gif".toUpperCase()) ||
                    inputFileExtension.equals("tiff") || inputFileExtension.equals("tiff".toUpperCase()) ||
                    inputFileExtension.equals("tif") || inputFileExtension.equals("tif".toUpperCase())) {
                showImageConversionsDialog();
            } else if (inputFileExtension.equals("pdf") || inputFileExtension.equals("pdf".toUpperCase())) {
                showPDFtoConvertDialog();
            } else if (inputFileExtension.equals("pub") || inputFileExtension.equals("pub".toUpperCase())) {
                showPublisherConversionsDialog();
            } else if (inputFileExtension.equals("xps") || inputFileExtension.equals("xps".toUpperCase())) {
                showXPSConversionsDialog();
            } else if (isInputFileFormatSupported(inputFileExtension)) {
                showToPDFConvertDialog();
            }

        } else {
            // Without every conversion purchased, only image to Word is offered, so every queued
            // item is forced to that type before choosing between the paid and free flows.
            for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                mFileItemsForUpload.get(i).setConversionType("CC-IMG2DOC");
                mFileItemsForUpload.get(i).setLocalConversionType("IMAGE_TO_WORD");
            }
            if (mPersistantStorage.areFastConversionsPurchased()) {
                // Several files, or no single Uri, go straight to upload; only a single image with
                // a known Uri passes through the crop screen first.
                if (mFileItemsForUpload.size() > 1 || mUriForOneItem == null) {
                    startFileUpload();
                } else {
                    // Orientation stays 0 when the stream cannot be opened or read, so the cropper
                    // then starts unrotated instead of failing.
                    int orientation = 0;
                    InputStream inputStream = null;
                    try {
                        inputStream = getContentResolver().openInputStream(mUriForOneItem);
                        orientation = Exif.getOrientation(getBytes(inputStream));
                    } catch (FileNotFoundException fileNotFoundException) {
                        fileNotFoundException.printStackTrace();
                    } catch (IOException IOException) {
                        IOException.printStackTrace();
                    }

                    // Marks the crop result as an image to Word job, so the result handler can
                    // tell it apart from the image to PDF path, which sets this flag to true.
                    mImageToPDFConversion = false;
                    // Starts the crop screen with the EXIF rotation applied up front and JPEG
                    // output, so the cropped image comes back upright and in one fixed format
                    // whatever the input type was.
                    CropImage.activity(mUriForOneItem)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAllowCounterRotation(true)
                            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setInitialRotation(orientation)
                            .start(this);
                }

            } else {
                showFreeConversionsDialog();
            }
        }

    }

    /**
     * Image input offers PDF or Word output; the view ids reuse the pub names from the publisher
     * layout, but this dialog is inflated from the image layout.
     */
    public void showImageConversionsDialog() {

        LayoutInflater factory = LayoutInflater.from(this);
        final View dialogView1 = factory.inflate(R.layout.conversion_type_dialog_for_image, null);


        LinearLayout pub_to_pdf_button = (LinearLayout) dialogView1.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout pub_to_word_button = (LinearLayout) dialogView1.findViewById(R.id.pub_to_word_conversion);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView1)
                .create();
        dialog.show();


        pub_to_pdf_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    // "2PDF" is the server conversion code and "IMAGE_TO_PDF" the local label;
                    // both are set on every queued item so the whole batch converts the same way.
                    mFileItemsForUpload.get(i).setConversionType("2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType("IMAGE_TO_PDF");
                }
                // A batch of more than one file, or a missing single Uri, skips cropping and
                // uploads at once.
                if (mFileItemsForUpload.size() > 1 || mUriForOneItem == null) {
                    startFileUpload();
                } else {
                    int orientation = 0;
                    InputStream inputStream = null;
                    try {
                        inputStream = getContentResolver().openInputStream(mUriForOneItem);
                        orientation = Exif.getOrientation(getBytes(inputStream));
                    } catch (FileNotFoundException fileNotFoundException) {
                        fileNotFoundException.printStackTrace();
                    } catch (IOException IOException) {
                        IOException.printStackTrace();
                    }

                    // True tells the crop result handler that this single image is going to PDF
                    // and not to Word.
                    mImageToPDFConversion = true;
                    CropImage.activity(mUriForOneItem)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAllowCounterRotation(true)
                            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setInitialRotation(orientation)
                            .start(MainActivity.this);
                }
                // Dismissed after the upload or crop has been started, so the choice is not lost
                // if one of them fails to start.
                dialog.dismiss();

            }
        });

        pub_to_word_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    // Same codes as the image to Word path in showConvertDialog, so both routes
                    // produce identical items.
                    mFileItemsForUpload.get(i).setConversionType("CC-IMG2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("IMAGE_TO_WORD");
                }
                if (mFileItemsForUpload.size() > 1 || mUriForOneItem == null) {
                    startFileUpload();
                } else {
                    int orientation = 0;
                    InputStream inputStream = null;
                    try {
                        inputStream = getContentResolver().openInputStream(mUriForOneItem);
                        orientation = Exif.getOrientation(getBytes(inputStream));
                    } catch (FileNotFoundException fileNotFoundException) {
                        fileNotFoundException.printStackTrace();
                    } catch (IOException IOException) {
                        IOException.printStackTrace();
                    }
                    mImageToPDFConversion = false;
                    CropImage.activity(mUriForOneItem)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAllowCounterRotation(true)
                            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setInitialRotation(orientation)
                            .start(MainActivity.this);
                }

                dialog.dismiss();
            }
        });
    }

    public void showFreeConversionsDialog() {

        LayoutInflater factory = LayoutInflater.from(this);
        final View dialogView1 = factory.inflate(R.layout.free_conversion_layout2, null);

        LinearLayout fast_conversions_layout = (LinearLayout) dialogView1.findViewById(R.id.fast_conversions_layout);
        LinearLayout slow_conversions_layout = (LinearLayout) dialogView1.findViewById(R.id.slow_conversions_layout);
        TextView item_price_textview = (TextView) dialogView1.findViewById(R.id.item_price_textview);
        TextView item_free_textview = (TextView) dialogView1.findViewById(R.id.item_free_textview);

        // The price is shown only once it is known; until then the price and free labels keep the
        // visibility set in the layout.
        if (ConversionDataCenter.get(this).getFastConversionPrice() != null) {
            item_price_textview.setVisibility(View.VISIBLE);
            // The price string is shown in brackets, for example "(1,99)".
            item_price_textview.setText("(" + ConversionDataCenter.get(this).getFastConversionPrice() + ")");
            item_free_textview.setVisibility(View.VISIBLE);
        }
        mAlertDialogConversionsInfo = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setView(dialogView1)
                .create();
        mAlertDialogConversionsInfo.show();

        fast_conversions_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Purchase is only launched once billing setup has finished; otherwise setup
                    // is retried and the user is told the service is unavailable for now.
                    if (mHelper != null && mHelper.mSetupDone) {
                        // 202 is the request code that comes back with the purchase result, so it
                        // has to match whatever code the result handling checks for.
                        mHelper.launchPurchaseFlow(MainActivity.this, "com.cyvetix.imagetoword.lifetime",
                                202, mPurchaseFinishedListener, null);
                        Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                                .putCustomAttribute("Purchase", "Free dialog"));
                    } else {
                        // If mHelper is null this call throws, and the catch below turns that into
                        // the same unavailable toast.
                        mHelper.startSetup(mOnIabSetupFinishedListener);
                        Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e2) {
                    // in case that all in-app billing calls won't work we will see a toast
                    Toast.makeText(MainActivity.this, getString(R.string.service_unavailable), Toast.LENGTH_LONG).show();
                }
                // The dialog is dismissed on every path, including a failed billing call.
                mAlertDialogConversionsInfo.dismiss();
            }
        });

        slow_conversions_layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The free path crops a single known image first and otherwise uploads straight
                // away, the same split used for paid conversions.
                if (mUriForOneItem != null) {
                    int orientation = 0;
                    InputStream inputStream = null;
                    try {
                        inputStream = getContentResolver().openInputStream(mUriForOneItem);
                        orientation = Exif.getOrientation(getBytes(inputStream));
                    } catch (FileNotFoundException fileNotFoundException) {
                        fileNotFoundException.printStackTrace();
                    } catch (IOException IOException) {
                        IOException.printStackTrace();
                    }
                    // The free path always produces Word output, so the flag is reset to false
                    // before the crop result arrives.
                    mImageToPDFConversion = false;
                    CropImage.activity(mUriForOneItem)
                            .setGuidelines(CropImageView.Guidelines.ON)
                            .setAllowCounterRotation(true)
                            .setOutputCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setInitialRotation(orientation)
                            .start(MainActivity.this);
                    mAlertDialogConversionsInfo.dismiss();
                } else {
                    startFileUpload();
                    mAlertDialogConversionsInfo.dismiss();
                }
            }
        });

    }

    // Lets the user pick the target format for PDF input
    public void showPDFtoConvertDialog() {

        LayoutInflater factory = LayoutInflater.from(this);
        final View dialogView = factory.inflate(R.layout.conversion_type_dialog, null);

        LinearLayout wordConversionButton = (LinearLayout) dialogView.findViewById(R.id.word_conversion);
        LinearLayout excelConversionButton = (LinearLayout) dialogView.findViewById(R.id.excel_conversion);
        LinearLayout powerPointConversionButton = (LinearLayout) dialogView.findViewById(R.id.powerpoint_conversion);
        LinearLayout imageConversionButton = (LinearLayout) dialogView.findViewById(R.id.image_conversion);
        LinearLayout autoCADConversionButton = (LinearLayout) dialogView.findViewById(R.id.autocad_conversion);
        LinearLayout txtConversionButton = (LinearLayout) dialogView.findViewById(R.id.text_conversion);


        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        dialog.show();

        // Each button writes the same code as both the server and local type, then uploads the
        // whole list and refreshes the UI.
        wordConversionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Dismissing first keeps the dialog from taking a second tap while the upload
                // starts.
                dialog.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2DOC");
                }
                startFileUpload();
                dialog.dismiss();
                updateUI();
            }
        });


        excelConversionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2XLS");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2XLS");
                }
                startFileUpload();
                dialog.dismiss();
                updateUI();
            }
        });

        powerPointConversionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2PPTX");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2PPTX");
                }
                startFileUpload();
                dialog.dismiss();
                updateUI();
            }
        });

        imageConversionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2JPEG");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2JPEG");
                }
                startFileUpload();
                dialog.dismiss();
                updateUI();
            }
        });

        autoCADConversionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();

                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2DWG");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2DWG");
                }

                startFileUpload();
                dialog.dismiss();
                updateUI();
            }
        });

        txtConversionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("PDF2TXT");
                    mFileItemsForUpload.get(i).setLocalConversionType("PDF2TXT");
                }
                startFileUpload();
                dialog.dismiss();
                updateUI();
            }
        });

    }


    // All PUB files has the same conversion list: PUB -> DOC and PUB -> PDF
    public void showPublisherConversionsDialog() {

        LayoutInflater factory = LayoutInflater.from(this);
        final View dialogView1 = factory.inflate(R.layout.conversion_type_dialog_for_pub, null);


        LinearLayout pub_to_pdf_button = (LinearLayout) dialogView1.findViewById(R.id.pub_to_pdf_conversion);
        LinearLayout pub_to_word_button = (LinearLayout) dialogView1.findViewById(R.id.pub_to_word_conversion);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView1)
                .create();
        dialog.show();


        pub_to_pdf_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    // Server and local conversion types use the same code for PUB input.
                    mFileItemsForUpload.get(i).setConversionType("PUB2PDF");
                    mFileItemsForUpload.get(i).setLocalConversionType("PUB2PDF");
                    startFileUpload();
                    dialog.dismiss();
                    updateUI();
                }
            }
        });

        pub_to_word_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    // The server code carries the "CC-" prefix, like the image to Word code
                    // "CC-IMG2DOC".
                    mFileItemsForUpload.get(i).setConversionType("CC-PUB2DOC");
                    mFileItemsForUpload.get(i).setLocalConversionType("CC-PUB2DOC");
                    startFileUpload();
                    dialog.dismiss();
                    updateUI();
                }
            }
        });
    }

    public void showRateDialog() {
        // The stored flag becomes false once the user rates or declines, so the dialog is never
        // shown again after that; "remind me later" leaves it set.
        if (mPersistantStorage.loadShowRateAppDialog()) {

            LayoutInflater factory = LayoutInflater.from(this);
            final View dialogView = factory.inflate(R.layout.rate_us_layout2, null);

            LinearLayout remind_me_later = (LinearLayout) dialogView.findViewById(R.id.rate_remind_me_later);
            LinearLayout no_thanks = (LinearLayout) dialogView.findViewById(R.id.no_thanks);
            LinearLayout contact_support = (LinearLayout) dialogView.findViewById(R.id.contact_support_rate_dialog);
            LinearLayout rate_button = (LinearLayout) dialogView.findViewById(R.id.rate_able2doc);

            final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setView(dialogView).show();

            // Kept in a field so the open rate dialog can be reached outside this method.
            mAlertRateDialog = dialog;

            rate_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.cyvetix.imagetoword"));
                    // A chooser is used so the user can pick the store app or a browser for the
                    // same link.
                    Intent appropriateMarketIntent = Intent.createChooser(marketIntent, getString(R.string.complete_action_using));
                    PackageManager packageManager = getPackageManager();
                    // The chooser is only started when some activity can handle it; otherwise a
                    // toast is shown instead of a crash from startActivity.
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(appropriateMarketIntent, 0);
                    boolean resolved = activities.size() > 0;

                    if (resolved) {
                        startActivity(appropriateMarketIntent);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }

                    // Opening the store counts as rated even when no activity could open the link,
                    // so the prompt is not repeated.
                    mPersistantStorage.storeShowRateAppDialog(false);

                    Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                            .putCustomAttribute("Rate (UI)", "Successful download"));

                    dialog.dismiss();

                }
            });

            contact_support.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A mailto Uri with ACTION_SENDTO limits the choice to mail apps; the address
                    // is also put in EXTRA_EMAIL for apps that read only the extra.
                    Intent contactIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode("support@vendor.example")));
                    contactIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
                    contactIntent.putExtra(Intent.EXTRA_SUBJECT, "I need support for " + getString(R.string.app_name) + " on Android");

                    Intent appropriateContactIntent = Intent.createChooser(contactIntent, getString(R.string.contact_us_via));
                    PackageManager packageManager = getPackageManager();
                    List<ResolveInfo> activities = packageManager.queryIntentActivities(appropriateContactIntent, 0);
                    boolean resolved = activities.size() > 0;

                    if (resolved) {
                        startActivity(appropriateContactIntent);
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }
                    // Contacting support leaves the rate flag unchanged, so the prompt can show
                    // again later.
                    dialog.dismiss();
                }
            });

            no_thanks.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Declining turns the prompt off for good.
                    mPersistantStorage.storeShowRateAppDialog(false);
                    dialog.dismiss();
                }
            });

            remind_me_later.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only closes the dialog; the stored flag stays true, so the prompt returns on
                    // a later call.
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Dialog for inputs that can only be converted to PDF; the icon and title come from the first
     * queued item, so the list must not be empty here.
     */
    public void showToPDFConvertDialog() {

        LayoutInflater factory = LayoutInflater.from(this);
        final View dialogView = factory.inflate(R.layout.conversion_type_dialog_2pdf, null);

        LinearLayout wordConversionButton = (LinearLayout) dialogView.findViewById(R.id.word_conversion);
        ImageView input_conversion_icon = (ImageView) dialogView.findViewById(R.id.input_conversion_icon);
        ImageView check_icon = (ImageView) dialogView.findViewById(R.id.conversion_check_icon_2pdf);
        ImageView lock_icon = (ImageView) dialogView.findViewById(R.id.conversion_lock_icon_2pdf);
        TextView price = (TextView) dialogView.findViewById(R.id.conversion_price_text_2pdf);
        TextView conversion_type = (TextView) dialogView.findViewById(R.id.conversion_type_text);
        TextView conversion_type_subtitle = (TextView) dialogView.findViewById(R.id.conversion_type_subtitle);

        // Only the first item decides the icon and name, which assumes every queued file shares
        // the same input type.
        input_conversion_icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), Utils.getIconResourceIdFromInputExtension(mFileItemsForUpload.get(0))));
        conversion_type.setText(Utils.getConversionNameFromInputExtension(mFileItemsForUpload.get(0), this));

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .create();
        dialog.show();

        // Shown in the unlocked state, because this dialog is reached only when all conversions
        // are purchased.
        check_icon.setVisibility(View.VISIBLE);
        lock_icon.setVisibility(View.GONE);
        price.setVisibility(View.GONE);
        conversion_type_subtitle.setText(getString(R.string.unlocked_conversion));

        wordConversionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                for (int i = 0; i < mFileItemsForUpload.size(); i++) {
                    mFileItemsForUpload.get(i).setConversionType("2PDF");
                    // The local type is taken from the first item for every entry, matching the
                    // single-type assumption above.
                    mFileItemsForUpload.get(i).setLocalConversionType(Utils.getLocalConversionFromInputExtension(mFileItemsForUpload.get(0)));
                }
                startFileUpload();
                dialog.dismiss();
                updateUI();
            }
        });

    }
}
