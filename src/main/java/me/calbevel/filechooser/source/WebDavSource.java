/*
 * Lets the file chooser browse a WebDAV server through a Sardine client built on the supplied
 * OkHttp client. The constructor splits the server URL into a scheme-and-authority prefix and a
 * base folder path. Item paths and the current path are server paths, and each request joins the
 * prefix to one of them. The base path acts as the root: an empty path lists it, and no back entry
 * is offered there. Failures in both listing and folder creation go to the listener.
 */
package me.calbevel.filechooser.source;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.common.util.FilePathUtils;
import me.calbevel.filechooser.BackItem;
import me.calbevel.filechooser.FileChooserFragment.OnInteractionListener;
import me.calbevel.filechooser.FileItem;

import okhttp3.OkHttpClient;

public class WebDavSource extends FileSource {
    private com.github.sardine.impl.OkHttpSardine sardine;
    private OnInteractionListener listener;

    private String username;
    private String password;
    private String basePath;
    private String baseUrl;
    private String currentPath;

    public WebDavSource(String url, String username, String password,
                        OkHttpClient client, OnInteractionListener interactionListener) {
        this.username = username;
        this.password = password;
        this.sardine = new com.github.sardine.impl.OkHttpSardine(client);
        // Credentials are set before any request, so every list and createDirectory call is sent
        // with them.
        sardine.setCredentials(this.username, this.password);

        URL u = null;
        try {
            u = new URL(url);
            baseUrl = u.getProtocol() + "://" + u.getAuthority();
            basePath = u.getPath();
            if (TextUtils.isEmpty(basePath)) { basePath = "/"; }
            basePath = FilePathUtils.normalize(basePath);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        this.listener = interactionListener;
    }

    @Override
    public List<FileItem> listFiles(String path) {
        if (TextUtils.isEmpty(path)) {
            // An empty path means the configured base folder, not the server root.
            path = basePath;
        }
        currentPath = path;

        List<FileItem> items = new ArrayList<>();

        try {
            // This fetches the folder and its direct children at the address formed by the prefix
            // plus the current path.
            List<com.github.sardine.DavResource> resources = sardine.list(baseUrl + currentPath);

            for (com.github.sardine.DavResource r : resources) {
                // The depth-1 listing starts with the folder itself, which is not one of its children.
                if (withoutEndSlash(r.getPath()).equals(withoutEndSlash(currentPath))) continue;
                // Trailing slashes on collection paths are stripped, so item paths compare and
                // join the same way whether or not the server adds one.
                FileItem item = new FileItem(withoutEndSlash(r.getPath()), r.getName(), r.isDirectory());
                if (filter == null || (filter != null && filter.accept(item))) {
                    items.add(item);
                }
            }

            // The back entry is left out only at the base folder, so the back entries never climb
            // above the path given in the URL.
            if (!FilePathUtils.equalsNormalized(path, basePath)) {
                String parentPath = FilePathUtils.getFullPathNoEndSeparator(path);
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
            // The new folder's path is the current path joined with the name, with baseUrl in
            // front as for listing requests.
            sardine.createDirectory(baseUrl + FilePathUtils.concat(currentPath, folderName));
        } catch (Exception e) {
            reportError(e);
            return false;
        }
        return true;
    }

    @Override
    public boolean isValidName(String name) {
        return true;
    }

    private static String withoutEndSlash(String path) {
        // Removes at most one trailing slash, e.g. "/dav/a/" becomes "/dav/a", and a path without
        // one is returned unchanged.
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    public void reportError(Exception e) {
        if (listener != null) {
            listener.onLoadError(e);
        }
    }
}
