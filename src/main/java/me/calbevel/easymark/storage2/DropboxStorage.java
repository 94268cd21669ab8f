/*
 * Implements the shared storage operations on a Dropbox account through a Dropbox v2 client built
 * in the constructor. Each file operation passes its path to the client and turns file metadata
 * into RemoteFile entries that carry the server's modification time. Hosts and an optional port
 * come from default preferences through setting, so dropboxHost and dropboxRequestor decide where
 * every request goes.
 */
package me.calbevel.easymark.storage2;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;

import okhttp3.OkHttpClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.api.RemoteFile;
import me.calbevel.easymark.storage.api.RemoteStorage;

public class DropboxStorage extends RemoteStorage {

    /**
     * The identifier this storage was registered under, passed to DbxClientV2 as its access token.
     */
    private String key;
    private DbxClientV2 client;

    DropboxStorage(String identifier) {
        // The client uses the requestor from dropboxRequestor, so any port rewrite applies to all
        // of its calls.
        DbxRequestConfig config = DbxRequestConfig.newBuilder("Easymark/1.0")
                        .withHttpRequestor(dropboxRequestor())
                        .build();

        this.key = identifier;
        this.client = new DbxClientV2(config, this.key, dropboxHost());
    }

    // Loads the account to set the account name and label
    @Override
    public boolean prepare(String... paths) throws DbxException {
        // Unlike the other storages, the account name and label are unset until prepare has
        // completed this account request.
        FullAccount account = client.users().getCurrentAccount();
        setAccountName(account.getName().getDisplayName());
        setLabel(account.getEmail());
        return true;
    }

    @Override
    public boolean exists(String path) {
        try {
            // The metadata itself is discarded. A not-found path error gives false, as does a
            // DbxException that is not a metadata error.
            client.files().getMetadata(path);
        } catch (GetMetadataErrorException e) {
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound())
                return false;
        } catch (DbxException e) {
            return false;
        }

        return true;
    }

    @Override
    public RemoteFile getFileInfo(String path) {
        // Every failure ends in null: a not-found error returns at once, any other metadata error
        // leaves entry null, and other client errors return null.
        Metadata entry = null;
        try {
            entry = client.files().getMetadata(path);
        } catch (GetMetadataErrorException e) {
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound())
                return null;
        } catch (DbxException e) {
            return null;
        }

        RemoteFile rf = null;
        if (entry != null) {
            rf = new RemoteFile();
            rf.name = entry.getName();
            // Folders get a name but no modification time, because only FileMetadata carries the
            // server time.
            if (entry instanceof FileMetadata)
                rf.modifiedTime = ((FileMetadata) entry).getServerModified().getTime();
        }
        return rf;
    }

    @Override
    public InputStream download(String path, long size) throws DbxException {
        // The size argument is not used, and the caller reads and closes the returned network
        // stream.
        return client.files().download(path).getInputStream();
    }

    @Override
    public RemoteFile upload(InputStream in, String path) throws IOException {
        FileMetadata entry;
        try {
            // OVERWRITE replaces a file already at the path rather than failing or renaming the
            // upload.
            entry = client.files().uploadBuilder(path)
                      .withMode(WriteMode.OVERWRITE)
                      .uploadAndFinish(in);
        } catch (DbxException e) {
            // Client errors are wrapped because this override may only throw IOException.
            throw new IOException(e);
        }

        RemoteFile rf = new RemoteFile();
        rf.modifiedTime = entry.getServerModified().getTime();
        rf.name = entry.getName();

        return rf;
    }

    @Override
    public boolean delete(String path) throws DbxException {
        client.files().delete(path);
        return true;
    }

    @Override
    public boolean rename(String path, String newName) throws DbxException {
        // java.io.File only composes the target path. For example, "/notes/a.md" renamed to "b.md"
        // has parent "/notes" and gives "/notes/b.md", so the move stays in the same folder.
        File file = new File(path);
        String dest = new File(file.getParentFile(), newName).getAbsolutePath();
        client.files().move(path, dest);
        return true;
    }

    @Override
    public List<RemoteFile> list(String path, Filter filter) throws DbxException {
        List<Metadata> entries = client.files().listFolder(path).getEntries();

        List<RemoteFile> remoteFiles = new ArrayList<>();
        for (Metadata entry : entries) {
            // Folders and other non-file entries are skipped, and the filter sees only the bare
            // name.
            if (entry instanceof FileMetadata) {
                FileMetadata file = (FileMetadata) entry;
                if (filter != null && !filter.accept(file.getName())) continue;
                RemoteFile rf = new RemoteFile();
                rf.name = file.getName();
                rf.modifiedTime = file.getServerModified().getTime();
                remoteFiles.add(rf);
            }
        }
        return remoteFiles;
    }

    @Override
    public boolean createFolder(String path) throws DbxException {
        client.files().createFolder(path);
        return true;
    }

    /**
     * Returns the identifier, which is also the client's access token.
     */
    public String getKey() {
        return key;
    }

    // The account label that prepare loads; AddRepositorieActivity matches saved accounts by it
    public String getLogin() {
        return getLabel();
    }

    // The Dropbox hosts are settings, so a run can point the client at another server
    public static DbxHost dropboxHost() {
        return new DbxHost(setting(R.string.dropbox_host_api), setting(R.string.dropbox_host_content),
                setting(R.string.dropbox_host_web), setting(R.string.dropbox_host_notify));
    }

    // A default-preferences value under the resource's name, else the string resource
    private static String setting(int resId) {
        // The preference key is the resource's entry name. When no preference is stored, the
        // resource's own string is the default.
        return android.preference.PreferenceManager.getDefaultSharedPreferences(AppPreferences.getAppContext()).getString(
                AppPreferences.getAppContext().getResources().getResourceEntryName(resId), AppPreferences.getString(resId));
    }

    // With the port setting set, the hosts are a local stand-in server reached over plain http there
    public static OkHttp3Requestor dropboxRequestor() {
        final String port = setting(R.string.dropbox_http_port);
        OkHttpClient.Builder client = OkHttp3Requestor.defaultOkHttpClient().newBuilder();
        // An empty port leaves the default client unchanged. Otherwise each request is rewritten
        // to http on that port, and a port that is not a number makes Integer.parseInt throw on
        // every request.
        if (!port.isEmpty()) client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").port(Integer.parseInt(port)).build()).build()));
        return new OkHttp3Requestor(client.build());
    }
}
