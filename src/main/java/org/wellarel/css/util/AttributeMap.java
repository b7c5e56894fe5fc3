package org.wellarel.css.util;

import java.util.Iterator;

/**
 * The attributes of a tag as the parser keeps them: an AttributeList that can also be written
 * like a map, where put replaces every attribute of that name.
 */
public class AttributeMap extends AttributeList {

  public AttributeMap() {
    super();
  }

  /**
   * Replaces the attributes named name (any case) by one with the given value; a null value
   * makes a bare attribute.
   */
  public void put(String name, String value) {
    for (Iterator i = iterator(); i.hasNext();) {
      if (((Attribute)i.next()).name.equalsIgnoreCase(name)) {
        i.remove();
      }
    }
    addAttribute(name, value);
  }
}
