/*
 * Writes an old-format repositories store as JSON into default SharedPreferences under
 * pref_repositories_db_key, runs RepositoryDbMigrator.upgrade() and reads the stored JSON back.
 * The first test starts at version 1 and checks what the steps up to 6 leave behind. An inbox
 * repository is prepended, the WebDAV persist value is reshaped, a lock flag is added, and the
 * local repository gets a new id with its notes indexed in NoteMetaStore and its assets moved. A
 * second upgrade must then change nothing. The second test checks that a local folder which can't
 * be listed doesn't stop the upgrade.
 */
package me.calbevel.easymark.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.database.NoteMeta;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.repo.LocalRepository;
import me.calbevel.easymark.storage.repo.WebDavRepository;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RepositoryDbMigratorTest {

    @Test
    public void versionOneStoreIsUpgradedStepByStepToSix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The latest store version in resources is 6; the expected values below are built around
        // that.
        assertEquals("6", app.getString(R.string.repositories_db_version));

        File folder = new File(app.getFilesDir(), "old-local");
        new File(folder, "assets").mkdirs();
        // plan.md carries a meta block of type Chronicle. skip.png is not a note, so only one note
        // is expected to be indexed for this folder.
        write(new File(folder, "plan.md"), "```meta\nTYPE = Chronicle\n```\nplan text");
        write(new File(folder, "skip.png"), "x");
        write(new File(folder, "assets/pic.png"), "png");

        // At version 1 the WebDAV persist value is a JSON object holding host, user and password.
        // After the upgrade it is one string: the host without its sub/dir tail, followed by user
        // and password, each preceded by the <keyword> separator.
        JSONObject webdav = new JSONObject().put("repo_id", "w").put("repo_type", Repository.RepoType.WebDAV.ordinal())
                .put("repo_name", "dav").put("cloud_storage_path", "notes").put("cloud_storage_updatetime", 0)
                .put("cloud_storage_persist", new JSONObject().put("host", "http://127.0.0.1:8080/dav/sub/dir")
                        .put("user", "u").put("password", "p").toString());
        JSONObject local = new JSONObject().put("repo_id", "l").put("repo_type", Repository.RepoType.Internal.ordinal())
                .put("repo_name", "old").put("local_path", folder.getAbsolutePath());
        // The store has a db_version number and a repos array; both repositories start at version
        // 1.
        JSONObject store = new JSONObject().put("db_version", 1).put("repos", new JSONArray().put(webdav).put(local));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_repositories_db_key), store.toString()).commit();

        new RepositoryDbMigrator(app).upgrade();

        JSONObject saved = new JSONObject(PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_repositories_db_key), ""));
        assertEquals(6, saved.getInt("db_version"));
        JSONArray repos = saved.getJSONArray("repos");
        // Three repositories: the inbox, added at the front and also saved as the inbox
        // preference, then the WebDAV one, then the local one.
        assertEquals(3, repos.length());
        assertEquals("inboxrepository", repos.getJSONObject(0).getString("repo_id"));
        assertEquals("inboxrepository", AppPreferences.getInboxRepoId());
        assertEquals("http://127.0.0.1:8080/dav/<keyword>u<keyword>p",
                repos.getJSONObject(1).getString("cloud_storage_persist"));
        // The WebDAV entry gains a lock flag, stored as false.
        assertFalse(repos.getJSONObject(1).getBoolean("lock"));
        // The local repository's id "l" is replaced by one starting with "Internal_". That new id
        // keys both its note rows and its asset folder below.
        String localId = repos.getJSONObject(2).getString("repo_id");
        assertTrue(localId.startsWith("Internal_"));

        // getRepositories parses the upgraded store in the same order as the array.
        List<Repository> parsed = RepositoryDbMigrator.getRepositories();
        assertEquals(3, parsed.size());
        assertTrue(parsed.get(0) instanceof LocalRepository);
        assertTrue(parsed.get(1) instanceof WebDavRepository);
        List<NoteMeta> notes = NoteMetaStore.findByRepository(localId);
        assertEquals(1, notes.size());
        assertEquals("plan.md", notes.get(0).getName());
        assertTrue(notes.get(0).getMetastring().contains("Chronicle"));
        // The asset is moved, not copied: it now sits under the files dir in a folder named after
        // the new id, and the old folder no longer has it.
        assertTrue(new File(AppPreferences.getFilesDirPath(), localId + "/assets/pic.png").isFile());
        assertFalse(new File(folder, "assets/pic.png").exists());

        // a store at the latest version is left as it is
        String before = PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_repositories_db_key), "");
        new RepositoryDbMigrator(app).upgrade();
        assertEquals(before, PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_repositories_db_key), ""));
        assertNotNull(RepositoryDbMigrator.findRepositoryById(localId));
    }

    @Test
    public void folderThatCannotBeListedDoesNotStopTheUpgrade() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The path points below a plain file, so it can't be listed. Starting from version 3, the
        // upgrade must still reach version 6.
        File file = new File(app.getFilesDir(), "plain-file");
        write(file, "x");
        JSONObject local = new JSONObject().put("repo_id", "l").put("repo_type", Repository.RepoType.Internal.ordinal())
                .put("repo_name", "old").put("local_path", new File(file, "notes").getAbsolutePath());
        String key = app.getString(R.string.pref_repositories_db_key);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, new JSONObject().put("db_version", 3)
                .put("repos", new JSONArray().put(local)).toString()).commit();

        new RepositoryDbMigrator(app).upgrade();

        assertEquals(6, new JSONObject(PreferenceManager.getDefaultSharedPreferences(app).getString(key, "")).getInt("db_version"));
    }

    private static void write(File f, String text) throws Exception {
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
    }
}
