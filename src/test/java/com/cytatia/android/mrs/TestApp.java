/*
 * Helpers that start the app under Robolectric and act on it through dialogs, list clicks and
 * touches. After each step they run the paused main looper, so posted work and dismiss listeners
 * finish.
 */
package com.cytatia.android.mrs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Starts the app and works it as a user would. */
class TestApp {
	static MRS start() {
		MRS mrs = Robolectric.buildActivity(MRS.class).setup().get();
		idle(0);
		return mrs;
	}

	static MRS loggedIn() {
		MRS mrs = start();
		login("server.example", "anna", "secret");
		return mrs;
	}

	static void idle(long ms) {
		// Advances the main looper's clock by ms and runs every task due by then; idle(0) runs
		// only what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper in real time too, for the threads of the microphone and the map. */
	static void run(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			idle(50);
		}
	}

	static LoginDialog loginDialog() {
		return (LoginDialog) ShadowDialog.getLatestDialog();
	}

	static void login(String server, String username, String password) {
		LoginDialog dialog = loginDialog();
		dialog.setServer(server);
		dialog.setUsername(username);
		dialog.setPassword(password);
		// OK dismisses the dialog, and idle(0) lets MRS's dismiss listener perform the login.
		dialog.findViewById(R.id.buttonLoginOK).performClick();
		idle(0);
	}

	static void click(SelectionTable table, int position) {
		shadowOf(table).performItemClick(position);
		idle(0);
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant, and no modifier keys are set.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
