/*
 * WebDAV cloud repository producing WebDavNote instances, either clean or flagged dirty. The
 * path-taking constructor names the repository after the last segment of the path, or after the
 * last segment of the storage URL's path when the path is empty, and suffixes the id with a hash
 * of the path. The root dir joins the storage label and the path. Equality requires equal paths,
 * labels and storage URLs, and the storage is cast to WebDavStorage wherever the URL is read.
 */
package me.calbevel.easymark.storage.repo;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

import me.calbevel.common.Common;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.R;
import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.storage.WebDavNote;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.storage2.WebDavStorage;
import me.calbevel.easymark.repository.CloudRepository;
import me.calbevel.easymark.repository.Repository.RepoType;
import me.calbevel.common.util.FilePathUtils;

public class WebDavRepository extends CloudRepository {
    private static String cachedIconName;

    @Override
    public NoteEntry newNote() {
        return newCleanNote();
    }

    @Override
    public NoteEntry newDirtyNote() {
        return createNote();
    }

    public WebDavRepository() {
        super(RepoType.WebDAV, null, null);
    }

    public WebDavRepository(String persist, String path) {
        super(RepoType.WebDAV, persist, path);
        // Fallback name, kept when the storage URL cannot be parsed.
        String name = "unknow";

        // Use the last part of the webdav url as the name if path is empty
        if (TextUtils.isEmpty(path)) {
            // Relies on the base constructor having attached a storage that is a WebDavStorage;
            // any other type makes this cast throw ClassCastException.
            String url = ((WebDavStorage)getCloudStorage()).getUrl();
            try {
                // Example: a URL whose path is "/dav/notes" yields the name "notes".
                URL urlInst = new URL(url);
                name = FilePathUtils.getName(urlInst.getPath());
            } catch (MalformedURLException notused) {
                // keep the default name
            }
        } else {
            name = FilePathUtils.getName(path);
        }
        setName(name);
        // The hash is taken from the path, not the URL, even when the path is empty.
        setRepoId(getRepoId() + "_" + FileUtils.pathHash(path));
    }

    @Override
    protected String getDefaultIcon() {
        if (cachedIconName == null) {
            cachedIconName = Common.getString(R.string.icon_webdav_repo);
        }

        return cachedIconName;
    }

    @Override
    public String getRootDir() {
        // Label and path are joined directly, with no separator added.
        return getCloudStorage().getLabel() + path;
    }

    public WebDavNote newCleanNote() {
        return new WebDavNote(this, "");
    }

    public WebDavNote createNote() {
        WebDavNote note = new WebDavNote(this, "");
        // The dirty flag is the only difference from newCleanNote.
        note.setDirty(true);
        return note;
    }

    @Override
    public boolean containsNote(String name) {
        // Looked up in NoteMetaStore by this repository's id and the note name.
        return NoteMetaStore.existsByName(getRepoId(), name);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof WebDavRepository)) {
            return false;
        }

        WebDavRepository that = (WebDavRepository) o;

        String thatCloudPath = that.getPath();
        if (!thatCloudPath.equals(getPath())) {
            return false;
        }

        // Labels must match before the URLs are compared, and both labels are read straight from
        // the two storages.
        if (!that.getCloudStorage().getLabel().equals(getCloudStorage().getLabel())) {
            return false;
        }

        // The server URL is part of identity, so the same path and label on two different servers
        // give unequal repositories.
        String thisUrl = ((WebDavStorage)this.getCloudStorage()).getUrl();
        String thatUrl = ((WebDavStorage)that.getCloudStorage()).getUrl();
        if (!thatUrl.equals(thisUrl)) {
            return false;
        }

        return true;
    }
}
