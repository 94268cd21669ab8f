/*
 * Fills NotesActivity's seven view fields from a root view and clears them again in unbind. It
 * registers no click listeners, so unbind has only fields to null.
 */
package me.calbevel.easymark.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import me.calbevel.easymark.R;
import me.calbevel.easymark.widget.refreshLayout.SwipeRefreshLayout;

public class NotesActivity_ViewBinding implements Unbinder {
  private NotesActivity target;

  public NotesActivity_ViewBinding(NotesActivity target, View source) {
    this.target = target;

    // Each lookup is required: a view missing from the layout, or of the wrong type, makes the
    // ButterKnife helper throw instead of leaving the field null.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.apptoolbar, "field 'mToolbar'", Toolbar.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    // The sync progress bar is bound as a plain View with no cast, so any view type with that id
    // is accepted.
    target.mSyncProgressBar = Utils.findRequiredView(source, R.id.syncprogressbar, "field 'mSyncProgressBar'");
    target.mFloatingActionMenu = Utils.findRequiredViewAsType(source, R.id.floatingmenu, "field 'mFloatingActionMenu'", FloatingActionMenu.class);
    target.mCameraButton = Utils.findRequiredViewAsType(source, R.id.create_caemra, "field 'mCameraButton'", FloatingActionButton.class);
    target.mAttachmentButton = Utils.findRequiredViewAsType(source, R.id.create_attachment, "field 'mAttachmentButton'", FloatingActionButton.class);
    target.mTimeMemoryButton = Utils.findRequiredViewAsType(source, R.id.create_time_memory, "field 'mTimeMemoryButton'", FloatingActionButton.class);
  }

  @Override
  public void unbind() {
    NotesActivity target = this.target;
    // Clearing target first makes a repeated unbind fail right away.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mSwipeRefreshLayout = null;
    target.mSyncProgressBar = null;
    target.mFloatingActionMenu = null;
    target.mCameraButton = null;
    target.mAttachmentButton = null;
    target.mTimeMemoryButton = null;
  }
}
