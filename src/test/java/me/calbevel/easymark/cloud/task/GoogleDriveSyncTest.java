/*
 * Syncs a Google Drive repository both ways through CloudSyncManager and CloudStorageService
 * against a DriveStubServer that serves a temporary folder on disk. Each check looks at two
 * places: the app's note store through NoteMetaStore, and the stub's files on disk. Every test
 * starts from a Notes folder that holds old.md and gone.md. addRepository registers a repository
 * for the test's own account, and runService runs the service once, idling the main looper until
 * the service stops itself. Full syncs are queued with queueRepo first; the steps that save or
 * delete a note only call runService. The last test calls DrivePathService directly, with no
 * service.
 */
package me.calbevel.easymark.cloud.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.activity.NotesActivity;
import me.calbevel.easymark.database.NoteMeta;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.service.CloudStorageService;
import me.calbevel.easymark.storage.DriveNote;
import me.calbevel.easymark.storage.repo.GoogleDriveRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubs.drive.DriveStubServer;

/**
 * A Google Drive repository syncs with DriveStubServer both ways: notes, assets, renames and deletes
 * reach the Drive and the Drive's changes come in; duplicate names are reported on the notes
 * screen, both sides of a conflict are kept, and a folder gone from the Drive brings in nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveSyncTest {

    /** Storages are kept per account for the app's life: each test has its own, bound to its server. */
    private final String account = "user" + System.nanoTime() + "@example.com";

    /**
     * Started on a fresh temporary root in startDrive and stopped after every test, so no Drive
     * state carries between tests.
     */
    private final DriveStubServer drive = new DriveStubServer();
    private Application app;
    private File root;
    /**
     * The Drive's /Notes folder on disk; write and read work inside it, so assertions see exactly
     * what the sync uploaded.
     */
    private File folder;

    @Before
    public void startDrive() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new temporary root per test keeps one test's Drive files out of another's.
        root = Files.createTempDirectory("drive").toFile();
        folder = new File(root, "Notes");
        folder.mkdir();
        write("old.md", "# old");
        write("gone.md", "# gone");
        drive.start(root, 0);
        // commit is synchronous, so drive_root_url is stored before any sync in this test reads
        // it; the URL is read after start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("drive_root_url", drive.getRootUrl()).commit();
        // Adds the test's account to Robolectric's AccountManager under the com.google type, so an
        // account of that name exists for the repository built with it.
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
    }

    @After
    public void stopDrive() {
        drive.stop();
    }

    @Test
    public void notesSyncBothWaysAndDuplicateNamesAreReported() throws Exception {
        GoogleDriveRepository repo = addRepository("/Notes");
        String rid = repo.getRepoId();

        // first full sync brings in the Drive's notes
        CloudSyncManager.queueRepo(rid);
        runService();
        assertEquals("# old", content(rid, "old.md"));
        // gone.md must be known here, so that its absence after the later full sync shows that a
        // note deleted on the Drive gets dropped.
        assertNotNull(NoteMetaStore.findByRepositoryAndName(rid, "gone.md"));

        // a save with a local image: the note and its asset reach the Drive
        File image = File.createTempFile("pic", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        DriveNote note = (DriveNote) repo.newDirtyNote();
        // The image link is an absolute local path outside the repository; the next assertions
        // expect assets/ instead, so the upload copies the image and rewrites the link.
        note.save("hello", "# hello\n![pic](" + image.getAbsolutePath() + ")\n", System.currentTimeMillis(), new ArrayList<String>());
        runService();
        assertTrue(read("hello.md").startsWith("# hello\n![pic](assets/"));
        File[] assets = new File(folder, "assets").listFiles();
        // Exactly one asset, and its file name is in the uploaded text, so the rewritten link and
        // the uploaded file match.
        assertEquals(1, assets.length);
        assertTrue(read("hello.md").contains(assets[0].getName()));

        // rename, then a new note under the old name, then delete the renamed one
        String helloText = read("hello.md");
        // Saving the loaded note under a new title is a rename: hello.md must be gone and
        // greeting.md must hold the same text.
        repo.loadNote(note.getId()).save("greeting", helloText, System.currentTimeMillis(), new ArrayList<String>());
        runService();
        assertFalse(new File(folder, "hello.md").exists());
        assertEquals(helloText, read("greeting.md"));
        // A new note that reuses the freed name must get its own file while greeting.md stays
        // untouched, so the renamed note no longer owns the old path.
        repo.newDirtyNote().save("hello", "# hello again", System.currentTimeMillis(), new ArrayList<String>());
        runService();
        assertEquals("# hello again", read("hello.md"));
        assertEquals(helloText, read("greeting.md"));
        repo.loadNote(note.getId()).delete(false);
        runService();
        assertFalse(new File(folder, "greeting.md").exists());

        // changes made on the Drive: a new note, an edited one, a deleted one
        write("new.md", "# new");
        write("old.md", "# old, edited");
        // Moves old.md's modification time one minute ahead, so it counts as newer than the last
        // sync even if this runs within the same second.
        Files.setLastModifiedTime(new File(folder, "old.md").toPath(), FileTime.fromMillis(System.currentTimeMillis() + 60000));
        new File(folder, "gone.md").delete();
        CloudSyncManager.queueRepo(rid);
        runService();
        assertEquals("# new", content(rid, "new.md"));
        assertEquals("# old, edited", content(rid, "old.md"));
        assertNull(NoteMetaStore.findByRepositoryAndName(rid, "gone.md"));

        // two files named dup.md in the folder: the notes screen warns
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
        write("dup.md", "# one");
        write("dup.md~~2", "# two");
        CloudSyncManager.queueRepo(rid);
        runService();
        // Built from the same string resource with the folder path and file name, so the check
        // does not depend on the wording.
        String warning = app.getString(R.string.msg_fresh_failed_gd_same_name, "/Notes", "dup.md");
        // The dialog shows only after main-looper work, so waitFor idles the looper until a
        // showing dialog carries exactly that message.
        waitFor(() -> {
            for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
                TextView message = d.findViewById(android.R.id.message);
                if (d.isShowing() && message != null && warning.equals(message.getText().toString())) return true;
            }
            return false;
        });
        notes.finish();
    }

    @Test
    public void bothSidesOfAConflictAreKeptAndAMissingFolderBringsInNothing() throws Exception {
        GoogleDriveRepository repo = addRepository("/Notes");
        CloudSyncManager.queueRepo(repo.getRepoId());
        // A first full sync makes old.md a known note, so the changes on both sides below count as
        // a conflict.
        runService();

        // edited on the Drive since the last sync and edited here: the Drive's text moves to old_pre.md
        write("old.md", "# theirs");
        Files.setLastModifiedTime(new File(folder, "old.md").toPath(), FileTime.fromMillis(System.currentTimeMillis() + 60000));
        String id = NoteMetaStore.findByRepositoryAndName(repo.getRepoId(), "old.md").getNoteID();
        // A local save after the Drive's edit gives the conflict; the Drive's text ends up in
        // old_pre.md and the local text in old.md.
        repo.loadNote(id).save("old", "# mine", System.currentTimeMillis(), new ArrayList<String>());
        runService();
        assertEquals("# theirs", read("old_pre.md"));
        assertEquals("# mine", read("old.md"));

        // a repository whose folder is not on the Drive (any more) takes nothing from the Drive's root
        Files.write(new File(root, "todo.md").toPath(), "# todo".getBytes(StandardCharsets.UTF_8));
        GoogleDriveRepository gone = addRepository("/Gone");
        CloudSyncManager.queueRepo(gone.getRepoId());
        runService();
        assertEquals(0, NoteMetaStore.countByRepository(gone.getRepoId()));
    }

    /** A folder renamed or deleted, then made again: a write to a former child's path lands in the new folder. */
    @Test
    public void formerChildPathsOfARenamedOrDeletedFolderReachTheNewFolder() throws Exception {
        // Same account as the repositories, but the path layer is called directly, without a
        // repository or the sync service.
        me.calbevel.googledrive.DrivePathService paths = new me.calbevel.googledrive.DrivePathService(app, account);
        for (boolean rename : new boolean[]{true, false}) {
            // Listing first makes /Notes and its children known before the folder is renamed or
            // deleted on each pass.
            paths.listDirectory("/Notes");
            assertTrue(rename ? paths.renamePath("/Notes", "Old") : paths.deletePath("/Notes"));
            assertTrue(paths.createFolder("/Notes"));
            paths.writeFile("/Notes/old.md", new java.io.ByteArrayInputStream("# new".getBytes(StandardCharsets.UTF_8)));
            // read looks in the new Notes folder on disk, so the write went there and not to the
            // folder that was renamed or deleted.
            assertEquals("# new", read("old.md"));
        }
        // After both passes Old/old.md still holds the seed text, so the write on the rename pass
        // did not follow the folder to its new name.
        assertEquals("# old", new String(Files.readAllBytes(new File(root, "Old/old.md").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Appends to the stored repository list and saves it; the repo id is the key that queueRepo
     * and NoteMetaStore take.
     */
    private GoogleDriveRepository addRepository(String path) {
        GoogleDriveRepository repo = new GoogleDriveRepository(account, path);
        List<Repository> repos = RepositoryDbMigrator.getRepositories();
        repos.add(repo);
        RepositoryDbMigrator.saveRepositories(repos);
        return repo;
    }

    /** Runs the sync service the app started and waits until it stops itself. */
    private void runService() throws InterruptedException {
        // Drains Robolectric's record of stopped services, so the wait below sees only the stop
        // from this run.
        while (shadowOf(app).getNextStoppedService() != null) {
            // stops of earlier runs
        }
        ServiceController<CloudStorageService> service = Robolectric.buildService(CloudStorageService.class).create();
        // Flags 0 and start id 1; the service then works through what is queued and stops itself,
        // which ends the wait.
        service.startCommand(0, 1);
        waitFor(() -> shadowOf(app).getNextStoppedService() != null);
        service.destroy();
    }

    private static String content(String rid, String name) {
        NoteMeta meta = NoteMetaStore.findByRepositoryAndName(rid, name);
        // Returns null rather than failing when the note is unknown, so an assertEquals against a
        // name shows the missing note.
        return meta == null ? null : NoteMetaStore.loadContent(meta.getNoteID());
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Polls for up to 20 seconds, then fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Runs the main-looper tasks that background sync threads post, so their results reach
            // the service and the UI; the 20 ms sleep then lets those threads go on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
