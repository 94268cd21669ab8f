/*
 * Holds one listing entry's path, display name and directory flag, with an extension computed on
 * demand and a display name that falls back to the path.
 */
package me.calbevel.filechooser;

import android.text.TextUtils;

public class FileItem {

    private String path;
    private boolean directory;
    private String name;
    private String extension;

    public FileItem(String path, String displayName, boolean directory) {
        this.path = path;
        this.directory = directory;
        this.name = displayName;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * Cached after the first call: the text after the last dot of the path, so docs/report.v2.pdf
     * gives pdf. A path with no dot gives the whole path, and directories give an empty string.
     */
    public String getExtension() {
        if (directory) return "";
        if (TextUtils.isEmpty(extension)) {
            String[] parts = path.split("\\.");
            extension = parts[parts.length - 1];
        }
        return extension;
    }

    public String getDisplayName() {
        // A null or empty name shows the path instead.
        return TextUtils.isEmpty(this.name) ? this.path : this.name;
    }

    /**
     * Overridden by BackItem; FileComparator and navigateUp use it to place and find the back row.
     */
    public boolean isBack() {
        return false;
    }
}
