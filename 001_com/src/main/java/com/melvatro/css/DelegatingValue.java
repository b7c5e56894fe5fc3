/*
 * Wraps another CssPropertyValue and passes its string form and printing through to it. Two
 * instances are equal when they share a runtime class and have equal inner values, and the hash is
 * the inner hash plus a constant.
 */
package com.melvatro.css;

import java.io.PrintWriter;

public class DelegatingValue extends CssPropertyValue {
  CssPropertyValue inner;

  public DelegatingValue(CssPropertyValue inner) {
    this.inner = inner;
  }

  public CssPropertyValue getInner() {
    return inner;
  }

  @Override
  public String toString() {
    return inner.toString();
  }

  @Override
  public void write(PrintWriter out) {
    inner.write(out);
  }

  @Override
  public int hashCode() {
    return inner.hashCode() + 189;
  }

  @Override
  public boolean equals(Object o) {
    if (o.getClass() != getClass()) {
      return false;
    }
    return ((DelegatingValue) o).inner.equals(inner);
  }

}
