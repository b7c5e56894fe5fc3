/*
 * Selector that ignores the element and attributes it is given and always returns the same
 * MatchResult built from its text; reset has nothing to clear.
 */
package com.melvatro.css;

import com.melvatro.css.util.AttributeSource;

public class StringTerm extends Selector {

	MatchResult text;

	StringTerm(PseudoElementSelector child, String text) {
		super(child);
		this.text = new MatchResult(text);
	}

	@Override
	public void reset() {
	}

	@Override
	public MatchResult match(String namespace, String element, AttributeSource attributes, int depth) {
		return text;
	}

	@Override
	public String toString() {
		return text.toString();
	}

}
