/*
 * Adds two hooks to LineContainer's drag. On pick-up it saves and removes the layout transition,
 * calls onContentCleared, then splits the text blocks. On drop it calls onContentReady and
 * restores the transition. The add and remove helpers pass each view's drag handle through to
 * LineContainer and drop the handles of removed views.
 */
package me.calbevel.easymark.editor2;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * The editor's block container: text blocks and asset blocks, reordered by dragging an asset by
 * its drag handle. When a drag starts, every text block is split into its visual lines
 * (TextLineSplitter) so that an asset can be dropped between any two lines, and the listener hears
 * onContentCleared; when it is dropped the listener hears onContentReady, and joins the lines back
 * into text blocks.
 */
public class EditorContainer extends LineContainer {

    /**
     * Told when a drag starts (onContentCleared) and when the dragged block has been dropped
     * (onContentReady).
     */
    public interface ChildListener {
        void onContentReady();

        void onContentCleared();
    }

    private ChildListener childListener;
    private LayoutTransition savedTransition;

    public EditorContainer(Context context) {
        super(context);
    }

    public void setChildListener(ChildListener listener) {
        this.childListener = listener;
    }

    public void addChildView(View view, View dragView, int index) {
        addChild(view, dragView, index, null);
    }

    public void addChildView(View view, View dragView, int index, ViewGroup.LayoutParams params) {
        addChild(view, dragView, index, params);
    }

    public void removeChildView(View view) {
        removeView(view);
        forget(view);
    }

    /**
     * Handles are forgotten before removeViews, while getChildAt still returns the views being
     * removed; onViewRemoved also forgets each one.
     */
    public void removeChildrenRange(int start, int count) {
        for (int i = 0; i < count; i++) {
            forget(getChildAt(start + i));
        }
        removeViews(start, count);
    }

    @Override
    protected void onDragStarted(View view) {
        // The transition stays off for the whole drag, so neither the split into lines nor the
        // swaps in moveChild are animated. It is put back only after onContentReady, so the rejoin
        // is not animated either.
        savedTransition = getLayoutTransition();
        setLayoutTransition(null);
        if (childListener != null) {
            // The listener hears this before the split, while the text blocks are still whole.
            childListener.onContentCleared();
        }
        TextLineSplitter.splitTextViews(this);
    }

    @Override
    protected void onDragEnded(View view) {
        if (childListener != null) {
            childListener.onContentReady();
        }
        setLayoutTransition(savedTransition);
    }
}
