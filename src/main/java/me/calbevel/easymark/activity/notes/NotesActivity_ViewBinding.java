/*
 * Binds NotesActivity's annotated fields to views in its layout and sends floating button clicks
 * to onFloatingButtonClick, in Butter Knife's binding pattern. The constructor fills the fields
 * from source, and unbind empties them and removes the click listener; unbind may run only once.
 */
package me.calbevel.easymark.activity.notes;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.calbevel.easymark.R;
import me.calbevel.easymark.widget.refreshLayout.SwipeRefreshLayout;

public class NotesActivity_ViewBinding implements Unbinder {
  private NotesActivity target;

  /**
   * Kept so unbind can remove the click listener.
   */
  private View floatingActionButtonView;

  public NotesActivity_ViewBinding(final NotesActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws IllegalStateException naming the field when the ID is absent or
    // the view has the wrong type.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.apptoolbar, "field 'mToolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.floatingActionButton, "field 'mFloatingActionButton' and method 'onFloatingButtonClick'");
    target.mFloatingActionButton = Utils.castView(view, R.id.floatingActionButton, "field 'mFloatingActionButton'", FloatingActionButton.class);
    floatingActionButtonView = view;
    // DebouncingOnClickListener ignores clicks that arrive before the previous one is processed,
    // so a quick double tap calls onFloatingButtonClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onFloatingButtonClick();
      }
    });
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mRefreshMsg = Utils.findRequiredViewAsType(source, R.id.tv_refreshmsg, "field 'mRefreshMsg'", TextView.class);
    target.mEmptyMsg = Utils.findRequiredViewAsType(source, R.id.tv_emptymsg, "field 'mEmptyMsg'", TextView.class);
    target.mPullDownRefreshMsg = Utils.findRequiredViewAsType(source, R.id.tv_pulldown_refresh, "field 'mPullDownRefreshMsg'", TextView.class);
  }

  @Override
  public void unbind() {
    NotesActivity target = this.target;
    // A second unbind throws, because the first sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mFloatingActionButton = null;
    target.mSwipeRefreshLayout = null;
    target.mRefreshMsg = null;
    target.mEmptyMsg = null;
    target.mPullDownRefreshMsg = null;

    floatingActionButtonView.setOnClickListener(null);
    floatingActionButtonView = null;
  }
}
