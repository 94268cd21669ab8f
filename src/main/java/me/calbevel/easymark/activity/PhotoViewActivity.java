/*
 * Builds a single black, centred ImageView in code, fills it from the file path passed by start,
 * and finishes on any tap. Glide loads the file, shows the failure image if loading fails, and is
 * tied to this activity's lifecycle.
 */
package me.calbevel.easymark.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

import me.calbevel.easymark.R;

/**
 * Shows one image file full screen; a tap closes it.
 */
public class PhotoViewActivity extends AppCompatActivity {
    private static final String EXTRA_PATH = "photo_path";

    public static void start(Context context, File file) {
        Intent intent = new Intent(context, PhotoViewActivity.class);
        // A null file is sent as a null path, which onCreate turns into the failure image without
        // calling Glide.
        intent.putExtra(EXTRA_PATH, file == null ? null : file.getAbsolutePath());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setId(R.id.edit_imageView);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(imageView);
        String path = getIntent().getStringExtra(EXTRA_PATH);
        if (path == null) {
            imageView.setImageResource(R.mipmap.image_load_failed);
            return;
        }
        // fitCenter scales the decoded image to fit inside the view and keeps its aspect ratio.
        Glide.with(this).load(new File(path)).error(R.mipmap.image_load_failed).fitCenter().into(imageView);
    }
}
