/*
 * Lets the job library build a SyncJob when it runs a request carrying the auto sync tag.
 */
package me.calbevel.easymark.sync.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class SyncJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        // Any other tag gets null.
        switch (tag) {
            case SyncJob.TAG_AUTO_SYNC_JOB:
                return new SyncJob();
            default:
                return null;
        }
    }
}
