/*
 * Binds and releases the user-name and URL text views of a WebDAVAccountListItem.ViewHolder for
 * ButterKnife. Views are found by id with Utils.findRequiredViewAsType, which fails if either is
 * absent or not a TextView. unbind sets both to null.
 */
package me.calbevel.easymark.widget.listItems;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.calbevel.easymark.R;

public class WebDAVAccountListItem$ViewHolder_ViewBinding implements Unbinder {
  private WebDAVAccountListItem.ViewHolder target;

  public WebDAVAccountListItem$ViewHolder_ViewBinding(WebDAVAccountListItem.ViewHolder target,
      View source) {
    this.target = target;

    target.mUserName = Utils.findRequiredViewAsType(source, R.id.tv_username, "field 'mUserName'", TextView.class);
    target.mUrl = Utils.findRequiredViewAsType(source, R.id.tv_url, "field 'mUrl'", TextView.class);
  }

  @Override
  public void unbind() {
    WebDAVAccountListItem.ViewHolder target = this.target;
    // Once target is nulled below, any further unbind call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUserName = null;
    target.mUrl = null;
  }
}
