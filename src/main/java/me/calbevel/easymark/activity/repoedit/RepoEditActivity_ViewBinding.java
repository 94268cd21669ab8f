/*
 * Fills in the activity's toolbar and list fields from a source view and clears them again on
 * unbind. The constructor looks each view up by id and type and fails if one is missing; unbind
 * nulls the target first, so a second call throws.
 */
package me.calbevel.easymark.activity.repoedit;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.calbevel.easymark.R;

public class RepoEditActivity_ViewBinding implements Unbinder {
  private RepoEditActivity target;

  public RepoEditActivity_ViewBinding(RepoEditActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.apptoolbar, "field 'mToolbar'", Toolbar.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    RepoEditActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mRecyclerView = null;
  }
}
