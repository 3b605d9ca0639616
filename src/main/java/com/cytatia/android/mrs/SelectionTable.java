/*
 * Single-choice list of NameIdPair rows in which each id appears at most once; add and remove
 * locate rows by id and report whether anything changed. Item clicks go to the context, which the
 * constructor casts to AdapterView.OnItemClickListener.
 */
package com.cytatia.android.mrs;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

class SelectionTable extends ListView {
	
	private ArrayAdapter<NameIdPair> adapter;

	public SelectionTable(Context context, int layoutId) {
		super(context);
		
		adapter = new ArrayAdapter<NameIdPair>(context, layoutId);
		setAdapter(adapter);
		
		setChoiceMode(CHOICE_MODE_SINGLE);
		
		// A context that does not implement the listener makes this cast throw ClassCastException.
		setOnItemClickListener((AdapterView.OnItemClickListener)context);
	}
	
	public void clear() { adapter.clear(); }

	public boolean add(NameIdPair tuple){
		if (getById(tuple.id) == null) {
			adapter.add(tuple);
			return true;
		}
		else{
			return false;
		}
	}
	
	public boolean remove(int id) {
		NameIdPair tuple = getById(id);
		if (tuple != null) {
			adapter.remove(tuple);
			return true;
		}
		else {
			return false;
		}
	}
	
	public NameIdPair getById(int id) {
		int count = getCount();
		for (int i = 0; i < count; i++ ) {
			NameIdPair tuple = adapter.getItem(i);
			if (tuple.id == id) {
				return tuple;
			}
		}
		return null;
	}
	
	public NameIdPair getItem(int i){ return adapter.getItem(i); }
	
	/**
	 * Reads the adapter directly, so getById scans exactly the adapter's items.
	 */
	@Override
	public int getCount() { return adapter.getCount(); }
}
