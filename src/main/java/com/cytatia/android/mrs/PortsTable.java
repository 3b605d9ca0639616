/*
 * Single-choice list of Ports whose rows come from an AddToAdapter built with the device id; item
 * clicks go to the MRS object given as context.
 */
package com.cytatia.android.mrs;

import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

	public class PortsTable extends ListView {
	
	MRS context;
	ArrayAdapter<Ports> adapter;
	CheckBox cb;
	int check;
	
	public PortsTable(MRS ctxt, int textViewResourceId, int deviceID) {
		
		super(ctxt);
		
		context = ctxt;
		
		adapter = new AddToAdapter(ctxt, textViewResourceId,deviceID);
		setAdapter(adapter);
		
		setChoiceMode(CHOICE_MODE_SINGLE);
		
		setOnItemClickListener(ctxt);
	}
	
	public void clear()
	{
		adapter.clear();
	}
	
	/**
	 * Keeps ids unique: a port whose id is already listed is skipped and false returned.
	 */
	public boolean add(Ports port) {
		if (getById(port.id) == null) {
			adapter.add(port);
			return true;
		}
		else {
			return false;
		}
	}
	

	/**
	 * Linear scan; null when no port has that id.
	 */
	public Ports getById(int id) {
		int count = getCount();
		for (int i = 0; i < count; i++ ) {
			Ports port = adapter.getItem(i);
			if (port.id == id) {
				return port;
			}
		}
		
		return null;
	}
}
