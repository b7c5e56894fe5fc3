/*
 * Matches two matchers joined by "+": each element is tried against first, and second's result
 * counts only when first matched the preceding sibling. A stack keeps one flag per match call, and
 * reset pops it back into matchedFirst when an element is left, so the next sibling sees it.
 */
package com.melvatro.css;

import com.melvatro.css.util.AttributeSource;
import com.melvatro.util.IntStack;

/** css selector part object */
public class AdjacentSelector extends Selector {
  private Selector
      first,
      second;

  boolean matchedFirst;
  private IntStack matchStack = new IntStack(2);

  public AdjacentSelector(
      Selector2 source,
      Selector first,
      Selector second) {
    super(source);
    this.first = first;
    this.second = second;
  }

  @Override
  public void reset() {
    first.reset();
    second.reset();
    // matchedFirst is set when the last value pushed on matchStack marks a match of first.
    matchedFirst = matchStack.size() > 0 && matchStack.pop() == 1;
  }

  @Override
  public MatchResult match(
      String ns,
      String name,
      AttributeSource attributes,
      int parentIndex) {
    MatchResult r1 = first.match(
        ns, name, attributes, parentIndex),
        r2;
    // A pseudo-element result from first returns before anything is pushed, so that call leaves no
    // flag on the stack.
    if (r1 != null && r1.getPseudo() != null) {
      return null;
    }
    if (matchedFirst) {
      matchStack.push(1);
    } else {
      matchStack.push(r1 == null ? 0 : 1);
    }
    r2 = second.match(ns, name, attributes, matchedFirst ? parentIndex : 1);
    if (!matchedFirst) {
      r2 = null;
    }
    matchedFirst = false;
    return r2;
  }

  @Override
  public String toString() {
    return first + " + " + second;
  }
}
