package com.ralleto.platform.android;

/**
 * Settings of the push registration.
 */
public final class PushNotificationCommonUtilities {
	/** Sender id given to GCMRegistrar.register (no real project key). */
	public static final String SENDER_ID = "000000000000";

	private PushNotificationCommonUtilities() {
	}
}
