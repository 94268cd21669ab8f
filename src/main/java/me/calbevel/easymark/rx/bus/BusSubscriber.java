package me.calbevel.easymark.rx.bus;

import com.elvishew.xlog.XLog;

import rx.Subscriber;

/**
 * Subscriber for RxBus events: each event goes to onEvent. An error in the stream is logged and
 * ends the subscription; completion does nothing.
 */
public abstract class BusSubscriber<T> extends Subscriber<T> {

    @Override
    public void onNext(T event) {
        onEvent(event);
    }

    @Override
    public void onError(Throwable e) {
        XLog.w("RxBus event stream failed", e);
    }

    @Override
    public void onCompleted() {
    }

    protected abstract void onEvent(T event);
}
