/*
 * LitePal table row that holds a note's metadata, with its content loaded on first use from a
 * linked NoteContent row. By default save and delete keep the tag store in step with the tags
 * parsed from the note's name. save compares the tags of the stored row with those of the new
 * name, and delete removes the name's tags. Passing false to either method skips the tag work and
 * only writes or deletes the row.
 */
package me.calbevel.easymark.database;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.storage.base.NoteBase;
import me.calbevel.easymark.about.TagHelper;

import org.litepal.annotation.Column;
import org.litepal.crud.DataSupport;

public class NoteMeta extends DataSupport {

	/**
	 * The LitePal row id, used to look up the stored copy of this note and its content row.
	 */
	public long getDBId() {
		return super.getBaseObjId();
	}

	private String name;
	private String image;
	private String repositoryID;
	private NoteContent notecontent;
	private long modifyTime;
	private String description;
	private String metastring;

	/**
	 * Unique column, so a second row with the same noteID cannot be stored.
	 */
	@Column(unique = true)
	private String noteID;

	public String getName() {
		return name;
	}

	public void setName( String name ) {
		this.name = name;
	}

	public long getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime( long modifyTime ) {
		this.modifyTime = modifyTime;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription( String description ) {
		this.description = description;
	}

	public NoteContent getNotecontent() {
		return notecontent;
	}

	public void setNotecontent( NoteContent notecontent ) {
		this.notecontent = notecontent;
	}

	/**
	 * Caches the first NoteContent whose notemeta_id matches this row. When none exists, an
	 * unsaved empty NoteContent is cached instead, so the result is never null. Unlike
	 * getNotecontent, this queries the database on first use.
	 */
	public NoteContent getContent() {
		if ( notecontent == null ) {
			List<NoteContent> contents =
					DataSupport.where( "notemeta_id = ?", String.valueOf( getBaseObjId() ) ).find( NoteContent.class );
			if ( contents == null || contents.size() == 0 ) {
				notecontent = new NoteContent();
			} else {
				notecontent = contents.get( 0 );
			}
		}
		return notecontent;
	}

	public String getRepositoryID() {
		return repositoryID;
	}

	public void setRepositoryID( String repositoryID ) {
		this.repositoryID = repositoryID;
	}

	public String getNoteID() {
		return noteID;
	}

	public void setNoteID( String noteID ) {
		this.noteID = noteID;
	}

	public String getImage() {
		return image;
	}

	public void setImage( String image ) {
		this.image = image;
	}

	public String getMetastring() {
		return metastring;
	}

	public void setMetastring( String metastring ) {
		this.metastring = metastring;
	}

    /**
     * 保存笔记元数据并更新标签库
     */
    @Override
    public synchronized boolean save() {
        return save(true);
    }

    /**
     * 保存笔记元数据到数据库
     */
    public synchronized boolean save(boolean updateTags) {
        // Example: the stored name yields tags [a, b] and the new name yields [b, c]. After the
        // row is saved, updateTags is given old [a, b] and new [b, c].
        if (updateTags) {
            String name = getName();
            if (!TextUtils.isEmpty(name)) {
                Pair<String, List<String>> nameAndTags = NoteBase.splitNameAndTags(name);

                Pair<String, List<String>> oldNameAndTags = null;
                // The stored copy is read before super.save overwrites it. If no stored row is
                // found, the old tag list is empty.
                NoteMeta note = DataSupport.find(NoteMeta.class, getDBId(), false);
                if (note != null) oldNameAndTags = NoteBase.splitNameAndTags(note.getName());
                if (oldNameAndTags == null)
                    oldNameAndTags = new Pair<String, List<String>>(name, new ArrayList<String>()); //创建一个空的标签

                // The tag store follows only a row that was written.
                if (!super.save()) return false;
                TagHelper.updateTags(
                        oldNameAndTags.second,
                        nameAndTags.second,
                        true, true
                );
                return true;
            }
        }

        // Reached when updateTags is false or the name is empty, and leaves the tags untouched.
        return super.save();
    }

    /**
     * 删除数据库笔记记录以及更新相关标签库
     */
    @Override
    public synchronized int delete() {
        return delete(true);
    }

    public synchronized int delete(boolean updateTags) {
        // isSaved limits tag removal to notes that have a row.
        if (updateTags && isSaved()) {
            String name = getName();
            if (!TextUtils.isEmpty(name)) {
                TagHelper.removeTags(true, true, false, NoteBase.splitNameAndTags(name).second.toArray(new String[0]));
            }
        }

        // The tags are removed before the row is deleted. The result is LitePal's count of deleted
        // rows.
        return super.delete();
    }
}
