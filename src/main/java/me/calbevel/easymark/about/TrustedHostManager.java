/*
 * Keeps a lower-cased set of host names in memory, loads it from the default preferences on first
 * use and writes it back whenever it changes. One process-wide instance is handed out, and every
 * public method holds its lock, so the lazy load and the set are only touched by one thread at a
 * time.
 */
package me.calbevel.easymark.about;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

import me.calbevel.easymark.settings.AppPreferences;

/**
 * The hosts the user chose to trust although their certificate failed the host-name check. The list
 * is kept in the default preferences, so a trusted host stays trusted across starts. The HTTP
 * client's host verifier asks it on its own threads.
 */
public class TrustedHostManager {

    private static final String PREF_KEY = "trusted_hosts";

    private static TrustedHostManager instance;

    private Set<String> hosts;

    public static synchronized TrustedHostManager getInstance() {
        if (instance == null) {
            instance = new TrustedHostManager();
        }
        return instance;
    }

    private TrustedHostManager() {
    }

    private SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppPreferences.getAppContext());
    }

    private Set<String> getHosts() {
        if (hosts == null) {
            // The set returned by getStringSet must not be modified, so a copy is made. A missing
            // key gives an empty set.
            hosts = new HashSet<>(getPreferences().getStringSet(PREF_KEY, new HashSet<String>()));
        }
        return hosts;
    }

    public synchronized boolean isTrusted(String host) {
        return host != null && getHosts().contains(host.toLowerCase());
    }

    public synchronized void addTrustedHost(String host) {
        if (getHosts().add(host.toLowerCase())) {
            // Only a real change is saved. A new copy is stored, not the live set, and apply
            // writes it in the background.
            getPreferences().edit().putStringSet(PREF_KEY, new HashSet<>(hosts)).apply();
        }
    }

    public synchronized void removeTrustedHost(String host) {
        if (getHosts().remove(host.toLowerCase())) {
            getPreferences().edit().putStringSet(PREF_KEY, new HashSet<>(hosts)).apply();
        }
    }
}
