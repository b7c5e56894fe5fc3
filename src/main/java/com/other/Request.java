package com.other;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One request: mCurrent holds the parameters and the page variables of this request (a repeated
 * parameter holds a Vector of its values), mLongTerm the session data kept between requests.
 */
public class Request {
	public Hashtable mCurrent = new Hashtable();
	public Hashtable mLongTerm = new Hashtable();

	public Request() {
	}

	/**
	 * The value of a parameter as a String; "" if absent, the first value if repeated.
	 */
	public String getAttribute(String name) {
		Object value = mCurrent.get(name);
		if (value instanceof Vector) {
			Vector v = (Vector) value;
			value = v.isEmpty() ? null : v.firstElement();
		}
		return value == null ? "" : value.toString();
	}

	/**
	 * All values of a parameter, or null if absent.
	 */
	public Vector getAttributesAsVector(String name) {
		Object value = mCurrent.get(name);
		if (value == null) {
			return null;
		}
		if (value instanceof Vector) {
			return new Vector((Vector) value);
		}
		Vector v = new Vector();
		v.add(value.toString());
		return v;
	}
}
