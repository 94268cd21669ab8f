/*
 * Animates a view's layout height with a ValueAnimator that writes each frame's value into the
 * view's LayoutParams; the update and end listeners share that one params object. Expanding
 * measures the view first to find its target height, while collapsing runs from the current height
 * down to zero.
 */
package me.calbevel.common.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import me.calbevel.common.callback.Callback;

/**
 * Expands a view from zero to its natural height, or collapses it to zero and hides it, over the
 * given duration.
 */
public class ShowHideAnimator {

    public static void animateExpandOrCollapse(Context context, View view, boolean expand, int duration) {
        expandOrCollapse(context, view, expand, duration, null);
    }

    /**
     * onEnd runs once the animation has finished (null for none).
     */
    public static void expandOrCollapse(Context context, final View view, final boolean expand, int duration,
                                        final Callback onEnd) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int startHeight;
        final int endHeight;
        if (expand) {
            // Measuring at the parent's exact width lets wrapping content report its real height;
            // when the parent has no width yet, the width is left unspecified.
            int parentWidth = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
            int widthSpec = parentWidth > 0
                    ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // A hidden view's stale height is ignored, so the view grows from 0.
            startHeight = view.getVisibility() == View.VISIBLE ? view.getHeight() : 0;
            endHeight = view.getMeasuredHeight();
            // The height is set to the start value before the view is made visible, so the view
            // does not appear at full height for a frame.
            params.height = startHeight;
            view.setLayoutParams(params);
            view.setVisibility(View.VISIBLE);
        } else {
            // Collapsing starts from the current on-screen height.
            startHeight = view.getHeight();
            endHeight = 0;
        }

        ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (expand) {
                    // The height goes back to WRAP_CONTENT in both directions, so later content
                    // changes resize the view. A collapsed view is set GONE first, so it takes no
                    // space.
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    view.setVisibility(View.GONE);
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                view.setLayoutParams(params);
                if (onEnd != null) {
                    // onAnimationEnd also runs after a cancel, so onEnd runs in that case too.
                    onEnd.call();
                }
            }
        });
        animator.start();
    }
}
