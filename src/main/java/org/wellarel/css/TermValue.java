package org.wellarel.css;

import java.io.PrintWriter;

/**
 * A declaration value as written in the style sheet (white space runs made one space); the
 * style-sheet engine turns it into a typed value when an element takes it.
 **/
public class TermValue extends CssValue {

  private final String text;

  public TermValue(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }

  public void write(PrintWriter out) {
    out.print(text);
  }

  public int hashCode() {
    return text.hashCode();
  }

  public boolean equals(Object o) {
    return o instanceof TermValue && ((TermValue)o).text.equals(text);
  }
}
