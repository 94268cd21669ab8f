/*
 * Connects a RepoDialogListItem view holder to its layout. The constructor finds the icon as an
 * IconImageView and the name as a TextView and stores both in the holder. unbind nulls them after
 * clearing its own target, so a repeated unbind throws IllegalStateException.
 */
package me.calbevel.easymark.widget.listItems;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.calbevel.easymark.R;
import me.calbevel.easymark.widget.IconImageView;

public class RepoDialogListItem$ViewHolder_ViewBinding implements Unbinder {
  private RepoDialogListItem.ViewHolder target;

  public RepoDialogListItem$ViewHolder_ViewBinding(RepoDialogListItem.ViewHolder target,
      View source) {
    this.target = target;

    target.mRepoIcon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'mRepoIcon'", IconImageView.class);
    target.mRepoName = Utils.findRequiredViewAsType(source, R.id.name, "field 'mRepoName'", TextView.class);
  }

  @Override
  public void unbind() {
    RepoDialogListItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRepoIcon = null;
    target.mRepoName = null;
  }
}
