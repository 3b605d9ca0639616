/*
 * Collects server, username, password and a secure flag for a login, prefilled from a spinner of
 * saved logins held in the shared MRSSettings. Picking a spinner entry copies that saved login
 * into the fields; Clear empties the saved list in place and reloads the spinner. OK and Cancel
 * both dismiss, recording which was pressed, and the caller then reads the fields through the
 * getters.
 */
package com.cytatia.android.mrs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Map;

class LoginDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private Spinner spinnerServers;
	private ArrayAdapter<CharSequence> adpServers; 
	private CheckBox checkboxSecure;
	private Button buttonOK;
	private Button buttonCancel;
	private Button buttonClear;
	private EditText textServer;
	private EditText textUsername;
	private EditText textPassword;
	private boolean canceled;
	MRSSettings mSettings;
	
	/**
	 * The spinner stays empty until reloadLogins is called. Back cannot close the dialog, so only
	 * OK or Cancel end it, and Cancel starts enabled.
	 */
	public LoginDialog(Context context, MRSSettings settings) {
		super(context);
		setTitle("Login");
		setContentView(R.layout.login);
		mSettings = settings;	// mSettings.mServerList contains the currently saved login information
		spinnerServers = (Spinner)findViewById(R.id.spinerServers);
    	adpServers = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item);
    	adpServers.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spinnerServers.setAdapter(adpServers);
    	spinnerServers.setOnItemSelectedListener(this);
    	checkboxSecure = (CheckBox)findViewById(R.id.checkboxSecure);
		buttonOK = (Button)findViewById(R.id.buttonLoginOK);
		buttonCancel = (Button)findViewById(R.id.buttonLoginCancel);
		buttonClear = (Button)findViewById(R.id.buttonLoginClear);
		textServer = (EditText)findViewById(R.id.textServer);
		textServer.setTextColor(Color.BLACK);
		textUsername = (EditText)findViewById(R.id.textUsername);
		textUsername.setTextColor(Color.BLACK);
		textPassword = (EditText)findViewById(R.id.textPassword);
		textPassword.setTextColor(Color.BLACK);
		buttonOK.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);
		buttonClear.setOnClickListener(this);
		setCancelable(false);
		setMustLogin(false);
	}
	
	@Override
	public void onClick(final View v) {
		if (v == buttonClear) {
			// This is the caller's own settings object, so the saved logins are emptied for every
			// holder of it, not just this dialog.
			mSettings.mServerList.clear();
			reloadLogins();
			return;
		}
		// OK sets canceled back to false, so a dialog shown again after Cancel and then closed
		// with OK reports not canceled.
		canceled = (v == buttonCancel);
		dismiss();		
	}
	
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, int position, long id) {
		// Spinner positions match mServerList indices because reloadLogins adds rows in list
		// order.
		Map<String, String> args = mSettings.mServerList.get(position);
		setServer(args.get(MRSSettings.SERVER));
		setUsername(args.get(MRSSettings.USERNAME));
		setPassword(args.get(MRSSettings.PASSWORD));
		// Any stored value other than YES leaves the box unchecked.
		setSecure(args.get(MRSSettings.SECURE).equals(MRSSettings.YES));
	}
	
	@Override
	public void onNothingSelected(final AdapterView<?> parent) {
		return;
	}

	/**
	 * With enable true, Cancel is disabled and OK is the only way out.
	 */
	public void setMustLogin(boolean enable) {
		buttonCancel.setEnabled(!enable);
	}
	
	public boolean beenCanceled() {
		return canceled;
	}
	
	public String getServer() {
		return textServer.getText().toString();
	}
	
	public String getUsername() {
		return textUsername.getText().toString();
	}

	public String getPassword() {
		return textPassword.getText().toString();
	}
	
	public boolean isSecure() {
		return checkboxSecure.isChecked();
	}
	
	public void reloadLogins() {
		adpServers.clear();
		for (int i = 0; i < mSettings.mServerList.size(); i++) {
			Map<String, String> args = mSettings.mServerList.get(i);
			adpServers.add(args.get(MRSSettings.SERVER) + " : " + args.get(MRSSettings.USERNAME));
		}
		// An empty list disables the spinner so nothing can be picked from it.
		boolean enabled = adpServers.getCount() > 0;
		spinnerServers.setEnabled(enabled);
		spinnerServers.setSelection(0);
	}

	public void setServer(String server) {
		textServer.setText(server, TextView.BufferType.NORMAL);
	}
	
	public void setUsername(String username) {
		textUsername.setText(username, TextView.BufferType.NORMAL);
	}
	
	public void setPassword(String password) {
		textPassword.setText(password, TextView.BufferType.NORMAL);
	}

	public void setSecure(boolean enable) {
		checkboxSecure.setChecked(enable);
	}
}
