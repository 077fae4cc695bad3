/*
 * Lists each configured server as a group in an expandable list and lets the user build or edit a
 * saved camera view. Expanding a group logs in to that server on a background thread. The login
 * then either adds the server's recording servers as child rows or opens MyViewCameraListActivity
 * to pick cameras into the draft view in app.newMyViewInfo. Per-server state lives in lists on
 * NuApplication (serverList, serverManagerList, recordServerList, cameraListInServer,
 * cameraListInRecordServer), all indexed by the server position, which equals the group position.
 * Saving from the menu copies the draft into the stored view lists and persists them. Leaving
 * through onBackPressed disconnects every manager and resets the per-server lists.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torlalix.torlalix.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpServerInfo;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.Toolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MyViewEditActivity  extends SherlockActivity{

	public static final int RESULT_SAVE = 1;
	public static final int	RESULT_SAVE_AND_CONNECT = 2;
	public static final int RESULT_P2P_CONNECT_FAIL = 3;

	/**
	 * Ids handed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_YES_NO_DELETE_SERVER = 1;
	private static final int DIALOG_LOGINING = 2;
	/**
	 * Map keys for the checkbox state maps: C_CB in the per-child maps, G_CB in the per-group
	 * maps.
	 */
	private static final String C_CB = "C_CB";
	private static final String G_CB = "G_CB";
	private Context context;
	/**
	 * One list per server group; after a CRYSTAL_SERVER login it holds one (name, null) pair per
	 * recording server. The adapter holds this same list object, so additions appear once the
	 * adapter is notified.
	 */
	List<List<Pair<String, NpID>>> childs = new ArrayList<List<Pair<String, NpID>>>();
	private NuApplication app;
	ExpandableAdapter viewAdapter;
	/**
	 * One map per server, with the display name under the key "group".
	 */
	List<Map<String, String>> groups = new ArrayList<Map<String, String>>();
	/**
	 * Starts true for every server; getChildView sets it false in edit mode when a child entry is
	 * false.
	 */
	private List<Map<String, Boolean>> groupCheckBox = new ArrayList<Map<String, Boolean>>();
	/**
	 * One list per server, created empty in onCreate.
	 */
	private List<List<Map<String, Boolean>>> childCheckBox = new ArrayList<List<Map<String, Boolean>>>();
	List<String> ServerIdList = new ArrayList<String>();
	private List<List<String>> childArray;

	/**
	 * Written by the background login thread and read by the UI handlers; while true, child clicks
	 * and save taps are ignored and a further expand returns early.
	 */
	private boolean loginInProgress = false;
	/**
	 * One flag per server index, sized in onCreate; set true only after a login that succeeds and
	 * yields a non-null server id.
	 */
	private boolean[] serverLoginSuccessArray = null;
	private String myViewName;
	private boolean myViewEdit = false;
	private int myViewEditIndex = 0;
    /**
     * True until saveMyViewInfo stores a non-empty view; it decides whether back asks before
     * discarding the draft.
     */
    private boolean leaveWithoutSaving = true;
    /**
     * Blocks repeated save taps; cleared again only when the save is refused for having no
     * cameras.
     */
    private boolean saveInProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // A missing auto-rotate setting reads as 0, so portrait is locked unless rotation is
        // explicitly enabled; onConfigurationChanged repeats this and onPause releases it.
        if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.myview_server_list_view);
        ExpandableListView elv = (ExpandableListView) findViewById(R.id.mExpandableListView);

        // Publishes this activity through a static field in Toolkit.
        Toolkit.currentActivity = this;
        app = (NuApplication) getApplication();
        int serverCount = 0;

        // Builds one group per server in list order. Connection type 0 shows getName, any other
        // type shows getP2pServerName, both indented by four spaces. For example, 3 servers give 3
        // entries each in groups, childs, groupCheckBox and childCheckBox, and serverCount 3.
        for(int lo = 0;lo<app.serverList.size();lo++) {
            List<Pair<String, NpID>> childarr = new ArrayList<Pair<String, NpID>>();
            Map<String, String> serverHash = new HashMap<String, String>();
            if (app.serverList.get(lo).getConnectionType() == 0) {
                serverHash.put("group", ("    " + app.serverList.get(lo).getName()));
            }
            else {
                serverHash.put("group", ("    " + app.serverList.get(lo).getP2pServerName()));
            }
            groups.add(serverHash);
            childs.add(childarr);
            Map<String, Boolean> map = new HashMap<String, Boolean>();
            map.put(G_CB, true);
            groupCheckBox.add(map);
            childCheckBox.add(new ArrayList<Map<String, Boolean>>());
            serverCount++;
        }

        System.out.println("===>>.app.newMyViewInfo.getCameraList().size()="+app.newMyViewInfo.getCameraList().size());
        System.out.println("===>>.app.newMyViewInfo.getCameraList().size()="+app.newMyViewInfo.getCameraList().size());
        System.out.println("===>>.app.newMyViewInfo.getCameraList().size()="+app.newMyViewInfo.getCameraList().size());

        // All flags start false, so the first expand of each group runs a full login.
        serverLoginSuccessArray = new boolean[serverCount];
        for (int lo = 0; lo < serverCount; lo++) {
            serverLoginSuccessArray[lo] = false;
        }

        // Without extras, the name stays null, edit mode is off and the edit index is 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            myViewName = extras.getString("MyViewName");
            myViewEdit = extras.getBoolean("MyViewEdit");
            myViewEditIndex = extras.getInt("MyViewEditIndex");
        }

        TextView myViewname = (TextView) findViewById(R.id.myViewname);
        myViewname.setText(myViewName);
        // The adapter gets these lists by reference, not copies.
        viewAdapter = new ExpandableAdapter(MyViewEditActivity.this, groups, childs);
        elv.setAdapter(viewAdapter);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Stores the screen height in a static field on Toolkit.
        Toolkit.deviceHeightResolution = displaymetrics.heightPixels;

        context = this;

        // Child rows exist only as recording servers of a CRYSTAL_SERVER group. When the chosen
        // recording server's stored camera group is empty, the server's stored manager refreshes
        // its device info and fills that group first. The camera list then opens with the
        // recording server index.
        elv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Returning false leaves the click unconsumed.
                if (loginInProgress)
                    return false;

                int serverIndex = groupPosition;
                if (app.cameraListInRecordServer.get(serverIndex).get(childPosition).camera.size() == 0) {
                    NpIDExt[] recrodserverlist = new NpIDExt[0];
                    app.serverManagerList.get(serverIndex).UpdateDeviceInfo(app.recordServerList.get(serverIndex).m_list.get(childPosition).m_id, recrodserverlist);
                    app.serverManagerList.get(serverIndex).GetCameraDeviceList(app.cameraListInRecordServer.get(serverIndex).get(childPosition), app.recordServerList.get(serverIndex).m_list.get(childPosition).m_id);
                }
                Bundle bundle = new Bundle();
                Intent mIntent = new Intent(MyViewEditActivity.this, MyViewCameraListActivity.class);
                bundle.putInt("ServerIndex", serverIndex);
                bundle.putInt("RecordingServerIndex", childPosition);
                bundle.putString("MyViewName", myViewName);
                bundle.putBoolean("MyViewEdit", myViewEdit);
                mIntent.putExtras(bundle);
                startActivityForResult(mIntent, 1);
                return false;
            }
        });
    }

    /**
     * The two conditions are exact complements, so exactly one branch runs. With unsaved cameras
     * the user is asked first; otherwise teardown happens at once.
     */
    public void onBackPressed(){

        if((leaveWithoutSaving) && app.newMyViewInfo.getCameraList().size() != 0)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.msg_warning);
            alert.setMessage("Do you want to leave without saving this view?");

            // The positive button, labelled cancel, only closes the dialog and keeps the user
            // here.
            alert.setPositiveButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int whichButton) {
                }
            });
            alert.setNegativeButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,
                                    int whichButton) {
                    // The discard path disconnects every manager and destroys the sat manager of
                    // each MAINCONSOLE_NAS_SERVER server. It rebuilds the per-server lists and
                    // also drops the draft view and its name lists. It then finishes and pops to
                    // the root activity with -1.
                    int i;
                    for(i=0; i<app.serverManagerList.size(); i++){
                        app.serverManagerList.get(i).DisconnectServer();
                    }

                    for(i=0; i<app.serverList.size(); i++){
                        if(app.serverList.get(i).getServerType() == RemoteServer.MAINCONSOLE_NAS_SERVER){
                            app.serverList.get(i).destorySatManager();
                        }
                    }

                    app.cameraListInServer = new ArrayList<NpDeviceGroup>();
                    app.recordServerList = new ArrayList<NpServerList>();
                    app.cameraListInRecordServer = new ArrayList<List<NpDeviceGroupExt>>();

                    List<RemoteServer> serverList = app.serverList;

                    Iterator<RemoteServer> it_server = serverList.iterator();

                    // The three lists start again with one empty entry per server.
                    while(it_server.hasNext())
                    {
                        RemoteServer server = it_server.next();
                        NpServerList tmp_RcserverList = new NpServerList();
                        NpDeviceGroup tmp_npdevGroup = new NpDeviceGroup();
                        ArrayList<NpDeviceGroupExt> tmp_npdevGroupExtlist= new ArrayList<NpDeviceGroupExt>();
                        app.recordServerList.add(tmp_RcserverList);
                        app.cameraListInServer.add(tmp_npdevGroup);
                        app.cameraListInRecordServer.add(tmp_npdevGroupExtlist);
                    }
                    app.newMyViewInfo = new MyViewServerInfo();
                    app.newMyViewCameraNameList = new ArrayList<String>();
                    app.newMyViewUserNameOfServerList = new ArrayList<String>();
                    app.serverManagerList = new ArrayList<ServerManager>();
                    app.newMyViewUserNameOfManageServerList = new ArrayList<String>();
                    MyViewEditActivity.this.finish();
                    NuApplication.popToRootActivity(-1);
                }

            });

            alert.show();
        }
        // Reached after a save (leaveWithoutSaving false) or with an empty draft. It performs the
        // same teardown but leaves the draft objects untouched and returns through the normal back
        // behaviour.
        if((!leaveWithoutSaving) || app.newMyViewInfo.getCameraList().size() == 0)
        {
            int i;
            for(i=0; i<app.serverManagerList.size(); i++){
                app.serverManagerList.get(i).DisconnectServer();
            }

            for(i=0; i<app.serverList.size(); i++){
                if(app.serverList.get(i).getServerType() == RemoteServer.MAINCONSOLE_NAS_SERVER){
                    app.serverList.get(i).destorySatManager();
                }
            }

            app.cameraListInServer = new ArrayList<NpDeviceGroup>();
            app.recordServerList = new ArrayList<NpServerList>();
            app.cameraListInRecordServer = new ArrayList<List<NpDeviceGroupExt>>();

            List<RemoteServer> serverList = app.serverList;

            Iterator<RemoteServer> it_server = serverList.iterator();

            // Refills one empty entry per server so later set(index) calls still line up with
            // serverList.
            while(it_server.hasNext())
            {
                RemoteServer server = it_server.next();
                NpServerList tmp_RcserverList = new NpServerList();
                NpDeviceGroup tmp_npdevGroup = new NpDeviceGroup();
                ArrayList<NpDeviceGroupExt> tmp_npdevGroupExtlist= new ArrayList<NpDeviceGroupExt>();
                app.recordServerList.add(tmp_RcserverList);
                app.cameraListInServer.add(tmp_npdevGroup);
                app.cameraListInRecordServer.add(tmp_npdevGroupExtlist);
            }
            app.serverManagerList = new ArrayList<ServerManager>();
            super.onBackPressed();

        }
    }

	public void onDestroy(){
		super.onDestroy();

	}

	public void onResume(){
		super.onResume();
	}

	public void onPause() {
		super.onPause();

		// Releases the portrait lock taken in onCreate while the activity is not in front.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if ((Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0)) == 0)
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.layout.menu_myview_server_list, menu);

        // Package type 9 gets a light action bar and every other type a dark one; getGroupView
        // applies the same split to group rows.
        if (NuApplication.packageType == 9)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
        else
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));

        return true;
    }

	public void ServerKeepAliveTimeout() {

	}

	public void ServerKickByServer(int reason) {

	}

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_YES_NO_DELETE_SERVER:
                dialog = new AlertDialog.Builder(MyViewEditActivity.this).setTitle(R.string.alert_delete_server).setPositiveButton(R.string.msg_yes,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).setNegativeButton(R.string.msg_no, null).create();
                break;
            case DIALOG_LOGINING:
                // Non-cancelable, so the user cannot dismiss it while the background login holds
                // loginInProgress.
                app.progressDialog = new ProgressDialog(this);
                app.progressDialog.setMessage(getResources().getString(R.string.msg_connecting));
                app.progressDialog.setIndeterminate(true);
                app.progressDialog.setCancelable(false);
                dialog = app.progressDialog;
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            // Ignored while a login runs. The item still reports handled even when a save is
            // already under way.
            case R.id.menu_add_btn:
                if (loginInProgress == false)
                {
                    if(!saveInProgress) {

                        saveInProgress =true;
                        saveMyViewInfo();
                    }

                    retValue = true;
                }
                break;
            default:
                break;
        }
        return retValue;
    }

	/**
	 * With cameras in the draft, edit mode replaces the entry at myViewEditIndex in four parallel
	 * lists; otherwise it appends to all four, keeping them the same length. Each list is then
	 * persisted and a toast names the view. Clearing leaveWithoutSaving makes the following
	 * onBackPressed take the no-prompt branch.
	 */
	public void saveMyViewInfo(){
		if(app.newMyViewInfo.getCameraList().size() != 0)
        {
			if (myViewEdit) {
				app.myViewCameraNameList.set(myViewEditIndex, app.newMyViewCameraNameList);
				app.myViewServerInfoList.set(myViewEditIndex, app.newMyViewInfo);
				app.myViewUserNameOfServerList.set(myViewEditIndex,app.newMyViewUserNameOfServerList);
                app.myViewUserNameOfManageServerList.set(myViewEditIndex,app.newMyViewUserNameOfManageServerList);
            }
			else {
                app.myViewCameraNameList.add(app.newMyViewCameraNameList);
                app.myViewServerInfoList.add(app.newMyViewInfo);
                app.myViewUserNameOfServerList.add(app.newMyViewUserNameOfServerList);
                app.myViewUserNameOfManageServerList.add(app.newMyViewUserNameOfManageServerList);
            }
            app.saveMyViewConfig();
            app.saveMyViewCameraNameConfig();
            app.saveMyViewUserNameOfServerConfig();
            app.saveMyViewUserNameOfManageServerConfig();
            Toast toast = Toast.makeText(context, app.getString(R.string.my_view_save_msg,myViewName), Toast.LENGTH_LONG);
            toast.show();
            leaveWithoutSaving = false;
            onBackPressed();
        }
        else {
            // Cleared so the user can add cameras and tap save again.
            saveInProgress = false;
            AlertDialog.Builder alert = new AlertDialog.Builder(MyViewEditActivity.this);
            alert.setTitle(R.string.msg_warning);
            alert.setMessage(R.string.my_view_add_camera_alert);
            alert.setNegativeButton(R.string.msg_ok,new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alert.show();
        }
	}

	/**
	 * Sets C_CB on every child map of the group; a group with no child maps is left unchanged.
	 */
	private void changChildStates(int groupPosition, Boolean isChecked) {
		for (int i = 0; i < childCheckBox.get(groupPosition).size(); i++) {

			childCheckBox.get(groupPosition).get(i).put(C_CB, isChecked);
		}

	}
    /**
     * Called from the login thread. It clears the static Toolkit flag, which is separate from this
     * activity's loginInProgress, and posts the alert to the UI thread, where dialogs must be
     * shown.
     */
    public void ServerLoginFail(final String errorString){
        Toolkit.loginInProgress = false;
        runOnUiThread(new Runnable() {
            public void run() {
                Context context =  getApplicationContext();
                String msg = new String();
                AlertDialog.Builder alert = new AlertDialog.Builder(MyViewEditActivity.this);
                alert.setTitle(R.string.msg_warning);
                alert.setMessage(errorString);
                alert.setNegativeButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                    }
                });
                alert.show();
            }
        });
    }

	/**
	 * Inner class, so it reads the activity's myViewEdit, checkbox lists and app directly. Its
	 * groups and childs are the activity's own list objects.
	 */
	class ExpandableAdapter extends BaseExpandableListAdapter {
		List<Map<String, String>> groups;
		List<List<Pair<String, NpID>>> childs;
		private Context context;

		public ExpandableAdapter(Context context, List<Map<String, String>> groups,
				List<List<Pair<String, NpID>>> childs) {
			this.groups = groups;
			this.childs = childs;
			this.context = context;
		}

		public Object getChild(int groupPosition, int childPosition) {
			return childs.get(groupPosition).get(childPosition);
		}

		/**
		 * Ids are plain positions, consistent with hasStableIds returning false.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Reuses convertView when given, then sets the recording server name in bold italic at
		 * size 26.
		 */
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v;
			if (convertView != null) {
				v = convertView;
			} else {
				v = layoutInflater.inflate(R.layout.my_view_edit_item, parent, false);			
			}


			TextView itemTV = (TextView) v.findViewById(R.id.server_name);
			itemTV.setText(childs.get(groupPosition).get(childPosition).first);
			itemTV.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC);
			itemTV.setTextSize(26);

			if (myViewEdit == true) {
				// Returning here avoids indexing an empty checkbox list for this group.
				if (childCheckBox.get(groupPosition).size() == 0)
					return v;

				// In edit mode, an explicitly false child entry marks the whole group unchecked; a
				// missing entry changes nothing.
				if (childCheckBox.get(groupPosition).get(childPosition).get(C_CB) != null) {
					if (!childCheckBox.get(groupPosition).get(childPosition).get(C_CB)) {
						groupCheckBox.get(groupPosition).put(G_CB, false);
					}
				}
			}
			return v;
		}

		public int getChildrenCount(int groupPosition) {
			return childs.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return groups.get(groupPosition);
		}

		public int getGroupCount() {
			return groups.size();
		}

		public long getGroupId(int groupPosition) {

			return groupPosition;
		}

		/**
		 * Inflates a new row on every call and ignores convertView; colours follow the same
		 * package type 9 split as the action bar.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			String groupName = groups.get(groupPosition).get("group");

			LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v;
			v = inflater.inflate(R.layout.my_view_edit_group, null);

			RelativeLayout group = (RelativeLayout) v;

			TextView textView =(TextView) group.findViewById(R.id.group_tv);

			textView.setText(groupName);

			if(NuApplication.packageType == 9)
				textView.setTextColor(Color.parseColor("#696969"));
			else
				textView.setTextColor(Color.WHITE);

			textView.setTextSize(26);

			if(NuApplication.packageType == 9)
				group.setBackgroundColor(Color.parseColor("#EEEEEE"));
			else
				group.setBackgroundColor(Color.parseColor("#333333"));


			return group;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Collapsing a group whose server is already logged in and is not CRYSTAL_SERVER reopens
		 * its flat camera list with RecordingServerIndex -1. The list is refreshed in every case.
		 */
		final public void onGroupCollapsed(int groupPosition) {
			RemoteServer vserver = app.serverList.get(groupPosition);
			if((serverLoginSuccessArray[groupPosition]) &&  (vserver.getServerType() != RemoteServer.CRYSTAL_SERVER )) {
				Bundle bundle = new Bundle();
				Intent mIntent = new Intent(MyViewEditActivity.this, MyViewCameraListActivity.class);
				bundle.putInt("ServerIndex", groupPosition);
				bundle.putInt("RecordingServerIndex", -1);
				bundle.putString("MyViewName", myViewName);
				bundle.putBoolean("MyViewEdit", myViewEdit);
				mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);      
				mIntent.putExtras(bundle);
				startActivityForResult(mIntent, 1);
			}
			notifyDataSetChanged();
		}

		/**
		 * Shows the progress dialog on the UI thread, then does connection, type detection and
		 * list fetching on a new thread. Every return path cancels the dialog.
		 */
		final public void onGroupExpanded(final int groupPosition) {

			showDialog(DIALOG_LOGINING);
			(new Thread(new Runnable() {
				public void run() {
					ServerManager myManager = new ServerManager();
					int serverIndex = groupPosition;
					boolean bConnect = false;
					RemoteServer vserver = app.serverList.get(serverIndex);

					// Leaves without a login when another one is running, or when a CRYSTAL_SERVER
					// group is already logged in, because its recording servers are already child
					// rows.
					if (loginInProgress == true || (serverLoginSuccessArray[groupPosition] && vserver.getServerType() == RemoteServer.CRYSTAL_SERVER)) {
						app.progressDialog.cancel();
						loginInProgress = false;
						return;
					}

					// An already logged-in non-Crystal server opens its camera list straight away,
					// with the manager of its earlier login, and no new login runs.
					// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance forward instead of
					// stacking another.
					if(serverLoginSuccessArray[groupPosition]){
						app.progressDialog.cancel();
						loginInProgress = false;
						Bundle bundle = new Bundle();
						Intent mIntent = new Intent(MyViewEditActivity.this, MyViewCameraListActivity.class);
						bundle.putInt("ServerIndex", serverIndex);
						bundle.putInt("RecordingServerIndex", -1);
						bundle.putString("MyViewName", myViewName);
						bundle.putBoolean("MyViewEdit", myViewEdit);
						mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);      
						mIntent.putExtras(bundle);
						startActivityForResult(mIntent, 1);
						return;
					}


					// Set before any network call, so concurrent expands and UI clicks back off.
					loginInProgress = true;

					// A non-zero connection type opens a P2P tunnel whose local port comes from
					// Toolkit.p2pConnection, then connects to the loopback address on that port
					// with the P2P credentials. An exception skips the connect and leaves bConnect
					// false.
					if (vserver.getConnectionType() != 0) {

						boolean p2pOpenFail = false;
						int p2pPort = 0;
						String p2pIP = "127.0.0.1";

						try {
							vserver.p2pLiveviewport = Toolkit.p2pConnection(vserver);
							p2pPort = vserver.p2pLiveviewport;
						}
						catch (Exception e){
							p2pOpenFail = true;
						}

						String p2puser = vserver.getP2pUserName();
						String p2ppasswd = vserver.getP2pUserPasswd();

						if ((p2pOpenFail == false) && (myManager.ConnectServer(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, p2pIP, p2pPort, p2puser, p2ppasswd) == 0)) {

							// On first contact, it takes the server id from the server's
							// identification, fixes the type to MAINCONSOLE_NAS_SERVER and saves
							// the config.
							if (vserver.getServerType() == RemoteServer.UNKNOWN_SERVER_TYPE) {
								StringBuilder servername = new StringBuilder();
								myManager.GetServerIdentification(servername);
								vserver.setServerId(servername.toString());
								vserver.setServerType(RemoteServer.MAINCONSOLE_NAS_SERVER);
								app.serverList.set(groupPosition, vserver);
								app.saveConfig();
							}

							bConnect = true;
						}
					}
					else {  // ip

						// For an unknown type, it probes protocols in a fixed order: CRYSTAL lite,
						// then MAINCONSOLE_LIVEVIEWER lite, then a full TITAN connect. The first
						// that returns 0 sets the type and saves it, so later logins go straight
						// to the switch below.
						if (vserver.getServerType() == RemoteServer.UNKNOWN_SERVER_TYPE) {					
							if (myManager.ConnectServerLite(ServerManager.NpServerType.CRYSTAL, vserver.getHost(), vserver.getPort(), vserver.getUserName(), vserver.getPassword()) == 0) {
								vserver.resetServer();
								bConnect = true;
								vserver.setServerType(RemoteServer.CRYSTAL_SERVER);
								app.serverList.set(groupPosition, vserver);
								app.saveConfig();
							}
							else if (myManager.ConnectServerLite(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, vserver.getHost(), vserver.getPort(), vserver.getUserName(), vserver.getPassword()) == 0) {
								vserver.resetServer();
								bConnect = true;

								// The stored server id is kept for package type 1 with id "1" or
								// package type 2 with id "0"; otherwise it is replaced by the
								// server's identification.
								if (((NuApplication.packageType == 1) && vserver.getServerId().compareTo("1") == 0) ||
										((NuApplication.packageType == 2) && vserver.getServerId().compareTo("0") == 0)) {
								}
								else {
									StringBuilder servername = new StringBuilder();
									myManager.GetServerIdentification( servername);
									vserver.setServerId(servername.toString());
								}

								// The type comes from the serverType string reported by the
								// server. Package type 3 maps three listed strings to
								// KTC_NUUO_NVR. Other package types map one string to
								// MAINCONSOLE_NAS_SERVER when a P2P server id is set, else to
								// KTC_NUUO_NVR. Any other string becomes DMS_SERVER.
								NpServerInfo serverInfo = new NpServerInfo();
								myManager.GetServerInfo(serverInfo);

								if (NuApplication.packageType == 3)
								{
									if ((serverInfo.serverType.compareTo("NVRmini") == 0) ||
											(serverInfo.serverType.compareTo("DLink_DNS-722-4") == 0) ||
											(serverInfo.serverType.compareTo("DLink_DNS-726-4") == 0))
										vserver.setServerType(RemoteServer.KTC_NUUO_NVR);
									else
										vserver.setServerType(RemoteServer.DMS_SERVER);
								}
								else {
									if (serverInfo.serverType.compareTo("NVRmini") == 0) {
										if (vserver.getP2pServerId() == null)
											vserver.setServerType(RemoteServer.KTC_NUUO_NVR);
										else
											vserver.setServerType(RemoteServer.MAINCONSOLE_NAS_SERVER);
									}
									else
										vserver.setServerType(RemoteServer.DMS_SERVER);
								}
								app.serverList.set(groupPosition, vserver);
								app.saveConfig();
							}
							else if (myManager.ConnectServer(ServerManager.NpServerType.TITAN, vserver.getHost(), vserver.getPort(), vserver.getUserName(), vserver.getPassword()) == 0) {
								vserver.resetServer();
								vserver.setServerType(RemoteServer.TITAN_SERVER);
								app.serverList.set(groupPosition, vserver);
								app.saveConfig();
								bConnect = true;
							}
						}
						else {
							// A known type connects with its matching protocol only. An unhandled
							// type falls to default with bConnect still false.
							switch (vserver.getServerType()) {
							case RemoteServer.TITAN_SERVER:
								if (myManager.ConnectServer(ServerManager.NpServerType.TITAN, vserver.getHost(), vserver.getPort(), vserver.getUserName(), vserver.getPassword()) == 0) {
									bConnect = true;
								}
								break;
							case RemoteServer.MAINCONSOLE_NAS_SERVER: // MC server
							case RemoteServer.DMS_SERVER:
							case RemoteServer.KTC_NUUO_NVR:
								if (myManager.ConnectServerLite(ServerManager.NpServerType.MAINCONSOLE_LIVEVIEWER, vserver.getHost(), vserver.getPort(), vserver.getUserName(), vserver.getPassword()) == 0) {
									vserver.resetServer();
									bConnect = true;
								}
								break;
							case RemoteServer.CRYSTAL_SERVER:
								if (myManager.ConnectServerLite(ServerManager.NpServerType.CRYSTAL, vserver.getHost(), vserver.getPort(), vserver.getUserName(), vserver.getPassword()) == 0) {
									bConnect = true;
								}
								break;
							default: // unknown
								break;
							}
						}

					}


					// Cleared before the list fetching below, so UI clicks are accepted again
					// while that work runs.
					loginInProgress = false;

					// Success needs both a connection and a non-null server id. The switch path
					// never sets an id, so there it depends on the id stored earlier.
					if ( bConnect == true && vserver.getServerId() != null) {
						serverLoginSuccessArray[groupPosition] = true;

						// Fetches the recording servers into this server's slot of
						// app.recordServerList. For each one, it refreshes device info and adds an
						// empty camera group and a child row. Because the stored group starts
						// empty, the child click handler fetches its cameras on first click.
						if (vserver.getServerType() == RemoteServer.CRYSTAL_SERVER) {
							myManager.GetRecordingServerList(app.recordServerList.get(serverIndex));
							Map<String, Boolean> map = null;
							List<Map<String, Boolean>> childData = new ArrayList<Map<String, Boolean>>();
							for(int record_count = 0; record_count<app.recordServerList.get(serverIndex).m_list.size(); record_count++)
							{
								NpIDExt[] recrodserver = new NpIDExt[0];
								NpDeviceGroupExt tmp_device_group = new NpDeviceGroupExt();
								myManager.UpdateDeviceInfo(app.recordServerList.get(serverIndex).m_list.get(record_count).m_id,recrodserver);
								myManager.GetCameraDeviceList(tmp_device_group, app.recordServerList.get(serverIndex).m_list.get(record_count).m_id);
								NpDeviceGroupExt devicegroup = new NpDeviceGroupExt();
								app.cameraListInRecordServer.get(serverIndex).add(devicegroup);
								Pair<String,NpID>recStr = new Pair<String,NpID>(app.recordServerList.get(serverIndex).m_list.get(record_count).m_name, null);
								childs.get(groupPosition).add(recStr); 
								map = new HashMap<String, Boolean>();
								map.put(C_CB,true);
								childData.add(map);
							}

							// Kept at the server index for later child-click fetches and for
							// disconnecting on back.
							app.serverManagerList.set(serverIndex, myManager);

							// The child lists changed on this background thread, so the adapter is
							// notified on the UI thread.
							MyViewEditActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									viewAdapter
									.notifyDataSetChanged();
									viewAdapter
									.notifyDataSetInvalidated();
								}
							});

						} else {	

							// These three types get profile and IO device info updated before
							// their camera list is read.
							if (vserver.getServerType() == RemoteServer.DMS_SERVER ||
									vserver.getServerType() == RemoteServer.MAINCONSOLE_NAS_SERVER ||
									vserver.getServerType() == RemoteServer.KTC_NUUO_NVR) {
								myManager.UpdateProfileInfo();
								myManager.UpdateIODeviceInfo();
							}

							// Stores the flat camera list and manager at the server index, then
							// opens the camera list for the whole server.
							NpDeviceGroup devgroup = new NpDeviceGroup();
							myManager.GetCameraDeviceList(devgroup);
							int size=devgroup.camera.size();
							app.cameraListInServer.set(serverIndex, devgroup);
							app.serverManagerList.set(serverIndex, myManager);

							Bundle bundle = new Bundle();
							Intent mIntent = new Intent(MyViewEditActivity.this, MyViewCameraListActivity.class);
							bundle.putInt("ServerIndex", serverIndex);
							bundle.putInt("RecordingServerIndex", -1);
							bundle.putString("MyViewName", myViewName);
							bundle.putBoolean("MyViewEdit", myViewEdit);
							mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);      
							mIntent.putExtras(bundle);
							startActivityForResult(mIntent, 1);
						}
						app.progressDialog.cancel();
					}
					else {	
						// On failure, a connection type 1 server drops its sat manager. The
						// success flag stays false, so the next expand tries again.
						if (vserver.getConnectionType() == 1) {
							if (vserver.getSatManager() != null) {
								vserver.destorySatManager();
							}
						}
						app.progressDialog.cancel();
						ServerLoginFail(getResources().getString(R.string.msg_cannot_connect_server));
					}
				}
			})).start();
		}

	}
}
