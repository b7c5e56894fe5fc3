package org.wellarel.css;

import java.util.HashMap;

import org.wellarel.css.util.AttributeMap;

/**
 * The element sequence the resolvers of one style-sheet engine match against: the element
 * entered last, with its parent and previous sibling. Elements are entered in document order
 * and left when their end tag comes. While the engine resolves an element it is the active
 * context of the thread, which ValueHolder uses to know the element.
 **/
public class ResolverContext {

  private static final ThreadLocal active = new ThreadLocal();

  /**
   * One entered element (or text run, which only counts for nothing but its presence).
   */
  public static class Node {
    public final String name;
    public final AttributeMap attributes;
    public final Node parent;
    /**
     * The element before this one under the same parent, text runs left out. Only the element
     * entered last keeps it: once the next one is entered nothing reads it again, and dropping
     * it keeps the elements already passed from staying in memory.
     */
    public Node previous;
    /** 1 for the first element under its parent */
    public final int index;
    public final boolean text;
    Node lastElement;
    final HashMap values = new HashMap();
    /** what the engine records for this element */
    public Object data;
    /** the element's font size in pixels as the engine computed it */
    public double fontSize = 16;

    Node(String name, AttributeMap attributes, Node parent, boolean text) {
      this.name = name;
      this.attributes = attributes;
      this.parent = parent;
      this.text = text;
      this.previous = (parent == null || text) ? null : parent.lastElement;
      this.index = previous == null ? 1 : previous.index + 1;
      if (parent != null && !text) {
        parent.lastElement = this;
      }
      if (previous != null) {
        previous.previous = null;
      }
    }

    /** the value of the attribute, or null */
    public String getAttribute(String name) {
      return attributes == null ? null : attributes.getValue(name);
    }
  }

  /** stands above the root element, so that the root has a parent with no values */
  private final Node top = new Node("#document", null, null, false);
  private Node current = top;
  private int depth = 0;

  public Node enter(String name, AttributeMap attributes, boolean text) {
    current = new Node(name, attributes, current, text);
    depth++;
    return current;
  }

  /** leaves the element entered last; more leaves than enters are ignored */
  public void leave() {
    if (current != top) {
      // its children and what the engine recorded are not read again
      current.lastElement = null;
      current.data = null;
      current = current.parent;
      depth--;
    }
  }

  /** the element entered last and not left yet (the document node before the first) */
  public Node current() {
    return current;
  }

  public int depth() {
    return depth;
  }

  /** makes this the context ValueHolder uses in this thread */
  public void activate() {
    active.set(this);
  }

  public void deactivate() {
    active.remove();
  }

  static ResolverContext active() {
    ResolverContext c = (ResolverContext) active.get();
    if (c == null) {
      throw new IllegalStateException("no active resolver context");
    }
    return c;
  }
}
