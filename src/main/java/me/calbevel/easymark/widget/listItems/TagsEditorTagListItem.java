/*
 * Shows a tag in the tags editor as a row with its name and a check box that mirrors the item's
 * FastAdapter selection. bindView sets the name and checks the box exactly when isSelected() is
 * true. TagCheckBoxClickHook attaches to the check box of each ViewHolder. On a click it toggles
 * the selection at that position through the adapter's SelectExtension. Selection state therefore
 * lives in the adapter, and the box only reflects it at bind time.
 */
package me.calbevel.easymark.widget.listItems;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.select.SelectExtension;

import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.TagHelper.Tag;

public class TagsEditorTagListItem extends AbstractItem {

    private Tag tag;

    // Adapter callbacks forwarded to the typed implementations below
    @Override
    public RecyclerView.ViewHolder getViewHolder(View view) {
        return newViewHolder(view);
    }

    @Override
    public void unbindView(RecyclerView.ViewHolder holder) {
        unbindView((ViewHolder) holder);
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder, List payloads) {
        bindView((ViewHolder) holder, payloads);
    }

    public Tag getTag() {
        return tag;
    }

    public TagsEditorTagListItem(Tag tag) {
        // The tag is stored as given, so changes to that object show on the next bind.
        this.tag = tag;
    }

    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        holder.mTagName.setText(tag.getName());
        // The check state is taken from isSelected() on every bind. The box therefore follows that value,
        // not whatever state a recycled view kept.
        holder.mCheckBox.setChecked(isSelected());
    }

    public void unbindView(ViewHolder holder) {
        // Nothing is cleared; the next bind overwrites both the name and the check state.
        super.unbindView(holder);
    }

    @Override
    public int getType() {
        return R.id.fastadapter_tagseditor_list_item;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.tagseditor_taglist_item;
    }

    public ViewHolder newViewHolder(View view) {
        return new ViewHolder(view);
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {

        View rootView;

        @BindView(R.id.tag_name)
        TextView mTagName;

        @BindView(R.id.tag_checkbox)
        AppCompatCheckBox mCheckBox;

        public ViewHolder(View view) {
            super(view);
            this.rootView = view;
            // The qualified this is the holder under construction, the same object as plain this.
            ButterKnife.bind(TagsEditorTagListItem.ViewHolder.this, rootView);
        }
    }

    // Toggles the item's selection when its check box is clicked
    public static class TagCheckBoxClickHook extends com.mikepenz.fastadapter.listeners.ClickEventHook<TagsEditorTagListItem> {

        @Override
        public View onBind(RecyclerView.ViewHolder viewHolder) {
            // Returning null for any other holder type leaves that row without a click view for
            // this hook.
            if(viewHolder instanceof ViewHolder)
                return ((ViewHolder) viewHolder).mCheckBox;
            return null;
        }

        @Override
        public void onClick(View view, int position,
                                    com.mikepenz.fastadapter.FastAdapter<TagsEditorTagListItem> fastAdapter,
                                    TagsEditorTagListItem item) {
            // If the adapter has no SelectExtension, the click changes no selection.
            SelectExtension selExt = fastAdapter.getExtension(SelectExtension.class);
            if(selExt != null)
                selExt.toggleSelection(position);
        }

    }

}
