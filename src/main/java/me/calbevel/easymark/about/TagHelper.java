/*
 * Keeps an ordered in-memory list of tags with usage counts, saved as a JSON array under the key
 * "tags" through PrefWriter. Callers load or rebuild the list, then adjust counts as notes gain or
 * lose tags. The add, remove and update methods can save and can post each changed tag on the
 * RxBus. Membership tests reuse one shared lookup Tag compared by name. Every static method except
 * getTags is synchronized on the class. getTags and findTag return clones, so callers cannot
 * change stored counts.
 */
package me.calbevel.easymark.about;

import android.annotation.SuppressLint;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.NonNull;

import me.calbevel.common.util.ListUtils;
import me.calbevel.easymark.storage.base.NoteBase;
import me.calbevel.easymark.database.NoteMeta;
import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.model.SpecCopy;
import me.calbevel.easymark.util.PrefWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Tag管理器
 */
public class TagHelper {
    /**
     * Equality and hash use only the name, so list lookups match by name regardless of count. A
     * Tag also counts as equal to a String holding its name.
     */
    public static class Tag implements Cloneable {
        String name;
        int count;

        public String getName() {
            return name;
        }

        public int getCount() {
            return count;
        }

        /**
         * Reads the count from "num", matching toJson; a missing field throws JSONException.
         */
        static Tag fromJson(JSONObject object) throws JSONException {
            return new Tag(object.getString("name"), object.getInt("num"));
        }

        /**
         * The explicit check makes a null name fail here, not later in hashCode or equals.
         */
        public Tag(@NonNull String name, int count) {
            if (name == null) throw new NullPointerException("name");
            this.name = name;
            this.count = count;
        }

        JSONObject toJson() throws JSONException {
            JSONObject object = new JSONObject();
            object.put("name", name);
            object.put("num", count);
            return object;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            } else if (o.equals(name)) {
                return true;
            } else if (o instanceof Tag && ((Tag) o).getName().equals(name)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        // 复制Tag，失败时新建一个
        @Override
        public Object clone() {
            // A shallow copy suffices because the fields are a String and an int.
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return new Tag(name, count);
            }
        }
    }

    // 全部Tag存储的位置
    private static ArrayList<Tag> tags = new ArrayList<>();
    private static final String TAG = LogUtils.tag("TagHelper");

    // 获取Tag列表
    public static ArrayList<Tag> getTags() {
        ArrayList<Tag> targetTags = new ArrayList<>();
        for (Tag tag : tags) {
            targetTags.add((Tag) tag.clone()); // 为了避免外部修改内部的属性，返回一个备份的tag
        }
        return targetTags;
    }

    // 从SharedPreference读取Tag信息
    public static synchronized void loadTags() {
        JSONArray jsonTags;
        // A null value means nothing has been saved yet, which yields an empty list.
        String tagsSrc = PrefWriter.read("tags");
        try {
            if (tagsSrc == null)
                jsonTags = new JSONArray();
            else
                jsonTags = new JSONArray(tagsSrc);

            // Entries are appended to the current list. A malformed entry stops parsing there, and
            // the tags read before it are kept.
            for (int i = 0; i < jsonTags.length(); i++) {
                JSONObject object = jsonTags.getJSONObject(i);
                tags.add(Tag.fromJson(object));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 查找指定的Tag，返回其副本
    public static synchronized Tag findTag(@NonNull String name) {
        if (name == null) throw new NullPointerException("name");
        // Searches a cloned snapshot and returns null when no name matches exactly.
        for (Tag tag : getTags()) {
            if (name.equals(tag.getName()))
                return (Tag) tag.clone();
        }
        return null;
    }

    // 更新Tags，即将oldTags更新为newTags
    //
    // 1. 对于在oldTags含有的tag，在newTags中不含有，那么将对应的tag数目减1
    // 2. 对于在oldTags不含有但是在newTags含有的tag，那么将对应的tag数目加1
    public static synchronized void updateTags(List<String> oldTags, List<String> newTags, boolean stored, boolean notify) {
        // diff.first holds names only in oldTags and diff.second names only in newTags. For
        // example, old [a,b] and new [b,c] decrement a, increment c, and leave b alone. Tags
        // dropping to zero are kept, and the result is saved only when stored is set and
        // something changed.
        Pair<List<String>, List<String>> diff = ListUtils.symmetricDifference(oldTags, newTags);
        // 去除只在oldTags中含有的tag
        removeTags(false, notify, false, diff.first.toArray(new String[0]));
        // 添加只在newTags中含有的
        addTags(false, notify, true, diff.second.toArray(new String[0]));
        // 存储
        if (stored && (diff.first.size() > 0 || diff.second.size() > 0)) {
            saveTags();
        }
    }

    // 添加Tags
    public static synchronized void addTags(boolean stored, boolean notify, boolean increCount, String... name) {
        // A new name is appended at the end, with count 1 when increCount is set and 0 otherwise.
        // An existing name keeps its position; its count rises only with increCount, but it is
        // still logged and notified. A name repeated in one call counts each time: addTags(false,
        // false, true, "a", "a") on an empty list leaves a at count 2.
        for (String item : name) {
            if (!tags.contains(prepareLookupTag(item))) {
                // 以前不存在的tag
                Tag tag = new Tag(item, increCount ? 1 : 0);
                tags.add(tag);

                // 输出日志
                com.elvishew.xlog.XLog.tag(TAG).d("add new tag %s", tag.name);

                // 如果需要通知
                if (notify) {
                    RxBus.getInstance().post(new SpecCopy(tag));
                }
            } else {
                // 获取已经存在的Tag
                int pos = tags.indexOf(prepareLookupTag(item));
                // contains just succeeded under the same lock, so pos is a valid index.
                Tag tag = tags.get(pos);
                if (increCount)
                    tag.count++;

                // 日志
                com.elvishew.xlog.XLog.tag(TAG).d("add tag %s num %d", tag.name, tag.count);

                // 如果需要通知
                if (notify) {
                    RxBus.getInstance().post(new SpecCopy(tag));
                }
            }
        }
        // 如果需要保存
        if (stored)
            saveTags();
    }

    // 删除tags，如果计数为0就删除
    public static synchronized boolean removeTags(boolean stored, boolean notify, boolean removeZeroNum, String... name) {
        // Returns true when any tag was removed. A removed tag is not notified.
        boolean removed = false;
        // Unknown names are ignored, and counts never drop below zero. For example, a tag at count
        // 1 goes to 0. It is then deleted only when removeZeroNum is true; otherwise it stays
        // listed at 0 and is notified.
        for (String item : name) {
            if (tags.contains(prepareLookupTag(item))) {
                int pos = tags.indexOf(prepareLookupTag(item));
                Tag tag = tags.get(pos);
                tag.count--;

                if (tag.count < 0)
                    tag.count = 0;

                com.elvishew.xlog.XLog.tag(TAG).d("remove tag %s num %d", tag.name, tag.count);
                // 如果需要移除计数为0的，直接移除
                if (removeZeroNum && tag.count == 0) {
                    com.elvishew.xlog.XLog.tag(TAG).i("remove tag %s with zero count");
                    // Removing by object uses name equality, which matches this same entry.
                    tags.remove(tag);
                    removed = true;
                    continue;
                }

                // 如果需要提示变化
                if (notify) {
                    RxBus.getInstance().post(new SpecCopy(tag));
                }
            }
        }
        if (stored) {
            saveTags();
        }
        return removed;
    }

    // 重命名标签
    public static synchronized boolean renameTag(boolean mustStored, @NonNull String name, @NonNull String other) {
        // Returns false if the new name already exists, if both names are equal, or if the old
        // name is absent. On success a new Tag takes the same index, keeping its count and
        // position, and nothing is notified.
        if (name == null) throw new NullPointerException("tag");
        if (other == null) throw new NullPointerException("newName");
        // 新的标签Key必须不存在
        if (tags.contains(prepareLookupTag(other))) {
            return false;
        }
        // 新旧名字不能相同
        if (name.equals(other))
            return false;

        int index = tags.indexOf(prepareLookupTag(name));
        if (index != -1) {
            tags.set(index, new Tag(other, tags.get(index).getCount()));
            if (mustStored)
                saveTags();
            return true;
        }
        return false;
    }

    // 互换Tag顺序
    @SuppressLint("DefaultLocale")
    public synchronized static void swapTags(int fromPos, int toPos) {
        // Both positions must lie in 0..size-1; with 3 tags, swapTags(0, 3) is logged and ignored.
        // A valid swap is saved at once.
        if (fromPos < 0 || fromPos > tags.size() - 1 ||
                toPos < 0 || toPos > tags.size() - 1) {
            ErrorHelper.logError("TagHelper", String.format("SwapTagPosition failed %d to %d", fromPos, toPos));
            return;
        }
        Collections.swap(tags, fromPos, toPos);
        saveTags();
    }

    // 判断是否含有此Tag
    public static synchronized boolean containsTag(String name) {
        // Matching is exact and case-sensitive, since it compares names with String.equals.
        return tags.contains(prepareLookupTag(name));
    }

    // Lookup Tag，避免频繁分配对象
    private static Tag lookupTag;

    public static synchronized void saveTags() {
        try {
            JSONArray jsonArray = new JSONArray();
            // Rewrites the whole list in its current order, so swaps and renames persist. A JSON
            // failure goes to ErrorHelper.reportError, which toasts its message.
            for (Tag tag : tags) {
                jsonArray.put(tag.toJson());
            }
            PrefWriter.write("tags", jsonArray.toString());
        } catch (JSONException e) {
            ErrorHelper.reportError(e);
        }
    }


    /**
     * 重置Tag，如果存在异常，则抛弃此此更新
     */
    public static synchronized boolean reloadTags() {
        com.elvishew.xlog.XLog.tag(TAG).i(" === reload tag start ===");

        // 备份
        ArrayList<Tag> backup = getTags();

        // 重置
        try {
            // Rebuilds from every note's name. Each tag found in a name adds one to its count, so
            // a tag used by three notes ends at 3. Only the name column is queried because the
            // tags are parsed from it.
            tags.clear();
            List<NoteMeta> noteMetas = DataSupport.select("name").find(NoteMeta.class);
            for (NoteMeta meta : noteMetas) {
                Pair<String, List<String>> pair = NoteBase.splitNameAndTags(meta.getName());
                if (pair.second.size() > 0) {
                    for (String name : pair.second) {
                        addTags(false, false, true, name);
                    }
                }
            }
            saveTags();
        } catch (Exception e) {
            com.elvishew.xlog.XLog.tag(TAG).i(" === reload tag failed ===");
            // The backup holds clones taken before clearing, so the previous counts and order come
            // back.
            tags = backup;
            //  失败了，回退
            e.printStackTrace();
            return false;
        }
        com.elvishew.xlog.XLog.tag(TAG).i(" === reload tag over ===");
        return true;
    }

    /**
     * Renames one shared instance on each call, so the returned object is valid only until the
     * next call and must be used under the class lock. The first call creates it with count 0.
     */
    private synchronized static Tag prepareLookupTag(String newTagName) {
        if (lookupTag == null) {
            lookupTag = new Tag(newTagName, 0);
        } else {
            lookupTag.name = newTagName;
        }
        return lookupTag;
    }
}
