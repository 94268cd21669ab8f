/*
 * Shows a dialog that lists notes as draggable PackNoteItem rows and hands their final order to a
 * subclass's onItemsAccepted. The constructor reads the stored sort mode, builds and shows the
 * dialog in initViews, then fills the list through switchSortMode. That order matters because
 * switchSortMode uses sortIcon and adapter, which initViews creates. Tapping the title's sort icon
 * cycles through three orders; each rebuilds the adapter's rows from the items field and discards
 * any manual drag order. Dragging swaps rows inside the adapter's own list, and that list is what
 * accept passes on.
 */
package me.calbevel.easymark.notes.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.mikepenz.fastadapter.listeners.OnLongClickListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.packsort.comparators.NewestFirstComparator;
import me.calbevel.easymark.packsort.comparators.OldestFirstComparator;
import me.calbevel.easymark.packsort.comparators.PositionComparator;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.widget.CustomAlertDialogBuilder;
import me.calbevel.easymark.widget.IconImageView;
import me.calbevel.easymark.widget.listItems.NoteListItem;
import me.calbevel.easymark.widget.listItems.PackNoteItem;

public abstract class PackSortDialog
{
    private Activity activity;
    /**
     * The list passed in is kept by reference, and the default order sorts it in place.
     */
    private List<NoteListItem> items;
    private IconImageView sortIcon;
    private com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<PackNoteItem> adapter;
    
    /**
     * 0 is the default order, 1 is newest first and 2 is oldest first. The value is read from
     * AppPreferences and written back to it.
     */
    private int sortMode = 0;

    PackSortDialog(Activity activity, List<NoteListItem> items) {
        this.activity = activity;
        this.items = items;
        this.sortMode = AppPreferences.getPackSortMode();

        initViews();
        switchSortMode(false);
    }

    /**
     * Receives the adapter's items in their displayed order when the user taps the accept button.
     */
    protected abstract void onItemsAccepted(List<PackNoteItem> items);
    
    /**
     * Sorts the stored items in place by lastSelectedTime, ascending, then wraps each model in a
     * new PackNoteItem. Unlike the other two orders, this one reorders the constructor's list
     * itself.
     */
    public void sortByDefault() {
        
        Collections.sort(items, new PositionComparator());

        List<NoteEntry> notes = new ArrayList<>();
        for (NoteListItem item : items) {
            notes.add(item.getModel());
        }
        
        ArrayList<PackNoteItem> packItems = new ArrayList<>();
        for (NoteEntry note : notes) {
            packItems.add(new PackNoteItem(note));
        }
        
        adapter.set(packItems);
    }
    
    /**
     * Copies the models out before sorting, so the items list keeps its order.
     * NewestFirstComparator puts higher sort times first.
     */
    public void sortNewestFirst() {
        List<NoteEntry> notes = new ArrayList<>();
        for (NoteListItem item : items) {
            notes.add(item.getModel());
        }

        Collections.sort(notes, new NewestFirstComparator());

        ArrayList<PackNoteItem> packItems = new ArrayList<>();
        for (NoteEntry note : notes) {
            packItems.add(new PackNoteItem(note));
        }

        adapter.set(packItems);
    }
    
    /**
     * Works like sortNewestFirst but orders by modified time, lowest first.
     */
    public void sortOldestFirst() {
        List<NoteEntry> notes = new ArrayList<>();
        for (NoteListItem item : items) {
            notes.add(item.getModel());
        }

        Collections.sort(notes, new OldestFirstComparator());

        ArrayList<PackNoteItem> packItems = new ArrayList<>();
        for (NoteEntry note : notes) {
            packItems.add(new PackNoteItem(note));
        }

        adapter.set(packItems);
    }
    
    @SuppressWarnings("unchecked")
    private void initViews() {
        adapter = new com.mikepenz.fastadapter.commons.adapters.FastItemAdapter<>();
        LayoutInflater inflater = activity.getLayoutInflater();
        
        // The list is inflated without a parent because the dialog builder takes it as its view.
        RecyclerView dialogList = (RecyclerView) inflater.inflate(R.layout.repo_dialog_list, null);
        dialogList.setAdapter(adapter);

        // Enable drag & drop function
        com.mikepenz.fastadapter_extensions.drag.SimpleDragCallback callback = new com.mikepenz.fastadapter_extensions.drag.SimpleDragCallback(new com.mikepenz.fastadapter_extensions.drag.ItemTouchCallback() {
            @Override
            public boolean itemTouchOnMove(int srcPosition, int dstPosition) {
                // Item move listener, update fastAdapter & RecyclerView items
                Collections.swap(adapter.getAdapterItems(), srcPosition, dstPosition);
                adapter.notifyAdapterItemMoved(srcPosition, dstPosition);

                return false;
            }

            @Override
            public void itemTouchDropped(int oldPosition, int newPosition) {
                // Ignore this function
            }
        });

        // A long click vibrates for 70 ms and returns false, so the click is not reported as
        // consumed.
        adapter.withOnLongClickListener(new OnLongClickListener<PackNoteItem>() {
            @Override
            public boolean onLongClick(View view, com.mikepenz.fastadapter.IAdapter<PackNoteItem> adapter, PackNoteItem item, int position) {
                
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) vibrator.vibrate(70);
                
                return false;
            }
        });
        
        // Create Item Touch Helper for RecyclerView, and bind it
        android.support.v7.widget.helper.ItemTouchHelper touchHelper = new android.support.v7.widget.helper.ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(dialogList);

        CustomAlertDialogBuilder dialogBuilder = new CustomAlertDialogBuilder(activity);
        View menuTitleView = inflater.inflate(R.layout.pack_note_title_layout, null);
        // sortIcon must be assigned here, before the constructor's switchSortMode call uses it.
        sortIcon = (IconImageView) menuTitleView.findViewById(R.id.sort);
        sortIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchSortMode(true);
            }
        });
        
        
        dialogBuilder.setCustomTitle(menuTitleView);
        dialogBuilder.setView(dialogList);
        dialogBuilder.setCancelButton();
        dialogBuilder.setPositiveText(R.string.str_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The drag callback swaps entries in the result of adapter.getAdapterItems(), and the same call
                // supplies this list, so the user's manual reordering is passed on.
                onItemsAccepted(adapter.getAdapterItems());
                dialog.dismiss();
            }
        });
        dialogBuilder.show();
    }

    /**
     * With showTip false, as from the constructor, the stored mode is applied without advancing
     * and without a toast. A tap passes true, which advances the mode and shows a toast naming it.
     * Values of 3 or more wrap to 0, so taps cycle 0, 1, 2, 0; a stored 2 becomes 3 and then 0.
     */
    private void switchSortMode(boolean showTip) {
        if (showTip) 
            sortMode++;
        
        if (sortMode >= 3)
            sortMode = 0;
        
        switch (sortMode) {
            case 0:
                
                sortIcon.setIcon(R.string.icon_pack_sort_null);
                sortByDefault();
                
                if (showTip)
                    Toaster.showShortRes(activity, R.string.pack_sort_entries_none);
                break;
            case 1:
                
                sortIcon.setIcon(R.string.icon_pack_sort);
                // Modes 1 and 2 reuse one glyph: mode 1 mirrors it on both axes and mode 2 only
                // horizontally.
                sortIcon.setScaleX(-1);
                sortIcon.setScaleY(-1);
                
                sortNewestFirst();
                
                if (showTip)
                    Toaster.showShortRes(activity, R.string.pack_sort_entries_newest);
                break;
            case 2:
                sortIcon.setIcon(R.string.icon_pack_sort);
                sortIcon.setScaleX(-1);
                sortIcon.setScaleY(1);
                
                sortOldestFirst();
                
                if (showTip)
                    Toaster.showShortRes(activity, R.string.pack_sort_entries_oldest);
                break;
        }

        // Saved on every call, the constructor's included, so the mode is persisted after any wrap
        // to 0.
        AppPreferences.setPackSortMode(sortMode);
    }
}
