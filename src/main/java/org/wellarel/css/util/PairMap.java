package org.wellarel.css.util;

import java.util.Hashtable;

/**
 * A table keyed by name / value pairs; a null name looks the value
 * up on its own.
 **/
public class PairMap {

  private Hashtable table = new Hashtable();

  public Object get(String name, String value) {
    // With a null name the plain value is the key, so those entries must be stored under the value
    // string itself.
    Object key = name == null ? value : new CompositeKey(name, value);
    return table.get(key);
  }

  /**
   * Stores o under the pair (under the value alone when name is null), replacing what was
   * stored there.
   */
  public void put(String name, String value, Object o) {
    Object key = name == null ? value : new CompositeKey(name, value);
    table.put(key, o);
  }

  /**
   * Name and value must both be non-null, since hashCode dereferences both.
   */
  final static class CompositeKey {
    String value, name;

    CompositeKey(String name, String value) {
      this.value = value;
      this.name = name;
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null) return false;
      try {
        CompositeKey that = (CompositeKey) o;
        return value.equals(that.value) && name.equals(that.name);
      } catch (Exception e) {
        return false;
      }
    }

    public int hashCode() {
      return value.hashCode() + name.hashCode();
    }
  }
}
