/*
 * A markdown edit text that adds nothing to RxMDEditText; its three constructors pass their
 * arguments to the matching super constructors, so it works from both XML layouts and code.
 */
package me.calbevel.easymark.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.yydcdut.rxmarkdown.RxMDEditText;

public class NoteEditText extends RxMDEditText {
    public NoteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoteEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NoteEditText(Context context) {
        super(context);
    }
}
