/*
 * A matcher with no state whose match returns null for every element, so it never matches; the
 * combinators use it when a part is missing.
 */
package com.melvatro.css;

import com.melvatro.css.util.AttributeSource;

public class DummySelector extends Selector {

  DummySelector(Selector2 source) {
    super(source);
  }

  @Override
  public void reset() {
  }

  @Override
  public MatchResult match(
      String ns, String name,
      AttributeSource attributes,
      int parentIndex) {
    return null;
  }


  @Override
  public String toString() {
    return "[DUMMY]";
  }

}
