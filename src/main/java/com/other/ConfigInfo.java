package com.other;

import java.util.Hashtable;

/**
 * The configuration tables of one context, by name: FIELDS (user field names), STRINGS (the texts
 * pages show, sXxx to text) and PRIORITY (priority code to name). NO_WORKFLOW is a request key that
 * switches workflow lookups off.
 */
public class ConfigInfo {
	public static final String FIELDS = "FIELDS";
	public static final String STRINGS = "STRINGS";
	public static final String PRIORITY = "PRIORITY";
	public static final String NO_WORKFLOW = "NO_WORKFLOW";

	private Hashtable mTables = new Hashtable();

	void setHashtable(String name, Hashtable table) {
		mTables.put(name, table);
	}

	/**
	 * The table, empty if this context has none.
	 */
	public Hashtable getHashtable(String name) {
		Hashtable table = (Hashtable) mTables.get(name);
		return table != null ? table : new Hashtable();
	}
}
