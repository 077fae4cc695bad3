package com.ralleto.platform.android.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

import com.ralleto.platform.android.NuApplication;
import com.ralleto.recorder.RecorderServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the app as a user does, from WelcomePageActivity, against recorder stand-ins on free ports. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected final List<RecorderServer> recorders = new ArrayList<RecorderServer>();
	protected final List<ActivityController<?>> controllers = new ArrayList<ActivityController<?>>();

	protected RecorderServer recorder(String settings) throws Exception {
		RecorderServer r = RecorderServer.start("stubs/" + settings, 0, 0);
		recorders.add(r);
		return r;
	}

	protected NuApplication app() {
		return (NuApplication) RuntimeEnvironment.getApplication();
	}

	/** The value of a field of o, declared in its class or a superclass. */
	protected static Object field(Object o, String name) throws Exception {
		Class<?> c = o.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
	}

	/** Runs what the app posted to the UI thread until the condition holds. */
	protected void waitFor(Callable<Boolean> condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	protected void idle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Waits for the next activity the app starts, and creates it the way the system would. */
	protected <T extends Activity> T follow(final Class<T> cls, long millis) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				while (i != null && !cls.getName().equals(i.getComponent().getClassName()))
					i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				next[0] = i;
				return i != null;
			}
		}, millis);
		return launch(cls, next[0]);
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		return c.get();
	}

	/** Launcher to server list, as a user starts the app. */
	protected ServerListActivity startApp() throws Exception {
		launch(WelcomePageActivity.class, new Intent(Intent.ACTION_MAIN));
		ServerListActivity list = follow(ServerListActivity.class, 5000);
		assertNotNull(list);
		return list;
	}

	@After
	public void stopRecorders() {
		// ServerListActivity and WelcomePageActivity end the process when destroyed, unless popToRootView is set.
		NuApplication.popToRootView = true;
		for (RecorderServer r : recorders)
			r.stop();
	}

	/** Adds the recorder as a server the way ServerEditActivity returns it, taps its row, and waits for the camera list. */
	protected CameraListActivity login(RecorderServer r, String user, String password) throws Exception {
		ServerListActivity list = startApp();
		Intent data = new Intent().putExtra("ServerName", "Test NVR").putExtra("ServerAddress", "127.0.0.1")
				.putExtra("Port", r.getLivePort()).putExtra("PlaybackPort", r.getPlaybackPort())
				.putExtra("UserName", user).putExtra("Password", password).putExtra("ConnectionType", 0);
		list.onActivityResult(1, ServerListActivity.RESULT_SAVE, data);
		ExpandableListView elv = (ExpandableListView) list.findViewById(com.torlalix.torlalix.R.id.mExpandableListView);
		elv.expandGroup(0);
		int row = app().serverList.size() - 1;
		shadowOf(Looper.getMainLooper()).idle();
		int pos = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, row));
		elv.performItemClick(elv.getChildAt(pos - elv.getFirstVisiblePosition()), pos, row);
		return follow(CameraListActivity.class, 10000);
	}

	/** Taps (down, up) a view at its centre. */
	protected static void tap(View v) {
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
