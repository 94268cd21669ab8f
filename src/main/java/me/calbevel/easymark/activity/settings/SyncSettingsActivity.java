/*
 * Settings screen for cloud sync that turns each preference change into stored settings and
 * starts, stops or restarts the auto-sync job. onPreferenceChanged dispatches on the changed
 * preference's title resource. Mode and interval changes go through setSyncMode and
 * setSyncInterval, which store the value in AppPreferences and touch auto sync only around mode 3,
 * the job mode. refreshIntervalOptions runs at creation and after every mode change. It makes the
 * interval list offer the choices for the current mode and keeps the stored interval no lower than
 * the first job value.
 */
package me.calbevel.easymark.activity.settings;

import android.os.Bundle;
import android.preference.ListPreference;

import me.calbevel.easymark.util.PrefWriter;
import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.cloud.task.CloudSyncManager;
import me.calbevel.easymark.about.AppRater;
import me.calbevel.lazypreference.activity.LazyPreferenceActivity;
import me.calbevel.lazypreference.listener.OnPreferenceChangedListener;
import me.calbevel.lazypreference.model.PreferenceItem;

public class SyncSettingsActivity extends LazyPreferenceActivity implements OnPreferenceChangedListener {

	// sync mode that runs synchronization as a scheduled job
	private static final int SYNC_MODE_JOB = 3;

	@Override
	public void onCreatePreferences(Bundle savedInstanceState) {
		super.onCreatePreferences(savedInstanceState);
		// The interval list's choices depend on the stored mode, so they are filled before the
		// user sees the screen.
		setOnPreferenceChangedListener(this);
		refreshIntervalOptions();
	}

	@Override
	public void onPreferenceChanged(PreferenceItem preference, String key, int titleRes) {

		// titleRes holds the changed preference's string resource id. The arguments to getInt,
		// getBoolean and getLong are defaults, e.g. 3600000 = 60 × 60 × 1000.
		switch (titleRes) {
			case R.string.pref_sync_mode: {
				setSyncMode(preference.getInt(0));
				break;
			}
			case R.string.pref_sync_allow_data_plan: {
				// The running job is restarted so it picks up the new value; restartSyncJob leaves
				// other modes alone.
				AppPreferences.setSyncAllowDataPlan(preference.getBoolean(true));
				restartSyncJob();
				break;
			}
			case R.string.pref_sync_interval_time: {
				setSyncInterval(preference.getLong(3600000L));
				break;
			}
			case R.string.pref_sync_settings_fault_tolerance_time: {
				AppPreferences.setSyncFaultToleranceTime(preference.getLong(2000L));
				break;
			}
			default:
				break;
		}
	}

	/**
	 * The mode is stored before refreshIntervalOptions, which reads it back. Switching from 3 to 1
	 * stops auto sync, and 1 to 3 starts it. Switching from 1 to 2 does neither, since neither
	 * side is mode 3. Reselecting 3 starts nothing but still calls AppRater.
	 */
	private synchronized void setSyncMode(int syncMode) {
		int oldSyncMode = AppPreferences.getSyncMode();
		AppPreferences.setSyncMode(syncMode);

		refreshIntervalOptions();

		if (oldSyncMode != syncMode) {
			if (oldSyncMode == SYNC_MODE_JOB) {
				CloudSyncManager.stopAutoSync();
			} else if (syncMode == SYNC_MODE_JOB) {
				CloudSyncManager.startAutoSync();
			}
		}

		if (syncMode == SYNC_MODE_JOB) {
			AppRater.onJobSyncEnabled(this);
		}
	}

	private synchronized void setSyncInterval(long interval) {
		AppPreferences.setSyncInterval(interval);
		restartSyncJob();
	}

	/**
	 * Stopping and then starting makes a new interval or data-plan setting take effect. In other
	 * modes the job is left untouched.
	 */
	private void restartSyncJob() {
		if (AppPreferences.getSyncMode() == SYNC_MODE_JOB) {
			CloudSyncManager.stopAutoSync();
			CloudSyncManager.startAutoSync();
		}
	}

	/**
	 * Job mode uses its own entry and value arrays. If the first job value were 900000 and the
	 * stored interval 60000, the stored string would become "900000" before the list is bound.
	 */
	private void refreshIntervalOptions() {
		ListPreference intervalPreference =
				(ListPreference) getPreference(R.string.pref_sync_interval_time_key);

		int entriesId = AppPreferences.getSyncMode() == SYNC_MODE_JOB ?
				R.array.sync_interval_time_entries_job : R.array.sync_interval_time_entries;
		int entryValuesId = AppPreferences.getSyncMode() == SYNC_MODE_JOB ?
				R.array.sync_interval_time_values_job : R.array.sync_interval_time_values;

		// The two arrays must line up index by index, because ListPreference pairs each entry with
		// the value at the same position. The first value must parse as a long for the check
		// below.
		CharSequence[] entries = getResources().getStringArray(entriesId);
		CharSequence[] entryValues = getResources().getStringArray(entryValuesId);

		// in job mode, raise the interval to the smallest value offered
		if (AppPreferences.getSyncMode() == SYNC_MODE_JOB &&
				AppPreferences.getSyncInterval() < Long.valueOf(entryValues[0].toString())) {
			PrefWriter.putString(R.string.pref_sync_interval_time_key, entryValues[0].toString());
		}

		// The stored interval is read again after any raise, and it selects the checked item.
		bindListPreference(intervalPreference, String.valueOf(AppPreferences.getSyncInterval()),
				entries, entryValues);
	}

	protected void bindListPreference(ListPreference listPreference, String checkedValue,
	                                  CharSequence[] entries, CharSequence[] entryValues) {
		listPreference.setEntries(entries);
		listPreference.setEntryValues(entryValues);
		listPreference.setValue(checkedValue);
		// getEntry returns the label for the value just set, or null if that value is not in
		// entryValues, which leaves the summary empty.
		listPreference.setSummary(listPreference.getEntry());
	}

	@Override
	public int getPreferenceXml() {
		return R.xml.pref_sync_settings;
	}
}
