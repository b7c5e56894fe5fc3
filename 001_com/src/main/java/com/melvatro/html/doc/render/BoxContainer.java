/*
 * Lays out a block box's children into a list of rows and keeps left floats, right floats and
 * positioned boxes in separate lists beside them. addChild filters and routes each child: hidden
 * children and several box kinds are dropped, and out-of-flow blocks become AbsoluteBox entries on
 * the nearest positioned ancestor, with an AbsoluteBox2 placeholder left in flow unless fixed.
 * layout(pass) resolves the content width from the CSS constraints, places children in order as
 * text, floats, in-row boxes or block rows, and then settles width, height, vertical offset and
 * absolute children, asking the caller for more width when needed. measureMaxWidth and applyWidth
 * run layout under a temporary RenderContext and restore the document's own context afterwards.
 * getTextBaseline, layoutLines, isForcedBreak and finishLayout later walk the same rows, floats
 * and absolute children, pushing and popping renderer positions in matching order.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDefaults;
import com.melvatro.css.CssPropertyValue;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.doc.css.CssTagType;
import com.melvatro.html.doc.elements.ContainerElement;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.ReplacedElement;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.BoxMetrics;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.doc.util.Edges;
import com.melvatro.html.doc.util.Extent;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.parser.HtmlTagType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BoxContainer extends BlockBox implements RenderItem {

    public static final float UNIT_SCALE = 1f;

    /**
     * Child render nodes in the order addChild accepted them; stays null until the first accepted
     * child. Out-of-flow blocks are not stored here, only their AbsoluteBox2 placeholder is, and
     * layout walks this list front to back to build rows.
     */
    protected ArrayList<RenderNode> children;

    protected RowBox2 currentLine;

    /**
     * Rows built by the last layout run, top to bottom, except that a reversed flex container
     * stores them in reverse order. The list is cleared and refilled by each full layout, so row
     * identity checks such as isFirstLine refer to the most recent run.
     */
    protected ArrayList<RowBox2> lines;
    /**
     * Wrappers of left- and right-floated children, each carrying floatBounds in this box's
     * content coordinates; findBreakPoint, getFloatSpaceAt and computeLineExtent read them to keep
     * rows clear of floats. Each list is created on the first float of its side and cleared at the
     * start of layout.
     */
    protected ArrayList<WrapperBox> leftFloats;
    protected ArrayList<WrapperBox> rightFloats;

    /**
     * Positioned descendants collected by addPositionedChild; only a root, absolute, relative or
     * PlaceholderHostBox box keeps entries, others forward to their parent. After layout the list
     * is sorted by zIndex, and painting splits it into a negative and a non-negative z pass.
     */
    protected ArrayList<AbsoluteBox> absoluteChildren;

    /**
     * Number of one-unit steps findBreakPoint walks back when refining a row's y position; it is
     * also passed to renderer.beginCell.
     */
    private float lineSearchSteps = 20f;
    /**
     * Height of the laid-out content, the bottom of the last row or lowest float as
     * computeLineExtent finds it. Under border-box sizing the vertical insets are taken out first,
     * and flex distribution may raise it to boxHeight.
     */
    protected float innerHeight;
    /**
     * Cache for getChildCount; -1 means not yet computed, and resetLayout restores that value.
     */
    protected int cachedExtent = -1;
    /**
     * Horizontal shift that getTextBaseline, layoutLines, isForcedBreak and finishLayout push
     * before this box; it is also added to getHeight for a box with a parent and is set through
     * setExtraWidth.
     */
    protected float extraWidth;

    /**
     * Downward shift of the rows inside the box, set by layout for vertical middle or bottom
     * alignment when the box is taller than its content and zero otherwise. It is pushed before
     * rows are visited and added in getDepth.
     */
    protected int verticalOffset;

    /**
     * Cached min-content width from computeMeasure and max width from measureMaxWidth. The start
     * value -32768 and resetLayout's -1 both mean not cached: computeMeasure accepts any value of
     * zero or more, while measureMaxWidth only accepts values above zero, so a zero max width is
     * recomputed on each call.
     */
    protected int cachedMinWidth2 = -32768;
    protected int cachedMaxWidth2 = -32768;

    /**
     * Key of the last completed layout: lastY holds the context width, lastHeightKey the
     * containing-block height and lastPass the pass. layout resets lastY and lastPass at its start
     * and writes them only on a normal finish, so a run that returns a width request early is
     * never treated as cached.
     */
    private float lastY = -163840f;
    private float lastHeightKey = -163840f;
    private LayoutPass lastPass;
    /**
     * Flag returned by canSplit and set by setCompact; it is also handed to each temporary
     * RenderContext that measureMaxWidth and applyWidth build.
     */
    protected boolean inlineFlag;

    public BoxContainer(ElementNode element) {
        super(element);
    }

    /**
     * Reports the flag last set through setCompact.
     */
    @Override
    public boolean canSplit(){
        return inlineFlag;
    }

    /**
     * Returns this so the call can be chained while building the tree.
     */
    @Override
    public RenderNode setCompact(boolean state){
        inlineFlag = state;
        return this;
    }

    protected int getIndentOffset() {
        return 0;
    }

    /**
     * Returns null when there are no children or the index is past the end of the list.
     */
    @Override
    public RenderNode getChild(int index) {
        if (children != null && children.size() > index) {
            return children.get(index);
        }
        return null;
    }

    /**
     * Filters and routes a new child. Returns the child when it was taken, either into children or
     * as a positioned box, and null when it was dropped, so callers can tell the two apart.
     */
    @Override
    public RenderNode addChild(RenderNode child) {
        // A missing child, or one whose element has display none, contributes no box at all.
        if (child == null || child.element != null && child.element.getDisplay() == CssDefaults.NONE) {
            return null;
        }

        // These box kinds are not stored as in-flow children of this container; the call drops
        // them and returns null.
        if (child instanceof NonFlowBox || child instanceof StandaloneBox) {
            return null;
        }

        if (child instanceof RenderBox2 || child instanceof ExternalBox || child instanceof DetachedBox
                || child instanceof SeparateBox) {
            return null;
        }

        // An out-of-flow block is wrapped in an AbsoluteBox, registered with the page renderer and
        // handed to addPositionedChild, which climbs to the nearest root, absolute, relative or
        // placeholder-host ancestor. AbsoluteBox2 is excluded so the placeholder built below for
        // the same element is not wrapped again. The render context must be a PageRenderer here,
        // otherwise the cast fails.
        if (child.element != null && child.element.isOutOfFlow() && child instanceof BlockBox && !(child instanceof AbsoluteBox2)) {
            AbsoluteBox absoluteBox = new AbsoluteBox((BlockBox) child, this);
            ((PageRenderer) getRenderContext()).registerPositioned((BlockBox) child, absoluteBox);
            this.addPositionedChild(absoluteBox);

            // Only a non-fixed positioned block leaves an AbsoluteBox2 placeholder in normal flow;
            // it is added through the ordinary path and linked to the AbsoluteBox. A fixed block
            // leaves nothing in this container's children.
            if (!child.element.isFixedPosition()) {
                AbsoluteBox2 absoluteBox2 = new AbsoluteBox2(child.element);
                absoluteBox2.setSource((BlockBox) child);
                this.addChild((RenderNode) absoluteBox2);
                absoluteBox.attachPlaceholder(absoluteBox2);
            }

            // The original child is returned although it is not in children; only its placeholder
            // is.
            return child;
        }

        // A PlaceholderHostBox gets a fresh AbsoluteBox2 added first, and the host itself is added
        // afterwards, so the placeholder comes directly before its host in children.
        if (child instanceof PlaceholderHostBox) {
            AbsoluteBox2 absoluteBox2 = new AbsoluteBox2(child.element);
            this.addChild((RenderNode) absoluteBox2);
            ((PlaceholderHostBox) child).setPlaceholder(absoluteBox2);
        }

        if (children == null) {
            children = new ArrayList<RenderNode>();
        }
        children.add(child);
        // Only children that reach the list get this box as parent; dropped and positioned
        // children keep their old parent.
        child.setParent(this);
        return child;
    }

    /**
     * Moves node one slot back when it is currently the last of at least two children, swapping it
     * with the child before it. Example: children a, b, c with node c become a, c, b. Any other
     * node, or a list of one, is left unchanged.
     */
    @Override
    public void keepLastChild(RenderNode node) {
        if (node == null) {
            return;
        }
        if (children != null && children.size() > 1 && children.get(children.size() - 1) == node) {
            children.remove(children.size() - 1);
            children.add(children.size() - 1, node);
        }
    }

    /**
     * Finds the block whose element owns node's element: this box when the owner is its own
     * element, otherwise the first match of a depth-first search through block children. Returns
     * null for a node without an element or when nothing matches.
     */
    @Override
    public BlockBox findContainer(RenderNode node) {
        if (node == null || node.element == null){
            return null;
        }
        if (node.element.getOwnerElement() == element){
            return this;
        }
        if (children == null || children.isEmpty()) {
            return null;
        }
        for (RenderNode rn : children) {
            if (rn instanceof BlockBox) {
                BlockBox bb = ((BlockBox) rn).findContainer(node);
                if (bb != null) {
                    return bb;
                }
            }
        }
        return null;
    }

    /**
     * Hands a positioned box to the nearest ancestor that can hold one (root, absolute, relative
     * or PlaceholderHostBox) and returns that ancestor, or null when the parent chain ends without
     * one.
     */
    @Override
    public BoxContainer addPositionedChild(AbsoluteBox child) {
        if (!isDocumentRoot() && !isAbsolute() && !isRelative() && !(this instanceof PlaceholderHostBox)) {
            return getParent() != null ? getParent().addPositionedChild(child) : null;
        }
        if (absoluteChildren == null) {
            absoluteChildren = new ArrayList<AbsoluteBox>();
        }
        absoluteChildren.add(child);
        return this;
    }

    @Override
    public int getChildCount2() {
        return children == null ? 0 : children.size();
    }

    /**
     * True when node is the first non-blank child and that child is a block. When the first child
     * is inline, getFirstBox yields null, so only a null node would then compare equal.
     */
    @Override
    protected boolean isFirstChild(RenderNode node) {
        return node == getFirstBox();
    }

    /**
     * Blank text children are skipped; the first other child decides: a block is returned,
     * anything else yields null rather than searching further.
     */
    @Override
    protected BlockBox getFirstBox() {
        for (int i = 0; i < getChildCount2(); i++) {
            RenderNode node = children.get(i);
            if (node instanceof TextRenderer && ((TextRenderer) node).isBlank()) {
                continue;
            } else if (node instanceof BlockBox) {
                return (BlockBox) node;
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns the child directly after box only if it is a block. Unlike getFirstBox, blank text
     * is not skipped, so a blank text node between two blocks gives null; null also comes back
     * when box is absent or last.
     */
    @Override
    protected BlockBox getNextBox(BlockBox box) {
        boolean next = false;
        for (int i = 0; i < getChildCount2(); i++) {
            RenderNode node = children.get(i);
            if (node == box) {
                next = true;
            } else if (next) {
                if (node instanceof BlockBox) {
                    return (BlockBox) node;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Mirror of getNextBox scanning backwards: the child directly before box, if that child is a
     * block.
     */
    @Override
    protected BlockBox getPrevBox(BlockBox box) {
        boolean next = false;
        for (int i = getChildCount2()-1; i >= 0; i--) {
            RenderNode node = children.get(i);
            if (node == box) {
                next = true;
            } else if (next) {
                if (node instanceof BlockBox) {
                    return (BlockBox) node;
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Mirror of getFirstBox from the end: trailing blank text is skipped and a non-block last
     * child yields null.
     */
    @Override
    protected BlockBox getLastBox() {
        for (int i = getChildCount2()-1; i >= 0; i--) {
            RenderNode node = children.get(i);
            if (node instanceof TextRenderer && ((TextRenderer) node).isBlank()) {
                continue;
            } else if (node instanceof BlockBox) {
                return (BlockBox) node;
            } else {
                return null;
            }
        }
        return null;
    }

    @Override
    protected boolean isLastChild(RenderNode node) {
        return node == getLastBox();
    }

    /**
     * Compares by identity with the first stored row, including whitespace-only rows that
     * getFirstLine would skip.
     */
    public boolean isFirstLine(RowBox2 box) {
        if (lines == null || lines.isEmpty()) {
            return false;
        }
        return lines.get(0) == box;
    }

    /**
     * Max-width measure: runs a MaxWidth layout pass under a temporary RenderContext of the given
     * width and the page height, then rounds the resulting content width up. The document's
     * previous context is restored in finally whether layout succeeds or throws.
     */
    @Override
    public int measureMaxWidth(float availableWidth) {
        if (cachedMaxWidth2 > 0) {
            return cachedMaxWidth2;
        }

        float height = element.getDocument().getPageHeight();

        RenderContext old = getRenderContext();
        RenderContext context = new RenderContext(null, null, availableWidth, height, inlineFlag);
        getElement().getDocument().setRenderContext(context);
        LayoutPass pass = LayoutPass.MaxWidth;
        try {
            layout(pass);
        } catch (IOException ignore) {
            return (int) Math.ceil(getPreferredSize());
        } finally {
            getElement().getDocument().setRenderContext(old);
        }

        // Example: a content width of 212.3 is cached and returned as 213.
        cachedMaxWidth2 = (int) Math.ceil(getPreferredSize());

        return cachedMaxWidth2;
    }

    /**
     * Re-runs layout in the ApplyComputed pass with the given width pushed onto a fresh context
     * whose base width is 32767. The width pop sits in finally before the context is restored, so
     * push and pop stay paired even when layout throws; an IOException simply ends the call.
     */
    @Override
    public void applyWidth(float width) throws ForcedTerminationException {
        float height = element.getDocument().getPageHeight();

        RenderContext old = getRenderContext();
        RenderContext context = new RenderContext(null, null, 32767, height, inlineFlag);
        getElement().getDocument().setRenderContext(context);
        context.pushWidth(width);
        LayoutPass pass = LayoutPass.ApplyComputed;
        try {
            layout(pass);
        } catch (IOException ignore) {
            return;
        } finally {
            context.popWidth();
            getElement().getDocument().setRenderContext(old);
        }
    }

    /**
     * Outer min width: computeMeasure's content value plus the horizontal space that
     * getHorizontalSpace resolves against the same available width.
     */
    @Override
    public int measure(float availableWidth) throws ForcedTerminationException {
        return computeMeasure(availableWidth) + getHorizontalSpace(availableWidth);
    }

    /**
     * Min width taken from the rows of the last layout. A block row (RowBox) contributes its
     * content's outer width and, for block content, that block's own min width plus its horizontal
     * space; placeholder hosts are ignored. Other rows contribute their measured width at
     * boxWidth. With no rows yet, the inherited computation is used.
     */
    @Override
    public float computeMinWidth() throws ForcedTerminationException {
        if (lines != null && !lines.isEmpty()) {
            float minWidth = 0f;
            for (RowBox2 line : lines) {
                if (line instanceof RowBox) {
                    RenderItem ri = ((RowBox) line).content;
                    if (ri != null && !(ri instanceof PlaceholderHostBox)) {
                        minWidth = Math.max(minWidth, ((RowBox) line).content.getOuterWidth());
                        if (((RowBox) line).content instanceof BlockBox) {
                            minWidth = Math.max(minWidth,
                                    ((BlockBox) ((RowBox) line).content).computeMinWidth()
                                    + ((BlockBox) ((RowBox) line).content).getHorizontalSpace((float) boxWidth));
                        }
                    }
                    continue;
                }
                minWidth = Math.max(minWidth, line.computeMeasure((float) boxWidth));
            }
            return minWidth;
        }
        return super.computeMinWidth();
    }

    /**
     * Marks the width caches and outer sizes as unknown with -1 and repeats this down the block
     * children. The layout cache key (lastY, lastPass, lastHeightKey) is left as it is.
     */
    @Override
    public void resetLayout() {
        cachedMinWidth2 = -1;
        cachedMaxWidth2 = -1;
        contentWidth = -1;
        outerExtent = -1;
        cachedExtent = -1;
        if (children != null) {
            for (RenderNode node : children) {
                if (node instanceof BlockBox) {
                    ((BlockBox) node).resetLayout();
                }
            }
        }
    }

    protected boolean isFlexItemLayout(){
        return false;
    }

    /**
     * Min-content width of the content box, cached in cachedMinWidth2 unless the result depends on
     * the available width. A fixed CSS width or a fixed positive min-width decides the result
     * alone; otherwise children are measured too, summed for a single-line flex container and
     * maxed for everything else.
     */
    @Override
    public int computeMeasure(float availableContentWidth) throws ForcedTerminationException {

        if (cachedMinWidth2 >= 0) {
            return cachedMinWidth2;
        }

        // A rendered block takes its style's fixed width as it stands and caches it.
        if (isRenderedBlock()) {
            cachedMinWidth2 = (int) getElementStyle().getFixedWidth();
            return cachedMinWidth2;
        }

        // Set whenever the value depends on availableContentWidth (percent, unset or flex-driven
        // widths); such a result is returned but not cached.
        boolean unclear = false;

        float cssWidth = 0;
        // With border-box sizing the CSS width includes padding and border, so those insets are
        // subtracted to get a content width.
        int indent = isBorderBoxSizing() ? getHorizontalInsets(availableContentWidth) : 0;
        float wideX = Math.max(0, availableContentWidth);
        // Becomes 1 once a non-percent width or min-width fixes the result, which skips measuring
        // the children below.
        int stop = 0;

        if (!isTableCell()) {

            Length w = getWidthLength();
            if (w.isUnset() || w.isPercent()) {
                unclear = true;
            }

            // Flex items: a positive flex-grow makes the width auto; a set flex-basis replaces the
            // width, with a zero basis turned into 0.001 percent so it counts as a percent and
            // stays uncached; a percent width inside a flex row is treated as auto.
            if (isFlexItem()) {
                Length flexBasis = getElementStyle().getFlexBasis();
                if (getElementStyle().getFlexGrow().resolve(1, element) > 0) {
                    unclear = true;
                    w = Length.AUTO;
                } else if (!flexBasis.isUnset()) {
                    if (flexBasis.isZero()) {
                        flexBasis = Length.percent(0.001f);
                        unclear = true;
                    }
                    if (flexBasis.isPercent()) {
                        unclear = true;
                    }
                    w = flexBasis;
                } else if (w.isPercent() && isInFlexRow()) {
                    unclear = true;
                    w = Length.AUTO;
                }
            }

            // Example: width 200px with border-box insets of 20 gives cssWidth 180 and stop 1.
            if (!w.isAuto() && !w.isPercent()) {
                stop = !w.isPercent() ? 1 : 0;
                cssWidth = w.resolve(wideX, element) - indent;
            } else if (isDocumentRoot()) {
                cssWidth = (int) wideX - getHorizontalSpace(wideX);
            } else if (!w.isPercent() && !w.isAuto() && !isShrinkToFit() && !getParent().isTableCell()) {
                cssWidth = (int) wideX - getHorizontalSpace(wideX);
            }

            // A positive or percent min-width raises cssWidth and sets stop by its own kind.
            // Example: auto width with min-width 50 percent of 400 gives 200 minus indent and stop
            // 0, so children are still measured and may raise it further.
            Length minW = getMinWidthLength();
            if (!minW.isUnset() && (minW.getValue() > 0 || minW.isPercent())) {

                stop = !minW.isPercent() ? 1 : 0;

                if (isFlexItem() && minW.isPercent() && isInFlexRow()) {
                    unclear = true;
                }

                cssWidth = (int) Math.max(cssWidth, minW.resolve(wideX, element) - indent);
            }

            if (cssWidth > 0) {
                wideX = cssWidth;
            }
        }

        // Table cells always measure children, against wideX; other boxes only when no fixed width
        // was found, against cssWidth. Example: children measuring 100 and 150 give 250 in a
        // no-wrap flex container and 150 otherwise.
        if (children != null && (isTableCell() || stop == 0)) {
            Iterator<RenderNode> it = children.iterator();

            if (isFlexContainer() && getElementStyle().getFlexWrap() == StyleUtil.FlexWrap.FlexNoWrap) {
                float w = 0f;
                while (it.hasNext()) {
                    w += (float) it.next().measure(isTableCell() ? wideX : cssWidth);
                }
                cssWidth = Math.max(cssWidth, w);
            } else {
                // Each child is measured against the starting cssWidth captured in w, not against
                // the growing maximum.
                float w = cssWidth;
                while (it.hasNext()) {
                    cssWidth = Math.max(cssWidth, it.next().measure(isTableCell() ? wideX : w));
                }
            }
        }

        // Negative results, for example from insets larger than the CSS width, are clamped to
        // zero.
        cssWidth = Math.max(0, cssWidth);

        if (!unclear) {
            cachedMinWidth2 = (int) cssWidth;
        }
        return (int) cssWidth;
    }

    /**
     * Registers the anchors of left floats, right floats and rows, in that order, and recurses
     * into each; absolute children are not visited here.
     */
    @Override
    public void collectAnchors(Map<String, RenderNode> map) {
        if (leftFloats != null){
            for (WrapperBox wrapper : leftFloats) {
                registerAnchors(map, wrapper);
                wrapper.collectAnchors(map);
            }
        }
        if (rightFloats != null){
            for (WrapperBox wrapper : rightFloats) {
                registerAnchors(map, wrapper);
                wrapper.collectAnchors(map);
            }
        }
        if (lines != null) {
            for (RowBox2 line : lines) {
                registerAnchors(map, line);
                line.collectAnchors(map);
            }
        }
    }

    /**
     * Finds where a new row can start below lastLine and how wide it can be, given the width it
     * needs, and returns x, y and the free width at that y. With no rows and no floats the full
     * inner width at y 0 is returned. A non-zero heightMade, which callers pass as their clear
     * flags, forces the required width to the full inner width, so the row only starts where no
     * float narrows it.
     */
    private BoxMetrics findBreakPoint(float width, RowBox2 lastLine, int heightMade) {

        // Inner width limit: the smaller of the current content width and boxWidth minus
        // horizontal space.
        float innerWidthMax = Math.min(contentWidth, boxWidth - getHorizontalSpace((float) boxWidth));

        if ((lines == null || lines.isEmpty())
                && (leftFloats == null || leftFloats.isEmpty())
                && (rightFloats == null || rightFloats.isEmpty())) {
            return new BoxMetrics(0, 0, innerWidthMax, 0);
        }

        if (heightMade > 0) {
            width = innerWidthMax;
        }

        float yStep = Math.max(1, element.getLineStep());
        // The search starts at lastLine's bottom, or lower when the newest float on either side is
        // anchored to lastLine and starts further down.
        float startY = lastLine == null ? 0 : lastLine.lineBounds.getY() + lastLine.boxHeight;

        if (leftFloats != null && !leftFloats.isEmpty()) {
            WrapperBox floatBox = leftFloats.get(leftFloats.size() - 1);
            if (floatBox.anchorLine == lastLine) {
                startY = Math.max(startY, floatBox.floatBounds.getY());
            }
        }
        if (rightFloats != null && !rightFloats.isEmpty()) {
            WrapperBox floatBox = rightFloats.get(rightFloats.size() - 1);
            if (floatBox.anchorLine == lastLine) {
                startY = Math.max(startY, floatBox.floatBounds.getY());
            }
        }

        // The required width is clamped to the range 1 to innerWidthMax, so the downward scan can
        // end once the floats are passed.
        if (width < 0) {
            width = 1;
        }
        if (width > innerWidthMax) {
            width = innerWidthMax;
        }

        Extent space = getFloatSpaceAt(startY);
        float freeSpaceLeftX = space.start;
        float freeWidth = Math.max(0, space.end - freeSpaceLeftX);
        float outerFreeX = freeSpaceLeftX;
        float resultFreeWidth = freeWidth;
        // When the band at startY is too narrow, the scan moves down by the line step until a band
        // fits, then probes back one unit at a time over the last step to find the first fitting
        // y. Example: step 20, need 150, a left float leaves only 100 free up to y 35 inclusive: y
        // 20 fails, y 40 fits; probing 39, 38, 37, 36 fit and 35 fails, so the row starts at 36.
        if (freeWidth < width) {

            do {
                startY += yStep;
                space = getFloatSpaceAt(startY);
                freeSpaceLeftX = space.start;
                freeWidth = Math.max(0, space.end - freeSpaceLeftX);
            } while (freeWidth < width);

            outerFreeX = freeSpaceLeftX;
            resultFreeWidth = freeWidth;

            // step back to the first y position where the line still fits
            for (float y2 = lineSearchSteps - 1; y2 >= 0; y2 -= 1.0f) {
                space = getFloatSpaceAt(startY - yStep + y2);
                freeSpaceLeftX = space.start;
                // The width is not clamped at zero here; a negative band just fails the fit test.
                freeWidth = space.end - freeSpaceLeftX;
                if (freeWidth < width) {
                    startY = startY - yStep + y2 + 1;
                    break;
                }
                resultFreeWidth = freeWidth;
                outerFreeX = freeSpaceLeftX;
            }
        }

        return new BoxMetrics(outerFreeX, startY, resultFreeWidth, 0);
    }

    /**
     * Free horizontal band at height y. Each left float whose vertical span contains y, both ends
     * inclusive, pushes the start right to its x plus outer width; each right float containing y
     * pulls the end left to its x. Example: a left float at x 0 and 120 wide, a right float at x
     * 400 and an inner width of 500 give the band 120 to 400.
     */
    private Extent getFloatSpaceAt(float y) {

        float freeSpaceLeftX = 0;

        float freeSpaceRightX = Math.min(contentWidth, boxWidth - getHorizontalSpace((float) boxWidth));

        if (leftFloats != null) {
            for (WrapperBox wrapper : leftFloats) {
                if (y >= wrapper.floatBounds.getY() && y <= wrapper.floatBounds.getY() + wrapper.floatBounds.getHeight()) {
                    freeSpaceLeftX = Math.max(freeSpaceLeftX, wrapper.floatBounds.getX() + wrapper.getOuterWidth());
                }
            }
        }
        if (rightFloats != null) {
            for (WrapperBox wrapper : rightFloats) {
                if (y >= wrapper.floatBounds.getY() && y <= wrapper.floatBounds.getY() + wrapper.floatBounds.getHeight()) {
                    freeSpaceRightX = Math.min(freeSpaceRightX, wrapper.floatBounds.getX());
                }
            }
        }

        // Only the start is clamped at zero; the end can fall below the start when floats overlap,
        // and callers handle that through their fit tests.
        return new Extent(Math.max(0, freeSpaceLeftX), freeSpaceRightX);
    }

    /**
     * Clears rows and both float lists, calling clearAll on each row and each float's content
     * first; children and absolute children stay in place.
     */
    @Override
    public void clearAll() {
        if (lines != null) {
            for (RowBox2 line : lines) {
                line.clearAll();
            }
            lines.clear();
        }
        if (leftFloats != null) {
            for (WrapperBox wrapper : leftFloats) {
                wrapper.content.clearAll();
            }
            leftFloats.clear();
        }
        if (rightFloats != null) {
            for (WrapperBox wrapper : rightFloats) {
                wrapper.content.clearAll();
            }
            rightFloats.clear();
        }
    }

    /**
     * Stores the value as the outer extent and derives the content width by subtracting horizontal
     * space at boxWidth. Example: 300 with 20 of space gives a content width of 280.
     */
    @Override
    public void setTopPosition(int top) {
        if (top != getOuterWidth()) {
        }

        this.outerExtent = top;
        this.contentWidth = top - getHorizontalSpace((float) boxWidth);
    }

    /**
     * Lays the children out into rows for the width on top of the render context. It resolves the
     * content width from CSS width, min and max width and flex basis, then places each child in
     * order as text, float, in-row box, out-of-row box or block row, and finally fixes width,
     * height, vertical offset and absolute children. When more width is needed and the context
     * allows stretching, it returns a RenderResult carrying the required outer width instead of
     * finishing.
     */
    @Override
    public RenderResult layout(LayoutPass pass) throws IOException {
        RenderContext context = getRenderContext();
        // Termination is checked on entry and again for each child, so a long layout can be
        // stopped.
        context.checkTermination();

        if (isRenderedBlock() && pass == LayoutPass.ApplyComputed) {
            return RenderResult.OK;
        }

        // The height key is the context height, or the containing block's height less its vertical
        // insets.
        float width = context.getWidth();
        int offset = containingBlock == null ? (int) context.getHeight()
                : containingBlock.boxHeight - containingBlock.getVerticalInsets(width);

        // A repeat call with the same width, pass and height key returns at once; the Special pass
        // always runs again.
        if (width == lastY && lastPass == pass && lastHeightKey == offset && pass != LayoutPass.Special) {
            return RenderResult.OK;
        }

        // The key is invalidated for the duration of the run and written back only at the very
        // end.
        lastY = -163840f;
        lastHeightKey = offset;
        lastPass = null;

        boxWidth = (int) width;
        boxHeight = 0;

        // AlignPercentual keeps topY and innerHeight from the earlier pass.
        if (pass != LayoutPass.AlignPercentual) {
            topY = (int) context.getHeight();
            initHeight(context);
            innerHeight = boxHeight;
        }

        float height = topY <= 0 ? (float) (int) context.getHeight() : topY;

        border = new Dimension2(getIndentOffset2(width), getBorderHeight(height));

        // Relative positioning pushes a left/top shift, then the border offset is pushed; both are
        // popped after the row loop.
        if (!isTableCell() && isRelative()) {
            int left = element.getStyle().getLength("left").resolveInt(width, element);
            int top = element.getStyle().getLength("top").resolveInt(height, element);
            context.pushPosition(new Dimension2(left, top));
        }

        context.pushPosition(border);
        // ApplyComputed clears the inherited extent caches so they are recomputed for the applied
        // width.
        if (pass == LayoutPass.ApplyComputed) {
            cachedMinExtent = -32768;
            cachedMaxExtent = -32768;
        }

        int indent = getHorizontalSpace(width);
        // True for border-box sizing; then the vertical insets are taken out of innerHeight, and
        // border plus padding out of resolved widths.
        boolean isAbsOrFixed = isBorderBoxSizing();

        if (isAbsOrFixed) {
            int offsetY = getVerticalInsets(height);
            innerHeight = Math.max(0, innerHeight - offsetY);
        }

        // When the context allows stretching, shortfalls below are reported upward as width
        // requests; when it does not, the box squeezes into the given width.
        boolean cannotStretch = context.cannotStretch;
        boolean forceHeightAcceptance = true;

        float ofWidth = Math.max(0, boxWidth - indent);

        // Example: boxWidth 10 with 12 of horizontal space gives ofWidth 0, so the call asks for
        // 13 unless stretching is not allowed, in which case a content width of 1 is used.
        if (ofWidth < 1 && !isTableCell()) {
            if (!cannotStretch) {
                return new RenderResult(1 + indent);
            }
            ofWidth = 1;
        }

        // wideX is the definite content width once known, with -1 meaning none yet. slotHeight
        // serves as a cap on the content width from max-width, FILL or the applied width; -1 means
        // no cap.
        float wideX = isDocumentRoot() ? ofWidth : -1;
        float slotHeight = -1;

        int prune = 0;
        int stop = 0;

        Length specifiedWidth = getWidthLength();

        // target becomes 1 for shrink-to-fit boxes and for the MaxWidth pass; then the final width
        // is taken from the widest row instead of the available width.
        int target = !isShrinkToFit() && pass != LayoutPass.MaxWidth ? 0 : 1;

        // forceHeightAcceptance governs whether the final content width is re-derived from row
        // widths; a specified width or the root clears it.
        if (!specifiedWidth.isUnset() || isDocumentRoot()) {
            forceHeightAcceptance = false;
        }

        // Outside MinWidth, for boxes that are not flex items, absolute or cells: a percent width
        // against an indefinite containing width shrinks to content, and an auto width on a
        // non-shrinking box is marked to fill.
        if (pass != LayoutPass.MinWidth && !isFlexItem() && !isAbsolute() && !isTableCell()) {
            if (specifiedWidth.isPercent() && isWidthIndefinite()) {
                target = 1;
                forceHeightAcceptance = isFloating();
            }
            if (specifiedWidth.isAuto()) {
                prune = target == 0 ? 1 : 0;
                specifiedWidth = Length.AUTO;
            }
        }

        // A set flex basis takes the place of the width and cancels filling; a zero basis becomes
        // 0.001 percent, which also re-enables deriving the width from rows.
        if (isFlexItem()) {
            Length flexWidth = getElementStyle().getFlexBasis();
            if (!flexWidth.isUnset()) {
                forceHeightAcceptance = false;

                if (flexWidth.isZero()) {
                    flexWidth = Length.percent(0.001f);
                    forceHeightAcceptance = true;
                }

                specifiedWidth = flexWidth;
                prune = 0;
            }
        }

        // Fill case: the width becomes a fixed length of boxWidth minus horizontal space, or minus
        // margins only under border-box sizing. Example: boxWidth 600 with 40 of space gives a
        // fixed 560.
        if (prune != 0 || stop == 0 && target == 0 && !isTableCell() && this instanceof BoxContainer
                && specifiedWidth.isAuto() && (!isFlexItem() || getParent().getElementStyle().allowsStretch())
                && !isInlineBlock() && !isAbsolute()) {

            int addRightPadding = !isAbsOrFixed ? indent : getLeftMargin() + getRightMargin();
            specifiedWidth = Length.of(Length.Type.Fixed, (float) boxWidth - addRightPadding);
        }

        float minWidth = 0;

        // Constraint resolution runs outside ApplyComputed and AlignPercentual, or in any pass for
        // a shrinking non-cell box; the else branch below applies the given width instead.
        if (pass != LayoutPass.ApplyComputed && pass != LayoutPass.AlignPercentual || target != 0 && !isTableCell()) {
            boolean heightAccepted = forceHeightAcceptance;

            // Above 16383 the width is treated as unbounded, so a percent cannot be resolved
            // against it and the width is left to the rows.
            if (boxWidth > 16383 && specifiedWidth.isPercent()) {
                forceHeightAcceptance = true;
            } else if (!isTableCell() && !specifiedWidth.isUnset()) {

                // A FILL width on a block takes the remaining width of the current row from the
                // context, both as content width and as cap.
                if (specifiedWidth == Length.FILL && isBlockDisplay(getDisplay())) {
                    wideX = context.getRemainingWidth();
                    ofWidth = wideX;
                    slotHeight = wideX;
                } else {

                    // Under border-box sizing border and padding are subtracted from the resolved
                    // width; flex items and the root with a percent width subtract the full
                    // horizontal space instead.
                    float widthUnderComputed = isAbsOrFixed ? getBorderPaddingWidth(boxWidth) : 0;

                    if (isFlexItem() && specifiedWidth.isPercent() || isDocumentRoot() && specifiedWidth.isPercent()) {
                        widthUnderComputed = indent;
                    }

                    // A percent width does not go below the min-content width. Example: 50 percent
                    // of 300 minus 20 of insets is 130; if computeMeasure reports 180, 180 is
                    // used.
                    float availableForIsult = Math.max(specifiedWidth.isPercent() ? computeMeasure(width) : 0.0F,
                            specifiedWidth.resolve(width, element) - widthUnderComputed);

                    wideX = availableForIsult;
                    // A resolved width above the available content width is either returned as a
                    // request, with horizontal space added, or, when stretching is not allowed,
                    // accepted and used to widen boxWidth for non-percent widths.
                    if (availableForIsult > ofWidth) {
                        if (!cannotStretch) {
                            return new RenderResult(availableForIsult + indent);
                        }
                        ofWidth = availableForIsult;
                        if (availableForIsult > 0 && !specifiedWidth.isPercent()) {
                            boxWidth = Math.max(boxWidth, (int) availableForIsult);
                        }
                    } else if (availableForIsult > 0 && !specifiedWidth.isPercent() && !specifiedWidth.isExpression()) {
                        ofWidth = availableForIsult;
                        boxWidth = Math.max(boxWidth, (int) availableForIsult);
                    }
                }

                heightAccepted |= specifiedWidth.isPercent();
            }

            // max-width becomes the cap, less border and padding under border-box sizing; if the
            // content is wider it is cut and stretching is turned off, so children squeeze rather
            // than ask for more.
            Length maxWidth = getMaxWidthLength();
            if (!isTableCell() && !maxWidth.isUnset()) {
                slotHeight = maxWidth.resolve(width, element);
                if (slotHeight > 0) {
                    slotHeight -= (float) (isBorderBoxSizing() ? getBorderPaddingWidth(width) : 0);
                }
                if (slotHeight > 0 && ofWidth > slotHeight) {
                    ofWidth = slotHeight;
                    cannotStretch = true;
                }
                this.contentWidth = ofWidth;
                heightAccepted |= maxWidth.isPercent();
            }

            // min-width raises the content width, or asks for more when stretching is allowed; it
            // also lifts a smaller cap. Example: max-width 200 and min-width 250 leave a cap of
            // 250.
            Length minMaxWidth = getMinWidthLength();
            if (!minMaxWidth.isAuto()) {
                minWidth = minMaxWidth.resolve(width, element);
                if (minWidth > 0) {
                    minWidth -= (float) (isBorderBoxSizing() ? getBorderPaddingWidth(width) : 0);
                }
                if (minWidth > 0) {
                    if (minWidth > ofWidth) {
                        if (!cannotStretch) {
                            return new RenderResult(minWidth + indent);
                        }
                        ofWidth = minWidth;
                    }
                    if (slotHeight > 0 && minWidth > slotHeight) {
                        slotHeight = minWidth;
                    }
                }
                heightAccepted |= minMaxWidth.isPercent();
            }

            // When a percent was involved, each RenderBox2 ancestor gets laidOut set, and the walk
            // stops at the first ancestor that already has it.
            if (heightAccepted && !isTableCell()) {
                for (RenderNode parent = getParent(); parent != null && parent.element != null; parent = parent.getParent()) {
                    if (parent instanceof RenderBox2) {
                        if (((RenderBox2) parent).laidOut) {
                            break;
                        }
                        ((RenderBox2) parent).laidOut = true;
                    }
                }
            }

            // A BorderBox does not get narrower than its min-content width; it asks for more when
            // it can.
            if (this instanceof BorderBox) {
                float availableForTc = computeMeasure(width);
                if (availableForTc > ofWidth) {
                    if (!cannotStretch) {
                        return new RenderResult(availableForTc + indent);
                    }
                    ofWidth = availableForTc;
                }
            }

            // A definite width wins for non-cells; otherwise the available content width is used,
            // except for a shrinking box inside a RenderBox2 during ApplyComputed, which keeps its
            // previous content width.
            if (wideX >= 0 && !isTableCell()) {
                this.contentWidth = wideX;
            } else if (!(getParent() instanceof RenderBox2) || pass != LayoutPass.ApplyComputed || target == 0) {
                this.contentWidth = ofWidth;
            }
        } else {
            // Apply path: a fixed non-percent width, less border and padding under border-box
            // sizing, narrows the given width but never widens it. Example: width 200px with 500
            // available gives 200.
            float widthUnderApply = isAbsOrFixed ? getBorderPaddingWidth(boxWidth) : 0;

            if (!specifiedWidth.isAuto() && specifiedWidth != Length.FILL
                    && pass != LayoutPass.AlignPercentual
                    && !specifiedWidth.isPercent() && !isTableCell()) {
                width = Math.min(Math.max(0, specifiedWidth.resolve(width, element) - widthUnderApply), width);
            }

            int usedIndent = indent;
            forceHeightAcceptance = true;
            slotHeight = width - usedIndent;
            this.contentWidth = width - usedIndent;
        }

        // The cap is applied once more and boxWidth follows the capped content width.
        if (slotHeight > 0) {
            this.contentWidth = Math.min(slotHeight, this.contentWidth);
            boxWidth = (int) this.contentWidth + indent;
        }

        outerExtent = (int) this.contentWidth + indent;

        // Floats and rows are rebuilt from scratch; the rows list is created on the first layout
        // and reused afterwards.
        if (leftFloats != null) {
            leftFloats.clear();
        }

        if (rightFloats != null) {
            rightFloats.clear();
        }

        if (lines != null) {
            lines.clear();
        } else {
            lines = new ArrayList<RowBox2>();
        }

        Iterator<RenderNode> it = children == null ? null : children.iterator();

        float maxChildWidth = 0;
        float maxLineHeight = 0;

        // Pre-pass for boxes without a definite width and for BorderBox: if a child's min width
        // exceeds the content width, the box asks for more before placing anything. Example:
        // content 100, space 10, boxWidth 110 and a child measuring 150 discard that child's
        // layout and return a request for 160.
        if (wideX < 0 || this instanceof BorderBox) {
            while (it != null && it.hasNext()) {
                RenderNode node = it.next();
                maxChildWidth = Math.max(maxChildWidth, node.computeMeasure(width));
                if (maxChildWidth > this.contentWidth) {

                    if (maxChildWidth + indent > boxWidth && !cannotStretch && !isDocumentRoot()) {
                        node.discardLayout();
                        return new RenderResult(maxChildWidth + indent);
                    }

                    // With a cap, the content width is set to the cap instead and the remaining
                    // children are still checked.
                    if (slotHeight > 0 && maxChildWidth > slotHeight) {
                        this.contentWidth = slotHeight;
                        continue;
                    }

                    if (this instanceof BorderBox) {
                        this.contentWidth = maxChildWidth;
                    }
                }
            }
        }

        // For justified text, each forced row end turns justification off on the last text item of
        // the finished row.
        StyleUtil.TextAlign align = element.getTextAlign();

        RowBox2 line = null;

        // indentCheck carries the bottom margin waiting to collapse with the next block's top
        // margin; -32768 means no collapsing. It starts as this box's own top margin when there is
        // no top inset, is reset by text and line breaks, and after each block row holds that
        // row's bottom margin.
        float indentCheck = !isDocumentRoot() && getTopInset(height) == 0 ? getMarginTop(height) : -32768;

        it = children == null ? null : children.iterator();
        while (it != null && it.hasNext()) {

            context.checkTermination();

            RenderNode next = it.next();

            // Percent and expression widths are resolved against the given width before the child
            // is measured.
            float effectiveWidth = width;

            Length computedWidth = getWidthLength();
            if (computedWidth.isPercent() || computedWidth.isExpression()) {
                effectiveWidth = computedWidth.resolve(width, getElement());
            }

            float measure = next.computeMeasure(effectiveWidth);
            StyleUtil.FloatSide floatSide = next.getFloatSide();
            CssDefaults display = next.getDisplay();
            CssDefaults clear = next.getClear();

            // Clear flags as bits: 1 for left, 2 for right, 3 for both.
            int clearInline = 0
                    | (clear == CssDefaults.LEFT ? 1 : 0)
                    | (clear == CssDefaults.RIGHT ? 2 : 0)
                    | (clear == CssDefaults.BOTH ? 3 : 0);

            // line_end starts at the bottom of the current row or the lowest float, whichever is
            // lower.
            int line_end = computeLineExtent(line);

            int before_line_end = line_end;
            boolean clear_required = false;

            // For a clearing child, line_end moves below every float on the cleared side. Example:
            // a current row ending at 40 and a left float spanning 30 to 90 give 90 for clear
            // left.
            if (leftFloats != null && (clear == CssDefaults.LEFT || clear == CssDefaults.BOTH)) {
                for (WrapperBox floatWrapper : leftFloats) {
                    line_end = Math.max(line_end, (int) floatWrapper.floatBounds.getY()
                            + (int) floatWrapper.floatBounds.getHeight());
                    clear_required = true;
                }
            }
            if (rightFloats != null && (clear == CssDefaults.RIGHT || clear == CssDefaults.BOTH)) {
                for (WrapperBox floatWrapper : rightFloats) {
                    line_end = Math.max(line_end, (int) floatWrapper.floatBounds.getY()
                            + (int) floatWrapper.floatBounds.getHeight());
                    clear_required = true;
                }
            }

            // If clearing moves below the current row, the current row is finished and a new
            // full-width row starts at line_end.
            if (clear_required && line_end > before_line_end) {

                if (line != null) {
                    line.finish(next);
                }
                line = newLine(this, new BoxMetrics(0, line_end, this.contentWidth, -1), cannotStretch, clearInline);

                lines.add(line);

                maxLineHeight = widestLine(maxLineHeight, line);
                adjustFloatsTo(line);
            }

            if (line == null) {
                line = newLine(this, new BoxMetrics(0, 0, this.contentWidth, -1), cannotStretch, clearInline);
                lines.add(line);
                // The first row of a list item with list-style-position inside gets its marker as
                // a leading item: a marker image, a CheckboxBox when the parent is a UL, or the
                // marker text followed by a space.
                if (this instanceof ListItemBox && lines.size() == 1) {

                    ListItemBox block = (ListItemBox) this;
                    if ((element == null ? null : element.getStyle().getValue("list-style-position"))
                            == CssDefaults.INSIDE) {
                        if (block.markerImage != null) {
                            int imageWidth = block.markerImage.getImageWidth();
                            int imgHeight = block.markerImage.getImageHeight();
                            // A marker image taller than the font is scaled down to the font
                            // height, keeping its aspect ratio. Example: a 20 by 40 image with a
                            // font height of 16 gives scale 2 and a width of 8.
                            float scale = 1f;
                            if (imageWidth > 0) {
                                scale = (float) imgHeight / imageWidth;
                            }
                            if (imgHeight > element.getFontHeight()) {
                                imageWidth = (int) ((int) element.getFontHeight() / scale);
                            }

                            line.append((RenderNode) new CheckboxBox(line, imageWidth + getMarkerWidth() / 4.0F,
                                    (int) getMarkerWidth()), context);
                        } else if (element != null && element.getOwnerElement() != null) {
                            if (element.getOwnerElement().getTag() == CssTagType.UL) {
                                line.append((RenderNode) new CheckboxBox(line, getMarkerWidth(), (int) getMarkerWidth()),
                                        context);
                            } else {
                                String listItem = block.markerText;
                                if (listItem != null) {
                                    int boxWidth = (int) element.getFont().getStringWidth(listItem + " ",
                                            context.getFontContext());
                                    line.append((RenderNode) new TextBox2(element, this, line, listItem, boxWidth),
                                            context);
                                }
                            }
                        }
                    }
                }
            }

            // A full row is finished and a new one opened, except in a no-wrap flex container. A
            // line break arriving just as the row filled is consumed by this wrap, so no extra
            // empty row results.
            if (line.remainingWidth <= 0
                    && (!isFlexContainer() || getElementStyle().getFlexWrap() != StyleUtil.FlexWrap.FlexNoWrap)) {
                line.finish(next);
                maxLineHeight = widestLine(maxLineHeight, line);
                line = newLine(this, findBreakPoint(1.0F, line, clearInline), cannotStretch, clearInline);
                lines.add(line);
                if (next instanceof LineBreakBox) {
                    continue;
                }
            }

            // Line break: an empty trailing row is dropped first, keeping at least one row, then
            // the current row is sealed and finished and a new row opened. The new row receives an
            // empty text item for the break's element, and margin collapsing is turned off.
            if (next instanceof LineBreakBox) {
                indentCheck = -32768;

                if (line.isEmptyLine() && lines.size() > 1) {
                    lines.remove(lines.size() - 1);
                    line = lines.get(lines.size() - 1);
                }

                line.seal();
                line.finish(next);

                line = newLine(this, findBreakPoint(0.0F, line, clearInline), cannotStretch, clearInline);
                lines.add(line);

                line.append((RenderNode) new TextBox2(next.getElement(), this, line, "", 0.0F), context);
                maxLineHeight = widestLine(maxLineHeight, line);
                adjustFloatsTo(line);
                continue;
            }

            // Text: when the first row is empty and the second merely continues it, a fresh row is
            // started first. The text is appended, and while the row reports overflow a new row is
            // opened at a slot sized by the continuation line height and appending resumes at
            // continueFrom.
            if (next instanceof TextRenderer) {

                if (lines.size() == 2 && lines.get(0).isEmptyLine() && lines.get(1).continues(lines.get(0))) {
                    line.finish(next);
                    BoxMetrics metrics = findBreakPoint(1.0F, line, clearInline);

                    maxLineHeight = widestLine(maxLineHeight, line);

                    RenderItem endLast = line.getLastItem();
                    if (align == StyleUtil.TextAlign.Justify && endLast instanceof TextBox) {
                        ((TextBox) endLast).justified = false;
                    }
                    line = newLine(this, metrics, cannotStretch, clearInline);
                    lines.add(line);
                }

                indentCheck = -32768;
                RenderResult result = line.append(next, context);
                maxLineHeight = widestLine(maxLineHeight, line);
                adjustFloatsTo(line);

                while (result != RenderResult.OK) {
                    context.checkTermination();

                    // A result with no line break and zero required width ends the loop even
                    // though it is not OK.
                    if (!result.lineBreak && result.requiredWidth == 0.0F) {
                        break;
                    }

                    float lh = ((TextRenderer) next).getContinuationLineHeight(result.continueFrom,
                            context.getFontContext());

                    RenderItem anchor = line.getLastItem();
                    if (align == StyleUtil.TextAlign.Justify && anchor instanceof TextBox) {
                        ((TextBox) anchor).justified = false;
                    }

                    line.finish(next);
                    line = newLine(this, findBreakPoint(lh, line, clearInline), cannotStretch, clearInline);
                    lines.add(line);

                    result = line.appendFrom(next, result.continueFrom, context);
                    maxLineHeight = widestLine(maxLineHeight, line);
                    adjustFloatsTo(line);
                }
                continue;
            }

            // Left float outside a flex container: the child is laid out at the content width with
            // stretching off. If it does not fit the current row's remaining width and that row is
            // not the untouched first row, findBreakPoint picks a lower slot and the float is laid
            // out again at that slot's width; otherwise it sits at the row's start and the row's
            // origin moves right by the float's width.
            if (!isFlexContainer() && floatSide == StyleUtil.FloatSide.Left) {
                if (leftFloats == null) {
                    leftFloats = new ArrayList<WrapperBox>();
                }
                WrapperBox wrapper = new WrapperBox(next, line);
                wrapper.setAvailableWidth(line.boxWidth);
                leftFloats.add(wrapper);

                context.cannotStretch = true;
                context.pushWidth(this.contentWidth);
                next.layout(pass);
                context.popWidth();

                float outerWidth = wrapper.getOuterWidth();
                // Example: 100 remaining with a 150-wide float on a row that already holds content
                // sends the float to findBreakPoint.
                if (!(line.remainingWidth >= outerWidth) && (lines.get(0) != line || line.remainingWidth != line.boxWidth)) {
                    BoxMetrics metrics = findBreakPoint(outerWidth, line, clearInline);

                    context.pushWidth(metrics.getWidth());
                    next.layout(pass);
                    context.popWidth();

                    line.remainingWidth = (int) (line.remainingWidth - wrapper.getOuterWidth());
                    wrapper.floatBounds.setX(metrics.getX());
                    wrapper.floatBounds.setY(metrics.getY());

                    maxLineHeight = Math.max(maxLineHeight, ((BlockBox) next).getOuterWidth());
                } else {
                    line.remainingWidth = (int) (line.remainingWidth - wrapper.getOuterWidth());
                    // A float placed on the current row is not anchored to it, so adjustFloatsTo
                    // leaves it alone.
                    wrapper.anchorLine = null;
                    wrapper.floatBounds.setX(line.lineBounds.getX());
                    wrapper.floatBounds.setY(line.lineBounds.getY());
                    line.lineBounds.moveX(Math.max(0.0F, wrapper.getOuterWidth()));
                    maxLineHeight = Math.max(maxLineHeight, line.lineBounds.getX());
                }

                // The stretch flag is restored for the following children.
                context.cannotStretch = cannotStretch;

                // An auto-width BoxContainer float is laid out once more at the width its percent
                // children imply, if any, using the MinWidth pass unless this run is
                // AlignPercentual.
                if (next.getWidthLength().isAuto() && next instanceof BoxContainer) {
                    float knownWidth = ((BoxContainer) next).computeFloatExtent();
                    if (knownWidth > 0) {
                        context.pushWidth(Math.max(knownWidth, ((BoxContainer) next).getPreferredSize()));
                        next.layout(pass == LayoutPass.AlignPercentual ? pass : LayoutPass.MinWidth);
                        context.popWidth();
                    }
                }

                // The float's recorded height includes its bottom space, which computeLineExtent,
                // clearing and getFloatSpaceAt then take into account.
                wrapper.floatBounds.setHeight(((BlockBox) next).boxHeight + ((BlockBox) next).getBottomSpace(height));
                wrapper.floatBounds.setWidth(wrapper.computeMinWidth());
                continue;
            }

            // Right float: like the left case, but placed against the right edge. Example: a slot
            // at x 0 and 500 wide with a 120-wide float puts it at x 380; on the current row it
            // sits at the row's x plus content width plus the width still remaining.
            if (!isFlexContainer() && floatSide == StyleUtil.FloatSide.Right) {
                if (rightFloats == null) {
                    rightFloats = new ArrayList<WrapperBox>();
                }
                WrapperBox wrapper = new WrapperBox(next, line);
                wrapper.setAvailableWidth(line.boxWidth);
                rightFloats.add(wrapper);

                context.cannotStretch = true;
                context.pushWidth(this.contentWidth);
                next.layout(pass);
                context.popWidth();

                float outerWidth = wrapper.getOuterWidth();
                if (!(line.remainingWidth >= outerWidth) && (lines.get(0) != line || line.remainingWidth != line.boxWidth)) {
                    BoxMetrics suggest = findBreakPoint(outerWidth, line, clearInline);

                    context.pushWidth(suggest.getWidth());
                    next.layout(pass);
                    context.popWidth();

                    line.remainingWidth = (int) (line.remainingWidth - wrapper.getOuterWidth());
                    wrapper.floatBounds.setX(suggest.getX() + suggest.getWidth() - ((BlockBox) next).getOuterWidth());
                    wrapper.floatBounds.setY(suggest.getY());

                    maxLineHeight = Math.max(maxLineHeight, ((BlockBox) next).getOuterWidth());
                } else {
                    line.remainingWidth = (int) (line.remainingWidth - Math.max(0.0F, wrapper.getOuterWidth()));
                    wrapper.anchorLine = null;
                    wrapper.floatBounds.setX(line.lineBounds.getX() + line.contentWidth + line.remainingWidth);
                    wrapper.floatBounds.setY(line.lineBounds.getY());

                    maxLineHeight = Math.max(maxLineHeight, line.boxWidth - line.remainingWidth);
                }
                context.cannotStretch = cannotStretch;

                if (next.getWidthLength().isAuto() && next instanceof BoxContainer) {
                    float knownWidth = ((BoxContainer) next).computeFloatExtent();
                    if (knownWidth > 0) {
                        context.pushWidth(Math.max(knownWidth, ((BoxContainer) next).getPreferredSize()));
                        next.layout(pass == LayoutPass.AlignPercentual ? pass : LayoutPass.MinWidth);
                        context.popWidth();
                    }
                }

                wrapper.floatBounds.setHeight(((BlockBox) next).boxHeight + ((BlockBox) next).getBottomSpace(height));
                wrapper.floatBounds.setWidth(wrapper.computeMinWidth());
                continue;
            }

            // Children with block display other than page breaks, AbsoluteBox2 placeholders and
            // every child of a flex container are laid out and appended into the current row.
            if (isBlockDisplay(display) && !(next instanceof PageBreakRenderNode)
                    || next instanceof AbsoluteBox2 || isFlexContainer()) {

                if (lines.size() == 2 && lines.get(0).isEmptyLine() && lines.get(1).continues(lines.get(0))) {

                    maxLineHeight = widestLine(maxLineHeight, line);

                    RenderItem last = line.getLastItem();
                    if (align == StyleUtil.TextAlign.Justify && last instanceof TextBox) {
                        ((TextBox) last).justified = false;
                    }

                    line.finish(next);
                    line = newLine(this, findBreakPoint(1.0F, line, clearInline), cannotStretch, clearInline);
                    lines.add(line);
                }

                // The row's remaining width is published to the context before the child is laid
                // out.
                context.setLineRemaining(line.remainingWidth);

                float effectiveHeight = this.contentWidth;
                if (computedWidth == Length.MAX_CONTENT) {
                    effectiveHeight = 10922;
                }

                RenderResult result = RenderResult.OK;

                // In a flex row a child with zero width that is not sized is not laid out here.
                if (!(line instanceof FlexRowBox) || ((BlockBox) next).boxWidth != 0 || ((BlockBox) next).isSized()) {
                    // Plain blocks get the full inner width; flex children, children of a floating
                    // box and the ApplyComputed pass get the content width.
                    context.pushWidth(!isFlexContainer() && !isFloating() && pass != LayoutPass.ApplyComputed
                            ? boxWidth - indent : effectiveHeight);
                    context.pushPosition(line.lineBounds.getOrigin());

                    result = next.layout(pass);
                    context.popPosition();
                    context.popWidth();
                }

                // When the child's min width exceeds what is left and wrapping is allowed, a wrap
                // is forced: trailing blank text items are summed, the last BoxContainer on the
                // row is widened to absorb the leftover plus that blank width, and the row is
                // marked full. Example: 40 left, 5 of blanks and a last box of 200 give
                // applySize(245).
                if (next.computeMeasure(width) > line.remainingWidth
                        && getElementStyle().getFlexWrap() != StyleUtil.FlexWrap.FlexNoWrap) {

                    result = new RenderResult((float) next.computeMeasure(width));

                    RenderItem ri = line.getLastItem();
                    int removeSpace = 0;
                    for (; ri instanceof TextBox && "".equals(((BlockBox) ri).toString().trim());
                            ri = line.getItemBefore((RenderNode) ri)) {
                        removeSpace = (int) (removeSpace + ri.getPreferredSize());
                    }

                    if (ri instanceof BoxContainer && !isFlexContainer()) {
                        ((BlockBox) ri).applySize((int) (((BoxContainer) ri).getPreferredSize() + line.remainingWidth
                                + removeSpace));
                    }

                    if (!isFlexContainer()) {
                        line.remainingWidth = 0;
                    }
                }

                // Width requests from the child: one larger than the box with stretching allowed
                // goes up with horizontal space added; otherwise a request at least as wide as
                // what is left finishes the row, drops it if it held only whitespace, opens a new
                // row at a fitting slot and lays the child out at the requested width.
                while (result != RenderResult.OK) {
                    context.checkTermination();
                    if (result.requiredWidth > boxWidth && !context.cannotStretch) {
                        return new RenderResult(result.requiredWidth + indent);
                    }
                    if (result.requiredWidth >= line.remainingWidth) {
                        line.finish(next);
                        BoxMetrics suggest = findBreakPoint(result.requiredWidth, line, clearInline);

                        RenderItem last = line.getLastItem();
                        if (align == StyleUtil.TextAlign.Justify && last instanceof TextBox) {
                            ((TextBox) last).justified = false;
                        }
                        if (line.isWhitespaceOnly() || line.isEmptyLine()) {
                            lines.remove(line);

                            RowBox2 previous = lines.isEmpty() ? null : lines.get(lines.size() - 1);
                        }
                        line = newLine(this, suggest, cannotStretch, clearInline);
                        lines.add(line);

                        // Stretching is off when the request exceeds the cap; with no cap, -1, any
                        // request of zero or more turns it off.
                        context.cannotStretch = result.requiredWidth > slotHeight;
                        context.pushWidth(result.requiredWidth);
                        context.pushPosition(line.lineBounds.getOrigin());

                        result = next.layout(pass);
                        context.popPosition();
                        context.popWidth();

                        context.cannotStretch = cannotStretch;
                    }
                }
                indentCheck = -32768;
                // After appending, row overflow opens new rows sized by the child's continuation
                // height; these rows are created with stretching off.
                RenderResult next1 = line.append(next, context);

                maxLineHeight = widestLine(maxLineHeight, line);
                adjustFloatsTo(line);

                while (next1 != RenderResult.OK) {
                    if (next1.lineBreak || next1.requiredWidth != 0.0F) {
                        float lh = next.getContinuationHeight(next1.continueFrom, width);

                        line.finish(next);
                        BoxMetrics metrics = findBreakPoint(lh, line, clearInline);

                        maxLineHeight = widestLine(maxLineHeight, line);

                        RenderItem ri = line.getLastItem();
                        if (align == StyleUtil.TextAlign.Justify && ri instanceof TextBox) {
                            ((TextBox) ri).justified = false;
                        }

                        line = newLine(this, metrics, true, clearInline);
                        lines.add(line);
                    }
                    next1 = line.appendFrom(next, next1.continueFrom, context);
                    adjustFloatsTo(line);
                }
                continue;
            }

            // Any remaining float side not handled above is skipped, except for page breaks.
            if (floatSide != StyleUtil.FloatSide.None && !(next instanceof PageBreakRenderNode)) {
                continue;
            }

            // A RenderBox is laid out at the first entry of the width stack, or the context width,
            // less horizontal space, and is not placed in any row.
            if (next instanceof RenderBox) {
                float available = context.widthStack.isEmpty() ? context.getWidth() : context.widthStack.get(0).floatValue();

                context.pushWidth(available - indent);
                next.layout(pass);
                context.popWidth();
                continue;
            }

            // Block child path: each such child gets its own RowBox row.
            boolean paragraphBreak = false;
            ElementNode previousElement;

            // Inside an OL or UL that already has rows, a list or block-level child following a
            // sibling with no text adds one line step to the current row. Otherwise, on the first
            // row of a list item, a child whose first element is not replaced content does the
            // same. Both count as a paragraph break.
            if (element.getTag() != HtmlTagType.OL && element.getTag() != HtmlTagType.UL || lines.size() <= 1
                    || (previousElement = element.getPreviousSibling(next.element)) == null
                    || previousElement.getTextLength() != 0) {
                if (this instanceof ListItemBox && lines.size() == 1) {
                    List<?> listChildren = ((ContainerElement) next.element).collectChildren((List) null,
                            (PageRenderer) null);
                    if (!listChildren.isEmpty() && !(listChildren.get(0) instanceof ReplacedElement)) {
                        line.updateHeight((int) element.getLineStep());
                        paragraphBreak = true;
                    }
                }
            } else if (next.element.getTag() == HtmlTagType.OL || next.element.getTag() == HtmlTagType.UL
                    || next.isBlockLevel()) {
                line.updateHeight((int) element.getLineStep());
                paragraphBreak = true;
            }

            // An empty first row followed by its continuation also counts as a paragraph break.
            if (lines.size() == 2 && lines.get(0).isEmptyLine() && lines.get(1).continues(lines.get(0))) {
                paragraphBreak = true;
            }

            // An untouched current row that is whitespace-only, empty or a continuation is dropped
            // before the block, and the previous row, or none, becomes current.
            if (!paragraphBreak && line.remainingWidth == line.boxWidth) {
                RowBox2 previous = lines.size() < 2 ? null : lines.get(lines.size() - 2);
                if (line.isWhitespaceOnly() || line.isEmptyLine() || line.continues(previous)) {
                    lines.remove(line);
                    if (!lines.isEmpty()) {
                        line = lines.get(lines.size() - 1);
                    } else {
                        line = null;
                    }
                }
            }

            // When clearing, the block asks for the full content width; otherwise for the width of
            // the current row.
            float lineWidth = clear_required ? this.contentWidth : widestLine(0.0F, line);
            if (line != null) {
                line.seal();
                line.finish(next);
            }
            BoxMetrics metrics = findBreakPoint(lineWidth, line, clearInline);

            RowBox2 blockRow = new RowBox(this, metrics, cannotStretch, clearInline);
            lines.add(blockRow);

            if (next instanceof PageBreakRenderNode) {
                ((RenderItem) next).attachTo(blockRow);
            }

            // The context width before the child's layout, kept to detect a page break that
            // changes it.
            float topForFloat = context.getWidth();

            boolean floatBlockAffected = false;

            // A block-level child that is not clearing is laid out at the full inner width,
            // ignoring floats, and flagged so that overflowing the slot width turns into a width
            // request below.
            if (next.isBlockLevel() && !clear_required) {
                context.pushWidth(Math.min(this.contentWidth, boxWidth - getHorizontalSpace((float) boxWidth)));
                floatBlockAffected = true;
            } else {
                context.pushWidth(metrics.getWidth());
            }

            // The row also becomes the child's marginBox, which getBottomOffset reads for vertical
            // placement.
            context.pushPosition(metrics.getOrigin());
            ((BlockBox) next).marginBox = blockRow;

            RenderResult result = next.layout(pass);
            context.popPosition();
            context.popWidth();

            // If a page break changed the context width, the base width less horizontal space is
            // pushed for the following children.
            if (next instanceof PageBreakRenderNode && topForFloat != context.getWidth()) {
                context.pushWidth(context.getBaseWidth() - indent);
            }

            if (floatBlockAffected && ((BlockBox) next).getOuterWidth() > metrics.getWidth()) {
                result = new RenderResult(((BlockBox) next).getOuterWidth());
            }

            // Width requests: with stretching allowed they go up with horizontal space added.
            // Otherwise the row moves to a lower slot found with the clear flags plus one, which
            // forces a full-width search; if no lower slot exists the loop gives up and keeps the
            // current placement.
            while (result != RenderResult.OK) {
                context.checkTermination();

                if (!context.cannotStretch) {
                    return new RenderResult(result.requiredWidth + indent);
                }

                blockRow.finish(next);
                metrics = findBreakPoint(result.requiredWidth, blockRow, clearInline + 1);

                if (metrics.getY() == blockRow.lineBounds.getY()) {
                    break;
                }

                blockRow = new RowBox(this, metrics, cannotStretch, clearInline);
                lines.add(blockRow);

                context.cannotStretch = result.requiredWidth > slotHeight;

                metrics.setWidth(result.requiredWidth);

                context.pushWidth(metrics.getWidth());
                context.pushPosition(metrics.getOrigin());

                result = next.layout(pass);
                context.popPosition();
                context.popWidth();

                context.cannotStretch = cannotStretch;
            }

            // A non-root auto-width BoxContainer child is laid out again at the width its percent
            // children imply, capped at the inner width.
            if (next.getWidthLength().isAuto() && next instanceof BoxContainer && !isDocumentRoot()) {
                float knownWidth = ((BoxContainer) next).computeFloatExtent();
                if (knownWidth > 0) {
                    context.pushWidth(Math.min(knownWidth, boxWidth - indent));
                    context.pushPosition(metrics.getOrigin());

                    next.layout(pass != LayoutPass.AlignPercentual && pass != LayoutPass.ApplyComputed
                            ? LayoutPass.MinWidth : pass);
                    context.popPosition();
                    context.popWidth();
                }
            }

            // Margin collapsing moves the row up by the smaller of the two positive margins,
            // leaving the larger as the gap. Example: a previous bottom margin of 20 and a top
            // margin of 12 move the row up 12.
            float nextHeight = ((BlockBox) next).getMarginTop(height);

            // collapse the top margin of the block with the bottom margin of the previous one
            if (indentCheck > 0 && nextHeight > 0) {
                float outline;
                if (indentCheck > nextHeight) {
                    outline = nextHeight;
                } else if (indentCheck < nextHeight) {
                    outline = indentCheck;
                } else {
                    outline = nextHeight;
                }
                if (outline != 0) {
                    blockRow.lineBounds.moveY(-outline);
                    context.markMarginCollapsed();
                }
            }

            // If the row rejects the child, the row is removed and the request returned with
            // horizontal space added.
            RenderResult renderCode = blockRow.append(next, context);

            if (renderCode != RenderResult.OK) {
                lines.remove(blockRow);
                if (renderCode.requiredWidth > 0) {
                    renderCode.requiredWidth += (float) indent;
                }
                return renderCode;
            }

            indentCheck = blockRow.getBottomMargin(height);
            maxLineHeight = widestLine(Math.max(maxLineHeight, lineWidth), blockRow);

            // A page break that overrode the page width or height makes the context width this
            // box's new width.
            if (next instanceof PageBreakRenderNode && (context.widthOverridden || context.heightOverridden)) {
                this.contentWidth = context.getWidth();
                maxLineHeight = this.contentWidth;
                boxWidth = (int) this.contentWidth;
            }

            blockRow.finish(next);
            // The next row is placed below the block, asking for the child's measured width.
            line = newLine(this, findBreakPoint(measure, blockRow, clearInline), cannotStretch, clearInline);
            lines.add(line);

            // Widths of 16383 or more are treated as unbounded and not counted toward the widest.
            if (((BlockBox) next).contentWidth < 16383) {
                maxLineHeight = Math.max(maxLineHeight, ((BlockBox) next).contentWidth);
            }
        }

        // The last open row is sealed and finished with no following node.
        if (line != null) {
            line.seal();
            line.finish((RenderNode) null);
        }

        for (RowBox2 box : lines) {
            maxLineHeight = widestLine(maxLineHeight, box);
        }

        context.popPosition();

        if (!isTableCell() && isRelative()) {
            context.popPosition();
        }

        // A trailing empty or continuation row is dropped when the row before it has content.
        RowBox2 previous = lines.size() < 2 ? null : lines.get(lines.size() - 2);
        if (line != null && (line.isEmptyLine() || line.continues(previous)) && previous != null
                && !previous.isEmptyLine()) {
            lines.remove(lines.size() - 1);
            line = previous;
        }

        // Reversed flex direction or reversed wrap: rows are reversed and restacked from y 0 by
        // their outer heights, and the last row after reordering becomes current.
        if (isFlexContainer()) {
            StyleUtil.FlexDirection flexDir = getElementStyle().getFlexDirection();
            StyleUtil.FlexWrap flexWrap = getElementStyle().getFlexWrap();
            if (flexDir == StyleUtil.FlexDirection.FlowColumnReverse
                    || flexWrap == StyleUtil.FlexWrap.FlexWrapReverse) {
                ArrayList<RowBox2> revLines = new ArrayList<RowBox2>();
                for (RowBox2 l : lines) {
                    revLines.add(0, l);
                }
                lines = revLines;

                float y = 0;
                for (RowBox2 l : lines) {
                    l.lineBounds.setY(y);
                    y += (float) l.getOuterHeight();
                    line = l;
                }
            }
        }

        // An inline-block whose text wrapped keeps the width it was given instead of shrinking to
        // its rows.
        if (isInlineBlock() && hasWrappedLines()) {
            target = 0;
        }

        // Width settlement outside ApplyComputed. Shrinking boxes take boxWidth from the widest
        // row plus horizontal space. When the width is re-derived from rows, the content width
        // becomes the larger of the widest row and min-width, and each row's remaining width is
        // clamped to it.
        if (pass != LayoutPass.ApplyComputed) {

            boolean updateDimension = false;

            if (getWidthLength() == Length.MAX_CONTENT || isTableCell()) {
                forceHeightAcceptance = true;
                updateDimension = true;
            }

            if (target != 0) {
                boxWidth = (int) maxLineHeight + indent;
            }
            if (forceHeightAcceptance) {

                float previousWidth = this.contentWidth;
                float max = Math.max(maxLineHeight, minWidth);
                if (boxWidth >= 16383 && max > 0 || target != 0 && pass != LayoutPass.MinWidth || updateDimension) {
                    this.contentWidth = max;
                    for (int i = 0; i < lines.size(); i++) {
                        RowBox2 line2 = lines.get(i);
                        line2.remainingWidth = Math.min((int) this.contentWidth, line2.boxWidth);
                    }
                } else if (pass != LayoutPass.MinWidth) {
                    this.contentWidth = (float) boxWidth - indent;
                } else if (target != 0 && isFloating()) {
                    this.contentWidth = max;
                }

                if (slotHeight > 0) {
                    this.contentWidth = Math.min(slotHeight, this.contentWidth);
                }

                // When the content narrows, right floats shift left by the same amount. Example:
                // 500 down to 300 moves them 200 left.
                if (previousWidth > this.contentWidth && rightFloats != null) {
                    for (WrapperBox wrapper : rightFloats) {
                        wrapper.floatBounds.moveX(this.contentWidth - previousWidth);
                    }
                }
            }

            // The cap is applied before min-width, so min-width wins when both apply.
            if (slotHeight > 0) {
                this.contentWidth = Math.min(slotHeight, this.contentWidth);
            }
            if (minWidth > 0) {
                this.contentWidth = Math.max(minWidth, this.contentWidth);
            }
        }

        outerExtent = (int) this.contentWidth + indent;

        // Left and right edges are reset and recomputed for the final content width; if the outer
        // extent grew, every row is shifted right by the growth. Example: an outer extent growing
        // from 300 to 320 moves each row 20 right.
        if (!isTableCell() && this.contentWidth > 0 && pass != LayoutPass.MaxWidth) {
            float tempElementWidth = getOuterWidth();

            setLeftEdge(-32768);
            setRightEdge(-32768);

            Edges effective = computeEdges(getEdgeSource(), width, getPreferredSize());

            setLeftEdge(effective.left);
            setRightEdge(effective.right);

            int space = getHorizontalSpace(width);
            outerExtent = (int) this.contentWidth + space;

            if (outerExtent > tempElementWidth) {
                for (int i = 0; i < lines.size(); i++) {
                    RowBox2 line2 = lines.get(i);
                    line2.offsetX = (int) (line2.offsetX + (outerExtent - tempElementWidth));
                }
            }
        }

        border = new Dimension2(getIndentOffset2(width), getBorderHeight(height));

        // Content height is the bottom of the last row or lowest float, and for the root also the
        // extent of positioned content.
        innerHeight = computeLineExtent(line);
        Length heightLength = getHeightLength();
        // A definite height sets boxHeight, resolved against topY; under border-box sizing,
        // non-percent and expression heights have the vertical insets removed.
        if (!heightLength.isUnset() && heightLength.isDefinite()) {
            boxHeight = (int) heightLength.resolve(topY, getElement());
            if ((!heightLength.isPercent() || heightLength.isExpression()) && isAbsOrFixed) {
                int insets = getVerticalInsets(height);
                boxHeight = Math.max(0, boxHeight - insets);
            }
        }

        if (isTableCell()) {
            applyCellHeight(boxHeight);
        }

        // Content taller than the box: the box grows unless an explicit height with overflow
        // hidden holds it, and table cells grow in any case. Example: height 100px, overflow
        // hidden and content 150 stays at 100.
        if (boxHeight < innerHeight) {

            String overflow = element.getStyle().getString("overflow", "visible");
            if (heightLength.isUnset() || !"hidden".equals(overflow) || isTableCell()) {
                boxHeight = (int) innerHeight;
            }

            verticalOffset = 0;
        } else if (boxHeight > innerHeight) {

            if (isFlexContainer()) {
                distributeFlexSpace();
            }
            if (!isRenderedBlock()) {
                if (isVerticalMiddle()) {
                    verticalOffset = (int) (boxHeight - innerHeight) / 2;
                } else if (isVerticalBottom()) {
                    verticalOffset = (int) (boxHeight - innerHeight);
                } else if (line != null && isFlexContainer()
                        && (getElementStyle().getAlignContent() == StyleUtil.AlignContent.BSTRETCH
                        || getElementStyle().getAlignItems() == StyleUtil.AlignItems.ItemPositionStretch)
                        && lines.size() == 1 && line.stretchTo(boxHeight)) {
                    innerHeight = boxHeight;
                }
            }
        } else {
            verticalOffset = 0;
        }

        // A single row that accepts stretching fills the box height.
        if (!isRenderedBlock() && lines.size() == 1 && line != null && line.stretchTo(boxHeight)) {
            innerHeight = boxHeight;
        }

        // Outside flex containers and without a top inset, the last block's bottom margin
        // collapses with this box's bottom margin by removing the smaller one. Example: margins of
        // 10 and 16 reduce boxHeight by 10.
        if ((getParent() == null || !getParent().isFlexContainer()) && indentCheck > -32768
                && getTopInset(height) == 0) {

            float cutScalo = getMarginBottom(height);

            if (indentCheck > 0 && cutScalo > 0) {
                float indentMark;
                if (indentCheck > cutScalo) {
                    indentMark = cutScalo;
                } else if (indentCheck < cutScalo) {
                    indentMark = indentCheck;
                } else {
                    indentMark = cutScalo;
                }
                boxHeight = (int) (boxHeight - indentMark);
            }
        }

        // Absolute children are laid out at the base width when the width came from rows,
        // otherwise at the containing box's outer width, then sorted by ascending zIndex;
        // Collections.sort is stable, so equal z keeps insertion order.
        if (absoluteChildren != null) {
            if (forceHeightAcceptance) {
                context.pushWidth(context.getBaseWidth());
            } else {
                context.pushWidth(getContainingBox().getOuterWidth());
            }
            for (AbsoluteBox node : absoluteChildren) {
                node.layout(pass);
            }
            context.popWidth();

            Collections.sort(absoluteChildren, new Comparator<AbsoluteBox>() {
                @Override
                public int compare(AbsoluteBox o1, AbsoluteBox o2) {
                    return o1.zIndex - o2.zIndex;
                }
            });
        }

        // A rendered block stores boxHeight through applySize and the capped or content width
        // through updateHeight.
        if (isRenderedBlock()) {
            float inlineHeight = slotHeight > 0 ? slotHeight : this.contentWidth;
            applySize(boxHeight);
            updateHeight((int) inlineHeight);
        }

        finishLayoutContext(context);

        // When the renderer collects destinations, a melvatro-destination-name style registers
        // this box under that name.
        if (context.isCollectingDestinations()) {
            String name = element.getStyle().getString("melvatro-destination-name", null);
            if (name != null) {
                context.addDestination(this, name);
            }
        }

        // The cache key is saved only here, after a complete run.
        lastY = context.getWidth();
        lastPass = pass;

        return RenderResult.OK;
    }

    /**
     * True only with two or more rows of which at least one is flagged wrapped.
     */
    private boolean hasWrappedLines() {
        if (lines.size() < 2) {
            return false;
        }
        for (RowBox2 line : lines) {
            if (line.wrapped) {
                return true;
            }
        }
        return false;
    }

    /**
     * Width this box would need for its definite percent-width children to keep their current
     * content widths: content width divided by the percent fraction, plus that child's horizontal
     * space, maxed over children. Example: a 50 percent child with content 150 and space 10
     * implies 310. Returns 0 when no child qualifies; qualifying children are cast to BlockBox.
     */
    private float computeFloatExtent() {
        float result = 0;
        if (children != null) {
            for (RenderNode next : children) {
                Length width = next.getWidthLength();
                if (width.isPercent() && width.isDefinite() && !(next instanceof TcBox2)
                        && !(next instanceof TextRenderer) && !((BlockBox) next).isFlexItem()) {
                    float knownWidth = ((BlockBox) next).contentWidth / width.resolve(1, element);
                    if (knownWidth <= 0) {
                        continue;
                    }
                    result = Math.max(result,
                            knownWidth + ((BlockBox) next).getHorizontalSpace((float) ((BlockBox) next).boxWidth));
                }
            }
        }
        return result;
    }

    /**
     * Distributes a flex container's extra height among its rows. The mode comes from the
     * align-content position, falling back to align-items when that is normal. Stretch scales each
     * row by boxHeight over innerHeight and restacks; center starts at half the gap; space-around
     * uses the gap divided by the row count with half a step before the first row; space-between
     * spreads the gap between two or more rows.
     */
    private void distributeFlexSpace() {
        int delta = (int) (boxHeight - innerHeight);
        if (delta <= 0 && lines == null || lines.size() == 0) {
            return;
        }
        float tmpIndent = 0;

        float step = 0;

        StyleUtil.AlignItems align = getElementStyle().getAlignContentPosition();
        if (align == StyleUtil.AlignItems.ItemPositionNormal) {
            align = getElementStyle().getAlignItems();
        }

        switch (align) {
            case ItemPositionStretch: {
                float ratio = boxHeight / innerHeight;

                for (RowBox2 line : lines) {
                    int newLineHeight = (int) (line.getBoxHeight() * ratio);
                    line.stretchTo(newLineHeight);
                    line.lineBounds.setY(tmpIndent);
                    tmpIndent += (float) newLineHeight;
                }
                return;
            }
            case ItemPositionCenter:
                tmpIndent = delta / 2;
                innerHeight = boxHeight;
                break;
            case ItemPositionSpaceAround:
                // Integer division: a gap of 70 over 3 rows gives a step of 23 and a first offset
                // of 11.5.
                step = delta / lines.size();
                tmpIndent = step / 2.0F;
                innerHeight = boxHeight;
                break;
            case ItemPositionSpaceBetween:
                if (lines.size() > 1) {
                    step = delta / (lines.size() - 1);
                    innerHeight = boxHeight;
                }
                break;
            default:
                break;
        }

        // Rows are restacked from the starting offset, each followed by its outer height plus the
        // step.
        for (RowBox2 line : lines) {
            line.lineBounds.setY(tmpIndent);
            tmpIndent += line.getOuterHeight() + step;
        }
    }

    /**
     * Row factory: flex rows for flex containers, plain RowBox2 otherwise; block rows are built as
     * RowBox directly by layout.
     */
    private RowBox2 newLine(BlockBox container, BoxMetrics metrics, boolean cannotStretch, int clearInline) {
        if (isFlexContainer()) {
            return new FlexRowBox(container, metrics, cannotStretch, clearInline);
        }
        return new RowBox2(container, metrics, cannotStretch, clearInline);
    }

    @Override
    public float getExtraWidth() {
        return extraWidth;
    }

    /**
     * A child box adds its vertical offset to the inherited depth; a root uses its border offset,
     * or the computed border height before the first layout.
     */
    @Override
    public int getDepth() {
        if (getParent() != null) {
            return super.getDepth() + verticalOffset;
        }
        if (border == null) {
            return getBorderHeight((float) topY) + verticalOffset;
        }
        return (int) border.getY() + verticalOffset;
    }

    /**
     * A child box adds extraWidth to the inherited value; a root returns its border x offset,
     * which is set by layout.
     */
    @Override
    public int getHeight() {
        if (getParent() != null) {
            return super.getHeight() + (int) extraWidth;
        }
        return (int) border.getX();
    }

    /**
     * Positions content relative to an anchor item and returns the renderer's item count. A null
     * anchor, or one at index 0 of this box, returns at once, the latter consuming it. Otherwise
     * the shift, relative, border and vertical-offset positions are pushed, floats, absolute
     * children without delegate and rows are visited, positions are popped in reverse, and the box
     * grows to cover its rows and floats.
     */
    @Override
    public int getTextBaseline(RenderContext.SortItem anchor) throws IOException {
        PageRenderer renderer = (PageRenderer) getRenderContext();
        renderer.checkTermination();

        if (anchor == null) {
            return renderer.getItemCount();
        }

        if (anchor.node == this && anchor.index == 0) {
            anchor.consume();
            return renderer.getItemCount();
        }

        renderer.pushPosition(new Dimension2(extraWidth, getBottomOffset()));

        if (!isTableCell() && isRelative()) {
            int left = element.getStyle().getLength("left").resolveInt(boxWidth, element);
            int top = element.getStyle().getLength("top").resolveInt(topY, element);
            renderer.pushPosition(new Dimension2(left, top));
        }

        float x_offset = renderer.getCurrentY() + getElementOffset();

        renderer.pushPosition(border);

        RowBox2 line = null;

        Dimension2 dim = new Dimension2(0, verticalOffset);
        renderer.pushPosition(dim);

        int anchorY = anchor.getY() + 0;
        int rightY = 0;

        // Each float is processed and its height refreshed from its content; rightY keeps the
        // lowest float bottom for the final growth.
        if (leftFloats != null) {
            Iterator<WrapperBox> it = leftFloats.iterator();
            while (it.hasNext()) {
                renderer.checkTermination();
                WrapperBox wrapper = it.next();
                wrapper.getTextBaseline(anchor);
                wrapper.updateHeight(wrapper.content.getOuterHeight());
                rightY = Math.max(rightY, (int) wrapper.border.getY() + wrapper.getBoxHeight());
            }
        }

        if (rightFloats != null) {
            Iterator<WrapperBox> it = rightFloats.iterator();
            while (it.hasNext()) {
                renderer.checkTermination();
                WrapperBox wrapper = it.next();
                wrapper.getTextBaseline(anchor);
                wrapper.updateHeight(wrapper.content.getOuterHeight());
                rightY = Math.max(rightY, (int) wrapper.border.getY() + wrapper.getBoxHeight());
            }
        }

        if (absoluteChildren != null) {
            for (AbsoluteBox absoluteExt : absoluteChildren) {
                renderer.checkTermination();
                if (absoluteExt.delegate != null) {
                    continue;
                }
                absoluteExt.renderChild(anchor);
            }
        }

        if (lines != null) {
            Iterator<RowBox2> it = lines.iterator();
            // lineDx accumulates how much rows grew; once positive, each later row is shifted down
            // by it.
            int lineDx = 0;
            while (it.hasNext()) {
                renderer.checkTermination();

                RowBox2 row = it.next();
                line = row;

                if (anchor.level > 0 && row.getFirstNode() instanceof PageBreakRenderNode) {
                    renderer.pushPosition(((RowBox) row).lineBounds.getOrigin());
                    ((RowBox) row).getFirstNode().getTextBaseline(anchor);
                    renderer.popPosition();
                }

                float top_y = renderer.getOriginY() + row.lineBounds.getOrigin().getY();
                // A row is forced when the anchor's y falls inside its vertical span; an
                // open-ended row has no lower limit. Rows before the anchor, while nothing has
                // grown yet, are skipped.
                boolean isForced = anchorY >= top_y && (anchorY < top_y + row.getBoxHeight() - 1.0F || row.isOpenEnded());

                if (lineDx <= 0 && !isForced) {
                    continue;
                }

                // A non-atomic RowBox, and any forced row, is shifted by the current growth,
                // processed, and its own height change added to lineDx. Example: a row ending at
                // 100 that ends at 130 afterwards adds 30.
                if (row instanceof RowBox && !((RowBox) row).isAtomic()) {
                    row.lineBounds.getOrigin().shiftY(lineDx);
                    int h0 = (int) row.lineBounds.getOrigin().getY() + row.getBoxHeight();
                    ((RowBox) row).getTextBaseline(anchor);
                    lineDx += (int) row.lineBounds.getOrigin().getY() + row.getBoxHeight() - h0;
                    continue;
                }

                if (row instanceof RowBox2 && isForced) {
                    row.lineBounds.getOrigin().shiftY(lineDx);
                    int h0 = (int) row.lineBounds.getOrigin().getY() + row.getBoxHeight();
                    row.getTextBaseline(anchor);
                    lineDx += (int) row.lineBounds.getOrigin().getY() + row.getBoxHeight() - h0;
                    continue;
                }

                lineDx = lineDx == 0 ? anchorY - (int) top_y : lineDx;
                row.lineBounds.getOrigin().shiftY(lineDx);
            }
        }

        // The anchor is marked inside when its y lies strictly within this box's outer span.
        if (anchorY > x_offset && anchorY < x_offset + getOuterHeight()) {
            anchor.setInside(true);
        }

        if (dim != null) {
            renderer.popPosition();
        }

        if (!isTableCell() && isRelative()) {
            renderer.popPosition();
        }

        renderer.popPosition();
        renderer.popPosition();

        // The box grows to the lower of its last row and its floats, plus the vertical offset.
        if (!isRenderedBlock()) {
            int bottom = Math.max(computeLineExtent(line), rightY) + verticalOffset;
            if (boxHeight < bottom) {
                updateHeight(bottom);
            }
        }

        return renderer.getItemCount();
    }

    /**
     * Page-breaking pass over the window from 'from' to 'from' plus 'to'. A box entirely outside
     * it returns OK. A keep-together box crossing the window's end that fits on a page adds a
     * page-break item, unless already present, and returns a break result. Otherwise absolute
     * children, rows and floats are visited with the same position pushes as painting.
     */
    @Override
    public RenderResult layoutLines(List<RenderContext.SortItem> items, int from, int to) throws IOException {

        PageRenderer renderer = (PageRenderer) getRenderContext();
        renderer.checkTermination();

        renderer.pushPosition(new Dimension2(extraWidth, getBottomOffset()));
        float y = renderer.getCurrentY();

        renderer.checkTermination();

        // Example: y 900 and height 200 with from 0 and to 1000 overlap the window; y 1100 would
        // not.
        if (y + getOuterHeight() <= from || y > from + to) {
            renderer.popPosition();
            return RenderResult.OK;
        }

        RenderResult result = RenderResult.OK;

        int lastRowOffset = 0;

        if (isTableCell()) {
            lastRowOffset = ((RenderBox2) this).getTable().getRepeatHeight(false);
        }

        // For table cells the table's repeated header height counts against the page height.
        // Example: y 900, height 200, window end 1000 and page height 800 add a page break.
        if (isKeepTogether()
                && y + getOuterHeight() > from + to
                && getOuterHeight() + lastRowOffset < renderer.getHeight()) {

            RenderContext.SortItem item = createPageBreak(true, getBreakPosition());
            if (!renderer.containsItem(item)) {
                items.add(item);
                result = new RenderResult(1, renderer);
            }
            renderer.popPosition();

            return result;
        }

        if (!isTableCell() && isRelative()) {
            int left = element.getStyle().getLength("left").resolveInt(boxWidth, element);
            int top = element.getStyle().getLength("top").resolveInt(topY, element);
            renderer.pushPosition(new Dimension2(left, top));
        }

        renderer.pushPosition(border);

        // Absolute children do not stop the walk; the last non-OK result among them is kept.
        if (absoluteChildren != null) {
            for (AbsoluteBox absBox : absoluteChildren) {
                renderer.checkTermination();
                if (absBox.delegate != null) {
                    continue;
                }
                RenderResult codeResult = absBox.layoutLines(items, from, to);
                if (codeResult != RenderResult.OK) {
                    result = codeResult;
                }
            }
        }

        Dimension2 dim = new Dimension2(0, verticalOffset);
        renderer.pushPosition(dim);

        // Rows stop at the first non-OK result. Floats are still visited afterwards, and a float's
        // non-OK result replaces it.
        if (lines != null) {
            Iterator<RowBox2> it = lines.iterator();
            while (it.hasNext()) {
                renderer.checkTermination();
                RenderResult lineResult = it.next().layoutLines(items, from, to);
                if (lineResult != RenderResult.OK) {
                    result = lineResult;
                    break;
                }
            }
        }

        if (leftFloats != null) {
            Iterator<WrapperBox> it = leftFloats.iterator();
            while (it.hasNext()) {
                renderer.checkTermination();
                RenderResult boxResult = it.next().layoutLines(items, from, to);
                if (boxResult != RenderResult.OK) {
                    result = boxResult;
                    break;
                }
            }
        }
        if (rightFloats != null) {
            Iterator<WrapperBox> it = rightFloats.iterator();
            while (it.hasNext()) {
                renderer.checkTermination();
                RenderResult boxResult = it.next().layoutLines(items, from, to);
                if (boxResult != RenderResult.OK) {
                    result = boxResult;
                    break;
                }
            }
        }

        if (dim != null) {
            renderer.popPosition();
        }

        if (!isTableCell() && isRelative()) {
            renderer.popPosition();
        }

        renderer.popPosition();
        renderer.popPosition();

        return result;
    }

    /**
     * Widest of lineWidth and the row's width; rows of 16383 or more are ignored as unbounded. For
     * a non-root auto-width box the row's min-content width counts too.
     */
    private float widestLine(float lineWidth, RowBox2 line) {
        if (line != null && line.contentWidth < 16383) {
            if (getWidthLength().isAuto() && !isDocumentRoot()) {
                lineWidth = Math.max(lineWidth, line.getMinContentWidth());
            }
            lineWidth = Math.max(lineWidth, line.contentWidth);
        }
        return lineWidth;
    }

    /**
     * Floats anchored to this row move down to the row's bottom less their start offset, when that
     * value is positive. Example: a row at y 40 and 20 high with start offset 10 puts the float at
     * y 50.
     */
    private void adjustFloatsTo(RowBox2 line) {
        float latest = line.lineBounds.getY() + line.getBoxHeight();
        if (leftFloats != null) {
            for (WrapperBox wrapper : leftFloats) {
                if (wrapper.anchorLine == line) {
                    float adjust = latest - wrapper.startOffset;
                    if (adjust > 0) {
                        wrapper.floatBounds.setY(adjust);
                    }
                }
            }
        }
        if (rightFloats != null) {
            for (WrapperBox wrapper : rightFloats) {
                if (wrapper.anchorLine == line) {
                    float adjust = latest - wrapper.startOffset;
                    if (adjust > 0) {
                        wrapper.floatBounds.setY(adjust);
                    }
                }
            }
        }
    }

    /**
     * Vertical extent of positioned content, cached in cachedExtent: the maximum over absolute
     * children's bottoms (depth plus child outer height), their nested extents and the children's
     * extents. The result is never negative.
     */
    @Override
    public int getChildCount() {
        if (cachedExtent < 0) {
            int extent = 0;
            if (absoluteChildren != null) {
                for (AbsoluteBox absBox : absoluteChildren) {
                    extent = Math.max(Math.max(extent, absBox.getDepth() + absBox.child.getOuterHeight()),
                            absBox.child.getChildCount());
                }
            }
            if (children != null) {
                for (RenderNode node : children) {
                    extent = Math.max(extent, node.getChildCount());
                }
            }
            cachedExtent = Math.max(extent, 0);
        }
        return cachedExtent;
    }

    /**
     * Bottom of the given row or the lowest float, whichever is lower; a null row counts as 0. For
     * the root, the extent of positioned content is included.
     */
    private int computeLineExtent(RowBox2 line) {
        int result = line == null ? 0 : (int) line.lineBounds.getY() + line.getBoxHeight();
        if (leftFloats != null) {
            for (WrapperBox wrapper : leftFloats) {
                result = Math.max(result, (int) wrapper.floatBounds.getY()
                        + (int) wrapper.floatBounds.getHeight());
            }
        }
        if (rightFloats != null) {
            for (WrapperBox wrapper : rightFloats) {
                result = Math.max(result, (int) wrapper.floatBounds.getY()
                        + (int) wrapper.floatBounds.getHeight());
            }
        }

        if (isDocumentRoot()) {
            result = Math.max(result, getChildCount());
        }

        return result;
    }

    /**
     * Returns true when the box would produce no visible output in the current view. It returns
     * true at once for an empty box without absolute children, for visibility hidden and for a box
     * off the page, and false for a row-break box or one with a visible background colour or
     * image. Otherwise it is true only if absolute children, rows and floats all report true.
     */
    @Override
    public boolean isForcedBreak() throws IOException {
        PageRenderer renderer = (PageRenderer) getRenderContext();
        renderer.checkTermination();

        boolean isEmpty = true;
        if (contentWidth < 1 && boxHeight < 1 && absoluteChildren == null) {
            return true;
        }
        if ("hidden".equals(element.getStyle().getString("visibility", "visible"))) {
            return true;
        }

        renderer.pushPosition(new Dimension2(extraWidth, getBottomOffset()));

        if (isRowBreak()) {
            renderer.popPosition();
            return false;
        }

        // Off the page: the top lies at or below the page height, or the bottom, by outer height
        // or positioned extent, lies above 0.
        if (!renderer.ignoresClipping() && (renderer.getPositionY() + 1 > renderer.getHeight()
                || renderer.getPositionY() + Math.max(getOuterHeight(), getChildCount()) < 0)) {
            renderer.popPosition();
            return true;
        }

        boolean hvShift = false;

        if (!isTableCell() && isRelative()) {
            int left = element.getStyle().getLength("left").resolveInt(boxWidth, element);
            int top = element.getStyle().getLength("top").resolveInt(topY, element);
            renderer.pushPosition(new Dimension2(left, top));
            hvShift = true;
        }

        renderer.pushPosition(border);

        boolean transformed = applyTransform(renderer);
        RgbColor bgColor = element.getStyle().getColor("background-color", (RgbColor) null);
        // Each early return pops the transform, relative shift, border and outer shift in reverse
        // order of pushing.
        if (bgColor != null && bgColor.alpha > 0) {
            if (transformed) {
                popTransform(renderer);
            }
            if (hvShift) {
                renderer.popPosition();
            }
            renderer.popPosition();
            renderer.popPosition();
            return false;
        }

        if (element.getStyle().getValue("background-image") != null) {
            if (transformed) {
                popTransform(renderer);
            }
            if (hvShift) {
                renderer.popPosition();
            }
            renderer.popPosition();
            renderer.popPosition();
            return false;
        }

        if (absoluteChildren != null) {
            renderer.pushPosition(new Dimension2(-getLeftOffset(contentWidth), 0));
            for (AbsoluteBox absBox : absoluteChildren) {
                renderer.checkTermination();
                if (!absBox.isForcedBreak()) {
                    isEmpty = false;
                }
            }
            renderer.popPosition();
        }

        renderer.pushPosition(new Dimension2(0, verticalOffset));

        // Keep-bottom rule for the root: from a row holding a NamedBox down to the last row, rows
        // are handled as a group. If the group is shorter than the limit, the page bottom less the
        // bottom space on the last page, it is pushed down to end there. A group that fits a page
        // but not the limit sets -1, so this row and all later ones are skipped; off the last page
        // the limit is 0, so this is the usual case there. A group taller than a page sets -2 and
        // rows are checked normally.
        if (isEmpty && lines != null) {
            float keepBottom = 0;
            boolean lastPage = renderer.isOnLastPage();
            Iterator<RowBox2> it = lines.iterator();

            while (it.hasNext()) {
                renderer.checkTermination();
                RowBox2 row = it.next();

                if (keepBottom == -1) {
                    continue;
                }
                if (keepBottom == 0 && isDocumentRoot() && row instanceof RowBox
                        && ((RowBox) row).content instanceof NamedBox) {

                    RowBox2 last = lines.get(lines.size() - 1);
                    float firstTop = renderer.getCurrentY() + ((RowBox) row).lineBounds.getOrigin().getY();
                    float lastBottom = renderer.getCurrentY()
                            + (last.lineBounds.getOrigin().getY() + last.getBoxHeight());

                    // Example on the last page: page top 0, content height 1000 and bottom space
                    // 40 give a limit of 960; a group from 100 to 300 is shifted down by 660.
                    float barrier = !lastPage ? 0.0F
                            : (int) (renderer.getPageTop() + renderer.getPageContentHeight() - getBottomSpace(topY));

                    boolean available = lastBottom - firstTop < renderer.getPageContentHeight();

                    if (lastBottom - firstTop < barrier && available) {
                        keepBottom = barrier - lastBottom;
                    } else {
                        if (lastBottom - firstTop > barrier && available) {
                            keepBottom = -1;
                            continue;
                        }
                        if (lastBottom - firstTop > renderer.getPageContentHeight()) {
                            keepBottom = -2;
                        }
                    }
                }

                if (keepBottom > 0) {
                    renderer.pushPosition(new Dimension2(0, keepBottom));
                }

                if (!row.isForcedBreak()) {
                    isEmpty = false;
                    if (keepBottom > 0) {
                        renderer.popPosition();
                    }
                    break;
                }

                if (keepBottom > 0) {
                    renderer.popPosition();
                }
            }
        }

        if (isEmpty && leftFloats != null) {
            Iterator<WrapperBox> it = leftFloats.iterator();
            while (it.hasNext()) {
                renderer.checkTermination();
                if (!it.next().isForcedBreak()) {
                    isEmpty = false;
                    break;
                }
            }
        }
        if (isEmpty && rightFloats != null) {
            Iterator<WrapperBox> it = rightFloats.iterator();
            while (it.hasNext()) {
                renderer.checkTermination();
                if (!it.next().isForcedBreak()) {
                    isEmpty = false;
                    break;
                }
            }
        }
        if (transformed) {
            popTransform(renderer);
        }

        renderer.popPosition();

        // Absolute children with non-negative z are checked last, shifted left by the left offset
        // and up by the top offset.
        if (isEmpty && absoluteChildren != null) {
            renderer.pushPosition(new Dimension2(-getLeftOffset(contentWidth), -getTopOffset(this.innerHeight)));
            for (AbsoluteBox absBox : absoluteChildren) {
                if (absBox.zIndex < 0) {
                    continue;
                }
                renderer.checkTermination();
                if (!absBox.isForcedBreak()) {
                    isEmpty = false;
                    break;
                }
            }
            renderer.popPosition();
        }

        renderer.popPosition();
        if (hvShift) {
            renderer.popPosition();
        }
        renderer.popPosition();
        return isEmpty;
    }

    /**
     * Paints the box: outer shift, off-page check, relative shift, border offset, transform,
     * relative shift, opacity, background and borders, negative-z absolute children, clip path,
     * vertical offset, overflow clip, structure tag, rows, floats and bookmarks, then
     * non-negative-z absolute children, with positions and states undone in reverse. Returns OK
     * unless a row or an absolute child reports otherwise.
     */
    @Override
    public RenderResult finishLayout() throws IOException {
        PageRenderer renderer = (PageRenderer) getRenderContext();
        renderer.checkTermination();
        RenderResult result = RenderResult.OK;

        if (contentWidth < 1 && boxHeight < 1 && absoluteChildren == null) {
            return result;
        }
        if ("hidden".equals(element.getStyle().getString("visibility", "visible"))) {
            return result;
        }

        renderer.pushPosition(new Dimension2(extraWidth, getBottomOffset()));

        if (!renderer.ignoresClipping() && (renderer.getPositionY() + 1 > renderer.getHeight()
                || renderer.getPositionY() + Math.max(getOuterHeight(), getChildCount()) < 0)) {
            renderer.popPosition();
            return result;
        }

        boolean hvCropped = false;

        // After the first render pass a table cell paints only its borders.
        if (isTableCell() && renderer.renderPass > 1) {
            renderer.pushPosition(border);
            paintBorders(renderer);
            renderer.popPosition();
            renderer.popPosition();
            return RenderResult.OK;
        }

        if (!isTableCell() && isRelative()) {
            int left = element.getStyle().getLength("left").resolveInt(boxWidth, element);
            int top = element.getStyle().getLength("top").resolveInt(topY, element);
            renderer.pushPosition(new Dimension2(left, top));
            hvCropped = true;
        }

        renderer.pushPosition(border);
        boolean transformed = applyTransform(renderer);

        // pushRelativeShift returns non-zero when it pushed a position; that push is popped right
        // after the borders.
        float absHeightSuggested = pushRelativeShift(renderer);

        float opacity = element.getStyle().getFloat("opacity", 1f);
        if (opacity < 1f) {
            renderer.setOpacity(opacity);
        }

        paintBackground(renderer);

        // The render pass is saved and set to -1 for non-cells so their borders are painted; it is
        // restored before the rows, and openStructure receives the saved value.
        float savedFloatHeight = renderer.renderPass;
        if (!isTableCell()) {
            renderer.renderPass = -1;
        }

        if (renderer.renderPass <= 1) {
            paintBorders(renderer);
        }

        if (absHeightSuggested != 0) {
            renderer.popPosition();
        }

        if (absoluteChildren != null) {
            renderer.pushPosition(new Dimension2(-getLeftOffset(contentWidth), 0));
            for (AbsoluteBox absBox : absoluteChildren) {
                if (absBox.zIndex < 0 && absBox.delegate == null) {
                    renderer.checkTermination();
                    RenderResult code = absBox.finishLayout();
                    if (code != RenderResult.OK) {
                        result = code;
                    }
                }
            }
            renderer.popPosition();
        }

        boolean pushVShift = applyClipPath(renderer);

        renderer.pushPosition(new Dimension2(0, verticalOffset));
        renderer.renderPass = savedFloatHeight;

        String overflow = element.getStyle().getString("overflow", "visible");

        // overflow hidden clips to the content width and box height; a TextAreaBox leaves out its
        // scrollbar width, taken from the left side for right-to-left text. Example: x 50, width
        // 300 and a scrollbar of 16 clip from 50, or 66 for right-to-left, with width 284.
        if ("hidden".equals(overflow)) {
            Dimension2 dpos = renderer.getCurrentPosition();

            renderer.saveClip();
            int shrinkTable = 0;

            if (this instanceof TextAreaBox) {
                shrinkTable = ((TextAreaBox) this).scrollbarWidth;
            }
            renderer.clipRect((int) dpos.getX() + (element.isRtl() ? shrinkTable : 0), (int) dpos.getY(),
                    (int) getPreferredSize() - shrinkTable, getBoxHeight());
        }

        openStructure(renderer, savedFloatHeight);

        // Rows use the same keep-bottom grouping as isForcedBreak and also tell the renderer when
        // a group was moved; painting stops at the first row that does not report OK.
        if (result == RenderResult.OK && lines != null) {
            float keepBottom = 0;
            boolean lastPage = renderer.isOnLastPage();
            Iterator<RowBox2> it = lines.iterator();
            while (it.hasNext()) {
                renderer.checkTermination();
                RowBox2 row = it.next();

                if (keepBottom == -1) {
                    continue;
                }
                if (keepBottom == 0 && isDocumentRoot() && row instanceof RowBox
                        && ((RowBox) row).content instanceof NamedBox) {

                    RowBox2 last = lines.get(lines.size() - 1);
                    float firstTop = renderer.getCurrentY() + ((RowBox) row).lineBounds.getOrigin().getY();
                    float lastBottom = renderer.getCurrentY()
                            + (last.lineBounds.getOrigin().getY() + last.getBoxHeight());

                    float barrier = !lastPage ? 0.0F
                            : (int) (renderer.getPageTop() + renderer.getPageContentHeight() - getBottomSpace(topY));

                    boolean available = lastBottom - firstTop < renderer.getPageContentHeight();

                    if (lastBottom - firstTop < barrier && available) {
                        keepBottom = barrier - lastBottom;
                        renderer.setKeepBottom(true);
                    } else {
                        if (lastBottom - firstTop > barrier && available) {
                            keepBottom = -1;
                            continue;
                        }
                        if (lastBottom - firstTop > renderer.getPageContentHeight()) {
                            keepBottom = -2;
                        }
                    }
                }

                if (keepBottom > 0) {
                    renderer.pushPosition(new Dimension2(0, keepBottom));
                }

                RenderResult code = row.finishLayout();
                if (code != RenderResult.OK) {
                    result = code;
                    if (keepBottom > 0) {
                        renderer.popPosition();
                    }
                    break;
                }

                if (keepBottom > 0) {
                    renderer.popPosition();
                }
            }
        }

        if (leftFloats != null) {
            Iterator<WrapperBox> it = leftFloats.iterator();
            while (it.hasNext()) {
                renderer.checkTermination();
                it.next().finishLayout();
            }
        }
        if (rightFloats != null) {
            Iterator<WrapperBox> it = rightFloats.iterator();
            while (it.hasNext()) {
                renderer.checkTermination();
                it.next().finishLayout();
            }
        }

        closeStructure(renderer);

        if (renderer.isBookmarking() || renderer.isCollectingDestinations()) {

            // H1 to H6 set an outline level from 1 to 6; any other tag keeps -1 and adds no
            // bookmark or destination here.
            int level = -1;
            if (element.getTag() == HtmlTagType.H1) {
                level = 1;
            } else if (element.getTag() == HtmlTagType.H2) {
                level = 2;
            } else if (element.getTag() == HtmlTagType.H3) {
                level = 3;
            } else if (element.getTag() == HtmlTagType.H4) {
                level = 4;
            } else if (element.getTag() == HtmlTagType.H5) {
                level = 5;
            } else if (element.getTag() == HtmlTagType.H6) {
                level = 6;
            }

            if (level > 0) {
                Dimension2 pos = renderer.getCurrentPosition();
                // Bookmarks are drawn unless melvatro-bookmark-visibility is "hidden", in any letter
                // case.
                if (renderer.isBookmarking()
                        && !"hidden".equalsIgnoreCase(element.getStyle().getString("melvatro-bookmark-visibility", "show"))) {
                    // The key joins the tag and the current y, so headings at different positions
                    // get distinct keys; it becomes the link target, anchor and named destination
                    // behind the outline entry.
                    String key = element.getTag() + "_" + renderer.getCurrentY();
                    String caption = element.getTextContent().trim();

                    renderer.setLinkTarget(key);
                    renderer.registerAnchor(key);
                    renderer.addNamedDest(pos.getY(), key);

                    renderer.drawMarker(level, caption, "#" + key, this);
                }
                // For headings the destination name is registered at the current y here; layout
                // registers the same style for any box while collecting.
                if (renderer.isCollectingDestinations()) {
                    String name = element.getStyle().getString("melvatro-destination-name", null);
                    if (name != null) {
                        renderer.setLinkTarget(name);
                        renderer.addNamedDest(pos.getY(), name);
                    }
                }
            }
        }

        if ("hidden".equals(overflow)) {
            renderer.restoreClip();
        }

        if (transformed) {
            popTransform(renderer);
        }

        if (absoluteChildren != null) {
            renderer.pushPosition(new Dimension2(-getLeftOffset(contentWidth), 0));
            for (AbsoluteBox absBox : absoluteChildren) {
                if (absBox.zIndex >= 0 && absBox.delegate == null) {
                    renderer.checkTermination();
                    RenderResult code = absBox.finishLayout();
                    if (code != RenderResult.OK) {
                        result = code;
                    }
                }
            }
            renderer.popPosition();
        }

        renderer.popPosition();

        if (pushVShift) {
            popTransform(renderer);
        }

        if (opacity < 1f) {
            renderer.restoreOpacity();
        }

        renderer.popPosition();

        if (hvCropped) {
            renderer.popPosition();
        }

        renderer.popPosition();

        return result;
    }

    @Override
    public int getInnerHeight() {
        return (int) innerHeight;
    }

    /**
     * Opens the tagged-structure element for this box when tagging is on and the render pass is at
     * most 0. Non-cell elements with no text are skipped, and closeStructure tests the same
     * conditions, so opening and closing pair up. Cells open a TOC structure inside a TOC table
     * and a TD or TH cell otherwise; list items, OL and UL lists and all other boxes get their own
     * kinds.
     */
    protected void openStructure(PageRenderer renderer, float absHeightSuggested) {
        if (isStructureTagged((RenderContext) renderer) && renderer.renderPass <= 0) {
            if (element != null && element.getTextLength() == 0 && !isTableCell()) {
                return;
            }

            if (isTableCell()) {
                RenderBox2 cell = (RenderBox2) this;
                if (cell.getTable().getElement().getTag() == HtmlTagType.TOC) {
                    renderer.beginStructure(false, 0, 0, 0, 0, absHeightSuggested, null,
                            getStructureId((RenderContext) renderer), contentWidth, innerHeight, getAltText(), "TOC");
                } else {
                    RenderContext.CellKind kind = RenderContext.CellKind.TD;
                    if (element != null && "TH".equals(element.getTag().toString())) {
                        kind = RenderContext.CellKind.TH;
                    }
                    String span = null;
                    // Spans are passed as rows:columns when either exceeds 1. Example: rowspan 2
                    // and colspan 1 give 2:1.
                    if (cell.getRowSpan() > 1 || cell.getColSpan() > 1) {
                        span = cell.getRowSpan() + ":" + cell.getColSpan();
                    }
                    renderer.beginCell(kind, false, lineSearchSteps, getStructureId((RenderContext) renderer),
                            contentWidth, innerHeight, getAltText(), span);
                }
            } else if (this instanceof ListItemBox) {
                renderer.beginListItem(-1, false, null, 0, getStructureId((RenderContext) renderer), contentWidth,
                        innerHeight, getAltText(), null);
            } else if (element != null && (element.getTag() == HtmlTagType.OL || element.getTag() == HtmlTagType.UL)) {
                // Letter and roman names compare case-sensitively, so a and A map differently;
                // bullet names ignore case. A missing or unknown style keeps -1, and none gives 0.
                CssPropertyValue listStyle = element.getStyle().getValue("list-style-type");
                int numbering = -1;
                String styleName = null;
                if (listStyle != null) {
                    styleName = listStyle.toString();
                    if (styleName.equals("a") || styleName.equals("lower-alpha")) {
                        numbering = 1;
                    } else if (styleName.equals("A") || styleName.equals("upper-alpha")) {
                        numbering = 2;
                    } else if (styleName.equals("i") || styleName.equals("lower-roman")) {
                        numbering = 3;
                    } else if (styleName.equals("I") || styleName.equals("upper-roman")) {
                        numbering = 4;
                    } else if (styleName.equalsIgnoreCase("disc")) {
                        numbering = 5;
                    } else if (styleName.equalsIgnoreCase("circle")) {
                        numbering = 6;
                    } else if (styleName.equalsIgnoreCase("square")) {
                        numbering = 7;
                    } else if (styleName.equalsIgnoreCase("dash")) {
                        numbering = 8;
                    } else if (styleName.equalsIgnoreCase("none")) {
                        numbering = 0;
                    }
                }
                renderer.beginList(element.getTag() == HtmlTagType.OL, numbering, -1,
                        getStructureId((RenderContext) renderer), contentWidth, innerHeight, getAltText(), styleName);
            } else {
                renderer.beginStructure(false, 0, 0, 0, 0, absHeightSuggested, null,
                        getStructureId((RenderContext) renderer), contentWidth, innerHeight, getAltText(),
                        element != null ? element.getTag().toString() : null);
            }
        }
    }

    /**
     * Closes what openStructure opened, choosing the end call through the same branch conditions.
     */
    protected void closeStructure(PageRenderer renderer) {
        if (isStructureTagged((RenderContext) renderer) && renderer.renderPass <= 0) {
            if (element != null && element.getTextLength() == 0 && !isTableCell()) {
                return;
            }

            if (isTableCell()) {
                if (((RenderBox2) this).getTable().getElement().getTag() == HtmlTagType.TOC) {
                    renderer.endStructure();
                } else {
                    renderer.endCell(false);
                }
            } else if (this instanceof ListItemBox) {
                renderer.endListItem(null, false);
            } else if (element != null && (element.getTag() == HtmlTagType.OL || element.getTag() == HtmlTagType.UL)) {
                renderer.endList();
            } else {
                renderer.endStructure();
            }
        }
    }

    /**
     * Vertical offset of this box inside its row (marginBox). Without a row, or for the
     * NO_BASELINE tag, it is 0. Flex items are placed by the combination of the parent's
     * align-items and their own align-self; other boxes sit at 0 when floating and otherwise align
     * their baseline with the row's baseline, never above the row top.
     */
    @Override
    public int getBottomOffset() {
        if (marginBox != null && element.getTag() != HtmlTagType.NO_BASELINE) {
            StyleUtil.AlignItems parentAlign = getParent().getElementStyle().getAlignItems();
            StyleUtil.AlignItems align = getElementStyle().getAlignSelf();

            // Example: parent and item both centred, a row 50 high and an item 30 high give 10.
            if (isFlexItem()) {
                if (parentAlign == StyleUtil.AlignItems.ItemPositionBaseline) {
                    if (align == StyleUtil.AlignItems.ItemPositionBaseline) {
                        return marginBox.baseline - getBaselineOffset(getRenderContext());
                    }
                    if (align == StyleUtil.AlignItems.ItemPositionCenter) {
                        return (marginBox.boxHeight - getOuterHeight()) / 2;
                    }
                    if (align == StyleUtil.AlignItems.ItemPositionFlexStart) {
                        return 0;
                    }
                    return marginBox.baseline - getBaselineOffset(getRenderContext());
                }
                if (parentAlign == StyleUtil.AlignItems.ItemPositionCenter) {
                    if (align == StyleUtil.AlignItems.ItemPositionBaseline) {
                        return -getOuterHeight() / 2;
                    }
                    if (align == StyleUtil.AlignItems.ItemPositionCenter) {
                        return (marginBox.boxHeight - getOuterHeight()) / 2;
                    }
                    if (align == StyleUtil.AlignItems.ItemPositionFlexStart) {
                        return -(marginBox.getParent().getBoxHeight() - getOuterHeight()) / 2;
                    }
                    if (align == StyleUtil.AlignItems.ItemPositionFlexEnd) {
                        return (marginBox.getParent().getBoxHeight() - getOuterHeight()) / 2;
                    }
                    return (marginBox.boxHeight - getOuterHeight()) / 2;
                }
                if (parentAlign == StyleUtil.AlignItems.ItemPositionFlexStart) {
                    if (align == StyleUtil.AlignItems.ItemPositionBaseline) {
                        return 0;
                    }
                    if (align == StyleUtil.AlignItems.ItemPositionCenter) {
                        return (marginBox.getParent().getBoxHeight() - getOuterHeight()) / 2;
                    }
                    if (align == StyleUtil.AlignItems.ItemPositionFlexStart) {
                        return 0;
                    }
                    if (align == StyleUtil.AlignItems.ItemPositionFlexEnd) {
                        return marginBox.getParent().getBoxHeight() - getOuterHeight();
                    }
                    return 0;
                }
                if (parentAlign == StyleUtil.AlignItems.ItemPositionFlexEnd) {
                    if (align == StyleUtil.AlignItems.ItemPositionBaseline) {
                        return getOuterHeight() - marginBox.getParent().getBoxHeight();
                    }
                    if (align == StyleUtil.AlignItems.ItemPositionCenter) {
                        return getOuterHeight() - marginBox.getParent().getBoxHeight()
                                + (marginBox.getParent().getBoxHeight() - getOuterHeight()) / 2;
                    }
                    if (align == StyleUtil.AlignItems.ItemPositionFlexStart) {
                        return getOuterHeight() - marginBox.getParent().getBoxHeight();
                    }
                    return marginBox.baseline - getOuterHeight();
                }
                if (align == StyleUtil.AlignItems.ItemPositionBaseline) {
                    return -getOuterHeight() / 2;
                }
                if (align == StyleUtil.AlignItems.ItemPositionCenter) {
                    return (marginBox.boxHeight - getOuterHeight()) / 2;
                }
                if (align == StyleUtil.AlignItems.ItemPositionFlexStart) {
                    return 0;
                }
            }
            if (isFloating()) {
                return 0;
            }
            // Example: a row baseline of 30 and an own baseline of 18 give 12; an own baseline
            // below the row's gives 0.
            return Math.max(0, marginBox.baseline - getBaselineOffset(getRenderContext()));
        }
        return 0;
    }

    /**
     * Identity check against the last stored row, including whitespace-only rows.
     */
    public boolean isLastLine(RowBox2 line) {
        if (lines == null || lines.isEmpty()) {
            return false;
        }
        return lines.get(lines.size() - 1) == line;
    }

    /**
     * Same test as isFirstLine.
     */
    public boolean isFirstSegment(RowBox2 segment) {
        if (lines == null || lines.isEmpty()) {
            return false;
        }
        return lines.get(0) == segment;
    }

    /**
     * Same test as isLastLine.
     */
    public boolean isLastSegment(RowBox2 segment) {
        if (lines == null || lines.isEmpty()) {
            return false;
        }
        return lines.get(lines.size() - 1) == segment;
    }

    /**
     * Only a BODY box without a parent is the root; a nested BODY box is not.
     */
    @Override
    public boolean isDocumentRoot() {
        return element.getTag() == HtmlTagType.BODY && getParent() == null;
    }

    public boolean isRootBox() {
        return isDocumentRoot();
    }

    /**
     * Debug text of the tree. Bit 0x08 adds the border position and content width and lists
     * absolute children, rows and floats with their positions; bit 0x04 lists child nodes. Both
     * bits can be set at once.
     */
    @Override
    public StringBuilder dump(int layer, int depth) {
        StringBuilder tabs = indentation(depth);
        StringBuilder result = new StringBuilder(tabs);
        result.append("<").append(element == null ? "anonymous" : (Object) element.getTag());
        if (border != null && (layer & 0x08) > 0) {
            result.append("> ").append(border.getX()).append(", ").append(border.getY() + getBottomOffset())
                    .append(" <-").append((int) contentWidth).append("->\n");
        } else {
            result.append(">\n");
        }

        if ((layer & 0x08) > 0) {
            if (absoluteChildren != null) {
                for (AbsoluteBox box : absoluteChildren) {
                    result.append(box.dump(0x08, depth + 1));
                }
            }

            if (lines != null) {
                for (RowBox2 box : lines) {
                    result.append(box.dump(0x08, depth + 1));
                }
            }

            if (leftFloats != null) {
                for (WrapperBox box : leftFloats) {
                    result.append(tabs).append("<left> (").append((int) box.floatBounds.getX()).append(", ")
                            .append((int) box.floatBounds.getY()).append(")\n");
                    result.append(box.content.dump(0x08, depth + 2));
                }
            }

            if (rightFloats != null) {
                for (WrapperBox box : rightFloats) {
                    result.append(tabs).append("<right> (").append((int) box.floatBounds.getX()).append(", ")
                            .append((int) box.floatBounds.getY()).append(")\n");
                    result.append(box.content.dump(0x08, depth + 2));
                }
            }
        }

        if ((layer & 0x04) > 0 && children != null) {
            for (RenderNode node : children) {
                result.append(node.dump(0x04, depth + 1));
            }
        }

        return result;
    }

    /**
     * A floating box shows the float label even when it is also absolute.
     */
    @Override
    public String toString(){
        String position = "";
        if (element != null){
            if (isAbsolute()){
                position = " abs";
            }
            if (isFloating()) {
                position = " float " + getFloatSide();
            }
        }
        return "[" + (element != null ? element.getTag() : "null") + "]" + position;
    }

    /**
     * Baseline offset from the box top. NO_BASELINE gives 0. For a box that is not a flex item, a
     * flex container or FIRST_LINE_BASELINE element uses its first non-whitespace row, and an
     * inline-block its last row, each plus the top border height; every other case falls back to
     * the outer height.
     */
    @Override
    public int getBaselineOffset(RenderContext context) {
        if (element.getTag() == HtmlTagType.NO_BASELINE) {
            return 0;
        }
        boolean defaultLine = false;

        if (isFlexItem()) {
            if (getParent().getElementStyle().getAlignItems() == StyleUtil.AlignItems.ItemPositionBaseline) {
                boolean baselineAligned = true;
            }
        } else {
            if (isFlexContainer() || getElement().getTag() == HtmlTagType.FIRST_LINE_BASELINE || defaultLine) {
                RowBox2 line = getFirstLine();
                if (line != null) {
                    return getBorderHeight((float) topY) + (int) line.computeBaseline(context);
                }
            }

            if (isInlineBlock()) {
                RowBox2 line = getLastLine();
                if (line != null) {
                    return getBorderHeight((float) topY) + (int) line.lineBounds.getY()
                            + (int) line.computeBaseline(context);
                }
            }
        }

        return getOuterHeight();
    }

    /**
     * Skips whitespace-only rows and returns null when every row is whitespace or there are none.
     */
    @Override
    RowBox2 getFirstLine() {
        if (lines == null || lines.isEmpty()){
            return null;
        }
        for (RowBox2 line : lines){
            if (!line.isWhitespaceOnly()){
                return line;
            }
        }
        return null;
    }

    /**
     * Mirror of getFirstLine from the end.
     */
    @Override
    RowBox2 getLastLine() {
        if (lines == null || lines.isEmpty()){
            return null;
        }
        for (int i = lines.size()-1; i >= 0; i--){
            RowBox2 line = lines.get(i);
            if (!line.isWhitespaceOnly()){
                return line;
            }
        }
        return null;
    }

    /**
     * The content width; measureMaxWidth and the float relayouts read it as the preferred size.
     */
    @Override
    public float getPreferredSize() {
        return contentWidth;
    }

    @Override
    public void setExtraWidth(float extraWidth) {
        this.extraWidth = extraWidth;
    }

    /**
     * True once either float list was created, even if it is now empty, since layout clears the
     * lists instead of dropping them.
     */
    public boolean hasFloats() {
        return leftFloats != null || rightFloats != null;
    }

    /**
     * Stores the row as marginBox, which getBottomOffset uses for vertical placement.
     */
    @Override
    public void attachTo(RowBox2 line) {
        this.marginBox = line;
    }

    /**
     * No placeholder is held here: the getter returns null and the setter does nothing.
     */
    public AbsoluteBox2 getPlaceholder() {
        return null;
    }

    public void setPlaceholder(AbsoluteBox2 box) {
    }
}
