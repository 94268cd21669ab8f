/*
 * Connects FileChooserActivity's annotated fields and click methods to the views under a root
 * view. The constructor looks up each required view, casts it and assigns it. It also puts
 * debounced click listeners on the create and select buttons, which call setButtonCreate and
 * setButtonSelect. unbind undoes all of this and throws if it is called a second time.
 */
package me.calbevel.easymark.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.mikepenz.iconics.view.IconicsTextView;

import me.calbevel.easymark.R;

public class FileChooserActivity_ViewBinding implements Unbinder {
  private FileChooserActivity target;

  /**
   * The two button views are kept only so that unbind can remove their click listeners.
   */
  private View viewCreate;

  private View viewSelect;

  public FileChooserActivity_ViewBinding(final FileChooserActivity target, View source) {
    this.target = target;

    View view;
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mPathTextView = Utils.findRequiredViewAsType(source, R.id.tv_path, "field 'mPathTextView'", IconicsTextView.class);
    // bt_create is looked up once and used both for the field and for the click listener;
    // bt_select below is handled the same way.
    view = Utils.findRequiredView(source, R.id.bt_create, "field 'mButtonCreate' and method 'setButtonCreate'");
    target.mButtonCreate = Utils.castView(view, R.id.bt_create, "field 'mButtonCreate'", Button.class);
    viewCreate = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setButtonCreate();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_select, "field 'mButtonSelect' and method 'setButtonSelect'");
    target.mButtonSelect = Utils.castView(view, R.id.bt_select, "field 'mButtonSelect'", Button.class);
    viewSelect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setButtonSelect();
      }
    });
    target.mFooterBar = Utils.findRequiredView(source, R.id.footer, "field 'mFooterBar'");
  }

  @Override
  public void unbind() {
    FileChooserActivity target = this.target;
    // The target is cleared on the first call, so a second unbind reaches this throw instead of
    // nulling fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressBar = null;
    target.mToolbar = null;
    target.mPathTextView = null;
    target.mButtonCreate = null;
    target.mButtonSelect = null;
    target.mFooterBar = null;

    // The listeners are removed as well as the fields, because each listener holds the target
    // activity.
    viewCreate.setOnClickListener(null);
    viewCreate = null;
    viewSelect.setOnClickListener(null);
    viewSelect = null;
  }
}
