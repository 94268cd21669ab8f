package me.calbevel.easymark.bus;

import OO.ak;
import OO.ooO.oo0;

public class SubscriptionHelper {

	/**
	 * A single static holder is shared by all callers. Null arguments are ignored.
	 */
	private static oo0 subscriptions = new oo0();

	public static void addSubscription(ak s) {
		if (s != null) {
			subscriptions.ʻ(s);
		}
	}

	public static void removeSubscription(ak s) {
		if (s != null) {
			subscriptions.ʼ(s);
		}
	}
}
