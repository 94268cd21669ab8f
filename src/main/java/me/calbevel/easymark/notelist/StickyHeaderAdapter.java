package me.calbevel.easymark.notelist;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mikepenz.fastadapter.i1;

import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.widget.listItems.NoteListItem;

/**
 * Wraps another adapter, forwards list calls to it, and adds month headers for NoteListItem rows.
 */
public class StickyHeaderAdapter<Item extends i1> extends RecyclerView.o_2<RecyclerView.i1i> implements com.timehop.stickyheadersrecyclerview.oo_2<RecyclerView.i1i> 
{
    /**
     * Month key seen at position 0. It is written only when position 0 is queried.
     */
    private long lastHeaderValue = -1;
    private boolean distinctHeaders = false;
    private boolean headersEnabled = true;
    private com.mikepenz.fastadapter.oo_2<Item> wrappedAdapter;

    /**
     * Returns the raw type so calls can be chained.
     */
    public StickyHeaderAdapter setDistinctHeaders(boolean distinctHeaders) {
        this.distinctHeaders = distinctHeaders;
        return this;
    }

    public void setHeadersEnabled(boolean headersEnabled)
    {
        this.headersEnabled = headersEnabled;
    }

    /**
     * Returns the item's monthKey, or -1 when the refresh flag is off, headers are disabled, or
     * the item is not a NoteListItem. With distinct headers, keys equal to position 0's key also
     * give -1: months [5, 5, 6] give -1, -1, 6, and without distinct headers they give 5, 5, 6. A
     * monthKey of -1 looks the same as no header.
     */
    @Override
    public long ʽ(int position) {
        
        if (AppPreferences.isRefreshNeeded() && headersEnabled) {
            final Item baseItem = getItem(position);
            if (baseItem instanceof NoteListItem) {

                NoteListItem item = (NoteListItem) baseItem;
                if (position == 0) {
                    lastHeaderValue = item.monthKey;
                }

                // Relies on position 0 being asked before later positions. Otherwise
                // lastHeaderValue still holds a key from an earlier pass.
                if (distinctHeaders) {
                    
                    if (item.monthKey != lastHeaderValue) {
                        return item.monthKey;
                    }
                } else {
                    return item.monthKey;
                }
            }
        }
        
        return -1;
    }

    @Override
    public RecyclerView.i1i ʻ(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_note_header, parent, false);
        return new RecyclerView.i1i(view) {
        };
    }

    @Override
    public void a_(RecyclerView.i1i holder, int position) {
        // The cast assumes the view inflated from fragment_note_header is a TextView. A null
        // monthTitle leaves whatever text the view already shows.
        TextView textView = (TextView) holder.ʻ;

        final Item baseItem = getItem(position);
        if (baseItem instanceof NoteListItem) {

            NoteListItem item = (NoteListItem) baseItem;
            if (item.monthTitle != null)
                textView.setText(String.valueOf(item.monthTitle));

        }
    }

    // ============================================================================================
    // DELEGATES
    // ============================================================================================

    public StickyHeaderAdapter<Item> setFastAdapter(com.mikepenz.fastadapter.oo_2 fastAdapter) {
        this.wrappedAdapter = fastAdapter;
        return this;
    }

    /**
     * The observer goes to both this adapter and the wrapped one. The null check lets this run
     * before setFastAdapter.
     */
    @Override
    public void ʻ(RecyclerView.o0_2 observer) {
        super.ʻ(observer);
        if (wrappedAdapter != null)
            wrappedAdapter.ʻ(observer);
    }

    @Override
    public void ʼ(RecyclerView.o0_2 observer) {
        super.ʼ(observer);
        if (wrappedAdapter != null)
            wrappedAdapter.ʼ(observer);
    }

    /**
     * From here on wrappedAdapter is used without a null check, so setFastAdapter must be called
     * before the list uses this adapter, or a NullPointerException follows.
     */
    @Override
    public int ʼ(int position) {
        return wrappedAdapter.ʼ(position);
    }

    @Override
    public long ʻ(int i) {
        return wrappedAdapter.ʻ(i);
    }

    public Item getItem(int position) {
        return wrappedAdapter.ˆ(position);
    }

    @Override
    public int ʻ() {
        return wrappedAdapter.ʻ();
    }

    @Override
    public RecyclerView.i1i ʼ(ViewGroup parent, int viewType) {
        return wrappedAdapter.ʼ(parent, viewType);
    }

    @Override
    public void ʻ(RecyclerView.i1i holder, int position) {
        wrappedAdapter.ʻ(holder, position);
    }

    @Override
    public void ʻ(RecyclerView.i1i holder, int position, List payloads) {
        wrappedAdapter.ʻ(holder, position, payloads);
    }

    @Override
    public void ʼ(boolean hasStableIds) {
        wrappedAdapter.ʼ(hasStableIds);
    }

    @Override
    public void ʻ(RecyclerView.i1i holder) {
        wrappedAdapter.ʻ(holder);
    }

    @Override
    public boolean ʼ(RecyclerView.i1i holder) {
        return wrappedAdapter.ʼ(holder);
    }

    @Override
    public void ʾ(RecyclerView.i1i holder) {
        wrappedAdapter.ʾ(holder);
    }

    @Override
    public void ʽ(RecyclerView.i1i holder) {
        wrappedAdapter.ʽ(holder);
    }

    @Override
    public void ʻ(RecyclerView recyclerView) {
        wrappedAdapter.ʻ(recyclerView);
    }

    @Override
    public void ʼ(RecyclerView recyclerView) {
        wrappedAdapter.ʼ(recyclerView);
    }
}
