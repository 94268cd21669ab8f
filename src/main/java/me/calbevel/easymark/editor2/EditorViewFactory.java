/*
 * Creates a NoteEditor and adds it as the parent's first child, filling the parent above the
 * markdown toolbar. It then applies content padding derived from the maximum width and margin.
 */
package me.calbevel.easymark.editor2;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import me.calbevel.easymark.R;

public class EditorViewFactory {

    public static NoteEditor createEditor(Context context, ViewGroup parent, int maxWidth,
                                          int margin) {

        NoteEditor editor = new NoteEditor(context);
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The ABOVE rule only takes effect when the parent is a RelativeLayout that holds a view
        // with this id.
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.markdowntollbar);
        parent.addView(editor, 0, layoutParams);

        editor.setContentPadding(maxWidth, margin);

        return editor;
    }

}
