package com.cytatia.android.mrs;

/**
 * A name shown in a SelectionTable, with the id that it stands for.
 */
class NameIdPair {
	public String name;
	public int id;

	public NameIdPair(String name, int id) {
		this.name = name;
		this.id = id;
	}

	@Override
	public String toString() {
		return name;
	}
}
