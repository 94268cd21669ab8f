/*
 * Runs NotesActivity end to end: the note list and its cards, the drawer's repository, tag and
 * search tabs, toolbar search with highlighting, the floating create menu, leftover drafts, shared
 * text, the day/night switch, Back handling and long-press batch actions. Each test seeds
 * repositories and notes through Repository, NoteEntry and RepositoryDbMigrator before start
 * builds the activity. Results are read from the list adapter, the drawer adapter, the toolbar
 * title and the intents the shadow recorded. Background work is waited out with waitIdle and
 * animations with settle, and lists are measured and laid out by hand before their children are
 * read. The list is told about changes by posting a StringList holding a repository id on RxBus.
 */
package me.calbevel.easymark.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gigamole.navigationtabstrip.NavigationTabStrip;
import com.github.clans.fab.FloatingActionMenu;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;
import com.mikepenz.materialdrawer.model.BaseDrawerItem;
import com.nguyenhoanglam.imagepicker.model.Image;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ItemActions;
import me.calbevel.easymark.notelist.StickyHeaderAdapter;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.widget.listItems.NoteListItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The notes screen as the launcher starts it, over the app's real repositories and database. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NotesActivityTest {

    @org.junit.Before
    public void enableClicks() {
        // Same step as in the chooser test, done before start builds the activity.
        me.calbevel.easymark.ButterKnifeClicks.enable();
    }

    /**
     * The controller is kept so tests can pause and resume the activity, and can fetch the new
     * instance after a recreate.
     */
    private ActivityController<NotesActivity> ctl;
    private NotesActivity act;

    @After
    public void tearDown() throws Exception {
        // Undoes the passcode the locking test sets, even when that test fails partway; the
        // database is closed so its state does not carry into the next test.
        AppPreferences.setPasscode("");
        me.calbevel.easymark.FreshApp.closeDatabase();
    }

    static void idle() {
        // Runs everything already due on the paused main looper, without moving its clock past
        // pending delays.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits a little for work on io threads and its results on the main thread. */
    static void waitIdle() {
        // Twenty rounds of 50 ms give io threads about a second in total. Idling after each round
        // lets their main-thread callbacks run in the order they were posted.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    /** Lets animations and delayed posts run out. */
    static void settle() {
        // Moves the looper clock forward by one second, so delayed posts and animation frames
        // within that second run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private NotesActivity start(Intent intent) {
        // A null intent means a normal launcher start.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(RuntimeEnvironment.getApplication(), NotesActivity.class);
        }
        // setup drives create, start, resume and visible in order, so the list has been built when
        // this returns.
        ctl = Robolectric.buildActivity(NotesActivity.class, intent).setup();
        act = ctl.get();
        idle();
        return act;
    }

    private RecyclerView list() {
        return (RecyclerView) act.findViewById(R.id.list);
    }

    private List<NoteEntry> notes() {
        // Reads the adapter rather than the views, so every note counts, including ones not laid
        // out.
        StickyHeaderAdapter<?> a = (StickyHeaderAdapter<?>) list().getAdapter();
        List<NoteEntry> out = new ArrayList<>();
        // Every adapter item is cast to NoteListItem and unwrapped to its NoteEntry.
        for (int i = 0; i < a.getItemCount(); i++) out.add(((NoteListItem) a.getItem(i)).getModel());
        return out;
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (NoteEntry n : notes()) out.add(n.getName());
        return out;
    }

    private String title() {
        return String.valueOf(((Toolbar) act.findViewById(R.id.apptoolbar)).getTitle());
    }

    private RecyclerView drawerList() {
        return (RecyclerView) act.findViewById(R.id.material_drawer_recycler_view);
    }

    /** Name and badge of each drawer item on show. */
    private List<String> drawerItems() {
        List<String> out = new ArrayList<>();
        // Only BaseDrawerItem entries are kept; other items are skipped. A badge is appended as
        // ":" plus its text, for example "work:1" for a tag on one note.
        com.mikepenz.fastadapter.FastAdapter<?> a = (com.mikepenz.fastadapter.FastAdapter<?>) drawerList().getAdapter();
        for (int i = 0; i < a.getItemCount(); i++) {
            Object item = a.getItem(i);
            if (item instanceof BaseDrawerItem) {
                BaseDrawerItem<?, ?> b = (BaseDrawerItem<?, ?>) item;
                String badge = item instanceof com.mikepenz.materialdrawer.model.interfaces.Badgeable
                        && ((com.mikepenz.materialdrawer.model.interfaces.Badgeable<?>) item).getBadge() != null
                        ? ":" + ((com.mikepenz.materialdrawer.model.interfaces.Badgeable<?>) item).getBadge().getText() : "";
                out.add(b.getName().getText() + badge);
            }
        }
        return out;
    }

    private NavigationTabStrip tabs() {
        return (NavigationTabStrip) act.findViewById(R.id.drawer_tab);
    }

    /** Taps the drawer item with that name as a person would, then lets the drawer close. */
    private void clickDrawerItem(String name) {
        RecyclerView rv = drawerList();
        // The drawer list has no size until it is laid out. A 600 by 4000 pass makes every item a
        // child view, so the item can be found by its text.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 4000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            TextView t = (TextView) v.findViewById(R.id.material_drawer_name);
            if (t != null && name.equals(t.getText().toString())) {
                v.performClick();
                idle();
                // The drawer never finishes a closing slide here, so the close callback is called
                // directly. waitIdle then gives the reload that follows time to finish before
                // callers check the title and the list.
                act.onDrawerClosed(v);
                waitIdle();
                return;
            }
        }
        // The failure message lists the items on show, to make a wrong name easy to spot.
        throw new AssertionError("no drawer item " + name + " in " + drawerItems());
    }

    private Intent nextStarted() {
        // Each call takes the next recorded plain start, so successive calls see successive
        // intents.
        return shadowOf(act).getNextStartedActivity();
    }

    private Repository inbox() {
        // The first saved repository. A fresh start has only this one, and tests that add
        // repositories keep it first in the list they save.
        return RepositoryDbMigrator.getRepositories().get(0);
    }

    @Test
    public void firstStartShowsInboxGuideNotes() {
        start(null);
        assertEquals(act.getString(R.string.action_all_repositories), title());
        // A fresh install shows the three guide notes.
        assertEquals(3, notes().size());
        assertTrue(titles().toString(), titles().contains("Welcome to EasyMark"));
        assertEquals(1, RepositoryDbMigrator.getRepositories().size());
    }

    @Test
    public void cardsNameTheirRepositoryAsTheDrawerDoes() {
        // A second local repository under the app's files directory, whose cards show the name
        // "Journal".
        me.calbevel.easymark.storage.repo.LocalRepository journal = new me.calbevel.easymark.storage.repo.LocalRepository(
                new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "Journal").getPath());
        RepositoryDbMigrator.saveRepositories(Arrays.asList(inbox(), journal));
        journal.createNote().save("j", "j", System.currentTimeMillis(), null);
        start(null);
        String cards = "";
        // Four cards: three guide notes plus the journal note. Each repository label is matched
        // with its leading space and trailing newline, so one name cannot match inside another.
        for (int i = 0; i < 4; i++) cards += ((TextView) row(i).findViewById(R.id.repo)).getText() + "\n";
        assertTrue(cards, cards.contains(" Journal\n") && cards.contains(" " + inbox().getName() + "\n"));
    }

    @Test
    public void drawerTabsFillListAndTitleAndALockedRepositoryAsksForThePasscode() {
        NoteEntry tagged = inbox().createNote();
        // One tag, "work"; the inbox now holds four notes.
        tagged.save("tagged", "body", System.currentTimeMillis(), new ArrayList<>(Arrays.asList("work")));
        // The swap setting is read during start, then reset in finally so other tests keep the
        // default tab order.
        AppPreferences.setSwitchRepoTagsList(true);
        try {
            start(null);
        } finally {
            AppPreferences.setSwitchRepoTagsList(false);
        }
        String inboxName = inbox().getName();
        // swapped order: the tags tab is first and shows All and the tags
        assertEquals(act.getString(R.string.drawer_tab_tags), tabs().getTitles()[0]);
        // "All" counts 4 (three guide notes plus "tagged"), and "work" counts 1.
        assertEquals(Arrays.asList(act.getString(R.string.action_all_repositories) + ":4", "work:1"), drawerItems());
        // With the order swapped, tab 1 is the repositories tab.
        tabs().setTabIndex(1, true);
        idle();
        assertEquals(Arrays.asList(act.getString(R.string.action_all_repositories) + ":4", inboxName + ":4"), drawerItems());

        clickDrawerItem(inboxName);
        assertEquals(inboxName, title());
        assertEquals(4, notes().size());
        tabs().setTabIndex(0, true);
        idle();
        clickDrawerItem("work");
        assertEquals("work", title());
        assertEquals(Arrays.asList("tagged"), titles());

        // a locked repository asks for the passcode first and opens after it
        Repository repo = inbox();
        // The lock is saved, and the refresh flag is set so the next resume reloads repositories.
        // The last unlock time of 0 makes the unlock count as expired.
        repo.setLocked(true);
        RepositoryDbMigrator.saveRepositories(Arrays.asList(repo));
        AppPreferences.setRefreshNeeded(true);
        AppPreferences.setPasscode("1234");
        AppPreferences.setLastUnlockTime(0, false);
        // Pausing and resuming makes the activity pick up the refreshed, now locked repository.
        ctl.pause().resume();
        idle();
        tabs().setTabIndex(1, true);
        idle();
        clickDrawerItem(inboxName);
        // The title stays "work": the switch waits for the result from the passcode screen.
        assertEquals("work", title());
        ShadowActivity.IntentForResult lock = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(PasswordActivity.class.getName(), lock.intent.getComponent().getClassName());
        // what PasswordActivity does on the right passcode
        AppPreferences.setLastUnlockTime(System.currentTimeMillis(), false);
        // An OK result sent to the activity opens the repository it was waiting for.
        shadowOf(act).receiveResult(lock.intent, Activity.RESULT_OK, null);
        waitIdle();
        assertEquals(inboxName, title());
    }

    @Test
    public void drawerSearchMatchesNamesAndPinyin() {
        NoteEntry n = inbox().createNote();
        // Tags "笔记" and "work" on one note; the inbox now counts 4.
        n.save("t", "b", System.currentTimeMillis(), new ArrayList<>(Arrays.asList("笔记", "work")));
        start(null);
        // Tab 2 is the search tab, which shows the query field.
        tabs().setTabIndex(2, true);
        idle();
        TextView query = (TextView) act.findViewById(R.id.query);
        assertEquals(View.VISIBLE, act.findViewById(R.id.searchlayout).getVisibility());
        // "wor" matches only the tag, not the repository.
        query.setText("wor");
        idle();
        assertEquals(Arrays.asList("work:1"), drawerItems());
        // "inb" matches only the inbox repository, listed with its 4 notes.
        query.setText("inb");
        idle();
        assertEquals(Arrays.asList(inbox().getName() + ":4"), drawerItems());
        // pinyin and initials only under a Chinese locale
        query.setText("biji");
        idle();
        // Under English, "biji" matches nothing.
        assertEquals(new ArrayList<String>(), drawerItems());
        // Switches the locale to zh-CN; finally restores "en" so later tests are not affected.
        RuntimeEnvironment.setQualifiers("zh-rCN");
        try {
            query.setText("biji");
            idle();
            assertEquals(Arrays.asList("笔记:1"), drawerItems());
            // Initials alone, "bj", also find the tag.
            query.setText("bj");
            idle();
            assertEquals(Arrays.asList("笔记:1"), drawerItems());
        } finally {
            RuntimeEnvironment.setQualifiers("en");
        }
    }

    @Test
    public void toolbarSearchFiltersByTitleOrContentAndHighlights() {
        start(null);
        SearchView search = (SearchView) ((Toolbar) act.findViewById(R.id.apptoolbar)).getMenu().findItem(R.id.search).getActionView();
        // False means not submitted: filtering follows the text as it changes.
        search.setQuery("images", false);
        idle();
        assertEquals(Arrays.asList("Images in notes"), titles());
        // A manual layout pass creates the first card's view so its title can be read.
        list().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1160, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 720, 1160);
        TextView t = (TextView) list().getChildAt(0).findViewById(R.id.title);
        CharSequence shown = t.getText();
        assertTrue(shown instanceof Spanned);
        // Exactly one styled span, the highlight of the match.
        assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), CharacterStyle.class).length);
        // content only: "repositories" is in the welcome note's text, not in a title
        search.setQuery("plain markdown files", false);
        idle();
        assertEquals(Arrays.asList("Welcome to EasyMark"), titles());
        // An empty query brings back all three notes.
        search.setQuery("", false);
        idle();
        assertEquals(3, notes().size());
    }

    @Test
    public void searchHighlightsTheMatchWhereLowercasingChangesTheTextsLength() {
        // "İ" becomes two characters when lower-cased by Java's default rules, so every offset in
        // the lower-cased title is one higher than in the original. The highlight must still cover
        // "Cat".
        inbox().createNote().save("İzmir Cat", "b", System.currentTimeMillis(), null);
        start(null);
        ((SearchView) ((Toolbar) act.findViewById(R.id.apptoolbar)).getMenu().findItem(R.id.search).getActionView()).setQuery("cat", false);
        idle();
        list().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1160, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 720, 1160);
        Spanned shown = (Spanned) ((TextView) list().getChildAt(0).findViewById(R.id.title)).getText();
        CharacterStyle span = shown.getSpans(0, shown.length(), CharacterStyle.class)[0];
        assertEquals("Cat", shown.subSequence(shown.getSpanStart(span), shown.getSpanEnd(span)).toString());
    }

    @Test
    public void addNoteListsANoteNotYetShown() {
        start(null);
        NoteEntry note = inbox().createNote();
        note.save("added", "b", System.currentTimeMillis(), null);
        ((me.calbevel.easymark.notelist.NoteListFragment) act.getSupportFragmentManager().findFragmentById(R.id.content_main)).addNote(note);
        assertTrue(titles().toString(), titles().contains("added"));
    }

    @Test
    public void floatingMenuOpensTheEditorForEachKind() {
        start(null);
        FloatingActionMenu menu = (FloatingActionMenu) act.findViewById(R.id.floatingmenu);
        View button = null;
        // The menu's own button is the FloatingActionButton child without an id; the loop keeps
        // the last such child it finds.
        for (int i = 0; i < menu.getChildCount(); i++) {
            View c = menu.getChildAt(i);
            if (c instanceof com.github.clans.fab.FloatingActionButton && c.getId() == View.NO_ID) button = c;
        }
        // The first tap only opens the menu, so nothing is started; the second tap, on the open
        // menu, starts the plain editor.
        button.performClick();
        settle();
        assertTrue(menu.isOpened());
        assertNull(nextStarted());
        button.performClick();
        idle();
        Intent plain = nextStarted();
        assertEquals(EditActivity.class.getName(), plain.getComponent().getClassName());
        assertEquals(2, plain.getIntExtra("edit_intent_mode", 0));
        // A new plain note goes to the inbox, passed by its repository id.
        assertEquals(inbox().getRepoId(), plain.getStringExtra("edit_repo"));

        act.findViewById(R.id.create_time_memory).performClick();
        idle();
        Intent chron = nextStarted();
        // The chronicle button opens the editor with content that contains "Chronicle".
        assertTrue(chron.getStringExtra("edit_contemt"), chron.getStringExtra("edit_contemt").contains("Chronicle"));

        act.findViewById(R.id.create_caemra).performClick();
        idle();
        ShadowActivity.IntentForResult cam = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity.class.getName(), cam.intent.getComponent().getClassName());
        // One picked image, returned under "selectedImages" as the picker activity's result; the
        // editor then opens with its path in the content.
        Intent picked = new Intent().putParcelableArrayListExtra("selectedImages",
                new ArrayList<>(Arrays.asList(new Image(1, "p.png", "/sdcard/p.png"))));
        shadowOf(act).receiveResult(cam.intent, Activity.RESULT_OK, picked);
        idle();
        Intent photo = nextStarted();
        assertTrue(photo.getStringExtra("edit_contemt"), photo.getStringExtra("edit_contemt").contains("/sdcard/p.png"));

        act.findViewById(R.id.create_attachment).performClick();
        idle();
        ShadowActivity.IntentForResult file = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(FileChooserActivity.class.getName(), file.intent.getComponent().getClassName());
        // This result holds a string list under "file_path"; the editor's content then names the
        // chosen file.
        shadowOf(act).receiveResult(file.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("file_path", new ArrayList<>(Arrays.asList("/sdcard/a.pdf"))));
        idle();
        Intent att = nextStarted();
        assertTrue(att.getStringExtra("edit_contemt"), att.getStringExtra("edit_contemt").contains("a.pdf"));

    }

    @Test
    public void tappingANoteOpensItInTheEditorWithTheSearchTerm() {
        start(null);
        SearchView search = (SearchView) ((Toolbar) act.findViewById(R.id.apptoolbar)).getMenu().findItem(R.id.search).getActionView();
        search.setQuery("images", false);
        idle();
        list().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1160, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 720, 1160);
        // After filtering, the only card is the matching note.
        list().getChildAt(0).performClick();
        idle();
        Intent open = nextStarted();
        assertEquals(EditActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(notes().get(0).getId(), open.getStringExtra("edit_noteid"));
        assertEquals("images", open.getStringExtra("edit_search"));

        // a save in the editor renames the note; the list follows
        ActivityController<EditActivity> edit = Robolectric.buildActivity(EditActivity.class, open).setup();
        idle();
        NoteEntry note = notes().get(0);
        note.save("Pictures", "Pictures\nnew text", System.currentTimeMillis(), null);
        // A StringList with the repository id makes the list reload that repository.
        me.calbevel.easymark.bus.RxBus.getInstance().post(new me.calbevel.easymark.model.StringList(note.getSource().getRepoId()));
        edit.pause().stop().destroy();
        // Clearing the query shows the renamed note whatever the old search term was.
        search.setQuery("", false);
        idle();
        assertTrue(titles().toString(), titles().contains("Pictures"));
    }

    @Test
    public void draftLeftFromACrashOffersReEditDownloadAndCancel() throws Exception {
        NoteEntry note = (NoteEntry) inbox().listNotes().get(0);
        // Records a pending draft with this text for an existing note, which start then finds and
        // offers in a dialog.
        ItemActions.applyAction(ItemActions.createAction(note.getId(), inbox().getRepoId()), "draft text");
        start(null);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((android.support.v7.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent reedit = nextStarted();
        assertEquals(3, reedit.getIntExtra("edit_intent_mode", 0));
        assertEquals(note.getId(), reedit.getStringExtra("edit_noteid"));
        assertTrue(new java.io.File(reedit.getStringExtra("temp_file_path")).isFile());

        // next resume: the dialog again; cancel closes it and keeps the draft
        ctl.pause().resume();
        idle();
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        ((android.support.v7.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        // Cancel leaves the one pending draft in place, so the dialog returns on the next resume.
        assertEquals(1, ItemActions.getPending().size());

        ctl.pause().resume();
        idle();
        d = ShadowDialog.getLatestDialog();
        ((android.support.v7.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertNotNull(shadowOf(act).getNextStartedActivityForResult());
    }

    @Test
    public void sharedTextBecomesANote() {
        // The text is shared as plain text. Its first line becomes the title, and the note is
        // saved to the inbox, which then counts 4.
        start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Shared title\nshared body")
                .setClass(RuntimeEnvironment.getApplication(), NotesActivity.class));
        assertEquals(4, notes().size());
        assertTrue(titles().toString(), titles().contains("Shared title"));
        assertEquals(4, inbox().countNotes());
    }

    @Test
    public void dayNightSwitchRecreatesWithOneWorkingList() {
        start(null);
        // The switch stores theme 1 in the "Theme" preferences, sets night mode and recreates the
        // activity, so act is fetched again from the controller.
        act.findViewById(R.id.daynight).performClick();
        idle();
        assertEquals(1, act.getSharedPreferences("Theme", 0).getInt("CurrentTheme", 0));
        assertEquals(android.support.v7.app.AppCompatDelegate.MODE_NIGHT_YES, android.support.v7.app.AppCompatDelegate.getDefaultNightMode());
        act = ctl.get();
        int lists = 0;
        // Counting NoteListFragment instances checks that the recreate did not leave a second list
        // behind.
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f instanceof me.calbevel.easymark.notelist.NoteListFragment) lists++;
        }
        assertEquals(1, lists);
        assertEquals(3, notes().size());
        // the drawer and the note cards stay light: tab titles, footer labels and a chronicle card's weekday are dark on them
        float drawer = android.graphics.Color.luminance(((android.graphics.drawable.ColorDrawable) act.findViewById(
                R.id.material_drawer_slider_layout).getBackground()).getColor());
        for (TextView label : new TextView[]{(TextView) tabs().getChildAt(0), (TextView) act.findViewById(R.id.settings), (TextView) act.findViewById(R.id.week)}) {
            // Each label must be darker than the drawer background by more than 0.5 in luminance.
            assertTrue(label.getText().toString(), drawer - android.graphics.Color.luminance(label.getCurrentTextColor()) > 0.5f);
        }
        // the list still follows changes after the recreate
        NoteEntry n = inbox().createNote();
        n.save("after", "after", System.currentTimeMillis(), null);
        // The new note reaches the list, which shows that the recreated list still listens on the
        // bus.
        me.calbevel.easymark.bus.RxBus.getInstance().post(new me.calbevel.easymark.model.StringList(inbox().getRepoId()));
        idle();
        assertEquals(4, notes().size());
        // Night mode is process-wide, so it is reset here for the tests that follow.
        android.support.v7.app.AppCompatDelegate.setDefaultNightMode(android.support.v7.app.AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Test
    public void footerCreateButtonAddsARepositoryOrOpensTheTagManager() {
        start(null);
        // On tab 0 the create button opens AddRepositorieActivity for a result, on tab 1 it opens
        // TagManagerActivity, and on tab 2 it is disabled.
        act.findViewById(R.id.createrepo).performClick();
        idle();
        ShadowActivity.IntentForResult add = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(AddRepositorieActivity.class.getName(), add.intent.getComponent().getClassName());
        tabs().setTabIndex(1, true);
        idle();
        act.findViewById(R.id.createrepo).performClick();
        idle();
        assertEquals(TagManagerActivity.class.getName(), nextStarted().getComponent().getClassName());
        tabs().setTabIndex(2, true);
        idle();
        assertFalse(act.findViewById(R.id.createrepo).isEnabled());
    }

    @Test
    public void backClosesDrawerThenMenuThenGoesToBackground() {
        start(null);
        android.support.v4.widget.DrawerLayout dl = (android.support.v4.widget.DrawerLayout) act.findViewById(R.id.material_drawer_layout);
        // The drawer and the menu are both opened without animation, so the first Back has two
        // things it could close.
        dl.openDrawer(android.view.Gravity.START, false);
        idle();
        FloatingActionMenu menu = (FloatingActionMenu) act.findViewById(R.id.floatingmenu);
        menu.open(false);
        settle();
        act.onBackPressed();
        // Five seconds let the drawer's closing slide and any delayed posts run out before
        // checking the menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // the drawer was closed first: the menu stays open
        assertTrue(menu.isOpened());
        assertFalse(shadowOf(act).isTaskMovedToBack());
        dl.closeDrawer(android.view.Gravity.START, false); // the end of the closing slide
        act.onBackPressed();
        settle();
        assertFalse(menu.isOpened());
        assertFalse(shadowOf(act).isTaskMovedToBack());
        // The third Back moves the task to the background without finishing the activity.
        act.onBackPressed();
        idle();
        assertTrue(shadowOf(act).isTaskMovedToBack());
        assertFalse(act.isFinishing());
    }

    private View row(int i) {
        // Lays the list out first; the index counts only laid-out children.
        list().measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1160, View.MeasureSpec.EXACTLY));
        list().layout(0, 0, 720, 1160);
        return list().getChildAt(i);
    }

    private void actionItem(int id) {
        // Selection actions are looked up from the whole window's decor view, not only the
        // activity content.
        act.getWindow().getDecorView().findViewById(id).performClick();
        idle();
    }

    /**
     * Depth-first search that returns the first RecyclerView found, used for lists inside dialogs.
     */
    private static RecyclerView firstList(View v) {
        if (v instanceof RecyclerView) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = firstList(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    private android.support.v7.app.AlertDialog dialog() {
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void longPressSelectionDeletesMovesAndPacks() {
        // A second local repository, "other", to be the target of the move.
        me.calbevel.easymark.storage.repo.LocalRepository other = new me.calbevel.easymark.storage.repo.LocalRepository(
                new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "other").getPath());
        RepositoryDbMigrator.saveRepositories(Arrays.asList(inbox(), other));
        start(null);
        // delete, then undo: the note comes back
        row(1).performLongClick();
        idle();
        actionItem(R.id.delete);
        // The card leaves the list at once; after undo both the list and the repository count 3
        // again.
        assertEquals(2, notes().size());
        View undo = act.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(act.getString(R.string.notelist_note_removed_undo), ((TextView) undo).getText().toString());
        undo.performClick();
        settle();
        assertEquals(3, notes().size());
        assertEquals(3, inbox().countNotes());
        // delete one, let the snackbar time out: exactly that one is gone
        String gone = notes().get(1).getId();
        row(1).performLongClick();
        idle();
        actionItem(R.id.delete);
        // Six seconds let the snackbar time out, after which the delete goes through; waitIdle
        // covers the io work that follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitIdle();
        assertEquals(2, inbox().countNotes());
        assertEquals(2, notes().size());
        for (NoteEntry n : notes()) assertFalse(gone.equals(n.getId()));

        // move a selected note to the other repository through the repository dialog
        String moved = notes().get(0).getName();
        row(0).performLongClick();
        idle();
        actionItem(R.id.move);
        android.support.v7.app.AlertDialog repos = dialog();
        RecyclerView repoList = firstList(repos.getWindow().getDecorView());
        repoList.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        repoList.layout(0, 0, 600, 800);
        // Child 1 is the second saved repository, "other"; the counts that follow confirm the
        // move.
        repoList.getChildAt(1).performClick();
        repos.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitIdle();
        assertFalse(repos.isShowing());
        assertEquals(1, inbox().countNotes());
        assertEquals(1, other.countNotes());
        assertEquals(moved, ((NoteEntry) other.listNotes().get(0)).getName());

        // pack two notes: newest first, the sort icon switches to oldest first, a drag swaps them back
        NoteEntry older = inbox().createNote();
        // Saved with times 1000 and 2000, so "newer" is the more recent of the two.
        older.save("older", "older text", 1000L, null);
        NoteEntry newer = inbox().createNote();
        newer.save("newer", "newer text", 2000L, null);
        me.calbevel.easymark.bus.RxBus.getInstance().post(new me.calbevel.easymark.model.StringList(inbox().getRepoId()));
        waitIdle();
        // With this pack sort mode the dialog opens newest first.
        AppPreferences.setPackSortMode(1);
        // The long press starts selection on "older", and the tap then adds "newer".
        row(titles().indexOf("older")).performLongClick();
        idle();
        row(titles().indexOf("newer")).performClick();
        idle();
        actionItem(R.id.pack);
        android.support.v7.app.AlertDialog pack = dialog();
        RecyclerView packList = firstList(pack.getWindow().getDecorView());
        assertEquals(Arrays.asList("newer", "older"), packNames(packList));
        // The sort icon flips the order to oldest first.
        pack.getWindow().getDecorView().findViewById(R.id.sort).performClick();
        idle();
        assertEquals(Arrays.asList("older", "newer"), packNames(packList));
        packList.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        packList.layout(0, 0, 600, 800);
        View first = packList.getChildAt(0);
        // The drag starts at the centre of the first row. Ten moves of a fifth of a row each come
        // to 10 × h/5 = 2h, so the row is dragged two rows down.
        float x = first.getWidth() / 2f, y = first.getHeight() / 2f;
        long down = android.os.SystemClock.uptimeMillis();
        packList.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding for a second lets the long-press delay pass, so the drag starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int i = 1; i <= 10; i++) {
            packList.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, x, y + i * first.getHeight() / 5f, 0));
        } // no idle while dragging: the helper's scroll runnable posts itself on every frame
        packList.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x, y + 2 * first.getHeight(), 0));
        settle();
        // The drag put "newer" back in first place.
        assertEquals(Arrays.asList("newer", "older"), packNames(packList));
        pack.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitIdle();
        NoteEntry packed = null;
        for (Object o : inbox().listNotes()) {
            String c = ((NoteEntry) o).getContent();
            if (c != null && c.contains("newer text") && c.contains("older text")) packed = (NoteEntry) o;
        }
        assertNotNull(packed);
        // The packed note's content keeps the dialog's order: "newer text" comes before "older
        // text".
        assertTrue(packed.getContent(), packed.getContent().indexOf("newer text") < packed.getContent().indexOf("older text"));
    }

    private static List<String> packNames(RecyclerView packList) {
        List<String> out = new ArrayList<>();
        com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<?> a = (com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<?>) packList.getAdapter();
        // Reads the pack dialog's adapter items in their current order.
        for (Object o : a.getAdapterItems()) out.add(((me.calbevel.easymark.widget.listItems.PackNoteItem) o).getNote().getName());
        return out;
    }
}
