/*
 * Maps the shared storage operations onto a DrivePathService that works by path and is created for
 * the storage's name. prepare checks one folder for repeated names before use. The other methods
 * turn DriveFile entries into RemoteFile records or pass results straight through.
 */
package me.calbevel.easymark.storage2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.api.RemoteFile;
import me.calbevel.easymark.storage.api.RemoteStorage;
import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.model.NamedList;
import me.calbevel.googledrive.DriveFile;
import me.calbevel.googledrive.DrivePathService;
import me.calbevel.googledrive.DuplicateFileException;

/**
 * Storage on Google Drive. The name it is created with also serves as label and account name.
 */
public class GoogleDriveStorage extends RemoteStorage {

    private String name;
    private DrivePathService client;

    GoogleDriveStorage(String name) {
        this.name = name;
        this.client = new DrivePathService(AppPreferences.getAppContext(), this.name);
        setLabel(this.name);
        setAccountName(this.name);
    }

    // Reloads the given folder and reports names that occur more than once in it
    @Override
    public boolean prepare(String... paths) throws IOException {
        // With no folder given, prepare succeeds without any request. Otherwise only paths[0] is
        // checked, and any further paths are ignored.
        if (paths == null || paths.length <= 0) return true;
        client.evictChildren(paths[0]);
        List<DriveFile> files = client.listDirectory(paths[0]);
        Set<String> set = new HashSet<>();
        List<String> duplicates = new ArrayList<>();
        for (DriveFile file : files) {
            // A name is recorded once however often it repeats. For example, names a, b, a, a give
            // the duplicates [a].
            if (!set.add(file.getName())) {
                if (!duplicates.contains(file.getName())) {
                    duplicates.add(file.getName());
                }
            }
        }
        if (duplicates.size() > 0) {
            // The folder and its duplicate names are posted on the bus before the exception is
            // thrown.
            RxBus.getInstance().post(new NamedList(paths[0], duplicates));
            throw new DuplicateFileException();
        }
        // A folder without repeated names returns false, where the other storages' prepare returns
        // true.
        return false;
    }

    @Override
    public boolean exists(String path) throws IOException {
        return client.hasResolvableId(path);
    }

    @Override
    public RemoteFile getFileInfo(String path) throws IOException {
        DriveFile file = client.getFileInfo(path);
        if (file == null) return null;
        RemoteFile rf = new RemoteFile();
        rf.modifiedTime = file.getModifiedTime();
        rf.name = file.getName();
        return rf;
    }

    @Override
    public InputStream download(String path, long size) throws IOException {
        return client.openFile(path);
    }

    @Override
    public RemoteFile upload(InputStream in, String path) throws IOException {
        // A false result from writeFile gives null. On success the time is the device clock, not
        // read from Drive.
        if (client.writeFile(path, in)) {
            RemoteFile rf = new RemoteFile();
            // The name is the last segment of the given path.
            rf.name = new File(path).getName();
            rf.modifiedTime = System.currentTimeMillis();
            return rf;
        }
        return null;
    }

    @Override
    public boolean delete(String path) throws IOException {
        return client.deletePath(path);
    }

    @Override
    public boolean rename(String path, String newName) throws IOException {
        return client.renamePath(path, newName);
    }

    @Override
    public List<RemoteFile> list(String path, Filter filter) throws IOException {
        List<DriveFile> files = client.listDirectory(path);
        List<RemoteFile> list = new ArrayList<>();
        for (DriveFile file : files) {
            // Folders are skipped, and the filter sees only the file name.
            if (file.isFolder()) continue;
            if (filter == null || filter.accept(file.getName())) {
                RemoteFile f = new RemoteFile();
                f.name = file.getName();
                f.modifiedTime = file.getModifiedTime();
                list.add(f);
            }
        }
        return list;
    }

    @Override
    public boolean createFolder(String path) throws IOException {
        return client.createFolder(path);
    }

    /**
     * Returns the path unchanged.
     */
    public static String normalizePath(String path) {
        return path;
    }

}
