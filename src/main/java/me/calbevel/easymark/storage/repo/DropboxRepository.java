/*
 * Dropbox-backed cloud repository whose notes are DropboxNote instances: newNote returns them
 * clean and newDirtyNote returns them flagged dirty. The path-taking constructor suffixes the repo
 * id with a hash of the path. The root dir is the storage label followed by that path. Note
 * presence is answered from NoteMetaStore by repo id. Two instances are equal when their paths
 * match and both storages have equal, non-null labels.
 */
package me.calbevel.easymark.storage.repo;

import me.calbevel.common.Common;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.R;
import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.storage.DropboxNote;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.repository.CloudRepository;
import me.calbevel.easymark.repository.Repository.RepoType;

public class DropboxRepository extends CloudRepository {
    private static String cachedIconName;

    @Override
    public NoteEntry newNote() {
        return newCleanNote();
    }

    @Override
    public NoteEntry newDirtyNote() {
        return createNote();
    }

    /**
     * Passes no persist string or path to the base class and leaves the repo id without a
     * path-hash suffix.
     */
    public DropboxRepository() {
        super(RepoType.Dropbox, null, null);
    }

    public DropboxRepository(String persist, String path) {
        super(RepoType.Dropbox, persist, path);
        // Repositories on different paths get different ids as long as their path hashes differ.
        setRepoId(getRepoId() + "_" + FileUtils.pathHash(path));
    }

    @Override
    protected String getDefaultIcon() {
        if (cachedIconName == null) {
            cachedIconName = Common.getString(R.string.icon_dropbox_repo);
        }

        return cachedIconName;
    }

    @Override
    public String getRootDir() {
        // Plain concatenation with no separator inserted: label "work" and path "/notes" give
        // "work/notes".
        return getCloudStorage().getLabel() + getPath();
    }

    public DropboxNote newCleanNote() {
        return new DropboxNote(this, "");
    }

    public DropboxNote createNote() {
        DropboxNote note = new DropboxNote(this, "");
        // Differs from newCleanNote only in the dirty flag, which is set before the note is
        // returned.
        note.setDirty(true);
        return note;
    }

    @Override
    public boolean containsNote(String name) {
        // Looked up in NoteMetaStore by this repository's id and the note name.
        return NoteMetaStore.existsByName(getRepoId(), name);
    }

    /**
     * A missing storage or label on either side makes the two unequal even when their paths match;
     * account name and other storage fields are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o instanceof DropboxRepository) {
            DropboxRepository that = (DropboxRepository) o;

            String thatCloudPath = that.getPath();
            if (!thatCloudPath.equals(getPath())) {
                return false;
            }

            if (that.getCloudStorage() == null || getCloudStorage() == null) {
                return false;
            }

            if (that.getCloudStorage().getLabel() == null || getCloudStorage().getLabel() == null) {
                return false;
            }

            if (!that.getCloudStorage().getLabel().equals(getCloudStorage().getLabel())) {
                return false;
            }

            return true;
        }

        return false;
    }
}
