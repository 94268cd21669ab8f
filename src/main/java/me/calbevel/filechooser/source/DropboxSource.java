/*
 * Lets the file chooser browse a Dropbox account through the Dropbox v2 client. listFiles records
 * the folder it is given as the current path. It returns that folder's entries as FileItems, kept
 * only if the shared filter accepts them, plus a back entry. Any failure goes to the interaction
 * listener instead of being thrown. createFolder builds its target from the recorded path, so a
 * folder should be listed before one is created.
 */
package me.calbevel.filechooser.source;

import android.text.TextUtils;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.DbxException;

import java.util.ArrayList;
import java.util.List;

import me.calbevel.filechooser.BackItem;
import me.calbevel.filechooser.FileChooserFragment.OnInteractionListener;
import me.calbevel.filechooser.FileItem;

public class DropboxSource extends FileSource {
    private com.dropbox.core.v2.DbxClientV2 client;
    private OnInteractionListener listener;

    private String accessToken;
    private String currentPath;
    private String accountEmail;

    public DropboxSource(String accessToken, OnInteractionListener interactionListener) {
        // The client identifier, HTTP requestor and host are all passed into the client here, and
        // every call made through it uses them.
        DbxRequestConfig config = DbxRequestConfig.newBuilder("filechooser/1.0")
                .withHttpRequestor(me.calbevel.easymark.storage2.DropboxStorage.dropboxRequestor())
                .build();
        this.accessToken = accessToken;
        client = new com.dropbox.core.v2.DbxClientV2(config, this.accessToken, me.calbevel.easymark.storage2.DropboxStorage.dropboxHost());
        this.listener = interactionListener;
    }

    @Override
    public List<FileItem> listFiles(String path) {
        // Dropbox names its root with the empty string, so a null path is mapped to it.
        if (TextUtils.isEmpty(path)) {
            path = "";
        }
        // createFolder uses this as the parent folder.
        currentPath = path;

        List<FileItem> items = new ArrayList<>();

        try {
            // Computed only on the first listing that gets this far, then reused. getAccountEmail
            // returns null until then.
            if (accountEmail == null) {
                accountEmail = client.users().getCurrentAccount().getEmail();
            }

            for (Metadata f : client.files().listFolder(currentPath).getEntries()) {
                // Items are keyed by the lower-cased path that Dropbox returns, so an item's path
                // can differ in case from its displayed name.
                FileItem item = new FileItem(f.getPathLower(), f.getName(), f instanceof FolderMetadata);
                if (filter == null || (filter != null && filter.accept(item))) {
                    items.add(item);
                }
            }

            if (!path.equals("")) {
                // The parent is everything before the last slash. "/a/b" gives "/a", while "/a"
                // has its slash at index 0 and keeps the empty root path.
                int lastSlash = path.lastIndexOf("/");
                String parentPath = "";
                if (lastSlash != 0 ) parentPath = path.substring(0, lastSlash);
                items.add(new BackItem(parentPath, "..."));
            }

        } catch (Exception e) {
            // Items gathered before the failure are still returned, so the caller gets a partial
            // or empty list rather than an exception.
            reportError(e);
        }

        return items;
    }

    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public boolean createFolder(String text) {
        try {
            // At the root the current path is empty, so the new folder becomes "/name".
            client.files().createFolder(currentPath + '/' + text);
        } catch (DbxException dbxException) {
            // A failure here is not sent to the listener, unlike a listing failure; the caller
            // only sees false.
            dbxException.printStackTrace();
            return false;
        }
        return true;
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

    public String getAccountEmail() { return accountEmail; }

    public static class SourceError  extends Throwable {
        private static final long serialVersionUID = 1617276902330551841L;
    }
}
