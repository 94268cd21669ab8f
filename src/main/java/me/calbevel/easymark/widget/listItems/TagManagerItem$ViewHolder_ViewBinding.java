/*
 * Binds and releases the title, delete and edit views of a TagManagerItem.ViewHolder for
 * ButterKnife. Each view is looked up by id with Utils.findRequiredViewAsType, which fails if it
 * is absent or of the wrong type. unbind sets the fields to null.
 */
package me.calbevel.easymark.widget.listItems;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.calbevel.easymark.R;
import me.calbevel.easymark.widget.IconImageView;

public class TagManagerItem$ViewHolder_ViewBinding implements Unbinder {
  private TagManagerItem.ViewHolder target;

  public TagManagerItem$ViewHolder_ViewBinding(TagManagerItem.ViewHolder target, View source) {
    this.target = target;

    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.mDeleteButton = Utils.findRequiredViewAsType(source, R.id.deletebt, "field 'mDeleteButton'", IconImageView.class);
    target.mEditButton = Utils.findRequiredViewAsType(source, R.id.editbt, "field 'mEditButton'", IconImageView.class);
  }

  @Override
  public void unbind() {
    TagManagerItem.ViewHolder target = this.target;
    // Because target is nulled below, calling unbind twice throws here instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitle = null;
    target.mDeleteButton = null;
    target.mEditButton = null;
  }
}
