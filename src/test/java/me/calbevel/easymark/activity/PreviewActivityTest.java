/*
 * Checks how the preview screen renders pictures in a note. It writes a real 4×4 PNG into an
 * assets folder under a repository root and opens the preview with markdown that links that
 * picture and a missing one. It then uses the views and await helpers of EditActivityTest to wait
 * for the rendered text.
 */
package me.calbevel.easymark.activity;

import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.yydcdut.rxmarkdown.RxMDTextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The preview that the editor's Share, "Share as image" opens (EditActivityTest reaches it). */
@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    // a picture in the note's folder shows at the configured size; one that can't be loaded keeps its link text
    @Test
    public void showsTheNotesPictures() throws Exception {
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "repo");
        new File(root, "assets").mkdirs();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(root, "assets/pic.png"));
        PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, PreviewActivity.createIntent(RuntimeEnvironment.getApplication(),
                "T", "![pic.png](assets/pic.png)\n![gone](assets/gone.png)", root.getPath())).setup().get();
        TextView content = EditActivityTest.views(p.getWindow().getDecorView(), RxMDTextView.class).get(0);
        // Rendering finishes later, so the test polls until the text is a Spanned holding at least
        // one ImageSpan.
        EditActivityTest.await(() -> content.getText() instanceof Spanned
                && ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class).length > 0);
        ImageSpan[] pictures = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class);
        assertEquals(1, pictures.length);
        // The bitmap is 4 pixels wide, so a width of 100 shows the drawable was scaled to the
        // configured size.
        assertEquals(100, pictures[0].getDrawable().getBounds().width());
        // The missing picture yields no span, and its alt text gone stays as the last line.
        assertTrue(content.getText().toString().endsWith("\ngone"));
    }
}
