package org.wellarel.melvatro.pdf;

import java.awt.Color;
import java.awt.Insets;

/**
 * One cell of a table row (or the one cell of a bordered block) as an element hands it to
 * PdfGraphics.beginTable(): sizes in layout units, borders, background, alignment and spans.
 */
public class TableCell {

    /** The cell's text, where the caller passes it with the cell. */
    public String text;
    /** Right edge of the cell from the row's left side. */
    public int rightEdge;
    public int height;
    public Insets margin = new Insets(0, 0, 0, 0);
    public Insets padding = new Insets(0, 0, 0, 0);
    public Insets borderWidths = new Insets(0, 0, 0, 0);
    public BorderColors borderColors = new BorderColors();
    public Color background;
    public String align;
    public String textAlign;
    public String verticalAlign;
    /** Covered by the cell to its left (a colspan). */
    public boolean skipped;
    /** First row of a rowspan. */
    public boolean mergeFirst;
    /** Continues the rowspan of the cell above. */
    public boolean mergeContinued;

    public static class BorderColors {
        public Color topColor;
        public Color leftColor;
        public Color bottomColor;
        public Color rightColor;
    }
}
