/*
 * Base of element matchers: each keeps the Selector2 it was built from, returns a MatchResult or
 * null for an element through match, and clears per-element state through reset.
 */
package com.melvatro.css;

import com.melvatro.css.util.AttributeSource;

/** css selector part matcher */
public abstract class Selector {
  private Selector2 source;

  Selector(Selector2 source) {
    this.source = source;
  }

  public Selector2 getSource() {
    return source;
  }

  public abstract void reset();

  public abstract MatchResult match(
      String ns,
      String name,
      AttributeSource attributes,
      int parentIndex);

}
