package com.other;

import java.nio.charset.StandardCharsets;

/**
 * Builds REST answers: a whole HTTP response with a JSON body, left in the request's RAW value.
 */
public class RestHandler {
	public static void sendResponse(Request req, String json) {
		req.mCurrent.put("RAW", HttpHandler.HTTP_OK +
				WriteWorker.secureHeaders() +
				"Content-Type: application/json; charset=UTF-8\r\n" +
				"Content-Length: " + json.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" +
				json);
	}

	/**
	 * An error answer {"status":"ERROR","message":...}; SUB tags in the message are substituted.
	 */
	public static void sendError(Request req, String message) {
		message = HttpHandler.subst(message, req, null);
		sendResponse(req, "{\"status\":\"ERROR\",\"message\":\"" + fixValueJSON(message) + "\"}");
	}

	/**
	 * The value as the inside of a JSON string: "" for null, else its text with backslash, quote
	 * and control characters escaped.
	 */
	public static String fixValueJSON(Object value) {
		if (value == null) {
			return "";
		}
		String s = value.toString();
		StringBuffer ret = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '"':
				ret.append("\\\"");
				break;
			case '\\':
				ret.append("\\\\");
				break;
			case '\n':
				ret.append("\\n");
				break;
			case '\r':
				ret.append("\\r");
				break;
			case '\t':
				ret.append("\\t");
				break;
			default:
				if (ch < 0x20) {
					ret.append(String.format("\\u%04x", new Integer(ch)));
				} else {
					ret.append(ch);
				}
			}
		}
		return ret.toString();
	}
}
