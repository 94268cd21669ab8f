/*
 * Shows a note as a list row that adds a metadata panel when the note's meta has type "Chronicle".
 * getViewHolder delegates to createHolder, which builds a ChronicleViewHolder that looks up the
 * MetaLayout with id meta. onBindExtra then fills that layout from the note's meta and makes it
 * and the inherited shadow view visible. It hides the weather part when the weather reads
 * "Unknown" and passes false to setEnable.
 */
package me.calbevel.easymark.widget.listItems;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import me.calbevel.easymark.R;
import me.calbevel.easymark.storage.base.NoteEntry;
import me.calbevel.easymark.widget.editor.MetaLayout;

public class ChronicleNoteListItem extends NoteListItem {

    @Override
    public NoteListItem.ViewHolder getViewHolder(View view) {
        return createHolder(view);
    }

    public ChronicleNoteListItem(NoteEntry note) {
        super(note);
    }

    @Override
    protected void onBindExtra(NoteListItem.ViewHolder holder) {
        // A holder of any other class is left untouched, which keeps the cast below from failing.
        if(!(holder instanceof ChronicleViewHolder))
            return;
        ChronicleViewHolder vh = (ChronicleViewHolder) holder;
        // A missing meta, or a type other than "Chronicle" (case ignored), returns early without
        // changing the meta view's visibility.
        if(getModel().getMeta() == null
                || !getModel().getMeta().getType().equalsIgnoreCase("Chronicle"))
            return;
        vh.meta.setData(getModel().getMeta());
        // Both views are switched on together, and only when the panel is not already visible.
        if(vh.meta.getVisibility() != View.VISIBLE) {
            vh.meta.setVisibility(View.VISIBLE);
            vh.mInfoLayoutShadow.setVisibility(View.VISIBLE);
        }
        vh.meta.setWeatherVisible(!"Unknown".equalsIgnoreCase(getModel().getMeta().getWeather()));
        vh.meta.setEnable(false);
    }

    public NoteListItem.ViewHolder createHolder(View view) {
        return new ChronicleViewHolder(view);
    }

    @Override
    public int getType() {
        return R.id.fastadapter_note_item_chronicle_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.fragment_note_item_chronicle;
    }

    protected static class ChronicleViewHolder extends NoteListItem.ViewHolder {

        MetaLayout meta;

        public ChronicleViewHolder(View root) {
            super(root);
            // The view with id meta must be a MetaLayout, or this cast throws when the holder is
            // created.
            meta = (MetaLayout) root.findViewById(R.id.meta);
        }
    }
}
