/*
 * Defines a placeholder table element whose getRowSpan and getColSpan return its own fields. These
 * stay 1 whatever spans the constructor passes to TableCell, and applyDefaults does nothing.
 */
package org.wellarel.html.doc;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DummyCellElement extends TableCell {

  private int rowSpan = 1;
  private int colSpan = 1;
  private Vector spannedCells = new Vector();
  private long stamp = System.currentTimeMillis() + hashCode();

  public DummyCellElement(Element parent, HashMap attrs, int rowSpan, int colSpan, Document doc)
  {
    super(parent, attrs, rowSpan, colSpan, doc, null);
  }

  @Override
  public String toString() {
    return "DummyCellElement(" + getType() + ") ";
  }

  @Override
  public int getRowSpan()
  {
    return rowSpan;
  }

  @Override
  public int getColSpan()
  {
    return colSpan;
  }

  @Override
  public void applyDefaults(Map attrs, int level) {
  }

}
