package me.calbevel.easymark.notelist;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.oo0;
import com.mikepenz.fastadapter.iii;
import com.mikepenz.fastadapter.il;
import com.mikepenz.fastadapter.li;
import com.mikepenz.fastadapter.oo.i;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import me.calbevel.easymark.model.IntHolder;
import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.util.Toaster;
import me.calbevel.easymark.R;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.widget.EmptyRecyclerView;
import me.calbevel.easymark.widget.listItems.ChronicleNoteListItem;
import me.calbevel.easymark.widget.listItems.NoteListItem;

import org.litepal.crud.DataSupport;

public class NoteListFragment extends Fragment
        implements li.o_2<NoteListItem>, com.mikepenz.o.o_2.oo_2,
        com.mikepenz.o.oo_2.oo_3<NoteListItem>,
        ActionModeCallback.ActionListener
{

    // Number of columns to display
    private int columnCount = 1;

    // Control variables
    private OnInteractionListener interactionListener;

    // View components
    private EmptyRecyclerView recyclerView;
    /** Empty view, showed if there is nothing to display */
    private View emptyView;

    /** ItemAdapter */
    com.mikepenz.fastadapter.o.o0_2<NoteEntry, NoteListItem> itemAdapter;
    /** FastAdapter */
    private com.mikepenz.fastadapter.oo_2<NoteListItem> fastAdapter;
    private StickyHeaderAdapter headerAdapter;
    private com.mikepenz.fastadapter.o0.oo_2<NoteListItem> sorter;

    /** Actionmode for multiple selection */
    private com.mikepenz.o.o_2 actionMode;
    private com.mikepenz.o.oo_2<NoteListItem> undoHelper;

    private ActionModeCallback actionCallback;

    // Search filter info
    /*
    Fields below are used to filter the note with content info.
     */
    boolean searchDirty = false;
    ArrayList<Long> matchingIds = new ArrayList<>();


    public void setOnInteractionListener(OnInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    // Inflates the list and wires up adapters, listeners and helpers
    @Override
    public View ʻ(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_note_list, container, false);

        // Set the adapter
        View viewlist = view.findViewById(R.id.list);
        if (viewlist instanceof EmptyRecyclerView) {
            Context context = view.getContext();
            recyclerView = (EmptyRecyclerView) viewlist;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // Sorter
            sorter = new com.mikepenz.fastadapter.o0.oo_2<>(new Comparator<NoteListItem>() {
                @Override
                public int compare(NoteListItem item1, NoteListItem item2) {
                    // Orders by descending sort time, so the largest value comes first. It
                    // compares instead of subtracting, so large sort times cannot overflow the int
                    // result.
                    if (item1.ʽ().getSortTime() < item2.ʽ().getSortTime())
                        return 1;
                    else if (item1.ʽ().getSortTime() > item2.ʽ().getSortTime())
                        return -1;
                    else
                        return 0;
                }
            });

            // Adapter
            itemAdapter = new com.mikepenz.fastadapter.o.o0_2<>(sorter,
                    new il<NoteEntry, NoteListItem>() {
                @Override
                public NoteListItem ʻ(NoteEntry noteEntry) {
                    // Only a meta type equal to "Chronicle", ignoring case, gets the chronicle
                    // item. A note with no meta always gets a plain item.
                    if (noteEntry.getMeta() != null && noteEntry.getMeta().getType()
                            .equalsIgnoreCase("Chronicle")) {
                        return new ChronicleNoteListItem(noteEntry);
                    }
                    return new NoteListItem(noteEntry);
                }
            });
            itemAdapter.ˉ().ʻ(this);
            fastAdapter = com.mikepenz.fastadapter.oo_2.ʻ(itemAdapter);
            fastAdapter.ʿ(true);
            fastAdapter.ʻ(true);
            fastAdapter.ʽ(true);

            // Listener
            fastAdapter.ʼ(new i<NoteListItem>() {
                @Override
                public boolean ʻ(View view,
                                  com.mikepenz.fastadapter.o0_2<NoteListItem> iAdapter,
                                  NoteListItem item, int i) {
                    Boolean res = actionMode.ʻ(item);
                    // A null result counts as not handled.
                    return res != null ? res : false;
                }
            });

            fastAdapter.ʻ(new i<NoteListItem>() {
                @Override
                public boolean ʻ(View view,
                        com.mikepenz.fastadapter.o0_2<NoteListItem> iAdapter,
                            NoteListItem item, int i) {
                    // Let actionCallback to handle it.
                    if (!actionCallback.isActive()) {
                        interactionListener.onNoteClicked(item.ʽ());
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            fastAdapter.ʻ(new iii<NoteListItem>() {
                @Override
                public void ʻ(NoteListItem item, boolean b) {
                    interactionListener.onSelectionChanged(item, fastAdapter);
                }
            });

            fastAdapter.ʼ(new com.mikepenz.fastadapter.oo.il<NoteListItem>() {
                @Override
                public boolean ʻ(View view,
                         com.mikepenz.fastadapter.o0_2 iAdapter,
                                     NoteListItem item, int i) {
                    android.support.v7.view.oo_2 actionModeRes =
                            actionMode.ʻ(((AppCompatActivity)ˑ()), i);
                    if (actionModeRes != null) {
                        ˑ().findViewById(R.id.action_mode_bar)
                                .setBackgroundColor(com.mikepenz.materialize.oo.oo_2
                                        .ʻ(ˑ(), R.attr.colorPrimary, R.color.material_drawer_primary));
                    }
                    // The long click is consumed only when an action mode was actually started.
                    return actionModeRes != null;
                }
            });

            // Header
            headerAdapter = new StickyHeaderAdapter<>()
                    .setDistinctHeaders(true);
            final com.timehop.stickyheadersrecyclerview.o0_2 headerDecoration =
                    new com.timehop.stickyheadersrecyclerview.o0_2(headerAdapter);
            recyclerView.ʻ(headerDecoration);
            headerAdapter.ʻ(new RecyclerView.o0_2() {
                @Override
                public void ʻ() {
                    headerDecoration.ʻ();
                }
            });

            recyclerView.setAdapter(headerAdapter.ʻ(fastAdapter));

            // Actionmode callback, includes the actioncallback
            // and actionmode
            actionCallback = new ActionModeCallback(ˏ(), this);
            actionMode = new com.mikepenz.o.o_2(fastAdapter,
                    R.menu.menu_notelist_multiple,
                    actionCallback)
                    .ʻ(this);

            // Undo
            undoHelper = new com.mikepenz.o.oo_2<>(fastAdapter, this);
            recyclerView.setItemAnimator(null);

            recyclerView.setEmptyView(emptyView);

            // restore selections
            fastAdapter.ʻ(savedInstanceState);
        }
        return view;
    }

    public static NoteListFragment newInstance(int columnCount) {
        NoteListFragment fragment = new NoteListFragment();
        Bundle args = new Bundle();
        // This key must match the one read back in ʻ(Bundle).
        args.putInt("column_count", columnCount);
        fragment.ˈ(args);
        return fragment;
    }

    // Reads the column count from the arguments
    @Override
    public void ʻ(Bundle savedInstanceState) {
        super.ʻ(savedInstanceState);
        if (ˋ() != null) {
            columnCount = ˋ().getInt("column_count");
        }
    }

    @Override
    public void ʿ(Bundle outState) {
        // add the values which need to be saved from the adapter to the bundle
        outState = fastAdapter.ʼ(outState);

        super.ʿ(outState);
    }

    // The host must be an AppCompatActivity
    @Override
    public void ʻ(Context context) {
        super.ʻ(context);
        if (! (context instanceof AppCompatActivity)) {
            throw new RuntimeException(context.toString() +
                            " must extends AppCompatActivity");
        }
    }

    /*
    Data management
     */
    public void setNotes(List<NoteEntry> notes) {

        // A null list is treated as empty, so the adapter is cleared.
        if (notes == null) {
            notes = new ArrayList<NoteEntry>();
        }
        oo0.ʻ(ˏ())
                .ˆ();
        itemAdapter.ʽ(notes);
    }

    private NoteEntry getNoteAt(int index) {
        NoteListItem noteListItem = itemAdapter.ʼ(index);
        if (noteListItem == null) {
            return null;
        } else {
            return noteListItem.ʽ();
        }
    }

    public void addNote(NoteEntry note) {
        insertSorted(-1, note);
    }

    /**
     * Insert a note into itemAdapter with keeping the logical order.
     * @param preIndex The pre-index of this note, pass in -1 if you
     *                 don't know it
     * @param note The note to insert
     */
    private void insertSorted(int preIndex, NoteEntry note) {
        // Move the note
        if (preIndex < 0) {
            // If the note is not found here, preIndex stays negative and nothing is inserted.
            // addNote therefore only repositions notes already in the list.
            preIndex = indexOfNote(note.getUniqueName());
        }
        if (preIndex >= 0) {
            NoteEntry preNote = getNoteAt(preIndex);

            int desIndex = preIndex;
            // Preparation
            if (preNote != null) {
                // Find the right position to insert
                boolean moveitemRight = note.getSortTime() > preNote.getSortTime();
                // The list runs newest first. A note whose sort time grew walks toward index 0,
                // and one whose time shrank walks toward the end.
                int stepSize = moveitemRight ? -1 : 1;
                // Each index passed becomes the new target. The walk stops at the first neighbour
                // that must stay ahead of the note. Example: with times [50, 40, 30, 20], the note
                // at index 2 changes to 45. At index 1 (40) the walk continues; at index 0 (50) it
                // breaks, giving desIndex 1.
                for (int i = preIndex + stepSize;
                     i < itemAdapter.ʽ() && i >= 0;
                     i += stepSize) {
                    NoteEntry observeNote = getNoteAt(i);
                    // A null entry is passed over but still advances desIndex.
                    if (observeNote != null) {
                        if ((moveitemRight
                                ? note.getSortTime() < observeNote.getSortTime()
                                : note.getSortTime() > observeNote.getSortTime())) {
                            // Equal sort times never stop the walk, so the note moves past
                            // neighbours with the same time.
                            break;
                        }
                    }
                    desIndex = i;
                }
            }

            // Keep pos in bound, only for safe solution
            if (desIndex < 0)
                desIndex = 0;
            if (desIndex >= itemAdapter.ʽ())
                desIndex = itemAdapter.ʽ() - 1;

            // Execute
            itemAdapter.ʼ(preIndex, note);
            // Skipped when the note already sits at its sorted place.
            if (desIndex != preIndex) {
                itemAdapter.ʼ(preIndex, desIndex);
            }
        }
    }

    public void updateNote(NoteEntry note) {
        // Has the note already ?
        int index = indexOfNote(note.getUniqueName());
        if (index == -1) {
            // Insert
            int desIndex = itemAdapter.ʽ();
            for (int i = 0; i < itemAdapter.ʽ(); i++) {
                NoteEntry insertSpot = getNoteAt(i);
                if (insertSpot != null) {
                    // The strict comparison places a new note after existing notes with an equal
                    // sort time. Example: with [50, 35, 30], a new 35 goes to index 2.
                    if (note.getSortTime() >  insertSpot.getSortTime()) {
                        desIndex = i;
                        break;
                    }
                }
            }
            itemAdapter.ʻ(desIndex, note);
        } else {
            insertSorted(index, note);
        }
    }

    public void removeNote(String uniqueName) {
        int index = indexOfNote(uniqueName);
        if (index != -1)
            itemAdapter.ʿ(index);
    }

    public boolean hasNote(String uniqueName) {
        return indexOfNote(uniqueName) != -1;
    }

    /**
     * Get index of the note by its unique name
     * @param uniqueName Unique name of the note
     */
    public int indexOfNote(String uniqueName) {
        // Linear scan that returns the first match. The count follows the iteration order of the
        // adapter's items.
        int i = 0;
        for (NoteListItem noteListItem : itemAdapter.ʾ()) {
            // A null uniqueName never matches. An item whose own unique name is null would throw
            // here.
            if (noteListItem.ʽ().getUniqueName().equals(uniqueName))
                return i;
            i++;
        }
        return -1;
    }

    /**
     * Filter the note list according to the given query.
     * @param query The query to match with all notes
     */
    public void filterNotes(String query) {
        // The query must not be null, because it is lowercased below.
        if( TextUtils.isEmpty(query)){
            // Inside this branch the query is always empty, so the value posted is always 2.
            RxBus.getInstance().post(new IntHolder(
                    TextUtils.isEmpty(query) ? 2 : 1));
        }

        // Set before filtering so that the predicate reloads content matches once for this query.
        searchDirty = true;
        // Headers are shown only when there is no query.
        headerAdapter.setHeadersEnabled(TextUtils.isEmpty(query));
        NoteListItem.setSearchQuery(query.toLowerCase());
        // The query is lowercased here because the predicate compares it against lowercased titles
        // without converting it again.
        itemAdapter.ʻ(query.toLowerCase());
        itemAdapter.ˉ().ʻ(new com.mikepenz.fastadapter.oo.ooo<NoteListItem>() {
            @Override
            public void ʻ() {
                // Do nothing
            }

            @Override
            public void ʻ(CharSequence charSequence, List<NoteListItem> list) {
                RxBus.getInstance().post(new IntHolder(2));
            }
        });
    }

    public void refreshList() {
        fastAdapter.ˆ();
    }



    /*
    Empty view
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        if (recyclerView != null)
            recyclerView.setEmptyView(emptyView);
    }






    /******************************************/
    //            Interfaces
    // interface required for fast adapter
    @Override
    public boolean ʻ(NoteListItem noteListItem, CharSequence charSequence) {
        // An empty query matches every note.
        if (TextUtils.isEmpty(charSequence))
            return true;

        // Only the first item checked in a filter run queries the database. loadContentMatches
        // clears the flag, so later items reuse matchingIds.
        if (searchDirty) {
            loadContentMatches(charSequence.toString());
        }

        // Titles starting with "untitled-" count as empty, so such notes can match only through
        // their content.
        String name = (
                (noteListItem.ʽ().getTitle() != null
                && !noteListItem.ʽ().getTitle().startsWith("untitled-"))
                ? noteListItem.ʽ().getTitle() : "")
                .toLowerCase();

        // A note matches if its title contains the query or if its meta id was found by the
        // content search.
        return name.contains(charSequence.toString()) ||
                matchingIds.contains(noteListItem.ʽ().getMetaId());
    }

    // Actions from the action mode callback
    @Override
    public boolean onDelete() {
        undoHelper.ʻ(ˑ().findViewById(R.id.floatingmenu),
                ʻ(R.string.notelist_note_removed_msg),
                ʻ(R.string.notelist_note_removed_undo),
                0, fastAdapter.ˋ());
        return true;
    }

    @Override
    public boolean onMove() {
        List<NoteEntry> notesToMove = new ArrayList<>();
        for (NoteListItem noteListItem : fastAdapter.ˎ())
            notesToMove.add(noteListItem.ʽ());
        interactionListener.onMoveNotes(notesToMove);
        return true;
    }

    @Override
    public boolean onPack() {
        // Packing needs at least two selected notes. Otherwise a toast is shown and the action is
        // not handled.
        if (fastAdapter.ˎ().size() < 2) {
            Toaster.showShortRes(ˑ(), R.string.toast_pack_count_error);
            return false;
        } else {
            interactionListener.onPackNotes(new ArrayList<>(fastAdapter.ˎ()));
            return true;
        }
    }

    @Override
    public String b_(int numSelected) {
        return String.format(ʻ(
                R.string.notelist_actionmode_items_selected),
                numSelected);
    }

    /**
     * Pass the notes of the given items, handed over by the undo helper, to interactionListener
     * @param selections Positions of the items
     * @param relatedItems Related items
     */
    @Override
    public void ʻ(Set<Integer> selections,
                                   ArrayList<com.mikepenz.fastadapter.oo_2
                                           .o_2<NoteListItem>> relatedItems) {
        // Get relatedNotes
        ArrayList<NoteEntry> relatedNotes = new ArrayList<>();
        for (com.mikepenz.fastadapter.oo_2
                .o_2<NoteListItem> relatedItem : relatedItems) {
            relatedNotes.add(relatedItem.ʼ.ʽ());
        }
        interactionListener.onNotesRemoved(relatedNotes);
    }

    // SQL
    private void loadContentMatches(String query) {
        if (!searchDirty)
            return;
        // Cleared before querying, so a repeat call for the same query does nothing.
        searchDirty = false;

        matchingIds.clear();
        String SQL = "select notemeta_id from notecontent "
                + "where content like ?";
        // The query is bound as a parameter inside % wildcards. Any % or _ it contains still acts
        // as a LIKE wildcard.
        Cursor cursor = DataSupport.findBySQL(SQL,
                "%" + query + "%");
        // No rows, or a null cursor, leaves matchingIds empty.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex
                        ("notemeta_id"));
                matchingIds.add(id);
            } while (cursor.moveToNext());
        }
    }

    public interface OnInteractionListener {
        void onSelectionChanged(NoteListItem item, com.mikepenz.fastadapter.oo_2
                adapter);
        void onNotesRemoved(List<NoteEntry> selectedNotes);
        /**
         * Move notes
         * @param notes notes to move
         */
        void onMoveNotes(List<NoteEntry> notes);
        void onNoteClicked(NoteEntry note);

        void onPackNotes(List<NoteListItem> toArray);
    }
}
