/*
 * Exercises a LocalRepository under Robolectric as one long scenario whose steps share state: the
 * repository directory, the saved repository list and the static tag registry in TagHelper. It
 * saves notes and checks the stored file name built from title and tags, numbering of duplicate
 * names, and image assets that are imported and later removed. It then checks counts across this
 * repository and an AllRepository, tag counts after retagging and deleting, and a tag order that
 * is saved as JSON and rebuilt from the notes. Each step relies on what the earlier ones left
 * behind, so the steps must stay in this order.
 */
package me.calbevel.easymark.storage.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.about.TagHelper;
import me.calbevel.easymark.database.NoteMeta;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.util.NoteInfoParser;
import me.calbevel.easymark.util.PrefWriter;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalRepositoryTest {

    @Test
    public void notesAssetsCountsAndTagsOfALocalRepository() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Notes and imported assets live under this directory, and the asset checks below resolve
        // their paths against it.
        LocalRepository repo = new LocalRepository(new File(app.getFilesDir(), "work").getAbsolutePath());
        List<Repository> repos = RepositoryDbMigrator.getRepositories();
        // The repository is registered and the tags reloaded before any save, so the later
        // AllRepository listing and the tag counts include this repository.
        repos.add(repo);
        RepositoryDbMigrator.saveRepositories(repos);
        TagHelper.reloadTags();
        File pic = new File(app.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            // The bytes are arbitrary; the checks only test whether the copied asset file exists.
            out.write(new byte[]{1, 2, 3});
        }

        // save: row, content with the image imported as an asset, tags in the name
        NoteEntry trip = repo.createNote();
        trip.save("Trip", "# Trip\n![pic](" + pic.getAbsolutePath() + ")\n", 1000L, Arrays.asList("travel"));
        trip = repo.findNote(trip.getId());
        assertEquals("Trip@travel.md", trip.getTitle());
        assertEquals(Arrays.asList("travel"), trip.getTagList());
        // The saved content now refers to the imported copy, not to the cache file, by a path
        // relative to the repository directory.
        String asset = NoteInfoParser.findImages(trip.getContent()).get(0);
        File assetFile = new File(repo.getRepoDir(), asset);
        assertTrue(assetFile.isFile());

        // same name: "(1)"
        NoteEntry second = repo.createNote();
        second.save("Trip", "again", 2000L, Arrays.asList("travel"));
        // A second note with the same title and tags gets "(1)" before the "@", so the two files
        // don't collide.
        assertEquals("Trip(1)@travel.md", repo.findNote(second.getId()).getTitle());
        // the saved entry itself carries the new name; a stored note is not missing
        assertEquals("Trip(1)@travel.md", second.getTitle());
        assertFalse(repo.isMissing(second.getId()));

        // a removed image is deleted from the assets
        trip.save("Trip", "# Trip\n", 3000L, Arrays.asList("travel"));
        assertFalse(assetFile.exists());

        // listing and counting: the repository, All, a tag
        assertEquals(2, repo.countNotes());
        assertEquals(2, repo.listNotes().size());
        AllRepository all = new AllRepository();
        all.addRepositories(RepositoryDbMigrator.getRepositories());
        // Five notes across all registered repositories means this repository's 2 plus 3 that the
        // other repositories already hold in this setup.
        assertEquals(5, all.listNotes().size());
        assertEquals(5, all.countNotes());
        assertEquals(2, NoteMetaStore.findBasicInfo("travel").size());
        assertEquals(2, TagHelper.findTag("travel").getCount());

        // rename with other tags counts down and up
        repo.findNote(second.getId()).save("Plan", "again", 4000L, Arrays.asList("work"));
        assertEquals(1, TagHelper.findTag("travel").getCount());
        assertEquals(1, TagHelper.findTag("work").getCount());

        // delete removes the note and its assets
        File pic2 = new File(app.getCacheDir(), "pic2.png");
        try (FileOutputStream out = new FileOutputStream(pic2)) {
            out.write(new byte[]{4, 5});
        }
        NoteEntry plan = repo.findNote(second.getId());
        plan.save("Plan", "![p](" + pic2.getAbsolutePath() + ")\n", 5000L, Arrays.asList("work"));
        File asset2 = new File(repo.getRepoDir(), NoteInfoParser.findImages(repo.findNote(second.getId()).getContent()).get(0));
        assertTrue(asset2.isFile());
        assertTrue(repo.findNote(second.getId()).deleteAll());
        assertNull(repo.findNote(second.getId()));
        assertFalse(asset2.exists());
        assertEquals(1, repo.countNotes());
        // Deleting the last note with "work" leaves the tag registered with a count of 0; findTag
        // still returns it.
        assertEquals(0, TagHelper.findTag("work").getCount());

        // the tag registry: rename, swap, saved as JSON under "tags", reload from the notes
        assertTrue(TagHelper.renameTag(true, "work", "job"));
        TagHelper.addTags(true, false, false, "zz");
        List<String> order = names();
        // The expected order is a plain swap of the same two positions in a snapshot taken before
        // the call.
        TagHelper.swapTags(order.indexOf("travel"), order.indexOf("zz"));
        List<String> swapped = new ArrayList<>(order);
        Collections.swap(swapped, order.indexOf("travel"), order.indexOf("zz"));
        assertEquals(swapped, names());
        // The registry is saved under the "tags" preference as a JSON array of objects whose
        // "name" follows the current order.
        JSONArray saved = new JSONArray(PrefWriter.read("tags"));
        assertEquals(swapped.size(), saved.length());
        assertEquals(swapped.get(0), saved.getJSONObject(0).getString("name"));
        // Reloading rebuilds the registry from the notes alone, so "job" and "zz", which no note
        // carries, drop out and only "travel" with its 1 note remains.
        assertTrue(TagHelper.reloadTags());
        assertEquals(Arrays.asList("travel"), names());
        assertEquals(1, TagHelper.findTag("travel").getCount());
    }

    /**
     * Tag names in the registry's current order, used to compare orders before and after a swap or
     * reload.
     */
    private static List<String> names() {
        List<String> names = new ArrayList<>();
        for (TagHelper.Tag tag : TagHelper.getTags()) {
            names.add(tag.getName());
        }
        return names;
    }
}
