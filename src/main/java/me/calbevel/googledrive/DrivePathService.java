/*
 * Maps slash-separated paths onto Drive ids so callers can list, read, write, create, rename and
 * delete by path. resolveId walks a path from the root one name at a time through DriveHelper and
 * stores each resolved path in idCache, which later calls reuse. Operations that delete or rename
 * drop the affected cache entries so their old ids aren't reused.
 */
package me.calbevel.googledrive;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DrivePathService {

    /**
     * Keys are paths as the caller passed them or as listDirectory builds them with
     * getAbsolutePath, values are Drive ids; a key must match exactly to hit.
     */
    private HashMap<String, String> idCache = new HashMap<>();
    private DriveHelper driveHelper;

    public DrivePathService(Context context, String driveAccount) {
        this.driveHelper = new DriveHelper(context, driveAccount);
    }

    /**
     * 当目录发生变化时需要把子文件/目录的缓存清空
     * @param path
     */
    public void evictChildren(String path) {
        // Only direct children are removed: for path /a the key /a/b goes, but /a/b/c stays
        // because its parent is /a/b.
        for (Iterator<String> i = idCache.keySet().iterator(); i.hasNext(); ) {
            String name = i.next();
            File file = new File(name);
            String parent = file.getParent();
            if (TextUtils.equals(parent, path)) {
                i.remove();
            }
        }
    }

    public List<DriveFile> listDirectory(String path) throws IOException {
        String dirId = resolveId(path);
        if (dirId == null) throw new java.io.FileNotFoundException(path);
        List<DriveFile> result = driveHelper.listFiles(dirId);
        for (DriveFile file : result) {
            // Caching each child lets a later call on /docs/x.md skip the name lookup once /docs
            // was listed.
            String filePath = new File(path, file.getName()).getAbsolutePath();
            idCache.put(filePath, file.getId());
        }
        return result;
    }

    // Creates the folder at path when its parent exists and the path does not resolve yet
    public boolean createFolder(String path) throws IOException {
        File file = new File(path);
        String parentId = resolveId(file.getParent());
        if (TextUtils.isEmpty(parentId)) {
            return false;
        }
        // An existing entry counts as success, so calling this twice doesn't create a second
        // folder of the same name.
        if (hasResolvableId(path)) {
            return true;
        }
        return driveHelper.createFolder(parentId, file.getName());
    }

    public boolean writeFile(String path, InputStream content) throws IOException {
        String fileId = resolveId(path);
        // An unresolved path is uploaded as a new file under its parent; a resolved one has its
        // content replaced in place.
        if (fileId == null) {
            File file = new File(path);
            String parentId = resolveId(file.getParent());
            if (TextUtils.isEmpty(parentId)) {
                return false;
            }
            return driveHelper.uploadFile(parentId, file.getName(), content);
        } else {
            return driveHelper.updateFile(fileId, content);
        }
    }

    public InputStream openFile(String path) throws IOException {
        String fileId = resolveId(path);
        if (TextUtils.isEmpty(fileId)) {
            return null;
        }
        return driveHelper.downloadFile(fileId);
    }

    public boolean deletePath(String path) throws IOException {
        String fileId = resolveId(path);
        if (TextUtils.isEmpty(fileId)) {
            return false;
        }
        driveHelper.deleteFile(fileId);
        // This path's entry and those of everything below it are dropped.
        idCache.remove(path);
        // The trailing slash keeps a sibling such as /a2 from matching when /a is deleted.
        idCache.keySet().removeIf(key -> key.startsWith(path + "/"));
        return true;
    }

    public boolean hasResolvableId(String path) throws IOException {
        return !TextUtils.isEmpty(resolveId(path));
    }


    public boolean renamePath(String path, String name) throws IOException {
        String fileId = resolveId(path);
        if (TextUtils.isEmpty(fileId)) {
            return false;
        }
        // Cached ids under the old path are dropped before renaming, since that path will no
        // longer lead to them.
        idCache.remove(path);
        idCache.keySet().removeIf(key -> key.startsWith(path + "/"));
        return driveHelper.renameFile(fileId, name);
    }

    /**
     *
     * @param path 文件路径
     * @return 从缓存中或者根据路径算出来的文件或目录ID
     */
    private String resolveId(String path) throws IOException {
        // Example: /a/b resolves /a, which resolves / to "root"; then a is looked up under root
        // and b under the id of a, each found id being cached. A bare name has a null parent and
        // so is looked up under root.
        if (TextUtils.isEmpty(path) || "/".equals(path)) {
            return "root";
        }
        String id = idCache.get(path);
        if (id == null) {
            File file = new File(path);
            String parentId = resolveId(file.getParent());
            if (TextUtils.isEmpty(parentId)) {
                return null;
            }
            id = driveHelper.findFileId(parentId, file.getName());
            if (TextUtils.isEmpty(id)) {
                return null;
            }
            idCache.put(path, id);
        }
        return id;
    }


    public DriveFile getFileInfo(String path) throws IOException {
        String fileId = resolveId(path);
        if (TextUtils.isEmpty(fileId)) {
            return null;
        }
        String parentId = resolveId(new File(path).getParent());
        return new DriveFile(driveHelper.getFileMetadata(fileId), parentId);
    }


}
