/*
 * Shows one note as a simple FastAdapter row that holds only its preview text. The item keeps the
 * NoteEntry, writes the raw value of its tag list into the holder's content view on bind, and
 * clears it on unbind.
 */
package me.calbevel.easymark.widget.listItems;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.storage.base.NoteEntry;

/**
 * List item showing the preview text of a note.
 */
public class PackNoteItem extends AbstractItem<PackNoteItem, PackNoteItem.ViewHolder> {

    private NoteEntry note;

    public PackNoteItem(NoteEntry noteEntry) {
        this.note = noteEntry;
    }

    /**
     * Returns the wrapped note so that code holding the row can act on the entry itself.
     */
    public NoteEntry getNote() {
        return note;
    }

    @Override
    public void bindView(PackNoteItem.ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        // Unlike NoteListItem, no placeholder or highlight is applied here, so an empty or null
        // raw value leaves the row blank.
        holder.mContent.setText(note.getTags().rawValue);
    }

    @Override
    public void unbindView(PackNoteItem.ViewHolder holder) {
        super.unbindView(holder);
        holder.mContent.setText(null);
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    @Override
    public int getType() {
        return R.id.fastadapter_note_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.pack_note_item;
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.content)
        TextView mContent;
        View rootView;

        public ViewHolder(View view) {
            super(view);
            this.rootView = view;
            ButterKnife.bind(this, rootView);
        }
    }
}
