/*
 * Name/value pair for one attribute. Names are always lowercased, and values are lowercased for
 * some names depending on a case flag. A bare attribute has no value until appendValue supplies
 * one; appended text is joined with ';' for style and with a space otherwise.
 */
package com.melvatro.css.util;

public class Attribute {
	public String name;
	public String value;
	public boolean bare;
	/**
	 * Cached hashCode; 0 means not yet computed, so text whose hash really is 0 is recomputed on
	 * every call.
	 */
	private int hash = 0;

	/**
	 * Create a "bare" (no value) attribute
	 */
	public Attribute(String name) {
		this.name = name.toLowerCase();
		this.bare = true;
	}

	public Attribute(String name, String value) {
		this(name, value, false);
	}

	public Attribute(String name, String value, boolean caseSensit) {
		this.name = name.toLowerCase();
		if ("class".equals(this.name) || "type".equals(this.name)) {
			// class and type values are lowercased unless caseSensit is set
			this.value = caseSensit ? value : value.toLowerCase();
		} else if ("rules".equals(this.name)) {
			// rules values are lowercased whatever caseSensit says.
			this.value = value.toLowerCase();
		} else {
			this.value = value;
		}
		this.bare = false;
	}

	public void appendValue(String more, boolean caseSensit) {
		if (more==null || "".equals(more)) {
			return;
		}
		if (bare) {
			bare = false;
			value = caseSensit ? more : more.toLowerCase();
		} else {
			if ("style".equals(name)) {
				value = value + ";" + (caseSensit ? more : more.toLowerCase());
			} else {
				value = value + " " + (caseSensit ? more : more.toLowerCase());
			}
		}

		// Clearing the cache makes hashCode recompute from the new value.
		hash = 0;
	}

	public boolean isBare() {
		return bare;
	}

	@Override
	public String toString() {
		if (bare) {
			return name;
		} else {
			return name+"="+value;
		}
	}

	@Override
	public int hashCode() {
		if (hash==0) {
			String s = toString();
			char[] c = s.toCharArray();
			int i = 0;
			int h = 1;
			// Walks from the last char back, weighting it by 1, the one before by 31, and so on,
			// which gives the same sum as String.hashCode, with int overflow wrapping.
			for ( int j = c.length-1; j>=0; j-- ) {
				i+= c[j]*h;
				h=(h<<5)-h;
			}
			hash=i;
		}
		return hash;
	}

}
