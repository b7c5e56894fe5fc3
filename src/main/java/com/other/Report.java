package com.other;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Hashtable;

/**
 * The report page (page com.other.Report, "reportClass" = a ReportAction of com.other.reports):
 * runs the report over the current set and shows it as REPORT, with its field choices. Also the
 * helpers reports share.
 */
public class Report implements Action {
	public void process(Request req) {
		String reportClass = req.getAttribute("reportClass");
		ReportAction ra;
		try {
			if (!reportClass.startsWith("com.other.reports.")) {
				throw new ClassNotFoundException(reportClass);
			}
			Class c = Class.forName(reportClass, false, Report.class.getClassLoader());
			if (!ReportAction.class.isAssignableFrom(c)) {
				throw new ClassNotFoundException(reportClass);
			}
			ra = (ReportAction) c.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			req.mCurrent.put("REPORT", "<SUB sReportUnknown>");
			return;
		}
		req.mCurrent.put("reportClassName", HttpHandler.escapeHtml(reportClass));
		ReportStruct rs = new ReportStruct();
		ra.setDefaults(req);
		ra.populateReportStruct(req, rs);
		ra.populateRequest(req, rs);
		ra.populateRequestForSelect(req, rs);
		try {
			req.mCurrent.put("REPORT", ra.runReport(req, new StringBuffer()));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			req.mCurrent.put("REPORT", "<SUB sReportFailed>");
		}
	}

	/**
	 * The set a report covers: the saved set named by RepDDSD_id, else the session's current set.
	 */
	public static SetDefinition getReportSetDefinition(Request req) {
		Object id = req.mCurrent.get("RepDDSD_id");
		if (id != null) {
			SetDefinition sd = (SetDefinition) ContextManager.getBugManager(req).mSavedSets.get(id.toString());
			if (sd != null) {
				return sd;
			}
		}
		return MainMenu.getSetDefinition(req);
	}

	/**
	 * The style sheet templates/&lt;styleName&gt;.css (style.css if no name) as a style element, ""
	 * if missing.
	 */
	public static String getInlineCss(Request req, String styleName) {
		String css = getCss(styleName);
		return css.length() > 0 ? "<style>\n" + css + "</style>\n" : "";
	}

	static String getCss(String styleName) {
		String css = ContextManager.getTemplate((styleName != null ? styleName : "style") + ".css");
		return css != null ? css : "";
	}

	/**
	 * The display text of column col of the bug (f is its field, null for user fields, col above
	 * 100): dates in the user's format, priorities by name; HTML-escaped if html is true.
	 */
	public static Object getFieldValue(Request req, BugManager bm, UserProfile up, Hashtable pri, Field f, int col,
			boolean html, BugStruct bs) {
		String text;
		if (col > 100) {
			text = ViewBug.getUserFieldText(bs, col - 100, up);
		} else {
			Object value;
			try {
				value = f.get(bs);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			if (value instanceof Date) {
				if (col == MainMenu.DUEDATE.intValue() || col == MainMenu.CLOSEDDATE.intValue()) {
					value = ModifyBug.getDateFormatInput(up).format((Date) value);
				} else {
					value = ModifyBug.getShortDateTimeFormat(up).format((Date) value);
				}
			} else if (MainMenu.PRIORITY.intValue() == col && value != null && pri.get(value) != null) {
				value = pri.get(value);
			}
			text = value == null ? "" : value.toString();
		}
		return html ? HttpHandler.escapeHtml(text) : text;
	}
}
