/*
 * A BlockElement for footnotes, using the footnote block style unless another is passed in. It
 * paints only when it is not hidden and the settings enable footnote generation. It then ignores
 * the caller's left offset in favour of the settings' left body margin and shifts up by its
 * vertical offset. Its spacing is always zero.
 */
package org.wellarel.html.doc;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.HashMap;

public class FootnoteBlock extends BlockElement
{
    public FootnoteBlock(ContainerElement parent, HashMap elementMap, Document doc, PageTemplate tpl)
    {
        super(parent, elementMap, BlockStyles.footnote, doc, tpl);
    }

    public FootnoteBlock(ContainerElement parent, HashMap elementMap, BlockStyle markerOffset, Document doc, PageTemplate tpl)
    {
        super(parent, elementMap, markerOffset, doc, tpl);
    }

    public String toString()
    {
        return "Footnote("+getId()+") "+text;
    }

    public void paint(int offsetLeft, int offsetTop, Rectangle clip, Graphics context)
    {
        int marginLeft = getSettings().getLeftBodyMargin();

        if (isHidden())
            return;

        if (getSettings().isFootnoteGeneration()){
            super.paint(marginLeft, offsetTop-getVerticalOffset(), clip, context);
        }
    }

    public void setIndent(int indent)
    {
        super.setIndent(indent);
    }

    public int getSpacing(int w)
    {
        return 0;
    }
}
