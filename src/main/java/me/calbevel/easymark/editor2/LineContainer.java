/*
 * Touch handling runs in two steps. onInterceptTouchEvent takes an ACTION_DOWN that lands on a
 * registered handle and calls startDrag; onTouchEvent then moves the held child by translationY
 * and calls reorder after each move. reorder swaps the child one place at a time through
 * moveChild, which lays out at once and corrects the translation so the child stays under the
 * finger. While a child is held, the autoScroll runnable reruns about every 16 ms. endDrag stops
 * it, clears the translation and calls onDragEnded for subclasses.
 */
package me.calbevel.easymark.editor2;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A vertical LinearLayout whose children can be dragged to another place. A child is dragged by
 * its drag handle (a view inside it, given when the child is added): a touch that starts on the
 * handle picks the child up, it follows the finger, and it swaps places with a neighbour once its
 * centre passes that neighbour's centre. An attached ScrollView scrolls while the child is held
 * near its edges.
 */
public class LineContainer extends LinearLayout {

    /**
     * Maps each draggable child to its handle; a child without an entry cannot be picked up.
     * Entries are dropped when the child is removed.
     */
    private final Map<View, View> dragHandles = new HashMap<>();
    private ScrollView scrollView;
    /**
     * The child being held, or null. Every touch event and every scroll step checks it.
     */
    private View draggedView;
    /**
     * Last touch y in this container's coordinates; each move adds only the difference from it.
     */
    private float lastY;
    private final Rect handleRect = new Rect();
    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            if (draggedView == null || scrollView == null) {
                return;
            }
            int step = autoScrollStep();
            if (step != 0) {
                int before = scrollView.getScrollY();
                scrollView.scrollBy(0, step);
                // Only the scroll that actually happened is added to the translation, so the child
                // keeps its place on screen while the content moves under it. At a scroll limit
                // moved is 0 and nothing changes.
                int moved = scrollView.getScrollY() - before;
                if (moved != 0) {
                    draggedView.setTranslationY(draggedView.getTranslationY() + moved);
                    reorder();
                }
            }
            // Rescheduled every 16 ms, about once a frame, until endDrag removes it; the null
            // check above also ends the loop once the drag is gone.
            postDelayed(this, 16);
        }
    };

    public LineContainer(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * The scroll view that holds this container; it scrolls while a child is dragged to its edges.
     */
    public void attachTo(ScrollView scrollView) {
        this.scrollView = scrollView;
    }

    /**
     * Adds the views from index on; dragHandle (may be null: not draggable) is the handle of each.
     */
    public void addViews(List<View> views, View dragHandle, int index) {
        // All views share the same dragHandle and go in one after another at index, index + 1, and
        // so on.
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params == null) {
                // Views without params get full width and wrapped height, to fit the vertical
                // layout.
                params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
            addChild(view, dragHandle, index + i, params);
        }
    }

    protected void addChild(View view, View dragHandle, int index, ViewGroup.LayoutParams params) {
        if (params == null) {
            addView(view, index);
        } else {
            addView(view, index, params);
        }
        // With a null handle the child is added but cannot be dragged.
        if (dragHandle != null) {
            dragHandles.put(view, dragHandle);
        }
    }

    protected void forget(View view) {
        dragHandles.remove(view);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        forget(child);
    }

    public boolean isDragging() {
        return draggedView != null;
    }

    /** Called when a child is picked up, before anything moves. */
    protected void onDragStarted(View view) {
    }

    /** Called when the dragged child is dropped at its new place. */
    protected void onDragEnded(View view) {
    }

    private View findHandleAt(int x, int y) {
        for (Map.Entry<View, View> entry : dragHandles.entrySet()) {
            View child = entry.getKey();
            View handle = entry.getValue();
            // Skips children that are no longer in this container and handles that are not
            // visible.
            if (child.getParent() != this || handle.getVisibility() != VISIBLE) {
                continue;
            }
            handle.getDrawingRect(handleRect);
            try {
                // offsetDescendantRectToMyCoords throws when the handle is not a descendant of
                // this view; such an entry is skipped.
                offsetDescendantRectToMyCoords(handle, handleRect);
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (handleRect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only a new touch, with no drag running, can start one. Returning true sends the rest of
        // the gesture to onTouchEvent.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && draggedView == null) {
            View child = findHandleAt((int) ev.getX(), (int) ev.getY());
            if (child != null) {
                startDrag(child, ev.getY());
                return true;
            }
        }
        // During a drag every event is intercepted, so the children get no further touches.
        return draggedView != null || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (draggedView == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                // The child moves by the change since the last event: going from y 200 to 230 adds
                // 30 to its translation.
                draggedView.setTranslationY(draggedView.getTranslationY() + (y - lastY));
                lastY = y;
                reorder();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
            default:
                // Other actions are consumed, so nothing else receives them during a drag.
                return true;
        }
    }

    private void startDrag(View child, float y) {
        draggedView = child;
        lastY = y;
        if (getParent() != null) {
            // Stops ancestors such as the ScrollView from taking the gesture for their own
            // scrolling while a child is held.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The hook runs before the alpha and elevation change, so a subclass can rebuild the other
        // children first.
        onDragStarted(child);
        child.setAlpha(0.7f);
        // Drawn above its neighbours while it moves.
        child.setTranslationZ(8f);
        post(autoScroll);
    }

    /**
     * Swaps the dragged child with a neighbour whose centre it has passed.
     */
    private void reorder() {
        View view = draggedView;
        int index = indexOfChild(view);
        // Centre in layout coordinates: laid-out top plus drag offset plus half the height. Top
        // 100, translation 70 and height 40 give 190, which passes a next child at top 140 with
        // height 60 (centre 170).
        float center = view.getTop() + view.getTranslationY() + view.getHeight() / 2f;
        if (index > 0) {
            View prev = getChildAt(index - 1);
            if (center < prev.getTop() + prev.getHeight() / 2f) {
                // Only one swap is made per call. The next move or scroll step swaps again if the
                // centre is still past another neighbour.
                moveChild(view, index - 1, -prev.getHeight());
                return;
            }
        }
        if (index < getChildCount() - 1) {
            View next = getChildAt(index + 1);
            if (center > next.getTop() + next.getHeight() / 2f) {
                moveChild(view, index + 1, next.getHeight());
            }
        }
    }

    private void moveChild(View view, int newIndex, int distance) {
        View handle = dragHandles.get(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        removeViewInLayout(view);
        addViewInLayout(view, newIndex, params, true);
        // removeViewInLayout triggers onViewRemoved, which forgets the handle, so it is put back
        // here.
        if (handle != null) {
            dragHandles.put(view, handle);
        }
        // The view's new place is distance away; keep it under the finger.
        view.setTranslationY(view.getTranslationY() - distance);
        requestLayout();
        // Measuring and laying out here, instead of waiting for the next pass, makes getTop
        // current before the next reorder compares centres.
        measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(getLeft(), getTop(), getRight(), getTop() + getMeasuredHeight());
    }

    private int autoScrollStep() {
        if (scrollView == null) {
            return 0;
        }
        Rect visible = new Rect();
        scrollView.getDrawingRect(visible);
        // Position of the held child in the scroll view's content, which is the space
        // getDrawingRect reports in: this container's top plus the child's top and drag offset.
        int top = getTop() + draggedView.getTop() + (int) draggedView.getTranslationY();
        int bottom = top + draggedView.getHeight();
        // The edge zone is an eighth of the visible height, at least 1 px. With 800 px it is 100
        // px, and each run scrolls 100 / 4 + 1 = 26 px; the +1 keeps the step non-zero for very
        // small zones.
        int edge = Math.max(visible.height() / 8, 1);
        if (top < visible.top + edge) {
            return -edge / 4 - 1;
        } else if (bottom > visible.bottom - edge) {
            return edge / 4 + 1;
        }
        return 0;
    }

    private void endDrag() {
        View view = draggedView;
        draggedView = null;
        removeCallbacks(autoScroll);
        // The drop place is already set by the last swap; clearing the translation snaps the child
        // onto it.
        view.setTranslationY(0);
        view.setTranslationZ(0);
        view.setAlpha(1f);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        requestLayout();
        // onDragEnded runs last, after the child looks normal again and the parent may intercept
        // again.
        onDragEnded(view);
    }
}
