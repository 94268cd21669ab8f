/*
 * IconicsTextView subclass that adds no behaviour and passes each constructor's arguments to the
 * base class.
 */
package me.calbevel.easymark.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.mikepenz.iconics.view.IconicsTextView;

public class IconTextView extends IconicsTextView {
    public IconTextView(Context context) {
        super(context);
    }

    public IconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
