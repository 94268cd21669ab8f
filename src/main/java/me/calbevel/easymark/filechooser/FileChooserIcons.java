/*
 * Supplies icons and selection state to the file chooser. The folder, parent and file icons are
 * each built on first request and then reused, all in the accent colour at 32 dp. Selection is
 * stored as a path-to-flag map: a path never set reads as unselected, and deselecting stores false
 * instead of removing the entry. The multi-select and directory-selectable flags are plain fields
 * that default to false and are changed only through their setters.
 */
package me.calbevel.easymark.filechooser;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.calbevel.easymark.R;
import me.calbevel.easymark.widget.StandardIconDrawable;
import me.calbevel.filechooser.ItemStateProvider;

public class FileChooserIcons implements ItemStateProvider{

    private Context context;
    private Drawable folderIcon;
    private Drawable parentIcon;
    private Drawable fileIcon;

    private Map<String, Boolean> selectionMap = new HashMap<>();

    private boolean multiSelect = false;
    private boolean directorySelectable = false;

    public FileChooserIcons(Context context){
        this.context = context;
    }

    @Override
    public Drawable getFileIcon(String extension) {
        // Every file gets the same cached drawable, whatever its extension.
        return createFileIcon(extension);
    }

    @Override
    public Drawable getFolderIcon() {
        if (folderIcon == null) {
            folderIcon = new StandardIconDrawable(context, R.string.icon_filechooser_folder)
                    .colorRes(R.color.colorAccent).sizeDp(32);
        }
        return folderIcon;
    }

    @Override
    public Drawable getBackIcon() {
        if (parentIcon == null) {
            parentIcon = new StandardIconDrawable(context, R.string.icon_filechooser_parent)
                    .colorRes(R.color.colorAccent).sizeDp(32);
        }
        return parentIcon;
    }

    @Override
    public void setSelected(String path, boolean selected) {
        // Repeated calls for the same path overwrite its flag, so the last call wins.
        selectionMap.put(path, selected);
    }

    @Override
    public boolean isSelected(String path) {
        Boolean selectionState = selectionMap.get(path);
        if (selectionState == null) {
            return false;
        }
        return selectionState;
    }

    @Override
    public boolean isSelectionMode() {
        return multiSelect;
    }

    @Override
    public boolean isDirectorySelectable() {
        return directorySelectable;
    }

    public void setDirectorySelectable(boolean directorySelectable) {
        this.directorySelectable = directorySelectable;
    }

    public void setMultiSelect(boolean multi) {
        this.multiSelect = multi;
    }

    /**
     * The extension is ignored, and one drawable is created lazily and shared by every file.
     */
    private Drawable createFileIcon(String extension) {
        if (fileIcon == null) {
            fileIcon = new StandardIconDrawable(context, R.string.icon_filechooser_file)
                    .colorRes(R.color.colorAccent).sizeDp(32);
        }
        return fileIcon;
    }

    /**
     * Builds a new list on each call from entries whose flag is true, so deselected paths are
     * skipped. The order follows HashMap iteration and is unspecified.
     */
    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> items = new ArrayList<String>();
        for (String key : selectionMap.keySet()) {
            // Unboxing cannot hit null here, because setSelected only stores primitive booleans.
            if (selectionMap.get(key)) {
                items.add(key);
            }
        }

        return items;
    }

}
