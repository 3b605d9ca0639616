/*
 * Drives device and channel selection, video playback, gestures on the video and full-screen mode
 * through the running app. Results are checked in the app's fields, in the Engine's device records
 * and in the log. Device list position 0 is the Patrol unit (101: two channels, with a PTZ engine
 * on channel 0). Position 1 is the Gate camera (202: one channel). This follows the order in which
 * the Engine lists them.
 */
package com.cytatia.android.mrs;

import static com.cytatia.android.mrs.TestApp.*;
import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;

import nativeengine.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevicesVideoTest {
	@Test
	public void devicesShowTheirChannelsAndComeBackAfterARestart() {
		MRS mrs = loggedIn();
		assertEquals(2, mrs.mDeviceList.getCount());
		assertEquals("Gate camera", mrs.mDeviceList.getItem(1).name);
		click(mrs.mDeviceList, 1);
		assertEquals(1, mrs.mChannelList.getCount());
		click(mrs.mDeviceList, 0);
		assertEquals(2, mrs.mChannelList.getCount());
		click(mrs.mChannelList, 1);

		// A second start reads the settings file written by the first, so onLogin checks and
		// reassigns the saved device and channel.
		mrs = loggedIn();
		assertEquals(0, mrs.mDeviceList.getCheckedItemPosition());
		assertEquals(1, mrs.mChannelList.getCheckedItemPosition());
		assertEquals(101, mrs.mVideoPlayer.getDeviceID());
		assertEquals(1, mrs.mVideoPlayer.getChannelIndex());
	}

	@Test
	public void aClickedChannelPlaysUntilAnotherIsChosen() {
		MRS mrs = loggedIn();
		click(mrs.mDeviceList, 0);
		click(mrs.mChannelList, 0);
		// Looper time drives the Engine's packet sender, so idling for a second plays frames.
		idle(1000);
		long shown = mrs.mVideoPlayer.getLastPresentationTimestamp();
		assertTrue(shown > 0);
		idle(1000);
		assertTrue(mrs.mVideoPlayer.getLastPresentationTimestamp() > shown);

		click(mrs.mChannelList, 1);
		idle(1000);
		// Stream type 1 is video, and picking another channel takes the old one back first.
		assertTrue(log("Engine").contains("Patrol unit: stream 1 channel 0 stopped"));
		shown = mrs.mVideoPlayer.getLastPresentationTimestamp();
		// Switching device stops the channel that was playing; channel 0 of the Gate camera then
		// carries on to later timestamps.
		click(mrs.mDeviceList, 1);
		click(mrs.mChannelList, 0);
		idle(1000);
		assertTrue(log("Engine").contains("Patrol unit: stream 1 channel 1 stopped"));
		assertTrue(mrs.mVideoPlayer.getLastPresentationTimestamp() > shown);
	}

	@Test
	public void packetsStagedBeyondADecoderBufferGoOutInParts() {
		MRS mrs = loggedIn();
		IMediaStreamTarget decoder = mrs.mVideoPlayer.Assign(101, 0);
		// the decoder offers its buffers on the looper, so both packets are staged, 400000 bytes
		// for buffers of 262144
		assertTrue(decoder.EnqueueMediaPacket(Engine.KEY_FRAME, 1, new byte[200000]));
		assertTrue(decoder.EnqueueMediaPacket(0, 2, new byte[200000]));
		idle(100);
		// The output so far carries the key frame's time of 1.
		assertEquals(1, mrs.mVideoPlayer.getLastPresentationTimestamp());
	}

	@Test
	public void flingAndPinchSteerOnlyAChannelWithAPTZEngine() {
		MRS mrs = loggedIn();
		click(mrs.mDeviceList, 0);
		click(mrs.mChannelList, 0);
		idle(1000);	// the device's clock starts at 0, and a fling this soon would follow a pinch
		fling(mrs.mVideoPlayer);
		pinch(mrs.mVideoPlayer);
		List<String> commands = Engine.get().device(101).ptzCommands;
		assertEquals("[move engine 0 time 1000 angle 180 speed 80, zoom engine 0 time 400]", commands.toString());

		// Channel 1 has no PTZ engine (-1), so the same gestures add no command.
		click(mrs.mChannelList, 1);
		fling(mrs.mVideoPlayer);
		pinch(mrs.mVideoPlayer);
		assertEquals(2, commands.size());
	}

	@Test
	public void doubleTapTogglesFullScreen() {
		MRS mrs = loggedIn();
		doubleTap(mrs.mVideoPlayer);
		// With the option off, full screen hides the status line as well.
		assertEquals(View.GONE, mrs.mLists.getVisibility());
		assertEquals(View.GONE, mrs.mMap.getVisibility());
		assertEquals(View.GONE, mrs.mStatus.getVisibility());
		doubleTap(mrs.mVideoPlayer);
		assertEquals(View.VISIBLE, mrs.mLists.getVisibility());
		assertEquals(View.VISIBLE, mrs.mStatus.getVisibility());

		// Set only in memory; showScreenMode reads it on the next toggle.
		mrs.mSettings.mDisplayStatusInFullScreenMode = true;
		doubleTap(mrs.mVideoPlayer);
		assertEquals(View.GONE, mrs.mMap.getVisibility());
		assertEquals(View.VISIBLE, mrs.mStatus.getVisibility());
	}

	@Test
	public void videoDelayIsLoggedOnlyWithTheOption() {
		MRS mrs = loggedIn();
		click(mrs.mDeviceList, 0);
		click(mrs.mChannelList, 0);
		// The logger ticks once per looper second, so three seconds with the option off must log
		// nothing, and three with it on must log at least two lines.
		idle(3000);
		assertFalse(log("MRS").contains("Video delay"));
		mrs.mSettings.mLogVideoDelay = true;
		idle(3000);
		assertTrue(log("MRS").matches("(?s).*(Video delay: \\d+ us.*){2}"));
	}

	/**
	 * Joins a tag's messages with newlines, so one contains call or one (?s) match covers all of
	 * the entries.
	 */
	static String log(String tag) {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	private static void fling(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 100, 20);
		// Four moves, 100 px and 10 ms apart, drag the finger from y 20 to y 420 in about 40 ms.
		for (int y = 120; y <= 420; y += 100) {
			idle(10);
			touch(view, MotionEvent.ACTION_MOVE, 100, y);
		}
		idle(10);
		touch(view, MotionEvent.ACTION_UP, 100, 420);
		// Lets anything the gesture posted run before the commands are read.
		idle(1000);
	}

	private static void doubleTap(View view) {
		for (int i = 0; i < 2; i++) {
			touch(view, MotionEvent.ACTION_DOWN, 50, 50);
			touch(view, MotionEvent.ACTION_UP, 50, 50);
			// The second tap follows 50 ms after the first, well inside Android's double-tap
			// timeout.
			idle(50);
		}
		idle(1000);
	}

	/** Two fingers 200 px apart, then 250 px when the pinch begins, and 500 px at the end. */
	private static void pinch(View view) {
		// Column 0 is the distance between the fingers, which sit symmetric around x 300. A
		// distance of 200 px puts them at 200 and 400, and 500 px puts them at 50 and 550.
		float[][] steps = { { 200, 0 }, { 200, 1 }, { 250, 2 }, { 500, 2 }, { 500, 3 } };
		// Pointer index 1 is packed into the action, so the event puts down or lifts the second
		// finger.
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
			MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) };
		long start = android.os.SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++) {
			int fingers = i == 0 ? 1 : 2;
			MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
			MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
			for (int f = 0; f < fingers; f++) {
				properties[f] = new MotionEvent.PointerProperties();
				properties[f].id = f;
				coords[f] = new MotionEvent.PointerCoords();
				coords[f].x = 300 + (f == 0 ? -1 : 1) * steps[i][0] / 2;
				coords[f].y = 200;
			}
			// All events share one down time and come 100 ms apart, so the pinch spans 400 ms.
			view.dispatchTouchEvent(MotionEvent.obtain(start, start + 100 * i, actions[i], fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		// The remaining finger lifts to end the gesture.
		touch(view, MotionEvent.ACTION_UP, 100, 200);
		idle(1000);
	}
}
