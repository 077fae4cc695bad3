/*
 * Shows the saved servers (group 0) and saved multi-server views (group 1) in an expandable list,
 * and drives connecting to them, editing them and deleting them. All data lives in shared
 * NuApplication fields, so this activity reads and rewrites app.serverList, the view lists and the
 * push-notification lists. It also exchanges flags with other screens through static Toolkit
 * fields such as loginInProgress, islogin and loginServerIndex. Tapping a server runs login() on a
 * worker thread with the shared app.serverManager. Tapping a view runs loginMyView(), which logs
 * each member server in with its own ServerManager; on success either path opens the next activity
 * for result. Add and edit go through ServerEditActivity or MyViewEditActivity and come back in
 * onActivityResult, which applies the change, saves the config and redraws; positions are passed
 * between callbacks as extras on this activity's own intent.
 */
package com.ralleto.platform.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ParseException;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torlalix.torlalix.R;
import com.google.android.gcm.GCMRegistrar;
import com.ralleto.liveviewer.MyViewServerHelper;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ServerHelper;
import com.ralleto.liveviewer.ds.EventInfo;
import com.ralleto.liveviewer.ds.MyViewCameraInfo;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpServerInfo;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.Toolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Ending this activity ends the whole process unless NuApplication.popToRootView was set first
 * (see onDestroy), so other screens must set that flag when they return here by finishing the
 * activity.
 */
public class ServerListActivity extends SherlockActivity {
	/**
	 * Ids for the managed dialogs built in onCreateDialog; the delete dialog is removed before
	 * each showing so that it is rebuilt with the current positions.
	 */
	private static final int DIALOG_YES_NO_DELETE_SERVER = 1;
	/**
	 * The logging-in dialog is stored in app.progressDialog so that worker threads in login() and
	 * loginMyView() can cancel it.
	 */
	private static final int DIALOG_LOGINING 		= 2;
	
	/**
	 * Request codes for the editors; onActivityResult treats REQUEST_ADD as "create a new server"
	 * and every other code as "edit the server at SelectedServerIndex".
	 */
	private static final int REQUEST_ADD = 1;
	private static final int REQUEST_EDIT = 2;
	/**
	 * Request codes for the screens opened after a login; onActivityResult has no branch for them
	 * beyond the RESULT_* codes below.
	 */
	private static final int REQUEST_SERVER_CONNECT = 3;
	private static final int REQUEST_P2PSERVER_CONNECT = 4;
	
	/**
	 * Actions passed to onClickServer: a tap connects, and the context menu chooses edit or
	 * delete.
	 */
	private static final int BTN_CONNCET = 1;
	private static final int BTN_EDIT = 2;
	private static final int BTN_DELETE = 3;
	
	/**
	 * Result codes the edit screens return; RESULT_DELETE carries the server position as
	 * "ServerIndex", and the two save codes carry the full server fields.
	 */
	public static final int RESULT_SAVE = 1;
	public static final int RESULT_SAVE_AND_CONNECT = 2;
	public static final int RESULT_DELETE = 3;
	
    private Context context;
    private NuApplication app;
	/**
	 * Set true by the loginMyView worker once any member server logs in; the worker reads it after
	 * its loop to pick the outcome message.
	 */
	private boolean connectSuccess = false;
			
    /**
     * Position among successfully logged-in view servers of the first one to succeed, sent to
     * CameraListActivity as "Index"; it is assigned only while it still holds -1.
     */
    private int serverIndex = -1;
	/**
	 * Count of view servers logged in so far; resetServerListPage zeroes it and each successful
	 * login in loginMyView adds one.
	 */
	private int serverLoginSuccessNum = 0;
    /**
     * Rebuilt by every resetServerListPage call; the notifyDataSetChanged calls elsewhere need
     * that method to have run once, which onResume ensures.
     */
    ExpandableAdapter viewAdapter = null;
    
    /**
     * Push registration token, read from GCMRegistrar inside the unregister worker and sent with
     * both the server unregister call and the HTTP fallback.
     */
    private String regId;
    AsyncTask<Void, Void, Void> mRegisterTask;
    
    /**
     * Kept as a field so that the empty-name warning can show the same name prompt again.
     */
    private AlertDialog.Builder myViewAlertDialog;
    /**
     * Replaces myViewName as the prompt's input after an empty-name warning; the name check
     * accepts text from either box.
     */
    private EditText textInputInDialog = null;
    /**
     * Input box for the view name in the add and rename prompts.
     */
    private EditText myViewName = null;
    
	long test = 0;
	
    // For list view
    List<Map<String, String>> myViewListView = new ArrayList<Map<String, String>>();
    /**
     * Group 0 child data, one map per server in app.serverList order.
     */
    List<Map<String, String>> myServerListView = new ArrayList<Map<String, String>>();
    /**
     * Child data for both groups in group order: index 0 holds the server entries and index 1 the
     * view entries.
     */
    List<List<Map<String, String>>> expandableListView = new ArrayList<List<Map<String, String>>>();
    
    /**
     * Body of the last blacklist HTTP reply read by removePushFunction; only the exact reply
     * "UPDATE SUCCESS" counts as success.
     */
    static private String replyString = "";
    
    //===============================================
    // For activity control
    //===============================================
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // With system auto-rotate turned off, the screen is kept in portrait.
        boolean allow = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
        if (allow == false) {
	        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        setContentView(R.layout.server_list_view);
        
        // Stops a retry thread left over from an earlier view session before a new one can start.
        if (Toolkit.retryUnLoginServerThread != null) {
        	Toolkit.retryUnLoginServerThread.interrupt();
        	Toolkit.retryUnLoginServerThread = null;
        }
        
        context = this;
        // Toolkit keeps the current activity and application in static fields, and init() runs
        // only after both are set.
        Toolkit.currentActivity = (Activity) context;
        app = (NuApplication) getApplication();    
    	Toolkit.nuApp = app;
    	Toolkit.init();
            
        // Check server info on file
    	SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
    	// A zero counter means no server ids have been handed out yet, so setDefaultServerID
    	// numbers the saved servers and may insert a demo server.
    	int serverCountCheck = settings.getInt("ServerCountFromInstall", 0);
    	if (	serverCountCheck == 0)
    	{
    		setDefaultServerID();
    	}
    	
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen diagonal in inches from pixels over dpi on each axis; for example 1280x800 pixels
        // at 160 dpi gives 8 and 5 inches, sqrt(64+25) = 9.43, which is above 6.6 and so sets
        // deviceType 1.
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        if (screenInches > 6.6)
        {
        	Toolkit.deviceType = 1;
        }
        
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
        	// A positive "Errorcode" from the starting intent is turned into a message by
        	// showErrorInfo.
        	int errorcode = bundle.getInt("Errorcode");
			if (errorcode > 0)
			{
				showErrorInfo(errorcode);
			}
			
			// "EditServerInfo" is a 1-based server position; for example 3 opens the editor for
			// app.serverList.get(2), and 0 or a missing extra opens nothing.
			int serverindex = bundle.getInt("EditServerInfo");
			if (serverindex > 0)
			{
				ServerInfo server = app.serverList.get(serverindex-1);
				Intent intent = new Intent(this, ServerEditActivity.class);
				Bundle newbundle = new Bundle();
				// Stored on this activity's own intent, because onActivityResult's edit branch
				// reads SelectedServerIndex from there to find the server it updates.
				getIntent().putExtra("SelectedServerIndex", app.serverList.indexOf((RemoteServer)server));
				newbundle.putBoolean("ServerEdit", true);
				newbundle.putString("ServerName", server.getName());
				newbundle.putString("ServerAddress", server.getHost());
				newbundle.putInt("Port", server.getPort());
				newbundle.putInt("PlaybackPort", server.getPlaybackPort());
				newbundle.putString("UserName", server.getUserName());
				newbundle.putString("Password", server.getPassword());
				newbundle.putInt("ConnectionType", server.getConnectionType());
				newbundle.putString("P2pServerName", server.getP2pServerName());
				newbundle.putString("P2pServerId", server.getP2pServerId());
				newbundle.putString("P2pUserName", server.getP2pUserName());
				newbundle.putString("P2pUserPasswd", server.getP2pUserPasswd());
				newbundle.putInt("SelectedServerIndex", app.serverList.indexOf((RemoteServer)server));
				intent.putExtras(newbundle);
				// The result comes back as REQUEST_EDIT, so onActivityResult overwrites this
				// server rather than adding a new one.
				this.startActivityForResult(intent, REQUEST_EDIT);
			}
        }
    }
    
    protected void StartFrameRateThread()
    {
    	Thread frameRateThread = new Thread()
	    {	
			@Override
			public void run()
			{
				while (true)
				{
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							System.out.println("TEST");
						}
					});						
				}
			}
	    };
	    
	    frameRateThread.start();
    }
    
    protected void resetServerListPageThread()
    {
    	Thread resetThread = new Thread()
	    {	
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						for (int i=0; i<app.serverList.size(); i++)
						{
						    while (app.serverList.get(i).isLogout)
							{
								try {
									Thread.sleep(20);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						resetServerListPage();
					}
				});						
			}
	    };
	    
	    resetThread.start();
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	// Registers this screen as the application's current activity on every resume.
    	NuApplication.setCurrentActivity(this);
    	
    	System.out.println("=====>>>>Toolkit.autoLoginMyView="+Toolkit.autoLoginMyView);
    	
    	// Rebuilds the list on every resume so that servers or views changed on other screens show
    	// up.
    	resetServerListPage();
    	
    	// Another screen asks for an automatic re-login of the view at Toolkit.currentMyViewIndex
    	// by setting autoLoginMyView.
    	if (Toolkit.autoLoginMyView == true)
    	{
    		// Clears the lists of servers that failed during the earlier session before the new
    		// attempt fills them again.
    		Toolkit.myViewUnLoginServerList = new ArrayList<RemoteServer>();
    		Toolkit.retryLoginMsgTypeList = new ArrayList<Integer>();
    		
    		try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    		
    		// Polls every 20 ms until each server's isLogout flag is false, so the new login
    		// starts only after earlier logouts have finished.
    		for (int i=0; i<app.serverList.size(); i++)
			{
				while (app.serverList.get(i).isLogout)
				{
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
    		
    		// Empties and reloads the app-level view data that loginMyView reads.
    		initDataStruct();
    		
    		Toolkit.loginFromMyView = true;
    		// Group 1 is the view group; the flag is cleared afterwards so that the next resume
    		// does not log in again.
    		loginMyView(1, Toolkit.currentMyViewIndex);
    		Toolkit.autoLoginMyView = false;
    	} else {
    		// Without an auto-login, each resume retries the push unregistrations that are still
    		// pending.
    		UnRegisterPushNotificationThread();
    	}
    	
    }
     
    @Override
	public void onPause() {

		super.onPause();
		
		// Releases any portrait lock while the activity is in the background; onCreate and
		// onConfigurationChanged set it again when needed.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}  
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		
		// Leaving this screen exits the process, unless popToRootView marks a return to this
		// screen; that flag is cleared here so it applies only once.
		if (NuApplication.popToRootView == false )
		{
			System.exit(0);
		}
		else
		{
			NuApplication.popToRootView = false;
		}
	}  
    
    @Override
	public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
         
    	// Same portrait rule as onCreate, checked again after each configuration change.
    	boolean allow = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
        if (allow == false) {
	        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    
    //===============================================
    // For menu
    //===============================================
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.layout.menu, menu);
		
		// packageType 9 uses a white bar, matching the black text set for that package in the
		// adapter; all other packages use a dark bar.
		if (NuApplication.packageType == 9) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		} else {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		}
		
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only for the two menu ids handled here, so other items fall through to
		// default handling.
		boolean selected = false;

		switch (item.getItemId())
		{
			case R.id.menu_add_btn: 
				selected = true;
				
				// Views combine servers, so the add-view choice is offered only when at least one
				// server exists; with none, the server editor opens directly.
				if (app.serverList.size() > 0)
				{
					final CharSequence[] items = { getResources().getString(R.string.my_view_add_server), 
							getResources().getString(R.string.my_view_add_view) };
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.my_view_add_new_titile);
					alert.setNegativeButton(getResources().getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Do nothing.
						}
					});

		            alert.setItems(items, new DialogInterface.OnClickListener()
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int item)
		                {
		                    // Choice 0 adds a server; choice 1 asks for a view name and then opens
		                    // MyViewEditActivity.
		                    switch (item)
		                    {
		                        case 0:
		                        	startActivityForResult(new Intent(context, ServerEditActivity.class), REQUEST_ADD);
		                        	break;
		                        case 1:
		                        		myViewAlertDialog = new AlertDialog.Builder(ServerListActivity.this);
		                        		myViewAlertDialog.setTitle(R.string.my_view);
		                        		myViewAlertDialog.setMessage(R.string.my_view_input_name_titile);
		                        		myViewName = new EditText(ServerListActivity.this);
		                        		textInputInDialog = new EditText(ServerListActivity.this);
		                        		myViewAlertDialog.setView(myViewName);
		                        		// The Next action is registered as the negative button and
		                        		// Cancel as the positive one, so their positions in the
		                        		// dialog follow that mapping.
		                        		myViewAlertDialog.setNegativeButton(R.string.msg_next, new DialogInterface.OnClickListener()
		                        		{
		                        			public void onClick(DialogInterface dialog, int whichButton)
		                        			{
		                        				// Either box can hold the name: myViewName on the
		                        				// first showing, or textInputInDialog after the
		                        				// empty-name warning has swapped it in.
		                        				if (myViewName.getText().length() > 0 || textInputInDialog.getText().length() > 0)
		                        				{
		                        					// initDataStruct leaves app.serverManagerList empty,
		                        					// so the loop below adds one ServerManager per saved
		                        					// server for the view editor.
		                        					initDataStruct();
		                        					for (int i=0; i< app.serverList.size(); i++)
		                        					{
		                        						ServerManager serverManager = new ServerManager();
		                        						app.serverManagerList.add(serverManager);
		                        					}
		                        					for (ServerInfo server : app.serverList) {
			                        					NpServerList serverList = new NpServerList();
			                        					NpDeviceGroup npDeviceGroup = new NpDeviceGroup();
			                        					ArrayList<NpDeviceGroupExt> deviceGroupExtList = new ArrayList<NpDeviceGroupExt>();
				                        				
			                        					app.recordServerList.add(serverList);
				                        				app.cameraListInServer.add(npDeviceGroup);
				                        				app.cameraListInRecordServer.add(deviceGroupExtList);
		                        					}
		                        					Bundle bundle = new Bundle();
		                        					Intent intent = new Intent(context, MyViewEditActivity.class);
		                        					// The first box wins when both have text.
		                        					if (myViewName.getText().length() > 0)
		                        					{
		                        						bundle.putString("MyViewName", myViewName.getText().toString());
		                        					}
		                        					else
		                        					{
		                        						bundle.putString("MyViewName", textInputInDialog.getText().toString());
		                        					}
		                        					bundle.putBoolean("MyViewEdit", false);
		                        					intent.putExtras(bundle);
		                        					startActivityForResult(intent, REQUEST_ADD);
		                        				}
		                        				else
		                        				{
		                        					// On an empty name, the warning's OK button swaps a
		                        					// fresh EditText into the saved prompt builder and
		                        					// shows the prompt again.
		                        					AlertDialog.Builder builder = new AlertDialog.Builder(ServerListActivity.this);
		                        					builder.setTitle(R.string.msg_warning);
		                        					builder.setMessage(R.string.my_view_input_name_empty_alert);
		                        					builder.setCancelable(false);
		                        					builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener()
		                        					{
		                        						public void onClick(DialogInterface dialog, int whichButton)
		                        						{
		                        							textInputInDialog = new EditText(ServerListActivity.this);
			                        						myViewAlertDialog.setView(textInputInDialog);
			                        						myViewAlertDialog.create();
			                        						myViewAlertDialog.show();
		                        						}
		                        					});
		                        					builder.show();
		                        				}
		                        			}
		                        		});
			                        	// Cancel on the name prompt goes back to the add-choice
			                        	// dialog instead of closing the flow.
			                        	myViewAlertDialog.setPositiveButton(R.string.msg_cancel, new DialogInterface.OnClickListener()
					                    {
					                        public void onClick(DialogInterface dialog, int whichButton)
					                        {
					                        	alert.show();
					                        }
					                    });
			                        	myViewAlertDialog.create();
					                    myViewAlertDialog.show();
						            break;
		                    }
		                }
		            });
		            
		            // show() also creates the dialog, so the earlier create() call only builds an
		            // extra instance.
		            alert.create();
		            alert.show();
				} else {
					startActivityForResult(new Intent(context, ServerEditActivity.class), REQUEST_ADD);
				}
				break;
			case R.id.menu_info_btn:
				// showSwInfo throws NameNotFoundException if the package manager cannot find this
				// app's own package; it is only printed here.
				try {
					selected = true;
					showSwInfo();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				break;
		}
		return selected;
	}
    
    //===============================================
    // For dialog
    //===============================================
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Built once per id by the framework; DIALOG_YES_NO_DELETE_SERVER is removed before each
		// show so that this method reads fresh positions.
		Dialog res = null;
		
		String warningMsg;
		
		switch(id)
		{
		case DIALOG_YES_NO_DELETE_SERVER:
			// Positions stored by onClickServer on this activity's intent; each defaults to 0 if
			// the extra is missing.
			final int childPosition = getIntent().getIntExtra("SelectedChildPosition", 0);
			final int groupPosition = getIntent().getIntExtra("SelectedGroupPosition", 0);
			
			// Group 0 rows are servers and get the server-delete message; group 1 rows are views.
			if (groupPosition == 0)
			{
				warningMsg = getResources().getString(R.string.alert_delete_server);
			}
			else
			{
				warningMsg = getResources().getString(R.string.alert_delete_view);
			}
			res = new AlertDialog.Builder(this)
							.setTitle(R.string.msg_warning)
							.setMessage(warningMsg)
							.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
								
								@Override
									public void onClick(DialogInterface dialog, int which) {
										deleteServer(groupPosition, childPosition);
										viewAdapter.notifyDataSetChanged();
									}
							})
							.setNegativeButton(R.string.msg_no, null)
							.create();
			break;
		case DIALOG_LOGINING:
			// Not cancelable, so the user cannot dismiss it with Back while a worker thread is
			// logging in; only the workers cancel it.
			app.progressDialog = new ProgressDialog(this);
        	app.progressDialog.setMessage(getResources().getString(R.string.msg_connecting));
        	app.progressDialog.setIndeterminate(true);
        	app.progressDialog.setCancelable(false);
        	res = app.progressDialog;
			break;
		}
		
		return res;
	}
	
    //===============================================
    // For activity result
    //===============================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A delete result always refers to a server (group 0) at the position carried in
		// "ServerIndex".
		if (resultCode == RESULT_DELETE)
		{
			if (data != null)
			{
				Bundle bundle = data.getExtras();
				if (bundle != null)
				{
					deleteServer(0, bundle.getInt("ServerIndex"));
					viewAdapter.notifyDataSetChanged();
				}
			}
		}
		else if (resultCode == RESULT_SAVE || resultCode == RESULT_SAVE_AND_CONNECT)
		{
			if (data != null)
			{
				Bundle bundle = data.getExtras();
				if (bundle != null)
				{
					String serverName = bundle.getString("ServerName");
					String serverAddress = bundle.getString("ServerAddress");
					int port = bundle.getInt("Port");
					int playbackPort = bundle.getInt("PlaybackPort");
					String username = bundle.getString("UserName");
					String password = bundle.getString("Password");
					int connectionType = bundle.getInt("ConnectionType");
					String p2pServerName = bundle.getString("P2pServerName");
					String p2pServerId = bundle.getString("P2pServerId");
					String p2pUserName = bundle.getString("P2pUserName");
					String p2pUserPasswd = bundle.getString("P2pUserPasswd");
					
					SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
					RemoteServer server;
					// Adding a server takes the next install-wide number as its id; for example a
					// counter of 4 gives the new server id "5" and stores 5.
					if (requestCode == REQUEST_ADD)
					{
						int serverCount = settings.getInt("ServerCountFromInstall", 0);
						settings.edit().putInt("ServerCountFromInstall", serverCount + 1).commit();
						
						server = new RemoteServer();
						getIntent().putExtra("SelectedServerIndex", app.serverList.indexOf(server));
						server.setServerInfo(serverName, serverAddress, port, playbackPort, username, password, connectionType, p2pServerName, p2pServerId, p2pUserName, p2pUserPasswd, true, Integer.toString(serverCount + 1), RemoteServer.UNKNOWN_SERVER_TYPE);
						// The list row is added before the server goes into app.serverList, so the
						// child data and the server list grow together.
						addServerView(server);
						server.setNuApplication(app);
						app.serverList.add(server);
					}
					else
					{
						// Edits use the position saved on this intent when the editor was opened;
						// a missing extra falls back to position 0.
						server = app.serverList.get(getIntent().getIntExtra("SelectedServerIndex", 0));
						// The current push flag is carried over unless the identity change below
						// forces it to true.
						boolean pushNotifyEnable = server.getPushNotificationEnable();
						
						// A copy of the server's values before the edit, so that push
						// unregistration and event cleanup work with the old address, account and
						// id.
						RemoteServer serverTemp = new RemoteServer();
						serverTemp.setServerInfo(server.getName(), server.getHost(), server.getPort(), server.getPlaybackPort(), server.getUserName(), server.getPassword(),
												server.getConnectionType(), server.getP2pServerName(), server.getP2pServerId(), server.getP2pUserName(), server.getP2pUserPasswd(),
												true, server.getServerId(), server.getServerType());
						
						// A changed address or account makes this a new server
						boolean serverChanged;
						// For direct connections (type 0), a new host, user or port counts as a
						// new server; for example changing port 5566 to 5567 does. For P2P, a new
						// P2P id or P2P user counts.
						if (server.getConnectionType() == 0)
						{
							serverChanged = !server.getHost().equals(serverAddress) || !server.getUserName().equals(username) || server.getPort() != port;
						}
						else
						{
							serverChanged = !server.getP2pServerId().equals(p2pServerId) || !server.getP2pUserName().equals(p2pUserName);
						}
						
						if (serverChanged)
						{
							// Views that reference the old identity are pruned while the server is
							// still at its old position with its old values.
							deleteMyViewOfServer(0, getIntent().getIntExtra("SelectedServerIndex", 0));
							
							// For a numbered server of one of the three listed types, push
							// registration (if enabled) is removed and its stored events are
							// cleared under the old id; push is then switched on for the new
							// identity.
							if (server.getServerId() != null && 
								(server.getServerType() == RemoteServer.DMS_SERVER || 
								 server.getServerType() == RemoteServer.KTC_NUUO_NVR || 
								 server.getServerType() == RemoteServer.MAINCONSOLE_NAS_SERVER))
							{
								if (server.getPushNotificationEnable())
								{
									removePushFunction(serverTemp, false);
								}
								deleteServerEvent(serverTemp);
								pushNotifyEnable = true;
							}
							
							// A changed server gets a fresh number from the same counter, and its
							// type is reset so that the next login detects the type again.
							int serverCount = settings.getInt("ServerCountFromInstall", 0);
							settings.edit().putInt("ServerCountFromInstall", serverCount + 1).commit();
							server.setServerId(Integer.toString(serverCount + 1));
							server.setServerType(RemoteServer.UNKNOWN_SERVER_TYPE);
						}
						
						// Applies the edited fields while keeping the (possibly new) id and type
						// chosen above.
						server.setServerInfo(serverName, serverAddress, port, playbackPort, username, password, connectionType, p2pServerName, p2pServerId, p2pUserName, p2pUserPasswd, pushNotifyEnable, server.getServerId(), server.getServerType());
					}
					
					if (server != null)
					{
						// Saves before connecting, so the login worker starts from the saved
						// state.
						app.saveConfig();
						
						if (resultCode == RESULT_SAVE_AND_CONNECT)
						{
							login(server);
						}
					}
					
					viewAdapter.notifyDataSetChanged();
				}
			}
		}
		else
		{
			// Any other result with no saved servers left closes the screen; for example Back from
			// the first add-server editor ends here.
			if (app.serverList.size() == 0)
			{
				finish();
			}
		}
	}
	
    //===============================================
    // For context menu control
    //===============================================
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) 
    {       
    	View v;
    	int groupPosition;
    	int childPosition;

        // Recovers group and child from the packed position of the long-pressed row.
        ExpandableListContextMenuInfo info =(ExpandableListContextMenuInfo) item.getMenuInfo();
        v = info.targetView;
        groupPosition = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);
        // For packageType 5, the first server row offers no actions.
        if (NuApplication.packageType == 5 && groupPosition == 0 && childPosition == 0) {
        	return false;
        }
        else if (groupPosition == 0 && childPosition == 0 && ((NuApplication.packageType == 1 && app.serverList.get(0).getServerId().compareTo("1") == 0) ||
        													 (NuApplication.packageType == 2 && app.serverList.get(0).getServerId().compareTo("0") == 0) ||
        													 (NuApplication.packageType == 10 && app.serverList.get(0).getServerId().compareTo("0") == 0))) {
        	onClickServer(v, BTN_DELETE, groupPosition, childPosition);
            
            viewAdapter.notifyDataSetChanged();
        } else {
        	// Item ids match onCreateContextMenu: 0 is Edit and 1 is Delete.
        	if (item.getItemId() == 0)
	        {
	            onClickServer(v, BTN_EDIT, groupPosition, childPosition);
	            
	            viewAdapter.notifyDataSetChanged();
	        }
	        else
	        {
	        	onClickServer(v, BTN_DELETE, groupPosition, childPosition);
	            
	            viewAdapter.notifyDataSetChanged();
	        }
        }
        
        return super.onContextItemSelected(item);
    }
    
    //===============================================
    // Methods
    //===============================================
	public void setDefaultServerID()
	{
		// i counts the ids handed out here, and its final value becomes the stored
		// ServerCountFromInstall.
		SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
    	int i=0;
		
    	List<RemoteServer> serverListTemp = new ArrayList<RemoteServer>();
    	
    	// Package types 1, 2, 5 and 10 put a demo server at the front of the list; other packages
    	// only number their existing servers.
    	if (	NuApplication.packageType == 1 ||
        		NuApplication.packageType == 2 ||
        		NuApplication.packageType == 5 ||
        		NuApplication.packageType == 10 )
        {
			String serverName = null;
			String serverAddress = null;
			int port = 0;
			int playbackPort = 0;
			String username = null;
			String password = null;
			int connectionType = 0;
			
    		if (NuApplication.packageType == 1 || NuApplication.packageType == 2)
        	{
    			if (NuApplication.packageType == 1)
        		{
    				serverName = "Sample Demosite";
    				serverAddress = "demosite.example";
        		}
        		else if (NuApplication.packageType == 2)
        		{
        			serverName = "Demo Server";
        			serverAddress = "203.0.113.10";
        		}
    			port = 5566;
    			playbackPort = 5567;
    			username = "admin";
    			password = "<demo-password>";
    			connectionType = 0;
        	}
        	else if (NuApplication.packageType == 10)
        	{
        		serverName = "Demo Server";
    			serverAddress = "demo2.example";
    			port = 5150;
    			playbackPort = 5160;
    			username = "demo";
    			password = "<demo-password>";
    			connectionType = 0;
        	}
        	else if (NuApplication.packageType == 5)
        	{
        		serverName = "Partner Demo";
        		serverAddress = "demo3.example";
        		port = 5150;
        		playbackPort = 5150;
        		username = "demo";
        		password = "<demo-password>";
        		connectionType = 0;
        	}
			RemoteServer server = new RemoteServer();
			// The demo server's id is "1" under packageType 1 and "0" under the other demo
			// packages; the context menu and login code test for these exact ids.
			if (NuApplication.packageType == 1)
        	{
				server.setServerInfo(serverName, serverAddress, port, playbackPort, username, password, connectionType, null, null, null, null, true, "1", RemoteServer.UNKNOWN_SERVER_TYPE);
        	}
			else
			{
				server.setServerInfo(serverName, serverAddress, port, playbackPort, username, password, connectionType, null, null, null, null, true, "0", RemoteServer.UNKNOWN_SERVER_TYPE);
			}
			
			serverListTemp.add(server);
			i++;
        }
		
		for (int index=0; index<app.serverList.size(); index++)
		{
			RemoteServer serverTemp = app.serverList.get(index);
			
        	// Under packageType 5, the saved entry at index 0 is not carried over, and the new
        	// demo server takes the front position.
        	if (NuApplication.packageType == 5 && index == 0)
        	{
        		continue;
        	}
			
			// Only servers without an id are numbered, continuing from i; for example under
			// packageType 1 with two unnumbered servers, the demo server gets "1", then "2" and
			// "3", and the counter becomes 3.
			if (serverTemp.getServerId() == null)
			{
				i++;
				serverTemp.setServerId(Integer.toString(i));
			}
			serverListTemp.add(serverTemp);
		}
		
		// The rebuilt list replaces app.serverList and is saved before the counter is written.
		app.serverList = serverListTemp;
		
		app.saveConfig();
		
		settings.edit().putInt("ServerCountFromInstall", i).commit();
	}
	
    public void resetServerListPage()
    {
    	// Fresh lists on every call, so that the new adapter shares no child data with the
    	// previous one.
    	expandableListView = new ArrayList<List<Map<String, String>>>();
    	myViewListView = new ArrayList<Map<String, String>>();
    	myServerListView = new ArrayList<Map<String, String>>();
    	
        ExpandableListView elv = (ExpandableListView) findViewById(R.id.mExpandableListView);
        final List<Map<String, String>> groups = new ArrayList<Map<String, String>>();       
        Map<String, String> group1 = new HashMap<String, String>();
        // The leading spaces indent the group label inside the header.
        group1.put("group", "    "+getResources().getString(R.string.my_server));
        Map<String, String> group2 = new HashMap<String, String>();
        group2.put("group", "    "+getResources().getString(R.string.my_view));

        groups.add(group1);
        // The view group is left out only for packageType 9 with no servers; otherwise both
        // headers always show.
        if (NuApplication.packageType != 9 || app.serverList.size() != 0)
        {
        	groups.add(group2);
        }
        
        serverLoginSuccessNum = 0;
        for (RemoteServer server : app.serverList)
        {
        	Map<String, String> child1Data1 = new HashMap<String, String>();
        	// These maps mainly supply the child count per group; getChildView reads name and
        	// address straight from app.serverList by position.
        	child1Data1.put("child", server.getName()+","+server.getHost()+"   "+server.getPort());
        	myServerListView.add(child1Data1);
		}
        expandableListView.add(myServerListView);

        viewAdapter = new ExpandableAdapter(ServerListActivity.this, groups, expandableListView);

        elv.setAdapter(viewAdapter);
        elv.setChildDivider(new ColorDrawable(Color.GRAY)); 
        elv.setDividerHeight(3);
        // A tap on any child row connects, either to a server or to a view, depending on the
        // group.
        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
            	ServerListActivity.this.onClickServer(v, BTN_CONNCET, groupPosition, childPosition);
            	
                return true;
            }
        });
        
        elv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                ExpandableListContextMenuInfo info =(ExpandableListContextMenuInfo) menuInfo;
                long packedPosition = info.packedPosition;
                int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
                int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
                String serverID;
                
                // No menu when there are no servers; the demo-id check below reads the first
                // server even when another row was pressed.
                if (app.serverList.size() == 0)
        			return;
                else
                	serverID = app.serverList.get(0).getServerId();
                
                // No menu while the first server has no id, or on packageType 5's first row.
                if (serverID == null || (NuApplication.packageType == 5 && groupPosition == 0 && childPosition == 0))
        		{
                	return;
        		}
                
                // A child position of -1 means a group header was pressed, and headers get no
                // menu.
                if (groupPosition == 0 && childPosition == -1 || groupPosition == 1 && childPosition == -1)
                {
        			return;
                }
                
                // The demo server row gets a Delete-only menu, matching the check in
                // onContextItemSelected.
                if (groupPosition == 0 && childPosition == 0 && ((NuApplication.packageType == 1 && serverID.compareTo("1") == 0) ||
                														  (NuApplication.packageType == 2 && serverID.compareTo("0") == 0) ||
                														  (NuApplication.packageType == 10 && serverID.compareTo("0") == 0)))
                {
                	if (groupPosition == 0 && childPosition == 0)
	                {
	                	// Server setting - delete server
	                	menu.setHeaderIcon(0);
	                	menu.setHeaderTitle("Server setting");

	                	menu.add(0, 0, 0, "Delete");
	                }
                }
                else
                {
	                menu.setHeaderIcon(0);
	                
	                // Server setting - edit or delete server
	                menu.setHeaderTitle("Server setting");
	
	                // Item id 0 is Edit and 1 is Delete; onContextItemSelected relies on these
	                // ids.
	                menu.add(0, 0, 0, "Edit");
	                menu.add(0, 1, 0, "Delete");
                }
            }
        });
        
        // Group 1 rows are the saved views, in app.myViewServerInfoList order.
        for (MyViewServerInfo serverInfo : app.myViewServerInfoList)
        {
        	Map<String, String> child1Data1 = new HashMap<String, String>();
        	child1Data1.put("child", serverInfo.getName());
        	myViewListView.add(child1Data1);
        }  
        expandableListView.add(myViewListView);
        
        viewAdapter.notifyDataSetChanged();	    
       
		// A group is expanded only when it has rows.
		if (app.serverList.size() > 0)
		{
			elv.expandGroup(0);
		}	    
	    if (app.myViewServerInfoList.size() > 0)
	    {
	    	elv.expandGroup(1);
	    }
    }
	
    /**
     * Adapter over the groups and child lists built by resetServerListPage; row text comes from
     * app.serverList or app.myViewServerInfoList by child position, and each row view is tagged
     * with the object it shows.
     */
    class ExpandableAdapter extends BaseExpandableListAdapter {

        private Context context;
        List<Map<String, String>> groups;
        List<List<Map<String, String>>> childs;

        public ExpandableAdapter(Context context, List<Map<String, String>> groups, List<List<Map<String, String>>> childs) {
            this.groups = groups;
            this.childs = childs;
            this.context = context;
        }
        public Object getChild(int groupPosition, int childPosition) {
            // Returns the child map, not the server; callers that need the server use the row
            // view's tag.
            return this.childs.get(groupPosition).get(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            // Ids are plain positions and hasStableIds returns false, so the list does not keep
            // rows by id across changes.
            return childPosition;
        }
        
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			View v = null;
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A recycled row is reused, and a new one is inflated only when none is offered.
			if (convertView != null)
				v = convertView;
			else
				v = layoutInflater.inflate(R.layout.site_list_item, parent,
						false);

			TextView itemTV = (TextView) v.findViewById(R.id.server_name);
			TextView itemInfo = (TextView) v.findViewById(R.id.server_info);
			// Group 0 rows show servers; a position beyond app.serverList returns the row as it
			// is, unfilled.
			if (groupPosition == 0) {
				if (app.serverList.size() > childPosition) {
					RemoteServer server = app.serverList
							.get(childPosition);

					// Direct servers (type 0) show name plus "host  port"; P2P servers show the
					// P2P name and P2P id.
					if (server.getConnectionType() == 0) {
						itemTV.setText(server.getName());
						itemInfo.setText(server.getHost() + "  "
								+ server.getPort());
						if (NuApplication.packageType == 9) {
							itemTV.setTextColor(Color.parseColor("#000000"));
							itemInfo.setTextColor(Color.parseColor("#000000"));
						} else {
							itemTV.setTextColor(Color.parseColor("#FFFFFF"));
							itemInfo.setTextColor(Color.parseColor("#FFFFFF"));
						}

					} else {
						itemTV.setText(server.getP2pServerName());
						itemInfo.setText(server.getP2pServerId());
						if (NuApplication.packageType == 9) {
							itemTV.setTextColor(Color.parseColor("#000000"));
							itemInfo.setTextColor(Color.parseColor("#000000"));
						} else {
							itemTV.setTextColor(Color.parseColor("#FFFFFF"));
							itemInfo.setTextColor(Color.parseColor("#FFFFFF"));
						}
					}

					// onClickServer reads this tag to find the server to connect to or edit.
					v.setTag(server);
					itemInfo.setTypeface(null, Typeface.BOLD);
					itemInfo.setTextSize(18);
				} else {
					return v;
				}

			} else {
				if (app.myViewServerInfoList.size() > childPosition) {
					MyViewServerInfo myViewServerInfo = app.myViewServerInfoList
							.get(childPosition);
					itemTV.setText(myViewServerInfo.getName());
					if (NuApplication.packageType == 9) {
						itemTV.setTextColor(Color.parseColor("#000000"));
					} else {
						itemTV.setTextColor(Color.parseColor("#FFFFFF"));
					}
					// Views have no second line, so the info text is cleared on a recycled row.
					itemInfo.setText(null);
					// Group 1 rows carry the MyViewServerInfo as their tag.
					v.setTag(myViewServerInfo);
				} else {
					return v;
				}
			}

			itemTV.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			itemTV.setTextSize(24);
			return v;
		}

        public int getChildrenCount(int groupPosition) {
            // Child counts come from the child data lists, so those lists must stay in step with
            // app.serverList and the view list.
            return this.childs.get(groupPosition).size();
        }

        public Object getGroup(int groupPosition) {
            return this.groups.get(groupPosition);
        }

        public int getGroupCount() {
            return this.groups.size();
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {

            // get groups information
            String text = this.groups.get(groupPosition).get("group");

            // Inflate the group header layout
            LayoutInflater layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A fresh header is inflated on every call; convertView is not reused.
            LinearLayout linearLayout = (LinearLayout) layoutInflater
                    .inflate(R.layout.server_list_group, null);

            TextView textView = (TextView) linearLayout.findViewById(R.id.group_tv);
            textView.setText(text);
            textView.setTextColor(Color.parseColor("#696969"));
            // The server header always has a light background; the view header is light only for
            // packageType 9 and dark otherwise.
            if (groupPosition == 0)
            {
            	linearLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
            }
            else
            {
	            if (NuApplication.packageType == 9)
	            {
		            linearLayout.setBackgroundColor(Color.parseColor("#EEEEEE"));
	            }
	            else
	            {
	            	linearLayout.setBackgroundColor(Color.parseColor("#333333"));
	            }
            }    
            textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);

            return linearLayout;
        }

        public boolean hasStableIds() {
            return false;
        }

        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            // All rows are selectable, so taps on children reach the OnChildClickListener.
            return true;}

        public boolean isEnabled(int position)
        {
            return true;
        }

    }

    protected void showSwInfo() throws PackageManager.NameNotFoundException
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.msg_about);		
		// Version name read from this app's own package info; a lookup failure is thrown to the
		// menu handler.
		PackageInfo pinfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
		String versionName = pinfo.versionName;
		// packageType 9 adds a second line after the version.
		if (NuApplication.packageType == 9)
    	{
			builder.setMessage(getResources().getString(R.string.msg_version)+" "+versionName+"\nc"+"2014 Example Storage Corp");
    	}
		else
		{
			builder.setMessage(getResources().getString(R.string.msg_version)+" "+versionName);
		}
		
		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		};
		
		// Packages 3 and 9 get OK plus a document button (HELP or Terms of Service), and both
		// buttons open getHelpDocument; other packages get a single neutral OK.
		if (NuApplication.packageType == 3 || NuApplication.packageType == 9)
        {
			builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			
			if (NuApplication.packageType == 3)
	        {
				builder.setNegativeButton("HELP", new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface arg0, int arg1)
	                {
                		getHelpDocument();
	                }
	            });
	        }
			else
			{
				builder.setNegativeButton("Terms of Service", new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface arg0, int arg1)
	                {
	        		    getHelpDocument();
	                }
	            });
			}
        }
		else
		{
			builder.setNeutralButton(R.string.msg_ok, OkClick);
		}
		AlertDialog alertDialog = builder.show();
		
		// After show(), the standard message view is found by its framework id and centered.
		TextView messageText = (TextView) alertDialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		
		// The title view has no public id constant, so its id is looked up by name in the android
		// package; if it is not found, the title stays as it is.
		int alertTitleId = context.getResources().getIdentifier("alertTitle", "id", "android");  
		TextView alertTitle = (TextView) alertDialog.findViewById(alertTitleId);
		if (alertTitle != null) {
			alertTitle.setGravity(Gravity.CENTER);  
		}
		
    }
    
    protected void showErrorInfo(int errorcode)
    {
    	AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(this);
    	TextView MyMsg = new TextView(this);
	    MyAlertDialog.setTitle(R.string.msg_warning);
	    MyMsg.setGravity(Gravity.CENTER);
		MyMsg.setTextSize(24);
	    // Codes 1 to 5 and 7 have messages, and 3 and 7 share one; any other code shows the
	    // warning with empty text.
	    switch (errorcode)
	    {
	    	case 1 :	// NuEvent_OutOfQuota
	    				MyMsg.setText(R.string.msg_event_out_of_quota);
	    				break;
	    	case 2:		//NuEvent_ServerDisconnected
	    				MyMsg.setText(R.string.msg_event_server_disconnected);
	    				break;
	    	case 3:		//NuEvent_ServerSettingUpdated
	    	case 7:		//NuEvent_DeviceSettingChanged
	    				MyMsg.setText(R.string.msg_event_server_setting_updated);
	    				break;
	    	case 4: 	//NuEvent_AccountModified
	    				MyMsg.setText(R.string.msg_event_account_modified);
	    				break;
	    	case 5: 	//NuEvent_NetworkSettingChanged
	    				MyMsg.setText(R.string.msg_event_network_setting_changed);
	    				break;
	    }
	    
	    MyAlertDialog.setView(MyMsg);

		DialogInterface.OnClickListener OkClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		};		      
		MyAlertDialog.setNeutralButton(R.string.msg_ok, OkClick);
		MyAlertDialog.show();
    }
    
    public void ServerLoginFail(String errorMsg)
    {
		// Cleared on the calling thread first, so a worker that fails a login frees the connect
		// action right away; the alert itself is posted to the UI thread.
		Toolkit.loginInProgress = false;
        runOnUiThread(new Runnable() {
            public void run()
            {
        	    AlertDialog.Builder alert = new AlertDialog.Builder(ServerListActivity.this);

        	    alert.setTitle(R.string.msg_warning);
        	    alert.setMessage(errorMsg);
        	    
        		alert.setNegativeButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				// Do nothing.
        			}
        		});

        	    alert.show();
            }
        });
    }

    /**
     * action is BTN_CONNCET, BTN_EDIT or BTN_DELETE.
     */
    private void onClickServer(View view, int action, int groupPosition, int childPosition)
    {
    	RemoteServer server;
    	if (action == BTN_CONNCET)
    	{
    		System.out.println("1111111111111111Toolkit.loginInProgress="+Toolkit.loginInProgress);
    		
    		System.out.println("1111111111111111");
    		
    		// Taps are ignored while Toolkit.loginInProgress is set; the success paths and
    		// ServerLoginFail clear it.
    		if (Toolkit.loginInProgress)
    		{
    			//No action when clicking other server during login
    		}
    		else
    		{
    			// Waits until no server is still logging out, polling every 20 ms, before the
    			// app-level data is reset.
    			for (int i=0; i<app.serverList.size(); i++)
    			{
					while (app.serverList.get(i).isLogout)
					{
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
    			// Rebuilds the per-server lists and reloads view config, which loginMyView reads.
    			initDataStruct();
    			
    			if (groupPosition == 0)
    			{
    				// The row tag set in getChildView gives the server; its position is saved on
    				// the intent for later edits.
    				server = (RemoteServer)view.getTag();
        			this.getIntent().putExtra("SelectedServerIndex", app.serverList.indexOf(server));
                	login(server);
    			}
    			else
    			{
    				// Set before loginMyView, while login() sets it false, so other screens can
    				// tell which path started the session.
    				Toolkit.loginFromMyView = true;
    				loginMyView(groupPosition, childPosition);	
    			}
    			
    		}
    	}
    	else if (action == BTN_EDIT)
    	{
    		// Same bundle keys as the edit launch in onCreate; the index is stored both on this
    		// intent and in the bundle.
    		if (groupPosition == 0)
    		{
    			server = (RemoteServer) view.getTag();
    			Intent intent = new Intent(this, ServerEditActivity.class);
            	Bundle bundle = new Bundle();
            	this.getIntent().putExtra("SelectedServerIndex", app.serverList.indexOf(server));
            	bundle.putString("ServerName", server.getName());
            	bundle.putString("ServerAddress", server.getHost());
            	bundle.putInt("Port", server.getPort());
            	bundle.putInt("PlaybackPort", server.getPlaybackPort());
            	bundle.putString("UserName", server.getUserName());
            	bundle.putString("Password", server.getPassword());
            	bundle.putInt("ConnectionType", server.getConnectionType());
            	bundle.putString("P2pServerName", server.getP2pServerName());
            	bundle.putString("P2pServerId", server.getP2pServerId());
            	bundle.putString("P2pUserName", server.getP2pUserName());
            	bundle.putString("P2pUserPasswd", server.getP2pUserPasswd());
            	bundle.putBoolean("ServerEdit", true);
            	bundle.putInt("SelectedServerIndex", app.serverList.indexOf(server));
            	
            	intent.putExtras(bundle);
            	this.startActivityForResult(intent, REQUEST_EDIT);
    		}
    		else
    		{
    			// Reloads the view data so that the entry at childPosition matches the saved
    			// config before renaming.
    			initDataStruct();
    			
    			AlertDialog.Builder alert = new AlertDialog.Builder(this);

        	    alert.setTitle(R.string.my_view);
        	    alert.setMessage(R.string.my_view_input_name_titile);
        	    textInputInDialog = new EditText(this);
        	    myViewName = new EditText(this);
        	    alert.setView(myViewName);
        	    // The prompt starts with the view's current name.
        	    myViewName.setText(app.myViewServerInfoList.get(childPosition).getName());

        	    alert.setNegativeButton(R.string.msg_next, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				if (myViewName.getText().length() > 0 || textInputInDialog.getText().length() > 0)
        				{
        					Bundle bundle = new Bundle();
    		            	Intent intent = new Intent(context, MyViewEditActivity.class);
    		            	bundle.putBoolean("MyViewEdit", true);
    		            	bundle.putInt("MyViewEditIndex", childPosition);
    		            	
    		            	// Renaming writes the new name into the stored view and saves it; the
    		            	// view config is then reloaded so that the editor's newMyView* fields
    		            	// start from the saved copy.
    		            	app.newMyViewInfo = app.myViewServerInfoList.get(childPosition);
    		            	
    		                if (myViewName.getText().length() > 0)
    		                {
    		                	app.newMyViewInfo.m_viewName = myViewName.getText().toString();
    		                	bundle.putString("MyViewName", myViewName.getText().toString());
    		                }
    		                else
    		                {
    		                	app.newMyViewInfo.m_viewName = textInputInDialog.getText().toString();
    		                	bundle.putString("MyViewName", textInputInDialog.getText().toString());
    		                }

    		                intent.putExtras(bundle);
    		                
    		                app.myViewServerInfoList.set(childPosition, app.newMyViewInfo);
    		                app.saveMyViewConfig();
    						// One fresh ServerManager per saved server, replacing any from an
    						// earlier session.
    						app.serverManagerList = new ArrayList<ServerManager>();
    						for (int i=0; i< app.serverList.size(); i++)
    						{
    							ServerManager serverManager = new ServerManager();
    							app.serverManagerList.add(serverManager);
    						}
    		                app.loadMyViewConfig();
    		                
    		                // Each newMyView* field takes the reloaded entry at the same position,
    		                // because the four view lists are parallel.
    		                app.newMyViewInfo = app.myViewServerInfoList.get(childPosition);
    		                app.newMyViewCameraNameList = app.myViewCameraNameList.get(childPosition);
    		                app.newMyViewUserNameOfServerList = app.myViewUserNameOfServerList.get(childPosition);
    		                app.newMyViewUserNameOfManageServerList = app.myViewUserNameOfManageServerList.get(childPosition);
            	            
    		                // The edit also uses REQUEST_ADD; onActivityResult acts only on the
    		                // result codes, so a view editor result with another code changes
    		                // nothing here.
    		                startActivityForResult(intent, REQUEST_ADD);
        				}
        				else
        				{
        					AlertDialog.Builder builder = new AlertDialog.Builder(ServerListActivity.this);
        					builder.setTitle(R.string.msg_warning);
        					builder.setMessage(R.string.my_view_input_name_empty_alert);
        					builder.setCancelable(false);
        					builder.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener()
        					{
        						public void onClick(DialogInterface dialog, int whichButton)
        						{
        							textInputInDialog = new EditText(ServerListActivity.this);
	                        		alert.setView(textInputInDialog);
	                        		alert.create();
	                        		alert.show();
        						}
        					});
        					builder.show();
        				}
        			}
        		});

        	    alert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				// Do nothing.
        			}
        		});
        	    
        	    alert.show();
    		}
    		
    	}
    	else if (action == BTN_DELETE)
    	{
    		// onCreateDialog reads these two extras to know what to delete.
    		getIntent().putExtra("SelectedChildPosition", childPosition);
    		getIntent().putExtra("SelectedGroupPosition", groupPosition);
    		 
    		// Without removing the cached dialog, a later delete would reuse the first dialog,
    		// along with its message and positions.
    		removeDialog(DIALOG_YES_NO_DELETE_SERVER);	// Delete caching dialog instance.
    		showDialog(DIALOG_YES_NO_DELETE_SERVER);
    	}
    }

    protected void deleteServer(int groupPosition, int childPosition)
    {
		// Group 0 deletes a server; group 1 deletes a view and its entries in the three parallel
		// lists.
		if (groupPosition == 0)
    	{
			RemoteServer server = app.serverList.get(childPosition);
			
			// Push cleanup happens while the server is still in the list, because
			// deleteServerEvent uses its position to skip it when looking for other accounts.
			if (server.getPushNotificationEnable() && server.getServerId() != null && 
				(server.getServerType() == RemoteServer.DMS_SERVER || 
				 server.getServerType() == RemoteServer.KTC_NUUO_NVR || 
				 server.getServerType() == RemoteServer.MAINCONSOLE_NAS_SERVER))
			{
				removePushFunction(server, false);
				deleteServerEvent(server);
			}
			
			// Views are pruned before removal, because deleteMyViewOfServer reads the server at
			// childPosition from app.serverList.
			if (app.serverList.get(childPosition).getServerId() != null)
			{
				deleteMyViewOfServer(groupPosition, childPosition);
			}
			
			app.serverList.remove(server);
			
			app.saveConfig();
			
			// Removing the last server opens the add editor right away.
			if (app.serverList.size() == 0)
			{
				startActivityForResult(new Intent(this, ServerEditActivity.class), REQUEST_ADD);
			}
			
			// Keeps the group 0 child data the same length as app.serverList, so the child count
			// stays right.
			expandableListView.get(0).remove(childPosition);
    	}
		else
		{
			// The four view lists are parallel, so the same position is removed from each and all
			// four are saved.
			app.myViewCameraNameList.remove(childPosition);
			app.myViewServerInfoList.remove(childPosition);
			app.myViewUserNameOfServerList.remove(childPosition);
			app.myViewUserNameOfManageServerList.remove(childPosition);
			app.saveMyViewConfig();
			app.saveMyViewCameraNameConfig();
			app.saveMyViewUserNameOfServerConfig();
			app.saveMyViewUserNameOfManageServerConfig();
			
			expandableListView.get(1).remove(childPosition);
		}
    	viewAdapter.notifyDataSetChanged();
    }
    
    protected void deleteMyViewOfServer(int groupPosition, int childPosition)
    {
    	int index = 0;
    	// These iterators move in step with the view list, one entry per view, so all four lists
    	// must have the same length.
    	Iterator<List<String>> cameraNameListIt = app.myViewCameraNameList.iterator();
		Iterator<List<String>> userNameListIt = app.myViewUserNameOfServerList.iterator();
		Iterator<List<String>> userNameOfManageServerListIt = app.myViewUserNameOfManageServerList.iterator();
		
    	for(Iterator<MyViewServerInfo> it = app.myViewServerInfoList.iterator(); it.hasNext();)
    	{
    		boolean m_manageServerModified = false;
    	
    		MyViewServerInfo myViewInfo = it.next();
    		List<String> camerNameList = cameraNameListIt.next();
    		List<String> userNameList = userNameListIt.next();
    		List<String> userNameOfManageServerList = userNameOfManageServerListIt.next();
    		
    		// Drops every managed-server entry matching both the server id and the account (user
    		// name for direct, P2P user for P2P); j-- rechecks the shifted slot, so ids
    		// ["2","3","2"] with users ["a","b","a"] become ["3"] and ["b"] when server "2" with
    		// user "a" is deleted.
    		for (int j = 0; j < myViewInfo.m_manageServerIdList.size(); j++)
    		{
    			if (myViewInfo.m_manageServerIdList.get(j) != null && app.serverList.get(childPosition).getServerId() != null)
    			{
        			String userName;
					if (app.serverList.get(childPosition).getConnectionType() == 0){
						userName = app.serverList.get(childPosition).getUserName();
					} else {
						userName = app.serverList.get(childPosition).getP2pUserName();
					}
					
					if (myViewInfo.m_manageServerIdList.get(j).compareTo(app.serverList.get(childPosition).getServerId()) == 0 && 
						userNameOfManageServerList.get(j).compareTo(userName) == 0)
		        	{
        				myViewInfo.m_manageServerIdList.remove(j);
        				userNameOfManageServerList.remove(j);
        				j--;
        				
        				m_manageServerModified = true;
		        	}
    			}
    		}
    		
    		// Only when the view changed are its cameras filtered; a camera goes if its
    		// manage-server id matches, and its name and user entries go with it.
    		if (m_manageServerModified == true)
    		{
    			Iterator<String> cameraNameIt = camerNameList.iterator();
				Iterator<String> userNameIt = userNameList.iterator();
				
	    		for(Iterator<MyViewCameraInfo> cameraIt = myViewInfo.getCameraList().iterator(); cameraIt.hasNext();)
		    	{
					MyViewCameraInfo myViewCameraInfo = cameraIt.next();
					String cameraName = cameraNameIt.next();
					String userNameOfCamera = userNameIt.next();
					
					if (myViewCameraInfo.getManageServerID() != null && app.serverList.get(childPosition).getServerId() != null)
					{
						if (myViewCameraInfo.getManageServerID().compareTo(app.serverList.get(childPosition).getServerId()) == 0)
			        	{
		    				cameraIt.remove();
		    				cameraNameIt.remove();
		    				userNameIt.remove();
			        	}
					}
		    	}
    		}
    		
    		// Renumbers the camera order so that it stays dense; for example orders 0, 2, 3 become
    		// 0, 1, 2.
    		for (int j=0; j<myViewInfo.getCameraList().size(); j++)
    		{
    			myViewInfo.getCameraList().get(j).setCameraOrder(j);
    		}
	    	
    		// A view with no managed server left has nothing to show, so it is dropped from the
    		// saved list, and its entries of the three parallel lists with it.
    		if (myViewInfo.m_manageServerIdList.size() == 0)
	    	{
	    		it.remove();
	    		expandableListView.get(1).remove(myViewInfo);
	    		cameraNameListIt.remove();
	    		userNameListIt.remove();
	    	}
			// The per-view account list is parallel to m_manageServerIdList, so it is dropped when
			// it becomes empty as well.
			if (userNameOfManageServerList.size() == 0)
			{
				userNameOfManageServerListIt.remove();
			}
			index ++;
    	}
    	
    	// Saves all four view lists, then rebuilds the page so that the view rows match.
    	app.saveMyViewConfig();
    	app.saveMyViewCameraNameConfig();
    	app.saveMyViewUserNameOfServerConfig();
    	app.saveMyViewUserNameOfManageServerConfig();
    	
    	resetServerListPage();
    }
    
    protected void deleteServerEvent(RemoteServer server)
    {
    	boolean pushNotifyEventListChange = false;
    	
    	// The server's position, used below to skip it when looking for other saved accounts; this
    	// local shadows the field of the same name.
    	int serverIndex = app.serverList.indexOf(server);
    	String deleteServerUserName;
    	if (server.getConnectionType() == 0)
    	{
    		deleteServerUserName = server.getUserName();
    	}
    	else
    	{
    		deleteServerUserName = server.getP2pUserName();
    	}
    	
    	// The copy is edited while the original list is iterated, and eventIndex tracks the
    	// matching position in the copy, going back one after each removal.
    	List<EventInfo> pushNotifyEventListTemp = new ArrayList<EventInfo>();
    	pushNotifyEventListTemp.addAll(app.pushNotifyEventList);
    	int eventIndex = 0;
    	for (EventInfo ei : app.pushNotifyEventList)
    	{
    		boolean otherAccountExist = false;
    		// Only events whose server id equals this server's id are looked at.
    		if (ei.getServerID().compareTo(server.getServerId()) == 0)
    		{
    			// The event's user list is comma separated.
    			String [] userName = ei.getNamelist().split(",");
    			
    			// An event shared by several accounts stays if some other saved server's account
    			// is in its list; the deleted user is stripped from the first message line, so
    			// "alice,bob" with bob deleted becomes "alice".
    			if (userName.length > 1)
    			{
    				for (int index=0; index<app.serverList.size(); index++)
    				{
    					if (serverIndex != index)
    					{
    						String userNameInServer;
    						if (app.serverList.get(index).getConnectionType() == 0)
    						{
    							userNameInServer = app.serverList.get(index).getUserName();
    						}
    						else
    						{
    							userNameInServer = app.serverList.get(index).getP2pUserName();
    						}
        					if (Arrays.asList(userName).contains(userNameInServer))
        					{
        						String[] newUserNameList = ei.getEventMsg().split("\n");
        						String newUserName = newUserNameList[0].replace(deleteServerUserName+",", "").replace(","+deleteServerUserName, "");
        						String msg = newUserName+"\n"+newUserNameList[1];
        			    		pushNotifyEventListTemp.get(eventIndex).setEventInfo(msg, newUserName, ei.getServerID(), ei.getCameraID(), ei.getEventTime(), ei.getEventDate(), ei.getEventType(), ei.getIsRead());
        			    		otherAccountExist = true;
        			    		pushNotifyEventListChange = true;
        			    		break;
        					}
    					}
    				}
    			}
    			else
    			{
    				// A single-user event is removed only when that user is the deleted account.
    				if (Arrays.asList(userName).contains(deleteServerUserName)) {
	    				otherAccountExist = false;
	    			} else {
	    				otherAccountExist = true;
	    			}
    			}
    			
    			if (otherAccountExist == false)
    			{
    				pushNotifyEventListTemp.remove(eventIndex);
    				pushNotifyEventListChange = true;
    				eventIndex--;
    			}
    		}
    		eventIndex++;
    	}
    	// Replaces and saves the event list only if something changed.
    	if (pushNotifyEventListChange)
    	{
    		app.pushNotifyEventList = pushNotifyEventListTemp;
			app.savePushNotifyEventList();
    	}
    }
    
    private void addServerView(RemoteServer server)
    {
    	Map<String, String> child1Data1 = new HashMap<String, String>();
		// Same row text rules as getChildView: "name,host   port" for direct servers, and P2P name
		// and id for P2P.
		if (server.getConnectionType() == 0)
		{
			child1Data1.put("child", server.getName()+","+server.getHost()+"   "+server.getPort());
		}
		else
		{
			child1Data1.put("child", server.getP2pServerName()+","+server.getP2pServerId());
		}
    	myServerListView.add(child1Data1);
    }
    
    private void login(RemoteServer server)
    {
    	// -1 if the server is not in the list, in which case the worker does nothing.
    	final int index = app.serverList.indexOf(server);
		
		Toolkit.loginFromMyView = false;
		Toolkit.loginTime = 0;
		
    	// Only direct logins show the progress dialog; P2P logins hand over to
    	// P2pProgressActivity.
    	if(server.getConnectionType() == 0)
    		this.showDialog(DIALOG_LOGINING);
    	
    	new Thread(new Runnable() 
        {
    		public void run()
    		{	
    			if (index != -1 && server != null) {
    				Toolkit.loginInProgress = true;
					Toolkit.currentPlaybackLoggingCameraIndex = -1;
    				
					server.setNuApplication(app);
					System.out.println("aaaaaaaaaaaaaaaaaaaserver.getConnectionType()="+server.getConnectionType());
					
					// P2P: polls every 20 ms until no P2P server still holds a SatManager, then
					// opens P2pProgressActivity with this server's position and MyViewSeverIndex
					// -1.
					if (server.getConnectionType() != 0)
			    	{
						// Wait for all P2p server disconnect
						int hasP2pConnectionCount = 0;
						do
						{
							hasP2pConnectionCount = 0;
							for (int i=0; i<app.serverList.size(); i++)
							{
								if (app.serverList.get(i).getConnectionType() == 1 && app.serverList.get(i).getSatManager() != null)
								{
									hasP2pConnectionCount++;
								}
							}
							try {
								Thread.sleep(20);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}while(hasP2pConnectionCount != 0);
						
						Toolkit.loginServerIndex = app.serverList.indexOf(server);
			    		
			    		Toolkit.islogin = true;
	    				server.isLogout = false;
	    				
	    				Bundle bundle = new Bundle();
						Intent intent = new Intent(ServerListActivity.this, P2pProgressActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						bundle.putInt("ServerIndex", app.serverList.indexOf(server));
						Toolkit.loginServerIndex = app.serverList.indexOf(server);
						bundle.putInt("MyViewSeverIndex", -1);
						
						intent.putExtras(bundle);
						
						startActivityForResult(intent, REQUEST_P2PSERVER_CONNECT);
					} else {
						// Direct login uses the shared app.serverManager, so only one direct
						// session is active at a time.
						if (Toolkit.login(app.serverManager, server))
						{
							server.resetServer();
							Toolkit.islogin = true;
		    				server.isLogout = false;
		    				Toolkit.inEventViewMode = false;
		    				Toolkit.currentPlaybackLoggingCameraIndex = -1;
		 
		    				// For crystal (NVR)
		    				if (server.getServerType() == RemoteServer.CRYSTAL_SERVER)
		    				{
		    					SharedPreferences settings = getSharedPreferences("Preference", MODE_PRIVATE);
		    		    		settings.edit().putBoolean("loginCrystal", true).commit();
		    					
		    					NpDeviceGroupExt deviceGroupExt = new NpDeviceGroupExt();
		    					NpServerInfo serverInfo = new NpServerInfo();
		    					NpServerList recordServerList = new NpServerList();
		    					app.serverManager.GetRecordingServerList(recordServerList);
		    					Toolkit.currentLoggingServerId = server.getServerId();
		    					
		    					final Bundle bundle = new Bundle();
		    					bundle.putInt("ServerIndex", index);
		    					final Intent intent = new Intent(ServerListActivity.this, MyViewRecordServerListActivity.class);
		    					intent.putExtras(bundle);
		    					
		    					ServerListActivity.this.runOnUiThread(new Runnable() 
		    					{
		    						public void run() {
		    							app.progressDialog.cancel();
		    							
		    							Toolkit.loginInProgress = false;
		    							
		    							startActivityForResult(intent, REQUEST_SERVER_CONNECT);
		    						}
		    					});
		    				} else {
		    					NpDeviceGroup deviceGroup = new NpDeviceGroup();
		    					NpServerInfo serverInfo = new NpServerInfo();
		    					
		    					// For server type check
		    					if (server.getServerType() == RemoteServer.DMS_SERVER || 
		    						server.getServerType() == RemoteServer.KTC_NUUO_NVR || 
		    						server.getServerType() == RemoteServer.MAINCONSOLE_NAS_SERVER)
		    					{
		    						app.serverManager.UpdateProfileInfo();
		    						app.serverManager.UpdateIODeviceInfo();
		    					}
		    					
		    					app.serverManager.GetCameraDeviceList(deviceGroup);
		    					server.setNpDevicGroup(deviceGroup);
		    					app.serverManager.GetServerInfo(serverInfo);
		    					
		    					// packageType 3 refuses a DMS server reporting one specific
		    					// oemName: it shows the failure, closes the dialog, disconnects
		    					// and stops.
		    					if (NuApplication.packageType == 3 && serverInfo.oemName.compareTo("DCS-100") == 0 && 
		    						server.getServerType() == RemoteServer.DMS_SERVER)
		    					{
		    						ServerLoginFail(getResources().getString(R.string.msg_cannot_connect_server));
		    						
		    						ServerListActivity.this.runOnUiThread(new Runnable() 
			    					{
		    							public void run() 
			    						{
			    							app.progressDialog.cancel();
			    						}
			    					});
		    						
		    						app.serverManager.DisconnectServer();
		    						return;
		    					}
		    					server.initializeServerEventHandle(app);
						    	
		    					// For non-TITAN servers, the id becomes the identification the
		    					// server reports, except for the demo server, which keeps its
		    					// fixed id.
		    					if (server.getServerType() != RemoteServer.TITAN_SERVER)
		    					{
		    						if ((NuApplication.packageType == 1 && server.getServerId().compareTo("1") == 0) ||
		    							(NuApplication.packageType == 2 && server.getServerId().compareTo("0") == 0) ||
		    							(NuApplication.packageType == 10 && server.getServerId().compareTo("0") == 0))
		    						{
		    						}
		    						else
		    						{
		        						StringBuilder serverId = new StringBuilder();
		    							app.serverManager.GetServerIdentification(serverId);
		    							server.setServerId(serverId.toString());
		    							app.serverList.set(index, server);
		    						}
		    						
		    						//For server set up for onvif
		    						if (NuApplication.packageType == 3)
		    						{
		    							if (serverInfo.serverType.compareTo("NVRmini") == 0 || 
		    								serverInfo.serverType.compareTo("DLink_DNS-722-4") == 0 || 
		    								serverInfo.serverType.compareTo("DLink_DNS-726-4") == 0)
		    							{
		    								server.setServerType(RemoteServer.KTC_NUUO_NVR);
		    							}
		    							else
		    							{
		    								server.setServerType(RemoteServer.DMS_SERVER);
		    							}
		    						}
		    						else
		    						{
		    							if (serverInfo.serverType.compareTo("NVRmini") == 0)
		    							{
		    								if (server.getP2pServerId() == null)
		    								{
		    									server.setServerType(RemoteServer.KTC_NUUO_NVR);
		    								}
		    								else
		    								{
			    								server.setServerType(RemoteServer.MAINCONSOLE_NAS_SERVER);
		    								}
		    							}
		    							else
		    							{
		    								server.setServerType(RemoteServer.DMS_SERVER);
		    							}
		    						}
		    						// Saves the id and type learned from this login.
		    						app.saveConfig();
		    					}
		    					else
		    					{
		    						Toolkit.loginServerIndex = index;
		    					}
		    					
		    					Toolkit.currentLoggingServerId = server.getServerId();
		    					
		    					server.setLiveViewPlayer(app.serverManager.CreateLiveViewPlayer());
		    					
		    					// A failed streaming setup, with -1 for both view indexes, is
		    					// reported as "no camera".
		    					if (!server.initializeCameraStreamingHandle(-1, -1))
		    					{
		        					ServerLoginFail(getResources().getString(R.string.msg_no_camera_connect));
		        					
		        					ServerListActivity.this.runOnUiThread(new Runnable() 
		                        	{
		                        		public void run() 
		                        		{
		                        			app.progressDialog.cancel();
		                        		}
		                        	});
		    					}
		    					else
		    					{
		    						// On success a ServerHelper is started for this server, and
		    						// the camera list opens with ManageServerIndex set and
		    						// RecordingServerIndex -1.
		    						Toolkit.loginServerIndex = index;

		    						server.setServerHelper(new ServerHelper());
		    						server.getServerHelper().setRemoteServer(server);
		    						server.getServerHelper().start();		    						
		    						
			    					final Bundle bundle = new Bundle();
			    					final Intent intent = new Intent(ServerListActivity.this, CameraListActivity.class);
			    					bundle.putInt("RecordingServerIndex", -1);
			    					bundle.putInt("ManageServerIndex", index);
			    					intent.putExtras(bundle);
			    					
			    					ServerListActivity.this.runOnUiThread(new Runnable() 
			    					{
			    						// Runs on the UI thread, where the dialog is closed,
			    						// loginInProgress is cleared and the next activity is
			    						// opened.
			    						public void run() {
			    							app.progressDialog.cancel();
			    							
			    							Toolkit.loginInProgress = false;
			    							
			    							startActivityForResult(intent, REQUEST_SERVER_CONNECT);
			    						}
			    					});
		    					}
		    				}
						}
						else
						{
							// A failed Toolkit.login shows the failure and closes the dialog.
							ServerLoginFail(getResources().getString(R.string.msg_cannot_connect_server));
							
							ServerListActivity.this.runOnUiThread(new Runnable() 
	                    	{
	                    		public void run() 
	                    		{
	                    			app.progressDialog.cancel();
	                    		}
	                    	});
						}
					}
    			}
    		}
        }
        ).start();
    }
			    
    private boolean loginMyView(final int groupPosition, final int childPosition)
    {
    	connectSuccess = false;
    	// The view list is reloaded and serverManagerList emptied; it then grows by one manager
    	// per server that is attempted.
    	app.myViewServerInfoList = new ArrayList<MyViewServerInfo>();
        app.serverManagerList = new ArrayList<ServerManager>();
        app.loadMyViewConfig();
        this.showDialog(DIALOG_LOGINING);
        
        new Thread(new Runnable()
        {
            public void run()
            {
    	    	Toolkit.loginInProgress = true;
    	    	Toolkit.currentPlaybackLoggingCameraIndex = -1;
    	    	
    	    	String unLoginServer = new String();
    	    	List<String> m_manageServerIdListTemp = new ArrayList<String>();
    	    	// Works on a copy of the view's managed-server ids.
    	    	m_manageServerIdListTemp.addAll(app.myViewServerInfoList.get(childPosition).m_manageServerIdList);
				
				Toolkit.currentMyViewIndex = childPosition;
	
				int realCameraNum = 0;
				
				// Adds this view's camera user names and camera names to the working lists, which
				// initDataStruct left empty.
				app.myViewCameraUserNameOfServer.addAll(app.myViewUserNameOfServerList.get(childPosition));
				app.newMyViewCameraNameList.addAll(app.myViewCameraNameList.get(childPosition));

				int cameraNum = 0;
    	    	for (int i=0; i<m_manageServerIdListTemp.size(); i++)
    	    	{
    	    		RemoteServer server = null;
    	    		boolean dualServerID = false;
    	    		int findAnotherServerIndex = 0;
    	    		
    	    		// Entries are skipped when the view has no camera user names, or when this
    	    		// managed server's account is null.
    	    		if (app.myViewUserNameOfServerList.get(childPosition).size() == 0 || app.myViewUserNameOfManageServerList.get(childPosition).get(i) == null)
    	    		{
    	    			continue;
    	    		}
    	    		else
    	    		{
    	    			// Take the first server matching this entry's id and user name
    	    			for (int j=0; j<app.serverList.size(); j++)
            	        {
            	        	if (m_manageServerIdListTemp.get(i) != null && app.serverList.get(j).getServerId() != null)
            	        	{
            	        		String userName;
            	        		if (app.serverList.get(j).getConnectionType() == 1){
            	        			userName = app.serverList.get(j).getP2pUserName();
						        } else {
						        	userName = app.serverList.get(j).getUserName();
						        }
            	        		
            	        		if (m_manageServerIdListTemp.get(i).compareTo(app.serverList.get(j).getServerId()) == 0 && app.myViewUserNameOfManageServerList.get(childPosition).get(i).compareTo(userName) == 0)
    		                	{
            	        			// For MAINCONSOLE_NAS_SERVER, a later server with the same id
            	        			// and account is kept as a fallback in case this one fails to
            	        			// log in.
            	        			if (app.serverList.get(j).getServerType() == RemoteServer.MAINCONSOLE_NAS_SERVER)
            	        			{
            	        				for (int k=j+1; k<app.serverList.size(); k++)
	            	        			{
            	        					if (app.serverList.get(k).getConnectionType() == 1){
	    	        		        			userName = app.serverList.get(k).getP2pUserName();
	    	        						} else {
	    	        							userName = app.serverList.get(k).getUserName();
	    	        						}
	    	        		        		
	    	        		        		if (m_manageServerIdListTemp.get(i).compareTo(app.serverList.get(k).getServerId()) == 0 && app.myViewUserNameOfManageServerList.get(childPosition).get(i).compareTo(userName) == 0)
	    	        		                {
	    	        						    dualServerID = true;
	    	        						    findAnotherServerIndex = k;
	    	        						    break;
	    	        		                }
	            	        			}
            	        			}
            	        			server = app.serverList.get(j);
            	        			break;
    		                	}
            	        	}
            	        }
    	    		}
    	    		
    	    		if (server != null)
    	    		{
    				    	// Wait for all P2p server disconnect
    				    	if (server.getConnectionType() == 1)
    				    	{
    				    		int hasP2pConnectionCount = 0;
    							do
    							{
    								hasP2pConnectionCount = 0;
    								for (int m=0; m<app.serverList.size(); m++)
    								{
    									if (app.serverList.get(m).getConnectionType() == 1 && app.serverList.get(m).getSatManager() != null)
    									{
    										hasP2pConnectionCount++;
    									}
    								}
    								try {
    									Thread.sleep(20);
    								} catch (InterruptedException e) {
    									e.printStackTrace();
    								}
    							}while(hasP2pConnectionCount != 0);
    				    	}
    				    	
    				    	server.resetServer();
    				    	
		    				// Each member server gets its own ServerManager, appended so that the
		    				// newest manager is the last entry.
		    				ServerManager serverManager = new ServerManager();
		    				app.serverManagerList.add(serverManager);
		    				
		    				// A failed P2P login destroys its SatManager; then, if a duplicate was
		    				// found, the same manager tries the duplicate server.
		    				boolean loginSuccess = Toolkit.login(serverManager, server);
		    				if (loginSuccess == false)
		    				{
		    					if (server.getConnectionType() == 1)
		    					{
		    						server.destorySatManager();
		    					}	
		    					if (dualServerID == true)
		    					{
		    						server = app.serverList.get(findAnotherServerIndex);
		    						loginSuccess = Toolkit.login(serverManager, server);
		    					}
		    				}
		    				// i is the position in the view's managed-server list; it equals the
		    				// position in serverManagerList only when no earlier entry was
		    				// skipped.
		    				server.setServerManagerIndex(i);
		    					
		    				if (loginSuccess)
					    	{
		    					if (server.getServerType() == RemoteServer.DMS_SERVER || 
				    				server.getServerType() == RemoteServer.KTC_NUUO_NVR || 
				    				server.getServerType() == RemoteServer.MAINCONSOLE_NAS_SERVER)
				    			{
				    				serverManager.UpdateProfileInfo();
				    				serverManager.UpdateIODeviceInfo();
				    			}
		    					
		    					Toolkit.islogin = true;
			    				server.isLogout = false;
			    				Toolkit.inEventViewMode = false;
			    				Toolkit.currentPlaybackLoggingCameraIndex = -1;
			    				
						    	NpDeviceGroupExt deviceGroupExt = new NpDeviceGroupExt();
						    	NpDeviceGroupExt groupInServer = new NpDeviceGroupExt();
						    	NpServerInfo serverInfo = new NpServerInfo();
						    	
						    	NpServerList recordServerList = new NpServerList();
						    	serverManager.GetRecordingServerList(recordServerList);
						    	server.setRecordingServerList(recordServerList);
						    	// For each recording server that any camera in the view uses (same
						    	// centralID), device info is updated once, with an empty id array.
						    	for (int u=0; u<recordServerList.m_list.size(); u++)
						    	{
						    		NpIDExtSerializable serverCentralId = new NpIDExtSerializable();
						    		
						    		for (int v=0; v<app.myViewServerInfoList.get(childPosition).getCameraList().size(); v++)
						    		{
						    			serverCentralId = app.myViewServerInfoList.get(childPosition).getCameraList().get(v).getRecordingServerID();
						    			if (serverCentralId.centralID == recordServerList.m_list.get(u).m_id.centralID)
						    			{
						    				NpIDExt[] updateDeviceInfo = new NpIDExt[0];
						    				serverManager.UpdateDeviceInfo(recordServerList.m_list.get(u).m_id, updateDeviceInfo);
						    				break;
						    			}
						    		}
						    	}
						    	
						    	int npResult = serverManager.GetCameraDeviceList(groupInServer);
						    	
						    	// Cameras and IO boxes are copied only when the camera list call
						    	// returns 0.
						    	if (npResult == 0)
						    	{	
						    		int j;
						    		for (j=0; j<groupInServer.camera.size(); j++)
							    	{
							    		deviceGroupExt.camera.add(groupInServer.camera.get(j));
							    	}
							    	for (j=0; j<groupInServer.IOBox.size(); j++)
							    	{
							    		deviceGroupExt.IOBox.add(groupInServer.IOBox.get(j));
							    	}	
					    		}
						    	
						    	serverManager.GetServerInfo(serverInfo);
						    	
						    	server.setLiveViewPlayer(serverManager.CreateLiveViewPlayer());
						    	server.setNuApplication(app);
						    	server.setServerLoginMyView(true);
						    	
						    	connectSuccess = true;
						    	
						    	if (server.getServerType() == RemoteServer.CRYSTAL_SERVER)	// For crystal (NVR)
			    				{
			    					server.setNpDeviceGroupExt(deviceGroupExt);
			    					// The sequence index is the position in app.serverManagerList of
			    					// the manager appended for this server above.
			    					server.setLoginSequenceIndex(app.serverManagerList.size() - 1);
					    			// If streaming setup fails, this server is disconnected and
					    			// skipped, so its camera IDs are not registered and its
					    			// cameras are not counted.
					    			if (!server.initializeCameraStreamingHandleExt(childPosition, i))
					    			{
		    							serverManager.DisconnectServer();
		    							continue;
					    			}
			    				} else {
			    					NpDeviceGroup deviceGroup = new NpDeviceGroup();
			    					serverManager.GetCameraDeviceList(deviceGroup);
			    					server.setNpDevicGroup(deviceGroup);
			    					server.setLoginSequenceIndex(app.serverManagerList.size() - 1);
			    					
					    			if (!server.initializeCameraStreamingHandle(childPosition, i))
					    			{
		    							serverManager.DisconnectServer();
		    							continue;
					    			}
			    				}

						    	// The event handle gets the index of the manager appended for this
						    	// server.
						    	server.initializeMyViewServerEventHandleExt(app, app.serverManagerList.size() - 1);
						    	
						    	// One MyViewServerHelper is created and started on first use;
						    	// every server logged in afterwards is added to it.
						    	if (app.getMyViewServerHelper() == null)
					    		{
						    		app.setMyViewServerHelper(new MyViewServerHelper());
						    		app.getMyViewServerHelper().setNuApplication(app);
						    		app.getMyViewServerHelper().start();
					    		}
						    	
						    	app.getMyViewServerHelper().setMyViewServerInfo(app.myViewServerInfoList.get(childPosition));
						    	app.getMyViewServerHelper().addMyViewServer(server);
	
						    	// The first successful server's position among the successes
						    	// becomes the "Index" sent to the camera list.
						    	if (serverIndex == -1)
						    	{
						    		serverIndex = serverLoginSuccessNum;
						    	}
						    	server.setCameraStartIndex(cameraNum);
						    	serverLoginSuccessNum++;
					    	} else {
					    		// A failed server still gets streaming handles for the view's
					    		// cameras, is queued for retry, and its name is added to a comma
					    		// list such as "A, B".
					    		server.setServerLoginMyView(false);
					    		// For crystal (NVR)
					    		if (server.getServerType() == RemoteServer.CRYSTAL_SERVER)
			    				{
					    			server.initializeCameraStreamingHandleExt(childPosition, i);
			    				} else {
			    					server.initializeCameraStreamingHandle(childPosition, i);
			    				}
			    				Toolkit.myViewUnLoginServerList.add(server);
			    				String serverString;
			    				if (server.getConnectionType() == 1){
			    					serverString = server.getP2pServerName();
						        } else {
						        	serverString = server.getName();
						        }
			    				if (unLoginServer.length() == 0){
			    					unLoginServer = unLoginServer + serverString;
			    				} else {
			    					unLoginServer = unLoginServer + ", " + serverString;
			    				}
					    	}
		    				
		    				// Registers each of the view's camera IDs under this server's id, for
		    				// both successful and failed servers.
		    				for (int num=0; num<app.myViewServerInfoList.get(childPosition).getCameraList().size(); num++)
		    				{
		    					NpIDExtSerializable cameraSequence = app.myViewServerInfoList.get(childPosition).getCameraList().get(num).getCameraID();
		    					if (app.getMyViewServerHelper() != null)
							    {
		    						app.getMyViewServerHelper().addMyViewCameraNpID(server.getServerId(), cameraSequence);
							    }
		    				}

		    				// Counts this server's streaming handles toward the camera total.
		    				realCameraNum += server.getCameraStreamingHandleVector().size();
			    		}
    				}
    				
    				// Outcomes: some login succeeded but no cameras means "no camera"; no login at
    				// all means "cannot connect"; otherwise any failed servers start the retry
    				// thread and the camera list opens.
    				if (realCameraNum == 0 && connectSuccess)
    				{
    					app.progressDialog.cancel();
    					ServerLoginFail(getResources().getString(R.string.msg_no_camera_connect));
    				}
    				else if (connectSuccess == false)
    				{
    					app.progressDialog.cancel();
    					ServerLoginFail(getResources().getString(R.string.msg_cannot_connect_server));
    				}
    	        	else
    	        	{
    		    		if (Toolkit.myViewUnLoginServerList.size() != 0)
		        		{
		        			Toolkit.retryUnLoginServer();
		        		}
    		    		
    		        	final Bundle bundle = new Bundle();
    					final Intent intent = new Intent(ServerListActivity.this, CameraListActivity.class);
    					bundle.putInt("Index", serverIndex);
    					bundle.putInt("MyViewSeverIndex", childPosition);
    					// Names of servers that failed, for the camera list to show.
    					bundle.putString("UnLoginServer", unLoginServer);
    					Toolkit.myViewLoginIndex = childPosition;
    					
    					intent.putExtras(bundle);
    					
    					ServerListActivity.this.runOnUiThread(new Runnable() 
    		        	{
    		        		public void run() {
    		        			app.progressDialog.cancel();
    		        			
    		        			Toolkit.loginInProgress = false;
    		        			
    		        			startActivityForResult(intent, REQUEST_SERVER_CONNECT);
    		        		}
    		        	});
    					
    					app.progressDialog.cancel();
    	        	}
            }
        }).start();
        
    	// Returns the value at the moment the worker is started, not the login outcome.
    	return connectSuccess;
    }
    
    private void UnRegisterPushNotificationThread()
    {
    	// Each pending entry is rebuilt as a fresh RemoteServer and put back in the list, so that
    	// the worker's remove(server) finds that exact object.
    	if (app.pushNotifyUnRegServerList.size() != 0)
    	{
    		for (int i=0; i<app.pushNotifyUnRegServerList.size(); i++)
    		{
    			ServerInfo server = app.pushNotifyUnRegServerList.get(i);
    			
    			RemoteServer tempServer = new RemoteServer();
        		tempServer.setServerInfo(server.getName(), server.getHost(), server.getPort(), server.getPlaybackPort(), server.getUserName(), server.getPassword(),
											server.getConnectionType(), server.getP2pServerName(), server.getP2pServerId(), server.getP2pUserName(), server.getP2pUserPasswd(), 
											server.getPushNotificationEnable(), server.getServerId(), server.getServerType());
        		app.pushNotifyUnRegServerList.set(i, tempServer);
        		
        		// true means the server is already pending, so the worker does not add it again.
        		removePushFunction(tempServer, true);
        		tempServer.destorySatManager();
    		}
    	}
    }
    
    public void removePushFunction(RemoteServer server, boolean checkAllPushNotifyUnRegList)
    {
    	// Does nothing when Toolkit.pushNotificationSupport returns false for this context.
    	if (Toolkit.pushNotificationSupport(this))
    	{
			Thread UnRegisterPushNotification = new Thread()
	        {
	        	public void run()
	        	{
	        		// Wait for all P2p server disconnect
	    			int hasP2pConnectionCount = 0;
	    			// Waits until no P2P server holds a SatManager before opening a P2P connection
	    			// of its own.
	    			do
	    			{
	    				hasP2pConnectionCount = 0;
	    				for (int i=0; i<app.serverList.size(); i++)
	    				{
	    					if (app.serverList.get(i).getConnectionType() == 1 && app.serverList.get(i).getSatManager() != null)
	    					{
	    						hasP2pConnectionCount++;
	    					}
	    				}
	    				try {
	    					Thread.sleep(20);
	    				} catch (InterruptedException e) {
	    					e.printStackTrace();
	    				}
	    			}while(hasP2pConnectionCount != 0);
	    			
	        		// The server is recorded as pending before any attempt, so a failure leaves it
	        		// for the retry made on the next onResume.
	        		if (checkAllPushNotifyUnRegList == false)
	        		{
		    			addServerToPushNotifyUnRegList(server);
	        		}
	    			
	    			boolean loginSuccess = false;
	    			int unRegResult = -1;
	    			boolean p2pError = false;
	    			
	    			regId = GCMRegistrar.getRegistrationId(getBaseContext());
	    			String devicename = Build.MODEL;
	    			WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    			WifiInfo wifiInf = wifiMan.getConnectionInfo();
	    			String macAddr = wifiInf.getMacAddress();
	    			
	    			String serverHost;
	    			int serverPort = 0;
	    			String userName;
	    			String userPasswd;
	    			if (server.getConnectionType() != 0)
	    			{
	    				serverHost = "127.0.0.1";
	    				try 
	    				{	
	    					// Set P2p connect again
	    					serverPort = Toolkit.p2pConnection(server);
						} 
	    				catch (Exception e)
						{
							p2pError = true;
						}
	    				userName = server.getP2pUserName();
	    				userPasswd = server.getP2pUserPasswd();
	    			}
	    			else
	    			{
	    				serverHost = server.getHost();
	    				serverPort = server.getPort();
	    				userName = server.getUserName();
	    				userPasswd = server.getPassword();
	    			}
	    			
	    			if (p2pError == false)
					{
	    				// Uses the separate pushNotifyServerManager; a return of 0 means
	    				// connected.
	    				int connect_value = app.pushNotifyServerManager.ConnectServer(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, serverHost, serverPort, userName, userPasswd);
	    				if (connect_value == 0) 
						{
							loginSuccess = true;
						}
					}
	    			
	    			if (loginSuccess)
	    			{
	    				// The unregister content is "platform=Android&token=" followed by the
	    				// registration token.
	    				String content = "platform="+"Android"+"&token="+regId;
	    				unRegResult = app.pushNotifyServerManager.UnRegPushNotification(macAddr, devicename, content);
	    				app.pushNotifyServerManager.DisconnectServer();
	    				
	    				System.out.println("======>>>>UnRegSuccess="+unRegResult);
	    				
	    				// A result of 0 removes the pending entry, saves, and ends the worker.
	    				if (unRegResult == 0)
	    				{
	    					app.pushNotifyUnRegServerList.remove(server);
	    	    			app.savePushNotifyUnRegCfg();
	    	    			
	    					return;
	    				}
	    			}
	    			
	    			// If the connection or the unregister failed, the worker falls back to an HTTP
	    			// GET that sends the token, server id, device name and URL-encoded user name;
	    			// only an exact "UPDATE SUCCESS" reply clears the pending entry.
	    			if (unRegResult != 0)
	    			{
		    			boolean updateBlackResult = false;
		    			try {
		    				HttpClient client = P2pProgressActivity.MySSLSocketFactory.createMyHttpClient();
		    				String username;
		    				if (server.getConnectionType() == 0)
		    				{
		    					username = server.getUserName();
		    				}
		    				else
		    				{
		    					username = server.getP2pUserName();
		    				}
		    				
		    				System.out.println("=====>>>>getP2pServerName="+server.getP2pServerName());
		    				System.out.println("=====>>>>getName="+server.getName());
		    				
		        			String requestString = "https://push.example/update_push_blacklist.php?ver=1.0" +
		        			                       "&update=add" +
		        							       "&token=" +regId +
		        			                       "&serverid=" +server.getServerId() +
		        			                       "&devicename=" + macAddr +
		 							 		       "&username="+URLEncoder.encode(username, "UTF-8") + 
		 							 		       "&type=Android";
		    				
		    				HttpGet request = new HttpGet(requestString);
		    				HttpResponse response = client.execute(request);
		    				
		    				if (response != null)
		    				{
		    					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
		    					{
		    						try {
		    	    					replyString =EntityUtils.toString(response.getEntity());
		    	    					if (replyString.compareTo("UPDATE SUCCESS") == 0)
		    	    					{
		    	    						app.pushNotifyUnRegServerList.remove(server);
		    	    		    			app.savePushNotifyUnRegCfg();
		    	    		    			updateBlackResult = true;
		    	    					}
		    	    				} catch (ParseException e) {
		    	    					e.printStackTrace();
		    	    				} catch (IOException e) {
		    	    					e.printStackTrace();
		    	    				}
		    					}
		    				}
		    			} catch (IOException e) {
		    				e.printStackTrace();
		    			}
	    			}
	        	}
	        };
	        UnRegisterPushNotification.start();
    	}
    }
    
    public void addServerToPushNotifyUnRegList(RemoteServer server)
	{
		// Linear search for an entry with the same identity: host and user for direct entries, or
		// P2P id and P2P user for P2P entries, with entries missing those fields skipped.
		int index = 0;
		for (index=0; index<app.pushNotifyUnRegServerList.size(); index++)
		{
			if (app.pushNotifyUnRegServerList.get(index).getConnectionType() == 0)
			{
				if (app.pushNotifyUnRegServerList.get(index).getHost() == null || app.pushNotifyUnRegServerList.get(index).getUserName() == null)
				{
					continue;
				}
				
				if (app.pushNotifyUnRegServerList.get(index).getHost().equals(server.getHost()) && app.pushNotifyUnRegServerList.get(index).getUserName().equals(server.getUserName()))
				{
					break;
				}
			}
			else
			{
				if (app.pushNotifyUnRegServerList.get(index).getP2pServerId() == null || app.pushNotifyUnRegServerList.get(index).getP2pUserName() == null)
				{
					continue;
				}
				
				if (app.pushNotifyUnRegServerList.get(index).getP2pServerId().equals(server.getP2pServerId()) && app.pushNotifyUnRegServerList.get(index).getP2pUserName().equals(server.getP2pUserName()))
				{
					break;
				}
			}
		}
		// If the search ran to the end (for example index 2 in a list of 2), there was no match,
		// so the server is added and the list saved.
		if (index == app.pushNotifyUnRegServerList.size())
		{
			app.pushNotifyUnRegServerList.add(server);
			app.savePushNotifyUnRegCfg();
		}
	}
    
    protected void getHelpDocument() {
	    File helpPdfFileName = null;
		String state = Environment.getExternalStorageState();
	 
	    // Only packages 3 and 9 have a bundled document, and external storage must be mounted.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        if (NuApplication.packageType == 3) {
	            // We can read and write the media
	            helpPdfFileName = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "D-ViewCam_Mobile_user_manual_V1.1_Android.pdf");

	        }else if(NuApplication.packageType == 9) {

	            helpPdfFileName = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "EULA_Multiple_User_US_English_FINAL_2012.pdf");
	        }

	        // The document is copied from the assets to the storage root on first use.
	        if (!helpPdfFileName.exists()) {
	            this.CopyAssetToStorage();
	        }

		    File file = null;
	        if (NuApplication.packageType == 3) {
			    file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "D-ViewCam_Mobile_user_manual_V1.1_Android.pdf");
			} else if(NuApplication.packageType == 9) {
			    file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + "EULA_Multiple_User_US_English_FINAL_2012.pdf");
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/pdf");
			
			// The second setFlags call replaces the first, leaving only FLAG_ACTIVITY_NEW_TASK,
			// which starting from the application context requires.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			try {
			    getApplicationContext().startActivity(intent);
			}
			
			catch(ActivityNotFoundException e) {
			     // no pdf reader installed
			}
		} else {
			// Without mounted storage, a toast is shown instead.
			String text = getResources().getString(R.string.copy_assets_miss_sdcard);
			Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
			toast.show();
	    }
    }
    
    private void CopyAssetToStorage() {
	    AssetManager assetManager = getAssets();
	    
	    String[] files =  null;
	    
	    try {
		    // Lists the root asset folder; a listing failure is not handled here.
		    files = assetManager.list("");
		} catch (IOException e) {
		}
	    
		// Copies the first asset whose name matches this package's document, ignoring case, to the
		// storage root and then stops.
		for( int i=0; i<files.length; i++ )
		{
	        String fStr = files[i];
	        boolean isExist = false;
	        
	        if (NuApplication.packageType == 3) {
	            isExist = fStr.equalsIgnoreCase("D-ViewCam_Mobile_user_manual_V1.1_Android.pdf");
	            
	        } else if(NuApplication.packageType == 9) {
	            isExist = fStr.equalsIgnoreCase("EULA_Multiple_User_US_English_FINAL_2012.pdf");
	        }
	        
	        if (isExist == true) {
	        	try
				{
	    		    InputStream in = assetManager.open(files[i]);
	    		    OutputStream out = new FileOutputStream("/" + Environment.getExternalStorageDirectory().getPath() + "/" + files[i]);
	    		    copyFile(in, out);
	    		    in.close();
	    		    in = null;
	    		    out.flush();
	    		    out.close();
	    		    out = null;	 
	    		    return;
				}
				catch(Exception e) {
				}
	        }
		} 
	}
    
    // For Assets file
    private void copyFile(InputStream in, OutputStream out) throws IOException {
	    // Copies in 1024-byte chunks until read returns -1; the caller closes both streams.
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}

    public void initDataStruct()
    {
    	// Clears the lists of servers that failed during earlier view sessions.
    	Toolkit.myViewUnLoginServerList = new ArrayList<RemoteServer>();
		Toolkit.retryLoginMsgTypeList = new ArrayList<Integer>();
    	
    	app.recordServerList = new ArrayList<NpServerList>();
		app.cameraListInRecordServer = new ArrayList<>();
		app.cameraListInServer = new ArrayList<NpDeviceGroup>();
		
		// One empty record-server list, camera group and group list per server, in app.serverList
		// order, so each index matches a server's position.
		for (ServerInfo server : app.serverList)
		{
			NpServerList serverList = new NpServerList();
			NpDeviceGroup npDeviceGroup = new NpDeviceGroup();
			ArrayList<NpDeviceGroupExt> deviceGroupExtList = new ArrayList<NpDeviceGroupExt>();
			
			app.recordServerList.add(serverList);
			app.cameraListInServer.add(npDeviceGroup);
			app.cameraListInRecordServer.add(deviceGroupExtList);
		}
		
		app.serverManagerList = new ArrayList<ServerManager>();
		// A fresh shared manager for the next direct login.
		app.serverManager = new ServerManager();
		app.myViewServerInfoList = new ArrayList<MyViewServerInfo>();
		app.newMyViewInfo = new MyViewServerInfo();
		app.myViewCameraNameList = new ArrayList<List<String>>();
		app.newMyViewCameraNameList = new ArrayList<String>();
		app.myViewUserNameOfServerList = new ArrayList<List<String>>();
		app.newMyViewUserNameOfServerList = new ArrayList<String>();
		app.newMyViewUserNameOfManageServerList = new ArrayList<String>();
		app.myViewUserNameOfManageServerList = new ArrayList<List<String>>();
		app.myViewCameraUserNameOfServer = new ArrayList<String>();

		// The four parallel view lists are reloaded from saved config after being emptied, so
		// callers see the stored views without any unsaved edits.
		app.loadMyViewConfig();
		app.loadMyViewCameraNameConfig();
		app.loadMyViewUserNameOfServerConfig();
		app.loadMyViewUserNameOfManageServerConfig();
    }
}
