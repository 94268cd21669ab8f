// Stand-in for ImagePicker's builder (com.nguyenhoanglam.imagepicker; not served by Maven Central).
package com.nguyenhoanglam.imagepicker.activity;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts {@link ImagePickerActivity} for a result. The result holds the picked images as a
 * parcelable list under "selectedImages".
 */
public class ImagePicker {
    static final String EXTRA_FOLDER_MODE = "folderMode";
    static final String EXTRA_FOLDER_TITLE = "folderTitle";
    static final String EXTRA_IMAGE_TITLE = "imageTitle";
    static final String EXTRA_MULTIPLE = "multiple";
    static final String EXTRA_SHOW_CAMERA = "showCamera";
    static final String EXTRA_CAMERA_ONLY = "cameraOnly";
    public static final String EXTRA_SELECTED_IMAGES = "selectedImages";

    private final Activity activity;
    private final Intent intent;

    private ImagePicker(Activity activity) {
        this.activity = activity;
        this.intent = new Intent(activity, ImagePickerActivity.class);
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    /** Images are grouped by folder first. */
    public ImagePicker folderMode(boolean folderMode) {
        // The picker screen never reads folder mode or folder title, so images always appear as
        // one flat list. The library shows a list of folders first when folder mode is on.
        intent.putExtra(EXTRA_FOLDER_MODE, folderMode);
        return this;
    }

    public ImagePicker folderTitle(String title) {
        intent.putExtra(EXTRA_FOLDER_TITLE, title);
        return this;
    }

    public ImagePicker imageTitle(String title) {
        intent.putExtra(EXTRA_IMAGE_TITLE, title);
        return this;
    }

    /** Several images can be picked. */
    public ImagePicker multipleMode() {
        intent.putExtra(EXTRA_MULTIPLE, true);
        return this;
    }

    public ImagePicker showCamera(boolean show) {
        intent.putExtra(EXTRA_SHOW_CAMERA, show);
        return this;
    }

    /** Only the camera is offered: the result is the one photo taken. */
    public ImagePicker cameraOnly(boolean cameraOnly) {
        intent.putExtra(EXTRA_CAMERA_ONLY, cameraOnly);
        return this;
    }

    public void start(int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
