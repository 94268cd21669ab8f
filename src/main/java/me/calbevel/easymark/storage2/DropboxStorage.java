package me.calbevel.easymark.storage2;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.o.oo_2;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.storage.api.RemoteFile;
import me.calbevel.easymark.storage.api.RemoteStorage;

/**
 * Storage on Dropbox. The identifier is passed to DbxClientV2 as its access token and is kept as
 * the key.
 */
public class DropboxStorage extends RemoteStorage {

    private String key;
    private DbxClientV2 client;

    DropboxStorage(String identifier) {
        DbxRequestConfig config = DbxRequestConfig.ʻ("Easymark/1.0")
                        .ʻ(new oo_2(oo_2.ʻ()))
                        .ʻ();

        this.key = identifier;
        this.client = new DbxClientV2(config, this.key);
    }

    // Loads the account to set the base path and label
    @Override
    public boolean prepare(String... paths) throws DbxException {
        // Unlike the other storages, the base path and label are unset until prepare has completed
        // this account request.
        FullAccount account = client.ʼ().ʻ();
        setBasePath(account.ʻ().ʻ());
        setLabel(account.ʼ());
        return true;
    }

    @Override
    public boolean exists(String path) {
        try {
            client.ʻ().ʾ(path);
        } catch (GetMetadataErrorException e) {
            // A metadata error that fails this check falls through and returns true. Any other
            // DbxException returns false.
            if (e.errorValue.ʼ() && e.errorValue.ʽ().ʽ())
                return false;
        } catch (DbxException e) {
            return false;
        }

        return true;
    }

    @Override
    public RemoteFile getFileInfo(String path) {
        Metadata entry = null;
        try {
            entry = client.ʻ().ʾ(path);
        } catch (GetMetadataErrorException e) {
            // When this check fails, entry stays null and null is returned anyway.
            if (e.errorValue.ʼ() && e.errorValue.ʽ().ʽ())
                return null;
        } catch (DbxException e) {
            return null;
        }

        RemoteFile rf = null;
        if (entry != null) {
            rf = new RemoteFile();
            rf.name = entry.ʻ();
            // Only files carry a modification time. Folders get a name and keep the default
            // modifiedTime.
            if (entry instanceof FileMetadata)
                rf.modifiedTime = ((FileMetadata) entry).ʽ().getTime();
        }
        return rf;
    }

    @Override
    public InputStream download(String path, long size) throws DbxException {
        return client.ʻ().ʽ(path).ʻ();
    }

    @Override
    public RemoteFile upload(InputStream in, String path) {
        FileMetadata entry =
                client.ʻ().ˆ(path)
                      .ʻ(WriteMode.ʼ)
                      .ʻ(in);

        RemoteFile rf = new RemoteFile();
        // The time comes from the server's metadata, not from the local clock as in the other
        // storages.
        rf.modifiedTime = entry.ʽ().getTime();
        rf.name = entry.ʻ();

        return rf;
    }

    @Override
    public boolean delete(String path) throws DbxException {
        // Failures surface as DbxException, so a normal return always means true.
        client.ʻ().ʼ(path);
        return true;
    }

    @Override
    public boolean rename(String path, String newName) throws DbxException {
        File file = new File(path);
        // path must start with "/". Otherwise getAbsolutePath prepends the process working
        // directory. For example, "/a/b.md" with "c.md" gives "/a/c.md".
        String dest = new File(file.getParentFile(), newName).getAbsolutePath();
        client.ʻ().ʻ(path, dest);
        return true;
    }

    @Override
    public List<RemoteFile> list(String path, Filter filter) throws DbxException {
        List<Metadata> entries = client.ʻ().ʿ(path).ʻ();

        List<RemoteFile> remoteFiles = new ArrayList<>();
        for (Metadata entry : entries) {
            // Only file entries are listed. Folders and other metadata kinds are skipped before
            // the filter runs.
            if (entry instanceof FileMetadata) {
                FileMetadata file = (FileMetadata) entry;
                if (filter != null && !filter.accept(file.ʻ())) continue;
                RemoteFile rf = new RemoteFile();
                rf.name = file.ʻ();
                rf.modifiedTime = file.ʽ().getTime();
                remoteFiles.add(rf);
            }
        }
        return remoteFiles;
    }

    @Override
    public boolean createFolder(String path) throws DbxException {
        client.ʻ().ʻ(path);
        return true;
    }

    public String getKey() {
        return key;
    }
}
