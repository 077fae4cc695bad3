package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.torlalix.torlalix.R;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.util.Toolkit;

/**
 * The form for one server. Opened without extras it adds a server; opened with ServerEdit it edits
 * the values it is given and offers Delete. It answers with ServerListActivity's result codes:
 * RESULT_SAVE or RESULT_SAVE_AND_CONNECT with the 11 settings, or RESULT_DELETE with ServerIndex.
 */
public class ServerEditActivity extends SherlockActivity {
	private int selectedServerIndex = -1;
	private EditText nameText, addressText, portText, playbackPortText, userText, passwordText;
	private EditText p2pNameText, p2pIdText, p2pUserText, p2pPasswdText;
	private RadioGroup connectionTypeGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait only while auto-rotate is off; onPause releases the lock.
		if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.server_edit);
		Toolkit.currentActivity = this;

		if (NuApplication.packageType == 9) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		} else {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		}

		nameText = (EditText) findViewById(R.id.server_edit_name);
		addressText = (EditText) findViewById(R.id.server_edit_address);
		portText = (EditText) findViewById(R.id.server_edit_port);
		playbackPortText = (EditText) findViewById(R.id.server_edit_playback_port);
		userText = (EditText) findViewById(R.id.server_edit_user);
		passwordText = (EditText) findViewById(R.id.server_edit_password);
		p2pNameText = (EditText) findViewById(R.id.server_edit_p2p_name);
		p2pIdText = (EditText) findViewById(R.id.server_edit_p2p_id);
		p2pUserText = (EditText) findViewById(R.id.server_edit_p2p_user);
		p2pPasswdText = (EditText) findViewById(R.id.server_edit_p2p_password);
		connectionTypeGroup = (RadioGroup) findViewById(R.id.server_edit_connection_type);
		Button deleteButton = (Button) findViewById(R.id.server_edit_delete);

		Bundle bundle = getIntent().getExtras();
		boolean serverEdit = bundle != null && bundle.getBoolean("ServerEdit");
		if (serverEdit)
			selectedServerIndex = bundle.getInt("SelectedServerIndex");
		// On a re-creation the fields keep what was typed.
		if (savedInstanceState == null) {
			if (serverEdit) {
				nameText.setText(bundle.getString("ServerName"));
				addressText.setText(bundle.getString("ServerAddress"));
				portText.setText(Integer.toString(bundle.getInt("Port")));
				playbackPortText.setText(Integer.toString(bundle.getInt("PlaybackPort")));
				userText.setText(bundle.getString("UserName"));
				passwordText.setText(bundle.getString("Password"));
				p2pNameText.setText(bundle.getString("P2pServerName"));
				p2pIdText.setText(bundle.getString("P2pServerId"));
				p2pUserText.setText(bundle.getString("P2pUserName"));
				p2pPasswdText.setText(bundle.getString("P2pUserPasswd"));
			}
			connectionTypeGroup.check(serverEdit && bundle.getInt("ConnectionType") != 0 ? R.id.server_edit_p2p : R.id.server_edit_direct);
		}
		// Delete is offered only for an existing server.
		deleteButton.setVisibility(serverEdit ? View.VISIBLE : View.GONE);

		findViewById(R.id.server_edit_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save(ServerListActivity.RESULT_SAVE);
			}
		});
		findViewById(R.id.server_edit_save_connect).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save(ServerListActivity.RESULT_SAVE_AND_CONNECT);
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(ServerEditActivity.this)
						.setTitle(R.string.msg_warning)
						.setMessage(R.string.alert_delete_server)
						.setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The list was given the index as SelectedServerIndex and reads it
								// back as ServerIndex.
								Intent data = new Intent();
								data.putExtra("ServerIndex", selectedServerIndex);
								setResult(ServerListActivity.RESULT_DELETE, data);
								finish();
							}
						})
						.setNegativeButton(R.string.msg_no, null)
						.show();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		NuApplication.setCurrentActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * A direct server's empty P2P id is returned as null: the list types an NVRmini without a P2P
	 * id as 3 and with one as 4. A P2P server's is returned as typed, since the list compares it.
	 */
	private void save(int resultCode) {
		int connectionType = connectionTypeGroup.getCheckedRadioButtonId() == R.id.server_edit_p2p ? 1 : 0;
		String p2pServerId = p2pIdText.getText().toString().trim();
		Intent data = new Intent();
		data.putExtra("ServerName", nameText.getText().toString());
		data.putExtra("ServerAddress", addressText.getText().toString().trim());
		data.putExtra("Port", parsePort(portText));
		data.putExtra("PlaybackPort", parsePort(playbackPortText));
		data.putExtra("UserName", userText.getText().toString());
		data.putExtra("Password", passwordText.getText().toString());
		data.putExtra("ConnectionType", connectionType);
		data.putExtra("P2pServerName", p2pNameText.getText().toString());
		data.putExtra("P2pServerId", p2pServerId.length() == 0 && connectionType == 0 ? null : p2pServerId);
		data.putExtra("P2pUserName", p2pUserText.getText().toString());
		data.putExtra("P2pUserPasswd", p2pPasswdText.getText().toString());
		setResult(resultCode, data);
		finish();
	}

	/**
	 * 0 when the field is empty or not a number.
	 */
	private int parsePort(EditText text) {
		try {
			return Integer.parseInt(text.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
