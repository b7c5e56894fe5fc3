/*
 * Holds one table row, maps its cells onto the table's column grid, and paints the row with
 * page-break handling. The column count has to be set first, through computeHeights, getCellCount
 * or setColumnCount, because setCell and fillGrid size the cells array from it. fillGrid on an
 * upper row also writes rowspanning cells into the grids of the rows below it. paint shares state
 * with the parent TableElement: page shift, page row limit, page start row, currentY and
 * contentOffset. Those values carry a page break from one row's paint call into the next row's
 * paint call.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import org.wellarel.html.doc.view.View;
import org.wellarel.html.util.LayoutArea;
import org.wellarel.melvatro.pdf.PD4Device;
import org.wellarel.melvatro.pdf.PdfDeviceApi;

/**
 * Row of the table is the wrapping element
 * which may contain the TableCell elements
 */ 
public class TableRowElement extends BranchElement 
{
    // number of cells within the Row
    private int columnCount = -1;
	/**
	 * One slot per column, length columnCount; a cell spanning several columns fills several
	 * slots, and rowspanning cells from upper rows also sit here.
	 */
	private TableCell[] cells;

	/**
	 * Cached index within the table; -1 until getRowIndex computes it, and never recomputed after
	 * that.
	 */
	private int rowIndex = -1;
	/**
	 * Background view returned by paintBackground, handed back to it on the next paint call.
	 */
	private View continuation;
	private boolean continued;
	
    /**
     * If true then the page-break top border is painted before the row
     */
    private boolean topBorderPending;

    /** 
     * If true then a page break is made before this row
     */ 
    private boolean breakBeforeApplied;
    
    /**
     * Set by fillGrid(); leading rows with this flag are measured
     * when the table breaks across pages.
     */ 
    private boolean pageBreakAfter;
    
    /**
     * Flag that indicates that this row should be skipped while painting
     */
    private boolean hidden; 
    
    /**
     * Whether any cell of the row spans more than one row
     */
    private boolean hasRowSpan;

    /**
     * Set by the next row's paint call when that row is pushed onto a new page.
     */
    public boolean breaksAfter;
    
    private boolean headerRow;
    
    public TableRowElement(
    		Element element, 
    		HashMap stylesMap, 
    		boolean pageBreakAfter, 
    		Document document,
    		CssStyleMap parent
    ){
    	//sets the "display: table-row"
        super(element, stylesMap, TABLE_ROW, document, parent);
        // fillGrid overwrites this flag with its own result.
        setPageBreakAfter(pageBreakAfter);
    }
    
    public String toString()
    {
        return "TableRowElement(" + getKind() + ") ";
    }

    // parent is TableElement
	public TableElement getTable() {
		return (TableElement) getParent();
	}
    
    /**
     * Counts grid columns, not pixel heights: the colspans of this row's own cells plus the slots
     * that upper rowspanning cells have accumulated in rowHeights for this row. For example, row 0
     * with a cell of colspan 2 and rowspan 2 plus a plain cell returns 3 and adds 2 to
     * rowHeights[1]; row 1 with one cell then returns 1 + 2 = 3. Rows must be processed in order,
     * and the result is cached in columnCount.
     */
    public int computeHeights(int []rowHeights) {
    	int height = 0;
    	int rowIndex = getTable().indexOfRow(this);
    	for( int i = 0; i < getChildCount(); i++ ){
    		if( getChild(i) instanceof TableCell ){
    			TableCell cell = (TableCell)getChild(i);
    			height += cell.getColSpan();
    			if( cell.getRowSpan() > 1 ){
    				for( int j = 1; j < cell.getRowSpan(); j++ ){
    					// A rowspan that reaches past the last row is ignored.
    					if( rowIndex + j < rowHeights.length )
    						rowHeights[ rowIndex + j ] += cell.getColSpan();
    				}
    			}
    		}
    	}
		height += rowHeights[rowIndex];
		columnCount = height;
    	return height;
    }

    /**
     * Sums only this row's own colspans, so rowspans from above are not counted; the sum is used
     * only while columnCount is unset (-1).
     */
    public int getCellCount(){
    	if( columnCount < 0 ){
    		int count = 0;  
    		for( int i = 0; i < getChildCount(); i++ ){
    			if( getChild(i) instanceof TableCell )
    				count += ((TableCell)getChild(i)).getColSpan();
    		}
    		columnCount = count;
    		return count;
    	}
    	return columnCount;
    }
    
    protected int getRowIndex(){
    	if( rowIndex == -1 )
    		rowIndex = getTable().indexOfRow( this );
    	return rowIndex;
    }
    
    private TableRowElement getRowAt(int i){
        return getTable().getRow(i);
    }

    /**
     * The array is allocated on first use, so columnCount must already be set. The first cell
     * written into a slot keeps it, and an index at or past columnCount is ignored.
     */
    public void setCell( TableCell cell, int colIndex ){
    	if( cells == null ){
    		cells = new TableCell[columnCount];
    	}
    	if( colIndex < columnCount ){
    		if( cells[colIndex] == null ){
    			cells[colIndex] = cell;
    		}
    	}
    }

    // places the row's cells into the column grid, also in the rows they span
    public void fillGrid(){
    	if( cells == null ){
    		cells = new TableCell[columnCount];
    	}
    	
    	// The flag starts true and is cleared on any non-FLOAT_CELL cell or when no free column is
    	// left. A row whose placed cells are all FLOAT_CELL, or which has no cells at all,
    	// therefore keeps it.
    	setPageBreakAfter(true);
    	
    	int cellsIndex = 0;
	    for (int i = 0; i < getChildCount() && cellsIndex < columnCount; i++) {
    		
    		// Skip to the next free column
    		for (; (cellsIndex < columnCount) && (cells[cellsIndex] != null); cellsIndex++){
    		}
    		
    		// Every remaining slot is already held by rowspans from upper rows.
    		if( cellsIndex == columnCount ){
    			// no free column left
    			setPageBreakAfter(false);
    			break;
    		}

    		// Non-cell children are skipped after the free-column search, so they take no column.
    		if( !(getChild(i) instanceof TableCell) ){
    			continue;
    		}
    		
			TableCell cell = (TableCell )getChild(i);
            if( cell.getKind() != FLOAT_CELL ){
                setPageBreakAfter(false);
            }
    		hasRowSpan = hasRowSpan || (cell.getRowSpan() > 1);

	    	// A colspan that runs past columnCount is clipped.
	    	for (int j = 0; j < cell.getColSpan() && cellsIndex < columnCount; j++) {
	    		setCell( cell, cellsIndex);

	    		// The cell may take up vertical space too
	    		for( int k = 1; k < cell.getRowSpan(); k++){
	    			// getRow returns null past the table end, which stops the rowspan early.
	    			TableRowElement row = getRowAt(this.getRowIndex() + k);
	    			if( row == null )
	    				break;
	    			row.setCell(cell, cellsIndex);
	    		}
	    		
	    		cellsIndex++;
	    	}
		}

	    // fill the gap of the new empty cells
    	for (int i = 0; i < columnCount; i++) {
    		// Each run of empty slots gets a single DummyCellElement whose colspan equals the run
    		// length. For example, [A, null, null, B] gives s = 3, and slots 1 and 2 share one
    		// dummy of span 2.
    		if (cells[i] == null) {
    			// Count how many spaces we need to fill
    			int s = i + 1;
    			for (; s < columnCount && cells[s] == null; s++);

    			// Fill the gap with a single SpacerCell
    			Arrays.fill(
    					cells, 
    					i, 
    					s, 
    					new DummyCellElement( this, null, s - i, 1, getDocument() )   				
    			);
    			// s is either columnCount or an occupied slot, so skipping it with the loop
    			// increment misses nothing.
    			i = s;
			}
		}
	}
	
    private TableCell getCell( int index ){
    	return cells[index];
    }
    
    public void setColumnCount( int cols ){
    	this.columnCount = cols;
    }
    
	public void accept(LayoutArea visitor, int paging) {
	}

	public TableCell[] getCells() {
		return cells;
	}

	/**
	 * Keeps columnCount in step with the new array length.
	 */
	public void setCells(TableCell[] newCells) {
		this.columnCount = newCells.length;
		this.cells = newCells;
	}

	public void paint(int x, int y, Rectangle r, Graphics graph) {
		
		if (isSkipped()){
			return;
		}
			
		// Only rows whose parent is a FLOAT_TABLE paint; rows of any other table kind draw
		// nothing.
		if( getParent().getKind() != FLOAT_TABLE  ){
            return;
		}
		
		// limitY is the row's bottom edge relative to its y: height + 1 when borders collapse,
		// otherwise height plus the bottom border. A hidden row uses the top border instead, so
		// its marker sits at the row's top.
		int limitY = 0;
		if( !isHidden() ){
			if( getTable().isCollapsed() ){
				limitY = getHeight() + 1;
			}else
				limitY = getHeight() + this.getBorderBottom();  
		}else {
			limitY = -getBorderTop() + 1;
		}
		
		// For PDF output outside headers and footers, a forced break before the row cuts the page
		// above it, adjusted by the border and cell spacing. A forced break after cuts at limitY.
		// Any other device instead gets a pale line drawn at the same spot.
		if( graph instanceof PdfDeviceApi && ! getDocument().isHeaderfooterGeneration()  ){
			if( isBreakBeforeApplied() || "always".equalsIgnoreCase( getStyle("page-break-before", "inherit", false) ) ){
				if( getTable().isCollapsed() )
					((PdfDeviceApi )graph).pageBreak( y + getY() - getBorderBottom() );
				else
					((PdfDeviceApi )graph).pageBreak( y + getY() - getBorderTop() - getTable().getCellSpacing() );					
			} else if ( "always".equalsIgnoreCase( getStyle("page-break-after", "inherit", false) )  ){
				((PdfDeviceApi )graph).pageBreak( y + getY() + limitY );
			}
		}else {
			if( isBreakBeforeApplied() || "always".equalsIgnoreCase( getStyle("page-break-before", "inherit", false) ) ){
				graph.setColor( new Color(252, 219, 214));
				graph.drawLine( 0, y + getY() - getBorderTop() + 1, (int) r.getWidth(), y + getY() - getBorderTop() + 1);
			} else if ( "always".equalsIgnoreCase(getStyle( "page-break-after", "inherit", false) )  ){
				graph.setColor( new Color(252, 219, 214));	
				graph.drawLine( 0, y + getY() + limitY, (int) r.getWidth(), y + getY() + limitY );			    
			}
		}
	    // Hidden rows contribute only their page-break markers.
	    if( isHidden() )
	    	return;

	    TableElement table = this.getTable();
	    
	    // diffY corrects the table.currentY recorded below, and addCellsHeight collects the
	    // heights of the table's leading rows.
	    int diffY = 0;
	    int diffY2 = 0;
	    int addCellsHeight = 0;
	    // set when the origin was shifted for a pending top border
	    boolean originShifted = false;
    	boolean paintTopBorder = false;
	    
	    // The page-break-inside: avoid logic runs only for PDF output that is not a header, footer
	    // or RTF.
	    if (graph instanceof PdfDeviceApi && !getDocument().isHeaderfooterGeneration() && !getDocument().isRtfGeneration()) {
		    if( getHeight() > 0 
		    		&& "avoid".equalsIgnoreCase( getStyle("page-break-inside", "auto", false) ) 
		    ){
		        TableRowElement tableRow = null;
				int limit = 82;
				int i;
		    	// Walks from row 0 through the leading rows that fillGrid flagged pageBreakAfter,
		    	// at most limit of them, adding each one's content top plus cell spacing.
		    	// Afterwards i holds how many such rows were found.
		    	for( i = 0, addCellsHeight= 0; i < limit; i++ ){
		    		tableRow = getRowAt( i );
		    		if( tableRow == null || ! tableRow.isPageBreakAfter() )
		    			break;
		    		addCellsHeight += tableRow.getContentTop() + table.getCellSpacing();
		    	}
		    	// A pending top border means an earlier paint call pushed this row onto a fresh
		    	// page.
		    	paintTopBorder = isTopBorderPending();
		    	if( paintTopBorder ){
		    		int oldOffsetY = table.getPageShift();
		    		int bottomBorder = 0;
		    		// With collapsed borders and no repeatable leading rows, the origin shifts by
		    		// the page shift less the first cell's bottom border when that difference is
		    		// positive; otherwise the difference goes into diffY. In every other case the
		    		// origin shifts by the full page shift.
		    		if( table.isCollapsed() 
		    				&& (tableRow == null || ! getDocument().isEnableTableBreaks() || i <= 0 || addCellsHeight <= 0) ){
		    			TableCell cell = this.getCell(0);
		    			bottomBorder = cell.getBorderBottom();
		    			if( cell != null 
		    					&& oldOffsetY > bottomBorder ){
		    				((PdfDeviceApi )graph).shiftOrigin( oldOffsetY - bottomBorder );		
		    			}else
		    				diffY = bottomBorder - oldOffsetY; 
		    		}else {
		    			((PdfDeviceApi )graph).shiftOrigin( oldOffsetY );
		    		}
    				// Both markers are cleared so that a later overflow can set them again.
    				setTopBorderPending( false );		//reset the flag
    				table.setPageRowLimit( -1 );

    		    	int maxHeight = 0;
		    		// Leading rows are repeated only when table breaks are enabled and they fit on
		    		// a page together with this row. If paintHeaderRows paints anything, the
		    		// origin moves down by its height and the top page-break border is dropped.
		    		if( tableRow != null 
                            && getDocument().isEnableTableBreaks() 
							&& i > 0   
							&& addCellsHeight > 0   
							&& (addCellsHeight + getContentHeight()) < ((PdfDeviceApi )graph).getUserSpaceHeight()
							){
		    			int headerHeight = 0;
		    			if( (headerHeight = table.paintHeaderRows(x, y + getY(), r, graph, this.getRowIndex())) > 0 ){ 
		    				diffY = headerHeight;
		    				((PdfDeviceApi )graph).shiftOrigin( diffY );
		    				table.setPageStartRow( getRowIndex() );
		    				if( graph instanceof PD4Device )
		    					((PD4Device )graph).unsetClipRect();
		    			}
		    			paintTopBorder = false;
		    		}
		    		originShifted = true;
    			}
		    		
	    		// When the row plus the table's bottom border and spacing does not fit, three
	    		// things happen. The bottom page-break border is drawn, the previous row is
	    		// flagged breaksAfter, and the page is cut above this row. The method then returns
	    		// without painting the row.
	    		if( ! ((PdfDeviceApi )graph).fitsTheCurrentPage( y + ( getY() ), getContentHeight() + table.getBorderBottom() + table.getCellSpacing() ) ){
		    		int pageBreakBorderWidth = getIntStyle("melvatro-page-break-border-bottom-width", 0, false );
		    		int pageBreakBorderStyle = getIntStyle("melvatro-page-break-border-bottom-style" );
		    		Color pageBreakBorderColor = getColorStyle( "melvatro-page-break-border-bottom-color", Color.lightGray, false ); 
		    		int rowIndex = this.getRowIndex() ;
					if( rowIndex > 0 ){
						TableRowElement prevRow = table.getRow( rowIndex - 1 );
						if( prevRow != null )
							prevRow.breaksAfter = true;
					}
			    	
		            drawBorder( x, y, graph, -1, pageBreakBorderWidth, pageBreakBorderStyle, pageBreakBorderColor );
					((PdfDeviceApi )graph).pageBreak( y + getY() - table.getCellSpacing() );
					
					// A negative limit means no row has broken since the last reset, so only the
					// first overflowing row records itself.
					if( table.getPageRowLimit() < 0 ){
						setTopBorderPending( true );
						table.setPageRowLimit( this.getRowIndex() );
					}
					
					return;
				}
	    	}
	    }
	    						
		// Once paintBackground returns null, the row is marked continued, and that flag is passed
		// on later calls.
		if (getHeight() > 0 && this.getWidth() > 0) {
			if( originShifted )
				table.currentY = y + getY() - diffY;
			continuation = paintBackground(x + getX(), y + getY(), graph, getWidth(), continuation, isContinued());
			if (continuation == null) 
				setContinued(true);

			// o is the row's bottom. With collapsed borders it comes from the first cell and grows
			// by the cell's extra bottom border. For example, a cell border of 3 over a table
			// border of 1 adds 2, then 1 more.
			int o = getY() + getHeight();
			if( table.isCollapsed() ){
				TableCell tableCell = this.getCell(0);
				if( tableCell != null ) {
					o = tableCell.getY() + tableCell.getHeight() + tableCell.getMarginBottom();
					if( tableCell.getBorderBottom() > table.getBorderBottom() ){
						o += (tableCell.getBorderBottom() - table.getBorderBottom()); 
						if( table.getBorderBottom() == 1 )
							o++;
					}
				}
			}
			
			// The distance from table.currentY down to the row's bottom.
			table.contentOffset = y + o - table.currentY;
				
		}

		if( paintTopBorder ){
			int pageBreakBorderWidth = getIntStyle("melvatro-page-break-border-top-width", 0, false );
			int pageBreakBorderStyle = getIntStyle("melvatro-page-break-border-top-style" );
			Color pageBreakBorderColor = getColorStyle( "melvatro-page-break-border-top-color", Color.lightGray, false ); 
			// An offset of minus the width places the band so that it ends at the row's top edge.
			drawBorder( x, y, graph, -pageBreakBorderWidth, pageBreakBorderWidth, pageBreakBorderStyle, pageBreakBorderColor );
		}
    }

    /**
     * A width below 1 draws nothing. Style 0 draws a solid band, style 1 dots and style 2 dashes,
     * spanning the row plus its horizontal padding.
     */
    private void drawBorder( int x, int y, Graphics graph, int offsetY, int pageBreakBorderWidth, 
            int pageBreakBorderStyle, Color pageBreakBorderColor 
    ){
		if( pageBreakBorderWidth < 1 )
			return;
		
	    graph.setColor( pageBreakBorderColor );

	    // draw the border itself
		if( pageBreakBorderWidth == 1 ){
	    	int startX = x - getPaddingLeft();
	    	int endX = x + getWidth() + getPaddingRight() - 1;
	    	int posY = y + offsetY + getY();
	    	if( pageBreakBorderStyle > 0 ){
		        int interval = 2 + pageBreakBorderWidth * 2;
		        // For a 1-pixel border the dots step leftward from endX by interval, taking one
		        // extra pixel while padding lasts. For a 10-pixel span, padding = (10 + 4 − 1) % 4
		        // = 1, so dots fall at 9, 4 and 0.
		        int padding = (endX - startX + 1 + interval - pageBreakBorderWidth) % interval;
				for( int j = endX; j >= startX; j -= interval + (padding-- < 1? 0 : 1) ){
			        if( pageBreakBorderStyle == 2 )
			        	graph.fillRect( j, posY, pageBreakBorderWidth, pageBreakBorderWidth );
			        else
			        	graph.fillOval( j, posY, pageBreakBorderWidth, pageBreakBorderWidth );
				}
	    	} else
	    		graph.drawLine( startX, posY, endX, posY );
	    } else if( pageBreakBorderStyle > 0 ){
	    	int startX = x - getPaddingLeft();
	    	int endX = x + getWidth() + getPaddingRight() - 1;
	    	int posY = y + offsetY + getY();
	        int dotSize = pageBreakBorderWidth;
    		// Dots are square in size, and dashes are twice as long as they are thick; a dot size
    		// of 2 uses rectangles instead of ovals.
    		int dotWidth = pageBreakBorderStyle == 1? dotSize : 2 * dotSize;
	        int[] dashes = computeDashes( pageBreakBorderStyle, dotWidth, endX - startX, 0 );
			for( int j = 0; j < dashes.length; j++ ){
				if( pageBreakBorderStyle == 1 ){
					if( dotSize == 2 )
				        graph.fillRect( dashes[j] + startX, posY, dotSize, dotSize );
					else
						graph.fillOval( dashes[j] + startX, posY, dotSize, dotSize );
				} else
    	        	graph.fillRect( dashes[j] + startX, posY, 2 * dotSize, dotSize );				}
	    } else {
			// The four corners of a band pageBreakBorderWidth pixels tall across the padded row
			// width.
			int []xPoints = new int[ 4 ];
			int []yPoints = new int[ 4 ];
			xPoints[ 0 ] = x - getPaddingLeft();
			xPoints[ 1 ] = x + getWidth() + getPaddingRight();
			xPoints[ 2 ] = xPoints[ 1 ];
			xPoints[ 3 ] = xPoints[ 0 ];
			yPoints[ 0 ] = y + offsetY + getY();
			yPoints[ 1 ] = yPoints[ 0 ];
			yPoints[ 2 ] = yPoints[ 0 ] + pageBreakBorderWidth;
			yPoints[ 3 ] = yPoints[ 2 ];
    		if( pageBreakBorderStyle == 0 )
    			graph.fillPolygon( xPoints, yPoints, 4 );
    		else {
				graph.drawLine( xPoints[ 0 ], yPoints[ 0 ], xPoints[ 1 ], yPoints[ 1 ] );
				graph.drawLine( xPoints[ 2 ], yPoints[ 2 ], xPoints[ 3 ], yPoints[ 3 ] );
    		}
	    }
    }
    		
	/**
	 * The smallest child content height plus the row's vertical padding, margins and borders. For
	 * example, children of 20 and 30 with 2 pixels of padding on each side give 24. With no
	 * children, min stays -1.
	 */
	public int getContentTop() {
		if( ! isLayoutDone() ){
			applyBoxStyles();
		}
		int min = -1; 
		for( int i = getChildCount() - 1; i >= 0; i-- ){
			if( min < 0 )
				min = getChild( i ).getContentHeight();
			else
				min = Math.min( min, getChild( i ).getContentHeight() );
		}
		
		return min + getPaddingTop() + getMarginTop() + getBorderTop() + getBorderBottom() + getPaddingBottom() + getMarginBottom();
	}

	public void setHeaderRow(boolean headerRow) {
		this.headerRow = headerRow;
	}

	public boolean isHeaderRow() {
		return headerRow;
	}
    
    public boolean isTopBorderPending() {
        return topBorderPending;
    }
    public void setTopBorderPending(boolean flag) {
        topBorderPending = flag;
    }
    public boolean isHidden() {
        return hidden;
    }
    public void setHidden( boolean flag ) {
        hidden = flag;
    }
    public boolean isContinued() {
        return continued;
    }
    public void setContinued( boolean flag ) {
        this.continued = flag;
    }
    public boolean isBreakBeforeApplied() {
        return breakBeforeApplied;
    }
    public void setBreakBeforeApplied( boolean flag ) {
        breakBeforeApplied = flag;
    }
    public boolean isPageBreakAfter() {
        return pageBreakAfter;
    }
    public void setPageBreakAfter( boolean flag ) {
        pageBreakAfter = flag;
    }

	/**
	 * The vertical offset never goes below zero; for example, an offset of -5 with 1-pixel top and
	 * bottom borders gives 0.
	 */
	public void setTopOffset(int offset) {
		if( ! isLayoutDone() )
			applyBoxStyles();
        setVerticalOffset( Math.max( 0, offset + getBorderTop() + getBorderBottom() ) );
	}
	

    public boolean hasSpanningCells() {
        return hasRowSpan;
    }

    /**
     * Cells of this row's grid slots that come from rows above (rowspans), not from its children.
     */
    public Vector getCoveringRows() {
        Vector covering = new Vector();
        if (cells != null) {
            for (int i = 0; i < cells.length; i++) {
                // The contains check keeps a cell spanning several columns from appearing more
                // than once. The result is empty until the cells array exists.
                if (cells[i] != null && cells[i].getParent() != this && !covering.contains(cells[i])) {
                    covering.add(cells[i]);
                }
            }
        }
        return covering;
    }

    /**
     * Margins, borders and paddings of the row from its styles; the table sets its position and
     * size.
     */
    private void applyBoxStyles() {
        // Percentages resolve against the table width. Paddings are clamped at zero while margins
        // may be negative, and the layoutDone flag keeps the styles from being reapplied.
        int cw = getTable().getWidth();
        setPaddingAndMargin(Math.max(0, (int) getLength("padding-top", cw, 0)), (int) getLength("margin-top", cw, 0),
                Math.max(0, (int) getLength("padding-left", cw, 0)), (int) getLength("margin-left", cw, 0));
        setPaddingAndOffset(Math.max(0, (int) getLength("padding-bottom", cw, 0)), (int) getLength("margin-bottom", cw, 0),
                Math.max(0, (int) getLength("padding-right", cw, 0)), (int) getLength("margin-right", cw, 0));
        setBorders(borderWidth("top"), borderWidth("right"), borderWidth("bottom"), borderWidth("left"));
        setLayoutDone(true);
    }

    /**
     * Border style as a number: 0 solid (or none given), 1 dotted, 2 dashed.
     */
    private int getIntStyle(String key) {
        // Any other value, including none, counts as solid (0).
        String style = getStyle(key, (String) null, false);
        if ("dotted".equalsIgnoreCase(style)) {
            return 1;
        }
        if ("dashed".equalsIgnoreCase(style)) {
            return 2;
        }
        return 0;
    }

    /**
     * Start offsets of the dots (style 1) or dashes (style 2) of a line of the given length, each
     * dotWidth long and followed by a gap of the same width, from offset on.
     */
    private int[] computeDashes(int style, int dotWidth, int length, int offset) {
        // Each dash takes dotWidth followed by an equal gap. For example, a dotWidth of 3 over a
        // length of 20 gives a step of 6 and (20 + 3) / 6 = 3 offsets: 0, 6 and 12.
        int step = Math.max(1, dotWidth * 2);
        int count = length <= offset ? 0 : (length - offset + dotWidth) / step;
        int[] dashes = new int[count];
        for (int i = 0; i < count; i++) {
            dashes[i] = offset + i * step;
        }
        return dashes;
    }

}
