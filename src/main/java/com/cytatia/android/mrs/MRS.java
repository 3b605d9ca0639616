/*
 * Connects the app's screen to the native engine in libmrs. On start it loads the saved settings,
 * builds the screen and asks for a login: a status line sits over a row of three lists (devices,
 * channels, output ports), with the video player and the map below. An accepted login fills the
 * device list and selects the saved device and video channel again. Selecting a device rebuilds
 * the channel and port lists, moves the map and hands the device's audio to the AudioPlayer;
 * selecting a channel hands its video to the VideoPlayer. Each stream is attached with
 * setStreamTarget and taken back with a null target by stopVideo or stopStreams before another one
 * is attached. Settings go to a private file after each login, device change, successful channel
 * change and accepted options change.
 */
package com.cytatia.android.mrs;

import android.app.ActionBar;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The app's start: logs in to a server through the native engine, lists its devices, and shows
 * the selected device's video channels, output ports, live video and position.
 */
public class MRS extends Activity implements AdapterView.OnItemClickListener, IVideoPlayerCallback {
	// Stream types for setStreamTarget, numbered like AudioOutTransmitter's SCT_AUDIO_OUT_STREAM.
	static final int SCT_VIDEO_STREAM = 1;
	static final int SCT_AUDIO_STREAM = 2;

	static final int MENU_LOGIN = 1;
	static final int MENU_OPTIONS = 2;
	static final int MENU_TALK = 3;

	static {
		// Runs once when the class loads, so libmrs is in place before any native method below is
		// called; without it those calls throw UnsatisfiedLinkError.
		System.loadLibrary("mrs");
	}

	MRSSettings mSettings;
	TextView mStatus;
	LinearLayout mLists;
	SelectionTable mDeviceList;
	SelectionTable mChannelList;
	PortsTable mPortsTable;
	VideoPlayer mVideoPlayer;
	DeviceLocationMap mMap;
	AudioPlayer mAudioPlayer = new AudioPlayer();
	AudioOutTransmitter mTransmitter;
	boolean mFullScreen = false;
	int mDevice = 0;	// selected device, or 0 if none

	private Handler mHandler = new Handler();
	/**
	 * Ticks once a second on the main thread from onCreate until onDestroy removes it. It reposts
	 * itself even when it logs nothing, and it reads the option on every tick, so turning the
	 * option on takes effect without a restart. Both timestamps are in microseconds, so a logged
	 * 40000 means the shown frame is 40 ms behind the engine's clock.
	 */
	private Runnable mVideoDelayLogger = new Runnable() {
		public void run() {
			if (mSettings.mLogVideoDelay && mVideoPlayer.IsAssigned()) {
				long delay = GetTimestamp() - mVideoPlayer.getLastPresentationTimestamp();
				DLog.X(DLog.INFO, "Video delay: " + delay + " us");
			}
			mHandler.postDelayed(this, 1000);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs first because the login dialog and every later selection step read and write
		// mSettings.
		loadSettings();

		mStatus = new TextView(this);
		mDeviceList = new SelectionTable(this, android.R.layout.simple_list_item_single_choice);
		mChannelList = new SelectionTable(this, android.R.layout.simple_list_item_single_choice);
		// Device id 0 means no device; selectDevice replaces this empty table with one built for
		// the chosen device.
		mPortsTable = new PortsTable(this, R.id.textView1, 0);
		mVideoPlayer = new VideoPlayer(this, this);
		mMap = new DeviceLocationMap(this, getString(R.string.maps_api_key));

		mLists = new LinearLayout(this);
		mLists.addView(mDeviceList, weighted(0, ViewGroup.LayoutParams.MATCH_PARENT));
		mLists.addView(mChannelList, weighted(0, ViewGroup.LayoutParams.MATCH_PARENT));
		mLists.addView(mPortsTable, weighted(0, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(mStatus);
		layout.addView(mLists, weighted(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		layout.addView(mVideoPlayer, weighted(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		layout.addView(mMap, weighted(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		setContentView(layout);

		// The logger is started before login, so it is already running when a channel is picked.
		// Passing true makes the first login mandatory.
		mHandler.post(mVideoDelayLogger);
		showLogin(true);
	}

	/**
	 * Weight 1 with a zero size along the layout's axis splits the free space evenly. The three
	 * lists each get a third of the row's width, and in the vertical layout the lists, the video
	 * and the map each get a third of the height left under the status line.
	 */
	private static LinearLayout.LayoutParams weighted(int width, int height) {
		return new LinearLayout.LayoutParams(width, height, 1);
	}

	@Override
	protected void onDestroy() {
		// The logger is removed and all streams are taken back before the activity goes, so the
		// engine is not left feeding dead players. The transmitter exists only after Talk was
		// used.
		mHandler.removeCallbacks(mVideoDelayLogger);
		stopStreams();
		if (mTransmitter != null) {
			mTransmitter.StopAudio();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_LOGIN, 0, "Login");
		menu.add(0, MENU_OPTIONS, 0, "Options");
		menu.add(0, MENU_TALK, 0, "Talk");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_LOGIN:
			showLogin(false);
			return true;
		case MENU_OPTIONS:
			showOptions();
			return true;
		case MENU_TALK:
			talk();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	void loadSettings() {
		try {
			// Any failure falls back to default settings, whether the file is missing at the first
			// start or no longer deserializes.
			ObjectInputStream in = new ObjectInputStream(openFileInput(MRSSettings.filename));
			mSettings = (MRSSettings) in.readObject();
			in.close();
		} catch (Exception e) {
			mSettings = new MRSSettings();
		}
	}

	void saveSettings() {
		try {
			// MODE_PRIVATE replaces the whole file. On an IOException the in-memory settings stay
			// as they are, and only the log shows the failure.
			ObjectOutputStream out = new ObjectOutputStream(openFileOutput(MRSSettings.filename, MODE_PRIVATE));
			out.writeObject(mSettings);
			out.close();
		} catch (IOException e) {
			DLog.X(DLog.ERR, "Failed to save the settings: " + e.getMessage());
		}
	}

	/**
	 * The dismiss listener does the work. An OK stores the login as the newest entry, and an
	 * accepted login then refreshes the device list. A refused login opens a fresh dialog with the
	 * same mustLogin, so a mandatory login repeats until the server accepts one.
	 */
	void showLogin(final boolean mustLogin) {
		final LoginDialog dialog = new LoginDialog(this, mSettings);
		dialog.reloadLogins();
		dialog.setMustLogin(mustLogin);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				String server = dialog.getServer(), username = dialog.getUsername();
				if (!dialog.beenCanceled()) {
					mSettings.addLoginTupple(server, username, dialog.getPassword(), dialog.isSecure());
				}
				// Saved also on Cancel, so that Clear stays.
				saveSettings();
				if (dialog.beenCanceled()) {
					return;
				}
				// The native login runs synchronously on the main thread, and the status line
				// shows its outcome before the lists change.
				if (login(server, username, dialog.getPassword(), dialog.isSecure())) {
					mStatus.setText("Logged in to " + server + " as " + username);
					onLogin();
				} else {
					mStatus.setText("Login to " + server + " refused");
					showLogin(mustLogin);
				}
			}
		});
		dialog.show();
	}

	/** Lists the server's devices and selects the last device and channel again. */
	void onLogin() {
		// The previous session's streams are taken back before the device list is rebuilt under
		// them.
		stopStreams();
		mDeviceList.clear();
		for (int id : getDeviceIDs()) {
			mDeviceList.add(new NameIdPair(getDeviceName(id), id));
		}
		// A saved channel of -1, which selectDevice leaves after a device change, never matches
		// because channel ids start at 0, so no channel is restored then.
		int lastChannel = mSettings.mLastVideoChannel;
		// A saved device is selected again only if the server still lists it, and its channel only
		// if the rebuilt channel list contains that id.
		if (check(mDeviceList, mSettings.mLastDevice)) {
			selectDevice(mSettings.mLastDevice);
			if (check(mChannelList, lastChannel)) {
				selectChannel(lastChannel);
			}
		}
	}

	/**
	 * Scans the rows in order. It checks the first row with that id and returns true, or it
	 * returns false and leaves every row as it was.
	 */
	private static boolean check(SelectionTable table, int id) {
		for (int i = 0; i < table.getCount(); i++) {
			if (table.getItem(i).id == id) {
				table.setItemChecked(i, true);
				return true;
			}
		}
		return false;
	}

	/**
	 * Options take effect only on OK: the file is written and the screen mode is applied again,
	 * because the status-line option changes what full screen hides. Cancel leaves the file
	 * untouched.
	 */
	void showOptions() {
		final OptionsDialog dialog = new OptionsDialog(this, mSettings);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (dialog.bAccepted) {
					saveSettings();
					showScreenMode();
				}
			}
		});
		dialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The two tables are told apart by identity, and the row's stored id is passed on, not its
		// position.
		if (parent == mDeviceList) {
			selectDevice(mDeviceList.getItem(position).id);
		} else if (parent == mChannelList) {
			selectChannel(mChannelList.getItem(position).id);
		}
	}

	/**
	 * Old streams are taken back first, before the players are reassigned to the new device.
	 */
	void selectDevice(int id) {
		stopStreams();
		// A different device drops the saved channel, so the next login does not restore a channel
		// index that belongs to another device.
		if (id != mSettings.mLastDevice) {
			mSettings.mLastVideoChannel = -1;
		}
		mDevice = mSettings.mLastDevice = id;
		saveSettings();
		mStatus.setText(mDeviceList.getById(id).name);

		mChannelList.clear();
		// Channel ids are the 0-based indexes probed until the first disabled one, and their
		// labels are 1-based. Two enabled channels give "Channel 1" with id 0 and "Channel 2" with
		// id 1.
		for (int i = 0; mVideoPlayer.IsVideoChannelEnabled(id, i); i++) {
			mChannelList.add(new NameIdPair("Channel " + (i + 1), i));
		}

		// A new table is built for the device instead of the old one being refilled, and it is
		// appended, so it stays the row's third list.
		mLists.removeView(mPortsTable);
		mPortsTable = new PortsTable(this, R.id.textView1, id);
		for (int i = 0; i < getNumOutputPorts(id); i++) {
			mPortsTable.add(new Ports(i, getOutputPortName(id, i), getOutputPortValue(id, i), 0));
		}
		mLists.addView(mPortsTable, weighted(0, ViewGroup.LayoutParams.MATCH_PARENT));

		// The engine gives millionths of a degree, which is the unit GeoPoint takes.
		int[] position = getDevicePosition(id);
		mMap.setDeviceLocation(new GeoPoint(position[0], position[1]));

		// Only audio channel 0 is tried. If it is disabled or Assign gives null, the device stays
		// silent and no error is shown.
		if (mAudioPlayer.IsAudioChannelEnabled(id, 0)) {
			IMediaStreamTarget target = mAudioPlayer.Assign(id, 0);
			if (target != null) {
				setStreamTarget(id, SCT_AUDIO_STREAM, 0, target);
			}
		}
	}

	/**
	 * Uses the selected device, which is 0 if none is selected. The channel is saved only when the
	 * player accepted it, so a channel that failed is not restored at the next login.
	 */
	void selectChannel(int channel) {
		stopVideo();
		IMediaStreamTarget target = mVideoPlayer.Assign(mDevice, channel);
		if (target != null) {
			setStreamTarget(mDevice, SCT_VIDEO_STREAM, channel, target);
			mSettings.mLastVideoChannel = channel;
			saveSettings();
		}
	}

	void stopVideo() {
		if (mVideoPlayer.IsAssigned()) {
			// The engine gets the stream back before the player detaches, so sending stops before
			// the player lets go of its target.
			setStreamTarget(mVideoPlayer.getDeviceID(), SCT_VIDEO_STREAM, mVideoPlayer.getChannelIndex(), null);
			mVideoPlayer.Detach();
		}
	}

	void stopStreams() {
		stopVideo();
		// A device id of 0 means no audio is assigned, so only an assigned player is released.
		if (mAudioPlayer.getDeviceID() > 0) {
			setStreamTarget(mAudioPlayer.getDeviceID(), SCT_AUDIO_STREAM, mAudioPlayer.getChannelIndex(), null);
			mAudioPlayer.Stop();
		}
	}

	/** Starts talking to the selected device's audio-out channel 0, or stops. */
	void talk() {
		// Made on first use and kept, so later presses toggle the same transmitter.
		if (mTransmitter == null) {
			mTransmitter = new AudioOutTransmitter();
		}
		if (mTransmitter.isRunning()) {
			mTransmitter.StopAudio();
			mStatus.setText("Talk stopped");
		} else if (mTransmitter.IsAudioOutChannelEnabled(mDevice, 0) && mTransmitter.Assign(mDevice, 0)) {
			mStatus.setText("Talking to " + mDeviceList.getById(mDevice).name);
		}
	}

	@Override
	public void onDoubleTapVideoWindow() {
		mFullScreen = !mFullScreen;
		showScreenMode();
	}

	/** In full screen only the video stays, and the status line if the option says so. */
	void showScreenMode() {
		// Full screen hides the lists and the map, which leaves the video all the space the status
		// line does not take.
		int others = mFullScreen ? View.GONE : View.VISIBLE;
		mLists.setVisibility(others);
		mMap.setVisibility(others);
		mStatus.setVisibility(mFullScreen && !mSettings.mDisplayStatusInFullScreenMode ? View.GONE : View.VISIBLE);
		// getActionBar gives null when the theme has no action bar, so the bar is touched only
		// when one is present.
		ActionBar bar = getActionBar();
		if (bar != null) {
			if (mFullScreen) {
				bar.hide();
			} else {
				bar.show();
			}
		}
	}

	/**
	 * Implemented in libmrs. Each method takes the engine's device id, and port indexes run from 0
	 * to getNumOutputPorts minus one.
	 */
	public native String getOutputPortName(int deviceID, int port);
	public native int getOutputPortValue(int deviceID, int port);
	public native void setOutputPortValue(int deviceID, int port, int value);
	native boolean login(String server, String username, String password, boolean secure);
	native int[] getDeviceIDs();
	native String getDeviceName(int deviceID);
	native int getNumOutputPorts(int deviceID);
	// latitude and longitude in millionths of a degree
	native int[] getDevicePosition(int deviceID);
	native long GetTimestamp();
	// a null target takes the stream back
	native void setStreamTarget(int deviceID, int streamType, int channelIndex, IMediaStreamTarget target);
}
