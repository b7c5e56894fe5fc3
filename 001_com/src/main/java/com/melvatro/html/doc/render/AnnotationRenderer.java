/*
 * Lays out and paints an inline annotation box, then registers its attachment with the page
 * output. The constructor reads the element's type attribute. For the icon types it picks a width,
 * a vertical offset and an icon from the image cache; for "area" it reads fixed width and height
 * attributes instead. layout() derives computedWidth and offsetY from the available width and the
 * CSS size limits. finishLayout() then paints at an offset origin and passes the page renderer a
 * rectangle with the cached source item, a name and a description. It reads the horizontal shift
 * stored by setMarginTop and the row stored by attachTo.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.cache.CacheItem;
import com.melvatro.cache.img.ImageLoader;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Point2;
import com.melvatro.html.doc.util.Rectangle2;

import java.io.IOException;

public final class AnnotationRenderer extends BlockBox implements RenderItem {
    /**
     * Used as the x component of the second offset pushed in finishLayout and added to the x
     * position in dump, not as a vertical margin.
     */
    private float marginTop;
    /**
     * Icon painted in finishLayout; it stays null for the area type, so no image is drawn for it.
     */
    private ImageLoader image;
    private static final String resourcePrefix = "java:resources/";
    /**
     * Sizes taken from the area type's width and height attributes; -1 means unset, so layout
     * computes that dimension and finishLayout uses the computed value instead.
     */
    private float fixedWidth;
    private float fixedHeight;

    public AnnotationRenderer(ElementNode element) throws ForcedTerminationException {
        super(element);
        String type = element.getAttributes().getAttribute("type", null);
        fixedWidth = -1;
        fixedHeight = -1;
        String resource = null;
        // A missing type and any unrecognised type both fall back to the tag icon with width 40
        // and offset 40.
        if (type == null || type.equalsIgnoreCase("tag")) {
            setWidth(40);
            setOffsetY(40);
            resource = "java:resources/tag.gif";
        } else if (type.equalsIgnoreCase("graph")) {
            setWidth(40);
            setOffsetY(40);
            resource = "java:resources/graph.gif";
        } else if (type.equalsIgnoreCase("paperclip")) {
            setWidth(20);
            setOffsetY(44);
            resource = "java:resources/paperclip-big.gif";
        } else if (type.equalsIgnoreCase("pushpin")) {
            setWidth(30);
            setOffsetY(40);
            resource = "java:resources/pushpin.gif";
        } else if (type.equalsIgnoreCase("area")) {
            // An absent or negative attribute reads as -1 and leaves the fixed size unset; for
            // example width="120" with no height gives fixedWidth 120 and fixedHeight -1, so
            // layout still computes the height.
            int x = element.getAttributes().getIntAttribute("width", -1);
            if (x >= 0) fixedWidth = x;
            x = element.getAttributes().getIntAttribute("height", -1);
            if (x >= 0) fixedHeight = x;
            setWidth(0);
            setOffsetY(0);

        } else {
            setWidth(40);
            setOffsetY(40);
            resource = "java:resources/tag.gif";

        }
        // Only the icon types set a resource, so only they load an image.
        if (resource != null) {
            image = element.getContext().getImageCache().getImage(resource);
        }

    }

    @Override
    public float getMarginTop() {
        return marginTop;
    }

    @Override
    public int measure(float containerWidth) {
        // Adds the insets to the truncated computed width; for example computedWidth 40.7 with
        // insets 4 gives 44.
        return computeMeasure(containerWidth) + getInsetsWidth(containerWidth);
    }

    @Override
    public int computeMeasure(float containerWidth) {
        return (int) computedWidth;
    }

    @Override
    public RenderResult layout(RenderNode.LayoutPass pass) {
        RenderContext context = getContext();
        // The available width is truncated to int, and border records the content origin that
        // finishLayout pushes as its first offset.
        containerWidth = (int) context.getAvailableWidth();
        border = new Point2(getContentLeft(containerWidth), getContentTop((float) containerWidth));
        float maxWidth = -1.0F;
        // The width is computed only when no fixed width was given, starting from the previous
        // computedWidth.
        if (fixedWidth < 0.0F) {
            float width = this.computedWidth;
            int insets = getInsetsWidth((float) containerWidth);
            // computedWidth briefly holds the room inside the insets, the limit the CSS widths are
            // tested against; for example container 300 with insets 10 gives 290.
            this.computedWidth = Math.max(0, containerWidth - insets);
            Length cssWidth = getCssWidth();
            if (!cssWidth.isUndefined()) {
                float value = cssWidth.toPixels(containerWidth, element);
                if (value > this.computedWidth) {
                    // Without forceFit, a CSS width wider than the room returns the size needed so
                    // the caller can retry; for example 400px in a 290 room returns 410.
                    if (!context.forceFit) {
                        return new RenderResult(value + insets);
                    }
                    width = value;
                } else if (value > 0.0F) {
                    width = value;
                }
                // With an explicit size, the CSS width also becomes the cap, unless a max-width
                // below replaces it.
                if (hasExplicitSize()) {
                    maxWidth = value;
                }
            }
            Length cssMaxWidth = getCssMaxWidth();
            if (!cssMaxWidth.isUndefined()) {
                maxWidth = cssMaxWidth.toPixels(containerWidth, element);
                // The cap applies only when positive; for example a width of 200 with max-width
                // 150 becomes 150.
                if (maxWidth > 0.0F && width > maxWidth) {
                    width = maxWidth;
                }
            }
            float minWidth = -1.0F;
            Length cssMinWidth = getCssMinWidth();
            if (!cssMinWidth.isUndefined()) {
                float value = cssMinWidth.toPixels(containerWidth, element);
                if (value > 0.0F) {
                    // A min-width wider than the room also asks for more space unless forced;
                    // otherwise it only raises the width, for example 100 with min-width 120
                    // becomes 120.
                    if (value > this.computedWidth) {
                        if (!context.forceFit) {
                            return new RenderResult(value + insets);
                        }
                        width = value;
                    }
                    if (width < value) {
                        width = value;
                    }
                    if (maxWidth > 0.0F && value > maxWidth) {
                        float clamped = value;
                    }
                }
            }
            this.computedWidth = width;
            computedHeight = (int) this.computedWidth + insets;
        }
        if (fixedHeight < 0.0F) {
            // Height starts from the box height. A positive CSS height replaces it, then
            // max-height caps it, then min-height raises it. Because min-height is applied last it
            // wins a conflict: max 50 with min 80 gives 80.
            float height = getBoxHeight();
            float maxHeight = -1.0F;
            Length cssHeight = getCssHeight();
            if (!cssHeight.isUndefined()) {
                float value = cssHeight.toPixels(containerWidth, element);
                if (value > 0.0F) {
                    height = value;
                    if (hasExplicitSize()) {
                        float fixed = value;
                    }
                }
            }
            Length cssMaxHeight = getCssMaxHeight();
            if (!cssMaxHeight.isUndefined()) {
                float value = cssMaxHeight.toPixels(containerWidth, element);
                if (value > 0.0F && height > value) {
                    height = value;
                }
            }
            float minHeight = -1.0F;
            Length cssMinHeight = getCssMinHeight();
            if (!cssMinHeight.isUndefined()) {
                float value = cssMinHeight.toPixels(containerWidth, element);
                if (value > 0.0F && value > height) {
                    height = value;
                }
            }
            // The truncated height is kept in offsetY, which finishLayout uses as the area height
            // when none is fixed.
            offsetY = (int) height;
        }
        if (computedHeight > containerWidth && !context.forceFit) {
            return new RenderResult(computedHeight);
        }
        // updateLayout runs only after every early return above has been passed.
        updateLayout(context);
        return RenderResult.OK;
    }

    @Override
    public RenderResult finishLayout() throws IOException {
        // The context must be a PageRenderer, or this cast throws.
        PageRenderer output = (PageRenderer) getContext();
        // The src attribute wins; the element text is the fallback source.
        String src = element.getAttributes().getAttribute("src", null);
        if (src == null) {
            src = element.getText();
        }
        // data: sources are always processed. Other sources are processed unless the
        // melvatro.disable.external.attachments property is "true".
        if (src != null && (src.startsWith("data:")
                || !"true".equalsIgnoreCase(element.getContext().getProperty("melvatro.disable.external.attachments")))) {
            // Two offsets are pushed. The first is the content origin; the second is marginTop
            // horizontally and the row baseline minus this box's baseline vertically. Both are
            // popped before returning, so getPosition is the painting origin.
            output.pushOffset(border);
            output.pushOffset(new Point2(marginTop, marginBox.baseline - getBaselineOffset(output)));
            Point2 origin = output.getPosition();
            paintBackground(output);
            if (image != null) {
                // The icon is drawn at the origin, its width from getPreferredSize (the computed
                // width) and its height from the box height.
                output.drawImage(image, (int) origin.getX(), (int) origin.getY(), (int) getPreferredSize(), getBoxHeight(), -1, null,
                        getStructureIndex((RenderContext) output), getLanguage(), null,
                        getStructureAttributes((RenderContext) output));
            }
            Rectangle2 area;
            if (fixedWidth < 0.0F && fixedHeight < 0.0F) {
                // With no fixed size, the area starts at the origin and spans computedWidth by
                // offsetY.
                area = new Rectangle2(origin.getX(), origin.getY(), computedWidth, offsetY);
            } else {
                // A fixed area extends upward from the origin, so its top is origin y minus
                // its height. An unset dimension takes the computed layout size.
                float areaWidth = fixedWidth < 0.0F ? computedWidth : fixedWidth;
                float areaHeight = fixedHeight < 0.0F ? offsetY : fixedHeight;
                // For example origin (10,100) with fixedHeight 30 and no fixed width gives a
                // rectangle at (10,70) sized computedWidth by 30.
                area = new Rectangle2(origin.getX(), origin.getY() - areaHeight, areaWidth, areaHeight);
            }
            String name = element.getAttributes().getAttribute("name", null);
            String description = element.getAttributes().getAttribute("description", null);
            // The attachment is looked up in the image cache by its source; a null item is only
            // logged, and the box is still painted.
            CacheItem item = element.getContext().getImageCache().getItem(src);
            if (name == null) {
                // use the file name part of the source path
                int separator = Math.max(src.lastIndexOf('/'), src.lastIndexOf('\\'));
                name = src;
                if (separator >= 0 && separator < src.length() - 1) {
                    name = src.substring(separator + 1);
                }
            }
            // An absent description falls back to the name.
            if (description == null) {
                if (name != null) {
                    description = name;
                } else {
                    description = "";
                }
            }
            if (item != null) {
                output.addAttachment(area, item, name, description);
            } else {
                element.getContext().getLogger().log((short) 16, "attachment: cannot load");
            }
            paintBorders(output);
            output.popOffset();
            output.popOffset();
            return RenderResult.OK;
        }
        // A source that is present but skipped by the property test returns OK without painting or
        // logging.
        if (src == null) {
            element.getContext().getLogger().log((short) 16, "attachment: NO SRC");
        }
        return RenderResult.OK;
    }

    @Override
    public int getBaselineOffset(RenderContext context) {
        // The baseline does not depend on the context passed in.
        return getBaseline();
    }

    @Override
    public float getPreferredSize() {
        return computedWidth;
    }

    @Override
    public float getHeight2() {
        return computedHeight;
    }

    @Override
    public RenderNode getNextBox(RenderNode box) {
        // The box has no children, so sibling traversal ends here.
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }


    @Override
    public StringBuilder dump(int dbgLevel, int nesting) {
        // Above level 4 the dump adds the position and the computed size.
        StringBuilder bf = indent(nesting);
        StringBuilder sb = new StringBuilder(bf);
        sb.append("<").append(element == null ? "anonymous" : element.getTag());
        if (dbgLevel > 4) {
            sb.append("> ").append(border.getX() + marginTop).append(", ").append(border.getY()).append(" <-")
                    .append((int) computedWidth).append("x").append(offsetY).append("->\n");
        } else {
            sb.append(">\n");
        }
        return sb;
    }

    @Override
    public void setMarginTop(float finalTop) {
        this.marginTop = finalTop;
    }

    @Override
    public void attachTo(RowBox2 row) {
        this.marginBox = row;
    }

}
