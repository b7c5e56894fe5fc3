/*
 * Wraps a CSS value so it writes as that value followed by " !important".
 */
package org.wellarel.css;

import java.io.PrintWriter;

/**
 * This is the !important modifier for css values.
 **/
public class ImportantValue extends CssValue {

  private final CssValue inner;

  public ImportantValue(CssValue inner) {
    this.inner = inner;
  }

  public void write(PrintWriter out) {
    inner.write(out);
    out.print(" !important");
  }

  public Object getInner() {
    return inner;
  }

  public int hashCode() {
    // Adding a constant keeps the wrapped and unwrapped forms of one value from sharing a hash.
    return inner.hashCode() + 42;
  }

  public boolean equals(Object o) {
    if (o.getClass() == getClass()) {
      return ((ImportantValue)o).inner.equals(inner);
    }
    return false;
  }
}
