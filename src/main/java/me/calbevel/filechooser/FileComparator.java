package me.calbevel.filechooser;

import java.util.Comparator;

/**
 * The back entry comes first (FileChooserFragment.navigateUp looks for it in the first row),
 * directories before files, then items sort by display name using case-sensitive
 * String.compareTo, so "Zeta" precedes "alpha".
 */
class FileComparator implements Comparator<FileItem> {

    @Override
    public int compare(FileItem a, FileItem b) {
        if (a.isBack() != b.isBack()) {
            return a.isBack() ? -1 : 1;
        }
        if (a.isDirectory() && !b.isDirectory()) {
            return -1;
        } else if (!a.isDirectory() && b.isDirectory()) {
            return 1;
        }

        return a.getDisplayName().compareTo(b.getDisplayName());
    }
}
