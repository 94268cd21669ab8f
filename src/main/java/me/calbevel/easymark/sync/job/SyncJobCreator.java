package me.calbevel.easymark.sync.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class SyncJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        // The case label must match TAG_AUTO_SYNC_JOB in SyncJob; any other tag gets null.
        switch (tag) {
            case "Auto_Sync_Job":
                return new SyncJob();
            default:
                return null;
        }
    }
}
