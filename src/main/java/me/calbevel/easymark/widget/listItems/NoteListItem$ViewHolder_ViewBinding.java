/*
 * Connects a NoteListItem view holder to the note card layout. The constructor looks up nine views
 * by id and stores each in the holder: six are cast to TextView, ImageView or LinearLayout, and
 * three are kept as plain Views. A missing id makes the lookup throw, so the layout must contain
 * all nine. unbind holds the holder in a local, clears its own target so a second call throws, and
 * then nulls every view field.
 */
package me.calbevel.easymark.widget.listItems;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.calbevel.easymark.R;

public class NoteListItem$ViewHolder_ViewBinding implements Unbinder {
  private NoteListItem.ViewHolder target;

  public NoteListItem$ViewHolder_ViewBinding(NoteListItem.ViewHolder target, View source) {
    this.target = target;

    target.mTitleView = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TextView.class);
    target.mDateView = Utils.findRequiredViewAsType(source, R.id.modifydate, "field 'mDateView'", TextView.class);
    target.mRepoView = Utils.findRequiredViewAsType(source, R.id.repo, "field 'mRepoView'", TextView.class);
    target.mContentView = Utils.findRequiredViewAsType(source, R.id.content, "field 'mContentView'", TextView.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.imageview, "field 'mImageView'", ImageView.class);
    target.mCardBGView = Utils.findRequiredViewAsType(source, R.id.card_bg, "field 'mCardBGView'", LinearLayout.class);
    // The status and info views are only shown and hidden, so they are found as plain Views
    // without a type cast.
    target.mUploadStatus = Utils.findRequiredView(source, R.id.upload_status, "field 'mUploadStatus'");
    target.mInfoLayout = Utils.findRequiredView(source, R.id.info_layout, "field 'mInfoLayout'");
    target.mInfoLayoutShadow = Utils.findRequiredView(source, R.id.info_layout_upshadow, "field 'mInfoLayoutShadow'");
  }

  @Override
  public void unbind() {
    NoteListItem.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTitleView = null;
    target.mDateView = null;
    target.mRepoView = null;
    target.mContentView = null;
    target.mImageView = null;
    target.mCardBGView = null;
    target.mUploadStatus = null;
    target.mInfoLayout = null;
    target.mInfoLayoutShadow = null;
  }
}
