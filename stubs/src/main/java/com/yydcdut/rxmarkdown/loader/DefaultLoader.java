// Stand-in for RxMarkdown's default image loader (RxMarkdown is not served by Maven Central).
package com.yydcdut.rxmarkdown.loader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads images from files ("file://" or plain paths), the app's assets ("assets://") and http(s).
 */
public class DefaultLoader implements RxMDImageLoader {
    private final Context context;

    public DefaultLoader(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public byte[] loadSync(String url) throws IOException {
        InputStream in;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            in = new URL(url).openStream();
        } else if (url.startsWith("assets://")) {
            in = context.getAssets().open(url.substring("assets://".length()));
        } else {
            in = new FileInputStream(new File(url.startsWith("file://") ? url.substring(7) : url));
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
