/*
 * Sizes and paints block-level boxes of a layout tree. Border, padding and margin sides of the
 * styled element are resolved against the availableWidth and availableHeight fields, and the
 * width, height and min/max styles are turned into computedWidth, outerWidth and offsetY. Vertical
 * margins collapse by walking neighbouring boxes through findPreviousBox and findNextBox; the
 * results are cached per box, as are several yes/no answers packed into the flags byte. Page
 * breaks become SortItem records added to a RenderContext, either from page-break styles or from
 * avoid boxes that straddle a slice. Painting pairs each renderer state change (position,
 * transform, colour, stroke, group) with a restore, so call order matters.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.PageSize;
import com.melvatro.cache.img.CachedImage;
import com.melvatro.css.CssDefaults;
import com.melvatro.css.CssPropertyValue;
import com.melvatro.css.CssTransform;
import com.melvatro.css.CssValueList;
import com.melvatro.fonts.FontCache;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.doc.bidi.BidiText;
import com.melvatro.html.doc.css.CssValueResolver;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.elements.LengthParser;
import com.melvatro.html.doc.elements.StyledElement;
import com.melvatro.html.doc.render.to.LinearGradient;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.PdfBackend;
import com.melvatro.html.doc.render.to.Point2;
import com.melvatro.html.doc.render.to.RasterRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.Placement;
import com.melvatro.html.parser.HtmlTagType;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Base class for block-level render nodes in the layout tree.
 * Handles page breaks, box sizing, margin collapsing, backgrounds and borders.
 *
 * @see RenderNode
 * @see BoxContainer
 */
public abstract class BlockBox extends RenderNode {

	static protected final Color DARK_GRAY = new Color(105,105,105);
	static protected final Color LIGHT_GRAY = new Color(250,250,250);

    /**
     * Bit cache: 1 marks page-break-inside avoid, 2 a collapsed margin, 4 and 8 whether the
     * inline-layout answer is known and what it is, and 0x10 and 0x20 the same pair for the
     * ancestor inline-like answer. Nothing in this class clears a "defined" bit once set, so a
     * later change to the parent chain or the style is not picked up by those two queries.
     */
    protected byte flags;
    
    public AbsoluteBox lineBox;
    
    /**
     * Pair read by the spacing sums: its x is added in getVerticalSpacing and its y in getDepth,
     * and a null value counts as zero in both.
     */
    public Dimension2 border;
    
    /**
     * Line record. The margins of its content box feed getDepth and getVerticalSpacing, its
     * maxWidth2 feeds getBottomOffset, and paintBlock reads its baseline offset and height for
     * boxes painted as text.
     */
    public RowBox2 marginBox;
    
    /**
     * Reference for horizontal percentages. Every left/right getter and getHorizontalSpace
     * resolves against it, so it must hold the containing width before any size is read.
     */
    protected int availableWidth;
    /**
     * Reference for vertical percentages. resolveAutoHeight overwrites it with a value taken from
     * the page, an ancestor or the table before it resolves the height styles.
     */
    protected int availableHeight;
    
    /**
     * Content width. setComputedWidth and setOuterWidth keep it and outerWidth exactly
     * getHorizontalSpace(availableWidth) apart, and layoutWidth writes both at the end of its
     * pass.
     */
    protected float computedWidth;
    /**
     * Content width plus borders, padding and the two resolved margin-side values. Example:
     * content 400, borders 1+1, padding 10+10 and margins 5+5 give 432.
     */
    protected int outerWidth;
    
    /**
     * -32768 means unset. Once set, minWidth replaces the resolved left margin in
     * getResolvedMinWidth and maxWidth replaces the right margin in getResolvedMaxWidth, which
     * changes getHorizontalSpace and every width derived from it.
     */
    protected int minWidth = -32768;
    protected int maxWidth = -32768;
    
    /**
     * Holds the box's content height. layoutWidth and resolveAutoHeight store the resolved height
     * here, getOffsetWithSpacing adds the vertical spacing to it, and the paint and transform code
     * use it as the box height.
     */
    protected int offsetY; // y-offset    

    /**
     * Only the page-break-inside style is read here. A null element gives null, which is not
     * AVOID, so boxes without an element start with bit 1 clear.
     */
    public BlockBox(ElementNode element){
        super(element);
        Object isPageBreakInside = (element != null ? element.getStyle().getPropertyValue("page-break-inside") : null);
        // Style values are compared by reference against the shared CssDefaults instances, here
        // and throughout the class, so only that exact keyword object sets the bit.
        if (isPageBreakInside == CssDefaults.AVOID) {
            flags |= 1; // FLAG_PAGE_BREAK_INSIDE
        } else {
            flags &= ~1; // FLAG_PAGE_BREAK_INSIDE
        }
    }

    /**
     * True only when the constructor saw page-break-inside avoid. layoutLines returns without
     * doing anything when this is false.
     */
    public boolean isPageBreakInside(){
        return (flags & 1) > 0;
    }
    
    /**
     * Returns the parent only when it is a BoxContainer, and null for any other parent type or for
     * no parent.
     */
    public BlockBox getParentContainer(){
        return (parent instanceof BoxContainer ? (BoxContainer) parent : null);
    }

    /**
     * Sums the bottom margin of the line content box, border.y, the depth of a floated box's state
     * box and the parent's depth. The recursion climbs to the root, and getParent() is used
     * without a null check, so this needs a parent.
     */
    @Override
    public int getDepth(){
        RenderContext context = getContext();
        AbsoluteBox box = (isFloated() ? context.getBoxState(this) : null); 
        return (marginBox != null ? (int) marginBox.contentBox.getBottomMargin() : 0)
        	+ (border != null ? (int) border.getY() : 0)
        	+ (box == null ? 0 : box.getDepth())
            + getParent().getDepth();
    }
    
    /**
     * Same recursive sum as getDepth, but it uses the top margin of the line content box, border.x
     * and the vertical spacing of the float state box and of the parent.
     */
    @Override
    public int getVerticalSpacing(){
        RenderContext context = getContext();
        AbsoluteBox box = (isFloated() ? context.getBoxState(this) : null); 
        return (marginBox != null ? (int) marginBox.contentBox.getTopMargin() : 0)
        	+ (border != null ? (int) border.getX() : 0)
        	+ (box == null ? 0 : box.getVerticalSpacing())
            + getParent().getVerticalSpacing();
    }
    
    /**
     * Climbs the parent chain to the nearest box that has a width style and also clips overflow,
     * floats, is absolutely positioned or is a table cell. A box with no parent returns itself, so
     * the result is never null.
     */
    public BlockBox getEffectiveBlock(){
        return !getStyleWidthLength().isNone()
            && (isOverflowHidden() || isFloated() || isAbsolutelyPositioned() || isTableCell())
            ? this
            : getParent() != null ? getParent().getEffectiveBlock() : this;
    }
    
    /**
     * Distance from the box's outer bottom to the line's maxWidth2. Example: maxWidth2 600 and an
     * outer height of 150 give 450. marginBox is read without a null check.
     */
    public int getBottomOffset(){
        return marginBox.maxWidth2 - getOffsetWithSpacing();
    }
    
    /**
     * Only the height is resolved here. The pass argument is ignored and the result is always OK.
     */
    @Override
    public RenderResult layout(RenderNode.LayoutPass pass) throws IOException{
    	resolveAutoHeight(getContext());
    	return RenderResult.OK;
    }

    /**
     * Reports an avoid box that would be cut by the lower edge of the slice from y to y+height. If
     * the box fits on one page, a before-item is queued so the break moves above it. The position
     * pushed here is popped before returning, and no path returns between the two.
     */
    @Override
    public RenderResult layoutLines(List<RenderContext.SortItem> state, int y, int height)
    	throws IOException {
        
    	RenderResult result = RenderResult.OK;
    	// Boxes that allow breaks inside need no item, so the slice is left untouched.
    	if (!isPageBreakInside()) {
    		return result; // empty
    	}
    	
        PageRenderer context = (PageRenderer) getContext();
        context.checkTermination();

        // The offset is the bottom offset, or 0 without a line record. getPositionY then reads the
        // box's zero line in page coordinates.
        context.pushPosition(new Dimension2(0, marginBox == null ? 0 : getBottomOffset()));
        float zeroLine = context.getPositionY();
        context.checkTermination();

        if ((zeroLine + getOffsetWithSpacing() > y) && (zeroLine <= y + height)
            && (zeroLine + getOffsetWithSpacing() > y + height)
            && (getOffsetWithSpacing() < context.getHeight())) {
            // getTopOffset returns 0 in this class, so the break is placed at the box's own top.
            final RenderContext.SortItem item = createPositionedItem(true, getTopOffset());
            // Stops the same box from being queued twice when consecutive slices both see it
            // straddle.
            if (!context.containsItem(item)) {
                state.add(item);
                // A count of 1 tells the caller that one new break item was added.
                result = new RenderResult(1, context);
            }
        }

        context.popPosition();
        
        return result;
    }

    /**
     * Returns the context's current page; the item is not consulted here.
     */
    public int getItemPage(RenderContext.SortItem item) throws IOException {
        return getContext().getPageNumber();
    }

    /**
     * Shorthand for an unforced item at position 0 with no page size, Length.DEFAULT spacing and
     * level 0.
     */
    public RenderContext.SortItem createItem(boolean before) {
        return createSortItem(before, 0, null, false, Length.DEFAULT, 0);
    }

    public RenderContext.SortItem createPositionedItem(boolean before, int position) {
        return createSortItem(before, position, null, false, Length.DEFAULT, 0);
    }

    /**
     * Builds the break record by one of three paths. Replaced elements always get an item on
     * themselves. A before-break that falls within the top margin of a non-inline box may move to
     * its container. Everything else gets an item on this box with the given flags. All three
     * paths copy the same five fields.
     */
    public RenderContext.SortItem createSortItem(boolean before, int position, PageSize pageSize, boolean forced,
            Length spacing, int level) {
        BlockBox parentBox = getParent();
        // A null spacing counts as not negative.
        boolean negativeSpacing = spacing != null && spacing.isNegative();
        if (isReplacedElement()) {
            RenderContext.SortItem item = new RenderContext.SortItem(this, before, position);
            item.forced = forced;
            item.negativeSpacing = negativeSpacing;
            item.level = level;
            item.pageSize = pageSize;
            item.spacing = spacing;
            return item;
        }
        // The break sits within the top margin of a block that has a line record inside a
        // BoxContainer, so it may belong before the container instead of inside it.
        if (before && position <= getTopMarginSize() && parentBox != null && marginBox != null && !isInlineLike()
            && parentBox instanceof BoxContainer) {
            // a break before the first row moves up to the container
            if (parentBox instanceof BoxContainer && !parentBox.isOverflowHidden()
                && ((BoxContainer) parentBox).isFirstRow(marginBox)) {
                // Recurses on the parent, so a break climbs through nested first children.
                // Example: a parent with top inset 12 gets position 11; if its top margin is 12,
                // then 11 <= 12 and the break climbs again. An inset of 0 is clamped to 0.
                return parentBox.createSortItem(true, Math.max(0, parentBox.getTopInset() - 1), pageSize, forced,
                    spacing, level);
            }
            // Not the first row, or the container clips overflow: the break stays on this box and
            // is forced to before.
            RenderContext.SortItem item = new RenderContext.SortItem(this, true, position);
            item.forced = forced;
            item.negativeSpacing = negativeSpacing;
            item.level = level;
            item.pageSize = pageSize;
            item.spacing = spacing;
            return item;
        }
        // Used for after-breaks and for before-breaks deeper than the top margin; before is kept
        // as given.
        RenderContext.SortItem item = new RenderContext.SortItem(this, before, position);
        item.forced = forced;
        item.negativeSpacing = negativeSpacing;
        item.level = level;
        item.pageSize = pageSize;
        item.spacing = spacing;
        return item;
    }

    public int getTopOffset() {
        return 0;
    }
    
    /**
     * Caches in bits 0x10 and 0x20 whether this box counts as sitting in an inline-like context. A
     * WrapperBox parent is skipped for the grandparent. A relative parent width copies the inverse
     * of the parent's needsOwnLine. A parent that is a table cell, clips overflow or has no
     * absolute width gives false. Any other parent, which has an absolute width, gives true. A box
     * without a parent gives false.
     */
    protected boolean isAncestorInlineLike(){
        if ((flags & 0x10) == 0) { // FLAG_ANCESTOR_INLINE_LIKE_DEFINED
            BlockBox parent = getParent();
            if (parent == null) {
                flags |= 0x10; // FLAG_ANCESTOR_INLINE_LIKE_DEFINED
            } else {
                // The grandparent is used without a null check, so a WrapperBox parent needs its
                // own parent.
                if (parent instanceof WrapperBox) {
                    parent = parent.getParent();
                }
                // The answer depends on the parent's line decision, which itself recurses up while
                // widths stay relative.
                if (parent.getStyleWidthLength().isRelative()) {
                    flags |= 0x10; // FLAG_ANCESTOR_INLINE_LIKE_DEFINED
                    if (!parent.needsOwnLine()) {
                        flags |= 0x20; // FLAG_ANCESTOR_INLINE_LIKE
                    }
                }
                // Reached only when no decision has been made yet; each of these parent kinds
                // settles the answer as false.
                if (((flags & 0x10) == 0)
                    && (parent.isTableCell() || parent.isOverflowHidden() || !parent.getStyleWidthLength().isAbsoluteUnit())) {
                    flags |= 0x10; // FLAG_ANCESTOR_INLINE_LIKE_DEFINED
                }
            }
            // No rule decided yet, so the parent has an absolute-unit width and is neither a table
            // cell nor clipping, and the answer is set to true.
            if ((flags & 0x10) == 0) {
                flags |= 0x10; // FLAG_ANCESTOR_INLINE_LIKE_DEFINED
                flags |= 0x20; // FLAG_ANCESTOR_INLINE_LIKE
            }
        }
        return (flags & 0x20) > 0; // FLAG_ANCESTOR_INLINE_LIKE
    }
    
    /**
     * Determines whether this block needs its own line.
     *
     * @return {@code true} if this block should be laid out on its own line; {@code false} otherwise
     */
    public boolean needsOwnLine() {
        BlockBox parent = getParent();
        // The root, boxes that clip overflow and table cells always need their own line.
        if (parent != null && !isOverflowHidden() && !isTableCell()) {
            Length width = getStyleWidthLength();
            // a relative width depends on the parent
            if (width.isRelative()) {
                // Recurses until an ancestor has a non-relative width, clips overflow, is a table
                // cell or is the root.
                return parent.needsOwnLine();
            }
            // Only a fixed width together with inline layout lets the box share a line; all other
            // cases fall to true.
            if (width.isAbsoluteUnit() && isInlineLayoutNeeded()) {
                return false;
            }
            return true;
        }
        return true;
    }
    
    public int getZeroIndent(){
        return 0;
    }
    
    /**
     * Caches in bits 4 and 8 whether the box needs inline layout. The answer is false for plain
     * boxes and true for table cells, replaced elements, non-flex floats, inline-blocks outside
     * flex containers, BR, and boxes whose parent needs inline layout while the ancestor is
     * inline-like.
     */
    protected boolean isInlineLayoutNeeded() {
        if ((flags & 0x4) > 0) { // FLAG_INLINE_LAYOUT_DEFINED
            return (flags & 0x8) > 0; // FLAG_INLINE_LAYOUT
        }
        // Text nodes and boxes without an element skip to the end, are marked defined and answer
        // false.
        if ((element != null) && (element.getTag() != HtmlTagType.TEXT)) {
            BlockBox parent = getParent();
            boolean isInlineBlock = this.isInlineBlock();
            boolean isReplaced = this.isReplacedElement();
            boolean isFloated = this.isFloated();
            // The defined bit is set before the parent is queried. The recursion runs on the
            // parent's own flags, so this box's cache is not read half-built.
            flags |= 4; // FLAG_INLINE_LAYOUT_DEFINED
            // Every clause must hold for the false answer. The parent clause recurses upward
            // through each ancestor's cached answer.
            if (!isTableCell() && !isReplaced && (!isFloated || isFlexItem()) && (!isInlineBlock || isInFlexContainer())
                && (parent == null || !parent.isInlineLayoutNeeded() || !isAncestorInlineLike())
                && element.getTag() != HtmlTagType.BR) {
                return false;
            }
            flags |= 0x8; // FLAG_INLINE_LAYOUT
            return true;
        }
        flags |= 4; // FLAG_INLINE_LAYOUT_DEFINED
        return false;
    }
    
    public void onPrepare() {
    }

    public void resetLayout() {
    }

    /**
     * Bit 2 is written only through setMarginCollapsed and read here.
     */
    protected boolean isMarginCollapsed(){
        return (flags & 2) > 0; // FLAG_MARGIN_COLLAPSED
    }
    
    protected void setMarginCollapsed(boolean isMarginCollapsed){
        if (isMarginCollapsed) {
            flags |= 2; // FLAG_MARGIN_COLLAPSED
        } else {
            flags &= ~2; // FLAG_MARGIN_COLLAPSED
        }
    }
    
    /**
     * Counts as floated exactly when the element reports isFixed; a null element is never floated.
     */
    public boolean isFloated(){
        return element != null && element.isFixed();
    }
    
    public boolean isAbsolutelyPositioned(){
        return element != null && element.isAbsolute();
    }
    
    /**
     * Returns null in this class, so the margin walk in getMarginTop stops after this box unless a
     * subclass supplies neighbours.
     */
    protected BlockBox findPreviousBox(){
        return null; // overridden
    }
    
    protected BlockBox findNextBox(){
        return null; // overridden
    }
    
    /**
     * Returns null here, so the list-marker test in getMarginTop never matches unless a subclass
     * supplies the previous box.
     */
    protected BlockBox getPrevBox(BlockBox box){
        return null; // overridden
    }
    
    protected BlockBox getNextBox(BlockBox box){
        return null; // overridden
    }
    
    /**
     * Returns false here, so getMarginTop keeps the top margin instead of passing it to the parent
     * unless a subclass accepts the child.
     */
    protected boolean acceptsChild(RenderNode child){
        return false; // overridden
    }
    
    /**
     * Returns false here, so getMarginBottom keeps the bottom margin unless a subclass reports the
     * child as the root child.
     */
    protected boolean isRootChild(RenderNode child){
        return false; // overridden
    }
    
    public int getOffsetY() {
        return offsetY;
    }

    /**
     * True for a relative width, or for a relative flex-basis inside a flex container; fixed and
     * auto widths give false.
     */
    public boolean isFixedSize(){
        if (getStyleWidthLength().isRelative()) {
            return true;
        }
        if (isInFlexContainer() && getStyle().getFlexBasis().isRelative()) {
            return true;
        }
        return false;
    }
    
    /**
     * Gets the outer width of this block, including borders, margins, and padding.
     * 
     * @return the outer width (total horizontal space occupied)
     */
    public float getOuterWidth() {
        return outerWidth;
    }

    /**
     * Gets the computed content width of this block.
     * 
     * @return the computed content width in points
     * @throws ForcedTerminationException if measurement is cancelled
     */
    public float getComputedWidth() throws ForcedTerminationException {
        return computedWidth;
    }

    /**
     * Gets the vertical offset including top/bottom margins, borders, and padding.
     * 
     * @return the vertical size including all spacing in points
     */
    public int getOffsetWithSpacing() {
        // Example: offsetY 100, borders 1+1, padding 5+5 and margins 10+0 give 122. The margins
        // are the collapsed values from getMarginTop and getMarginBottom.
        return offsetY + getSpacingTotal(availableHeight);
    }

    /**
     * Sets the vertical offset of this block.
     * 
     * @param offset the vertical offset in points
     */
    public void setOffsetY(int offset) {
        this.offsetY = offset;
    }

    /**
     * Adjusts the vertical offset by the specified delta.
     * 
     * @param delta the amount to adjust the vertical offset
     */
    public void addOffsetY(int delta) {
        this.offsetY += delta;
    }

    /**
     * Sets the vertical offset from an outer value by subtracting the vertical spacing.
     * 
     * @param offsetFromBottom the outer vertical value in points
     */
    public void setOffsetYFromBottom(int offsetFromBottom) {
        // Inverse of getOffsetWithSpacing, except that the vertical spacing here resolves against
        // availableWidth. With fixed-unit spacing the two agree; with percentage spacing they can
        // differ.
        this.offsetY = offsetFromBottom - getSpacingTotal(availableWidth);
    }

    /**
     * Sets the computed content width and calculates the corresponding outer width
     * by adding borders, padding, and margins.
     * 
     * @param width the computed content width in points
     */
    public void setComputedWidth(int width) {
        this.computedWidth = width;
        // Example: width 400 with a horizontal space of 32 gives outerWidth 432;
        // setOuterWidth(432) gives back 400.
        this.outerWidth = width + getHorizontalSpace((float) availableWidth);
    }

    /**
     * Sets the outer width and derives the computed content width by subtracting
     * borders, padding, and margins.
     * 
     * @param outerWidth the outer width including all spacing in points
     */
    public void setOuterWidth(int outerWidth) {
        this.outerWidth = outerWidth;
        // A negative computedWidth results when outerWidth is smaller than the spacing; no clamp
        // is applied.
        this.computedWidth = outerWidth - getHorizontalSpace((float) availableWidth);
    }

    /**
     * Floats, absolutely positioned boxes and replaced elements count as inline-like;
     * createSortItem keeps breaks on such boxes.
     */
    public boolean isInlineLike(){
        return isFloated() || isAbsolutelyPositioned() || isReplacedElement();
    }
    
    /**
     * A background color, looked up as a color, or a background image value makes this true.
     */
    public boolean hasBackground(){
        // False only when neither a background colour nor a background-image value is present. The
        // element must not be null.
        return (element.getStyle().getColor("background-color", null) == null)
            && (element.getStyle().getPropertyValue("background-image") == null)
                ? false
                : true;
    }
    
    public boolean hasFixedHeight(){
        return ((StyledElement)element).isHeightFixed();
    }
    
    /**
     * Reports the element's replaced state; paintBlock and paintBorders use this answer as their
     * border test.
     */
    public boolean hasBorder(){
        return element.isReplaced();
    }
    
    /**
     * The minWidth field, when set, takes the place of the resolved left margin. Example: minWidth
     * 20 returns 20 whatever the style says; while unset, a left margin of 10% against 300
     * resolves to 30.
     */
    protected int getResolvedMinWidth(float refWidth){
        return (minWidth > -32768 ? minWidth : ((StyledElement)element).getMarginSides().left.resolve(refWidth, element));
    }
    
    /**
     * Same as getResolvedMinWidth, but the maxWidth field takes the place of the right margin.
     */
    protected int getResolvedMaxWidth(float refWidth){
        return (maxWidth
            > -32768 
                ? maxWidth 
                : ((StyledElement)element).getMarginSides().right.resolve(refWidth, element));
    }
    
    /**
     * Returns the collapsed top margin. A negative refHeight asks for the raw margin resolved
     * against availableHeight, with no collapsing and no caching; the recursive calls on
     * neighbours use this form. Other calls on ordinary boxes take the largest margin across
     * preceding boxes that have no top border or padding, then zero it for an empty list marker or
     * when it passes through to the parent. The result is cached.
     */
    protected int getMarginTop(float refHeight){
    	if ( element == null ) {
    		return 0;
    	}
        // A negative refHeight resolves against availableHeight; otherwise the given reference is
        // used.
        int result = ((StyledElement) element).getMarginSides().top
            .resolve(refHeight < 0 ? availableHeight : refHeight, element);
        // Anonymous, flex-related and replaced boxes skip collapsing and return their own margin.
        if (!(refHeight < 0) 
            && !(this instanceof AnonymousBox)
            && !isFlexItem()
            && !isInFlexContainer()
            && !isReplacedElement()) {
            // The cache ignores refHeight, so after the first collapsing call every later call
            // returns that first value.
            if (cachedMinWidth > Integer.MIN_VALUE) {
                return cachedMinWidth;
            }

            /* descending search of the margin top */
            BlockBox box = this;
            // The loop condition moves box to the previous box, so each pass checks the border,
            // padding and overflow of the box reached in the pass before. It stops at the first
            // box with any top border or padding, at a clipping box, or when no previous box
            // exists.
            while (box.getBorderTop(refHeight) == 0
                && box.getPaddingTop(refHeight) == 0
                && !box.isOverflowHidden()
                && ((box = box.findPreviousBox()) != null)) {
                // Collapsing keeps the larger value. Example: own margin 10 and a previous box
                // margin 20 give 20.
                result = Math.max(result, box.getMarginTop(-1.0F));
            }

            // The previous box is fetched twice. Only an empty ListMarkerBox in front of this box
            // zeroes the margin.
            if (getParent() != null 
            	&& getParent().getPrevBox(this) instanceof ListMarkerBox 
            	&& (((ListMarkerBox) getParent().getPrevBox(this)).isEmptyMarker())
            	) {
 				result = 0; // marker cannot have a margin top
            }
            
            // zero margin if parent is a table cell or has no top border and padding
            if (!(this instanceof TextBox) 
                && parent != null 
                && !parent.isInFlexContainer()
                && parent.acceptsChild(this)
                && (parent.isTableCell() || (parent.getBorderTop(refHeight) == 0 && parent.getPaddingTop(refHeight) == 0))
                ) {
                // The margin passes through to a parent that accepts this child and either is a
                // table cell or has no top border or padding, so this box reports 0.
                result = 0;
            }
            // Cached values include the zeroed results above.
            cachedMinWidth = result;
            return result;
        }
        return result;
    }
    /**
     * Collapsed top margin cache; MIN_VALUE means not yet computed, and nothing in this class
     * resets it.
     */
    int cachedMinWidth = Integer.MIN_VALUE;
    
    /**
     * Mirror of getMarginTop for the bottom edge, with differences. The raw form resolves against
     * availableWidth. Only flex-related boxes skip collapsing. The walk has no overflow check. Any
     * ListMarkerBox that follows zeroes the margin, not only empty ones. The pass-through test
     * uses isRootChild.
     */
    protected int getMarginBottom(float refHeight){
    	if ( element == null ) {
    		return 0;
    	}
        // A negative refHeight resolves the raw margin against availableWidth, unlike the top
        // side, which uses availableHeight.
        int result = ((StyledElement) element).getMarginSides().bottom
            .resolve(refHeight < 0 ? availableWidth : refHeight, element);
        // Anonymous and replaced boxes also collapse here, because only the flex checks exclude
        // boxes.
        if (!(refHeight < 0) 
            && !isFlexItem()
            && !isInFlexContainer()
            ) {
            // As on the top side, the first computed value is returned for every later refHeight.
            if (cachedMaxWidth > Integer.MIN_VALUE) {
                return cachedMaxWidth;
            }
            
            BlockBox box = this;
            // Walks following boxes while the current one has no bottom border or padding, keeping
            // the largest raw bottom margin.
            while (box.getBorderBottom(refHeight) == 0
                && box.getPaddingBottom(refHeight) == 0
                && ((box = box.findNextBox()) != null)) {
                result = Math.max(result, box.getMarginBottom(-1.0F));
            }

            // A ListMarkerBox after this box zeroes the margin, whether or not the marker is
            // empty.
            if (getParent() != null && getParent().getNextBox(this) instanceof ListMarkerBox) {
				result = 0;
            }
            // zero margin if parent is a table cell or has no bottom border and padding
            if (!(this instanceof TextBox) 
                && parent != null 
                && !parent.isInFlexContainer()
                && parent.isRootChild(this)
                && (parent.isTableCell() || (parent.getBorderBottom(refHeight) == 0 && parent.getPaddingBottom(refHeight) == 0))
                ) {
                // The margin passes through to a parent that reports this box as its root child
                // and is a table cell or has no bottom border or padding.
                result = 0;
            }
            cachedMaxWidth = result;
            return result;
        }
        return result;
    }
    /**
     * Collapsed bottom margin cache, with the same MIN_VALUE sentinel as cachedMinWidth.
     */
    int cachedMaxWidth = Integer.MIN_VALUE;

    /**
     * The public size getters resolve left and right sides against availableWidth and top and
     * bottom sides against availableHeight.
     */
    public int getLeftBorderSize() {
        return getBorderLeft(availableWidth);
    }

    public int getRightBorderSize() {
        return getBorderRight(availableWidth);
    }

    public int getTopBorderSize() {
        return getBorderTop(availableHeight);
    }

    public int getBottomBorderSize() {
        return getBorderBottom(availableHeight);
    }

    /**
     * Goes through getResolvedMinWidth, so a set minWidth field is returned instead of the left
     * margin.
     */
    public int getLeftMarginSize() {
        return getResolvedMinWidth(availableWidth);
    }

    public int getRightMarginSize() {
        return getResolvedMaxWidth((float) availableWidth);
    }

    /**
     * Goes through the collapsing path of getMarginTop, so the result can be a neighbour's margin
     * or 0 and is cached.
     */
    public int getTopMarginSize() {
        return getMarginTop(availableHeight);
    }

    public int getBottomMarginSize() {
        return getMarginBottom(availableHeight);
    }

    public int getLeftPaddingSize() {
        return getPaddingLeft(availableWidth);
    }

    public int getRightPaddingSize() {
        return getPaddingRight(availableWidth);
    }

    public int getTopPaddingSize() {
        return getPaddingTop(availableHeight);
    }

    public int getBottomPaddingSize() {
        return getPaddingBottom((float) availableHeight);
    }
    
    /**
     * Left and right border widths use the element without a null check, while the top and bottom
     * methods return 0 for a null element.
     */
    protected int getBorderLeft(float refWidth){
        return element.getBorderSides().left.resolve(refWidth, element);
    }
    
    protected int getBorderRight(float refWidth){
        return element.getBorderSides().right.resolve(refWidth, element);
    }
    
    /**
     * A box without an element reports 0, which lets getMarginTop walk past anonymous boxes
     * without failing.
     */
    protected int getBorderTop(float refHeight){
    	if ( element == null ) {
    		return 0;
    	}
        return element.getBorderSides().top.resolve(refHeight, element);
    }
    
    protected int getBorderBottom(float refHeight){
    	if ( element == null ) {
    		return 0;
    	}
        return element.getBorderSides().bottom.resolve(refHeight, element);
    }
    
    protected int getPaddingLeft(float refWidth){
        return ((StyledElement) element).getPaddingSides().left.resolve(refWidth, element);
    }
    
    protected int getPaddingRight(float refWidth){
        return ((StyledElement) element).getPaddingSides().right.resolve(refWidth, element);
    }
    
    protected int getPaddingTop(float refHeight){
    	if ( element == null ) {
    		return 0;
    	}
        return ((StyledElement) element).getPaddingSides().top.resolve(refHeight, element);
    }
    
    protected int getPaddingBottom(float refHeight){
    	if ( element == null ) {
    		return 0;
    	}
        return ((StyledElement) element).getPaddingSides().bottom.resolve(refHeight, element);
    }
    
    /**
     * The raw style value is parsed again on each call. Table cells use the vertical form in
     * resolveAutoHeight.
     */
    protected int getBorderSpacingHorizontal(float refWidth) {
        return LengthParser.parse(element.getStyle().getRawValue("border-spacing-horizontal"), element.isReplacedBlock()).resolve(refWidth, element);
    }

    protected int getBorderSpacingVertical(float refHeight) {
        return LengthParser.parse(element.getStyle().getRawValue("border-spacing-vertical"), element.isReplacedBlock()).resolve(refHeight, element);
    }
    
    /**
     * Example: borders 1+1, padding 10+10 and margin values 5+5 against 300 give 32. The margin
     * terms honour the minWidth and maxWidth fields.
     */
    public int getHorizontalSpace(float refWidth) {
        return getBorderLeft(refWidth) + getBorderRight(refWidth)
            + getPaddingLeft(refWidth) + getPaddingRight(refWidth)
            + getResolvedMinWidth(refWidth) + getResolvedMaxWidth(refWidth);
    }
    
    /**
     * The margin terms are the collapsed and cached values, so this total can be smaller than the
     * raw style spacing.
     */
    protected int getSpacingTotal(float refHeight) {
        return getBorderTop(refHeight) + getBorderBottom(refHeight)
            + getPaddingTop(refHeight) + getPaddingBottom(refHeight)
            + getMarginTop(refHeight) + getMarginBottom(refHeight)
            ;
    }

    protected int getBorderAndPaddingHorizontal(float refWidth) {
        return getBorderLeft(refWidth) + getBorderRight(refWidth)
            + getPaddingLeft(refWidth) + getPaddingRight(refWidth);
    }

    protected int getBorderAndPaddingVertical(float refHeight) {
        return getBorderTop(refHeight) + getBorderBottom(refHeight)
            + getPaddingTop(refHeight) + getPaddingBottom(refHeight);
    }

    /**
     * Sum of the two resolved margin-side values, minWidth and maxWidth overrides included.
     */
    protected int getResolvedWidthRange(float refWidth){
        return getResolvedMinWidth(refWidth)
            + getResolvedMaxWidth(refWidth);
    }

    /**
     * A negative left margin takes one more unit off. Example: margin -5, border 1, padding 4 give
     * -5 + 1 + 4 - 1 = -1.
     */
    protected int getMinWidthWithBorders(float refWidth){
        int resolvedMinWidth = getResolvedMinWidth(refWidth);
        return resolvedMinWidth + getBorderLeft(refWidth) + getPaddingLeft(refWidth)
            - (resolvedMinWidth < 0 ? 1 : 0);
    }
    
    /**
     * Same rule for the top edge, using the collapsed top margin. Example: margin 8, border 2,
     * padding 3 give 13. getTopInset and getBaseline use this value.
     */
    protected int getHeightWithBorders(float refHeight){
        int marginTop = getMarginTop(refHeight);
        return marginTop + getBorderTop(refHeight) + getPaddingTop(refHeight)
            - (marginTop < 0 ? 1 : 0);
    }
    
    public int getTopInset() {
        return getHeightWithBorders((float) availableHeight);
    }

    /**
     * Same sum as getBorderAndPaddingVertical.
     */
    protected int getBorderAndPadding(float refHeight){
        return getBorderTop(refHeight) + getBorderBottom(refHeight)
            + getPaddingTop(refHeight) + getPaddingBottom(refHeight);
    }
    
    /**
     * Inside a flow root each border counts half, with integer division. Example: borders 2 and 4
     * with padding 5+5 give 3 + 10 = 13, and 16 outside a flow root.
     */
    protected int getInlineWidth(float refWidth){
        if (isInFlowRoot()) {
            return (getBorderLeft(refWidth) + getBorderRight(refWidth)) / 2
                + getPaddingLeft(refWidth) + getPaddingRight(refWidth);
        }
        return getBorderLeft(refWidth) + getBorderRight(refWidth)
            + getPaddingLeft(refWidth) + getPaddingRight(refWidth);
    }
    
    public RenderNode getChildBox(int index) {
        return null;
    }

    public abstract RenderNode getSibling(RenderNode child);
    
    public abstract int getBoxCount();

    public void onChildChanged(RenderNode child){
        /* overridden */
    }
    
    public BlockBox getContainerBox(RenderNode child) {
        return null; // overridden
    }

    /**
     * Delegates straight to the parent, so a box without a parent cannot answer.
     */
    public BoxContainer getPositionedParent(AbsoluteBox box) {
        return getParent().getPositionedParent(box);
    }
    
    /**
     * Flex items look at align-items and align-self for end or flex-end; other boxes look only at
     * vertical-align bottom.
     */
    protected boolean isVerticalAlignEnd() {
        if (isFlexItem()) {
            return (element.getStyle().getAlignItems() == StyleUtil.AlignValue.ItemPositionEnd 
                || element.getStyle().getAlignItems() == StyleUtil.AlignValue.ItemPositionFlexEnd
                || element.getStyle().getAlignSelf() == StyleUtil.AlignValue.ItemPositionEnd 
                || element.getStyle().getAlignSelf() == StyleUtil.AlignValue.ItemPositionFlexEnd);
        } else {
            return element.getStyle().getKeyword("vertical-align") == CssDefaults.BOTTOM;
        }
    }

    /**
     * Flex items look for center in align-items or align-self; other boxes accept vertical-align
     * middle or center.
     */
    protected boolean isVerticalAlignCenter() {
        if (isFlexItem()) {
            return (element.getStyle().getAlignItems() == StyleUtil.AlignValue.ItemPositionCenter 
                || element.getStyle().getAlignSelf() == StyleUtil.AlignValue.ItemPositionCenter);
        } else {
            return (element.getStyle().getKeyword("vertical-align") == CssDefaults.MIDDLE
                || element.getStyle().getKeyword("vertical-align") == CssDefaults.CENTER);
        }
    }
    
    /**
     * Keeps the larger value only while the current one is set and at most 8191; otherwise the new
     * width replaces it. Example: 100 then 80 keeps 100, while 9000 then 50 gives 50.
     */
    protected void updateMaxWidth(int width) {
        maxWidth = (maxWidth != -32768 && maxWidth <= 8191 ? Math.max(maxWidth, width) : width);
    }

    /**
     * Same merge rule as updateMaxWidth, applied to minWidth.
     */
    protected void updateMinWidth(int width) {
        minWidth = (minWidth != -32768 && minWidth <= 8191 ? Math.max(minWidth, width) : width);
    }

    protected int getMeasuredWidth() throws ForcedTerminationException {
        return measure((float) availableWidth);
    }
    
    /**
     * 
     * @return height property of a styled element
     */
    public Length getStyleHeightLength(){
        return element.getStyle().getLength("height");
    }
    
    /**
     * 
     * @return min-height property of a styled element
     */
    public Length getStyleMinHeightLength(){
        return element.getStyle().getLength("min-height");
    }
    
    /**
     * 
     * @return max-height property of a styled element
     */
    public Length getStyleMaxHeightLength(){
        return element.getStyle().getLength("max-height");
    }

    /**
     * False in this class. A true answer halves borders in getInlineWidth, returns fallback
     * colours unchanged in resolveAutoHeight's border logic, and changes table border handling in
     * paintBorders.
     */
    public boolean isInFlowRoot() {
        return false;
    }

    /**
     * Finds a reference height, resolves height, max-height and min-height against it, and stores
     * the outcome in offsetY. Percentage heights are the only kind that set a value here. Any auto
     * value marks the nearest enclosing BlockBox2 as laid out.
     */
    protected void resolveAutoHeight(RenderContext context){
        // The spacing subtractions below use the original availableHeight, captured before it is
        // replaced.
        float refHeight = availableHeight;
        // Boxes that clip overflow and captions use the page height in the else branch at the end.
        if (!isOverflowHidden() && !(this instanceof CaptionBox)) {
            // The body or html root takes the whole page: its content height is the page height
            // minus its own spacing.
            if (this instanceof RootBox
                && (element.getTag() == HtmlTagType.BODY || element.getTag() == HtmlTagType.HTML)) {
                // Example: a page of 800 with spacing 20 gives availableHeight 800 and offsetY
                // 780.
                availableHeight = (int)context.getHeight();
                offsetY = availableHeight - getSpacingTotal(refHeight);
            } else if (!(this instanceof BlockBox2)) {
                // iterate up in parent nodes to find a height reference
                BlockBox current = getParent();
                // Climbs ancestors until one decides the reference. The loop stops at an ancestor
                // without an element, leaving availableHeight unchanged if no decision was
                // reached.
                while (current != null && current.element != null) {
                    // Only RootBoxes that are not body or html reach this; they also use the page
                    // height.
                    if (this instanceof RootBox) {
                        availableHeight = (int)context.getHeight();
                        break;
                    }
                    if (!current.isOverflowHidden() && !(this instanceof CaptionBox)) {
                        // Ancestors without a public style are passed over.
                        if (current.element.getPublicStyle() == null) {
                            current = current.getParent();
                            continue;
                        }
                        // A flex container or a table cell ancestor with no height yet gives a
                        // reference of 0. With a height, it falls through to the border and
                        // padding subtraction below.
                        if (isInFlexContainer()) {
                            if (current.offsetY <= 0) {
                                availableHeight = 0;
                                break;
                            }
                        } else if (current instanceof BlockBox2) {
                            if (current.offsetY <= 0) {
                                availableHeight = 0;
                                break;
                            }
                        } else {
                            // A root ancestor gives its content height if known, and otherwise its
                            // own availableHeight.
                            if (current instanceof RootBox) {
                                availableHeight = (current.offsetY > 0 
                                    ? current.offsetY - current.getSpacingTotal(refHeight)
                                    : current.availableHeight);
                                break;
                            }
                            // Ancestors without a height style are skipped, so percentages refer
                            // to the nearest ancestor that has one.
                            Length height = current.getStyleHeightLength();
                            if ((height == null) || height.isNone()) {
                                current = current.getParent();
                                continue;
                            }
                        }
                        // Example: ancestor offsetY 500 with borders 1+1 and padding 4+4 gives a
                        // reference of 490.
                        availableHeight = current.offsetY
                            - current.getBorderAndPaddingVertical(refHeight);
                        break;
                    }
                    // A clipping ancestor gives the page height minus that ancestor's spacing.
                    availableHeight = (int)context.getHeight() - current.getSpacingTotal(refHeight);
                    break;
                }
            } else {
                // height is decided by the cell layout
                if (offsetY > 0) {
                    // A cell that already has a height keeps it and skips the height styles
                    // entirely.
                    return;
                }
                // A cell without a height takes the table's offsetY as its reference.
                availableHeight = ((BlockBox2) this).getTable().getOffsetY();
            }
        } else {
            // Example: page 800 and spacing 20 give availableHeight 780, and for a clipping box
            // offsetY 760, since the spacing is taken off a second time.
            availableHeight = (int)context.getHeight() - getSpacingTotal(refHeight);
            if (isOverflowHidden()) {
                offsetY = (availableHeight - getSpacingTotal(refHeight));
            }
        }
        // From here on, height styles resolve against the reference found above.
        float ref = availableHeight;
        boolean applyAutoLayout = false;
        int defaultHeight = 0;
        Length height = getStyleHeightLength();
        // Only percentage heights feed defaultHeight; fixed heights leave it at 0 here.
        if (height.isDefined() && height.isPercent()) {
            defaultHeight = height.resolve(ref, element);
        }
        if (height.isAuto()) {
            applyAutoLayout = true;
        }
        // maximum height
        Length maxHeight = getStyleMaxHeightLength();
        // Applied to the percentage value, so with no percentage height the min with 0 keeps 0.
        // Example: 50% of 600 gives 300, and max-height 250 lowers it to 250.
        if (maxHeight.isDefined() && !maxHeight.isNegative()) {
            defaultHeight = Math.min(defaultHeight, maxHeight.resolve(ref, element));
        }
        if (maxHeight.isAuto()) {
            applyAutoLayout = true;
        }
        // minimum height
        Length minHeight = getStyleMinHeightLength();
        // Raises the value; continuing the example, min-height 280 turns 250 into 280. A
        // min-height alone can make defaultHeight positive.
        if (minHeight.isDefined() && !minHeight.isNegative()) {
            defaultHeight = Math.max(defaultHeight, minHeight.resolve(ref, element));
        }
        if (minHeight.isAuto()) {
            applyAutoLayout = true;
        }
        // The walk stops at the first BlockBox2 ancestor or at an ancestor without an element.
        if (applyAutoLayout) {
            // mark the enclosing cell
            for (RenderNode parent = this.getParent(); parent != null && parent.element != null; parent = parent.getParent()) {
                if (parent instanceof BlockBox2) {
                    ((BlockBox2) parent).laidOut = true;
                    break;
                }
            }
        }
        // A result of 0 leaves offsetY as set earlier.
        if (defaultHeight > 0) {
            if (isTableCell()) {
                // Cells take off their spacing, resolved against 0, and twice the vertical border
                // spacing. Example: 280 - 10 - 2*2 = 266.
                offsetY = defaultHeight - getSpacingTotal(0.0F) - 2*getBorderSpacingVertical(ref);
            } else if (!applyAutoLayout && !isFlexContainer()) {
                // With no auto value and not a flex container, the value is used directly as
                // content height.
                offsetY = defaultHeight;
            } else {
                // Auto or flex containers treat the value as an outer height and take the spacing
                // off.
                setOffsetYFromBottom(defaultHeight);
            }
        }
    }
    
    /**
     * Resolves width and height styles into computedWidth, outerWidth and offsetY. Except on the
     * last page, it returns a RenderResult carrying a larger width when the box would not fit, so
     * the caller can retry. The width argument is the starting width and is kept when no width
     * style applies.
     */
    protected RenderResult layoutWidth(RenderContext context, float width, float height) {
        // The total of borders, padding and margin values against the available width, used for
        // the fit checks.
        int horizontalSpace = getHorizontalSpace((float) availableWidth);
        int bord = getBorderAndPaddingHorizontal(availableWidth);
        int bord2 = getBorderAndPaddingVertical(availableHeight);
        // Only boxes that clip overflow take border and padding off the styled sizes; for others
        // both totals are 0.
        if (!isOverflowHidden()) {
            bord = 0;
            bord2 = 0;
        }
        // Provisional content width, never negative, used by the min-width fit check below.
        this.computedWidth = Math.max(0, availableWidth - horizontalSpace);
        float maxWidth = -1;
        Length styWidth = getStyleWidthLength();
        // A relative width inside a flex container is left to the flex layout.
        if ((!styWidth.isRelative() || !isInFlexContainer()) && !styWidth.isNone()) {
            float top = styWidth.resolveFloat(availableWidth, element);
            // Example: availableWidth 500 and horizontal space 30 leave 470. A styled width of 480
            // asks for 510, so a wider retry is requested.
            if (top + horizontalSpace > availableWidth) {
                // On the last page no retry is possible, so the width grows by the inline width
                // instead.
                if (!context.isOnLastPage) {
                    return new RenderResult(top + horizontalSpace);
                }
                width = top + getInlineWidth(0.0F);
            } else if (top > 0) {
                width = top - bord;
            }
            if (isReplacedElement()) {
                maxWidth = top - bord;
            }
        }
        // Max-width caps width only when the capped value stays positive.
        Length maxWidthStyle = getStyleMaxWidthLength();
        if (!maxWidthStyle.isNone()){
            maxWidth = maxWidthStyle.resolveFloat(availableWidth, element);
            if (maxWidth - bord > 0 && width > maxWidth - bord) {
                width = maxWidth - bord;
            }
        }
        float minWidth = -1;
        Length minWidthStyle = getStyleMinWidthLength();
        // Example: available 300 with a horizontal space of 20 gives 280; min-width 320 exceeds
        // it, so 340 is requested unless this is the last page.
        if (!minWidthStyle.isNone()){
            float resolvedMin = minWidthStyle.resolveFloat(availableWidth, element);
            if (resolvedMin > 0) {
                if (resolvedMin > computedWidth) {
                    if (!context.isOnLastPage) {
                        return new RenderResult(resolvedMin + horizontalSpace);
                    }
                    width = resolvedMin + getInlineWidth(0.0F);
                }
                // Raises width to the minimum after any max-width cap, so min-width wins when the
                // two conflict.
                if (width < resolvedMin - bord) {
                    width = resolvedMin - bord;
                }
                if (maxWidth > 0 && resolvedMin - bord > maxWidth) {
                    float clampedMin = resolvedMin - bord;
                }
            }
        }

        float maxHeight = -1;
        // Height styles resolve against availableWidth in this method.
        Length heightStyle = getHeightLength();
        if (!heightStyle.isNone()) {
            // Only a positive resolved height replaces the height argument.
            float h2 = heightStyle.resolveFloat(availableWidth, element);
            if (h2 > 0) {
                height = h2 - bord2;
                if (isReplacedElement()) {
                    float replacedHeight = h2 - bord2;
                }
            }
        }
        // Caps height the same way max-width caps width.
        Length maxHeightStyle = getMaxHeightLength();
        if (!maxHeightStyle.isNone()){
            float resolvedMax = maxHeightStyle.resolveFloat(availableWidth, element);
            if (resolvedMax - bord2 > 0 && height > resolvedMax - bord2) {
                height = resolvedMax - bord2;
            }
        }
        
        float minHeight = -1;
        Length minHeightStyle = getMinHeightLength();
        // Applied after max-height, so min-height wins when the two conflict.
        if (!minHeightStyle.isNone()){
            float resolvedMin = minHeightStyle.resolveFloat(availableWidth, element);
            if (resolvedMin - bord2 > 0 && resolvedMin - bord2 > height) {
                height = resolvedMin - bord2;
            }
        }
        
        // InputBox keeps its full width; other boxes take off the inline width, and TextAreaBox
        // takes it off twice.
        this.computedWidth = width - (this instanceof InputBox ? 0 : getInlineWidth(0.0F));
        if (this instanceof TextAreaBox) {
            this.computedWidth -= (float) getInlineWidth(0.0F);
        }
        // A negative height is stored as 0.
        offsetY = Math.max(0, (int)height);
        outerWidth = (int)computedWidth + getHorizontalSpace((float) availableWidth);
        // The final fit check uses the rebuilt outerWidth, so spacing added by the styles can
        // still trigger a retry.
        if (outerWidth > availableWidth && !context.isOnLastPage) {
            return new RenderResult(outerWidth);
        }
        return RenderResult.OK;
    }

    /**
     * Turns page-break-before and page-break-after values always, left or right into a sort item.
     * The three values are treated alike. When both styles are set, the after item replaces the
     * before one, so at most one item is added per call.
     */
    protected RenderResult handlePageBreak(RenderContext context) {
        // Boxes without an element and clipping boxes add no break.
        if (element == null || isOverflowHidden()) {
            return RenderResult.OK;
        }
        RenderContext.SortItem item = null;
        CssPropertyValue value = element.getStyle().getPropertyValue("page-break-before");
        if (value == CssDefaults.ALWAYS) {
            item = createItem(true);
        } else if (value == CssDefaults.LEFT) {
            item = createItem(true);
        } else if (value == CssDefaults.RIGHT) {
            item = createItem(true);
        }
        // Checked second, so it wins over a break-before on the same element.
        value = element.getStyle().getPropertyValue("page-break-after");
        if (value == CssDefaults.ALWAYS) {
            item = createItem(false);
        } else if (value == CssDefaults.LEFT) {
            item = createItem(false);
        } else if (value == CssDefaults.RIGHT) {
            item = createItem(false);
        }
        // createItem may redirect a before-break to an ancestor through createSortItem.
        if (item != null) {
            context.addItem(item);
        }
        return RenderResult.OK;
    }

    /**
     * Computes horizontal placement (left and right margins) of a block element.
     * 
     * <p>Auto margins, centered and right-aligned parents and right-to-left
     * direction are taken into account.
     * 
     * @param refNode the reference node (may be null)
     * @param width the parent's content width available for this element
     * @param elementWidth the computed width of this element
     * @return a Placement record containing computed left and right values
     */
    protected Placement computePlacement(RenderNode refNode, float width, float elementWidth) {
        // Border and padding widths taken off along with the element width in every centring and
        // alignment formula below.
        int horizontalSpace = getInlineWidth(width);
        // The style is only tested for null; refNode must carry an element when it is not null.
        StyleUtil style = (refNode == null ? null : refNode.element.getStyle());
        Length leftLength = ((StyledElement)element).getMarginSides().left;
        Length rightLength = ((StyledElement)element).getMarginSides().right;
        // Replaced elements, inline-blocks and floats use their margins as written, with no
        // centring.
        boolean autoMarginSize = (isReplacedElement() || isInlineBlock() || isFloated());
        int left;
        int right;
        if (autoMarginSize) {
            left = leftLength.resolve(width, element);
            right = rightLength.resolve(width, element);
        } else if (elementWidth > 0 && elementWidth < width) {
            // Both margins unset with a styled reference node centres the box. Example: width 600,
            // element 400, spacing 20 and zero spans give left 90 and right 90.
            if (style != null 
                && refNode != null
                && !refNode.isInlineBlock()
                && leftLength.isNone() && rightLength.isNone()) {
                // both margins auto: center
                float leftSpan = leftLength.resolveFloat(width, element);
                float rightSpan = rightLength.resolveFloat(width, element);
                left = (int)(Math.max(0.0F, (width - elementWidth - horizontalSpace
                    - leftSpan - rightSpan) / 2.0F) + leftSpan);
                // Whatever the left side did not use goes to the right, so left + right + element
                // + spacing equals width.
                right = (int)(width - elementWidth - horizontalSpace - left + rightSpan);
            } else if (
                    (getParent() != null 
                		&& !isFloated() 
                        && (getParent().element.getTag() == HtmlTagType.TEXT 
                            || getParent().isTableCell() && getParent().element.getStyle().isCenterAligned() 
                            || getParent().isTableCell() && getParent().element.getStyle().getTextAlign() == CssDefaults.CENTER)
                        )
                    || (element.getStyle().getTextAlign() == CssDefaults.CENTER && !isFloated())
                    ) {
                float leftSpan = leftLength.resolveFloat(width, element);
                float rightSpan = rightLength.resolveFloat(width, element);
                // Same centring formula, applied for text parents, centred table cells or
                // text-align center.
                left = (int)(Math.max(0.0F, (width - elementWidth - horizontalSpace
                    - leftSpan - rightSpan) / 2.0F) + leftSpan);
                right = (int)(width - elementWidth - horizontalSpace - left + rightSpan);
            } else if ((getParent() != null
                		&& !isFloated() 
                        && getParent().isTableCell() 
                        && getParent().element.getStyle().isRightAligned())
                        || (element.getStyle().getTextAlign() == CssDefaults.RIGHT && !isFloated())
                        ) {
                // Right alignment gives all free space to the left. Example: 600 - 400 - 20 = 180
                // left and 0 right.
                float leftSpan = leftLength.resolveFloat(width, element);
                float rightSpan = rightLength.resolveFloat(width, element);
                left = (int)(Math.max(0.0F, width - elementWidth - horizontalSpace
                    - leftSpan - rightSpan) + leftSpan);
                right = (int)rightSpan;
            } else if (rightLength.isNone()) {
                // Only the right margin unset: the left is taken from the style and the right
                // absorbs the rest.
                left = leftLength.resolve(width, element);
                right = (int) (width - elementWidth - horizontalSpace - left);
            } else if (leftLength.isNone() || isRtl()) {
                // Left unset, or right-to-left text: the right margin is taken from the style and
                // the left absorbs the rest.
                right = rightLength.resolve(width, element);
                left = (int) (width - elementWidth - horizontalSpace - right);
            } else {
                left = leftLength.resolve(width, element);
                right = rightLength.resolve(width, element);
            }
        } else {
            // An element at least as wide as the space, or with no width, keeps both margins as
            // written.
            left = leftLength.resolve(width, element);
            right = rightLength.resolve(width, element);
        }
        return new Placement(left, right);
    }

    /**
     * Paints the box's background colour, background image, link area, tooltip, and button or
     * form-field look at the renderer's current position. The position is the content corner, and
     * the padding is added back outward.
     */
    protected void paintBlock(PageRenderer renderer) {
        // A dry run measures only and paints nothing.
        if (renderer.isDryRun()) {
            return;
        }
        // The position is the content corner, so the fill rectangles step back by the left and top
        // padding.
        Dimension2 position = renderer.getPosition();
        // Padding box width; computedWidth excludes padding.
        int width = (int) (computedWidth + getPaddingLeft(availableWidth) + getPaddingRight(availableWidth));
        // Clipped to the space left on the page. Example: page height 800 and a content top of 750
        // with top padding 10 allow 60, even when the box is 100 tall.
        int height = (int) Math.min(renderer.getHeight() - (position.getY() - getPaddingTop(availableHeight)),
                getOffsetY() + getPaddingTop(availableHeight) + getPaddingBottom((float) availableHeight));
        // Text boxes are painted from their line: boxes ending above y 2 are skipped, and both
        // sizes grow by 1.
        if (this instanceof TextBox) {
            if (position.getY() + height < 2.0F) {
                return;
            }
            if (!hasBorder()) {
                float ascent = ((TextLayoutBox) this).getAscent(renderer);
                // Moves the box from its line baseline to the text ascent, including any super or
                // sub shift; flex children take no shift.
                float shift = marginBox.getBaselineOffset() - ascent + getVerticalShift(renderer);
                if (isInFlexContainer()) {
                    shift = 0.0F;
                }
                // Without a border, the box takes the height of its line.
                height = marginBox.getOffsetY();
                position = new Dimension2(position.getX(), position.getY() - shift);
            } else if (height > 0) {
                height++;
            }
            if (width > 0) {
                width++;
            }
        }
        // Stays 0 on every path, so the fills below use the position as it is.
        int shiftX = 0;
        // TextAreaBox narrows by its indent minus one.
        if (this instanceof TextAreaBox) {
            width -= ((TextAreaBox) this).indent - 1;
            shiftX = 0;
        }
        // Clipping boxes extend by the renderer's extra height; on the last fragment they run to
        // the page height minus both margins.
        if (isOverflowHidden()) {
            height = (int) (height + renderer.getExtraHeight());
            if (renderer.isLastFragment()) {
                height = (int) (renderer.getPageHeight() + renderer.getExtraHeight() - getMarginTop(availableHeight)
                        - getMarginBottom(availableHeight));
            }
        }
        // Each fill below is wrapped in its own group when the renderer needs grouping for overlay
        // or opacity.
        boolean grouped = needsGroup(renderer);
        // Radii are measured one unit inside the painted size.
        int[][] radii = getBorderRadii(width - 1, height - 1);
        // The PDF backend draws rounded shapes one unit smaller in both directions.
        if (radii != null && renderer instanceof PdfBackend) {
            width--;
            height--;
        }
        // no rounded bottom corners when cut at the page end
        if (radii != null && height == renderer.getHeight() - (position.getY() - getPaddingTop(availableHeight))) {
            // The height equals the page-limited value, so the box continues on the next page and
            // its bottom corners are squared.
            radii[0][2] = 0;
            radii[0][3] = 0;
            if (radii[1] != null) {
                radii[1][2] = 0;
                radii[1][3] = 0;
            }
        }
        // Tooltips need the document option and a title, and are added only when the box starts
        // below the page top.
        if (element != null && element.getDocument().isTooltipsEnabled()) {
            String title = element.getStyle().getString("title", null);
            if (title != null && position.getY() > 0.0F) {
                renderer.addTooltip(new Bounds((int) position.getX(), (int) position.getY(), width, height), title);
            }
        }
        // A missing colour or alpha 0 skips the colour fill.
        RgbColor background = element.getStyle().getColorValue("background-color", (RgbColor) null);
        if (background != null && background.alpha > 0) {
            if (grouped) {
                renderer.beginGroup(getOverlay(renderer), computedWidth, height, getOpacity(), null);
            }
            RgbColor previousColor = renderer.getColor();
            renderer.setColor(background);
            if (radii != null) {
                renderer.setStroke(new BasicStroke(1.0F));
                // Positive offsets take the smaller half border at each corner, so the background
                // reaches the middle of the border.
                int[][] inner = insetRadii(radii, getBorderLeft(availableWidth) / 2.0F, getBorderTop(availableHeight) / 2.0F,
                        getBorderRight(availableWidth) / 2.0F, getBorderBottom(availableHeight) / 2.0F);
                renderer.fillRoundRect((int) (position.getX() - getPaddingLeft(availableWidth)) - getBorderLeft(availableWidth) + shiftX,
                        (int) (position.getY() - getPaddingTop(availableHeight)) - getBorderTop(availableHeight),
                        width + getBorderLeft(availableWidth) + getBorderRight(availableWidth),
                        height + getBorderTop(availableHeight) + getBorderBottom(availableHeight), inner[0], inner[1]);
            } else {
                renderer.fillRect((int) (position.getX() - getPaddingLeft(availableWidth)) + shiftX,
                        (int) (position.getY() - getPaddingTop(availableHeight)), width, height);
            }
            renderer.setColor(previousColor);
            if (grouped) {
                renderer.endGroup();
            }
        }
        // The image is painted after the colour fill, so it lies on top; paintBackgroundImage
        // repeats the none and image checks.
        if (element.getStyle().getPropertyValue("background-image") != null) {
            if (grouped) {
                renderer.beginGroup(getOverlay(renderer), computedWidth, height, getOpacity(), null);
            }
            if (radii != null) {
                // With rounded corners, the state is saved so the rounded clip ends at the restore
                // below.
                renderer.saveState();
                renderer.setStroke(new BasicStroke(1.0F));
                int[][] inner = insetRadii(radii, getBorderLeft(availableWidth) / 2.0F, getBorderTop(availableHeight) / 2.0F,
                        getBorderRight(availableWidth) / 2.0F, getBorderBottom(availableHeight) / 2.0F);
                renderer.clipRoundRect((int) (position.getX() - getPaddingLeft(availableWidth)) - getBorderLeft(availableWidth) + shiftX,
                        (int) (position.getY() - getPaddingTop(availableHeight)) - getBorderTop(availableHeight),
                        width + getBorderLeft(availableWidth) + getBorderRight(availableWidth),
                        height + getBorderTop(availableHeight) + getBorderBottom(availableHeight), inner[0], inner[1]);
            }
            paintBackgroundImage(renderer, width, height);
            if (radii != null) {
                renderer.restoreState();
            }
            if (grouped) {
                renderer.endGroup();
            }
        }
        CssPropertyValue href = element.getStyle().getPropertyValue("href");
        // A link is added when the target exists in the document or external links are allowed,
        // the box has width, and the tag is not AREA or ABBR.
        if (element != null && href != null
                && (renderer.hasDestination(href.toString()) || !element.getDocument().isInternalLinksOnly()) && width > 0
                && element.getTag() != HtmlTagType.AREA
                && element.getTag() != HtmlTagType.ABBR) {
            renderer.addLink(new Bounds(position.getX() - getPaddingLeft(availableWidth),
                    position.getY() - getPaddingTop(availableHeight), width, height), href.toString(),
                    renderer.getPageIndex(), "label");
        }
        // Buttons and inputs with a form control get a default fill and, when forms are enabled, a
        // form field.
        if (element.getTag() == HtmlTagType.BUTTON || this instanceof InputBox && ((InputBox) this).getFormControl() != null) {
            // A fixed default colour is used when no background colour is set.
            if (background == null) {
                background = new RgbColor(217, 217, 217);
            }
            if (background.alpha > 0) {
                if (grouped) {
                    renderer.beginGroup(getOverlay(renderer), computedWidth, height, getOpacity(), null);
                }
                if (radii != null) {
                    RgbColor previousColor = renderer.getColor();
                    renderer.setColor(background);
                    renderer.setStroke(new BasicStroke(1.0F));
                    int[][] inner = insetRadii(radii, getBorderLeft(availableWidth) / 2.0F, getBorderTop(availableHeight) / 2.0F,
                            getBorderRight(availableWidth) / 2.0F, getBorderBottom(availableHeight) / 2.0F);
                    renderer.fillRoundRect((int) (position.getX() - getPaddingLeft(availableWidth)) - getBorderLeft(availableWidth) + shiftX,
                            (int) (position.getY() - getPaddingTop(availableHeight)) - getBorderTop(availableHeight),
                            width + getBorderLeft(availableWidth) + getBorderRight(availableWidth),
                            height + getBorderTop(availableHeight) + getBorderBottom(availableHeight), inner[0], inner[1]);
                    renderer.setColor(previousColor);
                } else {
                    // A copy is brightened, so the gradient runs from the lighter copy to the base
                    // colour.
                    RgbColor highlight = new RgbColor(background);
                    highlight.brighten(32.0F);
                    // The gradient axis is vertical, at two fifths of the width, and runs from
                    // three box heights above the top to the bottom edge.
                    renderer.fillGradient(new LinearGradient(new Point2(position.getX()
                            + computedWidth * 2.0F / 5.0F, position.getY() - 3 * getOffsetY()),
                            new Point2(position.getX() + computedWidth * 2.0F / 5.0F,
                            position.getY() + getOffsetY()), highlight, background), (int) (position.getX() - getPaddingLeft(availableWidth)),
                            (int) (position.getY() - getPaddingTop(availableHeight)), width, height);
                }
                if (grouped) {
                    renderer.endGroup();
                }
            }
            // Form fields are emitted only when the renderer has forms enabled, even when the fill
            // was skipped.
            if (renderer.isFormsEnabled()) {
                List options = new ArrayList<>();
                ElementNode form;
                // The empty loop climbs parents until it reaches a FORM element or runs out.
                for (form = element.getParentElement(); form != null && form.getTag() != HtmlTagType.FORM; form = form.getParentElement()) {}
                if (form != null) {
                    CssPropertyValue action = form.getStyle().getPropertyValue("action");
                    CssDefaults method = form.getStyle().getKeyword("method");
                    PageRenderer.FieldOption actionOption = new PageRenderer.FieldOption("undefined", null,
                            false);
                    PageRenderer.FieldOption methodOption = new PageRenderer.FieldOption("post", null, false);
                    if (action != null) {
                        actionOption = new PageRenderer.FieldOption(action.toString(), null, false);
                    }
                    if (method != null) {
                        methodOption = new PageRenderer.FieldOption(method.toString(), null, false);
                    }
                    options.add(actionOption);
                    options.add(methodOption);
                }
                CssDefaults readonly = element.getStyle().getKeyword("readonly");
                String name = element.getStyle().getString("name", null);
                CssPropertyValue value = element.getStyle().getPropertyValue("value");
                CssPropertyValue type = element.getStyle().getPropertyValue("type");
                Bounds bounds = new Bounds(position.getX() - getPaddingLeft(availableWidth),
                        position.getY() - getPaddingTop(availableHeight), width, height);
                // Submit inputs use type 12 and everything else type 1, with the renderer reading
                // the code.
                int fieldType = 1;
                if (type == CssDefaults.SUBMIT) {
                    fieldType = 12;
                }
                // A missing value becomes an empty string. readonly counts as set whenever the
                // keyword is present.
                renderer.addFormField(fieldType, bounds, value != null ? value.toString() : "", name != null ? name.toString() : null, false, options,
                        false, readonly != null, 0, 0, element.getDocument().getFormFont(),
                        element == null ? 0.0F : element.getFontSize(), element.getDocument().getFormOptions(),
                        getOverlay(renderer), getOpacity(), null);
            }
        }
    }

    /**
     * Returns corner radii as {horizontal, vertical}, ordered top-left, top-right, bottom-right,
     * bottom-left, or null when no horizontal radius is positive. Radii along an edge whose sum
     * exceeds the box side are scaled down proportionally.
     */
    protected int[][] getBorderRadii(int width, int height) {
        boolean hasRadius = false;
        int[] horizontal = new int[4];
        int[] vertical = new int[4];
        // Vertical radii also resolve against width.
        horizontal[0] = element.getStyle().getLength("border-top-left-radius").resolve(width, element);
        horizontal[1] = element.getStyle().getLength("border-top-right-radius").resolve(width, element);
        horizontal[2] = element.getStyle().getLength("border-bottom-right-radius").resolve(width, element);
        horizontal[3] = element.getStyle().getLength("border-bottom-left-radius").resolve(width, element);
        // Vertical radii are read only when some horizontal radius is positive; each defaults to
        // its horizontal partner.
        if (horizontal[0] > 0 || horizontal[1] > 0 || horizontal[2] > 0 || horizontal[3] > 0) {
            hasRadius = true;
            // A corner with either radius at 0 is squared in both directions.
            vertical[0] = element.getStyle().getLengthWithDefault("border-top-left-radius-2", horizontal[0]).resolve(width, element);
            vertical[1] = element.getStyle().getLengthWithDefault("border-top-right-radius-2", horizontal[1]).resolve(width, element);
            vertical[2] = element.getStyle().getLengthWithDefault("border-bottom-right-radius-2", horizontal[2]).resolve(width, element);
            vertical[3] = element.getStyle().getLengthWithDefault("border-bottom-left-radius-2", horizontal[3]).resolve(width, element);
            for (int corner = 0; corner < 4; corner++) {
                if (horizontal[corner] == 0 || vertical[corner] == 0) {
                    horizontal[corner] = 0;
                    vertical[corner] = 0;
                }
            }
        }
        // scale radii down when they exceed the box size
        if (horizontal[0] + horizontal[1] > width) {
            // Example: width 100 with radii 80 and 60 scales by 100/140, giving 57 and 42. Corners
            // that were circular keep equal vertical radii.
            boolean symmetric = horizontal[0] == vertical[0] && horizontal[1] == vertical[1];
            float scale = (float) width / Math.max(1, horizontal[0] + horizontal[1]);
            horizontal[0] = (int) (horizontal[0] * scale);
            horizontal[1] = (int) (horizontal[1] * scale);
            if (symmetric) {
                vertical[0] = horizontal[0];
                vertical[1] = horizontal[1];
            }
        }
        if (horizontal[2] + horizontal[3] > width) {
            boolean symmetric = horizontal[2] == vertical[2] && horizontal[3] == vertical[3];
            float scale = (float) width / Math.max(1, horizontal[2] + horizontal[3]);
            horizontal[2] = (int) (horizontal[2] * scale);
            horizontal[3] = (int) (horizontal[3] * scale);
            if (symmetric) {
                vertical[2] = horizontal[2];
                vertical[3] = horizontal[3];
            }
        }
        // The left edge is scaled against height using vertical radii, and the right edge the same
        // way below.
        if (vertical[0] + vertical[3] > height) {
            boolean symmetric = horizontal[0] == vertical[0] && horizontal[3] == vertical[3];
            float scale = (float) height / Math.max(1, vertical[0] + vertical[3]);
            vertical[0] = (int) (vertical[0] * scale);
            vertical[3] = (int) (vertical[3] * scale);
            if (symmetric) {
                horizontal[0] = vertical[0];
                horizontal[3] = vertical[3];
            }
        }
        if (vertical[1] + vertical[2] > height) {
            boolean symmetric = horizontal[1] == vertical[1] && horizontal[2] == vertical[2];
            float scale = (float) height / Math.max(1, vertical[1] + vertical[2]);
            vertical[1] = (int) (vertical[1] * scale);
            vertical[2] = (int) (vertical[2] * scale);
            if (symmetric) {
                horizontal[1] = vertical[1];
                horizontal[2] = vertical[2];
            }
        }
        // The scaling also runs when hasRadius is false, but the arrays are dropped in that case.
        return hasRadius ? new int[][]{horizontal, vertical} : (int[][]) null;
    }

    /**
     * Draws the element's background image inside the padding box, using repeat, size and position
     * styles. PDF output repeats with one tiled call; other renderers clip and draw tiles one by
     * one.
     */
    private void paintBackgroundImage(RenderContext context, int width, int height) {
        CssPropertyValue imageValue = element.getStyle().getPropertyValue("background-image");
        // Without an image value, or with the NONE keyword, nothing is drawn.
        if (imageValue != null && imageValue != CssDefaults.NONE) {
            Dimension2 position = context.getPosition();
            boolean repeatBoth = false;
            CachedImage image;
            // A cancelled image lookup ends painting silently instead of propagating.
            try {
                image = element.getDocument().getImageCache().getImage(imageValue.toString());
            } catch (ForcedTerminationException e) {
                return;
            }
            // A missing image or one with a zero size is skipped, which also keeps the aspect
            // division below safe.
            if (image == null || image.getHeight() <= 0 || image.getWidth() <= 0) {
                return;
            }
            CssPropertyValue repeat = element.getStyle().getPropertyValue("background-repeat");
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            float aspect = (float) imageWidth / imageHeight;
            boolean repeatX = false;
            boolean repeatY = false;
            boolean fillX = false;
            boolean fillY = false;
            // Repeat-x, repeat-y, fill-x, fill-y and fill each set their own flags; no-repeat sets
            // none.
            if (repeat == CssDefaults.REPEAT_X) {
                repeatX = true;
            } else if (repeat == CssDefaults.REPEAT_Y) {
                repeatY = true;
            } else if (repeat == CssDefaults.FILL_X) {
                fillX = true;
            } else if (repeat == CssDefaults.FILL_Y) {
                fillY = true;
            } else if (repeat == CssDefaults.FILL) {
                fillX = true;
                fillY = true;
            } else if (repeat != CssDefaults.NO_REPEAT) {
                // Any other value, including an absent one, repeats both ways and turns off
                // positioning.
                repeatX = true;
                repeatY = true;
                repeatBoth = true;
            }
            Object sizeX = element.getStyle().getRawValue("background-size-x");
            Object sizeY = element.getStyle().getRawValue("background-size-y");
            // Contain is handled in the outer else and cover in the inner else; otherwise explicit
            // sizes apply.
            if (sizeX != CssDefaults.CONTAIN && sizeY != CssDefaults.CONTAIN) {
                if (sizeX != CssDefaults.COVER && sizeY != CssDefaults.COVER) {
                    // Example: aspect 2 and size-x 100 give a height of 50 when size-y is auto.
                    if (sizeX != null && sizeX != CssDefaults.AUTO) {
                        Length length = LengthParser.parse(sizeX, element.isReplacedBlock());
                        if (length != null) {
                            // Widths resolve against availableWidth for clipping boxes and against
                            // the content width otherwise.
                            imageWidth = length.resolve(isOverflowHidden() ? availableWidth : computedWidth, element);
                            if (sizeY == CssDefaults.AUTO) {
                                imageHeight = (int) (imageWidth / aspect);
                            }
                        }
                    }
                    if (sizeY != null && sizeY != CssDefaults.AUTO) {
                        Length length = LengthParser.parse(sizeY, element.isReplacedBlock());
                        if (length != null) {
                            // Heights resolve against availableHeight for clipping boxes and
                            // against the content height otherwise.
                            imageHeight = length.resolve(isOverflowHidden() ? (float) availableHeight : offsetY, element);
                            if (sizeX == CssDefaults.AUTO) {
                                imageWidth = (int) (imageHeight * aspect);
                            }
                        }
                    }
                } else {
                    // cover
                    float scaledWidth = height * aspect;
                    // Cover fills the box and overflows one side. Example: box 200x150 and aspect
                    // 2 give a scaled width of 300 > 200, so the image is 300x150.
                    float scaledHeight = width / aspect;
                    if (scaledWidth > width) {
                        imageWidth = (int) scaledWidth;
                        imageHeight = height;
                    } else {
                        imageWidth = width;
                        imageHeight = (int) scaledHeight;
                    }
                }
            } else {
                // contain
                float scaledWidth = height * aspect;
                // Contain fits inside the box. Example: box 200x150 and aspect 2 give a scaled
                // width of 300 > 200, so the image is 200x100.
                float scaledHeight = width / aspect;
                if (scaledWidth <= width) {
                    imageWidth = (int) scaledWidth;
                    imageHeight = height;
                } else {
                    imageWidth = width;
                    imageHeight = (int) scaledHeight;
                }
            }
            int posX = 0;
            int posY = 0;
            // Repeating both ways starts at the origin; other cases read position styles.
            if (!repeatBoth) {
                // Numeric positions come straight from the style; -32768 means a keyword or length
                // must be parsed.
                posX = element.getStyle().getInt("background-position-x", -32768);
                posY = element.getStyle().getInt("background-position-y", -32768);
                // Keywords: left or absent gives 0, center centres, right aligns to the right
                // edge. In right-to-left text every value other than left or absent aligns right.
                if (posX == -32768) {
                    Object rawX = element.getStyle().getRawValue("background-position-x");
                    if (rawX == null) {
                        posX = 0;
                    } else if (rawX == CssDefaults.LEFT) {
                        posX = 0;
                    } else if (rawX != CssDefaults.RIGHT && !getElement().isRtl()) {
                        // Example: width 200 and image width 50 centre at 75.
                        if (rawX == CssDefaults.CENTER) {
                            posX = width / 2 - imageWidth / 2;
                        } else {
                            Length length = LengthParser.parse(rawX, element.isReplacedBlock());
                            if (length != null) {
                                posX = length.resolve(width, element);
                            }
                        }
                    } else {
                        // Right alignment; a wider image gives a negative start.
                        posX = width - imageWidth;
                    }
                }
                // Vertical keywords: top or absent gives 0, bottom aligns to the bottom, center
                // and middle centre. Lengths resolve against the height.
                if (posY == -32768) {
                    Object rawY = element.getStyle().getRawValue("background-position-y");
                    if (rawY == null) {
                        posY = 0;
                    } else if (rawY == CssDefaults.TOP) {
                        posY = 0;
                    } else if (rawY != CssDefaults.CENTER && rawY != CssDefaults.MIDDLE) {
                        if (rawY == CssDefaults.BOTTOM) {
                            posY = height - imageHeight;
                        } else {
                            Length length = LengthParser.parse(rawY, element.isReplacedBlock());
                            if (length != null) {
                                posY = length.resolve(height, element);
                            }
                        }
                    } else {
                        posY = height / 2 - imageHeight / 2;
                    }
                }
            }
            // move the start of a repeated image before the origin
            for (; repeatX && posX > 0; posX -= imageWidth) {}
            // Moves the start back by whole tiles until it is at or before the origin. Example: x
            // 30 with tile 50 becomes -20, so tiles also cover the left edge.
            for (; repeatY && posY > 0; posY -= imageHeight) {}
            // A length that failed to parse leaves the sentinel, which is reset to 0 here.
            if (posX == -32768) {
                posX = 0;
            }
            if (posY == -32768) {
                posY = 0;
            }
            // Plain and repeating images are drawn in this branch; the fill modes are drawn in the
            // else branch.
            if (!fillX && !fillY) {
                // PDF tiling draws the region in one call after shrinking each non-repeating axis
                // to the image size.
                if (context instanceof PdfBackend && (repeatX || repeatY)) {
                    PdfBackend backend = (PdfBackend) context;
                    if (!repeatY) {
                        height = imageHeight;
                    }
                    if (!repeatX) {
                        width = imageWidth;
                    }
                    // The call takes the padding-box corner and the first tile offset.
                    backend.drawTiledImage(image, (int) position.getX() - getPaddingLeft(availableWidth), (int) position.getY() - getPaddingTop(availableHeight), width,
                            height, posX, posY, -1);
                } else {
                    PageRenderer renderer = (PageRenderer) context;
                    renderer.saveState();
                    renderer.clipRect((int) (position.getX() - getPaddingLeft(availableWidth)), (int) (position.getY() - getPaddingTop(availableHeight)), width, height);
                    // Two extra columns and rows cover the negative start offset and the partial
                    // tile at the far edge.
                    int columns = repeatX && imageWidth > 0 ? width / imageWidth + 2 : 1;
                    int rows = repeatY && imageHeight > 0 ? height / imageHeight + 2 : 1;
                    // Example: width 1000 with tiles of 10 gives 102 columns and, at the same
                    // height, 102 rows, or 10404 tiles, which exceeds 10000, so no tile is drawn.
                    boolean tooManyTiles = columns * rows > 10000;
                    for (int column = 0; column < columns && !tooManyTiles; column++) {
                        for (int row = 0; row < rows; row++) {
                            if (image != null) {
                                renderer.drawImage(image, (int) position.getX() - getPaddingLeft(availableWidth) + imageWidth * column + posX,
                                        (int) position.getY() - getPaddingTop(availableHeight) + imageHeight * row + posY, imageWidth, imageHeight, -1,
                                        null, getOverlay(context), getOpacity(), null, needsGroup(renderer));
                            }
                        }
                    }
                    renderer.restoreState();
                }
            } else {
                // Fill stretches one copy: both axes fill the box, or one axis fills while the
                // other keeps the aspect.
                int drawWidth = width;
                int drawHeight = height;
                if (fillX && fillY) {
                    drawWidth = width;
                    drawHeight = height;
                } else if (fillX) {
                    drawWidth = width;
                    // Example: width 300 and aspect 2 draw 300x150.
                    drawHeight = (int) (width / aspect);
                } else if (fillY) {
                    drawHeight = height;
                    drawWidth = (int) (height * aspect);
                }
                PageRenderer renderer = (PageRenderer) context;
                renderer.saveState();
                // The clip is one unit larger than the padding box in each direction.
                renderer.clipRect((int) (position.getX() - getPaddingLeft(availableWidth)), (int) (position.getY() - getPaddingTop(availableHeight)), width + 1,
                        height + 1);
                if (image != null) {
                    renderer.drawImage(image, (int) position.getX() - getPaddingLeft(availableWidth) + posX,
                            (int) position.getY() - getPaddingTop(availableHeight) + posY, drawWidth, drawHeight, -1, null, getOverlay(context),
                            getOpacity(), null, needsGroup(context));
                }
                renderer.restoreState();
            }
        }
    }

    /**
     * Paints the four border sides at the renderer's current content position, honouring style,
     * width, colour, rounded corners, page cuts and table rules. Sides are filtered by
     * renderer.borderPassWidth: a pass of 0 records every width into renderer.borderWidths and
     * draws the 1-unit sides, a pass of -1 draws all sides, and any other pass draws only the
     * sides of that width.
     */
    protected void paintBorders(PageRenderer renderer) {
        String tableLeftStyle = null;
        String tableRightStyle = null;
        String tableTopStyle = null;
        String tableBottomStyle = null;
        // Cells in a flow-root table read the table's side styles, so a cell side styled none can
        // still be drawn when the table side has a style and the cell reports that border.
        if (isTableCell()) {
            BlockBox2 cell = (BlockBox2) this;
            if (cell.isInFlowRoot()) {
                StyleUtil tableStyle = cell.getTable().getElement().getStyle();
                tableLeftStyle = tableStyle.getString("border-left-style", "none");
                tableRightStyle = tableStyle.getString("border-right-style", "none");
                tableTopStyle = tableStyle.getString("border-top-style", "none");
                tableBottomStyle = tableStyle.getString("border-bottom-style", "none");
            }
        }
        // Table cells pass this check even in a dry run or without a border, because the final
        // term stands alone.
        if (hasBorder() && !renderer.isDryRun() && !(this instanceof SpacerBox) || isTableCell()) {
            // Clipping boxes draw no border while the renderer suppresses borders.
            if (isOverflowHidden() && renderer.borderSuppressed) {
                return;
            }
            float refWidth = availableWidth;
            float refHeight = availableHeight;
            // Widths are floats because the stroke and pass comparisons work in floating point.
            float leftWidth = getBorderLeft(refHeight);
            float topWidth = getBorderTop(refHeight);
            float rightWidth = getBorderRight(refWidth);
            float bottomWidth = getBorderBottom(refWidth);
            String leftStyle = element.getStyle().getString("border-left-style", "none");
            String rightStyle = element.getStyle().getString("border-right-style", "none");
            String topStyle = element.getStyle().getString("border-top-style", "none");
            String bottomStyle = element.getStyle().getString("border-bottom-style", "none");
            // A side with no width but with a style keyword gets a width of 1.
            if (element.getBorderSides().left.isNone() && element.getStyle().getKeyword("border-left-style") != null) {
                leftWidth = 1.0F;
            }
            if (element.getBorderSides().top.isNone() && element.getStyle().getKeyword("border-top-style") != null) {
                topWidth = 1.0F;
            }
            if (element.getBorderSides().right.isNone() && element.getStyle().getKeyword("border-right-style") != null) {
                rightWidth = 1.0F;
            }
            if (element.getBorderSides().bottom.isNone() && element.getStyle().getKeyword("border-bottom-style") != null) {
                bottomWidth = 1.0F;
            }
            // A none style zeroes the side unless the table-cell exception above applies to it.
            if ("none".equals(leftStyle) && (tableLeftStyle == null || !isTableCell() || "none".equals(tableLeftStyle) || !((BlockBox2) this).hasLeftBorder())) {
                leftWidth = 0.0F;
            }
            if ("none".equals(topStyle) && (tableTopStyle == null || !isTableCell() || "none".equals(tableTopStyle) || !((BlockBox2) this).hasTopBorder())) {
                topWidth = 0.0F;
            }
            if ("none".equals(rightStyle) && (tableRightStyle == null || !isTableCell() || "none".equals(tableRightStyle) || !((BlockBox2) this).hasRightBorder())) {
                rightWidth = 0.0F;
            }
            if ("none".equals(bottomStyle) && (tableBottomStyle == null || !isTableCell() || "none".equals(tableBottomStyle) || !((BlockBox2) this).hasBottomBorder())) {
                bottomWidth = 0.0F;
            }
            boolean drawLeft = false;
            boolean drawTop = false;
            boolean drawRight = false;
            boolean drawBottom = false;
            // a pass width of 0 collects the widths, -1 draws all sides
            if (renderer.borderPassWidth == 0.0F) {
                // The set is created on first use and keeps growing across boxes for the renderer
                // to read.
                if (renderer.borderWidths == null) {
                    renderer.borderWidths = new HashSet<>();
                }
                renderer.borderWidths.add(topWidth);
                renderer.borderWidths.add(bottomWidth);
                renderer.borderWidths.add(leftWidth);
                renderer.borderWidths.add(rightWidth);
                drawLeft = leftWidth == 1.0F;
                drawTop = topWidth == 1.0F;
                drawRight = rightWidth == 1.0F;
                drawBottom = bottomWidth == 1.0F;
            } else if (renderer.borderPassWidth == -1.0F) {
                drawLeft = leftWidth > 0.0F;
                drawTop = topWidth > 0.0F;
                drawRight = rightWidth > 0.0F;
                drawBottom = bottomWidth > 0.0F;
            }
            // Any pass, including 0 and -1, also draws sides whose width equals the pass width.
            if (renderer.borderPassWidth == leftWidth && leftWidth > 0.0F) {
                drawLeft = true;
            }
            if (renderer.borderPassWidth == rightWidth && rightWidth > 0.0F) {
                drawRight = true;
            }
            if (renderer.borderPassWidth == topWidth && topWidth > 0.0F) {
                drawTop = true;
            }
            if (renderer.borderPassWidth == bottomWidth && bottomWidth > 0.0F) {
                drawBottom = true;
            }
            // Ending here also skips the colour work and the renderer state changes.
            if (!drawLeft && !drawRight && !drawTop && !drawBottom) {
                return;
            }
            // Edge coordinates: index 0 is the outer border edge, 1 the inner border edge, 2 the
            // opposite inner edge and 3 the opposite outer edge.
            int[] xs = new int[4];
            int[] ys = new int[4];
            Dimension2 position = renderer.getPosition();
            int x = (int) position.getX();
            int y = (int) position.getY();
            // Default shades that resolveBorderColor picks for inset and outset styles. For table
            // cells both may be replaced by the average colour.
            RgbColor light = new RgbColor(15526360);
            RgbColor dark = new RgbColor(11315353);
            RgbColor average = dark;
            int boxWidth = (int) computedWidth;
            int boxHeight = getOffsetY();
            // Cells average the table's four border colours.
            if (isTableCell()) {
                StyleUtil tableStyle = ((BlockBox2) this).getTable().element.getStyle();
                RgbColor tableLeftColor = tableStyle.getColor("border-left-color", dark);
                RgbColor tableRightColor = tableStyle.getColor("border-right-color", light);
                RgbColor tableTopColor = tableStyle.getColor("border-top-color", dark);
                RgbColor tableBottomColor = tableStyle.getColor("border-bottom-color", light);
                // Example: red channels 100, 200, 100 and 200 average to 150.
                int red = (tableLeftColor.red + tableRightColor.red + tableTopColor.red + tableBottomColor.red) / 4;
                int green = (tableLeftColor.green + tableRightColor.green + tableTopColor.green + tableBottomColor.green) / 4;
                int blue = (tableLeftColor.blue + tableRightColor.blue + tableTopColor.blue + tableBottomColor.blue) / 4;
                average = new RgbColor(red, green, blue);
                // The colours are compared by reference, so any table colour not taken from the
                // defaults switches both shades to the average.
                if (isInFlowRoot() || tableLeftColor != dark || tableTopColor != dark || tableRightColor != light || tableBottomColor != light) {
                    light = average;
                    dark = average;
                }
                // A flow-root cell at the top of the page drops its top side when the top lies
                // within the top border width.
                if (y < topWidth && isInFlowRoot()) {
                    drawTop = false;
                }
            }
            RgbColor previousColor = renderer.getColor();
            // Clipping boxes stretch like in paintBlock; on the last fragment they run to the page
            // height minus their spacing.
            if (isOverflowHidden()) {
                boxHeight = (int) (boxHeight + renderer.getExtraHeight());
                if (renderer.isLastFragment()) {
                    boxHeight = (int) (renderer.getPageHeight() + renderer.getExtraHeight() - getSpacingTotal(availableHeight));
                }
            }
            // Tables shift and shrink their border box: flow-root tables by half the collapsed top
            // and bottom borders and half each side width, others by their border widths and cell
            // spacing.
            if (this instanceof TableBox) {
                if (isInFlowRoot()) {
                    int collapsedTop = ((TableBox) this).getCollapsedTopBorder();
                    int collapsedBottom = ((TableBox) this).getCollapsedBottomBorder();
                    boxHeight -= collapsedTop / 2 + collapsedBottom / 2;
                    boxWidth = (int) (boxWidth + ((leftWidth + 1.0F) / 2.0F + (rightWidth + 1.0F) / 2.0F));
                    y += collapsedTop / 2;
                    x = (int) (x + leftWidth / 2.0F);
                } else {
                    // Removes twice the cell spacing from the width.
                    int cellSpacing = ((TableBox) this).getLayout().getCellSpacing();
                    boxHeight = (int) (boxHeight - (topWidth + bottomWidth));
                    boxWidth -= cellSpacing * 2;
                    y = (int) (y + topWidth);
                    x = (int) (x + leftWidth);
                }
            }
            // Example: x 100, left padding 5 and left width 2 give xs[0] 93 and xs[1] 95.
            xs[0] = (int) (x - getPaddingLeft(refWidth) - leftWidth);
            xs[1] = x - getPaddingLeft(refWidth);
            xs[2] = x + boxWidth + getPaddingRight(refWidth);
            xs[3] = (int) (x + boxWidth + getPaddingRight(refWidth) + rightWidth);
            // pull a slightly overflowing right border back inside
            float overflow = xs[3] - renderer.getRightEdge();
            // A right edge that passes the renderer's right edge by less than 6 is pulled back
            // inside.
            float correction = overflow > 0.0F && overflow < 6.0F ? overflow : 0.0F;
            xs[2] = (int) (xs[2] - correction);
            xs[3] = (int) (xs[3] - correction);
            // Same layout vertically, with padding added between the border and the content.
            ys[0] = (int) (y - getPaddingTop(refHeight) - topWidth);
            ys[1] = y - getPaddingTop(refHeight);
            ys[2] = y + boxHeight + getPaddingBottom(refHeight);
            ys[3] = (int) (y + boxHeight + getPaddingBottom(refHeight) + bottomWidth);
            // An edge above the page top moves down by one unit.
            if (ys[0] < 0) {
                ys[0]++;
                ys[1]++;
            }
            // On paged output, a box whose top border starts at the page bottom or below draws
            // nothing.
            if (!renderer.isContinuous() && ys[0] >= renderer.getHeight() - 1.0F) {
                return;
            }
            // A box whose inner bottom is above the page draws nothing.
            if (!renderer.isContinuous() && ys[2] < 0) {
                return;
            }
            // Radii are sized to the padding box.
            int[][] radii = getBorderRadii(boxWidth + getPaddingLeft(refWidth) + getPaddingRight(refWidth), boxHeight + getPaddingTop(refHeight) + getPaddingBottom(refHeight));
            // The page cut is applied only to paged output and boxes that do not clip overflow.
            if (!renderer.isContinuous() && !isOverflowHidden()) {
                // The inner bottom is below the page: the bottom is cut at the page edge, the
                // bottom side is dropped and the bottom corners are squared.
                if (renderer.getHeight() > 0.0F && ys[2] > renderer.getHeight()) {
                    ys[3] = (int) renderer.getHeight();
                    ys[2] = ys[3];
                    drawBottom = false;
                    if (radii != null) {
                        radii[0][2] = 0;
                        radii[0][3] = 0;
                        if (radii[1] != null) {
                            radii[1][2] = 0;
                            radii[1][3] = 0;
                        }
                    }
                } else if (renderer.getHeight() > 0.0F && ys[3] > renderer.getHeight()) {
                    // Only the outer bottom passes the page: the bottom side is kept, moved up to
                    // end at the page edge.
                    ys[3] = (int) renderer.getHeight();
                    ys[2] = ys[3] - (int) bottomWidth;
                    if (radii != null) {
                        radii[0][2] = 0;
                        radii[0][3] = 0;
                        if (radii[1] != null) {
                            radii[1][2] = 0;
                            radii[1][3] = 0;
                        }
                    }
                }
            }
            // Each side's colour falls back to the previous side's colour, starting from the
            // average, with inset and outset swapping the light and dark shades by side.
            RgbColor leftColor = resolveBorderColor(dark, light, average, "border-left-style", leftStyle);
            RgbColor leftBorderColor = getBorderLeftColor(leftColor);
            RgbColor rightColor = resolveBorderColor(dark, light, leftColor, "border-right-style", rightStyle);
            RgbColor rightBorderColor = getBorderRightColor(rightColor);
            RgbColor topColor = resolveBorderColor(dark, light, rightColor, "border-top-style", topStyle);
            RgbColor topBorderColor = getBorderTopColor(topColor);
            RgbColor bottomBorderColor = getBorderBottomColor(resolveBorderColor(dark, light, topColor, "border-bottom-style", bottomStyle));
            // Antialiasing, stroke width and colour are saved so they can be restored after
            // drawing.
            Object antialiasing = renderer.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            float strokeWidth = renderer.getStrokeWidth();
            // One group wraps all border drawing when the renderer needs grouping.
            boolean grouped = needsGroup(renderer);
            if (grouped) {
                renderer.beginGroup(getOverlay(renderer), computedWidth, boxHeight, getOpacity(), null);
            }
            // Four drawn sides with equal colour, style and width are drawn as one rectangle.
            // Styles are compared by reference, so the strings must be the same instances. Images
            // and iframes always take the per-side path.
            if (!(this instanceof ImageBox) && !(this instanceof IFrameBox) && drawLeft && drawTop && drawRight && drawBottom
                    && leftBorderColor.equals(rightBorderColor) && leftBorderColor.equals(topBorderColor) && leftBorderColor.equals(bottomBorderColor)
                    && leftStyle == rightStyle && leftStyle == topStyle && leftStyle == bottomStyle && leftWidth == rightWidth
                    && leftWidth == topWidth && leftWidth == bottomWidth) {
                // all four sides alike: one rectangle
                if ("dotted".equals(leftStyle)) {
                    // Dotted strokes switch antialiasing on; it is restored at the end.
                    renderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                }
                if (leftBorderColor != null) {
                    renderer.setColor(leftBorderColor);
                }
                renderer.setStroke(new BasicStroke(leftWidth));
                renderer.setDash("dotted".equals(leftStyle), "dashed".equals(leftStyle));
                int left = xs[0];
                int top = ys[0];
                // Rounded borders use the radii as computed; double uses two thin rounded
                // outlines.
                if (radii != null) {
                    if (!"double".equals(leftStyle)) {
                        renderer.drawRoundRect(left, top, xs[2] - left, ys[2] - top, radii[0], radii[1], false);
                    } else {
                        // Double borders draw an inner outline on the padding edge and an outer
                        // one on the border edge.
                        renderer.setStroke(new BasicStroke(1.0F));
                        int[][] inner = insetRadii(radii, -leftWidth / 2.0F, -topWidth / 2.0F, -rightWidth / 2.0F, -bottomWidth / 2.0F);
                        renderer.drawRoundRect(xs[1], ys[1], xs[2] - xs[1], ys[2] - ys[1], inner[0], inner[1], true);
                        int[][] outer = insetRadii(radii, (leftWidth + 1.0F) / 2.0F, (topWidth + 1.0F) / 2.0F, (rightWidth + 1.0F) / 2.0F,
                                (bottomWidth + 1.0F) / 2.0F);
                        renderer.drawRoundRect(xs[0], ys[0], xs[3] - xs[0], ys[3] - ys[0], outer[0], outer[1], true);
                    }
                } else {
                    renderer.drawRect(left, top, xs[2] - left, ys[2] - top);
                }
            } else {
                // Sides are drawn separately. Without radii, the drawXBorder helpers fill
                // trapezoids or dashes; with radii, drawBorderSide strokes along the rounded path.
                if (drawLeft) {
                    if (radii == null) {
                        renderer.setStroke(new BasicStroke(1.0F));
                        drawLeftBorder(xs, ys, renderer, leftBorderColor, refWidth);
                    } else {
                        if (leftBorderColor != null) {
                            renderer.setColor(leftBorderColor);
                        }
                        // 4 when both top and bottom widths are positive; otherwise 411 minus 1
                        // for a zero top and 10 for a zero bottom, giving 410, 401 or 400.
                        int side = 4;
                        if (topWidth == 0.0F || bottomWidth == 0.0F) {
                            side = 411 - (topWidth == 0.0F ? 1 : 0) - (bottomWidth == 0.0F ? 10 : 0);
                        }
                        if (!"double".equals(leftStyle)) {
                            if ("dotted".equals(leftStyle)) {
                                renderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            }
                            renderer.setStroke(new BasicStroke(leftWidth));
                            renderer.setDash("dotted".equals(leftStyle), "dashed".equals(leftStyle));
                            // Starts one unit lower exactly when the top width is positive (side 4
                            // or 401). The size is reduced by half of each border so the stroke
                            // runs through the border's middle. Example: xs 93, 95, 305 and 307
                            // give width 214 - 1 - 1 = 212.
                            renderer.drawBorderSide(xs[0], ys[0] + (side != 4 && side != 401 ? 0 : 1),
                                    xs[3] - xs[0] - (xs[1] - xs[0]) / 2 - (xs[3] - xs[2]) / 2,
                                    ys[3] - ys[0] - (ys[1] - ys[0]) / 2 - (ys[3] - ys[2]) / 2, side,
                                    (xs[1] - xs[0]) / 2, (ys[1] - ys[0]) / 2, radii[0], radii[1], (int) topWidth, (int) bottomWidth,
                                    "double".equals(leftStyle));
                        } else {
                            // Same inner and outer pair as the uniform double path, limited to
                            // this side.
                            renderer.setStroke(new BasicStroke(1.0F));
                            int[][] inner = insetRadii(radii, -leftWidth / 2.0F, -topWidth / 2.0F, -rightWidth / 2.0F, -bottomWidth / 2.0F);
                            renderer.drawBorderSide(xs[1], ys[1], xs[2] - xs[1], ys[2] - ys[1], side, 0, 0, inner[0], inner[1], (int) topWidth,
                                    (int) bottomWidth, true);
                            int[][] outer = insetRadii(radii, (leftWidth + 1.0F) / 2.0F, (topWidth + 1.0F) / 2.0F, (rightWidth + 1.0F) / 2.0F,
                                    (bottomWidth + 1.0F) / 2.0F);
                            renderer.drawBorderSide(xs[0], ys[0], xs[3] - xs[0], ys[3] - ys[0], side, 0, 0, outer[0], outer[1], (int) topWidth,
                                    (int) bottomWidth, true);
                        }
                    }
                }
                if (drawRight) {
                    if (radii == null) {
                        renderer.setStroke(new BasicStroke(1.0F));
                        drawRightBorder(xs, ys, renderer, rightBorderColor, refWidth);
                    } else {
                        if (rightBorderColor != null) {
                            renderer.setColor(rightBorderColor);
                        }
                        // 2 when both top and bottom widths are positive; otherwise 211 minus 1
                        // for a zero bottom and 10 for a zero top.
                        int side = 2;
                        if (topWidth == 0.0F || bottomWidth == 0.0F) {
                            side = 211 - (bottomWidth == 0.0F ? 1 : 0) - (topWidth == 0.0F ? 10 : 0);
                        }
                        if (!"double".equals(rightStyle)) {
                            if ("dotted".equals(rightStyle)) {
                                renderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            }
                            renderer.setStroke(new BasicStroke(rightWidth));
                            renderer.setDash("dotted".equals(rightStyle), "dashed".equals(rightStyle));
                            // The right side uses the same centred rectangle as the left, without
                            // the one-unit downward start.
                            renderer.drawBorderSide(xs[0], ys[0], xs[3] - xs[0] - (xs[1] - xs[0]) / 2 - (xs[3] - xs[2]) / 2,
                                    ys[3] - ys[0] - (ys[1] - ys[0]) / 2 - (ys[3] - ys[2]) / 2, side,
                                    (xs[1] - xs[0]) / 2, (ys[1] - ys[0]) / 2, radii[0], radii[1], (int) topWidth, (int) bottomWidth,
                                    "double".equals(rightStyle));
                        } else {
                            renderer.setStroke(new BasicStroke(1.0F));
                            int[][] inner = insetRadii(radii, -leftWidth / 2.0F, -topWidth / 2.0F, -rightWidth / 2.0F, -bottomWidth / 2.0F);
                            renderer.drawBorderSide(xs[1], ys[1], xs[2] - xs[1], ys[2] - ys[1], side, 0, 0, inner[0], inner[1], (int) topWidth,
                                    (int) bottomWidth, true);
                            int[][] outer = insetRadii(radii, (leftWidth + 1.0F) / 2.0F, (topWidth + 1.0F) / 2.0F, (rightWidth + 1.0F) / 2.0F,
                                    (bottomWidth + 1.0F) / 2.0F);
                            renderer.drawBorderSide(xs[0], ys[0], xs[3] - xs[0], ys[3] - ys[0], side, 0, 0, outer[0], outer[1], (int) topWidth,
                                    (int) bottomWidth, true);
                        }
                    }
                }
                // The top side uses code 1 and no top or bottom adjustment.
                if (drawTop) {
                    if (radii == null) {
                        renderer.setStroke(new BasicStroke(1.0F));
                        drawTopBorder(xs, ys, renderer, topBorderColor, refHeight);
                    } else {
                        if (topBorderColor != null) {
                            renderer.setColor(topBorderColor);
                        }
                        if (!"double".equals(topStyle)) {
                            if ("dotted".equals(topStyle)) {
                                renderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            }
                            renderer.setStroke(new BasicStroke(topWidth));
                            renderer.setDash("dotted".equals(topStyle), "dashed".equals(topStyle));
                            // Same centred rectangle as the other sides, using side code 1.
                            renderer.drawBorderSide(xs[0], ys[0], xs[3] - xs[0] - (xs[1] - xs[0]) / 2 - (xs[3] - xs[2]) / 2,
                                    ys[3] - ys[0] - (ys[1] - ys[0]) / 2 - (ys[3] - ys[2]) / 2, 1,
                                    (xs[1] - xs[0]) / 2, (ys[1] - ys[0]) / 2, radii[0], radii[1], (int) topWidth, (int) bottomWidth,
                                    "double".equals(topStyle));
                        } else {
                            renderer.setStroke(new BasicStroke(1.0F));
                            int[][] inner = insetRadii(radii, -leftWidth / 2.0F, -topWidth / 2.0F, -rightWidth / 2.0F, -bottomWidth / 2.0F);
                            renderer.drawBorderSide(xs[1], ys[1], xs[2] - xs[1], ys[2] - ys[1], 1, 0, 0, inner[0], inner[1], (int) topWidth,
                                    (int) bottomWidth, true);
                            int[][] outer = insetRadii(radii, (leftWidth + 1.0F) / 2.0F, (topWidth + 1.0F) / 2.0F, (rightWidth + 1.0F) / 2.0F,
                                    (bottomWidth + 1.0F) / 2.0F);
                            renderer.drawBorderSide(xs[0], ys[0], xs[3] - xs[0], ys[3] - ys[0], 1, 0, 0, outer[0], outer[1], (int) topWidth,
                                    (int) bottomWidth, false);
                        }
                    }
                }
                // The bottom side uses code 3.
                if (drawBottom) {
                    if (radii == null) {
                        renderer.setStroke(new BasicStroke(1.0F));
                        drawBottomBorder(xs, ys, renderer, bottomBorderColor, refHeight);
                    } else {
                        if (bottomBorderColor != null) {
                            renderer.setColor(bottomBorderColor);
                        }
                        if (!"double".equals(bottomStyle)) {
                            if ("dotted".equals(bottomStyle)) {
                                renderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            }
                            renderer.setStroke(new BasicStroke(bottomWidth));
                            renderer.setDash("dotted".equals(bottomStyle), "dashed".equals(bottomStyle));
                            // Same centred rectangle as the other sides, using side code 3.
                            renderer.drawBorderSide(xs[0], ys[0], xs[3] - xs[0] - (xs[1] - xs[0]) / 2 - (xs[3] - xs[2]) / 2,
                                    ys[3] - ys[0] - (ys[1] - ys[0]) / 2 - (ys[3] - ys[2]) / 2, 3,
                                    (xs[1] - xs[0]) / 2, (ys[1] - ys[0]) / 2, radii[0], radii[1], (int) topWidth, (int) bottomWidth,
                                    "double".equals(bottomStyle));
                        } else {
                            renderer.setStroke(new BasicStroke(1.0F));
                            int[][] inner = insetRadii(radii, -leftWidth / 2.0F, -topWidth / 2.0F, -rightWidth / 2.0F, -bottomWidth / 2.0F);
                            renderer.drawBorderSide(xs[1], ys[1], xs[2] - xs[1], ys[2] - ys[1], 3, 0, 0, inner[0], inner[1], (int) topWidth,
                                    (int) bottomWidth, true);
                            int[][] outer = insetRadii(radii, (leftWidth + 1.0F) / 2.0F, (topWidth + 1.0F) / 2.0F, (rightWidth + 1.0F) / 2.0F,
                                    (bottomWidth + 1.0F) / 2.0F);
                            renderer.drawBorderSide(xs[0], ys[0], xs[3] - xs[0], ys[3] - ys[0], 3, 0, 0, outer[0], outer[1], (int) topWidth,
                                    (int) bottomWidth, true);
                        }
                    }
                }
            }
            // Restores the saved stroke, dash, antialiasing and colour, then closes the group.
            renderer.setStroke(new BasicStroke(strokeWidth));
            renderer.setDash(false, false);
            renderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
            renderer.setColor(previousColor);
            if (grouped) {
                renderer.endGroup();
            }
        }
    }

    /**
     * The side colour from the style, or the fallback chosen by the colour chain.
     */
    protected RgbColor getBorderBottomColor(RgbColor fallback) {
        return element.getStyle().getColor("border-bottom-color", fallback);
    }

    protected RgbColor getBorderTopColor(RgbColor fallback) {
        return element.getStyle().getColor("border-top-color", fallback);
    }

    protected RgbColor getBorderRightColor(RgbColor fallback) {
        return element.getStyle().getColor("border-right-color", fallback);
    }

    protected RgbColor getBorderLeftColor(RgbColor fallback) {
        return element.getStyle().getColor("border-left-color", fallback);
    }

    /**
     * Shifts non-zero corner radii by the given side offsets; negative offsets use the larger
     * of two adjacent offsets, others the smaller.
     */
    protected int[][] insetRadii(int[][] radii, float left, float top, float right, float bottom) {
        // Offsets apply only to corners with a positive radius; squared corners stay 0. Example:
        // radius 10 with offsets 1 and 2 gives 11, and with offsets -1 and -2 gives 9.
        int[][] result = new int[2][4];
        // The sign of left alone picks max or min for all corners, so callers pass all offsets
        // with the same sign.
        if (left < 0.0F) {
            result[0][0] = radii[0][0] > 0 ? radii[0][0] + (int) Math.max(left, top) : 0;
            result[0][1] = radii[0][1] > 0 ? radii[0][1] + (int) Math.max(top, right) : 0;
            result[0][2] = radii[0][2] > 0 ? radii[0][2] + (int) Math.max(right, bottom) : 0;
            result[0][3] = radii[0][3] > 0 ? radii[0][3] + (int) Math.max(bottom, left) : 0;
            result[1][0] = radii[1][0] > 0 ? radii[1][0] + (int) Math.max(left, top) : 0;
            result[1][1] = radii[1][1] > 0 ? radii[1][1] + (int) Math.max(top, right) : 0;
            result[1][2] = radii[1][2] > 0 ? radii[1][2] + (int) Math.max(right, bottom) : 0;
            result[1][3] = radii[1][3] > 0 ? radii[1][3] + (int) Math.max(bottom, left) : 0;
        } else {
            result[0][0] = radii[0][0] > 0 ? radii[0][0] + (int) Math.min(left, top) : 0;
            result[0][1] = radii[0][1] > 0 ? radii[0][1] + (int) Math.min(top, right) : 0;
            result[0][2] = radii[0][2] > 0 ? radii[0][2] + (int) Math.min(right, bottom) : 0;
            result[0][3] = radii[0][3] > 0 ? radii[0][3] + (int) Math.min(bottom, left) : 0;
            result[1][0] = radii[1][0] > 0 ? radii[1][0] + (int) Math.min(left, top) : 0;
            result[1][1] = radii[1][1] > 0 ? radii[1][1] + (int) Math.min(top, right) : 0;
            result[1][2] = radii[1][2] > 0 ? radii[1][2] + (int) Math.min(right, bottom) : 0;
            result[1][3] = radii[1][3] > 0 ? radii[1][3] + (int) Math.min(bottom, left) : 0;
        }
        return result;
    }

    protected RgbColor resolveBorderColor(RgbColor dark, RgbColor light, RgbColor fallback,
            String side, String style) {
        // Flow-root boxes keep the chained colour.
        if (isInFlowRoot()) {
            return fallback;
        }
        // side is compared by reference with string literals, which matches the literals passed in
        // paintBorders because Java shares identical string literals. Left and top use dark for
        // inset and light for outset; right and bottom swap them.
        if (side != "border-left-style" && side != "border-top-style") {
            if ("inset".equalsIgnoreCase(style)) {
                fallback = light;
            } else if ("outset".equalsIgnoreCase(style)) {
                fallback = dark;
            }
        } else if ("inset".equalsIgnoreCase(style)) {
            fallback = dark;
        } else if ("outset".equalsIgnoreCase(style)) {
            fallback = light;
        }
        return fallback;
    }

    /**
     * Draws the left side without radii. Dotted and dashed styles place marks from
     * computeDashPositions along the full outer height. Double draws two lines, and solid and
     * other styles fill the trapezoid between the outer and inner corners.
     */
    protected void drawLeftBorder(int[] xs, int[] ys, PageRenderer renderer, RgbColor color, float ref) {
        int styleCode = getBorderStyleCode(element.getStyle().getString("border-left-style", null));
        if (color != null) {
            renderer.setColor(color);
        }
        // Codes 1 and 2 are mark styles; double (-1) and the rest go to the polygon branch.
        if (styleCode > 0) {
            int thickness = xs[1] - xs[0];
            int length = ys[3] - ys[0];
            int[] positions = computeDashPositions(styleCode, thickness, length);
            float strokeWidth = renderer.getStrokeWidth();
            renderer.setStroke(new BasicStroke(0.1F));
            // With only two positions, two dashes of two fifths of the length each are drawn.
            if (positions.length == 2 && styleCode == 2) {
                int doubleThickness = thickness * 2;
                int dashLength = 2 * length / 5;
                for (int index = 0; index < positions.length; index++) {
                    renderer.fillRect(xs[0], positions[index] + ys[0], thickness, dashLength);
                }
                renderer.setStroke(new BasicStroke(strokeWidth));
                return;
            }
            for (int index = 0; index < positions.length; index++) {
                // Dots of width 2 are filled squares; other widths are antialiased circles.
                if (styleCode == 1) {
                    if (thickness == 2) {
                        renderer.fillRect(xs[0], positions[index] + ys[0], thickness, thickness);
                    } else {
                        Object hint = renderer.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                        renderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        renderer.fillOval(xs[0], positions[index] + ys[0], thickness, thickness);
                        renderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
                    }
                } else {
                    // A dash runs up to one thickness before the next mark; the last dash is twice
                    // the thickness.
                    int dashLength = thickness * 2;
                    if (index + 1 < positions.length) {
                        dashLength = positions[index + 1] - positions[index] - thickness;
                    }
                    renderer.fillRect(xs[0], positions[index] + ys[0], thickness, dashLength);
                }
            }
            renderer.setStroke(new BasicStroke(strokeWidth));
        } else {
            // Corners from the outer top, inner top, inner bottom and outer bottom form a
            // trapezoid that meets the neighbouring sides on the diagonal.
            int[] polygonX = new int[4];
            int[] polygonY = new int[4];
            polygonX[0] = xs[0];
            polygonX[1] = xs[1];
            polygonX[2] = xs[1];
            polygonX[3] = xs[0];
            polygonY[0] = ys[0];
            polygonY[1] = ys[1];
            polygonY[2] = ys[2];
            polygonY[3] = ys[3];
            // A 1-unit side is a single line.
            if (xs[0] + 1 == xs[1]) {
                renderer.drawLine(polygonX[0], polygonY[0], polygonX[0], polygonY[2]);
            } else if (styleCode == 0) {
                renderer.fillPolygon(polygonX, polygonY, 4);
            } else {
                // Double draws lines on the outer and inner edges.
                renderer.drawLine(polygonX[0], polygonY[0], polygonX[0], polygonY[3]);
                renderer.drawLine(polygonX[1], polygonY[1], polygonX[1], polygonY[2]);
            }
        }
    }

    /**
     * Mirror of drawLeftBorder on the right edge.
     */
    protected void drawRightBorder(int[] xs, int[] ys, PageRenderer renderer, RgbColor color, float ref) {
        int styleCode = getBorderStyleCode(element.getStyle().getString("border-right-style", null));
        if (color != null) {
            renderer.setColor(color);
        }
        if (styleCode > 0) {
            // Thickness is the distance between the inner and outer right edges.
            int thickness = xs[3] - xs[2];
            int length = ys[3] - ys[0];
            int[] positions = computeDashPositions(styleCode, thickness, length);
            float strokeWidth = renderer.getStrokeWidth();
            renderer.setStroke(new BasicStroke(0.1F));
            if (positions.length == 2 && styleCode == 2) {
                int doubleThickness = thickness * 2;
                int dashLength = 2 * length / 5;
                for (int index = 0; index < positions.length; index++) {
                    renderer.fillRect(xs[2], positions[index] + ys[0], thickness, dashLength);
                }
                renderer.setStroke(new BasicStroke(strokeWidth));
                return;
            }
            for (int index = 0; index < positions.length; index++) {
                if (styleCode == 1) {
                    if (thickness == 2) {
                        renderer.fillRect(xs[2], positions[index] + ys[0], thickness, thickness);
                    } else {
                        Object hint = renderer.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                        renderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        renderer.fillOval(xs[2], positions[index] + ys[0], thickness, thickness);
                        renderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
                    }
                } else {
                    int dashLength = thickness * 2;
                    if (index + 1 < positions.length) {
                        dashLength = positions[index + 1] - positions[index] - thickness;
                    }
                    renderer.fillRect(xs[2], positions[index] + ys[0], thickness, dashLength);
                }
            }
            renderer.setStroke(new BasicStroke(strokeWidth));
        } else {
            // Trapezoid from the outer right corners to the inner ones.
            int[] polygonX = new int[4];
            int[] polygonY = new int[4];
            polygonX[0] = xs[3];
            polygonX[1] = xs[3];
            polygonX[2] = xs[2];
            polygonX[3] = xs[2];
            polygonY[0] = ys[0];
            polygonY[1] = ys[3];
            polygonY[2] = ys[2];
            polygonY[3] = ys[1];
            if (xs[2] + 1 == xs[3]) {
                renderer.drawLine(polygonX[3], polygonY[0], polygonX[3], polygonY[2]);
            } else if (styleCode == 0) {
                renderer.fillPolygon(polygonX, polygonY, 4);
            } else {
                renderer.drawLine(polygonX[0], polygonY[0], polygonX[1], polygonY[1]);
                renderer.drawLine(polygonX[2], polygonY[2], polygonX[3], polygonY[3]);
            }
        }
    }

    /**
     * Mirror of drawLeftBorder along the top edge; the marks run over the full outer width.
     */
    protected void drawTopBorder(int[] xs, int[] ys, PageRenderer renderer, RgbColor color, float ref) {
        int styleCode = getBorderStyleCode(element.getStyle().getString("border-top-style", null));
        if (color != null) {
            renderer.setColor(color);
        }
        if (styleCode > 0) {
            // Thickness is the top border height.
            int thickness = ys[1] - ys[0];
            int length = xs[3] - xs[0];
            int[] positions = computeDashPositions(styleCode, thickness, length);
            float strokeWidth = renderer.getStrokeWidth();
            renderer.setStroke(new BasicStroke(0.1F));
            if (positions.length == 2 && styleCode == 2) {
                int doubleThickness = thickness * 2;
                int dashLength = 2 * length / 5;
                for (int index = 0; index < positions.length; index++) {
                    renderer.fillRect(positions[index] + xs[0], ys[0], dashLength, thickness);
                }
                renderer.setStroke(new BasicStroke(strokeWidth));
                return;
            }
            for (int index = 0; index < positions.length; index++) {
                if (styleCode == 1) {
                    if (thickness == 2) {
                        renderer.fillRect(positions[index] + xs[0], ys[0], thickness, thickness);
                    } else {
                        Object hint = renderer.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                        renderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                        renderer.fillOval(positions[index] + xs[0], ys[0], thickness, thickness);
                        renderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
                    }
                } else {
                    int dashLength = thickness * 2;
                    if (index + 1 < positions.length) {
                        dashLength = positions[index + 1] - positions[index] - thickness;
                    }
                    renderer.fillRect(positions[index] + xs[0], ys[0], dashLength, thickness);
                }
            }
            renderer.setStroke(new BasicStroke(strokeWidth));
        } else {
            // Trapezoid along the top, wide at the outer edge.
            int[] polygonX = new int[4];
            int[] polygonY = new int[4];
            polygonX[0] = xs[0];
            polygonX[1] = xs[3];
            polygonX[2] = xs[2];
            polygonX[3] = xs[1];
            polygonY[0] = ys[0];
            polygonY[1] = ys[0];
            polygonY[2] = ys[1];
            polygonY[3] = ys[1];
            if (ys[0] + 1 == ys[1]) {
                renderer.drawLine(polygonX[0], polygonY[0], polygonX[2], polygonY[0]);
            } else if (styleCode == 0) {
                renderer.fillPolygon(polygonX, polygonY, 4);
            } else {
                renderer.drawLine(polygonX[0], polygonY[0], polygonX[1], polygonY[1]);
                renderer.drawLine(polygonX[2], polygonY[2], polygonX[3], polygonY[3]);
            }
        }
    }

    /**
     * Mirror of drawTopBorder on the bottom edge, with these differences: marks are placed from
     * the far end backward, ABBR draws every second mark, square dots apply only on raster output,
     * and dash gaps take off twice the thickness.
     */
    protected void drawBottomBorder(int[] xs, int[] ys, PageRenderer renderer, RgbColor color, float ref) {
        int styleCode = getBorderStyleCode(element.getStyle().getString("border-bottom-style", null));
        if (color != null) {
            renderer.setColor(color);
        }
        if (styleCode > 0) {
            // Thickness is the distance between the inner and outer bottom edges.
            int thickness = ys[3] - ys[2];
            int length = xs[3] - xs[0];
            int[] positions = computeDashPositions(styleCode, thickness, length);
            float strokeWidth = renderer.getStrokeWidth();
            renderer.setStroke(new BasicStroke(0.1F));
            if (positions.length == 2 && styleCode == 2) {
                int doubleThickness = thickness * 2;
                int dashLength = 2 * length / 5;
                for (int index = 0; index < positions.length; index++) {
                    renderer.fillRect(positions[index] + xs[0], ys[2], dashLength, thickness);
                }
                renderer.setStroke(new BasicStroke(strokeWidth));
                return;
            }
            // every second mark only for this tag
            boolean alternate = getElement().getTag() == HtmlTagType.ABBR;
            // Iterates backward, so count 0 is the last position and the alternating pattern
            // starts at the far end.
            int index = positions.length - 1;
            int count = 0;
            while (index >= 0) {
                // Without alternation every mark is drawn; with it, only even counts.
                if (!alternate || count % 2 == 0) {
                    if (styleCode == 1) {
                        // Other renderers draw circles even for width 2.
                        if (thickness == 2 && renderer instanceof RasterRenderer) {
                            renderer.fillRect(positions[index] + xs[0], ys[2], thickness, thickness);
                        } else {
                            Object hint = renderer.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                            renderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                            renderer.fillOval(positions[index] + xs[0], ys[2], thickness, thickness);
                            renderer.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);
                        }
                    } else {
                        int dashLength = thickness * 2;
                        if (index + 1 < positions.length) {
                            // Leaves two thicknesses of gap before the next mark.
                            dashLength = positions[index + 1] - positions[index] - thickness * 2;
                        }
                        renderer.fillRect(positions[index] + xs[0], ys[2], dashLength, thickness);
                    }
                }
                index--;
                count++;
            }
            renderer.setStroke(new BasicStroke(strokeWidth));
        } else {
            // Trapezoid along the bottom, wide at the outer edge.
            int[] polygonX = new int[4];
            int[] polygonY = new int[4];
            polygonX[0] = xs[1];
            polygonX[1] = xs[2];
            polygonX[2] = xs[3];
            polygonX[3] = xs[0];
            polygonY[0] = ys[2];
            polygonY[1] = ys[2];
            polygonY[2] = ys[3];
            polygonY[3] = ys[3];
            if (ys[2] + 1 == ys[3]) {
                renderer.drawLine(polygonX[3], polygonY[0], polygonX[1], polygonY[0]);
            } else if (styleCode == 0) {
                renderer.fillPolygon(polygonX, polygonY, 4);
            } else {
                renderer.drawLine(polygonX[0], polygonY[0], polygonX[1], polygonY[1]);
                renderer.drawLine(polygonX[2], polygonY[2], polygonX[3], polygonY[3]);
            }
        }
    }

    /**
     * @return 1 for dotted, 2 for dashed, -1 for double, 0 otherwise
     */
    protected int getBorderStyleCode(String style) {
        if (style != null) {
            if ("dotted".equalsIgnoreCase(style)) {
                return 1;
            }
            if ("dashed".equalsIgnoreCase(style)) {
                return 2;
            }
            if ("double".equalsIgnoreCase(style)) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Moves the drawing position up by two fifths of the font size for super and down by a third
     * for sub. The caller must pop the pushed position when the result is non-zero. Example: font
     * size 12 gives -4.8 or 4.
     */
    protected float applyVerticalShift(RenderContext context) {
        float shift = 0.0F;
        CssDefaults align = element.getStyle().getKeyword("vertical-align");
        if (align == CssDefaults.SUPER) {
            shift = -getFontSize() * 2.0F / 5.0F;
            // A position is pushed only for super or sub; other values push nothing and return 0.
            context.pushPosition(new Dimension2(0.0F, shift));
        }
        if (align == CssDefaults.SUB) {
            shift = getFontSize() / 3.0F;
            context.pushPosition(new Dimension2(0.0F, shift));
        }
        return shift;
    }

    /**
     * Same shift as applyVerticalShift without touching the context, for callers that only
     * measure.
     */
    protected float getVerticalShift(RenderContext context) {
        float shift = 0.0F;
        CssDefaults align = element.getStyle().getKeyword("vertical-align");
        if (align == CssDefaults.SUPER) {
            shift = -getFontSize() * 2.0F / 5.0F;
        }
        if (align == CssDefaults.SUB) {
            shift = getFontSize() / 3.0F;
        }
        return shift;
    }

    /**
     * Computes the start offsets of dots (style 1) or dashes (style 2) along a border side.
     */
    public static int[] computeDashPositions(int style, int thickness, int length) {
        // A zero thickness gives no marks.
        if (thickness == 0) {
            return new int[0];
        }
        int period;
        // Dots repeat every 2.5 thicknesses, integer rounded, doubled for thickness 1; dashes
        // repeat every 6 thicknesses.
        if (style == 1) {
            period = thickness * 5 / 2;
            if (thickness == 1) {
                period *= 2;
            }
        } else {
            period = thickness * 6;
        }
        // Dashes count twice the thickness as their end reserve.
        if (style == 2) {
            thickness *= 2;
        }
        // Example: dashed, thickness 1 and length 50 give period 6, reserve 2 and count 8.
        int count = (length - thickness) / period;
        // Fewer than two periods: dots get three marks if the middle gap exceeds 1.85 thicknesses,
        // else two; dashes get two.
        if (count < 2) {
            if (style == 1) {
                // Example: thickness 3 and length 10 give 4 > 5.55 false, so {0, 7}.
                if (length - thickness * 2 > thickness * 1.85F) {
                    return new int[]{0, (length - thickness) / 2, length - thickness};
                }
                return new int[]{0, length - thickness};
            }
            // The two dash starts are 0 and three fifths of the length; the callers draw dashes of
            // two fifths.
            return new int[]{0, length - 2 * length / 5};
        }
        // Spare length after count whole periods and the end reserve; 50 - 48 - 2 = 0 in the
        // example above, giving positions 0, 6, ..., 42 and a final 48.
        int remainder = length - period * count - thickness;
        int[] positions = new int[count + 1];
        // Each gap grows by step, and the leftover units go one each to gaps after extraStart.
        int step = remainder / count;
        int extra = remainder % count;
        // The random start keeps enough gaps after it for the leftover units.
        int extraStart = (int) (Math.random() * (count - extra));
        int shift = 0;
        // The last slot is always length minus the reserve, whatever the shifts add up to.
        for (int index = 0; index <= count; index++) {
            if (index == count) {
                positions[index] = length - thickness;
                break;
            }
            positions[index] = index * period + shift;
            if (remainder > 0) {
                // Stops the total shift from using more than the spare length.
                if (remainder < step) {
                    step = remainder;
                }
                shift += step;
                remainder -= step;
                // One leftover unit per gap after the chosen index until none remain.
                if (index > extraStart && extra > 0) {
                    shift++;
                    extra--;
                }
            }
        }
        return positions;
    }

    public boolean isRtl() {
        return element != null ? element.isRtl() : false;
    }

    /**
     * Only text whose script is right-to-left is reordered into visual order; other text is
     * returned as given.
     */
    protected String toVisualOrder(String text) {
        if (FontCache.isRtlScript(text)) {
            text = new BidiText(text, true).reorder();
        }
        return text;
    }

    /**
     * Builds one affine transform from the element's transform functions, centred on the box, and
     * applies it. It returns true only after saving renderer state, so restoreTransform must
     * follow exactly when true is returned. Unknown functions and wrong argument counts are
     * ignored.
     */
    protected boolean applyTransform(PageRenderer renderer) {
        CssPropertyValue value = element.getStyle().getPropertyValue("transform");
        CssTransform[] transforms;
        // Non-transform items in a list are dropped; an empty result means no transform.
        if (value instanceof CssValueList) {
            CssValueList list = (CssValueList) value;
            transforms = new CssTransform[list.size()];
            int count = 0;
            for (int index = 0; index < transforms.length; index++) {
                CssPropertyValue item = list.get(index);
                if (item instanceof CssTransform) {
                    transforms[count++] = (CssTransform) item;
                }
            }
            if (count == 0) {
                return false;
            }
            if (count != transforms.length) {
                CssTransform[] trimmed = new CssTransform[count];
                System.arraycopy(transforms, 0, trimmed, 0, count);
                transforms = trimmed;
            }
        } else {
            // A single value must itself be a transform function.
            if (!(value instanceof CssTransform)) {
                return false;
            }
            transforms = new CssTransform[]{(CssTransform) value};
        }
        // Every argument, angles and scale factors included, is resolved as a length against
        // availableWidth with a factor of 1.
        float refWidth = availableWidth;
        float scale = 1.0F;
        AffineTransform transform = new AffineTransform();
        Dimension2 position = renderer.getPosition();
        // transform around the box center
        transform.translate(position.getX() + computedWidth / 2.0F, position.getY() + getOffsetY() / 2);
        boolean applied = false;
        // Functions concatenate in the order written.
        for (CssTransform function : transforms) {
            if ("translate".equals(function.name)) {
                if (function.args.length > 0) {
                    float dx = CssValueResolver.toLength(function.args[0], scale, element.isReplacedBlock())
                            .resolveFloat(refWidth, element);
                    float dy = 0.0F;
                    if (function.args.length > 1) {
                        dy = CssValueResolver.toLength(function.args[1], scale, element.isReplacedBlock()).resolveFloat(refWidth, element);
                    }
                    transform.translate(dx, dy);
                    applied = true;
                }
            } else if ("translatex".equals(function.name)) {
                if (function.args.length == 1) {
                    transform.translate(CssValueResolver.toLength(function.args[0], scale, element.isReplacedBlock())
                            .resolveFloat(refWidth, element), 0.0);
                    applied = true;
                }
            } else if ("translatey".equals(function.name)) {
                if (function.args.length == 1) {
                    transform.translate(0.0,
                            CssValueResolver.toLength(function.args[0], scale, element.isReplacedBlock()).resolveFloat(refWidth, element));
                    applied = true;
                }
            } else if (!"skew".equals(function.name) && !"skewx".equals(function.name)) {
                // skewy shears vertically by the tangent of the angle; skew and skewx fall through
                // to the final branch.
                if ("skewy".equals(function.name)) {
                    if (function.args.length == 1) {
                        transform.shear(0.0,
                                (float) Math.tan((float) Math.toRadians(CssValueResolver.toLength(function.args[0], scale,
                                element.isReplacedBlock()).resolveFloat(refWidth, element))));
                        applied = true;
                    }
                } else if ("scale".equals(function.name)) {
                    if (function.args.length > 0) {
                        float scaleX = CssValueResolver.toLength(function.args[0], scale, element.isReplacedBlock())
                                .resolveFloat(refWidth, element);
                        float scaleY = scaleX;
                        if (function.args.length > 1) {
                            scaleY = CssValueResolver.toLength(function.args[1], scale, element.isReplacedBlock()).resolveFloat(refWidth, element);
                        }
                        transform.scale(scaleX, scaleY);
                        applied = true;
                    }
                } else if ("scalex".equals(function.name)) {
                    if (function.args.length == 1) {
                        transform.scale(CssValueResolver.toLength(function.args[0], scale, element.isReplacedBlock())
                                .resolveFloat(refWidth, element), 1.0);
                        applied = true;
                    }
                } else if ("scaley".equals(function.name)) {
                    if (function.args.length == 1) {
                        transform.scale(1.0,
                                CssValueResolver.toLength(function.args[0], scale, element.isReplacedBlock()).resolveFloat(refWidth, element));
                        applied = true;
                    }
                } else if ("matrix".equals(function.name)) {
                    // Only the six-value matrix form is accepted.
                    if (function.args.length == 6) {
                        float[] matrix = {CssValueResolver.toLength(function.args[0], scale, element.isReplacedBlock())
                                .resolveFloat(refWidth, element),
                                CssValueResolver.toLength(function.args[1], scale, element.isReplacedBlock()).resolveFloat(refWidth, element),
                                CssValueResolver.toLength(function.args[2], scale, element.isReplacedBlock()).resolveFloat(refWidth, element),
                                CssValueResolver.toLength(function.args[3], scale, element.isReplacedBlock()).resolveFloat(refWidth, element),
                                CssValueResolver.toLength(function.args[4], scale, element.isReplacedBlock()).resolveFloat(refWidth, element),
                                CssValueResolver.toLength(function.args[5], scale, element.isReplacedBlock()).resolveFloat(refWidth, element)};
                        transform.concatenate(new AffineTransform(matrix));
                        applied = true;
                    }
                } else if (("rotate".equals(function.name) || "rotatez".equals(function.name)) && function.args.length == 1) {
                    // Rotate and rotatez take one angle in degrees.
                    transform.rotate((float) Math.toRadians(CssValueResolver.toLength(function.args[0], scale,
                            element.isReplacedBlock()).resolveFloat(refWidth, element)));
                    applied = true;
                }
            } else if (function.args.length == 1) {
                // Shears horizontally by the tangent of the angle; a two-argument skew is ignored.
                transform.shear((float) Math.tan((float) Math.toRadians(CssValueResolver.toLength(function.args[0], scale,
                        element.isReplacedBlock()).resolveFloat(refWidth, element))), 0.0);
                applied = true;
            }
        }
        // Moves the origin back from the centre so the transform applies in page coordinates.
        transform.translate(-(position.getX() + computedWidth / 2.0F), -(position.getY() + getOffsetY() / 2));
        // No applied function means no state was saved, so the caller must not restore.
        if (!applied) {
            return applied;
        }
        renderer.saveState();
        renderer.concatTransform(transform);
        return applied;
    }

    /**
     * Rotated boxes turn about the current position and are shifted back by half the width plus
     * half the height. The renderer state is saved, so restoreTransform must follow when this
     * returns true.
     */
    protected boolean applyRotation(PageRenderer renderer) {
        if (isRotated()) {
            AffineTransform transform = new AffineTransform();
            Dimension2 position = renderer.getPosition();
            transform.translate(position.getX(), position.getY());
            // Rotating by -270 degrees gives the same orientation as rotating by 90 degrees.
            transform.rotate((float) Math.toRadians(-270.0));
            transform.translate(-position.getX(), -(position.getY() + computedWidth / 2.0F + getOffsetY() / 2));
            renderer.saveState();
            renderer.concatTransform(transform);
            return true;
        }
        return false;
    }

    /**
     * The content height held in offsetY.
     */
    public int getLayoutHeight() {
        return getOffsetY();
    }

    protected void restoreTransform(PageRenderer renderer) {
        renderer.restoreState();
    }

    StyleUtil getStyle() {
        return element.getStyle();
    }

    protected boolean isFlexItem() {
        return false;
    }

    /**
     * True when the parent reports isFlexItem; this class's isFlexItem returns false.
     */
    protected boolean isInFlexContainer() {
        return getParent() != null && getParent().isFlexItem();
    }

    protected boolean isFlexNoWrapParent() {
        return getParent() != null && getParent().getStyle().getFlexWrap() == StyleUtil.FlexWrap.FlexNoWrap;
    }

    public float getVerticalMargins() {
        return getTopMarginSize() + getBottomMarginSize();
    }

    /**
     * True without a parent, or when the parent's next box is this exact instance.
     */
    public boolean isLastInParent() {
        return parent == null || this == parent.findNextBox();
    }

    RowBox2 getFirstLine() {
        return null;
    }

    RowBox2 getLastLine() {
        return null;
    }

    /**
     * Returns the box's baseline from its top: 0 for HR, the last line for inline-blocks and the
     * first line otherwise. The outer height is used when no line exists or when a flex parent
     * does not align by baseline.
     */
    public float getBaseline(RenderContext context) {
        // A horizontal rule reports its top edge.
        if (element.getTag() == HtmlTagType.HR) {
            return 0.0F;
        }
        // Example: top inset 12, line bottom margin 0 and line baseline 10 give 22. getLastLine
        // returns null in this class, so this falls through.
        if (isInlineBlock()) {
            RowBox2 line = getLastLine();
            if (line != null) {
                return getHeightWithBorders((float) availableHeight) + (int) line.contentBox.getBottomMargin() + (int) line.getBaseline(context);
            }
        }
        // Flex children not aligned by baseline report their full outer height.
        if (isInFlexContainer() && getParent().getStyle().getAlignItems() != StyleUtil.AlignValue.ItemPositionBaseline) {
            return getOffsetWithSpacing();
        }
        RowBox2 line = getFirstLine();
        if (line != null) {
            return getHeightWithBorders((float) availableHeight) + (int) line.contentBox.getBottomMargin() + (int) line.getBaseline(context);
        }
        // Without lines, the baseline is the bottom of the outer box.
        return getOffsetWithSpacing();
    }
}
