/*
 * Opens the about, changelog and current-changelog dialogs on a SettingsActivity and checks that
 * their Markdown was rendered: no bold markers remain, and the first character carries a header's
 * RelativeSizeSpan. Rendering finishes off the main thread. Each check therefore goes through
 * rendered, which polls the dialog's message view until the loading text is gone.
 */
package me.calbevel.easymark.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import me.calbevel.easymark.R;
import me.calbevel.easymark.activity.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The about and changelog dialogs (AboutUtils, ChangelogHelper) render their raw Markdown. */
@RunWith(RobolectricTestRunner.class)
public class MarkdownDialogTest {

    @org.junit.Before
    public void enableClicks() {
        me.calbevel.easymark.ButterKnifeClicks.enable();
    }

    @Test
    public void aboutAndChangelogRenderTheirRawTexts() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        AboutUtils.showAbout(activity);
        CharSequence about = rendered(ShadowDialog.getLatestDialog());
        // the first start recorded one version
        assertTrue(about.toString(), about.toString().contains("You have run 1 versions of it."));
        assertFalse(about.toString().contains("**"));
        // The span on the first character gives the header's scale: 2.2 for the about text here,
        // 1.2 for the changelog below.
        assertEquals(2.2f, headerSize(about), 0.001f);

        ChangelogHelper.showChangelogDialog(activity);
        CharSequence changelog = rendered(ShadowDialog.getLatestDialog());
        assertTrue(changelog.toString().startsWith("Changelog"));
        assertEquals(1.2f, headerSize(changelog), 0.001f);
    }

    @Test
    public void currentChangelogLeadsToTheFullOne() throws Exception {
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ChangelogHelper.showCurrentChangelog(activity);
        AlertDialog current = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rendered(current).toString().startsWith("What's new in 1.0"));

        // The neutral button closes the current changelog and opens the full one; idling the main
        // looper lets both happen before the checks.
        current.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(current.isShowing());
        assertTrue(rendered(ShadowDialog.getLatestDialog()).toString().startsWith("Changelog"));
    }

    /** Waits for the rendering (on a computation thread) to replace the loading text. */
    private static CharSequence rendered(Dialog dialog) throws InterruptedException {
        TextView message = dialog.getWindow().findViewById(android.R.id.message);
        String loading = dialog.getContext().getString(R.string.str_loading);
        // Polls up to 200 times at 25 ms, about five seconds, idling the main looper each round so
        // the posted result can replace the loading text; on timeout it returns whatever is shown
        // and the caller's assertion fails.
        for (int i = 0; i < 200 && loading.contentEquals(message.getText()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return message.getText();
    }

    private static float headerSize(CharSequence text) {
        // Only spans covering the first character are read, and spans[0] assumes one exists, so
        // text without a leading header throws an index error here.
        RelativeSizeSpan[] spans = ((Spanned) text).getSpans(0, 1, RelativeSizeSpan.class);
        return spans[0].getSizeChange();
    }
}
