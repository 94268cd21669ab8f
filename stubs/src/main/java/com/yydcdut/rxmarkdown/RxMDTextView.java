// Stand-in for RxMarkdown's RxMDTextView (RxMarkdown is not served by Maven Central).
package com.yydcdut.rxmarkdown;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

/**
 * A TextView for rendered Markdown (RxMarkdown.with(...)): its links can be tapped.
 */
public class RxMDTextView extends AppCompatTextView {

    public RxMDTextView(Context context) {
        super(context);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public RxMDTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public RxMDTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
