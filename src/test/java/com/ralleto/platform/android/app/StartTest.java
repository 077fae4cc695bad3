/*
 * Checks the start sequence through startApp(). The server list is expected to show two expandable
 * groups, the second headed by the my_view string, and its drawn window is saved as a PNG. A
 * second test sets packageType to 2 and expects the launcher activity to finish itself after
 * starting the server list.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralleto.platform.android.NuApplication;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** The launcher, the splash, then the server list; its screen is written to target/screenshots/server_list.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {
	@Test
	public void launcherShowsSplashThenServerList() throws Exception {
		ServerListActivity list = startApp();
		ExpandableListView groups = (ExpandableListView) list.findViewById(com.torlalix.torlalix.R.id.mExpandableListView);
		assertEquals(2, groups.getExpandableListAdapter().getGroupCount());
		// Passing null as the convertView makes the adapter build a new header view for group 1.
		View header = groups.getExpandableListAdapter().getGroupView(1, false, null, groups);
		// trim makes the check ignore whitespace around the header text.
		assertEquals(list.getString(com.torlalix.torlalix.R.string.my_view), ((TextView) header.findViewById(com.torlalix.torlalix.R.id.group_tv)).getText().toString().trim());

		View screen = list.getWindow().getDecorView();
		// NATIVE graphics mode makes Robolectric draw real pixels, so the bitmap holds the
		// rendered screen at the decor view's size.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/screenshots/server_list.png");
		// Creates target/screenshots when it is missing; the result is not checked.
		png.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 has no effect; the assertion fails if
			// encoding fails.
			assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
		}
	}

	/** A package without a splash: the launcher screen starts the server list and closes, so back does not return to it. */
	@Test
	public void withoutSplashTheLauncherScreenCloses() throws Exception {
		// packageType is static and outlives this test, so the finally block sets it back to 1
		// even when an assertion fails.
		NuApplication.packageType = 2;
		try {
			WelcomePageActivity welcome = launch(WelcomePageActivity.class, new Intent(Intent.ACTION_MAIN));
			assertTrue(welcome.isFinishing());
			// Reads the Intent the application recorded as started next, which the test expects to
			// target ServerListActivity.
			assertEquals(ServerListActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		} finally {
			NuApplication.packageType = 1;
		}
	}
}
