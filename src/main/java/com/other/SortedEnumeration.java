package com.other;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Enumerates the elements of another Enumeration in sorted order: natural order, or the order of
 * a comparator such as BugComparer.
 */
public class SortedEnumeration implements Enumeration {
	private Vector mSorted;
	private int mNext = 0;

	public SortedEnumeration(Enumeration e) {
		this(e, null);
	}

	public SortedEnumeration(Enumeration e, Comparator c) {
		mSorted = new Vector();
		while (e.hasMoreElements()) {
			mSorted.add(e.nextElement());
		}
		Collections.sort(mSorted, c);
	}

	public boolean hasMoreElements() {
		return mNext < mSorted.size();
	}

	public Object nextElement() {
		if (!hasMoreElements()) {
			throw new java.util.NoSuchElementException();
		}
		return mSorted.elementAt(mNext++);
	}
}
