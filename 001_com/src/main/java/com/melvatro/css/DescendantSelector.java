/*
 * Represents a "left right" descendant combinator: createMatcher builds a DescendantMatcher from
 * both parts' matchers, specificity adds their values, and writeTo prints them with a space
 * between. A missing part gives a DummySelector and specificity 0.
 */
package com.melvatro.css;

import java.io.PrintWriter;

/** css selector part object */
public class DescendantSelector extends Selector2 {
  Selector2 left;
  Selector2 right;

  DescendantSelector(Selector2 left, Selector2 right) {
    this.left = left;
    this.right = right;
  }

  /**
   * Built on the first createMatcher call and returned to every later caller, so all callers share
   * one matcher and its state.
   */
  DescendantMatcher cached;

  @Override
  public Selector createMatcher() {
    if (left == null || right == null) {
      return new DummySelector(null);
    }
    if (cached == null) {
      cached = new DescendantMatcher(this,
          left.createMatcher(), right.createMatcher());
    }
    return cached;
  }

  @Override
  public int specificity() {
    if (left == null || right == null) {
      return 0;
    }
    return add(left.specificity(), right.specificity());
  }

  @Override
  public void writeTo(PrintWriter out) {
    if (left != null) {
      left.writeTo(out);
    } else {
      out.print("NULL");
    }
    out.print(" ");
    if (right != null) {
      right.writeTo(out);
    } else {
      out.print("NULL");
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o.getClass() != getClass()) {
      return false;
    }
    DescendantSelector d = (DescendantSelector) o;
    return d.left.equals(left) && d.right.equals(right);
  }

  @Override
  public int hashCode() {
    // Weighting left by 3 makes swapped parts usually hash differently.
    return 3 * (left == null ? 0 : left.hashCode()) + (right == null ? 0 : right.hashCode());
  }
}
