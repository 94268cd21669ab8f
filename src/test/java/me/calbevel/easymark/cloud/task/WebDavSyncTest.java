/*
 * Syncs a WebDAV repository end to end through CloudSyncManager and CloudStorageService against a
 * local WebDAV server that keeps its files on disk. The test edits server.file paths directly to
 * act as another client, and reads them back to check uploads. sync queues a full sync, and drain
 * runs the service until the repository has no CloudTask rows and nothing pending. Saves, renames
 * and deletes are pushed by drain alone. Modification times are set by hand, so server files look
 * older or newer than the last sync.
 */
package me.calbevel.easymark.cloud.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.WebDavServer;
import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.model.TimedString;
import me.calbevel.easymark.database.CloudTask;
import me.calbevel.easymark.database.NoteMeta;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.service.CloudStorageService;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.storage.repo.WebDavRepository;
import me.calbevel.easymark.storage2.WebDavStorage;
import me.calbevel.easymark.util.NoteInfoParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A WebDAV repository synced by the app's CloudSyncManager and CloudTaskRunner with a real WebDAV server (rclone). */
@RunWith(RobolectricTestRunner.class)
public class WebDavSyncTest {

    private WebDavServer server;
    private WebDavRepository repo;

    @Before
    public void startServer() throws Exception {
        // A new server per test, closed in stopServer, so each test starts from empty storage.
        server = WebDavServer.start();
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void localChangesReachTheServerAndAFullSyncBringsTheServersIn() throws Exception {
        // Truncated to a whole second and then one hour back, e.g. 1700000123456 gives
        // 1700000123000 - 3600000 = 1699996523000, so the seed files are older than anything saved
        // now; later server edits add 60 s and 120 s to keep their order.
        long past = System.currentTimeMillis() / 1000 * 1000 - 3600_000;
        write("notes/kept.md", "# kept\nold", past);
        write("notes/gone.md", "# gone", past);
        repo = new WebDavRepository(WebDavStorage.serialize(server.url(), WebDavServer.USER, WebDavServer.PASS), "/notes");
        List<Repository> repos = RepositoryDbMigrator.getRepositories();
        repos.add(repo);
        RepositoryDbMigrator.saveRepositories(repos);
        // The repository is saved to the stored list first, because sync works from its repo id.
        sync();
        assertEquals("# kept\nold", content("kept.md"));
        // The first full sync leaves an assets folder next to the notes.
        assertTrue(server.file("notes/assets").isDirectory());

        // a new note with an image, then renamed without it, then deleted
        File png = File.createTempFile("pic", ".png");
        png.deleteOnExit();
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        NoteEntry note = repo.newDirtyNote();
        note.save("first", "# first\n![pic](" + png.getPath() + ")\n", System.currentTimeMillis(), new ArrayList<String>());
        drain();
        String saved = read("notes/first.md");
        // The uploaded note's image link is taken as a path relative to notes/, and that file must
        // exist on the server.
        String asset = NoteInfoParser.findImages(saved).get(0);
        assertTrue(server.file("notes/" + asset).isFile());
        note = repo.findNote(note.getId()); // as the editor does before each save
        // The same note saved under a new title without the image: the old file and the now unused
        // asset must both go.
        note.save("second", "# first\n", System.currentTimeMillis(), new ArrayList<String>());
        drain();
        assertFalse(server.file("notes/first.md").exists());
        assertEquals("# first\n", read("notes/second.md"));
        assertFalse(server.file("notes/" + asset).exists());
        repo.findNote(note.getId()).delete(true);
        drain();
        assertFalse(server.file("notes/second.md").exists());

        // a full sync brings in notes created or changed on the server and drops those deleted there
        write("notes/new.md", "# new\nfrom server", past + 60_000);
        write("notes/kept.md", "# kept\nchanged", past + 60_000);
        // Removed straight from disk, as another client would, so only a full sync can notice it.
        assertTrue(server.file("notes/gone.md").delete());
        sync();
        assertEquals("# new\nfrom server", content("new.md"));
        assertEquals("# kept\nchanged", content("kept.md"));
        assertNull(NoteMetaStore.findByRepositoryAndName(repo.getRepoId(), "gone.md"));

        // a local edit of a note changed on the server meanwhile keeps the server's copy as kept_pre.md
        NoteEntry kept = repo.findNote(NoteMetaStore.findByRepositoryAndName(repo.getRepoId(), "kept.md").getNoteID());
        // Dated 120 s past the seed, later than the 60 s edit that the last sync brought in, so
        // the server copy has changed since that sync.
        write("notes/kept.md", "# kept\nserver edit", past + 120_000);
        kept.save("kept", "# kept\nlocal edit", System.currentTimeMillis(), new ArrayList<String>());
        drain();
        assertEquals("# kept\nlocal edit", read("notes/kept.md"));
        assertEquals("# kept\nserver edit", read("notes/kept_pre.md"));
        // The server's copy is kept both as kept_pre.md on the server and as a note of that name
        // in the store.
        assertEquals("# kept\nserver edit", content("kept_pre.md"));

        // an account with an empty password
        assertEquals(WebDavServer.USER, new WebDavRepository(WebDavStorage.serialize(server.url(),
                WebDavServer.USER, ""), "/other").getCloudStorage().getLabel());
    }

    private void sync() throws InterruptedException {
        CloudSyncManager.queueRepo(repo.getRepoId());
        drain();
    }

    /** Runs the sync service the enqueue calls started until the repository's work is done (at most 30 s). */
    private void drain() throws InterruptedException {
        // Built and started once per call; the loop below waits on the database and the pending
        // list, not on the service stopping.
        org.robolectric.android.controller.ServiceController<CloudStorageService> service =
                Robolectric.buildService(CloudStorageService.class).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 30000;
        // Done only when no CloudTask rows remain for the repository and CloudSyncManager has
        // nothing pending for it, since either means work is left.
        while (DataSupport.where("repoid = ?", repo.getRepoId()).count(CloudTask.class) > 0
                || CloudSyncManager.isPending(repo.getRepoId())) {
            // On timeout, the message carries the last sticky error text, if any, and every task
            // still stored, to show where the sync stalled.
            assertTrue("sync timed out: " + (RxBus.getInstance().getStickyEvent(TimedString.class) == null ? null : RxBus.getInstance().getStickyEvent(TimedString.class).getText()) + tasks(),
                    System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        service.destroy();
    }

    private String tasks() {
        StringBuilder sb = new StringBuilder();
        // One bracket per stored task with its mode, name and target name; it reads all
        // repositories' tasks, not only this one's.
        for (CloudTask t : DataSupport.findAll(CloudTask.class, false)) sb.append(" [").append(t.getMode()).append(' ').append(t.getName()).append(" -> ").append(t.getToname()).append(']');
        return sb.toString();
    }

    private String content(String name) {
        NoteMeta meta = NoteMetaStore.findByRepositoryAndName(repo.getRepoId(), name);
        assertNotNull(name, meta);
        // Fails, with the note's name, when the note is not in the store, rather than returning
        // null.
        return NoteMetaStore.loadContent(meta.getNoteID());
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(server.file(path).toPath()), StandardCharsets.UTF_8);
    }

    private void write(String path, String text, long mtime) throws IOException {
        File f = server.file(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // setLastModified returns false when the time cannot be set, and the ordering of server
        // edits depends on it.
        assertTrue(f.setLastModified(mtime));
    }
}
