/*
 * Exercises the snippet editor screen and its link to the markdown editor's toolbar. A test builds
 * SnippetActivity, fills the form's name, text and offset fields, and presses the create, save or
 * delete buttons through click, which idles the main looper after each press. It then checks
 * toasts, the stored list from SnippetUtils.loadSnippets and the on-screen RecyclerView. Snippets
 * persist across activities, so an EditActivity built afterwards shows the same list in its
 * toolbar. The other tests check row height, night-mode contrast, and the form's refusals and tip
 * dialogs.
 */
package me.calbevel.easymark.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mikepenz.fastadapter.FastAdapter;

import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.activity.EditActivity;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.snippet.Snippet;
import me.calbevel.easymark.snippet.SnippetUtils;
import me.calbevel.easymark.widget.listItems.SnippetItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SnippetActivityTest {

    @Before
    public void enableClicks() {
        me.calbevel.easymark.ButterKnifeClicks.enable();
    }

    @Test
    public void snippetsAreCreatedEditedAndDeletedAndTheEditorsBarShowsThem() {
        SnippetActivity activity = Robolectric.buildActivity(SnippetActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // The list starts with the built-in snippets, and their count is the base for later sizes
        // and positions, so a new snippet sits at position defaults.
        int defaults = list.getAdapter().getItemCount();
        assertTrue(defaults > 0);
        assertEquals(View.GONE, activity.findViewById(R.id.form).getVisibility());

        click(activity, R.id.create);
        ((EditText) activity.findViewById(R.id.name)).setText("Box");
        EditText text = activity.findViewById(R.id.text);
        text.setText("[[]]");
        // Placing the cursor at index 2, between the two bracket pairs of [[]], fills the offset
        // field with 2, so the offset follows the selection in the text.
        text.setSelection(2);
        assertEquals("2", ((EditText) activity.findViewById(R.id.offset)).getText().toString());
        click(activity, R.id.save);
        assertEquals(activity.getString(R.string.snippet_toast_saved), ShadowToast.getTextOfLatestToast());
        // A new snippet is appended, so it is the last one stored.
        Snippet stored = last(SnippetUtils.loadSnippets());
        assertEquals("Box", stored.getName());
        assertEquals("[[]]", stored.getText());
        assertEquals(2, stored.getOffset());

        // tap its row, rename it
        list.scrollToPosition(defaults);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(defaults).itemView.performClick();
        assertEquals("Box", ((EditText) activity.findViewById(R.id.name)).getText().toString());
        assertEquals("2", ((EditText) activity.findViewById(R.id.offset)).getText().toString());
        ((EditText) activity.findViewById(R.id.name)).setText("Frame");
        click(activity, R.id.save);
        // Saving the tapped snippet edits it in place: the count stays defaults + 1 and the last
        // entry is now named Frame.
        assertEquals(defaults + 1, SnippetUtils.loadSnippets().size());
        assertEquals("Frame", last(SnippetUtils.loadSnippets()).getName());

        EditActivity editor = Robolectric.buildActivity(EditActivity.class, EditActivity.newCreateIntent(
                RuntimeEnvironment.getApplication(), AppPreferences.getInboxRepoId(), "t", "", null)).setup().get();
        // The toolbar's adapter is found by searching the markdowntollbar view depth-first for its
        // first RecyclerView.
        FastAdapter<?> bar = (FastAdapter<?>) findRecycler(editor.findViewById(R.id.markdowntollbar)).getAdapter();
        assertEquals(defaults + 1, bar.getItemCount());
        assertEquals("Frame", ((SnippetItem) bar.getItem(defaults)).getSnippet().getName());

        // Delete acts on the snippet still loaded in the form, the renamed one; it brings both the
        // store and the list back to defaults and hides the form.
        click(activity, R.id.delete);
        assertEquals(activity.getString(R.string.snippet_toast_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals(defaults, SnippetUtils.loadSnippets().size());
        assertEquals(defaults, list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.form).getVisibility());
    }

    @Test
    public void rowsAreOneLineHighSoManyShowOnOneScreen() {
        SnippetActivity activity = Robolectric.buildActivity(SnippetActivity.class).setup().get();
        // The row is the third child the RecyclerView has laid out, and its height must equal its
        // text layout's height plus its compound padding.
        TextView row = (TextView) ((RecyclerView) activity.findViewById(R.id.list)).getChildAt(2);
        assertEquals("a row is as high as its line", row.getLayout().getHeight() + row.getCompoundPaddingTop() + row.getCompoundPaddingBottom(), row.getHeight());
    }

    @Test
    public void rowsReadOnThePageInNightMode() {
        // Night mode is set before the activity is built so that it takes effect, then reset at
        // once so later tests start in day mode.
        android.support.v7.app.AppCompatDelegate.setDefaultNightMode(android.support.v7.app.AppCompatDelegate.MODE_NIGHT_YES);
        SnippetActivity activity = Robolectric.buildActivity(SnippetActivity.class).setup().get();
        android.support.v7.app.AppCompatDelegate.setDefaultNightMode(android.support.v7.app.AppCompatDelegate.MODE_NIGHT_NO);
        View list = activity.findViewById(R.id.list);
        TextView row = (TextView) ((RecyclerView) list).getChildAt(2);
        float page = android.graphics.Color.luminance(((android.graphics.drawable.ColorDrawable) ((View) list.getParent()).getBackground()).getColor());
        // Luminance runs from 0 to 1, and the row text and the page behind the list must differ by
        // more than half; white text at 1.0 on a black page at 0.0 differs by 1.0.
        assertTrue(Math.abs(page - android.graphics.Color.luminance(row.getCurrentTextColor())) > 0.5f);
    }

    @Test
    public void saveRefusesAnEmptyNameAndABadOffsetAndTipsExplain() {
        SnippetActivity activity = Robolectric.buildActivity(SnippetActivity.class).setup().get();
        int count = SnippetUtils.loadSnippets().size();
        click(activity, R.id.create);
        // An empty form is refused on its name first, then a non-numeric offset is refused, and
        // neither attempt stores a snippet.
        click(activity, R.id.save);
        assertEquals(activity.getString(R.string.snippet_toast_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.name)).setText("x");
        ((EditText) activity.findViewById(R.id.offset)).setText("two");
        click(activity, R.id.save);
        assertEquals(activity.getString(R.string.snippet_toast_offset_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(count, SnippetUtils.loadSnippets().size());

        int[][] tips = {{R.id.tips_name, R.string.snippet_tips_name},
                {R.id.tips_offset, R.string.snippet_tips_offset}, {R.id.tips_text, R.string.snippet_tips_text}};
        for (int[] tip : tips) {
            // Each tip opens its own dialog whose message is the matching string, and that dialog
            // is closed before the next tip is tapped.
            click(activity, tip[0]);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(tip[1]),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            dialog.dismiss();
        }
    }

    private static void click(SnippetActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Snippet last(List<Snippet> snippets) {
        // Throws IndexOutOfBoundsException on an empty list; it is used here only after a save.
        return snippets.get(snippets.size() - 1);
    }

    private static RecyclerView findRecycler(View v) {
        // Searches depth-first in child order and returns null when no RecyclerView lies under v.
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = findRecycler(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
