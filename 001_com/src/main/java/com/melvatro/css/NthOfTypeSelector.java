/*
 * Matches :nth-of-type(an+b) by appending each element name to a history vector, counting how
 * often the current name occurs in it, and testing that count against step and offset. Between
 * calls the vector is parked in matchHistory, and reset brings it back into history.
 */
package com.melvatro.css;

import com.melvatro.css.util.AttributeSource;
import java.util.Vector;

public class NthOfTypeSelector extends Selector {

  private ValueHolder matchHistory = new ValueHolder();
  private Vector <Object> history;
  /**
   * Without exactly two coefficients, step stays -1 and offset stays 0.
   */
  private int step = -1, offset;

  NthOfTypeSelector(
      PseudoClassSelector part,
      Integer[] coeffs) {
    super(part);
    if (coeffs != null && coeffs.length == 2) {
      step = coeffs[0].intValue();
      offset = coeffs[1].intValue();
    }
  }

  @Override
  public void reset() {
    history = (Vector <Object>) matchHistory.get();
  }

  @Override
  public MatchResult match(
      String ns,
      String name,
      AttributeSource attributes,
      int parentIndex) {
    if (name == null) {
      return null;
    }
    boolean matched = false;
    if (history == null) {
      history = new Vector <Object>();
    }
    history.add(name);
    int count = 0;
    for (int k = 0; k < history.size(); k++) {
      if (name.equals(history.get(k))) {
        count++;
      }
    }
    // Example: step 2 with offset 1 matches counts 1, 3 and 5 (iter 0, 2, 4) but not 2; step -1
    // with offset 3 matches counts 1 to 3.
    int iter = count - offset;
    if (step == 0) {
      if (iter == 0) {
        matched = true;
      }
    } else if ((iter >= 0 && step > 0 ||
        iter <= 0 && step < 0) && (iter % step) == 0) {
      matched = true;
    }
    matchHistory.set(history);
    // history is cleared after each match, so a second match without a reset in between starts
    // from an empty vector.
    history = null;
    return matched ? MatchResult.MATCHED : null;
  }

  @Override
  public String toString() {
    return ":nth-of-type(" + step + "n" +
        (offset > 0 ? "+" : "") + offset + ")";
  }
}
