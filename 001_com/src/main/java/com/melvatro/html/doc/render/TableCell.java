/*
 * Draws a table cell into a PageRenderer, which the current context must be, since it is cast. It
 * opens a TD frame part with the element's style and language, marked "rtl" when the cell is
 * pinned or right-to-left, and sets the resolved alignment. The "vertical-align" attribute is then
 * passed to onText. If any child has non-blank text, the children's finishLayout runs; otherwise a
 * single non-breaking space is drawn. The frame part is closed in every case.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.HtmlTagType;

import java.io.IOException;

public final class TableCell extends RenderBox2 {

    public TableCell(ElementNode e) {
        super(e);
    }

    @Override
    public boolean isPinned() {
        // Read from the element's layout options, and in finishLayout it also forces the "rtl"
        // direction.
        return element.getLayoutOptions().isPinned();
    }

    @Override
    public RenderResult finishLayout() throws IOException {
        PageRenderer ctx = (PageRenderer) getContext();

        ctx.setElementStyle(element.getStyle());
        ctx.onFramePart(RenderContext.StructTag.TD, false, element.getStructInfo(), null,
                0, 0, getLanguage(), ((isPinned() || element.isRightToLeft()) ? "rtl" : null));

        ctx.setAlignment(
                element.resolveAlign(element.isRightToLeft() ? StyleUtil.HorizontalAlign.Right : StyleUtil.HorizontalAlign.Left)
        );


        String valign = element.getAttributes().getString("vertical-align", null);
        // Passes null when the attribute is absent.
        ctx.onText(valign);

        if (children != null) {
            // This first pass only detects non-blank text. checkTermination runs on every child so
            // a long render can be stopped.
            boolean hasText = false;
            for (RenderNode rn : children) {
                ctx.checkTermination();

                if (rn.element.getText().trim().length() != 0) {
                    hasText = true;
                    break;
                }
            }

            if (hasText) {
                RenderNode prev = null;
                for (RenderNode rn : children) {
                    ctx.checkTermination();

                    // A TrailingBox directly after a BlockBox that is not auto-sized is skipped,
                    // and prev is left unchanged, so further TrailingBoxes are skipped too.
                    if (prev instanceof BlockBox && !prev.isAutoSized() && rn instanceof TrailingBox) {
                        continue;
                    }

                    // whitespace-only boxes are laid out only right after a box with text
                    if (rn instanceof com.melvatro.html.doc.render.BoxContainer
                            && rn.element.getTagType() != HtmlTagType.KeepEmpty
                            && rn.element.getText().trim().length() == 0) {
                        if (prev != null && prev.element.getText().trim().length() > 0) {
                            // Clearing prev lets only one blank box follow a text box; a second
                            // consecutive blank box is skipped.
                            prev = null;
                            rn.finishLayout();
                        }
                        continue;
                    }

                    rn.finishLayout();


                    prev = rn;

                }
            } else {
                ctx.drawString("\u00a0", 0, 0);

            }
        } else {
            ctx.drawString("\u00a0", 0, 0);

        }


        ctx.closeFramePart(false);
        return RenderResult.OK;
    }

}
