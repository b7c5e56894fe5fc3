package com.other;

import java.util.Vector;

/**
 * One security filter of a user (mLongTerm "SECFILTER" holds them): the user sees a bug only if
 * its column mField holds mValue, unless the user entered the bug or is assigned to it.
 */
public class FilterStruct {
	public String mField;
	public String mValue;

	public FilterStruct(String field, String value) {
		mField = field;
		mValue = value;
	}

	/**
	 * True if the filters do not apply to this bug: the request's user entered it or is assigned
	 * to it (or there is no bug to protect).
	 */
	public static boolean checkSecurityBypass(Request req, BugStruct bs) {
		if (bs == null) {
			return true;
		}
		String login = req.getAttribute("login");
		return login.length() > 0 &&
				(login.equals(bs.mEnteredBy) || login.equals(bs.mCurrentAssignedTo));
	}

	public static boolean bugPassesFilters(Vector filters, BugStruct bs, Request req) {
		for (int i = 0; i < filters.size(); i++) {
			FilterStruct fs = (FilterStruct) filters.elementAt(i);
			if (!valueMatches(bs, fs.mField, fs.mValue)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares one column of a bug with a wanted value. A system column ("mCurrentStatus") and a
	 * user field ("field5") match their value as written; a user field with options also matches
	 * the number of the option's position (the score the risk matrix links with), and
	 * "mCustomUF5_Score" matches that score only.
	 */
	public static boolean valueMatches(BugStruct bs, String key, String wanted) {
		try {
			if (key.startsWith("mCustomUF") && key.endsWith("_Score")) {
				int n = Integer.parseInt(key.substring(9, key.length() - 6));
				return wanted.equals("" + score(bs, n));
			}
			if (key.startsWith("field")) {
				int n = Integer.parseInt(key.substring(5));
				Object value = bs.getUserField(n);
				return wanted.equals(value) || wanted.equals("" + score(bs, n));
			}
			Object value = BugStruct.class.getField(key).get(bs);
			return value != null && wanted.equals(value.toString());
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			return false;
		}
	}

	/**
	 * The position of the bug's value among user field n's options, or the value as a number;
	 * -1 if neither.
	 */
	static int score(BugStruct bs, int n) {
		Object value = bs.getUserField(n);
		UserField uf = ContextManager.getBugManager(bs.mContextId).getField(n);
		String[] options = uf != null ? uf.getOptions() : null;
		for (int i = 0; options != null && value != null && i < options.length; i++) {
			if (options[i].equals(value)) {
				return i;
			}
		}
		try {
			return Integer.parseInt(value.toString().trim());
		} catch (Exception e) {
			return -1;
		}
	}
}
