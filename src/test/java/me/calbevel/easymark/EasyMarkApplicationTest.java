/*
 * Checks the application's first start under Robolectric. After the main looper runs its queued
 * work, exactly one local inbox repository must exist, its id must be saved in preferences, and it
 * must hold the two guide notes plus a chronicle note. The test then calls onCreate again and
 * drains the looper once more, and neither a repository nor a note may be added.
 */
package me.calbevel.easymark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.database.NoteMeta;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.base.NoteMetaBlock;
import me.calbevel.easymark.storage.repo.LocalRepository;
import me.calbevel.easymark.util.PrefWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EasyMarkApplicationTest {

    @Test
    public void firstStartCreatesInboxAndGuideNotesOnce() {
        EasyMarkApplication app = (EasyMarkApplication) RuntimeEnvironment.getApplication();
        // Runs whatever start-up queued on the main looper, so that work has finished before the
        // checks read the stored repositories and notes.
        shadowOf(Looper.getMainLooper()).idle();

        List<Repository> repos = RepositoryDbMigrator.getRepositories();
        assertEquals(1, repos.size());
        Repository inbox = repos.get(0);
        assertTrue(inbox instanceof LocalRepository);
        // The inbox id must match both the value from AppPreferences and the raw value under the
        // preference key, so the two ways of reading it agree.
        assertEquals(inbox.getRepoId(), AppPreferences.getInboxRepoId());
        assertEquals(inbox.getRepoId(), PrefWriter.getPrefString(R.string.pref_inbox_repo_id_key));

        List<String> names = names(inbox);
        // Exactly three names: one extra note created at start would fail here.
        assertEquals(3, names.size());
        assertTrue(names.contains(app.getString(R.string.guide_note_name) + ".md"));
        assertTrue(names.contains(app.getString(R.string.guide_about_image) + ".md"));
        assertTrue(names.contains("untitled-chronicle.md"));
        NoteMeta chronicle = NoteMetaStore.findByRepositoryAndName(inbox.getRepoId(), "untitled-chronicle.md");
        NoteMetaBlock meta = NoteMetaBlock.parse(NoteMetaStore.loadContent(chronicle.getNoteID()));
        assertEquals("Chronicle", meta.getType());
        // The chronicle's date must fall within 120,000 ms (two minutes) of now, either side; a
        // date set a few seconds earlier during start-up passes.
        assertTrue(Math.abs(meta.getDate() - System.currentTimeMillis()) < 120_000);
        assertTrue(NoteMetaStore.loadContent(chronicle.getNoteID()).contains("100% in"));

        // a second start adds nothing
        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, RepositoryDbMigrator.getRepositories().size());
        // After the second start, the current repository must still hold only the same three
        // notes.
        assertEquals(3, names(RepositoryDbMigrator.getCurrentRepository()).size());
    }

    /**
     * Collects the note names that findNames returns for the repository's id; the checks use only
     * size and contains, so order does not matter.
     */
    private static List<String> names(Repository repo) {
        List<String> names = new ArrayList<>();
        for (NoteMeta m : NoteMetaStore.findNames(repo.getRepoId())) {
            names.add(m.getName());
        }
        return names;
    }
}
