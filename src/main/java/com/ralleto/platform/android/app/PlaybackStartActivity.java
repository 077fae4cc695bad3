/*
 * Plays back a recorded time range from one camera on a remote server, where the launching intent
 * carries two ranges: profile 0 and profile 1, one per record file. onCreate reads the ranges,
 * connects the playback camera, opens the selected range and starts a background check thread.
 * Every 500 ms that thread reads the server player's time, speed and state, moves the seek bar,
 * and pushes the local playbackState and playbackCurrentSpeed back to the player. UI handlers only
 * write the shared fields playbackState, buttonClick, profileChanged and profileIndex, which the
 * thread reads on its next pass. Touch gestures drive the GL renderer's scale and translation.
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
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.torlalix.torlalix.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.GLFrameRenderer;
import com.ralleto.liveviewer.ds.TouchManager;
import com.ralleto.liveviewer.ds.Vector2D;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.view.DPTZPreviewView;
import com.ralleto.platform.android.widget.SingleCameraLayout;
import com.ralleto.sdk.NpDateTime;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpPlayerState;
import com.ralleto.util.Toolkit;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registered as a CameraPacketListener, but PacketReceive is empty, so packets reach this activity
 * with no effect. All playback control goes through server.getPlaybackPlayer(), and the check
 * thread started from onCreate keeps that player in step with the fields below.
 */
public class PlaybackStartActivity extends SherlockActivity implements CameraPacketListener {
	
	/**
	 * Local wanted player state, written by UI listeners on the main thread and read by the check
	 * thread, hence volatile. For servers other than Crystal and Titan, the thread pauses or plays
	 * the server player until its state matches this value.
	 */
	private volatile NpPlayerState.NpPlayerStateType playbackState;
    /**
     * Speed the user last chose, as a float multiplier. The check thread compares it with the
     * server player's speed on each pass and resends it if they differ. onCreate sets it to 1.
     */
    private AtomicReference<Float> playbackCurrentSpeed =  null; 
    private SeekBar playbackSeekbar;
    /**
     * Index of the checked row in the speed dialog, 0 to 4, where 2 is 1x. playbackSpeedTmp holds
     * a tapped row until OK copies it here, and the next dialog opens with this row checked.
     */
    private int playbackSpeed = 2;
    private int playbackSpeedTmp = 2;
    private int speedIdImg = R.drawable.speed1x_button;
    /**
     * Message codes for buttonHandler. DIALOG_LOGINING is a showDialog id and goes to
     * onCreateDialog instead, so its sharing the value 2 with BUTTON_DISABLE does not matter.
     */
    private static final int BUTTON_ENABLE = 1;
    private static final int BUTTON_DISABLE = 2;
    private static final int DIALOG_LOGINING = 2;
    Handler loginFailHandler, buttonHandler;
    /**
     * Length in seconds of the profile 0 range, replaced by the "Duration" extra. It divides every
     * profile 0 progress calculation, so it must be non-zero when those run.
     */
    private int durationOfSeconds = 30;
    private RemoteServer server;
    private int serverIndex;
    private int cameraIndex;
    /**
     * NpDateTime copies of the two ranges: startTime and endTime for profile 0, startTime2 and
     * endTime2 for profile 1. openRecord, the renderer and the seek and progress calculations all
     * pick between them by profileIndex.
     */
    NpDateTime endTime = null;
	NpDateTime startTime = null;
	NpDateTime startTime2 = null;
	NpDateTime endTime2 = null;
	/**
	 * The end of the profile 0 range, and endCal2 the end of the profile 1 range.
	 */
	private Calendar endCal;
	private Calendar endCal2;
    /**
     * Loop condition of the check thread. onCreate sets it true before starting the thread.
     * onBackPressed, onDestroy and a fatal status set it false, and the thread then runs its
     * cleanup.
     */
    private volatile boolean playbackCheckThreadEnable = false;
    private CameraStreamingHandle streamingHandle;
    /**
     * The server's playback handle, fetched after setPlaybackCameraStreamingHandle in onCreate.
     * Audio, snapshot and status checks read it, so it stays null if the server had no playback
     * player at start.
     */
    private CameraStreamingHandle playbackCameraStreamingHandle = null;
    private Boolean isExistRecord = false;
    private NuApplication app;
    /**
     * While true, the check thread skips its whole sync block, so a pause set by a dialog, the
     * menu button or onPause is not overridden. It is cleared by the play button, by a finished
     * profile switch, or by the first image after a switch.
     */
    private Boolean buttonClick = false;
    protected AlertDialog speeddialog;
    protected AlertDialog menudialog;
    protected AlertDialog snapshotdialog;
    protected AlertDialog profiledialog;

    /**
     * Date parts of the two ranges taken from the extras. The month values go straight into
     * Calendar.MONTH and the time label prints m_month + 1, so they are 0-based months.
     */
    private int myYear, myMonth, myDay, myHour, myMinute, mySecond, myMilliSecond,
    			myEndYear, myEndMonth, myEndDay, myEndHour, myEndMinute, myEndSecond, myEndMilliSecond;
    
    private int myYear2, myMonth2, myDay2, myHour2, myMinute2, mySecond2, myMilliSecond2,
	myEndYear2, myEndMonth2, myEndDay2, myEndHour2, myEndMinute2, myEndSecond2, myEndMilliSecond2;
    
    private String state;
    private String filepath; 
    private byte[] snapshotTempImage;
    private String snapshotText;
    private Toast snapshotToast;
    private DPTZPreviewView preview;
    /**
     * MyView server index from the extras, -1 before they are read. It is passed to
     * Toolkit.getMyViewServerAndCamera and forwarded to PlaybackMenuActivity.
     */
    private int myViewServerIndex = -1;
    float translateX = 0.0f;
    float translateY = 0.0f;

    /**
     * Set by onBackPressed. loginFailHandler then skips its fatal-error and no-data toasts.
     */
    private Boolean backPressed = false;
    /**
     * Touch state for the renderer. position accumulates single-finger move deltas, rotated by
     * -angle. scale multiplies by each pinch's distance ratio, and angle accumulates the signed
     * rotation between the two fingers.
     */
    private Vector2D position = new Vector2D();
    public float scale = 1.0f;    
    public float angle = 0.0f;
	private TouchManager touchManager = new TouchManager(10);
	/**
	 * 0 or 1, selecting which range and record file is open. profileIndexTmp holds the row picked
	 * in the profile dialog. profileChanged tells the check thread to resume playback when the
	 * first image of the newly opened record arrives.
	 */
	private int profileIndex = 0;
	private int profileIndexTmp = 0;
	private boolean profileChanged = false;
	/**
	 * State saved when the profile button is pressed, just before it pauses. After the switch, or
	 * after a cancel, playback restarts only if this was RUNNING.
	 */
	private NpPlayerState.NpPlayerStateType currentPlaybackState = NpPlayerState.NpPlayerStateType.RUNNING;
	/**
	 * Results of checkRecordFile1Exist and checkRecordFile2Exist, refreshed on each profile button
	 * press. They decide which rows the profile dialog lists. profile2Duration is the length in
	 * seconds of the profile 1 range and divides its progress.
	 */
	boolean recordFile1Exist = false;
	boolean recordFile2Exist = false;
	int profile1Duration = 0;
	int profile2Duration = 0;
	
    /**
     * Created while the activity is constructed on the main thread, so its messages run there. The
     * check thread and the profile dialog post a progress value in msg.what, and this sets the
     * seek bar to it.
     */
    final Handler handlePlaybackSeekbarProgress = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
    		playbackSeekbar.setProgress(msg.what);
        }
     };
     
	/**
	 * The GL view from the layout and the renderer drawing into it. onCreate configures both.
	 * Touch, profile switches and the check thread's reopen path call setScale, setTranslation and
	 * setPlaybackTime on the renderer.
	 */
	GLSurfaceView glSurfaceView;

	GLFrameRenderer mGLFRenderer;
	
	/**
	 * Time of a first tap's ACTION_UP, in MotionEvent event time. 0 means no tap is waiting for a
	 * second one.
	 */
	private long lastTouchUpTime;
	
	private int mode;
	/**
	 * Set on the first move of a one-finger or two-finger gesture so that this move only primes
	 * the TouchManager. Later moves act. ACTION_POINTER_UP clears both.
	 */
	private boolean singleTouch;
	private boolean multiTouch;
	private boolean upEventFromMoveAction;
	private Point firstPoint = new Point();
	private Point secondPoint = new Point();
	
    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        // Portrait is locked only when the system auto-rotate setting reads 0, which is also the
        // value used when the setting is absent. onConfigurationChanged applies the same test
        // again.
        if(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0)==0){
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
        }
        setContentView(R.layout.activity_playback_start);
        
        // Playback starts paused. The play button, or the check thread after a profile switch,
        // moves it to RUNNING.
        playbackState = NpPlayerState.NpPlayerStateType.PASUE;
        playbackCurrentSpeed = new AtomicReference<Float>((float) 1);
        		

        // One fiftieth of the display width in pixels, for example 1080 / 50 = 21 with integer
        // division.
        TOUCH_SENSITIVE_UNIT = getWindowManager().getDefaultDisplay().getWidth() / 50;

        SingleCameraLayout layout_ = (SingleCameraLayout) findViewById(R.id.single_camera_layout);
        
        TextView tx = (TextView)findViewById (R.id.dptz_textview);
		tx.setText(R.string.msg_playback_title);
		
    	playbackSeekbar = (SeekBar) findViewById(R.id.playbackSeekbar);

    	Toolkit.currentActivity = this;

    	Bundle bundle = this.getIntent().getExtras();
    	
    	buttonClick = false;
    	
  	  // All extras are read only when a bundle is present. Profile 0 uses keys without a suffix
  	  // and profile 1 uses the keys ending in 2.
  	  if(bundle!=null) {
  		myYear = bundle.getInt("Year");
  		myMonth = bundle.getInt("Month");
  		myDay = bundle.getInt("Day");
  		myHour = bundle.getInt("Hour");
  		myMinute = bundle.getInt("Minute");
  		mySecond = bundle.getInt("Second");
  		myMilliSecond = bundle.getInt("MilliSecond");
  		
  		myEndYear = bundle.getInt("EndYear");
  		myEndMonth = bundle.getInt("EndMonth");
  		myEndDay = bundle.getInt("EndDay");
  		myEndHour = bundle.getInt("EndHour");
  		myEndMinute = bundle.getInt("EndMinute");
  		myEndSecond = bundle.getInt("EndSecond");
  		myEndMilliSecond = bundle.getInt("EndMilliSecond");

  		
  		serverIndex = bundle.getInt("ServerIndex");
  		cameraIndex = bundle.getInt("CameraIndex");
  		
  		// The same "Duration" extra fills both durationOfSeconds and profile1Duration. Profile 1's
  		// length comes from "Duration2".
  		durationOfSeconds = bundle.getInt("Duration");
  		
  		myYear2 = bundle.getInt("Year2");
		myMonth2 = bundle.getInt("Month2");
		myDay2 = bundle.getInt("Day2");
		myHour2 = bundle.getInt("Hour2");
		myMinute2 = bundle.getInt("Minute2");
		mySecond2 = bundle.getInt("Second2");
		myMilliSecond2 = bundle.getInt("MilliSecond2");
		
		myEndYear2 = bundle.getInt("EndYear2");
		myEndMonth2 = bundle.getInt("EndMonth2");
		myEndDay2 = bundle.getInt("EndDay2");
		myEndHour2 = bundle.getInt("EndHour2");
		myEndMinute2 = bundle.getInt("EndMinute2");
		myEndSecond2 = bundle.getInt("EndSecond2");
		myEndMilliSecond2 = bundle.getInt("EndMilliSecond2");
		profileIndex = bundle.getInt("ProfileIndex");
		profile1Duration = bundle.getInt("Duration");
		profile2Duration = bundle.getInt("Duration2");
  		
		myViewServerIndex = bundle.getInt("MyViewSeverIndex");
		
	    app = ((NuApplication)getApplication());
	    
	    // A MyView login takes the server and handle from Toolkit's static fields after
	    // getMyViewServerAndCamera. Otherwise serverIndex picks from the application's server list
	    // and cameraIndex picks the handle.
	    if(Toolkit.loginFromMyView){
  			Toolkit.getMyViewServerAndCamera(app, myViewServerIndex, cameraIndex);
  			server = Toolkit.server;
  			streamingHandle = Toolkit.streamingHandle;
	    } else {
			server = ((NuApplication)getApplication()).serverList.get(serverIndex);
			streamingHandle = server.getCameraInfo(cameraIndex);
		}
	    
  		// Calendar copies of both end times. The seek bar listener shifts them back by the
  		// distance from the end and then restores them. The profile dialog and the record checks
  		// read their date fields.
  		endCal = Calendar.getInstance();
  		{
				endCal.set(Calendar.YEAR, myEndYear);
				endCal.set(Calendar.MONTH, myEndMonth);
				endCal.set(Calendar.DAY_OF_MONTH, myEndDay);
				endCal.set(Calendar.HOUR_OF_DAY, myEndHour);
				endCal.set(Calendar.MINUTE, myEndMinute);
				endCal.set(Calendar.SECOND,myEndSecond);
				endCal.set(Calendar.MILLISECOND,myEndMilliSecond);
  		}
  		
  		endCal2 = Calendar.getInstance();
  		{
				  endCal2.set(Calendar.YEAR, myEndYear2);
				  endCal2.set(Calendar.MONTH, myEndMonth2);
				  endCal2.set(Calendar.DAY_OF_MONTH, myEndDay2);
				  endCal2.set(Calendar.HOUR_OF_DAY, myEndHour2);
				  endCal2.set(Calendar.MINUTE, myEndMinute2);
				  endCal2.set(Calendar.SECOND,myEndSecond2);
				  endCal2.set(Calendar.MILLISECOND,myEndMilliSecond2);
		}
		startTime = new NpDateTime(myYear,myMonth,myDay,myHour,myMinute,mySecond,myMilliSecond);
		startTime2 = new NpDateTime(myYear2,myMonth2,myDay2,myHour2,myMinute2,mySecond2,myMilliSecond2);
	    endTime = new NpDateTime(myEndYear,myEndMonth,myEndDay,myEndHour,myEndMinute,myEndSecond,myEndMilliSecond);
		endTime2 = new NpDateTime(myEndYear2,myEndMonth2,myEndDay2,myEndHour2,myEndMinute2,myEndSecond2,myEndMilliSecond2);
		

		// Everything below needs an existing playback player on the server. The connecting dialog
		// shown here stays up until the check thread sees the first image and cancels
		// app.progressDialog.
		if(server.getPlaybackPlayer() != null) {
			
			  showDialog(DIALOG_LOGINING);
			  
			  Toolkit.playbackConnecting = true;
			  
			  streamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);

			  // A MyView login passes the whole handle to the server. Otherwise the server builds
			  // its playback handle from the camera index and name, which is then fetched back
			  // into playbackCameraStreamingHandle.
			  if(Toolkit.loginFromMyView){
				  server.setPlaybackCameraStreamingHandle(streamingHandle);
			  }
			  else
				  server.setPlaybackCameraStreamingHandle(cameraIndex, streamingHandle.getName());

			  playbackCameraStreamingHandle = server.getPlaybackCameraStreamingHandle();
				
			  Toolkit.currentPlaybackLoggingCameraIndex = cameraIndex;
			  
				int connect_result;
				
				// Three ways to connect. Crystal servers use the extended id without a profile.
				// Other MyView logins use the NpID plus profileIndex. All remaining logins use
				// cameraIndex plus profileIndex. The result only sets the handle's status, and the
				// record is opened either way.
				if(Toolkit.loginFromMyView || server.getServerType() == RemoteServer.CRYSTAL_SERVER)
				{	
					if(server.getServerType() == RemoteServer.CRYSTAL_SERVER)
						connect_result = server.connectPlaybackCamera(streamingHandle.getCameraNpIDExt());
					else
						connect_result = server.connectPlaybackCamera(streamingHandle.getCameraNpID(), profileIndex);
				}
				else{
					connect_result = server.connectPlaybackCamera(cameraIndex, profileIndex);
				}
				
				if(connect_result == 0) 
				{
					playbackCameraStreamingHandle.setCameraStatus(CameraStreamingHandle.CameraConnected);
				}
				else 
				{
					playbackCameraStreamingHandle.setCameraStatus(CameraStreamingHandle.CameraConnectFail);
				}
				
				int result;
				
				
				// Opens the range of the selected profile. A non-zero result leaves the seek bar
				// disabled until buttonHandler enables it on the first image.
				if(profileIndex == 0)
				{
					result = server.getPlaybackPlayer().openRecord(startTime,endTime);
				}
				else
				{
					result = server.getPlaybackPlayer().openRecord(startTime2,endTime2);
				}
				
				NpPlayerState playbackstateOnServer = new NpPlayerState();
				server.getPlaybackPlayer().getState(playbackstateOnServer);
				
			  if (result != 0) 
			  {
			    playbackSeekbar.setEnabled(false);
			  } else 
			  {
			    playbackSeekbar.setEnabled(true);
			  }
				
			  // Must be true before startPlaybackCheckThread below, whose loop tests it first.
			  playbackCheckThreadEnable = true;
		
			}
		else
		{
			System.out.println("=================>getPlaybackPlayer = null");
		}
			
  	  }	
  	  
  		// The handlers have to exist before the check thread starts, because that thread posts to
  		// buttonHandler and loginFailHandler through buttonEventHandler and loginEventError.
  		initBtnCallbackFunc();
		initHandler();
		
	    if(server.getPlaybackPlayer() != null) {
			startPlaybackCheckThread();
			}

	    
	    glSurfaceView = (GLSurfaceView) findViewById(R.id.camera_dptz_view01);
	    
	    // Requests an OpenGL ES 2.0 context. GLSurfaceView requires this before setRenderer.
	    glSurfaceView.setEGLContextClientVersion(2);
	    
	    mGLFRenderer = new GLFrameRenderer(glSurfaceView,this,server,streamingHandle);
	    
	    // The renderer gets the range of the selected profile before setRenderer. Profile switches
	    // and the check thread's reopen path call setPlaybackTime again later.
	    if(profileIndex == 0)
		{
			mGLFRenderer.setPlaybackTime(startTime,endTime);
		}
		else
		{
			mGLFRenderer.setPlaybackTime(startTime2,endTime2);
		}
	    						
	    glSurfaceView.setRenderer(mGLFRenderer);
	    
	    // Published through a static field so CameraStreamingHandle can reach the current
	    // renderer, once it has its render thread: a frame before that would end the stream.
	    CameraStreamingHandle.glFrameRenderer = mGLFRenderer;

    }
    
 	@Override
 	public void onResume() {
 		super.onResume();
 		
 		// Resetting playbackgetTheFirstImage makes the check thread wait for a new first image.
 		// isPlaybackLogin keeps the frame-rate logging loop alive until onBackPressed clears it.
 		Toolkit.isInPlaybackSetting = false;
 		Toolkit.playbackgetTheFirstImage = false;
 		buttonClick = false;
 		NuApplication.setCurrentActivity(this);
 		Toolkit.isPlaybackLogin = true;

 		Toolkit.currentActivity = this;
 		
		Toolkit.showConfirmAlert(this);
		 
		 if (Toolkit.autoLoginMyView){
		  Message msg = new Message();
		  msg.what = 2;
		  Toolkit.alertDialogHandler.sendMessage(msg);
		 }
		 
		 // Only DMS servers get a working profile button, with an icon showing the current record
		 // file. Every other server type shows a disabled icon.
		 if(server.getServerType() == RemoteServer.DMS_SERVER)
		 {
			 ImageButton ibtnProfile = (ImageButton) findViewById(R.id.profile_btn);
			 if(profileIndex == 0)
				 ibtnProfile.setBackgroundResource(R.drawable.dual_record_1_button);
			 else
				 ibtnProfile.setBackgroundResource(R.drawable.dual_record_2_button);
		 }
		 else
		 {
			 ImageButton ibtnProfile = (ImageButton) findViewById(R.id.profile_btn);
			 ibtnProfile.setBackgroundResource(R.drawable.dual_record_1_disable);
			 ibtnProfile.setEnabled(false);
		 }
 	}
 	
 	private int TOUCH_SENSITIVE_UNIT;

 	
 	/**
 	 * Logs the playback handle's frameRate once a second, on the main thread, while
 	 * Toolkit.isPlaybackLogin stays true. onBackPressed ends the loop by clearing that flag.
 	 */
 	protected void StartFrameRateThread(){
 	     Thread frameRateThread = new Thread() {
 			 public void run() {
 				 while(Toolkit.isPlaybackLogin){
 					 try {
 						sleep(1000);
 					} catch (InterruptedException e) {
 						e.printStackTrace();
 					}
 					 
 					 	runOnUiThread(new Runnable() {
 							public void run() {
 			 								System.out.println("{Permformance test}[4."+"fps After Decode(PLAYBACK):] = " + playbackCameraStreamingHandle.frameRate);
 							}
 					 	});
 				 }
 			 }
 	    };
 	    frameRateThread.start();
 	}
 	
 	@Override
 	public void onPause() {
 		// Pauses both locally and on the server. buttonClick is set so the check thread does not
 		// restart the player while the activity is in the background. The play icon is reset to
 		// match.
 		super.onPause();
 		ImageButton ibtn = (ImageButton) findViewById(R.id.play_playback_btn);
 		buttonClick = true;
 		
 		playbackState = NpPlayerState.NpPlayerStateType.PASUE;
 		if(server.getPlaybackPlayer() != null)
			server.getPlaybackPlayer().pause();
		int idimg_current = R.drawable.playback_start_button;
		ibtn.setBackgroundResource(idimg_current);
    	
		// Releases the portrait lock that onCreate or onConfigurationChanged may have set.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    app.resetCurrentActivity(this);

 	}
 	
 	@Override
 	public void onBackPressed() {
 		// Crystal servers disconnect by extended id. Every other case, MyView or not, disconnects
 		// by NpID.
 		if(Toolkit.loginFromMyView || server.getServerType() == RemoteServer.CRYSTAL_SERVER){
 		 if(server.getServerType() == RemoteServer.CRYSTAL_SERVER)
 		 {
           server.disconnectPlaybackCamera(streamingHandle.getCameraNpIDExt());
 		 }
 		 else
 		 {
 		  server.disconnectPlaybackCamera(streamingHandle.getCameraNpID());
 		 }
 		}
 		else{
 		 server.disconnectPlaybackCamera(streamingHandle.getCameraNpID());
 		}

 		streamingHandle.setCameraStatus(CameraStreamingHandle.CameraConnecting);
 		
 		// Leaves the shared player, if there is one, at 1x and paused before leaving.
 		if(server.getPlaybackPlayer() != null) {
 			server.getPlaybackPlayer().setSpeed(1);
 			server.getPlaybackPlayer().pause();
 		}
 		
        // Stops the check thread at its next loop test. backPressed then silences the error toasts
        // that its cleanup path could post.
        playbackCheckThreadEnable = false;
        Toolkit.isPlaybackLogin = false;
	 	Toolkit.backFromPlayback = true;
		backPressed = true;
		
	  	super.onBackPressed();
	}
 	
	  @Override
	  public void onDestroy() {
	    super.onDestroy();

	    app.resetCurrentActivity(this);
	    // Dismisses any speed or option dialog still showing, since the window it is attached to
	    // is going away.
	    playbackCheckThreadEnable = false;
	    
	    if ((speeddialog != null)&&(speeddialog.isShowing()))
	      speeddialog.dismiss(); 
	    if ((menudialog != null)&&(menudialog.isShowing()))
		      menudialog.dismiss();
	    
	    
	  }
	  
	  @Override
	  public void onConfigurationChanged(Configuration newConfig) {
		  
		  	// Reconnects the playback camera with the same three variants as onCreate. Here a
		  	// non-MyView login disconnects by cameraIndex. The record is not reopened here.
		  	if(server.getPlaybackPlayer() != null)
		  	{
			  if(Toolkit.loginFromMyView){
			    if(server.getServerType() == RemoteServer.CRYSTAL_SERVER)
			    {
				   server.disconnectPlaybackCamera(streamingHandle.getCameraNpIDExt());
			    }
			    else
			    {
			      server.disconnectPlaybackCamera(streamingHandle.getCameraNpID());
			    }
			  }
			  else
			  { 
				  server.disconnectPlaybackCamera(cameraIndex);
			  }
			  
			  if(Toolkit.loginFromMyView){
				if(server.getServerType() == RemoteServer.CRYSTAL_SERVER)
				{
				 server.connectPlaybackCamera(streamingHandle.getCameraNpIDExt());
				}
				else
				{
				 server.connectPlaybackCamera(streamingHandle.getCameraNpID(), profileIndex);
				}
			  }
			  else
			  { 
				  server.connectPlaybackCamera(cameraIndex, profileIndex);
			  }
			
			    int width = getWindowManager().getDefaultDisplay().getWidth();
			    int height = getWindowManager().getDefaultDisplay().getHeight();
			    // The orientation flag comes from the display's current size. For example, 1080
			    // wide and 1920 high gives portrait true.
			    Toolkit.isPortrait = (height > width);
		  	}
		    if(Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0)==0){
				super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); 
		    }
		    super.onConfigurationChanged(newConfig);
	  }

	  @Override
	  public boolean onPrepareOptionsMenu(Menu menu) {
		// invalidateOptionsMenu rebuilds the whole menu, so the old items are cleared first.
		menu.clear();
		  
		// The action bar colour depends on whether NuApplication.packageType is 9. The same test
		// picks the overflow icon variant and the speed label style.
		if(NuApplication.packageType == 9){
	      getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		}else{
		  getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		}
		  
		// Everything is grouped under one untitled submenu. Its own item is shown as an overflow
		// icon at the end of this method.
		SubMenu settingSubmenu = menu.addSubMenu("");

		settingSubmenu
		.add("Snapshot")
		.setIcon(R.drawable.snapshot_button)
		.setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						ImageButton ibtn = (ImageButton) findViewById(R.id.play_playback_btn);

						// Pausing and setting buttonClick keeps the check thread from restarting
						// the player while the save or email choice is open.
						buttonClick = true;
						
						playbackState = NpPlayerState.NpPlayerStateType.PASUE;
						server.getPlaybackPlayer().pause();
						int idimg_current = R.drawable.playback_start_button;
						ibtn.setBackgroundResource(idimg_current);

           	
        	// 640 x 480 pixels at 4 bytes each, 1,228,800 bytes. A new image gets a new file.
        	snapshotTempImage = new byte[640 * 480 * 4];
        	filepath = null;
        	// Grabs a 640 by 480 scaled image. Crystal servers are addressed by extended id and
        	// other MyView logins by NpID, both through the playback handle. Other logins use
        	// cameraIndex.
        	if(Toolkit.loginFromMyView)
        	{
        	 if(server.getServerType() == RemoteServer.CRYSTAL_SERVER)
        	 {
        	  server.playbackSnapshotScaleImage(playbackCameraStreamingHandle.getCameraNpIDExt(), snapshotTempImage, 640, 480);
        	 }
        	 else
        	 {
        	  server.playbackSnapshotScaleImage(playbackCameraStreamingHandle.getCameraNpID(), snapshotTempImage, 640, 480);
        	 }
        	}
        	else
        	{
        	  server.playbackSnapshotScaleImage(cameraIndex, snapshotTempImage, 640, 480);
        	}

		        		final Context context =getApplicationContext();
		        		CharSequence[] items = { getResources().getString(R.string.msg_save),
		        				getResources().getString(R.string.msg_send_email)};
		        		AlertDialog.Builder alert = new AlertDialog.Builder(
		        				PlaybackStartActivity.this);
		        		alert.setTitle(R.string.msg_snapshot);
		        		alert.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
		        	        public void onClick(DialogInterface dialog, int whichButton) {
		        	        }
		        		});

		        		alert.setItems(items, new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int item) {
		        				switch (item) {
		        				case 0:
		        					// Save needs external storage mounted. A FileNotFoundException
		        					// from snapshot() turns the toast into a save-failure message.
		        					state = Environment.getExternalStorageState();
		        					if (Environment.MEDIA_MOUNTED.equals(state)) {

		        						try {
		        							// Save writes this snapshot's file once; filepath is
		        							// cleared for each new snapshot. Email clears filepath
		        							// first and always writes a new file.
		        							if(filepath == null)
			        	        			{
			        	        				System.gc();
			        	            			filepath = snapshot();
			        	            			System.gc();
			        	        			}
		        							snapshotText = getResources().getString(R.string.snapshot_text_save_success);
		        						} catch (FileNotFoundException e) {
		        							snapshotText = getResources().getString(R.string.snapshot_text_save_fail);
		        						}
		        					} else {
		        						snapshotText = getResources().getString(R.string.snapshot_text_miss_sdcard);
		        					}
		        					snapshotToast = Toast.makeText(context, snapshotText,
		        							Toast.LENGTH_LONG);
		        					snapshotToast.show();
		        					break;

		        				case 1:
		        					// Email writes a new file through snapshot() and shares it
		        					// with ACTION_SEND as image/jpeg, through a chooser, with
		        					// empty recipient and body.
		        					filepath = null;
		        					state = Environment.getExternalStorageState();
		        					if (Environment.MEDIA_MOUNTED.equals(state)) {

		        						try {
		        	        					filepath = snapshot();
		        	            				System.gc();
		            						Intent sendIntent = new Intent(Intent.ACTION_SEND);
		            						sendIntent.setType("image/jpeg");
		            						sendIntent.putExtra(Intent.EXTRA_EMAIL,
		            								new String[] { "" });
		            						sendIntent.putExtra(Intent.EXTRA_TEXT, "");
		            						sendIntent.putExtra(Intent.EXTRA_SUBJECT,
		            								"Camera snapshot");
		            						sendIntent.putExtra(Intent.EXTRA_STREAM, Uri
		            								.fromFile(new File(filepath)));
		            						startActivity(Intent.createChooser(sendIntent,
		            								"Choose"));

		        						} catch (FileNotFoundException e) {
		        							final Context context =getApplicationContext();
                                    		String text = getResources().getString(R.string.snapshot_text_save_fail);
		        							snapshotToast = Toast.makeText(context,
		        									text, Toast.LENGTH_LONG);
		        							snapshotToast.show();
		        						}
		        					} else {
		        						snapshotText = getResources().getString(R.string.snapshot_text_miss_sdcard);
		        						snapshotToast = Toast.makeText(context,
		        								snapshotText, Toast.LENGTH_LONG);
		        						snapshotToast.show();
		        					}
		        					break;

		        				default:
		        					break;
		        				}
		        			}
		        		});

		        		alert.create();
		        		alert.show();
		        		
		        		return false;
						
					}
				});


		        		// The label and icon show the current audio state of the playback handle.
		        		// The click toggles it and calls invalidateOptionsMenu, which runs
		        		// onPrepareOptionsMenu again so the label follows.
		        		int audio_on_off_img = 0;
		        		String audio_on_off_text = "";
		        		if (playbackCameraStreamingHandle.getCameraAudioEnable()) {
		        			audio_on_off_img = R.drawable.audio_on_button;
		        			audio_on_off_text = getResources().getString(R.string.msg_audio_on);
		        		} else {
		        			audio_on_off_img = R.drawable.audio_off_button;
		        			audio_on_off_text = getResources().getString(R.string.msg_audio_off);
		        		}
		        		settingSubmenu
		        				.add(audio_on_off_text)
		        				.setIcon(audio_on_off_img)
		        				.setOnMenuItemClickListener(
		        						new MenuItem.OnMenuItemClickListener() {
		        							public boolean onMenuItemClick(MenuItem item) {
		        								if (playbackCameraStreamingHandle.getCameraAudioEnable()) {
		        									playbackCameraStreamingHandle.setCameraAudioEnable(false);
		        
		        								} else {
		        
		        									// Only Crystal servers get an explicit SetAudioOn
		        									// call on the player when audio is turned on. For
		        									// every server the handle's flag is set afterwards.
		        									if(server.getServerType() == RemoteServer.CRYSTAL_SERVER)
		            			        			{
		            			        			 server.getPlaybackPlayer().SetAudioOn(playbackCameraStreamingHandle.getCameraNpIDExt());
		            			        			}
		            			        			playbackCameraStreamingHandle.setCameraAudioEnable(true);

		        								}
		        								invalidateOptionsMenu();
		        								return false;
		        							}
		        						});
		        		
		        		MenuItem subMenuItem = settingSubmenu.getItem();
		        		if(NuApplication.packageType == 9){
		        			subMenuItem.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_light);
			        	}else{
		        			subMenuItem.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
			        	}
		        		// The submenu stays as a visible action-bar icon with text, not hidden in
		        		// the overflow menu.
		        		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		        		return true;
		        	}

		        	@Override
		        	public boolean onOptionsItemSelected(MenuItem item) {
		        		switch (item.getItemId()) {
		        		case R.id.menu_info_btn:
		        			
		        			CharSequence[] items = new CharSequence[2];

		        			// Item 1's label is msg_audio_enable while audio is on and
		        			// msg_audio_disable while it is off. The click on that item inverts
		        			// the handle's flag.
		        			if (playbackCameraStreamingHandle.getCameraAudioEnable()) {
		      
		        				items[0] = getResources().getString(R.string.msg_snapshot);
		        				items[1] =  getResources().getString(R.string.msg_audio_enable);
		        			
		        			} else {
		        	  
		        				items[0] = getResources().getString(R.string.msg_snapshot);
		            				items[1] =  getResources().getString(R.string.msg_audio_disable);

		        			}

		        			AlertDialog.Builder alert = new AlertDialog.Builder(PlaybackStartActivity.this);
		        			alert.setTitle(R.string.msg_advance);
		        			alert.setNegativeButton(R.string.msg_cancel, new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int whichButton) {
		        			}
		        			});

		        			alert.setItems(items, new DialogInterface.OnClickListener() {

		        				public void onClick(DialogInterface dialog, int item) {   		
		        					switch (item) {
		        					// Grabs a scaled 640 by 480 image by cameraIndex into a local
		        					// buffer. The shared file is written by snapshot() and sent
		        					// through a chooser, as the menu's email path does.
		        					case 0:
		        						final String state = Environment.getExternalStorageState();
		        			        	final byte[] tmpImage = new byte[640 * 480 * 4];
		        						server.playbackSnapshotScaleImage(cameraIndex, tmpImage, 640, 480);
		        						if (Environment.MEDIA_MOUNTED.equals(state)) {

		        							try {
		        								final String filepath = snapshot();
		        								System.gc();
		        								Intent sendIntent = new Intent(Intent.ACTION_SEND);
		        								sendIntent.setType("image/jpeg");
		        								sendIntent.putExtra(Intent.EXTRA_EMAIL,
		        										new String[] { "" });
		        								sendIntent.putExtra(Intent.EXTRA_TEXT, "");
		        								sendIntent.putExtra(Intent.EXTRA_SUBJECT,
		        										"Camera snapshot");
		        								sendIntent.putExtra(Intent.EXTRA_STREAM, Uri
		        										.fromFile(new File(filepath)));
		        								startActivity(Intent.createChooser(sendIntent,
		        										"Choose"));

		        							} catch (FileNotFoundException e) {
		        							final Context context =getApplicationContext();
		        							final String text = getResources().getString(R.string.snapshot_text_save_fail);
		        							final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		        									toast.show();
		        							}
		        						} else {
		        							final Context context =getApplicationContext();
		        							final String text =getResources().getString(R.string.snapshot_text_miss_sdcard);
		        							final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		        							toast.show();
		        						}
		        						break;
		        					case 1:
		        						if (playbackCameraStreamingHandle.getCameraAudioEnable()) {
		        							playbackCameraStreamingHandle.setCameraAudioEnable(false);
		        						} else {
		        							playbackCameraStreamingHandle.setCameraAudioEnable(true);
		        						}
		        						break;

		        					}
		        				}
		        			});

		        			alert.create();
		        			alert.show();
		        			// True marks menu_info_btn as handled. Any other id returns false.
		        			return true;
		        		}
		        		return false;
		        	}

	  protected void initBtnCallbackFunc(){
		 
		  final ImageButton playbackMenu = (ImageButton) findViewById(R.id.tab_button_folder);
		  final ImageButton previousFrame = (ImageButton) findViewById(R.id.previous_frame_btn);
		  final ImageButton nextFrame = (ImageButton) findViewById(R.id.next_frame_btn);
		  final ImageButton playbackStart = (ImageButton) findViewById(R.id.play_playback_btn);
		  final ImageButton playbackSpeed = (ImageButton) findViewById(R.id.speed_btn);
		  final ImageButton playbackProfile = (ImageButton) findViewById(R.id.profile_btn);

			playbackSeekbar = (SeekBar) findViewById(R.id.playbackSeekbar);
	  		playbackSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	  			// Grabbing the thumb pauses locally and on the server and shows the play icon, so
	  			// the player does not move while the user drags.
	  			public void onStartTrackingTouch(SeekBar seekBar) {
	  				ImageButton ibtn = (ImageButton) findViewById(R.id.play_playback_btn);
	  				
					int idimg_current = R.drawable.playback_start_button;
					playbackState = NpPlayerState.NpPlayerStateType.PASUE;
					server.getPlaybackPlayer().pause();
					ibtn.setBackgroundResource(idimg_current);
				}
				public void onProgressChanged(SeekBar seekBar, int progress, 
						boolean fromUser) {
				}
				// endCal holds the end of the profile 0 range, so the seek target is worked
				// backwards from the end. With durationOfSeconds 30 and progress 50, newStartTime
				// is 30*50/100 = 15 in integer arithmetic, removingTime is 15, and the seek lands
				// 15 s before the end. That is halfway through the range.
				public void onStopTrackingTouch(SeekBar seekBar) {

					double newStartTime;
					int removingTime;
					NpDateTime seek_time;
					if(profileIndex == 0)
					{
						newStartTime = (durationOfSeconds * seekBar.getProgress() / 100);
						removingTime = durationOfSeconds - (int)newStartTime;
						endCal.add(Calendar.SECOND, -removingTime);
						  seek_time = new NpDateTime(endCal.get(Calendar.YEAR),
								  					endCal.get(Calendar.MONTH),
								  					endCal.get(Calendar.DAY_OF_MONTH),
								  					endCal.get(Calendar.HOUR_OF_DAY),
								  					endCal.get(Calendar.MINUTE),
								  					endCal.get(Calendar.SECOND),
								  					0);
  					    // Adding removingTime back restores endCal to the end time. Other code
  					    // reads endCal later and expects it unchanged.
  					    endCal.add(Calendar.SECOND, removingTime);
					}
					else 
					{
						// The profile 1 branch uses the same steps with profile2Duration and
						// endCal2. For example, profile2Duration 60 and progress 25 give 15,
						// removingTime 45, and a seek 45 s before the end. newStartTime is an
						// integer division widened to double, so 30 * 33 / 100 gives 9, not 9.9.
						newStartTime = (profile2Duration * seekBar.getProgress() / 100);
						removingTime = profile2Duration - (int)newStartTime;
						endCal2.add(Calendar.SECOND, -removingTime);
						  seek_time = new NpDateTime(endCal2.get(Calendar.YEAR),
								  endCal2.get(Calendar.MONTH),
								  endCal2.get(Calendar.DAY_OF_MONTH),
								  endCal2.get(Calendar.HOUR_OF_DAY),
								  endCal2.get(Calendar.MINUTE),
								  endCal2.get(Calendar.SECOND),
				  					0);
						endCal2.add(Calendar.SECOND, removingTime);
					}
					// Posts the released position so the bar shows it. The seek uses whole
					// seconds, with the millisecond part 0.
					Message msg = new Message();
					msg.what = seekBar.getProgress();
					handlePlaybackSeekbarProgress.sendMessage(msg);
					
					server.getPlaybackPlayer().seek(seek_time);
	  			}
	  		});

		  		
		  playbackSpeed.setOnClickListener(new ImageButton.OnClickListener() {     	
		      public void onClick(View v) {
		        
		    	  // Only the local state is paused here. For servers other than Crystal and Titan,
		    	  // the check thread pauses the server player on its next pass, provided
		    	  // buttonClick is false.
		    	  playbackState = NpPlayerState.NpPlayerStateType.PASUE;
		    	  showSelectSpeedDialog();
		      }  
		 });
		  
		  playbackMenu.setOnClickListener(new ImageButton.OnClickListener() {     	
		      public void onClick(View v) {  
		    	  
		    	  // buttonClick and isInPlaybackSetting are set and the player is paused before
		    	  // PlaybackMenuActivity starts. FLAG_ACTIVITY_NO_HISTORY keeps that screen out of
		    	  // the back stack. The playback handle is marked disconnected, and request code 1
		    	  // identifies the result.
		    	  buttonClick = true;
		    	  Toolkit.isInPlaybackSetting = true;
		    	  Toolkit.playbackgetTheFirstImage = false;
		    	  server.getPlaybackPlayer().pause();
		    	  playbackState = NpPlayerState.NpPlayerStateType.PASUE;
		    	  Bundle bundle = new Bundle();
		    	  bundle.putInt("ServerIndex", serverIndex);
			      bundle.putInt("CameraIndex", cameraIndex);
			      bundle.putInt("MyViewSeverIndex", myViewServerIndex);

			      Intent typeintent = new Intent(PlaybackStartActivity.this,
		              PlaybackMenuActivity.class);
			      typeintent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			      typeintent.putExtras(bundle);
		    	  playbackCameraStreamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnected);
		    	  startActivityForResult(typeintent, 1);	
		      }  
		 });
		  
		  previousFrame.setOnClickListener(new ImageButton.OnClickListener() {     	
		      public void onClick(View v) {  
		    	  // Steps one frame back or forward with the local state paused. For servers other
		    	  // than Crystal and Titan, the check thread pauses the player if it reports
		    	  // another state.
		    	  playbackState = NpPlayerState.NpPlayerStateType.PASUE;
		    	  server.getPlaybackPlayer().stepBackward();
		      }  
		  });
		  
		  nextFrame.setOnClickListener(new ImageButton.OnClickListener() {     	
		      public void onClick(View v) {  		    	  
		    	  playbackState = NpPlayerState.NpPlayerStateType.PASUE;
				  server.getPlaybackPlayer().stepForward();
		      }  
		  });

		  playbackStart.setOnClickListener(new ImageButton.OnClickListener() {
		      public void onClick(View v) {   	 
		        ImageButton ibtn = (ImageButton) findViewById(R.id.play_playback_btn);
		        	// Toggles between the two states. Any state other than RUNNING, including
		        	// STOP, counts as not running, so the tap plays. Playing also clears
		        	// buttonClick so the check thread resumes syncing.
		        	if (playbackState == NpPlayerState.NpPlayerStateType.RUNNING) {  
		        		playbackState = NpPlayerState.NpPlayerStateType.PASUE;
		        		int idimg_current = R.drawable.playback_start_button;
		        		server.getPlaybackPlayer().pause();
		        		
		        		ibtn.setBackgroundResource(idimg_current);
		        	} else {
		        		buttonClick = false;
		        		playbackState = NpPlayerState.NpPlayerStateType.RUNNING;
		        		int idimg_current = R.drawable.playback_stop_button;
		        		server.getPlaybackPlayer().play();
		        		
		        		ibtn.setBackgroundResource(idimg_current);
		        	}
		        }  
		    });
		  
		  playbackProfile.setOnClickListener(new ImageButton.OnClickListener() {     	
		      public void onClick(View v) {
		    	  
		    	  ImageButton ibtn = (ImageButton) findViewById(R.id.play_playback_btn);
		    	  
		    	  buttonClick = true;
		    	  // Saves the running state before the pause so showSelectProfileDialog can
		    	  // restore it. Both record checks run before the dialog is built, because they
		    	  // decide which rows it lists.
		    	  currentPlaybackState = playbackState;
		    	  server.getPlaybackPlayer().pause();
		    	  playbackState = NpPlayerState.NpPlayerStateType.PASUE;
		    	  
		    	  runOnUiThread(new Runnable() {
               public void run() {
                 ImageButton ibtn = (ImageButton) findViewById(R.id.play_playback_btn);
	     				int idimg_current = R.drawable.playback_start_button;
		        ibtn.setBackgroundResource(idimg_current);
               }
              });
		    	  
		    	  recordFile1Exist = checkRecordFile1Exist();  
			      recordFile2Exist = checkRecordFile2Exist();
		    	  showSelectProfileDialog();
		      }  
		 });
	  }
	  
	  protected void startPlaybackCheckThread(){
		  // The end of the selected profile's range is fixed here, once, when the thread starts.
		  // It is the limit that marks playback as past the end.
		  Calendar cal = Calendar.getInstance();
		  if(profileIndex == 0)
		  {
			  cal.set(Calendar.YEAR, myEndYear);
			  cal.set(Calendar.MONTH, myEndMonth);
			  cal.set(Calendar.DAY_OF_MONTH, myEndDay);
			  cal.set(Calendar.HOUR_OF_DAY, myEndHour);
			  cal.set(Calendar.MINUTE, myEndMinute);
			  cal.set(Calendar.SECOND,myEndSecond);
			  cal.set(Calendar.MILLISECOND,myEndMilliSecond);
		  }
		  else
		  {
			  cal.set(Calendar.YEAR, myEndYear2);
			  cal.set(Calendar.MONTH, myEndMonth2);
			  cal.set(Calendar.DAY_OF_MONTH, myEndDay2);
			  cal.set(Calendar.HOUR_OF_DAY, myEndHour2);
			  cal.set(Calendar.MINUTE, myEndMinute2);
			  cal.set(Calendar.SECOND,myEndSecond2);
			  cal.set(Calendar.MILLISECOND,myEndMilliSecond2);
		  }
		  
		  Date endTimeInDate = cal.getTime();

	      Thread playbackCheckThread = new Thread() {
	    	  // Buffers the thread reuses on every pass for the server player's speed and state.
	    	  AtomicReference<Float> playbackSpeedOnServer = new AtomicReference<Float>();
	    	  NpPlayerState playbackstateOnServer = new NpPlayerState();
			 public void run() {
			     try {
			    	// The loop also ends when the server logs out. After it ends, the thread falls
			    	// through to the cleanup after the try block.
			    	while(playbackCheckThreadEnable && !server.isLogout){
				    	 // Consuming playbackgetTheFirstImage, by setting it back to false, makes
				    	 // this block run once per first-image signal. It enables the controls,
				    	 // cancels the connecting dialog and shows the server time.
				    	 if(Toolkit.playbackgetTheFirstImage && server.getPlaybackPlayer() != null) {
				 		   Toolkit.playbackConnecting = false;
				    	   Toolkit.playbackgetTheFirstImage = false;
				    	   buttonEventHandler(BUTTON_ENABLE);
				    	   app.progressDialog.cancel();
				    	   runOnUiThread(new Runnable() {
				    	        public void run() {
				    	        	NpDateTime playbackServerTime = new NpDateTime();
				    	        	if(server.getPlaybackPlayer() != null) {
				    	        		server.getPlaybackPlayer().getTime(playbackServerTime);
				    	        		TextView tx = (TextView)findViewById (R.id.dptz_textview);
							    		
				    	        		// The label reads year/MM/DD HH:mm:ss, with the two-digit
				    	        		// fields zero-padded. m_month is 0-based, so 0 prints as
				    	        		// "01".
				    	        		String serverTimeString = Integer
												.toString(playbackServerTime.m_year)
				    	        		        .concat("/")
												.concat((String.format("%02d", playbackServerTime.m_month + 1)))
												.concat("/")
												.concat((String.format("%02d", playbackServerTime.m_day)))
												.concat(" ")
				    	        		        .concat(String.format("%02d", playbackServerTime.m_hour))
												.concat(":")
												.concat(String.format("%02d", playbackServerTime.m_minute))
												.concat(":")
												.concat(String.format("%02d", playbackServerTime.m_second));
				    	        			tx.setText(serverTimeString);
				    	        			tx.setTextSize(20);
				    	        	}
				    	        }
				    	    });
				    	   // resume playback after a record file switch once the first image has arrived
				    	   if(profileChanged)
				    	   {
				    		   // Resumes after a profile switch only if the player was running
				    		   // when the profile button was pressed. buttonClick is cleared
				    		   // either way so syncing restarts.
				    		   profileChanged = false;
				    		   buttonClick = false;
				    		   if(currentPlaybackState == NpPlayerState.NpPlayerStateType.RUNNING)  
				    		   {
				    			   playbackState = NpPlayerState.NpPlayerStateType.RUNNING;
				    			   server.getPlaybackPlayer().play();
				    		   }
				    	   }
				    	 }
				    	
				      if(!buttonClick)
                      {
                       // For servers other than Titan and Crystal, a fatal error or no-data status
                       // clears the loop flag. The continue goes straight to the loop test without
                       // sleeping, and the thread then runs its cleanup.
                       if((server.getServerType() != RemoteServer.TITAN_SERVER) && (server.getServerType() != RemoteServer.CRYSTAL_SERVER) && ((playbackCameraStreamingHandle.getCameraStatus() == CameraStreamingHandle.CameraFatalError)||(playbackCameraStreamingHandle.getCameraStatus() == CameraStreamingHandle.CameraPlaybackNoData))) {
   				        	 playbackCheckThreadEnable = false;
   				        	 continue;
				          }
                    	   
                    	   NpDateTime playbackServerTime = new NpDateTime();
                    	   
                    	   boolean playbackEnd = false;
                    	   // Whenever the player is null, continue goes back to the loop test and
                    	   // skips the 500 ms sleep at the end of the pass.
                    	   if(server.getPlaybackPlayer() != null)
                    		   server.getPlaybackPlayer().getTime(playbackServerTime);
                    	   else
                    		   continue;
                    	   Calendar cal = Calendar.getInstance();
            		        cal.set(Calendar.YEAR, playbackServerTime.m_year);
            		        cal.set(Calendar.MONTH, playbackServerTime.m_month);
            		        cal.set(Calendar.DAY_OF_MONTH, playbackServerTime.m_day);
            		        cal.set(Calendar.HOUR_OF_DAY, playbackServerTime.m_hour);
            		        cal.set(Calendar.MINUTE, playbackServerTime.m_minute);
            		        cal.set(Calendar.SECOND,playbackServerTime.m_second);
            		        cal.set(Calendar.MILLISECOND,playbackServerTime.m_milliSecond);
            		        Date playbackServerTimeInDate = cal.getTime();
            		        // The server time is compared with the range end to the millisecond.
            		        // Only Crystal and Titan servers act on it: the bar goes to 0, the
            		        // local state to paused, and the player seeks to startTime.
            		        if(playbackServerTimeInDate.getTime() > endTimeInDate.getTime()){
            		        	playbackEnd = true;
            		        }
            		        if(playbackEnd && ((server.getServerType() == RemoteServer.CRYSTAL_SERVER) || (server.getServerType() == RemoteServer.TITAN_SERVER)))
            		        {
		        			  Message msg = new Message();
		        			  msg.what = 0;
		        			  handlePlaybackSeekbarProgress.sendMessage(msg);
		        			  playbackState = NpPlayerState.NpPlayerStateType.PASUE;
		        			  
		        			  if(server.getPlaybackPlayer() != null)
		        				  server.getPlaybackPlayer().seek(startTime);
		        			  else
		        				  continue;
            		        }
            		        
            		        if(playbackState == NpPlayerState.NpPlayerStateType.RUNNING) {
				    	        		int progress;
                               
					    	        	if(profileIndex == 0)
				    	        		{
				    	        			Calendar start_py_cal = Calendar.getInstance();
                        					{
                										start_py_cal.set(Calendar.YEAR, startTime.m_year);
                										start_py_cal.set(Calendar.MONTH, startTime.m_month);
                										start_py_cal.set(Calendar.DAY_OF_MONTH, startTime.m_day);
                										start_py_cal.set(Calendar.HOUR_OF_DAY, startTime.m_hour);
                										start_py_cal.set(Calendar.MINUTE, startTime.m_minute);
                										start_py_cal.set(Calendar.SECOND,startTime.m_second);
                										start_py_cal.set(Calendar.MILLISECOND,startTime.m_milliSecond);
                                    		}
                                           
				    	        			// Progress is whole seconds since the profile 0 start,
				    	        			// times 100, divided by the duration. For example, 12
				    	        			// s into a 30 s range gives 12 * 100 / 30 = 40.
				    	        			int dSeconds = (int)(cal.getTimeInMillis()/1000) - (int)(start_py_cal.getTimeInMillis()/1000);
				    	        			progress = dSeconds*100/durationOfSeconds;
				    	        		}
				    	        		else
				    	        		{
	    	        						Calendar start_py_cal2 = Calendar.getInstance();
	    	        						{
	    									start_py_cal2.set(Calendar.YEAR, startTime2.m_year);
	    									start_py_cal2.set(Calendar.MONTH, startTime2.m_month);
	    									start_py_cal2.set(Calendar.DAY_OF_MONTH, startTime2.m_day);
	    									start_py_cal2.set(Calendar.HOUR_OF_DAY, startTime2.m_hour);
	    									start_py_cal2.set(Calendar.MINUTE, startTime2.m_minute);
	    									start_py_cal2.set(Calendar.SECOND,startTime2.m_second);
	    									start_py_cal2.set(Calendar.MILLISECOND,startTime2.m_milliSecond);
	    	        						}

	    	        						progress = ((int)(cal.getTimeInMillis()/1000) - (int)(start_py_cal2.getTimeInMillis()/1000))*100/profile2Duration;
				    	        		}

				    	        		Message msg = new Message();
			    	        			msg.what = progress;
			    	        			// A non-zero value never moves the bar back. If the bar
			    	        			// shows 45 and 40 is computed, 45 is posted again. A value
			    	        			// of 0 always passes through, so the bar can return to the
			    	        			// start.
			    	        			if(progress != 0)
			    	        			{
			    	        				if(progress < playbackSeekbar.getProgress())
			    	        					msg.what = playbackSeekbar.getProgress();
			    	        			}
			    	        			handlePlaybackSeekbarProgress.sendMessage(msg);
				    	        
				    	        }
				    	         
                               // keep the server player's speed and state in line with the local ones
                               if(server.getPlaybackPlayer() != null)
                                  server.getPlaybackPlayer().getSpeed(playbackSpeedOnServer);
                               else
                                  continue;
				    	         
                               // Compares the two boxed Float values by value. Any difference
                               // makes the server player take the local speed.
                               if(!playbackSpeedOnServer.get().equals(playbackCurrentSpeed.get())) {
                                  
                                  if(server.getPlaybackPlayer() != null)
                                    server.getPlaybackPlayer().setSpeed(playbackCurrentSpeed.get());
                                  else
				    	            	  continue;

				    	          }
				    	         				    	        
                               if(server.getPlaybackPlayer() != null)
                    			  server.getPlaybackPlayer().getState(playbackstateOnServer);
                    		   else
                    			  continue;

					  if(!playbackstateOnServer.getType().equals(playbackState)) {
                    		  if(server.getPlaybackPlayer() != null)
                    		  {
			    	             // For Crystal and Titan servers a state mismatch is left alone.
			    	             // For other servers, a local pause pauses the player. A STOP on
			    	             // the server reconnects, reopens the current profile's range and
			    	             // pauses. A local RUNNING plays.
			    	             if((server.getServerType() == RemoteServer.CRYSTAL_SERVER) || (server.getServerType() == RemoteServer.TITAN_SERVER))
				    	         {
				    	             
				    	         }
				    	         else
				    	         {  	            	 
						    	     
				    	             if(playbackState == NpPlayerState.NpPlayerStateType.PASUE) {
				 		        		server.getPlaybackPlayer().pause(); 
				 		        		playbackState = NpPlayerState.NpPlayerStateType.PASUE;
				 		        	 } else if(playbackstateOnServer.getType() == NpPlayerState.NpPlayerStateType.STOP)  
						    	     {
							    	     server.disconnectPlaybackCamera(streamingHandle.getCameraNpID());
							    	     
							    	     if(Toolkit.loginFromMyView){
							    	      if(server.getServerType() == RemoteServer.CRYSTAL_SERVER)
							    	      {
								           server.connectPlaybackCamera(streamingHandle.getCameraNpIDExt());
							    	      }
							    	      else
							    	      {
							    	       server.connectPlaybackCamera(streamingHandle.getCameraNpID(), profileIndex);
							    	      }
							    	     }
							    	     else
							    	     {	 
							    	      server.connectPlaybackCamera(cameraIndex, profileIndex);
							    	     }
							    	     
							    	     if(profileIndex == 0)
							    	     {
							    	    	 server.getPlaybackPlayer().openRecord(startTime,endTime);
							    	    	 mGLFRenderer.setPlaybackTime(startTime,endTime);
							    	     }
							    	     else
							    	     {
							    	    	 server.getPlaybackPlayer().openRecord(startTime2,endTime2);
							    	    	 mGLFRenderer.setPlaybackTime(startTime2,endTime2);
							    	     }
							    	     
							    	     server.getPlaybackPlayer().pause(); 
							    	     playbackState = NpPlayerState.NpPlayerStateType.PASUE;
						    	     } else if(playbackState == NpPlayerState.NpPlayerStateType.RUNNING) {
						    	    		server.getPlaybackPlayer().play();
						    	    	 }
				    	         }    	     
                    		  }
                    		  else
                    			  continue;
				    	    }
		    	        			    	        	
				    	    // Runs on every synced pass. It sets the play or stop icon from
				    	    // playbackState and rewrites the time label, hiding the label while
				    	    // the reported year is 0.
				    	    runOnUiThread(new Runnable() {
				    	        public void run() {
				    	    	    		ImageButton ibtn = (ImageButton) findViewById(R.id.play_playback_btn);
				    	    	    		int idimg_current = R.drawable.playback_start_button;
                           					if(playbackState == NpPlayerState.NpPlayerStateType.PASUE){
                           						idimg_current = R.drawable.playback_start_button;
                           					} else if(playbackState == NpPlayerState.NpPlayerStateType.STOP){
                           						idimg_current = R.drawable.playback_start_button;
				    	    	    		} else if(playbackState == NpPlayerState.NpPlayerStateType.RUNNING) {
				    	    	    			idimg_current = R.drawable.playback_stop_button;
				    	    	    		}			                        
				    	    	    		ibtn.setBackgroundResource(idimg_current);
				    	    	    		
				    	    	    		TextView tx = (TextView)findViewById (R.id.dptz_textview);
								    		
				    	        			String serverTimeString = Integer
													.toString(playbackServerTime.m_year)
					    	        		        .concat("/")
													.concat((String.format("%02d", playbackServerTime.m_month + 1)))
													.concat("/")
													.concat((String.format("%02d", playbackServerTime.m_day)))
													.concat(" ")
					    	        		        .concat(String.format("%02d", playbackServerTime.m_hour))
													.concat(":")
													.concat(String.format("%02d", playbackServerTime.m_minute))
													.concat(":")
													.concat(String.format("%02d", playbackServerTime.m_second));
					    	        			tx.setText(serverTimeString);
					    	        			tx.setTextSize(20);
                           					if(playbackServerTime.m_year == 0)
						    	        	  {
				    	        			 tx.setVisibility(View.GONE);
                           					} else {
                           					 tx.setVisibility(View.VISIBLE);
                           					}
				    	        }});
				    	    
				    	    if(server.getPlaybackPlayer() != null) {

				    	    	// While the server reports paused or stopped and syncing is
				    	    	// allowed, the handle is asked for its pause image and the state
				    	    	// is read again.
				    	    	if((playbackstateOnServer.getType() == NpPlayerState.NpPlayerStateType.PASUE || playbackstateOnServer.getType() == NpPlayerState.NpPlayerStateType.STOP) && playbackCheckThreadEnable &&
				    	            server.getPlaybackPlayer() != null && !buttonClick)
                                   {
                                     playbackCameraStreamingHandle.getPlaybackPauseImage();
                                     server.getPlaybackPlayer().getState(playbackstateOnServer);
				    	    			
				    	    		}
                                   }
				    	    else
				    	    	continue;
                      }
				    	    // Sleeps only after a pass that did not continue, which paces polling
				    	    // at about two passes a second.
				    	    sleep(500);
			    	    }
			     } catch (InterruptedException e) {
			        e.printStackTrace();
			     } catch(Throwable e) {
			    	// Any other throwable disables the controls and cancels the connecting dialog.
			    	// On a fatal or no-data status it also runs the same teardown as a normal
			    	// exit, then rethrows, so the exception leaves run().
			    	buttonEventHandler(BUTTON_DISABLE);
	      	    	app.progressDialog.cancel();
	      	    	if((playbackCameraStreamingHandle.getCameraStatus() == CameraStreamingHandle.CameraFatalError)||(playbackCameraStreamingHandle.getCameraStatus() == CameraStreamingHandle.CameraPlaybackNoData)) {
				    		
				    		// The teardown runs on its own thread. It disconnects the playback
				    		// camera by the same three variants. For servers other than Titan and
				    		// Crystal, it also destroys the playback player, clears it on the
				    		// server and disconnects the playback server manager.
				    		Thread playbackLogoutThread = new Thread() {
				    			public void run() {
				    				if(server.getPlaybackPlayer() != null) {
				    					if(Toolkit.loginFromMyView){
				    				   if(server.getServerType() == RemoteServer.CRYSTAL_SERVER)
				    				   {
				    					server.disconnectPlaybackCamera(streamingHandle.getCameraNpIDExt());
				    				   }
				    				   else
				    				   {
				    				    server.disconnectPlaybackCamera(streamingHandle.getCameraNpID());
				    				   }
				    				  }
				    				  else
				    				  { 
				    					  server.disconnectPlaybackCamera(cameraIndex);
				    				  }
				    					
				    					if(server.getServerType() != RemoteServer.TITAN_SERVER && server.getServerType() != RemoteServer.CRYSTAL_SERVER)
				    					{
				    				      app.playbackServerManager.DestroyPlaybackPlayer(server.getPlaybackPlayer());
				    				      server.setPlaybackPlayer(null);
				    				      app.playbackServerManager.DisconnectServer();
				    					}
				    				}
				    			}
				    		};
				    		playbackLogoutThread.start();
				    	}
	      	    	if((playbackCameraStreamingHandle.getCameraStatus() == CameraStreamingHandle.CameraFatalError)||(playbackCameraStreamingHandle.getCameraStatus() == CameraStreamingHandle.CameraPlaybackNoData)) {
	      	    		// The status is copied into a final local before posting, and the Runnable
	      	    		// picks the error code from that copy.
	      	    		final int status = playbackCameraStreamingHandle.getCameraStatus();
	      	    		runOnUiThread(new Runnable() {
			    	        public void run() {
			    	    		if(status == CameraStreamingHandle.CameraPlaybackNoData) {
			    	    		    loginEventError(CameraStreamingHandle.CameraPlaybackNoData);
					    		} else {
			    	 	    	    loginEventError(CameraStreamingHandle.CameraFatalError);
								}
			    	     	}
			    		});
					    
		      	        playbackCameraStreamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnected);
		      	        finish();
	      	    	}
                           throw e;
			     }
                    // Normal exit, after the loop flag clears or the server logs out. It disables
                    // the controls and cancels the dialog. If the status is fatal or no-data, it
                    // tears down, reports the error and finishes, as the catch path does.
                    buttonEventHandler(BUTTON_DISABLE);
	      	    	app.progressDialog.cancel();
	      	    	if((playbackCameraStreamingHandle.getCameraStatus() == CameraStreamingHandle.CameraFatalError)||(playbackCameraStreamingHandle.getCameraStatus() == CameraStreamingHandle.CameraPlaybackNoData)) {
			    		
			    		Thread playbackLogoutThread = new Thread() {
			    			public void run() {
			    				if(server.getPlaybackPlayer() != null) {
			    					if(Toolkit.loginFromMyView){
			    				   if(server.getServerType() == RemoteServer.CRYSTAL_SERVER)
			    				   {
			    					server.disconnectPlaybackCamera(streamingHandle.getCameraNpIDExt());
			    				   }
			    				   else
			    				   {
			    				    server.disconnectPlaybackCamera(streamingHandle.getCameraNpID());
			    				   }
			    				  }
			    				  else
			    				  { 
			    					  server.disconnectPlaybackCamera(cameraIndex);
			    				  }
			    					
			    					if(server.getServerType() != RemoteServer.TITAN_SERVER && server.getServerType() != RemoteServer.CRYSTAL_SERVER)
			    					{
			    				      app.playbackServerManager.DestroyPlaybackPlayer(server.getPlaybackPlayer());
			    				      server.setPlaybackPlayer(null);
			    				      app.playbackServerManager.DisconnectServer();
			    					}
			    				}
			    			}
			    		};
			    		playbackLogoutThread.start();
			    	}
      	    	if((playbackCameraStreamingHandle.getCameraStatus() == CameraStreamingHandle.CameraFatalError)||(playbackCameraStreamingHandle.getCameraStatus() == CameraStreamingHandle.CameraPlaybackNoData)) {
      	    		final int status = playbackCameraStreamingHandle.getCameraStatus();
      	    		runOnUiThread(new Runnable() {
		    	        public void run() {
		    	    		if(status == CameraStreamingHandle.CameraPlaybackNoData) {
		    	    		    loginEventError(CameraStreamingHandle.CameraPlaybackNoData);
				    		} else {
		    	 	    	    loginEventError(CameraStreamingHandle.CameraFatalError);
							}
		    	     	}
		    		});
				    
	      	        playbackCameraStreamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnected);
	      	        finish();
      	    	}
			 }
	      };
	      playbackCheckThread.start();
	  }
	  
		/**
		 * Posts to the main thread first, so it can be called from any thread. The warning dialog
		 * has only an OK button that closes it.
		 */
		public void failAlertDialog(final String text) {
			runOnUiThread(new Runnable() {
				public void run() { 
					Context context = getApplicationContext();
					AlertDialog.Builder alert = new AlertDialog.Builder(PlaybackStartActivity.this);
					alert.setTitle(R.string.msg_warning);
					alert.setMessage(text);
					alert.setNegativeButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					alert.show();
				}
			});
		}
		
		protected void showSelectSpeedDialog(){
			DialogInterface.OnClickListener DialogListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					ImageButton ibtn = (ImageButton) findViewById(R.id.speed_btn);
					
					// Tapping a row applies its speed at once, both on the server player and in
					// playbackCurrentSpeed. Rows 0 to 4 map to 0.25, 0.5, 1, 2 and 4. The row is
					// kept in playbackSpeedTmp.
					if (which >= 0) {
						switch (which) {
						case 0:
							server.getPlaybackPlayer().setSpeed(0.25f);
							playbackCurrentSpeed.set((float) 0.25);
							speedIdImg = R.drawable.speed_quarter_button;
							break;
							
						case 1:
							server.getPlaybackPlayer().setSpeed(0.5f);
							playbackCurrentSpeed.set((float) 0.5);
							speedIdImg = R.drawable.speed_half_button;
							break;
							
						case 2:
							server.getPlaybackPlayer().setSpeed(1.0f);
							playbackCurrentSpeed.set((float) 1);
							speedIdImg = R.drawable.speed1x_button;
							break;
							
						case 3:
							server.getPlaybackPlayer().setSpeed(2.0f);
							playbackCurrentSpeed.set((float) 2);
							speedIdImg = R.drawable.speed2x_button;
							break;
							
						case 4:
							server.getPlaybackPlayer().setSpeed(4.0f);
							playbackCurrentSpeed.set((float) 4);
							speedIdImg = R.drawable.speed4x_button;
							break;
						}
						playbackSpeedTmp = which;
						
					} else if (which == DialogInterface.BUTTON_NEGATIVE) {
						ibtn.setBackgroundResource(speedIdImg);
						playbackSpeed = playbackSpeedTmp;

					}
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.msg_playback_speed_select);
			builder.setIcon(0);
						
			// Both branches list the same five speeds. packageType 9 gets a lowercase "x", and the
			// others get "X". The row from playbackSpeed starts checked, for example 2 for 1x.
			if(NuApplication.packageType == 9){
				CharSequence[] speedArray = new String[5];
				speedArray[0] = getResources().getString(R.string.msg_playback_speed) + " 1/4x";
				speedArray[1] = getResources().getString(R.string.msg_playback_speed) + " 1/2x";
				speedArray[2] = getResources().getString(R.string.msg_playback_speed) + " 1x";
				speedArray[3] = getResources().getString(R.string.msg_playback_speed) + " 2x";  
				speedArray[4] = getResources().getString(R.string.msg_playback_speed) + " 4x";

				builder.setSingleChoiceItems(speedArray, playbackSpeed, DialogListener);	
			}else{
				CharSequence[] speedArray = new String[5];
				speedArray[0] = getResources().getString(R.string.msg_playback_speed) + " 1/4X";
				speedArray[1] = getResources().getString(R.string.msg_playback_speed) + " 1/2X";
				speedArray[2] = getResources().getString(R.string.msg_playback_speed) + " 1X";
				speedArray[3] = getResources().getString(R.string.msg_playback_speed) + " 2X";  
				speedArray[4] = getResources().getString(R.string.msg_playback_speed) + " 4X";

				builder.setSingleChoiceItems(speedArray, playbackSpeed, DialogListener);	
			}
			builder.setPositiveButton(R.string.msg_cancel, DialogListener);
			builder.setNegativeButton(R.string.msg_ok, DialogListener);

			speeddialog = builder.create();
			speeddialog.show();
		}
		
		protected void showSelectProfileDialog(){
			// Each opening starts from the current profile, not from a choice left by a cancel.
			profileIndexTmp = profileIndex;
			DialogInterface.OnClickListener DialogListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					boolean pass = false;
					
					if (which >= 0) {
						// When only record file 2 exists, the one row at index 0 stands for file
						// 2, so any tap maps to profile 1.
						if(!recordFile1Exist && recordFile2Exist)
						{
							profileIndexTmp = 1;
						}
						else
						{
							profileIndexTmp = which;
						}
					} 
					else if (which == DialogInterface.BUTTON_NEGATIVE) 
					{		
    		        	// Seeded with endCal's date and the start time of day, then filled by the
    		        	// player's getTime with the current playback position. After the switch,
    		        	// the new record seeks there.
    		        	NpDateTime seek_time = new NpDateTime(endCal.get(Calendar.YEAR),
    		        									endCal.get(Calendar.MONTH),
    		        									endCal.get(Calendar.DAY_OF_MONTH),
    		        									myHour,
    		        									myMinute,
    		        									mySecond,
    		        									0);
    		        	server.getPlaybackPlayer().getTime(seek_time);
    		        	
    		        	// Switching from profile 1 to 0 when file 1 is missing does nothing beyond
    		        	// restoring the earlier run state.
    		        	if((profileIndexTmp == 0) && (profileIndex == 1) && !recordFile1Exist)
    		        		pass = true;
						
						if(profileIndex != profileIndexTmp && !pass)
	    		        {
							// The profile toggles between 0 and 1. The camera is disconnected by
							// NpID and reconnected with the new profileIndex, using the usual
							// Crystal and MyView variants.
							if(profileIndex == 1)
    		        		{
								profileIndex = 0;
		    		        	server.disconnectPlaybackCamera(streamingHandle.getCameraNpID());
								
								if(Toolkit.loginFromMyView){
								    if(server.getServerType() == RemoteServer.CRYSTAL_SERVER)
								    {
									   server.connectPlaybackCamera(streamingHandle.getCameraNpIDExt());
								    }
								    else
								    {
								     server.connectPlaybackCamera(streamingHandle.getCameraNpID(), profileIndex);
								    }
								}
								else
								{ 
									server.connectPlaybackCamera(cameraIndex, profileIndex);
								}
    		        		}
	    		        	else if(profileIndex == 0)
    		        		{
    		        			profileIndex = 1;
        		        		server.disconnectPlaybackCamera(streamingHandle.getCameraNpID());
    		        			
    		        			if(Toolkit.loginFromMyView){
    							    if(server.getServerType() == RemoteServer.CRYSTAL_SERVER)
    							    {
    								    server.connectPlaybackCamera(streamingHandle.getCameraNpIDExt());
    							    }
    							    else
    							    {
    							        server.connectPlaybackCamera(streamingHandle.getCameraNpID(), profileIndex);
    							    }
    		        		    }
	    		        		else
	    		        		{ 
	    		        			server.connectPlaybackCamera(cameraIndex, profileIndex);
	    		        		}
    		        		}
	    		        	
	    		        	// The flag is cleared before openRecord. The loop below then waits, 10
	    		        	// ms per pass, until the new record reports success or 5 s have passed.
	    		        	playbackCameraStreamingHandle.openRecordSuccess = false;
    		        
							if(profileIndex == 0)
    					     {
    					    	 server.getPlaybackPlayer().openRecord(startTime,endTime);
    					    	 mGLFRenderer.setPlaybackTime(startTime,endTime);
    					     }
    					     else
    					     {
    					    	 server.getPlaybackPlayer().openRecord(startTime2,endTime2);
    					    	 mGLFRenderer.setPlaybackTime(startTime2,endTime2);
    					     }
    					     
							 // wait until the newly opened record is ready, for at most 5 s (500 passes)
							 int openRecordWait = 0;
							 while(!playbackCameraStreamingHandle.openRecordSuccess && openRecordWait++ < 500)
							 {
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
							 }
							 
							 // Progress for the seek target uses the same formula as the check
							 // thread, against the new profile's start and length.
							 Calendar cal = Calendar.getInstance();
	        		        cal.set(Calendar.YEAR, seek_time.m_year);
	        		        cal.set(Calendar.MONTH, seek_time.m_month);
	        		        cal.set(Calendar.DAY_OF_MONTH, seek_time.m_day);
	        		        cal.set(Calendar.HOUR_OF_DAY, seek_time.m_hour);
	        		        cal.set(Calendar.MINUTE, seek_time.m_minute);
	        		        cal.set(Calendar.SECOND,seek_time.m_second);
	        		        cal.set(Calendar.MILLISECOND,seek_time.m_milliSecond);
	        		        
	        		        int progress;
	        		    	if(profileIndex == 0)
			        		{
			        			Calendar start_py_cal = Calendar.getInstance();
        						{
    							start_py_cal.set(Calendar.YEAR, startTime.m_year);
    							start_py_cal.set(Calendar.MONTH, startTime.m_month);
    							start_py_cal.set(Calendar.DAY_OF_MONTH, startTime.m_day);
    							start_py_cal.set(Calendar.HOUR_OF_DAY, startTime.m_hour);
    							start_py_cal.set(Calendar.MINUTE, startTime.m_minute);
    							start_py_cal.set(Calendar.SECOND,startTime.m_second);
    							start_py_cal.set(Calendar.MILLISECOND,startTime.m_milliSecond);
			        			}
			        			
			        			progress = ((int)(cal.getTimeInMillis()/1000) - (int)(start_py_cal.getTimeInMillis()/1000))*100/durationOfSeconds;
			        		}
			        		else
			        		{
		        						Calendar start_py_cal2 = Calendar.getInstance();
		        						{
									start_py_cal2.set(Calendar.YEAR, startTime2.m_year);
									start_py_cal2.set(Calendar.MONTH, startTime2.m_month);
									start_py_cal2.set(Calendar.DAY_OF_MONTH, startTime2.m_day);
									start_py_cal2.set(Calendar.HOUR_OF_DAY, startTime2.m_hour);
									start_py_cal2.set(Calendar.MINUTE, startTime2.m_minute);
									start_py_cal2.set(Calendar.SECOND,startTime2.m_second);
									start_py_cal2.set(Calendar.MILLISECOND,startTime2.m_milliSecond);
		        						}

		        						progress = ((int)(cal.getTimeInMillis()/1000) - (int)(start_py_cal2.getTimeInMillis()/1000))*100/profile2Duration;
			        		}
	        		    	
	        		    	Message msg = new Message();
		        			msg.what = progress;
		        			handlePlaybackSeekbarProgress.sendMessage(msg);
	        		    	
	        		    	// Clearing the flag and showing the connecting dialog again makes the
	        		    	// check thread cancel the dialog, and apply profileChanged, when the
	        		    	// new record's first image arrives.
	        		    	Toolkit.playbackgetTheFirstImage = false;
	        		    	showDialog(DIALOG_LOGINING);
	        		    	
	        		    	// profileChanged makes the check thread resume playback once the first
	        		    	// image of the new record arrives. That happens only if the player was
	        		    	// running when the profile button was pressed. Set before the seek, whose
	        		    	// image is that first image.
	        		    	profileChanged = true;
	        		    	
	        		    	// Seeks only if the target's time of day differs from the new
	        		    	// profile's start. At the start itself, the freshly opened record is
	        		    	// already positioned there. The player is paused in both cases.
	        		    	if(profileIndex == 0 && (seek_time.m_hour != startTime.m_hour || seek_time.m_minute != startTime.m_minute || seek_time.m_second != startTime.m_second))
	        		    		server.getPlaybackPlayer().seek(seek_time);
	        		    	else if(profileIndex == 1 && (seek_time.m_hour != startTime2.m_hour || seek_time.m_minute != startTime2.m_minute || seek_time.m_second != startTime2.m_second))
	        		    		server.getPlaybackPlayer().seek(seek_time);
	        		    	    
	        		    	server.getPlaybackPlayer().pause();
	        		    	
    			          runOnUiThread(new Runnable() {
    			    	    public void run() {
    			    	    	ImageButton ibtn = (ImageButton) findViewById(R.id.profile_btn);
    			      	        int idimg_profile;
    			      		    if(profileIndex == 0)
    			      		    {
    			      		    	idimg_profile = R.drawable.dual_record_1_button;
    			      		    }
    			      		    else
    			      		    {
    			      		    	idimg_profile = R.drawable.dual_record_2_button;
    			      		    }
    			      	        ibtn.setBackgroundResource(idimg_profile);  
    			    	    }
    			      	 });
    			          
    			          // With only 0 and 1 possible, the toggle above has already set
    			          // profileIndex to profileIndexTmp, so this assignment leaves it
    			          // unchanged.
    			          profileIndex = profileIndexTmp;
	        		    	}
	        		    	else
	    		        	{
	        		    		// pass covers picking the current profile and Cancel, which is the
	        		    		// positive button. Both only restore the run state saved by the
	        		    		// profile button.
	        		    		pass = true;
	    		        	}
					}
					else
					{
						pass = true;
					}
					
					if(pass)
					{
						buttonClick = false;
						if(currentPlaybackState == NpPlayerState.NpPlayerStateType.RUNNING) {
							playbackState = NpPlayerState.NpPlayerStateType.RUNNING;
							server.getPlaybackPlayer().play();
							
							runOnUiThread(new Runnable() {
								public void run() {
									ImageButton ibtn = (ImageButton) findViewById(R.id.play_playback_btn);
									int idimg_current = R.drawable.playback_stop_button;
									ibtn.setBackgroundResource(idimg_current);
								}
							});
						}
					}
						
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Select Record File");
			builder.setIcon(0);
			
			CharSequence[] profileArray = null;
			
			// Rows follow which files exist: both files give two rows, and a single file gives one
			// row naming it.
			if(recordFile1Exist && recordFile2Exist)
			{
				profileArray = new String[2];
				profileArray[0] = "Record File 1";
				profileArray[1] = "Record File 2";
				
			}
			else if(recordFile1Exist)
			{
				profileArray = new String[1];
				profileArray[0] = "Record File 1";
			}
			else if(recordFile2Exist)
			{
				profileArray = new String[1];
				profileArray[0] = "Record File 2";
			}
			
			// The checked row is profileIndex when both files exist, and row 0 when the one listed
			// file matches the current profile. Otherwise it is 2, past the last index of either
			// list.
			if(recordFile1Exist && recordFile2Exist)
			{
				builder.setSingleChoiceItems(profileArray, profileIndex, DialogListener);
			}
			else if(profileIndex == 1 && !recordFile1Exist && recordFile2Exist)
			{
				builder.setSingleChoiceItems(profileArray, 0, DialogListener);
			}
			else if(profileIndex == 0 && recordFile1Exist && !recordFile2Exist)
			{
				builder.setSingleChoiceItems(profileArray, 0, DialogListener);
			}
			else
			{
				builder.setSingleChoiceItems(profileArray, 2, DialogListener);
			}
			builder.setPositiveButton(R.string.msg_cancel, DialogListener);
			builder.setNegativeButton(R.string.msg_ok, DialogListener);
			profiledialog = builder.create();
			// With cancel disabled, the dialog closes through one of its two buttons, so the
			// listener above decides whether playback resumes.
			profiledialog.setCancelable(false);
			profiledialog.show();
		}
		  
	    /**
	     * Builds a dialog from a layout with email and save buttons. Each grabs a 640 by 480
	     * scaled image by cameraIndex, writes the file through snapshot() and closes the dialog.
	     */
	    protected void showSnapshotDialog() {
	    	
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				View v = LayoutInflater.from(this).inflate(R.layout.activity_playback_advanced_snapshot, null) ;
				builder.setView(v);
				
		        ImageButton ibtn = (ImageButton) v.findViewById(R.id.email_button);
		        
				ibtn.setOnClickListener(new ImageButton.OnClickListener() {
		             public void onClick(View v) {
		            	 
		         	 final String state = Environment.getExternalStorageState();
		         	
		         	final byte[] tmpImage = new byte[640 * 480 * 4];
		         	
		         	server.playbackSnapshotScaleImage(cameraIndex, tmpImage, 640, 480);
		         					
		         	if (Environment.MEDIA_MOUNTED.equals(state)) {
		         		
		         		try {
		         			final String filepath = snapshot();
		         			System.gc();
     						Intent sendIntent = new Intent(Intent.ACTION_SEND);
     						sendIntent.setType("image/jpeg");
     						sendIntent.putExtra(Intent.EXTRA_EMAIL,
     								new String[] { "" });
     						sendIntent.putExtra(Intent.EXTRA_TEXT, "");
     						sendIntent.putExtra(Intent.EXTRA_SUBJECT,
     								"Camera snapshot");
     						sendIntent.putExtra(Intent.EXTRA_STREAM, Uri
     								.fromFile(new File(filepath)));
     						startActivity(Intent.createChooser(sendIntent,
     								"Choose"));
		         		} catch (FileNotFoundException e) {
		         			final Context context =getApplicationContext();
		         			final String text = getResources().getString(R.string.snapshot_text_save_fail);
		         			final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		         			toast.show();
		         		}
		         	} else {
		         		final Context context =getApplicationContext();
		     			final String text =getResources().getString(R.string.snapshot_text_miss_sdcard);
		     			final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		     			toast.show();
		         	}
		         	snapshotdialog.dismiss();
                 }
             });

		        ImageButton save_ibtn = (ImageButton) v.findViewById(R.id.save_button);
				save_ibtn.setOnClickListener(new ImageButton.OnClickListener() {
		             public void onClick(View v) {
		            	 
		         	final 	String state = Environment.getExternalStorageState();
		         	final 	byte[] tmpImage = new byte[640 * 480 * 4];
		         	String text;

		         	server.playbackSnapshotScaleImage(cameraIndex, tmpImage, 640, 480);
		         	
		         	if (Environment.MEDIA_MOUNTED.equals(state)) {
		         		
		         		try {
		        					System.gc();
		            				snapshot();
		            				System.gc();
		         			text = getResources().getString(R.string.snapshot_text_save_success);
		         		} catch (FileNotFoundException e) {
		         			text = getResources().getString(R.string.snapshot_text_save_fail);
		         		}
		         	} else {
		         		text = getResources().getString(R.string.snapshot_text_miss_sdcard);
		         	}
		 			final Context context =getApplicationContext();
		 			final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		 			toast.show();
		 		snapshotdialog.dismiss();
                 }
             });
		        
		    	snapshotdialog = builder.create();
		    	snapshotdialog.show();
	    }
	    
	  	@Override
	  	public boolean onTouchEvent(MotionEvent event) {

	  		final int action = event.getAction() & MotionEvent.ACTION_MASK;

	  		// The TouchManager must see every event before its move deltas and pointer vectors are
	  		// read below.
	  		touchManager.update(event);
	  		
	  		if(event.getPointerCount() == 1)
	  		{
	  			position.add(touchManager.moveDelta(0).rotate(-angle));
	  		}
			
			
	  		if (action == MotionEvent.ACTION_DOWN) {
	  			firstPoint.set((int) event.getX(), (int) event.getY());
	  		} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
				int ptr2Idx = event.findPointerIndex(1);
				// findPointerIndex returns -1 when pointer id 1 is absent, and the event is then
				// rejected.
				if (ptr2Idx > event.getPointerCount() || ptr2Idx < 0)
					return false;
	  			secondPoint.set((int) event.getX(ptr2Idx),
	  					(int) event.getY(ptr2Idx));
	  		}  else if (action == MotionEvent.ACTION_UP) {
	  			
	  			// a second tap within 300 ms resets zoom and translation
	  			if(lastTouchUpTime == 0)
        		{
        			lastTouchUpTime = event.getEventTime();
        		}
        		else
        		{
        			if(event.getEventTime() - lastTouchUpTime < 300)
        			{
        	  			mGLFRenderer.setTranslation(0f,0f,null);
        	  			scale = 1.0f;
        			}
        			
        			lastTouchUpTime = 0;
        		}
	  		} else if (action == MotionEvent.ACTION_POINTER_UP) {
	  			singleTouch = false;
	  			multiTouch = false;
	  			// Dropping to one finger clears both priming flags, so the next move starts a
	  			// fresh gesture from the remaining pointer's point.
	  			firstPoint.set(secondPoint.x, secondPoint.y);
	  		} else if (action == MotionEvent.ACTION_MOVE) {
        			
	  			if (event.getPointerCount() == 1) {
	  				if (!singleTouch) {
	  					singleTouch = true;
	  				} else {
	  					// Panning only applies while zoomed. The translation is position divided
	  					// by 1.2 times the view size. For example, an x of 240 over a width of
	  					// 1000 gives 240 / 1200 = 0.2.
	  					if(scale != 1.0f)
	  					mGLFRenderer.setTranslation(position.getX()/(mGLFRenderer.getWidth()*1.2f),position.getY()/(mGLFRenderer.getHeight()*1.2f),null);
	  				}
	  				
	  				// A move more than 1000 ms after a stored tap cancels it, so a slow press does
	  				// not complete a double tap.
	  				if(event.getEventTime() - lastTouchUpTime > 1000)
	  	  				{
	  					System.out.println("=====>>>>>3 lastTouchUpTime=" + lastTouchUpTime);
	  	  					lastTouchUpTime = 0;
	  	  				}
	  				
	  				firstPoint.set((int) event.getX(), (int) event.getY());
	  			} else if (event.getPointerCount() > 1) {
	  				
	  				System.out.println("=====>>>>>4 lastTouchUpTime=" + lastTouchUpTime);
	  				lastTouchUpTime = 0;
	  				
	  				if (!multiTouch) {
	  					multiTouch = true;
					}
					else
					{
						Vector2D current = touchManager.getVector(0,1);
						Vector2D previous = touchManager.getPreviousVector(0,1);
						if(current != null && previous != null)
						{
							float currentDistance = current.getLength();
							float previousDistance = previous.getLength();
							
		    				upEventFromMoveAction = true;
		    				lastTouchUpTime = 0;
		    				
							// Each pinch move scales by the distance ratio. For example, 200 to
							// 250 pixels multiplies scale by 1.25. A zero previous distance skips
							// the scaling to avoid dividing by zero.
							if(previousDistance != 0)
								scale *= currentDistance / previousDistance;
									
							angle -= Vector2D.getSignedAngleBetween(current, previous);

						}
					}
	  			}
	  		}

	  		// The renderer only receives scales of at least 1. A pinch below 1 changes the field
	  		// but not the view until the scale grows back past 1.
	  		if(scale >= 1.0f)
	  			mGLFRenderer.setScale(scale);
	  		
			return true;

	  	}
	  	
	  	boolean checkRecordFile2Exist()
	    {
	    	boolean ret = false;
			
	    	// Record file 2 is checked only when the schedule log list has an entry at index 1.
	    	// Index 1 in both Toolkit log lists holds profile 1 entries.
	    	if(Toolkit.scheduleRecordLogList.size() >= 2)
			{
					long recoedLog_start_sec = 0;
					long recoedLog_end_sec = 0;
					long seconds_start = 0;
        			long schedulelog_start_sec = 0;
        			long schedulelog_end_sec = 0;
        			
        			NpID npId = new NpID();
        			
        			// Finds the playback device-group entry whose localID matches this camera.
        			// MyView matches the handle's NpID, and other logins match the server's device
        			// group at cameraIndex. With no match, npId stays a new NpID.
        			if(Toolkit.loginFromMyView)
        			{
        				int size = server.getPlaybackNpDevicGroup().camera.size();
        				for (int i = 0; i < size; ++i) 
        				{
        					if (streamingHandle.getCameraNpID().localID == server.getPlaybackNpDevicGroup().camera.get(i).id.localID) 
        					{
        						npId = server.getPlaybackNpDevicGroup().camera.get(i).id;
        						break;
        					}
        		      	}
        			}
        			else
        			{
        				int size = server.getPlaybackNpDevicGroup().camera.size();
        	        	for (int i = 0; i < size; ++i) {
        	    		 	if (server.getNpDevicGroup().camera.get(cameraIndex).id.localID == server.getPlaybackNpDevicGroup().camera.get(i).id.localID) {	
        	    		 		npId = server.getPlaybackNpDevicGroup().camera.get(i).id;
        	    		 		break;
        	    		 	}
        	    		}
        			}
        			
        			 // The current playback position, in whole seconds, is the time tested against
        			 // the logs. The seeded date and start time are then filled by getTime.
        			 NpDateTime playbackServerTime = new NpDateTime(endCal.get(Calendar.YEAR),
			        									endCal.get(Calendar.MONTH),
			        									endCal.get(Calendar.DAY_OF_MONTH),
			        									myHour,
			        									myMinute,
			        									mySecond,
			        									0);
        	        	server.getPlaybackPlayer().getTime(playbackServerTime);
      		        	Calendar second_stream_time = Calendar.getInstance();
      		        	second_stream_time.set(Calendar.YEAR, playbackServerTime.m_year);
      		        	second_stream_time.set(Calendar.MONTH, playbackServerTime.m_month);
      		        	second_stream_time.set(Calendar.DAY_OF_MONTH, playbackServerTime.m_day);
      		        	second_stream_time.set(Calendar.HOUR_OF_DAY, playbackServerTime.m_hour);
      		        	second_stream_time.set(Calendar.MINUTE, playbackServerTime.m_minute);
      		        	second_stream_time.set(Calendar.SECOND,playbackServerTime.m_second);
      		        	long start_second = second_stream_time.getTimeInMillis()/1000;
				        	
    		        	for(int i=0;i<Toolkit.cameraRecordLogListExt.get(1).size();i++)
        			    {
        					if(npId.localID == Toolkit.cameraRecordLogListExt.get(1).get(i).getDeviceID().localID)
        					{
        						recoedLog_start_sec = Toolkit.cameraRecordLogListExt.get(1).get(i).getStartTime().getTime()/1000;
        						recoedLog_end_sec = Toolkit.cameraRecordLogListExt.get(1).get(i).getEndTime().getTime()/1000;

        						seconds_start = start_second;
        						
        						// True only when one record entry and one schedule entry for this
        						// device both contain the position, with inclusive bounds. For
        						// example, a 100 to 200 s entry contains 200 but not 201.
        						if(seconds_start >= recoedLog_start_sec && seconds_start <= recoedLog_end_sec)
        						{
        							for(int j=0;j<Toolkit.scheduleRecordLogList.get(1).size();j++)
        		        			{
        								 if(npId.localID == Toolkit.scheduleRecordLogList.get(1).get(j).getDeviceID().localID)
        		        					  {
        					        			schedulelog_start_sec = Toolkit.scheduleRecordLogList.get(1).get(j).getStartTime().getTime()/1000;
        					        			schedulelog_end_sec = Toolkit.scheduleRecordLogList.get(1).get(j).getEndTime().getTime()/1000;
        					        					        					        	
        					        			if(seconds_start >= schedulelog_start_sec && seconds_start <= schedulelog_end_sec)
        					        			{
                	                    			ret = true;	
                    	        					break;
        					        			}
        		        					  }
        		        					
        		        			}
        							
        							if(ret)
        								break;
        						}
        					}
        			    }
			}
			
			return ret;
		}
	  	
	  	/**
	  	 * Same test as checkRecordFile2Exist, but against index 0 of both log lists, which is
	  	 * profile 0. It has no size guard on the lists.
	  	 */
	  	boolean checkRecordFile1Exist()
	    {
	    	boolean ret = false;
			
				long recoedLog_start_sec = 0;
				long recoedLog_end_sec = 0;
				long seconds_start = 0;
				long scheduleLog_start_sec = 0;
				long scheduleLog_end_sec = 0;
        	 
				double newStartTime = (durationOfSeconds * playbackSeekbar.getProgress() / 100);
    			
    			
    			NpID npId = new NpID();
    			
    			if(Toolkit.loginFromMyView)
    			{
    				int size = server.getPlaybackNpDevicGroup().camera.size();
    				for (int i = 0; i < size; ++i) 
    				{
    					if (streamingHandle.getCameraNpID().localID == server.getPlaybackNpDevicGroup().camera.get(i).id.localID) 
    					{
    						npId = server.getPlaybackNpDevicGroup().camera.get(i).id;
    						break;
    					}
    		      	}
    			}
    			else
    			{
    				int size = server.getPlaybackNpDevicGroup().camera.size();
    	        	for (int i = 0; i < size; ++i) {
    	    		 	if (server.getNpDevicGroup().camera.get(cameraIndex).id.localID == server.getPlaybackNpDevicGroup().camera.get(i).id.localID) {	
    	    		 		npId = server.getPlaybackNpDevicGroup().camera.get(i).id;
    	    		 		break;
    	    		 	}
    	    		}
    			}
    			
    			NpDateTime playbackServerTime = new NpDateTime(endCal.get(Calendar.YEAR),
			        									endCal.get(Calendar.MONTH),
			        									endCal.get(Calendar.DAY_OF_MONTH),
			        									myHour,
			        									myMinute,
			        									mySecond,
			        									0);
    	        	server.getPlaybackPlayer().getTime(playbackServerTime);
  		        	Calendar second_stream_time = Calendar.getInstance();
  		        	second_stream_time.set(Calendar.YEAR, playbackServerTime.m_year);
  		        	second_stream_time.set(Calendar.MONTH, playbackServerTime.m_month);
  		        	second_stream_time.set(Calendar.DAY_OF_MONTH, playbackServerTime.m_day);
  		        	second_stream_time.set(Calendar.HOUR_OF_DAY, playbackServerTime.m_hour);
  		        	second_stream_time.set(Calendar.MINUTE, playbackServerTime.m_minute);
  		        	second_stream_time.set(Calendar.SECOND,playbackServerTime.m_second);
  		        	long start_second = second_stream_time.getTimeInMillis()/1000;
    			
    			for(int i=0;i<Toolkit.cameraRecordLogListExt.get(0).size();i++)
    			{
    					if(npId.localID == Toolkit.cameraRecordLogListExt.get(0).get(i).getDeviceID().localID)
    					{
    						recoedLog_start_sec = Toolkit.cameraRecordLogListExt.get(0).get(i).getStartTime().getTime()/1000;
    						recoedLog_end_sec = Toolkit.cameraRecordLogListExt.get(0).get(i).getEndTime().getTime()/1000;
    						
    						seconds_start = start_second;

    						if(seconds_start >= recoedLog_start_sec && seconds_start <= recoedLog_end_sec )
    						{
    	                    	    for(int j=0;j<Toolkit.scheduleRecordLogList.get(0).size();j++)
        	        			    {
    	    					    			   if(npId.localID == Toolkit.scheduleRecordLogList.get(0).get(j).getDeviceID().localID)
    	    					        			{
    	    					        				scheduleLog_start_sec = Toolkit.scheduleRecordLogList.get(0).get(j).getStartTime().getTime()/1000;
    	    					        				scheduleLog_end_sec = Toolkit.scheduleRecordLogList.get(0).get(j).getEndTime().getTime()/1000;
    	    					                		
    	    					                		if(seconds_start >= scheduleLog_start_sec && seconds_start <= scheduleLog_end_sec)
    	    					                		{
	    	            	                    			ret = true;	
	    	                    	        					// This break leaves only the schedule loop. The
	    	                    	        					// outer loop keeps scanning, but ret is never reset,
	    	                    	        					// so the result stays true.
	    	                    	        					break;
    	    					                		}
    	    					        			}
    	        			        }
    						}
    					}
    			}
	    	
			return ret;
	    }
	  	
	  	/**
	  	 * Posts the error code to loginFailHandler, which was created on the main thread in
	  	 * initHandler. The check thread's error path uses this to reach the UI.
	  	 */
	  	protected void loginEventError(int errorCode){
			Message msg = new Message();
			msg.what = errorCode;
			loginFailHandler.sendMessage(msg);
		}
	  	
		/**
		 * Posts BUTTON_ENABLE or BUTTON_DISABLE to buttonHandler so the check thread can change
		 * the controls on the main thread.
		 */
		protected void buttonEventHandler(int buttonState){
			Message msg = new Message();
			msg.what = buttonState;
			buttonHandler.sendMessage(msg);
		}
		
		protected void initHandler() {
		
			loginFailHandler =new Handler(){
					public void handleMessage(Message msg){
					// Every code gets a non-cancelable warning dialog with an OK button. For fatal
					// and no-data codes, setMessage is never called, so that dialog has a title
					// but no message.
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(PlaybackStartActivity.this);
					myAlertDialog.setCancelable(false);
					myAlertDialog.setTitle(getResources().getString(R.string.msg_warning));
					// CameraFatalError shows the check-permission toast and CameraPlaybackNoData the
					// no-data toast, both skipped after a back press. Code 9 and any other code set the
					// dialog message.
					if((msg.what == CameraStreamingHandle.CameraFatalError)||(msg.what == CameraStreamingHandle.CameraPlaybackNoData)){
						if(!backPressed){
							if(msg.what == CameraStreamingHandle.CameraFatalError){
								 runOnUiThread(new Runnable() {
								      public void run(){
								       Context context = getApplicationContext();
								     Toast toast = Toast.makeText(context, getResources().getString(R.string.msg_playback_check_permission), Toast.LENGTH_LONG);
								     toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 90);
								     toast.show();
								      }   
								   });
							} else{
							 runOnUiThread(new Runnable() {
							      public void run(){
							       Context context = getApplicationContext();
							     Toast toast = Toast.makeText(context, getResources().getString(R.string.msg_playback_no_data), Toast.LENGTH_LONG);
							     toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 90);
							     toast.show();
							      }   
							   });
							}
						}
					} else if(msg.what == 9){
						myAlertDialog.setMessage(getResources().getString(R.string.msg_playback_retrieve_data));
					} else{
					 myAlertDialog.setMessage(getResources().getString(R.string.msg_cannot_connect_server));
					}
					DialogInterface.OnClickListener OkClick=new DialogInterface.OnClickListener(){
			
					public void onClick(DialogInterface dialog, int which){
				
								}
					};
					myAlertDialog.setNeutralButton(R.string.msg_ok, OkClick);
					// The dialog is shown only while the activity is not finishing.
					if (!isFinishing()) myAlertDialog.show();	
					super.handleMessage(msg);
					}
			};
		
			buttonHandler =new Handler(){
										public void handleMessage(Message msg) {
										  // BUTTON_ENABLE turns on the step, play and speed
										  // buttons, the seek bar and the time label. Any other
										  // code turns them all off and hides the label.
										  if (msg.what == BUTTON_ENABLE){
											ImageButton previousFrame = (ImageButton) findViewById(R.id.previous_frame_btn);
											ImageButton nextFrame = (ImageButton) findViewById(R.id.next_frame_btn);
											ImageButton playbackStart = (ImageButton) findViewById(R.id.play_playback_btn);
									        ImageButton playbackSpeed = (ImageButton) findViewById(R.id.speed_btn);
									        playbackSeekbar = (SeekBar) findViewById(R.id.playbackSeekbar);
									        TextView tx = (TextView)findViewById (R.id.dptz_textview);
									        tx.setVisibility(View.VISIBLE);
											
											previousFrame.setEnabled(true);
											nextFrame.setEnabled(true);
											playbackStart.setEnabled(true);
											playbackSpeed.setEnabled(true);
											playbackSeekbar.setEnabled(true); 
										}
										else{
											ImageButton previousFrame = (ImageButton) findViewById(R.id.previous_frame_btn);
											ImageButton nextFrame = (ImageButton) findViewById(R.id.next_frame_btn);
											ImageButton playbackStart = (ImageButton) findViewById(R.id.play_playback_btn);
									        ImageButton playbackSpeed = (ImageButton) findViewById(R.id.speed_btn);
									        playbackSeekbar = (SeekBar) findViewById(R.id.playbackSeekbar);
									        TextView tx = (TextView)findViewById (R.id.dptz_textview);
									        tx.setVisibility(View.GONE);
											
											previousFrame.setEnabled(false);
											nextFrame.setEnabled(false);
											playbackStart.setEnabled(false);
											playbackSpeed.setEnabled(false);
											playbackSeekbar.setEnabled(false);
										}
					}
			};
		}
		
		@Override
		public void PacketReceive(CameraStreamingHandle csHandle,PacketEvent event) {

		}
		
		@SuppressWarnings("deprecation")
		private String snapshot() throws FileNotFoundException {
		 	
			NpDateTime serverTime = new NpDateTime();
			
			String writeFilepath = null;
			
			// Without a playback player nothing is written and null is returned.
			if(server.getPlaybackPlayer() != null) {
				server.getPlaybackPlayer().getTime(serverTime);
			// The deprecated Date constructor takes the year minus 1900 and a 0-based month, which
			// matches m_month. The name is the camera name followed by yyyyMMddHHmmss, so two
			// snapshots of one camera in the same second share a path.
			Date date = new Date(serverTime.m_year - 1900,
					serverTime.m_month,
					serverTime.m_day,
					serverTime.m_hour,
					serverTime.m_minute,
					serverTime.m_second);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			File path = Environment.getExternalStorageDirectory();
			File parentFile = new File(path, "Pictures");
			if (!parentFile.exists()) {
				parentFile.mkdirs();
			}
			writeFilepath = parentFile.getPath() + "/" + playbackCameraStreamingHandle.getName() + sdf.format(date) + ".jpg";
			server.playbackSnapshot(writeFilepath);

			// The media scanner broadcast makes the new JPEG visible to gallery apps without a
			// rescan of storage.
			Uri uri = Uri.parse("file://"+ writeFilepath);
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,uri));
			}
			
			return writeFilepath;
		}
		
		@Override
		protected Dialog onCreateDialog(int id) {
			ProgressDialog pd = null;
			switch (id) {
			case DIALOG_LOGINING:
				// The dialog is stored in app.progressDialog so the check thread can cancel it.
				// Activity-managed dialogs are created once per id and reused on later showDialog
				// calls. It is indeterminate and cannot be cancelled by the user.
				app.progressDialog = new ProgressDialog(this);
				app.progressDialog.setMessage(getResources().getString(R.string.msg_connecting));
				app.progressDialog.setIndeterminate(true);
				app.progressDialog.setCancelable(false);
				pd = app.progressDialog;
				break;
			default:
				pd = null;
				break;
			}
			return pd;
		}


}
