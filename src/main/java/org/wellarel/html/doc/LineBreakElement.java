/*
 * Represents a line break that lays out as an inline element and paints nothing on ordinary
 * graphics. On a structure device (PdfGraphics) it looks up its place in the parent row. When it counts as the only
 * line on the row, it emits an empty text run followed by a new line.
 */
package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;
import org.wellarel.melvatro.pdf.PdfGraphics;

public class LineBreakElement extends InlineElement {
  public LineBreakElement(Element parent, HashMap attrs, Document document) {
    super(parent, attrs, LINE_BREAK, document, null);
  }

  @Override
  public String toString() {
    return "LineBreakElement(" + getType() + ") ";
  }

  @Override
  public void paint(int startX, int startY, Rectangle drawingRect, Graphics g) {
    if(g instanceof PdfGraphics) {
      boolean isOnlyLineOnRow = false;
      boolean isTheFirstLineOnPage = false;
      boolean isOnlyWordOnRow = false;
      // The parent is cast to BlockElement, so a line break must sit directly in a row.
      BlockElement row = (BlockElement)getParent();
      if(row != null) {
        for(int i = 0; i < row.getChildCount(); i++) {
          if(this == row.getChild(i)) {
            // A break at index 0 is treated as alone on its row.
            if(i == 0) {
              isOnlyLineOnRow = true;
              break;
            }
            // Scans forward: blank text is skipped, and non-blank text marks a word and stops the
            // scan. A EmptyBlockElement marks the break as alone and the scan continues, while
            // anything else stops it.
            for(int j = i + 1; j < row.getChildCount(); j++) {
              Element elem = row.getChild(j);
              if(elem instanceof TextElement) {
                String str = ((TextElement)elem).getText().trim();
                if(!"".equals(str)) {
                  isOnlyWordOnRow = true;
                  break;
                }
              }
              else if(elem instanceof EmptyBlockElement) {
                isOnlyLineOnRow = true;
              }
              else
                break;
            }
            if(!isOnlyLineOnRow) {
              int j = i - 1;
              for(; j >= 0; j--) {
                Element elem = row.getChild(j);
                if(elem instanceof TextElement) {
                  String str = ((TextElement)elem).getText().trim();
                  if(!"".equals(str)) {
                    isTheFirstLineOnPage = true;
                    break;
                  }
                }
                else
                  break;
              }
              if(j < 0 && isOnlyWordOnRow)
                isTheFirstLineOnPage = true;
            }
            break;
          }
        }
      }
      if(isOnlyLineOnRow) {
        ((PdfGraphics)g).beginParagraph(true, 0, 0, 0, 0, 0, null);
        ((PdfGraphics)g).newLine();
      }
    }
  }

  @Override
  public void applyDefaults(Map attrs, int level) {
  }
}
