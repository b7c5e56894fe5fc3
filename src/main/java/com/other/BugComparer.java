package com.other;

import java.lang.reflect.Field;
import java.util.Comparator;

/**
 * Orders bugs of a context by one column (setType: the column number; above 100 a user field),
 * then by id. Text compares ignoring case, numbers and dates by value; unset values come first.
 */
public class BugComparer implements Comparator {
	private int mContextId;
	private int mColumn = 1;

	public BugComparer(int contextId) {
		mContextId = contextId;
	}

	public void setType(double type) {
		mColumn = (int) type;
	}

	private Object value(BugStruct bs) {
		Object value = null;
		try {
			if (mColumn > 100) {
				value = bs.getUserField(mColumn - 100);
			} else {
				Field f = (Field) MainMenu.mFieldTable.get(new Integer(mColumn));
				value = f != null ? f.get(bs) : null;
			}
		} catch (IllegalAccessException e) {
			ExceptionHandler.handleException(e);
		}
		return value;
	}

	public int compare(Object o1, Object o2) {
		BugStruct b1 = (BugStruct) o1;
		BugStruct b2 = (BugStruct) o2;
		Object v1 = value(b1);
		Object v2 = value(b2);
		int c;
		if (v1 == null || v2 == null) {
			c = (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
		} else if (v1 instanceof String || v1.getClass() != v2.getClass()) {
			c = v1.toString().compareToIgnoreCase(v2.toString());
		} else {
			c = ((Comparable) v1).compareTo(v2);
		}
		if (c == 0) {
			c = Long.compare(b1.mId, b2.mId);
		}
		return c;
	}
}
