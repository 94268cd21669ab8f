/*
 * Wires the views of a SnippetActivity layout into the activity's fields and sends clicks on six
 * buttons to its handler methods. The constructor looks up each required view by id in the given
 * root. It stores eight of them on the activity and keeps the six clickable views in its own
 * fields. unbind later nulls the activity's fields, detaches every click listener and drops the
 * target. The constructor must run before unbind, and unbind may run only once.
 */
package me.calbevel.easymark.activity.settings;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.calbevel.easymark.R;
import me.calbevel.easymark.widget.CursorWatcherEditText;

public class SnippetActivity_ViewBinding implements Unbinder {
  /**
   * The activity whose fields are filled. unbind sets it to null, which is how a second unbind
   * call is detected.
   */
  private SnippetActivity target;

  /**
   * The clickable views are held here as well as on the activity, so unbind can detach listeners
   * from create and the three tips views, which have no activity field.
   */
  private View viewSave;

  private View viewDelete;

  private View viewCreate;

  private View viewTipsName;

  private View viewTipsOffset;

  private View viewTipsText;

  /**
   * Utils.findRequiredView throws when an id is missing from source. Its message string names the
   * field or method the view was meant for.
   */
  public SnippetActivity_ViewBinding(final SnippetActivity target, View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mName = Utils.findRequiredViewAsType(source, R.id.name, "field 'mName'", EditText.class);
    target.mOffset = Utils.findRequiredViewAsType(source, R.id.offset, "field 'mOffset'", EditText.class);
    target.mText = Utils.findRequiredViewAsType(source, R.id.text, "field 'mText'", CursorWatcherEditText.class);
    target.mForm = Utils.findRequiredView(source, R.id.form, "field 'mForm'");
    view = Utils.findRequiredView(source, R.id.save, "field 'mSave' and method 'onSave'");
    target.mSave = view;
    viewSave = view;
    // DebouncingOnClickListener ignores repeat clicks that arrive in quick succession, so a double
    // tap reaches onSave once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSave();
      }
    });
    view = Utils.findRequiredView(source, R.id.delete, "field 'mDelete' and method 'onDelete'");
    target.mDelete = view;
    viewDelete = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDelete();
      }
    });
    target.mTips = Utils.findRequiredView(source, R.id.tips, "field 'mTips'");
    // This is the activity's no-argument onCreate handler, not the lifecycle onCreate(Bundle). Its
    // view is kept only in viewCreate.
    view = Utils.findRequiredView(source, R.id.create, "method 'onCreate'");
    viewCreate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCreate();
      }
    });
    view = Utils.findRequiredView(source, R.id.tips_name, "method 'onTipsName'");
    viewTipsName = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTipsName();
      }
    });
    view = Utils.findRequiredView(source, R.id.tips_offset, "method 'onTipsOffset'");
    viewTipsOffset = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTipsOffset();
      }
    });
    view = Utils.findRequiredView(source, R.id.tips_text, "method 'onTipsText'");
    viewTipsText = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTipsText();
      }
    });
  }

  @Override
  public void unbind() {
    SnippetActivity target = this.target;
    // A second unbind finds target null and throws instead of clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mName = null;
    target.mOffset = null;
    target.mText = null;
    target.mForm = null;
    target.mSave = null;
    target.mDelete = null;
    target.mTips = null;

    // Clearing the listeners stops the views from holding anonymous classes that reference the
    // activity.
    viewSave.setOnClickListener(null);
    viewSave = null;
    viewDelete.setOnClickListener(null);
    viewDelete = null;
    viewCreate.setOnClickListener(null);
    viewCreate = null;
    viewTipsName.setOnClickListener(null);
    viewTipsName = null;
    viewTipsOffset.setOnClickListener(null);
    viewTipsOffset = null;
    viewTipsText.setOnClickListener(null);
    viewTipsText = null;
  }
}
