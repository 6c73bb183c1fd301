// Stand-in for the Android Image Cropper library; see README.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stands in for the Android Image Cropper's screen (served on no registry here). It decodes the
 * image at the source uri, turns it by the initial rotation and shows it; its one button writes
 * it in the output format to the app's cache and returns that file's uri with RESULT_OK. Any
 * failure returns CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE with the exception. The screen has no
 * crop window and no rotate buttons, so the guidelines and counter-rotation options that the
 * builder passes on change nothing here.
 */
public class CropImageActivity extends Activity {

    private Bitmap mBitmap;
    private Bitmap.CompressFormat mFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String format = intent.getStringExtra(CropImage.EXTRA_OUTPUT_FORMAT);
        mFormat = format != null ? Bitmap.CompressFormat.valueOf(format) : Bitmap.CompressFormat.JPEG;

        try {
            Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
            InputStream in = getContentResolver().openInputStream(source);
            Bitmap decoded;
            try {
                decoded = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
            if (decoded == null) {
                throw new IllegalArgumentException("Not an image: " + source);
            }
            Matrix matrix = new Matrix();
            matrix.postRotate(intent.getIntExtra(CropImage.EXTRA_INITIAL_ROTATION, 0));
            mBitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
        } catch (Exception e) {
            finishWithError(e);
            return;
        }

        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(mBitmap);
        Button button = new Button(this);
        button.setText("Save");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    private void save() {
        try {
            String extension = mFormat == Bitmap.CompressFormat.JPEG ? ".jpg" : "." + mFormat.name().toLowerCase();
            File file = File.createTempFile("cropped", extension, getCacheDir());
            OutputStream out = new FileOutputStream(file);
            try {
                if (!mBitmap.compress(mFormat, 90, out)) {
                    throw new IOException("Could not write " + file);
                }
            } finally {
                out.close();
            }
            Intent data = new Intent();
            data.putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file));
            setResult(RESULT_OK, data);
            finish();
        } catch (Exception e) {
            finishWithError(e);
        }
    }

    private void finishWithError(Exception e) {
        Intent data = new Intent();
        data.putExtra(CropImage.EXTRA_RESULT_ERROR, e);
        setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        finish();
    }
}
