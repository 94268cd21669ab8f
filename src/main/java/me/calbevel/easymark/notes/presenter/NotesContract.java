/*
 * init() subscribes once for each event class on the RxBus instance and passes each event to the
 * matching Listener method; all the subscriptions go into one CompositeSubscription. observeOn
 * moves delivery to the main thread, so the listener may touch views, and a stream error is
 * reported through ErrorHelper instead of being thrown. reload() clears the composite, which
 * unsubscribes everything; events arrive again only after a new init(). Calling init() twice
 * without reload() subscribes every type twice.
 */
package me.calbevel.easymark.notes.presenter;

import me.calbevel.easymark.about.ErrorHelper;
import me.calbevel.easymark.bus.RxBus;
import me.calbevel.easymark.model.CodeHolder;
import me.calbevel.easymark.model.EmptyItem;
import me.calbevel.easymark.model.EmptyRecord;
import me.calbevel.easymark.model.IntHolder;
import me.calbevel.easymark.model.NamedList;
import me.calbevel.easymark.model.SpecCopy;
import me.calbevel.easymark.model.StringList;
import me.calbevel.easymark.model.TaskResult;
import me.calbevel.easymark.model.TimedString;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Connects the notes presenter to the event bus: each event type goes to its callback on the
 * main thread. CodeHolder and TimedString are sticky, so one posted before init still arrives.
 * reload() drops every subscription.
 */
public class NotesContract {

    /**
     * Bus events the notes screen reacts to.
     */
    public interface Listener {
        void onSyncStateChanged(CodeHolder data);

        void onEventLogged(TimedString data);

        void onSearchStateChanged(IntHolder data);

        void onRepoUpdated(NamedList data);

        void onNoteRefresh(EmptyItem data);

        void onRepoSelection(StringList data);

        void onDialogDismissed(EmptyRecord data);

        void onTagChanged(SpecCopy data);

        void onRepoEvent(TaskResult data);
    }

    /**
     * Receives every callback and is held for the contract's whole life, so the subscriptions have
     * to be cleared to stop calls into it.
     */
    private final Listener view;
    /**
     * clear() unsubscribes the members but leaves the composite usable, so init() can add new
     * subscriptions after reload().
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    public NotesContract(Listener view) {
        this.view = view;
    }

    /**
     * Each call adds one new subscription per event type to the composite.
     */
    public void init() {
        RxBus bus = RxBus.getInstance();
        subscribe(bus.toObservableSticky(CodeHolder.class), new Action1<CodeHolder>() {
            @Override
            public void call(CodeHolder data) {
                view.onSyncStateChanged(data);
            }
        });
        subscribe(bus.toObservableSticky(TimedString.class), new Action1<TimedString>() {
            @Override
            public void call(TimedString data) {
                view.onEventLogged(data);
            }
        });
        subscribe(bus.toObservable(IntHolder.class), new Action1<IntHolder>() {
            @Override
            public void call(IntHolder data) {
                view.onSearchStateChanged(data);
            }
        });
        subscribe(bus.toObservable(NamedList.class), new Action1<NamedList>() {
            @Override
            public void call(NamedList data) {
                view.onRepoUpdated(data);
            }
        });
        subscribe(bus.toObservable(EmptyItem.class), new Action1<EmptyItem>() {
            @Override
            public void call(EmptyItem data) {
                view.onNoteRefresh(data);
            }
        });
        subscribe(bus.toObservable(StringList.class), new Action1<StringList>() {
            @Override
            public void call(StringList data) {
                view.onRepoSelection(data);
            }
        });
        subscribe(bus.toObservable(EmptyRecord.class), new Action1<EmptyRecord>() {
            @Override
            public void call(EmptyRecord data) {
                view.onDialogDismissed(data);
            }
        });
        subscribe(bus.toObservable(SpecCopy.class), new Action1<SpecCopy>() {
            @Override
            public void call(SpecCopy data) {
                view.onTagChanged(data);
            }
        });
        subscribe(bus.toObservable(TaskResult.class), new Action1<TaskResult>() {
            @Override
            public void call(TaskResult data) {
                view.onRepoEvent(data);
            }
        });
    }

    public void reload() {
        subscriptions.clear();
    }

    private <T> void subscribe(Observable<T> events, Action1<T> onEvent) {
        subscriptions.add(events.observeOn(AndroidSchedulers.mainThread())
                .subscribe(onEvent, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        ErrorHelper.reportError(throwable);
                    }
                }));
    }
}
