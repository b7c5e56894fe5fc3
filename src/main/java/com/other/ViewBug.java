package com.other;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Shows one bug (page com.other.ViewBug, "bugId"): fills viewString (the bug's heading),
 * FIELDORDER (its fields as a table), bugHistory, cssContents and custom&lt;N&gt; (the text of user
 * field N). Without a bugId it does nothing.
 */
public class ViewBug implements Action {
	public void process(Request req) {
		String bugId = (String) req.mCurrent.get("bugId");
		if (bugId == null) {
			return;
		}
		BugManager bm = ContextManager.getBugManager(req);
		BugStruct bs = null;
		try {
			bs = bm.getFullBug(Long.parseLong(bugId.trim()));
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
		}
		if (bs == null) {
			req.mCurrent.put("errorMessage", "<SUB sBugDoesNotExist>");
			return;
		}
		if (!mayView(req, bs)) {
			req.mCurrent.put("errorMessage", "<SUB sWarnNoPermission>");
			return;
		}
		UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
		Hashtable pri = ContextManager.getConfigInfo(bs.mContextId).getHashtable(ConfigInfo.PRIORITY);
		Properties props = ContextManager.getGlobalProperties(req);

		req.mCurrent.put("viewString", "<a href=\"<SUB URLADD>&page=com.other.ViewBug&bugId=" + bs.mId + "\">" +
				HttpHandler.escapeHtml(Project.getUniqueProjectId(bs)) + "</a> " +
				HttpHandler.escapeHtml(bs.mTitle == null ? "" : bs.mTitle));

		StringBuffer fields = new StringBuffer("<table class=bugFields>\n");
		for (int c = 1; c <= 29; c++) {
			Field f = (Field) MainMenu.mFieldTable.get(new Integer(c));
			if (f != null) {
				Object value = Report.getFieldValue(req, bm, up, pri, f, c, true, bs);
				fields.append(row(HttpHandler.subst((String) MainMenu.mTitleTable.get(new Integer(c)), req, null), value.toString()));
			}
		}
		Enumeration e = new SortedEnumeration(bs.mUserFields.keys());
		while (e.hasMoreElements()) {
			Integer n = (Integer) e.nextElement();
			UserField uf = bm.getField(n.intValue());
			String text = HttpHandler.escapeHtml(getUserFieldText(bs, n.intValue(), up));
			req.mCurrent.put("custom" + n, text);
			if (uf != null) {
				fields.append(row(HttpHandler.escapeHtml(UserField.getNameTranslation(req, uf)), text));
			}
		}
		String atts = ModifyBug.getAttachText("" + bs.mId, bs.mContextId, true);
		if (atts.length() > 0) {
			fields.append(row(HttpHandler.subst((String) MainMenu.mTitleTable.get(MainMenu.ATTACHMENTS), req, null), atts));
		}
		fields.append("</table>\n");
		req.mCurrent.put("FIELDORDER", fields.toString());
		req.mCurrent.put("bugHistory", getHistory(bm, bs, up));
		req.mCurrent.put("cssContents", Report.getCss(props.getProperty("styleName")));
	}

	private static String row(String label, String value) {
		return "<tr><th align=left>" + label + "</th><td>" + value + "</td></tr>\n";
	}

	/**
	 * The history as a table: one row per entry with when, who, status, assignee, the user fields
	 * it changed and its comment.
	 */
	private static String getHistory(BugManager bm, BugStruct bs, UserProfile up) {
		StringBuffer ret = new StringBuffer("<table class=bugHistory>\n");
		for (int i = 0; i < bs.mBugHistory.size(); i++) {
			BugEntry be = (BugEntry) bs.mBugHistory.elementAt(i);
			StringBuffer changes = new StringBuffer();
			Enumeration e = new SortedEnumeration(be.mUserFields.keys());
			while (e.hasMoreElements()) {
				Integer n = (Integer) e.nextElement();
				UserField uf = bm.getField(n.intValue());
				changes.append(HttpHandler.escapeHtml((uf != null ? uf.mName : "field" + n) + ": " +
						be.mUserFields.get(n)) + "<br>");
			}
			ret.append("<tr><td>" + (be.mWhen != null ? ModifyBug.getShortDateTimeFormat(up).format(be.mWhen) : "") +
					"</td><td>" + text(be.mWho) + "</td><td>" + text(be.mStatus) + "</td><td>" + text(be.mAssignedTo) +
					"</td><td>" + changes + text(be.mDescription) + "</td></tr>\n");
		}
		ret.append("</table>\n");
		return ret.toString();
	}

	private static String text(String s) {
		return s == null ? "" : HttpHandler.escapeHtml(s);
	}

	/**
	 * The comments of the bug's history, oldest first, as HTML.
	 */
	public static Object getDiscussion(Request req, BugStruct bs, UserProfile up) {
		StringBuffer ret = new StringBuffer();
		for (int i = 0; bs.mBugHistory != null && i < bs.mBugHistory.size(); i++) {
			BugEntry be = (BugEntry) bs.mBugHistory.elementAt(i);
			if (be.mDescription != null && be.mDescription.length() > 0) {
				ret.append("<div class=discussion><b>" + text(be.mWho) + "</b> " +
						(be.mWhen != null ? ModifyBug.getShortDateTimeFormat(up).format(be.mWhen) : "") +
						"<br>" + text(be.mDescription) + "</div>\n");
			}
		}
		return ret;
	}

	/**
	 * The text of user field n (a date field in the user's date format); "" if unset.
	 */
	static String getUserFieldText(BugStruct bs, int n, UserProfile up) {
		Object value = bs.getUserField(n);
		if (value == null) {
			return "";
		}
		UserField uf = ContextManager.getBugManager(bs.mContextId).getField(n);
		if (uf != null && uf.mType == 5) {
			try {
				return ModifyBug.getDateFormatInput(up).format(new Date(Long.parseLong(value.toString().trim())));
			} catch (NumberFormatException e) {
				// not epoch milliseconds: shown as written
			}
		}
		return value.toString();
	}

	/**
	 * True if the request's user may see the bug: the session's security filters (unless the
	 * bug bypasses them) and the group permissions.
	 */
	static boolean mayView(Request req, BugStruct bs) {
		Vector secFilters = (Vector) req.mLongTerm.get("SECFILTER");
		if (secFilters != null && !FilterStruct.checkSecurityBypass(req, bs) &&
				!FilterStruct.bugPassesFilters(secFilters, bs, req)) {
			return false;
		}
		return CardiganGroupings.checkCardiganPermissions(req, bs);
	}
}
