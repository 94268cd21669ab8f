package me.calbevel.easymark.notes.presenter;

import android.app.Activity;

import java.util.List;

import me.calbevel.easymark.about.ItemActions;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.model.NamedList;
import me.calbevel.easymark.model.TimedString;

/**
 * View contract for the notes screen. Note-level calls come first, then pack-level calls.
 */
public interface PackSortView extends com.hannesdorfmann.mosby3.mvp.MvpView
{
    /**
     * Drawer item ids are long, as resetDrawer and the add methods return them; repository ids
     * are String.
     */
    long resetDrawer();
    
    void openTagManager();
    void showUnknownError();
    
    void showPackInfo(NamedList list);
    
    void setSyncing(boolean syncing);
    
    void openCamera(int requestCode);
    
    void removeNote(String noteId);

    void openFileChooser(int requestCode);

    Activity getActivity();
    
    void hideProgress();
    
    //          Note Area
    void refreshNotes();

    void addNote(NoteEntry note);
    void showRefreshFailed(String title, String errMsg);

    void updateNote(NoteEntry note);
    long addTagDrawerItem(String name, String description, String icon, int count);

    void showRateDialog();
    void selectDrawerTab(int position, boolean selected);
    void requestPasscode(int requestCode);
    void closeDrawer();

    /**
     * The cancelable flag is passed through as given; this contract does not fix its effect.
     */
    void showProgress(String message, boolean cancelable);
    void showLockScreen();

    void moveToBack();

    void updateSyncProgress(int progress, int total);

    void clearIntent();

    void showSyncError(TimedString error);

    void onNoteAction(NoteEntry noteEntry, ItemActions.ItemActionKind action, int position);

    void openNote(NoteEntry entry, int position, String packId);

    void createNote(String repoId, String title, String content, int requestCode, List<String> tags);

    void setLoading(boolean loading);
    void openAddRepository(int requestCode);

    
    //          Pack Area
    void showPackEntries(long packId, String title, List<NoteEntry> entries);

    boolean updateDrawerItem(long packId, String icon, String title, int count);
    boolean hasNote(String noteId);
    
    long addRepoDrawerItem(String name, String description, String icon, int count);
}
