package org.wellarel.css;

/**
 * What a StyleResolver reports for an element it matches: the element itself (getPseudoElement() null)
 * or one of its pseudo-elements, such as "before".
 **/
public class StyleMatch {

  /** a match of the element itself */
  public static final StyleMatch ELEMENT = new StyleMatch(null);

  private final String pseudoElement;

  public StyleMatch(String pseudoElement) {
    this.pseudoElement = pseudoElement;
  }

  /**
   * The pseudo-element the matching rule is for, or null when it is for the element itself.
   */
  public String getPseudoElement() {
    return pseudoElement;
  }

  public String toString() {
    return pseudoElement == null ? "element" : "::" + pseudoElement;
  }
}
