/*
 * Shows one still frame handed over through Toolkit's static image field and saves it on request.
 * onCreate reads the frame size and the live view's zoom and pan from the intent extras. It
 * converts the RGBA bytes into an opaque bitmap and looks up the camera name for the title and
 * file name. After layout, a posted task sets the image matrix. The Save menu item leads to
 * snapshot(), which writes the bitmap as a JPEG and asks the media scanner to index it.
 */
package com.ralleto.platform.android.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.torlalix.torlalix.R;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.util.Toolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the frame handed over through Toolkit.setMJPEGHDImage (width x height pixels of 4 bytes
 * R, G, B, A), zoomed and panned as the live view was (extras Scale, TranslateX, TranslateY), and
 * saves it as a JPEG picture in Pictures/, named as the playback snapshot is.
 */
public class SnapshotActivity extends SherlockActivity {
	/**
	 * Item id added in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int MENU_SAVE = 1;

	/**
	 * Built once in onCreate; snapshot() compresses this same bitmap, so what is saved is the full
	 * frame, not the zoomed view.
	 */
	private Bitmap bitmap;
	/**
	 * Stays empty when no camera handle is found, so both the title and the file-name prefix are
	 * then empty.
	 */
	private String cameraName = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait only while auto-rotate is off; onPause releases the lock.
		if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.snapshot);
		// Message 1 of Toolkit's handler shows its dialog on currentActivity, so setting it here
		// lets that dialog appear over this screen.
		Toolkit.currentActivity = this;
		NuApplication app = (NuApplication) getApplication();

		if (NuApplication.packageType == 9) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		} else {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		}

		// Missing int or float extras read as 0; a Scale of 0 would draw the frame at zero size.
		Bundle bundle = getIntent().getExtras();
		final int width = bundle.getInt("width");
		final int height = bundle.getInt("height");
		final float scale = bundle.getFloat("Scale");
		final float translateX = bundle.getFloat("TranslateX");
		final float translateY = bundle.getFloat("TranslateY");
		int cameraIndex = bundle.getInt("CameraIndex");

		CameraStreamingHandle handle;
		// The My View path looks the camera up through Toolkit, which leaves streamingHandle null
		// when no server matches; the other path indexes the app's server list directly.
		if (Toolkit.loginFromMyView) {
			Toolkit.getMyViewServerAndCamera(app, bundle.getInt("MyViewSeverIndex"), cameraIndex);
			handle = Toolkit.streamingHandle;
		} else {
			handle = app.serverList.get(bundle.getInt("ServerIndex")).getCameraInfo(cameraIndex);
		}
		if (handle != null)
			cameraName = handle.getName();
		setTitle(cameraName);

		// The array must hold at least width*height*4 bytes; the fourth byte of each pixel is
		// skipped and alpha is forced to 0xFF.
		byte[] image = Toolkit.getMJPEGHDImage();
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			// Masking with 0xFF keeps a byte such as 0x80 from sign-extending to -128 and flooding
			// the upper bits; R=0x12, G=0x34, B=0x56 gives 0xFF123456.
			pixels[i] = 0xFF000000 | ((image[i * 4] & 0xFF) << 16) | ((image[i * 4 + 1] & 0xFF) << 8) | (image[i * 4 + 2] & 0xFF);
		}
		bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);

		// The live preview's transform: the frame fitted and centred, then scaled by Scale about
		// the view's origin and moved so that the fitted offset grows by TranslateX/Y.
		final ImageView imageView = (ImageView) findViewById(R.id.snapshot_image);
		imageView.setImageBitmap(bitmap);
		// Posted so that it runs after layout; before that the view's width and height are 0,
		// which would make fit and the matrix 0.
		imageView.post(new Runnable() {
			public void run() {
				// For a 1080x1440 view and a 640x480 frame, fit = min(1.6875, 3) = 1.6875, so the
				// fitted frame is 1080x810 and centring adds (1440-810)/2 = 315 to y.
				float fit = Math.min((float) imageView.getWidth() / width, (float) imageView.getHeight() / height);
				Matrix matrix = new Matrix();
				// The scale is set first and the translation added after it, so TranslateX/Y are
				// in view pixels; Scale 2 with the numbers above gives a matrix scale of 3.375.
				matrix.setScale(fit * scale, fit * scale);
				matrix.postTranslate((imageView.getWidth() - width * fit) / 2 + translateX,
						(imageView.getHeight() - height * fit) / 2 + translateY);
				imageView.setImageMatrix(matrix);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		NuApplication.setCurrentActivity(this);
		Toolkit.currentActivity = this;
	}

	@Override
	public void onPause() {
		super.onPause();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		((NuApplication) getApplication()).resetCurrentActivity(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_SAVE, Menu.NONE, R.string.msg_save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for other items lets them go to the default handling.
		if (item.getItemId() != MENU_SAVE)
			return false;
		String text;
		// Without mounted external storage, no write is tried and the missing-card message is
		// shown.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			try {
				snapshot();
				text = getResources().getString(R.string.snapshot_text_save_success);
			} catch (IOException e) {
				text = getResources().getString(R.string.snapshot_text_save_fail);
			}
		} else {
			text = getResources().getString(R.string.snapshot_text_miss_sdcard);
		}
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		return true;
	}

	/**
	 * Writes <external storage>/Pictures/<camera name><yyyyMMddHHmmss>.jpg and tells the media
	 * scanner.
	 */
	private void snapshot() throws IOException {
		File parentFile = new File(Environment.getExternalStorageDirectory(), "Pictures");
		// The result of mkdirs is not checked; if the folder is still missing, FileOutputStream
		// throws and the fail message follows.
		if (!parentFile.exists())
			parentFile.mkdirs();
		// A camera named Lobby gives Lobby followed by 14 digits of local time and .jpg; two saves
		// in the same second use the same path, and the second overwrites the first.
		String filepath = parentFile.getPath() + "/" + cameraName + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";
		FileOutputStream out = new FileOutputStream(filepath);
		try {
			// Quality 100 is the highest JPEG setting; a false return is turned into an
			// IOException so the caller shows the fail message.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out))
				throw new IOException("JPEG encoding failed");
		} finally {
			// Closed in finally so the stream is released whether encoding succeeds or throws.
			out.close();
		}
		// Sent only after the file is closed and complete, so the scanner reads the whole image.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filepath)));
	}
}
