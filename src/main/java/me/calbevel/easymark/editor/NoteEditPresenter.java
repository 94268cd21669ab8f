/*
 * Presenter for the note editor. openNote, createNote, restoreFromState or restoreFromTemp look up
 * a repository and a NoteEntry, keep a Note snapshot of the stored state, and pass through
 * applyNoteContent, which loads the editor and wires undo history, autosave and listeners.
 * hasChanges compares the editor against the snapshot and against the chosen target repository.
 * saveNote writes the entry, may move it into that repository, posts RxBus refresh events and
 * closes the view. Autosaved drafts go through an ItemAction kept under the note id, which is
 * removed when the note is saved, deleted or finished. Results from pickers and the camera come
 * back through onActivityResult, keyed by the request codes that the pick methods send.
 */
package me.calbevel.easymark.editor;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.elvishew.xlog.XLog;
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.nguyenhoanglam.imagepicker.model.Image;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.calbevel.common.callback.Callback;
import me.calbevel.common.callback.ValueCallback;
import me.calbevel.easymark.R;
import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.about.ItemActions;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.settings.FontConfig;
import me.calbevel.easymark.markup.Block;
import me.calbevel.easymark.markup.Note;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.repository.RepositoryDbMigrator;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.editor2.EditorView;
import me.calbevel.easymark.editor2.TextChangeListener;
import me.calbevel.easymark.editor.undo.UndoManager;
import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.model.EmptyRecord;
import me.calbevel.easymark.model.StringList;
import me.calbevel.easymark.util.DescriptionFormatter;
import me.calbevel.easymark.util.FileUtils;
import me.calbevel.easymark.util.Toaster;

public class NoteEditPresenter extends MvpBasePresenter<me.calbevel.easymark.editor.EditorView> implements
        EditorView.OnInteractionListener,
        FontStyleSpinnerAdapter.FontStyleListener,
        TextChangeListener {

    /**
     * Last search term; re-applied after content changes while it is non-empty.
     */
    private String searchKeyword;
    /**
     * Set only by setFinishAfterSave; together with finishAfterSave it decides whether an
     * EmptyRecord is posted on close.
     */
    private boolean exitRequested;
    private boolean finishAfterSave = true;
    private boolean isNewNote = false;

    private NoteEntry note;
    /**
     * Snapshot of the stored title, content and tags that edits are compared against.
     */
    private Note noteState;
    /**
     * Repository the note should end up in. It can differ from the entry's own repository after
     * restoreFromState or loadRepoInfo, which alone makes hasChanges true.
     */
    private String originRepoId;
    /**
     * Draft target that onSave writes autosaved content to.
     */
    private ItemActions.ItemAction noteFile;
    private UndoManager history;

    public String getOriginRepoId() {
        return originRepoId;
    }

    public boolean isNewNote() {
        return isNewNote;
    }

    public UndoManager getHistory() {
        return history;
    }

    /**
     * Reports an error and leaves the editor unloaded if the repository or the note can't be
     * found.
     */
    public void openNote(String noteId, String orgRepoId) {
        Repository repository = RepositoryDbMigrator.findRepositoryById(orgRepoId);
        if (repository == null) {
            showError(String.format("openNote > can't find repoID = [%s]", orgRepoId));
            return;
        }
        note = repository.findNote(noteId);
        if (note == null) {
            showError(String.format("openNote > cant find noteID = [%s] from repo = [%s]", noteId, orgRepoId));
            return;
        }
        // The target repository starts as the one the note already lives in.
        originRepoId = note.getSource().getRepoId();
        noteState = new Note(note.getName(), note.getContent(), repository.getRepoDir(), note.getTagList());
        isNewNote = false;
        XLog.d("openNote >> NoteID = [%s] RepoID = [%s]", noteId, orgRepoId);
        applyNoteContent(noteState.getTitle(), noteState.getContent(), noteState.getTags());
    }

    public void createNote(String repoId, String title, String content, List<String> tagList) {
        Repository repository = RepositoryDbMigrator.findRepositoryById(repoId);
        if (repository == null) {
            showError(String.format("createNote > can't find repoID = [%s]", repoId));
            return;
        }
        // The new entry gets the current time; its snapshot has null title and content, so any
        // typed text counts as a change.
        note = repository.createNote();
        originRepoId = note.getSource().getRepoId();
        isNewNote = true;
        note.setModifiedTime(System.currentTimeMillis());
        noteState = new Note(null, null, repository.getRepoDir(), null);
        XLog.d("createNote >> RepoID = [%s] Title = [%s] Content =[%s]", repoId, title, content);
        applyNoteContent(title, content, tagList);
    }

    /**
     * For a new note a fresh entry is created under the saved id and time; otherwise the stored
     * entry is looked up. The target repository comes from refRepoId, not from where the entry
     * lives.
     */
    public void restoreFromState(String noteId, String orgRepoId, String refRepoId, String noteTitle, long modifyTime, boolean isNewNote, List<String> tagList) {
        Repository repository = RepositoryDbMigrator.findRepositoryById(orgRepoId);
        if (repository == null) {
            showError(String.format("restoreByState > can't find repoID = [%s]", orgRepoId));
            return;
        }
        if (isNewNote) {
            note = repository.createNote();
            note.setId(noteId);
            note.setModifiedTime(modifyTime);
        } else {
            note = repository.findNote(noteId);
        }
        if (note == null) {
            showError(String.format("restoreByState > cant find noteid = [%s] newCreate = [%b]", noteId, isNewNote));
            return;
        }
        originRepoId = refRepoId;
        noteState = new Note(note.getName(), note.getContent(), repository.getRepoDir(), note.getTagList());
        this.isNewNote = isNewNote;
        ItemActions.ItemAction fileAction = ItemActions.findAction(noteId);
        // When a file action (the draft) is registered for this id, the editor receives the
        // draft's content instead of the stored content.
        String content = fileAction != null && fileAction.isFile() ? FileUtils.readFile(fileAction.getPath()) : noteState.getContent();
        XLog.d("restoreByState >> NoteID = [%s] RepoID = [%s] curRepoID = [%s] Title = [%s] ModifyTime = [%d] isNew = [%b]",
                noteId, orgRepoId, refRepoId, noteTitle, modifyTime, isNewNote);
        applyNoteContent(noteTitle, content, tagList);
    }

    /**
     * If the note no longer exists, it is recreated under the same name with an empty snapshot and
     * treated as new. The editor always receives the temp file's content.
     */
    public void restoreFromTemp(String noteId, String orgRepoId, String tempFilePath) {
        Repository repository = RepositoryDbMigrator.findRepositoryById(orgRepoId);
        if (repository == null) {
            showError(String.format("restoreByTemp >> can't find repoID = [%s]", orgRepoId));
            return;
        }
        // The target repository is the one the temp file belongs to.
        originRepoId = orgRepoId;
        note = repository.findNote(noteId);
        if (note == null) {
            note = repository.createNote();
            note.setId(noteId);
            note.setModifiedTime(System.currentTimeMillis());
            noteState = new Note("", "", repository.getRepoDir(), null);
            isNewNote = true;
        } else {
            noteState = new Note(note.getName(), note.getContent(), repository.getRepoDir(), note.getTagList());
            isNewNote = false;
        }
        // The title comes from the entry (empty for a recreated note), while the body always comes
        // from the temp file.
        String refName = FileUtils.readFile(tempFilePath);
        XLog.d("restoreByTemp >> NoteID = [%s] RepoID = [%s] FilePath = [%s] IsNew = [%b]", noteId, orgRepoId, tempFilePath, isNewNote);
        applyNoteContent(note.getName(), refName, note.getTagList());
    }


    /**
     * Errors go to the view's bug report instead of being thrown.
     */
    private void showError(String msg) {
        getView().reportBug(msg);
    }

    /**
     * Titles starting with "untitled-" are shown as empty. An empty title then triggers
     * showAppRater at the end.
     */
    private void applyNoteContent(String newTitle, String newContent, List<String> tagList) {
        if (!TextUtils.isEmpty(newTitle) && newTitle.startsWith("untitled-")) {
            newTitle = "";
        }
        // The editor is loaded first; the undo manager, title watcher, autosave and both listeners
        // are attached to it only after that.
        getEditor().loadNote(noteState.getRoot(), isNewNote, newTitle, newContent, tagList);
        if (isNewNote) {
            getView().showKeyboard();
        }
        history = new UndoManager(getEditor());
        getEditor().setTitleWatcher(new TitleTextWatcher());
        getEditor().startAutoSave();
        getEditor().setOnInteractionListener(this);
        getEditor().addTextChangeListener(this);
        // The draft action is registered under the note id and its current repository, which is
        // the id restoreFromState looks up.
        noteFile = ItemActions.createAction(note.getId(), note.getSource().getRepoId());
        getView().showNoteDrawer(note, originRepoId);
        updateUndoRedoState();
        if (TextUtils.isEmpty(newTitle)) {
            getView().showAppRater();
        }
    }

    /**
     * A null or empty keyword is stored but not applied. onContentCleared, onBeforeChange and
     * onAfterChange re-apply the stored keyword whenever it is non-empty.
     */
    public void setSearchKeyword(String keyword) {
        this.searchKeyword = keyword;
        if (!TextUtils.isEmpty(searchKeyword)) {
            getView().setSearchText(searchKeyword);
            getEditor().search(searchKeyword);
        }
    }

    /**
     * Passes the save to the editor.
     */
    public void saveContent() {
        getEditor().saveContent();
    }

    /**
     * The view is told to show the undo/redo controls after each step.
     */
    public void onUndo() {
        history.undo();
        getView().showUndoRedo();
    }

    public void onRedo() {
        history.redo();
        getView().showUndoRedo();
    }

    /**
     * saveNote calls this before it reads the snapshot's new title, content and tags.
     */
    public boolean hasChanges() {
        return noteState.applyChanges(getEditor().getTitle(),
                getEditor().getText(), getEditor().getTags()) != NoteEntry.SearchScope.NONE
                || !note.getSource().getRepoId().equals(originRepoId);
    }

    /**
     * An illegal title shows a toast and returns early, so the draft action stays and the view
     * stays open. If nothing changed, only the closing steps run.
     */
    public void saveNote() {
        if (hasChanges()) {
            String newTitle = noteState.getNewTitle();
            String newContent = noteState.getNewContent();
            // Validate title characters.
            if (!FileUtils.isValidFileName(newTitle)) {
                getView().showToast(R.string.toast_edit_title_illegal_character);
                return;
            }
            // Refresh note entry.
            Repository repository = RepositoryDbMigrator.findRepositoryById(note.getSource().getRepoId());
            if (repository == null) {
                repository = RepositoryDbMigrator.getCurrentRepository();
            }
            NoteEntry noteEntry = repository.findNote(note.getId());
            if (noteEntry == null) {
                noteEntry = repository.createNote();
            }
            // Save note differently depending on where the save goal is.
            try {
                if (false) {
                    throw (IOException) null;
                }
                // A new note aimed at another repository is created straight in that repository,
                // so no move is needed afterwards.
                if (isNewNote && !originRepoId.equals(note.getSource().getRepoId())) {
                    Repository orgRepo = RepositoryDbMigrator.findRepositoryById(originRepoId);
                    if (orgRepo != null) {
                        noteEntry = orgRepo.createNote();
                    }
                }
                noteEntry.save(newTitle, newContent, System.currentTimeMillis(), noteState.getNewTags());
                // Move to specific repo.
                if (!originRepoId.equals(noteEntry.getSource().getRepoId())) {
                    Repository orgRepo = RepositoryDbMigrator.findRepositoryById(originRepoId);
                    if (orgRepo != null) {
                        // The import comes before the source copy is deleted, and both repository
                        // ids are posted. If the target repository can't be found, the note stays
                        // where it was saved and no event is posted; a failed import keeps it too.
                        if (orgRepo.importItem(noteEntry) != null) {
                            noteEntry.deleteAll();
                        }
                        RxBus.getInstance().post(new StringList(note.getSource().getRepoId(), originRepoId));
                    }
                } else {
                    RxBus.getInstance().post(new StringList(note.getSource().getRepoId()));
                }
            } catch (IOException e) {
                ErrorHelper.reportError(e);
                e.printStackTrace();
            }
        }
        // These closing steps run whether or not anything was saved.
        ItemActions.removeAction(note.getId());
        if (exitRequested && finishAfterSave) {
            RxBus.getInstance().post(new EmptyRecord());
        }
        getView().closeWithoutSaving();
    }

    public void showNoteInfo() {
        // The view builds the share menu from the live editor and the snapshot.
        getView().showShareMenu(getEditor(), noteState);
    }

    /**
     * Request code 1026 picks images from the system gallery and 1023 from the built-in picker;
     * onActivityResult handles each code differently.
     */
    public void pickImage() {
        if (AppPreferences.isUseSystemGallery()) {
            getView().openImageChooser(1026);
        } else {
            getView().openImagePicker(1023);
        }
    }

    public void pickFile() {
        getView().openFileChooser(R.string.edit_title_file_select,
                false, true, true,
                null, 1025);
    }

    public void takePhoto() {
        getView().openCamera(1028);
    }

    /**
     * After confirmation, a new note has never been stored, so only its draft action is dropped. A
     * stored note is deleted from its repository and that repository id is posted on RxBus.
     */
    public void deleteNote() {
        getView().confirmDelete(new Callback() {
            @Override
            public void call() {
                if (isNewNote) {
                    XLog.i("is new create note, do not need delete, just finish");
                } else {
                    Repository repository = RepositoryDbMigrator.findRepositoryById(note.getSource().getRepoId());
                    if (repository != null) {
                        NoteEntry stored = repository.findNote(note.getId());
                        if (stored != null) {
                            stored.deleteAll();
                        }
                        RxBus.getInstance().post(new StringList(note.getSource().getRepoId()));
                    }
                }
                ItemActions.removeAction(note.getId());
                getView().closeWithoutSaving();
            }
        });
    }

    /**
     * The keyword is stored here too, so later edits re-run this search.
     */
    public void search(String keyword) {
        this.searchKeyword = keyword;
        getEditor().search(searchKeyword);
        getView().showSearchPosition(getEditor().getSearchPosition());
    }

    public void searchNext() {
        getEditor().searchNext();
        getView().showSearchPosition(getEditor().getSearchPosition());
    }

    public void searchPrevious() {
        getEditor().searchPrevious();
        getView().showSearchPosition(getEditor().getSearchPosition());
    }

    /**
     * Searches for an empty string but keeps searchKeyword, so the change listeners apply the old
     * keyword again on the next edit.
     */
    public void clearSearch() {
        getEditor().search("");
        getView().showSearchPosition(getEditor().getSearchPosition());
    }

    @Override
    public void onContentCleared() {
        // Undo steps from before the clear no longer match the text, so they are dropped.
        history.clear();
        if (!TextUtils.isEmpty(searchKeyword)) {
            getEditor().search(searchKeyword);
        }
    }

    @Override
    public void onContentReady() {
    }

    @Override
    public void onSave(String content) {
        // Autosaved content goes to the draft; an IOException is reported and the edit goes on.
        try {
            ItemActions.applyAction(noteFile, content);
        } catch (IOException e) {
            ErrorHelper.reportError(e);
        }
    }

    @Override
    public void onTagsClicked(List<String> tags) {
        getView().showTagsEditor(tags);
    }

    /**
     * Counting runs on the computation scheduler and the result is shown on the main thread;
     * errors are reported, not shown.
     */
    public void renderPreview() {
        updateUndoRedoState();
        Observable.just(getEditor().getText())
                .observeOn(Schedulers.computation())
                .map(new Func1() {
                    @Override
                    public Object call(Object text) {
                        return DescriptionFormatter.countTexts((String) text);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ErrorHelper.reportError(e);
                    }

                    @Override
                    public void onNext(Object o) {
                        showCounts((DescriptionFormatter.TextCounts) o);
                    }

                    private void showCounts(DescriptionFormatter.TextCounts o) {
                        getView().showTextCounts(o);
                    }
                });
    }

    /**
     * An empty path or a missing file shows a toast and inserts nothing. After inserting, undo
     * history is cleared and the buttons are refreshed.
     */
    private void insertImage(String path) {
        if (TextUtils.isEmpty(path)) {
            Toaster.showLongRes(AppPreferences.getAppContext(), R.string.error_insert_image_is_empty);
            return;
        }
        File imageFile = new File(path);
        if (!imageFile.exists()) {
            Toaster.showLong(AppPreferences.getAppContext(), String.format("%s \nnot exists", path));
            return;
        }
        getEditor().insertImage(path);
        history.clear();
        updateUndoRedoState();
    }

    @Override
    public void onFontStyleSelected(FontConfig.FontType style) {
        // The choice is saved as a preference before it is applied to the editor.
        AppPreferences.setEditFontStyle(style);
        getEditor().setTypeface(style.getTypeface());
    }

    @Override
    public void onCustomFontRequested() {
        getView().openFileChooser(R.string.edit_title_font_select, false, false, false,
                new String[]{"ttf"}, 1024);
    }

    /**
     * Any result other than RESULT_OK is ignored, except a cancelled camera (1028), which saves
     * and closes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == 1028) {
                saveNote();
            }
            return;
        }
        if (requestCode == 1023) {
            // Selected images are sorted with ImageComparator and inserted in that order.
            ArrayList<Image> images = data.getParcelableArrayListExtra("selectedImages");
            Collections.sort(images, new ImageComparator());
            for (Image image : images) {
                insertImage(image.getPath());
            }
        } else if (requestCode == 1024) {
            final String fontPath = data.getStringExtra("file_path");
            // The view applies the chosen font.
            getView().applyCustomFont(fontPath);
        } else if (requestCode == 1025) {
            List<String> files = data.getStringArrayListExtra("file_path");
            for (String file : files) {
                getEditor().insertFile(file);
            }
        } else if (requestCode == 1026) {
            if (data == null) {
                return;
            }
            // From API 16 a ClipData can carry several images; otherwise the single data URI is
            // used. Each URI is copied to a local file before insertion.
            ClipData clip = data.getClipData();
            List<String> imagePaths = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= 16 && clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    ClipData.Item item = clip.getItemAt(i);
                    imagePaths.add(FileUtils.copyUriToFile(AppPreferences.getAppContext(), item.getUri()));
                }
            } else if (data.getData() != null) {
                try {
                    Uri uri = data.getData();
                    imagePaths.add(FileUtils.copyUriToFile(AppPreferences.getAppContext(), uri));
                } catch (Exception e) {
                    ErrorHelper.reportError(e);
                }
            }
            for (String path : imagePaths) {
                insertImage(path);
            }
        } else if (requestCode == 1028) {
            // An empty camera result saves and closes; otherwise only the first image is inserted.
            ArrayList<Image> images = data.getParcelableArrayListExtra("selectedImages");
            if (images.size() < 1) {
                saveNote();
                return;
            }
            insertImage(images.get(0).getPath());
        } else if (requestCode == 1029) {
            XLog.d("tag back");
        }
    }

    public void updateUndoRedoState() {
        getView().setUndoRedoEnabled(history.canUndo(), history.canRedo());
    }

    /**
     * The editor is fetched from the view on every call rather than kept.
     */
    private EditorView getEditor() {
        return getView().getDocument();
    }

    public void onCleared() {
    }

    /**
     * Same closing steps as the end of saveNote, with nothing written.
     */
    public void finishEdit() {
        ItemActions.removeAction(note.getId());
        if (exitRequested && finishAfterSave) {
            RxBus.getInstance().post(new EmptyRecord());
        }
        getView().closeWithoutSaving();
    }

    public FontStyleSpinnerAdapter.FontStyleListener getEditListener() {
        return this;
    }

    /**
     * These getters need a loaded note; hasNote tells whether one exists.
     */
    public String getRepoId() {
        return note.getSource().getRepoId();
    }

    public long getModifyTime() {
        return note.getModifiedTime();
    }

    public String getNoteId() {
        return note.getId();
    }

    public boolean hasNote() {
        return note != null;
    }

    /**
     * Also marks that an exit was requested, which saveNote and finishEdit check.
     */
    public void setFinishAfterSave(boolean finish) {
        this.exitRequested = true;
        this.finishAfterSave = finish;
    }

    @Override
    public void onBeforeChange(Block block, int start, int before, int count) {
        if (!TextUtils.isEmpty(searchKeyword)) {
            getEditor().search(searchKeyword);
        }
    }

    @Override
    public void onAfterChange(Block block, int start, int before, int count) {
        if (!TextUtils.isEmpty(searchKeyword)) {
            getEditor().search(searchKeyword);
        }
    }

    /**
     * A chosen repository becomes the save target and its name is shown. A null choice or an empty
     * id shows an error toast and keeps the old target.
     */
    public void loadRepoInfo() {
        getView().showRepoChooser(new ValueCallback<Repository>() {
            @Override
            public void call(Repository value) {
                if (value == null || TextUtils.isEmpty(value.getRepoId())) {
                    getView().showToast(R.string.error_msg_unknow_error);
                } else {
                    originRepoId = value.getRepoId();
                    getView().setRepoName(value.getName());
                }
            }
        });
    }
}
