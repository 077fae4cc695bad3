/*
 * Shows a remote camera's live stream full screen and lets the user pan, tilt and zoom it by
 * touch, or jump to a stored preset. onCreate takes the server and streaming handle from the
 * intent extras, either through Toolkit for MyView logins or from the application's server list.
 * It enables the preset button if the camera supports PTZ and attaches a GLES 2 renderer to the
 * surface view. onTouchEvent turns one-finger drags into one of eight move commands through
 * pantileControl, and two-finger pinches into zoom commands through zoomControl. Each of these
 * records a matching stop command in stopCmd, which stopLastControl sends and clears when the
 * gesture ends. The overlay controls hide 2 seconds after the last touch or configuration change,
 * driven by hideUiTimer and resetHideTimer.
 */
package com.ralleto.platform.android.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torlalix.torlalix.R;
import com.ralleto.liveviewer.Command;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.GLFrameRenderer;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.view.DPTZPreviewView;
import com.ralleto.platform.android.widget.SingleCameraLayout;
import com.ralleto.sdk.NpPTZPresetList;
import com.ralleto.util.Toolkit;

import java.util.Timer;
import java.util.TimerTask;

public class CameraPTZActivity extends Activity {
	private RemoteServer server;
	private CameraStreamingHandle streamingHandle;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int DIALOG_PRESET = 1;
	private DPTZPreviewView preview;
	/**
	 * Index into the application's serverList, used only when the login is not through MyView.
	 */
	private int serverIndex;
	private int myViewSeverIndex;
	/**
	 * Position of the camera in the server's streaming handle vector; it is also the channel index
	 * passed with every sendCommand call.
	 */
	private int cameraIndex;
	private Timer checkCamTimer;
	/**
	 * Command that ends the motion started by the last pan, tilt or zoom; null when nothing is
	 * pending.
	 */
	private Command stopCmd;
	private NuApplication app;
	NpPTZPresetList presetList;
	/**
	 * Loop counter for building preset buttons; because it is a field, each button's listener
	 * copies it into a final local.
	 */
	private int presetListIndex;
	private Handler handler = new Handler();
	/**
	 * Event time of the last tap release, or 0 when no first tap is waiting for a second.
	 */
	private long lastTouchUpTime;
	/**
	 * Minimum finger travel in pixels, passed as the sensitivity to the direction helpers: one
	 * fiftieth of the display width, e.g. 21 on a 1080-pixel-wide screen.
	 */
	private int TOUCH_SENSITIVE_UNIT;
	/**
	 * singleTouch and multiTouch latch after a pan or zoom command is sent, so later moves in the
	 * same gesture send nothing; upEventFromMoveAction marks that the current touch dragged, so
	 * its release is not counted as a tap.
	 */
	private boolean singleTouch, multiTouch, upEventFromMoveAction;
	GLSurfaceView glSurfaceView;
	GLFrameRenderer mGLFRenderer;

	/**
	 * Hides the title text, the toolbar and both side images.
	 */
	private Runnable hideUiTimer = new Runnable()
	{
		public void run()
		{
			TextView tv = (TextView) findViewById(R.id.ptz_textview);
			tv.setVisibility(View.GONE);

			LinearLayout layout = (LinearLayout) findViewById(R.id.camera_ptz_toolbar_layout);
			layout.setVisibility(View.GONE);

			ImageView iv_left = (ImageView) findViewById(R.id.camera_dptz_toolbar_left);
			iv_left.setVisibility(View.GONE);
			
			ImageView iv_right = (ImageView) findViewById(R.id.camera_dptz_toolbar_right);
			iv_right.setVisibility(View.GONE);
			
			// The task reposts itself every 2 seconds. resetHideTimer removes and reposts it,
			// which delays the hide after each touch; onDestroy removes it.
			handler.postDelayed(this, 2000);
		}

	};

	/**
	 * Shows the overlay again and restarts the 2-second countdown; removing the callback first
	 * keeps only one hide pending.
	 */
	private void resetHideTimer()
	{

		TextView tv = (TextView) findViewById(R.id.ptz_textview);
		tv.setVisibility(View.VISIBLE);

		LinearLayout layout = (LinearLayout) findViewById(R.id.camera_ptz_toolbar_layout);
		layout.setVisibility(View.VISIBLE);

		ImageView iv_left = (ImageView) findViewById(R.id.camera_dptz_toolbar_left);
		iv_left.setVisibility(View.VISIBLE);
		
		ImageView iv_right = (ImageView) findViewById(R.id.camera_dptz_toolbar_right);
		iv_right.setVisibility(View.VISIBLE);

		handler.removeCallbacks(hideUiTimer);
		handler.postDelayed(hideUiTimer, 2000);
	}

	private static final int MODE_LIVEVIEW = 1;
	/**
	 * Touch control only runs in MODE_LIVEVIEW; any other value from the Mode extra hides the
	 * toolbars and turns gestures off.
	 */
	private int mode = MODE_LIVEVIEW;
	private Point firstPoint = new Point();
	private Point secondPoint = new Point();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Locks portrait when system auto-rotate is off (setting value 0); otherwise the
		// orientation follows the device.
		if (Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_ptz);

		TextView title = (TextView) findViewById(R.id.ptz_textview);

		SingleCameraLayout cameraLayout = (SingleCameraLayout) findViewById(R.id.single_camera_layout);
		Button button = (Button) findViewById(R.id.tab_button_preset);

		Bundle bundle = getIntent().getExtras();

		title.setText(getResources()
				.getString(R.string.msg_ptz_title));
		app = ((NuApplication) getApplication());
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				gotoPresetPage();
			}
		});
		// For MyView logins Toolkit resolves the server and handle into its static fields;
		// otherwise the server comes from the application's list and the handle from its camera
		// info.
		if (bundle != null) {
			serverIndex = bundle.getInt("ServerIndex");
			cameraIndex = bundle.getInt("CameraIndex");
			myViewSeverIndex = bundle.getInt("MyViewSeverIndex");
			if (Toolkit.loginFromMyView)
			{				
				Toolkit.getMyViewServerAndCamera(app,myViewSeverIndex,cameraIndex);
				server = Toolkit.server;
				streamingHandle = Toolkit.streamingHandle;
			}
			else
			{
				server = ((NuApplication) getApplication()).serverList.get(serverIndex);
				streamingHandle = server.getCameraInfo(cameraIndex);
			}
		}

		// PTZ support is queried by the extended camera id on CRYSTAL servers, by the plain id on
		// other MyView servers, and by the camera's position in the device group otherwise.
		if (Toolkit.loginFromMyView || (server.getServerType() == RemoteServer.CRYSTAL_SERVER) )
		{
			if (server.getServerType() == RemoteServer.CRYSTAL_SERVER)
			{
				if (!server.isSupportPTZ(streamingHandle.getCameraNpIDExt())) {				
					button.setEnabled(false);
				} else {				
					button.setEnabled(true);
				}
			}
			else
			{
				if (!server.isSupportPTZ(streamingHandle.getCameraNpID())) {				
					button.setEnabled(false);
				} else {				
					button.setEnabled(true);
				}
			}
		}
		else
		{
			// Finds the device group entry whose central and local ids both match the handle at
			// cameraIndex; if none matches, position 0 is used.
			int cameraIndex_new = 0;
			for (int i = 0; i < server.getNpDevicGroup().camera.size(); i++) {
				if (((CameraStreamingHandle) server.getCameraStreamingHandleVector().get(cameraIndex))
						.getCameraNpID().centralID == server.getNpDevicGroup().camera
						.get(i).id.centralID
						&& ((CameraStreamingHandle) server.getCameraStreamingHandleVector()
								.get(cameraIndex)).getCameraNpID().localID == server
								.getNpDevicGroup().camera.get(i).id.localID) {
					cameraIndex_new = i;
					break;
				}
			}
			if (!server.isSupportPTZ(cameraIndex_new)) {				
				button.setEnabled(false);
			} else {				
				button.setEnabled(true);
			}
			
		}
		TOUCH_SENSITIVE_UNIT = getWindowManager()
				.getDefaultDisplay().getWidth() / 50;
		// The Mode extra defaults to live view and is written back in onDestroy under the same
		// key.
		setMode(getIntent().getIntExtra("Mode", MODE_LIVEVIEW));

		resetHideTimer();

		glSurfaceView = (GLSurfaceView)findViewById(R.id.camera_dptz_view01);
		// The GLES 2 context version must be set before setRenderer, and the render mode only
		// after it; in WHEN_DIRTY mode a frame is drawn only when a render is requested.
		glSurfaceView.setEGLContextClientVersion(2);
		mGLFRenderer = new GLFrameRenderer(glSurfaceView,this,server, streamingHandle);			
		glSurfaceView.setRenderer(mGLFRenderer);
		// This is a static field, so the renderer of the most recently created activity replaces
		// any earlier one. It is set once the renderer has its render thread.
		CameraStreamingHandle.glFrameRenderer = mGLFRenderer;		
		glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

	}
	

	public void onDestroy() {
		super.onDestroy();
		app.resetCurrentActivity(this);
		// Removing the hide task stops it from reposting itself after the activity is gone.
		handler.removeCallbacks(hideUiTimer);
		getIntent().putExtra("Mode", mode);
	}

	public void onResume() {
		super.onResume();		
		NuApplication.setCurrentActivity(this);
		setArrowLayout(); 			
		// A Timer is created only when none exists; onPause cancels and clears it, because a
		// cancelled Timer cannot schedule again. The task first runs after 500 ms and then every
		// 30 seconds.
		if (checkCamTimer == null) {
			checkCamTimer = new Timer();
			checkCamTimer.schedule(new TimerTask() {
				public void run() {
				}
			}, 500, 30000);
		}
		Toolkit.currentActivity = this;

		Toolkit.showConfirmAlert(this);
		// With auto MyView login, a message with what = 2 is posted to Toolkit's shared alert
		// handler.
		if (Toolkit.autoLoginMyView)
		{
			Message message = new Message();
			message.what = 2;
			Toolkit.alertDialogHandler.sendMessage(message);
		}
		
	}

	public void onBackPressed() {
		// Sets the shared audioCheck flag before the default back handling finishes the activity.
		Toolkit.audioCheck = true;
		super.onBackPressed();
	}

	public void onPause() {
		super.onPause();
		// Releases any orientation lock set by onCreate or onConfigurationChanged.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		app.resetCurrentActivity(this);
	
		server.removePacketListener(cameraIndex, preview);
		server.removeCameraListener(cameraIndex, preview);
		if (checkCamTimer != null) {
			checkCamTimer.cancel();
			checkCamTimer = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// With auto-rotate off the display is forced back to portrait. Otherwise
		// Toolkit.isPortrait is derived from width against height (a square display counts as
		// portrait), the sensitivity is recomputed for the new width, and the arrows are laid out
		// again.
		if (Settings.System.getInt(getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
		{
			if (this.getWindowManager().getDefaultDisplay().getWidth() > getWindowManager()
					.getDefaultDisplay().getHeight())
				Toolkit.isPortrait = false;
			else
				Toolkit.isPortrait = true;

			TOUCH_SENSITIVE_UNIT = getWindowManager()
					.getDefaultDisplay().getWidth() / 50;
			
			
			setArrowLayout();
		}

		resetHideTimer();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Any touch, in any mode, shows the overlay and restarts its countdown.
		resetHideTimer();

		if (mode == MODE_LIVEVIEW) {	
			
			ImageView arrow_up = (ImageView) findViewById(R.id.arrow_up);
			ImageView arrow_down = (ImageView) findViewById(R.id.arrow_down);
			ImageView arrow_right = (ImageView) findViewById(R.id.arrow_right);
			ImageView arrow_left = (ImageView) findViewById(R.id.arrow_left);
	
			// Masking drops the pointer index bits so secondary pointer down and up events match
			// their cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				firstPoint.set((int) event.getX(), (int) event.getY());
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// Pointer id 1 is the second finger; if it cannot be found, the event is declined.
				int index = event.findPointerIndex(1);
				if(index > event.getPointerCount() || index < 0) {
					return false;
				}
				secondPoint.set((int) event.getX(index),
						(int) event.getY(index));
				break;
			case MotionEvent.ACTION_UP:
				
				// Arrows hidden during a drag reappear on release.
				arrow_up.setVisibility(View.VISIBLE);
				arrow_down.setVisibility(View.VISIBLE);
				arrow_right.setVisibility(View.VISIBLE);
				arrow_left.setVisibility(View.VISIBLE);
				
				// a quick second tap without dragging sends the home command
				if (!upEventFromMoveAction) {
					// Example: a release at 1000 ms stores 1000. A second release at 1200 ms is
					// 200 ms later, under 300, so the forced command is sent and the time cleared;
					// at 1400 ms it would only clear the time.
					if (lastTouchUpTime == 0) {
						lastTouchUpTime = event.getEventTime();
					} else if (event.getEventTime() - lastTouchUpTime < 300) {
						pantileControl(0, 0, TOUCH_SENSITIVE_UNIT, true);
						lastTouchUpTime = 0;
					} else
						lastTouchUpTime = 0;
				} else {
					upEventFromMoveAction = false;
				}
				singleTouch = false;
				// Every release ends the gesture by sending any pending stop command.
				stopLastControl();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				singleTouch = false;
				multiTouch = false;
				// The second finger's last point becomes the reference for a following one-finger
				// drag.
				firstPoint.set(secondPoint.x, secondPoint.y);
				break;
			case MotionEvent.ACTION_MOVE:
				
				arrow_up.setVisibility(View.GONE);
				arrow_down.setVisibility(View.GONE);
				arrow_right.setVisibility(View.GONE);
				arrow_left.setVisibility(View.GONE);
				
				if (event.getPointerCount() == 1) {
					// After one pan command in a drag, further moves are ignored until release.
					if (singleTouch)
						return false;
					// Delta from the previous sample, negated before the direction mapping;
					// firstPoint is updated on each move, so a drag from (100,100) to (130,100)
					// gives x = 30, passed on as -30.
					float x = event.getX() - firstPoint.x;
					float y = event.getY() - firstPoint.y;
					if (pantileControl(-x, -y, TOUCH_SENSITIVE_UNIT, false))
						singleTouch = true;
					upEventFromMoveAction = true;
					// A drag that starts more than 1000 ms after the last release cancels the
					// waiting first tap.
					if (event.getEventTime() - lastTouchUpTime > 1000)
						lastTouchUpTime = 0;
					firstPoint.set((int) event.getX(), (int) event.getY());
				} else if (event.getPointerCount() > 1) {
					if (multiTouch)
						return false;
					int index_0 = event.findPointerIndex(0);
					int index_1 = event.findPointerIndex(1);	
					if (index_0 > event.getPointerCount() || index_1 > event.getPointerCount() 
							|| index_0 < 0 || index_1 < 0) {
						return false;
					}
					float x_0 = event.getX(index_0);
					float x_1 = event.getX(index_1);
					float y_0 = event.getY(index_0);
					float y_1 = event.getY(index_1);
					// diff is the old finger spacing minus the new one: a spacing of 200 shrinking
					// to 150 gives 50, while a growing spacing gives a negative value; zoomControl
					// reads it against the sensitivity.
					double oldLength = Math.sqrt(Math.pow(firstPoint.x - secondPoint.x, 2) + Math.pow(firstPoint.y
							- secondPoint.y, 2));
					double newLength = Math.sqrt(Math.pow(x_0 - x_1, 2) + Math.pow(y_0
							- y_1, 2));
					double diff = oldLength - newLength;
					// A zoom command is followed at once by its stop command, and the gesture
					// stays latched until a pointer goes up.
					if (zoomControl(0, (float) diff, TOUCH_SENSITIVE_UNIT)) {
						multiTouch = true;
						stopLastControl();
					}
					// Both points are stored so the next move measures from them.
					firstPoint.set((int) x_0, (int) y_0);
					secondPoint.set((int) x_1, (int) y_1);
				}
				break;
			default:
			}
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_PRESET: {
			dialog = new Dialog(this);
			final Dialog presetDialog = dialog;
			LinearLayout.LayoutParams params;
			ScrollView sv;
			LinearLayout ll;

			params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			sv = new ScrollView(this);
			ll = new LinearLayout(this);

			dialog.setTitle(R.string.msg_select_one);
			ll.setOrientation(LinearLayout.VERTICAL);
			// Activity keeps a dialog created through showDialog and reuses it for the same id, so
			// the presets are fetched once per activity instance.
			presetList = new NpPTZPresetList();
			// MyView logins query the manager at the server's login sequence index; others use the
			// single serverManager. The PTZ id comes from the extended camera id on CRYSTAL
			// servers, the plain id on other MyView servers, and otherwise the first PTZ entry of
			// the matching device group camera.
			if (Toolkit.loginFromMyView)
			{
				if (server.getServerType() == RemoteServer.CRYSTAL_SERVER)
					app.serverManagerList.get(server.getLoginSequenceIndex()).GetPTZPreset(presetList,
									server.getPtzID(streamingHandle.getCameraNpIDExt()));
				else
					app.serverManagerList.get(server.getLoginSequenceIndex()).GetPTZPreset(presetList,
									server.getPtzID(streamingHandle.getCameraNpID()));
			}
			else
			{
				if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
					app.serverManager.GetPTZPreset(presetList,
									server.getPtzID(streamingHandle.getCameraNpIDExt()));
				} else {
					// Same id matching as in onCreate, falling back to position 0.
					int cameraIndex_new = 0;
					for (int i = 0; i < server.getNpDevicGroup().camera.size(); i++) {
						if (((CameraStreamingHandle) server.getCameraStreamingHandleVector()
								.get(cameraIndex)).getCameraNpID().centralID == server
								.getNpDevicGroup().camera.get(i).id.centralID
								&& ((CameraStreamingHandle) server.getCameraStreamingHandleVector()
										.get(cameraIndex)).getCameraNpID().localID == server
										.getNpDevicGroup().camera.get(i).id.localID) {
							cameraIndex_new = i;
							break;
						}
					}
					app.serverManager.GetPTZPreset(presetList, server
							.getNpDevicGroup().camera.get(cameraIndex_new).ptzList
							.get(0).id);
				} 
			}
			for (presetListIndex = 0; presetListIndex < presetList.m_preset
					.size(); presetListIndex++) {
				Button btn = new Button(this);
				// idx holds this iteration's value; by the time a button is clicked, the field
				// presetListIndex has moved past the end of the list.
				final int idx = presetListIndex;
				btn.setText(presetList.m_preset.get(presetListIndex).m_preset_name);
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Sends command 101 with the chosen preset object, then closes the dialog.
						Command cmd = new Command(101);
						server.sendCommand(app, cameraIndex,
								streamingHandle.getCameraNpID(),
								streamingHandle.getCameraNpIDExt(), cmd,
								presetList.m_preset.get(idx));
						presetDialog.dismiss();
					}
				});
				ll.addView(btn, params);
			}
			sv.addView(ll, params);
			dialog.addContentView(sv, params);
			break;
		}
		}

		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private final void gotoPresetPage() {
		showDialog(DIALOG_PRESET);
	}

	private final void setMode(int mode) {
		LinearLayout ll = (LinearLayout) findViewById(R.id.camera_ptz_toolbar_layout);
		View leftView = findViewById(R.id.camera_dptz_toolbar_left);
		View rightView = findViewById(R.id.camera_dptz_toolbar_right);
		this.mode = mode;
		if (mode == MODE_LIVEVIEW) {
			ll.setVisibility(View.VISIBLE);
			leftView.setVisibility(View.VISIBLE);
			rightView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE hides the toolbars but keeps their layout space.
			ll.setVisibility(View.INVISIBLE);
			leftView.setVisibility(View.INVISIBLE);
			rightView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Maps the drag vector to one of eight move commands, sends it, and records the matching stop
	 * command in stopCmd. y is negated before the angle lookup. When getDirectionTheta gives a
	 * negative angle, nothing is sent and the method returns false, unless force is set; force
	 * sends command 11 whatever the direction.
	 */
	private final boolean pantileControl(float x, float y, float sensitive,
			boolean force) {

		boolean ret = true;
		double theta = Toolkit.getDirectionTheta(x, -y, sensitive);
		if (theta >= 0 || force) {
			app = ((NuApplication) getApplication());
			Command cmd;
			// the drag angle is split into eight sectors of PI/4, each mapped to a move command
			double interval = Math.PI / 8.0d;
			if (force) {
				cmd = new Command(11);
				stopCmd = new Command(12);
			} else if (theta < interval) {
				cmd = new Command(4);
				stopCmd = new Command(12);
			} else if (theta < 3 * interval) {
				cmd = new Command(5);
				stopCmd = new Command(14);
			} else if (theta < 5 * interval) {
				cmd = new Command(1);
				stopCmd = new Command(13);
			} else if (theta < 7 * interval) {
				cmd = new Command(6);
				stopCmd = new Command(14);
			} else if (theta < 9 * interval) {
				cmd = new Command(3);
				stopCmd = new Command(12);
			} else if (theta < 11 * interval) {
				cmd = new Command(7);
				stopCmd = new Command(14);
			} else if (theta < 13 * interval) {
				cmd = new Command(2);
				stopCmd = new Command(13);
			} else if (theta < 15 * interval) {
				cmd = new Command(8);
				stopCmd = new Command(14);
			} else {
				cmd = new Command(4);
				stopCmd = new Command(12);
			}

			// If the first send fails, a new commander sends the same command once more.
			if (!server.sendCommand(app, cameraIndex,
					streamingHandle.getCameraNpID(),
					streamingHandle.getCameraNpIDExt(), cmd, null)) {
				server.createCommander();
				server.sendCommand(app, cameraIndex,
						streamingHandle.getCameraNpID(),
						streamingHandle.getCameraNpIDExt(), cmd, null);
			}
			
		} else
			ret = false;

		return ret;
		
	}

	/**
	 * Asks Toolkit.getDirection for a bit set from the vector; at its only call x is 0. Bit 8
	 * selects command 9, otherwise bit 2 selects command 10, so 8 wins if both are set. Sending
	 * sets stopCmd to command 15 and returns true; with neither bit set, nothing is sent and it
	 * returns false.
	 */
	private final boolean zoomControl(float x, float y, float sensitive) {
		int dir = Toolkit.getDirection(x, y, sensitive);
		Command cmd = null;

		if ((dir & 8) != 0)
			cmd = new Command(9);
		else if ((dir & 2) != 0)
			cmd = new Command(10);
		if (cmd != null) {
			
			if (!server.sendCommand(app, cameraIndex,
					streamingHandle.getCameraNpID(),
					streamingHandle.getCameraNpIDExt(), cmd, null)) {
				server.createCommander();
				server.sendCommand(app, cameraIndex,
						streamingHandle.getCameraNpID(),
						streamingHandle.getCameraNpIDExt(), cmd, null);
			}
			
			stopCmd = new Command(15);
			return true;
		} else
			return false;
	}

	private final void stopLastControl()
	{		
		// Sends the pending stop once, retrying on a new commander as the move commands do, then
		// clears it so later calls do nothing.
		if (stopCmd != null)
		{				
			if (!server.sendCommand(app, cameraIndex,
					streamingHandle.getCameraNpID(),
					streamingHandle.getCameraNpIDExt(), stopCmd, null)) {
				server.createCommander();
				server.sendCommand(app, cameraIndex,
						streamingHandle.getCameraNpID(),
						streamingHandle.getCameraNpIDExt(), stopCmd, null);
			}
			
			stopCmd = null;
		}
	}

	
	public void UpdateUi() {
	}
	
	/**
	 * Rebuilds each arrow's RelativeLayout params from its current size and margins. The rules are
	 * added again because params built from MarginLayoutParams carry none. Portrait puts the up
	 * and down arrows 250 px in from their edges and the side arrows 5 px; landscape uses 5 and
	 * 150.
	 */
	private final void setArrowLayout() { 

		ImageView arrow_up = (ImageView) findViewById(R.id.arrow_up);
		ImageView arrow_down = (ImageView) findViewById(R.id.arrow_down);
		ImageView arrow_right = (ImageView) findViewById(R.id.arrow_right);
		ImageView arrow_left = (ImageView) findViewById(R.id.arrow_left);
		
		if (Toolkit.isPortrait)
		{
			MarginLayoutParams mlp_head = new MarginLayoutParams(arrow_up.getLayoutParams());			
			mlp_head.topMargin = 250;
			RelativeLayout.LayoutParams lp_head = new RelativeLayout.LayoutParams(mlp_head);
			lp_head.addRule(RelativeLayout.CENTER_HORIZONTAL);
			arrow_up.setLayoutParams(lp_head);
			
			MarginLayoutParams mlp_tail = new MarginLayoutParams(arrow_down.getLayoutParams());
			mlp_tail.bottomMargin = 250;
			RelativeLayout.LayoutParams lp_tail = new RelativeLayout.LayoutParams(mlp_tail);
			lp_tail.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp_tail.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			arrow_down.setLayoutParams(lp_tail);
	
			MarginLayoutParams mlp_right = new MarginLayoutParams(arrow_right.getLayoutParams());			
			mlp_right.rightMargin = 5;
			RelativeLayout.LayoutParams lp_right = new RelativeLayout.LayoutParams(mlp_right);
			lp_right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp_right.addRule(RelativeLayout.CENTER_VERTICAL);
			arrow_right.setLayoutParams(lp_right);
			
			MarginLayoutParams mlp_left = new MarginLayoutParams(arrow_left.getLayoutParams());
			mlp_left.leftMargin = 5;
			RelativeLayout.LayoutParams lp_left = new RelativeLayout.LayoutParams(mlp_left);
			lp_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp_left.addRule(RelativeLayout.CENTER_VERTICAL);
			arrow_left.setLayoutParams(lp_left);		
		}
		else
		{
			MarginLayoutParams mlp_head = new MarginLayoutParams(arrow_up.getLayoutParams());			
			mlp_head.topMargin = 5;
			RelativeLayout.LayoutParams lp_head = new RelativeLayout.LayoutParams(mlp_head);
			lp_head.addRule(RelativeLayout.CENTER_HORIZONTAL);
			arrow_up.setLayoutParams(lp_head);
			
			MarginLayoutParams mlp_tail = new MarginLayoutParams(arrow_down.getLayoutParams());
			mlp_tail.bottomMargin = 5;
			RelativeLayout.LayoutParams lp_tail = new RelativeLayout.LayoutParams(mlp_tail);
			lp_tail.addRule(RelativeLayout.CENTER_HORIZONTAL);
			lp_tail.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			arrow_down.setLayoutParams(lp_tail);
	
			MarginLayoutParams mlp_right = new MarginLayoutParams(arrow_right.getLayoutParams());			
			mlp_right.rightMargin = 150;
			RelativeLayout.LayoutParams lp_right = new RelativeLayout.LayoutParams(mlp_right);
			lp_right.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp_right.addRule(RelativeLayout.CENTER_VERTICAL);
			arrow_right.setLayoutParams(lp_right);
			
			MarginLayoutParams mlp_left = new MarginLayoutParams(arrow_left.getLayoutParams());
			mlp_left.leftMargin = 150;
			RelativeLayout.LayoutParams lp_left = new RelativeLayout.LayoutParams(mlp_left);
			lp_left.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp_left.addRule(RelativeLayout.CENTER_VERTICAL);
			arrow_left.setLayoutParams(lp_left);
		}
	}
}
