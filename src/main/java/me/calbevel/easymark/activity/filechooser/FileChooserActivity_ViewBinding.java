/*
 * Connects FileChooserActivity's annotated view fields and click handlers to the inflated layout
 * and clears them again on unbind. The constructor looks up each required view by id and fails if
 * a view is missing or of the wrong type. Clicks on the create and select buttons are routed
 * through debouncing listeners to setButtonCreate and setButtonSelect. The two button views are
 * kept so unbind can detach their listeners.
 */
package me.calbevel.easymark.activity.filechooser;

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
   * Kept only so unbind can remove the click listener set on this view.
   */
  private View buttonCreateView;

  private View buttonSelectView;

  public FileChooserActivity_ViewBinding(final FileChooserActivity target, View source) {
    this.target = target;

    View view;
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", ProgressBar.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mPathTextView = Utils.findRequiredViewAsType(source, R.id.tv_path, "field 'mPathTextView'", IconicsTextView.class);
    // One lookup serves both the field and the click handler, so the description names both for
    // the error message.
    view = Utils.findRequiredView(source, R.id.bt_create, "field 'mButtonCreate' and method 'setButtonCreate'");
    target.mButtonCreate = Utils.castView(view, R.id.bt_create, "field 'mButtonCreate'", Button.class);
    buttonCreateView = view;
    // The debouncing listener drops clicks that come in quick succession, so a double tap does not
    // open two dialogs or finish twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setButtonCreate();
      }
    });
    view = Utils.findRequiredView(source, R.id.bt_select, "field 'mButtonSelect' and method 'setButtonSelect'");
    target.mButtonSelect = Utils.castView(view, R.id.bt_select, "field 'mButtonSelect'", Button.class);
    buttonSelectView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.setButtonSelect();
      }
    });
  }

  @Override
  public void unbind() {
    FileChooserActivity target = this.target;
    // A second unbind throws, because target is set to null before the fields are cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProgressBar = null;
    target.mToolbar = null;
    target.mPathTextView = null;
    target.mButtonCreate = null;
    target.mButtonSelect = null;

    // Removing the listeners drops the anonymous listeners' references to the activity.
    buttonCreateView.setOnClickListener(null);
    buttonCreateView = null;
    buttonSelectView.setOnClickListener(null);
    buttonSelectView = null;
  }
}
