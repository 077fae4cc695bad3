/*
 * Filters the stored push events down to one server and account, shows them through a BaseAdapter
 * over that filtered list, and marks an event read when it is opened. The filter runs only in
 * onCreate, so events added to app.pushNotifyEventList later appear only when the screen is
 * created again. The filtered list holds the same EventInfo objects as the stored list. Changing
 * an event here and saving the stored list therefore keeps the read state. Toolkit.pageIndex
 * carries the last opened position into onResume.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.torlalix.torlalix.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.EventInfo;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.util.Toolkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The push events of one server (extra ServerIndex): those of app.pushNotifyEventList with its
 * server id whose name list holds its account. Each row shows time, date, camera and message;
 * unread rows are bold. Opening an event shows it and marks it read. Toolkit.pageIndex is the
 * position the list shows first.
 */
public class PushNotificationEventsActivity extends SherlockActivity {
	private NuApplication app;
	private List<EventInfo> events = new ArrayList<EventInfo>();
	private BaseAdapter adapter;
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait only while auto-rotate is off; onPause releases the lock.
		if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.push_notification_events);
		Toolkit.currentActivity = this;
		app = (NuApplication) getApplication();
		setTitle(R.string.msg_event_list);

		if (NuApplication.packageType == 9) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		} else {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		}

		RemoteServer server = app.serverList.get(getIntent().getIntExtra("ServerIndex", 0));
		// A P2P entry (connection type other than 0) is matched by its P2P user name, any other by
		// its login user name.
		String account = server.getConnectionType() == 0 ? server.getUserName() : server.getP2pUserName();
		for (EventInfo ei : app.pushNotifyEventList) {
			// Whole names are compared: a name list "admin,guest" splits into admin and guest, so
			// an account "adm" does not match.
			if (ei.getServerID().equals(server.getServerId()) && Arrays.asList(ei.getNamelist().split(",")).contains(account))
				events.add(ei);
		}

		adapter = new BaseAdapter() {
			public int getCount() {
				return events.size();
			}

			public Object getItem(int position) {
				return events.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused when the list passes one; otherwise one is inflated
				// without attaching it, since ListView attaches rows itself.
				View v = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.push_notification_event_item, parent, false);
				EventInfo ei = events.get(position);
				int color = Color.parseColor(NuApplication.packageType == 9 ? "#000000" : "#FFFFFF");
				// Unread events are bold; once openEvent marks one read, the redraw shows it in
				// normal weight.
				int style = ei.getIsRead() ? Typeface.NORMAL : Typeface.BOLD;
				setText(v, R.id.push_event_time, ei.getEventTime(), color, style);
				setText(v, R.id.push_event_date, ei.getEventDate(), color, style);
				setText(v, R.id.push_event_camera, ei.getCameraID(), color, style);
				setText(v, R.id.push_event_message, message(ei), color, style);
				return v;
			}
		};
		listView = (ListView) findViewById(R.id.push_events_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openEvent(position);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		NuApplication.setCurrentActivity(this);
		Toolkit.currentActivity = this;
		// Scrolls to the event opened last; pageIndex is a static field, so the position also
		// carries over to a new instance.
		listView.setSelection(Toolkit.pageIndex);
	}

	@Override
	public void onPause() {
		super.onPause();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		app.resetCurrentActivity(this);
	}

	private void openEvent(int position) {
		EventInfo ei = events.get(position);
		Toolkit.pageIndex = position;
		if (!ei.getIsRead()) {
			// Every field is written back with its current value and only the read flag changes to
			// true; saving the shared stored list persists it.
			ei.setEventInfo(ei.getEventMsg(), ei.getNamelist(), ei.getServerID(), ei.getCameraID(),
					ei.getEventTime(), ei.getEventDate(), ei.getEventType(), true);
			app.savePushNotifyEventList();
			// Redraws the rows so this row loses its bold style before the dialog shows.
			adapter.notifyDataSetChanged();
		}
		new AlertDialog.Builder(this)
				.setTitle(ei.getEventDate() + " " + ei.getEventTime())
				.setMessage(message(ei))
				.setNegativeButton(R.string.msg_ok, null)
				.show();
	}

	/**
	 * The stored message is "account names\ntext"; the text is shown.
	 */
	private static String message(EventInfo ei) {
		String msg = ei.getEventMsg();
		// Only the first newline splits the message: "admin,guest\nMotion detected" gives "Motion
		// detected", and a message without a newline is shown whole.
		int newline = msg.indexOf('\n');
		return newline < 0 ? msg : msg.substring(newline + 1);
	}

	private static void setText(View row, int id, String text, int color, int style) {
		TextView textView = (TextView) row.findViewById(id);
		textView.setText(text);
		textView.setTextColor(color);
		// A null typeface keeps the default family and applies only the bold or normal style.
		textView.setTypeface(null, style);
	}
}
