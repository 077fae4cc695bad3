package com.ralleto.platform.android;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gcm.GCMBaseIntentService;
import com.ralleto.liveviewer.ds.EventInfo;

/**
 * Receives the push events that GCM delivers. The message's extras (all strings) are message,
 * namelist (the comma separated accounts it is for), serverid, camera, time, date and type. Each
 * becomes an unread EventInfo whose message is "account names\ntext", appended to
 * app.pushNotifyEventList on the UI thread and saved.
 */
public class GCMIntentService extends GCMBaseIntentService {
	public GCMIntentService() {
		super(PushNotificationCommonUtilities.SENDER_ID);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		final NuApplication app = (NuApplication) context;
		String names = intent.getStringExtra("namelist");
		final EventInfo ei = new EventInfo();
		ei.setEventInfo(names + "\n" + intent.getStringExtra("message"), names, intent.getStringExtra("serverid"),
				intent.getStringExtra("camera"), intent.getStringExtra("time"), intent.getStringExtra("date"),
				Integer.parseInt(intent.getStringExtra("type")), false);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				app.pushNotifyEventList.add(ei);
				app.savePushNotifyEventList();
			}
		});
	}
}
