package org.wellarel.css;

/**
 * Matches one selector (or part of one) against the elements of a document. The engine calls
 * prepare and then resolve once for every element, in document order, whether or not an
 * earlier part matched: resolvers that combine others keep their state per element through
 * ValueHolder.
 **/
public abstract class StyleResolver {

  protected final ResolverContext context;

  protected StyleResolver(ResolverContext context) {
    this.context = context;
  }

  /**
   * Called before resolve for each element.
   */
  public void prepare() {
  }

  /**
   * @param elementName the element's name, lower case
   * @param pseudoClass the dynamic pseudo-class the element is in ("link" for a link), or null
   * @param attributes the element's attributes
   * @return null when the element does not match
   */
  public abstract StyleMatch resolve(String elementName, String pseudoClass,
                   org.wellarel.css.util.AttributeMap attributes);
}
