/*
 * Collects Rx subscriptions in one static CompositeSubscription and ignores null arguments.
 */
package me.calbevel.easymark.bus;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class SubscriptionHelper {

	private static CompositeSubscription subscriptions = new CompositeSubscription();

	public static void addSubscription(Subscription s) {
		if (s != null) {
			subscriptions.add(s);
		}
	}

	public static void removeSubscription(Subscription s) {
		if (s != null) {
			// CompositeSubscription.remove also unsubscribes the removed subscription.
			subscriptions.remove(s);
		}
	}
}
