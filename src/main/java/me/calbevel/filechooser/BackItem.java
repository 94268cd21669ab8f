/*
 * Directory entry whose isBack is true; it is the row that leads to the parent folder.
 */
package me.calbevel.filechooser;

public class BackItem extends FileItem {

    public BackItem(String path, String displayName) {
        super(path, displayName, true);
    }

    @Override
    public boolean isBack() {
        return true;
    }
}
