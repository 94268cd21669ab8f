/*
 * Represents a tag as a draggable row showing its name, with delete and edit buttons. The
 * constructor keeps the result of tag.clone(), while setTag stores its argument as given. bindView
 * writes the tag's name into the title, and unbindView clears it. equals compares items by their
 * tags, so two items wrapping equal tags are equal.
 */
package me.calbevel.easymark.widget.listItems;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mikepenz.fastadapter.items.AbstractItem;
import com.mikepenz.fastadapter.IItem;

import java.util.List;

import me.calbevel.easymark.R;
import me.calbevel.easymark.about.TagHelper.Tag;
import me.calbevel.easymark.widget.IconImageView;

public class TagManagerItem extends AbstractItem implements com.mikepenz.fastadapter_extensions.drag.IDraggable<TagManagerItem, IItem> {

    private Tag tag;
    private boolean draggable = true;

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

    public void setTag(Tag tag) {
        this.tag = tag;
    }

    public Tag getTag() {
        return tag;
    }

    public TagManagerItem(Tag tag) {
        // Stores the object returned by clone(), cast to Tag, instead of the argument itself.
        this.tag = (Tag) tag.clone();
    }

    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        // The name is read from the tag at bind time, so a tag replaced with setTag shows on the
        // next bind.
        holder.mTitle.setText(tag.getName());
    }

    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        // Cleared so a recycled row shows no stale name.
        holder.mTitle.setText(null);
    }

    public ViewHolder newViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public boolean isDraggable() {
        return draggable;
    }

    @Override
    public TagManagerItem withIsDraggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // Two TagManagerItems are equal when their tags are equal by Tag.equals. Any other object
        // falls back to AbstractItem's equals.
        if(obj != null && obj instanceof TagManagerItem)
            return ((TagManagerItem) obj).getTag().equals(tag);
        return super.equals(obj);
    }

    @Override
    public int getType() {
        return R.id.fastadapter_tagmangaer_list_item_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.tagmanager_listitem;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        final View rootView;

        @BindView(R.id.title)
        TextView mTitle;

        /**
         * Public, unlike the other fields, so the button can be reached from outside this package.
         */
        @BindView(R.id.deletebt)
        public IconImageView mDeleteButton;

        @BindView(R.id.editbt)
        IconImageView mEditButton;

        public ViewHolder(View view) {
            super(view);
            this.rootView = view;
            // Fills the @BindView fields; they are null until this runs.
            ButterKnife.bind(this, rootView);
        }
    }
}
