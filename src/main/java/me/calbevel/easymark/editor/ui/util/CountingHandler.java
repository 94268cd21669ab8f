/*
 * Handler that counts the messages it has queued and calls onIdle only when the last outstanding
 * one is handled, so a burst of sendWithDelay calls collapses into a single callback after the
 * final delay. reset clears the count and the queue together.
 */
package me.calbevel.easymark.editor.ui.util;

import android.os.Handler;
import android.os.Message;

/**
 * 内部自带计数的handler，靠handler本身的延时属性自动进行延时降低计数，直到计数为0时回调。
 */
public abstract class CountingHandler extends Handler {

    private int count = 0;

    /**
     * 自增
     */
    public final synchronized void increment() {
        count++;
    }

    /**
     * 自增并且发送消息
     * @param delayMillis 延时
     */
    public final void sendWithDelay(long delayMillis) {
        increment();
        if (delayMillis <= 0) {
            sendEmptyMessage(0);
        } else {
            sendEmptyMessageDelayed(0, delayMillis);
        }
    }

    /**
     * 重置计数
     */
    public final synchronized void reset() {
        count = 0;
        // A null token removes every queued message, keeping the queue empty to match a zero
        // count.
        removeCallbacksAndMessages(null);
    }

    @Override
    public final synchronized void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Example: three sends raise the count to 3; handling them leaves 2, then 1, and only the
        // third reaches 0 and calls onIdle.
        count--;

        if (count < 0) {
            throw new IllegalStateException("count数异常");
        }

        if (count == 0) {
            onIdle(msg);
        }
    }

    protected abstract void onIdle(Message msg);
}
