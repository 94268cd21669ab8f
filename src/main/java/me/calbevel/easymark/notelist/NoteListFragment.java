/*
 * Shows notes as a selectable list, ordered by descending sort time, with sticky headers,
 * multi-select action mode, undoable delete and search. The host passes a whole list to setNotes
 * or single notes to addNote, updateNote and removeNote, which keep that order by scanning
 * itemAdapter. Clicks, selection changes and action-mode actions are forwarded to the
 * OnInteractionListener. filterNotes sets searchDirty so that the first predicate call of a pass
 * loads matching content ids with one SQL query, and each item is then matched by title or by
 * those ids. onCreateView must run before the data and search methods, since it creates the
 * adapters they use.
 */
package me.calbevel.easymark.notelist;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.mikepenz.fastadapter.ISelectionListener;
import com.mikepenz.fastadapter.IInterceptor;
import com.mikepenz.fastadapter.IItemAdapter;
import com.mikepenz.fastadapter.listeners.OnClickListener;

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

/**
 * Acts as its own filter predicate, action-mode title provider, undo listener and action-mode
 * action listener, so all of those callbacks land in this one object.
 */
public class NoteListFragment extends Fragment
        implements IItemAdapter.Predicate<NoteListItem>, com.mikepenz.fastadapter_extensions.ActionModeHelper.ActionModeTitleProvider,
        com.mikepenz.fastadapter_extensions.UndoHelper.UndoListener<NoteListItem>,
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
    com.mikepenz.fastadapter.adapters.ModelAdapter<NoteEntry, NoteListItem> itemAdapter;
    /** FastAdapter */
    private com.mikepenz.fastadapter.FastAdapter<NoteListItem> fastAdapter;
    /**
     * Wraps fastAdapter to supply the sticky header views and becomes the RecyclerView's actual
     * adapter.
     */
    private StickyHeaderAdapter headerAdapter;
    /**
     * Holds the items in comparator order, so bulk sets through itemAdapter arrive already sorted.
     */
    private com.mikepenz.fastadapter.utils.ComparableItemListImpl<NoteListItem> sorter;

    /** Actionmode for multiple selection */
    private com.mikepenz.fastadapter_extensions.ActionModeHelper actionMode;
    /**
     * Removes the selected positions, shows a snackbar with an undo action, and calls commitRemove
     * if the removal is not undone.
     */
    private com.mikepenz.fastadapter_extensions.UndoHelper<NoteListItem> undoHelper;

    /**
     * Its isActive state decides whether a plain click opens a note or is left to the action mode.
     */
    private ActionModeCallback actionCallback;

    // Search filter info
    /*
    Fields below are used to filter the note with content info.
     */
    boolean searchDirty = false;
    /**
     * Database ids of notes whose content matched the last query; filled by loadContentMatches and
     * read by filter.
     */
    ArrayList<Long> matchingIds = new ArrayList<>();


    /**
     * Must be set before the user can click, select or trigger actions, because the listeners
     * below call it without a null check.
     */
    public void setOnInteractionListener(OnInteractionListener interactionListener) {
        this.interactionListener = interactionListener;
    }

    // Inflates the list and wires up adapters, listeners and helpers
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_note_list, container, false);

        // Set the adapter
        View viewlist = view.findViewById(R.id.list);
        // Setup only happens if the layout's list view is an EmptyRecyclerView; otherwise every
        // adapter field stays null.
        if (viewlist instanceof EmptyRecyclerView) {
            Context context = view.getContext();
            recyclerView = (EmptyRecyclerView) viewlist;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            // Sorter
            sorter = new com.mikepenz.fastadapter.utils.ComparableItemListImpl<>(new Comparator<NoteListItem>() {
                @Override
                public int compare(NoteListItem item1, NoteListItem item2) {
                    // Orders by descending sort time: for times 200 and 100 it returns -1, so the
                    // 200 item comes first.
                    if (item1.getModel().getSortTime() < item2.getModel().getSortTime())
                        return 1;
                    else if (item1.getModel().getSortTime() > item2.getModel().getSortTime())
                        return -1;
                    else
                        return 0;
                }
            });

            // Adapter
            itemAdapter = new com.mikepenz.fastadapter.adapters.ModelAdapter<>(sorter,
                    new IInterceptor<NoteEntry, NoteListItem>() {
                @Override
                public NoteListItem intercept(NoteEntry noteEntry) {
                    // A note whose meta type is "Chronicle" in any letter case gets the chronicle
                    // item; a note with no meta gets the plain item.
                    if (noteEntry.getMeta() != null && noteEntry.getMeta().getType()
                            .equalsIgnoreCase("Chronicle")) {
                        return new ChronicleNoteListItem(noteEntry);
                    }
                    return new NoteListItem(noteEntry);
                }
            });
            // Hooks this fragment's filter method into itemAdapter, so itemAdapter.filter(query)
            // calls it once per item.
            itemAdapter.getItemFilter().withFilterPredicate(this);
            fastAdapter = com.mikepenz.fastadapter.FastAdapter.with(itemAdapter);
            fastAdapter.withSelectable(true);
            fastAdapter.withMultiSelect(true);
            fastAdapter.withSelectOnLongClick(true);

            // Listener
            fastAdapter.withOnPreClickListener(new OnClickListener<NoteListItem>() {
                @Override
                public boolean onClick(View view,
                                  com.mikepenz.fastadapter.IAdapter<NoteListItem> iAdapter,
                                  NoteListItem item, int position) {
                    // Lets the action-mode helper handle the click first; a null result is treated
                    // as not consumed, so normal click handling continues.
                    Boolean res = actionMode.onClick(item);
                    return res != null ? res : false;
                }
            });

            fastAdapter.withOnClickListener(new OnClickListener<NoteListItem>() {
                @Override
                public boolean onClick(View view,
                        com.mikepenz.fastadapter.IAdapter<NoteListItem> iAdapter,
                            NoteListItem item, int position) {
                    // Let actionCallback to handle it.
                    if (!actionCallback.isActive()) {
                        // Outside action mode a click opens the note and is reported as consumed;
                        // inside it, returning false leaves the click to the selection logic.
                        interactionListener.onNoteOpened(item.getModel());
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            fastAdapter.withSelectionListener(new ISelectionListener<NoteListItem>() {
                @Override
                public void onSelectionChanged(NoteListItem item, boolean selected) {
                    // Reports every selection change, together with the adapter, so the host can
                    // read the current selection.
                    interactionListener.onItemSelected(item, fastAdapter);
                }
            });

            fastAdapter.withOnPreLongClickListener(new com.mikepenz.fastadapter.listeners.OnLongClickListener<NoteListItem>() {
                @Override
                public boolean onLongClick(View view,
                         com.mikepenz.fastadapter.IAdapter iAdapter,
                                     NoteListItem item, int position) {
                    // Starts the action mode on the long-pressed position; a non-null result means
                    // a new action mode was created.
                    android.support.v7.view.ActionMode actionModeRes =
                            actionMode.onLongClick(((AppCompatActivity)getActivity()), position);
                    if (actionModeRes != null) {
                        // Colours the action-mode bar with the theme's primary colour, falling
                        // back to the drawer primary colour resource.
                        getActivity().findViewById(R.id.action_mode_bar)
                                .setBackgroundColor(com.mikepenz.materialize.util.UIUtils
                                        .getThemeColorFromAttrOrRes(getActivity(), R.attr.colorPrimary, R.color.material_drawer_primary));
                    }
                    // Consumes the long click only when an action mode was started.
                    return actionModeRes != null;
                }
            });

            // Header
            headerAdapter = new StickyHeaderAdapter<>()
                    .setDistinctHeaders(true);
            // The decoration caches header views, so the observer below invalidates them on every
            // data change to avoid showing stale headers.
            final com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration headerDecoration =
                    new com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration(headerAdapter);
            recyclerView.addItemDecoration(headerDecoration);
            headerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    headerDecoration.invalidateHeaders();
                }
            });

            // setFastAdapter returns the header adapter, so the RecyclerView shows fastAdapter's
            // items through it.
            recyclerView.setAdapter(headerAdapter.setFastAdapter(fastAdapter));

            // Actionmode callback, includes the actioncallback
            // and actionmode
            actionCallback = new ActionModeCallback(getContext(), this);
            // Uses the multiple-selection menu and takes its title from getTitle.
            actionMode = new com.mikepenz.fastadapter_extensions.ActionModeHelper(fastAdapter,
                    R.menu.menu_notelist_multiple,
                    actionCallback)
                    .withTitleProvider(this);

            // Undo
            undoHelper = new com.mikepenz.fastadapter_extensions.UndoHelper<>(fastAdapter, this);
            // Turns off item animations, so the adds, moves and removals made below appear at
            // once.
            recyclerView.setItemAnimator(null);

            // Applies an empty view given before the view existed; setEmptyView covers the case
            // where it is given later.
            recyclerView.setEmptyView(emptyView);

            // restore selections
            fastAdapter.withSavedInstanceState(savedInstanceState);
        }
        // Returned even when the list was not set up, in which case later calls to the data
        // methods would fail.
        return view;
    }

    public static NoteListFragment newInstance(int columnCount) {
        NoteListFragment fragment = new NoteListFragment();
        Bundle args = new Bundle();
        // This key must match the one read back in onCreate(Bundle).
        args.putInt("column_count", columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    // Reads the column count from the arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column_count");
        }
    }

    /**
     * Stores the fastAdapter state, including selections, which onCreateView restores through
     * withSavedInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // add the values which need to be saved from the adapter to the bundle
        outState = fastAdapter.saveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    // The host must be an AppCompatActivity
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (! (context instanceof AppCompatActivity)) {
            throw new RuntimeException(context.toString() +
                            " must extends AppCompatActivity");
        }
    }

    /*
    Data management
     */
    public void setNotes(List<NoteEntry> notes) {

        // A null list is treated as empty, which clears the list.
        if (notes == null) {
            notes = new ArrayList<NoteEntry>();
        }
        // Clears Glide's in-memory image cache before the items are replaced.
        Glide.get(getContext())
                .clearMemory();
        itemAdapter.set(notes);
    }

    /**
     * Returns the model at an itemAdapter position, or null when the adapter gives no item there.
     */
    private NoteEntry getNoteAt(int index) {
        NoteListItem noteListItem = itemAdapter.getAdapterItem(index);
        if (noteListItem == null) {
            return null;
        } else {
            return noteListItem.getModel();
        }
    }

    /**
     * A note already in the list is moved to its sorted place; a new note is added at its sorted
     * place by updateNote.
     */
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
            // If the note is not found here, preIndex stays negative and updateNote inserts it
            // at its sorted place.
            preIndex = indexOfNote(note.getId());
        }
        // Example with times [50, 40, 30, 20] and the note at index 2 now at 45: the step is -1,
        // index 1 (40) is passed, index 0 (50) stops the scan, so desIndex is 1 and the result is
        // [50, 45, 40, 20].
        if (preIndex >= 0) {
            NoteEntry preNote = getNoteAt(preIndex);

            int desIndex = preIndex;
            // Preparation
            if (preNote != null) {
                // Find the right position to insert
                boolean moveitemRight = note.getSortTime() > preNote.getSortTime();
                // A newer time moves the note toward index 0 and an older one toward the end,
                // matching the descending order.
                int stepSize = moveitemRight ? -1 : 1;
                // The scan stops at the first neighbour the note must not pass; equal times do not
                // stop it, so the note moves past notes with the same time.
                for (int i = preIndex + stepSize;
                     i < itemAdapter.getAdapterItemCount() && i >= 0;
                     i += stepSize) {
                    NoteEntry observeNote = getNoteAt(i);
                    if (observeNote != null) {
                        if ((moveitemRight
                                ? note.getSortTime() < observeNote.getSortTime()
                                : note.getSortTime() > observeNote.getSortTime())) {
                            break;
                        }
                    }
                    desIndex = i;
                }
            }

            // Keep pos in bound, only for safe solution
            if (desIndex < 0)
                desIndex = 0;
            if (desIndex >= itemAdapter.getAdapterItemCount())
                desIndex = itemAdapter.getAdapterItemCount() - 1;

            // Execute
            itemAdapter.set(preIndex, note);
            if (desIndex != preIndex) {
                itemAdapter.move(preIndex, desIndex);
            }
        } else {
            updateNote(note);
        }
    }

    public void updateNote(NoteEntry note) {
        // Has the note already ?
        int index = indexOfNote(note.getId());
        // For a new note, takes the first position whose note is older; if none is older, desIndex
        // stays at the item count and the note is appended. For example, with [50, 40, 30] a note
        // at 35 goes to index 2.
        if (index == -1) {
            // Insert
            int desIndex = itemAdapter.getAdapterItemCount();
            for (int i = 0; i < itemAdapter.getAdapterItemCount(); i++) {
                NoteEntry insertSpot = getNoteAt(i);
                if (insertSpot != null) {
                    if (note.getSortTime() >  insertSpot.getSortTime()) {
                        desIndex = i;
                        break;
                    }
                }
            }
            // Inserting at the found spot keeps the descending order without re-sorting the whole
            // list.
            itemAdapter.add(desIndex, note);
        } else {
            // An existing note is replaced and moved from its current position.
            insertSorted(index, note);
        }
    }

    /**
     * Does nothing when no note has the given id.
     */
    public void removeNote(String uniqueName) {
        int index = indexOfNote(uniqueName);
        if (index != -1)
            itemAdapter.remove(index);
    }

    public boolean hasNote(String uniqueName) {
        return indexOfNote(uniqueName) != -1;
    }

    /**
     * Get index of the note by its unique name
     * @param uniqueName Unique name of the note
     */
    public int indexOfNote(String uniqueName) {
        // Linear scan over itemAdapter's current items, so the index is a position in that list.
        int i = 0;
        for (NoteListItem noteListItem : itemAdapter.getAdapterItems()) {
            if (noteListItem.getModel().getId().equals(uniqueName))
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
        // An empty query posts nothing here, but the filter run still clears the search and the
        // listener below still posts 2.
        if( !TextUtils.isEmpty(query)){
            // A non-empty query posts 1 (searching); the filter listener below posts 2 when done.
            RxBus.getInstance().post(new IntHolder(
                    TextUtils.isEmpty(query) ? 2 : 1));
        }

        // Makes the next filter pass reload content matches once for this query.
        searchDirty = true;
        // Sticky headers are hidden while a query is active and shown again when it is empty.
        headerAdapter.setHeadersEnabled(TextUtils.isEmpty(query));
        // The query is lowercased both for NoteListItem and for the filter, and filter compares it
        // with lowercased titles.
        NoteListItem.setSearchQuery(query.toLowerCase());
        itemAdapter.filter(query.toLowerCase());
        // Posts 2 whenever a filter pass finishes; the listener is set again on each call.
        itemAdapter.getItemFilter().withItemFilterListener(new com.mikepenz.fastadapter.listeners.ItemFilterListener<NoteListItem>() {
            @Override
            public void onReset() {
                // Do nothing
            }

            @Override
            public void itemsFiltered(CharSequence charSequence, List<NoteListItem> list) {
                RxBus.getInstance().post(new IntHolder(2));
            }
        });
    }

    public void refreshList() {
        // Rebinds every item without changing the list, for example after the static search query
        // changes how items are drawn.
        fastAdapter.notifyAdapterDataSetChanged();
    }



    /*
    Empty view
     */
    public void setEmptyView(View emptyView) {
        // Stored so that onCreateView can apply it if the list does not exist yet.
        this.emptyView = emptyView;
        if (recyclerView != null)
            recyclerView.setEmptyView(emptyView);
    }






    /******************************************/
    //            Interfaces
    // interface required for fast adapter
    @Override
    public boolean filter(NoteListItem noteListItem, CharSequence charSequence) {
        // An empty query matches every note.
        if (TextUtils.isEmpty(charSequence))
            return true;

        // Only the first predicate call after filterNotes runs the query; the flag is then
        // cleared, so the other items reuse matchingIds.
        if (searchDirty) {
            loadContentMatches(charSequence.toString());
        }

        // Titles that start with "untitled-" count as empty, so such notes are found only through
        // their content.
        String name = (
                (noteListItem.getModel().getTitle() != null
                && !noteListItem.getModel().getTitle().startsWith("untitled-"))
                ? noteListItem.getModel().getTitle() : "")
                .toLowerCase();

        // A note matches if its lowercased title contains the query or its database id is among
        // the content matches.
        return name.contains(charSequence.toString()) ||
                matchingIds.contains(noteListItem.getModel().getDbId());
    }

    // Actions from the action mode callback
    @Override
    public boolean onDelete() {
        // Positions are read before the items are deselected, so the undo helper still gets every
        // selected position.
        Set<Integer> selections = fastAdapter.getSelections();
        // an undo selects again what comes back selected
        for (NoteListItem item : fastAdapter.getSelectedItems()) item.withSetSelected(false);
        // The snackbar is shown on the floating menu view, and the deletion is passed on only
        // through commitRemove once the undo window has passed.
        undoHelper.remove(getActivity().findViewById(R.id.floatingmenu),
                getString(R.string.notelist_note_removed_msg),
                getString(R.string.notelist_note_removed_undo),
                Snackbar.LENGTH_LONG, selections);
        // Returning true tells the action-mode callback that the action was handled.
        return true;
    }

    @Override
    public boolean onMove() {
        List<NoteEntry> notesToMove = new ArrayList<>();
        // Only the note models are passed on, in the order the adapter returns the selected items.
        for (NoteListItem noteListItem : fastAdapter.getSelectedItems())
            notesToMove.add(noteListItem.getModel());
        interactionListener.onMoveNotes(notesToMove);
        return true;
    }

    @Override
    public boolean onPack() {
        // Packing needs at least two selected notes; with fewer, a toast is shown and false is
        // returned.
        if (fastAdapter.getSelectedItems().size() < 2) {
            Toaster.showShortRes(getActivity(), R.string.toast_pack_count_error);
            return false;
        } else {
            // Hands over a new list of the selected items rather than the adapter's own
            // collection.
            interactionListener.onPackNotes(new ArrayList<>(fastAdapter.getSelectedItems()));
            return true;
        }
    }

    @Override
    public String getTitle(int numSelected) {
        // Fills the count into the resource format string, for example "3" when three items are
        // selected.
        return String.format(getString(
                R.string.notelist_actionmode_items_selected),
                numSelected);
    }

    /**
     * Pass the notes of the given items, handed over by the undo helper, to interactionListener
     * @param selections Positions of the items
     * @param relatedItems Related items
     */
    @Override
    public void commitRemove(Set<Integer> selections,
                                   ArrayList<com.mikepenz.fastadapter.FastAdapter
                                           .RelativeInfo<NoteListItem>> relatedItems) {
        // Get relatedNotes
        ArrayList<NoteEntry> relatedNotes = new ArrayList<>();
        // Each RelativeInfo holds one removed item, and its model is the note passed on for
        // deletion.
        for (com.mikepenz.fastadapter.FastAdapter
                .RelativeInfo<NoteListItem> relatedItem : relatedItems) {
            relatedNotes.add(relatedItem.item.getModel());
        }
        interactionListener.onDeleteNotes(relatedNotes);
    }

    // SQL
    private void loadContentMatches(String query) {
        // Guard that makes a second call without a new filterNotes do nothing and keeps the
        // previous matches.
        if (!searchDirty)
            return;
        searchDirty = false;

        matchingIds.clear();
        // Selects the meta ids of content rows containing the query; SQLite's LIKE ignores ASCII
        // letter case by default.
        String SQL = "select notemeta_id from notecontent "
                + "where content like ?";
        // The query is passed as a bound argument wrapped in "%" on both sides, so it matches
        // anywhere in the content.
        Cursor cursor = DataSupport.findBySQL(SQL,
                "%" + query + "%");
        // A null or empty cursor leaves matchingIds empty, so only title matches remain.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(cursor.getColumnIndex
                        ("notemeta_id"));
                matchingIds.add(id);
            } while (cursor.moveToNext());
        }
        // Closes the cursor whether or not it had rows.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Callbacks the host implements to receive note opens, selection changes and the delete, move
     * and pack actions.
     */
    public interface OnInteractionListener {
        void onItemSelected(NoteListItem item, com.mikepenz.fastadapter.FastAdapter
                adapter);
        void onDeleteNotes(List<NoteEntry> selectedNotes);
        /**
         * Move notes
         * @param notes notes to move
         */
        void onMoveNotes(List<NoteEntry> notes);
        void onNoteOpened(NoteEntry note);

        /**
         * Receives the selected list items rather than note entries, and only when at least two
         * are selected.
         */
        void onPackNotes(List<NoteListItem> items);
    }
}
