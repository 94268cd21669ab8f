/*
 * Lets the file chooser browse Google Drive by slash-separated path through DrivePathService.
 * listFiles records the folder it was given and turns its entries into FileItems that pass the
 * filter. Below the root it adds a back entry. Failures go to the listener, and whatever was
 * collected before them is still returned.
 */
package me.calbevel.filechooser.source;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.filechooser.BackItem;
import me.calbevel.filechooser.FileChooserFragment.OnInteractionListener;
import me.calbevel.filechooser.FileItem;
import me.calbevel.googledrive.DrivePathService;

public class GoogleDriveSource extends FileSource {
    private DrivePathService driveClient;
    private OnInteractionListener listener;

    private String currentPath;

    public GoogleDriveSource(Context context, String accountName,
                             OnInteractionListener interactionListener) {
        driveClient = new DrivePathService(context, accountName);
        this.listener = interactionListener;
    }

    @Override
    public List<FileItem> listFiles(String path) {
        if (TextUtils.isEmpty(path)) {
            path = "";
        }
        currentPath = path;

        List<FileItem> items = new ArrayList<>();

        try {
            List<me.calbevel.googledrive.DriveFile> files = driveClient.listDirectory(currentPath);

            for (me.calbevel.googledrive.DriveFile f : files) {
                // Item paths are built here rather than taken from Drive. java.io.File resolves ""
                // plus "notes" to "/notes", and "/docs" plus "notes" to "/docs/notes".
                FileItem item = new FileItem(new File(currentPath, f.getName()).getAbsolutePath(), f.getName(),
                        f.isFolder());
                if (filter == null || (filter != null && filter.accept(item))) {
                    items.add(item);
                }
            }

            if (!currentPath.equals("")) {
                int lastSlash = currentPath.lastIndexOf("/");
                String parentPath = "";
                // "/docs/a" goes back to "/docs". "/docs" has its slash at index 0, so it goes
                // back to the empty root.
                if (lastSlash != 0 ) parentPath = currentPath.substring(0, lastSlash);
                items.add(new BackItem(parentPath, "..."));
            }

        } catch (Exception e) {
            reportError(e);
        }

        return items;
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public boolean createFolder(String folderName) {
        try {
            // Only an IOException becomes false here, and the listener is not told about it.
            return driveClient.createFolder(currentPath + '/' + folderName);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean isValidName(String name) {
        return true;
    }

    public void reportError(Exception e) {
        if (listener != null) {
            listener.onLoadError(e);
        }
    }
}
