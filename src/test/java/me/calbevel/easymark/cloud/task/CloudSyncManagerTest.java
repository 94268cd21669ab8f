/*
 * Runs the cloud sync machinery end to end under Robolectric, against storage that lives on the
 * local disk. Tests register a repository with addRepository, make changes that queue CloudTask
 * rows, and call wakeService or queueRepo. runService then starts CloudStorageService from the
 * intent that call recorded. The service's workers run on other threads, so each test polls with
 * waitFor until one of three things happens: the task table empties, a TaskResult of the wanted
 * type arrives through a bus subscription, or a sticky TimedString reports a failure. Recorded
 * service starts are drained first, so runService picks up the right intent.
 */
package me.calbevel.easymark.cloud.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.evernote.android.job.v21.PlatformJobService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.database.CloudTask;
import me.calbevel.easymark.database.NoteMeta;
import me.calbevel.easymark.model.TaskResult;
import me.calbevel.easymark.model.TimedString;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.service.CloudStorageService;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.storage.repo.LocalRepository;
import me.calbevel.easymark.storage.repo.WebDavRepository;
import me.calbevel.easymark.storage2.StorageRegistry;
import me.calbevel.easymark.sync.job.SyncJob;
import me.calbevel.easymark.util.PrefWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.Subscription;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncManagerTest {

    @Test
    public void queuedTasksAndFullSyncAgainstLocalStorage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalRepository repo = addRepository(app, "sync");
        String id = repo.getRepoId();
        File folder = new File(repo.getPath());
        folder.mkdirs();
        File pic = new File(app.getCacheDir(), "pic.png");
        Files.write(pic.toPath(), new byte[]{1, 2});

        // saves, renames, deletes and asset uploads queue CloudTask rows
        NoteEntry a = repo.createNote();
        a.save("A", "alpha", 1000L, null);
        repo.findNote(a.getId()).save("B", "alpha", 2000L, null);
        NoteEntry c = repo.createNote();
        c.save("C", "![p](" + pic.getAbsolutePath() + ")\n", 3000L, null);
        repo.findNote(c.getId()).deleteAll();
        NoteEntry d = repo.createNote();
        d.save("D", "delta", 4000L, null);
        List<Integer> modes = new ArrayList<>();
        // Rows are read for this repository in id order, so the list records the order in which
        // the five calls above queued work; seven entries show that some calls queue more than one
        // row.
        for (CloudTask t : DataSupport.where("repoid = ?", id).order("id").find(CloudTask.class)) {
            modes.add(t.getMode());
        }
        assertEquals(List.of(1, 2, 4, 1, 5, 3, 1), modes);

        // wakeService starts the service, whose workers run the tasks on the local backend
        while (shadowOf(app).getNextStartedService() != null) ;
        CloudSyncManager.wakeService();
        runService(app);
        // An empty table for this repository is the sign that every queued change has been carried
        // into the folder.
        waitFor(() -> DataSupport.where("repoid = ?", id).count(CloudTask.class) == 0);
        assertEquals("alpha", read(new File(folder, "B.md")));
        assertFalse(new File(folder, "A.md").exists());
        assertFalse(new File(folder, "C.md").exists());
        // The assets folder exists but is empty, so C's picture went with C.
        assertEquals(0, new File(folder, "assets").list().length);
        assertEquals("delta", read(new File(folder, "D.md")));

        // a full sync brings new and changed remote notes in and removes deleted ones
        Files.write(new File(folder, "R.md").toPath(), "remote".getBytes(StandardCharsets.UTF_8));
        File b = new File(folder, "B.md");
        Files.write(b.toPath(), "beta".getBytes(StandardCharsets.UTF_8));
        // Moving B.md's modified time a minute ahead makes the remote copy newer than the local
        // note, so the full sync takes its content.
        b.setLastModified(b.lastModified() + 60_000);
        new File(folder, "D.md").delete();
        // A CopyOnWriteArrayList, because worker threads add results while this thread reads them
        // in waitFor.
        List<TaskResult> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        Subscription s = RxBus.getInstance().toObservable(TaskResult.class).subscribe(results::add);
        CloudSyncManager.queueRepo(id);
        runService(app);
        // COUNTED is the result waited for, and by then R.md must be imported, B.md updated and
        // D.md's note removed.
        waitFor(() -> hasResult(results, id, TaskResult.Type.COUNTED));
        s.unsubscribe();
        assertEquals("remote", NoteMetaStore.loadContent(NoteMetaStore.findByRepositoryAndName(id, "R.md").getNoteID()));
        assertEquals("beta", NoteMetaStore.loadContent(NoteMetaStore.findByRepositoryAndName(id, "B.md").getNoteID()));
        assertNull(NoteMetaStore.findByRepositoryAndName(id, "D.md"));
        assertTrue(hasResult(results, id, TaskResult.Type.INITIALIZED));
        assertTrue(hasResult(results, id, TaskResult.Type.PROGRESSING));
        assertTrue(hasResult(results, id, TaskResult.Type.PAYLOAD));
        // The final result's count of 2 matches the two notes, B.md and R.md, left in the folder.
        assertEquals(2, results.get(results.size() - 1).count);
    }

    @Test
    public void syncModeThreeSchedulesTheAutoSyncJobThatQueuesEveryRepository() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The sync mode is written before onCreate runs again, so application start-up schedules
        // the periodic job tagged Auto_Sync_Job.
        PrefWriter.put(R.string.pref_sync_mode_key, "3");
        app.onCreate();
        assertEquals(3, AppPreferences.getSyncMode());
        JobRequest request = JobManager.instance().getAllJobRequestsForTag("Auto_Sync_Job").iterator().next();
        assertTrue(request.isPeriodic());

        PlatformJobService service = Robolectric.buildService(PlatformJobService.class).create().get();
        // JobProxy.Common runs the pending request through JobManager as the platform job service
        // would, so the test can execute the job directly.
        JobProxy.Common common = new JobProxy.Common(service, new JobCat("test"), request.getJobId());
        while (shadowOf(app).getNextStartedService() != null) ;
        assertEquals(Job.Result.SUCCESS, common.executeJobRequest(common.getPendingRequest(true, true), null));
        assertTrue(JobManager.instance().getJob(request.getJobId()) instanceof SyncJob);
        // Running the job left every stored repository pending and started the sync service.
        for (Repository r : RepositoryDbMigrator.getRepositories()) {
            assertTrue(CloudSyncManager.isPending(r.getRepoId()));
        }
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedTaskStaysAndIsReportedWithItsIndex() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalRepository repo = addRepository(app, "missing-folder");
        // The folder missing-folder is never created, so the save task queued here fails when the
        // worker runs it.
        repo.createNote().save("X", "text", 1000L, null);
        CloudTask task = DataSupport.where("repoid = ?", repo.getRepoId()).findFirst(CloudTask.class);
        RxBus.getInstance().removeStickyEvent(TimedString.class);
        while (shadowOf(app).getNextStartedService() != null) ;
        CloudSyncManager.wakeService();
        runService(app);
        waitFor(() -> RxBus.getInstance().getStickyEvent(TimedString.class) != null);
        // The sticky TimedString reports the failure with the task index in its timestamp, and the
        // task itself stays queued under that index.
        assertEquals(task.getTaskindex(), RxBus.getInstance().getStickyEvent(TimedString.class).getTimestamp());
        assertNotNull(CloudSyncManager.getTask(task.getTaskindex()));
        // The error text is the modify-task message formatted with the repository name and the
        // note file X.md.
        assertEquals(String.format(app.getString(R.string.error_msg_cloud_storage_service_task_error_modify),
                repo.getName(), "X.md"), ErrorHelper.getTaskErrorMessage(task.getTaskindex()));
    }

    @Test
    public void syncCancelledForLackOfNetworkKeepsTheLocalNotes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(app.getFilesDir(), "remote");
        folder.mkdirs();
        Files.write(new File(folder, "one.md").toPath(), "1".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(folder, "two.md").toPath(), "2".getBytes(StandardCharsets.UTF_8));
        // a remote (non-local) repository whose storage is the local backend
        StorageRegistry.getInstance().getStorage("core-remote", Repository.RepoType.Internal);
        WebDavRepository remote = new WebDavRepository("core-remote", folder.getAbsolutePath());
        String id = remote.getRepoId();
        List<Repository> repos = RepositoryDbMigrator.getRepositories();
        repos.add(remote);
        RepositoryDbMigrator.saveRepositories(repos);
        List<TaskResult> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        Subscription s = RxBus.getInstance().toObservable(TaskResult.class).subscribe(results::add);
        while (shadowOf(app).getNextStartedService() != null) ;
        CloudSyncManager.queueRepo(id);
        runService(app);
        waitFor(() -> hasResult(results, id, TaskResult.Type.COUNTED));
        // The first sync imports both files as notes.
        assertEquals(2, NoteMetaStore.countByRepository(id));

        // the network goes while the next sync runs, and the service starts again
        results.clear();
        // first fires once, at the first PROGRESSING result for this repository; it removes the
        // active network and calls syncRepos, so the run in progress meets a missing network.
        Subscription cut = RxBus.getInstance().toObservable(TaskResult.class).first(r -> r.tag.equals(id) && r.type == TaskResult.Type.PROGRESSING)
                .subscribe(r -> {
                    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                    shadowOf(cm).setActiveNetworkInfo(null);
                    CloudSyncManager.syncRepos(app, Executors.newSingleThreadExecutor());
                });
        CloudSyncManager.queueRepo(id);
        runService(app);
        // the worker's own count ends the sync (a cancel posts -1 first)
        waitFor(() -> results.stream().anyMatch(r -> r.type == TaskResult.Type.COUNTED && r.count >= 0));
        s.unsubscribe();
        cut.unsubscribe();
        assertTrue(hasResult(results, id, TaskResult.Type.ERROR));
        // The cancelled sync reports an ERROR but removes neither of the two local notes.
        assertEquals(2, NoteMetaStore.countByRepository(id));
    }

    @Test
    public void syncOfAFolderThatCannotBeListedFailsNamingIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalRepository repo = addRepository(app, "a-file");
        // A file is written at the repository's path, so the folder to list is a regular file, and
        // the ERROR's message must be that path.
        Files.write(new File(repo.getPath()).toPath(), new byte[]{1});
        List<TaskResult> results = new java.util.concurrent.CopyOnWriteArrayList<>();
        Subscription s = RxBus.getInstance().toObservable(TaskResult.class).subscribe(results::add);
        while (shadowOf(app).getNextStartedService() != null) ;
        CloudSyncManager.queueRepo(repo.getRepoId());
        runService(app);
        waitFor(() -> hasResult(results, repo.getRepoId(), TaskResult.Type.COUNTED));
        s.unsubscribe();
        assertEquals(repo.getPath(), results.stream().filter(r -> r.type == TaskResult.Type.ERROR).findFirst().get().error.getMessage());
    }

    @Test
    public void failedAssetUploadClosesItsCacheCopy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocalRepository repo = addRepository(app, "also-a-file");
        Files.write(new File(repo.getPath()).toPath(), new byte[]{1});
        File pic = new File(app.getCacheDir(), "pic.png");
        Files.write(pic.toPath(), new byte[]{1, 2});
        RxBus.getInstance().removeStickyEvent(TimedString.class);
        while (shadowOf(app).getNextStartedService() != null) ;
        CloudSyncManager.enqueueUpload(repo.getRepoId(), "assets/p.png", pic.getAbsolutePath());
        // The task row holds the path of the cache file made for the upload, and its canonical
        // form is what the links under /proc resolve to.
        String cache = new File(DataSupport.where("repoid = ?", repo.getRepoId()).findFirst(CloudTask.class).getCachefile()).getCanonicalPath();
        runService(app);
        waitFor(() -> RxBus.getInstance().getStickyEvent(TimedString.class) != null);
        // Each entry of /proc/self/fd links to a file this process holds open, and none may
        // resolve to the cache copy after the failure.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(cache.equals(fd.getCanonicalPath()));
        }
    }

    static LocalRepository addRepository(Application app, String dir) {
        // Appends to the stored repository list, so repositories saved before keep their place.
        LocalRepository repo = new LocalRepository(new File(app.getFilesDir(), dir).getAbsolutePath());
        List<Repository> repos = RepositoryDbMigrator.getRepositories();
        repos.add(repo);
        RepositoryDbMigrator.saveRepositories(repos);
        return repo;
    }

    static void runService(Application app) {
        // Takes the next recorded start, checks that it targets CloudStorageService, and delivers
        // it with flags 0 and start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CloudStorageService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(CloudStorageService.class, intent).create().startCommand(0, 1);
    }

    static boolean hasResult(List<TaskResult> results, String id, int type) {
        // A match needs both the repository tag and the type.
        synchronized (results) {
            for (TaskResult r : results) {
                if (r.tag.equals(id) && r.type == type) return true;
            }
        }
        return false;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls every 50 ms for up to 30 s, about 600 checks, and fails with timed out once the
        // deadline passes.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
