/*
 * Badgeable drawer item that can be tested against a filter string. The name is converted to
 * comma-separated pinyin once and cached, and the compact pinyin and the initials are both derived
 * from that cached string. matches chooses which forms to test from the locale preference and
 * hands each comparison to DescriptionFormatter.matches.
 */
package me.calbevel.easymark.widget.drawer;

import android.text.TextUtils;

import com.github.promeg.pinyinhelper.Pinyin;

import me.calbevel.easymark.util.DescriptionFormatter;
import me.calbevel.easymark.settings.AppPreferences;

public abstract class SearchableDrawerItem<T extends com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem> extends com.mikepenz.materialdrawer.model.AbstractBadgeableDrawerItem<T> {
    private String pinyinCache;
    private String compactPinyinCache;
    private String initialsCache;

    /**
     * Takes the first character of every non-empty syllable, so "bei,jing" becomes "bj"; an empty
     * result is not kept, so it is rebuilt on each call.
     */
    private String getInitials() {
        if (TextUtils.isEmpty(initialsCache)) {
            String initials = getPinyin();
            String[] arr = initials.split(",");
            for (int i = 0; i < arr.length; ++i) {
                if (arr[i].length() > 0) {
                    arr[i] = arr[i].substring(0, 1);
                }
            }
            StringBuilder builder = new StringBuilder();
            for (String s : arr) {
                builder.append(s);
            }
            initialsCache = builder.toString();
        }
        return initialsCache;
    }

    private String getPinyin() {
        if (TextUtils.isEmpty(pinyinCache)) {
            pinyinCache = Pinyin.toPinyin(getName().getText().toString(), ",");
        }
        return pinyinCache;
    }

    private String getCompactPinyin() {
        if (TextUtils.isEmpty(compactPinyinCache)) {
            // Drops the separators to join the syllables, so "bei,jing" becomes "beijing".
            compactPinyinCache = getPinyin().replace(",", "");
        }
        return compactPinyinCache;
    }

    // For a Chinese locale the filter is also tried against the pinyin and its initials.
    public boolean matches(String filter) {
        boolean result;
        if (AppPreferences.isChineseLocale()) {
            // The || chain short-circuits, so the plain name is tested only if neither pinyin form
            // matched.
            result = DescriptionFormatter.matches(getCompactPinyin(), filter) ||
                    DescriptionFormatter.matches(getInitials(), filter) ||
                    DescriptionFormatter.matches(getName().getText().toString(), filter);
        } else {
            result = DescriptionFormatter.matches(getName().getText().toString(), filter);
        }
        return result;
    }
}
