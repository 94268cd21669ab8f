/*
 * Adds no behaviour of its own; all three constructors pass straight to AppCompatImageView.
 */
package me.calbevel.easymark.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * The image of an image block in the editor.
 */
public class DataImageView extends AppCompatImageView {

    public DataImageView(Context context) {
        super(context);
    }

    public DataImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DataImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
