/*
 * Checks the login and options dialogs end to end: what is saved, what the next start offers, and
 * when nothing is saved. Each start() makes a fresh activity that reads the same settings file.
 */
package com.cytatia.android.mrs;

import static com.cytatia.android.mrs.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void loginIsSavedAndOfferedAtTheNextStart() {
		MRS mrs = start();
		assertTrue(loginDialog().isShowing());
		// A mandatory first login offers no Cancel.
		assertFalse(loginDialog().findViewById(R.id.buttonLoginCancel).isEnabled());
		login("server.example", "anna", "secret");
		assertFalse(loginDialog().isShowing());
		assertEquals("Logged in to server.example as anna", mrs.mStatus.getText().toString());

		start();

		LoginDialog next = loginDialog();
		assertEquals(1, ((Spinner) next.findViewById(R.id.spinerServers)).getCount());
		assertEquals("server.example", next.getServer());
		assertEquals("anna", next.getUsername());
		assertEquals("secret", next.getPassword());
	}

	@Test
	public void refusedLoginShowsTheDialogAgain() {
		MRS mrs = start();
		LoginDialog first = loginDialog();
		// The Engine refuses an empty server, so the listener opens a new dialog.
		login("", "anna", "secret");
		assertNotSame(first, loginDialog());
		assertTrue(loginDialog().isShowing());
		assertEquals(0, mrs.mDeviceList.getCount());
	}

	@Test
	public void clearEmptiesTheSavedLogins() {
		loggedIn();
		MRS mrs = start();
		// A second server with another user adds an entry beside the first.
		login("other.example", "ben", "pw");
		assertEquals(2, mrs.mSettings.mServerList.size());
		// Opened from the menu, the login is not mandatory.
		shadowOf(mrs).clickMenuItem(MRS.MENU_LOGIN);
		idle(0);
		loginDialog().findViewById(R.id.buttonLoginClear).performClick();
		// The next start finds the list empty because the dismiss listener writes the file on
		// Cancel as well.
		loginDialog().findViewById(R.id.buttonLoginCancel).performClick();
		idle(0);
		assertEquals(0, start().mSettings.mServerList.size());
	}

	@Test
	public void optionsOkStoresBothFlagsAndCancelChangesNothing() {
		MRS mrs = loggedIn();
		shadowOf(mrs).clickMenuItem(MRS.MENU_OPTIONS);
		OptionsDialog options = (OptionsDialog) ShadowDialog.getLatestDialog();
		((CheckBox) options.findViewById(R.id.checkboxDisplayStatusInFullScreen)).setChecked(true);
		((CheckBox) options.findViewById(R.id.checkboxLogVideoDelay)).setChecked(true);
		options.findViewById(R.id.buttonOptionsOK).performClick();
		idle(0);

		mrs = start();
		assertTrue(mrs.mSettings.mDisplayStatusInFullScreenMode);
		assertTrue(mrs.mSettings.mLogVideoDelay);
		shadowOf(mrs).clickMenuItem(MRS.MENU_OPTIONS);
		options = (OptionsDialog) ShadowDialog.getLatestDialog();
		((CheckBox) options.findViewById(R.id.checkboxLogVideoDelay)).setChecked(false);
		// Cancel skips saveSettings, so the file keeps the earlier value even though the box was
		// unticked.
		options.findViewById(R.id.buttonOptionsCancel).performClick();
		idle(0);
		assertTrue(start().mSettings.mLogVideoDelay);
	}
}
