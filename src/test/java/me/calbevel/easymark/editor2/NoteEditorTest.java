/*
 * Drives a real EditActivity under Robolectric. open() saves a note with the given content into
 * the current repository and builds the activity on it. Each test then works on the
 * EditorContainer, whose children are text blocks and file blocks. Typing, key events and touches
 * go straight to views. Every helper idles the main looper afterwards, so work the editor posts
 * (span rendering, block merges, focus moves, history recording) has run before the next
 * assertion.
 */
package me.calbevel.easymark.editor2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import me.calbevel.easymark.R;
import me.calbevel.easymark.activity.EditActivity;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.widget.editor.BaseFileLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The editor widget's blocks, undo, search and drag, inside EditActivity. */
@RunWith(RobolectricTestRunner.class)
public class NoteEditorTest {

    /**
     * Runs before each test, so whatever it enables is in place before open() builds any activity.
     */
    @org.junit.Before
    public void enableClicks() {
        me.calbevel.easymark.ButterKnifeClicks.enable();
    }

    /**
     * Runs every task queued on the main looper. Without it, work the editor posts after a change
     * would not have happened yet when the test checks views or text.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Makes sure an a.txt exists in the cache dir and rewrites each literal "(a.txt)" in content
     * to that file's absolute path, so a link such as [a](a.txt) points at a real file and shows
     * as a file block. It then saves the note, titled "N", in the current repository and opens
     * EditActivity on its note and repo ids. For example, "top\n[a](a.txt)\nbottom" gives three
     * children: text, file, text.
     */
    private EditActivity open(String content) throws Exception {
        Repository repo = RepositoryDbMigrator.getCurrentRepository();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // createNewFile leaves an existing file alone and returns false, so repeated opens in one
        // run reuse the same file.
        new File(dir, "a.txt").createNewFile();
        content = content.replace("(a.txt)", "(" + new File(dir, "a.txt").getAbsolutePath() + ")");
        NoteEntry note = repo.createNote();
        note.save("N", content, System.currentTimeMillis(), new ArrayList<String>());
        EditActivity a = Robolectric.buildActivity(EditActivity.class,
                EditActivity.newEditIntent(RuntimeEnvironment.getApplication(), note.getId(), repo.getRepoId(), null)).setup().get();
        idle();
        return a;
    }

    private EditorContainer body(EditActivity a) {
        return a.findViewById(R.id.viewid_editor);
    }

    /**
     * Puts the caret first, then inserts straight into the Editable without an input method; text
     * watchers on the view still see the change.
     */
    private static void type(EditText t, int at, String s) {
        t.requestFocus();
        t.setSelection(at);
        t.getText().insert(at, s);
        idle();
    }

    /**
     * A DEL down/up pair with the caret at 0 is a backspace at the very start of the block, the
     * case the editor treats as a request to merge with the block above.
     */
    private static void backspace(EditText t) {
        t.requestFocus();
        t.setSelection(0);
        t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        idle();
    }

    // job 5: live rendering, auto-indent, URL action mode, backspace merging blocks
    @Test
    public void blocksRenderIndentLinksAndMerge() throws Exception {
        // "intro" has length 5, so the first typing at offset 5 appends to it.
        EditActivity a = open("intro");
        assertEquals("N", ((EditText) a.findViewById(R.id.note_title)).getText().toString());
        EditText body = (EditText) body(a).getChildAt(0);
        type(body, 5, "\n# Head **bold**");
        // The heading yields a RelativeSizeSpan and the bold run a StyleSpan, both applied live
        // while typing.
        assertTrue(body.getText().getSpans(0, body.length(), RelativeSizeSpan.class).length > 0);
        assertTrue(body.getText().getSpans(0, body.length(), StyleSpan.class).length > 0);

        // With auto-indent on, Enter after a line that starts with two spaces gives the new line
        // the same two spaces, so the text ends "\n  item\n  ".
        AppPreferences.setAutoIndent(true);
        type(body, body.length(), "\n  item");
        type(body, body.length(), "\n");
        assertTrue(body.getText().toString().endsWith("\n  item\n  "));

        body.setText("see http://example.com/x now");
        idle();
        AutoLinkEditText link = (AutoLinkEditText) body;
        link.requestFocus();
        // Offset 8 falls inside the URL, which starts at offset 4, so a caret there opens the link
        // action mode and linkState holds that URL.
        link.setSelection(8);
        idle();
        assertNotNull(link.actionMode);
        assertEquals("http://example.com/x", link.linkState.getUrl());
        // The menu items are fired through the callback directly: copy puts the URL on the
        // clipboard, and open starts an ACTION_VIEW intent with the URL as data.
        link.linkState.onActionItemClicked(link.actionMode, link.actionMode.getMenu().findItem(R.id.copy));
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://example.com/x", cm.getPrimaryClip().getItemAt(0).getText().toString());
        link.linkState.onActionItemClicked(link.actionMode, link.actionMode.getMenu().findItem(R.id.open));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/x", view.getDataString());

        // backspace at the start of a block below an asset only moves focus to the asset
        EditActivity b = open("top\n[a](a.txt)\nbottom");
        EditorContainer c = body(b);
        assertEquals(3, c.getChildCount());
        EditText bottom = (EditText) c.getChildAt(2);
        // The block count and the bottom text are unchanged, so backspace below a file block does
        // not merge anything.
        backspace(bottom);
        assertEquals(3, c.getChildCount());
        assertEquals("bottom", bottom.getText().toString());
        // after removing the asset, backspace joins the two texts
        c.getChildAt(1).performLongClick();
        idle();
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 1, 1);
        // Idles for a simulated second, so delayed posts from the removal also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Removing the file block may leave two text blocks or merge them at once. The test
        // backspaces only in the first case, and the regex accepts the join with or without the
        // newline between the texts.
        if (c.getChildCount() == 2) {
            backspace((EditText) c.getChildAt(1));
        }
        assertEquals(1, c.getChildCount());
        assertTrue(((EditText) c.getChildAt(0)).getText().toString().matches("top\n?bottom"));
    }

    // undo/redo replay inserts and deletes at editor-wide offsets; a new edit drops the redo history
    @Test
    public void undoRedoOffsets() throws Exception {
        // The file block comes first, so the text block at index 1 starts after the asset line in
        // the editor-wide text. History offsets have to be mapped back into this block when undo
        // and redo replay them.
        EditActivity a = open("[a](a.txt)\nxy");
        EditText text = (EditText) body(a).getChildAt(1);
        me.calbevel.easymark.editor.undo.UndoManager history =
                ((me.calbevel.easymark.editor.NoteEditPresenter) a.getPresenter()).getHistory();
        // "xy" becomes "xABy" after the insert at 1, then "ABy" after deleting offset 0. The first
        // undo restores the "x", the second removes "AB", and canUndo is then false, so opening
        // the note recorded nothing undoable.
        type(text, 1, "AB");
        text.getText().delete(0, 1);
        idle();
        assertEquals("ABy", text.getText().toString());
        history.undo();
        assertEquals("xABy", text.getText().toString());
        history.undo();
        assertEquals("xy", text.getText().toString());
        assertFalse(history.canUndo());
        history.redo();
        assertEquals("xABy", text.getText().toString());
        // Typing "Z" at 0 gives "ZxABy" and empties the redo stack; the undo that follows removes
        // only the "Z".
        type(text, 0, "Z");
        assertFalse(history.canRedo());
        history.undo();
        assertEquals("xABy", text.getText().toString());
    }

    // search counts overlapping, case-insensitive hits across blocks and wraps in both directions
    @Test
    public void searchHitCounts() throws Exception {
        // "AA" is matched case-insensitively and overlapping: "aAa" has hits at 0 and 1, "xaa" one
        // at 1, and the file block between them has none, for 3 in all. Before any move the
        // position is just the count "3".
        EditActivity a = open("aAa\n[a](a.txt)\nxaa");
        EditorView e = a.getDocument();
        e.search("AA");
        assertEquals("3", e.getSearchPosition());
        // searchPrevious with no current hit goes to the last one (3/3), and searchNext then wraps
        // to 1/3. The three further nexts pass 2 and 3 and wrap back to 1.
        e.searchPrevious();
        assertEquals("3/3", e.getSearchPosition());
        e.searchNext();
        assertEquals("1/3", e.getSearchPosition());
        e.searchNext();
        e.searchNext();
        e.searchNext();
        assertEquals("1/3", e.getSearchPosition());
        // With no hits the position text is empty, and navigating leaves it empty.
        e.search("zzz");
        assertEquals("", e.getSearchPosition());
        e.searchNext();
        assertEquals("", e.getSearchPosition());
    }

    /**
     * Sends one MotionEvent, with down time and event time both now, to the window's root view, so
     * it is routed like a real touch.
     */
    private static void touch(View root, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
        idle();
    }

    // job 15: a touch on a file block's handle drags it above the text; the note's text follows
    @Test
    public void dragBlockByHandle() throws Exception {
        EditActivity a = open("top\n[a](a.txt)\nbottom");
        EditorContainer c = body(a);
        BaseFileLayout file = (BaseFileLayout) c.getChildAt(1);
        View handle = file.getDragView();
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        // Centre of the handle in window coordinates. The decor view sits at the window origin, so
        // these serve directly as touch coordinates.
        float x = at[0] + handle.getWidth() / 2f, y = at[1] + handle.getHeight() / 2f;
        View root = a.getWindow().getDecorView();
        touch(root, MotionEvent.ACTION_DOWN, x, y);
        // A down on the handle alone is enough to start the drag.
        assertTrue(c.isDragging());
        // Ten moves of 20 px each, ending 200 px above the start where the up lands. That is far
        // enough to put the file block above the "top" block, at index 0.
        for (int i = 1; i <= 10; i++) {
            touch(root, MotionEvent.ACTION_MOVE, x, y - 20 * i);
        }
        touch(root, MotionEvent.ACTION_UP, x, y - 200);
        assertEquals(0, c.indexOfChild(file));
        // The note's text follows the new block order, and the link now points to a .txt name
        // under assets/ instead of the cache path.
        assertTrue(a.getDocument().getText().matches("\\[a\\]\\(assets/.*\\.txt\\)\ntop\nbottom"));
    }
}
