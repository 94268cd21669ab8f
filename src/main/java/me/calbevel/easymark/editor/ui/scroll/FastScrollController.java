/*
 * Turns a SeekBar into a fast-scroll thumb for a ScrollView. bind makes the controller both the
 * seek bar listener and a scroll listener of the editor pane: editor scrolls set the bar's max and
 * progress, and user drags smooth-scroll the view. Each progress change shows the bar and, unless
 * a drag is in progress, asks DelayedHideHandler to fade it out one second after the last change.
 * The tracking flag keeps scroll callbacks from moving the bar while the user holds it.
 */
package me.calbevel.easymark.editor.ui.scroll;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Message;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ScrollView;
import android.widget.SeekBar;

import me.calbevel.easymark.editor.ui.util.CountingHandler;
import me.calbevel.easymark.editor.ui.util.ScreenUtils;
import me.calbevel.easymark.editor2.EditorView;
import me.calbevel.easymark.editor2.ScrollChangeListener;

/**
 * 滚动控制器
 */
public class FastScrollController implements SeekBar.OnSeekBarChangeListener, ScrollChangeListener {

    private final SeekBar seekBar;

    private final ScrollView scrollView;
    private final View contentView;

    private ViewPropertyAnimator hideAnimator;

    private boolean tracking;
    private DelayedHideHandler hideHandler = new DelayedHideHandler(this);

    public static FastScrollController bind(SeekBar seekBar, ScrollView scrollView, EditorView editorPane) {
        // ScreenUtils must be initialised before onScrollChanged reads the screen height; the
        // application context is used for it.
        ScreenUtils.init(seekBar.getContext().getApplicationContext());
        FastScrollController controller = new FastScrollController(seekBar, scrollView);
        seekBar.setOnSeekBarChangeListener(controller);
        editorPane.addScrollListener(controller);
        return controller;
    }

    private FastScrollController(SeekBar seekBar, ScrollView scrollView) {
        this.seekBar = seekBar;
        this.scrollView = scrollView;
        // The first child must already be added when the controller is built; this view is kept
        // and its height read on every scroll.
        this.contentView = scrollView.getChildAt(0);
    }


    private int getContentHeight() {
        return contentView.getHeight();
    }

    private int getScrollRange() {
        // Maximum scroll offset: content 5000 px tall in a 1500 px scroll view gives 3500, so
        // progress maps one to one onto scrollY.
        return contentView.getHeight() - scrollView.getHeight();
    }

    @Override
    public void onScrollChanged(ScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // While the user drags, the view's own scroll callbacks are ignored so they do not move
        // the bar under the finger.
        if (tracking) {
            return;
        }

        // With a 1920 px screen, content shorter than 3840 px leaves the bar's range and position
        // untouched.
        if (getContentHeight() < ScreenUtils.getScreenHeight() * 2) {
            // 内容长度不到一定范围，则认为不需要快速滚动
            return;
        }

        int range = getScrollRange();
        seekBar.setMax(range);
        seekBar.setProgress(scrollY);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        show();

        if (!tracking) {
            // Every change outside a drag re-arms the delayed hide; the counting handler fires
            // only after the last of these requests.
            hideHandler.delayHide();
        }

        // Progress set from onScrollChanged arrives here with fromUser false; returning avoids
        // scrolling the view to where it already is.
        if (!fromUser) {
            return;
        }

        // 滚动
        scrollView.smoothScrollTo(0, progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
        // Dropping pending hide messages keeps the bar visible for the whole drag.
        hideHandler.reset();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        hideHandler.delayHide();
    }

    private void scheduleHide() {
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }

        // After the 500 ms fade the bar is made invisible and its alpha put back to 1, so the next
        // show displays it fully opaque at once.
        hideAnimator = seekBar.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        seekBar.setVisibility(View.INVISIBLE);
                        seekBar.setAlpha(1f);
                    }
                });
    }

    private void show() {
        if (hideAnimator != null) {
            hideAnimator.cancel();
        }

        if (seekBar.getVisibility() != View.VISIBLE) {
            seekBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calls scheduleHide only when its pending count drops to zero, that is 1000 ms after the most
     * recent delayHide.
     */
    private static class DelayedHideHandler extends CountingHandler {
        private FastScrollController controller;

        public DelayedHideHandler(FastScrollController controller) {
            this.controller = controller;
        }

        public void delayHide() {
            sendWithDelay(1000);
        }

        @Override
        protected void onIdle(Message msg) {
            controller.scheduleHide();
        }
    }

}
