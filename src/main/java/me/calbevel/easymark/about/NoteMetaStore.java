/*
 * Wraps LitePal queries over the NoteMeta table and its linked NoteContent rows, plus a few
 * CloudTask updates, for one note or one repository at a time. Lookups by note id take the first
 * matching row, and partial-column finders return NoteMeta objects whose unselected fields stay at
 * their defaults. saveNote is the write path: it reuses or creates both records, derives the
 * summary and meta block from the content text, and stores both. The update methods change single
 * columns in place without loading rows.
 */
package me.calbevel.easymark.about;

import java.util.List;

import me.calbevel.easymark.cloud.task.CloudSyncManager;
import me.calbevel.easymark.database.CloudTask;
import me.calbevel.easymark.database.NoteContent;
import me.calbevel.easymark.database.NoteMeta;
import me.calbevel.easymark.storage.base.NoteMetaBlock;
import me.calbevel.easymark.storage.base.TagList;
import me.calbevel.easymark.util.NoteInfoParser;

import org.litepal.crud.DataSupport;

import com.elvishew.xlog.XLog;

// ================================================================================================
public class NoteMetaStore {

    // --------------------------------------------------------------------------------------------

    /**
     * 删除本地仓库的所有笔记
     */
    public static void deleteByRepository(String repositoryID) {
    	// Eager loading (the true flag) fetches each note's linked NoteContent so it can be
    	// deleted along with the note; the isSaved checks skip objects without a stored row.
    	List<NoteMeta> allNoteMetas = DataSupport.where("repositoryid = ?", repositoryID)
                .find(NoteMeta.class, true);
        for (NoteMeta noteMeta : allNoteMetas) {
        	if (noteMeta.getNotecontent() != null && noteMeta.getNotecontent().isSaved()) {
        		noteMeta.getNotecontent().delete();
        	}
        	if (noteMeta.isSaved()) {
        		noteMeta.delete();
        	}
        }
        // Runs after the local rows are deleted, so the repository's cloud tasks are cleared as
        // well.
        CloudSyncManager.removeRepoTasks(repositoryID);
    }

    // --------------------------------------------------------------------------------------------

    public static List<NoteMeta> findByRepository(String repositoryID) {
        return DataSupport.where("repositoryid = ?", repositoryID)
                .find(NoteMeta.class, false);
    }

    /**
     * Only the named columns are read, so any other field of the returned notes holds its default
     * value, and the content is not loaded.
     */
    public static List<NoteMeta> findColumns(String repositoryID, String...fields) {
        return DataSupport.select(fields)
                .where("repositoryid = ?", repositoryID)
                .find(NoteMeta.class, false);
    }

    public static List<NoteMeta> findSummaries(String repositoryID) {
        // Reads the columns needed to list notes without their text: identity, title, time, meta
        // block and the two summary parts.
        return findColumns(repositoryID, "noteID", "name", "modifyTime", "metastring", "description", "image");
    }

    public static List<NoteMeta> findNames(String repositoryID) {
        return findColumns(repositoryID, "name");
    }

    public static int countByRepository(String repositoryID) {
        return DataSupport.where("repositoryid = ?", repositoryID).count(NoteMeta.class);
    }

    public static void updateModifyTime(String noteId, long modifyTime) {
        NoteMeta value = new NoteMeta();
        value.setModifyTime(modifyTime);
        // updateAll on a fresh object writes only the column set on it, to every row with this
        // note id; the string concatenation turns a null id into the text "null".
        value.updateAll("noteid = ?", "" + noteId);
    }

    /**
     * 更新笔记名称
     * @param noteID
     * @param newName
     */
    public static void updateName(String noteID, String newName) {
    	NoteMeta value = new NoteMeta();
    	value.setName(newName);
    	value.updateAll("noteid = ?", noteID);
    }

    /**
     * 更新笔记修改任务的起始修改时间
     * @param noteId
     * @param modifyDate
     */
    public static void updateCloudTaskModifyFromTime(String noteId, long modifyDate) {
        CloudTask task = new CloudTask();
        task.setModifyfromtime(modifyDate);
        // Restricts the change to tasks whose mode column is 1; tasks of other modes keep their
        // time.
        task.updateAll("noteid = ? and mode = ?", noteId, String.valueOf(1));
        // At the INFO level set in LogUtils.initLogger, this debug line is filtered out.
        XLog.d("updateAllModifyTaskModifyFromTime noteid [%s] to [%d]", noteId, modifyDate);
    }

    public static void updateCloudTaskFileName(String noteId, String fileName) {
        CloudTask task = new CloudTask();
        task.setName(fileName);
        // Unlike the time update, this renames tasks of every mode for the note.
        task.updateAll("noteid = ?", noteId);
        XLog.d("updateAllCloudTaskFileName noteid [%s] to [%s]", noteId, fileName);
    }

    public static void deleteNote(String noteId) {
        List<NoteMeta> results = DataSupport.where("noteid = ?", "" + noteId).find(NoteMeta.class, true);
        if (results != null && results.size() > 0) {
            // Only the first match is handled; further rows with the same id are left as they are.
            NoteMeta note = results.get(0);
            NoteContent noteContent = results.get(0).getNotecontent();

            if (note.isSaved()) {
            	note.delete();
            }
            if (noteContent != null && noteContent.isSaved()) {
            	noteContent.delete();
            }
        }
    }

    public static void deleteNoteContent(String noteId) {
        List<NoteMeta> results = DataSupport.where("noteid = ?", "" + noteId).find(NoteMeta.class, true);
        if (results != null && results.size() > 0) {
            // Removes only the text record; the NoteMeta row with its name, summary and time
            // stays.
            NoteContent noteContent = results.get(0).getNotecontent();
            if (noteContent != null && noteContent.isSaved()) {
            	noteContent.delete();
            }
        }
    }

    /**
     * 取出摘要信息
     * @param noteID
     */
    public static TagList loadSummary(String noteID) {
        // An empty TagList is returned when no note matches, so callers never get null.
        TagList summary = new TagList();

        List<NoteMeta> notes = DataSupport.select("description", "image")
                .where("noteid = ?", "" + noteID).find(NoteMeta.class, false);
        if (notes != null && notes.size() > 0) {
            NoteMeta info = notes.get(0);
            summary.rawValue = info.getDescription();
            summary.setItems(info.getImage());
        }
        return summary;
    }

    public static NoteMeta findNote(String noteID) {
        List<NoteMeta> list = DataSupport.where("noteid = ?", "" + noteID).find(NoteMeta.class, false);
        if (list != null) {
            // Returns the first row when several share the id, and null when none does.
            return list.size() > 0 ? list.get(0) : null;
        }
        return null;
    }

    public static NoteMeta findByRepositoryAndName(String repositoryID, String noteName) {
        List<NoteMeta> list = DataSupport.where("repositoryid = ? and name = ?", repositoryID, noteName)
                .find(NoteMeta.class, false);
        if (list != null) {
            return list.size() > 0 ? list.get(0) : null;
        }
        return null;
    }

    /**
     * 该函数用于保存笔记时调用。
     */
    public static NoteMeta saveNote(String repositoryID, String noteID, String noteName,
                                    String content, long lastModifyTime) {
        // Passes true so that the records are actually stored.
        return saveNote(repositoryID, noteID, noteName, content, lastModifyTime, true);
    }

    public static NoteMeta saveNote(String repositoryID, String noteID, String noteName,
                                String content, long lastModifyTime, boolean syncOSS) {
        List<NoteMeta> existedNotes = DataSupport.where("noteid = ?", "" + noteID)
                .find(NoteMeta.class, true);

        NoteMeta noteInfo = null;
        NoteContent noteContent = null;

        if (existedNotes != null && existedNotes.size() > 0) {
            noteInfo = existedNotes.get(0);
            noteContent = existedNotes.get(0).getNotecontent();
            // A note row without linked content gets a fresh NoteContent, which is attached and
            // saved below, instead of failing.
            if (noteContent == null) {
                // 异常情况
                noteContent = new NoteContent();
            }
        } else {
            noteContent = new NoteContent();
            noteInfo = new NoteMeta();
        }

        noteInfo.setNoteID(noteID);
        noteInfo.setRepositoryID(repositoryID);
        noteInfo.setName(noteName);
        noteInfo.setNotecontent(noteContent);
        TagList summary = NoteInfoParser.parseSummary(content);
        noteInfo.setDescription(summary.rawValue);
        noteInfo.setImage(summary.joinItems());
        // 修正更新时间
        noteInfo.setModifyTime(lastModifyTime == -1 ? System.currentTimeMillis() : lastModifyTime);
        noteContent.setContent(content);
        NoteMetaBlock metaBlock = NoteMetaBlock.parse(content);
        // If the content yields no NoteMetaBlock, metastring keeps its previous value, or stays unset
        // for a new note.
        if (metaBlock != null) {
            noteInfo.setMetastring(metaBlock.toString());
        }

        // With false, nothing is written and the caller gets an unsaved note that carries the
        // derived fields. The content is saved first so that it has a stored row when the note
        // linking to it is saved.
        if (syncOSS) {
            noteContent.save();
            noteInfo.save();
        }

        return noteInfo;
    }

    public static String loadContent(String noteID) {
        List<NoteMeta> list = DataSupport.where("noteid = ?", "" + noteID).find(NoteMeta.class, true);
        if (list != null && list.size() > 0 && list.get(0).getNotecontent() != null) {
            NoteContent noteContent = list.get(0).getNotecontent();
            return noteContent.getContent();
        }
        // An empty string covers both a missing note and a note without content.
        return "";
    }

    // 判断文件名是否已经存在
    public static boolean existsByName(String repositoryId, String name) {
        List<NoteMeta> list = DataSupport.select("name").where("repositoryid = ? and name = ?", repositoryId, name)
                .find(NoteMeta.class, false);
        return list != null && list.size() > 0;
    }

    //-----------------------------------------------------------------------------------------------

    public static List<NoteMeta> findSummariesWithRepository(String tag) {
        return searchByTag(tag, "repositoryid", "noteID", "name", "modifyTime", "metastring", "description", "image");
    }

    public static List<NoteMeta> findBasicInfo(String tag) {
        return searchByTag(tag, "repositoryid", "noteID", "name", "modifyTime");
    }

    public static List<NoteMeta> searchByTag(String tag, String... columns) {
        // Matches names that contain an at sign followed by the tag anywhere, so tag work finds a
        // note named plan @work list; characters such as % or _ in the tag act as SQL wildcards.
        // The ordering groups the results by repository.
        return DataSupport.select(columns)
                .where("name like ?", "%@" + tag + "%")
                .order("repositoryid")
                .find(NoteMeta.class, false);
    }

}
