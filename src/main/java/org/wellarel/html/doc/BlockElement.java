/*
 * Turns a block-level element of a parsed HTML tree into laid-out views and paints them, either
 * onto an AWT Graphics or as paragraph, block, table and list calls on PdfGraphics. layout fills
 * views with LineView, BlockView, PositionedView and FootnoteView objects and hands FloatView
 * objects to a FloatManager, moving a running y down through the content box and asking the floats
 * and the parent for left and right insets at each y. paint then draws the background, float
 * underlays, floats, in-flow views with list labels or markers, the border, a fieldset legend and
 * finally the positioned views. layout has to run before paint, because paint, the baseline
 * getters and applyShrinkWidth read the views and contentWidth that it leaves behind. The static
 * create method picks the element class for each parsed tag, and the nested numeral classes build
 * ordered-list labels.
 */
package org.wellarel.html.doc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.wellarel.font.FontFace;
import org.wellarel.html.doc.view.View;
import org.wellarel.html.doc.view.BlockView;
import org.wellarel.html.doc.view.FloatManager;
import org.wellarel.html.doc.view.FloatView;
import org.wellarel.html.doc.view.FootnoteView;
import org.wellarel.html.doc.view.LineView;
import org.wellarel.html.doc.view.PositionedView;
import org.wellarel.html.util.LayoutArea;
import org.wellarel.melvatro.pdf.PD4Device;
import org.wellarel.melvatro.pdf.PdfDeviceApi;
import org.wellarel.melvatro.pdf.PdfGraphics;

/**
 * Block-level element. Lays out its children into line, block, float,
 * positioned and footnote views and paints them.
 */
public class BlockElement extends BranchElement {

	/**
	 * Views built by the last layout, in paint order: lines and blocks in flow order, with
	 * positioned views inserted by z-index. Stays null until a layout runs while the block has at
	 * least one child.
	 */
	protected List			 	views;
	/**
	 * Widest in-flow view width found by layout, without insets. paint passes it to background and
	 * border painting, and applyShrinkWidth copies it into the inner width.
	 */
	protected int				contentWidth	= 0;
	/**
	 * Downward shift stored by setVerticalOffset. paint adds it to the y of views and overflow
	 * clips and subtracts it again for the border, so only the content moves.
	 */
	protected int				yOffset			= 0;
	/**
	 * Any structure used to manage floating objects.
	 */
	protected FloatManager		floats;
	/**
	 * View returned by the previous paintBackground call and handed back on the next paint. When
	 * it comes back null, pendingBreak is set.
	 */
	protected View			pendingView;
	
	/**
	 * Set to true once paintBackground has returned no pending view, and never reset in this
	 * class. It is passed to every later paintBackground call.
	 */
	protected boolean 			pendingBreak = false;
	/**
	 * Content height recorded by layout. For rotated blocks this is the height before width and
	 * height swap. Otherwise it is the final height after the min-height, height and overflow
	 * rules.
	 */
	private int					measuredHeight;
	/**
	 * Zero-based position of a list item within its list, fixed in the constructor. Labels show
	 * this value plus one.
	 */
	private short				listOrdinal;
	
	/**
	 * For a LIST_ITEM, fixes listOrdinal when the element is built, using siblings already present
	 * in the parent.
	 */
	public BlockElement(Element parent, HashMap styles, ElementKind kind, Document doc, CssStyleMap elementParent) {
		super(parent, styles, kind, doc, elementParent);

		// Precedence is the item's own value style, then the parent's start style for the first
		// item, then one more than the previous list-item sibling, else zero. Example: an OL with
		// start 5 gives its first item ordinal 4 (label 5) and the next item 5 (label 6). A value
		// of 3 gives ordinal 2.
		if (kind == LIST_ITEM){
			int vl = getStyle("value", -1, false);
			if (vl < 0){
				BlockElement firstChild = null;
				BlockElement prevChild = null;
				// The scan stops at this element if the parent already holds it. Otherwise it runs
				// to the end, and the last list-item sibling counts as the previous one.
				int chlen = parent.childCount();
				for (int i=0; i<chlen; i++){
					if (firstChild==null && parent.getChild(i).getKind() == LIST_ITEM)
						firstChild = (BlockElement)parent.getChild(i);
					if (parent.getChild(i) == this)
						break;
					if (parent.getChild(i).getKind() == LIST_ITEM)
						prevChild = (BlockElement)parent.getChild(i);
				}
				if (firstChild==this){
					// start is read from the parent and narrowed to short. Only values above zero
					// are used, so a start of 0 or below falls through to the sibling rule.
					short sv = (short)parent.getStyle("start", -1, false);
					if (sv > 0){
						listOrdinal = (short)(sv-1);
						return;
					}
				}
				if (prevChild==null){
					listOrdinal = (short)(0);
					return;
				}
				// Chains from the previous list item, so numbering continues across any
				// non-list-item siblings that sit between items.
				listOrdinal = (short)(prevChild.getOrdinal()+1);
				return;
			}
			// value is one-based. A value of 0 gives ordinal -1, which the label code shows as the
			// number 0.
			listOrdinal = (short)(vl-1);
		}
	}
	
	
	/** Shifts the views down within the content box (cells aligned to the middle or bottom). */
	public void setVerticalOffset(int offset) {
		super.setVerticalOffset(offset);
		// Kept locally because paint adds it to view and clip positions.
		yOffset = offset;
	}

	/**
	 * Read by the next list item's constructor to continue the numbering.
	 */
	protected short getOrdinal(){
		return listOrdinal;
	}
	
	
	/**
	 * Paint any contents associated with this block node.
	 */
	protected void paintContent(int x, int y, Rectangle clip, Graphics g) {
		// Empty blocks make no PdfGraphics calls at all, so they open no paragraph, box or list.
		if(isEmptyBlock()) {
			return;
		}
		// The cast relies on paint calling this method only after checking that g is a
		// PdfGraphics.
		PdfGraphics pg = (PdfGraphics)g;
		// Page margins come from BODY's own margin styles, with -1 passed where a style is
		// missing.
		if (getKind()==BODY){
			pg.setMargins(
				getStyle("margin-left", -1, false), 
				getStyle("margin-top", -1, false), 
				getStyle("margin-right", -1, false), 
				getStyle("margin-bottom", -1, false));
		}
		
		// Loads the default font on first paint so that fontFace is non-null below.
		if ( fontFace==null )
			loadFont((String)null);
		
		// List containers, list items and definition parts leave the current font alone. Every
		// other kind sets its own font before its content is emitted.
		if( getKind() !=LIST_ITEM && 
			getKind()!=DEFINITION_DESCRIPTION && 
			getKind()!=DEFINITION_TERM && 
			getKind()!=ORDERED_LIST && 
			getKind()!=UNORDERED_LIST && 
			getKind()!=DEFINITION_LIST && 
			getKind()!=MENU_LIST)
			pg.setFontFromDescriptor(fontFace);
			
		
		// These flags record what was opened, so the matching close calls run after the children.
		// plainBlock marks a paragraph, box a table cell's content, pushedBox a bordered block
		// built as a one-cell table, and bkg a list-item paragraph.
		boolean plainBlock = false;
		boolean bkg = false;
		boolean box = false;
		boolean pushedBox = false;
		// HTML and BODY open nothing here and, through the early return after the children, close
		// nothing.
		if (getKind()!=HTML && getKind()!=BODY){
			// A table cell calls endTableCell first and sets box, so closeBlockContent runs after
			// its children.
			if (this instanceof TableCell){
				pg.endTableCell(false, getLineHeight());
				box = true;
			} else {
				boolean absolute = false;
				if (getKind()!=ORDERED_LIST &&
					getKind()!=UNORDERED_LIST && 
					getKind()!=DEFINITION_LIST &&
					getKind()!=MENU_LIST){
				
					// Only ordinary blocks open a paragraph or box here. List items, definition
					// parts, children of OL and UL, and direct children of table cells are
					// excluded.
					if(	getKind()!=LIST_ITEM && 
						getKind()!=DEFINITION_DESCRIPTION && 
						getKind()!=DEFINITION_TERM && 
						getParent().getKind()!=ORDERED_LIST && 
						getParent().getKind()!=UNORDERED_LIST && 
						(!(getParent() instanceof TableCell) ||
							!((BranchElement)getParent()).containsChild(this)) )
					{
						String textAlign = null;
						// With no positive border or padding on any side, the block becomes a
						// plain paragraph. Otherwise it is drawn as a bordered box.
						if (getStyle("border-left-width", -1, false) <= 0 && 
							getStyle("border-top-width", -1, false) <= 0 &&
							getStyle("border-right-width", -1, false) <= 0 &&
							getStyle("border-bottom-width", -1, false) <= 0 &&
							getStyle("padding-left", -1, false) <= 0 &&
							getStyle("padding-top", -1, false) <= 0 &&
							getStyle("padding-right", -1, false) <= 0 &&
							getStyle("padding-bottom", -1, false) <= 0 )
						{
							// textAlign is still null here, so setAlignment receives null. The
							// block's real alignment is set after this branch.
							pg.setAlignment(textAlign);
							pg.beginParagraph(absolute, getStyle("margin-left", -1, false), getStyle("margin-top", -1, false),
									getStyle("margin-right", -1, false), getStyle("margin-bottom", -1, false), getLineHeight(),
									getStyle("background-color", (Color)null, false));
							plainBlock = true;
						} else {
							int inset = 0;
							// A boxed block inside a list item is pushed right by the summed
							// padding-left and margin-left of all its branch ancestors. Example: a
							// list item with padding 20 inside a list with margin 10, and no other
							// insets, gives an inset of 30.
							if (getParent().getKind() == LIST_ITEM){
								for (Element pe = getParent(); pe instanceof BranchElement; pe = pe.getParent()){
									 inset += pe.getStyle("padding-left", 0, false) + pe.getStyle("margin-left", 0, false);
								}
							}
							int marginTop = getStyle("margin-top", -1, false);
							int marginBottom = getStyle("margin-bottom", -1, false);
							pg.beginBlock(getStyle("background-color", (Color)null, true), true, getWidth(),
									getStyle("margin-left", -1, false)+inset, marginTop, getStyle("margin-right", -1, false),
									marginBottom);
						
							// True when a positive height style exists. The cell then takes the
							// block's height instead of the open-ended value.
							boolean placeholder = getStyle("height", -1, false)>0;
						
							// border-color
							Color cl = getStyle("bordercolor", new Color(15526360), false);

							//creating cell with relevant property settings
							org.wellarel.melvatro.pdf.TableCell cell[] = new org.wellarel.melvatro.pdf.TableCell[1]; 
							boolean breakable = "avoid".equalsIgnoreCase(getStyle("page-break-inside", "auto", false));
							// Right edge of the box: the full width minus both borders, plus the
							// right margin.
							int gradientMargin = getWidth()-getBorderRight() - getBorderLeft() + getMarginRight();
							cell[0] = new org.wellarel.melvatro.pdf.TableCell();
							cell[0].text = null;
							cell[0].rightEdge = gradientMargin;
							cell[0].height = (placeholder || getStyle("height", -1, false)>0) ? getHeight() : 0x7fff;
							cell[0].margin.left =  getMarginLeft();
							cell[0].margin.right = getMarginRight();
							cell[0].margin.top = getMarginTop();
							cell[0].margin.bottom = getMarginBottom();
							cell[0].padding.left = getPaddingLeft();
							cell[0].padding.right = getPaddingRight();
							cell[0].padding.top = getPaddingTop();
							cell[0].padding.bottom = getPaddingBottom();
							cell[0].borderColors = new org.wellarel.melvatro.pdf.TableCell.BorderColors();
							// Each side's border color falls back to the bordercolor style and
							// then to the fixed default. A null result leaves the cell's own
							// default in place.
							Color tmp = getStyle("border-top-color", cl, false);
							if (tmp!=null)  cell[0].borderColors.topColor = tmp;
							tmp = getStyle("border-left-color", cl, false);
							if (tmp!=null)  cell[0].borderColors.leftColor = tmp;
							tmp = getStyle("border-bottom-color", cl, false);
							if (tmp!=null)  cell[0].borderColors.bottomColor = tmp;
							tmp = getStyle("border-right-color", cl, false);
							if (tmp!=null)  cell[0].borderColors.rightColor = tmp;
						
							String ta = getStyle("text-align", (String)null, false);
							cell[0].textAlign =  ta;
							String va = getStyle("vertical-align", (String)null, false);
							cell[0].verticalAlign = va;
							cell[0].background = getStyle("background-color", (Color)null, false);
						
							// The one-cell table is opened and its cell ended at once, so the
							// children paint as content after it. pushedBox makes
							// closeBlockContent, endTableRow and endBlock run after the children,
							// in that order.
							pg.setBackground(cell[0].background);
							pg.beginTable(cell, getStyle("background-color", (Color)null, false),  breakable , breakable , false );
							pg.endTableCell(false, getLineHeight());
							pushedBox = true;
						}
					}
				} else {
					// closeTocElement is set for a list container inside a list item or definition
					// part whose nearest earlier sibling, skipping footnotes, is itself a list. In
					// that case no row is ended.
					boolean closeTocElement = false;
					if (getParent().getKind()==LIST_ITEM || 
						getParent().getKind()==DEFINITION_DESCRIPTION ||
						getParent().getKind()==DEFINITION_TERM)
					{
						int ind = getParent().indexOfChild(this)-1;
						while(ind>=0){
							Element prevChild = getParent().getChild(ind);
							if (prevChild instanceof FootnoteElement){ind--; continue;}
							if (prevChild.getKind()!=ORDERED_LIST && 
								prevChild.getKind()!=UNORDERED_LIST &&
								prevChild.getKind()!=DEFINITION_LIST &&
								prevChild.getKind()!=MENU_LIST)
								break;
							closeTocElement = true;
							break;
						}
					}
					
					// Otherwise the row ends, except for lists nested directly in an OL or UL.
					// isToc is true when the parent is a list item, definition list or menu.
					if (!closeTocElement && 
						getParent().getKind()!=ORDERED_LIST &&
						getParent().getKind()!=UNORDERED_LIST)
					{
						boolean isToc = false;
						if (getParent().getKind()==LIST_ITEM ||
							getParent().getKind()==ORDERED_LIST || 
							getParent().getKind()==UNORDERED_LIST ||
							getParent().getKind()==DEFINITION_LIST ||
							getParent().getKind()==MENU_LIST)
							isToc = true;
							
						if (!closeTocElement){
							pg.endRow(isToc);
						}
					}
				}
			}
		}
		
		// The default alignment follows direction: right for right-to-left text, left otherwise.
		String align = getStyle("text-align", isRightToLeft() ? "right" : "left", true);
		pg.setAlignment(align);
		pg.setVerticalAlignment(getStyle("vertical-align", (String)null, true));
		
		// list styles
		if (getKind()==ORDERED_LIST){
			// Maps list-style-type to the label code passed to beginList: 1 lower-alpha, 2
			// upper-alpha, 3 lower-roman, 4 upper-roman and 0 none. Any other value, including the
			// default decimal, gives -1.
			String listStyle = getStyle("list-style-type", (String)null, false);
			if (listStyle==null) listStyle = "default";
			int listLabelType = -1;
			if (listStyle.equals("a") || listStyle.equals("lower-alpha"))
				listLabelType = 1;
			else if (listStyle.equals("A") || listStyle.equals("upper-alpha"))
				listLabelType = 2;
			else if (listStyle.equals("i") || listStyle.equals("lower-roman"))
				listLabelType = 3;
			else if (listStyle.equals("I") || listStyle.equals("upper-roman"))
				listLabelType = 4;
			else if (listStyle.equalsIgnoreCase("none"))
				listLabelType = 0;

			// hashCode identifies this list. Its items pass their parent's hashCode to
			// beginListItem, which ties each item to its list.
			pg.beginList(true, listLabelType, hashCode());
			
		}else if (getKind()==UNORDERED_LIST){
			String listStyle = getStyle("list-style-type", (String)null, false);
			// A root list with no style keeps a null style. A list with a parent gets "default",
			// which matches nothing below. Both end with code -1.
			if (listStyle==null && getParent()!=null) listStyle = "default";
			int listLabelType = -1;
			if (listStyle!=null){
				if(listStyle.equalsIgnoreCase("disc"))
					listLabelType = 5;
				else if(listStyle.equalsIgnoreCase("circle"))
					listLabelType = 6;
				else if(listStyle.equalsIgnoreCase("square"))
					listLabelType = 7;
				else if(listStyle.equalsIgnoreCase("dash"))
					listLabelType = 8;
				else if(listStyle.equalsIgnoreCase("none"))
					listLabelType = 0;
			}
			pg.beginList(false, listLabelType, hashCode());
		}
		
		int ctr = 0;
		// Items of an ordered list get their label text here. Other list items and definition
		// parts get no label.
		if (getParent()!=null && getParent().getKind()==ORDERED_LIST){
			if (getKind()==LIST_ITEM && ctr++==0){
				// the list item label is drawn just before the child elements
				int brdr = -1;
				String listStyle = getStyle("list-style-type", (String)null, false);
				if (listStyle==null) 
					listStyle = getParent().getStyle("list-style-type", "1", false);

				// brdr counts the lists in the unbroken chain of list items and lists above this
				// item, minus one. Example: an item in an OL that sits in an LI of a UL gets 0
				// from the OL and 1 from the UL, so brdr is 1.
				for (Element pe = getParent(); pe!=null; pe = pe.getParent()){
					ElementKind k = pe.getKind();
					if (k!=LIST_ITEM && k!=ORDERED_LIST && k!=UNORDERED_LIST)
						break;
					if (k==UNORDERED_LIST || k==ORDERED_LIST)
						brdr++;
				}

				// A value of 0 or below has no letter or roman numeral and is shown as a number.
				if (listOrdinal < 0 && !listStyle.equalsIgnoreCase("none"))
					listStyle = "1";
				// Default decimal label. Negative ordinals were switched to decimal above because
				// the AlphaNumeral and RomanNumeral constructors throw below their ranges.
				// Example: ordinal 2 gives "3.", "c." for lower-alpha and "iii." for lower-roman.
				String label = ""+(listOrdinal+1)+".";
				if (listStyle.equals("a") || listStyle.equals("lower-alpha"))
					label = new AlphaNumeral(listOrdinal, true).toString()+".";
				else if (listStyle.equals("A") || listStyle.equals("upper-alpha"))
					label = new AlphaNumeral(listOrdinal, false).toString()+".";
				else if (listStyle.equals("i") || listStyle.equals("lower-roman"))
					label = new RomanNumeral(listOrdinal+1).toString().toLowerCase()+".";
				else if (listStyle.equals("I") || listStyle.equals("upper-roman"))
					label = new RomanNumeral(listOrdinal+1).toString()+".";
				else if (listStyle.equalsIgnoreCase("none"))
					label = "";
				// bkg records that a list-item paragraph is open, so endParagraph runs after the
				// children.
				pg.beginListItem(brdr, true, label, getParent().hashCode());
				bkg = true;
			}
		}else if ((getKind()==LIST_ITEM || getKind()==DEFINITION_DESCRIPTION ||getKind()==DEFINITION_TERM) && ctr++==0){
			// Depth for unordered items and definition parts also counts definition lists and
			// menus. The chain breaks at the first ancestor of any other kind.
			int brdr = -1;
			for (Element pe = getParent(); pe!=null; pe = pe.getParent()){
				ElementKind k = pe.getKind();
				if (k!=LIST_ITEM && k!=ORDERED_LIST && k!=UNORDERED_LIST && k!=DEFINITION_LIST && k!=MENU_LIST)
					break;
				if (k==UNORDERED_LIST || k==ORDERED_LIST || k==DEFINITION_LIST || k==MENU_LIST || k==DEFINITION_TERM)
					brdr++;
			}
			
			pg.beginListItem(brdr, false, null, getParent().hashCode());
			bkg = true;
		}
		
		// A list item that holds a table or a bordered or padded block ends its label paragraph
		// before the children. bkg is cleared so the paragraph is not ended a second time. The
		// call is made once for each such child.
		if (getKind()==LIST_ITEM || getKind()==DEFINITION_DESCRIPTION || getKind()==DEFINITION_TERM){
			for(int i = 0; i < childCount(); i++) {
				Element e = getChild(i);
				if (e instanceof TableElement || (e instanceof BlockElement &&
						(e.getStyle("border-left-width", -1, false) > 0 || 
						e.getStyle("border-top-width", -1, false) > 0 ||
						e.getStyle("border-right-width", -1, false) > 0 ||
						e.getStyle("border-bottom-width", -1, false) > 0 ||
						e.getStyle("padding-left", -1, false) > 0 ||
						e.getStyle("padding-top", -1, false) > 0 ||
						e.getStyle("padding-right", -1, false) > 0 ||
						e.getStyle("padding-bottom", -1, false) > 0)
					))
				{
					pg.endParagraph(align, false);
					bkg = false;
				}
			}
		}
		
		for(int i = 0; i < childCount(); i++) {
			Element e = getChild(i);
			// Footnote children bypass the BR and white-space checks and are always painted.
			if (!(e instanceof FootnoteElement)){
				// A BR becomes newLine unless the next non-white-space child is a branch element.
				if (e.getKind()==BR ){
					Element ne = nextNonWhitespaceChild(i);
					if ( ne==null || !(ne instanceof BranchElement))
						pg.newLine();
					continue;
				}else if (((getKind()==ORDERED_LIST || getKind()==UNORDERED_LIST) && (e instanceof TextElement) && "".equals(((TextElement)e).getText().trim())) || (i == childCount()-1 && (e instanceof TextElement) && " ".equals(((TextElement)e).getText()) ))
					// skip whitespace-only text inside lists and a trailing single space
					continue;
			}
			e.paint(x, y, clip, g);
		}
		
		
		// HTML and BODY opened nothing above, so they skip every close call.
		if (getKind()==HTML || getKind()==BODY)
			return;
		
		// The list-item paragraph closes with isToc set when the last child, ignoring footnotes,
		// is a list.
		if (bkg){
			boolean isToc = false;
			int i = childCount()-1;
			while(i>=0){
				Element prevChild = getChild(i);
				if (prevChild instanceof FootnoteElement){i--; continue;}
				if (prevChild.getKind()==ORDERED_LIST || 
					prevChild.getKind()==UNORDERED_LIST ||
					prevChild.getKind()==DEFINITION_LIST ||
					prevChild.getKind()==MENU_LIST)
					isToc = true;
				break;
			}
			pg.endParagraph(align, isToc);
		}
		
		// The content is closed before the row and before the block that beginTable and beginBlock
		// opened.
		if(pushedBox) {
			pg.closeBlockContent(false);
			pg.endTableRow();
			pg.endBlock();
		}

		if (plainBlock){
			if ((getParent() instanceof TableCell) && ((BranchElement)getParent()).containsChild(this) && box){
				pg.endParagraph();
			}else{
				pg.endParagraph();			
			}
		}
		
		// Closes the table-cell content marked at the start.
		if (box)
			pg.closeBlockContent(false);
	}

	/**
	 * This method will return the next non-whitespace child <b>AFTER</b> the
	 * given.
	 * 
	 * @param num The child after which we will search for a non-whitespace node.
	 * @return The next non-whitespace node, or null if to child found.
	 */
	private Element nextNonWhitespaceChild(int num) {

		// The child at num itself is never returned. Text whose trim is empty is skipped, and any
		// other element, text or not, is returned.
		num++;
		
		for(; num < childCount(); num++) {
			Element n = getChild(num);

			if(n instanceof TextElement) {
				if("".equals(((TextElement) n).getText().trim())) {
					continue;
				}
			}
			return n;
		}
		return null;
	}

	public int getFirstBaseline() {
		// List items, and blocks without views, report 0.
		if (views != null && !views.isEmpty() && getKind() != LIST_ITEM) {
			return ((View) views.get(0)).getBaseline();
		}
		return 0;
	}

	/**
	 * Turns the last view's baseline into a distance from the inner top by subtracting that view's
	 * descent from the inner height. Example: inner height 100 and a last view 20 tall with
	 * baseline 15 give 100 - 5 = 95.
	 */
	public int getLastBaseline() {
		if (views != null && !views.isEmpty() && getKind() != LIST_ITEM) {
			View last = (View) views.get(views.size() - 1);
			return getInnerHeight() - (last.getViewHeight() - last.getBaseline());
		}
		return 0;
	}

	/**
	 * Draws the block at the parent origin (x, y). PdfGraphics targets go to paintContent. Other
	 * targets get page breaks, bookmarks, destinations, background, floats, in-flow views with
	 * list markers, the border, the fieldset legend and positioned views, in that order.
	 */
	public void paint(int x, int y, Rectangle clip, Graphics g) {
		if (isHidden()) {
			return;
		}
		// Relative positioning shifts everything painted below, clip rectangles included.
		int left = x + getRelativeOffsetX();
		int top = y + getRelativeOffsetY();
		preparePaint(top, clip, g, 0);
		int contentX = left + getX();
		int contentY = top + getY();
		// The PdfGraphics route returns here, so none of the view painting below applies to it.
		if (g instanceof PdfGraphics) {
			paintContent(contentX, contentY, clip, g);
			return;
		}
		// Saved so the clip-style or overflow clipping set below can be restored at the end.
		Shape oldClip = g.getClip();
		boolean clipped = false;
		// Absolutely placed blocks resolve their final origin first. The clip style is measured
		// from the margin edge, which is the content origin minus padding, margin and border.
		if (getPositioning() == 1) {
			contentX = resolveAbsoluteX(contentX);
			contentY = resolveAbsoluteY(contentY);
			String clipStyle = getStyle("clip", (String) null, false);
			if (clipStyle != null) {
				Rectangle clipRect = parseClip(contentX - getPaddingLeft() - getMarginLeft() - getBorderLeft(),
						contentY - getPaddingTop() - getMarginTop() - getBorderTop(), clipStyle);
				if (clipRect != null) {
					g.setClip(clipRect);
					clipped = true;
				}
			}
		}
		// On PDF devices outside header and footer generation, a non-cell block with
		// page-break-inside avoid that does not fit on the current page forces a break at its
		// border-box top. In that case it paints nothing in this call.
		if (g instanceof PdfDeviceApi && !getDocument().isHeaderfooterGeneration() && getKind() != TD
				&& getKind() != TH && getInnerHeight() > 0
				&& "avoid".equalsIgnoreCase(getStyle("page-break-inside", "auto", false))
				&& !((PdfDeviceApi) g).fitsTheCurrentPage(contentY - getBorderTop() - getPaddingTop(), getHeight())) {
			boolean positioned = getPositioning() == 1;
			// Walks up the parents until one reports absolute positioning or the root is passed.
			// Positioned blocks only break here in the legacy absolute address space.
			BranchElement ancestor = (BlockElement) getParent();
			if (!positioned && ancestor != null) {
				do {
					if (ancestor.getPositioning() == 1) {
						positioned = true;
					}
				} while (!positioned && (ancestor = (BranchElement) ancestor.getParent()) != null);
			}
			if (!positioned || getDocument().isLegacyAbsoluteAddressSpace()) {
				((PdfDeviceApi) g).pageBreak(contentY - getBorderTop() - getPaddingTop());
				return;
			}
		}
		// Headings H1 to H6 map to levels 1 to 6. Other kinds keep -1 and add nothing.
		if (getDocument().isPdfGeneration()
				&& (getDocument().isGenerateBookmarksFromHeadings() || getDocument().getTocTable() != null)) {
			int level = -1;
			if (getKind() == H1) {
				level = 1;
			} else if (getKind() == H2) {
				level = 2;
			} else if (getKind() == H3) {
				level = 3;
			} else if (getKind() == H4) {
				level = 4;
			} else if (getKind() == H5) {
				level = 5;
			} else if (getKind() == H6) {
				level = 6;
			}
			if (level > 0) {
				// A bookmark is added unless the melvatro-bookmark-visibility style is hidden. Its
				// title is the heading's flattened text.
				if (getDocument().isGenerateBookmarksFromHeadings()
						&& !"hidden".equalsIgnoreCase(getStyle("melvatro-bookmark-visibility", "show", false))) {
					String title = getTextContent();
					((PD4Device) g).addBookmark(contentY, level, title.trim(), hashCode());
				}
				String anchor = getAnchorName();
				if (null != getDocument().getTocTable() && anchor != null) {
					((PD4Device) g).addDestination(contentY, anchor);
				}
				// Writes the heading's table-of-contents page number, but only when the heading
				// fits on the current page. The number is the current page plus the document's
				// correction. Example: page 3 with a correction of 2 writes "5".
				if (getDocument().isTocDefined() && anchor != null
						&& ((PD4Device) g).fitsTheCurrentPage(contentY, getInnerHeight())) {
					TextElement tocPageEntry = getDocument().getTocPageEntry(anchor);
					if (tocPageEntry != null) {
						int currentPageNumber = ((PD4Device) g).getCurrentPageNumber();
						tocPageEntry.setText("" + (currentPageNumber + getDocument().getTocPageNumberCorrection()));
					}
				}
			}
		}
		if (getKind() == BOOKMARK && getDocument().isPdfGeneration()) {
			// The nesting level is one plus the number of BOOKMARK ancestors, so a top bookmark is
			// level 1 and its child level 2.
			int level = 1;
			Element e = this;
			while ((e = e.getParent()) != null) {
				if (e.getKind() == BOOKMARK) {
					level++;
				}
			}
			String name = getStyle("name", "", false);
			// A leading '#' is stripped, so fragment links and bare names address the same
			// destination.
			String href = getStyle("href", "", false).trim();
			if (href.startsWith("#")) {
				href = href.substring(1);
			}
			((PD4Device) g).addBookmark(href, level, name.trim());
		}
		// When ids are used as destinations and hyperlinks are enabled, an element id becomes a
		// named destination at the content top.
		if (getDocument().isPdfGeneration() && getDocument().useIdsAsDestinations()
				&& !getDocument().isDisableHyperlinks()) {
			String id = getElementId();
			if (id != null) {
				((PD4Device) g).addDestination(contentY, id);
			}
		}
		// paintBackground may hand back a view to continue on a later paint. A null result sets
		// pendingBreak for all later calls.
		pendingView = paintBackground(contentX, contentY, g, contentWidth, pendingView, pendingBreak);
		if (pendingView == null) {
			pendingBreak = true;
		}
		boolean overflowClip = false;
		if ("hidden".equalsIgnoreCase(getStyle("overflow", "visible", false))) {
			// A CanvasElement clips to the area inside its borders. Other blocks clip to their
			// padding box, and in PDF output only when the block fits on the current page.
			if (this instanceof CanvasElement) {
				g.setClip(contentX - getPaddingLeft() - getMarginLeft(),
						contentY - getPaddingTop() - getMarginTop() + yOffset,
						getWidth() - getBorderLeft() - getBorderRight(), getHeight() - getBorderTop() - getBorderBottom());
				overflowClip = true;
			} else if (!getDocument().isPdfGeneration()
					|| ((PD4Device) g).fitsTheCurrentPageStrictly(contentY - getPaddingTop() + yOffset, getHeight())) {
				// Clips to the padding box, shifted by yOffset. overflowClip makes the border
				// paint after the positioned views and restores the clip at the end.
				g.setClip(contentX - getPaddingLeft(), contentY - getPaddingTop() + yOffset, getWidth(), getHeight());
				overflowClip = true;
			}
		}
		AffineTransform transform = null;
		// Only the outermost rotated block applies the rotation. Rotated descendants paint inside
		// the transform already in place.
		if (isRotated() && !getParent().isRotated()) {
			double angle = getNumericStyle("transform", 0.0);
			if (!getDocument().isPdfGeneration()) {
				// Screen rendering keeps the old transform in transform so it can be restored
				// after the views.
				if (!PD4Device.isVersionOlder14()) {
					Graphics2D g2 = (Graphics2D) g;
					transform = g2.getTransform();
					AffineTransform rotation = new AffineTransform();
					// Two orientations are possible. For most angles the content turns about a
					// pivot at its inner-width right edge. For 0.5 or -0.5 it turns the other way
					// about a pivot at its inner-height bottom. Either way the content origin is
					// translated to the pivot first.
					if (angle != 0.5 && angle != -0.5) {
						rotation.setToTranslation(contentX + getInnerWidth(), contentY);
						rotation.rotate(1.5707963267948966);
						rotation.translate(-contentX, -contentY);
					} else {
						rotation.setToTranslation(contentX, contentY + getInnerHeight());
						rotation.rotate(-1.5707963267948966);
						rotation.translate(-contentX, -contentY);
					}
					g2.setTransform(rotation);
				}
			} else {
				((PD4Device) g).updateCTM(0.0, 1.0, -1.0, 0.0, contentX, contentY, getInnerWidth());
			}
		}
		// Views are positioned relative to viewY, which already includes the vertical offset.
		int viewY = contentY + yOffset;
		// Children of lists reload and set their own font before their views and markers paint.
		// With AWT, the bold and italic flags are combined into Font style bits.
		if (getParent() != null && (getParent().getKind() == ORDERED_LIST || getParent().getKind() == UNORDERED_LIST)) {
			loadFont((String) null);
			if (getDocument().isPdfGeneration()) {
				((PD4Device) g).setFont(this.fontFace);
			} else {
				Font font = this.fontFace.getFont();
				int style = 0;
				if (this.fontFace.isBold()) {
					style |= 1;
				}
				if (this.fontFace.isItalic()) {
					style |= 2;
				}
				g.setFont(font.deriveFont(style));
			}
		}
		if (views != null) {
			// With floats present, a first pass paints the underlays of in-flow views and then the
			// floats. This puts floats above the underlays but beneath the views painted in the
			// second pass.
			if (floats != null) {
				for (View view : (List<View>) views) {
					// Views with placement 1 or 2 are left to the final positioned pass. Placement
					// 3 views skip the clip test.
					if (view.getPlacement() != 1 && view.getPlacement() != 2) {
						if (view.getPlacement() != 3) {
							// Views lying wholly above the clip, allowing 2 units of slack, are
							// skipped. The first view whose top is below the clip ends the pass,
							// so later views are not painted in it.
							if (view.getBottom(viewY) + 2 < clip.getY()) {
								continue;
							}
							if (view.getTop(viewY) - 2 > clip.getY() + clip.getHeight()) {
								break;
							}
						}
						if (g == null) {
							System.out.println(view.toString());
							continue;
						}
						view.paintUnderlay(viewY, clip, g);
					}
				}
				floats.paint(contentX, viewY, clip, g);
			}
			// labelCount limits the list label or marker to the first painted view.
			int labelCount = 0;
			for (View view : (List<View>) views) {
				if (view.getPlacement() != 1 && view.getPlacement() != 2) {
					// In PDF body generation, each footnote view records its zero-based page
					// index. It is registered with the document before the clip test, so footnotes
					// are collected even when they lie outside the clip.
					if (view instanceof FootnoteView && getDocument().isPdfGeneration()
							&& !getDocument().isFootnoteGeneration()) {
						((FootnoteView) view).setPageIndex(((PD4Device) g).getCurrentPageNumber() - 1);
						getDocument().addFootnote((FootnoteView) view);
					}
					if (view.getPlacement() != 3) {
						if (view.getBottom(viewY) + 2 < clip.getY()) {
							continue;
						}
						if (view.getTop(viewY) - 2 > clip.getY() + clip.getHeight()) {
							break;
						}
					}
					if (g == null) {
						System.out.println(view.toString());
						continue;
					}
					view.paint(contentX, viewY, clip, g);
					// Blocks with display list-item get a marker even when they are not LIST_ITEM
					// elements. They default to a disc.
					boolean listItem = "list-item".equals(getStyle("display", (String) null, false));
					if (isRightToLeft()) {
						// right-to-left: labels and markers go to the right of the content
						if (getParent() != null && getParent().getKind() == ORDERED_LIST) {
							if (getKind() == LIST_ITEM && labelCount++ == 0) {
								g.setColor(getStyle("color", Color.black, true));
								// A negative view baseline falls back to the font's default
								// baseline for this size and line height. One unit is then added
								// in both cases.
								int baseline = view.getBaseline();
								if (baseline < 0) {
									float fontSize = getFontSize();
									int lineHeight = getLineHeight();
									baseline = TextElement.defaultBaseline(this.fontFace, fontSize, lineHeight);
								}
								baseline++;
								String listStyle = getStyle("list-style-type", (String) null, false);
								if (listStyle == null) {
									listStyle = getParent().getStyle("list-style-type", "1", false);
								}
								// A value of 0 or below has no letter or roman numeral and is shown as a number.
								if (listOrdinal < 0 && !listStyle.equalsIgnoreCase("none"))
									listStyle = "1";
								// Right-to-left labels put the dot first, e.g. ".3" for ordinal 2.
								// They are right-aligned to end 10 units inside the inner right
								// edge plus the parent's right border.
								String label = "." + (listOrdinal + 1);
								boolean noLabel = false;
								if (listStyle.equals("a") || listStyle.equals("lower-alpha")) {
									AlphaNumeral numeral = new AlphaNumeral(listOrdinal, true);
									label = "." + numeral.toString();
								} else if (listStyle.equals("A") || listStyle.equals("upper-alpha")) {
									AlphaNumeral numeral = new AlphaNumeral(listOrdinal, false);
									label = "." + numeral.toString();
								} else if (listStyle.equals("i") || listStyle.equals("lower-roman")) {
									RomanNumeral numeral = new RomanNumeral(listOrdinal + 1);
									label = "." + numeral.toString().toLowerCase();
								} else if (listStyle.equals("I") || listStyle.equals("upper-roman")) {
									RomanNumeral numeral = new RomanNumeral(listOrdinal + 1);
									label = "." + numeral.toString();
								} else if (listStyle.equalsIgnoreCase("none")) {
									noLabel = true;
								}
								if (!noLabel) {
									int stringWidth = this.fontFace.stringWidth(label);
									g.drawString(label,
											contentX + getInnerWidth() + ((BlockElement) getParent()).getBorderRight() - stringWidth - 10,
											viewY + baseline);
								}
							}
							// Children of an ordered list never fall through to the marker code
							// below.
							continue;
						}
						// Elements that are neither list items nor display list-item get no
						// marker, and neither does any view after the first.
						if (getKind() != LIST_ITEM && !listItem || labelCount++ != 0) {
							continue;
						}
						g.setColor(getStyle("color", Color.black, true));
						int baseline = view.getBaseline();
						if (baseline < 0) {
							float fontSize = getFontSize();
							int lineHeight = getLineHeight();
							baseline = TextElement.defaultBaseline(this.fontFace, fontSize, lineHeight);
						}
						baseline++;
						int marker = -1;
						String listStyle = getStyle("list-style-type", (String) null, false);
						if (listStyle == null && getParent() != null) {
							listStyle = getParent().getStyle("list-style-type", (String) null, false);
						}
						if (listItem && listStyle == null) {
							listStyle = "disc";
						}
						boolean noMarker = false;
						if (listStyle == null) {
							// With no style anywhere, marker is the list nesting depth minus one.
							// The top level gets a filled disc, the next a circle, and deeper
							// levels squares.
							for (Element pe = getParent(); pe != null; pe = pe.getParent()) {
								ElementKind k = pe.getKind();
								if (k != LIST_ITEM && k != ORDERED_LIST && k != UNORDERED_LIST) {
									break;
								}
								if (k == UNORDERED_LIST || k == ORDERED_LIST) {
									marker++;
								}
							}
						} else if (listStyle.equalsIgnoreCase("disc")) {
							marker = 0;
						} else if (listStyle.equalsIgnoreCase("circle")) {
							marker = 1;
						} else if (listStyle.equalsIgnoreCase("square")) {
							marker = 2;
						} else if (listStyle.equalsIgnoreCase("dash")) {
							marker = 50;
						} else if (listStyle.equalsIgnoreCase("none")) {
							noMarker = true;
						}
						// Markers are 4 by 4, with their top 7 units above the baseline, and end
						// 10 units inside the right edge. In this right-to-left branch a dash
						// style draws the same square.
						if (!noMarker) {
							if (marker == 0) {
								g.fillOval(contentX + getInnerWidth() + ((BlockElement) getParent()).getBorderRight() - 10 - 4,
										viewY + baseline - 3 - 4, 4, 4);
								continue;
							}
							if (marker == 1) {
								g.drawOval(contentX + getInnerWidth() + ((BlockElement) getParent()).getBorderRight() - 10 - 4,
										viewY + baseline - 3 - 4, 4, 4);
								continue;
							}
							if (marker > 1) {
								g.fillRect(contentX + getInnerWidth() + ((BlockElement) getParent()).getBorderRight() - 10 - 4,
										viewY + baseline - 3 - 4, 4, 4);
							}
						}
						continue;
					}
					// Left-to-right ordered labels end 10 units left of the content start, shifted
					// by text-indent. Example: contentX 100 with a label "12." that is 15 wide and
					// no indent draws at x 75.
					if (getParent() != null && getParent().getKind() == ORDERED_LIST) {
						if (getKind() == LIST_ITEM && labelCount++ == 0) {
							g.setColor(getStyle("color", Color.black, true));
							int baseline = view.getBaseline();
							if (baseline < 0) {
								float fontSize = getFontSize();
								int lineHeight = getLineHeight();
								baseline = TextElement.defaultBaseline(this.fontFace, fontSize, lineHeight);
							}
							baseline++;
							String listStyle = getStyle("list-style-type", (String) null, false);
							if (listStyle == null) {
								listStyle = getParent().getStyle("list-style-type", "1", false);
							}
							// A value of 0 or below has no letter or roman numeral and is shown as a number.
							if (listOrdinal < 0 && !listStyle.equalsIgnoreCase("none"))
								listStyle = "1";
							String label = "" + (listOrdinal + 1) + ".";
							boolean noLabel = false;
							if (listStyle.equals("a") || listStyle.equals("lower-alpha")) {
								AlphaNumeral numeral = new AlphaNumeral(listOrdinal, true);
								label = numeral.toString() + ".";
							} else if (listStyle.equals("A") || listStyle.equals("upper-alpha")) {
								AlphaNumeral numeral = new AlphaNumeral(listOrdinal, false);
								label = numeral.toString() + ".";
							} else if (listStyle.equals("i") || listStyle.equals("lower-roman")) {
								RomanNumeral numeral = new RomanNumeral(listOrdinal + 1);
								label = numeral.toString().toLowerCase() + ".";
							} else if (listStyle.equals("I") || listStyle.equals("upper-roman")) {
								RomanNumeral numeral = new RomanNumeral(listOrdinal + 1);
								label = numeral.toString() + ".";
							} else if (listStyle.equalsIgnoreCase("none")) {
								noLabel = true;
							}
							if (!noLabel) {
								g.drawString(label,
										contentX - 10 - this.fontFace.stringWidth(label) + getStyle("text-indent", 0, false),
										viewY + baseline);
							}
						}
						continue;
					}
					if (getKind() != LIST_ITEM && !listItem || labelCount++ != 0) {
						continue;
					}
					g.setColor(getStyle("color", Color.black, true));
					int baseline = view.getBaseline();
					if (baseline < 0) {
						float fontSize = getFontSize();
						int lineHeight = getLineHeight();
						baseline = TextElement.defaultBaseline(this.fontFace, fontSize, lineHeight);
					}
					baseline++;
					int marker = -1;
					String listStyle = getStyle("list-style-type", (String) null, false);
					if (listStyle == null && getParent() != null) {
						listStyle = getParent().getStyle("list-style-type", (String) null, false);
					}
					if (listItem && listStyle == null) {
						listStyle = "disc";
					}
					boolean noMarker = false;
					if (listStyle == null) {
						for (Element pe = getParent(); pe != null; pe = pe.getParent()) {
							ElementKind k = pe.getKind();
							if (k != LIST_ITEM && k != ORDERED_LIST && k != UNORDERED_LIST) {
								break;
							}
							if (k == UNORDERED_LIST || k == ORDERED_LIST) {
								marker++;
							}
						}
					} else if (listStyle.equalsIgnoreCase("disc")) {
						marker = 0;
					} else if (listStyle.equalsIgnoreCase("circle")) {
						marker = 1;
					} else if (listStyle.equalsIgnoreCase("square")) {
						marker = 2;
					} else if (listStyle.equalsIgnoreCase("dash")) {
						marker = 50;
					} else if (listStyle.equalsIgnoreCase("none")) {
						noMarker = true;
					}
					if (!noMarker) {
						// Left-to-right markers span x from contentX - 14 to contentX - 10, plus
						// text-indent. A dash is a 7 by 2 bar that starts one unit further left.
						int textIndent = getStyle("text-indent", 0, false);
						if (marker == 0) {
							g.fillOval(contentX - 10 - 4 + textIndent, viewY + baseline - 3 - 4, 4, 4);
							continue;
						}
						if (marker == 1) {
							g.drawOval(contentX - 10 - 4 + textIndent, viewY + baseline - 3 - 4, 4, 4);
							continue;
						}
						if (marker >= 50) {
							g.fillRect(contentX - 10 - 5 + textIndent, viewY + baseline - 3 - 4, 7, 2);
							continue;
						}
						if (marker > 1) {
							g.fillRect(contentX - 10 - 4 + textIndent, viewY + baseline - 3 - 4, 4, 4);
						}
					}
				}
			}
		}
		// Undoes the rotation set before the views, so the border, legend and positioned views
		// paint unrotated.
		if (isRotated() && !getParent().isRotated()) {
			if (!getDocument().isPdfGeneration()) {
				if (!PD4Device.isVersionOlder14()) {
					((Graphics2D) g).setTransform(transform);
				}
			} else {
				((PD4Device) g).restoreContext();
			}
		}
		int legendWidth = 0;
		String legend = null;
		BlockElement legendElement = null;
		Color legendColor = null;
		float legendIndent = getFontSize() / 2.0F;
		// A fieldset uses the text and color of its first LEGEND child, with the color defaulting
		// to a fixed value.
		if (getKind() == FIELDSET) {
			for (int i = 0; i < childCount(); i++) {
				Element child = getChild(i);
				if (child.getKind() == LEGEND) {
					legend = ((BlockElement) child).getTextContent();
					legendElement = (BlockElement) child;
					legendColor = child.getStyle("color", new Color(0, 70, 213), false);
					break;
				}
			}
			if (legend != null && legendElement != null) {
				if (legendElement.fontFace == null) {
					legendElement.loadFont((String) null);
				}
				if (getDocument().isPdfGeneration()) {
					// In PDF output, text holding surrogate pairs is decoded through the legend's
					// font before it is measured and drawn.
					if (FontFace.hasSurrogate(legend)) {
						legend = legendElement.fontFace.decodeUtf32(legend);
					}
				}
				// The gap left in the top border is the measured legend plus 7 units. It starts
				// half a font size from the left.
				legendWidth = (int) legendElement.fontFace.measure(legend) + 7;
			}
		}
		// Without overflow clipping the border paints before the positioned views. With it, the
		// border paints after them and still inside the clip.
		if (getKind() != TD && getKind() != TH && !overflowClip) {
			paintBorder(contentX, viewY - yOffset, g, contentWidth, legendWidth, (int) legendIndent);
		}
		if (legend != null && legendElement != null) {
			g.setColor(legendColor);
			if (getDocument().isPdfGeneration()) {
				((PD4Device) g).setFont(legendElement.fontFace);
			} else {
				g.setFont(legendElement.fontFace.getFont());
			}
			// The legend baseline is the block's top minus the margin and half the top padding,
			// plus about a third of the font size.
			g.drawString(legend, contentX + (int) legendIndent - getMarginLeft() + 4,
					viewY - getMarginTop() - getPaddingTop() / 2 + (int) (getFontSize() * 0.67 / 2.0));
		}
		if (views != null) {
			// positioned views are painted unclipped in y
			Iterator iterator = views.iterator();
			// clip is changed in place and put back after the loop, so the caller's rectangle
			// holds its old y and height again.
			int clipY = clip.y;
			int clipHeight = clip.height;
			clip.y = 0;
			clip.height = Integer.MAX_VALUE;
			while (iterator.hasNext()) {
				View view = (View) iterator.next();
				if (view.getPlacement() != 1 && view.getPlacement() != 2) {
					continue;
				}
				if (g == null) {
					System.out.println(view.toString());
					continue;
				}
				// Absolutely placed views in PDF body output paint in absolute address space. The
				// mode is switched on for that one view only, unless legacy mode is active.
				if (view.getPlacement() == 1 && getDocument().isPdfGeneration() && !getDocument().isHeaderfooterGeneration()
						&& !getDocument().isLegacyAbsoluteAddressSpace()) {
					((PD4Device) g).absoluteAddressSpace(true);
				}
				view.paint(contentX, viewY, clip, g);
				if (view.getPlacement() == 1 && getDocument().isPdfGeneration() && !getDocument().isHeaderfooterGeneration()
						&& !getDocument().isLegacyAbsoluteAddressSpace()) {
					((PD4Device) g).absoluteAddressSpace(false);
				}
			}
			clip.y = clipY;
			clip.height = clipHeight;
		}
		if (getKind() != TD && getKind() != TH && overflowClip) {
			paintBorder(contentX, viewY - yOffset, g, contentWidth, legendWidth, (int) legendIndent);
		}
		if (overflowClip || clipped) {
			g.setClip(oldClip);
		}
	}

	/**
	 * Flattens the text of direct text children and nested blocks, trimming each piece and joining
	 * with single spaces. Example: text " Intro " followed by a block holding "Part 1" gives
	 * "Intro Part 1".
	 */
	public String getTextContent() {
		String text = "";
		for (int i = 0; i < childCount(); i++) {
			Element child = getChild(i);
			if (child instanceof TextElement) {
				text = text + ((TextElement) child).getText().trim() + " ";
			}
			if (child instanceof BlockElement) {
				text = text + ((BlockElement) child).getTextContent() + " ";
			}
		}
		return text.trim();
	}

	/**
	 * Looks only at direct text children. Any non-empty text counts, white space included.
	 */
	public boolean hasText() {
		for (int i = 0; i < childCount(); i++) {
			Element child = getChild(i);
			if (child instanceof TextElement) {
				String text = ((TextElement) child).getText();
				if (text != null && text.length() > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Recursive. A block is empty unless it, or a descendant block, holds non-empty text or a
	 * table, image, rule, canvas or dots element. Table cells never count as empty.
	 */
	public boolean isEmptyBlock() {
		if (this instanceof TableCell) {
			return false;
		}
		for (int i = 0; i < childCount(); i++) {
			Element child = getChild(i);
			if (child instanceof TextElement) {
				String text = ((TextElement) child).getText();
				if (text != null && text.length() > 0) {
					return false;
				}
			}
			if (child instanceof TableElement) {
				return false;
			}
			if (child instanceof ImageElement) {
				return false;
			}
			if (child instanceof HrElement) {
				return false;
			}
			if (child instanceof CanvasElement) {
				return false;
			}
			if (child instanceof CanvasElement) {
				return false;
			}
			if (child instanceof DotsElement) {
				return false;
			}
			if (child instanceof BlockElement && !((BlockElement) child).isEmptyBlock()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Lays out the children inside area and sets contentWidth, the inner width, the height and the
	 * float set. lineY is the running y inside the content box. Each child either joins the
	 * current LineView or starts a block, float, positioned or footnote view, and lines are closed
	 * and reopened as they fill or meet floats.
	 */
	public void layout(LayoutArea area, int mode) {
		// Up to 256 characters of text descriptions are kept, to be printed with the stack trace
		// if layout throws.
		String trace = "";
		if (isRotated()) {
			int width = area.getWidth();
			area.setContainerWidth(area.getContainerWidth());
			area.setWidth(width);
		}
		try {
			// The list is created once and cleared on later layouts.
			if (childCount() > 0) {
				if (views == null) {
					views = new ArrayList<>();
				} else {
					views.clear();
				}
			}
			// Table cells that keep their layout keep the layout-done flag. Every other block is
			// marked as not done.
			if (getKind() != TD && getKind() != TH || !((TableCell) this).keepsLayout()) {
				setLayoutDone(false);
			}
			contentWidth = 0;
			setBaseline(-1);
			// Content starts below the top border, padding and margin.
			setContentTop(getBorderTop() + getPaddingTop() + getMarginTop());
			setInnerWidth(-1);
			String whiteSpace = getWhiteSpace();
			// nowrap and pre turn wrapping off, unless word-wrap is break-word.
			boolean noWrap = "nowrap".equalsIgnoreCase(whiteSpace) || "pre".equalsIgnoreCase(whiteSpace);
			if ("break-word".equalsIgnoreCase(getStyle("word-wrap", (String) null, true))) {
				noWrap = false;
			}
			independentWidth = false;
			// Parent insets are taken at area.getY(), where this block starts in the parent.
			int parentLeft = getParentLeftInset(area.getY());
			int parentRight = getParentRightInset(area.getY());
			int containerWidth = area.getContainerWidth();
			float maxWidth = getLength("max-width", containerWidth, -1.0F);
			// Table cells take their width elsewhere. Other blocks set the area's width here.
			if (!(this instanceof TableCell)) {
				float width = getLength("width", containerWidth, -1.0F);
				// With no usable width style, a CanvasElement's preferred width plus horizontal
				// insets is used. Otherwise the container width is used. Both are capped by
				// max-width.
				if (width < 0.0F) {
					// Example: with no width style, a canvas whose default width is 200 and whose
					// horizontal insets are 10 gets 210, which a max-width of 150 cuts to 150.
					if (this instanceof CanvasElement) {
						width = ((CanvasElement) this).defaultWidth;
					}
					if (width < 1.0F) {
						width = containerWidth;
					} else {
						width += (float) getHorizontalInsets();
					}
					if (maxWidth > 0.0F && width > maxWidth) {
						width = maxWidth;
					}
				} else {
					// A floated block with a percentage width loses one unit, and max-width still
					// caps it.
					String floatStyle = getStyle("float", (String) null, false);
					if (isPercentage("width")
							&& ("right".equalsIgnoreCase(floatStyle) || "left".equalsIgnoreCase(floatStyle))) {
						width -= 1.0F;
					}
					if (maxWidth > 0.0F && width > maxWidth) {
						width = maxWidth;
					}
					// An explicit width makes the block ignore the parent's float insets.
					independentWidth = true;
					// With box sizing 0 or 2, the horizontal insets are subtracted from the width.
					// Otherwise the width is the content width. Example: width 300 with insets 20
					// gives contentWidth 280.
					if (getBoxSizing() != 0 && getBoxSizing() != 2) {
						contentWidth = (int) width;
					} else {
						contentWidth = (int) width - getHorizontalInsets();
					}
					// The block starts at the parent's left inset plus the 3-unit float gap, or at
					// 0 when there is no inset.
					area.setX(parentLeft + (parentLeft == 0 ? 0 : 3));
				}
				area.setWidth((int) width);
			}
			String floatStyle = getStyle("float", (String) null, false);
			// Floated blocks also ignore parent insets.
			if (floatStyle != null && ("left".equalsIgnoreCase(floatStyle) || "right".equalsIgnoreCase(floatStyle))) {
				independentWidth = true;
			}
			resolveBoxMetrics(area);
			// A fieldset is at least as wide as its legend plus 7 units plus one font size.
			if (getKind() == FIELDSET) {
				String legend = null;
				for (int i = 0; i < childCount(); i++) {
					Element child = getChild(i);
					if (child.getKind() == LEGEND) {
						legend = ((BlockElement) child).getTextContent();
						break;
					}
				}
				if (legend != null) {
					if (fontFace == null) {
						loadFont((String) null);
					}
					int minWidth = (int) (fontFace.measure(legend) + 7.0 + getFontSize());
					if (getInnerWidth() < minWidth) {
						setInnerWidth(minWidth);
					}
				}
			}
			// One area object serves every child and is reset with setBounds before each use.
			LayoutArea childArea = new LayoutArea(0, 0, 0, 0);
			int height = 0;
			if (childCount() > 0) {
				int lineY = 0;
				int leftInset = independentWidth ? 0 : parentLeft;
				int rightInset = independentWidth ? 0 : parentRight;
				// A fresh float manager, sized to the inner width, is made for each layout. It is
				// dropped at the end if it holds nothing.
				floats = new FloatManager(this, getInnerWidth());
				// A nonzero inset gets 3 extra units of gap. A line counts as indented when either
				// side exceeds 3.
				int lineLeft = leftInset + (leftInset > 0 ? 3 : 0);
				int lineRight = rightInset + (rightInset > 0 ? 3 : 0);
				boolean indented = lineLeft > 3 || lineRight > 3;
				LineView line = new LineView(this, null, lineLeft, lineY,
						Math.max(0, getInnerWidth() - lineRight - lineLeft), indented);
				line.setStartOfBlock(true);
				for (int i = 0; i < childCount(); i++) {
					Element child = getChild(i);
					if (child.isDisplayNone()) {
						continue;
					}
					// A floated child is treated as having no display value, so a floating
					// inline-block takes the float path.
					String display = child.getStyle("display", (String) null, false);
					String childFloat = child.getStyle("float", (String) null, false);
					if (childFloat != null) {
						display = null;
					}
					if (child instanceof TextElement) {
						int offset = 0;
						if (getDocument().getProgressMeter() != null) {
							getDocument().getProgressMeter().advance(40, null);
						}
						// width of the word glued to the end of this text by the following text elements
						int trailing = 0;
						// trailing is the width of text glued to the end of this text by following
						// text children that have no break opportunity between them. A negative
						// leading width is added as its magnitude and the scan goes on, while the
						// first non-negative one ends it. Example: -12 then 8 gives 20.
						if (!((TextElement) child).endsWithBreakOpportunity() && !((TextElement) child).isWhitespaceOnly()) {
							for (int j = i + 1; j < childCount(); j++) {
								Element next = getChild(j);
								if (!(next instanceof TextElement)) {
									break;
								}
								int wordWidth = ((TextElement) next).getLeadingWordWidth();
								if (wordWidth >= 0) {
									trailing += wordWidth;
									break;
								}
								trailing -= wordWidth;
							}
						}
						((TextElement) child).setTrailingWordWidth(trailing);
						if (trace.length() < 256) {
							trace = trace + ((TextElement) child).toString() + "\n";
						}
						// The first text of a block, on an empty line that meets a float, moves
						// down. closeLine and findSpace step through line-height slices until the
						// line has room or the inner width is not positive. The line height is
						// forced to at least 1 so the loop advances.
						if (line.isStartOfBlock() && floats != null && floats.intersects(line) && line.isEmpty()) {
							int nextY = closeLine(lineY, line);
							while (true) {
								line = newLine(nextY, line);
								lineY = nextY;
								int lineHeight = getLineHeight();
								if (lineHeight == 0) {
									lineHeight = 1;
								}
								nextY = floats.findSpace(nextY, nextY + lineHeight);
								if (getInnerWidth() <= 0 || line.getAvailableWidth() != 0) {
									line.setStartOfBlock(true);
									break;
								}
							}
						}
						// addText returns the offset to continue from when the line is full, or a
						// negative value once the text is used up. Each full line is closed and a
						// new one opened at the next y.
						for (; (offset = line.addText(offset, (TextElement) child, noWrap, whiteSpace)) >= 0; line = newLine(lineY, line)) {
							lineY = closeLine(lineY, line);
						}
					} else if (child instanceof ImageElement) {
						String imageAlign = child.getStyle("align", "bottom", false);
						// Images with align or float left or right become floats. Others sit
						// inline on the line.
						if (!"left".equalsIgnoreCase(imageAlign) && !"left".equalsIgnoreCase(childFloat)) {
							if (!"right".equalsIgnoreCase(imageAlign) && !"right".equalsIgnoreCase(childFloat)) {
								// An empty line that collides with a float moves to the first y
								// where the child's width fits, keeping its start-of-block mark.
								if (floats.intersects(line) && line.isEmpty()) {
									boolean start = line.isStartOfBlock();
									floats.register(line);
									lineY = Math.max(lineY, floats.findSpace(lineY, lineY + child.getLineHeight(), child.getWidth()));
									line = newLine(lineY, line);
									if (start) {
										line.setStartOfBlock(true);
									}
								}
								if (child.getPositioning() == 1) {
									// Absolutely positioned images get their own view, laid out in
									// a large fixed area. It is inserted before the first view
									// with a higher z-index, so equal z-indices keep document
									// order. Example: existing z-indices 0 and 2 plus a new 1 give
									// 0, 1, 2.
									LayoutArea absoluteArea = new LayoutArea(0, 0, 8000, 8000);
									PositionedView positioned = new PositionedView(this, line);
									positioned.layoutImage((ImageElement) child, absoluteArea, mode);
									boolean inserted = false;
									int index = -1;
									Iterator iterator = views.iterator();
									while (iterator.hasNext()) {
										View view = (View) iterator.next();
										index++;
										if (positioned.getZIndex() < view.getZIndex()) {
											views.add(index, positioned);
											inserted = true;
											break;
										}
									}
									if (!inserted) {
										views.add(positioned);
									}
									continue;
								}
								// The image may be limited to the width left by the parent's
								// insets at this y.
								int left = getParentLeftInset(lineY);
								int right = getParentRightInset(lineY);
								((ImageElement) child).setMaxWidth(getInnerWidth() - left - right);
								// When the image does not fit, the line is closed, advancing only
								// if it has content. The next line starts at the first space wide
								// enough, and the image is then added without a second check.
								if (!line.addImage((ImageElement) child, noWrap, 0)) {
									floats.register(line);
									int lineHeight = line.getViewHeight();
									if (lineHeight == 0) {
										lineHeight = child.getLineHeight();
									}
									if (!line.isEmpty()) {
										lineY += lineHeight;
									}
									lineY = Math.max(lineY, floats.findSpace(lineY - lineHeight, lineY, child.getWidth()));
									line = newLine(lineY, line);
									line.addImage((ImageElement) child, noWrap, 0);
								}
							} else {
								FloatView floatView = new FloatView(line, false);
								floatView.placeImage((ImageElement) child);
								floats.add(floatView);
								// A float wider than the block widens the inner width.
								if (floats.requiredWidth > getInnerWidth()) {
									setInnerWidth(floats.requiredWidth);
								}
							}
						} else {
							FloatView floatView = new FloatView(line, true);
							floatView.placeImage((ImageElement) child);
							floats.add(floatView);
							if (floats.requiredWidth > getInnerWidth()) {
								setInnerWidth(floats.requiredWidth);
							}
						}
					} else if (child instanceof InputElement) {
						if (floats.intersects(line) && line.isEmpty()) {
							boolean start = line.isStartOfBlock();
							floats.register(line);
							lineY = Math.max(lineY, floats.findSpace(lineY, lineY + child.getLineHeight(), child.getWidth()));
							line = newLine(lineY, line);
							if (start) {
								line.setStartOfBlock(true);
							}
						}
						int left = getParentLeftInset(lineY);
						int right = getParentRightInset(lineY);
						// Inputs are laid out before they join the line, so the line knows their
						// size.
						childArea.setBounds(left, lineY, getInnerWidth() - left - right, getInnerHeight() - lineY);
						child.layout(childArea, mode);
						if (!line.addInlineBlock((InputElement) child, noWrap, 0)) {
							floats.register(line);
							int lineHeight = line.getViewHeight();
							if (lineHeight == 0) {
								lineHeight = child.getLineHeight();
							}
							if (!line.isEmpty()) {
								lineY += lineHeight;
							}
							lineY = Math.max(lineY, floats.findSpace(lineY - lineHeight, lineY, child.getWidth()));
							line = newLine(lineY, line);
							line.addInlineBlock((InputElement) child, noWrap, 0);
						}
					} else if ("inline-block".equals(display) && child instanceof BlockElement) {
						if (floats.intersects(line) && line.isEmpty()) {
							boolean start = line.isStartOfBlock();
							floats.register(line);
							lineY = Math.max(lineY, floats.findSpace(lineY, lineY + child.getLineHeight(), child.getWidth()));
							line = newLine(lineY, line);
							if (start) {
								line.setStartOfBlock(true);
							}
						}
						int left = getParentLeftInset(lineY);
						int right = getParentRightInset(lineY);
						childArea.setBounds(left, lineY, getInnerWidth() - left - right, getInnerHeight() - lineY);
						child.layout(childArea, mode);
						((BlockElement) child).applyShrinkWidth();
						if (!line.addBlock((BlockElement) child, noWrap, 0)) {
							floats.register(line);
							int lineHeight = line.getViewHeight();
							if (lineHeight == 0) {
								lineHeight = child.getLineHeight();
							}
							if (!line.isEmpty()) {
								lineY += lineHeight;
							}
							lineY = Math.max(lineY, floats.findSpace(lineY - lineHeight, lineY, child.getWidth()));
							line = newLine(lineY, line);
							line.addBlock((BlockElement) child, noWrap, 0);
						}
					} else if (child instanceof EmptyBlockElement) {
						// Empty block elements join the line as inline content without a layout of
						// their own.
						line.addInline((EmptyBlockElement) child, noWrap);
					} else if (!(child instanceof CanvasElement) && !(child instanceof DotsElement)
							&& !(child instanceof InputElement)) {
						// Page break elements, and BRs with page-break-before or page-break-after
						// set to always, go to the page-break branch below. Everything else is
						// handled here.
						if (!(child instanceof PageBreakElement) && (!(child instanceof LineBreakElement) || !"always"
								.equalsIgnoreCase(child.getStyle("page-break-before", "inherit", false))
								&& !"always".equalsIgnoreCase(child.getStyle("page-break-after", "inherit", false)))) {
							if (child instanceof LineBreakElement) {
								// A BR after content closes the line, marks it as ending the block
								// and applies the BR's clear style. It then starts a new line
								// flagged as a line break.
								if (!line.isEmpty()) {
									int nextY = closeLine(lineY, line);
									line.setEndsBlock(true);
									lineY = applyClear(nextY, child);
									line = newLine(lineY, line);
									line.setLineBreak(true);
								} else {
									// lastBreak becomes false if any later child is text, even one
									// past other elements.
									boolean lastBreak = true;
									for (int j = i + 1; j < childCount(); j++) {
										Element next = getChild(j);
										if (next != null && next instanceof TextElement) {
											lastBreak = false;
										}
									}
									if (lastBreak) {
										// an empty line still needs some content to get a height
										line.addText(0, new TextElement(null, attributes, TEXT, "\u00a0", getDocument(), null), false,
												null);
									} else {
										boolean start = line.isStartOfBlock();
										// When text follows, an empty line at the block start or
										// after another break moves down by the BR's line height
										// plus 3, past floats and clear.
										if (start || line.hasLineBreak()) {
											floats.register(line);
											lineY = applyClear(floats.findSpace(lineY, lineY + child.getLineHeight() + 3), child);
											line = newLine(lineY, line);
											line.setLineBreak(true);
											if (start) {
												line.setStartOfBlock(true);
											}
										}
									}
								}
							} else if (child instanceof HrElement) {
								// Rules close the current line and start below every float, then
								// honour their own clear style.
								int nextY = closeLine(lineY, line);
								floats.register(line);
								int clearY = Math.max(floats.getLeftFloatBottom(nextY), floats.getRightFloatBottom(nextY));
								if (!line.isEmpty()) {
									views.add(line);
								}
								int blockY = applyClear(clearY, child);
								int left = getLeftOffset(blockY);
								int right = getRightOffset(blockY);
								BlockView blockView = new BlockView(this, line);
								childArea.setBounds(left, blockY, getInnerWidth() - left - right, getInnerHeight() - blockY);
								child.layout(childArea, mode);
								// A rule wider than the room beside the floats moves below both
								// sides and is laid out at the full inner width.
								if (child.getWidth() > getInnerWidth() - left - right) {
									blockY = floats.clearBoth(blockY);
									left = getLeftOffset(blockY);
									right = getRightOffset(blockY);
									boolean indentedBlock = left > 3 || right > 3;
									childArea.setBounds(0, blockY, getInnerWidth(), getInnerHeight() - blockY);
									blockView.layout((BranchElement) child, childArea, mode);
								} else {
									blockView.place((BranchElement) child);
								}
								views.add(blockView);
								int space = getInnerWidth() - left - right;
								if (space > blockView.getViewWidth()) {
									int extra = space - blockView.getViewWidth();
									// Rules default to centred. text-align right shifts them by
									// all the spare room, while center, or this block being
									// centred, shifts them by half.
									String defaultLeft = "left";
									String defaultAlign = "center";
									if ("right".equalsIgnoreCase(child.getStyle("text-align", defaultAlign))) {
										blockView.shift(extra);
									}
									if (isCentered() || "center".equalsIgnoreCase(child.getStyle("text-align", defaultAlign))) {
										blockView.shift(extra / 2);
									}
								}
								lineY = blockY + blockView.getViewHeight();
								int nextLeft = getLeftOffset(lineY);
								int nextRight = getRightOffset(lineY);
								boolean nextIndented = nextLeft > 3 || nextRight > 3;
								line = new LineView(this, blockView, nextLeft, lineY,
										Math.max(0, getInnerWidth() - nextRight - nextLeft), nextIndented);
								line.setStartOfBlock(true);
							} else if (child instanceof FootnoteElement) {
								// Footnotes are laid out at the current line's y. They are as wide
								// as the page body, the initial page width minus the body margins,
								// and up to 8000 tall.
								LayoutArea noteArea = new LayoutArea(0, lineY + line.getLineOffset(),
										getDocument().getInitialUserSpaceWidth() - getDocument().getHorizontalBodyMargins(),
										8000);
								FootnoteView noteView = new FootnoteView(line);
								noteView.layout((FootnoteElement) child, noteArea, mode);
								views.add(noteView);
							} else if (child instanceof BranchElement && child.getKind() != LEGEND) {
								if (childFloat != null) {
									// A floated child with clear left, right or both first closes
									// the line and moves below the matching floats.
									String clear = child.getStyle("clear", (String) null, false);
									if ("left".equalsIgnoreCase(childFloat)) {
										boolean clearLeft = "left".equalsIgnoreCase(clear);
										if (!clearLeft && "both".equalsIgnoreCase(clear)) {
											clearLeft = true;
										}
										if (clearLeft) {
											int nextY = closeLine(lineY, line);
											lineY = floats.clearLeft(nextY);
										}
									} else if ("right".equalsIgnoreCase(childFloat)) {
										boolean clearRight = "right".equalsIgnoreCase(clear);
										if (!clearRight && "both".equalsIgnoreCase(clear)) {
											clearRight = true;
										}
										if (clearRight) {
											int nextY = closeLine(lineY, line);
											lineY = floats.clearRight(nextY);
										}
									}
									int left = getParentLeftInset(lineY);
									int right = getParentRightInset(lineY);
									childArea.setBounds(left, lineY, getInnerWidth() - left - right, getInnerHeight() - lineY);
									if ("left".equalsIgnoreCase(childFloat)) {
										FloatView floatView = new FloatView(line, true);
										floatView.layoutBlock((BranchElement) child, childArea, mode);
										if (child instanceof BlockElement) {
											((BlockElement) child).applyShrinkWidth();
										}
										floats.add(floatView);
										if (floats.requiredWidth > getInnerWidth()) {
											setInnerWidth(floats.requiredWidth);
										}
										continue;
									}
									if ("right".equalsIgnoreCase(childFloat)) {
										FloatView floatView = new FloatView(line, false);
										floatView.layoutBlock((BranchElement) child, childArea, mode);
										if (child instanceof BlockElement) {
											((BlockElement) child).applyShrinkWidth();
										}
										floats.add(floatView);
										if (floats.requiredWidth > getInnerWidth()) {
											setInnerWidth(floats.requiredWidth);
										}
										continue;
									}
								}
								// The current line is closed and kept when it has content, or when
								// a list sits inside a list item even if the line is empty.
								// Otherwise only floats and clear apply.
								if (line.isEmpty() && (getKind() != LIST_ITEM || child.getKind() != UNORDERED_LIST
										&& child.getKind() != ORDERED_LIST && child.getKind() != DIRECTORY_LIST
										&& child.getKind() != DEFINITION_LIST && child.getKind() != MENU_LIST)) {
									if (floats != null) {
										floats.register(line);
										lineY = applyClear(lineY, child);
									}
								} else {
									int nextY = closeLine(lineY, line);
									// Tables always start below all floats. Other blocks clear
									// according to their own style.
									if (child instanceof TableElement) {
										lineY = floats.clearBoth(nextY);
									} else {
										lineY = applyClear(nextY, child);
									}
									views.add(line);
								}
								int left = getLeftOffset(lineY);
								int right = getRightOffset(lineY);
								boolean indentedBlock = !(left <= 3 && right <= 3);
								if (child instanceof TableElement) {
									((TableElement) child).setAvailableWidth(getInnerWidth() - left - right);
								}
								BlockView blockView = new BlockView(this, line);
								// Tables get the room beside the floats minus their own borders
								// and padding. Other blocks get the full inner width starting at x
								// 0.
								if (child.getKind() == TABLE) {
									childArea.setBounds(left, lineY,
											getInnerWidth() - (((TableElement) child).getBorderLeft() + ((TableElement) child).getBorderRight()
											+ ((TableElement) child).getPaddingLeft() + ((TableElement) child).getPaddingRight())
											- left - right, getInnerHeight() - lineY);
								} else {
									childArea.setBounds(0, lineY, getInnerWidth(), getInnerHeight() - lineY);
								}
								if (child.getPositioning() == 1) {
									// Absolutely positioned blocks size their width and height
									// styles against this block's inner size. They are inserted by
									// z-index like positioned images and leave the normal flow.
									float absoluteWidth = child.getLength("width", getInnerWidth(), area.getContainerWidth());
									float absoluteHeight = child.getLength("height", getInnerHeight(), area.getContainerWidth());
									LayoutArea absoluteArea = new LayoutArea(0, 0, (int) absoluteWidth, (int) absoluteHeight);
									PositionedView positioned = new PositionedView(this, line);
									positioned.layoutBlock((BranchElement) child, absoluteArea, mode);
									boolean inserted = false;
									int index = -1;
									Iterator iterator = views.iterator();
									while (iterator.hasNext()) {
										View view = (View) iterator.next();
										index++;
										if (positioned.getZIndex() < view.getZIndex()) {
											views.add(index, positioned);
											inserted = true;
											break;
										}
									}
									if (!inserted) {
										views.add(positioned);
									}
									((BranchElement) child).markOutOfFlow();
									continue;
								}
								// Non-tables that are not width-constrained, and any child with
								// nothing beside it, get a full layout in the block view.
								// Otherwise the child is laid out once to learn its width. If that
								// width plus the floats and their gaps overflows, it moves below
								// all floats and is laid out again. Example: a left float of 100,
								// a child of 300 and an inner width of 400 give 103 + 300 > 400,
								// so it clears.
								if (child.getKind() != TABLE && !((BranchElement) child).isWidthConstrained() || !indentedBlock) {
									blockView.layout((BranchElement) child, childArea, mode);
								} else {
									child.layout(childArea, mode);
									int leftFloat = floats.getLeftWidth(lineY);
									int rightFloat = floats.getRightWidth(lineY);
									if (leftFloat + (leftFloat > 0 ? 3 : 0) + (rightFloat + (rightFloat > 0 ? 3 : 0)) + child.getWidth()
											> getInnerWidth()) {
										int nextY = closeLine(lineY, line);
										lineY = floats.clearBoth(nextY);
										left = getLeftOffset(lineY);
										right = getRightOffset(lineY);
										boolean stillIndented = left > 3 || right > 3;
										childArea.setBounds(0, lineY, getInnerWidth(), getInnerHeight() - lineY);
										blockView.layout((BranchElement) child, childArea, mode);
									} else {
										blockView.place((BranchElement) child);
									}
								}
								boolean inserted = false;
								// Positioning-2 blocks are inserted by z-index, shrink to their
								// content and are marked out of flow, yet lineY still advances
								// below them.
								if (child.getPositioning() == 2) {
									int index = -1;
									short zIndex = blockView.getZIndex();
									Iterator iterator = views.iterator();
									while (iterator.hasNext()) {
										View view = (View) iterator.next();
										index++;
										if (zIndex < view.getZIndex()) {
											views.add(index, blockView);
											inserted = true;
											break;
										}
									}
									if (child instanceof BlockElement) {
										((BlockElement) child).applyShrinkWidth();
									}
									((BranchElement) child).markOutOfFlow();
								}
								if (!inserted) {
									views.add(blockView);
								}
								// Spare width for alignment: tables measure from the left offset,
								// other blocks from 0.
								int space = getInnerWidth() - right - (child.getKind() == TABLE ? left : 0);
								if (space > blockView.getViewWidth()) {
									int extra = space - blockView.getViewWidth();
									String defaultAlign = "left";
									if (isRightToLeft()) {
										defaultAlign = "right";
									}
									// A table's align center centres it. Otherwise this block's
									// text-align right or center, or a centred child, shifts it.
									// The default alignment follows direction.
									if (child.getKind() == TABLE
											&& "center".equalsIgnoreCase(child.getStyle("align", defaultAlign, false))) {
										blockView.shift(extra / 2);
									} else {
										if ("right".equalsIgnoreCase(getStyle("text-align", defaultAlign))) {
											blockView.shift(extra);
										}
										if (((BranchElement) child).isCentered() || "center".equalsIgnoreCase(getStyle("text-align", defaultAlign))) {
											blockView.shift(extra / 2);
										}
									}
								}
								// The next line starts under the block, with offsets recomputed
								// for the floats at that y.
								lineY += blockView.getViewHeight();
								int nextLeft = getLeftOffset(lineY);
								int nextRight = getRightOffset(lineY);
								boolean nextIndented = nextLeft > 3 || nextRight > 3;
								line = new LineView(this, blockView, nextLeft, lineY,
										Math.max(0, getInnerWidth() - nextRight - nextLeft), nextIndented);
								line.setStartOfBlock(true);
							}
						} else {
							// A BR that carries a page break is swapped for a PageBreakElement
							// that records the BR's block as its owner.
							if (child instanceof LineBreakElement) {
								BlockElement owner = (BlockElement) child.getParent();
								child = new PageBreakElement(null, child.getStyles(), getDocument());
								((PageBreakElement) child).setOwner(owner);
							}
							floats.register(line);
							// The break goes below all floats and below the current line's
							// content.
							int breakY = Math.max(floats.clearBoth(lineY), lineY + (line.isEmpty() ? 0 : line.getViewHeight()));
							LineView breakLine = newLine(breakY, line);
							breakLine.addElement(child, noWrap);
							if (getDocument().isPdfGeneration()) {
								// In PDF output the break's y is turned into document coordinates
								// by adding this block's top insets and each ancestor's y and top
								// insets. It is stored plus 1 in the document's page break list.
								int offset = getBorderTop() + getPaddingTop() + getMarginTop();
								BranchElement ancestor = this;
								while ((ancestor = (BranchElement) ancestor.getParent()) != null) {
									offset += ancestor.getY() + ancestor.getBorderTop() + ancestor.getPaddingTop() + ancestor.getMarginTop();
								}
								getDocument().pageBreaks.add(new Integer(breakY + offset + 1));
							}
							lineY = closeLine(breakY, breakLine);
							line = newLine(lineY, breakLine);
							line.setStartOfBlock(true);
						}
					} else {
						// Canvases and dots elements are placed like inline images, with the same
						// float avoidance and, when absolutely positioned, the same z-index
						// insertion.
						if (floats.intersects(line) && line.isEmpty()) {
							boolean start = line.isStartOfBlock();
							floats.register(line);
							lineY = Math.max(lineY, floats.findSpace(lineY, lineY + child.getLineHeight(), child.getWidth()));
							line = newLine(lineY, line);
							if (start) {
								line.setStartOfBlock(true);
							}
						}
						if (child.getPositioning() == 1) {
							LayoutArea absoluteArea = new LayoutArea(0, 0, 8000, 8000);
							PositionedView positioned = new PositionedView(this, line);
							if (child instanceof CanvasElement) {
								positioned.layoutReplaced(child, absoluteArea, mode);
							} else {
								positioned.layoutBlock((BranchElement) child, absoluteArea, mode);
							}
							boolean inserted = false;
							int index = -1;
							Iterator iterator = views.iterator();
							while (iterator.hasNext()) {
								View view = (View) iterator.next();
								index++;
								if (positioned.getZIndex() < view.getZIndex()) {
									views.add(index, positioned);
									inserted = true;
									break;
								}
							}
							if (!inserted) {
								views.add(positioned);
							}
							continue;
						}
						int left = getLeftOffset(lineY);
						int right = getRightOffset(lineY);
						childArea.setBounds(left, lineY, getInnerWidth() - left - right, getInnerHeight() - lineY);
						child.layout(childArea, mode);
						if (!line.addElement(child, noWrap)) {
							floats.register(line);
							int lineHeight = line.getViewHeight();
							if (lineHeight == 0) {
								lineHeight = child.getLineHeight();
							}
							if (!line.isEmpty()) {
								lineY += lineHeight;
							}
							lineY = Math.max(lineY, floats.findSpace(lineY - lineHeight, lineY, child.getWidth()));
							line = newLine(lineY, line);
							line.addElement(child, noWrap);
						}
					}
				}
				// The last line is kept if it has content or belongs to a list item. An empty one
				// only registers with the floats.
				if (line.isEmpty() && getKind() != LIST_ITEM) {
					if (floats != null) {
						floats.register(line);
					}
				} else {
					views.add(line);
					closeLine(lineY, line);
				}
				Object[] viewArray = views.toArray();
				// Within the trailing run of lines, the last non-empty one is marked as the final
				// line.
				for (int i = viewArray.length - 1; i >= 0 && viewArray[i] instanceof LineView; i--) {
					LineView lastView = (LineView) viewArray[i];
					if (!lastView.isEmpty()) {
						lastView.markLastLine();
						break;
					}
				}
				LineView lastLine = null;
				// A non-cell block holding positioned views becomes at least as wide as its
				// parent's layout width when it has no width style or a zero width.
				if (!(this instanceof TableCell) && hasPositionedViews() && getParent() != null) {
					int parentWidth = getParent().getLayoutWidth();
					float width = getLength("width", parentWidth, -1.0F);
					if (width < 0.0F) {
						float resolved;
						if (width < 1.0F) {
							resolved = parentWidth;
						} else {
							resolved = width + getHorizontalInsets();
						}
						contentWidth = (int) Math.max(contentWidth, resolved);
					} else if (width == 0.0F) {
						contentWidth = Math.max(contentWidth, parentWidth);
					}
				}
				Iterator iterator = views.iterator();
				while (iterator.hasNext()) {
					View view = (View) iterator.next();
					// Content width and height come from flow views only; positioned and footnote
					// views are ignored. Widths are capped at 31767 and taken by magnitude.
					if (!(view instanceof PositionedView) && !(view instanceof FootnoteView)) {
						int viewWidth = view.getViewWidth();
						if (viewWidth > 31767) {
							viewWidth = 31767;
						}
						contentWidth = Math.max(contentWidth, Math.abs(viewWidth));
						height = Math.max(height, view.getTop(0) + view.getViewHeight());
						// A line directly followed by a non-line view, and the last line of the
						// block, are marked as ending the block.
						if (view instanceof LineView) {
							lastLine = (LineView) view;
							continue;
						}
						if (lastLine != null) {
							lastLine.setEndsBlock(true);
							lastLine = null;
						}
					}
				}
				if (lastLine != null) {
					lastLine.setEndsBlock(true);
				}
				// The height extends below any floats, and the width to the widest float.
				height = floats.clearBoth(height);
				contentWidth = Math.max(contentWidth, floats.getMaxWidth());
				if (contentWidth > 0) {
					// Shrink-to-fit flow blocks, blocks wider than the cap and direct children of
					// BODY take the content width. Others keep the larger of their width and their
					// content.
					if (!independentWidth && isShrinkToFit() && !(this instanceof TableCell) || getInnerWidth() > 31767) {
						setInnerWidth(contentWidth);
					} else if (getParent() != null && getParent().getKind() == BODY) {
						setInnerWidth(contentWidth);
						// BODY centres a centred child: its lines align within the child's own width
						if (isCentered()) {
							applyShrinkWidth();
						}
					} else {
						setInnerWidth(Math.max(getInnerWidth(), contentWidth));
					}
				} else if (!isEmptyLayout()) {
					setInnerWidth(1);
				}
			} else if (getKind() == SPACER || contentWidth > 0 && getInnerWidth() < contentWidth) {
				setInnerWidth(contentWidth);
			}
			if (isShrinkToFit() && !(this instanceof TableCell)) {
				applyShrinkWidth();
			}
			if (isRotated()) {
				// rotated content: width and height swap
				setMeasuredHeight(height);
				// Example: content 200 wide and 300 tall, in an area 500 wide with insets of 20,
				// becomes 480 wide (the larger of 300 and 480) and 200 tall.
				int rotatedWidth = height;
				int available = area.getWidth() - getHorizontalInsets();
				if (available < 31767) {
					rotatedWidth = Math.max(rotatedWidth, available);
				}
				height = contentWidth;
				contentWidth = rotatedWidth;
				setInnerWidth(rotatedWidth);
			}
			// A block with text, no height and a background image gets one line of height.
			if (height <= 0 && hasText() && getStyle("background-image", (String) null, false) != null) {
				height = getLineHeight();
			}
			// Non-empty layouts are at least 1 tall. Empty ones may stay at 0.
			if (height < 1 && !isEmptyLayout()) {
				height = 1;
			}
			// min-height is honoured only by DIV.
			int minHeight = getStyle("min-height", -1, false);
			if (minHeight > 0 && getKind() == DIV && height < minHeight) {
				height = minHeight;
			}
			// the height style gives the content height; taller content makes the block grow
			int styleHeight = getSpecifiedHeight();
			if (styleHeight > height && !(this instanceof TableCell) && getKind() != HTML && getKind() != BODY) {
				height = styleHeight;
			}
			if ("hidden".equalsIgnoreCase(getStyle("overflow", "visible", false))) {
				if (getKind() != BODY) {
					int specifiedHeight = getSpecifiedHeight();
					// overflow hidden caps the height at the specified height minus the vertical
					// insets. Example: height 100 with insets of 20 and content 150 tall gives 80.
					// A width style also sets the inner width.
					if (specifiedHeight >= 0 && specifiedHeight - getVerticalInsets() < height) {
						height = specifiedHeight - getVerticalInsets();
					}
				}
				int width = getStyle("width", -1, false);
				if (width >= 0) {
					setInnerWidth(width);
				}
			}
			if (!isRotated()) {
				setMeasuredHeight(height);
			}
			if (this instanceof TableCell) {
				// Cells store the larger of the content height and the height style minus insets,
				// as the cell height rather than the inner height.
				setCellHeight(Math.max(height, getStyle("height", height) - getVerticalInsets()));
			} else {
				setInnerHeight(height);
			}
			if (getDocument().isPdfGeneration()) {
				int breakY = -1;
				// page-break-after wins over page-break-before when both are set. The y is summed
				// up the ancestor chain and stored plus 1.
				if ("always".equalsIgnoreCase(getStyle("page-break-before", "inherit", false))) {
					breakY = getY() + getBorderTop();
				}
				if ("always".equalsIgnoreCase(getStyle("page-break-after", "inherit", false))) {
					breakY = getY() + height;
				}
				if (breakY >= 0) {
					BranchElement ancestor = (BranchElement) getParent();
					do {
						breakY += ancestor.getY();
					} while ((ancestor = (BranchElement) ancestor.getParent()) != null);
					getDocument().pageBreaks.add(new Integer(breakY + 1));
				}
			}
		} catch (Throwable e) {
			// Any failure, errors included, is printed with the trace and swallowed, leaving
			// whatever state layout had reached.
			System.err.println("" + toString() + "\n" + trace);
			e.printStackTrace(System.err);
		}
		// An empty float manager is dropped so the offset lookups take their no-floats path.
		if (floats != null && floats.isEmpty()) {
			floats = null;
		}
	}

	private boolean hasPositionedViews() {
		// A null or empty views list gives false.
		if (views != null && !views.isEmpty()) {
			for (Object view : views) {
				if (view instanceof PositionedView) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Lookup order is the height style, then a numeric height attribute, then a percentage
	 * resolved against the parent's specified height. The result is -1 when none applies,
	 * including a percentage whose parent has no usable height.
	 */
	protected int getSpecifiedHeight() {
		int height = getStyle("height", -1, false);
		if (height >= 0) {
			return height;
		}
		Object value = attributes.get("height");
		if (value == null) {
			return -1;
		}
		if (value instanceof Double) {
			return (int) ((Double) value).doubleValue();
		}
		if (percentOf(value) != null && getParent() instanceof BlockElement) {
			int resolved = (int) getLength("height", ((BlockElement) getParent()).getSpecifiedHeight(), -1.0F);
			if (resolved >= 0) {
				return resolved;
			}
		}
		return -1;
	}

	/**
	 * Needs floats to be set, so it is called while layout runs. "all" is treated like "both", and
	 * unknown values leave y unchanged.
	 */
	protected int applyClear(int y, Element element) {
		String clear = element.getStyle("clear", (String) null, false);
		if (clear != null) {
			if ("left".equalsIgnoreCase(clear)) {
				y = floats.clearLeft(y);
			} else if ("right".equalsIgnoreCase(clear)) {
				y = floats.clearRight(y);
			} else if ("both".equalsIgnoreCase(clear) || "all".equalsIgnoreCase(clear)) {
				y = floats.clearBoth(y);
			}
		}
		return y;
	}

	/**
	 * Adds the finished line to views and opens the next line at y, with the room left between
	 * floats and parent insets. The old line is passed on to the new one.
	 */
	protected LineView newLine(int y, LineView line) {
		views.add(line);
		int left = getLeftOffset(y);
		int right = getRightOffset(y);
		boolean indented = left > 3 || right > 3;
		return new LineView(this, line, left, y, Math.max(0, getInnerWidth() - right - left), indented);
	}

	/**
	 * Finishes the line and returns the y under it. An empty line instead jumps to the first free
	 * space that findSpace reports for the range from y to its bottom.
	 */
	protected int closeLine(int y, LineView line) {
		line.finish();
		if (floats != null) {
			floats.register(line);
		}
		int next = y + line.getViewHeight();
		if (line.isEmpty()) {
			return floats.findSpace(y, next);
		}
		return next;
	}

	/**
	 * A block with no width style takes contentWidth as its inner width. Every line is given the
	 * new block width for its alignment.
	 */
	protected void applyShrinkWidth() {
		if ((int) getLength("width", 1000.0F, -1.0F) < 0) {
			setInnerWidth(contentWidth);
		}
		if (views != null) {
			for (View view : (List<View>) views) {
				if (view instanceof LineView) {
					((LineView) view).setBlockWidth(contentWidth);
				}
			}
		}
	}

	public void setMeasuredHeight(int measuredHeight) {
		this.measuredHeight = measuredHeight;
	}

	/**
	 * True before any layout with children, and when the last layout made no views and no floats.
	 */
	public boolean isEmptyLayout() {
		if (views == null) {
			return true;
		}
		return views.isEmpty() && (floats == null || floats.isEmpty());
	}

	public int getTotalContentWidth() {
		// Example: content 280 with insets of 20 gives 300.
		return contentWidth + getHorizontalInsets();
	}

	public int getParentLeftInset(int y) {
		// Asks the parent for its left offset at this block's y plus y, without the 3-unit gap.
		// Footnotes and children of rules get 0.
		int inset = 0;
		if (this instanceof FootnoteElement) {
			return inset;
		}
		Element parent = getParent();
		if (parent instanceof BlockElement && !(parent instanceof HrElement)) {
			inset = ((BlockElement) parent).computeLeftOffset(getY() + y, false);
		}
		return inset;
	}

	public int getParentRightInset(int y) {
		int inset = 0;
		if (this instanceof FootnoteElement) {
			return inset;
		}
		Element parent = getParent();
		if (parent instanceof BlockElement && !(parent instanceof HrElement)) {
			inset = ((BlockElement) parent).computeRightOffset(getY() + y, false);
		}
		return inset;
	}

	public int getLeftInsetAt(int y) {
		// The float width at y plus the parent's inset, taken at the bottom of the left floats
		// when any are present. Independent-width blocks skip the parent part.
		int inset = floats == null ? 0 : floats.getLeftWidth(y);
		if (!independentWidth) {
			inset += getParentLeftInset(inset > 0 ? floats.getLeftFloatEnd(y) : y);
		}
		return inset;
	}

	public int getRightInsetAt(int y) {
		// Mirror of getLeftInsetAt for the right side.
		int inset = floats == null ? 0 : floats.getRightWidth(y);
		if (!independentWidth) {
			inset += getParentRightInset(inset > 0 ? floats.getRightFloatEnd(y) : y);
		}
		return inset;
	}

	public int getLeftOffset(int y) {
		return computeLeftOffset(y, true);
	}

	public int computeLeftOffset(int y, boolean withGap) {
		// Local floats take priority. Only when none are at y is the parent's inset used, and not
		// at all for independent widths. withGap adds 3 to a nonzero result. Example: a left float
		// 120 wide gives 123.
		int offset = floats == null ? 0 : floats.getLeftWidth(y);
		if (offset == 0 && !independentWidth) {
			offset = getParentLeftInset(y);
		}
		if (withGap && offset > 0) {
			offset += 3;
		}
		return offset;
	}

	public int getRightOffset(int y) {
		return computeRightOffset(y, true);
	}

	public int computeRightOffset(int y, boolean withGap) {
		// Mirror of computeLeftOffset for the right side.
		int offset = floats == null ? 0 : floats.getRightWidth(y);
		if (offset == 0 && !independentWidth) {
			offset = getParentRightInset(y);
		}
		if (withGap && offset > 0) {
			offset += 3;
		}
		return offset;
	}

	public int getMeasuredHeight() {
		return measuredHeight;
	}

	/**
	 * Whether text directly in this block is no content (tables, rows, lists, the document head):
	 * line ends there add no space.
	 */
	public boolean ignoresText() {
		ElementKind k = getKind();
		return k == TABLE || k == TR || k == TBODY || k == THEAD || k == UL || k == OL || k == DL || k == MENU
				|| k == DIR || k == SELECT || k == HTML || k == HEAD;
	}

	/** Whether white space only text directly in this block is dropped (the same kinds). */
	public boolean isWhitespaceSensitive() {
		return ignoresText();
	}

	/** Whether the block ends with white space (a text ending with it, or a line break). */
	public boolean lastIsSpace() {
		if (childCount() == 0) {
			return false;
		}
		Element last = getChild(childCount() - 1);
		if (last instanceof LineBreakElement) {
			return true;
		}
		if (last instanceof TextElement) {
			String text = ((TextElement) last).getText();
			// Empty text counts as no space, while a no-break space does count.
			if (text.length() == 0) {
				return false;
			}
			char c = text.charAt(text.length() - 1);
			return c == ' ' || c == '\n' || c == '\t' || c == '\u00a0';
		}
		return false;
	}

	public boolean appendToLastText(String text) {
		// Only a last child that is text can take the appended text. false means nothing was
		// appended.
		if (childCount() > 0) {
			Element last = getChild(childCount() - 1);
			if (last != null && last instanceof TextElement) {
				((TextElement) last).appendText(text);
				return true;
			}
		}
		return false;
	}

	public int computeBaseline() {
		// Returns the baseline of the first line or block view. Without such a view, or without
		// views, it returns the font's default baseline. A list item that has not been laid out
		// gives 0.
		loadFont((String) null);
		if (views == null && getKind() == LIST_ITEM) {
			return 0;
		}
		float fontSize = getFontSize();
		int lineHeight = getLineHeight();
		int baseline = TextElement.defaultBaseline(fontFace, fontSize, lineHeight);
		if (views != null && !views.isEmpty()) {
			for (View view : (List<View>) views) {
				if (view instanceof LineView) {
					return ((LineView) view).getBaseline();
				}
				if (view instanceof BlockView) {
					return ((BlockView) view).getBaseline();
				}
			}
			return baseline;
		}
		return baseline;
	}

	public int getBottomExtent(int y) {
		// Lowest y reached by this block or any descendant block, measured from the parent origin
		// y. overflow hidden stops at the block's own bottom, which adds the bottom margin and
		// padding to the inner height.
		if (isHidden()) {
			return 0;
		}
		int top = y + getY() + getRelativeOffsetY();
		if (getPositioning() == 1) {
			top = resolveAbsoluteY(top);
		}
		int bottom = top + getInnerHeight() + getMarginBottom() + getPaddingBottom();
		if ("hidden".equalsIgnoreCase(getStyle("overflow", "visible", false))) {
			return bottom;
		}
		for (int i = 0; i < childCount(); i++) {
			Element child = getChild(i);
			if (child instanceof BlockElement) {
				bottom = Math.max(bottom, ((BlockElement) child).getBottomExtent(top));
			}
		}
		return bottom;
	}

	public String toString() {
		// Debug text holding the kind, the id and the attributes.
		return "BlockElement(" + getKind() + ") "
				+ (id == null ? "" : " #" + id + ", ")
				+ attributes;
	}

	/**
	 * Makes the element of a start tag as the parser meets it, under parent (null inside HEAD).
	 * Tables, rows, cells, images, form controls, rules, canvases, breaks, dots, footnotes, page
	 * headers and footers get their own classes, other kinds that stand for boxes a BlockElement.
	 * Kinds that make no element (style-only inline tags and head data such as META) give null:
	 * the parser keeps a place holder for them and their children join the nearest element.
	 */
	public static Element create(Element parent, HashMap attrs, ElementKind kind, Document doc, CssStyleMap context,
			String onloadScript, java.util.Vector scripts) {
		if (kind == null) {
			return null;
		}
		if (kind == TABLE || kind == INLINE_TABLE || kind == FLOAT_TABLE) {
			return new TableElement(parent, attrs, kind, doc, context);
		}
		if (kind == TR) {
			// The attribute is compared as a string, so a missing attribute never equals "always".
			boolean breakAfter = attrs != null && "always".equalsIgnoreCase("" + attrs.get("page-break-after"));
			return new TableRowElement(parent, attrs, breakAfter, doc, context);
		}
		if (kind == TD || kind == TH || kind == CELL || kind == INLINE_CELL || kind == FLOAT_CELL) {
			return new TableCell(parent, attrs, kind, doc, context);
		}
		if (kind == IMG) {
			return new ImageElement(parent, attrs, doc, context);
		}
		if (kind == INPUT || kind == SELECT || kind == TEXTAREA || kind == BUTTON) {
			return new InputElement(parent, attrs, kind, doc, context);
		}
		if (kind == HR) {
			return new HrElement(parent, attrs, doc, context);
		}
		if (kind == CANVAS) {
			// The onload script is appended to a copy of the script list, so the caller's Vector
			// is left unchanged.
			java.util.Vector data = scripts;
			if (onloadScript != null) {
				data = scripts == null ? new java.util.Vector() : (java.util.Vector) scripts.clone();
				data.add(onloadScript);
			}
			return new CanvasElement(parent, attrs, doc, context, attrs == null ? null : (String) attrs.get("id"), data);
		}
		if (kind == BR) {
			return new LineBreakElement(parent, attrs, doc);
		}
		if (kind == MELVATRO_PAGE_BREAK) {
			return new PageBreakElement(parent, attrs, doc);
		}
		if (kind == DOTS) {
			return new DotsElement(parent, attrs, doc, context);
		}
		if (kind == FOOTNOTE) {
			return new FootnoteElement(parent, attrs, doc, context);
		}
		if (kind == FOOTNOTE_CAPTION) {
			return new FootnoteCaption(parent, attrs, doc, context);
		}
		if (kind == MELVATRO_PAGE_HEADER || kind == MELVATRO_PAGE_FOOTER) {
			return new Box(parent, attrs, kind, doc, context);
		}
		if (kind == EMPTYBLOCK) {
			return new EmptyBlockElement(parent, attrs, kind, doc, context);
		}
		if (kind.isInline() || kind == META || kind == LINK || kind == BASE || kind == SCRIPT || kind == STYLE
				|| kind == PARAM || kind == COL || kind == AREA) {
			return null;
		}
		return new BlockElement(parent, attrs, kind, doc, context);
	}

	/**
	 * Lower- or upper-case letters for a zero-based index: 0 is "a", 25 "z", 26 "aa", 701 "zz" and
	 * 702 "aaa".
	 */
	public static class AlphaNumeral {
		private final int value;
		private final boolean lowerCase;

		public AlphaNumeral(int value, boolean lowerCase) {
			// Negative values throw. This is why list labels switch negative ordinals to decimal
			// first.
			if (value < 0) {
				throw new NumberFormatException("Value of AlphaNumeral must be positive.");
			}
			if (value > 17576) {
				throw new NumberFormatException("Maximum number of list items 17576 is exceeded.");
			}
			this.value = value;
			this.lowerCase = lowerCase;
		}

		public String toString() {
			String prefix = "";
			String result;
			if (value < 26) {
				result = prefix + (char) (97 + value);
			} else if (value < 702) {
				// Two letters: 26 gives first 0 and last 0, "aa". 701 gives first 25 and last 25,
				// "zz".
				int last = value % 26;
				int first = value / 26 - 1;
				String head = prefix + (char) (97 + first);
				result = head + (char) (97 + last);
			} else {
				// Three letters: 702 gives first 0, middle 0 and last 0, "aaa".
				int last = value % 26;
				int middle = (value / 26 - 1) % 26;
				int first = (value - 26) / 676 - 1;
				String head = prefix + (char) (97 + first);
				String body = head + (char) (97 + middle);
				result = body + (char) (97 + last);
			}
			// Upper case is made by converting the lower-case result.
			if (!lowerCase) {
				result = result.toUpperCase();
			}
			return result;
		}
	}

	/**
	 * Roman numerals from 1 to 3999, built by greedy subtraction over the value table, which
	 * includes the subtractive pairs.
	 */
	public static class RomanNumeral {
		private final int value;
		private static int[] numbers = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
		private static String[] letters = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

		public RomanNumeral(int value) {
			if (value < 1) {
				throw new NumberFormatException("Value of RomanNumeral must be positive.");
			}
			if (value > 3999) {
				throw new NumberFormatException("Maximum number of list items 3999 is exceeded.");
			}
			this.value = value;
		}

		public String toString() {
			String roman = "";
			int remaining = value;
			for (int i = 0; i < numbers.length; i++) {
				// Example: 48 takes XL, then V, then three I, giving XLVIII.
				for (; remaining >= numbers[i]; remaining -= numbers[i]) {
					roman = roman + letters[i];
				}
			}
			return roman;
		}
	}
}
