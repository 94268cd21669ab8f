/*
 * Holds a note whose title is its file name, with tags carried as "@tag" parts of that name, and
 * whose body, tag summary and record live in NoteMetaStore under getId(). setRawName splits the
 * title into a bare name and a tag list, and the constructor runs it first. save compares the old
 * and new bodies to drop and import assets, settles the new file name, and queues a move and a
 * content save with CloudSyncManager. It then writes the record to NoteMetaStore and rebuilds the
 * cached name and tags. The dirty flag from NoteEntry makes save push the full content under the
 * new name instead of queueing a separate move.
 */
package me.calbevel.easymark.storage.base;

import android.text.TextUtils;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.calbevel.common.util.FilePathUtils;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.settings.IdGenerator;
import me.calbevel.easymark.repository.CloudRepository;
import me.calbevel.easymark.cloud.task.CloudSyncManager;
import me.calbevel.easymark.about.NoteMetaStore;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.NoteInfoParser;

public abstract class NoteBase<T extends CloudRepository> extends NoteEntry<T> {
    // 上次修改时间
    private long modifiedTime;
    // 笔记文件名称(去掉标签)
    private String name;
    // 笔记文件名称(携带标签)
    private String rawName;
    /**
     * Tag summary loaded lazily by getTags; null means it is read again from NoteMetaStore on the
     * next call.
     */
    private TagList tagData;
    // 通过文件名称解析出的标签列表
    private List<String> tagList = new ArrayList<>();

    public NoteBase(T repository, String name) {
        super(repository);
        setRawName(name);
    }

    /**
     * Keeps rawName, name and tagList in step, so callers should use this rather than changing one
     * alone, since getName, hasTag and save read the split parts.
     */
    public void setRawName(String rawName) {
        // split name and tags
        Pair<String, List<String>> pair = splitNameAndTags(rawName);
        name = pair.first;
        tagList = pair.second;
        this.rawName = rawName;
    }

    @Override
    public String getTitle() {
        return rawName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getContent() {
        return NoteMetaStore.loadContent(getId());
    }

    @Override
    public TagList getTags() {
        if (tagData == null) {
            tagData = NoteMetaStore.loadSummary(getId());
        }
        return tagData;
    }

    @Override
    public void setTags(TagList tags) {
        tagData = tags;
    }

    /**
     * A null content is treated as empty. The passed name and tags are the wanted values, and they
     * are compared with this.name and this.tagList to decide whether the file must be renamed. The
     * passed timestamp is recorded only when content changed or dirty was set; otherwise the old
     * modified time is kept.
     */
    @Override
    public void save(String name, String content, long timestamp, List<String> tagList) {
        if (content == null) {
            content = "";
        }
        // 1. 移除已删除的资源
        String oldContent = getContent();
        if (TextUtils.isEmpty(oldContent)) {
            oldContent = "";
        }
        // Assets named in the old body but not in the new one are removed before any new local
        // images are imported.
        List<String> oldList = NoteInfoParser.findRemovedAssets(oldContent, content);
        List<String> list = NoteInfoParser.findLocalImages(content);
        if (oldList != null) {
            for (String path : oldList) {
                getSource().removeAsset(FilePathUtils.getName(path), AppPreferences.isRestoreFlag());
            }
        }
        // 2. 导入本地资源并替换内容中的路径
        if (list != null) {
            for (String path : list) {
                String oldPath = path;
                // Each imported asset gets a fresh id prefix. Its path in the content is rewritten
                // to "assets/<name>", so the later file diff sees the rewritten paths. A path that
                // could not be imported stays as it is.
                String newPath = getSource().importAsset(path, String.valueOf(IdGenerator.nextId()) + "_");
                if (newPath == null) {
                    continue;
                }
                path = "assets/" + newPath;
                content = content.replace(oldPath, path);
            }
        }
        oldList = NoteInfoParser.findRemovedFiles(oldContent, content);
        // Attached local files go through the same remove, import and path rewrite steps as the
        // images above.
        list = NoteInfoParser.findLocalFiles(content, true);
        if (oldList != null) {
            for (String path : oldList) {
                getSource().removeAsset(FilePathUtils.getName(path), AppPreferences.isRestoreFlag());
            }
        }
        if (list != null) {
            for (String path : list) {
                String oldPath = path;
                String newPath = getSource().importAsset(path, String.valueOf(IdGenerator.nextId()) + "_");
                if (newPath == null) {
                    continue;
                }
                path = "assets/" + newPath;
                content = content.replace(oldPath, path);
            }
        }
        // 3. 处理文件名称
        if (TextUtils.isEmpty(name)) {
            // When no name is passed, one is taken from the content.
            name = FileUtils.extractName(content);
        }

        // note_name is the current bare name, and null is treated as empty on both sides so the
        // comparison below cannot fail on null.
        String note_name = this.name;
        if (TextUtils.isEmpty(note_name)) {
            note_name = "";
        }
        if (TextUtils.isEmpty(name)) {
            name = "";
        }
        if (TextUtils.isEmpty(content)) {
            content = "";
        }
        // 文件名是否必须需要修改
        boolean nameChanged = !name.equals(note_name);
        // 笔记文件内容是否发生变化
        boolean contentChanged = !content.equals(oldContent);
        // A rename is also needed when only the tags differ, because tags are part of the file
        // name.
        if (!nameChanged) {
            nameChanged = !this.tagList.equals(tagList);
        }
        if (nameChanged) {
            // 解决文件重名问题
            int index = 1;
            String newName = name;
            while (getSource().containsNote(buildFileName(newName, tagList))) {
                newName = newName + "(" + index + ")";
                index += 1;
            }
            name = newName;
        }
        // 4. 推送变更到云端
        // 4.1. 重命名文件
        if (nameChanged && !dirty) {
            // When dirty is set no move is queued; the save below writes the note under the new
            // name instead.
            CloudSyncManager.enqueueMove(getSource().getRepoId(), getId(),
                    this.rawName, buildFileName(name, tagList));
        }
        // 4.2. 更新文件内容
        if (contentChanged || dirty) {
            // saveName is the new file name only when a rename was decided; otherwise it is the
            // current rawName.
            String saveName = nameChanged ? buildFileName(name, tagList) : this.rawName;
            CloudSyncManager.enqueueSave(getSource().getRepoId(), getId(),
                    saveName, content, getModifiedTime());
        }
        // 5. 更新本地记录
        NoteMetaStore.saveNote(getSource().getRepoId(), getId(), buildFileName(name, tagList), content,
                !contentChanged && !dirty ? getModifiedTime() : timestamp);
        // 6. 更新内存中的缓存值
        setRawName(buildFileName(name, tagList));
        // tagData is dropped so the next getTags reloads it from NoteMetaStore, and dirty is
        // cleared because the push is now queued.
        this.tagData = null;
        dirty = false;
    }

    /**
     * With all set, image and asset files are removed first, while the content their paths are
     * parsed from can still be read through getContent. Then the record is deleted and a cloud
     * delete is queued under rawName. The method always returns true.
     */
    @Override
    public boolean delete(boolean all) {
        if (all) {
            // 删除笔记资源
            for (String item : getImagePaths()) {
                getSource().removeAsset(FilePathUtils.getName(item), AppPreferences.isRestoreFlag());
            }
            for (String item : getAssetPaths()) {
                getSource().removeAsset(FilePathUtils.getName(item), AppPreferences.isRestoreFlag());
            }
        }
        NoteMetaStore.deleteNote(getId());
        CloudSyncManager.enqueueDelete(getSource().getRepoId(), getId(), rawName);
        return true;
    }

    @Override
    public long getModifiedTime() {
        return modifiedTime;
    }

    @Override
    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }


    /**
     * Two notes are equal when both titles and both repo ids are non-empty and match. A note
     * missing either one equals nothing, not even itself.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof NoteBase) {
            String title = this.getTitle();
            if (TextUtils.isEmpty(title)) {
                return false;
            }
            String thisRepoID =  this.getSource() == null ? null : this.getSource().getRepoId();
            if (TextUtils.isEmpty(thisRepoID)) {
                return false;
            }
            String targetTitle = ((NoteBase) o).getTitle();
            if (TextUtils.isEmpty(targetTitle)) {
                return false;
            }
            String targetRepoID = ((NoteBase) o).getSource() == null ? null : ((NoteBase) o).getSource().getRepoId();
            if (TextUtils.isEmpty(targetRepoID)) {
                return false;
            }
            return title.equals(targetTitle) && thisRepoID.equals(targetRepoID);
        }
        return false;
    }

    @Override
    public List<File> getFiles() {
        List<File> files = new ArrayList<>();
        for (String item : getImagePaths()) {
            files.add(new File(item));
        }
        for (String item : getAssetPaths()) {
            files.add(new File(item));
        }
        return files;
    }

    /**
     * Returns a copy, so callers can change it without touching this note's tags.
     */
    @Override
    public List<String> getTagList() {
        List<String> tags = new ArrayList<>();
        tags.addAll(tagList);
        return tags;
    }

    @Override
    public boolean hasTag(String target) {
        return tagList.contains(target);
    }

    @Override
    public boolean hasTags() {
        return tagList.size() > 0;
    }

    /**
     * This changes only the in-memory list; rawName is not rebuilt here.
     */
    public boolean removeTags(String...tags) {
        return tagList.removeAll(Arrays.asList(tags));
    }


    /**
     * Only the first matching tag is renamed. An empty value or a tag not in the list returns
     * false and changes nothing.
     */
    public boolean renameTag(String oldValue, String newValue) {
        if (TextUtils.isEmpty(oldValue) || TextUtils.isEmpty(newValue)) {
            return false;
        }
        int index = tagList.indexOf(oldValue);
        if (index == -1) {
            return false;
        }
        tagList.set(index, newValue);
        return true;
    }



    // 从笔记标题中提取标签列表
    public static Pair<String, List<String>> splitNameAndTags(String name) {
        // After normalizing, the text before the first "@" is the name and is not trimmed. Each
        // later chunk is trimmed and kept if it is not empty. Example: "plan@work@ @home" gives
        // name "plan" and tags [work, home].
        name = FileUtils.normalize(name);
        // xxxxx@tag1@tag2
        String[] chunks = name.split("@");
        List<String> tags = new ArrayList<>();
        Pair<String, List<String>> result = new Pair<>(chunks[0], tags);
        if (chunks.length > 1) {
            for (int index = 1; index < chunks.length; ++index) {
                String tag = chunks[index].trim();
                if (!TextUtils.isEmpty(tag)) {
                    tags.add(tag);
                }
            }
        }
        return result;
    }


    public static String buildFileName(String fileName, List<String> tags) {
        if (TextUtils.isEmpty(buildName(fileName, tags))) {
            return null;
        }
        return buildName(fileName, tags) + ".md";
    }

    public static String buildName(String name, List<String> tags) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(name)) {
            builder.append(name);
        }
        if (tags != null) {

            // Each tag is trimmed; an empty one adds neither "@" nor text.
            for (String tag : tags) {
                tag = tag.trim();
                if (!TextUtils.isEmpty(tag)) {
                    builder.append("@");
                }
                builder.append(tag);
            }
        }
        return builder.toString();
    }
}
