/*
 * Binds and releases the name text view and check box of a TagsEditorTagListItem.ViewHolder for
 * ButterKnife. Each view is looked up by id with Utils.findRequiredViewAsType, which fails if it
 * is absent or of another type. unbind clears the fields.
 */
package me.calbevel.easymark.widget.listItems;

import android.support.v7.widget.AppCompatCheckBox;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import me.calbevel.easymark.R;

public class TagsEditorTagListItem$ViewHolder_ViewBinding implements Unbinder {
  private TagsEditorTagListItem.ViewHolder target;

  public TagsEditorTagListItem$ViewHolder_ViewBinding(TagsEditorTagListItem.ViewHolder target,
      View source) {
    this.target = target;

    target.mTagName = Utils.findRequiredViewAsType(source, R.id.tag_name, "field 'mTagName'", TextView.class);
    target.mCheckBox = Utils.findRequiredViewAsType(source, R.id.tag_checkbox, "field 'mCheckBox'", AppCompatCheckBox.class);
  }

  @Override
  public void unbind() {
    TagsEditorTagListItem.ViewHolder target = this.target;
    // Nulling target below makes a repeated unbind throw IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTagName = null;
    target.mCheckBox = null;
  }
}
