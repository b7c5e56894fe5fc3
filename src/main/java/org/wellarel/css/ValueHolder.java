package org.wellarel.css;

/**
 * A value a resolver keeps per element: set stores it for the element being resolved, get
 * reads what was stored for the element before it under the same parent, getFromParent what was
 * stored for its parent. Elements of which nothing was stored give null.
 **/
public class ValueHolder {

  public void set(Object value) {
    ResolverContext.active().current().values.put(this, value);
  }

  public Object get() {
    ResolverContext.Node previous = ResolverContext.active().current().previous;
    return previous == null ? null : previous.values.get(this);
  }

  public Object getFromParent() {
    ResolverContext.Node parent = ResolverContext.active().current().parent;
    return parent == null ? null : parent.values.get(this);
  }
}
