/*
 * Represents a "parent > child" combinator: createMatcher builds a new ChildMatcher from fresh
 * matchers of both parts on each call, specificity adds the parts' values, and writeTo prints them
 * around ">". When either part is null, the matcher is a DummySelector that never matches and
 * specificity is 0.
 */
package com.melvatro.css;

import java.io.PrintWriter;

/** css selector object */
public class ChildSelector extends Selector2 {
  private Selector2 parent;
  private Selector2 child;

  ChildSelector(Selector2 parent, Selector2 child) {
    this.parent = parent;
    this.child = child;
  }

  @Override
  public Selector createMatcher() {
    if (parent == null || child == null) {
      return new DummySelector(null);
    }
    return new ChildMatcher(this,
        parent.createMatcher(), child.createMatcher());
  }

  @Override
  public int specificity() {
    if (parent == null || child == null) {
      return 0;
    }
    return add(parent.specificity(), child.specificity());
  }

  @Override
  public void writeTo(PrintWriter out) {
    if (parent != null) {
      parent.writeTo(out);
    } else {
      out.print("NULL");
    }
    out.print(">");
    if (child != null) {
      child.writeTo(out);
    } else {
      out.print("NULL");
    }
  }
}
