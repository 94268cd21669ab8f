/*
 * Periodic background job, built on the Evernote android-job library, that requests a sync of
 * every repository. Each run checks connectivity, marks all repositories pending in
 * CloudSyncManager and wakes the service, which does the actual work. scheduleAutoSync and
 * cancelAutoSync add and remove the single periodic request by its tag.
 */
package me.calbevel.easymark.sync.job;

import com.elvishew.xlog.XLog;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.List;

import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.cloud.task.CloudSyncManager;
import me.calbevel.easymark.util.NetworkUtils;

public class SyncJob extends Job {

    static final String TAG_AUTO_SYNC_JOB = "Auto_Sync_Job";

    @Override
    protected Result onRunJob(Params params) {
        XLog.i("onRunJob");

        // Without a network, or without Wi-Fi when the data plan is not allowed, the run returns
        // RESCHEDULE and marks nothing.
        if(!NetworkUtils.isNetworkAvailable())
            return Result.RESCHEDULE;

        if(!AppPreferences.isSyncAllowDataPlan()) {
            if (!NetworkUtils.isWifiConnected()) {
                return Result.RESCHEDULE;
            }
        }

        if(isCanceled())
            return Result.RESCHEDULE;

        List<Repository> repos = RepositoryDbMigrator.getRepositories();
        if(repos != null) {
            for (final Repository repo : repos) {
                CloudSyncManager.markPending(repo.getRepoId());
            }
            CloudSyncManager.wakeService();
            XLog.i("Auto sync on Syncjob");
        }


        return Result.SUCCESS;
    }

    /**
     * Returns early when a request with this tag already exists, so the first interval and network
     * type stay in effect until cancelAutoSync. An interval below JobRequest.MIN_INTERVAL is
     * raised to it.
     */
    public synchronized static void scheduleAutoSync(long ms) {
        if(!JobManager.instance().getAllJobRequestsForTag(TAG_AUTO_SYNC_JOB).isEmpty())
            return;

        final JobRequest.NetworkType nt = AppPreferences.isSyncAllowDataPlan() ?
                JobRequest.NetworkType.CONNECTED : JobRequest.NetworkType.UNMETERED;

        new JobRequest.Builder(TAG_AUTO_SYNC_JOB)
                .setPeriodic(ms > JobRequest.MIN_INTERVAL ? ms : JobRequest.MIN_INTERVAL,
                        JobRequest.MIN_FLEX)
                .setRequiresCharging(false)
                .setRequiredNetworkType(nt)
                .build()
                .schedule();
        XLog.d("Start Auto Sync Job per %d ms", ms);
    }

    public synchronized static void cancelAutoSync() {
        JobManager.instance().cancelAllForTag(TAG_AUTO_SYNC_JOB);
        XLog.i("Stop Auto Sync Job");
    }
}
