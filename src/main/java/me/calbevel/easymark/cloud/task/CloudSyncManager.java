/*
 * Keeps a persistent queue of cloud tasks in the CloudTask table and an in-memory list of
 * repository ids awaiting a full sync, and runs them on per-repository worker threads. The enqueue
 * methods save a task row and start CloudStorageService. syncRepos, given an executor, submits one
 * runRepo worker for each repository that has work and no worker yet, and records its Future in
 * runningFutures. Each worker runs queued tasks first, then the pending sync, and stops after the
 * first task failure. Both collections are guarded by the class monitor, which the static
 * synchronized methods and runRepo's synchronized block share, and the service is stopped once no
 * worker remains.
 */
package me.calbevel.easymark.cloud.task;

import android.content.Context;
import android.content.Intent;

import com.elvishew.xlog.XLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.settings.IdGenerator;
import me.calbevel.easymark.storage.repo.LocalRepository;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.sync.job.SyncJob;
import me.calbevel.easymark.database.CloudTask;
import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.model.TaskResult;
import me.calbevel.easymark.model.TimedString;
import me.calbevel.easymark.service.CloudStorageService;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.NetworkUtils;

import org.litepal.crud.DataSupport;

public class CloudSyncManager {

    /**
     * Repository ids whose sync has been requested; an id appears at most once because markPending
     * and queueRepo check before adding, and it leaves through dequeue, cancelRepo or
     * removeRepoTasks.
     */
    private static volatile List<String> pendingRepos = new ArrayList<>();
    /**
     * Futures of live workers keyed by repository id; syncRepos uses it to avoid a second worker
     * for the same repository, and runRepo removes its own entry before it exits.
     */
    private static volatile HashMap<String, Future> runningFutures = new HashMap<>();

    /**
     * Only starts CloudStorageService and adds no task and marks no repository; SyncJob calls it
     * after marking repositories pending.
     */
    public static synchronized void wakeService() {
        startService();
    }

    /**
     * Each enqueue method saves the task before starting the service, so the row already exists
     * when a worker queries the table.
     */
    public static synchronized void enqueueMove(String rid, String oldId, String oldPath, String name) {
        CloudTask task = createMoveTask(rid, oldId, oldPath, name);
        task.save();

        startService();
    }

    public static synchronized void enqueueSave(String rid, String path, String name, String content, long modifyTime) {
        CloudTask task = createSaveTask(rid, path, name, content, modifyTime);
        task.save();
        startService();
    }

    public static synchronized void enqueueDelete(String rid, String path, String rpath) {
        CloudTask task = createDeleteTask(rid, path, rpath);
        task.save();
        startService();
    }

    /**
     * Throws IOException when the local file cannot be copied into the cache, and in that case no
     * task is created or saved.
     */
    public static synchronized void enqueueUpload(String rid, String cloudPath, String localPath) throws IOException {
        CloudTask task = createUploadTask(rid, cloudPath, localPath);
        task.save();
        startService();
    }

    public static synchronized void enqueueFetch(String rid, String path) {
        CloudTask task = createFetchTask(rid, path);
        task.save();
        startService();
    }

    /**
     * Does nothing for an index with no saved row, so removing an already deleted task has no
     * effect.
     */
    public static synchronized void removeTask(long taskIndex) {
        CloudTask task = DataSupport.find(CloudTask.class, taskIndex);
        if (task == null || !task.isSaved()) {
            return;
        }
        task.delete();
    }

    /**
     * Drops every queued row for the repository and any pending sync; a worker already running for
     * it reads state 0 on its next pass and exits.
     */
    public static synchronized void removeRepoTasks(String rid) {
        DataSupport.deleteAll(CloudTask.class, "repoid = ?", rid);
        pendingRepos.remove(rid);
    }

    /**
     * Unlike queueRepo, this only marks the repository and does not start the service.
     */
    public static synchronized void markPending(String rid) {
        if (!pendingRepos.contains(rid))
            pendingRepos.add(rid);
    }

    static synchronized boolean isPending(String rid) {
        return pendingRepos.contains(rid);
    }

    public static synchronized void queueRepo(String rid) {
        if (!pendingRepos.contains(rid))
            pendingRepos.add(rid);
        startService();
    }

    public static synchronized TaskInfo getTask(long taskIndex) {
        CloudTask t = DataSupport.find(CloudTask.class, taskIndex);
        if(t == null)
            return null;
        return new TaskInfo(t);
    }

    /**
     * Takes the first row for the repository, so a worker runs that repository's tasks one at a
     * time in the order findFirst returns them.
     */
    private static synchronized CloudTask findTask(String repoId) {
        return DataSupport.where("repoid = ?", repoId).findFirst(CloudTask.class);
    }

    /**
     * Returns null once the repository is no longer pending, for example after cancelRepo or
     * removeRepoTasks; the task is never saved and only carries mode 6 and the id to the runner.
     */
    private static synchronized CloudTask createSyncTask(String rid) {
        if (pendingRepos.contains(rid)) {
            CloudTask task = new CloudTask();
            task.setMode(6);
            task.setRepoid(rid);
            return task;
        }
        return null;
    }

    /**
     * Reports whether the id was pending, so runTask posts a default result only when a sync
     * request was actually withdrawn.
     */
    private static synchronized boolean dequeue(String rid) {
        if (pendingRepos.contains(rid)) {
            pendingRepos.remove(rid);
            return true;
        }
        return false;
    }

    public static CloudTask createMoveTask(String rid, String oldId, String oldPath, String name) {
        CloudTask task = new CloudTask();
        task.setMode(2);
        task.setRepoid(rid);
        task.setName(oldPath);
        task.setToname(name);
        task.setNoteid(oldId);
        return task;
    }

    public static CloudTask createSaveTask(String rid, String id, String name, String content, long modifyTime) {
        CloudTask task = new CloudTask();
        task.setMode(1);
        task.setRepoid(rid);
        task.setName(name);
        task.setContent(content);
        task.setNoteid(id);
        task.setModifyfromtime(modifyTime);
        return task;
    }

    public static CloudTask createDeleteTask(String rid, String id, String name) {
        CloudTask task = new CloudTask();
        task.setMode(3);
        task.setRepoid(rid);
        task.setName(name);
        task.setNoteid(id);
        return task;
    }

    /**
     * The task records a copy of the local file in the cache directory under a generated name, so
     * the upload reads that copy rather than the original path.
     */
    public static CloudTask createUploadTask(String rid, String cloudPath, String localPath) throws IOException {
        File source = new File(localPath);
        File cache = new File(AppPreferences.getCacheDirPath(), FileUtils.generateName(String.valueOf(IdGenerator.nextId())));
        FileUtils.copyFile(source, cache);

        CloudTask task = new CloudTask();
        task.setMode(4);
        task.setRepoid(rid);
        task.setName(cloudPath);
        task.setCachefile(cache.getAbsolutePath());
        return task;
    }

    public static CloudTask createFetchTask(String rid, String cloudPath) {
        CloudTask task = new CloudTask();
        task.setMode(5);
        task.setRepoid(rid);
        task.setName(cloudPath);
        return task;
    }

    /**
     * Worker loop for one repository on an executor thread. Each pass reads the state under the
     * class lock, and flag 2 is tested before flag 4, so queued tasks drain before the pending
     * sync. Example: two tasks and a pending sync give state 6; two passes run the tasks, the next
     * sees 4 and syncs, and the one after sees 0 and exits.
     */
    private static void runRepo(String repoId) {
        int state;
        boolean failed = false;
        for (; ; )
        {
            synchronized (CloudSyncManager.class)
            {
                state = getRepoState(repoId);
                // A failure ends the loop on the next pass even if work remains; the state check
                // and the removal from runningFutures happen together under the lock that
                // syncRepos also takes.
                if (state == 0 || failed) {
                    runningFutures.remove(repoId);
                    logStatus();
                    if (runningFutures.size() == 0)
                        stopService();
                    return;
                }
            }

            boolean successFlag;
            if (hasFlag(state, 2)) {
                successFlag = runTask(repoId);
            } else if (hasFlag(state, 4)) {
                successFlag = runSync(repoId);
            } else
                continue;
            failed = !successFlag;
        }
    }

    /**
     * Deletes the task row only after the runner succeeds, so a failed task stays queued for a
     * later worker. On failure the message is posted sticky under the task index, the pending sync
     * is withdrawn, and false stops this worker.
     */
    private static boolean runTask(String repoId) {
        CloudTask task = findTask(repoId);
        if(task == null)
            return true; // Continue to WorkOff Tasks

        try
        {
            CloudTaskRunner runner = new CloudTaskRunner(task);
            runner.run();

            removeTask(task.getTaskindex());
            return true;
        }
        catch (Exception ex)
        {
            XLog.w("Cloud task [%s] (%d) execute failed \n %s", task.getName(),
                    task.getTaskindex(), ex.getMessage());
            RxBus.getInstance().postSticky(new TimedString(task.getTaskindex(), ex.getMessage()));

            if (dequeue(repoId)) {
                RxBus.getInstance().post(TaskResult.createDefault(repoId));
            }
           return false;// Stop next when fail
        }
    }

    /**
     * Runs the pending sync through a transient mode 6 task and always returns true, so a sync
     * error is posted rather than stopping the worker; the finally block withdraws the request and
     * posts the note count whether or not the run succeeded.
     */
    private static boolean runSync(String repoId) {
        CloudTask task = createSyncTask(repoId);
        if(task == null)
            return true;

        Repository r;
        try
        {
            RxBus.getInstance().post(TaskResult.create(repoId));

            CloudTaskRunner runner = new CloudTaskRunner(task);
            runner.run();
        }
        catch (Exception ex)
        {
            RxBus.getInstance().post(TaskResult.createWithError(repoId, ex));
        }
        finally {
            // Dequeuing only after the run keeps flag 4 set while syncing, so a queueRepo call
            // during the run finds the id present and merges into this sync instead of adding
            // another.
            dequeue(repoId);
             r = RepositoryDbMigrator.findRepositoryById(repoId);
             if(r != null)
                 RxBus.getInstance().post(TaskResult.createWithCount(repoId, r.countNotes()));
        }
        return true;
    }

    /**
     * Withdraws a pending sync and posts an error result followed by a default result; when the
     * repository was not pending nothing is posted.
     */
    private static void cancelRepo(String rid) {
        if (pendingRepos.contains(rid)) {
            pendingRepos.remove(rid);
            RxBus.getInstance().post(TaskResult.createWithError(rid, new SyncException()));
            RxBus.getInstance().post(TaskResult.createDefault(rid));
        }
    }

    private static void startService() {
        Intent intent = new Intent(AppPreferences.getAppContext(), CloudStorageService.class);
        AppPreferences.getAppContext().startService(intent);
    }

    private static void stopService() {
        Intent intent = new Intent(AppPreferences.getAppContext(), CloudStorageService.class);
        AppPreferences.getAppContext().stopService(intent);
    }

    /**
     * Logs the number of running workers with the names of their repositories; ids with no
     * matching repository are left out of the names.
     */
    private static void logStatus() {
        StringBuilder sb = new StringBuilder();
        if(runningFutures.size() > 0)
        {
            List<Repository> repos = RepositoryDbMigrator.getRepositories();
            if(repos != null) {
                for (String rid : runningFutures.keySet()) {
                    Repository r = RepositoryDbMigrator.findRepositoryById(rid, repos);
                    if (r != null) {
                        if (sb.length() > 0)
                            sb.append(", ");
                        sb.append(r.getName());
                    }
                }
            }
        }
        XLog.d("FutureMap size %d { %s }", runningFutures.size(), sb.toString());
    }

    /**
     * Remote repositories are skipped when there is no network, or when the data plan is not
     * allowed and Wi-Fi is off; their pending sync is cancelled but their task rows stay in the
     * table. Local repositories bypass these network checks.
     */
    public static synchronized void syncRepos(Context context, ExecutorService service) {
        final List<Repository> repos = RepositoryDbMigrator.getRepositories();

        if(repos != null)
        {
            for(final Repository repo : repos)
            {
                if (!(repo instanceof LocalRepository)) {
                    if (!NetworkUtils.isNetworkAvailable()) {
                        XLog.i("Network is not available, skip sync repo [%s]", repo.getName());
                        cancelRepo(repo.getRepoId());
                        continue;
                    }
                    if (!AppPreferences.isSyncAllowDataPlan()) {
                        if (!NetworkUtils.isWifiConnected()) {
                            XLog.i("Not Allow Data Plan and Wifi is not available, skip sync repo [%s]", repo.getName());
                            cancelRepo(repo.getRepoId());
                            continue;
                        }
                    }
                }
                // Starts a worker only when none is registered for the repository and it has
                // queued tasks or a pending sync.
                if (!runningFutures.containsKey(repo.getRepoId()) && getRepoState(repo.getRepoId()) != 0)
                {
                    Future future = service.submit(new Runnable() {
                        @Override
                        public void run() {
                            XLog.d("Repo Thread 《%s》 Running", repo.getName());
                            runRepo(repo.getRepoId());
                            XLog.d("Repo Thread 《%s》 Stop", repo.getName());
                        }

                        // Makes the submitted runnable print as its repository id.
                        @Override
                        public String toString() {
                            return repo.getRepoId();
                        }
                    });
                    // The Future is stored while this method still holds the class lock, and
                    // runRepo needs that lock to remove it, so the put always comes before the
                    // removal.
                    runningFutures.put(repo.getRepoId(), future);
                }
            }
        }
        else
        {
            // With no repository list there is nothing to run, so the service is stopped at once.
            stopService();
            return;
        }

        if(runningFutures.size() == 0) // No active worker
            stopService();
    }

    /**
     * Combines two bits into one value, and 0 means no work. Example: one queued task and no sync
     * request give 2; the same task plus a pending sync give 6.
     */
    private static int getRepoState(String rid) {
        int state = 0;
        int tasksCount = DataSupport.where("repoid = ?", rid).count(CloudTask.class);
        if(tasksCount > 0)
            state |= 2; // queued cloud tasks

        if(pendingRepos.contains(rid))
            state |= 4; // repository sync requested

        return state;
    }

    private static boolean hasFlag(int state, int flag) {
        return (state & flag) == flag;
    }

    /**
     * Schedules the periodic job with the interval from preferences; SyncJob ignores the call when
     * a job is already scheduled.
     */
    public static void startAutoSync() {
        long interval = AppPreferences.getSyncInterval();
        SyncJob.scheduleAutoSync(interval);
    }

    public static void stopAutoSync() {
        SyncJob.cancelAutoSync();
    }

    /**
     * Read-only view of a task's repository id, name and mode, returned by getTask.
     */
    public static class TaskInfo {
        private CloudTask task;

        TaskInfo(CloudTask t) {
            this.task = t;
        }

        public String getRepoid() {
            return task.getRepoid();
        }

        public String getName() {
            return task.getName();
        }

        public int getMode() {
            return task.getMode();
        }
    }
}
