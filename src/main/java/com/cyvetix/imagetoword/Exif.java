package com.cyvetix.imagetoword;

import android.support.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Reads the orientation tag of a JPEG held in memory.
 */
public class Exif {

    /**
     * The rotation in degrees (0, 90, 180 or 270) that the EXIF orientation asks for; 0 where the
     * image has no such tag or cannot be read.
     */
    public static int getOrientation(byte[] jpeg) {
        int orientation;
        try {
            orientation = new ExifInterface(new ByteArrayInputStream(jpeg))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return 0;
        }
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
