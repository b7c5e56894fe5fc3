package com.other;

import java.util.Vector;

/**
 * A user: groups, security filters and date format preferences (null = the defaults).
 */
public class UserProfile {
	public String mLogin;
	public Vector mGroups = new Vector();
	public Vector mSecurityFilters;
	public String mDateFormat;
	public String mDateTimeFormat;

	public Vector getGroups() {
		return mGroups;
	}

	public String toString() {
		return mLogin;
	}
}
