/*
 * Process-wide event bus. post pushes any object into one serialized subject, and toObservable
 * filters that stream by class, so a subscriber sees only events posted after it subscribed.
 * postSticky also stores the latest event for each exact class. toObservableSticky merges that
 * stored event into the live stream for late subscribers, and getStickyEvent and removeStickyEvent
 * read or drop it.
 */
package me.calbevel.easymark.bus;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RxBus {
    /**
     * SerializedSubject serializes onNext calls from several threads. PublishSubject replays
     * nothing, so sticky events are kept separately.
     */
    private final Subject<Object, Object> subject = new SerializedSubject<>(PublishSubject.create());
    /**
     * Keyed by the event's runtime class. A later sticky event of the same class replaces the
     * earlier one, and a subclass event is not found by its superclass.
     */
    private final Map<Class<?>, Object> stickyEvents = new ConcurrentHashMap<>();

    private static volatile RxBus instance;

    /**
     * 单例获得RxBus实例
     * @return RxBus实例
     */
    public static RxBus getInstance() {
        // Double-checked locking; volatile makes the fully built instance visible to other
        // threads.
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) instance = new RxBus();
            }
        }
        return instance;
    }

    /**
     * 发送一个事件
     * @param event 事件
     */
    public void post(Object event) {
        subject.onNext(event);
    }

    /**
     * 获取只发出某一类型事件的Observable
     * @param eventType 类型class
     * @param <T> 类型
     * @return 类型Observable
     */
    public <T> Observable<T> toObservable(Class<T> eventType) {
        // ofType also passes events whose class is a subclass of eventType.
        return subject.ofType(eventType);
    }

    /**
     * 发送一个事件，粘性事件，之后注册的Subscriber仍能收到最近一次post的事件
     * @param event 事件
     */
    public void postSticky(Object event) {
        synchronized (stickyEvents) {
            stickyEvents.put(event.getClass(), event);
        }
        post(event);
    }

    /**
     * 获取某一类型粘性事件的Observable
     * @param eventType 类型
     * @param <T> 类型
     * @return 类型Observable
     */
    public <T> Observable<T> toObservableSticky(final Class<T> eventType) {
        synchronized (stickyEvents) {
            Observable<T> observable = subject.ofType(eventType);
            // Looked up by exact class and captured now, so an event made sticky after this call
            // reaches the subscriber only through the live stream.
            final Object event = stickyEvents.get(eventType);

            if (event != null) {
                return observable.mergeWith(Observable.create(new Observable.OnSubscribe<T>() {
                    @Override
                    public void call(Subscriber<? super T> subscriber) {
                        // Each subscriber gets the stored event when it subscribes, in addition to
                        // the live events.
                        subscriber.onNext(eventType.cast(event));
                    }
                }));
            } else {
                return observable;
            }
        }
    }

    /**
     * 根据Class类型获取粘性事件
     * @param eventType 事件分类
     * @param <T> 事件类型
     * @return 粘性事件
     */
    public <T> T getStickyEvent(Class<T> eventType) {
        synchronized (stickyEvents) {
            // Returns null when nothing is stored for that class.
            return eventType.cast(stickyEvents.get(eventType));
        }
    }

    /**
     * 根据Class类型移除粘性事件
     * @param eventType 事件分类
     * @param <T> 事件类型
     * @return 移除的粘性事件
     */
    public <T> T removeStickyEvent(Class<T> eventType) {
        synchronized (stickyEvents) {
            return eventType.cast(stickyEvents.remove(eventType));
        }
    }

    /**
     * 移除所有粘性事件
     */
    public void removeAllStickyEvents() {
        synchronized (stickyEvents) {
            stickyEvents.clear();
        }
    }
}
