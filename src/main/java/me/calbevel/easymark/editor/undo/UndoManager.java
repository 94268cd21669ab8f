/*
 * Records editor edits as undo actions and replays them in reverse. An UndoWatcher registered in
 * the constructor turns each change notification into an UndoAction on undoStack and empties
 * redoStack. undo and redo move actions between the two stacks and edit the editor directly. The
 * shared applying flag keeps those replayed edits from being recorded again, and a group id ties
 * the removal and the insertion of one replacement so they are undone and redone together.
 */
package me.calbevel.easymark.editor.undo;

import java.util.Stack;

import me.calbevel.easymark.editor2.EditorView;
import me.calbevel.easymark.editor2.TextChangeListener;
import me.calbevel.easymark.markup.Block;

public class UndoManager {

    private EditorView editor;
    Stack<UndoAction> undoStack = new Stack<>();
    Stack<UndoAction> redoStack = new Stack<>();
    private boolean applying = false;
    /**
     * Last group id handed out; it is raised once per new edit, so actions that share a value came
     * from the same change.
     */
    int sequence;

    public UndoManager(EditorView editor) {
        checkNotNull(editor, "EditText不能为空");
        this.editor = editor;
        // Without this listener no edits would be recorded.
        this.editor.addTextChangeListener(new UndoWatcher());
    }

    public boolean canUndo() {
        return !undoStack.isEmpty();
    }

    public boolean canRedo() {
        return !redoStack.isEmpty();
    }

    public final void clear() {
        undoStack.clear();
        redoStack.clear();
    }

    public final void undo() {
        if (undoStack.empty()) {
            return;
        }
        // Set while this method changes the editor so the watcher ignores the change callbacks
        // that result.
        applying = true;
        UndoAction action = undoStack.pop();

        redoStack.push(action);

        // An insertion is undone by deleting as many characters as the inserted block holds,
        // starting at its start; a removal is undone by putting the saved block back.
        if (action.isInsert) {
            editor.deleteRange(action.start, action.start + action.target.length());
        } else {
            editor.insertBlock(action.start, action.target);
            int end = action.end;
            int start = action.start;
        }

        applying = false;

        // Actions of the same group are undone together
        if (!undoStack.empty() && undoStack.peek().groupId == action.groupId) {
            undo();
        }
    }

    public final void redo() {
        if (redoStack.empty()) {
            return;
        }

        applying = true;

        UndoAction action = redoStack.pop();

        undoStack.push(action);

        if (action.isInsert) {
            editor.insertBlock(action.start, action.target);
            // Actions from onAfterChange are never extended, so end equals start and the cursor
            // lands after the reinserted text.
            if (action.end == action.start) {
                editor.moveCursor(action.start + action.target.length());
            } else {
                editor.select(action.start, action.end);
            }
        } else {
            editor.deleteRange(action.start, action.start + action.target.length());
            // Collapses the selection at the point where the text was removed.
            editor.select(action.start, action.start);
        }
        applying = false;

        // Groups replay in the reverse of the undo order: the removal was pushed last onto
        // redoStack, so it is redone before its insertion.
        if (!redoStack.empty() && redoStack.peek().groupId == action.groupId) {
            redo();
        }
    }

    private static void checkNotNull(Object obj, String msg) {
        if (obj == null) {
            throw new IllegalStateException(msg);
        }
    }

    /**
     * One recorded change: the block involved, where it starts, whether it was inserted or
     * removed, and the group it belongs to.
     */
    private class UndoAction {
        Block target;
        int start;
        int end;
        int groupId;
        boolean isInsert;

        /**
         * end starts equal to start and only grows through extend.
         */
        public UndoAction(Block block, int start, boolean isInsert) {
            this.target = block;
            this.start = start;
            this.end = start;
            this.isInsert = isInsert;
        }

        public void extend(int length) {
            this.end += length;
        }

        public void setGroupId(int sequence) {
            this.groupId = sequence;
        }
    }

    private class UndoWatcher implements TextChangeListener {
        @Override
        public final void onBeforeChange(Block block, int start, int count, int after) {
            if (applying) {
                return;
            }
            // Empty blocks produce no action.
            if (block.length() > 0) {
                UndoAction action = new UndoAction(block, start, false);
                // A removal of several characters, or a one-for-one replacement, stretches end by
                // count; for example start 4 and count 3 give end 7.
                if (count > 1) {
                    action.extend(count);
                } else if (count == 1 && count == after) {
                    action.extend(count);
                }
                // Any new edit makes the redo history invalid.
                undoStack.push(action);
                redoStack.clear();
                action.setGroupId(++sequence);
            }
        }

        @Override
        public final void onAfterChange(Block block, int start, int count, int after) {
            if (applying) {
                return;
            }
            if (block.length() > 0) {
                UndoAction action = new UndoAction(block, start, true);
                undoStack.push(action);
                redoStack.clear();
                // A nonzero count means text was replaced, so the insertion joins the group opened
                // by the matching onBeforeChange; a pure insertion starts its own group.
                if (count > 0) {
                    action.setGroupId(sequence);
                } else {
                    action.setGroupId(++sequence);
                }
            }
        }
    }
}
