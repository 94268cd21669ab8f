/*
 * RxMDTextView subclass that adds no behaviour; each constructor forwards its arguments unchanged
 * to the base class.
 */
package me.calbevel.easymark.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.yydcdut.rxmarkdown.RxMDTextView;

public class PreviewTextView extends RxMDTextView {
    public PreviewTextView(Context context) {
        super(context);
    }

    public PreviewTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
