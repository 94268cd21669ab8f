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
     * Pack ids are long here, in createPack's result and in showPackEntries. They are String in
     * openNote, moveNoteToPack, savePack and addPack, so callers must pass the form each method
     * declares.
     */
    long getCurrentPackId();
    
    void showEmptyView();
    void hideEmptyView();
    
    void showPackInfo(NamedList list);
    
    void setEditable(boolean isEditMode);
    
    void setSortMode(int sortMode);
    
    void showMessage(String message);

    void setTitleRes(int id);

    Activity getActivity();
    
    void finishPage();
    
    //          Note Area
    void loadNotes();

    void showNote(NoteEntry note);
    void openNoteFailed(String noteId, String packId);

    void removeNote(NoteEntry note);
    long createPack(String noteId, String name, String description, int position);

    void clearSelection();
    void selectDrawerTab(int position, boolean selected);
    void removeAt(int position);
    void refreshList();

    /**
     * The dismiss flag is passed through as given; this contract does not fix its effect.
     */
    void setPackFlag(String flag, boolean dismiss);
    void goBack();

    void dismissDialog();

    void onItemMoved(int srcPos, int dstPos);

    void reloadNotes();

    void showEvent(TimedString event);

    void onNoteAction(NoteEntry noteEntry, ItemActions.ItemActionKind action, int position);

    void openNote(NoteEntry entry, int position, String packId);

    void savePack(String packId, String name, String description, int position, List<String> noteIdsOrder);

    void setLoading(boolean loading);
    void setDisplayMode(int packSortMode);

    
    //          Pack Area
    void showPackEntries(long packId, String title, List<NoteEntry> entries);

    boolean checkPackExists(long packId, String name, String descr, int position);
    boolean isPackNameValid(String newName);
    
    long addPack(String packId, String name, String descr, int position);
}
