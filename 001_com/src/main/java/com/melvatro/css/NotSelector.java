/*
 * Matches :not(...) by building one matcher per inner selector up front and matching only when
 * none of them matches. A null list gives no inner matchers, so every element matches.
 */
package com.melvatro.css;

import com.melvatro.css.util.AttributeSource;

public class NotSelector extends Selector {
  private Selector2[] sels;
  private Selector[] comps;

  /** css selectors with not */
  NotSelector(Selector2 part, Selector2[] sels) {
    super(part);
    if (sels != null) {
      comps = new Selector[sels.length];
      for (int i = 0; i < sels.length; i++) {
        comps[i] = sels[i].createMatcher();
      }
    } else {
      comps = new Selector[0];
    }
    this.sels = sels;
  }

  @Override
  public void reset() {
    for (int i = 0; i < comps.length; i++) {
      comps[i].reset();
    }
  }

  @Override
  public MatchResult match(
      String ns, String name,
      AttributeSource attributes,
      int parentIndex) {
    // Every inner matcher is called even after one has matched, so each keeps seeing every
    // element; calls after the first match get parentIndex 1.
    boolean result = true;
    for (int i = 0; i < comps.length; i++) {
      if (comps[i].match(
          ns, name, attributes,
          result ? parentIndex : 1) != null) {
        result = false;
      }
    }
    return result ? MatchResult.MATCHED : null;
  }

  @Override
  public String toString() {
    String s = ":not(";
    for (int i = 0; sels != null && i < sels.length; i++) {
      s = s + sels[i].toString();
      if (i < sels.length - 1) {
        s = s + ",";
      }
    }
    return s + ")";
  }
}
