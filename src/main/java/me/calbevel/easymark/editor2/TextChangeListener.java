package me.calbevel.easymark.editor2;

import me.calbevel.easymark.markup.Block;

/**
 * Receives the editor's changes as blocks at editor-wide offsets (see NoteEditor): a removal is
 * reported before it happens, an insertion after it.
 */
public interface TextChangeListener {

    /**
     * block was removed at start; count is its length, after the editor-wide end of the new text.
     */
    void onBeforeChange(Block block, int start, int count, int after);

    /**
     * block was inserted at start; before is the replaced length (0 when none), count the inserted
     * length.
     */
    void onAfterChange(Block block, int start, int before, int count);
}
