/*
 * Orders NoteEntry objects by getSortTime, highest first. Equal times compare as 0, so
 * Collections.sort, being stable, keeps their previous relative order.
 */
package me.calbevel.easymark.packsort.comparators;

import java.util.Comparator;

import me.calbevel.easymark.storage.base.NoteEntry;

public class NewestFirstComparator implements Comparator {
    
    @Override
    public int compare(Object o, Object t1) {
        return compareItems((NoteEntry) o, (NoteEntry) t1);
    }
    
    public int compareItems(NoteEntry o, NoteEntry t1) {
        if (o.getSortTime() < t1.getSortTime())
            return 1;

        if (o.getSortTime() > t1.getSortTime())
            return -1;

        return 0;
    }
}
