/*
 * Wraps a FastAdapter so that a RecyclerView using sticky headers can show month headers above
 * note rows. Every RecyclerView.Adapter call, observer registration included, is forwarded to the
 * wrapped adapter, while getHeaderId and the two header methods read monthKey and monthTitle from
 * NoteListItem rows. setFastAdapter must run before the adapter is used, because the delegating
 * methods dereference wrappedAdapter without a null check; only observer registration tolerates
 * its absence. Header ids depend on two flags set through setters and on lastHeaderValue, which
 * getHeaderId updates as it is called.
 */
package me.calbevel.easymark.notelist;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mikepenz.fastadapter.IItem;

import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.settings.AppPreferences;
import me.calbevel.easymark.widget.listItems.NoteListItem;

public class StickyHeaderAdapter<Item extends IItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> 
{
    /**
     * Holds the month key of the item at position 0, recorded when getHeaderId is asked for that
     * position, and stays -1 until then. It is compared against only when distinctHeaders is set.
     */
    private long lastHeaderValue = -1;
    /**
     * When true, rows that share position 0's month key get no header; getHeaderId shows how.
     */
    private boolean distinctHeaders = false;
    private boolean headersEnabled = true;
    private com.mikepenz.fastadapter.FastAdapter<Item> wrappedAdapter;

    public StickyHeaderAdapter setDistinctHeaders(boolean distinctHeaders) {
        this.distinctHeaders = distinctHeaders;
        return this;
    }

    public void setHeadersEnabled(boolean headersEnabled)
    {
        this.headersEnabled = headersEnabled;
    }

    /**
     * Returns -1 (no header) unless AppPreferences.isRefreshNeeded() is true, headers are enabled
     * and the row is a NoteListItem. Example with month keys 7, 7, 8 at positions 0 to 2: normally
     * it returns 7, 7, 8, so rows 0 and 1 share one header. With distinctHeaders, asking for
     * position 0 stores 7, so positions 0 and 1 return -1 and position 2 returns 8.
     */
    @Override
    public long getHeaderId(int position) {
        
        if (AppPreferences.isRefreshNeeded() && headersEnabled) {
            final Item baseItem = getItem(position);
            if (baseItem instanceof NoteListItem) {

                NoteListItem item = (NoteListItem) baseItem;
                if (position == 0) {
                    lastHeaderValue = item.monthKey;
                }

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
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_note_header, parent, false);
        // ViewHolder is abstract, so an empty anonymous subclass is needed to hold the inflated
        // header view.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast requires the root of fragment_note_header to be a TextView. When monthTitle is
        // null the text is left unchanged, so a recycled header keeps its previous title.
        TextView textView = (TextView) holder.itemView;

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

    public StickyHeaderAdapter<Item> setFastAdapter(com.mikepenz.fastadapter.FastAdapter fastAdapter) {
        this.wrappedAdapter = fastAdapter;
        return this;
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Registering the observer on both this adapter and the wrapped one lets change
        // notifications issued by the FastAdapter reach this RecyclerView's observers too.
        super.registerAdapterDataObserver(observer);
        if (wrappedAdapter != null)
            wrappedAdapter.registerAdapterDataObserver(observer);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.unregisterAdapterDataObserver(observer);
        if (wrappedAdapter != null)
            wrappedAdapter.unregisterAdapterDataObserver(observer);
    }

    @Override
    public int getItemViewType(int position) {
        return wrappedAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int i) {
        return wrappedAdapter.getItemId(i);
    }

    public Item getItem(int position) {
        return wrappedAdapter.getItem(position);
    }

    @Override
    public int getItemCount() {
        return wrappedAdapter.getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        wrappedAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        wrappedAdapter.onBindViewHolder(holder, position, payloads);
    }

    /**
     * The flag is passed only to the wrapped adapter, which also supplies the ids through
     * getItemId.
     */
    @Override
    public void setHasStableIds(boolean hasStableIds) {
        wrappedAdapter.setHasStableIds(hasStableIds);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        wrappedAdapter.onViewRecycled(holder);
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return wrappedAdapter.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        wrappedAdapter.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        wrappedAdapter.onViewAttachedToWindow(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        wrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }
}
