/*
 * Orders NoteListItem objects by lastSelectedTime, smallest first. compare casts its arguments, so
 * sorting a list of any other type throws ClassCastException.
 */
package me.calbevel.easymark.packsort.comparators;

import java.util.Comparator;

import me.calbevel.easymark.widget.listItems.NoteListItem;

public class PositionComparator implements Comparator 
{
    @Override
    public int compare(Object o, Object t1) {
        return compareItems((NoteListItem) o, (NoteListItem) t1);
    }

    public int compareItems(NoteListItem o, NoteListItem t1) {
        if (o.lastSelectedTime < t1.lastSelectedTime)
            return -1;

        if (o.lastSelectedTime > t1.lastSelectedTime)
            return 1;

        return 0;
    }
}
