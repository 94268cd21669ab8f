/*
 * Binds the repository-chooser screen's toolbar field and six click handlers to views found under
 * a source view, and undoes all of it on unbind. The constructor looks up each required view by
 * id, keeps a reference to it, and installs a debouncing click listener that calls the matching
 * method on the target activity. unbind clears the target reference, nulls the toolbar field and
 * detaches every listener. It is meant to run once after construction; a second call throws.
 */
package me.calbevel.easymark.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.calbevel.easymark.R;

public class AddRepositorieActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private AddRepositorieActivity target;

  private View googleDriveView;

  private View jianGuoYunView;

  private View webDavView;

  private View dropBoxView;

  private View localView;

  private View normalView;

  public AddRepositorieActivity_ViewBinding(final AddRepositorieActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup fails with an IllegalStateException when the id is absent from the source
    // tree; the quoted text names the field in that error.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.apptoolbar, "field 'mToolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.googledrive, "method 'Repo_GoogleDrive'");
    googleDriveView = view;
    // A debouncing listener drops a second click that arrives before the first has been handled,
    // so one double tap opens one repository flow.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.Repo_GoogleDrive();
      }
    });
    view = Utils.findRequiredView(source, R.id.jianguoyun, "method 'Repo_JianGuoYun'");
    jianGuoYunView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.Repo_JianGuoYun();
      }
    });
    view = Utils.findRequiredView(source, R.id.repo_webdav, "method 'Repo_WebDAV'");
    webDavView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.Repo_WebDAV();
      }
    });
    view = Utils.findRequiredView(source, R.id.repo_dropbox, "method 'Repo_DropBox'");
    dropBoxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.Repo_DropBox();
      }
    });
    view = Utils.findRequiredView(source, R.id.repo_local, "method 'Repo_Local'");
    localView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.Repo_Local();
      }
    });
    view = Utils.findRequiredView(source, R.id.repo_normal, "method 'Repo_Normal'");
    normalView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.Repo_Normal();
      }
    });
  }

  @Override
  public void unbind() {
    AddRepositorieActivity target = this.target;
    // Calling unbind twice fails here rather than dereferencing views that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;

    // Detaching the listeners releases the anonymous classes that hold the target activity.
    googleDriveView.setOnClickListener(null);
    googleDriveView = null;
    jianGuoYunView.setOnClickListener(null);
    jianGuoYunView = null;
    webDavView.setOnClickListener(null);
    webDavView = null;
    dropBoxView.setOnClickListener(null);
    dropBoxView = null;
    localView.setOnClickListener(null);
    localView = null;
    normalView.setOnClickListener(null);
    normalView = null;
  }
}
