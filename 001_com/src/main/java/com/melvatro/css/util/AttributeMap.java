/*
 * Stores attribute values in a Hashtable keyed by plain name, dropping the namespace argument on
 * put and on lookup. The copy constructor clones another AttributeMap's table, or copies any other
 * AttributeSource entry by entry through its iterator. MapIterator positions on the first key when
 * it is created and reads each value back from the table.
 */
package com.melvatro.css.util;

import java.util.Enumeration;
import java.util.Hashtable;

public class AttributeMap implements AttributeSource {

	/**
	 * attribute values (never null), keyed by attribute name
	 */
	private Hashtable<String, Object> values;

	public AttributeMap() {
		values = new Hashtable<>();
	}

	public AttributeMap(AttributeSource defaultStyle) {
		if (defaultStyle instanceof AttributeMap) {
			// Hashtable.clone is shallow: the table is new, but its keys and values are shared.
			values = (Hashtable<String, Object>) ((AttributeMap)defaultStyle).values.clone();
		} else {
			values = new Hashtable<>();
			for (AttributeIterator i = defaultStyle.iterator(); i.hasNext();) {
				// Read the current entry, then advance; null values from the source are dropped by
				// put.
				put(i.getUri(), i.getKey(), i.getValue());
				i.advance();
			}
		}
	}

	public void put (String prefix, String name, Object value) {
		// Hashtable rejects null values, so a null value becomes a removal instead.
		if (value==null) {
			values.remove(name);
		} else {
			values.put(name, value);
		}
	}

	@Override
	public Object getAttribute(String scheme, String name) {
		return values.get(name);
	}

	@Override
	public AttributeIterator iterator() {
		return new MapIterator();
	}

	public AttributeMap createEmpty() {
		AttributeMap am = new AttributeMap();
		return am;
    }

    /***
     * Key wrapping an attribute name; only the name takes part in equality.
     */
    final static class NameKey {
		String key;
		/**
		 * Only qName is kept; localName is ignored.
		 */
		NameKey(String localName, String qName) {
			this.key = qName;
		}
		@Override
		public boolean equals(Object anObject) {
			if (this==anObject) {
				return true;
			}
			if (anObject==null) {
				return false;
			}
			try {
				// An object of another type makes the cast fail, and it is treated as not equal.
				NameKey nk = (NameKey)anObject;
				return key.equals(nk.key);
			} catch (Exception ex) {
				return false;
			}
		}

		@Override
		public int hashCode() {
			return key.hashCode();
		}
    }

	final class MapIterator implements AttributeIterator {

		Enumeration keys = values.keys();

		Object current;

		MapIterator() {
			// Steps onto the first key so that hasNext is false straight away for an empty map.
			advance();
		}

		@Override
		public boolean hasNext() {
			// Works because Hashtable never holds null keys.
			return current!=null;
		}

		@Override
		public void advance() {
			if (keys.hasMoreElements()) {
				current = keys.nextElement();
			} else {
				current = null;
			}
		}

		@Override
		public String getUri() {
			// namespaces are not kept
			return null;
		}

		@Override
		public String getKey() {
			// Keys stored through put are Strings; this branch unwraps a NameKey key if one is
			// present.
			if (current instanceof NameKey) {
				return ((NameKey)current).key;
			} else {
				return (String)current;
			}
		}

		@Override
		public Object getValue() {
			// Looks the value up again, so it shows any change made since advance, and null if the
			// key was removed.
			return values.get(current);
    	}
    }

}
