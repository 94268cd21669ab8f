/*
 * Treats every path as a java.io.File path on the device, so each operation acts directly on the
 * local file system. There is no account, and prepare always succeeds.
 */
package me.calbevel.easymark.storage2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.storage.api.RemoteFile;
import me.calbevel.easymark.storage.api.RemoteStorage;
import me.calbevel.easymark.util.FileUtils;

public class LocalStorage extends RemoteStorage {

    @Override
    public boolean exists(String path) {
        return new File(path).exists();
    }

    @Override
    public RemoteFile getFileInfo(String path) {
        RemoteFile info = new RemoteFile();
        File file = new File(path);
        // A missing file gives null. Otherwise modifiedTime is the file's last modification time.
        if (!file.exists()) return null;
        info.modifiedTime = file.lastModified();
        info.name = file.getName();
        return info;
    }

    @Override
    public InputStream download(String path, long size) throws FileNotFoundException {
        return new FileInputStream(new File(path));
    }

    @Override
    public RemoteFile upload(InputStream in, String path) throws IOException {
        File dist = new File(path);
        // An existing file is removed before the copy writes the new content.
        if (dist.exists())
            dist.delete();

        FileUtils.copy(in, new FileOutputStream(dist));

        RemoteFile info = new RemoteFile();
        // The reported time is the device clock after the copy, not read back from the file.
        info.modifiedTime = System.currentTimeMillis();
        info.name = dist.getName();
        return info;
    }

    @Override
    public boolean delete(String path) {
        File file = new File(path);
        // A path that does not exist counts as deleted.
        if (file.exists())
            return file.delete();
        return true;
    }

    @Override
    public boolean rename(String path, String newName) {
        File file = new File(path);
        // The target stays in the same folder. renameTo reports failure as false rather than
        // throwing.
        File target = new File(file.getParent(), newName);
        return file.renameTo(target);
    }

    @Override
    public List<RemoteFile> list(String path, Filter filter) throws FileNotFoundException {
        File folder = new File(path);
        List<RemoteFile> list = new ArrayList<>();
        File[] files = folder.listFiles();
        // A folder that is missing or cannot be read fails the listing, as on the other storages.
        if (files == null) throw new FileNotFoundException(path);
        for (File file : files) {
            if (file.isDirectory()) continue;
            // Unlike the name-based filters of the other storages, the filter here receives the
            // absolute path.
            if (filter == null || filter.accept(file.getAbsolutePath())) {
                RemoteFile info = new RemoteFile();
                info.name = file.getName();
                info.modifiedTime = file.lastModified();
                list.add(info);
            }
        }
        return list;
    }

    @Override
    public boolean createFolder(String path) {
        File folder = new File(path);
        // mkdirs also creates missing parents, and it returns false when the folder already
        // exists.
        return folder.mkdirs();
    }

    @Override
    public boolean prepare(String... paths) {
        return true;
    }
}
