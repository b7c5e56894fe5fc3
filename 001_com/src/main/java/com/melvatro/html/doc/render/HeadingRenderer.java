/*
 * Renders a heading container that also registers a navigation entry with the page renderer.
 * layout first reports the trimmed href through onAnnotation. finishLayout works out a heading
 * level and opens a link via beginLink. Each method then hands over to the inherited step. Both
 * cast the current context to PageRenderer, so that renderer type must be installed.
 */
package com.melvatro.html.doc.render;

import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.parser.HtmlTagType;

import java.io.IOException;

public final class HeadingRenderer
        extends BoxContainer
        implements RenderItem {

    public HeadingRenderer(final ElementNode node) {
        super(node);
    }

    @Override
    public RenderResult layout(final RenderNode.LayoutPass mode) throws IOException {
        final RenderContext context = getContext();
        String name = element.getAttributes().getAttribute("href", "").trim();
        ((PageRenderer)context).onAnnotation(name);
        return super.layout(mode);
    }

    @Override
    public RenderResult finishLayout() throws IOException {
        PageRenderer pdf = (PageRenderer)getContext();

        // A missing level reads as 0. That, or any level outside 1 to 6, makes the level come from
        // earlier sibling headings instead.
        int level = element.getAttributes().getInt("level", 0);
        if (level < 1 || level > 6) {
            level = 1;
            ElementNode node = element;
            // Walks siblings backwards. Each unnumbered heading adds one, and the first numbered
            // heading adds its own level and ends the walk. The result stops at 6. Example: an
            // unnumbered heading, then one at level 2, gives 1, then 2, then 4.
            while ((node = node.getPreviousSibling()) != null) {
                if (node.getTagType() == HtmlTagType.HEADING) {
                    int prevLevel = node.getAttributes().getInt("level", 0);
                    if (prevLevel > 0) {
                        level += prevLevel;
                    } else {
                        level++;
                    }
                    if (level > 6) {
                        level = 6;
                        break;
                    }
                    if (prevLevel > 0) break;
                }
            }
        }
        pdf.beginLink(level, element.getAttributes().getAttribute("name", ""), element.getAttributes().getAttribute("href", "").trim(), this);
        return super.finishLayout();
    }

}
