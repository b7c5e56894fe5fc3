package org.wellarel.css;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * One selector of a style rule with the rule's declarations. A rule with several selectors
 * ("h1, h2 { ... }") gives one StyleRule per selector, sharing the declarations.
 **/
public class StyleRule {

  /** rules of the engine's default style sheet */
  public static final int USER_AGENT = 0;
  /** rules of the document's style sheets */
  public static final int AUTHOR = 1;

  public final StyleResolver selector;
  /** (ids, classes + attributes + pseudo-classes, elements) as 100-based digits: #a.b p = 10101 */
  public final int specificity;
  /** Declaration objects, shorthands already expanded */
  public final List declarations;
  public final int origin;
  /** the position of the rule among all rules of the engine */
  public final int order;
  /** media the rule is for; null for all */
  public final HashSet media;
  /**
   * For a selector without combinators: the key of the index the engine files it under (see
   * CssParser.indexKey); null when the rule must be tried on every element.
   */
  public final String[] indexKey;

  public StyleRule(StyleResolver selector, int specificity, List declarations, int origin, int order, HashSet media, String[] indexKey) {
    this.selector = selector;
    this.specificity = specificity;
    this.declarations = declarations == null ? new ArrayList() : declarations;
    this.origin = origin;
    this.order = order;
    this.media = media;
    this.indexKey = indexKey;
  }

  /**
   * One property: value is a TermValue, or an ImportantValue around one.
   */
  public static class Declaration {
    public final String property;
    public final CssValue value;

    public Declaration(String property, CssValue value) {
      this.property = property;
      this.value = value;
    }

    public boolean isImportant() {
      return value instanceof ImportantValue;
    }

    /** the value's text, without !important */
    public String getText() {
      CssValue v = value instanceof ImportantValue ? (CssValue)((ImportantValue)value).getInner() : value;
      return v.toString();
    }

    public String toString() {
      return property + ": " + value;
    }
  }

  public String toString() {
    return selector + " " + declarations;
  }
}
