/*
 * Builds and lays out the render tree of a table. addChild sorts incoming nodes into one header
 * section, any number of body sections, one footer section, captions and column containers.
 * Minimum and maximum widths come lazily from a layout algorithm picked from table-layout and stay
 * cached until onBeforeLayout or a Special pass clears them. layout stacks the sections vertically
 * with cell spacing and places captions above or below them; layoutLines and findCellAt handle
 * page splitting. finishLayout paints the table. With collapsed borders, it repaints the sections
 * once for each recorded border width, narrowest first.
 */
package com.melvatro.html.doc.render;

import com.melvatro.ForcedTerminationException;
import com.melvatro.css.CssDefaults;
import com.melvatro.html.doc.DocumentState;
import com.melvatro.html.doc.RgbColor;
import com.melvatro.html.doc.StyleUtil;
import com.melvatro.html.doc.elements.BoxElement;
import com.melvatro.html.doc.elements.ElementNode;
import com.melvatro.html.doc.render.to.PageRenderer;
import com.melvatro.html.doc.render.to.RenderContext;
import com.melvatro.html.doc.render.to.RenderResult;
import com.melvatro.html.doc.util.Bounds;
import com.melvatro.html.doc.util.Dimension2;
import com.melvatro.html.doc.util.Length;
import com.melvatro.html.doc.util.SizeRange;
import com.melvatro.html.parser.HtmlTagType;

import java.awt.BasicStroke;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * The Class TableBox.
 */
public class TableBox extends BlockBox implements TableContainer
{
    /**
     * Captions in arrival order; hidden captions are never stored here. Unpinned captions are
     * stacked above the sections and counted in floatHeight, and pinned ones are stacked below
     * them and counted in bottomFloatHeight.
     */
    private ArrayList<CaptionBox> floatBoxes;

    /**
     * At most one header section is kept. When a second header group arrives, addChild returns
     * this existing section and does not register the new one.
     */
    TableSection headerSection;

    /**
     * Created lazily on the first body row or group. addChild treats null here as "no body yet"
     * when it decides whether a loose row opens a new section.
     */
    private ArrayList<TableSection> bodySections;

    /**
     * Only one footer is kept; a later footer group replaces an earlier one.
     */
    private TableSection footSection;

    /**
     * Section that receives loose rows and cells arriving without an explicit group. It is cleared
     * whenever an explicit section is added, so the next loose row opens a new anonymous section.
     */
    private TableSection currentSection;

    /**
     * Column containers holding column spacers; rebuildCellList flattens them into columnEntries.
     */
    private ArrayList<ChildContainer> rows;

    /**
     * Open anonymous container that gathers loose SpacerRenderer columns. It is cleared when an
     * explicit container is added, so later loose columns start a fresh one.
     */
    private ChildContainer currentRow;

    /**
     * Either TableColumnLayout or AutoTableLayout, chosen once in the constructor; it supplies
     * measure, constrain, layout and the minimum width.
     */
    private BaseRenderer layoutAlgorithm;

    /**
     * Set by setWidth, setHeight and setBoxWidth to the box width less margins and
     * getTotalSpacing. A Special pass saves it before resetting and hands it to the layout
     * algorithm.
     */
    public int innerHeight;

    // -32768 marks a width that has not been computed yet
    public int minWidth = -32768;

    /**
     * Preferred width including the total spacing, clamped by CSS min-width and max-width; it uses
     * the same not-yet-computed marker as minWidth.
     */
    public int maxWidth = -32768;

    /**
     * Sum of the heights of unpinned captions; it is added to the content top so the sections
     * start below them.
     */
    private int floatHeight;

    /**
     * Sum of the heights of pinned captions, which are painted below the sections, starting this
     * far above the bottom margin.
     */
    private int bottomFloatHeight;

    boolean hasSpacing;

    /**
     * True when border-collapse is collapse. It makes cell spacing zero, halves the outer borders
     * in spacing sums and is what isFlexContainer returns.
     */
    private boolean borderCollapse;

    /**
     * Extra inner space beside the borders, grown only by expandLeftSpace and expandRightSpace. It
     * counts in measure and, when borders collapse, in the horizontal space and content edges.
     */
    protected int leftSpace;

    protected int rightSpace;

    /**
     * Extra inner space above and below, grown only by expandTopSpace and expandBottomSpace; it
     * counts only when borders collapse.
     */
    protected int topSpace;

    protected int bottomSpace;

    /**
     * One width per column slot plus a trailing entry. The array is sized on the first
     * setColumnWidth call, and layout reads the trailing entry as the total column width.
     */
    int[] columnWidths;

    /**
     * One ColumnSlot per column spacer, rebuilt from rows by rebuildCellList.
     */
    Vector<ColumnSlot> columnEntries;

    /**
     * Cached sum of the ColumnSlot spans; -1 means it must be recounted, and rebuildCellList
     * resets it.
     */
    int cachedCellCount = -1;

    /**
     * Horizontal offset pushed together with getBottomOffset before painting and visibility
     * checks.
     */
    private float originX;

    public boolean sameRowSpan;

    public boolean fitContent;

    /**
     * Cached number of rows across all sections; 0 makes getCellCount recount, and countCells
     * forces that.
     */
    private int cellCount;

    /**
     * Cached first row of the first non-empty body section, or of the footer; nothing in this
     * class clears it once it is set.
     */
    private BlockBox2 firstCell;

    // The available width of the last layout pass
    float lastWidth = -163840.0F;

    /**
     * Instantiates a new TableBox box.
     *
     * @param n
     *         the element
     */
    public TableBox(ElementNode n)
    {
        // Fixed layout needs both table-layout: fixed and a non-auto width. For example,
        // table-layout: fixed with width: auto still gets AutoTableLayout.
        super( n );
        if ( CssDefaults.FIXED == n.getStyle()
                .getKeyword( "table-layout" )
                && !getWidthLength().isAuto() )
            layoutAlgorithm = new TableColumnLayout( this );
        else
            layoutAlgorithm = new AutoTableLayout( this );
        // The collapse mode is read once here; every spacing, padding and border-pass branch below
        // depends on this flag.
        borderCollapse = n.getStyle()
                .getKeyword( "border-collapse" ) == CssDefaults.COLLAPSE;
    }

    @Override
    public void invalidateLayout()
    {
        // Clears only the cached widths and innerHeight; section layouts stay as they are, and
        // resetLayout is the method that clears those.
        onBeforeLayout();
    }

    @Override
    public void resetLayout()
    {
        // getSections yields header, bodies and footer in that order, so each section resets in
        // that order.
        for ( TableSection sec : getSections() )
        {
            sec.resetLayout();
        }
    }

    @Override
    public int getChildCount()
    {
        // The result is the largest child count of any section, not the sum. For example, a header
        // with 1 child and bodies with 5 and 3 give 5.
        int count = 0;
        for ( TableSection sec : getSections() )
        {
            count = Math.max( count, sec.getChildCount() );
        }
        return count;
    }

    /**
     * Resets the inner height and the computed min and max widths.
     */
    @Override
    public void onBeforeLayout()
    {
        innerHeight = 0;
        // Both widths must hold the marker for getMinWidth and computeMeasure to recompute, so
        // both are reset together.
        minWidth = -32768;
        maxWidth = -32768;
    }

    @Override
    public RenderNode addChild(RenderNode r)
    {
        // A null result tells the caller the node was not added: null input and display:none nodes
        // are rejected.
        if ( r == null
                || r.element.getDisplay() == CssDefaults.NONE )
            return null;
        if ( r instanceof CaptionBox )
        {
            // Hidden captions are returned as if accepted but never stored, so they take no layout
            // space and are never painted.
            if ( r.element.getStyle()
                    .getProperty( "visibility" ) == CssDefaults.HIDDEN )
                return r;
            if ( floatBoxes == null )
                floatBoxes = new ArrayList<CaptionBox>();
            floatBoxes.add( (CaptionBox) r );
            r.setParent( this );
        }
        else if ( r instanceof TableSection )
        {
            // A second header group is swallowed: the existing header section is returned in its
            // place, and the new node's rows are not added.
            if ( headerSection != null
                    && r.getElement()
                    .getDisplay() == CssDefaults.TABLE_HEADER_GROUP )
            {
                r = headerSection;
            }
            else
            {
                TableSection ts = (TableSection) r;
                // The base index is the current row count across all sections, so row numbering
                // continues from section to section; countCells forces a fresh count.
                ts.setBaseIndex( countCells() );
                ts.setParent( this );
                if ( ts.getElement()
                        .getDisplay() == CssDefaults.TABLE_HEADER_GROUP )
                {
                    headerSection = ts;
                }
                else if ( ts.getElement()
                        .getDisplay() == CssDefaults.TABLE_FOOTER_GROUP )
                {
                    footSection = ts;
                }
                else
                {
                    if ( bodySections == null )
                        bodySections = new ArrayList<TableSection>();
                    bodySections.add( ts );
                }
                // Clearing the open section makes loose rows that follow an explicit group start a
                // new anonymous section instead of joining an earlier one.
                currentSection = null;
            }
        }
        else if ( r instanceof BlockBox2 )
        {
            // Loose rows open a section only in three cases: no section is open; a body row
            // arrives while no body exists; or a header row arrives while neither exists. For
            // example, header, header, body rows give one header section holding the first two,
            // then a new body section.
            boolean isHeader = ( (BlockBox2) r ).isHeader();
            if ( currentSection == null )
            {
                createSection();
                if ( isHeader )
                    headerSection = currentSection;
                else
                {
                    if ( bodySections == null )
                        bodySections = new ArrayList<TableSection>();
                    bodySections.add( currentSection );
                }
            }
            else if ( bodySections == null && !isHeader )
            {
                bodySections = new ArrayList<TableSection>();
                createSection();
                bodySections.add( currentSection );
            }
            else if ( bodySections == null && headerSection == null && isHeader )
            {
                createSection();
                headerSection = currentSection;
            }
            // The row ends up in whichever section is open now, and that section's addChild result
            // is returned.
            r = currentSection.addChild( r );
        }
        else if ( r instanceof RowBox || r instanceof PageBreakRenderNode )
        {
            // A TH row with no open section reuses the existing header section; otherwise a new
            // section is created. The TH test then decides whether it becomes the header or is
            // appended to the bodies.
            RenderNode box = r;
            if ( currentSection == null )
            {
                if ( box.getElement()
                        .getTag() == HtmlTagType.TH
                        && headerSection != null )
                {
                    currentSection = headerSection;
                }
                else
                {
                    createSection();
                }
                if ( box.getElement()
                        .getTag() == HtmlTagType.TH )
                    headerSection = currentSection;
                else
                {
                    if ( bodySections == null )
                        bodySections = new ArrayList<TableSection>();
                    bodySections.add( currentSection );
                }
            }
            r = currentSection.addChild( r );
        }
        else if ( r instanceof TableBox )
        {
            // A nested table is wrapped into an anonymous body section when no section is open.
            if ( currentSection == null )
            {
                createSection();
                if ( bodySections == null )
                    bodySections = new ArrayList<TableSection>();
                bodySections.add( currentSection );
            }
            r = currentSection.addChild( r );
        }
        else if ( r instanceof BoxContainer || r instanceof TextRenderer )
            return null;
        else if ( r instanceof ChildContainer )
        {
            // An explicit column container closes any open anonymous container, so later loose
            // columns start a new one.
            ChildContainer box = (ChildContainer) r;
            box.setParent( this );
            if ( rows == null )
                rows = new ArrayList<ChildContainer>();
            rows.add( box );
            currentRow = null;
        }
        else if ( r instanceof SpacerRenderer )
        {
            // Loose column spacers are gathered into an anonymous container created on demand.
            SpacerRenderer box = (SpacerRenderer) r;
            if ( rows == null )
                rows = new ArrayList<ChildContainer>();
            if ( currentRow == null )
            {
                currentRow = new ChildContainer();
                rows.add( currentRow );
                currentRow.setParent( this );
            }
            r = currentRow.addChild( (RenderNode) box );
        }
        return r;
    }

    /**
     * Creates the section.
     */
    public void createSection()
    {
        // The new section is not registered here; every caller adds it to headerSection or
        // bodySections right after this call.
        currentSection = new TableSection();
        currentSection.setBaseIndex( countCells() );
        currentSection.setParent( this );
    }

    /**
     * Takes the last row of the footer, else of the last body section, else of the header. It pads
     * that row's spans to the table end and then calls completeRow on it.
     */
    public void balanceSections()
    {
        BlockBox2 rb = null;
        TableSection section = null;
        if ( footSection != null )
        {
            section = footSection;
            rb = section.getLastRow();
        }
        if ( rb == null && bodySections != null )
        {
            section = bodySections.get( bodySections.size() - 1 );
            rb = section.getLastRow();
        }
        if ( rb == null && headerSection != null )
        {
            section = headerSection;
            rb = section.getLastRow();
        }

        // padRowCells returns false only for a real row to which no rows were added. In that case,
        // a row with no cells makes its section create its column slots, and the last row is read
        // again.
        if ( !padRowCells( rb ) && rb != null && section != null )
        {
            if ( rb.cells == null || rb.cells.size() == 0 )
            {
                section.ensureColumnSlots();
                rb = section.getLastRow();
            }
        }

        if ( rb != null )
            rb.completeRow();
    }

    /**
     * Adds the rows that are still spanned by cells of the given row and
     * shortens row spans that end before the last row.
     */
    private boolean padRowCells(BlockBox2 rb)
    {
        // A null row counts as already done, so the caller skips its fallback.
        if ( rb == null )
            return true;
        boolean maxed = false;
        TableSection section = rb.getSection();
        // Slots are addressed relative to the section, while rowCount counts rows across the whole
        // table.
        int index = rb.rowIndex - section.firstRowIndex;
        int rowCount = countCells();
        // For each cell starting in this row (continuation slots are skipped), its end is its row
        // index plus its span, and empty rows are appended until the count reaches it. For
        // example, row 4 with span 3 and 5 rows gives end 7, so rows 5 and 6 are added.
        for ( int i = 0; i < countColumnSlots(); i++ )
        {
            TableSection.CellSlot rs = section.getSlot( index, i );
            RowBox tr = rs.getContent();
            if ( tr != null && !rs.continuation )
            {
                int idx = ( (BlockBox2) tr.getParent() ).rowIndex + tr.getSpan();
                while ( rowCount < idx )
                {
                    BlockBox2 br1 = new BlockBox2( rb.element );
                    br1.setParent( section );
                    br1.setIndex( rowCount );
                    section.rows.add( br1 );
                    maxed = true;
                    rowCount++;
                }
            }
        }
        // Once rows were added, every cell starting in the last row is stretched to reach the new
        // end. For example, with 7 rows, a cell at row 4 with span 1 ends at 5, so its span
        // becomes 1+7-5=3.
        if ( maxed )
            for ( int i = 0; i < countColumnSlots(); i++ )
            {
                TableSection.CellSlot rs = section.getSlot( index, i );
                RowBox tr = rs.getContent();
                if ( tr != null && !rs.continuation )
                {
                    int idx = ( (BlockBox2) tr.getParent() ).rowIndex + tr.getSpan();
                    if ( idx < rowCount )
                        tr.setSpanAttribute( tr.getSpan() + rowCount - idx );
                }
            }

        return maxed;
    }

    /**
     * Removes borders and padding from a CSS width, never going below 0. For example, 100 with
     * borders 2+2 and padding 5+5 gives 86.
     */
    int subtractSpacing(int s)
    {
        return Math.max( 0, s - getMinSpacing() );
    }

    void computeMinMax(float available) throws ForcedTerminationException
    {
        // Columns are rebuilt first, so the algorithm and getTotalSpacing see the current column
        // count.
        rebuildCellList( true );
        SizeRange result = layoutAlgorithm.measure( available );
        minWidth = result.getMin();
        maxWidth = result.getMax();
        // The algorithm measures content only; spacing is added to both bounds before constrain
        // sees them.
        float p = getTotalSpacing();
        maxWidth += p;
        minWidth += p;
        result = layoutAlgorithm.constrain( minWidth, maxWidth );
        minWidth = result.getMin();
        maxWidth = result.getMax();
        // A positive min-width raises both bounds and a defined max-width lowers both, each after
        // subtractSpacing. Percentages resolve against the availableWidth field, not the argument.
        // For example, min 200, max 400, max-width 300 and spacing 10 give min 200, max 290.
        StyleUtil style = element.getStyle();
        if ( style.getMinWidth()
                .isDefined()
                && style.getMinWidth()
                .toPixelsFloat( availableWidth, element ) > 0.0F )
        {
            minWidth = Math.max( minWidth,
                    subtractSpacing( style.getMinWidth()
                            .toPixels( availableWidth, element ) ) );
            maxWidth = Math.max( maxWidth,
                    subtractSpacing( style.getMinWidth()
                            .toPixels( availableWidth, element ) ) );
        }
        if ( style.getMaxWidth()
                .isDefined() )
        {
            minWidth = Math.min( minWidth,
                    subtractSpacing( style.getMaxWidth()
                            .toPixels( availableWidth, element ) ) );
            maxWidth = Math.min( maxWidth,
                    subtractSpacing( style.getMaxWidth()
                            .toPixels( availableWidth, element ) ) );
        }
    }

    @Override
    public int getMinWidth(float available) throws ForcedTerminationException
    {
        // Computed once and reused until onBeforeLayout or a Special pass clears both widths.
        if ( minWidth == -32768 && maxWidth == -32768 )
        {
            computeMinMax( available );
        }
        return minWidth;
    }

    @Override
    public int computeMeasure(float available)
            throws ForcedTerminationException
    {
        if ( minWidth == -32768 && maxWidth == -32768 )
        {
            computeMinMax( available );
        }
        return maxWidth;
    }

    @Override
    public int measure(float available) throws ForcedTerminationException
    {
        // The outer width adds margins and the extra side spaces to the preferred width.
        return computeMeasure( available ) + getMarginLeft( available ) + getMarginRight( available ) + leftSpace + rightSpace;
    }

    @Override
    public RenderResult layout(RenderNode.LayoutPass pass) throws IOException
    {
        RenderContext context = getContext();
        int p = getCellSpacing();
        context.checkTermination();
        availableWidth = (int) context.getWidth();

        // A Special pass saves the current innerHeight, clears widths, section layouts and
        // algorithm state, and hands the saved value to the algorithm, so everything is measured
        // again.
        if ( pass == RenderNode.LayoutPass.Special )
        {
            float h = getInnerHeight();
            minWidth = -32768;
            maxWidth = -32768;
            computedWidth = 0.0F;
            boxWidth = 0;
            innerHeight = 0;
            resetLayout();
            layoutAlgorithm.reset();
            layoutAlgorithm.applyInnerHeight( h );
        }
        else if ( availableWidth == lastWidth && pass != RenderNode.LayoutPass.ApplyComputed
                && pass != RenderNode.LayoutPass.AlignPercentual )
            return RenderResult.OK;

        lastWidth = availableWidth;

        // pushWidthAndLayout may set offsetY; that value is kept in h as a minimum height for the
        // table.
        offsetY = 0;

        pushWidthAndLayout( context );

        // A non-zero minimum height gets top and bottom cell spacing added.
        if ( offsetY > 0 )
            offsetY += 2 * p;
        int h = offsetY;
        rebuildCellList( true );
        // Auto margins are zeroed before the width is computed; updateSectionBounds later sets
        // them from computeBounds.
        if ( getElement().getStyle()
                .getMarginLeft()
                .isAuto() )
            leftMargin = 0;
        if ( getElement().getStyle()
                .getMarginRight()
                .isAuto() )
            rightMargin = 0;
        // TOC elements are sized with 2 pixels less than the available width.
        applyHeightConstraints( availableWidth + ( element.getTag() == HtmlTagType.TOC ? -2 : 0 ) );

        float of = availableWidth;
        float aw = availableHeight;
        // The content origin includes the captions above, so the sections start below them.
        border = new Dimension2( getContentLeft( of ), getContentTop( aw ) + floatHeight );
        layoutAlgorithm.measure( of );
        layoutAlgorithm.layout( pass, context );
        // Sections are stacked from y 0, each placed at the sum of the earlier section heights
        // plus one cell spacing per section. For example, a header 30 high with spacing 2 puts the
        // first body at 32.
        context.pushPosition( border );
        int ht = 0;
        if ( headerSection != null )
        {
            context.checkTermination();
            headerSection.border = new Dimension2( 0.0F, ht );
            context.pushPosition( headerSection.border );
            // A MaxWidth pass is passed on unchanged to the sections; any other pass makes them
            // apply the computed widths.
            headerSection.layout( pass == RenderNode.LayoutPass.MaxWidth ? pass
                    : RenderNode.LayoutPass.ApplyComputed );
            context.popPosition();
            ht += headerSection.getHeight2() + p;
        }
        context.popPosition();
        border = new Dimension2( getContentLeft( of ), getContentTop( aw ) + floatHeight );
        context.pushPosition( border );
        if ( bodySections != null )
        {
            for ( TableSection s : bodySections )
            {
                context.checkTermination();
                s.border = new Dimension2( 0.0F, ht );
                context.pushPosition( s.border );
                s.layout( pass == RenderNode.LayoutPass.MaxWidth ? pass
                        : RenderNode.LayoutPass.ApplyComputed );
                context.popPosition();
                ht += s.getHeight2() + p;
            }
        }
        if ( footSection != null )
        {
            context.checkTermination();
            footSection.border = new Dimension2( 0.0F, ht );
            context.pushPosition( footSection.border );
            footSection.layout( pass == RenderNode.LayoutPass.MaxWidth ? pass
                    : RenderNode.LayoutPass.ApplyComputed );
            context.popPosition();
            ht += footSection.getHeight2() + p;
        }
        // the last entry holds the total width of all columns
        setHeight( columnWidths[columnWidths.length - 1] + getColumnSpacing() * 2 );
        // When the minimum height exceeds the stacked sections plus vertical space, the excess
        // goes to a section. For example, h 200, sections 150 and vertical space 20 give extra 30;
        // sections are restacked and offsetY becomes 150+30-unabsorbed+p.
        if ( h > ht + getVerticalSpace( of ) )
        {
            int extra = h - ht - getVerticalSpace( of );
            int shr = shrinkHeightToFit( extra, context );
            sumSectionHeights();
            setOffsetY( ht + extra - shr + p );
        }
        else
        {
            setOffsetY( ht + p );
        }
        context.popPosition();

        // Captions are laid out clipped at the box width less margins and side spaces. Their
        // heights then set floatHeight and bottomFloatHeight, which the next line's origin depends
        // on.
        if ( floatBoxes != null )
        {
            boolean cl = context.clip;
            context.clip = true;
            context.setWidth( getBoxWidth() - getMarginLeft( of ) - getMarginRight( of ) - leftSpace - rightSpace );
            floatHeight = 0;
            bottomFloatHeight = 0;
            for ( CaptionBox i : floatBoxes )
            {
                context.checkTermination();
                i.layout( pass );
                if ( i.isPinned() )
                {
                    bottomFloatHeight += i.getHeight();
                    continue;
                }
                floatHeight += i.getHeight();
            }
            context.restoreWidth();
            context.clip = cl;
        }

        border = new Dimension2( getContentLeft( of ), getContentTop( aw ) + floatHeight );

        // Without clipping, a table wider than the available width stops here and returns its box
        // width, so the caller can lay it out again wider.
        if ( !context.clip && getBoxWidth() > availableWidth )
            return new RenderResult( getBoxWidth() );

        // Cell borders, completion, baseline and margins follow. setHeight then rebuilds boxWidth
        // and innerHeight from computedWidth, since the margins may have changed.
        finishLayoutPass( context );

        completeLayout( context );

        if ( marginBox != null )
        {
            marginBox.baseline = getBaselineOffset( context );
        }

        updateSectionBounds( of );

        border = new Dimension2( getContentLeft( of ), getContentTop( aw ) + floatHeight );
        setHeight( (int) getComputedWidth() );

        return RenderResult.OK;
    }

    /**
     * Keeps the header's position, restacks the bodies and then the footer below it with cell
     * spacing, and returns the bottom of the last section. For example, header at 0 with height
     * 30, body 100 and spacing 2 puts the body at 32 and returns 134.
     */
    public int sumSectionHeights()
    {
        int h = 0;
        int p = getCellSpacing();
        if ( headerSection != null )
            h = (int) headerSection.border.getY() + headerSection.getHeight2() + p;
        if ( bodySections != null )
        {
            for ( TableSection s : bodySections )
            {
                s.border = new Dimension2( 0.0F, h );
                h = (int) s.border.getY() + s.getHeight2() + p;
            }
        }
        if ( footSection != null )
        {
            footSection.border = new Dimension2( 0.0F, h );
            h = (int) footSection.border.getY() + footSection.getHeight2() + p;
        }
        return h;
    }

    @Override
    public int getStartOffset()
    {
        return 0;
    }

    @Override
    public int findCellAt(RenderContext.SortItem sort) throws IOException
    {
        // The context must be a PageRenderer here, as the result and position clearing come from
        // it.
        PageRenderer context = (PageRenderer) getContext();
        // A missing request, or one aimed at this table itself, ends the search at once.
        if ( sort == null || sort.box == this )
            return context.getResult();
        int p = getCellSpacing();
        if ( floatBoxes != null )
            for ( CaptionBox i : floatBoxes )
            {
                context.checkTermination();
                i.findCellAt( sort );
            }

        // Positions are taken below the top cell spacing; ty is the table's base y on the current
        // page.
        context.pushPosition( border );
        int y = sort.getOffset();
        context.pushPosition( new Dimension2( 0.0F, p ) );
        float ty = context.getBaseY();
        int h = 0;
        if ( headerSection != null )
        {
            context.checkTermination();
            // sh already includes one cell spacing. When the request comes from outside this table
            // and y falls inside the header plus the first row, the table is shifted down so they
            // stay together. For example, ty 100, header 30, row 20 and spacing 2 shift for y in
            // (100,152).
            int sh = getHeaderHeight( false );
            if ( !sort.isAncestorOf( this ) )
            {
                BlockBox2 first = getFirstCellRow();
                int fh = first == null ? 0 : first.getHeight();
                if ( y > ty
                        && y < ty + sh + fh + p )
                {
                    border.shiftY( y - ty + 1.0F );
                    context.popPosition();
                    context.popPosition();
                    context.clearCurrentPosition();
                    return context.getResult();
                }
            }
            headerSection.findCellAt( sort );
            // The body stacking starts right below the header; sh already holds the spacing.
            h = (int) headerSection.border.getY() + sh;
        }
        if ( bodySections != null )
        {
            for ( TableSection s : bodySections )
            {
                context.checkTermination();
                s.border = new Dimension2( 0.0F, h );
                // Bodies are restacked, but only a body whose vertical span contains y is
                // searched; the footer is always searched.
                if ( y >= ty + s.border.getY() && y <= ty + s.border.getY() + s.getHeight2() )
                {
                    s.findCellAt( sort );
                }
                h = (int) s.border.getY() + s.getHeight2() + p;
            }
        }
        if ( footSection != null )
        {
            context.checkTermination();
            footSection.border = new Dimension2( 0.0F, h );
            footSection.findCellAt( sort );
            h = (int) footSection.border.getY() + footSection.getHeight2() + p;
        }
        context.popPosition();
        context.popPosition();

        // A non-empty table gets one more bottom spacing; the table is marked dirty when y lies
        // inside its height.
        if ( h > 0 )
            h += p;
        setOffsetY( h );
        if ( y > ty && y < ty + getHeight() )
            setDirty( true );

        if ( marginBox != null )
        {
            marginBox.baseline = getBaselineOffset( context );
        }

        return context.getResult();
    }

    @Override
    public RenderResult layoutLines(List<RenderContext.SortItem> lines, int offset, int height)
            throws IOException
    {
        RenderResult r = RenderResult.OK;
        PageRenderer context = (PageRenderer) getContext();
        context.checkTermination();

        // When this table would cross the bottom of the current window but fits on one page, a
        // split item moving the whole table is added once, and the result asks for one more pass.
        if ( isPageBreakInside() )
        {
            context.pushPosition( border );
            if ( context.getBaseY() + getHeight() > offset + height && getHeight() < context.getPageHeight() )
            {
                RenderContext.SortItem s = createSplitItem( true, 0 );
                if ( !context.containsItem( s ) )
                {
                    lines.add( s );
                    r = new RenderResult( 1, context );
                }
                context.popPosition();
                return r;
            }
            context.popPosition();
        }

        BlockBox2 fc = getFirstCellRow();
        // The repeated header height is 0 when header copying is turned off, so this check applies
        // only to tables whose header repeats.
        int hh = getHeaderHeight( true );
        if ( hh > 0 && fc != null )
        {
            int needed = hh + fc.getMinHeight() + getCellSpacing();
            context.pushPosition( border );
            // the repeated header and the first row must fit on the page
            if ( context.getBaseY() + needed >= offset + height && needed < context.getPageHeight() )
            {
                lines.add( createSplitItem( true, 0 ) );
                context.popPosition();
                return new RenderResult( 1, context );
            }
            context.popPosition();
        }
        // Captions are handled first; the first non-OK result is returned as it is.
        if ( floatBoxes != null )
        {
            for ( CaptionBox i : floatBoxes )
            {
                context.checkTermination();
                r = i.layoutLines( lines, offset, height );
                if ( r != RenderResult.OK )
                    return r;
            }
        }
        // Each section is checked in order below the top spacing. Both pushed positions are popped
        // before any early return, so the context stack stays balanced.
        context.pushPosition( border );
        context.pushPosition( new Dimension2( 0.0F, getCellSpacing() ) );

        if ( headerSection != null )
        {
            context.checkTermination();
            r = headerSection.layoutLines( lines, offset, height );
            if ( r != RenderResult.OK )
            {
                context.popPosition();
                context.popPosition();
                return r;
            }
        }

        if ( bodySections != null )
        {
            for ( TableSection i : bodySections )
            {
                context.checkTermination();
                r = i.layoutLines( lines, offset, height );
                if ( r != RenderResult.OK )
                {
                    context.popPosition();
                    context.popPosition();
                    return r;
                }
            }
        }
        if ( footSection != null )
        {
            context.checkTermination();
            r = footSection.layoutLines( lines, offset, height );
            if ( r != RenderResult.OK )
            {
                context.popPosition();
                context.popPosition();
                return r;
            }
        }
        context.popPosition();
        context.popPosition();

        return r;
    }

    /**
     * Finish layout pass.
     *
     * @param c
     *         the context
     *
     * @throws IOException
     *         Signals that an I/O exception has occurred.
     */
    public void finishLayoutPass(RenderContext c) throws IOException
    {
        // Borders are laid out relative to the table's content origin, header first, then bodies,
        // then footer.
        c.pushPosition( border );
        if ( headerSection != null )
            headerSection.layoutBorders( c );
        if ( bodySections != null )
        {
            for ( TableSection i : bodySections )
                i.layoutBorders( c );
        }
        if ( footSection != null )
            footSection.layoutBorders( c );
        c.popPosition();
    }

    @Override
    public int getDepth()
    {
        // The depth adds the margin box y, the border offset and one cell spacing to the parent's
        // depth; at the root only the border offset counts.
        if ( getParent() != null )
        {
            int y = ( marginBox != null ) ? (int) marginBox.bounds.getY() : 0;
            int b = ( border != null ) ? (int) border.getY() : 0;
            return y + b + getCellSpacing() + getParent().getDepth();
        }
        return (int) border.getY();
    }

    @Override
    public int getAbsoluteX()
    {
        if ( getParent() != null )
        {
            // Horizontal counterpart of getDepth, with column spacing in place of cell spacing.
            int x = ( marginBox != null ) ? (int) marginBox.bounds.getX() : 0;
            int b = ( border != null ) ? (int) border.getX() : 0;
            return x + b + getColumnSpacing() + getParent().getAbsoluteX();
        }
        return (int) border.getX();
    }

    int shrinkHeightToFit(int h, RenderContext context)
    {
        // Zero or negative heights come back unchanged.
        if ( h <= 0 )
            return h;
        // The whole excess is offered to the first body section, else to the header, else to the
        // footer. The part that section does not take is returned; for example, excess 30 fully
        // absorbed returns 0.
        if ( bodySections != null && bodySections.size() > 0 )
            h = (int) ( h - bodySections.get( 0 )
                    .distributeHeight( h ) );
        else if ( headerSection != null )
            h = (int) ( h - headerSection.distributeHeight( h ) );
        else if ( footSection != null )
            h = (int) ( h - footSection.distributeHeight( h ) );
        return h;
    }

    @Override
    public boolean isFloatingBox()
    {
        // Always true, so with collapsed borders the padding overrides below always return 0.
        return true;
    }

    private void applyHeightConstraints(int w) throws ForcedTerminationException
    {
        float available = w;
        boolean ll = false;
        Length l = element.getWidthAttribute();

        // Only TABLE and TOC elements compute their own width; any other element takes the full w.
        if ( element.getTag() != HtmlTagType.TABLE
                && element.getTag() != HtmlTagType.TOC )
        {
            setWidth( (int) available );
        }
        else
        {
            // A positive width attribute is used as it is. Otherwise the width is the available
            // space less margins and side spaces, limited to the maximum content width but not
            // below the algorithm minimum plus spacing. For example, 600 available, content 400
            // and minimum 150+10 give 400.
            int hh = computeHeightFromLength( l, available );
            if ( hh > 0 )
                setWidth( hh );
            else
            {
                int h = Math.max( 0, w - ( getMarginLeft( available ) + leftSpace + ( getMarginRight( available ) + rightSpace ) ) );
                setWidth( Math.min( h, getMaxContentWidth() ) );

                int hh1 = getMaxContentWidth();
                setWidth( Math.min( h, Math.max( layoutAlgorithm.getMinimumWidth() + getTotalSpacing(), hh1 ) ) );
            }
        }

        // ll records whether any width or height length is relative, which decides the ancestor
        // marking below.
        ll |= getWidthLength().isRelative();
        Length l2 = getHeightConstraint();
        // A positive height constraint caps the preferred size; a positive min-height raises it.
        if ( l2.isSpecified() && !l2.isInherit() )
        {
            int h = computeHeightFromLength( l2, available );
            if ( h > 0 )
                setWidth( Math.min( (int) getPreferredSize(), h ) );
        }

        ll |= l2.isRelative();
        Length l3 = getMinHeightConstraint();
        if ( l3.isSpecified() && !l3.isInherit() )
        {
            int h = computeHeightFromLength( l3, available );
            if ( h > 0 )
                setWidth( Math.max( (int) getPreferredSize(), h ) );
        }

        if ( ll | l3.isRelative() )
        {
            // relative widths force the enclosing cells to be laid out again
            for ( RenderNode r = getParent(); r != null && r.element != null; r = r.getParent() )
            {
                if ( r instanceof RowBox )
                {
                    if ( ( (RowBox) r ).laidOut )
                        break;
                    ( (RowBox) r ).laidOut = true;
                }
            }
        }

        // Margins are recomputed from the final size.
        updateSectionBounds( available );
    }

    private void updateSectionBounds(float available)
    {
        BlockBox parent = getParentContainer();
        if ( getElement().getStyle()
                .getMarginLeft()
                .isAuto() )
        {
            // Auto margins are removed from the box width before computeBounds sets them again.
            boxWidth -= leftMargin;
            leftMargin = 0;
        }
        if ( getElement().getStyle()
                .getMarginRight()
                .isAuto() )
        {
            boxWidth -= rightMargin;
            rightMargin = 0;
        }
        // An available width above 16383 is passed as 0 to computeBounds.
        Bounds r = computeBounds( parent,
                available > 16383.0F ? 0.0F : available,
                getPreferredSize() );
        applyLeftMargin( r.left );
        applyRightMargin( r.right );
    }

    int computeHeightFromLength(Length l, float available)
    {
        // A relative length against an available width above 16383 gives 0, which callers treat as
        // no constraint; any other length is converted to pixels.
        if ( l.isSpecified() && l.isRelative() && available > 16383.0F )
            return 0;
        return l.toPixels( available, element );
    }

    @Override
    public int getBottomOffset()
    {
        // Distance from the table's own baseline to the margin box baseline; 0 when no margin box
        // is attached.
        return marginBox == null ? 0 : marginBox.baseline - getBaselineOffset( null );
    }

    /**
     * Paints the borders of this TableBox
     *
     * @param c
     *         - the current renderer
     */
    @Override
    protected void paintBorders(PageRenderer c)
    {
        if ( !isVisibleNode() )
            return;
        // The computed width is the base for percentage border widths and paddings.
        float boxW = this.computedWidth;
        float bl = getBorderLeft( boxW );
        float bt = getBorderTop( boxW );
        float br = getBorderRight( boxW );
        float bb = getBorderBottom( boxW );
        String l = element.getStyle()
                .getString( "border-left-style", "none" );
        String r = element.getStyle()
                .getString( "border-right-style", "none" );
        String t = element.getStyle()
                .getString( "border-top-style", "none" );
        String b = element.getStyle()
                .getString( "border-bottom-style", "none" );
        // An auto width with a style keyword present becomes 1 pixel; any side styled none then
        // drops to 0.
        if ( element.getBorderWidths().left.isAuto() && element
                .getStyle()
                .getKeyword( "border-left-style" ) != null )
            bl = 1.0F;
        if ( element.getBorderWidths().top.isAuto() && element
                .getStyle()
                .getKeyword( "border-top-style" ) != null )
            bt = 1.0F;
        if ( element.getBorderWidths().right.isAuto() && element
                .getStyle()
                .getKeyword( "border-right-style" ) != null )
            br = 1.0F;
        if ( element.getBorderWidths().bottom.isAuto() && element
                .getStyle()
                .getKeyword( "border-bottom-style" ) != null )
            bb = 1.0F;

        if ( "none".equals( l ) )
            bl = 0.0F;
        if ( "none".equals( t ) )
            bt = 0.0F;
        if ( "none".equals( r ) )
            br = 0.0F;
        if ( "none".equals( b ) )
            bb = 0.0F;

        boolean paintLeft = false;
        boolean paintTop = false;
        boolean paintRight = false;
        boolean paintBottom = false;
        // with collapsed borders the widths are collected in pass 0 and each
        // wider width is painted in its own pass later
        if ( c.borderPass == 0.0F )
        {
            if ( c.borderWidths == null )
            {
                c.borderWidths = new HashSet<Float>();
            }
            c.borderWidths.add( new Float( bt ) );
            c.borderWidths.add( new Float( bb ) );
            c.borderWidths.add( new Float( bl ) );
            c.borderWidths.add( new Float( br ) );
            paintLeft = ( bl == 1.0F );
            paintTop = ( bt == 1.0F );
            paintRight = ( br == 1.0F );
            paintBottom = ( bb == 1.0F );
        }
        else if ( c.borderPass == -1.0F )
        {
            paintLeft = ( bl > 0.0F );
            paintTop = ( bt > 0.0F );
            paintRight = ( br > 0.0F );
            paintBottom = ( bb > 0.0F );
        }
        // A positive pass paints exactly the sides whose width equals it, so each width is drawn
        // in its own pass.
        if ( c.borderPass == bl && bl > 0.0F )
            paintLeft = true;
        if ( c.borderPass == br && br > 0.0F )
            paintRight = true;
        if ( c.borderPass == bt && bt > 0.0F )
            paintTop = true;
        if ( c.borderPass == bb && bb > 0.0F )
            paintBottom = true;
        if ( !paintLeft && !paintRight && !paintTop && !paintBottom )
            return;
        // Index 0 is the outer edge and index 1 the inner edge on the left or top; index 2 is the
        // inner and 3 the outer edge on the right or bottom. With collapsed borders the border
        // straddles the edge: xx 100, no padding, bl 3 gives x0 98 and x1 101, and separate
        // borders give 97 and 100.
        int[] x = new int[4];
        int[] y = new int[4];

        Dimension2 r0 = c.getPosition();
        int xx = (int) r0.getX();
        int yy = (int) r0.getY();
        // Two fixed colors are handed to layoutBoxColor as defaults; each side's fallback is the
        // color resolved for the side before it.
        RgbColor cc1 = new RgbColor( 15526360 );
        RgbColor cc2 = new RgbColor( 11315353 );
        RgbColor outerColor = cc2;
        RgbColor savedColor = c.getColor();
        // Collapsed borders widen the content by one pixel; offsetY serves as the height.
        int W = (int) this.computedWidth + ( isFlexContainer() ? 1 : 0 );
        int h = offsetY;

        x[0] = xx - getPaddingLeft( boxW )
                - (int) ( isFlexContainer() ? ( bl + 1.0F ) / 2.0F : bl );
        x[1] = xx - getPaddingLeft( boxW )
                + (int) ( isFlexContainer() ? bl / 2.0F : 0.0F );
        x[2] = xx + W + getPaddingRight( boxW )
                - (int) ( isFlexContainer() ? ( br + 1.0F ) / 2.0F : 0.0F );
        x[3] = xx + W + getPaddingRight( boxW )
                + (int) ( isFlexContainer() ? br / 2.0F : br );

        y[0] = yy - getPaddingTop( boxW ) - (int) ( isFlexContainer() ? ( bt + 1.0F ) / 2.0F : bt );
        y[1] = yy - getPaddingTop( boxW ) + (int) ( isFlexContainer() ? bt / 2.0F : 0.0F );
        y[2] = yy + h + getPaddingBottom( boxW )
                - (int) ( isFlexContainer() ? ( bb + 1.0F ) / 2.0F : 0.0F );
        y[3] = yy + h + getPaddingBottom( boxW )
                + (int) ( isFlexContainer() ? bb / 2.0F : bb );

        // When the top edge lies above the page origin, both top edges move down one pixel.
        if ( y[0] < 0 )
        {
            y[0]++;
            y[1]++;
        }

        // In paged output nothing is painted when the top edge starts at the page end or the inner
        // bottom edge lies above the page.
        if ( !c.isContinuous() && y[0] >= c.getPageHeight() - 1.0F )
            return;
        if ( !c.isContinuous() && y[2] < 0 )
            return;

        // clip the bottom border at the page end
        if ( c.getPageHeight() > 0.0F && y[2] > c.getPageHeight() )
        {
            y[3] = (int) ( c.getPageHeight() - 1.0F );
            y[2] = y[3];
            paintBottom = false;
        }
        else if ( c.getPageHeight() > 0.0F && y[3] > c.getPageHeight() )
        {
            y[3] = (int) ( c.getPageHeight() - 1.0F );
            y[2] = y[3] - (int) bb;
        }

        int[][] radii = getBorderRadii( W + getPaddingLeft( boxW ) + getPaddingRight( boxW ),
                h + getPaddingTop( boxW ) + getPaddingBottom( boxW ) );
        RgbColor left = layoutBoxColor( cc2, cc1, outerColor, "border-left-style", l );
        RgbColor leftColor = element.getStyle()
                .getColor( "border-left-color", left );

        RgbColor right = layoutBoxColor( cc2, cc1, left, "border-right-style", r );
        RgbColor rightColor = element.getStyle()
                .getColor( "border-right-color", right );

        RgbColor top = layoutBoxColor( cc2, cc1, right, "border-top-style", t );
        RgbColor topColor = element.getStyle()
                .getColor( "border-top-color", top );

        RgbColor bottom = layoutBoxColor( cc2, cc1, top, "border-bottom-style", b );
        RgbColor bottomColor = element.getStyle()
                .getColor( "border-bottom-color", bottom );
        float o = c.getLineWidth();

        // Painting is wrapped in beginArtifact and endArtifact when isTransparentBorder holds.
        boolean tr = isTransparentBorder( (RenderContext) c );
        if ( tr )
            c.beginArtifact( getStructElement( (RenderContext) c ), this.computedWidth, h, getStructInfo(), null );

        if ( paintLeft && paintTop && paintRight && paintBottom
                && leftColor.equals( rightColor ) && leftColor.equals( topColor ) && leftColor.equals( bottomColor )
                && l == r && l == t && l == b && bl == br && bl == bt && bl == bb )
        {
            // all four sides are equal: paint them as one rectangle
            if ( leftColor != null )
                c.setColor( leftColor );
            c.setStroke( new BasicStroke( bl ) );
            c.setLineStyle( "dotted".equals( l ), "dashed".equals( l ) );

            int xx1 = x[0];
            int yy11 = y[0];
            if ( radii != null )
            {
                // A double style draws two 1-pixel rounded outlines, an inner one through the
                // inner edges with radii shifted by minus half widths and an outer one with radii
                // shifted by half widths plus one half.
                if ( !"double".equals( l ) )
                {
                    c.drawRoundRect( xx1, yy11, x[2] - xx1, y[2] - yy11,
                            radii[0], radii[1], false );
                }
                else
                {
                    c.setStroke( new BasicStroke( 1.0F ) );
                    int[][] b1 = insetRadii( radii, -bl / 2.0F, -bt / 2.0F, -br / 2.0F, -bb / 2.0F );
                    c.drawRoundRect( x[1], y[1], x[2] - x[1], y[2] - y[1],
                            b1[0], b1[1], true );
                    int[][] b2 = insetRadii( radii, ( bl + 1.0F ) / 2.0F, ( bt + 1.0F ) / 2.0F, ( br + 1.0F ) / 2.0F,
                            ( bb + 1.0F ) / 2.0F );
                    c.drawRoundRect( x[0], y[0], x[3] - x[0], y[3] - y[0],
                            b2[0], b2[1], true );
                }
            }
            else
            {
                // The height loses one pixel when needsBottomAdjust holds and the bottom width is
                // odd; for example, bb 3 gives 1.
                c.drawRect( xx1, yy11, x[2] - xx1,
                        y[2] - yy11 - ( needsBottomAdjust() && bb % 2.0F != 0.0F ? 1 : 0 ) );
            }
        }
        else
        {
            // Sides differ, so each enabled side is painted on its own; without radii the per-side
            // helpers draw it.
            if ( paintLeft )
            {
                if ( radii == null )
                {
                    c.setStroke( new BasicStroke( 1.0F ) );
                    paintLeftBorder( x, y, c, leftColor, boxW );
                }
                else
                {
                    if ( leftColor != null )
                        c.setColor( leftColor );
                    // n selects the side and the corners to draw
                    int n = 4;
                    // The side code drops 1 without a top border and 10 without a bottom border:
                    // bt 0 gives 410, bb 0 gives 401, and both give 400.
                    if ( bt == 0.0F || bb == 0.0F )
                        n = 411 - ( bt == 0.0F ? 1 : 0 ) - ( bb == 0.0F ? 10 : 0 );
                    if ( !"double".equals( l ) )
                    {
                        c.setStroke( new BasicStroke( bl ) );
                        c.setLineStyle( "dotted".equals( l ), "dashed".equals( l ) );
                        // One stroke of the full side width runs along the ring's midline, passing
                        // the outer corner, half-ring offsets and the outer span less half of each
                        // ring thickness.
                        c.drawBorderSide( x[0], y[0], x[3] - x[0] - ( x[1] - x[0] ) / 2 - ( x[3] - x[2] ) / 2,
                                y[3] - y[0] - ( y[1] - y[0] ) / 2 - ( y[3] - y[2] ) / 2, n, ( x[1] - x[0] ) / 2,
                                ( y[1] - y[0] ) / 2, radii[0], radii[1], (int) bt, (int) bb, "double".equals( l ) );
                    }
                    else
                    {
                        c.setStroke( new BasicStroke( 1.0F ) );
                        int[][] b1 = insetRadii( radii, -bl / 2.0F, -bt / 2.0F, -br / 2.0F, -bb / 2.0F );
                        c.drawBorderSide( x[1], y[1], x[2] - x[1], y[2] - y[1], n, 0, 0, b1[0], b1[1], (int) bt,
                                (int) bb, true );
                        int[][] b2 = insetRadii( radii, ( bl + 1.0F ) / 2.0F, ( bt + 1.0F ) / 2.0F,
                                ( br + 1.0F ) / 2.0F, ( bb + 1.0F ) / 2.0F );
                        c.drawBorderSide( x[0], y[0], x[3] - x[0], y[3] - y[0], n, 0, 0, b2[0], b2[1], (int) bt,
                                (int) bb, true );
                    }
                }
            }

            if ( paintRight )
            {
                if ( radii == null )
                {
                    c.setStroke( new BasicStroke( 1.0F ) );
                    paintRightBorder( x, y, c, rightColor, boxW );
                }
                else
                {
                    if ( rightColor != null )
                        c.setColor( rightColor );
                    int n = 2;
                    // Right side code: 211 less 1 without a bottom border and 10 without a top
                    // border; for example, bb 0 gives 210 and both missing give 200.
                    if ( bt == 0.0F || bb == 0.0F )
                        n = 211 - ( bb == 0.0F ? 1 : 0 ) - ( bt == 0.0F ? 10 : 0 );
                    if ( !"double".equals( r ) )
                    {
                        c.setStroke( new BasicStroke( br ) );
                        c.setLineStyle( "dotted".equals( r ), "dashed".equals( r ) );
                        c.drawBorderSide( x[0], y[0], x[3] - x[0] - ( x[1] - x[0] ) / 2 - ( x[3] - x[2] ) / 2,
                                y[3] - y[0] - ( y[1] - y[0] ) / 2 - ( y[3] - y[2] ) / 2, n, ( x[1] - x[0] ) / 2,
                                ( y[1] - y[0] ) / 2, radii[0], radii[1], (int) bt, (int) bb, "double".equals( r ) );
                    }
                    else
                    {
                        c.setStroke( new BasicStroke( 1.0F ) );
                        int[][] b1 = insetRadii( radii, -bl / 2.0F, -bt / 2.0F, -br / 2.0F, -bb / 2.0F );
                        c.drawBorderSide( x[1], y[1], x[2] - x[1], y[2] - y[1], n, 0, 0, b1[0], b1[1], (int) bt,
                                (int) bb, true );
                        int[][] b2 = insetRadii( radii, ( bl + 1.0F ) / 2.0F, ( bt + 1.0F ) / 2.0F,
                                ( br + 1.0F ) / 2.0F, ( bb + 1.0F ) / 2.0F );
                        c.drawBorderSide( x[0], y[0], x[3] - x[0], y[3] - y[0], n, 0, 0, b2[0], b2[1], (int) bt,
                                (int) bb, true );
                    }
                }
            }

            if ( paintTop )
            {
                if ( radii == null )
                {
                    c.setStroke( new BasicStroke( 1.0F ) );
                    paintTopBorder( x, y, c, topColor, boxW );
                }
                else
                {
                    if ( topColor != null )
                        c.setColor( topColor );
                    // The top side uses code 1 with the same midline geometry as the other sides.
                    if ( !"double".equals( t ) )
                    {
                        c.setStroke( new BasicStroke( bt ) );
                        c.setLineStyle( "dotted".equals( t ), "dashed".equals( t ) );
                        c.drawBorderSide( x[0], y[0], x[3] - x[0] - ( x[1] - x[0] ) / 2 - ( x[3] - x[2] ) / 2,
                                y[3] - y[0] - ( y[1] - y[0] ) / 2 - ( y[3] - y[2] ) / 2, 1, ( x[1] - x[0] ) / 2,
                                ( y[1] - y[0] ) / 2, radii[0], radii[1], (int) bt, (int) bb, true );
                    }
                    else
                    {
                        c.setStroke( new BasicStroke( 1.0F ) );
                        int[][] b1 = insetRadii( radii, -bl / 2.0F, -bt / 2.0F, -br / 2.0F, -bb / 2.0F );
                        c.drawBorderSide( x[1], y[1], x[2] - x[1], y[2] - y[1], 1, 0, 0, b1[0], b1[1], (int) bt,
                                (int) bb, true );
                        int[][] b2 = insetRadii( radii, ( bl + 1.0F ) / 2.0F, ( bt + 1.0F ) / 2.0F,
                                ( br + 1.0F ) / 2.0F, ( bb + 1.0F ) / 2.0F );
                        c.drawBorderSide( x[0], y[0], x[3] - x[0], y[3] - y[0], 1, 0, 0, b2[0], b2[1], (int) bt,
                                (int) bb, false );
                    }
                }
            }

            if ( paintBottom )
            {
                if ( radii == null )
                {
                    c.setStroke( new BasicStroke( 1.0F ) );
                    paintBottomBorder( x, y, c, bottomColor, boxW );
                }
                else
                {
                    if ( bottomColor != null )
                        c.setColor( bottomColor );
                    // The bottom side uses code 3 with the same midline geometry.
                    if ( !"double".equals( b ) )
                    {
                        c.setStroke( new BasicStroke( bb ) );
                        c.setLineStyle( "dotted".equals( b ), "dashed".equals( b ) );
                        c.drawBorderSide( x[0], y[0], x[3] - x[0] - ( x[1] - x[0] ) / 2 - ( x[3] - x[2] ) / 2,
                                y[3] - y[0] - ( y[1] - y[0] ) / 2 - ( y[3] - y[2] ) / 2, 3, ( x[1] - x[0] ) / 2,
                                ( y[1] - y[0] ) / 2, radii[0], radii[1], (int) bt, (int) bb, "double".equals( b ) );
                    }
                    else
                    {
                        c.setStroke( new BasicStroke( 1.0F ) );
                        int[][] b1 = insetRadii( radii, -bl / 2.0F, -bt / 2.0F, -br / 2.0F, -bb / 2.0F );
                        c.drawBorderSide( x[1], y[1], x[2] - x[1], y[2] - y[1], 3, 0, 0, b1[0], b1[1], (int) bt,
                                (int) bb, true );
                        int[][] b2 = insetRadii( radii, ( bl + 1.0F ) / 2.0F, ( bt + 1.0F ) / 2.0F,
                                ( br + 1.0F ) / 2.0F, ( bb + 1.0F ) / 2.0F );
                        c.drawBorderSide( x[0], y[0], x[3] - x[0], y[3] - y[0], 3, 0, 0, b2[0], b2[1], (int) bt,
                                (int) bb, true );
                    }
                }
            }
        }

        // The stroke, line style and color that existed before painting are restored for the next
        // painter.
        c.setStroke( new BasicStroke( o ) );
        c.setLineStyle( false, false );
        c.setColor( savedColor );
        if ( tr )
            c.endArtifact();
    }

    @Override
    public boolean isForcedBreak() throws IOException
    {
        PageRenderer c = (PageRenderer) getContext();
        c.checkTermination();
        boolean br = true;
        // Returns true for an empty box, for hidden visibility, and in paged output for a table
        // entirely above the page or starting past its end.
        if ( computedWidth < 1.0F && offsetY < 1 )
            return true;
        if ( "hidden".equals( element.getStyle()
                .getString( "visibility", "visible" ) ) )
            return true;
        // The same offsets as finishLayout are pushed, so positions match the ones used when
        // painting.
        c.pushPosition( new Dimension2( originX, getBottomOffset() ) );

        if ( !c.isContinuous() && c.getTop() + getHeight() < 0.0F )
        {
            c.popPosition();
            return true;
        }
        if ( !c.isContinuous() && c.getTop() + 1.0F > c.getPageHeight() )
        {
            c.popPosition();
            return true;
        }
        // A visible node, a background color with alpha above 0 or a background image returns
        // false at once. The background clip, when started, is ended first.
        if ( isVisibleNode() )
        {
            c.popPosition();
            return false;
        }
        c.pushPosition( border );
        // paintBackgroundFlag tells whether a background clip was started; every path after this
        // point must end it.
        boolean ll = paintBackgroundFlag( c );

        RgbColor backg = element.getStyle()
                .getColorValue( "background-color", (RgbColor) null );
        if ( backg != null && backg.alpha > 0 )
        {
            c.popPosition();
            if ( ll )
                endBackgroundClip( c );
            c.popPosition();
            return false;
        }
        if ( element.getStyle()
                .getProperty( "background-image" ) != null )
        {
            c.popPosition();
            if ( ll )
                endBackgroundClip( c );
            c.popPosition();
            return false;
        }
        // Unpinned captions are checked from the top margin at the left margin plus side space.
        // The border position is popped for them and pushed again afterwards.
        if ( floatBoxes != null )
        {
            c.popPosition();
            float y = getMarginTop( availableHeight );
            for ( CaptionBox i : floatBoxes )
            {
                if ( i.isPinned() )
                    continue;
                c.pushPosition( new Dimension2( getMarginLeft( availableWidth ) + leftSpace, y ) );
                if ( !i.isForcedBreak() )
                {
                    c.popPosition();
                    br = false;
                    break;
                }
                c.popPosition();
                y += (float) i.getHeight();
            }
            c.pushPosition( border );
        }

        // Sections are checked below the column and cell spacing; the first one that reports false
        // makes the result false.
        float x = getColumnSpacing();
        float y = getCellSpacing();
        c.pushPosition( new Dimension2( x, y ) );
        if ( br && headerSection != null && !headerSection.isForcedBreak() )
            br = false;
        if ( br && bodySections != null )
        {
            for ( TableSection i : bodySections )
            {
                if ( !i.isForcedBreak() )
                {
                    br = false;
                    break;
                }
            }
        }
        if ( br && footSection != null && !footSection.isForcedBreak() )
            br = false;

        c.popPosition();
        c.popPosition();
        // Pinned captions are checked stacked upward from the height less bottomFloatHeight and
        // the bottom margin.
        if ( floatBoxes != null )
        {
            int y1 = getHeight() - bottomFloatHeight - getMarginBottom( availableHeight );
            for ( CaptionBox i : floatBoxes )
            {
                if ( i.isPinned() )
                {
                    c.pushPosition( new Dimension2( getMarginLeft( availableWidth ) + leftSpace, y1 ) );
                    if ( !i.isForcedBreak() )
                    {
                        c.popPosition();
                        br = false;
                        break;
                    }
                    c.popPosition();
                    y1 += i.getHeight();
                }
            }
        }

        if ( ll )
            endBackgroundClip( c );
        c.popPosition();
        return br;
    }

    @Override
    public RenderResult finishLayout() throws IOException
    {
        PageRenderer c = (PageRenderer) getContext();
        RenderResult br = RenderResult.OK;
        // Hidden tables and, in paged output, tables outside the page paint nothing and return OK.
        if ( "hidden".equals( element.getStyle()
                .getString( "visibility", "visible" ) ) )
            return br;
        if ( c.getTop() + getHeight() < 0.0F )
            return br;
        if ( !c.isContinuous() && c.getTop() + 1.0F > c.getPageHeight() )
            return br;

        c.pushPosition( new Dimension2( originX, getBottomOffset() ) );

        c.pushPosition( border );
        boolean ll = paintBackgroundFlag( c );

        float opacity = element.getStyle()
                .getFloat( "opacity", 1.0F );
        if ( opacity < 1.0F )
            c.setOpacity( opacity );
        paintBackground( c );

        // The renderer's border pass state is saved. Collapsed tables start a fresh width set with
        // pass 0 so cells record their widths; separate tables use pass -1 to paint every side.
        HashSet<Float> cl = c.borderWidths;
        float co = c.borderPass;
        if ( isFlexContainer() )
        {
            c.borderWidths = new HashSet<Float>();
            c.borderPass = 0.0F;
        }
        else
            c.borderPass = -1.0F;

        // The table's own borders are painted here only for separate borders; collapsed tables
        // rely on the section passes.
        if ( !isFlexContainer() )
            paintBorders( c );

        if ( isTransparentBorder( (RenderContext) c ) )
        {
            if ( element.getTag() == HtmlTagType.TOC )
            {
                c.beginTocTag( false, -1, -1,
                        getStructElement( (RenderContext) c ),
                        getBoxWidth(), getHeight(),
                        getStructInfo(), "TOC" );
            }
            else
            {
                c.beginTag( null, false, getBoxWidth(), getHeight(),
                        0, 0, 0, 0,
                        getStructElement( (RenderContext) c ),
                        getStructInfo(), null );
            }
        }

        // Unpinned captions are painted above the table; the first non-OK result is kept and stops
        // the loop.
        if ( floatBoxes != null )
        {
            c.popPosition();
            float y = getMarginTop( availableHeight );
            for ( CaptionBox i : floatBoxes )
            {
                if ( i.isPinned() )
                    continue;
                c.pushPosition( new Dimension2( getMarginLeft( availableWidth ) + leftSpace, y ) );
                RenderResult r = i.finishLayout();
                if ( r != RenderResult.OK && br == RenderResult.OK )
                {
                    br = r;
                    c.popPosition();
                    break;
                }
                c.popPosition();
                y += (float) i.getHeight();
            }
            c.pushPosition( border );
        }

        float x = getColumnSpacing();
        float y = getCellSpacing();

        Dimension2 r0 = new Dimension2( x, y );
        c.pushPosition( r0 );

        // A header taller than four fifths of the page is not repeated; for example, with an 800
        // page a header above 640 counts as 0.
        int h = getHeaderHeight( true );
        if ( h > c.getPageHeight() * 4.0F / 5.0F )
            h = 0;

        // position of the repeated header on a continuation page
        float splitY = -1.0F;
        // Only a table starting above this page repeats its header. The first body row whose top
        // is at least the header height plus spacing down the page sets splitY; for example, row
        // top 120 and header 40 give splitY 80.
        if ( h > getCellSpacing() )
        {
            float y0 = c.getPosition().getY();
            if ( y0 < 0.0F )
            {
                int yy = 0;
                int hh = 0;

                if ( bodySections != null )
                    for ( TableSection s : bodySections )
                    {
                        c.pushPosition( s.border );
                        int i = 0;
                        while ( i < s.getRowCount() )
                        {
                            BlockBox2 b = s.rows.get( i );

                            c.pushPosition( b.border );
                            float ly0 = c.getPosition().getY();
                            c.popPosition();
                            if ( !( ly0 >= h + getCellSpacing() ) )
                            {
                                yy = b.getHeight2();
                                hh = b.spanOffset;
                                i++;
                                continue;
                            }
                            // A row continuing a span from the page before is measured from the
                            // previous row's height and span offset instead.
                            if ( b.spanOffset < 0 )
                                splitY = ly0 - h;
                            else
                                splitY = ly0 - yy + hh - h + 1.0F;
                            // A row where isPageBreakInside is false sets splitY to -2. The header
                            // is then painted in place, and an empty section of the header's type
                            // is emitted below.
                            if ( !b.isPageBreakInside() )
                                splitY = -2.0F;
                            break;
                        }
                        c.popPosition();
                        if ( splitY >= 0.0F )
                            break;
                    }
                if ( footSection != null && splitY < 0.0F )
                {
                    c.pushPosition( footSection.border );
                    for ( int i = 0; i < footSection.getRowCount(); i++ )
                    {
                        BlockBox2 b = footSection.rows.get( i );
                        c.pushPosition( b.border );
                        c.popPosition();
                        b.getHeight2();
                        int spanOffset = b.spanOffset;
                    }
                    c.popPosition();
                }
                if ( splitY >= 0.0F )
                {
                    // The header is painted with its top at splitY on the current page.
                    c.pushPosition( new Dimension2( 0.0F, splitY - y0 ) );
                    headerSection.finishLayout();
                    c.popPosition();
                }
            }
        }
        // The header is painted in its normal place unless it was repeated above.
        if ( br == RenderResult.OK && headerSection != null && splitY < 0.0F )
        {
            RenderResult cc = headerSection.finishLayout();
            if ( cc != RenderResult.OK )
                br = cc;
        }

        if ( splitY < -1.0F )
        {
            c.beginSection( getSectionType( headerSection ),
                    getStructElement( (RenderContext) c ), getBoxWidth(), 1.0F, getStructInfo(), null );
            c.endSection();
        }
        // e stays true when no body section was painted without a break; a dummy TBody section is
        // then emitted instead.
        boolean e = true;
        if ( br == RenderResult.OK && bodySections != null )
            for ( TableSection i : bodySections )
            {
                RenderResult b = i.finishLayout();
                // The first non-OK result of a body section is kept and stops the loop.
                if ( b != RenderResult.OK && br != RenderResult.CONTINUE )
                {
                    if ( br == RenderResult.OK )
                        br = b;
                    break;
                }
                e = false;
            }
        if ( e )
        {
            c.beginSection( RenderContext.StructTag.TBody, "Dummy body",
                    getBoxWidth(), 1.0F, getStructInfo(), null );
            c.endSection();
        }
        if ( br == RenderResult.OK && footSection != null )
        {
            RenderResult b = footSection.finishLayout();
            if ( b != RenderResult.OK && br == RenderResult.OK )
            {
                br = b;
            }
        }
        if ( isTransparentBorder( (RenderContext) c ) )
        {
            if ( element.getTag() == HtmlTagType.TOC )
            {
                c.endTocTag();
            }
            else
            {
                c.endTag();
            }
        }
        c.popPosition();

        // With collapsed borders, every recorded width above 1 gets its own repaint of all
        // sections in ascending order, so wider borders are painted after narrower ones. A
        // repeated header is painted again at the page top.
        if ( isFlexContainer() && c.borderWidths.size() > 0 )
        {
            List<Float> a = new ArrayList<Float>( c.borderWidths );
            Collections.sort( a );

            for ( Float i : a )
                if ( i > 1.0F )
                {
                    c.borderPass = i;
                    c.pushPosition( r0 );
                    if ( headerSection != null )
                        headerSection.finishLayout();
                    if ( bodySections != null )
                        for ( TableSection b : bodySections )
                        {
                            b.finishLayout();
                        }
                    if ( footSection != null )
                        footSection.finishLayout();

                    if ( splitY >= 0.0F && h > 0 )
                    {
                        float y1 = c.getPosition().getY();
                        if ( y1 < 0.0F )
                        {
                            c.pushPosition( new Dimension2( 0.0F, -( y1 + 1.0F ) ) );
                            headerSection.finishLayout();
                            c.popPosition();
                        }
                    }
                    c.popPosition();
                }
        }

        // The renderer's saved border state is restored, so an outer table's passes continue
        // unchanged.
        c.borderWidths = cl;
        c.borderPass = co;
        c.popPosition();
        // Pinned captions are painted below the sections, stacked downward.
        if ( floatBoxes != null )
        {
            int y1 = getHeight() - bottomFloatHeight - getMarginBottom( availableHeight );
            for ( CaptionBox i : floatBoxes )
            {
                if ( i.isPinned() )
                {
                    c.pushPosition( new Dimension2( getMarginLeft( availableWidth ) + leftSpace, y1 ) );
                    i.finishLayout();
                    c.popPosition();
                    y1 += i.getHeight();
                }
            }
        }

        if ( opacity < 1.0F )
            c.restoreOpacity();

        if ( ll )
            endBackgroundClip( c );
        c.popPosition();

        return br;
    }

    /**
     * Rebuild cell list.
     *
     * @param b
     *         whether trailing columns that were not added by addColumn are dropped
     */
    public void rebuildCellList(boolean b)
    {
        // Without column containers columnEntries stays as it is, which may be null.
        if ( rows == null )
            return;
        if ( columnEntries == null )
        {
            columnEntries = new Vector<ColumnSlot>();
        }
        else
            columnEntries.clear();
        // The span cache must be cleared, since countColumnSlots would otherwise return the old
        // sum.
        cachedCellCount = -1;

        for ( ChildContainer row : rows )
        {
            // An empty container gets one spacer built from its span and width, so every container
            // contributes at least one entry.
            if ( row.getColumnCount() == 0 )
            {
                row.addChild( (RenderNode) new SpacerRenderer( row.span, row.getWidthLength() ) );
            }
            for ( SpacerRenderer c : row.columns )
            {
                columnEntries.add( new ColumnSlot( c ) );
            }
        }
        // For example, entries generated, generated, source, source lose the last two, and source,
        // generated, source lose only the last.
        if ( b )
            for ( int i = columnEntries.size() - 1; i >= 0 && !columnEntries.get( i ).column.generated; i-- )
            {
                columnEntries.remove( i );
            }
    }

    /**
     * Gets the cell list.
     *
     * @return the cell list
     */
    public Vector<ColumnSlot> getCellList()
    {
        return columnEntries;
    }

    public int countRowCells()
    {
        if ( rows == null )
            return 0;
        int n = 0;
        for ( ChildContainer row : rows )
        {
            // The count adds spacers per container, not their spans.
            n += row.getColumnCount();
        }
        return n;
    }

    public int countColumnSlots()
    {
        if ( columnEntries == null )
            return 0;
        // The spans of all ColumnSlots are summed once and cached; for example, sizes 1, 2 and 1
        // give 4. Before the first rebuildCellList the count is 0.
        if ( cachedCellCount < 0 )
        {
            int n = 0;
            for ( ColumnSlot column : columnEntries )
            {
                n += column.size;
            }
            cachedCellCount = n;
        }
        return cachedCellCount;
    }

    @Override
    public int getItemCount()
    {
        if ( rows == null )
            return 0;
        // The count is the number of column containers, not of columns.
        return rows.size();
    }

    /**
     * Gets the column.
     *
     * @param ord
     *         the ord
     *
     * @return the column
     */
    public SpacerRenderer getColumnAt(int ord)
    {
        if ( rows == null )
            return null;
        // Spacers are walked in order, with pos advanced by each span. For example, spans 2 and 1
        // map ord 0 and 1 to the first spacer, 2 to the second, and 3 to null.
        int pos = 0;
        for ( ChildContainer row : rows )
        {
            if ( row.getColumnCount() == 0 )
                continue;
            for ( SpacerRenderer c : row.columns )
            {
                if ( ord >= pos && ord < pos + c.getColumnSpan() )
                {
                    return c;
                }
                pos += c.getColumnSpan();
            }
        }
        return null;
    }

    public int getColumnWidthAt(int ord)
    {
        // The column span of the column covering ord is returned, or 0 when no column covers it.
        SpacerRenderer c = getColumnAt( ord );
        if ( c == null )
            return 0;
        return c.getColumnSpan();
    }

    public void addColumn(int span)
    {
        if ( rows == null )
        {
            rows = new ArrayList<ChildContainer>();
        }
        ChildContainer r;
        if ( rows.size() == 0 )
        {
            r = new ChildContainer();
            r.setParent( this );
            rows.add( r );
        }
        else
        {
            // Generated columns join the last container only if it is anonymous, meaning it has no
            // element; otherwise a new anonymous container is opened.
            r = rows.get( rows.size() - 1 );
            if ( r.getElement() != null )
            {
                r = new ChildContainer();
                r.setParent( this );
                rows.add( r );
            }
        }
        SpacerRenderer s = new SpacerRenderer( span );
        s.setParent( r );
        // The generated flag keeps this column when rebuildCellList drops trailing columns.
        s.generated = true;
        r.addChild( (RenderNode) s );
    }

    public int indexOfCell(BlockBox2 rb)
    {
        int n = 0;
        // The header takes a single index, matched only by its first row; every body row takes its
        // own index, and only the footer's first row is matched. For example, a 2-row header and
        // body rows A and B give A index 1. Anything else gives -1.
        if ( headerSection != null && headerSection.getRowCount() > 0 )
        {
            if ( headerSection.rows.get( 0 ) == rb )
                return n;
            n++;
        }
        if ( bodySections != null )
        {
            for ( TableSection section : bodySections )
            {
                for ( int i = 0; i < section.getRowCount(); i++ )
                {
                    if ( section.rows.get( i ) == rb )
                        return n;
                    n++;
                }
            }
        }
        if ( footSection != null && footSection.getRowCount() > 0 && footSection.rows.get( 0 ) == rb )
            return n;
        return -1;
    }

    @Override
    public void collectAnchors(Map<String, RenderNode> v)
    {
        // Anchors are gathered from captions, header, bodies and then a footer that has rows.
        if ( floatBoxes != null )
        {
            for ( CaptionBox floatBox : floatBoxes )
            {
                registerAnchors( v, floatBox );
                floatBox.collectAnchors( v );
            }
        }
        if ( headerSection != null )
        {
            registerAnchors( v, headerSection );
            headerSection.collectAnchors( v );
        }
        if ( bodySections != null )
        {
            for ( TableSection section : bodySections )
            {
                registerAnchors( v, section );
                section.collectAnchors( v );
            }
        }
        if ( footSection != null && footSection.getRowCount() > 0 )
        {
            registerAnchors( v, footSection );
            footSection.collectAnchors( v );
        }
    }

    /**
     * Gets the section before the given one
     *
     * @param r
     *         the section
     *
     * @return the previous section
     */
    public TableSection getPreviousSection(TableSection r)
    {
        // The header precedes the first body, and the footer's predecessor is the last body or the
        // header. The header itself and unknown sections give null.
        if ( r == null )
            return null;
        TableSection rb = null;
        if ( headerSection != null )
            rb = headerSection;
        if ( bodySections != null )
        {
            for ( TableSection section : bodySections )
            {
                if ( section == r )
                    return rb;
                rb = section;
            }
        }
        if ( footSection != null && footSection == r )
            return rb;
        return null;
    }

    public BlockBox2 getCellAt(int idx)
    {
        // The index runs flat over header, body and footer rows. For example, a 2-row header and a
        // 3-row body map idx 3 to the body's second row; out of range gives null.
        if ( idx < 0 )
            return null;
        if ( headerSection != null )
        {
            if ( idx < headerSection.getRowCount() )
                return headerSection.rows.get( idx );
            idx -= headerSection.getRowCount();
        }
        if ( bodySections != null )
        {
            for ( TableSection section : bodySections )
            {
                if ( idx < section.getRowCount() )
                    return section.rows.get( idx );
                idx -= section.getRowCount();
            }
        }
        if ( footSection != null )
        {
            if ( idx < footSection.getRowCount() )
                return footSection.rows.get( idx );
            int rest = idx - footSection.getRowCount();
        }
        return null;
    }

    public BlockBox2 getFirstCellRow()
    {
        // The header is not considered: the first non-empty body wins, else the footer. The row
        // found is cached and returned on every later call.
        if ( firstCell == null )
        {
            if ( bodySections != null && bodySections.size() > 0 )
            {
                for ( TableSection bb : bodySections )
                {
                    if ( bb.getRowCount() > 0 )
                    {
                        firstCell = bb.rows.get( 0 );
                        return firstCell;
                    }
                }
            }
            if ( footSection != null && footSection.getRowCount() > 0 )
            {
                firstCell = footSection.rows.get( 0 );
                return firstCell;
            }
        }
        return firstCell;
    }

    /**
     * Gets the first TableSection that has rows
     *
     * @return the first TableSection
     */
    public TableSection getFirstSection()
    {
        // Unlike getFirstCellRow, this includes the header and is not cached.
        if ( headerSection != null && headerSection.getRowCount() > 0 )
            return headerSection;
        if ( bodySections != null )
        {
            for ( TableSection rb : bodySections )
            {
                if ( rb.getRowCount() > 0 )
                    return rb;
            }
        }
        if ( footSection != null && footSection.getRowCount() > 0 )
            return footSection;
        return null;
    }

    public int getMinSpacing()
    {
        // Left and right borders and paddings, resolved against a zero base.
        return getBorderLeft( 0.0F ) + getBorderRight( 0.0F ) + getPaddingLeft( 0.0F ) + getPaddingRight( 0.0F );
    }

    public int getTotalSpacing()
    {
        // With separate borders this is borders, paddings and one spacing per gap including both
        // ends; for example, borders 1+1 and spacing 2 with 3 columns give 10. With collapsed
        // borders only half borders count, rounded up: 3 and 2 give 2+1.
        if ( !borderCollapse )
            return getBorderLeft( 0.0F ) + getBorderRight( 0.0F ) + getColumnSpacing() * ( countColumnSlots() + 1 )
                    + getPaddingLeft( 0.0F ) + getPaddingRight( 0.0F );
        return ( getBorderLeft( 0.0F ) + 1 ) / 2 + ( getBorderRight( 0.0F ) + 1 ) / 2;
    }

    /**
     * Gets the horizontal spacing between cells
     *
     * @return the value
     */
    public int getColumnSpacing()
    {
        if ( borderCollapse )
            return 0;
        return getHorizontalSpacing( 0.0F );
    }

    /**
     * Gets the vertical spacing between cells
     *
     * @return the value
     */
    public int getCellSpacing()
    {
        if ( borderCollapse )
            return 0;
        return getVerticalSpacing( 0.0F );
    }

    public void setColumnWidth(int i, float v)
    {
        // The array is sized once to the span sum plus one trailing slot; later column changes do
        // not resize it.
        if ( columnWidths == null )
        {
            int n = 0;
            if ( columnEntries != null )
            {
                for ( ColumnSlot column : columnEntries )
                {
                    n += column.size;
                }
            }
            columnWidths = new int[n + 1];
        }
        // Widths are rounded half up; for example, 12.5 becomes 13.
        columnWidths[i] = (int) ( v + 0.5 );
    }

    /**
     * Gets all column widths
     *
     * @return the column widths
     */
    public int[] getColumnWidths()
    {
        return columnWidths;
    }

    /**
     * Gets the width constraint.
     *
     * @return the width constraint
     */
    public Length getWidthConstraint()
    {
        return getWidthLength();
    }

    public DocumentState getDocumentState()
    {
        return element.getDocument();
    }

    /**
     * Gets the sections.
     *
     * @return the sections
     */
    public ArrayList<TableSection> getSections()
    {
        // A new list is built on each call, in header, bodies, footer order.
        ArrayList<TableSection> result = new ArrayList<TableSection>();
        if ( headerSection != null )
            result.add( headerSection );
        if ( bodySections != null )
            result.addAll( bodySections );
        if ( footSection != null )
            result.add( footSection );
        return result;
    }

    /**
     * Gets the rows of all sections.
     *
     * @return the rows
     */
    public ArrayList<BlockBox2> getAllCells()
    {
        // Rows are flattened into a new list in header, body, footer order.
        ArrayList<BlockBox2> cells = new ArrayList<BlockBox2>();
        if ( headerSection != null && headerSection.rows != null )
            cells.addAll( headerSection.rows );
        if ( bodySections != null )
            for ( TableSection section : bodySections )
            {
                if ( section.rows != null )
                    cells.addAll( section.rows );
            }
        if ( footSection != null )
            cells.addAll( footSection.rows );
        return cells;
    }

    @Override
    public StringBuilder dump(int mode, int l)
    {
        StringBuilder b = new StringBuilder();
        // Nothing is written unless bit 8 of mode is set; the output lists position and size,
        // children, column widths, then row tops.
        if ( ( mode & 8 ) == 0 )
            return b;
        b.append( indent( l ) );
        b.append(
                "<" + ( element == null ? "anonymous" : "" + element.getTag() ) + "> x="
                        + border.getX()
                        + ", y=" + border.getY() + ", w=" + boxWidth + ", h=" + getHeight() + "\n" );

        if ( floatBoxes != null )
        {
            Iterator<CaptionBox> it = floatBoxes.iterator();
            while ( it.hasNext() )
            {
                b.append( it.next().dump( mode, l + 1 ) );
            }
        }
        if ( rows != null )
        {
            Iterator<ChildContainer> it = rows.iterator();
            while ( it.hasNext() )
            {
                b.append( it.next().dump( mode, l + 1 ) );
            }
        }
        if ( headerSection != null )
        {
            b.append( headerSection.dump( mode, l + 1 ) );
        }
        if ( bodySections != null )
        {
            Iterator<TableSection> it = bodySections.iterator();
            while ( it.hasNext() )
            {
                b.append( it.next().dump( mode, l + 1 ) );
            }
        }
        if ( footSection != null )
        {
            b.append( footSection.dump( mode, l + 1 ) );
        }
        if ( columnWidths != null )
        {
            DecimalFormat df = new DecimalFormat( "#.##" );
            // Locale.US keeps the decimal separator independent of the platform.
            df.setDecimalFormatSymbols( new DecimalFormatSymbols( Locale.US ) );

            for ( int i = 0; i < columnWidths.length; i++ )
            {
                b.append( "[" + df.format( columnWidths[i] ) + "]" );
            }
            b.append( '\n' );
        }

        ArrayList<BlockBox2> rows = getAllCells();
        if ( rows != null )
        {
            int y = 0;
            DecimalFormat df = new DecimalFormat( "#.##" );
            df.setDecimalFormatSymbols( new DecimalFormatSymbols( Locale.US ) );

            // Row tops are running sums of row heights; for example, heights 20 and 30 print
            // (0)(20).
            for ( int i = 0; i < rows.size(); i++ )
            {
                b.append( "(" + df.format( y ) + ")" );
                y += rows.get( i ).getHeight2();
            }
            b.append( "{" + (int) getBoxWidth() + "x" + getHeight() + "}" );

            b.append( '\n' );
        }
        return b;
    }

    @Override
    public boolean isFlexContainer()
    {
        // Reports the collapse flag, so every isFlexContainer branch in this class means collapsed
        // borders.
        return borderCollapse;
    }

    /**
     * Returns only the height of all rows and columns, without paddings, borders and spacing
     *
     * @return height of all contents
     */
    public float getInnerHeight()
    {
        return innerHeight;
    }

    public float getComputedWidth()
    {
        return computedWidth;
    }

    public void setHeight(int h)
    {
        // Negative values are ignored. The value becomes computedWidth, and the box width adds the
        // horizontal space; for example, 400 with space 20 gives 420.
        if ( h < 0 )
            return;
        this.computedWidth = h;
        boxWidth = (int) computedWidth + getHorizontalSpace( (float) availableWidth );
        innerHeight = boxWidth
                - getMarginLeft( availableWidth ) - getMarginRight( (float) availableWidth ) - getTotalSpacing();
    }

    @Override
    public void setWidth(int w)
    {
        // w excludes margins. For example, w 300 with no margins, borders 1+1 and padding 4+4
        // gives boxWidth 300, computedWidth 290 and innerHeight 300 less total spacing.
        if ( w < 0 )
            return;
        this.boxWidth = w + getMarginLeft( availableWidth ) + getMarginRight( (float) availableWidth );
        this.computedWidth = this.boxWidth - getHorizontalSpace( (float) availableWidth );
        this.innerHeight = w - getTotalSpacing();
    }

    @Override
    public void setBoxWidth(int newWidth)
    {
        // Takes the full box width including margins and derives the other two values from it.
        this.boxWidth = newWidth;
        this.computedWidth = newWidth - getHorizontalSpace( (float) availableWidth );
        this.innerHeight = boxWidth
                - getMarginLeft( availableWidth ) - getMarginRight( (float) availableWidth ) - getTotalSpacing();
    }

    @Override
    public float getPreferredSize()
    {
        // The box width less both margins.
        return boxWidth - getMarginLeft( availableWidth ) - getMarginRight( (float) availableWidth );
    }

    @Override
    protected int getPaddingLeft(float w)
    {
        // isFloatingBox is always true here, so collapsed tables have no padding on any side.
        if ( isFlexContainer() && isFloatingBox() )
            return 0;
        return super.getPaddingLeft( w );
    }

    @Override
    protected int getPaddingRight(float w)
    {
        if ( isFlexContainer() && isFloatingBox() )
            return 0;
        return super.getPaddingRight( w );
    }

    @Override
    protected int getPaddingTop(float w)
    {
        if ( isFlexContainer() && isFloatingBox() )
            return 0;
        return super.getPaddingTop( w );
    }

    @Override
    protected int getPaddingBottom(float w)
    {
        if ( isFlexContainer() && isFloatingBox() )
            return 0;
        return super.getPaddingBottom( w );
    }

    @Override
    public float getBoxWidth()
    {
        return boxWidth;
    }

    @Override
    protected int getMarginTop(float aw)
    {
        // A negative aw makes percentages resolve against computedWidth and skips the collapsing
        // rule.
        int result = ( (BoxElement) element ).getMargins().top
                .toPixels( aw < 0.0F ? computedWidth : aw, element );
        if ( aw < 0.0F )
            return result;
        // the margin collapses with a first child of a container without top border and padding
        if ( container != null && container.isFirstChild( this ) && container.getBorderTop( aw ) == 0
                && container.getPaddingTop( aw ) == 0 )
        {
            result = 0;
        }
        return result;
    }

    @Override
    protected int getMarginBottom(float aw)
    {
        int result = ( (BoxElement) element ).getMargins().bottom
                .toPixels( aw < 0.0F ? computedWidth : aw, element );
        // Bottom margin collapses with the last child of a container without bottom border and
        // padding.
        if ( aw < 0.0F )
            return result;
        if ( container != null && container.isLastChild( this ) && container.getBorderBottom( aw ) == 0
                && container.getPaddingBottom( aw ) == 0 )
        {
            result = 0;
        }
        return result;
    }

    public void expandLeftSpace(float spacing, float aw)
    {
        // Spaces only grow. Left rounds half up and right truncates; for example, 2.6 gives 3 on
        // the left and 2 on the right. computedWidth and innerHeight are recomputed each time.
        leftSpace = Math.max( leftSpace, (int) ( spacing + 0.5F ) );
        computedWidth = boxWidth - getHorizontalSpace( (float) availableWidth );
        innerHeight = (int) ( computedWidth + 0.5F );
    }

    public void expandRightSpace(float spacing, float aw)
    {
        rightSpace = Math.max( rightSpace, (int) spacing );
        computedWidth = boxWidth - getHorizontalSpace( (float) availableWidth );
        innerHeight = (int) ( computedWidth + 0.5F );
    }

    public void expandTopSpace(int spacing, float aw)
    {
        // Top and bottom spaces only grow; they take part in the collapsed-border vertical space
        // and content top.
        topSpace = Math.max( topSpace, (int) ( spacing + 0.5F ) );
    }

    public void expandBottomSpace(int spacing, float aw)
    {
        bottomSpace = Math.max( bottomSpace, (int) ( spacing + 0.5F ) );
    }

    @Override
    public int getBaselineOffset(RenderContext context)
    {
        // The baseline of the first item of the first row, header included, plus the content top
        // and one spacing; the full height is used when there is no such item.
        BlockBox2 rb = getCellAt( 0 );
        if ( rb != null && rb.getItem( 0 ) != null && rb.getItemCount() >= 1 )
            return rb.getItem( 0 ).getBaselineOffset( context ) + getContentTop( computedWidth ) + getCellSpacing();
        return getHeight();
    }

    @Override
    public float getOriginX()
    {
        return originX;
    }

    @Override
    public int getHeight()
    {
        // Caption heights are added and one pixel is subtracted; for example, a base of 100 with
        // captions 20 and 0 gives 119.
        return super.getHeight() + floatHeight + bottomFloatHeight - 1;
    }

    @Override
    public void setOriginX(float x)
    {
        originX = x;
    }

    /**
     * Gets the horizontal margins, borders, paddings and spacings.
     *
     * @param aw
     *         the available width
     *
     * @return the space
     */
    @Override
    public int getHorizontalSpace(float aw)
    {
        // With collapsed borders, half borders rounded up plus the side spaces replace borders and
        // paddings; for example, border 3 counts 2.
        if ( isFlexContainer() )
            return getMarginLeft( aw ) + getMarginRight( aw )
                    + ( getBorderLeft( aw ) + 1 ) / 2 + ( getBorderRight( aw ) + 1 ) / 2
                    + leftSpace + rightSpace;
        return getBorderLeft( aw ) + getBorderRight( aw ) + getPaddingLeft( aw )
                + getPaddingRight( aw ) + getMarginLeft( aw ) + getMarginRight( aw );
    }

    /**
     * Gets the vertical margins, borders, paddings and spacings.
     *
     * @param aw
     *         the available width
     *
     * @return the space
     */
    @Override
    protected int getVerticalSpace(float aw)
    {
        // With collapsed borders the top half rounds up and the bottom half rounds down; for
        // example, 3 and 3 give 2+1. Both branches add 1.
        if ( isFlexContainer() )
            return ( getBorderTop( aw ) + 1 ) / 2 + getBorderBottom( aw ) / 2
                    + topSpace + bottomSpace
                    + getMarginTop( aw ) + getMarginBottom( aw ) + 1;
        return getBorderTop( aw ) + getBorderBottom( aw )
                + getPaddingTop( aw ) + getPaddingBottom( aw )
                + getMarginTop( aw ) + getMarginBottom( aw ) + 1;
    }

    @Override
    protected int getContentLeft(float aw)
    {
        // With collapsed borders the content starts after half the left or top border, rounded up,
        // plus the extra side space.
        if ( isFlexContainer() )
            return getMarginLeft( aw ) + ( getBorderLeft( aw ) + 1 ) / 2 + leftSpace;
        return getMarginLeft( aw ) + getBorderLeft( aw ) + getPaddingLeft( aw );
    }

    @Override
    protected int getContentTop(float aw)
    {
        if ( isFlexContainer() )
            return getMarginTop( aw ) + ( getBorderTop( aw ) + 1 ) / 2 + topSpace;
        return getMarginTop( aw ) + getBorderTop( aw ) + getPaddingTop( aw );
    }

    protected int getContentBottom(float aw)
    {
        // With collapsed borders a 1-pixel bottom counts fully and wider borders count half; for
        // example, 3 gives 1 and 4 gives 2. Separate borders add padding and cell spacing.
        if ( isFlexContainer() )
        {
            int w = getBorderBottom( aw );
            return ( w == 1 ? 1 : w / 2 ) + bottomSpace;
        }
        return getBorderBottom( aw ) + getPaddingBottom( aw ) + getCellSpacing();
    }

    public int countCells()
    {
        // Zeroing the cache forces a full recount, as needed while sections are still being added.
        cellCount = 0;
        return getCellCount();
    }

    public int getCellCount()
    {
        // Only a positive count is cached, so an empty table is recounted on every call.
        if ( cellCount > 0 )
            return cellCount;
        if ( headerSection != null && headerSection.rows != null )
            cellCount += headerSection.rows.size();

        if ( bodySections != null )
        {
            for ( TableSection section : bodySections )
            {
                cellCount += ( section.rows == null ) ? 0 : section.rows.size();
            }
        }
        if ( footSection != null && footSection.rows != null )
            cellCount += footSection.rows.size();
        return cellCount;
    }

    @Override
    public void attachTo(RenderItem node)
    {
        // The attached margin box supplies positions for getDepth and getAbsoluteX and receives
        // the baseline after layout.
        this.marginBox = node;
    }

    /**
     * layoutLines and finishLayout pass true so headers that are not copied count as 0; findCellAt
     * passes false to get the real height.
     */
    public int getHeaderHeight(boolean noRepeat)
    {
        // With noRepeat true, the height is 0 when melvatro-new-page-table-header-copy is false. The
        // height includes cell spacing.
        if ( headerSection != null
                && ( !noRepeat || element.getStyle()
                        .getKeyword( "melvatro-new-page-table-header-copy" ) != CssDefaults.FALSE ) )
            return headerSection.getHeight2() + getCellSpacing();
        return 0;
    }

    public boolean isInHeader(BlockBox2 rb)
    {
        if ( headerSection == null )
            return false;
        return headerSection.contains( rb );
    }

    public RenderContext.StructTag getSectionType(TableSection section)
    {
        // Sections are compared by identity; a section in no list is reported as TBody.
        if ( headerSection == section )
            return RenderContext.StructTag.THead;
        if ( bodySections != null && bodySections.contains( section ) )
            return RenderContext.StructTag.TBody;
        if ( footSection == section )
            return RenderContext.StructTag.TFoot;
        return RenderContext.StructTag.TBody;
    }

    /**
     * A start and end index with a minimum and maximum size, all stored as given.
     */
    public class SpanInfo
    {
        int startIndex;
        int endIndex;
        float minSize;
        float maxSize;

        public SpanInfo(int startIndex, int endIndex, float minSize, float maxSize)
        {
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.minSize = minSize;
            this.maxSize = maxSize;
        }
    }

    /**
     * Pairs a column spacer with its span, read once at construction.
     */
    public class ColumnSlot
    {
        /**
         * number of spanned columns
         */
        public int size;

        public SpacerRenderer column;

        public ColumnSlot(SpacerRenderer column)
        {
            this.size = column.getColumnSpan();
            this.column = column;
        }
    }

}
