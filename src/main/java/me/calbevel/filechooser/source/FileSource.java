/*
 * Defines the contract that every storage backend of the file chooser fills in: listing, tracking
 * the current folder, creating folders and checking names.
 */
package me.calbevel.filechooser.source;

import java.util.List;

import me.calbevel.filechooser.FileItem;
import me.calbevel.filechooser.ItemFilter;

public abstract class FileSource {
    /**
     * Each subclass's listFiles checks this before adding an entry; null means every entry is
     * kept.
     */
    public ItemFilter filter;

    public abstract List<FileItem> listFiles(String path);

    public abstract String getCurrentPath();

    public abstract boolean createFolder(String name);

    public abstract boolean isValidName(String name);
}
