/*
 * Base type for note repositories that holds the repo id, type, display name and lock flag and
 * serializes them to JSON. Subclasses add their own fields through writeToJson and readFromJson.
 * fromJson picks the concrete class from the stored type ordinal, restores the common fields and
 * then lets the subclass read the rest. Equality and hashing rest only on the repo id.
 */
package me.calbevel.easymark.repository;

import android.text.TextUtils;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.List;

import me.calbevel.common.Common;
import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.IdGenerator;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.storage.repo.DropboxRepository;
import me.calbevel.easymark.storage.repo.GoogleDriveRepository;
import me.calbevel.easymark.storage.repo.LocalRepository;
import me.calbevel.easymark.storage.repo.WebDavRepository;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Repository<T extends NoteEntry> {
    /**
     * Ordinals are what toJson stores and fromJson reads, so reordering or inserting constants
     * changes the meaning of saved data.
     */
    public static enum RepoType {
        ALL, INBOX, Internal, Dropbox, WebDAV, GoogleDrive
    }

    private String repoId = null;
    private String name;
    private boolean locked = false;
    private static String lockIcon;
    private RepoType type;

    public Repository(RepoType t) {
        type = t;
        // The id is the type name plus a generated number, e.g. "WebDAV_" followed by the next id
        // from IdGenerator.
        repoId = type.name() + "_" + IdGenerator.nextId();
    }

    /**
     * ALL, INBOX and unknown type ordinals are logged and give null. The id generated by the
     * constructor is replaced with the stored one, and common fields are set before the subclass
     * reads its own keys.
     */
    static Repository fromJson(JSONObject object) throws JSONException {

        String id = object.getString("repo_id");
        int typeId = object.getInt("repo_type");
        String name = object.getString("repo_name");
        boolean locked = object.getBoolean("lock");

        Repository r = null;
        if (typeId == RepoType.Internal.ordinal()) {
            r = new LocalRepository();
        }
        else if (typeId == Repository.RepoType.Dropbox.ordinal()) {
            r = new DropboxRepository();
        }
        else if (typeId == Repository.RepoType.WebDAV.ordinal()) {
            r = new WebDavRepository();
        }
        else if (typeId == RepoType.GoogleDrive.ordinal()) {
            r = new GoogleDriveRepository();
        }
        else {
            Logger.e("unknow Reposiory type id " + typeId);
            return null;
        }

        r.setRepoId(id);
        r.setName(name);
        r.setLocked(locked);
        r.readFromJson(object);

        return r;
    }

    protected abstract void readFromJson(JSONObject object) throws JSONException;
    protected abstract void writeToJson(JSONObject object) throws JSONException;

    protected JSONObject toJson() throws JSONException {
        // Common keys are written first, and writeToJson then adds the subclass keys to the same
        // object.
        JSONObject object = new JSONObject();
        object.put("repo_id", getRepoId());
        object.put("repo_type", getType().ordinal());
        object.put("repo_name", getName());
        object.put("lock", isLocked());
        writeToJson(object);
        return object;
    }

    public String getRepoId() {
        return repoId;
    }

    public String setRepoId(String id) {
        // Returns the id it assigns.
        return repoId = id;
    }

    public abstract List<T> listNotes();

    public abstract T importItem(NoteEntry t);

    public abstract void importFile(File f);

    public abstract boolean containsNote(String name);

    public String getName() {
        return name;
    }

    public void setName(String s) {
        // Null or empty names are ignored and the previous name is kept.
        if(TextUtils.isEmpty(s))return;
        name = s;
    }

    public abstract boolean isMissing(String noteID);

    public abstract String getRootDir();

    public abstract int countNotes();

    RepoType getType() {
        return type;
    }

    /**
     * Create a new Note Entry.
     */
    public abstract T newNote();

    protected abstract String getDefaultIcon();

    @Override
    public boolean equals(Object o1) {
        if (o1 instanceof Repository) {
            // Repositories are equal when their repo ids match; other objects fall back to
            // identity, consistent with hashCode below.
            return ((Repository) o1).getRepoId().equals(this.repoId);
        }

        return super.equals(o1);
    }

    public abstract T findNote(String id);

    @Override
    public int hashCode() {
        return repoId == null ? 0 : repoId.hashCode();
    }

    public String getIcon() {
        if (isLocked()) {
            // The icon is static, so it is loaded once and shared by every locked repository.
            if (lockIcon == null) {
                lockIcon = Common.getString(R.string.icon_drawer_repo_lock);
            }

            return lockIcon;
        }

        return getDefaultIcon();
    }

    public T createNote(){
        // New notes made this way start dirty, marking them as not yet saved.
        T n = newNote();
        n.setDirty(true);
        return n;
    }

    public abstract String getRepoDir();

    public abstract String getAssetsDir();

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
