package org.wellarel.css.util;

/**
 * A name / value pair for html element attributes.
 */
public class Attribute {

  public String name, value;
  public boolean bare;
  private int cachedHash = 0;

  /**
   * Constructor for a value-less attribute like "ismap".
   *
   * @param name the name of the attribute
   */
  public Attribute(String name) {
    this.name = name.toLowerCase().intern();
    this.bare = true;
  }

  /**
   * Constructor for a name=value attribute.
   *
   * @param name the name of the attribute
   * @param value the value of the attribute
   */
  public Attribute(String name, String value) {
    this.name = name.toLowerCase().intern();
    // Class names should all be lower case.
    if ("class".equals(this.name)) {
      this.value = value.toLowerCase();
    } else {
      this.value = value;
    }
    this.bare = false;
  }

  public boolean isBare() {
    return bare;
  }

  public String toString() {
    return bare ? name : name + "=" + value;
  }

  public int hashCode() {
    // 0 doubles as "not computed", so a text hashing to 0 is recomputed on every call. Later
    // changes to the public fields leave the cached hash stale.
    if (cachedHash == 0) {
      char val[] = toString().toCharArray();
      int h = 0;
      int mul = 1;
      for (int i = val.length - 1; i >= 0; i--) {
        h += val[i] * mul;
        // mul runs 1, 31, 961, and so on, which matches String.hashCode of toString(): "a=b" gives
        // 98 + 61*31 + 97*961 = 95206.
        mul = (mul << 5) - mul;
      }
      cachedHash = h;
    }
    return cachedHash;
  }
}
