/*
 * Contract the editor presenter uses to drive its screen through Mosby's MVP layer: menus,
 * dialogs, toasts, undo and redo state, and chooser screens whose results return by request code.
 * Methods that take a Callback or ValueCallback deliver the user's answer later instead of
 * returning it.
 */
package me.calbevel.easymark.editor;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import java.util.List;

import me.calbevel.common.callback.Callback;
import me.calbevel.common.callback.ValueCallback;
import me.calbevel.easymark.markup.Note;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.util.DescriptionFormatter;

public interface EditorView extends MvpView {

    /**
     * Fully qualified because the editor2 pane shares the simple name EditorView with this
     * interface.
     */
    void showShareMenu(me.calbevel.easymark.editor2.EditorView editorPane, Note note);
    void setRepoName(String name);
    void setUndoRedoEnabled(boolean undo, boolean redo);

    void setSearchText(String text);
    void showAppRater();
    void showUndoRedo();
    void showKeyboard();
    void showRepoChooser(ValueCallback<Repository> callback);
    void showTagsEditor(List<String> tags);
    void applyCustomFont(String fontPath);
    void confirmDelete(Callback callback);
    void showTextCounts(DescriptionFormatter.TextCounts counts);
    /**
     * Takes the same arguments as EditorUtils.openFileChooserByResource, with titleResId being a
     * string resource.
     */
    void openFileChooser(int titleResId, boolean folderChooser, boolean multipleChoice, boolean createFolder,
                         String [] oldSel, int requestCode);
    /**
     * Opens the system gallery; the result comes back under requestCode.
     */
    void openImageChooser(int requestCode);
    void closeWithoutSaving();
    void openImagePicker(int requestCode);
    void showSearchPosition(String position);
    void reportBug(String message);
    void showToast(int resId);

    void showNoteDrawer(NoteEntry noteEntry, String repoId);

    /**
     * Returns the same editor2 pane type that showShareMenu receives.
     */
    me.calbevel.easymark.editor2.EditorView getDocument();
    void openCamera(int requestCode);
}
