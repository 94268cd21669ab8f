/*
 * Checks RepoIntentParser.parseIntent, which turns an add-repository result intent into Repository
 * objects. add_repo_type picks the kind, and a key specific to that kind carries one path per
 * repository to create. The cloud kinds also carry a persist string, from which their storage's
 * account details are rebuilt. paths() builds intents with a path list for the kinds that take
 * one.
 */
package me.calbevel.easymark.notes.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.calbevel.easymark.repository.CloudRepository;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.repo.GoogleDriveRepository;
import me.calbevel.easymark.storage.repo.LocalRepository;
import me.calbevel.easymark.storage.repo.WebDavRepository;
import me.calbevel.easymark.storage2.GoogleDriveStorage;
import me.calbevel.easymark.storage2.WebDavStorage;

@RunWith(RobolectricTestRunner.class)
public class RepoIntentParserTest {

    /** Job 5: types 2000 to 2004 become the matching repositories, each cloud one on its persist string. */
    @Test
    public void readsEveryRepositoryType() {
        // Two paths give two local repositories. Each is named after its path's last segment,
        // keeps its full path and gets its own repo id.
        List<Repository> local = RepoIntentParser.parseIntent(paths(2000, "add_repo_local", "/sd/Diary", "/sd/Travel"));
        assertEquals(2, local.size());
        assertTrue(local.get(0) instanceof LocalRepository && local.get(1) instanceof LocalRepository);
        assertEquals("Diary", local.get(0).getName());
        assertEquals("/sd/Travel", ((LocalRepository) local.get(1)).getPath());
        assertFalse(local.get(0).getRepoId().equals(local.get(1).getRepoId()));

        // Type 2001 takes a single File extra rather than a list. Checking first that the folder
        // is absent proves the parser is what creates it.
        File dir = new File(AppPreferences.getAppDir(), "Normal");
        assertFalse(dir.exists());
        List<Repository> normal = RepoIntentParser.parseIntent(
                new Intent().putExtra("add_repo_type", 2001).putExtra("add_repo_local", dir));
        assertTrue(dir.isDirectory());
        assertEquals(dir.getAbsolutePath(), ((LocalRepository) normal.get(0)).getPath());

        // type 2002 prepares the Dropbox account over the network: DropboxRepositoryTest runs it
        // against the stand-in server

        String webdavPersist = WebDavStorage.serialize("http://127.0.0.1:8080/dav/", "user", "secret");
        // The name is the last path segment, and the storage's URL comes back from the serialized
        // persist string unchanged.
        CloudRepository webdav = (CloudRepository) RepoIntentParser.parseIntent(
                paths(2003, "add_repo_webdav_path", "/dav/work").putExtra("add_repo_webdav_persist", webdavPersist)).get(0);
        assertTrue(webdav instanceof WebDavRepository);
        assertEquals("work", webdav.getName());
        assertEquals("http://127.0.0.1:8080/dav/", ((WebDavStorage) webdav.getCloudStorage()).getUrl());

        // The path is kept as given, and the storage label is the persist string itself.
        CloudRepository drive = (CloudRepository) RepoIntentParser.parseIntent(
                paths(2004, "add_repo_gdrive_path", "/Notes").putExtra("add_repo_gdrive_persist", "someone@example.com")).get(0);
        assertTrue(drive instanceof GoogleDriveRepository);
        assertEquals("/Notes", drive.getPath());
        assertTrue(drive.getCloudStorage() instanceof GoogleDriveStorage);
        assertEquals("someone@example.com", drive.getCloudStorage().getLabel());
    }

    /**
     * Puts the repository type and the given paths, as a string array list, under the key that
     * type reads.
     */
    private static Intent paths(int type, String key, String... paths) {
        return new Intent().putExtra("add_repo_type", type)
                .putStringArrayListExtra(key, new ArrayList<>(Arrays.asList(paths)));
    }
}
