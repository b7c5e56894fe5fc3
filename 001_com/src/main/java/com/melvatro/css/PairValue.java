/*
 * Joins two selectors separated by a space. It builds one CombinatorSelector from both sides'
 * matchers, sums their specificity with add, and falls back to a DummySelector, zero specificity
 * or the text NULL when a side is null.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class PairValue extends Selector2 {

	private Selector2 first;
	private Selector2 second;
	CombinatorSelector cache;

	PairValue(Selector2 v1, Selector2 v2) {
		this.second = v2;
		this.first = v1;
	}

	@Override
	public Selector createMatcher() {
		if (first==null || second==null) {
			// either side of the pair may be null
			return new DummySelector(null);
		}
		// The matcher is built once and cached, so repeated calls return the same instance with
		// whatever state it holds.
		if (cache==null) {
			cache = new CombinatorSelector(this, first.createMatcher(), second.createMatcher());
		}
		return cache;
	}

	@Override
	public int specificity() {
		if (first==null || second==null) {
			return 0;
		}
		return add(first.specificity(), second.specificity());
	}

	@Override
	public void writeTo(PrintWriter pw) {
		if (first!=null) {
			first.writeTo(pw);
		} else {
			pw.print("NULL");
		}
		pw.print(" ");
		if (second!=null) {
			second.writeTo(pw);
		} else {
			pw.print("NULL");
		}
	}
}
