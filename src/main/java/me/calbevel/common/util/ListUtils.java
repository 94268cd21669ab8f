/*
 * Compares an old and a new list to find the removed and the added items.
 */
package me.calbevel.common.util;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {

    /**
     * first: the items only in oldList; second: the items only in newList. A null list counts as
     * empty.
     */
    public static <T> Pair<List<T>, List<T>> symmetricDifference(List<T> oldList, List<T> newList) {
        // Membership uses contains, so equals decides sameness and the cost is old size times new
        // size. Duplicates are kept: old [a, a, b] and new [b] give removed [a, a].
        List<T> removed = new ArrayList<>();
        List<T> added = new ArrayList<>();
        if (oldList != null) {
            for (T item : oldList) {
                if (newList == null || !newList.contains(item)) {
                    removed.add(item);
                }
            }
        }
        if (newList != null) {
            for (T item : newList) {
                if (oldList == null || !oldList.contains(item)) {
                    added.add(item);
                }
            }
        }
        return new Pair<>(removed, added);
    }
}
