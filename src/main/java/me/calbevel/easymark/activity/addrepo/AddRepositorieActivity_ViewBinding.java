/*
 * Connects AddRepositorieActivity's toolbar field and its four repository buttons to the activity,
 * and undoes that connection in unbind. For each button, the constructor looks up the required
 * view in source, keeps a reference to it, and sets a DebouncingOnClickListener that calls the
 * matching handler. unbind clears the listeners and references and can succeed only once.
 */
package me.calbevel.easymark.activity.addrepo;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import me.calbevel.easymark.R;

public class AddRepositorieActivity_ViewBinding implements Unbinder {
  private AddRepositorieActivity target;

  /**
   * Each clicked view is kept so that unbind can remove its listener.
   */
  private View repoWebdavView;

  private View repoDropboxView;

  private View repoLocalView;

  private View repoNormalView;

  public AddRepositorieActivity_ViewBinding(final AddRepositorieActivity target, View source) {
    this.target = target;

    View view;
    // The description string names the field or method and goes into the error that Butter Knife
    // raises when the view is missing from the layout.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.apptoolbar, "field 'mToolbar'", Toolbar.class);
    view = Utils.findRequiredView(source, R.id.repo_webdav, "method 'Repo_WebDAV'");
    repoWebdavView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.Repo_WebDAV();
      }
    });
    view = Utils.findRequiredView(source, R.id.repo_dropbox, "method 'Repo_DropBox'");
    repoDropboxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.Repo_DropBox();
      }
    });
    view = Utils.findRequiredView(source, R.id.repo_local, "method 'Repo_Local'");
    repoLocalView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.Repo_Local();
      }
    });
    view = Utils.findRequiredView(source, R.id.repo_normal, "method 'Repo_Normal'");
    repoNormalView = view;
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
    // A second unbind throws, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;

    // Each listener is removed before its reference is dropped, so the views stop calling into the
    // activity.
    repoWebdavView.setOnClickListener(null);
    repoWebdavView = null;
    repoDropboxView.setOnClickListener(null);
    repoDropboxView = null;
    repoLocalView.setOnClickListener(null);
    repoLocalView = null;
    repoNormalView.setOnClickListener(null);
    repoNormalView = null;
  }
}
