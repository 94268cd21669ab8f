/*
 * Draws a percentage over the support SwipeRefreshLayout's spinner. After the normal child
 * drawing, dispatchDraw finds the spinner's circle child by class name, sizes a private
 * CircleProgressView to it and draws it with the circle's position, translation and scale, so the
 * text follows the circle while it is pulled and animates. The progress view is never added as a
 * child; it is only measured, laid out and drawn by hand here. Every setter invalidates so the
 * next frame shows the new value.
 */
package me.calbevel.easymark.widget.refreshLayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/**
 * The support library's SwipeRefreshLayout with a sync percentage: a CircleProgressView is drawn
 * over the spinning circle and shows how far the running sync has come. A negative progress hides
 * the text.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

    /**
     * Owned by this layout and outside the view hierarchy, so it gets no layout or draw passes of
     * its own.
     */
    private final CircleProgressView progressView;

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Transparent, so only the text shows on top of the spinner's own circle.
        progressView = new CircleProgressView(context, Color.TRANSPARENT);
        progressView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void setTextColorRes(int res) {
        progressView.setTextColorRes(res);
        invalidate();
    }

    public void setTextColor(int color) {
        progressView.setTextColor(color);
        invalidate();
    }

    /**
     * Sets the shown percentage; -1 clears it.
     */
    public void setProgress(int percent) {
        progressView.setPercent(percent);
        invalidate();
    }

    /**
     * Shows progress of total as a percentage; values outside 0..total clear it.
     */
    public void updateSyncProgress(int progress, int total) {
        progressView.setProgress(progress, total);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        View circle = findCircleView();
        // Nothing is drawn while the circle is hidden or not yet laid out, so the text shows only
        // with the spinner.
        if (circle == null || circle.getVisibility() != View.VISIBLE || circle.getWidth() <= 0) {
            return;
        }

        int width = circle.getWidth();
        int height = circle.getHeight();
        // Measured and laid out only when the circle's size differs; placed at the origin because
        // the canvas is moved to the circle instead.
        if (progressView.getWidth() != width || progressView.getHeight() != height) {
            progressView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            progressView.layout(0, 0, width, height);
        }

        // Saved and restored so the translation and scale apply only to the progress view.
        int save = canvas.save();
        canvas.translate(circle.getLeft() + circle.getTranslationX(), circle.getTop() + circle.getTranslationY());
        // Scaled about the center as the circle is, e.g. scale 0.5 on a 40 px circle draws the
        // text in the middle 20 px.
        canvas.scale(circle.getScaleX(), circle.getScaleY(), width / 2f, height / 2f);
        progressView.draw(canvas);
        canvas.restoreToCount(save);
    }

    /**
     * The spinner circle is the layout's own child view (not the list it wraps).
     */
    private View findCircleView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Matched by the end of the class name; the first child whose name ends that way is
            // used.
            if (child.getClass().getName().endsWith("CircleImageView")) {
                return child;
            }
        }
        return null;
    }
}
