package com.other;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Runs the pages: processChain runs the Action named by "page" (and the ones it chains to), handle
 * turns the result into a whole HTTP response (the page's RAW value, or its template from the
 * data folder with every &lt;SUB name&gt; substituted).
 */
public class HttpHandler {
	public static final String HTTP_OK = "HTTP/1.1 200 OK\r\n";

	private static HttpHandler mInstance = new HttpHandler();

	public static HttpHandler getInstance() {
		return mInstance;
	}

	/**
	 * Runs the request's page and returns the whole HTTP response, a String or (for files) bytes.
	 * A page that throws LongRunningError has its thread run, the result stored under the
	 * thread's key, and is run again.
	 */
	public Object handle(Request req) {
		setBuiltInVariables(req);
		try {
			processChain(req);
		} catch (LongRunningError lre) {
			LongRunningThread thread = lre.getThread();
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(e);
			}
			req.mCurrent.put(thread.getKey(), thread.getResult());
			processChain(req);
		}
		Object raw = req.mCurrent.get("RAW");
		if (raw != null) {
			return raw;
		}
		String page = (String) req.mCurrent.get("page");
		String template = ContextManager.getTemplate(page.substring(page.lastIndexOf('.') + 1) + ".html");
		if (template == null) {
			throw new IllegalStateException("no template for page " + page);
		}
		return HTTP_OK + WriteWorker.secureHeaders() +
				"Content-Type: text/html; charset=UTF-8\r\n\r\n" +
				subst(template, req, null);
	}

	/**
	 * True if the name is a page: an Action class of com.other.
	 */
	public static boolean isAction(String page) {
		if (page == null || !page.startsWith("com.other.")) {
			return false;
		}
		try {
			return Action.class.isAssignableFrom(Class.forName(page, false, HttpHandler.class.getClassLoader()));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	/**
	 * Runs the Action named by "page", then the next one while an Action changes "page". Renders
	 * and sends nothing.
	 */
	public void processChain(Request req) {
		String last = null;
		String page = (String) req.mCurrent.get("page");
		while (page != null && !page.equals(last)) {
			if (!isAction(page)) {
				throw new IllegalArgumentException("not a page: " + page);
			}
			try {
				((Action) Class.forName(page).getDeclaredConstructor().newInstance()).process(req);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			last = page;
			page = (String) req.mCurrent.get("page");
		}
	}

	/**
	 * Puts the public fields of o into h as HTML text under prefix + field name (dates in the
	 * user's format); a bug's user fields go under prefix + "field" + id.
	 */
	public void populateObject(Hashtable h, String prefix, Object o, UserProfile up) {
		Field[] fields = o.getClass().getFields();
		for (int i = 0; i < fields.length; i++) {
			if (Modifier.isStatic(fields[i].getModifiers())) {
				continue;
			}
			try {
				Object value = fields[i].get(o);
				if (value instanceof Date) {
					value = ModifyBug.getShortDateTimeFormat(up).format((Date) value);
				} else if (value != null && !(value instanceof String || value instanceof Number ||
						value instanceof Boolean)) {
					continue;
				}
				h.put(prefix + fields[i].getName(), escapeHtml(value == null ? "" : value.toString()));
			} catch (IllegalAccessException e) {
				ExceptionHandler.handleException(e);
			}
		}
		if (o instanceof BugStruct) {
			BugStruct bs = (BugStruct) o;
			Enumeration e = bs.mUserFields.keys();
			while (e.hasMoreElements()) {
				Integer n = (Integer) e.nextElement();
				h.put(prefix + "field" + n, escapeHtml(ViewBug.getUserFieldText(bs, n.intValue(), up)));
			}
		}
	}

	/**
	 * Sets the variables every page may use: URLADD (the query start of links, carrying the
	 * session and context), HIDDENVAR (the same as hidden inputs), HEADERONLOAD1 (page start and
	 * form), staleEmailPageCheck, and, unless a page has set them, HEADER1 (page start) and HEADER2
	 * (the menu, string sMenu).
	 */
	public void setBuiltInVariables(Request req) {
		Object session = req.mLongTerm.get("sid");
		String sid = session == null ? "" : escapeHtml(session.toString());
		String urladd = "?sid=" + sid;
		String hidden = "<input type=hidden name=sid value=\"" + sid + "\">";
		if (req.mCurrent.get("contextId") != null) {
			int ctx = ContextManager.getContextId(req);
			urladd += "&contextId=" + ctx;
			hidden += "<input type=hidden name=contextId value=\"" + ctx + "\">";
		}
		req.mCurrent.put("URLADD", urladd);
		req.mCurrent.put("HIDDENVAR", hidden);
		req.mCurrent.put("HEADERONLOAD1", "<html><head><meta charset=\"UTF-8\"><title><SUB sTitle></title></head>\n" +
				"<body><form method=get action=\"/\">");
		req.mCurrent.put("staleEmailPageCheck", "" + System.currentTimeMillis());
		if (req.mCurrent.get("HEADER1") == null) {
			req.mCurrent.put("HEADER1", "<SUB HEADERONLOAD1>\n<SUB HIDDENVAR>\n");
		}
		if (req.mCurrent.get("HEADER2") == null) {
			req.mCurrent.put("HEADER2", "<SUB sMenu>\n");
		}
	}

	/**
	 * Replaces each &lt;SUB name&gt; with the value of name in the request's variables, else the
	 * session, else the strings (the context's STRINGS when strings is null); unknown names give
	 * "". Inserted values are substituted in turn, ten levels deep at most.
	 */
	public static String subst(String text, Request req, Hashtable strings) {
		if (strings == null) {
			strings = ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.STRINGS);
		}
		return subst(text, req, strings, 0);
	}

	private static String subst(String text, Request req, Hashtable strings, int depth) {
		if (text == null || depth > 10) {
			return text == null ? "" : text;
		}
		StringBuffer ret = new StringBuffer(text.length());
		int pos = 0;
		int start;
		while ((start = text.indexOf("<SUB ", pos)) >= 0) {
			int end = text.indexOf('>', start);
			if (end < 0) {
				break;
			}
			ret.append(text, pos, start);
			String name = text.substring(start + 5, end).trim();
			Object value = req.mCurrent.get(name);
			if (value == null) {
				value = req.mLongTerm.get(name);
			}
			if (value == null) {
				value = strings.get(name);
			}
			if (value != null) {
				ret.append(subst(value.toString(), req, strings, depth + 1));
			}
			pos = end + 1;
		}
		ret.append(text.substring(pos));
		return ret.toString();
	}

	static String escapeHtml(String s) {
		StringBuffer ret = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&':
				ret.append("&amp;");
				break;
			case '<':
				ret.append("&lt;");
				break;
			case '>':
				ret.append("&gt;");
				break;
			case '"':
				ret.append("&quot;");
				break;
			case '\'':
				ret.append("&#39;");
				break;
			default:
				ret.append(ch);
			}
		}
		return ret.toString();
	}
}
