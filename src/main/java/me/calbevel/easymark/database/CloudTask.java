/*
 * Each private field becomes a column through LitePal's DataSupport. getTaskindex exposes the row
 * id that DataSupport assigns, so a task read back can be found again by that id. The class holds
 * no logic: which fields a task carries for each mode is decided by the code that fills it before
 * saving.
 */
package me.calbevel.easymark.database;

import org.litepal.crud.DataSupport;

/**
 * LitePal record of a queued cloud job for a repository. mode: 1 save note, 2 rename note,
 * 3 delete note, 4 upload file, 5 fetch/delete file, 6 sync the whole repository (never stored).
 */
public class CloudTask extends DataSupport {

    /**
     * Holds one of the codes listed above; nothing here checks the value.
     */
    private int mode;
    private String repoid;
    private String noteid;
    private String name;
    private String toname;
    private String content;
    private long modifyfromtime;
    private String cachefile;

    /**
     * The row id, as taken by DataSupport.find.
     */
    public long getTaskindex() {
        // No row id has been assigned until the record is saved, so before that this is not a
        // usable index.
        return getBaseObjId();
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getRepoid() {
        return repoid;
    }

    public void setRepoid(String repoid) {
        this.repoid = repoid;
    }

    public String getNoteid() {
        return noteid;
    }

    public void setNoteid(String noteid) {
        this.noteid = noteid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToname() {
        return toname;
    }

    public void setToname(String toname) {
        this.toname = toname;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getModifyfromtime() {
        return modifyfromtime;
    }

    public void setModifyfromtime(long modifyfromtime) {
        this.modifyfromtime = modifyfromtime;
    }

    public String getCachefile() {
        return cachefile;
    }

    public void setCachefile(String cachefile) {
        this.cachefile = cachefile;
    }
}
