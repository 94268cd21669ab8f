/*
 * Callback that LazyPreferenceActivity.dispatch calls once per reported change, with the wrapped
 * value, the key and the title resource.
 */
package me.calbevel.lazypreference.listener;

import me.calbevel.lazypreference.model.PreferenceItem;

/**
 * Told after a preference's value changed. key is the preference's key; titleRes is the string
 * resource id of the preference's title, which names the preference in code.
 */
public interface OnPreferenceChangedListener {

    void onPreferenceChanged(PreferenceItem preference, String key, int titleRes);
}
