// Stand-in for RxMarkdown's image loader interface (RxMarkdown is not served by Maven Central).
package com.yydcdut.rxmarkdown.loader;

import java.io.IOException;

/**
 * Loads the bytes of an image named in the Markdown text.
 */
public interface RxMDImageLoader {
    byte[] loadSync(String url) throws IOException;
}
