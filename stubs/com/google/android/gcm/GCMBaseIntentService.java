// Stand-in for Google's GCM client library (com.google.android.gcm.GCMBaseIntentService): no push service here.
// A message intent (action com.google.android.c2dm.intent.RECEIVE) started on the app's subclass is handed to onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
	}

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (ACTION_RECEIVE.equals(intent.getAction()))
			onMessage(getApplicationContext(), intent);
	}
}
