/*
 * Binds and releases the four views of a RepoEditItem.ViewHolder for ButterKnife. The constructor
 * finds each view by id in source with Utils.findRequiredViewAsType, which fails when the view is
 * absent or of another type, and stores it in the matching holder field. unbind sets those fields
 * and the stored target to null.
 */
package me.calbevel.easymark.widget.listItems;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.calbevel.easymark.R;
import me.calbevel.easymark.widget.IconImageView;
import me.calbevel.easymark.widget.IconTextView;

public class RepoEditItem$ViewHolder_ViewBinding implements Unbinder {
  private RepoEditItem.ViewHolder target;

  public RepoEditItem$ViewHolder_ViewBinding(RepoEditItem.ViewHolder target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mDes = Utils.findRequiredViewAsType(source, R.id.des, "field 'mDes'", IconTextView.class);
    target.mDeleteButton = Utils.findRequiredViewAsType(source, R.id.deletebt, "field 'mDeleteButton'", IconImageView.class);
    target.mEditButton = Utils.findRequiredViewAsType(source, R.id.editbt, "field 'mEditButton'", IconImageView.class);
  }

  @Override
  public void unbind() {
    RepoEditItem.ViewHolder target = this.target;
    // A second unbind call finds target already null and throws, so each binding can be released
    // exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mDes = null;
    target.mDeleteButton = null;
    target.mEditButton = null;
  }
}
