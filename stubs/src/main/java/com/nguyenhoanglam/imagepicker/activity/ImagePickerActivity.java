// Stand-in for ImagePicker's picker screen (com.nguyenhoanglam.imagepicker; not served by Maven Central).
package com.nguyenhoanglam.imagepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nguyenhoanglam.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Lists the image files under the device's picture folders (Pictures, DCIM and the app's own
 * external pictures folder) with a check box each; "Done" returns the checked ones. The camera
 * is a device: its stand-in "takes" a photo by writing a small plain PNG into the pictures
 * folder and returns that.
 */
public class ImagePickerActivity extends Activity {

    private final List<Image> images = new ArrayList<>();
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra(ImagePicker.EXTRA_CAMERA_ONLY, false)) {
            finishWith(takePhoto());
            return;
        }
        String title = intent.getStringExtra(ImagePicker.EXTRA_IMAGE_TITLE);
        if (title != null) {
            setTitle(title);
        }
        boolean multiple = intent.getBooleanExtra(ImagePicker.EXTRA_MULTIPLE, false);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        listView = new ListView(this);
        listView.setChoiceMode(multiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        if (intent.getBooleanExtra(ImagePicker.EXTRA_SHOW_CAMERA, false)) {
            Button camera = new Button(this);
            camera.setText("Camera");
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWith(takePhoto());
                }
            });
            buttons.addView(camera);
        }
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Image> picked = new ArrayList<>();
                for (int i = 0; i < images.size(); i++) {
                    if (listView.isItemChecked(i)) {
                        picked.add(images.get(i));
                    }
                }
                finishWith(picked);
            }
        });
        buttons.addView(done);
        root.addView(buttons);
        setContentView(root);

        images.addAll(findImages());
        List<String> names = new ArrayList<>();
        for (Image image : images) {
            names.add(image.getName());
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        if (images.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No images");
            root.addView(empty, 0);
        }
    }

    private List<File> pictureFolders() {
        List<File> folders = new ArrayList<>();
        folders.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
        folders.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM));
        File own = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (own != null) {
            folders.add(own);
        }
        return folders;
    }

    /**
     * Images are found by walking these folders, down to four levels below each one, and matching
     * file extensions. The library queries the media store instead, so pictures stored elsewhere
     * on the device are not listed here.
     */
    private List<Image> findImages() {
        List<Image> found = new ArrayList<>();
        for (File folder : pictureFolders()) {
            collect(folder, found, 0);
        }
        // Newest first.
        Collections.sort(found, (a, b) -> Long.compare(b.getId(), a.getId()));
        return found;
    }

    private static void collect(File dir, List<Image> out, int depth) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null || depth > 4) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f, out, depth + 1);
            } else {
                String name = f.getName().toLowerCase(Locale.ROOT);
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                        || name.endsWith(".gif") || name.endsWith(".webp") || name.endsWith(".bmp")) {
                    // The id given to each Image is the file's modification time, not a media
                    // store id as in the library. Two files modified in the same millisecond
                    // therefore share one id, and the newest-first sort orders by this time.
                    out.add(new Image(f.lastModified(), f.getName(), f.getAbsolutePath()));
                }
            }
        }
    }

    /**
     * The camera stand-in: a 64x64 grey PNG in the pictures folder. An empty list when it can't be
     * written.
     */
    private ArrayList<Image> takePhoto() {
        ArrayList<Image> result = new ArrayList<>();
        File dir = pictureFolders().get(0);
        if (!dir.exists() && !dir.mkdirs()) {
            return result;
        }
        long now = System.currentTimeMillis();
        File file = new File(dir, "IMG_" + now + ".png");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return result;
        }
        result.add(new Image(now, file.getName(), file.getAbsolutePath()));
        return result;
    }

    private void finishWith(ArrayList<Image> picked) {
        Intent data = new Intent();
        data.putParcelableArrayListExtra(ImagePicker.EXTRA_SELECTED_IMAGES, picked);
        setResult(RESULT_OK, data);
        finish();
    }
}
