/*
 * Defines the abstract contract for a remote file backend: file and folder operations over string
 * paths, some declaring the Dropbox SDK's DbxException next to IOException. Each storage also
 * keeps a mutable account name and label. Folder removal has a default body and goes through the
 * same delete call as single files unless a subclass overrides it.
 */
package me.calbevel.easymark.storage.api;

import com.dropbox.core.DbxException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class RemoteStorage {
    /**
     * Name-only predicate handed to list; how rejected names are handled is left to each subclass.
     */
    public interface Filter {
        boolean accept(String name);
    }

    private String accountName;
    private String label;

    public String getAccountName() {
        return accountName;
    }

    /**
     * The account name is stored as given, untrimmed.
     */
    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public abstract List<RemoteFile> list(String remote, Filter filter) throws DbxException, IOException;

    public abstract RemoteFile upload(InputStream in, String file) throws IOException;

    public abstract InputStream download(String file, long totalSize) throws DbxException, IOException;

    public abstract boolean rename(String file, String newFile) throws DbxException, IOException;

    public abstract boolean delete(String path) throws DbxException, IOException;

    public abstract boolean exists(String path) throws IOException;

    public abstract RemoteFile getFileInfo(String file) throws IOException;

    public abstract boolean createFolder(String remote) throws DbxException, IOException;

    /**
     * Default folder removal is the plain delete of that path, and delete's boolean result is
     * returned unchanged.
     */
    public boolean deleteFolder(String remote) throws DbxException, IOException {
        return delete(remote);
    }

    public abstract boolean prepare(String... paths) throws DbxException, IOException;
}
