package me.calbevel.easymark.editor;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import java.util.List;

import me.calbevel.common.callback.Callback;
import me.calbevel.common.callback.ValueCallback;
import me.calbevel.easymark.markup.Note;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.util.DescriptionFormatter;

/**
 * View side of the editor's Mosby MVP pair. The presenter drives all editor UI through these
 * calls.
 */
public interface EditorView extends MvpView {

    void showDocument(me.calbevel.easymark.editor2.EditorView editorPane, Note note);
    void setTitle(String title);
    void setToolbarVisibility(boolean visible, boolean animate);

    void setSearchText(String text);
    void showLoading();
    void hideLoading();
    void closeEditor();
    void showDocumentList(ValueCallback<Repository> callback);
    void showFileList(List<String> fileList);
    void showMessage(String message);
    void showMenu(Callback callback);
    void showTextCounts(DescriptionFormatter.TextCounts counts);
    /**
     * titleResId is a string resource id. requestCode comes back with the chooser's result, as in
     * EditorUtils.openFileChooserByResource.
     */
    void openFileChooser(int titleResId, boolean folderChooser, boolean multipleChoice, boolean createFolder,
                         String [] oldSel, int requestCode);
    /**
     * Opens the system gallery; the result comes back under requestCode.
     */
    void openImageChooser(int requestCode);
    void refreshView();
    void setCursorPosition(int position);
    void showSearchPosition(String position);
    void showLabel(String labelValue);
    void setLineColor(int color);

    void showShareResult(NoteEntry noteEntry, String error);

    me.calbevel.easymark.editor2.EditorView getDocument();
    void setPaddingBottom(int i);
}
