/*
 * Drives the tag manager screen under Robolectric: its list, its add, rename, delete, drag and
 * reload actions, whether their results are stored, and how the notes screen's drawer shows them
 * afterwards. Helpers run the main looper, wait a fixed time for background work, find the single
 * EditText or CheckBox inside a dialog, and lay out the RecyclerView so its rows exist. Each test
 * starts from cleared and reloaded tags, and tearDown closes the database. Tag state is read back
 * through TagHelper as "name:count" strings.
 */
package me.calbevel.easymark.ui.tagmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.TagHelper;
import me.calbevel.easymark.activity.NotesActivity;
import me.calbevel.easymark.activity.TagManagerActivity;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.storage.base.NoteEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The tag manager as the notes screen's footer opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TagManagerTest {

    /**
     * The activity under test; a test sets it before calling list(), which reads the RecyclerView
     * from it.
     */
    private TagManagerActivity tm;

    /**
     * Runs before each test, so tags registered by an earlier test are cleared and loaded afresh.
     */
    @org.junit.Before
    public void setUp() throws Exception {
        me.calbevel.easymark.ButterKnifeClicks.enable();
        me.calbevel.easymark.FreshApp.clearTags();
        me.calbevel.easymark.about.TagHelper.loadTags();
    }

    @After
    public void tearDown() throws Exception {
        me.calbevel.easymark.FreshApp.closeDatabase();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as showing a dialog or updating the list,
        // which don't run until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the presenter's background work and its result on the main thread. */
    private static void settle() throws InterruptedException {
        // A fixed wait rather than a condition: 40 rounds of 50 ms, about 2 seconds, idling after
        // each so that results posted back from a background thread are delivered.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /**
     * Depth-first search that returns the first view of the type in pre-order, or null when the
     * tree has none.
     */
    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = first(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static AlertDialog dialog() {
        // Each step acts on the dialog opened by the click just before it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void accept() {
        // Idling after the click runs the dialog's action and shows any follow-up dialog.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private RecyclerView list() {
        RecyclerView rv = (RecyclerView) tm.findViewById(R.id.list);
        // The 720 px width is the 360dp of the test's qualifiers at xhdpi (2 px per dp); without a
        // measure and layout the RecyclerView has no child rows and getChildAt returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 720, 1000);
        return rv;
    }

    private static List<String> tagNames() {
        List<String> out = new ArrayList<>();
        // For example, a tag "work" on one note reads "work:1".
        for (TagHelper.Tag t : TagHelper.getTags()) out.add(t.getName() + ":" + t.getCount());
        return out;
    }

    @Test
    public void tagNamesReadOnTheNightPage() throws Exception {
        // One note tagged "work" gives the list a row whose title colour can be checked.
        RepositoryDbMigrator.getRepositories().get(0).createNote().save("tagged", "body", System.currentTimeMillis(), new ArrayList<>(Arrays.asList("work")));
        // The default night mode is static, so it is set only while the activity is built and then
        // reset, keeping later tests in day mode.
        android.support.v7.app.AppCompatDelegate.setDefaultNightMode(android.support.v7.app.AppCompatDelegate.MODE_NIGHT_YES);
        tm = Robolectric.buildActivity(TagManagerActivity.class).setup().get();
        android.support.v7.app.AppCompatDelegate.setDefaultNightMode(android.support.v7.app.AppCompatDelegate.MODE_NIGHT_NO);
        settle();
        // A luminance above 0.5 means the title text is light, as it must be to read on the dark
        // page.
        assertTrue(android.graphics.Color.luminance(((android.widget.TextView) list().getChildAt(0).findViewById(R.id.title)).getCurrentTextColor()) > 0.5f);
    }

    @Test
    public void removingSeveralTagsAndRenamingOneAreStored() throws Exception {
        TagHelper.addTags(true, false, true, "a", "b", "c");
        TagHelper.removeTags(true, false, true, "a", "b");
        me.calbevel.easymark.FreshApp.clearTags();
        TagHelper.loadTags();
        // The tags are cleared and loaded again before each check, so the expected values come
        // from what was stored, not from memory.
        assertEquals(Arrays.asList("c:1"), tagNames());
        TagHelper.renameTag(true, "c", "d");
        me.calbevel.easymark.FreshApp.clearTags();
        TagHelper.loadTags();
        assertEquals(Arrays.asList("d:1"), tagNames());
    }

    @Test
    public void addRenameDeleteReorderReloadAndTheDrawerFollows() throws Exception {
        Repository inbox = RepositoryDbMigrator.getRepositories().get(0);
        NoteEntry note = inbox.createNote();
        note.save("tagged", "body", System.currentTimeMillis(), new ArrayList<>(Arrays.asList("work", "home")));
        // The tag manager is reached the way a user gets there: open the notes screen, switch the
        // drawer to its second tab and press the button there.
        ActivityController<NotesActivity> notes = Robolectric.buildActivity(NotesActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), NotesActivity.class)).setup();
        idle();
        ((com.gigamole.navigationtabstrip.NavigationTabStrip) notes.get().findViewById(R.id.drawer_tab)).setTabIndex(1, true);
        idle();
        notes.get().findViewById(R.id.createrepo).performClick();
        idle();
        // The intent the notes screen started is replayed to build the tag manager; the notes
        // screen is paused and stopped as if covered by it.
        Intent open = shadowOf(notes.get()).getNextStartedActivity();
        notes.pause().stop();
        ActivityController<TagManagerActivity> c = Robolectric.buildActivity(TagManagerActivity.class, open).setup();
        tm = c.get();
        idle();
        // The note's two tags, "work" and "home", make two rows.
        assertEquals(2, list().getAdapter().getItemCount());

        // add
        shadowOf(tm).clickMenuItem(R.id.add_tag);
        idle();
        first(dialog().getWindow().getDecorView(), EditText.class).setText("spare");
        accept();
        // A new tag is appended at the end with a count of 0.
        assertEquals(Arrays.asList("work:1", "home:1", "spare:0"), tagNames());
        assertEquals(3, list().getAdapter().getItemCount());

        // rename "work" to "job": the note carries the new name, the tag keeps its place
        list().getChildAt(0).performClick();
        idle();
        first(dialog().getWindow().getDecorView(), EditText.class).setText("job");
        accept();
        CheckBox check = first(dialog().getWindow().getDecorView(), CheckBox.class);
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        check.setChecked(true);
        accept();
        settle();
        assertEquals(Arrays.asList("job:1", "home:1", "spare:0"), tagNames());
        // Passes if the note under the old id is gone or if its tags now include "job".
        assertTrue(inbox.findNote(note.getId()) == null
                || inbox.findNote(note.getId()).getTagList().contains("job"));

        // delete one without notes and one with notes
        list().getChildAt(2).findViewById(R.id.deletebt).performClick();
        idle();
        first(dialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        accept();
        settle();
        list().getChildAt(1).findViewById(R.id.deletebt).performClick();
        idle();
        first(dialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
        accept();
        settle();
        assertEquals(Arrays.asList("job:1"), tagNames());
        assertEquals(1, list().getAdapter().getItemCount());

        // drag "spare2" above "job", then reload from the notes
        shadowOf(tm).clickMenuItem(R.id.add_tag);
        idle();
        first(dialog().getWindow().getDecorView(), EditText.class).setText("spare2");
        accept();
        TagManagerFragment f = (TagManagerFragment) tm.getSupportFragmentManager().findFragmentById(R.id.tagmanager_content);
        // The fragment's drag callbacks are called directly: a move from position 1 to 0, then a
        // drop that stores the new order.
        f.itemTouchOnMove(1, 0);
        f.itemTouchDropped(1, 0);
        assertEquals(Arrays.asList("spare2:0", "job:1"), tagNames());
        shadowOf(tm).clickMenuItem(R.id.reload_tag);
        idle();
        // Reload asks for confirmation; it rebuilds the tags from the notes, so "spare2", which no
        // note carries, disappears.
        accept();
        settle();
        assertEquals(Arrays.asList("job:1"), tagNames());

        // back on the notes screen the drawer shows the new tags
        c.pause().stop().destroy();
        notes.restart().resume();
        idle();
        List<String> drawer = new ArrayList<>();
        RecyclerView rv = (RecyclerView) notes.get().findViewById(R.id.material_drawer_recycler_view);
        com.mikepenz.fastadapter.FastAdapter<?> a = (com.mikepenz.fastadapter.FastAdapter<?>) rv.getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            // Only named drawer items are collected; other drawer entries are skipped.
            if (a.getItem(i) instanceof com.mikepenz.materialdrawer.model.BaseDrawerItem) drawer.add(String.valueOf(((com.mikepenz.materialdrawer.model.BaseDrawerItem<?, ?>) a.getItem(i)).getName().getText()));
        }
        // The drawer lists the all-repositories entry first, then the one tag left.
        assertEquals(Arrays.asList(notes.get().getString(R.string.action_all_repositories), "job"), drawer);
    }
}
