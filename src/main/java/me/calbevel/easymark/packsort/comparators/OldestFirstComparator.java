/*
 * Orders NoteEntry objects by getModifiedTime, lowest first. For times 30, 10, 20 the sorted
 * result is 10, 20, 30, and ties keep their input order.
 */
package me.calbevel.easymark.packsort.comparators;

import java.util.Comparator;

import me.calbevel.easymark.storage.base.NoteEntry;

public class OldestFirstComparator implements Comparator {

    @Override
    public int compare(Object o, Object t1) {
        return compareItems((NoteEntry) o, (NoteEntry) t1);
    }
    
    public int compareItems(NoteEntry o, NoteEntry t1) {
        if (o.getModifiedTime() < t1.getModifiedTime())
            return -1;

        if (o.getModifiedTime() > t1.getModifiedTime())
            return 1;

        return 0;
    }
}
