/*
 * Runs the single-camera live view: it finds the server and camera handle from intent extras or
 * from Toolkit statics, builds a layout with an OpenGL surface and a preview view, and hides the
 * overlay controls 2000 ms after the last touch. Touches pan, pinch-zoom, double-tap reset or
 * swipe to the previous or next camera, which tears down the old camera's listeners and rebuilds
 * the whole layout for the new one. Camera audio, two-way talk and digital IO polling each run on
 * their own background threads, and each thread stops when a shared flag is cleared. Much state
 * lives in Toolkit statics and CameraStreamingHandle statics, so the order in which onCreate,
 * onResume and the camera switch methods set them matters. The options menu is rebuilt on every
 * invalidate and offers the IO dialogs, push notification toggling and the event list.
 */
package com.ralleto.platform.android.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.torlalix.torlalix.R;
import com.google.android.gcm.GCMRegistrar;
import com.ralleto.liveviewer.Command;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.GLFrameRenderer;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.ds.TouchManager;
import com.ralleto.liveviewer.ds.Vector2D;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.PushNotificationCommonUtilities;
import com.ralleto.platform.android.event.TouchListener;
import com.ralleto.platform.android.view.DPTZPreviewView;
import com.ralleto.platform.android.widget.SingleCameraLayout;
import com.ralleto.sdk.NpDIOStatus;
import com.ralleto.sdk.NpDefine.NpStreamProfile;
import com.ralleto.sdk.NpDeviceCapability;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpSubDevice;
import com.ralleto.sdk.NpSubDeviceExt;
import com.ralleto.sdk.NpTalkAudioFormat;
import com.ralleto.util.Toolkit;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Acts as a TouchListener so the preview view can forward its touches to passTouchEvent. Acts as a
 * CameraPacketListener with an empty PacketReceive, because frames reach the preview through
 * listeners registered on the server.
 */
public class CameraDPTZActivity extends SherlockActivity implements
		CameraPacketListener, TouchListener {

	/*#####################################
	######    Definitions              ######
	#######################################*/
	private static final int REQUEST_SNAPSHOT = 1;
	/**
	 * Request code for CameraPTZActivity. REQUEST_SNAPSHOT is the request code for
	 * SnapshotActivity.
	 */
	private static final int REQUEST_PTZ = 2;
	/**
	 * Only setAudioThread moves audioStatus between OFF and ON, and only after the server call
	 * returns 0.
	 */
	private static final int AUDIO_OFF = 0;
	private static final int AUDIO_ON = 1;
	/**
	 * Set when the camera has no audio, or when a server other than DMS is on the low profile.
	 * While the status is DISABLE, the audio button click does nothing and setAudioThread never
	 * issues a call.
	 */
	private static final int AUDIO_DISABLE = 2;
	/**
	 * Dialog ids for showDialog. AddButton also uses them as targets so the DI and DO dialogs can
	 * switch to each other.
	 */
	private static final int DIALOG_DI = 1;
	private static final int DIALOG_DO = 2;

	private NuApplication app;
	private RemoteServer server;
	/**
	 * Position of the current camera in the server's camera list, or in the MyView list. It
	 * changes on each swipe and is mirrored into Toolkit.cameraIndex.
	 */
	private int cameraIndex;
	private int serverIndex;
	private int myViewSeverIndex;

	/*#####################################
	######    Variables               ######
	#######################################*/
	private DPTZPreviewView preview;
	/**
	 * Written by the UI thread and by the setAudioThread worker. It decides whether the worker
	 * calls SetAudioOn or SetAudioOff.
	 */
	private int audioStatus = AUDIO_OFF;
	/**
	 * False only when a DMS server reports that the camera has no audio. The audio button click
	 * checks it first.
	 */
	private boolean cameraAudioSupport = true;
	/**
	 * True while a setAudioThread worker runs, so audio button clicks are ignored until the worker
	 * ends.
	 */
	private boolean setAudioInProgress = false;
	/**
	 * When true, any running setAudioThread loop ends without waiting for success.
	 * cameraAudioSetting and onBackPressed set it; onResume and the audio click clear it.
	 */
	private boolean leaveSetAudioState = false;
	private Context context = null;
	/**
	 * Static loop flag for the UpdateIO poller. onPrepareDialog starts a poller only while it is
	 * false. Back, destroy and camera switches clear it, so the poller returns at its next check.
	 */
	private static boolean querryIOFlag = false;
	/**
	 * The row's ImageButton and the last on/off state shown for it, by the row's position in the
	 * DI or DO dialog.
	 */
	private Map inputButtonByRow = new HashMap();
	/**
	 * Same row-keyed scheme as inputButtonByRow. These are raw maps, so readers cast the values
	 * back to ImageButton or Boolean.
	 */
	private Map outputButtonByRow = new HashMap();
	private Map inputStatusByRow = new HashMap();
	private Map outputStatusByRow = new HashMap();
	/**
	 * One status object shared by every GetDIOStatus call, from the UI thread and from the poller.
	 * Each caller reads m_is_on right after its own call.
	 */
	private NpDIOStatus ioStatus = new NpDIOStatus();
	/**
	 * Pixels kept free for the on/off button. A row's name gets the screen width minus this, for
	 * example 720 - 55 = 665 pixels.
	 */
	private final int ioWidth = 55;
	/**
	 * Holds the registration task while it runs. onPostExecute sets it back to null.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	private String regId;
	/**
	 * Handle of the camera on screen. previous_camera and next_camera replace it, and the
	 * background threads read the field each time, so they follow the new camera.
	 */
	private CameraStreamingHandle streamingHandle;
	private boolean isInitialized;
	/**
	 * One fiftieth of the display width, for example 1080 / 50 = 21 pixels. passTouchEvent ignores
	 * single-finger moves shorter than this.
	 */
	private int TOUCH_SENSITIVE_UNIT;
	/**
	 * One tenth of the display width, for example 108 pixels on a 1080-pixel screen. It is the
	 * threshold handed to Toolkit.getDirection when deciding a swipe.
	 */
	private int PAGE_SENSITIVE;
	/**
	 * The first MOVE of a one-finger or two-finger gesture only sets its flag, so deltas are
	 * applied from the second MOVE on. POINTER_UP clears both flags.
	 */
	private boolean singleTouch;
	private boolean multiTouch;
	/**
	 * Event time of the last lone tap, or 0 when no tap is pending. A second UP within 300 ms of
	 * it counts as a double tap.
	 */
	private long lastTouchUpTime;
	/**
	 * Set by a pinch so that passTouchEvent does not count the following UP as a tap.
	 */
	private boolean upEventFromMoveAction;
	int deviceMinBufferSize = 0;
	AudioRecord recorder = null;
	private boolean isRecording = false;
	/**
	 * Bytes per talk packet: m_sampleRequest × channels × bytes per sample, as set by the talk
	 * button.
	 */
	int cameraRecBufSize;
	/**
	 * Only ScaleListener writes it, clamped to the range 0.1 to 5.
	 */
	private float mScaleFactor = 1.f;
	GLFrameRenderer mGLFRenderer;
	private ScaleGestureDetector mScaleDetector;
	GLSurfaceView glSurfaceView;
	float distance = 0;
	/**
	 * Sum of single-finger move deltas, rotated by -angle. onTouchEvent turns it into the GL
	 * renderer's translation while zoomed.
	 */
	private Vector2D position = new Vector2D();
	/**
	 * Zoom factor for the GL renderer. Each pinch step multiplies it by the ratio of finger
	 * distances, and a double tap puts it back to 1.
	 */
	public float scale = 1.0f;
	public float angle = 0.0f;
	/**
	 * Keeps pointer history for onTouchEvent, giving per-pointer move deltas and the current and
	 * previous vector between two pointers.
	 */
	private TouchManager touchManager = new TouchManager(10);
	// Support sample rate, for Camera audio talk only
	int[] talkSupportSampleRate = new int[] { 8000, 11025, 16000, 22050, 44100 };
	/**
	 * Created while the activity is constructed, so it posts to the main thread and hideUiTimer
	 * touches views safely there.
	 */
	private Handler handler = new Handler();
	/**
	 * Hides the overlays, then reposts itself, so it runs every 2000 ms until resetHideTimer or
	 * onDestroy removes it.
	 */
	private Runnable hideUiTimer = new Runnable() {
		public void run() {
			TextView textView = (TextView) findViewById(R.id.dptz_textview);
			textView.setVisibility(View.GONE);
			TextView textView1 = (TextView) findViewById(R.id.dptz_camera_name);
			textView1.setVisibility(View.GONE);
			LinearLayout layout = (LinearLayout) findViewById(R.id.camera_dptz_toolbar_layout);
			HorizontalScrollView scrollview = (HorizontalScrollView) findViewById(R.id.camera_dptz_scroll_view);
			scrollview.setVisibility(View.GONE);
			layout.setVisibility(View.GONE);
			
			ImageView imagev = (ImageView) findViewById(R.id.camera_dptz_toolbar_left);
			imagev.setVisibility(View.GONE);
			ImageView imagev1 = (ImageView) findViewById(R.id.camera_dptz_toolbar_right);
			imagev1.setVisibility(View.GONE);
			
			TextView cameracount_textview = (TextView) findViewById(R.id.cameracount_textview);
			cameracount_textview.setVisibility(View.GONE);
			handler.postDelayed(this, 2000);
		}
	};

	/**
	 * Shows every overlay again and restarts the countdown. Removing the pending runnable first
	 * keeps only one timer queued, so overlays hide 2000 ms after the latest touch down or
	 * configuration change.
	 */
	private void resetHideTimer() {
		TextView textView = (TextView) findViewById(R.id.dptz_textview);
		textView.setVisibility(View.VISIBLE);
		TextView textView1 = (TextView) findViewById(R.id.dptz_camera_name);
		textView1.setVisibility(View.VISIBLE);
		LinearLayout layout = (LinearLayout) findViewById(R.id.camera_dptz_toolbar_layout);
		layout.setVisibility(View.VISIBLE);
		
		HorizontalScrollView scrollview = (HorizontalScrollView) findViewById(R.id.camera_dptz_scroll_view);
		scrollview.setVisibility(View.VISIBLE);
		
		ImageView imagev = (ImageView) findViewById(R.id.camera_dptz_toolbar_left);
		imagev.setVisibility(View.VISIBLE);
		ImageView imagev1 = (ImageView) findViewById(R.id.camera_dptz_toolbar_right);
		imagev1.setVisibility(View.VISIBLE);
		
		TextView cameracount_textview = (TextView) findViewById(R.id.cameracount_textview);
		cameracount_textview.setVisibility(View.VISIBLE);
		handler.removeCallbacks(hideUiTimer);
		handler.postDelayed(hideUiTimer, 2000);
	}
	/*#####################################
	######    Activity initialize        ######
	#######################################*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Resolves the server and camera handle before initActivityLayout, which reads both.
		// Without extras, app, server and streamingHandle keep their default values.
		super.onCreate(savedInstanceState);
		
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {		
			app = ((NuApplication) getApplication());
			serverIndex = bundle.getInt("ServerIndex");
			// The camera index comes from the Toolkit static, not from the bundle.
			cameraIndex = Toolkit.cameraIndex;
			myViewSeverIndex = bundle.getInt("MyViewSeverIndex");

			if (Toolkit.loginFromMyView) {
				// Fills Toolkit.server and Toolkit.streamingHandle, so it must run before the two
				// reads that follow.
				Toolkit.getMyViewServerAndCamera(app, myViewSeverIndex,
						cameraIndex);
				server = Toolkit.server;
				streamingHandle = Toolkit.streamingHandle;
			} else {
				// Outside MyView, the server is looked up by its index in the application's server
				// list and the camera by its index on that server.
				server = ((NuApplication) getApplication()).serverList
						.get(serverIndex);
				streamingHandle = server.getCameraInfo(cameraIndex);
			}
		}		
		initActivityLayout();
	}

	/*#####################################
	######    onResume initialize        ######
	#######################################*/
	@Override
	public void onResume() {
		// Rebuilds the layout and the GL renderer on every resume. It then starts the thread that
		// attaches button listeners, refreshes device, talk, profile and audio state, and finally
		// requests a menu rebuild.
		super.onResume();
		Toolkit.inEventViewMode = false;
		initActivityLayout();
		// Button listeners are attached from this background thread because initActivityLayout has
		// just replaced every view.
		enableOpenglUiThread();
		updateDeviceInfo();
		cameraTalkSetting();
		if(streamingHandle != null) {
			TextView textView1 = (TextView) findViewById(R.id.dptz_camera_name);
			textView1.setText(streamingHandle.getName());
		}

		if (streamingHandle != null) {
			Toolkit.isInPlaybackSetting = false;
			NuApplication.setCurrentActivity(this);
			leaveSetAudioState = false;
			Toolkit.isSingleView = true;
			setConnectingProfileType(streamingHandle);

			// A camera that is already connected keeps its status; any other status moves to
			// Connecting.
			if (streamingHandle.getCameraStatus() != CameraStreamingHandle.CameraConnected) {
				streamingHandle.setCameraStatus(CameraStreamingHandle.CameraConnecting);
			}

			// cameraAudioSetting sets leaveSetAudioState to true, which ends any earlier audio
			// worker. The audio branch below clears it again before starting a new worker.
			cameraAudioSetting();
			updateUI();

			if (streamingHandle.getCameraAudioEnable()) {
				leaveSetAudioState = false;
				ImageButton audioButton = (ImageButton) findViewById(R.id.tab_button_audio);
				audioButton.setBackgroundResource(R.drawable.audio_on_button);

				// Both branches leave audioStatus at OFF and start a worker that calls SetAudioOn
				// every 500 ms until it succeeds. Only the first branch clears Toolkit.audioCheck.
				if (Toolkit.audioCheck) {
					audioStatus = AUDIO_OFF;
					Toolkit.audioCheck = false;
					setAudioThread(500);
				} else {
					audioStatus = AUDIO_OFF;
					setAudioThread(500);
				}
			}

			Toolkit.showConfirmAlert(this);

			if (Toolkit.autoLoginMyView) {
				Message message = new Message();
				// The meaning of what = 2 is defined by the receiver of
				// Toolkit.alertDialogHandler.
				message.what = 2;
				Toolkit.alertDialogHandler.sendMessage(message);
			}

			// Makes onPrepareOptionsMenu run again, so the menu matches the camera and server
			// resolved above.
			invalidateOptionsMenu();
		}
	}
	
	/**
	 * The background thread attaches the button listeners, then checks
	 * streamingHandle.gLSurfaceViewInStopState every 50 ms. initActivityLayout sets that flag to
	 * true, and the wait lasts until it is cleared. Afterwards the thread hides the preview view
	 * on the UI thread, leaving the GL surface visible.
	 */
	protected void enableOpenglUiThread() {
		Thread openglUiThread= new Thread() {
			@Override
			public void run() {
				initButtonCallbackFunc();
				while(streamingHandle.gLSurfaceViewInStopState){
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						preview.setVisibility(View.GONE);	
					}
				});
			}
		};
		openglUiThread.start();
	}
	
    /**
     * Prints streamingHandle.frameRate once a second while Toolkit says single view and not
     * playback login. The loop ends when either flag changes.
     */
    @SuppressWarnings("unused")
	protected void StartFrameRateThread() {
    	Thread frameRateThread= new Thread() {
			@Override
			public void run() {
				while(Toolkit.isSingleView == true && Toolkit.isPlaybackLogin == false) {
					try {
						Thread.sleep(1000); // 1000ms
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String statusMessage = "{Permformance test}[2." + ("fps After Decode:]"+ " = " + streamingHandle.frameRate);
							System.out.println(statusMessage);
						}
					});
					
				}
			}
		};
		frameRateThread.start();
	}
	
	/**
	 * Lets the orientation follow the sensor again and pauses GL rendering. initActivityLayout
	 * pauses the surface again on resume.
	 */
	@Override
	public void onPause() {
		super.onPause();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		app.resetCurrentActivity(this);
		glSurfaceView.onPause();
	}

	/**
	 * Clearing these flags ends the audio worker, the talk thread and the IO poller at their next
	 * check. The server disconnects its cameras before the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		Toolkit.isSingleView = false;
		leaveSetAudioState = true;
		streamingHandle.setCameraAudioEnable(false);

    	querryIOFlag = false;
		server.disconnectAllCamera();
		isRecording = false;
		Toolkit.audioCheck = false;
		super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		app.resetCurrentActivity(this);
		// The hide timer reposts itself and the IO poller loops on its flag; both end with the
		// screen.
		handler.removeCallbacks(hideUiTimer);
		querryIOFlag = false;
	}

	/**
	 * With auto-rotation off, the screen is locked to portrait and nothing is recomputed.
	 * Otherwise the touch thresholds are recomputed from the new width, for example 1920 gives 38
	 * and 192.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Lock to portrait when auto-rotation is off
		if (Settings.System.getInt(this.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			int width = this.getWindowManager().getDefaultDisplay().getWidth();
			int height = this.getWindowManager().getDefaultDisplay().getHeight();
			Toolkit.isPortrait = height > width;
			TOUCH_SENSITIVE_UNIT = this.getWindowManager().getDefaultDisplay()
					.getWidth() / 50;
			PAGE_SENSITIVE = this.getWindowManager().getDefaultDisplay()
					.getWidth() / 10;
			updateUI();
		}
		resetHideTimer();
	}

	/*#####################################
	######    Menu setting                ######
	#######################################*/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Rebuilds the menu from scratch on each invalidate. It has one overflow submenu with an
		// empty title, whose items depend on the server type and login mode.
		menu.clear();
		if (NuApplication.packageType == 9)
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#FFFFFF")));
		else
			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#333333")));
		
		SubMenu subMenu1 = menu.addSubMenu("");

		// CRYSTAL servers identify cameras by NpIDExt; all other server types use NpID.
		Vector tempInputList = new Vector();
		Vector tempOutputList = new Vector();
		if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
			tempInputList = server
					.getCameraIOInputDevice(streamingHandle.getCameraNpIDExt());
			tempOutputList = server
					.getCameraIOOutputDevice(streamingHandle.getCameraNpIDExt());
		} else {
			tempInputList = server.getCameraIOInputDevice(streamingHandle
					.getCameraNpID());
			tempOutputList = server.getCameraIOOutputDevice(streamingHandle
					.getCameraNpID());
		}

		// The IO entry appears only if the camera has at least one input or output device. It
		// opens the DI dialog first.
		if (tempInputList.size() != 0 || tempOutputList.size() != 0) {
			subMenu1.add(R.string.msg_io_device)
					.setIcon(R.drawable.dido_button)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									Dialog dialog = new Dialog(context);
									showDialog(DIALOG_DI);
									return false;
								}
							});
		}
		
		// Push notification and event list entries appear only for servers that are neither
		// CRYSTAL nor TITAN, outside MyView login, and only when Toolkit reports push support for
		// this package.
		if (server.getServerType() != RemoteServer.CRYSTAL_SERVER
				&& (Toolkit.loginFromMyView == false)) {
			
			boolean isSupportPackage = Toolkit
					.pushNotificationSupport(CameraDPTZActivity.this);
			if (server.getServerType() != RemoteServer.TITAN_SERVER
					&& isSupportPackage) {
				int resourceIcon;
				String tipTitle;
				// Icon and title show the current push state, and clicking toggles it.
				if (server.getPushNotificationEnable()) {
					resourceIcon = R.drawable.push_enable_button;
					tipTitle = getResources().getString(
							R.string.msg_push_notification_on);
				} else {
					resourceIcon = R.drawable.push_disable_button;
					tipTitle = getResources().getString(
							R.string.msg_push_notification_off);
				}
	
				subMenu1.add(tipTitle).setIcon(resourceIcon)
						.setOnMenuItemClickListener(
								new MenuItem.OnMenuItemClickListener() {
									public boolean onMenuItemClick(MenuItem item) {
										AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
												CameraDPTZActivity.this);
										myAlertDialog
												.setTitle(R.string.msg_warning);
										myAlertDialog.setIcon(0);
	
										// The device model, the Wi-Fi MAC address and the content
										// string carrying the GCM token are the arguments to both
										// the register and unregister calls.
										final String devicename = Build.MODEL;
										WifiManager wimanager = (WifiManager) context
												.getSystemService(Context.WIFI_SERVICE);
										WifiInfo wifiinfo = wimanager
												.getConnectionInfo();
										final String macAddr = wifiinfo
												.getMacAddress();
										regId = GCMRegistrar
												.getRegistrationId(context);
										final String content = "platform=Android"
												+ "&token=" + regId;
										// Index of this server in app.serverList, so the updated
										// server can be written back in place before saveConfig.
										final int serverIndex = app.serverList
												.indexOf(server);
										boolean isServerRegister = server
												.getPushNotificationEnable();
										// Unregistering runs synchronously on the UI thread. The
										// disabled state is saved only when the call returns 0.
										if (isServerRegister == true) { // Un-register
											if (app.serverManager
													.UnRegPushNotification(
															macAddr,
															devicename,
															content) == 0) {
												server.setPushNotificationEnable(false);
												app.serverList.set(serverIndex,
														server);
												app.saveConfig(); 
											}
										} else { // Register
											// With no GCM registration id yet, only a GCM
											// registration starts here; the server is not
											// contacted in this click.
											if (regId.equals("")) {
												GCMRegistrar.register(context,
														PushNotificationCommonUtilities.SENDER_ID);
											} else {
												// If GCMRegistrar already reports a registration on
												// the server, nothing is sent.
												if (GCMRegistrar
														.isRegisteredOnServer(context)) {
												} else {
													// Registration with the server runs on an AsyncTask.
													// On result 0 it saves the enabled flag and removes
													// this server and id from the push black list.
													mRegisterTask = new AsyncTask<Void, Void, Void>() {
														@Override
														protected Void doInBackground(
																Void... params) {
															if (app.serverManager
																	.RegisterPushNotification(
																			macAddr,
																			devicename,
																			content) == 0) {
																server.setPushNotificationEnable(true);
																app.serverList.set(serverIndex,
																		server);
																app.saveConfig();
																Toolkit.removePushBlackList(context, server, regId);
															}
															return null;
														}
														@Override
														protected void onPostExecute(
																Void result) {
															mRegisterTask = null;
														}
													};
													mRegisterTask
															.execute(null, null,
																	null);
												}
											}
										}
	
										// Queues a 2000 ms sleep onto the UI thread and then
										// requests a menu rebuild.
										runOnUiThread(new Runnable() {
											public void run() {
												try {
													Thread.sleep(2000);
												} catch (InterruptedException e) {
													e.printStackTrace();
												}
											}
										});
										invalidateOptionsMenu();
	
										// The message follows the flag as it reads at this moment,
										// which the asynchronous registration may change
										// afterwards.
										if (server.getPushNotificationEnable()) {
											myAlertDialog
													.setMessage(R.string.msg_push_notification_to_on);
										} else {
											myAlertDialog
													.setMessage(R.string.msg_push_notification_to_off);
										}
	
										myAlertDialog.setNeutralButton(
												R.string.msg_ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface arg0,
															int arg1) {
													}
												});
	
										myAlertDialog.show();
	
										return false;
									}
								});
					// Opens the push event list for this activity's serverIndex field, starting
					// from page 0.
					subMenu1.add(R.string.msg_event_list)
					.setIcon(R.drawable.event_view_button)
					.setOnMenuItemClickListener(
							new MenuItem.OnMenuItemClickListener() {
								public boolean onMenuItemClick(MenuItem item) {
									Toolkit.pageIndex = 0;
									Bundle bundle = new Bundle();
									Intent intent = new Intent(
											CameraDPTZActivity.this,
											PushNotificationEventsActivity.class);
									bundle.putInt("ServerIndex", serverIndex);
									intent.putExtras(bundle);

									startActivityForResult(intent, 1);
									return false;
								}
							});
			}
		}

		// The overflow icon is chosen by NuApplication.packageType, matching the action bar colour
		// set at the top of this method.
		MenuItem subMenu1Item = subMenu1.getItem();
		if (NuApplication.packageType == 9) {
			subMenu1Item
					.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_light);
		} else {
			subMenu1Item.setIcon(R.drawable.abs__ic_menu_moreoverflow_holo_dark);
		}

		subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false leaves item clicks to the listeners attached in onPrepareOptionsMenu.
		return false;
	}
	/**
	 * firstPoint is the first pointer's latest position and is reset on each move. secondPoint is
	 * the second pointer's position. firstPointWithoutReset is the ACTION_DOWN position, kept for
	 * measuring a whole swipe.
	 */
	private Point firstPoint = new Point();
	private Point secondPoint = new Point();
	private Point firstPointWithoutReset = new Point();
	
	@Override
	public boolean onTouchEvent (MotionEvent event) {  
		int action = event.getAction();    
		int pureaction = action & MotionEvent.ACTION_MASK;  
		
		// The touch manager is updated before anything else, so moveDelta and the pointer vectors
		// below reflect this event.
		touchManager.update(event);
		if(event.getPointerCount() == 1){
			position.add(touchManager.moveDelta(0).rotate(-angle));
		}
		
		if (pureaction == MotionEvent.ACTION_DOWN) {
			firstPoint.set((int)event.getX(), (int)event.getY());
			firstPointWithoutReset.set((int)event.getX(), (int)event.getY());
			resetHideTimer();
		} else if (pureaction == MotionEvent.ACTION_POINTER_DOWN) {
			int index1 = event.findPointerIndex(1);
			// findPointerIndex returns -1 when pointer id 1 is absent, and the event is then
			// refused.
			if (index1 > event.getPointerCount() || index1 < 0) return false;
			float x1 = event.getX(index1);
			float y1 = event.getY(index1);
			secondPoint.set((int)x1, (int)y1);
		} else if (pureaction == MotionEvent.ACTION_UP) {
			// The first UP records its time. A second UP within 300 ms resets the translation and
			// the scale; for example, UPs at 1000 and 1250 are 250 ms apart. Either way the second
			// UP clears the pending tap.
			if (lastTouchUpTime == 0) {
				lastTouchUpTime = event.getEventTime();
			} else {
				if (event.getEventTime() - lastTouchUpTime < 300) {
					mGLFRenderer.setTranslation(0f, 0f, null);
					scale = 1.0f;
				}
				lastTouchUpTime = 0;
			}
			// A swipe can switch cameras only when no multi-touch is active and scale is 1 or 0.
			// The scale == 1 checks below then rule out 0.
			if (scale != 1.0 && scale != 0 || multiTouch) {
				// do nothing    				
			} else {
				// Total displacement since ACTION_DOWN. For example, down at (500, 300) and up at
				// (300, 310) gives moveX -200 and moveY 10, which Toolkit.getDirection weighs
				// against PAGE_SENSITIVE. Bit 1 of its result leads to previous_camera and bit 4
				// to next_camera.
				float moveX = event.getX() - firstPointWithoutReset.x;
				float moveY = event.getY() - firstPointWithoutReset.y;
				int direction = Toolkit.getDirection(moveX, moveY, PAGE_SENSITIVE);
				if ((direction & 1) != 0) {
					if (!server.isLogout) {
						if (scale == 1) previous_camera();
					}
				} else if ((direction & 4) != 0) {
					if (!server.isLogout && scale == 1) next_camera();
				}
			}
		} else if (pureaction == MotionEvent.ACTION_POINTER_UP) {
			// Lifting one of two fingers restarts both gesture flags. The remaining finger's
			// reference point becomes the second pointer's last position.
			singleTouch = false;
			multiTouch = false;
			firstPoint.set(secondPoint.x, secondPoint.y);
		} else if (pureaction == MotionEvent.ACTION_MOVE) {
			if (event.getPointerCount() == 1) {
				if (singleTouch == false) {
					singleTouch = true;
				} else {
					System.out.println("===>>>scale="+scale);
					// Panning applies only while zoomed. The accumulated position is divided by
					// 1.2 × the renderer size; for example, x = 240 with width 1000 gives a
					// translation of 0.2.
					if(scale != 1){
						mGLFRenderer.setTranslation(position.getX() / (mGLFRenderer.getWidth() * 1.2f), 
								position.getY() / (mGLFRenderer.getHeight() * 1.2f), null);
	        		}
				}

				// A move more than 1000 ms after the recorded UP drops the pending tap, so a slow
				// second touch is not a double tap.
				if (event.getEventTime() - lastTouchUpTime > 1000) {
					System.out.println("=====>>>>>3 lastTouchUpTime="+lastTouchUpTime);
					lastTouchUpTime = 0;
				}
				firstPoint.set((int)event.getX(), (int)event.getY());
			}
			else if (event.getPointerCount() > 1) {
				System.out.println("=====>>>>>4 lastTouchUpTime="+lastTouchUpTime);
				lastTouchUpTime = 0;
				if (multiTouch == false) {
					multiTouch = true;
				} else {	        				  
					Vector2D currentVector = touchManager.getVector(0, 1);
					Vector2D previousVector = touchManager.getPreviousVector(0, 1); 
					if (null != currentVector && null != previousVector)
	        		{
						float currentLength = currentVector.getLength();
						float previousLength = previousVector.getLength();
							        			
						upEventFromMoveAction = true;
						lastTouchUpTime = 0;
						        
	                	// The scale grows by the ratio of the current to the previous finger
	                	// distance, for example 220 / 200 = × 1.1. A previous length of 0 leaves
	                	// the scale unchanged.
	                	if(previousLength!=0)
	                		scale*=currentLength/previousLength;

	                	angle-=Vector2D.getSignedAngleBetween(currentVector, previousVector);
					}
				}
			}
		}

		// The renderer gets the scale only when it is at least 1. The field itself can still drop
		// below 1 after a pinch inward.
		if(scale >= 1){
			mGLFRenderer.setScale(scale);
		}

		return true;
	}	

	/** 
	 *Initial handlers
	 */
	private final void initActivityLayout() {
		// Publishes this activity and context, which the menu and dialog handlers use. It then
		// replaces the whole content view, so every view reference and listener from before this
		// call is stale.
		Toolkit.currentActivity = this;
		context = this;

		// Lock to portrait when auto-rotation is off
		if (Settings.System.getInt(this.getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// Portrait is recorded when the height exceeds the width. Both touch thresholds scale with
		// the current width.
		int width = this.getWindowManager().getDefaultDisplay().getWidth();
		int height = this.getWindowManager().getDefaultDisplay().getHeight();
		Toolkit.isPortrait = height > width;
		TOUCH_SENSITIVE_UNIT = this.getWindowManager().getDefaultDisplay()
				.getWidth() / 50;
		PAGE_SENSITIVE = this.getWindowManager().getDefaultDisplay().getWidth() / 10;
		setContentView(R.layout.camera_dptz);

	    preview = (DPTZPreviewView)findViewById(R.id.camera_dptz_view02);
	    // A packet event with no data makes the preview show the connecting message until frames
	    // arrive.
	    PacketEvent packetEvent = new PacketEvent(null, 0, getResources().getString(R.string.msg_connecting));
		preview.PacketReceive(streamingHandle, packetEvent);
	    SingleCameraLayout layout = (SingleCameraLayout)findViewById(R.id.single_camera_layout);  
		layout.initComponents(R.id.camera_dptz_view02);
		preview.setTouchEventListener(this);
	    // Stored in CameraStreamingHandle statics so the streaming side draws into these newly
	    // created views.
	    CameraStreamingHandle.preview = preview;
	    
	    glSurfaceView = (GLSurfaceView) findViewById(R.id.camera_dptz_view01);
	    // Requests an OpenGL ES 2.0 context. The renderer must be set before setRenderMode, and
	    // WHEN_DIRTY redraws only when a render is requested.
	    glSurfaceView.setEGLContextClientVersion(2);
	    
	    mGLFRenderer = new GLFrameRenderer(glSurfaceView, context, server, streamingHandle);
		glSurfaceView.setRenderer(mGLFRenderer);
	    CameraStreamingHandle.glFrameRenderer = mGLFRenderer;
		glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		CameraStreamingHandle.gLSurfaceView = glSurfaceView;
		// Marks the surface as stopped and pauses it. enableOpenglUiThread waits for this flag to
		// clear before hiding the preview view.
		streamingHandle.gLSurfaceViewInStopState = true;
		glSurfaceView.onPause();
		ImageButton ibtn = (ImageButton) findViewById(R.id.btn_profile);
		int idimg_current;
		if (Toolkit.isHDView)
			idimg_current = R.drawable.profile_original; // ORIGINAL PROFILE
		else
			idimg_current = R.drawable.profile_low; // LOW PROFILE
		ibtn.setBackgroundResource(idimg_current);
		
		TextView cameracount_textview = (TextView) findViewById(R.id.cameracount_textview);
		if (Toolkit.loginFromMyView) {
			// Shows a one-based position, for example index 2 of 5 cameras gives "3 / 5".
			cameracount_textview.setText((cameraIndex+1) + " / " + Toolkit.myViewLoginCameraCount);
		} else {
			cameracount_textview.setText((cameraIndex+1) + " / " + server.cameraSize());
		}
	}

	/**
	 * Sets the PTZ button from the server's PTZ support, using NpIDExt for CRYSTAL and NpID
	 * otherwise. In MyView, when the server is not logged in through MyView, it also disables the
	 * PTZ, snapshot, profile and playback folder buttons.
	 */
	private final void updateUI() {
		ImageButton ptz_ibutton = (ImageButton) findViewById(R.id.tab_button_ptz);
		ImageButton snapshot_ibutton = (ImageButton) findViewById(R.id.tab_button_snapshot);
		ImageButton ibtn = (ImageButton) findViewById(R.id.btn_profile);
		ImageButton playback_folder_ibtn = (ImageButton) findViewById(R.id.playback_button_folder);
		ImageButton audio_ibtn = (ImageButton) findViewById(R.id.tab_button_audio);

		if (Toolkit.loginFromMyView == false
				&& server.getServerType() != RemoteServer.CRYSTAL_SERVER) {
			if (!server.isSupportPTZ(streamingHandle.getCameraNpID())) {
				int idimg = R.drawable.ptz_disable; // PTZ Disable
				ptz_ibutton.setBackgroundResource(idimg); // set current picture
				ptz_ibutton.setEnabled(false);
			} else {
				int idimg = R.drawable.ptz_button; // PTZ enable
				ptz_ibutton.setBackgroundResource(idimg); // set current picture
				ptz_ibutton.setEnabled(true);
			}
		} else {
			if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
				if (!server.isSupportPTZ(streamingHandle.getCameraNpIDExt())) {
					int idimg = R.drawable.ptz_disable; // PTZ Disable
					ptz_ibutton.setBackgroundResource(idimg); // set current picture
					ptz_ibutton.setEnabled(false);
				} else {
					int idimg = R.drawable.ptz_button; // PTZ enable
					ptz_ibutton.setBackgroundResource(idimg); // set current picture
					ptz_ibutton.setEnabled(true);
				}
			} else {
				if (!server.isSupportPTZ(streamingHandle.getCameraNpID())) {
					int idimg = R.drawable.ptz_disable; // PTZ Disable
					ptz_ibutton.setBackgroundResource(idimg); // set current picture
					ptz_ibutton.setEnabled(false);
				} else {
					int idimg = R.drawable.ptz_button; // PTZ enable
					ptz_ibutton.setBackgroundResource(idimg); // set current picture
					ptz_ibutton.setEnabled(true);
				}
			}
			if (Toolkit.loginFromMyView && !server.getServerLoginMyView()) {
				int idimg;
				idimg = R.drawable.ptz_disable; // PTZ Disable
				ptz_ibutton.setBackgroundResource(idimg);
				idimg = R.drawable.snapshot_disable; // snapshot Disable
				snapshot_ibutton.setBackgroundResource(idimg);
				if (!Toolkit.isHDView)
					idimg = R.drawable.profile_low_disable; // LOW PROFILE Disable
				else
					idimg = R.drawable.profile_original_disable; // ORIGINAL PROFILE Disable
				ibtn.setBackgroundResource(idimg); // set current picture
				playback_folder_ibtn.setBackgroundResource(idimg);
				idimg = R.drawable.folder_disable; // folder Disable
				playback_folder_ibtn.setBackgroundResource(idimg);

				ptz_ibutton.setEnabled(false);
				snapshot_ibutton.setEnabled(false);
				ibtn.setEnabled(false);
				playback_folder_ibtn.setEnabled(false);
			}
		}
	}

	/**
	 * initButtonCallbackFunc(): initial button callback;
	 */
	private void initButtonCallbackFunc() {
		// Runs on the thread started by enableOpenglUiThread. In MyView, when the server is not
		// logged in through MyView, the main buttons are only disabled and get no listeners.
		ImageButton ptz_ibutton = (ImageButton) findViewById(R.id.tab_button_ptz);
		ImageButton snapshot_ibutton = (ImageButton) findViewById(R.id.tab_button_snapshot);
		ImageButton ibtn = (ImageButton) findViewById(R.id.btn_profile);
		ImageButton playback_folder_ibtn = (ImageButton) findViewById(R.id.playback_button_folder);
		ImageButton audio_ibtn = (ImageButton) findViewById(R.id.tab_button_audio);
		ImageButton talk_ibtn = (ImageButton) findViewById(R.id.tab_button_talk);

		if (!server.getServerLoginMyView() && Toolkit.loginFromMyView) {
			ptz_ibutton.setEnabled(false);
			snapshot_ibutton.setEnabled(false);
			ibtn.setEnabled(false);
			playback_folder_ibtn.setEnabled(false);
		} else {
			playback_folder_ibtn
					.setOnClickListener(new View.OnClickListener() {
						// Enters playback. FLAG_ACTIVITY_NO_HISTORY keeps the playback menu off
						// the back stack.
						public void onClick(View v) {
							// enter the playback menu
							Toolkit.isInPlaybackSetting = true;

							Bundle bundle = new Bundle();
							bundle.putInt("ServerIndex", serverIndex);
							bundle.putInt("CameraIndex", cameraIndex);
							bundle.putInt("MyViewSeverIndex", myViewSeverIndex);
							Intent intent = new Intent(
									CameraDPTZActivity.this,
									PlaybackMenuActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.putExtras(bundle);
							startActivityForResult(intent, 1);
						}
					});

			ptz_ibutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					Intent intent = new Intent(CameraDPTZActivity.this,
							CameraPTZActivity.class);
					// The PTZ screen receives the preview's current zoom and offset along with the
					// indexes, so it can continue from the same view.
					bundle.putFloat("Scale", preview.getScale());
					bundle.putFloat("TranslateX", preview.getTranslateX());
					bundle.putFloat("TranslateY", preview.getTranslateY());
					bundle.putInt("ServerIndex", serverIndex);
					bundle.putInt("CameraIndex", cameraIndex);
					bundle.putInt("MyViewSeverIndex", myViewSeverIndex);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_PTZ);
				}
			});

			audio_ibtn.setOnClickListener(new View.OnClickListener() {
				// Only toggles when the camera supports audio and no worker is running. It sets
				// the camera's audio flag and starts a worker; audioStatus flips only when the
				// worker's server call returns 0. In the DISABLE state neither branch runs.
				public void onClick(View v) {
					ImageButton audio_ibtn = (ImageButton) findViewById(R.id.tab_button_audio);
					leaveSetAudioState = false;
					if (cameraAudioSupport && !setAudioInProgress) {
						if (audioStatus == AUDIO_OFF) {
							audio_ibtn
									.setBackgroundResource(R.drawable.audio_on_button); // set current picture

							streamingHandle.setCameraAudioEnable(true);
							setAudioThread(500);
						} else if (audioStatus == AUDIO_ON) {
							audio_ibtn
									.setBackgroundResource(R.drawable.audio_off_button); // set current picture

							streamingHandle.setCameraAudioEnable(false);
							setAudioThread(500);
						}
					}
				}
			});

			talk_ibtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (!Toolkit.talkEnable) {
						ImageButton talk_ibutton = (ImageButton) findViewById(R.id.tab_button_talk);
						talk_ibutton
								.setBackgroundResource(R.drawable.talk_on_button);

						// EnableTalk fills the format with the sample rate, bits per sample,
						// channel count and samples per request that the camera expects.
						NpTalkAudioFormat format = new NpTalkAudioFormat();
						if(Toolkit.loginFromMyView){
							app.serverManagerList.get(server.getLoginSequenceIndex()).EnableTalk(streamingHandle.getCameraNpID(), format);
						}else{
							app.serverManager.EnableTalk(
									streamingHandle.getCameraNpID(), format);
						}

						// The defaults are 8-bit mono, and 16 bits per sample switches to 16-bit
						// PCM with 2 bytes per sample. Channel counts 1, 2 and 4 set their own
						// masks; any other count keeps channel = 1 with a combined mask.
						int channelConfig = AudioFormat.CHANNEL_IN_MONO;
						int bytePerSample = 1;
						int audioFormat = AudioFormat.ENCODING_PCM_8BIT;
						if (format.m_bitsPerSample == 16) {
							audioFormat = AudioFormat.ENCODING_PCM_16BIT;
							bytePerSample = 2;
						}

						int channel = 1;
						if (format.m_channels == 1) {
							channelConfig = AudioFormat.CHANNEL_IN_MONO;
							channel = 1;
						} else if (format.m_channels == 2) {
							channelConfig = AudioFormat.CHANNEL_IN_STEREO;
							channel = 2;
						} else if (format.m_channels == 4) {
							channelConfig = AudioFormat.CHANNEL_IN_STEREO
									| 0x00000040 | 0x00000080;
							channel = 4;
						} else {
							channelConfig = AudioFormat.CHANNEL_IN_STEREO
									| AudioFormat.CHANNEL_IN_MONO | 0x00000400;
						}

						// The recorder buffer is the larger of the device minimum and one camera
						// packet. For example, a minimum of 1280 bytes against 320 samples × 1
						// channel × 2 bytes = 640 gives 1280.
						deviceMinBufferSize = AudioRecord.getMinBufferSize(
								format.m_sampleRate, channelConfig,
								audioFormat);
						cameraRecBufSize = format.m_sampleRequest * channel
								* bytePerSample;

						// The previous talk session's recorder is released before a new one.
						if (recorder != null)
							recorder.release();
						// If the constructor throws, recorder still points at the released
						// instance. Its state is no longer STATE_INITIALIZED, so the check below
						// treats it as a failure.
						try {
							recorder = new AudioRecord(
									MediaRecorder.AudioSource.MIC,
									format.m_sampleRate,
									channelConfig,
									audioFormat,
									deviceMinBufferSize > cameraRecBufSize ? deviceMinBufferSize
											: cameraRecBufSize);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (recorder == null
								|| recorder.getState() != AudioRecord.STATE_INITIALIZED) {
							// The failure message names the sample rate only when the rate is
							// missing from talkSupportSampleRate.
							boolean isSupport = false;
							for (int hertz : talkSupportSampleRate) {
								if (hertz == format.m_sampleRate)
									isSupport = true;
							}
							
							if (isSupport == false) {
								showTalkFailDialog(format.m_sampleRate);
							} else {
								showTalkFailDialog(0);
							}
							
							talk_ibutton
									.setBackgroundResource(R.drawable.talk_off_button);
							return;
						}

						// Both flags must be true for recordPlayThread's loop to keep sending.
						isRecording = true;
						Toolkit.talkEnable = true;
						new recordPlayThread().start();
					} else {
						// interrupt the talk thread
						ImageButton talk_ibutton = (ImageButton) findViewById(R.id.tab_button_talk);
						talk_ibutton
								.setBackgroundResource(R.drawable.talk_off_button);
						// Clearing talkEnable ends recordPlayThread's loop at its next check. The
						// recorder and the server talk session are also stopped here.
						Toolkit.talkEnable = false;
						recorder.stop();
						app.serverManager.DisableTalk();
					}
				}
			});

			// Requests a 640×480 snapshot into a buffer of 640 × 480 × 4 = 1,228,800 bytes. The
			// image reaches SnapshotActivity through Toolkit.setMJPEGHDImage, not the bundle.
			snapshot_ibutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle bundle = new Bundle();
					Intent intent = new Intent(CameraDPTZActivity.this,
							SnapshotActivity.class);
					byte[] imgdate = new byte[640 * 480 * 4];
					int width = 640;
					int height = 480;
					// CRYSTAL cameras are addressed by NpIDExt and other MyView cameras by NpID;
					// all remaining cases are addressed by camera index.
					if (Toolkit.loginFromMyView || server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
						if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
							server.snapshotScaleImage(
									streamingHandle.getCameraNpIDExt(),
									imgdate, width, height);
						} else {
							server.snapshotScaleImage(
									streamingHandle.getCameraNpID(), imgdate,
									width, height);
						}
					} else {
						server.snapshotScaleImage(cameraIndex, imgdate, width,
								height);
					}

					bundle.putInt("width", width);
					bundle.putInt("height", height);
					Toolkit.setMJPEGHDImage(imgdate);
					bundle.putFloat("Scale", preview.getScale());
					bundle.putFloat("TranslateX", preview.getTranslateX());
					bundle.putFloat("TranslateY", preview.getTranslateY());
					bundle.putInt("ServerIndex", serverIndex);
					bundle.putInt("CameraIndex", cameraIndex);
					bundle.putInt("MyViewSeverIndex", myViewSeverIndex);
					intent.putExtras(bundle);
					// The live camera is marked Disconnecting before the snapshot screen opens.
					streamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);
					startActivityForResult(intent, REQUEST_SNAPSHOT);
				}
			});

			// Click for change camera profile
			ibtn.setOnClickListener(new View.OnClickListener() {
				// Flips between HD and low profile. For HD, a DMS server picks ORIGINAL when the
				// camera offers an original profile and NORMAL otherwise; other servers always
				// pick ORIGINAL. For low, servers other than DMS also turn camera audio off.
				public void onClick(View v) {
					int idimg_current = R.drawable.profile_low;
					ImageButton ibtn = (ImageButton) findViewById(R.id.btn_profile);
					ImageButton audio_ibtn = (ImageButton) findViewById(R.id.tab_button_audio);
					Toolkit.isHDView = !Toolkit.isHDView;
					if (Toolkit.isHDView)
						idimg_current = R.drawable.profile_original; // ORIGINAL PROFILE
					else
						idimg_current = R.drawable.profile_low; // LOW PROFILE

					if (Toolkit.loginFromMyView) {
						if (Toolkit.isHDView) { // need to change from low to
												// normal
							if (server.getServerType() == RemoteServer.DMS_SERVER) {
								if (server.getOriginalProfileById(streamingHandle
										.getCameraNpID()))
									streamingHandle
											.setCameraStreamProfile(NpStreamProfile.ORIGINAL);
								else
									streamingHandle
											.setCameraStreamProfile(NpStreamProfile.NORMAL);
							} else
								streamingHandle
										.setCameraStreamProfile(NpStreamProfile.ORIGINAL);
						} else { // low
							streamingHandle
									.setCameraStreamProfile(NpStreamProfile.LOW);
							if (server.getServerType() != RemoteServer.DMS_SERVER)
								streamingHandle.setCameraAudioEnable(false);
						}
					} else {
						if (Toolkit.isHDView) { // need to change from low to
												// normal

							if (server.getServerType() == RemoteServer.DMS_SERVER) {
								if (server.getOriginalProfile(Toolkit.cameraIndex))
									streamingHandle
											.setCameraStreamProfile(NpStreamProfile.ORIGINAL);
								else
									streamingHandle
											.setCameraStreamProfile(NpStreamProfile.NORMAL);
							} else
								streamingHandle
										.setCameraStreamProfile(NpStreamProfile.ORIGINAL);
						} else { // low
							streamingHandle
									.setCameraStreamProfile(NpStreamProfile.LOW);
							if (server.getServerType() != RemoteServer.DMS_SERVER)
								streamingHandle.setCameraAudioEnable(false);
						}
					}

					// Blocks the calling thread for 1000 ms before the button and UI are updated.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					ibtn.setBackgroundResource(idimg_current);
					Toolkit.changeProfile = true;
					updateUI();

					// If audio is already enabled, need to change to HD/LD
					// profile with audio setting.
					if (streamingHandle.getCameraAudioEnable()) {
						audioStatus = AUDIO_OFF;
						setAudioThread(500);
					}

					// For servers other than DMS, audio follows the profile: HD enables the audio
					// button in the OFF state, and low disables it.
					if (server.getServerType() != RemoteServer.DMS_SERVER) {
						if (Toolkit.isHDView == true) {
							audio_ibtn
									.setBackgroundResource(R.drawable.audio_off_button); // set current picture
							audioStatus = AUDIO_OFF;
							audio_ibtn.setEnabled(true);
						} else {
							audioStatus = AUDIO_DISABLE;
							audio_ibtn.setEnabled(false);
							audio_ibtn
									.setBackgroundResource(R.drawable.audio_disable_disable);
						}
					}
				}
			});
		}
	}

	/**
	 * Only DMS, KTC NUUO NVR and main console NAS servers refresh audio and PTZ info. In MyView
	 * this also requires the server to be logged in through MyView, and the manager is chosen by
	 * the server's login sequence index.
	 */
	private void updateDeviceInfo() {
		if ((server.getServerType() == RemoteServer.DMS_SERVER)
				|| (server.getServerType() == RemoteServer.KTC_NUUO_NVR)
				|| (server.getServerType() == RemoteServer.MAINCONSOLE_NAS_SERVER)) {
			if (Toolkit.loginFromMyView) {
				if (server.getServerLoginMyView()) {
					app.serverManagerList.get(server.getLoginSequenceIndex())
							.UpdateAudioInfo(streamingHandle.getCameraNpID());
					app.serverManagerList.get(server.getLoginSequenceIndex())
							.UpdateDevicePTZInfo(streamingHandle.getCameraNpID());
					server.updatePTZAudioInfo(app);
				}
			} else {
				app.serverManager.UpdateAudioInfo(streamingHandle
						.getCameraNpID());
				app.serverManager.UpdateDevicePTZInfo(streamingHandle
						.getCameraNpID());
				server.updatePTZAudioInfo(app);
			}
		}
	}

	/**
	 * Does nothing at index 0. Otherwise it stops audio, talk and IO polling, detaches the preview
	 * from the old camera, moves to the previous index and attaches the new camera.
	 */
	private void previous_camera() {
		if (cameraIndex != 0) {
			if (streamingHandle != null) {
				streamingHandle.setCameraAudioEnable(false);
				isRecording = false;
				Toolkit.talkEnable = false;
				querryIOFlag = false;

				streamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);
				// Listeners are removed with the same index and preview they were added with, and
				// in MyView by the id type that matches the server.
				if (Toolkit.loginFromMyView) {				
					if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
						server.removeMyViewPacketListener(cameraIndex, preview,
								streamingHandle.getCameraNpIDExt());
						server.removeMyViewCameraListener(cameraIndex, preview,
								streamingHandle.getCameraNpIDExt());
					} else {
						server.removeMyViewPacketListener(cameraIndex, preview,
								streamingHandle.getCameraNpID());
						server.removeMyViewCameraListener(cameraIndex, preview,
								streamingHandle.getCameraNpID());
					}
				} else {
					server.removePacketListener(cameraIndex, preview);
					server.removeCameraListener(cameraIndex, preview);
				}

				// Clears the GL translation and frame so the old camera's image does not stay on
				// screen.
				mGLFRenderer.setTranslation(0f, 0f, null);
				mGLFRenderer.update(null, null, null);
				PacketEvent packetEvent = new PacketEvent(null, 0, getResources().getString(R.string.msg_connecting));
				preview.PacketReceive(streamingHandle, packetEvent);
				streamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);

				// Each newly selected camera starts on the low profile.
				Toolkit.isHDView = false; // initial camera profile to low
				cameraIndex--;
				Toolkit.cameraIndex = cameraIndex;

				packetEvent = new PacketEvent(null, 0, getResources().getString(R.string.msg_connecting));
				preview.PacketReceive(streamingHandle, packetEvent);

				// In MyView the new camera may belong to another server, so server is replaced as
				// well.
				if (Toolkit.loginFromMyView) {
					Toolkit.getMyViewServerAndCamera(app, myViewSeverIndex,
							cameraIndex);
					server = Toolkit.server;
					streamingHandle = Toolkit.streamingHandle;
				} else {
					streamingHandle = server.getCameraInfo(cameraIndex);
				}

				// With no handle for the new index, the layout is not rebuilt and no listeners are
				// added; only the menu and buttons refresh.
				if (streamingHandle != null) {
					if ((server.getServerType() == RemoteServer.DMS_SERVER)
							|| (server.getServerType() == RemoteServer.KTC_NUUO_NVR)
							|| (server.getServerType() == RemoteServer.MAINCONSOLE_NAS_SERVER)) {
						if (Toolkit.loginFromMyView) {
							if (server.getServerLoginMyView()) {
								app.serverManagerList.get(
										server.getLoginSequenceIndex())
										.UpdateAudioInfo(
												streamingHandle.getCameraNpID());
								app.serverManagerList.get(
										server.getLoginSequenceIndex())
										.UpdateDevicePTZInfo(
												streamingHandle.getCameraNpID());
								server.updatePTZAudioInfo(app);
							}
						} else {
							app.serverManager.UpdateAudioInfo(streamingHandle.getCameraNpID());
							app.serverManager.UpdateDevicePTZInfo(streamingHandle.getCameraNpID());
							server.updatePTZAudioInfo(app);
						}
					}

					// The layout is rebuilt before listeners are added, so the new listeners point
					// at the freshly created preview.
					initActivityLayout();
					enableOpenglUiThread();
					
					setConnectingProfileType(streamingHandle);
					streamingHandle.setCameraStatus(CameraStreamingHandle.CameraConnecting);
					cameraAudioSetting();
					cameraTalkSetting();
					
					TextView textView1 = (TextView) findViewById(R.id.dptz_camera_name);
					textView1.setText(streamingHandle.getName());
					
					TextView cameracount_textview = (TextView) findViewById(R.id.cameracount_textview);
					if (Toolkit.loginFromMyView) {
						if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
							server.addMyViewPacketListener(cameraIndex,
									preview, streamingHandle.getCameraNpIDExt());
							server.addMyViewCameraListener(cameraIndex,
									preview, streamingHandle.getCameraNpIDExt());
						} else {
							server.addMyViewPacketListener(cameraIndex,
									preview, streamingHandle.getCameraNpID());
							server.addMyViewCameraListener(cameraIndex,
									preview, streamingHandle.getCameraNpID());
						}
						cameracount_textview.setText((cameraIndex+1) + " / " + Toolkit.myViewLoginCameraCount);
					} else {
						server.addPacketListener(cameraIndex, preview);
						server.addCameraListener(cameraIndex, preview);
						cameracount_textview.setText((cameraIndex+1) + " / " + server.cameraSize());
					}
				}

				invalidateOptionsMenu();
				Toolkit.audioCheck = false;
				updateUI();
			}
		}
	}

	private void next_camera() {
		// Stops audio, talk and IO polling first, then switches to the next index with the same
		// steps as previous_camera.
		if (streamingHandle != null) {
			// interrupt previous camera audio
			streamingHandle.setCameraAudioEnable(false);
			isRecording = false;
			Toolkit.talkEnable = false;
			querryIOFlag = false;
			boolean goingCameraExist = true;

			if (Toolkit.loginFromMyView) {
				// At the last camera (MyView list size, or server.cameraSize(), minus 1) only
				// audio, talk and IO polling stop; the camera stays connected. No switch happens.
				if (cameraIndex == app.myViewServerInfoList.get(myViewSeverIndex)
						.getCameraList().size() - 1) {
					goingCameraExist = false;
				}
			} else {
				if (cameraIndex == server.cameraSize() - 1) {
					goingCameraExist = false;
				}
			}

			// Detaching uses the old camera's index and preview before both are replaced below.
			if (goingCameraExist) {
				if (Toolkit.loginFromMyView) {				
					if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
						server.removeMyViewPacketListener(cameraIndex, preview,
								streamingHandle.getCameraNpIDExt());
						server.removeMyViewCameraListener(cameraIndex, preview,
								streamingHandle.getCameraNpIDExt());
					} else {
						server.removeMyViewPacketListener(cameraIndex, preview,
								streamingHandle.getCameraNpID());
						server.removeMyViewCameraListener(cameraIndex, preview,
								streamingHandle.getCameraNpID());
					}
				} else {
					server.removePacketListener(cameraIndex, preview);
					server.removeCameraListener(cameraIndex, preview);
				}
				
				PacketEvent packetEvent = new PacketEvent(null, 0, getResources().getString(R.string.msg_connecting));
				preview.PacketReceive(streamingHandle, packetEvent);
				streamingHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnecting);
				invalidateOptionsMenu();
				mGLFRenderer.setTranslation(0f, 0f, null);
				mGLFRenderer.update(null, null, null);
				Toolkit.isHDView = false; // initial camera profile to low
				// The index moves forward and is mirrored into Toolkit.cameraIndex, which onCreate
				// reads.
				cameraIndex++;
				Toolkit.cameraIndex = cameraIndex;

				packetEvent = new PacketEvent(null, 0, getResources().getString(R.string.msg_connecting));
				preview.PacketReceive(streamingHandle, packetEvent);

				if (Toolkit.loginFromMyView) {
					Toolkit.getMyViewServerAndCamera(app, myViewSeverIndex,
							cameraIndex);
					server = Toolkit.server;
					streamingHandle = Toolkit.streamingHandle;
				} else {
					streamingHandle = server.getCameraInfo(cameraIndex);
				}
				if (streamingHandle != null) {
					if ((server.getServerType() == RemoteServer.DMS_SERVER)
							|| (server.getServerType() == RemoteServer.KTC_NUUO_NVR)
							|| (server.getServerType() == RemoteServer.MAINCONSOLE_NAS_SERVER)) {
						if (Toolkit.loginFromMyView) {
							if (server.getServerLoginMyView()) {
								app.serverManagerList.get(
										server.getLoginSequenceIndex())
										.UpdateAudioInfo(
												streamingHandle.getCameraNpID());
								app.serverManagerList.get(
										server.getLoginSequenceIndex())
										.UpdateDevicePTZInfo(
												streamingHandle.getCameraNpID());
								server.updatePTZAudioInfo(app);
							}
						} else {
							app.serverManager.UpdateAudioInfo(streamingHandle.getCameraNpID());
							app.serverManager.UpdateDevicePTZInfo(streamingHandle.getCameraNpID());
							server.updatePTZAudioInfo(app);
						}
					}

					initActivityLayout();
					enableOpenglUiThread();
					setConnectingProfileType(streamingHandle);
					streamingHandle.setCameraStatus(CameraStreamingHandle.CameraConnecting);
					cameraAudioSetting();
					cameraTalkSetting();
					
					TextView cameracount_textview = (TextView) findViewById(R.id.cameracount_textview);
					TextView textView1 = (TextView) findViewById(R.id.dptz_camera_name);
					textView1.setText(streamingHandle.getName());
					
					if (Toolkit.loginFromMyView) {
						if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
							server.addMyViewPacketListener(cameraIndex,
									preview, streamingHandle.getCameraNpIDExt());
							server.addMyViewCameraListener(cameraIndex,
									preview, streamingHandle.getCameraNpIDExt());
						} else {
							server.addMyViewPacketListener(cameraIndex,
									preview, streamingHandle.getCameraNpID());
							server.addMyViewCameraListener(cameraIndex,
									preview, streamingHandle.getCameraNpID());
						}
						cameracount_textview.setText((cameraIndex+1) + " / " + Toolkit.myViewLoginCameraCount);
					} else {
						server.addPacketListener(cameraIndex, preview);
						server.addCameraListener(cameraIndex, preview);
						cameracount_textview.setText((cameraIndex+1) + " / " + server.cameraSize());
					}
				}

				invalidateOptionsMenu();
				updateUI();

				Toolkit.audioCheck = false;
			}
		}
	}

	/*#####################################
	######    Camera audio setting        ######
	#######################################*/
	private void cameraAudioSetting() {
		// Ends any audio worker, then sets the audio button. A DMS camera with audio gets OFF and
		// enabled; a DMS camera without audio gets disabled and cameraAudioSupport false. Servers
		// other than DMS are treated as supporting audio but need the HD profile: OFF on HD,
		// DISABLE on low.
		ImageButton audio_ibtn = (ImageButton) findViewById(R.id.tab_button_audio);
		leaveSetAudioState = true;		
		boolean supportAudio = false;
		// Only DMS servers are asked. In MyView the camera is looked up by NpID, otherwise by
		// index.
		if ((Toolkit.loginFromMyView)	&& (server.getServerType() == RemoteServer.DMS_SERVER)) {
			supportAudio = server.getCamSupporAudioById(streamingHandle
					.getCameraNpID());
		} else if ((server.getServerType() == RemoteServer.DMS_SERVER)) {
			supportAudio = server.getCamSupporAudio(cameraIndex);
		}

		if (((supportAudio == true) && (server.getServerType() == RemoteServer.DMS_SERVER))
				|| (server.getServerType() != RemoteServer.DMS_SERVER)) {
			cameraAudioSupport = true;
			if ((server.getServerType() != RemoteServer.DMS_SERVER)
					&& (Toolkit.isHDView == false)) {
				audio_ibtn.setBackgroundResource(R.drawable.audio_disable_disable);
				// disable audio, need to click HD view for enable audio
				audioStatus = AUDIO_DISABLE;
				audio_ibtn.setEnabled(false);
			} else {
				audio_ibtn.setBackgroundResource(R.drawable.audio_off_button); // set current picture
				audioStatus = AUDIO_OFF;
				audio_ibtn.setEnabled(true);
			}
		} else {
			// audio is not supported by this camera
			audio_ibtn.setBackgroundResource(R.drawable.audio_disable_disable);
			audioStatus = AUDIO_DISABLE;
			cameraAudioSupport = false;
			audio_ibtn.setEnabled(false);
		}
	}

	/**
	 * Only DMS, main console NAS and KTC NUUO NVR servers are asked for capabilities. The talk
	 * button is enabled when the TALK capability is reported; every other server type gets a
	 * disabled button. recordPlayThread also calls this when a talk session ends, to reset the
	 * icon.
	 */
	private void cameraTalkSetting() {
		NpDeviceCapability capbility;
		boolean supportTalk;
		ImageButton talk_ibutton = (ImageButton) findViewById(R.id.tab_button_talk);

		if ((server.getServerType() == RemoteServer.DMS_SERVER)
				|| (server.getServerType() == RemoteServer.MAINCONSOLE_NAS_SERVER)
				|| (server.getServerType() == RemoteServer.KTC_NUUO_NVR)) {
			capbility = new NpDeviceCapability();
			if (Toolkit.loginFromMyView) {
				app.serverManagerList.get(server.getLoginSequenceIndex())
						.GetDeviceCapability(streamingHandle.getCameraNpID(),
								capbility);
			} else {
				app.serverManager.GetDeviceCapability(
						streamingHandle.getCameraNpID(), capbility);
			}

			supportTalk = capbility.IsSupported(NpDeviceCapability.TALK);
			if (supportTalk) {
				talk_ibutton.setBackgroundResource(R.drawable.talk_off_button);
				talk_ibutton.setEnabled(true);
			} else {
				talk_ibutton
						.setBackgroundResource(R.drawable.talk_disable_button);
				talk_ibutton.setEnabled(false);
			}
		} else {
			talk_ibutton.setBackgroundResource(R.drawable.talk_disable_button);
			talk_ibutton.setEnabled(false);
		}
	}

	/*#####################################
	######    Set camera Profile Type(HD/LD)
	#######################################*/
	private void setConnectingProfileType(CameraStreamingHandle streamingHandle) {
		// Queries with copies of the camera's ids. A camera without the minimum profile is forced
		// to HD and ORIGINAL, with the profile button disabled. Otherwise the profile follows
		// Toolkit.isHDView, with the same DMS original-or-normal choice as the profile button.
		boolean supprtMinProfile = false;
		if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
			NpIDExtSerializable npExtID = new NpIDExtSerializable();
			npExtID.localID = streamingHandle.getCameraNpIDExt().localID;
			npExtID.centralID = streamingHandle.getCameraNpIDExt().centralID;
			supprtMinProfile = server.getCamSupportProfileByIdExt(npExtID);
		} else {
			NpID npID = new NpID();
			npID.localID = streamingHandle.getCameraNpID().localID;
			npID.centralID = streamingHandle.getCameraNpID().centralID;
			supprtMinProfile = server.getCamSupportProfileById(npID);
		}

		if (!supprtMinProfile) {
			Toolkit.isHDView = true;
			ImageButton ibtn = (ImageButton) findViewById(R.id.btn_profile);
			ibtn.setBackgroundResource(R.drawable.profile_original_disable); // original profile
			ibtn.setEnabled(false);
			streamingHandle.setCameraStreamProfile(NpStreamProfile.ORIGINAL);
		} else {
			if (Toolkit.isHDView) {
				if (server.getServerType() == RemoteServer.DMS_SERVER){
					if (Toolkit.loginFromMyView){
						if (server.getOriginalProfileById(streamingHandle.getCameraNpID()))
							streamingHandle.setCameraStreamProfile(NpStreamProfile.ORIGINAL);
						else
							streamingHandle.setCameraStreamProfile(NpStreamProfile.NORMAL);
					}else{
						if (server.getOriginalProfile(Toolkit.cameraIndex))
							streamingHandle.setCameraStreamProfile(NpStreamProfile.ORIGINAL);
						else
							streamingHandle.setCameraStreamProfile(NpStreamProfile.NORMAL);
					}
				} else
					streamingHandle.setCameraStreamProfile(NpStreamProfile.ORIGINAL);
			} else {
				streamingHandle.setCameraStreamProfile(NpStreamProfile.LOW);
			}

			ImageButton ibtn = (ImageButton) findViewById(R.id.btn_profile);
			int btnResId = Toolkit.isHDView ? R.drawable.profile_original : R.drawable.profile_low;
			ibtn.setBackgroundResource(btnResId);
			ibtn.setEnabled(true);
		}
	}

	/*#####################################
	######    Setting protocol thread     ######
	#######################################*/
	private void setAudioThread(final int time) {
		// Retries an audio change until a call returns 0 or leaveSetAudioState becomes true. Each
		// pass sleeps time ms, or 200 when time is 0, and calls only while the camera is
		// Connected. For example, with 500 and a camera that connects at 1200 ms, the first call
		// happens at about 1500 ms.
		Thread setAudioThread = new Thread(new Runnable() {
			public void run() {
				setAudioInProgress = true;
				int result = -1;
				while (result != 0 && leaveSetAudioState == false) {
					if (time != 0) {
						try {
							Thread.sleep(time);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						if (result != 0) {
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					if(streamingHandle.getCameraStatus() == CameraStreamingHandle.CameraConnected){
						// The call depends on audioStatus, which changes only on success. In the
						// DISABLE state neither call is made, so the loop runs until
						// leaveSetAudioState is set.
						if (audioStatus == AUDIO_OFF) {
							if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
								result = server.getLiveViewPlayer().SetAudioOn(streamingHandle.getCameraNpIDExt());
							} else {
								result = server.getLiveViewPlayer().SetAudioOn(streamingHandle.getCameraNpID());
							}
							if (result == 0) {
								audioStatus = AUDIO_ON;
							}
						} else if (audioStatus == AUDIO_ON) {
							result = server.getLiveViewPlayer().SetAudioOff();
							if (result == 0) {
								audioStatus = AUDIO_OFF;
							}
						}
					}
				}
				// Keeps setAudioInProgress true for another 100 ms after the loop ends.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				setAudioInProgress = false;
			}
		});
		setAudioThread.start();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_DI: {
			dialog.setContentView(R.layout.didialog);
			dialog.setTitle(R.string.msg_di_title);
			ViewGroup root = (ViewGroup) dialog
					.findViewById(R.id.diLinearLayout01);
			AddButton(dialog, root, getResources().getString(R.string.msg_to_do), DIALOG_DO);
			AddButton(dialog, root, getResources().getString(R.string.msg_cancel), 3);
			Vector diObjectID = new Vector();

			if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
				diObjectID = server.getCameraIOInputDevice(streamingHandle
						.getCameraNpIDExt());
			} else {
				diObjectID = server.getCameraIOInputDevice(streamingHandle
						.getCameraNpID());
			}

			for (int i = 0; i < diObjectID.size(); i++) {
				if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
					AddDiView(dialog, null, (NpSubDeviceExt) diObjectID.get(i), i);
				} else {
					AddDiView(dialog, (NpSubDevice) diObjectID.get(i), null, i);
				}
			}

			// Only one poller is started while querryIOFlag stays true, even when the dialogs are
			// swapped back and forth.
			if (querryIOFlag == false) {
				querryIOFlag = true;
				UpdateIO();
			}

            break;
		}
		case DIALOG_DO: {
			dialog.setContentView(R.layout.dodialog);
			dialog.setTitle(R.string.msg_do_title);
			ViewGroup root = (ViewGroup) dialog
					.findViewById(R.id.doLinearLayout01);
			AddButton(dialog, root, getResources().getString(R.string.msg_to_di), DIALOG_DI);
			AddButton(dialog, root, getResources().getString(R.string.msg_cancel), 3);
			Vector doObjectID = new Vector();

			if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
				doObjectID = server.getCameraIOOutputDevice(streamingHandle
						.getCameraNpIDExt());
			} else {
				doObjectID = server.getCameraIOOutputDevice(streamingHandle
						.getCameraNpID());
			}

			for (int i = 0; i < doObjectID.size(); i++) {
				if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
					AddDoView(dialog, null, (NpSubDeviceExt) doObjectID.get(i), i);
				} else {
					AddDoView(dialog, (NpSubDevice) doObjectID.get(i), null, i);
				}
			}

			if (querryIOFlag == false) {
				querryIOFlag = true;
				UpdateIO();
			}

			break;
		}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DI: {
			dialog = new Dialog(this);
			break;
		}
		case DIALOG_DO: {
			dialog = new Dialog(this);
			break;
		}
		}
		return dialog;
	}

	/**
     * Thread for update IO button status: switch ON/OFF GUI & set button state to IO button map
     */
    private Thread querryIOthread;
    /**
     * Takes the device lists once, then every 3000 ms reads each row's status and updates only
     * rows whose state changed. It checks querryIOFlag before each device, so clearing the flag
     * stops it partway through a pass.
     */
    public void UpdateIO(){
        // create a thread to query IO Status
            querryIOthread = new Thread(new Runnable() {
            @Override
            public void run() {
                NpSubDevice tempDev = null;
                NpSubDeviceExt tempDevExt = null;

                Vector tempInputList;
                Vector tempOutputList;
                
                if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) 
                {	
                	tempInputList = server.getCameraIOInputDevice(streamingHandle.getCameraNpIDExt());
                	tempOutputList = server.getCameraIOOutputDevice(streamingHandle.getCameraNpIDExt());
                } 
                else 
                {
                	tempInputList = server.getCameraIOInputDevice(streamingHandle.getCameraNpID());
                	tempOutputList = server.getCameraIOOutputDevice(streamingHandle.getCameraNpID());
                }

                while (querryIOFlag) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    for (int i = 0; i < tempInputList.size(); i++) {

                        if (!querryIOFlag) {
                            return;
                        }
                        if (server.getServerType() == RemoteServer.CRYSTAL_SERVER)
                        	tempDevExt = (NpSubDeviceExt) tempInputList.get(i);
                        else
                        	tempDev = (NpSubDevice) tempInputList.get(i);
                        // Rows whose button has not been built, for example outputs while only the
                        // DI dialog has been shown, are skipped.
                        ImageButton DiButton = (ImageButton) inputButtonByRow.get(i);

                        if (DiButton == null) {
                            continue;
                        }
                        
                        if (server.getServerType() == RemoteServer.CRYSTAL_SERVER)
                        {	
                        	if(Toolkit.loginFromMyView){
                				app.serverManagerList.get(server.getLoginSequenceIndex()).GetDIOStatus(tempDevExt.id, ioStatus);
                			}else{
                				app.serverManager.GetDIOStatus(tempDevExt.id, ioStatus);
                			}
                		} else {
                			if(Toolkit.loginFromMyView){
                				app.serverManagerList.get(server.getLoginSequenceIndex()).GetDIOStatus(tempDev.id, ioStatus);
                			}else{
                				app.serverManager.GetDIOStatus(tempDev.id, ioStatus);
                			}
                		}
                        // addInputInfoToMap stores the status together with the button, so a row
                        // that has a button also has a status here.
                        boolean DiStatus = (Boolean) inputStatusByRow.get(i);

                        if (DiStatus != ioStatus.m_is_on) {
                            UpdateInputInfoToMap(i, ioStatus.m_is_on);
                            setIoButtonResource(ioStatus.m_is_on, DiButton);
                        }
                    }

                    for (int i = 0; i < tempOutputList.size(); i++) {

                        if (!querryIOFlag) {
                            return;
                        }
                        if (server.getServerType() == RemoteServer.CRYSTAL_SERVER)
                        	tempDevExt = (NpSubDeviceExt) tempOutputList.get(i);
                        else
                        	tempDev = (NpSubDevice) tempOutputList.get(i);

                        ImageButton DoButton = (ImageButton) outputButtonByRow.get(i);
                        if (DoButton == null) {
                            continue;
                        }
                        boolean DoStatus = (Boolean) outputStatusByRow.get(i);
                        int nStatus;
                        if (server.getServerType() == RemoteServer.CRYSTAL_SERVER)
                        {	
                        	if(Toolkit.loginFromMyView){
                				nStatus = app.serverManagerList.get(server.getLoginSequenceIndex()).GetDIOStatus(tempDevExt.id, ioStatus);
                			}else{
                				nStatus = app.serverManager.GetDIOStatus(tempDevExt.id, ioStatus);
                			}
                		} else {
                			if(Toolkit.loginFromMyView){
                				nStatus = app.serverManagerList.get(server.getLoginSequenceIndex()).GetDIOStatus(tempDev.id, ioStatus);
                			}else{
                				nStatus = app.serverManager.GetDIOStatus(tempDev.id, ioStatus);
                			}
                		}

                        // Output rows change only when GetDIOStatus returns 0. The input loop
                        // above uses the status without checking the call's result.
                        if (nStatus == 0) {
                            if (DoStatus != ioStatus.m_is_on) {
                                UpdateOutputInfoToMap(i, ioStatus.m_is_on);
                                setIoButtonResource(ioStatus.m_is_on, DoButton);
                            }
                        }
                    }
                }
            }
        });
        querryIOthread.start();
    }
	
	
	/**
	 * Inflating with root attaches the row to root and returns root, so the new row is read back
	 * as its last child. The name is ellipsized on one line, and the current state is read
	 * synchronously before the icon and map entries are set.
	 */
	private void AddDiView(Dialog dialog, NpSubDevice tempDevice,NpSubDeviceExt tempDeviceExt, int index) {
		ViewGroup root = (ViewGroup) dialog.findViewById(R.id.diLinearLayout01);
		root.setMinimumHeight(25);
		LayoutInflater.from(this).inflate(R.layout.dilayout, root);

		View view1 = root.getChildAt(root.getChildCount() - 1);
		TextView diname = (TextView) view1.findViewById(R.id.diontextView1);
		ImageButton ImgBtnDiStatus = (ImageButton) view1.findViewById(R.id.dionimageView1);
		ImgBtnDiStatus.setBackgroundDrawable(null);
		int Screenwidth = dialog.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		diname.setWidth(Screenwidth - ioWidth);
		diname.setEllipsize(TextUtils.TruncateAt.END);
		diname.setSingleLine();
		if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
			diname.setText(tempDeviceExt.name);
			if(Toolkit.loginFromMyView){
				app.serverManagerList.get(server.getLoginSequenceIndex()).GetDIOStatus(tempDeviceExt.id, ioStatus);
			}else{
				app.serverManager.GetDIOStatus(tempDeviceExt.id, ioStatus);
			}
		} else {
        	diname.setText(tempDevice.name);
        	if(Toolkit.loginFromMyView){
        		app.serverManagerList.get(server.getLoginSequenceIndex()).GetDIOStatus(tempDevice.id, ioStatus);
        	}else{
        		app.serverManager.GetDIOStatus(tempDevice.id, ioStatus);
        	}
		}

        setImgBtnResources(ioStatus.m_is_on,ImgBtnDiStatus);       

		addLine(root);

		addInputInfoToMap(index, ImgBtnDiStatus, ioStatus.m_is_on);
	}
	
	/**
	 * Builds a DO row like AddDiView. Clicking the button reads the output's live state, shows the
	 * opposite icon at once, sends 0 to turn it off or 1 to turn it on, and stores the new state.
	 * Storing it means the poller changes the icon again only if the server later reports
	 * something different.
	 */
	private void AddDoView(Dialog dialog, NpSubDevice dgOutput,NpSubDeviceExt dgOutputExt, final int index) {
		final NpSubDevice dgOutputF = dgOutput;
		final NpSubDeviceExt dgOutputExtF = dgOutputExt;
		ViewGroup root = (ViewGroup) dialog.findViewById(R.id.doLinearLayout01);
		LayoutInflater.from(this).inflate(R.layout.dolayout, root);

		View view1 = root.getChildAt(root.getChildCount() - 1);
		TextView doname = (TextView) view1.findViewById(R.id.dotextView);
		final ImageButton ImgBtnDoStatus = (ImageButton) view1.findViewById(R.id.doImageButton);
		ImgBtnDoStatus.setBackgroundDrawable(null);
		int Screenwidth = dialog.getWindow().getWindowManager().getDefaultDisplay().getWidth();
		doname.setWidth(Screenwidth - ioWidth);
		doname.setEllipsize(TextUtils.TruncateAt.END);
		doname.setSingleLine();
		if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
			doname.setText(dgOutputExt.name);
			if(Toolkit.loginFromMyView){
				app.serverManagerList.get(server.getLoginSequenceIndex()).GetDIOStatus(dgOutputExt.id, ioStatus);
			}else{
				app.serverManager.GetDIOStatus(dgOutputExt.id, ioStatus);
			}
		} else {
			doname.setText(dgOutput.name);
			if(Toolkit.loginFromMyView){
				app.serverManagerList.get(server.getLoginSequenceIndex()).GetDIOStatus(dgOutput.id, ioStatus);
			}else{
				app.serverManager.GetDIOStatus(dgOutput.id, ioStatus);
			}
		}

		addLine(root);
		setImgBtnResources(ioStatus.m_is_on,ImgBtnDoStatus);

		addOutputInfoToMap(index, ImgBtnDoStatus, ioStatus.m_is_on);
		
		ImgBtnDoStatus.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				final boolean ioCheckResult;
				if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {             	
					// Nothing happens unless the server grants IO privilege for this output.
					ioCheckResult = server.getIOPrivilege(dgOutputExtF.id);
				} else {
					ioCheckResult = server.getIOPrivilege(dgOutputF.id);
				}
				if (ioCheckResult){
					server.isDoClicked = true;
					if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {             	
						if(Toolkit.loginFromMyView){
							app.serverManagerList.get(server.getLoginSequenceIndex()).GetDIOStatus(dgOutputExtF.id, ioStatus);
						}else{
							app.serverManager.GetDIOStatus(dgOutputExtF.id, ioStatus);
						}
					} else {
						if(Toolkit.loginFromMyView){
							app.serverManagerList.get(server.getLoginSequenceIndex()).GetDIOStatus(dgOutputF.id, ioStatus);
						}else{
							app.serverManager.GetDIOStatus(dgOutputF.id, ioStatus);
						}
					}
					setImgBtnResources(!ioStatus.m_is_on,ImgBtnDoStatus);
					
					if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {             	
						if (ioStatus.m_is_on) {
							if(Toolkit.loginFromMyView){
								app.serverManagerList.get(server.getLoginSequenceIndex()).ControlDigitalOutput(dgOutputExtF.id, 0);
							}else{
								app.serverManager.ControlDigitalOutput(dgOutputExtF.id, 0);
							}
							UpdateOutputInfoToMap(index, false);
						} else {
							if(Toolkit.loginFromMyView){
								app.serverManagerList.get(server.getLoginSequenceIndex()).ControlDigitalOutput(dgOutputExtF.id, 1);
							}else{
								app.serverManager.ControlDigitalOutput(dgOutputExtF.id, 1);
							}
							UpdateOutputInfoToMap(index, true);
						}
					} else {
						if (ioStatus.m_is_on) {
							if(Toolkit.loginFromMyView){
								app.serverManagerList.get(server.getLoginSequenceIndex()).ControlDigitalOutput(dgOutputF.id, 0);
							}else{
								app.serverManager.ControlDigitalOutput(dgOutputF.id, 0);
							}
							UpdateOutputInfoToMap(index, false);
						} else {
							if(Toolkit.loginFromMyView){
								app.serverManagerList.get(server.getLoginSequenceIndex()).ControlDigitalOutput(dgOutputF.id, 1);
							}else{
								app.serverManager.ControlDigitalOutput(dgOutputF.id, 1);
							}
							UpdateOutputInfoToMap(index, true);
						}
					}
				}
			}
		});
	}

	/**
	 * Replaces only the stored status for the row; the button entry stays.
	 */
	private void UpdateInputInfoToMap(int index, boolean onOff) {
		inputStatusByRow.remove(index);
		inputStatusByRow.put(index, onOff);
	}

	private void UpdateOutputInfoToMap(int index, boolean onOff) {
		outputStatusByRow.remove(index);
		outputStatusByRow.put(index, onOff);
	}

	/**
	 * Stores the button and its status together, which keeps the poller's unboxing of the status
	 * safe for every row that has a button.
	 */
	private void addInputInfoToMap(int index, ImageButton imgbtn, boolean onOff) {
		inputButtonByRow.put(index, imgbtn);
		inputStatusByRow.put(index, onOff);
	}
	
	private void addOutputInfoToMap(int index, ImageButton imgbtn, boolean onOff) {
		outputButtonByRow.put(index, imgbtn);
		outputStatusByRow.put(index, onOff);
	}

	// add button to go DO or DI
	private void AddButton(final Dialog dialog, ViewGroup root,String SetButtonText, final int Destination) {
		// Opens the destination dialog and then dismisses the current one. DI and DO each offer a
		// button to the other, and cancel passes id 3, which neither dialog switch handles.
		Button button = new Button(this);
		button.setText(SetButtonText);
		button.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				showDialog(Destination);
				dialog.dismiss();
			}
		});
		root.addView(button);
	}

	// add line to screen
	private void addLine(ViewGroup root) {
		// A one-pixel black divider placed after each row.
		View line = new View(this);
		line.setBackgroundColor(Color.BLACK);
		line.setMinimumHeight(1);
		root.addView(line);
	}

	// set DI/DO button imageresource
	private void setImgBtnResources(boolean IoStatus, ImageButton IoButton) {
		// Called on the UI thread while rows are built or clicked. The poller uses
		// setIoButtonResource, which posts to the UI thread instead.
		if (IoStatus == true) {
			IoButton.setImageResource(R.drawable.deviceon);
		} else {
			IoButton.setImageResource(R.drawable.deviceoff);
		}
	}

	private void setIoButtonResource(final boolean status, final ImageButton ioButton) {
		if (status) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
					ioButton.setImageResource(R.drawable.deviceon);
				}
			});
		} else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
					ioButton.setImageResource(R.drawable.deviceoff);
				}
			});

		}

	}

	/**
	 * If the first IOCommand call returns false, a commander is created. The send at the end runs
	 * in either case.
	 */
	private void createDioCommander(Dialog dialog) {
		Command command = new Command(301);
		if (server.IOCommand(command) == false) {
			server.createCommander();
		}
		server.IOCommand(command);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) { 
			}
		});
	}

	@Override
	public void PacketReceive(CameraStreamingHandle streamingHandle,
			PacketEvent event) {
	}
	
	/**
	 * A value of 0 gives the plain message; any other value is appended, for example 48000 adds "
	 * - 48000Hz".
	 */
	private void showTalkFailDialog(int deviceWanted){
		String alertMessage = getResources().getString(R.string.msg_talk_init_fail_alert);
		if(deviceWanted != 0){
			alertMessage += " - "+deviceWanted+"Hz";
		}
		AlertDialog.Builder talkAlertDialog = new AlertDialog.Builder(CameraDPTZActivity.this);
		talkAlertDialog.setTitle(R.string.msg_warning);
		talkAlertDialog.setIcon(0);
		talkAlertDialog.setMessage(alertMessage);
		talkAlertDialog.setPositiveButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});
		talkAlertDialog.show();
	}
	/**
	 * Records from the microphone in chunks of cameraRecBufSize bytes and sends each chunk to the
	 * talk session. A nonzero send result or a cleared flag ends the loop, after which the
	 * recorder and the session are stopped on the manager that matches the login mode. Any
	 * Throwable ends the thread without further handling.
	 */
	class recordPlayThread extends Thread {
		public void run() {
			try {
				byte[] buffer = new byte[cameraRecBufSize];
				recorder.startRecording();
				while (isRecording && Toolkit.talkEnable) {
					recorder.read(buffer, 0, cameraRecBufSize);

					int nResult = 0;
					if (Toolkit.loginFromMyView) {
						nResult = app.serverManagerList.get(server.getLoginSequenceIndex()).SendAudioPacket(buffer, cameraRecBufSize);
					} else {
						nResult = app.serverManager.SendAudioPacket(buffer,cameraRecBufSize);
					}
					if (nResult != 0) {
						isRecording = false;
					}
				}
				recorder.stop();
				if (Toolkit.loginFromMyView) {
					app.serverManagerList.get(server.getLoginSequenceIndex())
							.DisableTalk();
				} else {
					app.serverManager.DisableTalk();
				}
				Toolkit.talkEnable = false;
				isRecording = false;
				runOnUiThread(new Runnable() {
					public void run() {
						cameraTalkSetting();
					}
				});
			} catch (Throwable t) {
			}
		}
	}

	@Override
	public void passTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;  
		if (action == MotionEvent.ACTION_DOWN) {
			firstPoint.set((int)event.getX(), (int)event.getY());
			firstPointWithoutReset.set((int)event.getX(), (int)event.getY());
			resetHideTimer();
		} else if (action == MotionEvent.ACTION_POINTER_DOWN) {
			int index1 = event.findPointerIndex(1);
			if (index1 > event.getPointerCount() || index1 < 0) return;
			float x1 = event.getX(index1);
			float y1 = event.getY(index1);
			secondPoint.set((int)x1, (int)y1);
		} else if (action == MotionEvent.ACTION_UP) {
			// An UP that follows a pinch is not counted as a tap; only the flag is cleared.
			if (!upEventFromMoveAction) {
				if (lastTouchUpTime == 0) {
					lastTouchUpTime = event.getEventTime();
				} else {
					if (event.getEventTime() - lastTouchUpTime < 300) {
						preview.restoreScaleTranslate();
					}
					lastTouchUpTime = 0;
				}	        				
			} else {
				upEventFromMoveAction = false;
			}
			// This local scale is the preview's total zoom and hides the GL scale field.
			float scale = preview.getScale();
			if (scale != 1 && scale != 0 || multiTouch) {
				// do nothing    				
			} else {
				float moveX = event.getX() - firstPointWithoutReset.x;
				float moveY = event.getY() - firstPointWithoutReset.y;
				int direction = Toolkit.getDirection(moveX, moveY, PAGE_SENSITIVE);
				if ((direction & 1) != 0) {
					if (!server.isLogout) previous_camera();
				} else if ((direction & 4) != 0) {
					if (!server.isLogout) next_camera();
				}
			}
		} else if (action == MotionEvent.ACTION_POINTER_UP) {
			singleTouch = false;
			multiTouch = false;
			firstPoint.set(secondPoint.x, secondPoint.y);
		} else if (action == MotionEvent.ACTION_MOVE) {
			int previewWidth = preview.getPreviewWidth();
			int previewHeight = preview.getPreviewHeight();
			float oldScale = preview.getScale();
			// The zoom step of this move: 1 unless the pinch below sets it.
			float scale = 1;
			float movedDistanceX = 0;
			float movedDistanceY = 0;
			if (event.getPointerCount() == 1) {
				if (singleTouch == false) {
					singleTouch = true;
				} else {
					// Moves whose summed |dx| + |dy| is not above TOUCH_SENSITIVE_UNIT are
					// dropped. With a unit of 21, (10, 8) sums to 18 and is ignored, while (30, 5)
					// sums to 35 and pans by 30 and 5.
					movedDistanceX = (Math.abs(event.getX() - firstPoint.x) + Math.abs(event.getY() - firstPoint.y)) > TOUCH_SENSITIVE_UNIT ? 
							(event.getX() - firstPoint.x) : 0;
					movedDistanceY = (Math.abs(event.getX() - firstPoint.x) + Math.abs(event.getY() - firstPoint.y)) > TOUCH_SENSITIVE_UNIT ? 
							(event.getY() - firstPoint.y) : 0;
				}

				if (event.getEventTime() - lastTouchUpTime > 1000) {
					lastTouchUpTime = 0;
				}

				firstPoint.set((int)event.getX(), (int)event.getY());
			}
			else if (event.getPointerCount() > 1 && preview.isStreaming) {
				int index1 = event.findPointerIndex(0);
				int index2 = event.findPointerIndex(1);
				if (index1 > event.getPointerCount() || index2 > event.getPointerCount() || index1 < 0 || index2 < 0) return;
				float x1 = event.getX(index1);
				float x2 = event.getX(index2);
				float y1 = event.getY(index1);
				float y2 = event.getY(index2);
				if (multiTouch == false) {
					multiTouch = true;
				} else {	        				  
					double distance1 = Math.sqrt(Math.pow(firstPoint.x - secondPoint.x, 2) + Math.pow(firstPoint.y - secondPoint.y, 2));
					double distance2 = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2));
					// The step is the new finger distance over the old one, clamped so the total
					// zoom stays between 1 and 16. For example, an old scale of 4 and a ratio of 5
					// would give 20, so the step becomes 16 / 4 = 4.
					if (Math.abs(distance2 - distance1) > 1) {
						final int[] padding = preview.getPreviewPadding();
						scale = (float)(distance2 / distance1);
						if (scale * oldScale < 1) scale = 1 / oldScale;
						if (scale * oldScale >= 16) scale = 16 / oldScale;
						// Shifts the image by half of its growth so the zoom stays centred;
						// padding entries 1 and 3 count for x and entries 0 and 2 for y. For
						// example, width 1000 with no padding and a step of 1.2 gives -100.
						movedDistanceX = ((scale - 1)/2) * (- previewWidth - padding[1] - padding[3]);
						movedDistanceY = ((scale - 1)/2) * (- previewHeight - padding[0] - padding[2]);
						preview.scale(scale);
						upEventFromMoveAction = true;
						lastTouchUpTime = 0;
						Toolkit.scale = scale;
					}
				}
				firstPoint.set((int)x1, (int)y1);
				secondPoint.set((int)x2, (int)y2);
			}

			// Clamps the offset so the scaled image always covers the preview: the offset stays
			// between width - width × total scale and 0. For example, width 1000, total scale 2,
			// offset -900 and a move of -200 would leave a gap, so the move becomes -100 and the
			// offset ends at -1000.
			float previewTranslateX = preview.getTranslateX();
			float previewTranslateY = preview.getTranslateY();
			if (previewTranslateX + movedDistanceX > 0) { 
				movedDistanceX = 0 - previewTranslateX;
			}
			if (previewWidth * oldScale * scale + previewTranslateX + movedDistanceX < previewWidth) { 
				movedDistanceX = previewWidth - previewWidth * oldScale * scale - previewTranslateX;
			}
			if (previewTranslateY + movedDistanceY > 0) {
				movedDistanceY = 0 - previewTranslateY;
			}
			if (previewHeight * oldScale * scale + previewTranslateY + movedDistanceY < previewHeight) {
				movedDistanceY = previewHeight - previewHeight * oldScale * scale - previewTranslateY;
			}
			preview.translate(movedDistanceX, movedDistanceY);
		}

	}
	
	/**
	 * Multiplies mScaleFactor by each gesture step and clamps it to the range 0.1 to 5. For
	 * example, 4 × 1.5 = 6 is clamped to 5.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {              
		@Override
		public boolean onScale(ScaleGestureDetector detector) {        
			mScaleFactor *= detector.getScaleFactor();
			mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));
			return true;              
		}              
	}
	
	
	/**
	 * Prints the available system memory in whole megabytes, for example 536,870,912 bytes gives
	 * 512.
	 */
	class readcpuMemory extends Thread{
		public void run(){
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			ActivityManager activityManager = (ActivityManager)CameraDPTZActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
			activityManager.getMemoryInfo(mi);

			long availableMegs = mi.availMem / 1048576L;
			System.out.println("2 availableMegs="+availableMegs);
		}
	}
}
