/*
 * Holds an id selector's name, writes it back with a leading hash, creates an IdSelector matcher
 * for it and reports the fixed specificity 1<<16.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class IdentValue extends Selector2 {

	private String ident; // without leading #

	public IdentValue(String text) {
		this.ident=text;
	}

	@Override
	public Selector createMatcher() {
		return new IdSelector(this, ident);
	}

	@Override
	public int specificity() {
		return 1<<16;
	}

	@Override
	public void writeTo(PrintWriter pw) {
		pw.print("#");
		pw.print(ident);
	}

}
