package com.other;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One bug. The public fields listed in MainMenu.mFieldTable are its system columns; user field
 * values are Strings (checkboxes "on", related ids separated by spaces, dates epoch ms).
 */
public class BugStruct {
	public long mId;
	public String mTitle;
	public String mCurrentAssignedTo;
	public Date mEnteredDate;
	public String mCurrentStatus;
	public String mPriority;
	public Date mLastModifiedDate;
	public String mEnteredBy;
	public String mCategory;
	public String mSeverity;
	public String mDescription;
	public Date mDueDate;
	public Date mClosedDate;

	public int mContextId;
	public String mPriorityStringForm;
	public Vector mBugHistory = new Vector();

	/** user field id (Integer) to value */
	Hashtable mUserFields = new Hashtable();

	public Object getUserField(int n) {
		return mUserFields.get(new Integer(n));
	}

	public Object getUserField(UserField uf) {
		return getUserField(uf.mId);
	}

	/**
	 * The value as a number; 0 if unset or not a number.
	 */
	public double getUserFieldAsDouble(int n) {
		try {
			return Double.parseDouble(getUserField(n).toString().trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
