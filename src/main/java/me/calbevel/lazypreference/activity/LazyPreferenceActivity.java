/*
 * Builds a preference screen from one XML resource and reports each value change to one listener.
 * onCreate hands off to onCreatePreferences. That method inflates the XML and walks the tree once,
 * attaching unstoredListener to keyed non-persistent leaves and setting list summaries. It then
 * registers storedListener with the default SharedPreferences. Persisted changes arrive through
 * storedListener after they are written, and non-persistent ones through unstoredListener while
 * the change is being made. Both routes meet in dispatch, which refreshes the list summary and
 * wraps the preference and value in a PreferenceItem for the listener.
 */
package me.calbevel.lazypreference.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import me.calbevel.lazypreference.listener.OnPreferenceChangedListener;
import me.calbevel.lazypreference.model.PreferenceItem;

/**
 * A preference screen from one XML file (getPreferenceXml). Values are persisted by the framework
 * in the default SharedPreferences under each preference's key. After a persisted value changes
 * (from the screen or written by code), the listener hears it; a preference marked
 * android:persistent="false" is reported with its new value when the user changes it, and the
 * listener stores it itself. A list preference's summary shows its chosen entry.
 */
public abstract class LazyPreferenceActivity extends PreferenceActivity {

    /**
     * Null until setOnPreferenceChangedListener is called; dispatch then only refreshes the
     * summary, so earlier changes are not reported to anyone.
     */
    private OnPreferenceChangedListener onPreferenceChangedListener;

    // held here: SharedPreferences keeps its listeners weakly
    private final SharedPreferences.OnSharedPreferenceChangeListener storedListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                // Keys with no preference on this screen, a null key, and non-persistent
                // preferences are ignored; the last are already reported by unstoredListener. The
                // value is read back from getAll so its stored type (String, Boolean or number)
                // reaches PreferenceItem unchanged.
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    Preference preference = key == null ? null : findPreference(key);
                    if (preference == null || !preference.isPersistent()) {
                        return;
                    }
                    dispatch(preference, prefs.getAll().get(key));
                }
            };

    private final Preference.OnPreferenceChangeListener unstoredListener =
            new Preference.OnPreferenceChangeListener() {
                // A ListPreference is given the new value explicitly so its entry and "%s" summary
                // follow the choice. The listener is told before this returns, and returning true
                // lets the framework accept the change.
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (preference instanceof ListPreference) {
                        ((ListPreference) preference).setValue(String.valueOf(newValue));
                    }
                    dispatch(preference, newValue);
                    return true;
                }
            };

    /** The preference XML resource of this screen. */
    public abstract int getPreferenceXml();

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate first: PreferenceActivity sets up its content view and PreferenceManager
        // there, which addPreferencesFromResource needs.
        super.onCreate(savedInstanceState);
        onCreatePreferences(savedInstanceState);
    }

    /**
     * Loads the XML. Subclasses that override it call super first.
     */
    @SuppressWarnings("deprecation")
    public void onCreatePreferences(Bundle savedInstanceState) {
        // The tree must be inflated before watch walks it. Registering the SharedPreferences
        // listener last means no change is dispatched before the tree is watched.
        addPreferencesFromResource(getPreferenceXml());
        watch(getPreferenceScreen());
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(storedListener);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same instance that onCreatePreferences registered; the field keeps that
        // instance reachable for the activity's whole life.
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(storedListener);
        super.onDestroy();
    }

    /**
     * Depth-first over the tree: groups (the screen and its categories) are only descended into
     * and get no listener of their own. A leaf gets unstoredListener only when it has a key and is
     * not persistent, and every leaf gets showEntry.
     */
    private void watch(Preference preference) {
        if (preference instanceof PreferenceGroup) {
            PreferenceGroup group = (PreferenceGroup) preference;
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                watch(group.getPreference(i));
            }
            return;
        }
        if (preference.getKey() != null && !preference.isPersistent()) {
            preference.setOnPreferenceChangeListener(unstoredListener);
        }
        showEntry(preference);
    }

    private void showEntry(Preference preference) {
        // Only when an entry is already chosen: the "%s" summary makes a ListPreference show its
        // current entry, so a list with no value keeps its XML summary. dispatch calls this again,
        // so a list that had no value switches to "%s" once one is chosen.
        if (preference instanceof ListPreference && ((ListPreference) preference).getEntry() != null) {
            preference.setSummary("%s");
        }
    }

    /**
     * The summary is refreshed first, so the screen shows the new entry even when no listener is
     * set.
     */
    private void dispatch(Preference preference, Object value) {
        showEntry(preference);
        if (onPreferenceChangedListener != null) {
            onPreferenceChangedListener.onPreferenceChanged(new PreferenceItem(preference, value),
                    preference.getKey(), preference.getTitleRes());
        }
    }

    public void setOnPreferenceChangedListener(OnPreferenceChangedListener listener) {
        this.onPreferenceChangedListener = listener;
    }

    /** The preference whose key is the string resource keyRes. */
    @SuppressWarnings("deprecation")
    public Preference getPreference(int keyRes) {
        // getString throws Resources.NotFoundException for an unknown id; findPreference returns
        // null when no preference on the screen has that key.
        return findPreference(getString(keyRes));
    }
}
