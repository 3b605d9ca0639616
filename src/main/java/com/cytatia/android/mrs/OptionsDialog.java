/*
 * Edits two settings, status display in full-screen mode and video delay logging, on two tabs. The
 * checkboxes start from the given MRSSettings; OK copies them back into that same object and sets
 * bAccepted, while Cancel only dismisses, so the settings change only on OK.
 */
package com.cytatia.android.mrs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TabHost;

public class OptionsDialog extends Dialog {
	private CheckBox cbDisplayStatusInFullScreen;
	private CheckBox cbLogVideoDelay;
	private Button buttonOK;
	private Button buttonCancel;
	public boolean bAccepted = false;
	MRSSettings mSettings;
	
	public OptionsDialog(Context context, MRSSettings settings) {
		super(context);
		
		mSettings = settings;
		
		setContentView(R.layout.options);
		
		TabHost tabHost = (TabHost)findViewById(R.id.options_tab_host);
		
		buttonOK = (Button)findViewById(R.id.buttonOptionsOK);
		buttonCancel = (Button)findViewById(R.id.buttonOptionsCancel);
		
		cbDisplayStatusInFullScreen = (CheckBox)findViewById(R.id.checkboxDisplayStatusInFullScreen);
		cbLogVideoDelay = (CheckBox)findViewById(R.id.checkboxLogVideoDelay);
		
		cbDisplayStatusInFullScreen.setChecked(mSettings.mDisplayStatusInFullScreenMode);
		cbLogVideoDelay.setChecked(mSettings.mLogVideoDelay);
		
		bAccepted = false;
		
		
		//Tab Stuff
		tabHost.setup();

        TabHost.TabSpec spec1=tabHost.newTabSpec("UI");
        spec1.setContent(R.id.ui_tab_container);
        spec1.setIndicator("UI");

        tabHost.addTab(spec1);

        TabHost.TabSpec spec2=tabHost.newTabSpec("Logging");
        spec2.setContent(R.id.logging_tab_container);
        spec2.setIndicator("Logging");

        tabHost.addTab(spec2);
		
		buttonOK.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Both values are written only here, at the moment OK is pressed.
				mSettings.mDisplayStatusInFullScreenMode = cbDisplayStatusInFullScreen.isChecked();
				mSettings.mLogVideoDelay = cbLogVideoDelay.isChecked();
				bAccepted = true;
				dismiss();
			}
		});
		
		buttonCancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				bAccepted = false;
				dismiss();
			}
		});
	}

}
