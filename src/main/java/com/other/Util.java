package com.other;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * String and collection helpers.
 */
public class Util {
	/**
	 * Splits at any of the delimiter characters; entries are trimmed and empty ones dropped.
	 */
	public static Vector string2Vector(String s, String delim) {
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(s, delim);
		while (st.hasMoreTokens()) {
			String next = st.nextToken().trim();
			if (next.length() > 0) {
				v.add(next);
			}
		}
		return v;
	}

	/**
	 * Splits a comma list, as written by hash2String and vector2String.
	 */
	public static String[] string2Array(String s) {
		return string2Array(s, ",");
	}

	public static String[] string2Array(String s, String delim) {
		Vector v = string2Vector(s, delim);
		return (String[]) v.toArray(new String[v.size()]);
	}

	/**
	 * The values as a comma list, in the order of their keys (a list field's positions).
	 */
	public static String hash2String(Hashtable h) {
		StringBuffer ret = new StringBuffer();
		Enumeration e = new SortedEnumeration(h.keys());
		while (e.hasMoreElements()) {
			if (ret.length() > 0) {
				ret.append(",");
			}
			ret.append(h.get(e.nextElement()));
		}
		return ret.toString();
	}

	public static String vector2String(Vector v) {
		StringBuffer ret = new StringBuffer();
		for (int i = 0; v != null && i < v.size(); i++) {
			if (i > 0) {
				ret.append(",");
			}
			ret.append(v.elementAt(i));
		}
		return ret.toString();
	}

	public static SimpleDateFormat getSimpleDateFormat(String pattern) {
		return new SimpleDateFormat(pattern);
	}
}
