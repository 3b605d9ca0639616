/*
 * Shows one row per output port of a device, with the port's name and a checkbox for its value,
 * reading and writing both through the MRS context passed in.
 */
package com.cytatia.android.mrs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

public class AddToAdapter extends ArrayAdapter<Ports> {
	MRS context;
	int textViewResourceId;
	int deviceID;
	TextView name;
	CheckBox cb;

	public AddToAdapter(MRS context, int textViewResourceId, int deviceID) {
	 super(context,R.layout.row,textViewResourceId);
		this.context = context;
		this.textViewResourceId = textViewResourceId;
		this.deviceID = deviceID;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Each call inflates a fresh row and ignores convertView, so name and cb are overwritten
		// for every row.
		View m = inflater.inflate(R.layout.row, parent, false);
		name = (TextView) m.findViewById(R.id.textView1);
		cb = (CheckBox) m.findViewById(R.id.checkBox1);
		String outputPortName = context.getOutputPortName(deviceID, position);
		// An empty stored name falls back to a 1-based label, so position 0 shows Port 1.
		if(outputPortName.equals("")) {
			name.setText("Port " + (position+1));
		}
		else {
			name.setText(outputPortName);
		}
		if(context.getOutputPortValue(deviceID, position)==0) {
			cb.setChecked(false);
		}
		else {
			cb.setChecked(true);
		}
		cb.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Toggles the stored value rather than reading the checkbox: 0 becomes 1, and any
				// other value becomes 0.
				if(context.getOutputPortValue(deviceID, position)== 0) {
					context.setOutputPortValue(deviceID, position, 1);
				}
				else {
					context.setOutputPortValue(deviceID, position, 0);
				}
			}
		});
		return m;
	}
}
