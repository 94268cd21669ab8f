/*
 * Adapts one FileItem to a FastAdapter row. bindView picks the icon from the shared
 * ItemStateProvider by back, directory or extension, shows the name and, in selection mode, a
 * checkbox that mirrors the provider's selection. CheckClickEvent attaches to that checkbox and
 * writes toggles back to the provider, so selection state lives in the provider rather than in the
 * rows.
 */
package me.calbevel.filechooser;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FileListItem extends com.mikepenz.fastadapter.items.AbstractItem<FileListItem, FileListItem.ItemViewHolder> {

    private FileItem item;
    private ItemStateProvider provider;

    public FileListItem(FileItem item, ItemStateProvider provider) {
        super();
        this.item = item;
        this.provider = provider;
    }

    @Override
    public void bindView(ItemViewHolder viewHolder, List<Object> payloads) {
        super.bindView(viewHolder, payloads);
        // Without a provider, rows show no icon and no checkbox.
        if (provider != null) {
            if (item.isBack()) {
                viewHolder.icon.setImageDrawable(provider.getBackIcon());
            } else if (item.isDirectory()) {
                viewHolder.icon.setImageDrawable(provider.getFolderIcon());
            } else {
                viewHolder.icon.setImageDrawable(provider.getFileIcon(item.getExtension()));
            }
        } else {
            viewHolder.icon.setImageDrawable(null);
        }
        if (provider != null && provider.isSelectionMode()) {
            // The back entry and, unless allowed, directories can't be selected
            if (item instanceof BackItem || (!provider.isDirectorySelectable() && item.isDirectory())) {
                // INVISIBLE keeps the checkbox's space so unselectable rows line up with
                // selectable ones. Outside selection mode, GONE removes that space.
                if (viewHolder.checkBox.getVisibility() != View.INVISIBLE) {
                    viewHolder.checkBox.setVisibility(View.INVISIBLE);
                }
            } else {
                if (viewHolder.checkBox.getVisibility() != View.VISIBLE) {
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                }
            }
            // Read from the provider on each bind because a recycled holder still carries the
            // previous row's state.
            viewHolder.checkBox.setChecked(provider.isSelected(item.getPath()));
        } else {
            if (viewHolder.checkBox.getVisibility() != View.GONE) {
                viewHolder.checkBox.setVisibility(View.GONE);
            }
        }
        viewHolder.name.setText(item.getDisplayName());
    }

    @Override
    public void unbindView(ItemViewHolder viewHolder) {
        // Clears icon and text so a recycled holder shows nothing stale before its next bind.
        super.unbindView(viewHolder);
        viewHolder.icon.setImageDrawable(null);
        viewHolder.name.setText(null);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.file_chooser_item;
    }

    @Override
    public int getType() {
        // Identifies this row kind to FastAdapter as its view type.
        return R.id.file_chooser_item_id;
    }

    @Override
    public ItemViewHolder getViewHolder(View v) {
        return new ItemViewHolder(v);
    }

    public FileItem getItem() {
        return item;
    }

    protected static class ItemViewHolder extends RecyclerView.ViewHolder {

        View view;
        ImageView icon;
        TextView name;
        CheckBox checkBox;

        public ItemViewHolder(View view) {
            super(view);
            this.view = view;
            this.icon = (ImageView) view.findViewById(R.id.file_chooser_item_icon);
            this.name = (TextView) view.findViewById(R.id.file_chooser_item_name);
            this.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
        }
    }

    public static class CheckClickEvent extends com.mikepenz.fastadapter.listeners.ClickEventHook<FileListItem> {

        @Override
        public List<View> onBindMany(RecyclerView.ViewHolder viewHolder) {
            if (viewHolder instanceof ItemViewHolder) {
                // Only the checkbox of an ItemViewHolder gets this hook; other holders fall back
                // to the default binding.
                return java.util.Collections.<View>singletonList(((ItemViewHolder) viewHolder).checkBox);
            }
            return super.onBindMany(viewHolder);
        }

        @Override
        public void onClick(View v, int position, com.mikepenz.fastadapter.FastAdapter<FileListItem> fastAdapter, FileListItem item) {
            String path = item.getItem().getPath();
            // Toggles from the provider's recorded state rather than the widget, so the provider
            // stays the single source of selection.
            boolean currentCheckState = item.provider.isSelected(path);
            item.provider.setSelected(path, !currentCheckState);
        }
    }
}
