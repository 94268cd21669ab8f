/*
 * Binds the editor screen's views into ten EditActivity fields (toolbar, app bar, editor layout,
 * markdown toolbar, undo/redo layout and buttons, search bar, box and count). It also wires six
 * debouncing click handlers for undo, redo and search next, previous, clear and close. The undo
 * and redo buttons are both stored in target fields and given listeners. unbind nulls all ten
 * fields, then detaches the listeners; it works once and throws on a second call.
 */
package me.calbevel.easymark.activity;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.calbevel.easymark.R;

public class EditActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind, which makes a second unbind fail.
   */
  private EditActivity target;

  private View undoView;

  private View redoView;

  private View searchNextView;

  private View searchPreView;

  private View searchClearView;

  private View searchCloseView;

  public EditActivity_ViewBinding(final EditActivity target, View source) {
    this.target = target;

    View view;
    // Typed lookups cast the found view to the given class; a missing view or a wrong type fails
    // with an error that includes the quoted description.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mEditorLayout = Utils.findRequiredViewAsType(source, R.id.md_layout, "field 'mEditorLayout'", RelativeLayout.class);
    target.mMarkdownToolbar = Utils.findRequiredViewAsType(source, R.id.markdowntollbar, "field 'mMarkdownToolbar'", LinearLayout.class);
    // An untyped lookup, so this field is held as a plain View.
    target.mReUnDoLayout = Utils.findRequiredView(source, R.id.reundo_float_layou, "field 'mReUnDoLayout'");
    view = Utils.findRequiredView(source, R.id.float_undo, "field 'mUndoFloatButton' and method 'Undo'");
    target.mUndoFloatButton = view;
    // The view is also kept here so unbind can still detach its listener after the target field is
    // nulled.
    undoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.Undo();
      }
    });
    view = Utils.findRequiredView(source, R.id.float_redo, "field 'mRedoFloatButton' and method 'Redo'");
    target.mRedoFloatButton = view;
    redoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.Redo();
      }
    });
    target.mSearchLayout = Utils.findRequiredView(source, R.id.searchlayout, "field 'mSearchLayout'");
    // The search box and its match count are fetched with types, so the activity can read the
    // query and set the count text.
    target.mSearchBox = Utils.findRequiredViewAsType(source, R.id.search_box, "field 'mSearchBox'", EditText.class);
    target.mSearchCount = Utils.findRequiredViewAsType(source, R.id.searchcount, "field 'mSearchCount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.search_next, "method 'searchNext'");
    searchNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.searchNext();
      }
    });
    view = Utils.findRequiredView(source, R.id.search_pre, "method 'searchPre'");
    searchPreView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.searchPre();
      }
    });
    view = Utils.findRequiredView(source, R.id.search_clear, "method 'searchClear'");
    searchClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.searchClear();
      }
    });
    view = Utils.findRequiredView(source, R.id.search_close, "method 'searchClose'");
    searchCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.searchClose();
      }
    });
  }

  @Override
  public void unbind() {
    EditActivity target = this.target;
    // A repeated unbind fails here instead of touching views that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Target fields are cleared first; the private references below are still needed to detach the
    // listeners.
    target.mToolbar = null;
    target.mAppBarLayout = null;
    target.mEditorLayout = null;
    target.mMarkdownToolbar = null;
    target.mReUnDoLayout = null;
    target.mUndoFloatButton = null;
    target.mRedoFloatButton = null;
    target.mSearchLayout = null;
    target.mSearchBox = null;
    target.mSearchCount = null;

    // Removing the listeners drops the anonymous classes that hold the target activity.
    undoView.setOnClickListener(null);
    undoView = null;
    redoView.setOnClickListener(null);
    redoView = null;
    searchNextView.setOnClickListener(null);
    searchNextView = null;
    searchPreView.setOnClickListener(null);
    searchPreView = null;
    searchClearView.setOnClickListener(null);
    searchClearView = null;
    searchCloseView.setOnClickListener(null);
    searchCloseView = null;
  }
}
