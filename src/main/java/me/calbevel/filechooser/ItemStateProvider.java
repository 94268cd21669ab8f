/*
 * Supplies the selection state and row icons that all list rows share; CheckClickEvent writes
 * selection back through setSelected.
 */
package me.calbevel.filechooser;

import android.graphics.drawable.Drawable;

public interface ItemStateProvider {
    boolean isSelectionMode();
    boolean isSelected(String path);
    void setSelected(String path, boolean selected);
    Drawable getBackIcon();
    Drawable getFolderIcon();
    Drawable getFileIcon(String extension);
    boolean isDirectorySelectable();
}
