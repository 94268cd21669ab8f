/*
 * Draws a view into an RGB_565 bitmap and writes bitmaps as PNG files named by timestamp. An
 * out-of-memory failure during capture becomes an unchecked exception carrying a readable message.
 */
package me.calbevel.easymark.about;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import me.calbevel.easymark.R;

/**
 * 工具类，捕获View的快照
 */

public class ImageHelper {
    /**
     * Unchecked and private, so callers can only catch it as a RuntimeException.
     */
    private static class BitmapTooLargeException extends RuntimeException {
        private static final long serialVersionUID = -8311956953541061915L;

        BitmapTooLargeException(String err) {
            super(err);
        }
    }

    public static Bitmap captureView(View v) {
        try {
            // RGB_565 takes 2 bytes per pixel, so a 1080x5000 view needs about 10.8 MB.
            Bitmap srcBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);
            Canvas cas = new Canvas(srcBitmap);
            v.draw(cas);
            return srcBitmap;
        } catch (OutOfMemoryError e) {
            String tips = null;
            try {
                // Reading the resource string can itself fail, so a fixed English text serves as
                // the fallback.
                tips = v.getContext().getString(R.string.error_msg_image_too_big);
            } catch (Exception ex) {
                tips = "Image is too large to be generated. Please try to adjust the font";
            }
            throw new BitmapTooLargeException(tips);
        }
    }

    public static String saveBitmap(Bitmap bitmap, String dir) {
        String path;
        // 格式化时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US);
        // 目标目录
        File parent = new File(dir);

        if (!parent.isDirectory()) {
            try {
                parent.mkdir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Names have one-second resolution, so two saves into one directory within the same second
        // use the same path.
        String fileName = sdf.format(new Date());
        path = parent + "/" + fileName + ".png";
        try {
            FileOutputStream out = new FileOutputStream(path);
            // 写入文件，90%
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            out.flush();
            out.close();
            // After a successful write the bitmap is recycled and the caller must not use it
            // again. On an IOException the path is still returned.
            bitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return path;
    }
}
