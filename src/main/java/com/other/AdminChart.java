package com.other;

import java.util.Enumeration;

/**
 * Chart settings helpers.
 */
public class AdminChart {
	/**
	 * The columns as &lt;option&gt; tags (the selected one marked): the system columns, and the
	 * user fields as 100 + id when userFields is true.
	 */
	public static String getFieldsForSelect(Request req, String selected, boolean userFields) {
		StringBuffer ret = new StringBuffer();
		for (int c = 1; c <= 29; c++) {
			if (MainMenu.mFieldTable.get(new Integer(c)) != null) {
				ret.append(option("" + c, HttpHandler.subst((String) MainMenu.mTitleTable.get(new Integer(c)), req, null),
						selected));
			}
		}
		if (userFields) {
			BugManager bm = ContextManager.getBugManager(req);
			Enumeration e = new SortedEnumeration(bm.getFieldTable().keys());
			while (e.hasMoreElements()) {
				UserField uf = (UserField) bm.getFieldTable().get(e.nextElement());
				ret.append(option("" + (100 + uf.mId), HttpHandler.escapeHtml(uf.mName), selected));
			}
		}
		return ret.toString();
	}

	private static String option(String value, String label, String selected) {
		return "<option value=\"" + value + "\"" + (value.equals(selected) ? " selected" : "") + ">" + label +
				"</option>\n";
	}
}
