/*
 * Wraps a map of CSS property values with typed lookups and a link to the parent map. The
 * constructor decodes the position property once. getLeftOffset and getTopOffset then sum relative
 * offsets up the parent chain.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.util.HashMap;

public class CssStyleMap {

  public ElementKind owner;
  protected HashMap styles;
  protected CssStyleMap parentStyle;
  protected short position = 0;
  protected short zIndex = -1;
  
  public CssStyleMap(HashMap attrs, CssStyleMap parent, ElementKind owner) {
    styles = attrs;
    this.parentStyle = parent;
    this.owner = owner;
    // "absolute" stores 1 and "relative" stores 2, ignoring case; anything else leaves 0.
    String position = getString("position", null);
    if(position != null) {
      if("absolute".equalsIgnoreCase(position))
        this.position = 1;
      if("relative".equalsIgnoreCase(position))
        this.position = 2;
    }
  }

  /**
   * Adds this map's left value only when position is relative, then adds the parent's total: an
   * own left of 10 plus a relative parent's left of 5 gives 15.
   */
  public int getLeftOffset() {
    int offset = 0;
    if(position == 2)
      offset = getInt("left", 0);
    return offset + (parentStyle == null ? 0 : parentStyle.getLeftOffset());
  }

  public int getTopOffset() {
    int offset = 0;
    if(position == 2)
      offset = getInt("top", 0);
    return offset + (parentStyle == null ? 0 : parentStyle.getTopOffset());
  }

  public String getString(String name, String defValue) {
    if (styles == null) {
      return defValue;
    }

    Object value = styles.get(name);

    if (value == null) {
      return defValue;
    }
    return value.toString();
  }

  public Color getColor(String name, Color defValue) {
    if (styles == null) {
      return defValue;
    }

    Object value = styles.get(name);

    if (value == null) {
      return defValue;
    } else if ("transparent".equalsIgnoreCase(value.toString()) || "inherit".equalsIgnoreCase(value.toString())) { // transparent or inherited: no own color
      return null;
    } else if (value instanceof Color) {
      return (Color)value;
    }

    return defValue;
  }

  public int getInt(String name, int defValue) {
    if (styles == null) {
      return defValue;
    }

    Object value = styles.get(name);
    if (value == null) {
      return defValue;
    }

    // Integers are returned as they are and Doubles are truncated toward zero, so 2.9 gives 2;
    // other value types give defValue.
    if (value instanceof Integer) {
      return ((Integer) value).intValue();
    } else if (value instanceof Double) {
      return (int)((Double) value).doubleValue();
    }

    return defValue;
  }

}
