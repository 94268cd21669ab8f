/*
 * Serves the notes of a cloud-backed repository from summaries held in NoteMetaStore, and gets
 * note text and assets from the RemoteStorage chosen by the persist key and repository type.
 * listNotes, loadNote and countNotes read only the local summary store. fetchNoteMeta and
 * fetchContent download a remote file and turn it into a NoteMeta with parsed tags and meta block.
 * Imported assets are copied into a local assets directory, and their uploads, like the fetches
 * after removal, are queued on CloudSyncManager rather than sent here. The remote path, persist
 * key, update time and account fields round-trip through writeToJson and readFromJson.
 */
package me.calbevel.easymark.repository;

import android.text.TextUtils;

import com.dropbox.core.DbxException;
import com.orhanobut.logger.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.base.NoteBase;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.storage.base.NoteMetaBlock;
import me.calbevel.easymark.storage.base.TagList;
import me.calbevel.easymark.storage2.StorageRegistry;
import me.calbevel.easymark.storage.api.RemoteFile;
import me.calbevel.easymark.storage.api.RemoteStorage;
import me.calbevel.easymark.cloud.task.CloudSyncManager;
import me.calbevel.easymark.util.NoteInfoParser;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.database.NoteContent;
import me.calbevel.easymark.database.NoteMeta;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Note summaries live in NoteMetaStore keyed by repo id. Assets are kept locally under the files
 * dir in "<repoId>/assets" and remotely under "assets/" below path.
 */
public abstract class CloudRepository<T extends NoteBase> extends Repository {
    /**
     * Upper-cases the name before taking its extension and then compares without case against
     * dot-prefixed extensions, so "Notes.MD" yields ".MD" and is accepted, while "notes.markdown"
     * is not.
     */
    static public RemoteStorage.Filter textFilter = new RemoteStorage.Filter() {
        @Override
        public boolean accept(String name) {
            String ext = FileUtils.getExtension(name.toUpperCase());
            return ext.equalsIgnoreCase(".txt") || ext.equalsIgnoreCase(".md");
        }

    };

    private int retryCount = 0;
    private int pendingCount = 0;
    /**
     * Key that getCloudStorage passes to StorageRegistry, together with the repository type, to
     * pick the RemoteStorage.
     */
    private String persist;
    /**
     * Either empty or an absolute path, as set by setPath; resolveRemotePath joins remote names
     * onto it.
     */
    protected String path;

    /**
     * Stored and serialized only, under "cloud_storage_updatetime"; nothing in this class reads it
     * otherwise.
     */
    private long updateTime;

    public CloudRepository(RepoType type, String persist, String path) {
        super(type);
        this.persist = persist;
        // The path is normalized by setPath, but the name gets the raw argument; setName ignores
        // an empty value, so an empty path leaves the name unset.
        setPath(path);
        setName(path);
    }

    @Override
    public synchronized List<T> listNotes() {
        List<NoteMeta> rs = NoteMetaStore.findSummaries(getRepoId());
        List<T> list = new ArrayList<T>();

        for (NoteMeta i : rs) {
            T nb = (T) newNote();
            nb.setId(i.getNoteID());
            nb.setModifiedTime(i.getModifyTime());
            nb.setRawName(i.getName());

            NoteMetaBlock meta = NoteMetaBlock.parse(i.getMetastring());
            nb.setMeta(meta);

            nb.setDbId(i.getDBId());
            TagList tl = new TagList();
            tl.setItems(i.getImage());
            tl.rawValue = i.getDescription();
            nb.setTags(tl);
            list.add(nb);
        }

        return list;
    }

    @Override
    public int countNotes() {
        // Counts the summaries stored for this repo id, which may differ from the size of the
        // remote folder.
        return NoteMetaStore.countByRepository(getRepoId());
    }

    @Override
    public T importItem(NoteEntry t) {
        return copyItem(t);
    }

    public T copyItem(NoteEntry t) {
        // A note whose source is already this repository is returned as the same object, with
        // nothing saved or copied.
        if(getRepoId().equals(t.getSource().getRepoId())){
            return (T)t;
        }

        // A failed save is printed, and null is returned instead of the unsaved note.
        T ne = (T) createNote();
        try {
            // Only RuntimeException is caught, so a failure here or in importFile below discards
            // the new note and returns null.
            ne.save(t.getName(), t.getContent(), t.getModifiedTime(), t.getTagList());

            List<File> files = t.getFiles();
            for (File f : files) {
                // Attached files are placed in this repository's assets directory and queued for
                // upload by importFile.
                importFile(f);
            }
        }
        catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
        return ne;
    }

    /**
     * Resolves the name through NoteMetaStore and yields null for an empty name, an unknown note
     * or a note owned by another repository. Unlike listNotes it leaves the tags unset.
     */
    public T loadNote(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        T nb = (T) newNote();

        NoteMeta meta = NoteMetaStore.findNote(name);
        if (meta == null) {
            return null;
        }
        if (!meta.getRepositoryID().equals(this.getRepoId())) {
            return null;
        }

        nb.setId(meta.getNoteID());
        nb.setModifiedTime(meta.getModifyTime());
        nb.setRawName(meta.getName());
        nb.setMeta(NoteMetaBlock.parse(meta.getMetastring()));
        nb.setDbId(meta.getDBId());
        return nb;
    }

    @Override
    public T findNote(String name) {
        return loadNote(name);
    }

    @Override
    public boolean isMissing(String notename) {
        // True when loadNote finds no summary for the name in this repository, including for an
        // empty name.
        T n = loadNote(notename);
        return n == null;
    }


    @Override
    public String toString() {
        // A JSONException is only printed, so the string may hold only the keys written before the
        // failure.
        JSONObject object = new JSONObject();
        try {
            writeToJson(object);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return object.toString();
    }

    @Override
    protected void readFromJson(JSONObject object)
            throws JSONException {

        // These three keys are required and getString/getLong throw when one is absent; the
        // account keys below are optional.
        String path = object.getString("cloud_storage_path");
        String persist = object.getString("cloud_storage_persist");
        long updateTime = object.getLong("cloud_storage_updatetime");

        setUpdateTime(updateTime);
        setPath(path);
        // persist must be set before the account fields are applied, because getCloudStorage uses
        // it to pick the storage that receives them.
        this.persist = persist;
        if (object.has("cloud_storage_user_name")) {
            String accountName = object.getString("cloud_storage_user_name");
            getCloudStorage().setAccountName(accountName);
        }

        if (object.has("cloud_storage_user_login")) {
            String login = object.getString("cloud_storage_user_login");
            getCloudStorage().setLabel(login);
        }
    }

    @Override
    protected void writeToJson(JSONObject object)
            throws JSONException {

        object.put("cloud_storage_path", path);
        object.put("cloud_storage_persist", persist);
        object.put("cloud_storage_updatetime", updateTime);

        String accountName = getCloudStorage().getAccountName();
        String login = getCloudStorage().getLabel();

        // The account name is stored under "user_name" and the label under "user_login".
        // readFromJson maps them back the same way.
        object.put("cloud_storage_user_name", accountName);
        object.put("cloud_storage_user_login", login);
    }

    public void downloadAsset(String filename)
            throws DbxException, IOException {
        File assetsDir = new File(getAssetsDir());
        File localFile = new File(assetsDir, filename);
        if (!isWithinDir(assetsDir, localFile)) {
            return;
        }
        if (localFile.exists()) {
            return;
        }

        String remotePath = resolveRemotePath("assets/" + filename);
        if (!getCloudStorage().exists(remotePath)) {
            return;
        }

        Logger.d("Download file >>> Repository Name = [%s] [%s]", getName(), remotePath);
        InputStream is = getCloudStorage().download(remotePath, -1);
        if (is == null) {
            return;
        }

        FileOutputStream fos = new FileOutputStream(localFile);
        FileUtils.copy(is, fos);
    }

    public NoteMeta fetchNoteMeta(String filename)
            throws DbxException, IOException {

        // Returns null only when remote file info is missing; unreadable or absent content becomes
        // "", so tags and meta are then parsed from an empty string.
        String filepath = resolveRemotePath(filename);
        RemoteFile meta = getCloudStorage().getFileInfo(filepath);
        if (meta == null) {
            return null;
        }

        String content = fetchContent(filename);
        if (content == null) {
            content = "";
        }

        TagList tags = NoteInfoParser.parseInfo(content);

        NoteContent nc = new NoteContent();
        nc.setContent(content);

        NoteBase nb = (NoteBase) newNote();
        NoteMeta nm = new NoteMeta();

        // The note id comes from a freshly created note, not from any stored summary.
        nm.setNoteID(nb.getId());
        nm.setRepositoryID(getRepoId());
        nm.setName(meta.getName());
        nm.setModifyTime(meta.getModifiedTime());
        nm.setDescription(tags.rawValue);
        nm.setImage(tags.joinItems());
        nm.setNotecontent(nc);

        NoteMetaBlock metaBlock = NoteMetaBlock.parse(content);
        // When no meta block parses, the metastring stays unset on the returned NoteMeta.
        if (metaBlock != null) {
            nm.setMetastring(metaBlock.toString());
        }

        return nm;
    }

    public String fetchContent(String filename)
            throws DbxException, IOException {
        String remotePath = resolveRemotePath(filename);
        if (!getCloudStorage().exists(remotePath)) {
            return null;
        }

        Logger.d("Download file >>> Repository Name = [%s] [%s]", getName(), remotePath);
        // The download is asked for with a limit argument of 500 * 1024, unlike downloadAsset
        // which passes -1.
        InputStream is = getCloudStorage().download(remotePath, 500 * 1024);
        if (is == null) {
            return null;
        }

        byte[] data;
        try {
            // The stream is closed in finally even when reading throws; the bytes are then decoded
            // by FileUtils.decode and only its text is kept.
            data = readStream(is);
        }
        finally {
            is.close();
        }

        return FileUtils.decode(data).text;
    }

    private byte[] readStream(InputStream is)
            throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;

        len = is.read(buffer);
        while (len > -1) {
            byteStream.write(buffer, 0, len);
            len = is.read(buffer);
        }

        return byteStream.toByteArray();
    }

    public abstract NoteEntry newDirtyNote();

    public RemoteStorage getCloudStorage() {
        // Looked up in StorageRegistry on every call rather than cached in a field.
        return StorageRegistry.getInstance().getStorage(persist, getType());
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        // Empty paths are kept as they are, so resolveRemotePath falls back to the root. Other
        // paths are made absolute against the working directory.
        if (TextUtils.isEmpty(path)) {
            this.path = path;
        }
        else {
            this.path = new File(path).getAbsolutePath();
        }
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String getAssetsDir() {
        // Creates the directory on every call if missing, e.g. "<filesDir>/Dropbox_<id>/assets",
        // so callers can write into it directly.
        File file = new File(AppPreferences.getFilesDirPath(), getRepoId() + "/assets");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    @Override
    public String getRepoDir() {
        return new File(AppPreferences.getFilesDirPath(), getRepoId()).getAbsolutePath();
    }

    /**
     * The asset name is prefix + content hash + extension; for prefix "img_", hash "abc" and
     * "/x/p.png" it is "img_abc.png". When hashing fails, the current time in milliseconds stands
     * in for the hash.
     */
    public String importAsset(String filepath, String prefix) {
        File sourceFile = new File(filepath);
        String hash = FileUtils.getFileHash(sourceFile);
        if(hash==null){
            hash = System.currentTimeMillis()+"";
        }
        String assetName = prefix + hash + FileUtils.getExtension(filepath);
        File localFile = new File(getAssetsDir(), assetName);
        
        // An existing file with the same name and matching hash means the asset is already
        // imported, so nothing is copied or queued.
        if (localFile.exists()) {
            String localMd5 = FileUtils.getFileHash(localFile);
            if (localMd5 == null) {
                localMd5 = "";
            }
            if (localMd5.equals(hash)) {
                return assetName;
            }
        }
        
        try {
            // A failed copy is printed and gives null, with no upload queued.
            FileUtils.copyFile(sourceFile, localFile);
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        
        try {
            CloudSyncManager.enqueueUpload(this.getRepoId(), "assets/" + assetName, localFile.getAbsolutePath());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return assetName;
    }

    @Override
    public void importFile(File src) {
        // Files whose parent equals the assets directory (case-insensitively) are already in place
        // and skipped.
        if (src.getParent().equalsIgnoreCase(getAssetsDir())) {
            return;
        }
        File dest = new File(getAssetsDir(), src.getName());
        // The copy and the upload enqueue are attempted independently, and each failure is only
        // printed.
        try {
            FileUtils.copyFile(src, dest);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        try {
            CloudSyncManager.enqueueUpload(this.getRepoId(), "assets/" + dest.getName(), dest.getAbsolutePath());
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void removeAsset(String filename, boolean saveToRecycleBin) {
        // Names that resolve outside the assets directory, or to a missing file, are ignored. With
        // saveToRecycleBin the file moves into "assets/recycle" (checked again for escape),
        // otherwise it is deleted; in both cases a fetch of the remote asset path is queued.
        File assetsDir = new File(getAssetsDir());
        File localFile = new File(assetsDir, filename);
        if (!isWithinDir(assetsDir, localFile)) {
            return;
        }
        if (!localFile.exists()) {
            return;
        }

        if (saveToRecycleBin) {
            File recycle = new File(getAssetsDir(), "recycle");
            if (!recycle.exists()) {
                recycle.mkdirs();
            }
            File recycled = new File(recycle, filename);
            if (!isWithinDir(recycle, recycled)) {
                return;
            }
            localFile.renameTo(recycled);
        }
        else {
            localFile.delete();
        }
        CloudSyncManager.enqueueFetch(getRepoId(), "assets/" + filename);
    }

    /**
     * Compares canonical paths with a trailing separator, so the directory itself and siblings
     * such as "assets2" are rejected; any IOException counts as outside.
     */
    private static boolean isWithinDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        }
        catch (IOException e) {
            return false;
        }
    }

    // Resolves a name against the repository's remote path, or the remote root when no path is set.
    public String resolveRemotePath(String name) {
        if (TextUtils.isEmpty(path)) {
            // With no path set, "a.md" resolves to "/a.md".
            return "/" + name;
        }
        return FileUtils.joinPath(path, name);
    }
}
