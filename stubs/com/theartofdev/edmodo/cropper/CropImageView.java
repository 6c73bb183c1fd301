// Stand-in for the Android Image Cropper library; see README.
package com.theartofdev.edmodo.cropper;

/**
 * Stands in for the Android Image Cropper's view (served on no registry here); only its
 * guidelines option is used, which CropImage's builder hands to CropImageActivity.
 */
public class CropImageView {

    public enum Guidelines {
        ON
    }
}
