/*
 * Opens a new-note EditActivity through newCreateIntent, takes the snippet RecyclerView as the
 * last child of the markdowntollbar view, and taps its items by text and offset. The bar is loaded
 * from SnippetUtils.getSnippetsFile(), so each test first sets that file (deletes it, saves its
 * own list or writes raw JSON) and only then calls open(). The tests check the default file and
 * the undo/redo entries, then where an insert lands for each offset value, then that files of
 * other versions load as empty.
 */
package me.calbevel.easymark.snippet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.activity.EditActivity;
import me.calbevel.easymark.repository.RepositoryDbMigrator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The snippet bar above the editor and the offset rules of its inserts. */
@RunWith(RobolectricTestRunner.class)
public class SnippetUtilsTest {

    @org.junit.Before
    public void enableClicks() {
        me.calbevel.easymark.ButterKnifeClicks.enable();
    }

    /**
     * Set by open() and read by tap() and the tests; they always refer to the most recently opened
     * activity.
     */
    private EditActivity activity;
    private RecyclerView bar;
    private EditText body;

    private void open(String content) {
        activity = Robolectric.buildActivity(EditActivity.class, EditActivity.newCreateIntent(RuntimeEnvironment.getApplication(),
                RepositoryDbMigrator.getCurrentRepository().getRepoId(), "S", content, null)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        bar = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.markdowntollbar))
                .getChildAt(((ViewGroup) activity.findViewById(R.id.markdowntollbar)).getChildCount() - 1);
        // An exact 20000 px width lays the bar out wide enough for every item to get a view
        // holder. findViewHolderForAdapterPosition gives null for items that are not laid out.
        bar.measure(View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 20000, 100);
        // The document's edit text is focused, so snippet inserts go to its current selection.
        body = activity.getDocument().getEditText();
        body.requestFocus();
    }

    /**
     * Matches on text and offset together, since the same text can be listed with different
     * offsets. Clicks the first match and idles; fails the test if none matches.
     */
    private void tap(String text, int offset) {
        for (int i = 0; i < bar.getAdapter().getItemCount(); i++) {
            Snippet s = ((me.calbevel.easymark.widget.listItems.SnippetItem)
                    ((com.mikepenz.fastadapter.FastAdapter) bar.getAdapter()).getItem(i)).getSnippet();
            if (s.getText().equals(text) && s.getOffset() == offset) {
                bar.findViewHolderForAdapterPosition(i).itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no snippet " + text);
    }

    // job 14: defaults written plainly on first use; a tap inserts; [undo]/[redo]
    @Test
    public void snippetBarDefaultsInsertAndUndo() throws Exception {
        // With no snippets file, opening the editor writes the defaults, which is what the file
        // read below relies on.
        File file = SnippetUtils.getSnippetsFile();
        file.delete();
        open("");
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, saved.getInt("version"));
        assertEquals(SnippetUtils.loadSnippets().size(), bar.getAdapter().getItemCount());
        assertTrue(bar.getAdapter().getItemCount() > 10);

        // "****" with offset 2 on an empty caret gives "****" with the caret between the pairs, at
        // 2.
        tap("****", 2);
        assertEquals("****", body.getText().toString());
        assertEquals(2, body.getSelectionStart());
        // "[undo]" and "[redo]" are snippets whose text acts on the editor's history instead of
        // being inserted.
        tap("[undo]", 0);
        assertEquals("", body.getText().toString());
        tap("[redo]", 0);
        assertEquals("****", body.getText().toString());

        // a file written by the user is what the bar shows
        List<Snippet> own = new ArrayList<>();
        // A single saved snippet replaces the defaults, so the next opened bar has exactly one
        // item.
        own.add(new Snippet("x", "XY", 1));
        SnippetUtils.saveSnippets(own);
        open("");
        assertEquals(1, bar.getAdapter().getItemCount());
    }

    // offset -1: end of the caret's line; other negatives: at the selection end; a selection is
    // wrapped; a caret moves offset characters, capped at the text end
    @Test
    public void offsetRules() throws Exception {
        List<Snippet> list = new ArrayList<>();
        list.add(new Snippet("rule", "--", -1));
        list.add(new Snippet("none", "!", -2));
        list.add(new Snippet("bold", "****", 2));
        list.add(new Snippet("far", "ab", 9));
        SnippetUtils.saveSnippets(list);
        open("");
        body.setText("one\ntwo");
        body.setSelection(1);
        // The caret is at 1 on "one", and offset -1 inserts at that line's end, offset 3, giving
        // "one--\ntwo".
        tap("--", -1);
        assertEquals("one--\ntwo", body.getText().toString());

        // In "one--\ntwo" the range 6..8 covers "tw". Offset -2 inserts at the selection end, 8,
        // giving "one--\ntw!o".
        body.setSelection(6, 8);
        tap("!", -2);
        assertEquals("one--\ntw!o", body.getText().toString());

        body.setText("make bold here");
        // The range 5..9 covers "bold". Offset 2 splits "****" there, so the selection is wrapped
        // as "**bold**".
        body.setSelection(5, 9);
        tap("****", 2);
        assertEquals("make **bold** here", body.getText().toString());

        body.setText("x");
        body.setSelection(1);
        // Offset 9 is past the end of "ab", so the caret stops at the end of the text: 1 + 2 = 3.
        tap("ab", 9);
        assertEquals("xab", body.getText().toString());
        assertEquals(3, body.getSelectionStart());

        body.setText("last");
        // On a last line with no newline, offset -1 inserts at the end of the text.
        body.setSelection(4);
        tap("--", -1);
        assertEquals("last--", body.getText().toString());
    }

    // only version 1 files load; others give an empty bar
    @Test
    public void otherVersionsLoadEmpty() throws Exception {
        // The same shape at version 2 loads as an empty list, without any parse error.
        Files.write(SnippetUtils.getSnippetsFile().toPath(),
                "{\"version\":2,\"snippets\":[{\"name\":\"a\",\"text\":\"b\",\"offset\":0}]}".getBytes(StandardCharsets.UTF_8));
        assertTrue(SnippetUtils.loadSnippets().isEmpty());
    }
}
