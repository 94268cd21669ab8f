/*
 * Pins down the sticky behaviour of the app's singleton RxBus. postSticky keeps the last event per
 * exact class, toObservableSticky replays that one event before live posts of the same class, and
 * toObservable replays nothing. After each test all sticky events are removed, so none leak into
 * other tests that share the singleton.
 */
package me.calbevel.easymark.bus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import me.calbevel.easymark.model.IntHolder;
import me.calbevel.easymark.model.TimedString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rx.Subscription;

/** RxJava looks at android.os.Build on this class path, so the test runs under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class RxBusTest {

    @After
    public void clear() {
        RxBus.getInstance().removeAllStickyEvents();
    }

    @Test
    public void laterSubscriberGetsLastStickyEventOfItsExactClassOnly() {
        RxBus bus = RxBus.getInstance();
        bus.postSticky(new IntHolder(1));
        // Posting a second IntHolder replaces the first as the sticky one, and the TimedString is
        // kept under its own class.
        bus.postSticky(new IntHolder(2));
        bus.postSticky(new TimedString(0, "other"));

        List<Object> got = new ArrayList<>();
        Subscription s = bus.toObservableSticky(IntHolder.class).subscribe(got::add);
        bus.post(new IntHolder(3));
        bus.post(new TimedString(0, "ignored"));
        s.unsubscribe();

        // Traced: the subscriber first gets the replayed IntHolder(2), then the live IntHolder(3),
        // while both TimedStrings are filtered out, giving two items.
        assertEquals(2, got.size());
        assertEquals(2, ((IntHolder) got.get(0)).getValue());
        assertEquals(3, ((IntHolder) got.get(1)).getValue());
        // a plain subscription replays nothing
        List<Object> plain = new ArrayList<>();
        bus.toObservable(IntHolder.class).subscribe(plain::add).unsubscribe();
        assertTrue(plain.isEmpty());
    }

    @Test
    public void removedStickyEventIsNotReplayed() {
        RxBus bus = RxBus.getInstance();
        bus.postSticky(new IntHolder(7));
        // removeStickyEvent returns the event it removed, here the one holding 7.
        assertEquals(7, bus.removeStickyEvent(IntHolder.class).getValue());
        assertNull(bus.getStickyEvent(IntHolder.class));

        List<Object> got = new ArrayList<>();
        bus.toObservableSticky(IntHolder.class).subscribe(got::add).unsubscribe();
        assertTrue(got.isEmpty());
    }
}
