/*
 * Exercises EditActivity under Robolectric, one test per job of the editor: opening and creating
 * notes, drafts and their journal, shortcuts, undo, search, tags, fonts, attachments, the
 * chronicle block, moving, deleting, sharing and counts. Notes are saved straight into the current
 * repository and looked up again by title, so each check reads what the editor actually stored.
 * Background work runs on real threads, so the helpers alternate sleeping with idling the main
 * looper. Private parts such as the drawer and a view's media player are read by reflection.
 * Started activities are not run: their intents are read from the shadow, and results are fed back
 * with receiveResult where a test needs them.
 */
package me.calbevel.easymark.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionMenu;
import com.mikepenz.materialdrawer.Drawer;
import com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity;
import com.nguyenhoanglam.imagepicker.model.Image;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ItemActions;
import me.calbevel.easymark.about.TagHelper;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.widget.editor.ImageLayout;
import me.calbevel.easymark.widget.editor.MetaLayout;
import me.calbevel.easymark.widget.editor.SoundLayout;
import me.calbevel.easymark.widget.editor.FileLayout;
import me.calbevel.tageditview.TagEditView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The editor screen's jobs, each through EditActivity as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    /**
     * Runs before every test, ahead of any activity being built.
     */
    @org.junit.Before
    public void enableClicks() {
        me.calbevel.easymark.ButterKnifeClicks.enable();
    }

    /**
     * Runs the tasks already queued on the main looper; work that background threads post later
     * needs another call.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background Rx work is real). */
    static void await(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // Runs at most 100 rounds of 50 ms, about 5 s; the final assert then fails with a message
        // instead of looping forever.
        for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("condition not reached", cond.getAsBoolean());
    }

    static EditActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, and the idle then runs
        // whatever those steps posted.
        EditActivity a = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        idle();
        return a;
    }

    static Repository repo() {
        // Every note here is created in, and looked up from, whatever repository is current at the
        // time of the call.
        return RepositoryDbMigrator.getCurrentRepository();
    }

    static NoteEntry saveNote(String title, String content, String... tags) {
        NoteEntry note = repo().createNote();
        // Tags go in as an ArrayList, which is empty when none are given; the modified time is the
        // current time.
        note.save(title, content, System.currentTimeMillis(), new ArrayList<>(Arrays.asList(tags)));
        return note;
    }

    static NoteEntry findByTitle(String title) {
        // Linear search that returns the first note whose name equals the title, or null; tests
        // use the null to show that a note was never saved.
        for (Object o : repo().listNotes()) {
            NoteEntry n = (NoteEntry) o;
            if (title.equals(n.getName())) return n;
        }
        return null;
    }

    /**
     * Collects the root and all its descendants of the type, depth first, in child order.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    static ViewGroup body(EditActivity a) {
        return a.findViewById(R.id.viewid_editor);
    }

    static Drawer drawer(EditActivity a) throws Exception {
        // drawer is a private field of EditActivity read by reflection, so renaming it breaks
        // these tests at run time, not at compile time.
        Field f = EditActivity.class.getDeclaredField("drawer");
        f.setAccessible(true);
        return (Drawer) f.get(a);
    }

    /** Taps the drawer row with the identifier. */
    static void tapDrawer(EditActivity a, long id) throws Exception {
        Drawer d = drawer(a);
        d.openDrawer();
        idle();
        RecyclerView rv = d.getRecyclerView();
        // The 3000-pixel height lets rows far down the drawer bind, so the row at the identifier's
        // position has a holder to click.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 3000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(d.getPosition(id));
        h.itemView.performClick();
        idle();
    }

    static void clickDialogItem(int which) {
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = d.getListView();
        // performItemClick needs a view for the position, so one is built from the adapter; which
        // is also passed as the id.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        idle();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    // job 1, from the launcher: tapping a note in NotesActivity starts the editor on it
    @Test
    public void openNoteFromLauncherAndWithSearchTerm() throws Exception {
        NoteEntry note = saveNote("Shopping", "milk and bread, more bread");
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        idle();
        // The notes list is picked as the first RecyclerView that holds items, not by id.
        RecyclerView list = views(notes.getWindow().getDecorView(), RecyclerView.class).stream()
                .filter(r -> r.getAdapter() != null && r.getAdapter().getItemCount() > 0)
                .findFirst().get();
        // Laid out 4000 pixels tall so the saved note's row is bound; a row matches if any
        // TextView in it reads Shopping exactly, and the last match wins.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            for (TextView t : views(list.getChildAt(i), TextView.class)) {
                if ("Shopping".contentEquals(t.getText())) row = list.getChildAt(i);
            }
        }
        row.performClick();
        idle();
        // The tap starts the editor for a result; building the editor from that same intent opens
        // the note the way the notes screen does.
        Intent intent = shadowOf(notes).getNextStartedActivityForResult().intent;
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        EditActivity a = start(intent);
        assertEquals("Shopping", a.getDocument().getTitle());
        assertEquals("milk and bread, more bread", a.getDocument().getText());

        // the optional search term is filled in, counted and highlighted
        EditActivity s = start(EditActivity.newEditIntent(RuntimeEnvironment.getApplication(), note.getId(), repo().getRepoId(), "bread"));
        assertEquals("bread", ((EditText) s.findViewById(R.id.search_box)).getText().toString());
        // bread occurs twice in the body, so the count reads a bare 2 before any step, and the
        // body's first EditText carries two SearchSpan marks.
        assertEquals("2", ((TextView) s.findViewById(R.id.searchcount)).getText().toString());
        EditText text = (EditText) body(s).getChildAt(0);
        assertEquals(2, text.getText().getSpans(0, text.length(), me.calbevel.easymark.widget.SearchSpan.class).length);
    }

    // job 2, from the launcher's floating menu; Done saves; Back saves or asks
    @Test
    public void createNoteFromFabSaveOnDoneAndBackRules() throws Exception {
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        idle();
        FloatingActionMenu menu = notes.findViewById(R.id.floatingmenu);
        // mMenuButton is the floating menu's private button, reached with the field helper; two
        // taps, each followed by an idle, end with the editor being started.
        View button = (View) field(menu, "mMenuButton");
        button.performClick();
        idle();
        button.performClick();
        idle();
        Intent intent = shadowOf(notes).getNextStartedActivityForResult().intent;
        assertEquals(EditActivity.class.getName(), intent.getComponent().getClassName());
        EditActivity fromFab = start(intent);
        // An editor started from the floating menu opens with an empty body.
        assertTrue(fromFab.getDocument().getText().isEmpty());

        ArrayList<String> tags = new ArrayList<>(Arrays.asList("home"));
        // newCreateIntent seeds title, body and tags; the home item acts as Done, which finishes
        // the screen and saves, as the lookup by title then shows.
        EditActivity a = start(EditActivity.newCreateIntent(RuntimeEnvironment.getApplication(), repo().getRepoId(), "Plan", "step one", tags));
        assertEquals("Plan", a.getDocument().getTitle());
        assertEquals(tags, a.getDocument().getTags());
        shadowOf(a).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(a.isFinishing());
        NoteEntry saved = findByTitle("Plan");
        assertEquals("step one", saved.getContent());
        assertEquals(tags, saved.getTagList());

        // Back with autosave off and a change: asks, and discarding saves nothing
        AppPreferences.setAutoSaveOnBackPressed(false);
        EditActivity b = start(EditActivity.newCreateIntent(RuntimeEnvironment.getApplication(), repo().getRepoId(), "Draft", "x", null));
        b.onBackPressed();
        idle();
        // Back has only raised the question; the screen stays open until it is answered.
        assertFalse(b.isFinishing());
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is the discard answer: the screen finishes and no Draft note exists.
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(b.isFinishing());
        assertNull(findByTitle("Draft"));

        // Back with autosave on ends in the editor's finish(), which saves
        AppPreferences.setAutoSaveOnBackPressed(true);
        EditActivity c = start(EditActivity.newCreateIntent(RuntimeEnvironment.getApplication(), repo().getRepoId(), "Kept", "y", null));
        c.onBackPressed();
        idle();
        assertTrue(c.isFinishing());
        // Finding Kept with body y shows the save had happened by the time the screen finished.
        assertEquals("y", findByTitle("Kept").getContent());
    }

    // job 3: a draft reopens with its text; the journal is written while editing and removed on save
    @Test
    public void restoreDraftAndDraftJournal() throws Exception {
        NoteEntry note = saveNote("Journal", "stored text");
        // The draft file's text differs from the stored text, so the assertion shows that the
        // draft wins when the editor opens.
        File draft = File.createTempFile("draft", ".md");
        try (FileWriter w = new FileWriter(draft)) {
            w.write("draft text");
        }
        // newTempFileIntent opens the stored note but loads its body from the draft file's path.
        EditActivity a = start(EditActivity.newTempFileIntent(RuntimeEnvironment.getApplication(), note.getId(), repo().getRepoId(), draft.getAbsolutePath()));
        assertEquals("draft text", a.getDocument().getText());

        EditText body = (EditText) body(a).getChildAt(0);
        body.requestFocus();
        // Appending to the focused body is an edit, and this edit is what leads to the journal
        // entry awaited below.
        body.getText().append(" more");
        // the journal's entry is made before the auto-save writes its text: wait for the text
        await(() -> ItemActions.findAction(note.getId()) != null
                && new File(ItemActions.findAction(note.getId()).getPath()).length() == "draft text more".length());
        // The awaited file length is 15, the length of draft text more, and the journal file holds
        // exactly that whole current body.
        assertEquals("draft text more", me.calbevel.easymark.util.FileUtils.readFile(ItemActions.findAction(note.getId()).getPath()));
        // finish() saves: the journal entry is removed and the stored note holds the edited body.
        a.finish();
        idle();
        assertNull(ItemActions.findAction(note.getId()));
        assertEquals("draft text more", findByTitle("Journal").getContent());
    }

    static String noteId(EditActivity a) {
        // The presenter's note id; for a new note it exists only inside the editor, and findAction
        // looks journal entries up by it.
        return ((me.calbevel.easymark.editor.NoteEditPresenter) a.getPresenter()).getNoteId();
    }

    // fault: after Done (new or stored note) or Discard the auto-save or the pause wrote the removed draft again
    @Test
    public void noDraftLeftAfterDoneOrDiscard() throws Exception {
        // Auto-save on Back is off, so Back on the discarded editor asks instead of saving.
        AppPreferences.setAutoSaveOnBackPressed(false);
        EditActivity created = start(EditActivity.newCreateIntent(RuntimeEnvironment.getApplication(), repo().getRepoId(), "Shopping list", "Milk", null));
        EditActivity edited = start(EditActivity.newEditIntent(RuntimeEnvironment.getApplication(), saveNote("Kept", "k").getId(), repo().getRepoId(), null));
        EditActivity discarded = start(EditActivity.newEditIntent(RuntimeEnvironment.getApplication(), saveNote("Dropped", "d").getId(), repo().getRepoId(), null));
        EditActivity open = start(EditActivity.newEditIntent(RuntimeEnvironment.getApplication(), saveNote("Open", "o").getId(), repo().getRepoId(), null));
        // All four editors get the same unsaved edit, so they start the closing steps alike.
        for (EditActivity a : Arrays.asList(created, edited, discarded, open)) {
            ((EditText) body(a).getChildAt(0)).getText().append(" more");
        }
        shadowOf(created).clickMenuItem(android.R.id.home);
        shadowOf(edited).clickMenuItem(android.R.id.home);
        // Back asks, and the latest dialog's positive button is the discard answer, as in the Back
        // test above.
        discarded.onBackPressed();
        idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        for (EditActivity a : Arrays.asList(created, edited, discarded)) {
            a.onPause(); // as Android pauses a closing screen
        }
        // the editor left open (a real unsaved stop) keeps its draft; two ticks later the others have none
        await(() -> ItemActions.findAction(noteId(open)) != null);
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            idle();
        }
        for (EditActivity a : Arrays.asList(created, edited, discarded)) {
            assertNull(ItemActions.findAction(noteId(a)));
        }
    }

    // job 4: the launcher's shortcuts, as ShortcutUtils publishes them
    @Test
    public void shortcutActions() throws Exception {
        // Reads the dynamic shortcuts already published in the test application and picks each
        // one's intent by id; a missing one stays null.
        ShortcutManager sm = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        Intent normal = null, chronicle = null, camera = null;
        for (ShortcutInfo info : sm.getDynamicShortcuts()) {
            if (info.getId().equals("shortcutsid_normal")) normal = info.getIntent();
            if (info.getId().equals("shortcutsid_chronicle")) chronicle = info.getIntent();
            if (info.getId().equals("shortcutsid_camera")) camera = info.getIntent();
        }
        EditActivity n = start(normal);
        assertTrue(((me.calbevel.easymark.editor.NoteEditPresenter) n.getPresenter()).isNewNote());
        // A plain new note has no MetaLayout in its scroll view.
        assertTrue(views(n.getDocument().getScrollView(), MetaLayout.class).isEmpty());

        EditActivity c = start(chronicle);
        MetaLayout meta = views(c.getDocument().getScrollView(), MetaLayout.class).get(0);
        assertEquals("Chronicle", meta.getMeta().getBlock().getType());
        // The chronicle note's text starts with a fenced meta block, shown as a MetaLayout whose
        // block type is Chronicle.
        assertTrue(c.getDocument().getText().startsWith("```meta"));
        // Done with only the date block: the note, with no line of text, is kept as untitled
        shadowOf(c).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(c.isFinishing());
        // untitled- followed by exactly 14 digits; any note in the repository with such a name
        // passes.
        assertTrue(repo().listNotes().stream().anyMatch(o -> ((NoteEntry) o).getName().matches("untitled-\\d{14}")));

        EditActivity cam = start(camera);
        // The camera shortcut opens the editor, which starts the image picker for a result at
        // once.
        Intent picker = shadowOf(cam).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), picker.getComponent().getClassName());
        // Passes if the cameraOnly extra is true, or if the extras' text contains true anywhere.
        assertTrue(picker.getBooleanExtra("cameraOnly", false) || picker.getExtras().toString().contains("true"));
    }

    // job 6: floating undo/redo and the drawer footer's buttons
    @Test
    public void undoRedoButtons() throws Exception {
        EditActivity a = start(EditActivity.newCreateIntent(RuntimeEnvironment.getApplication(), repo().getRepoId(), "U", "", null));
        EditText body = (EditText) body(a).getChildAt(0);
        body.requestFocus();
        // Inserting into the empty body makes one undoable step: undo gives an empty body, redo
        // gives hello again.
        body.getText().insert(0, "hello");
        idle();
        a.findViewById(R.id.float_undo).performClick();
        idle();
        assertEquals("", body.getText().toString());
        a.findViewById(R.id.float_redo).performClick();
        idle();
        assertEquals("hello", body.getText().toString());
        ((me.calbevel.easymark.editor.NoteEditPresenter) a.getPresenter()).onUndo();
        assertEquals("", body.getText().toString());
        ((me.calbevel.easymark.editor.NoteEditPresenter) a.getPresenter()).onRedo();
        assertEquals("hello", body.getText().toString());

        // With the floating buttons hidden, the footer's undo shows them again; afterwards undo is
        // enabled and redo is disabled.
        a.findViewById(R.id.reundo_float_layou).setVisibility(View.GONE);
        drawer(a).getStickyFooter().findViewById(R.id.undo).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.reundo_float_layou).getVisibility());
        assertTrue(a.findViewById(R.id.float_undo).isEnabled());
        assertFalse(a.findViewById(R.id.float_redo).isEnabled());
    }

    /**
     * Clicks a button in the drawer's sticky footer without opening the drawer, then idles.
     */
    static void tapDrawerFooter(EditActivity a, int id) throws Exception {
        drawer(a).getStickyFooter().findViewById(id).performClick();
        idle();
    }

    // job 7: search next, previous, clear, close and the hit count
    @Test
    public void searchInNote() throws Exception {
        NoteEntry note = saveNote("S", "one cat, two cats, three CATS");
        EditActivity a = start(EditActivity.newEditIntent(RuntimeEnvironment.getApplication(), note.getId(), repo().getRepoId(), null));
        // Drawer identifier 5 opens the search bar.
        tapDrawer(a, 5);
        assertEquals(View.VISIBLE, a.findViewById(R.id.searchlayout).getVisibility());
        EditText box = a.findViewById(R.id.search_box);
        TextView count = a.findViewById(R.id.searchcount);
        // Matching ignores case and counts substrings: cat, cats and CATS give 3, shown as a bare
        // total until a step is taken, then as position/total.
        box.setText("cat");
        assertEquals("3", count.getText().toString());
        a.findViewById(R.id.search_next).performClick();
        idle();
        assertEquals("1/3", count.getText().toString());
        a.findViewById(R.id.search_next).performClick();
        idle();
        assertEquals("2/3", count.getText().toString());
        // Previous from 2/3 goes back to 1/3.
        a.findViewById(R.id.search_pre).performClick();
        idle();
        assertEquals("1/3", count.getText().toString());
        // Clear empties both the box and the count; close then hides the whole search layout.
        a.findViewById(R.id.search_clear).performClick();
        idle();
        assertEquals("", count.getText().toString());
        assertEquals("", box.getText().toString());
        a.findViewById(R.id.search_close).performClick();
        idle();
        assertEquals(View.GONE, a.findViewById(R.id.searchlayout).getVisibility());
    }

    // job 8: the tags dialog
    @Test
    public void tagsDialog() throws Exception {
        // known and spare exist as tags before the dialog opens, so both appear as rows in its
        // list.
        TagHelper.addTags(true, false, true, "known", "spare");
        NoteEntry note = saveNote("T", "body", "old");
        EditActivity a = start(EditActivity.newEditIntent(RuntimeEnvironment.getApplication(), note.getId(), repo().getRepoId(), null));
        // Drawer identifier 7 opens the tag editor fragment, found by its tag.
        tapDrawer(a, 7);
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("tageditor_dialog_fragment");
        View root = f.getView();
        TagEditView tags = views(root, TagEditView.class).get(0);
        // a/b is refused and leaves only old; submitting old again adds no duplicate, and new is
        // appended after it.
        tags.getTextInputView().setText("a/b");
        tags.submitInput();
        assertEquals(Arrays.asList("old"), tags.getTagList());
        tags.getTextInputView().setText("old");
        tags.submitInput();
        assertEquals(Arrays.asList("old"), tags.getTagList());
        tags.getTextInputView().setText("new");
        tags.submitInput();
        assertEquals(Arrays.asList("old", "new"), tags.getTagList());
        // remove "old" by tapping its label
        views(tags, TextView.class).stream().filter(t -> t.getText().toString().startsWith("old")).findFirst().get().performClick();
        assertEquals(Arrays.asList("new"), tags.getTagList());
        // tick "known" by a tap on its row, "spare" by its check box: both show ticked and are saved
        RecyclerView list = root.findViewById(R.id.tag_list);
        // Both a tap on the row and a tap on its check box tick the tag; the boxes are looked up
        // again after idling.
        tagRow(list, "known").performClick();
        views(tagRow(list, "spare"), android.widget.CheckBox.class).get(0).performClick();
        idle();
        assertTrue(views(tagRow(list, "known"), android.widget.CheckBox.class).get(0).isChecked());
        assertTrue(views(tagRow(list, "spare"), android.widget.CheckBox.class).get(0).isChecked());
        root.findViewById(R.id.confirm).performClick();
        idle();
        // Confirm gives the typed tags first, then the ticked ones in list order: new, known,
        // spare.
        assertEquals(Arrays.asList("new", "known", "spare"), a.getDocument().getTags());
        // Setting the document's tags to its own list must leave them unchanged.
        a.getDocument().setTags(a.getDocument().getTags());
        assertEquals(Arrays.asList("new", "known", "spare"), a.getDocument().getTags());
        a.finish();
        idle();
        // After finish saves, the stored note has the same three tags in the same order.
        assertEquals(Arrays.asList("new", "known", "spare"), findByTitle("T").getTagList());
    }

    /**
     * Lays the list out 2000 pixels tall and returns the last row with a TextView exactly equal to
     * the name, or null.
     */
    static View tagRow(RecyclerView list, String name) {
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            for (TextView t : views(list.getChildAt(i), TextView.class)) {
                if (name.contentEquals(t.getText())) row = list.getChildAt(i);
            }
        }
        return row;
    }

    // job 9: the font sheet
    @Test
    public void fontSheet() throws Exception {
        NoteEntry note = saveNote("F", "body");
        EditActivity a = start(EditActivity.newEditIntent(RuntimeEnvironment.getApplication(), note.getId(), repo().getRepoId(), null));
        // Drawer identifier 3 opens the font sheet.
        tapDrawer(a, 3);
        Dialog sheet = ShadowDialog.getLatestDialog();
        float size = AppPreferences.getEditFontSize();
        // plus scales the stored size by 1.1 and the body's text follows; minus then scales by
        // 0.9, so 16 becomes 17.6 and then 15.84, within 0.01.
        sheet.findViewById(R.id.plus).performClick();
        assertEquals(size * 1.1f, AppPreferences.getEditFontSize(), 0.01f);
        EditText body = (EditText) body(a).getChildAt(0);
        assertEquals(size * 1.1f, body.getTextSize(), 0.01f);
        sheet.findViewById(R.id.minus).performClick();
        assertEquals(size * 1.1f * 0.9f, AppPreferences.getEditFontSize(), 0.01f);

        Spinner spinner = sheet.findViewById(R.id.spinner);
        me.calbevel.easymark.settings.FontConfig.FontType[] types = me.calbevel.easymark.settings.FontConfig.FontType.values();
        // Picks index 1 when the stored style is the first type and 0 otherwise, so the selection
        // is always a change.
        int other = AppPreferences.getEditFontStyle().ordinal() == 0 ? 1 : 0;
        spinner.setSelection(other);
        idle();
        assertEquals(types[other], AppPreferences.getEditFontStyle());

        // the row after the font types asks for a TTF file
        spinner.setSelection(spinner.getCount() - 1);
        idle();
        // The last spinner row starts FileChooserActivity; the result's file_path extra, a single
        // string, becomes the custom TTF path.
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FileChooserActivity.class.getName(), chooser.intent.getComponent().getClassName());
        File ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra("file_path", ttf.getAbsolutePath()));
        idle();
        assertEquals(ttf.getAbsolutePath(), AppPreferences.getCustomTtfPath());
    }

    static File tempFile(String name, byte[] data) throws Exception {
        // Files go under the cache's in folder, and an existing file of the same name is
        // overwritten.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in");
        dir.mkdirs();
        File f = new File(dir, name);
        java.nio.file.Files.write(f.toPath(), data);
        return f;
    }

    // job 10: image pickers, attachments (a sound plays), and the asset long-press menu
    @Test
    public void pickersAttachmentsAndAssetMenu() throws Exception {
        EditActivity a = start(EditActivity.newCreateIntent(RuntimeEnvironment.getApplication(), repo().getRepoId(), "A", "text", null));
        // action_iamge starts the built-in ImagePickerActivity; with the system-gallery preference
        // on, the same item starts a chooser instead, and the preference is switched off again for
        // the rest of the test.
        shadowOf(a).clickMenuItem(R.id.action_iamge);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ImagePickerActivity.class.getName(), pick.getComponent().getClassName());
        AppPreferences.setUseSystemGallery(true);
        shadowOf(a).clickMenuItem(R.id.action_iamge);
        Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, gallery.getAction());
        AppPreferences.setUseSystemGallery(false);

        // the picker's image becomes an image block; a tap opens the viewer, a long press only the menu
        File png = tempFile("pic.png", new byte[0]);
        // ImageIO overwrites the empty file with a real 40×20 PNG.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 20, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        // The picker's result carries the image under selectedImages; 300 ms of looper time lets
        // the image block be added.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("selectedImages",
                new ArrayList<>(Arrays.asList(new Image(1, "pic.png", png.getAbsolutePath())))));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        ImageLayout image = views(body(a), ImageLayout.class).get(0);
        // Drains every started intent, so the next check sees only what the tap starts.
        while (next(a) != null) { } // the pickers' intents
        image.performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(PhotoViewActivity.class.getName(), next(a).getComponent().getClassName());
        long t = android.os.SystemClock.uptimeMillis();
        // A long press is made by hand: DOWN, then the clock moves past the long-press timeout
        // plus 300 ms, then UP; the menu dialog shows and no viewer starts.
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(android.view.ViewConfiguration.getLongPressTimeout() + 300));
        image.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(a).peekNextStartedActivity());
        ShadowDialog.getLatestDialog().dismiss();
        // a remote image that can't be downloaded reports it and opens no viewer
        EditActivity web = start(EditActivity.newEditIntent(RuntimeEnvironment.getApplication(), saveNote("W", "![w](http://127.0.0.1:1/w.png)").getId(), repo().getRepoId(), null));
        views(body(web), ImageLayout.class).get(0).performClick();
        await(() -> a.getString(R.string.error_msg_unknow_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(next(web));

        File doc = tempFile("doc.txt", "hi".getBytes());
        File snd = tempFile("song.mp3", new byte[16]);
        // Registers song.mp3 with ShadowMediaPlayer as 5000 ms long with no preparation delay, so
        // the player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(snd.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        shadowOf(a).clickMenuItem(R.id.action_attach_file);
        org.robolectric.shadows.ShadowActivity.IntentForResult files = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(FileChooserActivity.class.getName(), files.intent.getComponent().getClassName());
        // Here file_path is a list: doc.txt becomes a FileLayout and song.mp3 a SoundLayout.
        shadowOf(a).receiveResult(files.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("file_path",
                new ArrayList<>(Arrays.asList(doc.getAbsolutePath(), snd.getAbsolutePath()))));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        SoundLayout sound = views(body(a), SoundLayout.class).get(0);
        android.media.MediaPlayer first = (android.media.MediaPlayer) field(sound, "player");
        // Rebinding the view with its own bean leaves the earlier player in END; player is read
        // again after each tap rather than reusing first.
        sound.setEditorBean(sound.getEditorBean());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        sound.findViewById(R.id.play).performClick();
        assertTrue(((android.media.MediaPlayer) field(sound, "player")).isPlaying());
        // played to the end, one tap plays it again
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(5100));
        sound.findViewById(R.id.play).performClick();
        assertTrue(((android.media.MediaPlayer) field(sound, "player")).isPlaying());

        FileLayout file = views(body(a), FileLayout.class).get(0);
        // performLongClick returns true, so the long press is handled and the menu dialog opens.
        assertTrue(file.performLongClick());
        clickDialogItem(3); // text before
        file.performLongClick();
        clickDialogItem(4); // text after
        // Text after puts a new EditText directly after the file block.
        assertTrue(body(a).getChildAt(body(a).indexOfChild(file) + 1) instanceof EditText);
        while (next(a) != null) { } // the chooser's intent
        file.performLongClick();
        clickDialogItem(2); // save
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(SaveFileActivity.class.getName(), next(a).getComponent().getClassName());
        File copy = new File(AppPreferences.getStorageCachePath(), "doc.txt");
        copy.delete();
        copy.mkdirs(); // the copy can't be written: an error, and nothing to save
        file.performLongClick();
        clickDialogItem(2);
        await(() -> a.getString(R.string.error_msg_unknow_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(next(a));
        // With the blocking directory removed, the following steps work on the file normally.
        copy.delete();
        file.performLongClick();
        clickDialogItem(0); // preview
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent open = next(a);
        // Preview starts a chooser whose wrapped intent is ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, ((Intent) open.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        file.performLongClick();
        clickDialogItem(1); // remove
        // Removal shows after looper time: the file block is gone and the text no longer mentions
        // doc.txt.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertTrue(views(body(a), FileLayout.class).isEmpty());
        assertFalse(a.getDocument().getText().contains("doc.txt"));
    }

    /**
     * Searches the class and then its superclasses, because getDeclaredField sees only one class's
     * own fields; throws NoSuchFieldException when none declares the name.
     */
    static Object field(Object o, String name) throws Exception {
        Class<?> c = o.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    // job 11: the chronicle block's pickers and weather
    @Test
    public void chronicleMetaBlock() throws Exception {
        // The chronicle shortcut's action alone is enough to start the editor with a meta block.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class).setAction("shortcutsid_chronicle");
        EditActivity a = start(intent);
        MetaLayout meta = views(a.getDocument().getScrollView(), MetaLayout.class).get(0);
        meta.findViewById(R.id.weather).performClick();
        idle();
        // The weather list's first row stores the first value of weather_value.
        clickDialogItem(0);
        String first = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.weather_value)[0];
        assertEquals(first, meta.getMeta().getBlock().getWeather());

        meta.findViewById(R.id.datelayout).performClick();
        idle();
        // The date picker is a platform fragment, found by its tag.
        com.wdullaer.materialdatetimepicker.date.DatePickerDialog date = (com.wdullaer.materialdatetimepicker.date.DatePickerDialog)
                a.getFragmentManager().findFragmentByTag("date picker");
        assertNotNull(date);
        // onDateSet, called directly with the picker, opens the time picker, and onTimeSet
        // completes the block's date; Calendar months count from 0, so only year, day and hour are
        // asserted.
        meta.onDateSet(date, 2020, 1, 29);
        idle();
        assertNotNull(a.getFragmentManager().findFragmentByTag("time picker"));
        meta.onTimeSet(null, 13, 45, 0);
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTimeInMillis(meta.getMeta().getBlock().getDate());
        assertEquals(2020, cal.get(java.util.Calendar.YEAR));
        assertEquals(29, cal.get(java.util.Calendar.DAY_OF_MONTH));
        assertEquals(13, cal.get(java.util.Calendar.HOUR_OF_DAY));
        // The day view shows the day of the month as text.
        assertEquals("29", ((TextView) meta.findViewById(R.id.day)).getText().toString());

        // disabled (as in the notes list) neither view opens anything
        meta.setEnable(false);
        assertFalse(meta.findViewById(R.id.weather).isClickable());
        assertFalse(meta.findViewById(R.id.datelayout).isClickable());
        // Enabling again makes the views clickable once more.
        meta.setEnable(true);
        assertTrue(meta.findViewById(R.id.weather).isClickable());
    }

    // job 12: move to another repository, and delete
    @Test
    public void moveAndDeleteNote() throws Exception {
        // A second inbox repository is named and appended to the saved list, so it comes last in
        // the move dialog.
        Repository other = RepositoryDbMigrator.createInboxRepository();
        other.setName("Second");
        List<Repository> all = RepositoryDbMigrator.getRepositories();
        all.add(other);
        RepositoryDbMigrator.saveRepositories(all);
        NoteEntry note = saveNote("Mover", "m");
        EditActivity a = start(EditActivity.newEditIntent(RuntimeEnvironment.getApplication(), note.getId(), repo().getRepoId(), null));
        // Drawer identifier 1 opens the move dialog; its rows follow the saved order, so row
        // all.size() - 1 is the new repository.
        tapDrawer(a, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = views(dialog.getWindow().getDecorView(), RecyclerView.class).get(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 2000);
        list.getChildAt(all.size() - 1).performClick();
        idle();
        // Checked once the editor has finished: the note is gone from the current repository and
        // present in Second.
        a.finish();
        idle();
        assertNull(findByTitle("Mover"));
        boolean found = false;
        for (Object o : RepositoryDbMigrator.findRepositoryById(other.getRepoId()).listNotes()) {
            found |= "Mover".equals(((NoteEntry) o).getName());
        }
        assertTrue(found);

        NoteEntry gone = saveNote("Gone", "g");
        EditActivity b = start(EditActivity.newEditIntent(RuntimeEnvironment.getApplication(), gone.getId(), repo().getRepoId(), null));
        // Drawer identifier 4 asks to delete; confirming finishes the editor and removes the note.
        tapDrawer(b, 4);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(b.isFinishing());
        assertNull(findByTitle("Gone"));
    }

    // job 13: share as text and as an image
    @Test
    public void shareAsTextAndImage() throws Exception {
        NoteEntry note = saveNote("Share", "shared body");
        EditActivity a = start(EditActivity.newEditIntent(RuntimeEnvironment.getApplication(), note.getId(), repo().getRepoId(), null));
        shadowOf(a).clickMenuItem(R.id.action_share);
        idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        String asText = a.getString(R.string.edit_share_as_text);
        // The share sheet's rows are matched by their label text, not by id.
        views(sheet.getWindow().getDecorView(), TextView.class).stream().filter(t -> asText.contentEquals(t.getText())).findFirst().get().performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = next(a);
        // The started intent is a chooser; its EXTRA_INTENT is the ACTION_SEND that carries the
        // body as text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("shared body", send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(a).clickMenuItem(R.id.action_share);
        idle();
        Dialog sheet2 = ShadowDialog.getLatestDialog();
        String asImage = a.getString(R.string.edit_share_as_image);
        views(sheet2.getWindow().getDecorView(), TextView.class).stream().filter(t -> asImage.contentEquals(t.getText())).findFirst().get().performClick();
        idle();
        // Share as image opens PreviewActivity, built here from that intent; its share button
        // starts a chooser around an image/png send with a stream.
        Intent preview = next(a);
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        PreviewActivity p = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
        p.findViewById(R.id.action_share_as_image).performClick();
        Intent image = shadowOf(p).getNextStartedActivity();
        Intent sendImage = image.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", sendImage.getType());
        assertNotNull(sendImage.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // job 16: counts in the drawer footer; a load error reports and closes
    @Test
    public void countsAndLoadErrorReport() throws Exception {
        NoteEntry note = saveNote("C", "one two three");
        // Night mode is on only while the editor is created, then set back off so that later
        // activities start in day mode.
        android.support.v7.app.AppCompatDelegate.setDefaultNightMode(android.support.v7.app.AppCompatDelegate.MODE_NIGHT_YES);
        EditActivity a = start(EditActivity.newEditIntent(RuntimeEnvironment.getApplication(), note.getId(), repo().getRepoId(), null));
        android.support.v7.app.AppCompatDelegate.setDefaultNightMode(android.support.v7.app.AppCompatDelegate.MODE_NIGHT_NO);
        drawer(a).openDrawer();
        idle();
        // onDrawerOpened is called directly, and the footer counts are then awaited.
        a.onDrawerOpened(null);
        View footer = drawer(a).getStickyFooter();
        // one two three gives 3 words and 11 characters, so spaces are not counted: 3 + 3 + 5 =
        // 11.
        await(() -> "3".contentEquals(((TextView) footer.findViewById(R.id.words)).getText()));
        assertEquals("11", ((TextView) footer.findViewById(R.id.characters)).getText().toString());
        // opened in night mode, the counts stay dark on the drawer's light background
        assertTrue(android.graphics.Color.luminance(((TextView) footer.findViewById(R.id.words)).getCurrentTextColor()) < 0.5f);

        // An unknown note id makes loading fail: the editor shows a report dialog and stays open
        // until its negative button finishes it.
        EditActivity bad = start(EditActivity.newEditIntent(RuntimeEnvironment.getApplication(), "no-such-note", repo().getRepoId(), null));
        android.support.v7.app.AlertDialog report = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(report.isShowing());
        assertFalse(bad.isFinishing());
        report.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(bad.isFinishing());
    }
}
