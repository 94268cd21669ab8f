/*
 * Repository backed by a local directory, using the Internal repo type with the fixed persist
 * value "internal" and producing LocalNote instances. Its path serves as the root dir and as the
 * string form, is written to and read from JSON under "local_path", and is the only thing equals
 * compares. The path-taking constructor also suffixes the repo id with a path hash and takes the
 * name from the directory's last segment.
 */
package me.calbevel.easymark.storage.repo;

import java.io.File;

import me.calbevel.common.Common;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.R;
import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.storage.LocalNote;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.repository.CloudRepository;
import me.calbevel.easymark.repository.Repository.RepoType;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalRepository extends CloudRepository {
    private static String cachedIconName;

    @Override
    public NoteEntry newNote() {
        return newCleanNote();
    }

    @Override
    public NoteEntry newDirtyNote() {
        return createNote();
    }

    public LocalRepository() {
        // Passes a null path to the base class; readFromJson or setPath can supply one later.
        super(RepoType.Internal, "internal", null);
    }

    public LocalRepository(String localRepoPath) {
        super(RepoType.Internal, "internal", localRepoPath);
        // Example: "/storage/notes/work" gives the name "work".
        setName(new File(localRepoPath).getName());
        setRepoId(getRepoId() + "_" + FileUtils.pathHash(localRepoPath));
    }

    @Override
    protected String getDefaultIcon() {
        if (cachedIconName == null) {
            cachedIconName = Common.getString(R.string.icon_local_repo);
        }

        return cachedIconName;
    }

    @Override
    public String getRootDir() {
        // Returns the raw path with no storage label prefix, unlike the remote-backed
        // repositories.
        return path;
    }

    public LocalNote newCleanNote() {
        return new LocalNote(this, "");
    }

    public LocalNote createNote() {
        LocalNote note = new LocalNote(this, "");
        note.setDirty(true);
        return note;
    }

    @Override
    public boolean containsNote(String name) {
        return NoteMetaStore.existsByName(getRepoId(), name);
    }

    @Override
    public boolean equals(Object o) {
        // Equal by path alone; the instanceof test already rejects null.
        return (o != null) && (o instanceof LocalRepository) && ((LocalRepository) o).getPath().equals(getPath());
    }

    @Override
    public String toString() {
        return path;
    }

    @Override
    protected void readFromJson(JSONObject json) throws JSONException {
        // getString throws JSONException when "local_path" is absent; the name and repo id are not
        // recomputed from the loaded path.
        setPath(json.getString("local_path"));
    }

    @Override
    protected void writeToJson(JSONObject json) throws JSONException {
        // Stores the same key that readFromJson reads back, so the path round-trips.
        json.put("local_path", path);
    }
}
