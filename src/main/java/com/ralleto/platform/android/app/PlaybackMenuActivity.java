/*
 * Lets the user choose a playback start date, time, duration and, on DMS servers, one of two
 * record profiles. It then prepares a playback connection on the chosen server and searches that
 * server's record and schedule logs to decide whether footage exists in the chosen window.
 * onCreate reads the server and camera indices from the intent and resolves the server and the
 * live streaming handle. The picker listeners write the shared start fields. The play button
 * handler sets up the playback player, calls CheckIfRecordExist, and then either opens
 * PlaybackStartActivity with every start and end field or shows a toast and finishes.
 * CheckIfRecordExist reads and rewrites the start, end and temp field groups, so it must run after
 * the start fields are final and before the end fields are copied into the bundle.
 */
package com.ralleto.platform.android.app;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.torlalix.torlalix.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpDateTime;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpRecordLog;
import com.ralleto.sdk.NpRecordLogExt;
import com.ralleto.sdk.NpScheduleLog;
import com.ralleto.sdk.PlaybackPlayer;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.Toolkit;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PlaybackMenuActivity extends Activity {
	private NuApplication app;
	private RemoteServer server;
	private CameraStreamingHandle streamingHandle;
	/**
	 * Filled from the "ServerIndex" extra; stays 0 when the intent carries no extras.
	 */
	private int serverIndex;
	/**
	 * Filled from the "CameraIndex" extra. Outside MyView mode it indexes both the live device
	 * group and the server's streaming handles.
	 */
	private int cameraIndex;

	/**
	 * Start of the first window (profile 0). The month is zero-based, as Calendar uses it.
	 * CheckIfRecordExist may move hour through millisecond to a later record or schedule start.
	 */
	private int myYear = 0;
	private int myMonth = 0; // 0 - 11
	private int myDay = 0;
	private int myHour = 0;
	private int myMinute = 0;
	private int mySecond = 0;
	private int myMilliSecond = 0;
	/**
	 * End of the first window, computed on each play tap as start plus durationOfSeconds.
	 * CheckIfRecordExist may pull the time-of-day part back to a record end.
	 */
	private int myEndYear = 0;
	private int myEndMonth = 0; // 0 - 11
	private int myEndDay = 0;
	private int myEndHour = 0;
	private int myEndMinute = 0;
	private int myEndSecond = 0;
	private int myEndMilliSecond = 0;

	/**
	 * Second window (profile 1). The date listener writes the same date here as in the first
	 * group, and the time listener writes the same time, so the two groups differ only after
	 * CheckIfRecordExist moves them.
	 */
	private int myYear2 = 0;
	private int myMonth2 = 0; // 0 - 11
	private int myDay2 = 0;
	private int myHour2 = 0;
	private int myMinute2 = 0;
	private int mySecond2 = 0;
	private int myMilliSecond2 = 0;
	private int myEndYear2 = 0;
	private int myEndMonth2 = 0; // 0 - 11
	private int myEndDay2 = 0;
	private int myEndHour2 = 0;
	private int myEndMinute2 = 0;
	private int myEndSecond2 = 0;
	private int myEndMilliSecond2 = 0;

	/**
	 * Scratch end time that CheckIfRecordExist fills with a record end found inside the window. It
	 * is copied into the first or second end group only when no record covers the window end.
	 */
	private int myTempYear = 0;
	private int myTempMonth = 0; // 0 - 11
	private int myTempDay = 0;
	private int myTempHour = 0;
	private int myTempMinute = 0;
	private int myTempSecond = 0;
	private int myTempMilliSecond = 0;

	private Spinner timeSpinnner;
	private Spinner profileSpinnner;
	/**
	 * Starts at 30 to match spinner position 0. The play handler later overwrites it with the real
	 * span between the possibly moved start and end, in whole seconds.
	 */
	private int durationOfSeconds = 30;
	/**
	 * Span of the second window, in whole seconds, computed only when a record is found.
	 */
	private int duration2OfSeconds = 30;
	/**
	 * Stays -1 only when the intent has no extras. If the bundle exists but lacks the key, getInt
	 * returns 0.
	 */
	private int myViewServerIndex = -1;
	/**
	 * Set from the profile spinner. Non-DMS servers disable that spinner, so the value stays 0
	 * there.
	 */
	private int selectedProfileIndex = 0;
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	static final int ID_DATEPICKER = 0;
	static final int ID_TIMEPICKER = 1;

	static final String[] mDurationList = new String[] {
			"30 Seconds", "1 Minute", "2 Minutes", "5 Minutes", "10 Minutes" };
	/**
	 * Spinner positions 0 and 1 map directly to selectedProfileIndex 0 and 1.
	 */
	static final String[] mProfileList = new String[] {"Record File 1", "Record File 2" };

	/**
	 * Recreated on every play tap, then filled by the server manager calls in CheckIfRecordExist.
	 */
	private List<NpRecordLog> cameraRecordLog;
	private List<NpRecordLogExt> cameraRecordLogExt;
	private List<NpScheduleLog> scheduleRecordLog;
	private Button datePickerButton;
	private Button timePickerButton;
	private Button playbackButton;
	/**
	 * Status of the log fetches, OR-combined so any nonzero result marks a failure. The non-DMS,
	 * non-KTC, non-NAS branch only ORs into it, so once it is nonzero it stays nonzero for later
	 * calls on this instance.
	 */
	private int refreshResult = 0;
	/**
	 * Kept in a field so the runnables posted with runOnUiThread can assign it.
	 */
	private Toast toast;

	private View.OnClickListener datePickerButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The calendar holds the date chosen so far, so a cancelled dialog keeps it.
			Calendar c = Calendar.getInstance();
			// Calendar.set normalises the stored date. Copying it back keeps the first and second
			// groups on the same day.
			c.set(myYear, myMonth, myDay);
			myYear = c.get(Calendar.YEAR); // current year
			myMonth = c.get(Calendar.MONTH); // current month
			myDay = c.get(Calendar.DAY_OF_MONTH); // current day of month

			myYear2 = c.get(Calendar.YEAR); // current year
			myMonth2 = c.get(Calendar.MONTH); // current month
			myDay2 = c.get(Calendar.DAY_OF_MONTH); // current day of month

			// onCreateDialog runs only the first time an id is shown. Later taps reuse the cached
			// dialog, whose values follow what the user last picked in it.
			showDialog(ID_DATEPICKER);
		}
	};

	private View.OnClickListener timePickerButtonOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The calendar holds the time chosen so far, so a cancelled dialog keeps it.
			Calendar c = Calendar.getInstance();
			// Sets the current calendar to the chosen hour and minute. Reading them back leaves
			// any value in 0–23 and 0–59 unchanged.
			c.set(Calendar.HOUR_OF_DAY, myHour);
			c.set(Calendar.MINUTE, myMinute);
			myHour = c.get(Calendar.HOUR_OF_DAY); // current hour (0 - 23)
			myMinute = c.get(Calendar.MINUTE); // current minutes (0 - 59)

			showDialog(ID_TIMEPICKER);
		}
	};

	private DatePickerDialog.OnDateSetListener myDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Writes the same date into both groups. Seconds and milliseconds are left as they
			// were.
			myYear = year;
			myMonth = monthOfYear;
			myDay = dayOfMonth;

			myYear2 = year;
			myMonth2 = monthOfYear;
			myDay2 = dayOfMonth;

			// monthOfYear is zero-based, so it gets 1 added for display; month 0 shows as 1.
			String date = String.valueOf(year) + "/"
					+ String.valueOf(monthOfYear + 1) + "/"
					+ String.valueOf(dayOfMonth);
			datePickerButton.setText(date);
		}
	};

	private TimePickerDialog.OnTimeSetListener myTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Both groups get the same time. Seconds stay as set in onCreate or by an earlier
			// search.
			myHour = hourOfDay;
			myMinute = minute;

			myHour2 = hourOfDay;
			myMinute2 = minute;

			String minString;
			// Only the minute is zero-padded: 9 h 5 min shows as "9:05", while the hour is not
			// padded.
			if (minute < 10)  
				minString = String.valueOf('0') + String.valueOf(minute);
			else minString = String.valueOf(minute);
			
			String time = String.valueOf(hourOfDay) + ":"
					+ String.valueOf(minString);
			timePickerButton.setText(time);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// make english
	    Locale locale = new Locale("us"); 
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		 
		// When system auto-rotate is off (value 0, also the fallback if the setting is missing),
		// the screen is locked to portrait. onPause releases this lock.
		if (android.provider.Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_playback_menu);
		app = (NuApplication) getApplication();
		// Publishes this activity through a static field so Toolkit helpers can reach it.
		Toolkit.currentActivity = this;
	    
	    Toolkit.showConfirmAlert(this);
		
		datePickerButton = (Button) findViewById(R.id.datepickerbutton);
		timePickerButton = (Button) findViewById(R.id.timepickerbutton);
		datePickerButton.setOnClickListener(datePickerButtonOnClickListener);
		timePickerButton.setOnClickListener(timePickerButtonOnClickListener);

		// get serverIndex, cameraIndex and my view server index
		Bundle bundle = getIntent().getExtras();
		// Without extras, both indices stay 0 and the MyView index stays -1.
		if (bundle != null) {
			serverIndex = bundle.getInt("ServerIndex");
			cameraIndex = bundle.getInt("CameraIndex");
			myViewServerIndex = bundle.getInt("MyViewSeverIndex");
		}
		
		// In MyView mode Toolkit resolves the server and handle into its own static fields, which
		// are copied here. Otherwise both come from the application's server list.
		if (Toolkit.loginFromMyView) {
			Toolkit.getMyViewServerAndCamera(app, myViewServerIndex, cameraIndex);
			server = Toolkit.server;
			streamingHandle = Toolkit.streamingHandle;
		}
		else {
			// serverIndex must be a valid position in serverList, or get throws.
			server = ((NuApplication) getApplication()).serverList
					.get(serverIndex);
			streamingHandle = server.getCameraInfo(cameraIndex);
		}
		
		// set resource text
        ((TextView)findViewById(R.id.playback_menu_setting)).setText(R.string.playback_menu_setting);
        ((TextView)findViewById(R.id.playback_menu_date)).setText(R.string.playback_menu_date);
        ((TextView)findViewById(R.id.playback_menu_time)).setText(R.string.playback_menu_time);
        ((TextView)findViewById(R.id.playback_menu_duration)).setText(R.string.playback_menu_duration);
        ((TextView)findViewById(R.id.playback_menu_profile)).setText(R.string.playback_menu_profile);
        // The profile label is shown only for DMS servers, which are the only servers with two
        // record profiles.
        if (server.getServerType() != RemoteServer.DMS_SERVER) {
        	((TextView)findViewById(R.id.playback_menu_profile)).setVisibility(View.GONE);
        }
        ((TextView)findViewById(R.id.playback_menu_play)).setText(R.string.playback_menu_play);
		// The order of this array fixes the spinner positions used by the duration switch below:
		// 30 s, 1 min, 2 min, 5 min, 10 min.
		String[] durationList = new String[] {
		"30 " + getResources().getString(R.string.msg_second) + "s", "1 " + getResources().getString(R.string.msg_minute), "2 " + getResources().getString(R.string.msg_minute) + "s", "5 " + getResources().getString(R.string.msg_minute) + "s", "10 " + getResources().getString(R.string.msg_minute) + "s" };
        
        // Package type 9 gets a fixed background colour and black label text.
        if (NuApplication.packageType == 9) {
        	 LinearLayout ll = (LinearLayout) findViewById(R.id.playback_menu_layout);
             ll.setBackgroundColor(Color.parseColor("#EEEEEE"));
        	 TextView tv1 = (TextView)findViewById(R.id.playback_menu_setting);
             tv1.setTextColor(Color.parseColor("#000000"));
             TextView tv2 = (TextView)findViewById(R.id.playback_menu_date);
             tv2.setTextColor(Color.parseColor("#000000"));
        	 TextView tv3 = (TextView)findViewById(R.id.playback_menu_time);
             tv3.setTextColor(Color.parseColor("#000000"));
             TextView tv4 = (TextView)findViewById(R.id.playback_menu_duration);
             tv4.setTextColor(Color.parseColor("#000000"));
        	 TextView tv5 = (TextView)findViewById(R.id.playback_menu_profile);
             tv5.setTextColor(Color.parseColor("#000000"));
        }

		// initialize with the current date and time
		Calendar c = Calendar.getInstance();
		// The pickers open at the current local date and time with seconds and milliseconds
		// zeroed, so the first window starts on a whole minute.
		myYear = c.get(Calendar.YEAR); // current year
		myMonth = c.get(Calendar.MONTH); // current month
		myDay = c.get(Calendar.DAY_OF_MONTH); // current day of month
		myHour = c.get(Calendar.HOUR_OF_DAY); // current hour (0 - 23)
		myMinute = c.get(Calendar.MINUTE); // current minutes (0 - 59)
		mySecond = 0;
		myMilliSecond = 0;

		// The second group starts at the same date and time as the first.
		myYear2 = c.get(Calendar.YEAR); // current year
		myMonth2 = c.get(Calendar.MONTH); // current month
		myDay2 = c.get(Calendar.DAY_OF_MONTH); // current day of month
		myHour2 = c.get(Calendar.HOUR_OF_DAY); // current hour (0 - 23)
		myMinute2 = c.get(Calendar.MINUTE); // current minutes (0 - 59)
		mySecond = 0;
		myMilliSecond = 0;

		// Button text matches the listeners' format: a minute of 7 shows as "07", and the month is
		// shown one-based.
		if (myMinute<10) {
			String minString = String.valueOf('0') + String.valueOf(myMinute);
			String date = String.valueOf(myYear) + "/" + String.valueOf(myMonth + 1)
					+ "/" + String.valueOf(myDay);
			String time = String.valueOf(myHour) + ":" + String.valueOf(minString);
			datePickerButton.setText(date);
			timePickerButton.setText(time);
		}
		else {
		String date = String.valueOf(myYear) + "/" + String.valueOf(myMonth + 1)
				+ "/" + String.valueOf(myDay);
		String time = String.valueOf(myHour) + ":" + String.valueOf(myMinute);
		datePickerButton.setText(date);
		timePickerButton.setText(time);
		}

		// Spinner Part
		timeSpinnner = (Spinner) findViewById(R.id.timeSpinnner);
		// Uses durationList, with its localized unit words, as the spinner items.
		ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, durationList);
		timeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeSpinnner.setAdapter(timeAdapter);
		
		// profile Spinner Part
		profileSpinnner = (Spinner) findViewById(R.id.profileSpinnner);
		ArrayAdapter<String> profileAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, mProfileList);
		profileAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		profileSpinnner.setAdapter(profileAdapter);
		// Disabling the profile spinner keeps selectedProfileIndex at 0 for every non-DMS server.
		if (server.getServerType() != RemoteServer.DMS_SERVER) {
			profileSpinnner.setEnabled(false);
		}

		// set listener
		playbackButton = (Button) findViewById(R.id.playback_menu_play);
		// Looks up the same two buttons again and re-attaches the date listener already set above.
		// The time button keeps its earlier listener.
		datePickerButton = (Button) findViewById(R.id.datepickerbutton);
		timePickerButton = (Button) findViewById(R.id.timepickerbutton);
		datePickerButton.setOnClickListener(datePickerButtonOnClickListener);
		timeSpinnner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions follow the order of durationList: 0→30 s, 1→60 s, 2→120 s, 3→300 s,
				// 4→600 s. Reordering the list requires changing this mapping.
				switch (position) {
				case 0:
					durationOfSeconds = 30;
					break;
				case 1:
					durationOfSeconds = 1 * 60;
					break;
				case 2:
					durationOfSeconds = 2 * 60;
					break;
				case 3:
					durationOfSeconds = 5 * 60;
					break;
				case 4:
					durationOfSeconds = 10 * 60;
					break;
				default:
					break;
				}
				// Forces the spinner visible whenever a duration is picked.
				parent.setVisibility(View.VISIBLE);
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		
		profileSpinnner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Any position other than 0 or 1 leaves the previous profile index in place.
				switch (position) {
				case 0:
					selectedProfileIndex = 0;
					break;
				case 1:
					selectedProfileIndex = 1;
					break;
				default:
					break;
				}
				parent.setVisibility(View.VISIBLE);
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		// Runs on the main thread. All network setup, the optional 3000 ms wait and the log search
		// happen inside this click.
		playbackButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				boolean loginPlaybackSuccess = false;
				// Inputs are disabled so the window cannot change mid-request. Every branch below
				// ends in finish(), so they are never re-enabled.
				playbackButton.setEnabled(false);
				timeSpinnner.setEnabled(false);
				datePickerButton.setEnabled(false);
				timePickerButton.setEnabled(false);
				Toolkit.talkEnable = false;
				
					// Crystal servers reuse the logged-in live manager (the per-login one in
					// MyView mode, the shared one otherwise). They create a playback player once
					// and afterwards only disconnect the previous playback camera. This branch
					// always counts as a successful login.
					if(server.getServerType() == RemoteServer.CRYSTAL_SERVER){
						NpDeviceGroupExt playbackNpGroupExt = new NpDeviceGroupExt();
						if(Toolkit.loginFromMyView){
							app.serverManagerList.get(server.getLoginSequenceIndex()).GetCameraDeviceList(playbackNpGroupExt);
							server.setPlaybackNpDevicGroupExt(playbackNpGroupExt);

							if (server.getPlaybackPlayer() == null){
								server.setPlaybackPlayer(app.serverManagerList.get(server.getLoginSequenceIndex()).CreatePlaybackPlayer());						
							}
							else {
								// MyView mode identifies the camera by its extended id; the
								// non-MyView path below uses cameraIndex.
								server.disconnectPlaybackCamera(streamingHandle.getCameraNpIDExt());
							}
							server.initializePlaybackCameraStreamingHandle();
						}
						else{
							app.serverManager.GetCameraDeviceList(playbackNpGroupExt);
							server.setPlaybackNpDevicGroupExt(playbackNpGroupExt);
							if (server.getPlaybackPlayer() == null)
								server.setPlaybackPlayer(app.serverManager.CreatePlaybackPlayer());
							else {
								server.disconnectPlaybackCamera(cameraIndex);
							}
							server.initializePlaybackCameraStreamingHandle();
						}
						loginPlaybackSuccess = true;
						// Marks the live stream as disconnecting before playback takes over the
						// camera.
						streamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);
					}
					else if (server.getServerType() == RemoteServer.TITAN_SERVER) {
						if (Toolkit.loginFromMyView){							
							NpDeviceGroup playbackNpGroup = new NpDeviceGroup();
							app.serverManagerList.get(server.getLoginSequenceIndex()).GetCameraDeviceList(playbackNpGroup);
							server.setPlaybackNpDevicGroup(playbackNpGroup);	
										
							if (server.getPlaybackPlayer() == null){
								server.setPlaybackPlayer(app.serverManagerList.get(server.getLoginSequenceIndex()).CreatePlaybackPlayer());
							}
							else {
								server.disconnectPlaybackCamera(streamingHandle.getCameraNpID());
							}
							server.initializePlaybackCameraStreamingHandle();					
						}
						
						else {
							NpDeviceGroup playbackNpGroup = new NpDeviceGroup();
							app.serverManager.GetCameraDeviceList(playbackNpGroup);												
					    	server.setPlaybackNpDevicGroup(playbackNpGroup);
									    	
					    	if (server.getPlaybackPlayer() == null)
					    		server.setPlaybackPlayer(app.serverManager.CreatePlaybackPlayer());
					    	else	
					    		server.disconnectPlaybackCamera(cameraIndex);
					    	server.initializePlaybackCameraStreamingHandle();	

						}
						loginPlaybackSuccess = true;
						streamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);
					}
					else {
						if (server.getPlaybackPlayer() != null) {
							
							if (Toolkit.loginFromMyView) {
								server.disconnectPlaybackCamera(streamingHandle.getCameraNpID());
							}
							 else {
							 server.disconnectPlaybackCamera(cameraIndex);

							 }
							 try {
							 Thread.sleep(3000);
							 } catch (InterruptedException e) {
							 e.printStackTrace();
							 }
							
							// The player is detached from the server before it is destroyed, so
							// the server no longer holds the destroyed instance.
							PlaybackPlayer tmp_player = server.getPlaybackPlayer();
							server.setPlaybackPlayer(null);
							app.playbackServerManager.DestroyPlaybackPlayer(tmp_player);
							app.playbackServerManager.DisconnectServer();
						}
							
						if (Toolkit.loginFromMyView) {
							// Connection type 0 logs in directly with the host, playback port and
							// account. Type 1 goes through the local P2P playback port with the
							// P2P account. Any other type leaves login false.
							if (server.getConnectionType() == 0) {
								int retCode = app.playbackServerManager.ConnectServer(
										ServerManager.NpServerType.MAINCONSOLE_PLAYBACK,
										server.getHost(),
										server.getPlaybackPort(),
										server.getUserName(), server.getPassword());
								// A return code of 0 is the only value treated as a successful
								// login.
								if (retCode == 0)
									loginPlaybackSuccess = true;
							} else if (server.getConnectionType() == 1) {
								int retCode = app.playbackServerManager.ConnectServer(
										ServerManager.NpServerType.MAINCONSOLE_PLAYBACK,
										"127.0.0.1", server.p2pPlaybackport,
										server.getP2pUserName(),
										server.getP2pUserPasswd());
								if (retCode == 0)
									loginPlaybackSuccess = true;
							}	
						} else {							
							// Outside MyView mode the global P2P flag chooses the route instead of
							// the server's own connection type.
							if (Toolkit.isP2pConnection == false) {
								int retCode = app.playbackServerManager.ConnectServer(
										ServerManager.NpServerType.MAINCONSOLE_PLAYBACK,
										server.getHost(),
										server.getPlaybackPort(),
										server.getUserName(), server.getPassword());
								if (retCode == 0)
									loginPlaybackSuccess = true;	
								else
									loginPlaybackSuccess = false;
							}
							else {
								int retCode = app.playbackServerManager.ConnectServer(
										ServerManager.NpServerType.MAINCONSOLE_PLAYBACK,
										"127.0.0.1", server.p2pPlaybackport,
										server.getP2pUserName(),
										server.getP2pUserPasswd());
								if (retCode == 0)
									loginPlaybackSuccess = true;	
							}
						}
												
				    	// Only after a successful login is the playback device list fetched and a
				    	// fresh player created on the playback manager.
				    	if (loginPlaybackSuccess) {
				    		streamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);
				    		NpDeviceGroup playbackNpGroup = new NpDeviceGroup();
							app.playbackServerManager.GetCameraDeviceList(playbackNpGroup);												
					    	server.setPlaybackNpDevicGroup(playbackNpGroup);							
							server.setPlaybackPlayer(app.playbackServerManager.CreatePlaybackPlayer());
							server.initializePlaybackCameraStreamingHandle();
				    	}			
						
					}
					if (loginPlaybackSuccess){
						// Calendar.getInstance keeps the current milliseconds until MILLISECOND is
						// set from myMilliSecond.
						Calendar startCal = Calendar.getInstance();
						startCal.set(Calendar.YEAR, myYear);
						startCal.set(Calendar.MONTH, myMonth);
						startCal.set(Calendar.DAY_OF_MONTH, myDay);
						startCal.set(Calendar.HOUR_OF_DAY, myHour);
						startCal.set(Calendar.MINUTE, myMinute);
						startCal.set(Calendar.SECOND, mySecond);
						startCal.set(Calendar.MILLISECOND, myMilliSecond);
						Date startTime = startCal.getTime();

						// Adding seconds rolls over fields: a start of 23:55 plus 600 s gives
						// 00:05 on the next day, so the end date can differ from the start date.
						startCal.add(Calendar.SECOND, durationOfSeconds);
						myEndYear = startCal.get(Calendar.YEAR);
						myEndMonth = startCal.get(Calendar.MONTH);
						myEndDay = startCal.get(Calendar.DAY_OF_MONTH);
						myEndHour = startCal.get(Calendar.HOUR_OF_DAY);
						myEndMinute = startCal.get(Calendar.MINUTE);
						myEndSecond = startCal.get(Calendar.SECOND);
						myEndMilliSecond = startCal.get(Calendar.MILLISECOND);
						
						// The second end group starts equal to the first; CheckIfRecordExist(1)
						// may then change its time-of-day.
						myEndYear2 = startCal.get(Calendar.YEAR);
						myEndMonth2 = startCal.get(Calendar.MONTH);
						myEndDay2 = startCal.get(Calendar.DAY_OF_MONTH);
						myEndHour2 = startCal.get(Calendar.HOUR_OF_DAY);
						myEndMinute2 = startCal.get(Calendar.MINUTE);
						myEndSecond2 = startCal.get(Calendar.SECOND);
						myEndMilliSecond2 = startCal.get(Calendar.MILLISECOND);					
						
						Date endTime = startCal.getTime();

						Boolean isRecordExist = false;
						
						// Fresh lists on every tap, so entries from an earlier search cannot leak
						// into this one. CheckIfRecordExist fills them.
						cameraRecordLog = new ArrayList<NpRecordLog>();
						cameraRecordLogExt = new ArrayList<NpRecordLogExt>();
						scheduleRecordLog = new ArrayList<NpScheduleLog>();
						Toolkit.scheduleRecordLogList = new ArrayList<List<NpScheduleLog>>();
						Toolkit.cameraRecordLogListExt = new ArrayList<List<NpRecordLogExt>>();
						Toolkit.cameraRecordLog = new ArrayList<NpRecordLog>();
						// The myTemp end starts at the computed end. If no record ending inside
						// the window is seen, CheckIfRecordExist writes back this same end. It is
						// set here for profile 0; the profile 1 check sets it from its own end.
						myTempHour = myEndHour;
						myTempMinute = myEndMinute;
						myTempSecond = myEndSecond;
						
						// For profile 0 the result comes from profile 0 alone. On DMS, profile 1
						// is still checked so its start and end fields are filled, but its result
						// is ignored. For profile 1 the second call's result replaces the first.
						if(selectedProfileIndex==0){
							isRecordExist = CheckIfRecordExist(0);
							if(server.getServerType() == RemoteServer.DMS_SERVER)
								CheckIfRecordExist(1);
						}
						else{
							isRecordExist = CheckIfRecordExist(0);
							isRecordExist = CheckIfRecordExist(1);
						}
						
						
						// The start and end fields may have moved during the search, so both
						// durations are recomputed from the stored fields. Example: start moved to
						// 10:02:30 and end pulled to 10:10:00 gives 450 s.
						if (isRecordExist) {
							
							startCal = Calendar.getInstance();
							startCal.set(Calendar.YEAR, myYear);
							startCal.set(Calendar.MONTH, myMonth);
							startCal.set(Calendar.DAY_OF_MONTH, myDay);
							startCal.set(Calendar.HOUR_OF_DAY, myHour);
							startCal.set(Calendar.MINUTE, myMinute);
							startCal.set(Calendar.SECOND, mySecond);
							startCal.set(Calendar.MILLISECOND, myMilliSecond);
							startTime = startCal.getTime();

							Calendar endCal = Calendar.getInstance();
							endCal.set(Calendar.YEAR,myEndYear);
							endCal.set(Calendar.MONTH,myEndMonth);
							endCal.set(Calendar.DAY_OF_MONTH,myEndDay);
							endCal.set(Calendar.HOUR_OF_DAY, myEndHour);
							endCal.set(Calendar.MINUTE, myEndMinute);
							endCal.set(Calendar.SECOND, myEndSecond);
							endCal.set(Calendar.MILLISECOND, myEndMilliSecond);
							endTime = endCal.getTime();

							// Get duration between start and end.
							durationOfSeconds = (int) ((endTime.getTime() - startTime.getTime()) / 1000);
							
							startCal = Calendar.getInstance();
							startCal.set(Calendar.YEAR,myYear2);
							startCal.set(Calendar.MONTH,myMonth2);
							startCal.set(Calendar.DAY_OF_MONTH,myDay2);
							startCal.set(Calendar.HOUR_OF_DAY, myHour2);
							startCal.set(Calendar.MINUTE, myMinute2);
							startCal.set(Calendar.SECOND, mySecond2);
							startCal.set(Calendar.MILLISECOND, myMilliSecond2);
							startTime = startCal.getTime();

							endCal = Calendar.getInstance();
							endCal.set(Calendar.YEAR,myEndYear2);
							endCal.set(Calendar.MONTH,myEndMonth2);
							endCal.set(Calendar.DAY_OF_MONTH,myEndDay2);
							endCal.set(Calendar.HOUR_OF_DAY, myEndHour2);
							endCal.set(Calendar.MINUTE, myEndMinute2);
							endCal.set(Calendar.SECOND, myEndSecond2);
							endCal.set(Calendar.MILLISECOND, myEndMilliSecond2);
							endTime = endCal.getTime();

							// Get duration between start and end.
							duration2OfSeconds = (int) ((endTime.getTime() - startTime.getTime()) / 1000);						
							
							// Every start and end field of both groups, both durations, the
							// profile and the indices are passed on. The server index is stored
							// under the same "MyViewSeverIndex" key that onCreate reads.
							Bundle bundle = new Bundle();

							Intent intent = new Intent(PlaybackMenuActivity.this,
									PlaybackStartActivity.class);
							bundle.putInt("Year", myYear);
							bundle.putInt("Month", myMonth);
							bundle.putInt("Day", myDay);
							bundle.putInt("Hour", myHour);
							bundle.putInt("Minute", myMinute);
							bundle.putInt("Second", mySecond);
							bundle.putInt("MilliSecond", myMilliSecond);
							
							bundle.putInt("Year2", myYear2);
							bundle.putInt("Month2", myMonth2);
							bundle.putInt("Day2", myDay2);
							bundle.putInt("Hour2", myHour2);
							bundle.putInt("Minute2", myMinute2);
							bundle.putInt("Second2", mySecond2);
							bundle.putInt("MilliSecond2", myMilliSecond2);

							bundle.putInt("EndYear", myEndYear);
							bundle.putInt("EndMonth", myEndMonth);
							bundle.putInt("EndDay", myEndDay);
							bundle.putInt("EndHour", myEndHour);
							bundle.putInt("EndMinute", myEndMinute);
							bundle.putInt("EndSecond", myEndSecond);
							bundle.putInt("EndMilliSecond", myEndMilliSecond);
							
							bundle.putInt("EndYear2", myEndYear2);
							bundle.putInt("EndMonth2", myEndMonth2);
							bundle.putInt("EndDay2", myEndDay2);
							bundle.putInt("EndHour2", myEndHour2);
							bundle.putInt("EndMinute2", myEndMinute2);
							bundle.putInt("EndSecond2", myEndSecond2);
							bundle.putInt("EndMilliSecond2", myEndMilliSecond2);
							
							bundle.putInt("ProfileIndex", selectedProfileIndex);
							
							bundle.putInt("Duration2", duration2OfSeconds);
							bundle.putInt("Duration", durationOfSeconds);
							bundle.putInt("ServerIndex", serverIndex);
							bundle.putInt("CameraIndex", cameraIndex);
							bundle.putInt("MyViewSeverIndex", myViewServerIndex);
							intent.putExtras(bundle);
							// CLEAR_TOP removes any activities above an existing
							// PlaybackStartActivity instead of stacking a second copy.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							finish();
						} else {
							// When the playback login flag is set, the user is sent back to the
							// camera view before the toast, and the flag is cleared so this
							// happens only once.
							if(Toolkit.isPlaybackLogin) {
								Bundle bundle = new Bundle();
								Intent intent = new Intent(PlaybackMenuActivity.this,
										CameraDPTZActivity.class);								
								bundle.putInt("ServerIndex", serverIndex);
								bundle.putInt("CameraIndex", cameraIndex);
								bundle.putInt("MyViewSeverIndex", myViewServerIndex);
								intent.putExtras(bundle);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								Toolkit.isPlaybackLogin = false;
							}
							runOnUiThread(new Runnable() {
								public void run() {
									Context context = getApplicationContext();
									if(server.getServerType() != RemoteServer.DMS_SERVER){
										toast = Toast.makeText(context,
												getResources().getString(R.string.msg_playback_no_data), Toast.LENGTH_LONG);
									}
									else{
										// DMS messages name the selected profile, because only
										// that profile's records were searched.
										String recnum = (selectedProfileIndex ==0) ? "Record 1:":"Record 2:";
										toast = Toast.makeText(context,
												recnum + getResources().getString(R.string.msg_playback_no_data), Toast.LENGTH_LONG);
									}
									// The toast sits at the bottom centre, raised 90 pixels.
									toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,90);
									toast.show();
								}
							});
							finish();
						}
					}
					else 
					{
						// Reached only when login to the playback server failed.
						runOnUiThread(new Runnable() {
							public void run() {
								Context context = getApplicationContext();
								toast = Toast.makeText(context,
										getResources().getString(R.string.msg_playback_check_permission), Toast.LENGTH_LONG);
								toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,90);
								toast.show();
							}
						});
						finish();
					}	
					
			}
		});
	}

	/**
	 * Clears the application's current-activity reference if it still points here.
	 */
	public void onDestroy() {
		super.onDestroy();
		app.resetCurrentActivity(this);
	}

	public void onResume() {
		super.onResume();
		// Registers this activity as current so application-wide callbacks can reach it.
		NuApplication.setCurrentActivity(this);
	}

	public void onPause() {
		super.onPause();
		// Drops the portrait lock set in onCreate or onConfigurationChanged and unregisters this
		// activity as current.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		app.resetCurrentActivity(this);
	}

	/**
	 * Called once per id by showDialog; the activity caches the dialog after that. Any id other
	 * than the two picker ids returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

		case ID_DATEPICKER:
			// Opens on the first group's date. The subclass keeps the title fixed while the user
			// scrolls.
			dialog = new CustomerDatePickerDialog(this, myDateSetListener,
					myYear, myMonth, myDay); 
			dialog.setTitle("Set Date"); 
			break;

		case ID_TIMEPICKER:
			// The false flag selects 12-hour display. The listener still receives a 0–23 hour.
			dialog = new TimePickerDialog(this, myTimeSetListener, myHour,
					myMinute, false);
			break;
		}
		return dialog;
	}
	
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	// Repeats the onCreate check so the portrait lock is reapplied after a configuration
    	// change while auto-rotate is off.
    	if (android.provider.Settings.System.getInt(this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
    		super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
    }

   
	/**
	 * Builds the search window [st, et] in epoch seconds from the chosen date and this profile's
	 * hour and minute, lasting durationOfSeconds. It loads the day's logs, finds the playback
	 * device id for the camera, and scans the matching records. It returns true only if some
	 * record (and, on schedule-based servers, a schedule entry) covers the window start or starts
	 * inside the window. Along the way it moves the profile's start fields to such a later start
	 * and, when no record covers et, pulls the end time-of-day back to the last record end seen
	 * inside the window.
	 */
	public boolean CheckIfRecordExist(int profileIndex) {
		// Each profile's window starts at its own start fields, which the other profile's check
		// leaves as chosen.
		Calendar startCal = Calendar.getInstance();
		startCal.set(Calendar.YEAR, myYear);
		startCal.set(Calendar.MONTH, myMonth);
		startCal.set(Calendar.DAY_OF_MONTH, myDay);
		startCal.set(Calendar.HOUR_OF_DAY, profileIndex == 0 ? myHour : myHour2);
		startCal.set(Calendar.MINUTE, profileIndex == 0 ? myMinute : myMinute2);
		// Seconds are zeroed but milliseconds are not. The division by 1000 below truncates them
		// away, so st is a whole second.
		startCal.set(Calendar.SECOND, 0);
		NpDateTime startTime = new NpDateTime(startCal.get(Calendar.YEAR),startCal.get(Calendar.MONTH),startCal.get(Calendar.DAY_OF_MONTH),startCal.get(Calendar.HOUR_OF_DAY),startCal.get(Calendar.MINUTE),0,0);
		// Example: a 10:00:00 start with durationOfSeconds 120 gives et = st + 120.
		long st = startCal.getTimeInMillis()/1000;
   
		startCal.add(Calendar.SECOND, durationOfSeconds);
		NpDateTime endTime = new NpDateTime(startCal.get(Calendar.YEAR),startCal.get(Calendar.MONTH),startCal.get(Calendar.DAY_OF_MONTH),startCal.get(Calendar.HOUR_OF_DAY),startCal.get(Calendar.MINUTE),startCal.get(Calendar.SECOND),0);
		long et = startCal.getTimeInMillis()/1000;

		int serverType = server.getServerType();

		Boolean isStartFound = false;
		Boolean isEndFound = false;
		// These ids stay default-constructed when no device lookup below matches, so later
		// comparisons use their default fields.
		NpID npId = new NpID();
		NpIDExt npIdExt = new NpIDExt();
		int recordLogSize = 0;
		int scheduleLogSize = 0;
		// Profile 1 starts from its own computed end, not from an end profile 0 found.
		if (profileIndex == 1) {
			myTempHour = myEndHour2;
			myTempMinute = myEndMinute2;
			myTempSecond = myEndSecond2;
		}

	   	// Logs are requested for the whole calendar day of the window start, starting at midnight.
	   	NpDateTime startDay = new NpDateTime(startTime.m_year, startTime.m_month, startTime.m_day, 0, 0, 0, 0);
		// Retrieves all record logs for specified day.

		if (serverType != RemoteServer.DMS_SERVER && serverType != RemoteServer.KTC_NUUO_NVR && serverType != RemoteServer.MAINCONSOLE_NAS_SERVER) {
			if (Toolkit.loginFromMyView) {
				if (serverType == RemoteServer.CRYSTAL_SERVER) {
					this.refreshResult |= app.serverManagerList.get(server.getLoginSequenceIndex()).getRecordLogsExt(startDay, cameraRecordLogExt);	
				}
				else{
					this.refreshResult |= app.serverManagerList.get(server.getLoginSequenceIndex()).getRecordLogs(startDay, cameraRecordLog);
				}
			} else {
				if(server.getServerType() == RemoteServer.CRYSTAL_SERVER){
					this.refreshResult |= app.serverManager.getRecordLogsExt(startDay, cameraRecordLogExt);
				}
				else{
					this.refreshResult |= app.serverManager.getRecordLogs(startDay, cameraRecordLog);
				}
			}
			// The device id is resolved only if every fetch so far returned 0.
			if (this.refreshResult == 0) {
				if(serverType == RemoteServer.CRYSTAL_SERVER){
					npIdExt = streamingHandle.getCameraNpIDExt();
				}
				else{
					// A Titan camera matches on both central and local id, and the first sensor's
					// id is taken. The loop does not break, so the last matching camera wins.
					for (int i=0; i<server.getPlaybackNpDevicGroup().camera.size();i++){
						if(streamingHandle.getCameraNpID().centralID == server.getPlaybackNpDevicGroup().camera.get(i).id.centralID &&
						   streamingHandle.getCameraNpID().localID == server.getPlaybackNpDevicGroup().camera.get(i).id.localID)
							npId = server.getPlaybackNpDevicGroup().camera.get(i).sensorList.get(0).id;
					}
				}
			}
		} else {
			// On DMS, logs are fetched only by the profile 0 call. The profile 1 call reuses those
			// lists, so it must follow a profile 0 call in the same tap, as the click handler
			// does.
			if (serverType == RemoteServer.DMS_SERVER) {
				if(profileIndex == 0){				
				this.refreshResult = app.playbackServerManager.refreahRecordLogs();
				this.refreshResult |= app.playbackServerManager.getScheduleLogsList(startDay, Toolkit.scheduleRecordLogList);
				this.refreshResult |= app.playbackServerManager.getRecordLogsListExt(startDay, Toolkit.cameraRecordLogListExt);
				}
				// Either list being empty means no data for any profile.
				if (Toolkit.scheduleRecordLogList.size() == 0 || Toolkit.cameraRecordLogListExt.size() == 0){
					return false;
				} 
				else if(Toolkit.scheduleRecordLogList.size() == 1 || Toolkit.cameraRecordLogListExt.size() == 1){
					if(profileIndex == 1){
						return false;
					}
				}
			} else {
				// KTC and NAS load a flat record list. Only the first schedule list is used, and
				// it is copied into the scheduleRecordLog field.
				this.refreshResult = app.playbackServerManager.refreahRecordLogs();
				this.refreshResult |= app.playbackServerManager.getScheduleLogsList(startDay, Toolkit.scheduleRecordLogList);
				this.refreshResult |= app.playbackServerManager.getRecordLogs(startDay, cameraRecordLog);
				Toolkit.cameraRecordLog = cameraRecordLog;
				
				if (Toolkit.scheduleRecordLogList.size() == 0)
					return false;
				scheduleRecordLog = Toolkit.scheduleRecordLogList.get(0);
			}
			if (this.refreshResult == 0) {
				
				if(Toolkit.loginFromMyView) {	
					if (serverType == RemoteServer.DMS_SERVER) {
						// On DMS in MyView mode, cameras match on local id only, and the first
						// match ends the loop.
						int i = 0;
						
						for (i=0; i<server.getPlaybackNpDevicGroup().camera.size();i++){
							if(streamingHandle.getCameraNpID().localID == server.getPlaybackNpDevicGroup().camera.get(i).id.localID){
								npId = server.getPlaybackNpDevicGroup().camera.get(i).id;
								break;
							}
						}	
					} else {
						// playback device IDs are offset by 10000 from the live ones
						NpID camera = new NpID();
						// Example: a live local id of 10005 becomes 5, which is then compared
						// against each playback camera's central id.
						camera.centralID = streamingHandle.getCameraNpID().centralID;
						camera.localID = streamingHandle.getCameraNpID().localID - 10000;	
						
						for (int i=0; i<server.getPlaybackNpDevicGroup().camera.size();i++){
							if(camera.localID == server.getPlaybackNpDevicGroup().camera.get(i).id.centralID){
								npId = server.getPlaybackNpDevicGroup().camera.get(i).id;
								break;
							}
						}	
					}
				}
				else {
					if (serverType == RemoteServer.DMS_SERVER) {
						int i = 0;
					
						for (i=0; i<server.getPlaybackNpDevicGroup().camera.size();i++){
							// Outside MyView mode the live id comes from the live device group
							// entry at cameraIndex.
							if(server.getNpDevicGroup().camera.get(cameraIndex).id.localID == server.getPlaybackNpDevicGroup().camera.get(i).id.localID){
								npId = server.getPlaybackNpDevicGroup().camera.get(i).id;
								break;
							}
						}	
						
					} else {
						// playback device IDs are offset by 10000 from the live ones
						NpID camera = new NpID();
						camera.centralID = server.getCameraStreamingHandle(cameraIndex).getCameraNpID().centralID;
						camera.localID = server.getCameraStreamingHandle(cameraIndex).getCameraNpID().localID - 10000;	
						
						for (int i=0; i<server.getPlaybackNpDevicGroup().camera.size();i++){
							if(camera.localID == server.getPlaybackNpDevicGroup().camera.get(i).id.centralID){
								npId = server.getPlaybackNpDevicGroup().camera.get(i).id;
								break;
							}
						}			
					}
					
				}
			}
		}

		// Picks the list sizes to scan. Crystal has no schedule logs, so scheduleLogSize stays 0.
		// DMS takes the lists at the profile's position.
		if (serverType == RemoteServer.CRYSTAL_SERVER || serverType == RemoteServer.DMS_SERVER) {
			if (serverType == RemoteServer.CRYSTAL_SERVER) {
				recordLogSize = cameraRecordLogExt.size();
			} else if (serverType == RemoteServer.DMS_SERVER) {
				recordLogSize = Toolkit.cameraRecordLogListExt.get(profileIndex).size();
				scheduleLogSize = Toolkit.scheduleRecordLogList.get(profileIndex).size();
			}
		} else {
			recordLogSize = cameraRecordLog.size();
			scheduleLogSize = scheduleRecordLog.size();
		}
		
		for (int i = 0; i < recordLogSize; i++) {
			NpRecordLogExt recordExt = null;
			NpRecordLog record = null;
			Boolean getMatchDeviceID = false;
			// A record counts only when it belongs to the resolved device. DMS and Crystal compare
			// local ids, Titan compares local ids, KTC and NAS compare central ids, and any other
			// server type never matches.
			if (serverType == RemoteServer.CRYSTAL_SERVER || serverType == RemoteServer.DMS_SERVER) {
				if (serverType == RemoteServer.CRYSTAL_SERVER) {
					recordExt = cameraRecordLogExt.get(i);
				}
				else if (serverType == RemoteServer.DMS_SERVER) {
					recordExt = Toolkit.cameraRecordLogListExt.get(profileIndex).get(i);
				}
			
				if(serverType == RemoteServer.DMS_SERVER){
					if(npId.localID == recordExt.getDeviceID().localID){
						getMatchDeviceID = true;
					}
				}
				else{
					if(npIdExt.localID == recordExt.getDeviceID().localID && serverType == RemoteServer.CRYSTAL_SERVER)
						getMatchDeviceID = true;
				}
			} else {
				record = cameraRecordLog.get(i);
				if ((npId.localID == record.getDeviceID().localID && serverType == RemoteServer.TITAN_SERVER)
					||(npId.centralID == record.getDeviceID().centralID && (serverType == RemoteServer.KTC_NUUO_NVR||serverType == RemoteServer.MAINCONSOLE_NAS_SERVER))) {
					getMatchDeviceID = true;
				}
			}
			if (getMatchDeviceID) {
				// Record bounds are converted to epoch seconds so they compare directly with st
				// and et.
				long record_start_sec =0;
		    long record_end_sec=0;
				if (serverType == RemoteServer.CRYSTAL_SERVER || serverType == RemoteServer.DMS_SERVER) {
			     record_start_sec = recordExt.getStartTime().getTime()/1000;
			     record_end_sec = recordExt.getEndTime().getTime()/1000;
				}
				else{
		     record_start_sec = record.getStartTime().getTime()/1000;
		     record_end_sec = record.getEndTime().getTime()/1000;
				}
			    // The start is found either when a record spans st, or when a record starts inside
			    // [st, et]. In the second case the start moves to that record's start.
			    if (isStartFound == false) {
			    	if ((st >= record_start_sec) &&
			    		(st <= record_end_sec)) {
						// Schedule-based servers also require a schedule entry for the same
						// device. If one spans st the start stays. If one only starts inside the
						// window, this profile's start fields move to that schedule start.
						if (serverType == RemoteServer.DMS_SERVER ||
								serverType == RemoteServer.KTC_NUUO_NVR ||
								serverType == RemoteServer.MAINCONSOLE_NAS_SERVER) {
							Boolean matchScheduleTime = false;
							for (int j = 0; j < scheduleLogSize; ++j) {
								NpScheduleLog scheduleLog;
								if(serverType == RemoteServer.DMS_SERVER) 
									scheduleLog = Toolkit.scheduleRecordLogList.get(profileIndex).get(j);
								else
									scheduleLog = scheduleRecordLog.get(j);
								if ((scheduleLog.getDeviceID().localID == npId.localID
										&& serverType == RemoteServer.DMS_SERVER)||(scheduleLog.getDeviceID().centralID == npId.centralID && 
										(serverType == RemoteServer.KTC_NUUO_NVR||serverType == RemoteServer.MAINCONSOLE_NAS_SERVER))) {									
								long scheduleLog_start_sec = scheduleLog.getStartTime().getTime() / 1000;
								long scheduleLog_end_sec = scheduleLog.getEndTime().getTime() / 1000;

								
								if ((st >= scheduleLog_start_sec) &&
										(st <= scheduleLog_end_sec)){								
									matchScheduleTime = true;
									break;
								}
								else{
									if ((scheduleLog_start_sec >= st) &&
											(scheduleLog_start_sec <= et)){
										// Profile 0 writes the first start group and profile 1 the
										// second. Date.get* returns local time-of-day, while the
										// date fields stay as chosen.
										if(profileIndex == 0){
											myHour = scheduleLog.getStartTime().getHours();
											myMinute = scheduleLog.getStartTime().getMinutes();
											mySecond = scheduleLog.getStartTime().getSeconds();
											Calendar ccc = Calendar.getInstance();
											ccc.setTime(scheduleLog.getStartTime());
											myMilliSecond = ccc.get(Calendar.MILLISECOND);
										}
										else{
											myHour2 = scheduleLog.getStartTime().getHours();
											myMinute2 = scheduleLog.getStartTime().getMinutes();
											mySecond2 = scheduleLog.getStartTime().getSeconds();
											Calendar ccc = Calendar.getInstance();
											ccc.setTime(scheduleLog.getStartTime());
											myMilliSecond2 = ccc.get(Calendar.MILLISECOND);
										}
								    	matchScheduleTime = true;
								    	break;
									}
								}
							 }
						}
						 // Without a matching schedule, the start remains unfound and later
						 // records are still tried.
						 if (matchScheduleTime == true) {
							 isStartFound = true;
						 }
						}
					    else {
						    // For Crystal and Titan, a record spanning st is enough.
						    isStartFound = true;
					    }
					}
					else if ((record_start_sec >= st) &&
							 (record_start_sec <= et)) 
					{
						// Defaults to true so Crystal and Titan accept the record start alone;
						// schedule-based types reset it below.
						Boolean matchScheduleTime = true;
						if(serverType == RemoteServer.CRYSTAL_SERVER || serverType == RemoteServer.DMS_SERVER) {
							if(profileIndex == 0){
								myHour = recordExt.getStartTime().getHours();
								myMinute = recordExt.getStartTime().getMinutes();
								mySecond = recordExt.getStartTime().getSeconds();
								Calendar ccc = Calendar.getInstance();
								ccc.setTime(recordExt.getStartTime());
								myMilliSecond = ccc.get(Calendar.MILLISECOND);
							}
							else{
								myHour2 = recordExt.getStartTime().getHours();
								myMinute2 = recordExt.getStartTime().getMinutes();
								mySecond2 = recordExt.getStartTime().getSeconds();
								Calendar ccc = Calendar.getInstance();
								ccc.setTime(recordExt.getStartTime());
								myMilliSecond2 = ccc.get(Calendar.MILLISECOND);
							}
						} else {
							// For Titan, KTC and NAS this always writes the first start group,
							// whatever profileIndex is.
							myHour = record.getStartTime().getHours();
							myMinute = record.getStartTime().getMinutes();
							mySecond = record.getStartTime().getSeconds();
							Calendar ccc = Calendar.getInstance();
							ccc.setTime(record.getStartTime());
							myMilliSecond = ccc.get(Calendar.MILLISECOND);
						}
						if (serverType == RemoteServer.DMS_SERVER ||
								serverType == RemoteServer.KTC_NUUO_NVR ||
								serverType == RemoteServer.MAINCONSOLE_NAS_SERVER) {
							// The start fields written above stay moved even when no schedule
							// entry matches in this loop.
							matchScheduleTime = false;
							for (int j = 0; j < scheduleLogSize; ++j) {
								NpScheduleLog scheduleLog;
								if(serverType == RemoteServer.DMS_SERVER) {	
									scheduleLog = Toolkit.scheduleRecordLogList.get(profileIndex).get(j);
								}
								else
									scheduleLog = scheduleRecordLog.get(j);

								if ((npId.localID == scheduleLog.getDeviceID().localID && serverType == RemoteServer.DMS_SERVER) || 
										(npId.centralID == scheduleLog.getDeviceID().centralID && 
										(serverType == RemoteServer.MAINCONSOLE_NAS_SERVER||serverType == RemoteServer.KTC_NUUO_NVR))) {	
								
								long scheduleLog_start_sec = scheduleLog.getStartTime().getTime() / 1000;
								long scheduleLog_end_sec = scheduleLog.getEndTime().getTime() / 1000;
								if ((st >= scheduleLog_start_sec) &&
										(st <= scheduleLog_end_sec)){	
									matchScheduleTime = true;
									break;
								}
								else{
									if ((scheduleLog_start_sec >= st) &&
											(scheduleLog_start_sec <= et)){
										if(profileIndex == 0){
											myHour = scheduleLog.getStartTime().getHours();
											myMinute = scheduleLog.getStartTime().getMinutes();
											mySecond = scheduleLog.getStartTime().getSeconds();
											Calendar ccc = Calendar.getInstance();
											ccc.setTime(scheduleLog.getStartTime());
											myMilliSecond = ccc.get(Calendar.MILLISECOND);
										}
										else{
											myHour2 = scheduleLog.getStartTime().getHours();
											myMinute2 = scheduleLog.getStartTime().getMinutes();
											mySecond2 = scheduleLog.getStartTime().getSeconds();
											Calendar ccc = Calendar.getInstance();
											ccc.setTime(scheduleLog.getStartTime());
											myMilliSecond2 = ccc.get(Calendar.MILLISECOND);
									    }
								    	matchScheduleTime = true;
								    	break;
									}
								}
							 }
						  }
				        }
						// Set only when the schedule check passed or was not required.
						if (matchScheduleTime == true) {
							isStartFound = true;
						} 
					 }
			       }
				// A record spanning et keeps the computed end. Otherwise a record ending inside
				// [st, et] stores its end in the temp fields; later such records overwrite it, so
				// the last one scanned wins.
				if (isEndFound == false) {
					if ((et >= record_start_sec) &&
					    (et <= record_end_sec)) 
					{
					    isEndFound = true;
					}
					else if ((st <= record_end_sec) &&
			                 (record_end_sec <= et)) 
				    {
						if (serverType == RemoteServer.CRYSTAL_SERVER || serverType == RemoteServer.DMS_SERVER) {
						     myTempHour = recordExt.getEndTime().getHours();
						     myTempMinute = recordExt.getEndTime().getMinutes();
						     myTempSecond = recordExt.getEndTime().getSeconds();
						     Calendar ccc = Calendar.getInstance();
						     ccc.setTime(recordExt.getEndTime());
						     myTempMilliSecond = ccc.get(Calendar.MILLISECOND);
						} 
						else {
						     myTempHour = record.getEndTime().getHours();
						     myTempMinute = record.getEndTime().getMinutes();
						     myTempSecond = record.getEndTime().getSeconds();
						     Calendar ccc = Calendar.getInstance();
						     ccc.setTime(record.getEndTime());
						     myTempMilliSecond = ccc.get(Calendar.MILLISECOND);
				       }
					} 
				} 
				// The scan stops as soon as both the start and the end are settled.
				if (isStartFound == true && isEndFound == true) {
					break;
				}
			}
	     }
		 // Only the time-of-day parts are replaced; the end date stays. Example: window
		 // 10:00–10:10 with one record from 9:50 to 10:04 finds the start, leaves the end unfound
		 // and the temp at 10:04:00, so the end becomes 10:04 and the later duration is 240 s.
		 if (isEndFound == false) {
			 if(profileIndex == 0){
				myEndHour = myTempHour;
				myEndMinute = myTempMinute;
				myEndSecond = myTempSecond;
				myEndMilliSecond = myTempMilliSecond;
			 }
			 else{
			 	myEndHour2 = myTempHour;
			 	myEndMinute2 = myTempMinute;
			 	myEndSecond2 = myTempSecond;
			 	myEndMilliSecond2 = myTempMilliSecond;
			 }
	    }
		// Only the start search decides the result. An unfound end just shortens the window.
		return isStartFound;
	 }

	class CustomerDatePickerDialog extends DatePickerDialog {
		/**
		 * Passes the listener and initial date straight to DatePickerDialog.
		 */
		public CustomerDatePickerDialog(Context context,OnDateSetListener callBack, int year, int monthOfYear,int dayOfMonth) { 
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}
		public void onDateChanged(DatePicker view, int year, int month, int day) {  
			super.onDateChanged(view, year, month, day);
			// Reapplies the fixed title after the base handler runs, whatever the base class does
			// with the title on each change.
			this.setTitle("Set Date");
		}
	}
	
 	// This class prevents from selecting previous date.
	public class datePickerSon extends DatePickerDialog {

		/**
		 * Same construction as the base dialog; the restriction lives in onDateChanged.
		 */
		public datePickerSon(Context context,
				OnDateSetListener callBack, int year, int monthOfYear,
				int dayOfMonth) {
			super(context, callBack, year, monthOfYear, dayOfMonth);
		}

		/**
		 * Rewrite the method to disable selecting previous date.
		 */
		public void onDateChanged(DatePicker view, int year, int month, int day) {
			super.onDateChanged(view, year, month, day);
			// Example: picking tomorrow gives tomorrow at midnight, which is after now, so it is
			// kept. Picking today or an earlier day gives a midnight that is not after now, so the
			// picker is reset to today.
			if (!isDateAfter(view))
			// when the date is not after now, change to the current date
			{
				Calendar mCalendar = Calendar.getInstance();
				// Passes this dialog as the change listener again, so later scrolling still runs
				// through this check.
				view.init(mCalendar.get(Calendar.YEAR), mCalendar
						.get(Calendar.MONTH), mCalendar
						.get(Calendar.DAY_OF_MONTH), this);
			}
		}

		/**
		 * Checks if the given Date is after the current time.
		 * 
		 * @param tempView
		 *            The date to check
		 * @return true if the date is after now and false otherwise.
		 */
		private boolean isDateAfter(DatePicker tempView) {
			Calendar mCalendar = Calendar.getInstance();
			Calendar tempCalendar = Calendar.getInstance();
			// Compares the picked day at 00:00:00 (milliseconds carried over from now) against the
			// current instant.
			tempCalendar.set(tempView.getYear(), tempView.getMonth(), tempView
					.getDayOfMonth(), 0, 0, 0);
			return tempCalendar.after(mCalendar);
		}
	}
    	
}
