package com.other;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the bug edit page used by the other pages: ids, date formats, attachments, workflow.
 */
public class ModifyBug {
	/**
	 * The numeric id of a unique project id (see Project) of context ctx; anything else is
	 * returned unchanged.
	 */
	public static String getIdByUniqueId(String id, int ctx) {
		String prefix = Project.getPrefix(ctx) + "-";
		if (id.startsWith(prefix)) {
			return id.substring(prefix.length());
		}
		return id;
	}

	/**
	 * The user's date and time format; up may be null.
	 */
	public static DateFormat getShortDateTimeFormat(UserProfile up) {
		String pattern = up != null && up.mDateTimeFormat != null ? up.mDateTimeFormat : "yyyy-MM-dd HH:mm";
		return Util.getSimpleDateFormat(pattern);
	}

	/**
	 * The user's date format, as dates are entered; up may be null.
	 */
	public static DateFormat getDateFormatInput(UserProfile up) {
		String pattern = up != null && up.mDateFormat != null ? up.mDateFormat : "yyyy-MM-dd";
		return Util.getSimpleDateFormat(pattern);
	}

	static String attachmentUrl(AttachmentDescriptor ad) {
		try {
			return "<SUB URLADD>&page=com.other.ViewAttachment&attachment=" +
					URLEncoder.encode(ad.mAttachmentFilename, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The bug's attachments as HTML links (SUB tags still to substitute); "" if it has none. The
	 * list is the same read-only or not: no page here edits attachments.
	 */
	public static String getAttachText(String id, int ctx, boolean readOnly) {
		Vector atts = ContextManager.getBugManager(ctx).getAttachments(Long.parseLong(id));
		StringBuffer ret = new StringBuffer();
		for (int i = 0; atts != null && i < atts.size(); i++) {
			AttachmentDescriptor ad = (AttachmentDescriptor) atts.elementAt(i);
			ret.append("<a href=\"" + attachmentUrl(ad) + "\">" +
					HttpHandler.escapeHtml(ad.mOriginalFilename) + "</a>");
			ret.append("<br>");
		}
		return ret.toString();
	}

	/**
	 * The values the workflow allows next for a column, or null.
	 */
	public static Vector getFlowSet(String column, WorkflowStruct wf, Object entry) {
		return (Vector) wf.mFlowSets.get(column);
	}

	/**
	 * Replaces each [[image:N]] marker with an img tag showing attachment N of the request's
	 * context; markers of unknown attachments stay as written.
	 */
	public static String addEmbeddedAttachments(Request req, String text) {
		BugManager bm = ContextManager.getBugManager(req);
		Matcher m = Pattern.compile("\\[\\[image:([0-9]+)\\]\\]").matcher(text);
		StringBuffer ret = new StringBuffer();
		while (m.find()) {
			AttachmentDescriptor ad = bm.getAttachment(m.group(1));
			String img = ad != null ? "<img style=\"max-width: 100%;\" src=\"" + attachmentUrl(ad) + "\">" : m.group();
			m.appendReplacement(ret, Matcher.quoteReplacement(img));
		}
		m.appendTail(ret);
		return ret.toString();
	}
}
