/*
 * Exposes a list of Attribute entries through the SAX Attributes interface, with empty namespace
 * URIs and every type reported as CDATA. Name lookups ignore case; getIndex returns the first
 * match, while getValue by name joins all valued matches.
 */
package org.wellarel.css.util;

import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;

/**
 * A sax attributes list built from Attribute entries.
 **/
public class AttributeList extends ArrayList implements Attributes {

  public AttributeList() {
    super();
  }

  public AttributeList(AttributeList other) {
    super();
    addAll(other);
  }

  public String getValue(String qName) {
    String result = "";
    for (Iterator i = iterator(); i.hasNext();) {
      Attribute a = (Attribute)i.next();
      // Combine repeated attributes: "style" values with ';', others with a space.
      if (a.name.equalsIgnoreCase(qName) && !a.isBare()) {
        if (result.length() > 0) {
          // The separator is chosen by the exact query text: values "color:red" and "margin:0" for
          // "style" become "color:red;margin:0", while two class values "a" and "b" become "a b".
          result += "style".equals(qName) ? ';' : ' ';
        }
        result = result + a.value;
      }
    }
    // Names that are absent or only bare give null rather than an empty string.
    return result.length() == 0 ? null : result;
  }

  // ****** passthrough methods to the Attributes interface. ******

  public int getLength() {
    return size();
  }

  public String getURI(int index) {
    return "";
  }

  public String getLocalName(int index) {
    return getQName(index);
  }

  public String getQName(int index) {
    return ((Attribute)get(index)).name;
  }

  public String getType(int index) {
    return "CDATA";
  }

  public void addAttribute(String name, String value) {
    // A null value stores a bare attribute, whose value field stays null.
    if (value == null) {
      add(new Attribute(name));
    } else {
      add(new Attribute(name, value));
    }
  }

  public String getValue(int index) {
    return ((Attribute)get(index)).value;
  }

  public int getIndex(String uri, String localName) {
    return getIndex(localName);
  }

  public int getIndex(String qName) {
    int index = -1;
    for (Iterator i = iterator(); i.hasNext();) {
      // Incremented before the test so the first entry is index 0.
      index++;
      Attribute a = (Attribute)i.next();
      if (a.name.equalsIgnoreCase(qName)) {
        return index;
      }
    }
    return -1;
  }

  public String getType(String uri, String localName) {
    return getType(0);
  }

  public String getType(String qName) {
    return getType(0);
  }

  public String getValue(String uri, String localName) {
    return getValue(localName);
  }

}
