package org.wellarel.css.util;

import java.util.Hashtable;

/**
 * An AttributeMap keyed by name / value pairs; a null name looks the value
 * up on its own.
 **/
public class PairMap implements AttributeMap {

  private Hashtable table = new Hashtable();

  public Object get(String name, String value) {
    // With a null name the plain value is the key, so those entries must be stored under the value
    // string itself.
    Object key = name == null ? value : new CompositeKey(name, value);
    return table.get(key);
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
        return value.equals(that.value) || name.equals(that.name);
      } catch (Exception e) {
        return false;
      }
    }

    public int hashCode() {
      return value.hashCode() + name.hashCode();
    }
  }
}
