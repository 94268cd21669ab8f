/*
 * Google Drive cloud repository that produces DriveNote instances, clean from newNote and flagged
 * dirty from newDirtyNote. The path-taking constructor names the repository after the last segment
 * of the path and suffixes the id with a hash of the path. The root dir joins the storage label
 * and the path. Note presence comes from NoteMetaStore by repo id. Equality needs matching paths
 * plus equal, non-null storage labels.
 */
package me.calbevel.easymark.storage.repo;

import java.io.File;

import me.calbevel.common.Common;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.R;
import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.storage.DriveNote;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.repository.CloudRepository;
import me.calbevel.easymark.repository.Repository.RepoType;

public class GoogleDriveRepository extends CloudRepository {
    private static String cachedIconName;

    @Override
    public NoteEntry newNote() {
        return newCleanNote();
    }

    @Override
    public NoteEntry newDirtyNote() {
        return createNote();
    }

    public GoogleDriveRepository() {
        // Passes no persist string or path to the base class, so neither the name nor the id
        // suffix is set here.
        super(RepoType.GoogleDrive, null, null);
    }

    public GoogleDriveRepository(String persist, String path) {
        super(RepoType.GoogleDrive, persist, path);
        // Example: path "/docs/notes" names the repository "notes", via java.io.File.getName.
        setName(new File(path).getName());
        setRepoId(getRepoId() + "_" + FileUtils.pathHash(path));
    }

    @Override
    protected String getDefaultIcon() {
        if (cachedIconName == null) {
            cachedIconName = Common.getString(R.string.icon_googledrive_repo);
        }

        return cachedIconName;
    }

    @Override
    public String getRootDir() {
        // Plain concatenation: label "me" and path "/a" give "me/a".
        return getCloudStorage().getLabel() + getPath();
    }

    public DriveNote newCleanNote() {
        return new DriveNote(this, "");
    }

    public DriveNote createNote() {
        DriveNote note = new DriveNote(this, "");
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
        if (o == null) {
            return false;
        }

        if (o instanceof GoogleDriveRepository) {
            GoogleDriveRepository that = (GoogleDriveRepository) o;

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

            // The label comparison is returned directly; a null storage or label on either side
            // has already returned false above.
            return that.getCloudStorage().getLabel().equals(getCloudStorage().getLabel());
        }

        return false;
    }
}
