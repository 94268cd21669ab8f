/*
 * Exposes an editor's drag handle view and the block it edits.
 */
package me.calbevel.easymark.editor2;

import android.view.View;

import me.calbevel.easymark.markup.Block;

public interface DraggableEditor<T extends Block> {

    View getDragView();

    T getEditorBean();
}
