package com.other;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A set of bugs: the conditions a bug must all meet, column key ("mCurrentStatus", "field5",
 * "mCustomUF5_Score") to value. No condition means all bugs.
 */
public class SetDefinition {
	public Hashtable mFilters = new Hashtable();

	public SetDefinition() {
	}

	public SetDefinition(SetDefinition other) {
		mFilters.putAll(other.mFilters);
	}

	public boolean matches(BugStruct bs) {
		Enumeration e = mFilters.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (!FilterStruct.valueMatches(bs, key, (String) mFilters.get(key))) {
				return false;
			}
		}
		return true;
	}
}
