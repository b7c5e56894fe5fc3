package org.wellarel.css;

import org.wellarel.css.util.AttributeMap;

/**
 * "A B" (child false) and "A > B" (child true): B where an ancestor, or the parent, is an A.
 * Each element keeps whether it or (for descendants) an ancestor matched A.
 **/
public class DescendantSelector extends StyleResolver {

  private final StyleResolver ancestor;
  private final StyleResolver element;
  private final boolean child;
  private final ValueHolder matched = new ValueHolder();

  DescendantSelector(ResolverContext context, StyleResolver ancestor, StyleResolver element, boolean child) {
    super(context);
    this.ancestor = ancestor;
    this.element = element;
    this.child = child;
  }

  public void prepare() {
    ancestor.prepare();
    element.prepare();
  }

  public StyleMatch resolve(String elementName, String pseudoClass, AttributeMap attributes) {
    boolean underAncestor = matched.getFromParent() != null;
    StyleMatch a = ancestor.resolve(elementName, pseudoClass, attributes);
    boolean self = a != null && a.getPseudoElement() == null;
    // kept for the children: a descendant needs the mark of any ancestor, a child its parent's
    matched.set(self || (!child && underAncestor) ? Boolean.TRUE : null);
    // Runs whatever the ancestors are, so a resolver that keeps state sees every element.
    StyleMatch e = element.resolve(elementName, pseudoClass, attributes);
    return underAncestor ? e : null;
  }

  public String toString() {
    return ancestor + (child ? " > " : " ") + element;
  }
}
