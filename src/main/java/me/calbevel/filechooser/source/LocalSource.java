/*
 * Lets the file chooser browse the device's own storage. The empty path is a virtual root. Storage
 * roots are found once by findStorageRoots and cached. When there are several they are shown as
 * folders; when there is just one, the listing goes straight into it. Other paths are listed with
 * java.io.File, with back entries leading to the parent folder or, from a root, to the virtual
 * root. createFolder works under the last listed path.
 */
package me.calbevel.filechooser.source;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import me.calbevel.filechooser.BackItem;
import me.calbevel.filechooser.FileChooserFragment.OnInteractionListener;
import me.calbevel.filechooser.FileItem;

public class LocalSource extends FileSource {
    private Context context;
    private OnInteractionListener listener;
    /**
     * Filled on the first root listing. The back-entry check compares requested paths against
     * these strings exactly.
     */
    private List<String> storageRoots;

    private String currentPath;

    private final Pattern pathSplitter = Pattern.compile("/");

    public LocalSource(Context context, OnInteractionListener interactionListener) {
        this.context = context;
        this.listener = interactionListener;
    }

    @Override
    public List<FileItem> listFiles(String path) {
        // This is recorded before the root case, so the single-root recursion overwrites it with
        // that root's path.
        currentPath = path;

        if (TextUtils.isEmpty(path)) { // root
            if (storageRoots == null) {
                storageRoots = findStorageRoots();
            }

            // Several roots: each becomes a folder item, with no back entry and without the filter
            // applied.
            if (storageRoots.size() > 1) {
                List<FileItem> files = new ArrayList<>();
                for (String p : storageRoots) {
                    File f = new File(p);
                    files.add(new FileItem(f.getAbsolutePath(), f.getName(), true));
                }
                return files;
            } else if (storageRoots.size() == 1) {
                // One root: the virtual root is skipped, and that root's contents are shown as if
                // it had been requested directly.
                return listFiles(storageRoots.get(0));
            } else {
                // No roots: the listener gets NoStorageException, and the caller gets null rather
                // than an empty list.
                reportError(new NoStorageException());
                return null;
            }
        }

        File[] files = (new File(path)).listFiles();
        List<FileItem> items = new ArrayList<>();
        // A folder that cannot be read or is gone gives null, and lists empty.
        for (File f : files != null ? files : new File[0]) {
            FileItem item = new FileItem(f.getAbsolutePath(), f.getName(),
                    f.isDirectory());
            if (filter == null || (filter != null && filter.accept(item))) {
                items.add(item);
            }
        }

        // At a storage root the back entry returns to the virtual root only when there are several
        // roots. With a single root, the virtual root would just show the same folder again.
        if (storageRoots.contains(path)) {
            if (storageRoots.size() > 1) {
                items.add(new BackItem("", "..."));
            }
        } else {
            File f = new File(path);
            // Anywhere else, back goes to the parent folder, e.g. "/storage/emulated/0/Music" goes
            // to "/storage/emulated/0".
            items.add(new BackItem(f.getParent(), "..."));
        }

        return items;
    }

    @Override
    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public boolean createFolder(String folderName) {
        // mkdirs also creates any missing parents, and returns false if the folder already exists
        // or cannot be made.
        return (new File(currentPath + '/' + folderName)).mkdirs();
    }

    @Override
    public boolean isValidName(String name) {
        // Only null or empty names are rejected.
        return !TextUtils.isEmpty(name);
    }

    public void reportError(Exception e) {
        if (listener != null) {
            listener.onLoadError(e);
        }
    }

    public static class NoStorageException extends Exception {
        private static final long serialVersionUID = -4365614159000024646L;
    }

    /**
     * Gathers candidate roots from environment variables and, on KitKat and later, from per-volume
     * app directories. Only candidates that exist as directories and can be listed without an
     * exception are kept.
     */
    private List<String> findStorageRoots() {
        ArrayList<String> storageRoots = new ArrayList<>();

        String externalStorage = System.getenv("EXTERNAL_STORAGE");
        String secondaryStorages = System.getenv("SECONDARY_STORAGE");
        String emulatedTarget = System.getenv("EMULATED_STORAGE_TARGET");

        if (TextUtils.isEmpty(emulatedTarget)) {
            if (TextUtils.isEmpty(externalStorage)) {
                // 写入默认路径
                storageRoots.add("/storage/sdcard0");
            } else {
                storageRoots.add(externalStorage);
            }
        } else {
            String userId;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) { // API 17
                userId = "";
            } else {
                // 取外部存储路径的最后一段，仅在其为数字时保留
                String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                String[] segments = pathSplitter.split(externalPath);
                // For example, "/storage/emulated/0" gives "0", so the root becomes emulatedTarget
                // plus "/0". A non-numeric last segment falls back to emulatedTarget alone.
                userId = segments[segments.length - 1];
                try {
                    Integer.valueOf(userId);
                } catch (NumberFormatException e) {
                    userId = "";
                }
            }

            if (TextUtils.isEmpty(userId)) {
                // empty label => emulated storage
                storageRoots.add(emulatedTarget);
            } else {
                // append profile id to root
                storageRoots.add(emulatedTarget + File.separator + userId);
            }
        }

        if (!TextUtils.isEmpty(secondaryStorages)) {
            // SECONDARY_STORAGE may hold several paths joined by the path separator, which is ":"
            // on Android.
            Collections.addAll(storageRoots, secondaryStorages.split(File.pathSeparator));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Marshmallow on, the roots taken from the environment are dropped, and only the
            // volumes reported by getExternalRoots are used.
            storageRoots.clear();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (String path : getExternalRoots(context)) {
                File file = new File(path);

                // Paths already present are skipped, and so are paths that cannot be read as
                // directories. This also drops the fallback path when it does not exist.
                if (!storageRoots.contains(path) && (isReadableDirectory(file))) {
                    storageRoots.add(path);
                }
            }
        }

        // 验证返回的路径是否存在
        ArrayList<String> verifiedStorageRoots = new ArrayList<>();
        for (String path : storageRoots) {
            File root = new File(path);
            if (root.exists() && root.isDirectory()) {
                try {
                    // list() is called only to check that listing does not throw; its result is
                    // discarded.
                    root.list();
                    verifiedStorageRoots.add(path);
                } catch (Exception e) {
                    // 忽略无法列出内容的路径
                }
            }
        }

        return verifiedStorageRoots;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String[] getExternalRoots(Context context) {
        List<String> roots = new ArrayList<>();

        // Each mounted volume yields an app directory beneath "<volume>/Android/data". Cutting
        // before that part recovers the volume root, e.g.
        // "/storage/emulated/0/Android/data/pkg/files/external" gives "/storage/emulated/0". Null
        // entries are skipped.
        for (File file : context.getExternalFilesDirs("external")) {
            if (file != null) {
                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0) {
                    Log.w("AmazeFileUtils", "Unexpected external file dir: " + file.getAbsolutePath());
                } else {
                    String path = file.getAbsolutePath().substring(0, index);
                    try {
                        // The canonical form resolves symbolic links, so the same volume matches
                        // the caller's contains check against roots already found.
                        path = new File(path).getCanonicalPath();
                    } catch (IOException e) {
                        // Keep non-canonical path.
                    }
                    roots.add(path);
                }
            }
        }

        if (roots.isEmpty()) {
            // This fixed fallback is returned only when no volume was found; the caller keeps it
            // only if it is a readable directory.
            roots.add("/storage/sdcard1");
        }

        return roots.toArray(new String[roots.size()]);
    }

    private static boolean isReadableDirectory(File file) {
        try {
            // Any exception thrown by these checks, such as a SecurityException, counts as
            // unreadable.
            return file.canRead() && file.isDirectory();
        } catch (Exception e) {
            return false;
        }
    }

}
