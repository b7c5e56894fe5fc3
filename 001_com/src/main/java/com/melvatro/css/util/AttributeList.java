/*
 * Ordered list of Attribute objects exposed through the SAX Attributes interface. Name lookups are
 * case-insensitive linear scans that stop at the first match. putAttribute appends to an attribute
 * already present under that name instead of adding a second one. getHashKey sorts the list in
 * place by name and hashes the joined attribute strings into a cached key, which putAttribute
 * clears. Namespaces are not kept: URIs are empty and local names equal qualified names.
 */
package com.melvatro.css.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.Attributes;

public class AttributeList extends ArrayList implements Attributes {
	private String hashCache;

	public AttributeList() {

	}

	/**
	 * Copies references only, so the Attribute objects are shared with defaultStyle and
	 * appendValue on one list shows in the other.
	 */
	public AttributeList(AttributeList defaultStyle) {
		this.addAll(defaultStyle);
	}

	@Override
	public Object clone() {
		// Builds a new list rather than calling super.clone, so hashCache starts empty; the
		// Attribute objects themselves are shared.
		AttributeList attrList = new AttributeList();
		attrList.addAll(this);
		return attrList;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Iterator i = iterator(); i.hasNext();) {
			Attribute a = (Attribute) i.next();
			sb.append(" ");

			if (a.value != null) {
				final boolean hasSingleQuote = a.value.indexOf('\'') >= 0;
				final boolean hasDoubleQuote = a.value.indexOf('\"') >= 0;
				// single quotes only when the value holds double quotes but no single ones
				if (!hasSingleQuote && hasDoubleQuote) {
					sb.append(a.isBare() ? a.name : a.name + "='" + a.value + "'");
					continue;
				}
			}

			// Default form wraps the value in double quotes; bare attributes print only their
			// name.
			sb.append(a.isBare() ? a.name : a.name + "=\"" + a.value + "\"");
		}

		return sb.toString();
	}

	@Override
	public String getValue(String name) {
		for (Iterator i = iterator(); i.hasNext();) {
			Attribute a = (Attribute) i.next();
			if (a.name.equalsIgnoreCase(name)) {
				// A bare attribute reports null, the same as an absent one; isBare tells the two
				// apart.
				return a.isBare() ? null : a.value;
			}
		}
		return null;
	}

    public boolean isBare(final String name) {
        for (Iterator i = iterator(); i.hasNext();) {
            Attribute a = (Attribute) i.next();
            if (a.name.equalsIgnoreCase(name)) {
                return a.isBare();
            }
        }
        // An absent name reports false, the same as one that has a value.
        return false;
    }

	@Override
	public int getLength() {
		return size();
	}

	@Override
	public String getURI(int index) {
		return "";
	}

	@Override
	public String getLocalName(int index) {
		return getQName(index);
	}

	@Override
	public String getQName(int index) {
		// Attribute lowercases names, so this returns the lowercase form.
		return ((Attribute) get(index)).name;
	}

	@Override
	public String getType(int index) {
		return "CDATA";
	}

	public void setAttribute(String name, String value) {
		putAttribute(name, value, false);
	}

	public void putAttribute(String name, String value, boolean caseSensit) {
		// Any call to putAttribute drops the cached hash key.
		hashCache = null;
		for (Iterator i = iterator(); i.hasNext();) {
			Attribute a = (Attribute) i.next();
			if (a.name.equalsIgnoreCase(name)) {
				// An existing name gets the value appended through appendValue; a null or empty
				// value leaves it unchanged.
				a.appendValue(value, caseSensit);
				return;
			}
		}
		// A null value creates a bare attribute.
		if (value == null) {
			this.add(new Attribute(name));
		} else {
			this.add(new Attribute(name, value, caseSensit));
		}
	}

	@Override
	public String getValue(int index) {
		// Returns null for a bare attribute.
		return ((Attribute) get(index)).value;
	}

	@Override
	public int getIndex(String uri, String localName) {
		return getIndex(localName);
	}

	@Override
	public int getIndex(String qName) {
		int i=0;
		for (Iterator it = iterator(); it.hasNext();) {
			Attribute a = (Attribute) it.next();
			if (a.name.equalsIgnoreCase(qName)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	@Override
	public String getType(String uri, String localName) {
		// getType ignores its index and returns CDATA, so this holds even for an empty list or an
		// unknown name.
		return getType(0);
	}

	@Override
	public String getType(String qName) {
		return getType(0);
	}

	@Override
	public String getValue(String uri, String localName) {
		return getValue(localName);
	}

	/**
	 * Entries arrive in the HashMap's iteration order, and each becomes a new Attribute with
	 * caseSensit false, even when that name is already in the list.
	 */
	public void addAll2(HashMap h) {
		String k;
		String v;
		for (Iterator i = h.keySet().iterator(); i.hasNext();) {
			v = (String) h.get(k = (String) i.next());
			this.add(new Attribute(k, v));
		}
	}

	/**
	 * Same 31-based sum as Attribute.hashCode, e.g. "ab" gives 'b'*1 + 'a'*31 = 98 + 3007 = 3105.
	 */
	public int hashString(String s) {
		char[] c = s.toCharArray();
		int i = 0;
		int h = 1;
		for (int j = c.length - 1; j >= 0; j--) {
			i += c[j] * h;
			h = (h << 5) - h;
		}
		return i;
	}

	public String getHashKey() {
		if (hashCache==null) {
			// The text starts with the attribute count, e.g. a=1 and b=2 give "2a=1b=2" before
			// hashing.
			StringBuilder sb = new StringBuilder("" + size());
			// Sorting reorders this list itself, so index-based getters see the new order after
			// the first call.
			Collections.sort(this, new Comparator() {
				@Override
				public int compare(Object arg0, Object arg1) {
					if (!(arg0 instanceof Attribute) || !(arg1 instanceof Attribute)) {
						return 0;
					}
					String k0 = ((Attribute) arg0).name;
					String k1 = ((Attribute) arg1).name;
					return k0.compareTo(k1);
				}
			});

			for (Iterator i = iterator(); i.hasNext();) {
				Attribute a = (Attribute) i.next();
				sb.append(a.toString());
			}
			// Only the int hash is kept, so different attribute sets can end up with the same key.
			hashCache = ""+hashString(sb.toString());
		}
		return hashCache;

	}

}
