/*
 * Defines the note contract over a repository source. Id, title, content, tags, save and delete
 * are left to subclasses, while this class keeps the source, the dirty flag, timestamps, the
 * parsed meta block and the database row id. From these it also derives image and asset paths
 * parsed from the content, the sort time, and a one-line description for the notes list.
 */
package me.calbevel.easymark.storage.base;

import java.io.File;
import java.util.List;

import me.calbevel.common.Common;
import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.util.NoteInfoParser;

public abstract class NoteEntry<T extends Repository> {
    public enum SearchScope {
        NONE, TITLE, CONTENT,
    }

    private T source;
    /**
     * Set through setDirty; NoteBase.save then pushes the content even when it is unchanged and
     * clears the flag afterwards.
     */
    protected boolean dirty = false;
    protected long timestamp;
    protected NoteMetaBlock meta;
    /**
     * Row id of the note's NoteMeta record (its content rows refer to it as notemeta_id).
     */
    private long dbId;


    public NoteEntry(T source) {
        this.source = source;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setId(String id) {

    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean deleteAll() {
        return delete(true);
    }

    /**
     * Notes whose meta type is "Chronicle", matched ignoring case, sort by the meta block's date;
     * all other notes sort by modified time.
     */
    public long getSortTime() {
        if (meta != null && meta.getType().equalsIgnoreCase("Chronicle")) {
            return meta.getDate();
        }
        return getModifiedTime();
    }

    public long getDbId() {
        return dbId;
    }

    public void setDbId(long dbId) {
        this.dbId = dbId;
    }

    public T getSource() {
        return source;
    }

    public abstract String getId();

    public abstract String getTitle();
    public abstract String getName();
    public abstract String getContent();
    public abstract TagList getTags();

    /**
     * Both path lists parse getContent on every call and resolve the urls they find against the
     * repository directory.
     */
    public List<String> getImagePaths()  {
        List<String> urls = NoteInfoParser.findImages(getContent());
        return NoteInfoParser.resolvePaths(getSource().getRepoDir(), urls);
    }

    public List<String> getAssetPaths()  {
        List<String> urls = NoteInfoParser.findAssets(getContent());
        return NoteInfoParser.resolvePaths(getSource().getRepoDir(), urls);
    }

    public abstract List<File> getFiles() ;

    public abstract List<String> getTagList();

    public abstract boolean hasTags();

    public abstract boolean hasTag(String target);

    @Override
    public String toString() {
        return getTitle();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public abstract void save(String name, String content, long timestamp, List<String> tags);

    public abstract long getModifiedTime();

    public void setTags(TagList tags) {

    }

    public abstract void setModifiedTime(long modifiedTime);

    public NoteMetaBlock getMeta() {
        return meta;
    }

    public void setMeta(NoteMetaBlock meta) {
        this.meta = meta;
    }

    public abstract boolean delete(boolean all);

    private static String folderLabel = null;

    /**
     * Built once from a resource string on first use and cached in a static field, in the form
     * "{<icon text>} %s"; tagLabel works the same way.
     */
    private static String folderLabel()  {
        if (folderLabel == null) {
            folderLabel = "{" + Common.getResourceString(R.string.icon_notes_list_meta_folder) + "} %s";
        }
        return folderLabel;
    }

    private static String tagLabel = null;

    private static String tagLabel() {
        if (tagLabel == null) {
            tagLabel = "{" + Common.getResourceString(R.string.icon_notes_list_meta_tag) + "} %s";
        }
        return tagLabel;
    }

    /**
     * Example: with both preferences on, repo "Work" and tags [a, b], the result is the folder
     * label for Work, then a full-width space, then the tag label filled with "a、b". The result is
     * empty when both preferences are off.
     */
    public String describe() {
        StringBuilder builder = new StringBuilder();

        if (AppPreferences.isShowRepoInList()) {
            builder.append(String.format(folderLabel(), getSource().getName()));
        }
        if (AppPreferences.isShowTagsInList() && hasTags()) {
            if (builder.length() > 0) {
                builder.append("　");
            }
            StringBuilder tagStr = new StringBuilder();
            List<String> tags = getTagList();
            for (String tag : tags) {
                if (tagStr.length() > 0) {
                    tagStr.append("、");
                }
                tagStr.append(tag.trim());
            }
            builder.append(String.format(tagLabel(), tagStr.toString()));
        }
        return builder.toString();
    }

    /**
     * Hashes getId(); in the subclasses shown, the first call creates the id and caches it.
     */
    @Override
    public int hashCode() {
        return getId().hashCode();
    }

}
