/*
 * Turns taps on compound drawables into callbacks. onTouchEvent looks only at the release that
 * ends a gesture, findSide maps its point to a drawable's side, and a hit is consumed so the
 * EditText never sees that release. Down and move events always reach the EditText as usual, as
 * does a release that is not on a drawable. Without a listener every event is handled as plain
 * text input.
 */
package me.calbevel.easymark.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * EditText whose compound drawables can be tapped: a tap that ends on a drawable is passed to the
 * DrawableClickListener with the side it sits on, and is not handled as a text tap.
 */
public class FIBDrawableEditText extends AppCompatEditText {

    public interface DrawableClickListener {
        enum Side {
            LEFT, TOP, RIGHT, BOTTOM
        }

        void onDrawableClick(Side target);
    }

    private DrawableClickListener drawableClickListener;

    public FIBDrawableEditText(Context context) {
        super(context);
    }

    public FIBDrawableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FIBDrawableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (drawableClickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            DrawableClickListener.Side side = findSide((int) event.getX(), (int) event.getY());
            if (side != null) {
                drawableClickListener.onDrawableClick(side);
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Hit zones are strips along the view's edges, reaching from the edge across the padding and
     * the drawable; x and y are relative to the view.
     */
    private DrawableClickListener.Side findSide(int x, int y) {
        Drawable[] drawables = getCompoundDrawables();
        int width = getWidth();
        int height = getHeight();
        // getCompoundDrawables returns left, top, right, bottom in that order; absent drawables
        // are null.
        Drawable left = drawables[0];
        Drawable top = drawables[1];
        Drawable right = drawables[2];
        Drawable bottom = drawables[3];
        // Example: width 600, right padding 16 and a 48 px wide drawable make every x from 536 on
        // count as RIGHT. Sides are tested right, left, top, bottom, so where zones overlap the
        // earlier one wins.
        if (right != null && x >= width - getPaddingRight() - right.getBounds().width()) {
            return DrawableClickListener.Side.RIGHT;
        }
        if (left != null && x <= getPaddingLeft() + left.getBounds().width()) {
            return DrawableClickListener.Side.LEFT;
        }
        if (top != null && y <= getPaddingTop() + top.getBounds().height()) {
            return DrawableClickListener.Side.TOP;
        }
        if (bottom != null && y >= height - getPaddingBottom() - bottom.getBounds().height()) {
            return DrawableClickListener.Side.BOTTOM;
        }
        return null;
    }
}
