/*
 * A one-column LitePal record: only the text is stored here. Finding a note's text goes through
 * the notemeta_id link, which is created from the meta side.
 */
package me.calbevel.easymark.database;

import org.litepal.crud.DataSupport;

/**
 * LitePal record holding a note's text. Its row refers to its NoteMeta through the notemeta_id
 * column, which LitePal fills when the meta is saved with this content set.
 */
public class NoteContent extends DataSupport {

    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
