/*
 * Holds tags as an array and converts them to and from one "|"-separated string; an empty or null
 * input gives no items.
 */
package me.calbevel.easymark.storage.base;

import android.text.TextUtils;

public class TagList {
    public void setItems(String tags) {
        if (TextUtils.isEmpty(tags)) {
            items = new String[0];
            return;
        }
        // Example: "a|b" gives [a, b], and joinItems turns that back into "a|b".
        items = tags.split("\\|");
    }

    public String joinItems() {
        if (items.length < 1) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() > 0) {
                sb.append("|");
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public String[] items;
    public String rawValue;
}
