package com.other;

import java.util.Enumeration;

/**
 * Chooses the current set (page com.other.FilterBugs) and shows it with ViewAllBugs. The
 * conditions are the parameters field&lt;N&gt;, mCustomUF&lt;N&gt;_Score and the BugStruct column names
 * (mCurrentStatus=Open); RepDDSD_id starts from a saved set, useCurrent=1 from the current one.
 */
public class FilterBugs implements Action {
	public void process(Request req) {
		SetDefinition sd = new SetDefinition();
		if (req.getAttribute("useCurrent").length() > 0) {
			sd = new SetDefinition(Report.getReportSetDefinition(req));
		}
		Enumeration e = req.mCurrent.keys();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			if (isCondition(name)) {
				sd.mFilters.put(name, req.getAttribute(name));
			}
		}
		req.mLongTerm.put("SETDEFINITION", sd);
		req.mLongTerm.put("VABOFFSET", "0");
		req.mCurrent.remove("vaboffset");
		req.mCurrent.put("page", "com.other.ViewAllBugs");
	}

	private static boolean isCondition(String name) {
		if (name.matches("field[0-9]+") || name.matches("mCustomUF[0-9]+_Score")) {
			return true;
		}
		return MainMenu.mFieldNameTable.contains(name) && !name.equals("Attachments");
	}
}
