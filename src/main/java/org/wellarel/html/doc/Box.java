package org.wellarel.html.doc;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * The root of a page header or footer (melvatro-page-header / melvatro-page-footer). It stays out
 * of the document flow; the converter fills its $[page], $[total] and $[title] place holders for
 * each page, lays it out at the page width and paints it in the page margin.
 */
public class Box extends BlockElement {

	/** Added to the 0-based page index to give the page number shown. */
	public int pageOffset = 1;
	private boolean active;
	/** the hash of the last fill; no caller passes MIN_VALUE, so the first fill always runs */
	private int lastFill = Integer.MIN_VALUE;

	public Box(Element parent, HashMap attrs, ElementKind kind, Document doc, CssStyleMap style) {
		super(parent, attrs, kind, doc, style);
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	/** The first page gets this number. */
	public void setInitialPageNumber(int number) {
		pageOffset = number;
	}

	/**
	 * Whether the box applies to the page: the scope style lists page numbers ("1,3"), or says
	 * "odd", "even", "first" or "all" (the default); "skipfirst" leaves out page 1.
	 */
	public boolean appliesTo(int pageNumber) {
		String scope = getStyle("scope", "all", false).trim().toLowerCase();
		if ("all".equals(scope) || scope.length() == 0) {
			return true;
		}
		if ("odd".equals(scope)) {
			return pageNumber % 2 == 1;
		}
		if ("even".equals(scope)) {
			return pageNumber % 2 == 0;
		}
		if ("first".equals(scope)) {
			return pageNumber == 1;
		}
		if ("skipfirst".equals(scope)) {
			return pageNumber != 1;
		}
		StringTokenizer st = new StringTokenizer(scope, ", ");
		while (st.hasMoreTokens()) {
			try {
				if (Integer.parseInt(st.nextToken()) == pageNumber) {
					return true;
				}
			} catch (NumberFormatException e) {
				// not a page number
			}
		}
		return false;
	}

	/** Puts the values into the place holders of the box's text ($[page], $[total], $[title]). */
	public void fill(Map values, int hash) {
		if (hash != lastFill) {
			lastFill = hash;
			applyVariables(values, hash);
		}
	}

	/** Cuts the box to the height. */
	public void trimTo(int height) {
		int inner = height - getVerticalInsets() + getMarginTop() + getMarginBottom();
		setInnerHeight(Math.max(0, inner));
	}
}
