/*
 * Wires EditActivity's nine view fields to views found by id in a source view, and clears them
 * again. The constructor fills each field with Utils.findRequiredViewAsType, or with
 * findRequiredView for the two fields typed as plain View. A missing id or wrong view class
 * therefore fails at bind time with the field name in the message. unbind nulls every field and
 * the stored target, and a second unbind throws IllegalStateException.
 */
package me.calbevel.easymark.activity.edit;

import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.yydcdut.rxmarkdown.RxMDEditText;

import me.calbevel.easymark.R;
import me.calbevel.easymark.widget.EditScrollView;
import me.calbevel.easymark.widget.HorizontalEditScrollView;

public class EditActivity_ViewBinding implements Unbinder {
  private EditActivity target;

  public EditActivity_ViewBinding(EditActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mRxMDEditText = Utils.findRequiredViewAsType(source, R.id.edit_md, "field 'mRxMDEditText'", RxMDEditText.class);
    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mRelativeLayout = Utils.findRequiredViewAsType(source, R.id.md_layout, "field 'mRelativeLayout'", RelativeLayout.class);
    target.mEditScrollView = Utils.findRequiredViewAsType(source, R.id.edit_scrolllayout, "field 'mEditScrollView'", EditScrollView.class);
    target.mFileNameEditText = Utils.findRequiredViewAsType(source, R.id.filename, "field 'mFileNameEditText'", EditText.class);
    target.mMarkdownToolbar = Utils.findRequiredView(source, R.id.markdowntollbar, "field 'mMarkdownToolbar'");
    target.mHorizontalEditScrollView = Utils.findRequiredViewAsType(source, R.id.scroll_edit, "field 'mHorizontalEditScrollView'", HorizontalEditScrollView.class);
    target.mToolbarShadow = Utils.findRequiredView(source, R.id.toolbar_shadow, "field 'mToolbarShadow'");
  }

  @Override
  public void unbind() {
    EditActivity target = this.target;
    // target doubles as the bound flag: it is null only after unbind, which is why the check comes
    // before any field is cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mRxMDEditText = null;
    target.mAppBarLayout = null;
    target.mRelativeLayout = null;
    target.mEditScrollView = null;
    target.mFileNameEditText = null;
    target.mMarkdownToolbar = null;
    target.mHorizontalEditScrollView = null;
    target.mToolbarShadow = null;
  }
}
