package org.wellarel.css;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A value in a css declaration, as the style sheet parser keeps it.
 **/
public abstract class CssValue {

  /**
   * Writes the value as it would stand in a style sheet.
   */
  public abstract void write(PrintWriter out);

  public String toString() {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    write(pw);
    pw.flush();
    return sw.toString();
  }
}
