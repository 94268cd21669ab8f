package me.calbevel.easymark.sync.job;

import com.O.o.ii;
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

    private static final String TAG_AUTO_SYNC_JOB = "Auto_Sync_Job";

    /**
     * This returns RESCHEDULE under the same network rules that syncRepos applies, so the job
     * retries instead of marking repos that would only be cancelled.
     */
    @Override
    protected Result onRunJob(Params params) {
        ii.ʽ("onRunJob");

        if(!NetworkUtils.isNetworkAvailable())
            return Result.RESCHEDULE;

        if(!AppPreferences.isSyncAllowDataPlan()) {
            if (!NetworkUtils.isWifiConnected()) {
                return Result.RESCHEDULE;
            }
        }

        if(ˉ())
            return Result.RESCHEDULE;

        // Every repo is marked pending, local ones too, and the service is woken once after the
        // loop. With no repository list, the run still counts as a success.
        List<Repository> repos = RepositoryDbMigrator.getRepositories();
        if(repos != null) {
            for (final Repository repo : repos) {
                CloudSyncManager.markPending(repo.getRepoId());
            }
            CloudSyncManager.wakeService();
            ii.ʽ("Auto sync on Syncjob");
        }


        return Result.SUCCESS;
    }

    public synchronized static void scheduleAutoSync(long ms) {
        // A nonempty result for this tag ends the call, so a new interval or data-plan setting
        // applies only after cancelAutoSync.
        if(!JobManager.instance().ʻ(TAG_AUTO_SYNC_JOB).isEmpty())
            return;

        // Allowing mobile data widens the required network from UNMETERED to CONNECTED.
        final JobRequest.NetworkType nt = AppPreferences.isSyncAllowDataPlan() ?
                JobRequest.NetworkType.CONNECTED : JobRequest.NetworkType.UNMETERED;

        new JobRequest.Builder(TAG_AUTO_SYNC_JOB)
                .ʼ(ms > JobRequest.ʽ ? ms : JobRequest.ʽ,
                        JobRequest.ʾ)
                .ʻ(false)
                .setRequiredNetworkType(nt)
                .ʻ()
                .ﾞ();
        ii.ʼ("Start Auto Sync Job per %d ms", ms);
    }

    public synchronized static void cancelAutoSync() {
        JobManager.instance().ʽ(TAG_AUTO_SYNC_JOB);
        ii.ʽ("Stop Auto Sync Job");
    }
}
