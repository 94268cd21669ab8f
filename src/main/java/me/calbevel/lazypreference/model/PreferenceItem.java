/*
 * Wraps one reported change: the constructor stores the preference and its raw value, and each
 * typed getter converts on read. For a missing or unparseable value a getter returns the caller's
 * default rather than throwing.
 */
package me.calbevel.lazypreference.model;

import android.preference.Preference;

/**
 * A changed preference and its new value. The value is kept as stored: a String for list and
 * text preferences, a Boolean for check boxes and switches, a number when a number was stored.
 * The getters convert it and fall back to the given default when it is missing or can't be
 * converted.
 */
public class PreferenceItem {

    private final Preference preference;
    private final Object value;

    public PreferenceItem(Preference preference, Object value) {
        this.preference = preference;
        this.value = value;
    }

    public Preference getPreference() {
        return preference;
    }

    public String getString(String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public boolean getBoolean(boolean defaultValue) {
        // Any String other than "true" (case ignored) reads as false, not as the default: "yes"
        // gives false.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public int getInt(int defaultValue) {
        // A Number is narrowed without a range check: a stored Long 4294967297 gives 1.
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            // Strings are trimmed before parsing, so " 42 " gives 42, while "4.5" or "" fails to
            // parse and gives the default.
            return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public long getLong(long defaultValue) {
        // Same order as getInt, so a Float 2.9 gives 2 through longValue.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? defaultValue : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
