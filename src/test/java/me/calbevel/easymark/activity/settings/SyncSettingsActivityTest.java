/*
 * Checks that the sync settings screen keeps the background sync job in step with its choices. It
 * reuses click and pick from the settings test to change the sync mode, the interval and the
 * data-plan preference. It then reads the scheduled requests from the process-wide JobManager
 * through onlyJob, which demands exactly one, so a changed setting must replace the job rather
 * than add a second.
 */
package me.calbevel.easymark.activity.settings;

import static me.calbevel.easymark.activity.settings.SettingsActivityTest.click;
import static me.calbevel.easymark.activity.settings.SettingsActivityTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.Set;

import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncSettingsActivityTest {

    // JobManager is a process-wide singleton: jobs of an earlier test outlive it
    @Before
    public void noJobs() {
        JobManager.instance().cancelAll();
    }

    @Test
    public void modeThreeSchedulesTheSyncJobAndLeavingItCancelsIt() {
        SyncSettingsActivity sync = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
        assertTrue(JobManager.instance().getAllJobRequests().isEmpty());

        pick(sync, R.string.pref_sync_mode_key, "3");
        assertEquals(3, AppPreferences.getSyncMode());
        JobRequest job = onlyJob();
        assertTrue(job.isPeriodic());
        // With no interval picked in this test, the job runs every 3600000 ms, one hour, on any
        // connected network.
        assertEquals(3600000L, job.getIntervalMs());
        assertEquals(JobRequest.NetworkType.CONNECTED, job.requiredNetworkType());

        pick(sync, R.string.pref_sync_mode_key, "1");
        assertEquals(1, AppPreferences.getSyncMode());
        // Leaving mode 3 cancels the job and leaves no requests.
        assertTrue(JobManager.instance().getAllJobRequests().isEmpty());
    }

    @Test
    public void jobModeRaisesTheIntervalAndRestartsTheJobOnChanges() {
        SyncSettingsActivity sync = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
        pick(sync, R.string.pref_sync_interval_time_key, "60000");
        assertEquals(60000L, AppPreferences.getSyncInterval());

        // the job lists start at 15 minutes: entering mode 3 raises one minute to that
        pick(sync, R.string.pref_sync_mode_key, "3");
        ListPreference interval = (ListPreference) sync.getPreference(R.string.pref_sync_interval_time_key);
        // 60000 ms is below the 900000 ms floor, so it is raised to 15 minutes in AppPreferences,
        // in the ListPreference's value, in the stored string and in the job alike.
        assertEquals(900000L, AppPreferences.getSyncInterval());
        assertEquals("900000", interval.getValue());
        assertEquals("900000", PreferenceManager.getDefaultSharedPreferences(sync)
                .getString(sync.getString(R.string.pref_sync_interval_time_key), null));
        assertEquals(900000L, onlyJob().getIntervalMs());

        // reopened in mode 3, the list offers the job intervals only
        sync = Robolectric.buildActivity(SyncSettingsActivity.class).setup().get();
        interval = (ListPreference) sync.getPreference(R.string.pref_sync_interval_time_key);
        // A freshly built screen reads mode 3 and builds its list from the job intervals, so the
        // first entry is the floor.
        assertEquals("900000", interval.getEntryValues()[0].toString());

        pick(sync, R.string.pref_sync_interval_time_key, "21600000");
        // 21600000 ms, six hours, becomes the interval of the one job.
        assertEquals(21600000L, onlyJob().getIntervalMs());
        click(sync, R.string.pref_sync_allow_data_plan_key);
        // Toggling the data-plan row reschedules the job to require an unmetered network.
        assertEquals(JobRequest.NetworkType.UNMETERED, onlyJob().requiredNetworkType());
    }

    private static JobRequest onlyJob() {
        // Fails unless exactly one request exists, so a restart that left the old job behind is
        // caught.
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequests();
        assertEquals(1, jobs.size());
        return jobs.iterator().next();
    }
}
