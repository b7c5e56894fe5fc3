package org.wellarel.css;

/**
 * Combines two css resolvers. Both resolvers are run for every element; the
 * second one's result is only returned while the first one's previous result
 * left the cascade active.
 **/
public class CascadeResolver extends StyleResolver {

  private StyleResolver first;
  private StyleResolver second;
  private boolean firstActive;
  private ValueHolder firstState = new ValueHolder();

  /**
   * The first resolver's result is used only as a switch for the next element; only the second
   * resolver's result is returned.
   */
  CascadeResolver(ResolverContext relativeTo, StyleResolver primary, StyleResolver secondary) {
    super(relativeTo);
    first = primary;
    second = secondary;
  }

  /**
   * Prepares both resolvers and reads the initial state of the first one.
   */
  public void prepare() {
    first.prepare();
    // Read after first.prepare(), so the cascade starts active only if firstState holds a value by
    // then.
    this.firstActive = this.firstState.get() != null;
    second.prepare();
  }

  public StyleMatch resolve(String elementName, String pseudoClass,
                   org.wellarel.css.util.AttributeMap attributes) {

    // Captured before firstActive is overwritten below, so this element's result depends on the
    // previous element.
    boolean wasActive = firstActive;

    StyleMatch e1 = first.resolve(elementName,
                      pseudoClass, attributes);

    // the first resolver's result decides whether the second one applies next time
    firstActive = e1 != null && e1.getPseudoElement() == null;
    // kept for this element, so its next sibling's prepare reads it
    firstState.set(firstActive ? Boolean.TRUE : null);

    // Runs even when its result is dropped, so the second resolver sees every element.
    StyleMatch e2 = second.resolve(elementName,
                       pseudoClass, attributes);

    return wasActive ? e2 : null;
  }

  public String toString() {
    return first + " + " + second;
  }
}
