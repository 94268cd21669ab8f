/*
 * Represents one repository as a draggable FastAdapter row with a title, a description line and
 * delete and edit buttons. The untyped adapter callbacks cast the holder to ViewHolder and forward
 * to the typed bindView and unbindView. bindView chooses the description by the repository's
 * concrete class: a formatted path for LocalRepository, or a string resource filled from the
 * WebDAV storage for WebDavRepository. Any other repository gets its root dir. The delete button's
 * enabled state comes from one static flag shared by every instance.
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
import me.calbevel.easymark.storage2.WebDavStorage;
import me.calbevel.easymark.storage.repo.LocalRepository;
import me.calbevel.easymark.storage.repo.WebDavRepository;
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.util.DescriptionFormatter;
import me.calbevel.easymark.widget.IconImageView;
import me.calbevel.easymark.widget.IconTextView;

public class RepoEditItem extends AbstractItem implements com.mikepenz.fastadapter_extensions.drag.IDraggable<RepoEditItem, IItem> {

    private Repository repo;
    private String title;
    /**
     * Starts true; isDraggable reports it and only withIsDraggable changes it.
     */
    private boolean draggable = true;
    /**
     * Static, so one setDeleteEnabled call applies to every item, and a row already on screen
     * picks it up the next time it is bound.
     */
    private static boolean deleteEnabled = true;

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

    public RepoEditItem(Repository repo) {
        this.repo = repo;
        this.title = repo.getName();
    }

    public Repository getRepo() {
        return repo;
    }

    public void bindView(ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        holder.mTitle.setText(repo.getName());
        if(repo instanceof LocalRepository)
            holder.mDes.setText(DescriptionFormatter.format(((LocalRepository) repo).getPath()));
        else if (repo instanceof WebDavRepository) {
            WebDavRepository cRepo = (WebDavRepository) repo;
            // Assumes a WebDavRepository's cloud storage is a WebDavStorage; any other class
            // throws ClassCastException here.
            WebDavStorage webDavStorage = (WebDavStorage) cRepo.getCloudStorage();
            String url = webDavStorage.getUrl();
            String dir = cRepo.getPath();
            String userName = webDavStorage.getLabel();
            // userName, url and dir fill the resource's format arguments in that order, with the
            // storage label used as the user name.
            String description = String.format(holder.mDes.getContext().getString(R.string.repo_edit_repo_des_webdav), userName, url, dir);
            holder.mDes.setText(description);
        }
        else
            holder.mDes.setText(repo.getRootDir());
        // Read again on every bind, so a recycled holder never keeps a stale enabled state.
        holder.mDeleteButton.setEnabled(isDeleteEnabled());
    }

    public void unbindView(ViewHolder holder) {
        super.unbindView(holder);
        holder.mTitle.setText(null);
        // Only the two text views are cleared; the delete button's state is set again on the next
        // bind.
        holder.mDes.setText("");
    }

    public ViewHolder newViewHolder(View view) {
        return new ViewHolder(view);
    }

    @Override
    public boolean isDraggable() {
        return draggable;
    }

    @Override
    public RepoEditItem withIsDraggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    private static boolean isDeleteEnabled() {
        return deleteEnabled;
    }

    public static void setDeleteEnabled(boolean enabled) {
        deleteEnabled = enabled;
    }

    @Override
    public int getType() {
        return R.id.fastadapter_repo_edit_item_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.repo_edit_item;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        final View rootView;

        @BindView(R.id.title)
        TextView mTitle;

        @BindView(R.id.des)
        IconTextView mDes;

        @BindView(R.id.deletebt)
        public IconImageView mDeleteButton;

        @BindView(R.id.editbt)
        IconImageView mEditButton;

        public ViewHolder(View view) {
            super(view);
            this.rootView = view;
            // The @BindView fields stay null until this call fills them from the row view.
            ButterKnife.bind(this, rootView);
        }
    }
}
