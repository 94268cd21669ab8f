/*
 * Runs the shared storage operations against a WebDAV server through a Sardine client over OkHttp.
 * One identifier string carries the server URL, username and password. The constructor splits it,
 * and init derives the base URL that resolve puts before every path. Downloads go through a
 * temporary file in the cache directory, while uploads read the whole input into memory before
 * sending it.
 */
package me.calbevel.easymark.storage2;

import com.github.sardine.DavResource;
import com.github.sardine.impl.SardineException;
import com.github.sardine.impl.OkHttpSardine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.common.util.FilePathUtils;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.api.RemoteFile;
import me.calbevel.easymark.storage.api.RemoteStorage;
import me.calbevel.easymark.util.FileUtils;

public class WebDavStorage extends RemoteStorage {

    private OkHttpSardine client;
    private String url;
    private String baseUrl;
    private String username;
    private String password;

    // Joins the connection fields into the identifier that the constructor splits again
    public static String serialize(String url, String username, String password) {
        // A field that itself contains the separator makes the constructor see more than three
        // parts and throw.
        return url + "<keyword>" + username + "<keyword>" + password;
    }

    WebDavStorage(String identifier) {
        // The limit -1 keeps trailing empty parts, so an empty password still gives three parts.
        String[] parts = identifier.split("<keyword>", -1);
        if (parts.length != 3) throw new RuntimeException("WebDAVStorage persist error > " + identifier);
        init(parts[0], parts[1], parts[2]);
    }

    private void init(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
        try {
            URL u = new URL(this.url);
            this.baseUrl = u.getProtocol() + "://" + u.getAuthority();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // Credentials are set on the client once and apply to its later requests.
        this.client = new OkHttpSardine(AppPreferences.createHttpClient());
        client.setCredentials(username, password);
        setLabel(username);
        // Both the label and the account name are the username.
        setAccountName(username);
    }

    @Override
    public boolean exists(String path) throws IOException {
        return client.exists(resolve(path));
    }

    @Override
    public RemoteFile getFileInfo(String path) throws IOException {
        try {
            DavResource cloudFile = client.getResource(resolve(path));
            RemoteFile info = new RemoteFile();
            info.name = cloudFile.getName();
            info.modifiedTime = cloudFile.getModified().getTime();
            return info;
        } catch (SardineException e) {
            // Only a 404 turns into null. Any other error status is rethrown.
            if (e.getStatusCode() != 404) throw e;
        }
        return null;
    }

    @Override
    public InputStream download(String path, long size) throws IOException {
        // The cache file name is derived from the full resolved URL, so the same path always maps
        // to the same cache file.
        final String filename = FileUtils.toCacheFileName(resolve(path));
        final File cacheFile = new File(AppPreferences.getCacheDirPath(), filename);
        // The whole remote file is copied into the cache before the caller gets any bytes.
        try (InputStream in = client.get(resolve(path));
             FileOutputStream out = new FileOutputStream(cacheFile)) {
            FileUtils.transfer(in, out);
        } catch (IOException e) {
            // A failed transfer leaves no partial copy in the cache
            cacheFile.delete();
            throw e;
        }
        // The cached copy is removed once the caller closes the stream
        return new FileInputStream(cacheFile) {
            @Override
            public void close() throws IOException {
                super.close();
                cacheFile.delete();
            }
        };
    }

    @Override
    public RemoteFile upload(InputStream in, String path) throws IOException {
        // The whole input is read into memory, and the caller's stream is closed here before the
        // request is sent.
        byte[] bytes = FileUtils.readBytes(in);
        in.close();
        client.put(resolve(path), bytes);
        RemoteFile info = new RemoteFile();
        info.name = new File(path).getName();
        // The device clock at upload time is reported as the modification time. The server's value
        // is not read back.
        info.modifiedTime = System.currentTimeMillis();
        return info;
    }

    @Override
    public boolean delete(String path) throws IOException {
        try {
            client.delete(resolve(path));
            return true;
        } catch (SardineException e) {
            // A missing resource counts as deleted. Other failures are rethrown.
            if (e.getStatusCode() != 404) throw e;
        }
        return true;
    }

    @Override
    public boolean rename(String path, String newName) throws IOException {
        String newPath = FilePathUtils.concat(FilePathUtils.getFullPath(path), newName);
        // Both the source and the destination go through resolve, so the move stays on the same
        // server.
        client.move(resolve(path), resolve(newPath));
        return true;
    }

    @Override
    public List<RemoteFile> list(String path, Filter filter) throws IOException {
        List<DavResource> remoteFiles = client.list(resolve(path));
        List<RemoteFile> result = new ArrayList<>();

        for (DavResource remoteFile : remoteFiles) {
            // Folders are skipped, including any entry the listing returns for the listed folder
            // itself.
            if (remoteFile.isDirectory()) continue;
            // The filter receives the server's resource path rather than the bare name.
            if (filter == null || filter.accept(remoteFile.getPath())) {
                RemoteFile info = new RemoteFile();
                info.name = remoteFile.getName();
                info.modifiedTime = remoteFile.getModified().getTime();
                result.add(info);
            }
        }

        return result;
    }

    @Override
    public boolean createFolder(String path) throws IOException {
        client.createDirectory(resolve(path));
        return true;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    private String resolve(String path) {
        return baseUrl + path;
    }

    @Override
    public boolean prepare(String... paths) {
        return true;
    }
}
