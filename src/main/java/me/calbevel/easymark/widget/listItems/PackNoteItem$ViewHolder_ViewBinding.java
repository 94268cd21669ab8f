/*
 * Connects a PackNoteItem view holder to its layout by finding the content TextView by id. It
 * releases that view in unbind, which may run only once and throws on a repeated call.
 */
package me.calbevel.easymark.widget.listItems;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.calbevel.easymark.R;

public class PackNoteItem$ViewHolder_ViewBinding implements Unbinder {
  private PackNoteItem.ViewHolder target;

  public PackNoteItem$ViewHolder_ViewBinding(PackNoteItem.ViewHolder target, View source) {
    this.target = target;

    target.mContent = Utils.findRequiredViewAsType(source, R.id.content, "field 'mContent'", TextView.class);
  }

  @Override
  public void unbind() {
    PackNoteItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContent = null;
  }
}
