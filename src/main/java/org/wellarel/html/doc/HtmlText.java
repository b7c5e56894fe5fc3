package org.wellarel.html.doc;

/**
 * Static text helpers for the text of elements (the files also call this class TextUtils and
 * TextUtil).
 */
public class HtmlText {

	private HtmlText() {
	}

	/**
	 * Normalizes the white space of a text as HTML renders it: each run of spaces, tabs and line
	 * feeds becomes one space, unless preserveSpaces keeps the spaces and tabs or keepLineFeeds
	 * keeps the line feeds; trim also drops white space at both ends.
	 */
	public static String normalize(String text, boolean preserveSpaces, boolean keepLineFeeds, boolean trim) {
		if (text == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(text.length());
		boolean inSpace = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r') {
				continue;
			}
			if (c == '\n' && keepLineFeeds) {
				sb.append(c);
				inSpace = false;
				continue;
			}
			if (c == ' ' || c == '\t' || c == '\n' || c == '\f') {
				if (preserveSpaces && c != '\n') {
					sb.append(c);
				} else if (!inSpace) {
					sb.append(' ');
				}
				inSpace = true;
				continue;
			}
			inSpace = false;
			sb.append(c);
		}
		String result = sb.toString();
		return trim ? result.trim() : result;
	}

	public static String normalizeText(String text, boolean preserveSpaces, boolean keepLineFeeds, boolean trim) {
		return normalize(text, preserveSpaces, keepLineFeeds, trim);
	}

	public static String prepareText(String text, boolean preserveSpaces, boolean keepLineFeeds) {
		return normalize(text, preserveSpaces, keepLineFeeds, false);
	}
}
