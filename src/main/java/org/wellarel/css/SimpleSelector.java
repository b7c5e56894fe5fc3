package org.wellarel.css;

import java.util.StringTokenizer;

import org.wellarel.css.util.AttributeMap;

/**
 * One compound selector: an element name (or any), an id, classes, attribute conditions and
 * pseudo-classes, optionally ending in a pseudo-element. It needs nothing but the element
 * itself and its place among its siblings.
 **/
public class SimpleSelector extends StyleResolver {

  /** attribute conditions: [name], [name=v], [name~=v], [name|=v], [name^=v], [name$=v], [name*=v] */
  static class Condition {
    final String name;
    final String op;
    final String value;

    Condition(String name, String op, String value) {
      this.name = name;
      this.op = op;
      this.value = value;
    }

    boolean matches(AttributeMap attributes) {
      if (attributes == null) return false;
      String v = null;
      boolean present = false;
      for (int i = 0; i < attributes.getLength(); i++) {
        if (attributes.getQName(i).equalsIgnoreCase(name)) {
          present = true;
          if (attributes.getValue(i) != null) {
            v = attributes.getValue(i);
          }
        }
      }
      if (op == null) return present;
      if (v == null) return false;
      if ("=".equals(op)) return v.equals(value);
      if ("~=".equals(op)) {
        for (StringTokenizer st = new StringTokenizer(v); st.hasMoreTokens();) {
          if (st.nextToken().equals(value)) return true;
        }
        return false;
      }
      if ("|=".equals(op)) return v.equals(value) || v.startsWith(value + "-");
      if ("^=".equals(op)) return value.length() > 0 && v.startsWith(value);
      if ("$=".equals(op)) return value.length() > 0 && v.endsWith(value);
      if ("*=".equals(op)) return value.length() > 0 && v.indexOf(value) >= 0;
      return false;
    }

    public String toString() {
      return "[" + name + (op == null ? "" : op + "\"" + value + "\"") + "]";
    }
  }

  String element;
  String id;
  String[] classes = new String[0];
  Condition[] conditions = new Condition[0];
  /** pseudo-classes, an argument in parentheses kept with the name: "nth-child(2n+1)" */
  String[] pseudoClasses = new String[0];
  /** selectors a :not() excludes */
  SimpleSelector[] negations = new SimpleSelector[0];
  String pseudoElement;

  SimpleSelector(ResolverContext context) {
    super(context);
  }

  public StyleMatch resolve(String elementName, String pseudoClass, AttributeMap attributes) {
    if (!matchesElement(elementName, pseudoClass, attributes)) {
      return null;
    }
    return pseudoElement == null ? StyleMatch.ELEMENT : new StyleMatch(pseudoElement);
  }

  boolean matchesElement(String elementName, String pseudoClass, AttributeMap attributes) {
    if (element != null && !element.equalsIgnoreCase(elementName)) {
      return false;
    }
    if (id != null && (attributes == null || !id.equals(lower(attributes.getValue("id"))))) {
      return false;
    }
    if (classes.length > 0) {
      String cls = attributes == null ? null : lower(attributes.getValue("class"));
      if (cls == null) return false;
      for (int i = 0; i < classes.length; i++) {
        boolean found = false;
        for (StringTokenizer st = new StringTokenizer(cls); st.hasMoreTokens() && !found;) {
          found = st.nextToken().equals(classes[i]);
        }
        if (!found) return false;
      }
    }
    for (int i = 0; i < conditions.length; i++) {
      if (!conditions[i].matches(attributes)) return false;
    }
    for (int i = 0; i < pseudoClasses.length; i++) {
      if (!matchesPseudoClass(pseudoClasses[i], pseudoClass)) return false;
    }
    for (int i = 0; i < negations.length; i++) {
      if (negations[i].matchesElement(elementName, pseudoClass, attributes)) return false;
    }
    return true;
  }

  private boolean matchesPseudoClass(String pc, String state) {
    ResolverContext.Node node = context.current();
    if ("first-child".equals(pc)) {
      return node.previous == null;
    }
    if ("root".equals(pc)) {
      return node.parent == null || node.parent.parent == null;
    }
    if ("link".equals(pc) || "any-link".equals(pc)) {
      return "link".equals(state);
    }
    if (pc.startsWith("nth-child(")) {
      return nth(pc.substring(10, pc.length() - 1), node.index);
    }
    if (pc.startsWith("lang(")) {
      String lang = pc.substring(5, pc.length() - 1).trim();
      for (ResolverContext.Node n = node; n != null; n = n.parent) {
        String l = n.getAttribute("lang");
        if (l != null) {
          l = l.toLowerCase();
          return l.equals(lang) || l.startsWith(lang + "-");
        }
      }
      return false;
    }
    // dynamic states (hover, visited, focus ...) never hold on paper, nor what is not known
    return false;
  }

  /** whether index fits an+b (also "odd", "even" and a plain number) */
  static boolean nth(String expr, int index) {
    String e = expr.replaceAll("\\s", "").toLowerCase();
    int a, b;
    if ("odd".equals(e)) {
      a = 2; b = 1;
    } else if ("even".equals(e)) {
      a = 2; b = 0;
    } else {
      int n = e.indexOf('n');
      try {
        if (n < 0) {
          a = 0;
          b = Integer.parseInt(e.startsWith("+") ? e.substring(1) : e);
        } else {
          String as = e.substring(0, n);
          a = as.length() == 0 || "+".equals(as) ? 1 : "-".equals(as) ? -1 : Integer.parseInt(as.startsWith("+") ? as.substring(1) : as);
          String bs = e.substring(n + 1);
          b = bs.length() == 0 ? 0 : Integer.parseInt(bs.startsWith("+") ? bs.substring(1) : bs);
        }
      } catch (NumberFormatException ex) {
        return false;
      }
    }
    if (a == 0) return index == b;
    int k = index - b;
    return k % a == 0 && k / a >= 0;
  }

  private static String lower(String s) {
    return s == null ? null : s.toLowerCase();
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(element == null ? "*" : element);
    if (id != null) sb.append('#').append(id);
    for (int i = 0; i < classes.length; i++) sb.append('.').append(classes[i]);
    for (int i = 0; i < conditions.length; i++) sb.append(conditions[i]);
    for (int i = 0; i < pseudoClasses.length; i++) sb.append(':').append(pseudoClasses[i]);
    for (int i = 0; i < negations.length; i++) sb.append(":not(").append(negations[i]).append(')');
    if (pseudoElement != null) sb.append("::").append(pseudoElement);
    return sb.toString();
  }
}
