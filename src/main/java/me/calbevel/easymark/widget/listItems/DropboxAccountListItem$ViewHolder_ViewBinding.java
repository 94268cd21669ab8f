/*
 * Connects a DropboxAccountListItem view holder to its layout. The constructor finds the login
 * TextView by id and stores it in the holder. unbind releases that reference and can run only
 * once; a repeated call throws.
 */
package me.calbevel.easymark.widget.listItems;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.calbevel.easymark.R;

public class DropboxAccountListItem$ViewHolder_ViewBinding implements Unbinder {
  private DropboxAccountListItem.ViewHolder target;

  public DropboxAccountListItem$ViewHolder_ViewBinding(DropboxAccountListItem.ViewHolder target,
      View source) {
    this.target = target;

    target.mUserLogin = Utils.findRequiredViewAsType(source, R.id.userlogin, "field 'mUserLogin'", TextView.class);
  }

  @Override
  public void unbind() {
    DropboxAccountListItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUserLogin = null;
  }
}
