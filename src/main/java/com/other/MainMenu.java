/*
 * Builds four tables keyed by column number, once at class load, from one row per column: the
 * BugStruct field, its name, its label and, where a history entry records the column, the BugEntry
 * field. Sorting, filtering and chart code read them, and getSetDefinition gives the session's
 * current set.
 */
package com.other;

import java.util.Hashtable;

/**
 * The column tables: column number to BugStruct field (mFieldTable), label (mTitleTable), name
 * (mFieldNameTable) and BugEntry field (mHistoryFieldList). Numbers missing from a table have no
 * such column; 23 is the attachments column.
 */
public class MainMenu {
	public static final Integer ID = new Integer(1);
	public static final Integer TITLE = new Integer(2);
	public static final Integer ASSIGNEDTO = new Integer(3);
	public static final Integer ENTEREDDATE = new Integer(4);
	public static final Integer STATUS = new Integer(5);
	public static final Integer PRIORITY = new Integer(6);
	public static final Integer LASTMODIFIEDDATE = new Integer(7);
	public static final Integer ENTEREDBY = new Integer(8);
	public static final Integer CATEGORY = new Integer(9);
	public static final Integer SEVERITY = new Integer(10);
	public static final Integer DESCRIPTION = new Integer(11);
	public static final Integer DUEDATE = new Integer(13);
	public static final Integer CLOSEDDATE = new Integer(14);
	/**
	 * Attachments (23) gets a name and a label but no BugStruct field, so loops that check
	 * mFieldTable, such as AdminChart's, skip it.
	 */
	public static final Integer ATTACHMENTS = new Integer(23);

	public static Hashtable mFieldTable = new Hashtable();
	public static Hashtable mTitleTable = new Hashtable();
	public static Hashtable mFieldNameTable = new Hashtable();
	public static Hashtable mHistoryFieldList = new Hashtable();

	static {
		// Each row holds the column number, the BugStruct field name, the label, and the BugEntry
		// field name, or null when the history does not record the column.
		Object[][] columns = {
				{ID, "mId", "Id", null},
				{TITLE, "mTitle", "Title", null},
				{ASSIGNEDTO, "mCurrentAssignedTo", "Assigned To", "mAssignedTo"},
				{ENTEREDDATE, "mEnteredDate", "Entered", "mWhen"},
				{STATUS, "mCurrentStatus", "Status", "mStatus"},
				{PRIORITY, "mPriority", "Priority", null},
				{LASTMODIFIEDDATE, "mLastModifiedDate", "Last Modified", null},
				{ENTEREDBY, "mEnteredBy", "Entered By", "mWho"},
				{CATEGORY, "mCategory", "Category", null},
				{SEVERITY, "mSeverity", "Severity", null},
				{DESCRIPTION, "mDescription", "Description", "mDescription"},
				{DUEDATE, "mDueDate", "Due Date", null},
				{CLOSEDDATE, "mClosedDate", "Closed Date", null}};
		try {
			for (int i = 0; i < columns.length; i++) {
				Integer col = (Integer) columns[i][0];
				// getField resolves the name at load; a misspelt or non-public name throws
				// NoSuchFieldException, which becomes an ExceptionInInitializerError so the class
				// fails to load.
				mFieldTable.put(col, BugStruct.class.getField((String) columns[i][1]));
				mFieldNameTable.put(col, columns[i][1]);
				mTitleTable.put(col, columns[i][2]);
				if (columns[i][3] != null) {
					mHistoryFieldList.put(col, BugEntry.class.getField((String) columns[i][3]));
				}
			}
		} catch (NoSuchFieldException e) {
			throw new ExceptionInInitializerError(e);
		}
		mFieldNameTable.put(ATTACHMENTS, "Attachments");
		mTitleTable.put(ATTACHMENTS, "Attachments");
	}

	/**
	 * The session's current set (the last filter chosen), all bugs if none.
	 */
	public static SetDefinition getSetDefinition(Request req) {
		SetDefinition sd = (SetDefinition) req.mLongTerm.get("SETDEFINITION");
		// With no stored set, a fresh empty one is returned each call; this method does not put it
		// in the session, so changes made to it are not kept here.
		return sd != null ? sd : new SetDefinition();
	}
}
