package me.calbevel.easymark.notes.presenter;

/**
 * Sync progress of one repository as the presenter keeps it: the first value and the second value
 * of a progress report (shown as current / total in the refresh circle).
 */
public class ScrollPosition {
    public final int progress;
    public final int total;

    public ScrollPosition(int progress, int total) {
        this.progress = progress;
        this.total = total;
    }
}
