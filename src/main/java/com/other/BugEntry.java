package com.other;

import java.util.Date;
import java.util.Hashtable;

/**
 * One entry of a bug's history: who changed it when, the status and assignee after the change,
 * the comment, and the user field values this entry set.
 */
public class BugEntry {
	public String mWho;
	public Date mWhen;
	public String mAssignedTo;
	public String mStatus;
	public String mDescription;

	/** user field id (Integer) to the value set in this entry */
	Hashtable mUserFields = new Hashtable();

	/**
	 * The value this entry set for user field n of bug bs, or null if the entry left it unchanged.
	 */
	public Object getUserField(BugStruct bs, int n) {
		return mUserFields.get(new Integer(n));
	}
}
