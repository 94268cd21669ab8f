/*
 * Presents a Repository as a row in a dialog list. bind shows the repository's icon and name,
 * unbind clears both, and getRepo hands the repository back to whoever handles the row. In
 * detailed mode, binding also sets the item's selected state from whether the repository is
 * locked.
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
import me.calbevel.easymark.repository.Repository;
import me.calbevel.easymark.widget.IconImageView;

/**
 * Repository item shown in a dialog list.
 */
public class RepoDialogListItem extends AbstractItem<RepoDialogListItem, RepoDialogListItem.ViewHolder> {

    private Repository repo;
    /**
     * Stays false unless the two-argument constructor sets it; while false, bind leaves the
     * selection state untouched.
     */
    private boolean detailed = false;

    public RepoDialogListItem(Repository repo) {
        this.repo = repo;
    }

    public RepoDialogListItem(Repository repo, boolean detailed) {
        this.repo = repo;
        this.detailed = detailed;
    }

    @Override
    public void bindView(RepoDialogListItem.ViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        holder.mRepoIcon.setIcon(repo.getIcon());
        holder.mRepoName.setText(repo.getName());
        if (detailed) {
            // Runs on every bind, so each time the row appears a locked repository is shown as
            // selected and an unlocked one is deselected, overriding any earlier selection of this
            // item.
            withSetSelected(repo.isLocked());
        }
    }

    @Override
    public void unbindView(RepoDialogListItem.ViewHolder holder) {
        super.unbindView(holder);
        holder.mRepoIcon.setImageDrawable(null);
        holder.mRepoName.setText(null);
    }

    @Override
    public ViewHolder getViewHolder(View v) {
        return new ViewHolder(v);
    }

    public Repository getRepo() {
        return repo;
    }

    @Override
    public int getType() {
        return R.id.fastadapter_repo_diablog_list_item_id;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.repo_dialog_list_item;
    }

    protected static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.icon)
        IconImageView mRepoIcon;
        @BindView(R.id.name)
        TextView mRepoName;
        View rootView;

        public ViewHolder(View view) {
            super(view);
            this.rootView = view;
            ButterKnife.bind(this, rootView);
        }
    }
}
