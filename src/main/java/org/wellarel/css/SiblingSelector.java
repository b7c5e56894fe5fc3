package org.wellarel.css;

import org.wellarel.css.util.AttributeMap;

/**
 * "A ~ B": B where an earlier element under the same parent is an A. (The adjacent "A + B" is
 * CascadeResolver.)
 **/
public class SiblingSelector extends StyleResolver {

  private final StyleResolver first;
  private final StyleResolver second;
  private final ValueHolder seen = new ValueHolder();

  SiblingSelector(ResolverContext context, StyleResolver first, StyleResolver second) {
    super(context);
    this.first = first;
    this.second = second;
  }

  public void prepare() {
    first.prepare();
    second.prepare();
  }

  public StyleMatch resolve(String elementName, String pseudoClass, AttributeMap attributes) {
    boolean afterFirst = seen.get() != null;
    StyleMatch e1 = first.resolve(elementName, pseudoClass, attributes);
    seen.set(afterFirst || (e1 != null && e1.getPseudoElement() == null) ? Boolean.TRUE : null);
    StyleMatch e2 = second.resolve(elementName, pseudoClass, attributes);
    return afterFirst ? e2 : null;
  }

  public String toString() {
    return first + " ~ " + second;
  }
}
