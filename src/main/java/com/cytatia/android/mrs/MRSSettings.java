package com.cytatia.android.mrs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MRSSettings implements Serializable {
	/**
	 * The version stays 1, so stored settings remain readable only while field changes stay
	 * serialization-compatible.
	 */
	static final long serialVersionUID = 1;

	static final String filename = "MRSSettings";
	
	// A list of maps for server, username, password and whether to use encrypted communication.
	// The last saved combination is first on the list.
	public ArrayList<Map<String, String>> mServerList;
	
	public int mLastDevice;		// last selected device, or 0 if none
	public int mLastVideoChannel;	//last selected video channel, or -1 if none

	// whether to display the status in full-screen mode
	public boolean mDisplayStatusInFullScreenMode;
	
	// logging
	
	public boolean mLogVideoDelay;
	
	// keys and values of the login maps
	public static final String SERVER = "Server";
	public static final String USERNAME = "Username";
	public static final String PASSWORD = "Password";
	public static final String SECURE = "Secure";
	public static final String YES = "Yes";
	public static final String NO = "No";
	
	public MRSSettings() {
		mServerList = new ArrayList<Map<String, String>>();
		mLastDevice = 0;
		mLastVideoChannel = -1;
		mDisplayStatusInFullScreenMode = false;	// default values
		mLogVideoDelay = false; // default state is to not log
	}
	
	/**
	 * Moves a server/username pair to the front of the list with the new password and secure flag.
	 * Matching is case-sensitive.
	 */
	public void addLoginTupple(String newServer, String newUsername, String newPassword, boolean newSecure) {

		// remove any existing combinations for this server/username pair, since we will put this new one at the top of the list
		for (int i = 0; i < mServerList.size(); i++) {
			Map<String, String> args = mServerList.get(i);
			String server = args.get(SERVER);
			String username = args.get(USERNAME);
			if (server.equals(newServer) && username.equals(newUsername)) {
				mServerList.remove(i);
			}
		}
		// add the new combination
		Map<String, String> args = new HashMap<String, String>();
		args.put(SERVER, newServer);
		args.put(USERNAME, newUsername);
		args.put(PASSWORD, newPassword);
		args.put(SECURE, (newSecure ? YES : NO));
		// Inserting at index 0 keeps the most recent login first, which reloadLogins selects.
		mServerList.add(0, args);
	}
}
