/*
 * Pairs an EditText with an integer position; both are fixed at construction and can only be read
 * afterwards.
 */
package me.calbevel.easymark.editor2;

import android.widget.EditText;

public class EditTextHolder {

    private EditText editText;
    private int position;

    public EditTextHolder(EditText edittext, int position) {
        this.editText = edittext;
        this.position = position;
    }

    public EditText getEditText() {
        return editText;
    }

    public int getPosition() {
        return position;
    }
}
